/*
 * Looks up resource ids by name and type in the app's own package at run time; for example, the
 * tests find the link screen's "content" view this way.
 */
package com.evvodor.utils;

import android.content.Context;

/**
 * 按名字取资源，接入方合并资源后id会变
 */
public class ResUtil {

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static String getString(Context context, String name) {
        return context.getString(getIdentifier(context, name, "string"));
    }

    private static int getIdentifier(Context context, String name, String type) {
        // getIdentifier returns 0 when no resource matches, so getString would then throw
        // Resources.NotFoundException.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
