/*
 * Stand-in of the libxposed API's XposedModuleInterface: the two callbacks and their parameters
 * that this module uses. Compiled with the module, never packed into its APK.
 */
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;

public interface XposedModuleInterface {
    interface ModuleLoadedParam {
        String getProcessName();
    }

    interface PackageReadyParam {
        boolean isFirstPackage();

        ApplicationInfo getApplicationInfo();

        String getPackageName();

        ClassLoader getClassLoader();
    }

    default void onModuleLoaded(ModuleLoadedParam param) {}

    default void onPackageReady(PackageReadyParam param) {}
}
