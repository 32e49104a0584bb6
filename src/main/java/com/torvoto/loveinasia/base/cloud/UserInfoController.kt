/*
 * Provides RxJava `Single` operations to check, block and unblock users and to load the current
 * user's info, using two backends: GraphQL through an Apollo client and Parse queries scoped to a
 * portal. Each public method first obtains an `ApolloClient` or the `Portal` asynchronously, then
 * a private request helper, then a mapper that turns the response into a Boolean or model. The
 * `...ByUserId` variants first look up the `UserInfo` record for a user id in the portal, then run
 * the GraphQL operation with that record's `objectId`. The user info id is cached in shared
 * preferences and reused until a reload is requested.
 */
package com.torvoto.loveinasia.base.cloud

import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.rx2.Rx2Apollo
import com.torvoto.loveinasia.base.Application
import com.torvoto.loveinasia.base.BaseGraphql
import com.torvoto.loveinasia.base.cloud.models.UserInfoModel
import com.torvoto.loveinasia.libs.SharedPreferencesHelper
import com.torvoto.loveinasia.models.Portal
import com.torvoto.loveinasia.models.User
import com.torvoto.loveinasia.models.UserInfo
import com.torvoto.loveinasia.rest.query.RestGetUserInfoId
import com.parse.ParseObject
import com.parse.ParseQuery
import io.reactivex.Single
import queries.UserInfoBlockUserMutation
import queries.UserInfoIsBlockedQuery
import queries.UserInfoMyQuery
import queries.UserInfoUnblockUserMutation
import rx.bolts2.RxTask

object UserInfoController {

    /**
     * Emits false when the response has no data or the field is null, so a missing answer looks
     * the same as "not blocked".
     */
    fun isBlocked(targetUserInfoId: String): Single<Boolean> {
        return BaseGraphql.apollo()
            .flatMap { IsBlockedRequest(targetUserInfoId).isBlockedRequest(it) }
            .flatMap { IsBlockedResultMapper.toIsBlockedResult(it) }
    }

    fun blockUser(targetUserInfoId: String): Single<Boolean> {
        return BaseGraphql.apollo()
            .flatMap { BlockUserRequest(targetUserInfoId).blockUserRequest(it) }
            .flatMap { BlockUserResultMapper.toBlockUserResult(it) }
    }

    /**
     * Runs three steps in order: portal, Parse lookup of the user's `UserInfo`, then the block
     * mutation on its `objectId`. An error at any step, such as no matching `UserInfo`, ends the
     * `Single` with that error.
     */
    fun blockUserByUserId(userId: String): Single<Boolean> {
        return Application.instance.getPortalAsync()
            .flatMap { BlockTargetInfoFetcher(userId).fetchUserInfo(it) }
            .flatMap { BlockUserByInfo.blockUserOf(it) }
    }

    fun unblockUser(targetUserInfoId: String): Single<Boolean> {
        return BaseGraphql.apollo()
            .flatMap { UnblockUserRequest(targetUserInfoId).unblockUserRequest(it) }
            .flatMap { UnblockUserResultMapper.toUnblockUserResult(it) }
    }

    fun unblockUserByUserId(userId: String): Single<Boolean> {
        return Application.instance.getPortalAsync()
            .flatMap { UnblockTargetInfoFetcher(userId).fetchUserInfo(it) }
            .flatMap { UnblockUserByInfo.unblockUserOf(it) }
    }

    /**
     * Matches on both the user pointer and the portal, so the same user can have a separate
     * `UserInfo` in each portal.
     */
    private fun fetchUserInfo(userId: String): Single<UserInfo> {
        return Application.instance.getPortalAsync()
            .flatMap { UserInfoQuery(userId).queryUserInfo(it) }
    }

    // Uses the cached id unless a reload is requested or nothing is cached yet.
    private fun resolveUserInfoId(userId: String, portalObjectId: String, reload: Boolean): Single<String> {
        val userInfoId = SharedPreferencesHelper.getInstance().userInfoId

        if (reload || userInfoId == null) {
            // The id is saved only after the REST call succeeds, so later calls without reload
            // reuse it. A failed call leaves the old cache untouched.
            return RestGetUserInfoId(userId, portalObjectId).execute()
                .doAfterSuccess { UserInfoIdSaver.saveUserInfoId(it) }
        } else {
            // The cached value is a single stored id. It is returned whatever `userId` or portal
            // is passed in.
            return Single.just(userInfoId)
        }
    }

    /**
     * With the default `reload = false`, a cached id is returned after the portal resolves,
     * without any network call for the id.
     */
    fun getUserInfoId(userId: String, reload: Boolean = false): Single<String> {
        return Application.instance.getPortalAsync()
            .flatMap { UserInfoIdResolver(userId, reload).resolveForPortal(it) }
    }

    /**
     * Unlike the Boolean operations, this fails with "Data is null" instead of returning a default
     * when the fragment is missing.
     */
    fun my(): Single<UserInfoModel> {
        return BaseGraphql.apollo()
            .flatMap { MyUserInfoRequest.myUserInfoRequest(it) }
            .flatMap { MyUserInfoMapper.toUserInfoModel(it) }
    }

