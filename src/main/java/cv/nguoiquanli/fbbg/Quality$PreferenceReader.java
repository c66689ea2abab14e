/*
 * Reads the app's stored quality preference through reflection. On the first call, it builds a
 * holder instance and takes the key and scope from it. It then derives the preferences object from
 * the scope through an optional field, provider and factory, and caches both prefs and key. Each
 * call afterwards only invokes the read method with the cached key.
 */
package cv.nguoiquanli.fbbg;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Quality$PreferenceReader {
    public final Constructor holder;
    public final Field key;
    public final Field scope;
    public final Field providerField;
    public final Method provider;
    public final Method factory;
    public final Method read;
    public Object prefs;
    public Object keyValue;
    public Object scopeValue;

    public Quality$PreferenceReader(Reflect r) throws ClassNotFoundException, NoSuchFieldException, NoSuchMethodException {
        holder = r.type(Resolver.desc(r.plan.getProperty("qualityPrefHolder"))).getDeclaredConstructor();
        holder.setAccessible(true);
        key = r.field("qualityPrefKey");
        scope = r.field("qualityPrefScope");
        provider = r.plan.containsKey("qualityPrefProvider") ? r.method("qualityPrefProvider") : null;
        providerField = r.plan.containsKey("qualityPrefProviderField") ? r.field("qualityPrefProviderField") : null;
        factory = r.plan.containsKey("qualityPrefFactory") ? r.method("qualityPrefFactory") : null;
        read = r.method("qualityPrefRead");
    }

    public final String get() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        if (prefs == null) {
        Object carrier = holder.newInstance();
        keyValue = key.get(carrier);
        scopeValue = scope.get(carrier);
        // Without a provider field, the scope value itself feeds the provider or factory.
        Object user = providerField == null ? scopeValue : providerField.get(scopeValue);
                if (provider != null) user = provider.invoke(null, user);
                prefs = user;
                if (factory != null) prefs = factory.invoke(null, user);
                // A null result here is thrown as unavailable, which readPreference counts as a
                // failure.
                if (prefs == null || keyValue == null) throw new IllegalStateException("quality preferences unavailable");
            }
            return Reflect.string(read.invoke(prefs, keyValue));
        }
}
