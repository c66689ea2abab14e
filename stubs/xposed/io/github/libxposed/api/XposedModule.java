/*
 * Stand-in of the libxposed API's XposedModule: the framework creates the module with the public
 * no-argument constructor, attaches itself, and the module's XposedInterface calls go to it.
 * Compiled with the module, never packed into its APK.
 */
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;

import java.lang.reflect.Executable;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    private XposedInterface base;

    public XposedModule() {}

    /** Called by the framework before any callback. */
    public final void attachFramework(XposedInterface base) {
        this.base = base;
    }

    @Override
    public final HookBuilder hook(Executable origin) {
        return base.hook(origin);
    }

    @Override
    public final void log(String message) {
        base.log(message);
    }

    @Override
    public final ApplicationInfo getModuleApplicationInfo() {
        return base.getModuleApplicationInfo();
    }
}
