// Stand-in for NiceDialog 1.1.x (com.shehuan.nicedialog), which is served only for the old support library:
// binds the views of a NiceDialog's layout.
package com.shehuan.nicedialog;

public abstract class ViewConvertListener {

    protected abstract void convertView(ViewHolder holder, BaseNiceDialog dialog);
}
