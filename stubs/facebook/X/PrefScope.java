/* Stand-in of the Facebook app (not to be had here): the scope that reaches the shared preferences. */
package X;

public final class PrefScope {
    public final Token token = new Token();
}
