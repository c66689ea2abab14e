/* Stand-in of the Facebook app (not to be had here): the native player's cached settings. */
package X;

public final class NativeCache {
    public boolean dataSaver;
}
