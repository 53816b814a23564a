/*
 * Lazily created process-wide holder for one Activity reference; callers set it and read it back,
 * getting whatever was set last, or null before any set.
 */
package com.qq.e.utils;

import android.app.Activity;

public class MyActivityManager{
    private static MyActivityManager myActivityManager;

    public  static MyActivityManager getInstance(){
        if (myActivityManager==null)
            myActivityManager=new MyActivityManager();
        return myActivityManager;
    }

    private Activity currentActivity;

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

}
