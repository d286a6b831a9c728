// Stand-in for LitePal (org.litepal), which Maven Central does not serve: initialize opens the app's database.
package org.litepal

import android.content.Context
import android.database.sqlite.SQLiteDatabase

object LitePal {

    internal var database: SQLiteDatabase? = null

    @JvmStatic
    fun initialize(context: Context) {
        database = context.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null)
    }
}
