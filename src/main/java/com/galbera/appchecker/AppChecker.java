/*
 * Reports whether a package is installed, mapping the package manager's not-found exception to
 * false.
 */
package com.galbera.appchecker;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppChecker {
    public static boolean IsApplicationInstalled(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
