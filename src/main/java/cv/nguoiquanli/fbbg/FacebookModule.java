/*
 * Runs as an Xposed module that acts only on the first package loaded into its process, and only
 * when that package is one of the two target app packages. It waits until that app's Application
 * is attached, then on a background thread takes the plan bundled in the module APK when it
 * matches the app's DEX checksums, else a plan resolved from the app's APKs (cached by APK
 * identity), and installs hooks from it on the main thread. Every hook made through hookSafe
 * records its handle in the shared handles list, so install and optional can unhook everything
 * added after a saved mark when a step fails. The started flag makes sure installation begins at most once, even
 * though two triggers compete for it.
 */
package cv.nguoiquanli.fbbg;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class FacebookModule extends XposedModule {
    /**
     * Set by whichever trigger wins compareAndSet first, the attach hook or the currentApplication
     * check, so the resolver thread starts at most once.
     */
    public final AtomicBoolean started = new AtomicBoolean();
    /**
     * Handles are kept in the order they were added, and rollback pops from the end down to a
     * saved mark, so entries must only ever be appended.
     */
    public final ArrayList<XposedInterface.HookHandle> handles = new ArrayList<>();
    public final Handler main = new Handler(Looper.getMainLooper());

    public String process;
    public String packageName;
    public ClassLoader loader;
    public Application app;
    public Playback playback;

    public interface Interceptor {
        Object intercept(Call call) throws IllegalAccessException, InvocationTargetException;
    }

    // Protective mode keeps a failing hook from crashing Facebook.
    public final void hookSafe(Executable method, Interceptor interceptor) {
        method.setAccessible(true);
        handles.add(hook(method).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
            .intercept(chain -> {
                // A fresh Call for each invocation records whether the original method ran, what
                // it returned and what it threw.
                Call call = new Call(chain);
                try {
                    return interceptor.intercept(call);
                } catch (Throwable t) {
                    // Preserve the original Facebook invocation contract.
                    if (call.nativeError != null) throw rethrow(call.nativeError);
                    reason(t);
                    // Reusing call.result when the interceptor already proceeded avoids running
                    // the original method a second time, which Call.proceed would reject.
                    return call.proceeded ? call.result : call.proceed();
                }
            }));
    }

    public static String reason(Throwable t) {
        while (t instanceof InvocationTargetException && t.getCause() != null) t = t.getCause();
        String message = t.getMessage();
        StringBuilder text = new StringBuilder(t.getClass().getName());
        if (message != null) {
            text.append(": ").append(message.substring(0, Math.min(160, message.length())));
        }
        return text.toString();
    }

    /**
     * Per-invocation wrapper around the hook chain that lets an interceptor run the original
     * method at most once and keeps its outcome for hookSafe.
     */
    public static final class Call {
        public final XposedInterface.Chain chain;
        public Object result;
        public Throwable nativeError;
        public boolean proceeded;

        public Call(XposedInterface.Chain chain) {
            this.chain = chain;
        }

        public final Object receiver() {
            return chain.getThisObject();
        }

        public final Object arg(int i) {
            return chain.getArg(i);
        }

        public final Object proceed() {
            // A second proceed would run the original method twice, so it is refused.
            if (proceeded) throw new IllegalStateException("Double proceed");
            proceeded = true;
            try {
                return result = chain.proceed();
            } catch (Throwable t) {
                // Keeping the original method's own exception lets hookSafe rethrow it instead of
                // hiding it behind a fallback result.
                nativeError = t;
                throw t;
            }
        }
    }

    @Override
    public final void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        // Kept so onPackageReady can skip packages whose process differs; when it is null, the
        // process check is skipped.
        process = param.getProcessName();
    }

    @Override
    public final void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        if (!param.isFirstPackage()) return;
        ApplicationInfo target = param.getApplicationInfo();
        if (process != null && !process.equals(target.processName)) return;
        packageName = param.getPackageName();
        if (!packageName.equals("com.facebook.katana") && !packageName.equals("com.facebook.morphe")) return;
        loader = param.getClassLoader();
        // A one-element array lets the lambda reach the handle assigned after hook() returns; it
        // can still be null if attach fires during hooking, hence the null check inside.
        final XposedInterface.HookHandle[] attached = new XposedInterface.HookHandle[1];
        try {
            // Start once the Facebook Application is attached, or right away if it already is.
            Method attach = Application.class.getDeclaredMethod("attach", Context.class);
            attached[0] = hook(attach).intercept(chain -> {
                // The original attach runs first, so the Application has its base context before
                // its package name is read.
                Object value = chain.proceed();
                Object self = chain.getThisObject();
                if (self instanceof Application a
                        && packageName.equals(a.getPackageName())
                        && started.compareAndSet(false, true)) {
                    app = a;
                    if (attached[0] != null) attached[0].unhook();
                    new Thread(new Quality.Task(this, target, 2), "FBBg-resolver").start();
                }
                return value;
            });
            // Catches an Application attached before the hook existed; compareAndSet lets only one
            // of the two paths start the resolver.
            Class<?> thread = Class.forName("android.app.ActivityThread");
            Method current = thread.getDeclaredMethod("currentApplication");
            current.setAccessible(true);
            Object application = current.invoke(null);
            if (application instanceof Application a && packageName.equals(a.getPackageName())
                    && started.compareAndSet(false, true)) {
                app = a;
                // attached[0] is always set on this path, because hook() has already returned.
                attached[0].unhook();
                new Thread(new Quality.Task(this, target, 2), "FBBg-resolver").start();
            }
        } catch (Throwable t) {
            reason(t);
        }
    }

    // Reads the plan bundled in the module APK and rejects it when any Facebook
    // DEX checksum differs or a declared checksum has no matching DEX.
    public final Properties bundledPlan(String facebookSource) {
        // Both archives close automatically; any failure, including a missing asset entry, is
        // rethrown unchecked.
        try (ZipFile moduleZip = new ZipFile(getModuleApplicationInfo().sourceDir);
             ZipFile facebookZip = new ZipFile(facebookSource)) {
            Properties plan = new Properties();
            try (InputStream input = moduleZip.getInputStream(
                    moduleZip.getEntry("assets/facebook589.properties"))) {
                plan.load(input);
            }
            int verified = 0;
            for (ZipEntry entry : Collections.list(facebookZip.entries())) {
                // Matches classes.dex and numbered ones such as classes2.dex, and no other
                // entries.
                if (entry.getName().matches("classes(?:[0-9]+)?\\.dex")) {
                    String expected = plan.getProperty("crc." + entry.getName());
                    // A DEX whose CRC differs from its crc. key, or that has no key at all
                    // (expected is null), rejects the plan at once.
                    if (!Long.toString(entry.getCrc()).equals(expected)) return null;
                    verified++;
                }
            }
            long declared = plan.stringPropertyNames().stream()
                .filter(n -> n.startsWith("crc.")).count();
            // Equal counts mean every declared crc. key matched a DEX that is present; a plan
            // declaring three DEX checksums for an APK with two gives 2 vs 3 and returns null.
            return verified == declared ? plan : null;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public interface OptionalStep { void run() throws Throwable; }

    public final void optional(OptionalStep step) {
        // The mark is taken before the step, so a failure undoes only the hooks that step added
        // and leaves earlier features in place.
        int mark = handles.size();
        try {
            step.run();
        } catch (Throwable e) {
            while (handles.size() > mark) handles.remove(handles.size() - 1).unhook();
            reason(e);
        }
    }

    public final void install(Properties plan) {
        // Mark for a full rollback if the core playback install fails.
        int mark = handles.size();
        try {
            Reflect reflect = new Reflect(loader, plan);
            playback = new Playback(this, reflect, app);
            playback.install(reflect);
            // Each optional feature removes its own hooks when it fails.
            if ("resolved".equals(plan.getProperty("reelsSurface.status"))) {
                optional(() -> {
                    ReelNext next = playback.next;
                    Field held = reflect.field("reelsSurfaceHeld");
                    Class<?> resume = Class.forName(
                        reflect.plan.getProperty("reelsSurfaceResume").split("\\|", 2)[0], false, reflect.loader);
                    if (!Runnable.class.isAssignableFrom(resume)) {
                        throw new IllegalStateException("Invalid Reels resume action");
                    }
                    // The constructor lookup comes before the pause hook, so a missing constructor
                    // aborts the step with nothing to unhook.
                    Constructor<?> resumeConstructor = resume.getDeclaredConstructor(held.getType());
                    resumeConstructor.setAccessible(true);
                    next.playback.mod.hookSafe(reflect.method("reelsSurfacePause"), call -> next.pause(call, held));
                    next.resumeSurface = resumeConstructor;
                });
            }
            // MediaBridge is always attempted, unlike the later features, which need a "resolved"
            // status.
            optional(() -> playback.bridge = new MediaBridge(this, playback, reflect));
            if ("resolved".equals(plan.getProperty("metadata.status"))) {
                optional(() -> playback.metadata = new Metadata(this, reflect));
            }
            if ("resolved".equals(plan.getProperty("quality.status"))) {
                optional(() -> playback.quality = new Quality(this, playback, reflect));
            }
            if ("resolved".equals(plan.getProperty("saver.status"))) {
                optional(() -> playback.saver = new DataSaver(this, playback, reflect));
            }
            for (String feature : Arrays.asList(
                    "origin", "metadata", "quality", "saver", "controls")) {
                if (!"resolved".equals(plan.getProperty(feature + ".status"))) {
                    plan.getProperty(feature + ".status", "unresolved");
                }
            }
            plan.getProperty("reelsSurface.status", "unresolved");
            // ready is set only after every step has finished, and monitoring starts last.
            playback.ready = true;
            playback.startMonitoring();
        } catch (Throwable t) {
            while (handles.size() > mark) handles.remove(handles.size() - 1).unhook();
            if (playback != null) playback.rollback();
            reason(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
