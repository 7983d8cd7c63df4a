/*
 * Wraps a private SharedPreferences file to read and write a user id and a first-time flag, with
 * each key taken from a string resource.
 */
package com.talrarel.ganesh.preferences

import android.content.Context
import android.content.SharedPreferences
import com.talrarel.ganesh.R

class AppPrefs(val ctx: Context) {
    val prefs = ctx.getSharedPreferences("com.talrarel.ganesh", Context.MODE_PRIVATE)
    /**
     * Both setters share this one editor, and each calls apply, so the change is visible to later
     * reads at once while the disk write happens in the background.
     */
    val e: SharedPreferences.Editor = prefs.edit()

    var userId: String?
        get() = prefs.getString(ctx.getString(R.string.user_id), null)
        set(value) = e.putString(ctx.getString(R.string.user_id), value).apply()

    /**
     * Reads true until some code stores a value, so nothing needs to be written up front.
     */
    var firstTime: Boolean
        get() = prefs.getBoolean(ctx.getString(R.string.first_time), true)
        set(value) = e.putBoolean(ctx.getString(R.string.first_time), value).apply()
}
