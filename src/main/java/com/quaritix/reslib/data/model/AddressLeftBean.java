/*
 * Response holder for the region list: a code, a message and a list of entries. Each entry has a
 * name, a numeric area code and a checked flag that lives only in memory.
 */
package com.quaritix.reslib.data.model;

import java.util.List;

/**
 * 地区列表（/gaodeaddresscode/getCityList）
 */
public class AddressLeftBean {
    private int code;
    private String msg;
    private List<AddressLeftData> data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public List<AddressLeftData> getData() {
        return data;
    }

    /**
     * Name and adcode have getters only; the checked flag is the one mutable field.
     */
    public static class AddressLeftData {
        private String name;
        private int adcode;
        // 多选时的勾选状态，不来自服务器
        private transient boolean checked;

        public String getName() {
            return name;
        }

        public int getAdcode() {
            return adcode;
        }

        public boolean isChecked() {
            return checked;
        }

        /**
         * Only changes the in-memory flag used for multi-select.
         */
        public void setChecked(boolean checked) {
            this.checked = checked;
        }
    }
}
