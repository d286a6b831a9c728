package com.quaritix.gphfix.wallet

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import com.quaritix.gphfix.R
import com.quaritix.gphfix.idleUntil
import com.quaritix.gphfix.main.MainActivity
import com.quaritix.gphfix.main.mine.MineFragment
import com.quaritix.gphfix.textsOf
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/* A user's steps from the mine tab, shared by the wallet and team job tests. */

/** Runs the main looper for [ms] of the looper's clock: frames (layout) and delayed posts come due. */
internal fun frames(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Clicks [view] and runs what the click posted (Anko's onClick runs on the main dispatcher). */
internal fun click(view: View) {
    view.performClick()
    frames()
}

/** MainActivity (the signed-in start) on its mine tab, once the mine page and the verification status have loaded. */
internal fun openMineTab(): MainActivity {
    MainActivity.userStatus = ""
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    click(main.findViewById<RadioButton>(R.id.rb_main_mine))
    val mine = main.supportFragmentManager.fragments.filterIsInstance<MineFragment>().single()
    idleUntil { MainActivity.userStatus.isNotEmpty() && mine.myTBean != null && mine.mPersonalDataModel != null }
    return main
}

/** The activity the app started last, started as Android would with its intent. */
internal inline fun <reified T : Activity> follow(): ActivityController<T> {
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    assertEquals(T::class.java.name, intent?.component?.className)
    return Robolectric.buildActivity(T::class.java, intent).setup()
}

/** The last shown dialog of type [D]. */
internal inline fun <reified D : Dialog> shown(): D? = ShadowDialog.getShownDialogs().filterIsInstance<D>().lastOrNull { it.isShowing }

/** Taps [digits] on a keypad laid out as 1-9, blank, 0, delete. */
internal fun tapKeys(keypad: RecyclerView, digits: String) {
    frames()
    digits.forEach { click(keypad.findViewHolderForAdapterPosition(if (it == '0') 10 else it - '1')!!.itemView) }
}

/** The texts of the rows [list] shows, in order, after a layout pass. */
internal fun rows(list: RecyclerView): List<List<String>> {
    frames()
    return (0 until list.childCount).map { textsOf(list.getChildAt(it)) }
}
