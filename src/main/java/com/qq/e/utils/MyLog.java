/*
 * Wraps android.util.Log so every entry's tag starts with Config.TAG. Info messages longer than
 * 4000 characters are split into consecutive chunks, each logged under the same tag.
 */
package com.qq.e.utils;

import android.util.Log;

public class MyLog {

    public static void i(String msg){
        i(Config.TAG,msg);
    }

    public static void i(String tag,String msg){
        // 超过4000字符的日志分段输出
        if(msg.length() > 4000) {
            // Steps in 4000-character slices, the last one taking the remainder: a 9000-character
            // message logs [0,4000), [4000,8000) and [8000,9000).
            for (int i = 0; i < msg.length(); i += 4000) {
                if (i + 4000 < msg.length())
                    Log.i(getCommonTag(tag), msg.substring(i, i + 4000));
                else
                    Log.i(getCommonTag(tag), msg.substring(i));
            }
        }
            else {
            Log.i(getCommonTag(tag), msg);
        }
    }

    public static void e(String msg) {
        e(Config.TAG, msg);
    }


    public static void e(String tag, String msg) {
        Log.e(getCommonTag(tag), msg);
    }

    /**
     * 输出带错误码的错误日志
     *
     * @param errorCode
     * @param errorMessage
     */
    public static void e(int errorCode, String errorMessage) {
        // Uses Config.TAG directly, so this overload cannot add a custom tag suffix.
        Log.e(Config.TAG, "ErrorCode:" + errorCode + "  ErrorMessage:" + errorMessage);
    }

    private static String getCommonTag(String tag) {

        // A tag equal to Config.TAG is not repeated, and any other tag is appended: "Net" becomes
        // "===AdvertSdk===Net".
        return new StringBuilder(Config.TAG).append(tag.equals(Config.TAG) ? "" : tag).toString();
    }
}
