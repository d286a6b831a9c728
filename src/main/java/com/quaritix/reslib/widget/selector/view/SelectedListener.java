/*
 * Selector calls this with a copy of the picks when the last level is chosen or the next level
 * comes back empty.
 */
package com.quaritix.reslib.widget.selector.view;

import java.util.ArrayList;

public interface SelectedListener {
    /**
     * selectAbles 为从第 0 级起依次选中的项
     */
    void onAddressSelected(ArrayList<ISelectAble> selectAbles);
}
