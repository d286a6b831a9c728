package com.quaritix.reslib.widget.selector.view;

import java.util.List;

/**
 * 选择器按级取数据：第 currentDeep 级（从 0 起），preId 为上一级所选项的 id（第 0 级为 0）
 */
public interface DataProvider {
    void provideData(int currentDeep, int preId, DataReceiver receiver);

    interface DataReceiver {
        /**
         * deep 为这批数据所属的级；空列表表示上一级已是最后一级
         */
        void send(List<ISelectAble> data, int deep);
    }
}
