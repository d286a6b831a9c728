/*
 * Contract for a timer listener: updateHint takes an index, and isOver answers a yes/no query.
 */
package com.quaritix.gphfix.main.mine.setting.callback

interface TimerCallback {
    fun updateHint(index : Int)
    fun isOver() : Boolean
}
