// Stand-in for vlayout (com.alibaba.android.vlayout.layout), which is served only for the old support library:
// items one below the other, each the full width.
package com.alibaba.android.vlayout.layout

import com.alibaba.android.vlayout.LayoutHelper

open class LinearLayoutHelper : LayoutHelper()
