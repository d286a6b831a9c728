/*
 * Builds a Selector of a given depth on a fresh activity and clicks rows in its list to walk the
 * levels. Its provider records every (depth, parent id) request and answers two items per level.
 * The tests expect the provider to be asked for level 0 with parent 0, and for each later level
 * with the id of the row picked above it. The listener should get the names of the picked items
 * only at the last level, or as soon as the next level comes back empty.
 */
package com.quaritix.reslib.widget.selector.view

import android.app.Activity
import android.app.Application
import android.widget.ListView
import com.quaritix.reslib.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SelectorTest {

    private class Item(private val mName: String, private val mId: Int) : ISelectAble {
        override fun getName() = mName
        override fun getId() = mId
        /**
         * The argument is the item itself.
         */
        override fun getArg() = this
    }

    private val asked = mutableListOf<Pair<Int, Int>>()
    private var result: List<String>? = null

    // each level has two items "<deep>-a" (id deep*10+1) and "<deep>-b" (id deep*10+2); level emptyAt has none
    private fun selector(deep: Int, emptyAt: Int = -1): ListView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val selector = Selector(activity, deep)
        selector.setSelectedListener { picked -> result = picked.map { it.name } }
        selector.setDataProvider(object : DataProvider {
            override fun provideData(currentDeep: Int, preId: Int, receiver: DataProvider.DataReceiver) {
                asked += currentDeep to preId
                val items = if (currentDeep == emptyAt) listOf() else
                    listOf(Item("$currentDeep-a", currentDeep * 10 + 1), Item("$currentDeep-b", currentDeep * 10 + 2))
                receiver.send(items, currentDeep)
            }
        })
        return selector.view.findViewById(R.id.reslib_lv_selector)
    }

    @Test
    fun asksEachLevelWithTheParentIdAndReportsTheWholeChain() {
        val list = selector(3)
        // At level 0, row 1 is "0-b" with id 2, so level 1 is asked for with 2.
        list.performItemClick(null, 1, 1)
        list.performItemClick(null, 0, 0)
        // No result may be reported before the deepest level is picked.
        assertNull(result)
        list.performItemClick(null, 1, 1)

        // Row 0 at level 1 is "1-a" with id 11, which becomes the parent id for level 2.
        assertEquals(listOf(0 to 0, 1 to 2, 2 to 11), asked)
        assertEquals(listOf("0-b", "1-a", "2-b"), result)
    }

    @Test
    fun anEmptyNextLevelReportsTheChainSoFar() {
        val list = selector(3, emptyAt = 1)
        list.performItemClick(null, 0, 0)

        // Picking "0-a" (id 1) asks level 1 with 1; that level is empty, so no level 2 request
        // follows.
        assertEquals(listOf(0 to 0, 1 to 1), asked)
        assertEquals(listOf("0-a"), result)
    }
}
