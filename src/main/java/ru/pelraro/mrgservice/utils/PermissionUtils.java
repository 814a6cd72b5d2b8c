/*
 * Checks whether the app holds a permission, and treats any permission the running Android version
 * lacks as granted. A static table gives the lowest API level for some permissions, and unlisted
 * permissions are assumed to exist on every version. The app's targetSdkVersion is read from the
 * first context and cached in a static field. It decides whether PermissionChecker or
 * Context.checkCallingOrSelfPermission is used. Null arguments and exceptions yield false.
 */
package ru.pelraro.mrgservice.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.PermissionChecker;
import android.support.v4.util.SimpleArrayMap;

import ru.pelraro.mrgservice.MRGSLog;

public class PermissionUtils {

    // Lowest API level on which each listed permission exists
    private static final SimpleArrayMap<String, Integer> MinSdkPermission =  new SimpleArrayMap<>(5);

    static {
        MinSdkPermission.put("android.permission.READ_EXTERNAL_STORAGE", Build.VERSION_CODES.JELLY_BEAN);
        MinSdkPermission.put("android.permission.READ_CALL_LOG", Build.VERSION_CODES.JELLY_BEAN);
        MinSdkPermission.put("android.permission.WRITE_CALL_LOG", Build.VERSION_CODES.JELLY_BEAN);
        MinSdkPermission.put("android.permission.USE_SIP", Build.VERSION_CODES.GINGERBREAD);
        MinSdkPermission.put("android.permission.BODY_SENSORS", Build.VERSION_CODES.KITKAT_WATCH);
    }

    /**
     * Zero means not yet read; once filled, later calls reuse it no matter which context they
     * pass.
     */
    private static int targetSdkVersion = 0;

    private static boolean permissionExists(String permission){
        Integer minVersion = MinSdkPermission.get(permission);
        // Example: BODY_SENSORS maps to KITKAT_WATCH (20), so on SDK_INT 19 this returns false and
        // checkSelfPermission reports the permission as granted.
        return (minVersion == null) || (minVersion <= Build.VERSION.SDK_INT);
    }

    public static boolean checkSelfPermission(Context context, String permission) {
        if (context == null || permission == null) {
            return false;
        }
        if (!permissionExists(permission)) {
            // A permission that doesn't exist on this device can't be denied, so it is reported as
            // granted.
            return true;
        }

        try{
            if (targetSdkVersion == 0) {
                targetSdkVersion = context.getApplicationContext().getApplicationInfo().targetSdkVersion;
            }
            // LOLLIPOP_MR1 is API 22, so apps targeting 23 or later go through the support
            // PermissionChecker, and older targets use the plain context check.
            if (targetSdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
                return PermissionChecker.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
            } else {
                return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            }
        } catch (Throwable e) {
            // Logs the failure and falls through to report the permission as not granted.
            MRGSLog.error("Exception: checkSelfPermission() called with: context = [" + context + "], permission = [" + permission + "]", e);
        }

        return false;
    }
}
