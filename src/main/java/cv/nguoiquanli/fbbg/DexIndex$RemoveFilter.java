/*
 * Predicate with a side effect that returns true for the elements to drop. It keeps classes whose
 * name, or methods whose owner, is in the set. For each rejected element it also deletes the
 * matching entry from the index's classMap or methodMap, so the index shrinks together with the
 * filtered collection. classId 0 handles classes, and any other id handles methods.
 */
package cv.nguoiquanli.fbbg;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

public final class DexIndex$RemoveFilter implements Predicate {
    public final int classId;
    public final DexIndex index;
    public final Set set;

    public DexIndex$RemoveFilter(DexIndex dexIndex, HashSet hashSet, int i) {
        this.classId = i;
        this.index = dexIndex;
        this.set = hashSet;
    }

    @Override
    public final boolean test(Object obj) {
        switch (this.classId) {
            case 0:
                DexIndex$Clazz dexIndex$Clazz = (DexIndex$Clazz) obj;
                DexIndex dexIndex = this.index;
                String str = dexIndex$Clazz.name;
                // A class named in the set is kept, and the maps are left untouched.
                if (this.set.contains(str)) {
                    return false;
                }
                // Removing by name before returning true keeps classMap in step with the pruned
                // class list.
                dexIndex.classMap.remove(dexIndex$Clazz.name);
                return true;
            default:
                DexIndex$MethodRef dexIndex$MethodRef = (DexIndex$Method) obj;
                DexIndex dexIndex2 = this.index;
                String str2 = dexIndex$MethodRef.owner;
                if (this.set.contains(str2)) {
                    return false;
                }
                // The lookup relies on MethodRef equality, so whatever entry has the same owner,
                // name and descriptor is the one removed.
                dexIndex2.methodMap.remove(dexIndex$MethodRef);
                return true;
        }
    }
}
