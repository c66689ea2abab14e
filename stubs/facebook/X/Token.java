/* Stand-in of the Facebook app (not to be had here): a provider token for scoped preferences. */
package X;

public final class Token {}
