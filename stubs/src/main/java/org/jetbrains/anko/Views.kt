// Stand-in for Anko 0.10.8 (org.jetbrains.anko: commons find/dip, sdk27 Properties.kt imageResource), which is
// served only for the old support library.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.ImageView

@Suppress("UNCHECKED_CAST")
inline fun <reified T : View> Activity.find(id: Int): T = findViewById<View>(id) as T

@Suppress("UNCHECKED_CAST")
inline fun <reified T : View> View.find(id: Int): T = findViewById<View>(id) as T

/** [value] dp in pixels. */
fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

/** Write-only: sets the image from a drawable resource. */
var ImageView.imageResource: Int
    get() = throw UnsupportedOperationException("ImageView.imageResource has no getter")
    set(v) = setImageResource(v)
