package com.torvoto.loveinasia.base

import android.app.ProgressDialog
import android.content.Intent
import android.support.v4.app.FragmentActivity

open class BaseActivity : FragmentActivity() {

    /**
     * A null dialog, or one already hidden, is ignored.
     */
    fun dismissProgressDialog(progressDialog: ProgressDialog?) {
        if (progressDialog != null && progressDialog.isShowing) {
            progressDialog.dismiss()
        }
    }

    /**
     * Hands the result of an activity started by this one to each of its screens.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only BaseFragments get the result; other fragments are skipped.
        for (fragment in supportFragmentManager.fragments) {
            (fragment as? BaseFragment)?.onChildActivityResult(requestCode, resultCode, data ?: Intent())
        }
    }
}
