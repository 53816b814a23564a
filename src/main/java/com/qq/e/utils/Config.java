/*
 * Shared logging constants; MyLog starts every log tag with TAG.
 */
package com.qq.e.utils;

public class Config {
    public static final String TAG = "===AdvertSdk===";

    public static final boolean TAG_STATUS = true;
}
