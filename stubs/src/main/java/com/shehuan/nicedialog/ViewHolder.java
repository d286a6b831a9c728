// Stand-in for NiceDialog 1.1.x (com.shehuan.nicedialog), which is served only for the old support library:
// the dialog's inflated layout, handed to the ViewConvertListener.
package com.shehuan.nicedialog;

import android.view.View;

public class ViewHolder {

    private final View convertView;

    private ViewHolder(View view) {
        convertView = view;
    }

    public static ViewHolder create(View view) {
        return new ViewHolder(view);
    }

    public void setOnClickListener(int viewId, View.OnClickListener listener) {
        convertView.findViewById(viewId).setOnClickListener(listener);
    }
}
