/*
 * Reads the application's manifest meta-data through the PackageManager to decide whether a pop-up
 * flag is on. isPop asks getMetaData for the popShow entry and compares the result; every failure
 * path yields null, which counts as off.
 */
package com.qq.e.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.qq.e.PermissionMessage.MessageInfo;

public class MetaDataUtil {
    //在AndroidManifest.xml Application 标签里面配置的   meta_data   name
    private static final String Meta_pop = "popShow";

    public static boolean isPop(Activity mActivity){
        // Only the exact string "y" enables it, so "Y", "yes", a missing key or a failed lookup
        // all give false.
        if("y".equals(getMetaData(mActivity,Meta_pop))){
            return true;
        }else{
            return false;
        }
    }

    /**
     * 获取Application  metaData配置的参数
     * @param mActivity
     * @param metaDataName 配置的name
     * @return 配置的value  null表示没有获取到
     */
    private static String getMetaData(Activity mActivity,String metaDataName){
        String res = null;
        if(mActivity == null)
            MyLog.e(MessageInfo.METADATAUTIL_ACTIVITY_NULL.getMessage());
        else {
            // A missing meta-data bundle or any lookup failure throws inside this try and is
            // caught, so the method returns null instead of throwing.
            try {
                res = mActivity.getPackageManager().
                        getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(metaDataName);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return res;
    }
}
