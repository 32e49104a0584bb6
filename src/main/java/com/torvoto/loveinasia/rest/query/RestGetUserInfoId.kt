/*
 * Builds a Parse REST class query for the UserInfo row whose user and portal pointers match the
 * given ids, and returns that row's objectId as a Single. execute runs the blocking HTTP call on
 * the io scheduler. An empty result fails the Single with IllegalStateException.
 */
package com.torvoto.loveinasia.rest.query

import com.torvoto.loveinasia.R
import com.torvoto.loveinasia.base.Application
import com.torvoto.loveinasia.models.User
import com.torvoto.loveinasia.models.UserInfo
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * Looks up, through the Parse server's REST query, the objectId of the UserInfo of a user on a portal.
 */
class RestGetUserInfoId(private val userId: String, private val portalObjectId: String) {

    fun execute(): Single<String> {
        return Single.fromCallable { query() }.subscribeOn(Schedulers.io())
    }

    private fun query(): String {
        val app = Application.instance
        val where = JSONObject()
                .put(UserInfo.FIELD_USER, pointer("_User", userId))
                .put(UserInfo.FIELD_PORTAL, pointer("Portal", portalObjectId))
        // The query is POSTed with _method GET so the where clause travels in the body. limit 1 is
        // used because only the first match is read.
        val body = JSONObject().put("where", where.toString()).put("limit", "1").put("_method", "GET")
        val request = Request.Builder()
                .url(app.getString(R.string.server_url) + "classes/UserInfo")
                .header("X-Parse-Application-Id", app.getString(R.string.parse_app_id))
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString()))
        // The session token is added only when a user is logged in. Otherwise the request carries
        // only the application id.
        User.getLoggedUser()?.sessionToken?.let { request.header("X-Parse-Session-Token", it) }
        client.newCall(request.build()).execute().use { response ->
            val results = JSONObject(response.body()!!.string()).getJSONArray("results")
            if (results.length() == 0) {
                throw IllegalStateException("No UserInfo of user $userId on portal $portalObjectId")
            }
            return results.getJSONObject(0).getString("objectId")
        }
    }

    /**
     * Parse pointer form, for example pointer("Portal", "p1") gives
     * {"__type":"Pointer","className":"Portal","objectId":"p1"}.
     */
    private fun pointer(className: String, objectId: String): JSONObject {
        return JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId)
    }

    companion object {
        private val client = OkHttpClient()
    }
}
