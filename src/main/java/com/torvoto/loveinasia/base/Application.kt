/*
 * Sets up the process at start: it records itself as the shared instance, registers the four Parse
 * model subclasses, initializes Parse from string resources, and registers the push payload
 * receiver for Parse push broadcasts. getPortalAsync then resolves the portal named in resources
 * and keeps the first fetched result in memory, so later calls return it without a query.
 */
package com.torvoto.loveinasia.base

import android.content.IntentFilter
import com.parse.Parse
import com.parse.ParseObject
import com.parse.ParsePushBroadcastReceiver
import com.parse.ParseQuery
import com.torvoto.loveinasia.R
import com.torvoto.loveinasia.models.Installation
import com.torvoto.loveinasia.models.Portal
import com.torvoto.loveinasia.models.User
import com.torvoto.loveinasia.models.UserInfo
import com.torvoto.loveinasia.notification.external.PayloadBroadcastReceiver
import io.reactivex.Single
import rx.bolts2.RxTask

class Application : android.app.Application() {
    private var portal: Portal? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        // The subclasses are registered before Parse.initialize, so objects Parse returns for
        // these class names come back as these types.
        ParseObject.registerSubclass(User::class.java)
        ParseObject.registerSubclass(Installation::class.java)
        ParseObject.registerSubclass(UserInfo::class.java)
        ParseObject.registerSubclass(Portal::class.java)
        Parse.initialize(Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .server(getString(R.string.server_url))
                .build())
        // One shared receiver is registered for the process, so callbacks added to
        // PayloadBroadcastReceiver.getInstance() see every push broadcast.
        registerReceiver(PayloadBroadcastReceiver.getInstance(), IntentFilter(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE))
    }

    /**
     * The portal named by R.string.portal_name, looked up once and kept.
     */
    fun getPortalAsync(): Single<Portal> {
        val known = portal
        if (known != null) {
            return Single.just(known)
        }
        val query = ParseQuery.getQuery(Portal::class.java).whereEqualTo(Portal.FIELD_NAME, getString(R.string.portal_name))
        // Only a success is cached. After an error the next call queries again, and two calls made
        // before the first completes both query.
        return RxTask.single(query.firstInBackground).doOnSuccess { portal = it }
    }

    companion object {
        @JvmStatic
        lateinit var instance: Application
            private set
    }
}
