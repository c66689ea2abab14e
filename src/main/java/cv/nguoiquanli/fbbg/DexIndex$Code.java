/*
 * Collects what was found in one method body: the calls, field reads and writes, and the operation
 * list, all in order. Strings, created types and integers are kept in LinkedHashSets, so
 * duplicates collapse while first-seen order is kept.
 */
package cv.nguoiquanli.fbbg;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class DexIndex$Code {
    public final ArrayList calls = new ArrayList();
    public final ArrayList fieldReads = new ArrayList();
    public final ArrayList fieldWrites = new ArrayList();
    public final LinkedHashSet strings = new LinkedHashSet();
    public final LinkedHashSet newTypes = new LinkedHashSet();
    public final LinkedHashSet integers = new LinkedHashSet();
    public final ArrayList ops = new ArrayList();
}
