/*
 * Converts pixels to dp by dividing by screen density and rounding half up: 301 px at density 2.0
 * gives 151.
 */
package com.qq.e.utils;

import android.app.Activity;

public class pxTodp {

    Activity mActivity;
    //手机像素值转dp值
    public static int px2dip(Activity mactivity,double pxValue) {

        float scale = mactivity.getResources().getDisplayMetrics().density;
        return (int) (pxValue/scale + 0.5);
    }

}
