/*
 * Stand-in of the libxposed API's XposedInterface (io.github.libxposed:api is not served by the
 * registries here): only the members this module calls. The framework provides the real one at run
 * time; this file is compiled with the module and never packed into its APK.
 */
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;

import java.lang.reflect.Executable;

public interface XposedInterface {
    /** How the framework treats an interceptor that throws. */
    enum ExceptionMode { DEFAULT, PROTECTIVE, PASSTHROUGH }

    /** One call of a hooked method, handed to each interceptor in turn. */
    interface Chain {
        Object getThisObject();

        Object getArg(int index);

        /** Runs the next interceptor, or the original method after the last one. */
        Object proceed();
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookHandle {
        void unhook();
    }

    interface HookBuilder {
        HookBuilder setExceptionMode(ExceptionMode mode);

        HookHandle intercept(Hooker hooker);
    }

    HookBuilder hook(Executable origin);

    void log(String message);

    ApplicationInfo getModuleApplicationInfo();
}
