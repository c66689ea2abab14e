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
        synchronized (hooks) {
            return (int) hooks.stream().filter(h -> h.target.equals(target)).count();
        }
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
        return new Step(snapshot(method), 0, method, thisObject, args).proceed();
    }

    /** The app's new-instance of a hooked constructor; the receiver exists once proceed has run. */
    @SuppressWarnings("unchecked")
    public <T> T construct(Constructor<T> constructor, Object... args) {
        return (T) new Step(snapshot(constructor), 0, constructor, null, args).created();
    }

    private List<Hook> snapshot(Executable target) {
        List<Hook> list = new ArrayList<>();
        synchronized (hooks) {
            for (Hook hook : hooks) if (hook.target.equals(target)) list.add(hook);
        }
        return list;
    }

    /** One position in the chain of a single call. */
    private static final class Step implements Chain {
        final List<Hook> chain;
        final int index;
        final Executable target;
        final Object[] args;
        Object thisObject, result;
        boolean done;
        Step next;

        Step(List<Hook> chain, int index, Executable target, Object thisObject, Object[] args) {
            this.chain = chain;
            this.index = index;
            this.target = target;
            this.thisObject = thisObject;
            this.args = args;
        }

        @Override
        public Object getThisObject() {
            Object created = next == null ? null : next.getThisObject();
            return created != null ? created : thisObject;
        }

        @Override
        public Object getArg(int i) {
            return args[i];
        }

        Object created() {
            Object result = proceed();
            return target instanceof Constructor ? getThisObject() : result;
        }

        @Override
        public Object proceed() {
            done = true;
            if (index == chain.size()) return result = original();
            Hook hook = chain.get(index);
            next = new Step(chain, index + 1, target, thisObject, args);
            try {
                return result = hook.hooker.intercept(this);
            } catch (Throwable t) {
                if (hook.mode != ExceptionMode.PROTECTIVE) throw sneaky(t);
                return result = next.done ? next.result : next.proceed();
            }
        }

        private Object original() {
            try {
                target.setAccessible(true);
                if (target instanceof Method method) return method.invoke(thisObject, args);
                thisObject = ((Constructor<?>) target).newInstance(args);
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
