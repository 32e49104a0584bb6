/*
 * Adds a BaseFragment to the content view only on first creation. After recreation the fragment
 * manager restores the existing one, so the check avoids a second copy.
 */
package com.torvoto.loveinasia.views

import android.os.Bundle
import com.torvoto.loveinasia.base.BaseActivity
import com.torvoto.loveinasia.base.BaseFragment

/**
 * The launcher screen: shows the home screen.
 */
class MainActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, BaseFragment()).commit()
        }
    }
}
