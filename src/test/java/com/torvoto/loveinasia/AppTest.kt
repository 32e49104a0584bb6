/*
 * Robolectric tests of the screen base class and its host activity. Each test builds a resumed
 * MainActivity, takes the home fragment it added, and commits a Probe fragment beside it. Probe
 * exposes protected members and records pushed payloads and activity results. Tests drive the
 * lifecycle through the controller and idle the main looper, so posted work runs before the
 * assertions.
 */
package com.torvoto.loveinasia

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.parse.ParsePushBroadcastReceiver
import com.torvoto.loveinasia.base.BaseFragment
import com.torvoto.loveinasia.base.RxBus
import com.torvoto.loveinasia.views.MainActivity
import com.torvoto.loveinasia.views.conversation.list.viewholder.ConversationListItemNativeAdViewHolder
import com.uber.autodispose.AutoDispose
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.subjects.Subject
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** A screen, with no progress bar, that records what reaches it. */
class Probe : BaseFragment() {
    /**
     * Returns a bare View, so Probe has no progress bar. The progress test calls the bar methods
     * on it to check that they cope with that.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = View(inflater.context)
    val payloads = ArrayList<String>()
    val results = ArrayList<Int>()
    override fun onPayloadReceived(payload: JSONObject) { payloads += payload.toString() }
    override fun onChildActivityResult(requestCode: Int, resultCode: Int, data: Intent) { results += requestCode }
    fun dismiss(dialog: ProgressDialog?) = dismissProgressDialog(dialog)
    fun track(disposable: Disposable?) = addDisposable(disposable)
    fun visible() = isVisibleToUser
}

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * single() throws unless MainActivity added exactly one fragment before the probe.
     */
    private val home = activity.supportFragmentManager.fragments.single() as BaseFragment
    /**
     * commitNow adds the probe synchronously, so it is attached and resumed with the activity
     * before any test body runs.
     */
    private val probe = Probe().also { activity.supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow() }

    private fun logged(message: String) = ShadowLog.getLogs().any { it.msg == message }

    private fun push(data: String) {
        activity.sendBroadcast(Intent(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE).putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, data))
        // The broadcast is delivered through the main looper, so idling it runs onReceive before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startShowsHomeScreenAndTracksIt() {
        assertTrue(home.isResumed)
        assertNotNull(home.view!!.findViewById(R.id.progress_bar))
        assertTrue(logged("screen_view BaseFragment"))
    }

    @Test
    fun progressBarShowsAndHides() {
        // A fragment that was never attached has no view, so showing the bar only logs an error.
        BaseFragment().showIndeterminateProgressBar()
        assertTrue(logged("Fragment view is not created yet"))
        val bar = home.view!!.findViewById<View>(R.id.progress_bar)
        home.showIndeterminateProgressBar()
        assertEquals(View.VISIBLE, bar.visibility)
        home.hideIndeterminateProgressBar()
        assertEquals(View.GONE, bar.visibility)
        probe.showIndeterminateProgressBar()
        probe.hideIndeterminateProgressBar()
    }

    @Test
    fun welcomeTextShowsAndHides() {
        val text = TextView(activity)
        home.showWelcomeTextView(text, "Welcome")
        assertEquals(View.VISIBLE, text.visibility)
        assertEquals("Welcome", text.text.toString())
        home.hideWelcomeTextView(text)
        assertEquals(View.INVISIBLE, text.visibility)
    }

    @Test
    fun pushPayloadsReachOnlyResumedScreens() {
        push("{\"alert\":\"hi\"}")
        // The receiver drops the malformed data, and after pause the probe gets no payloads, so
        // only the first of the three pushes is recorded.
        push("not json")
        controller.pause()
        push("{\"alert\":\"late\"}")
        assertEquals(listOf("{\"alert\":\"hi\"}"), probe.payloads)
    }

    @Test
    fun localEventsArriveOnMainThread() {
        val received = ArrayList<Pair<RxBus.Item, Boolean>>()
        probe.addLocalEventListener { received += it to (Looper.myLooper() == Looper.getMainLooper()) }
        // Waits up to about one second, in 5 ms steps, for the listener's subscription to reach
        // the bus, because the PublishSubject would miss a post made before that.
        repeat(200) { if (!(RxBus.getInstance().getBus() as Subject).hasObservers()) Thread.sleep(5) }
        val item = RxBus.Item("message", 1)
        RxBus.getInstance().post(item)
        shadowOf(Looper.getMainLooper()).idle()
        // The item must arrive once, on the main thread.
        assertEquals(listOf(item to true), received)
    }

    @Test
    fun subscriptionsAreDisposedOnDetach() {
        val job = Disposables.empty()
        val added = Disposables.empty()
        // A job returning null and a null disposable must both be accepted. Destroying the
        // activity detaches the probe and disposes both non-null ones.
        probe.execute { job }
        probe.execute { null }
        probe.track(added)
        probe.track(null)
        controller.pause().stop().destroy()
        assertTrue(job.isDisposed && added.isDisposed)
    }

    @Test
    fun progressDialogIsDismissedOnlyWhenAdded() {
        val dialog = ProgressDialog(activity).apply { show() }
        // A Probe that was never added leaves the dialog showing, while the attached probe
        // dismisses it.
        Probe().dismiss(dialog)
        assertTrue(dialog.isShowing)
        probe.dismiss(dialog)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun scopeProviderFollowsLifecycleAndIsCreatedOnce() {
        val scope = probe.getScopeProvider()
        // Each call returns the same instance, and its subscription ends when the activity pauses.
        assertSame(scope, probe.getScopeProvider())
        var disposed = false
        Observable.never<Int>().doOnDispose { disposed = true }.`as`(AutoDispose.autoDisposable<Int>(scope!!)).subscribe()
        controller.pause()
        assertTrue(disposed)
    }

    @Test
    fun visibleHintIsMirrored() {
        probe.userVisibleHint = false
        assertFalse(probe.visible())
        probe.userVisibleHint = true
        assertTrue(probe.visible())
    }

    @Test
    fun activityResultsReachScreens() {
        val request = Intent(Intent.ACTION_PICK)
        activity.startActivityForResult(request, 7)
        // BaseActivity passes a null result intent on to screens as an empty Intent.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        assertEquals(listOf(7), probe.results)
    }

    @Test
    fun nativeAdRowGivesItsContainer() {
        val row = LayoutInflater.from(activity).inflate(R.layout.conversation_list_item_native_ad, null)
        val holder = ConversationListItemNativeAdViewHolder(row)
        // The holder's container must be the layout's nativeAdContainer view.
        assertEquals(R.id.nativeAdContainer, (holder.nativeAdContainer as LinearLayout).id)
    }
}
