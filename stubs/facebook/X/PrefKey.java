/* Stand-in of the Facebook app (not to be had here): a preference key. */
package X;

public final class PrefKey {
    public final String name;

    public PrefKey(String name) {
        this.name = name;
    }

    public static PrefKey of(String name) {
        return new PrefKey(name);
    }
}
