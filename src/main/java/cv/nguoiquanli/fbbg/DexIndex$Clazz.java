/*
 * Mutable record of one parsed class: its name, its superclass name, and growable lists of its
 * fields and methods.
 */
package cv.nguoiquanli.fbbg;

import java.util.ArrayList;

public final class DexIndex$Clazz {
    public String name;
    public String superName;
    public final ArrayList fields = new ArrayList();
    public final ArrayList methods = new ArrayList();
}
