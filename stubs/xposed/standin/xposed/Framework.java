/*
 * Stand-in of the Xposed framework's hooking (the host that loads the module), not rebuilt here:
 * it records each hook(...).intercept(...), unhook removes it, and the host side (the example and
 * the tests, acting as the app) calls a hooked method or constructor through call/construct so that
 * it runs through its interceptors in order, the last proceed() invoking the original by
 * reflection. PROTECTIVE mode turns an interceptor's throw into the original's result. log prints.
 */
package standin.xposed;

import android.content.pm.ApplicationInfo;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class Framework implements XposedInterface {
    private final List<Hook> hooks = new ArrayList<>();
    private final ApplicationInfo module;

    public Framework(String moduleApk) {
        module = new ApplicationInfo();
        module.packageName = "cv.nguoiquanli.fbbg";
        module.sourceDir = moduleApk;
    }

    private final class Hook implements HookHandle {
        final Executable target;
        ExceptionMode mode = ExceptionMode.DEFAULT;
        Hooker hooker;

        Hook(Executable target) { this.target = target; }

        @Override
        public void unhook() {
            synchronized (hooks) { hooks.remove(this); }
        }
    }

    @Override
    public HookBuilder hook(Executable origin) {
        Hook hook = new Hook(origin);
        return new HookBuilder() {
            @Override
            public HookBuilder setExceptionMode(ExceptionMode mode) {
                hook.mode = mode;
                return this;
            }

            @Override
            public HookHandle intercept(Hooker hooker) {
                hook.hooker = hooker;
                synchronized (hooks) { hooks.add(hook); }
                return hook;
            }
        };
    }

    /** How many live hooks target this method or constructor. */
    public int hookCount(Executable target) {
        return snapshot(target).size();
    }

    @Override
    public void log(String message) {
        System.out.println("[xposed] " + message);
    }

    @Override
    public ApplicationInfo getModuleApplicationInfo() {
        return module;
    }

    /** The app's call of a hooked method: through its interceptors, then the original. */
    public Object call(Method method, Object thisObject, Object... args) {
        return new Step(snapshot(method), 0, method, new Object[] {thisObject}, args).proceed();
    }

    /** The app's new-instance of a hooked constructor; the receiver exists once proceed has run. */
    @SuppressWarnings("unchecked")
    public <T> T construct(Constructor<T> constructor, Object... args) {
        Object[] self = new Object[1];
        new Step(snapshot(constructor), 0, constructor, self, args).proceed();
        return (T) self[0];
    }

    private List<Hook> snapshot(Executable target) {
        List<Hook> list = new ArrayList<>();
        synchronized (hooks) {
            for (Hook hook : hooks) if (hook.target.equals(target)) list.add(hook);
        }
        return list;
    }

    /**
     * The rest of one call from a position in its chain: proceed runs the interceptor at index
     * with the step after it as its chain, or the original once every interceptor has run.
     */
    private static final class Step implements Chain {
        final List<Hook> chain;
        final int index;
        final Executable target;
        final Object[] self, args;
        Object result;
        boolean done;

        Step(List<Hook> chain, int index, Executable target, Object[] self, Object[] args) {
            this.chain = chain;
            this.index = index;
            this.target = target;
            this.self = self;
            this.args = args;
        }

        @Override
        public Object getThisObject() {
            return self[0];
        }

        @Override
        public Object getArg(int i) {
            return args[i];
        }

        @Override
        public Object proceed() {
            done = true;
            if (index == chain.size()) return result = original();
            Hook hook = chain.get(index);
            Step next = new Step(chain, index + 1, target, self, args);
            try {
                return result = hook.hooker.intercept(next);
            } catch (Throwable t) {
                if (hook.mode != ExceptionMode.PROTECTIVE) throw sneaky(t);
                return result = next.done ? next.result : next.proceed();
            }
        }

        private Object original() {
            try {
                target.setAccessible(true);
                if (target instanceof Method method) return method.invoke(self[0], args);
                self[0] = ((Constructor<?>) target).newInstance(args);
                return null;
            } catch (InvocationTargetException e) {
                throw sneaky(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T {
        throw (T) t;
    }
}
