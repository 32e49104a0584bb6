/*
 * Keeps a RecyclerView row's LinearLayout container, found once when the holder is built.
 */
package com.torvoto.loveinasia.views.conversation.list.viewholder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import com.torvoto.loveinasia.R

class ConversationListItemNativeAdViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * The cast throws if the id is missing or its view is not a LinearLayout.
     */
    val nativeAdContainer = view.findViewById(R.id.nativeAdContainer) as LinearLayout
}
