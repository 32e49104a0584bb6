/*
 * Hands out one shared Apollo GraphQL client whose HTTP layer adds Parse headers for the logged
 * user, the device installation and the user info id. apollo() builds an envelope from the current
 * user and installation and fetches the userInfoId when a user exists. It then asks clientProvider
 * for a client, which returns the cached one unless isEnvelopeChanged reports a difference.
 * Otherwise it builds an OkHttpClient with AuthHeaderInterceptor plus a new ApolloClient. The
 * companion fields apolloClient and currentEnvelope are shared state: currentEnvelope is set
 * before the build, and apolloClient is set only after a successful build.
 */
package com.torvoto.loveinasia.base

import android.content.pm.PackageManager
import android.os.Build
import com.apollographql.apollo.ApolloClient
import com.torvoto.loveinasia.R
import com.torvoto.loveinasia.base.cloud.UserInfoController
import com.torvoto.loveinasia.models.Installation
import com.torvoto.loveinasia.models.User
import io.reactivex.Single
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import java.util.concurrent.TimeUnit

class BaseGraphql {
    companion object {
        private var apolloClient: ApolloClient? = null
        private var currentEnvelope: BaseGraphqlUserEnvelope? = null

        // The cached client is rebuilt when any part of the envelope differs from the cached one.
        private fun isEnvelopeChanged(envelope: BaseGraphqlUserEnvelope): Boolean {
            // For example, the same objectId with a new sessionToken counts as a change and forces
            // a new client.
            val isUserChanged = (currentEnvelope?.user == null && envelope.user != null) ||
                    (currentEnvelope?.user != null && envelope.user == null) ||
                    currentEnvelope?.user?.objectId != envelope.user?.objectId ||
                    currentEnvelope?.user?.sessionToken != envelope.user?.sessionToken
            // Only the presence of an installation is compared, not its installationId.
            val isInstallationChanged = (currentEnvelope?.installation == null && envelope.installation != null) ||
                    (currentEnvelope?.installation != null && envelope.installation == null)
            val isUserInfoIdChanged = (currentEnvelope?.userInfoId == null && envelope.userInfoId != null) ||
                    currentEnvelope?.userInfoId != envelope.userInfoId ||
                    (currentEnvelope?.userInfoId != null && envelope.userInfoId == null)

            return currentEnvelope == null || isUserChanged || isInstallationChanged || isUserInfoIdChanged
        }

        private fun getUserEnvelope(): Single<BaseGraphqlUserEnvelope> {
            // User and installation are read again on every apollo() call, so each call with a
            // logged user triggers a userInfoId lookup.
            return Single.just(BaseGraphqlUserEnvelope(User.getLoggedUser(), Installation.getDeviceInstallation()))
                    .flatMap { it.fetch() }
        }

        private fun createHttpClient(envelope: BaseGraphqlUserEnvelope): Single<OkHttpClient> {
            // Single.just builds the client when this function is called, not when the Single is
            // subscribed; reads time out after 60 seconds.
            return Single.just(OkHttpClient.Builder()
                    .addInterceptor(AuthHeaderInterceptor(envelope))
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build())
        }

        fun apollo(): Single<ApolloClient> {
            return getUserEnvelope().flatMap { envelope: BaseGraphqlUserEnvelope ->
                clientProvider.getClient(envelope)
            }
        }

        private fun userAgent(): String {
            // If the package info lookup throws NameNotFoundException, the name stays "unknown";
            // otherwise it is package name, a slash, then versionCode, e.g. a versionCode of 42
            // gives "<package>/42".
            var appName = "unknown"
            try {
                val packageName = Application.instance.packageName
                appName = packageName + "/" + Application.instance.packageManager.getPackageInfo(packageName, 0).versionCode
            } catch (e: PackageManager.NameNotFoundException) { /* do nothing */
            }

            return "Parse Android SDK 1.16.7 (" + appName + ") API Level " + Build.VERSION.SDK_INT
        }

        /**
         * The envelope is fixed when the client is built, so every request of that client carries
         * its headers; changing them needs a new client, hence the envelope check.
         */
        private class AuthHeaderInterceptor(private val envelope: BaseGraphqlUserEnvelope) : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val current = chain.request()
                val builder = current.newBuilder()
                        .method(current.method(), current.body())
                        .header("X-Parse-Application-Id", "YOUR_PARSE_APP_ID")
                        .header("X-Parse-Client-Version", "1.16.7")
                        .header("User-Agent", userAgent())

                // The session token header is sent only when a user with a token exists.
                if (envelope.user != null && envelope.user.sessionToken != null) {
                    builder.header("X-Parse-Session-Token", envelope.user.sessionToken)
                }

                if (envelope.installation != null && envelope.installation.installationId != null)
                    builder.header("X-Parse-Installation-Id", envelope.installation.installationId)

                val userInfoId = envelope.userInfoId
                if (userInfoId != null)
                    builder.header("X-Parse-User-Info-Id", userInfoId)

                return chain.proceed(builder.build())
            }
        }

        private object clientProvider {
            fun getClient(envelope: BaseGraphqlUserEnvelope): Single<ApolloClient> {
                // The cached client is reused only when one exists and the envelope matches the
                // one it was built for.
                return if (apolloClient != null && !isEnvelopeChanged(envelope)) {
                    Single.just(apolloClient)
                } else {
                    currentEnvelope = envelope
                    createHttpClient(envelope)
                            .flatMap {
                                ClientFactory.buildClient(it)
                            }
                            .doAfterSuccess {
                                ClientCacher.cacheClient(it)
                            }
                }
            }

            object ClientFactory {
                fun buildClient(httpClient: OkHttpClient): Single<ApolloClient> {
                    // The string resource is joined directly with "graphql", so its value must
                    // already end with the path separator.
                    return Single.just(ApolloClient.builder().okHttpClient(httpClient).serverUrl(Application.instance.getString(R.string.server_url) + "graphql").build())
                }
            }

            object ClientCacher {
                fun cacheClient(client: ApolloClient) {
                    apolloClient = client
                }
            }
        }

    }

    class BaseGraphqlUserEnvelope(val user: User?, val installation: Installation?) {
        /**
         * This stays null until fetch finds an id for a logged user.
         */
        var userInfoId: String? = null

        /**
         * Without a user, the envelope is emitted unchanged. Otherwise the looked-up id is stored
         * on this same envelope, which is then emitted. A lookup error passes through to the
         * apollo() caller.
         */
        fun fetch(): Single<BaseGraphqlUserEnvelope> {

            return if (this.user == null) {
                Single.just(this)
            } else {
                UserInfoController.getUserInfoId(user.objectId)
                        .flatMap {
                            userInfoId = it
                            Single.just(this)
                        }
            }

        }
    }
}
