/*
 * Resolves methods and fields named by role through a Properties plan, loading classes from the
 * given loader without initializing them. A method entry is owner|name|descriptor and a field
 * entry is owner|name; type turns descriptor names into Class objects.
 */
package cv.nguoiquanli.fbbg;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Properties;

public final class Reflect {
    public final ClassLoader loader;
    public final Properties plan;

    public Reflect(ClassLoader loader, Properties plan) {
        this.loader = loader;
        this.plan = plan;
    }

    /**
     * Primitive letters map to their TYPE classes; array descriptors only swap slashes for dots,
     * and other names go through DexIndex.typeName.
     */
    public final Class type(String name) throws ClassNotFoundException {
        return switch (name) {
            case "V" -> Void.TYPE;
            case "Z" -> Boolean.TYPE;
            case "B" -> Byte.TYPE;
            case "C" -> Character.TYPE;
            case "S" -> Short.TYPE;
            case "I" -> Integer.TYPE;
            case "J" -> Long.TYPE;
            case "F" -> Float.TYPE;
            case "D" -> Double.TYPE;
            default ->
                    Class.forName(name.startsWith("[") ? name.replace('/', '.') : DexIndex.typeName(name), false, loader);
        };
    }

    /**
     * Throws NoSuchMethodException when the role is missing from the plan or the found method's
     * return type differs from the descriptor's.
     */
    public final Method method(String role) throws ClassNotFoundException, NoSuchMethodException {
        var value = plan.getProperty(role);
        if (value == null) throw new NoSuchMethodException("Unresolved role");
        var parts = value.split("\\|", 3);
        var parameters = new ArrayList<Class<?>>();
        var signature = parts[2];
        // Walk the parameter descriptors between '(' and ')'.
        for (int index = 1, close = signature.indexOf(')'); index < close; ) {
            var end = index;
            while (signature.charAt(end) == '[') end++;
            end = signature.charAt(end) == 'L' ? signature.indexOf(';', end) + 1 : end + 1;
            parameters.add(type(signature.substring(index, end)));
            index = end;
        }
        var method = Class.forName(parts[0], false, loader).getDeclaredMethod(
                parts[1], parameters.toArray(Class<?>[]::new));
        if (method.getReturnType() != type(signature.substring(signature.indexOf(')') + 1))) {
            throw new NoSuchMethodException(value);
        }
        method.setAccessible(true);
        return method;
    }

    public final Field field(String role) throws ClassNotFoundException, NoSuchFieldException {
        // Field entries split into two parts, the owner class and the field name.
        var value = plan.getProperty(role);
        if (value == null) throw new NoSuchFieldException("Unresolved role");
        var parts = value.split("\\|", 2);
        var field = Class.forName(parts[0], false, loader).getDeclaredField(parts[1]);
        field.setAccessible(true);
        return field;
    }

    /**
     * Returns the value when it is a String, else null, including for null input.
     */
    public static String string(Object value) {
        return value instanceof String text ? text : null;
    }
}
