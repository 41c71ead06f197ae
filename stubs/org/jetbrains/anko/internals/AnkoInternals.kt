/*
 * Stand-in for Anko's start-activity helper (Anko is served by no registry here): starts the
 * activity with the given extras. Written from the app's calls.
 */
package org.jetbrains.anko.internals

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import java.io.Serializable

object AnkoInternals {
    @JvmStatic
    fun internalStartActivity(ctx: Context, activity: Class<out Activity>, params: Array<out Pair<String, Any?>>) {
        val intent = Intent(ctx, activity)
        // Null values and values of other types are dropped silently, unlike Anko, which stores
        // null and throws on types it does not support.
        params.forEach { (key, value) ->
            when (value) {
                is Parcelable -> intent.putExtra(key, value)
                is Serializable -> intent.putExtra(key, value)
            }
        }
        ctx.startActivity(intent)
    }
}
