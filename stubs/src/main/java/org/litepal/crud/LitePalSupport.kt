// Stand-in for LitePal's LitePalSupport (org.litepal.crud): save() writes the object's fields as one row of the
// table named after its class, creating the table on first use. LitePal.initialize must have run first.
package org.litepal.crud

import android.content.ContentValues
import org.litepal.LitePal
import java.lang.reflect.Modifier

open class LitePalSupport {

    fun save(): Boolean {
        val db = LitePal.database ?: throw IllegalStateException("LitePal.initialize() has not been called")
        val fields = javaClass.declaredFields.filter { !Modifier.isStatic(it.modifiers) }
        val table = javaClass.simpleName.lowercase()
        val columns = fields.joinToString("") { ", ${it.name.lowercase()} TEXT" }
        db.execSQL("CREATE TABLE IF NOT EXISTS $table (id INTEGER PRIMARY KEY AUTOINCREMENT$columns)")
        val values = ContentValues()
        for (field in fields) {
            field.isAccessible = true
            values.put(field.name.lowercase(), field.get(this)?.toString())
        }
        return db.insert(table, null, values) != -1L
    }
}
