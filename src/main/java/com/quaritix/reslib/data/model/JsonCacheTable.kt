package com.quaritix.reslib.data.model

import org.litepal.crud.LitePalSupport

/**
 * 简单Json对象缓存表
 */
class JsonCacheTable(var json: String = "", var api: String = "") : LitePalSupport()
