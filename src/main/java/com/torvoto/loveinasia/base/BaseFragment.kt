/*
 * A base support-library fragment that ties RxJava subscriptions to its own lifetime, listens for
 * broadcast payloads while resumed, and offers helpers for a progress bar and welcome text views.
 * Every subscription passed to execute, addDisposable or addLocalEventListener goes into one
 * CompositeDisposable, and onDetach disposes it. onResume registers the fragment with the
 * PayloadBroadcastReceiver singleton and onPause removes it, so the two calls must stay paired.
 * The progress-bar helpers look up the bar in the created view on first use and keep the
 * reference.
 */
package com.torvoto.loveinasia.base

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.torvoto.loveinasia.R
import com.torvoto.loveinasia.libs.Logger
import com.torvoto.loveinasia.notification.external.PayloadBroadcastReceiver
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

open class BaseFragment : Fragment(), PayloadBroadcastReceiver.PayloadReceiverCallback {
    private var progressBar: ProgressBar? = null

    /**
     * Mirrors the last value given to setUserVisibleHint and stays false until that is called;
     * subclasses can read it but not set it.
     */
    protected var isVisibleToUser: Boolean = false
        private set
    /**
     * Once disposed in onDetach, a CompositeDisposable disposes any Disposable added later right
     * away.
     */
    private val disposables = CompositeDisposable()

    fun getBaseActivity(): BaseActivity {
        return activity as BaseActivity
    }

    /**
     * The job runs at once on the calling thread, and its Disposable is kept until onDetach; a
     * null result is skipped.
     */
    fun execute(job: () -> Disposable?) {
        val d = job()
        if (d != null) {
            disposables.add(d)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Subclasses that do not override this inflate fragment_home_tabs.
        return inflater.inflate(R.layout.fragment_home_tabs, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        PayloadBroadcastReceiver.getInstance().add(this)
        // An analytics failure is only logged, so resuming goes on.
        try {
            Analytics.getInstance().trackFragmentScreenView(javaClass.simpleName)
        } catch (ex: Exception) {
            Logger.error(ex.message)
        }

    }

    protected fun addDisposable(disposable: Disposable?) {
        if (disposable != null) {
            disposables.add(disposable)
        }
    }

    override fun onDetach() {
        // Disposal happens before super.onDetach, while the fragment is still attached.
        this.disposables.dispose()
        super.onDetach()
    }

    override fun onPause() {
        super.onPause()
        PayloadBroadcastReceiver.getInstance().remove(this)
    }

    /**
     * Each call adds one more bus subscription, and the callback runs on the main thread. An error
     * ends that subscription without a report.
     */
    fun addLocalEventListener(callback: (RxBus.Item) -> Unit) {
        addDisposable(RxBus.getInstance().getBus()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(BusItemConsumer(callback), ErrorIgnoringConsumer))
    }

    /**
     * If the view does not exist yet, progressBar stays null and the next show or hide call tries
     * the lookup again.
     */
    private fun findProgressBar() {
        val theView = this.view
        if (theView != null) {
            progressBar = theView.findViewById(com.facebook.R.id.progress_bar)
        } else {
            Logger.error("Fragment view is not created yet")
        }
    }

    fun showIndeterminateProgressBar() {
        if (progressBar == null) {
            findProgressBar()
        }
        if (progressBar != null) {
            progressBar!!.visibility = View.VISIBLE
        }
    }

    fun hideIndeterminateProgressBar() {
        if (progressBar == null) {
            findProgressBar()
        }
        if (progressBar != null) {
            progressBar!!.visibility = View.GONE
        }
    }

    fun showWelcomeTextView(textView: TextView?, body: String?) {
        if (textView != null && body != null) {
            textView.visibility = View.VISIBLE
            textView.text = body
        }
    }

    fun hideWelcomeTextView(textView: TextView?) {
        if (textView != null) {
            // INVISIBLE keeps the view's layout space, unlike the GONE used for the progress bar.
            textView.visibility = View.INVISIBLE
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        this.isVisibleToUser = isVisibleToUser
        super.setUserVisibleHint(isVisibleToUser)
    }

    protected fun dismissProgressDialog(progressDialog: ProgressDialog?) {
        // This returns early when the fragment is not attached, because getBaseActivity casts the
        // activity; any exception from the dismiss is swallowed.
        if (!isAdded)
            return

        try {
            getBaseActivity().dismissProgressDialog(progressDialog)
        } catch (ex: Exception) {
        }

    }


    fun getScopeProvider(): AndroidLifecycleScopeProvider? {
        return scopeProviderLazy.value
    }

    /**
     * The provider is created on the first getScopeProvider call and then reused.
     */
    private val scopeProviderLazy = lazy {
        AndroidLifecycleScopeProvider.from(this)
    }

    open fun onChildActivityResult(requestCode: Int, resultCode: Int, data: Intent) {}

    /**
     * Each emission is cast to RxBus.Item without a check before it reaches the callback.
     */
    private class BusItemConsumer<T>(var callback: (RxBus.Item) -> Unit) : Consumer<T> {

        override fun accept(item: T) {
            return handleItem(item as RxBus.Item)
        }
        fun handleItem(item: RxBus.Item) {
            callback(item)
        }
    }
    private object ErrorIgnoringConsumer : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            return handleError(e)
        }

        fun handleError(e: Throwable) {}
    }

    /**
     * The default does nothing; subclasses override it to react to payloads delivered while
     * resumed.
     */
    override fun onPayloadReceived(payload: JSONObject) {

    }
}