    private class UserInfoQuery(private val userId: String) {
        fun queryUserInfo(portal: Portal): Single<UserInfo> {
            // Builds a pointer that holds only the id. Nothing is fetched, and it is used only as
            // a query constraint.
            val user = ParseObject.createWithoutData(User::class.java, userId)
            val query = ParseQuery.getQuery(UserInfo::class.java)
            query.whereEqualTo(UserInfo.FIELD_USER, user)
            query.whereEqualTo(UserInfo.FIELD_PORTAL, portal)

            // Adapts the Parse background first-result task into a `Single`. A failure of the task
            // becomes an error of the `Single`.
            return RxTask.single(query.firstInBackground)
        }
    }

    private class BlockTargetInfoFetcher(private val userId: String) {
        /**
         * The `portal` parameter is not used here. `fetchUserInfo` requests the portal again
         * itself.
         */
        fun fetchUserInfo(portal: Portal): Single<UserInfo> {
            return UserInfoController.fetchUserInfo(userId)
        }
    }

    private class UnblockTargetInfoFetcher(private val userId: String) {
        fun fetchUserInfo(portal: Portal): Single<UserInfo> {
            return UserInfoController.fetchUserInfo(userId)
        }
    }

    private object BlockUserByInfo {
        fun blockUserOf(userInfo: UserInfo): Single<Boolean> {
            return UserInfoController.blockUser(userInfo.objectId)
        }
    }

    private object UnblockUserByInfo {
        fun unblockUserOf(userInfo: UserInfo): Single<Boolean> {
            return UserInfoController.unblockUser(userInfo.objectId)
        }
    }

    private class UserInfoIdResolver(private val userId: String, private val reload: Boolean) {
        fun resolveForPortal(portal: Portal): Single<String> {
            return UserInfoController.resolveUserInfoId(userId, portal.objectId, reload)
        }
    }

    private object UserInfoIdSaver {
        fun saveUserInfoId(userInfoId: String) {
            SharedPreferencesHelper.getInstance().setUserInfoId(userInfoId)
        }
    }

    private class IsBlockedRequest(private val targetUserInfoId: String) {
        fun isBlockedRequest(apollo: ApolloClient): Single<Response<UserInfoIsBlockedQuery.Data>> {
            val query = UserInfoIsBlockedQuery.builder()
                .targetUserInfoId(targetUserInfoId)
                .build()

            // `Single.fromObservable` fails if the Apollo observable completes with no item or
            // emits more than one.
            return Single.fromObservable(Rx2Apollo.from(apollo.query(query)))
        }
    }

    private class BlockUserRequest(private val targetUserInfoId: String) {
        fun blockUserRequest(apollo: ApolloClient): Single<Response<UserInfoBlockUserMutation.Data>> {
            val mutation = UserInfoBlockUserMutation.builder()
                .targetUserInfoId(targetUserInfoId)
                .build()

            // Mutations go through `mutate` rather than `query`, so the request is sent as a
            // GraphQL mutation.
            return Single.fromObservable(Rx2Apollo.from(apollo.mutate(mutation)))
        }
    }

    private class UnblockUserRequest(private val targetUserInfoId: String) {
        fun unblockUserRequest(apollo: ApolloClient): Single<Response<UserInfoUnblockUserMutation.Data>> {
            val mutation = UserInfoUnblockUserMutation.builder()
                .targetUserInfoId(targetUserInfoId)
                .build()

            return Single.fromObservable(Rx2Apollo.from(apollo.mutate(mutation)))
        }
    }

    private object IsBlockedResultMapper {
        fun toIsBlockedResult(response: Response<UserInfoIsBlockedQuery.Data>): Single<Boolean> {
            // `?:` covers both a null `data()` and a null `isUserBlocked`. Either case becomes
            // false.
            return Single.just(response.data()?.isUserBlocked ?: false)
        }
    }

    private object BlockUserResultMapper {
        fun toBlockUserResult(response: Response<UserInfoBlockUserMutation.Data>): Single<Boolean> {
            // A missing or null `blockUser` result reads as false, the same as a refused block.
            return Single.just(response.data()?.blockUser ?: false)
        }
    }

    private object UnblockUserResultMapper {
        fun toUnblockUserResult(response: Response<UserInfoUnblockUserMutation.Data>): Single<Boolean> {
            return Single.just(response.data()?.unblockUser ?: false)
        }
    }

    private object MyUserInfoRequest {
        fun myUserInfoRequest(apollo: ApolloClient): Single<Response<UserInfoMyQuery.Data>> {
            // Takes no variables: the server answers for whichever user the client is
            // authenticated as.
            return Single.fromObservable(Rx2Apollo.from(apollo.query(UserInfoMyQuery.builder().build())))
        }
    }

    private object MyUserInfoMapper {
        fun toUserInfoModel(response: Response<UserInfoMyQuery.Data>): Single<UserInfoModel> {
            // If any link in the safe-call chain is null, `fragment` is null. For example,
            // `getMyUserInfo` being null takes the error branch.
            val fragment = response.data()?.getMyUserInfo?.fragments?.userInfoFullFieldsFragment
            if (fragment != null) {
                return Single.just(UserInfoModel(fragment))
            } else {
                return Single.error(Exception("Data is null"))
            }
        }
    }
}
