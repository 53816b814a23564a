/*
 * Resolves resource ids at runtime from a name and a type through Resources.getIdentifier, so
 * callers can refer to layouts, views, images and values by string. Every id lookup goes through
 * generateResId, which stores the package name and the Resources object in static fields from the
 * first Context it receives; later calls reuse them whatever Context they pass. getString,
 * getDrawable, getColorStr and getIntegerStr first resolve the id, then read the value through the
 * passed context's own Resources.
 */
package com.qq.e.PermissionMessage;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class ResourceHelp {
    /**
     * Filled on first use and never reset, so it always holds the package of the first Context
     * seen.
     */
    private static String packName = null;

    private static String getPackName(Context context) {
        if(packName == null){
            packName = context.getPackageName();
        }
        return packName;
    }

    private static Resources resources = null;

    /**
     * getIdentifier returns 0 when no resource of that name and type exists, so a misspelt name
     * yields 0 here rather than an exception. For example, getLayoutId(ctx,
     * "tt_activity_permissions_info") looks up layout/tt_activity_permissions_info in the app's
     * own package.
     */
    private static int generateResId(Context context, String resName, String type) {
        if(resources == null){
            resources = context.getResources();
        }
        return resources.getIdentifier(resName, type, getPackName(context));
    }

    public static String getString(Context context, String resname){
        return context.getResources().getString(getStringId(context, resname));
    }

    public static int getStringId(Context context, String resname){
        return generateResId(context, resname, "string");
    }

    public static Drawable getDrawable(Context context, String resname){
        return context.getResources().getDrawable(getDrawableId(context, resname));
    }

    public static int getDrawableId(Context context, String resname){
        return generateResId(context, resname, "drawable");
    }

    public static int getMipmapId(Context context, String resname){
        return generateResId(context, resname, "mipmap");
    }

    public static int getIdId(Context context, String resname){
        return generateResId(context, resname, "id");
    }

    public static int getLayoutId(Context context, String resname){
        return generateResId(context, resname, "layout");
    }

    public static int getStyleId(Context context, String resname){
        return generateResId(context, resname, "style");
    }

    public static int getDimenId(Context context, String resname){
        return generateResId(context, resname, "dimen");
    }

    /**
     * Despite its name, returns the resolved color as an int value.
     */
    public static int getColorStr(Context context, String resname){
        return context.getResources().getColor(getColorId(context, resname));
    }

    public static int getColorId(Context context, String resname){
        return generateResId(context, resname, "color");
    }

    public static int getIntegerId(Context context, String resname){
        return generateResId(context, resname, "integer");
    }

    /**
     * Returns the integer resource value itself, not a string.
     */
    public static int getIntegerStr(Context context, String resname){
        return context.getResources().getInteger(getIntegerId(context, resname));
    }

}
