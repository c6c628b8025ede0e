/*
 * Delegates that look up a view by id on first access, from an activity or from a view holder's
 * itemView.
 */
package com.fenmetro.huepower.utils

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View

/*General Extension Functions*/
inline fun <reified T : View> Activity.lazyFind(id: Int): Lazy<T> {
    return lazy { findViewById<T>(id) }
}

inline fun <reified T : View, R : RecyclerView.ViewHolder> R.lazyFind(id: Int): Lazy<T> {
    return lazy { itemView.findViewById<T>(id) }
}
