/*
 * Selector lists getName and sends getId as preId when asking for the next level.
 */
package com.quaritix.reslib.widget.selector.view;

/**
 * 选择器中的一项
 */
public interface ISelectAble {
    String getName();

    int getId();

    Object getArg();
}
