/*
 * Finds the dangerous permissions requested in the app manifest, maps them to display group names
 * by keyword, and returns the app label. getPermissionGroups works on the result of
 * getPermissionInfo, and the group keywords are matched as substrings of the permission names.
 */
package com.qq.e.PermissionMessage;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import java.util.ArrayList;
import java.util.List;

public class OtherUtil {

    /**权限名关键字 -> 权限组名**/
    private static final String[][] GROUPS = {{"LOCATION", "位置"}, {"CAMERA", "相机"}, {"RECORD_AUDIO", "麦克风"},
            {"STORAGE", "存储"}, {"CALENDAR", "日历"}, {"SENSORS", "传感器"}, {"PHONE", "手机"},
            {"CONTACTS", "联系人"}, {"SMS", "短信"}};

    /**
     * 清单中申请的危险权限所属的权限组名
     */
    public static List<String> getPermissionGroups(Context context) {
        // Groups keep the order of their first match and are added once each; for example
        // ACCESS_FINE_LOCATION contains "LOCATION" and yields "位置", and READ_EXTERNAL_STORAGE
        // yields "存储".
        List<String> groups = new ArrayList<>();
        for (String permission : getPermissionInfo(context)) {
            for (String[] group : GROUPS) {
                if (permission.contains(group[0]) && !groups.contains(group[1]))
                    groups.add(group[1]);
            }
        }
        return groups;
    }

    /**
     * 清单中申请的危险权限
     */
    public static String[] getPermissionInfo(Context context) {
        List<String> list = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        try {
            // This lists every requested permission, normal ones too, and the loop below filters
            // them; requestedPermissions is null when the manifest requests none.
            String[] requested = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (requested != null) {
                for (String permission : requested) {
                    try {
                        // The mask drops the flag bits, so only the base protection level is
                        // compared. Names the system does not define throw NameNotFoundException
                        // and are skipped.
                        if ((pm.getPermissionInfo(permission, 0).protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS)
                            list.add(permission);
                    } catch (PackageManager.NameNotFoundException e) {
                        //非系统定义的权限
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The result is an empty array, not null, when nothing matches or the package lookup
        // fails.
        return list.toArray(new String[0]);
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static void exit(Activity activity) {
        activity.finish();
    }
}
