/*
 * Immutable key-value pair, set once in the constructor; HttpBody holds lists of these for
 * parameters and headers.
 */
package com.qq.e.utils.networknew.bean;

/**
 * 键值对参数
 */
public class KeyValueBean {
    private String key;
    private String value;

    public KeyValueBean(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
