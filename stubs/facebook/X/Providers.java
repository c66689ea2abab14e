/* Stand-in of the Facebook app (not to be had here): hands out what a token provides. */
package X;

public final class Providers {
    public static Object get(Token token) {
        return SharedPrefs.INSTANCE;
    }
}
