// Stand-in for SmartRefreshLayout 1.1.x (com.scwang.smartrefresh.layout.listener), which is served only for the
// old support library.
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnRefreshListener {
    void onRefresh(RefreshLayout refreshLayout);
}
