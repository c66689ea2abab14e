/*
 * Packs four filters into one Predicate: kind, chosen at construction, picks the test and the type
 * that value is read as; a kind paired with a value of the wrong type fails with
 * ClassCastException.
 */
package cv.nguoiquanli.fbbg;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.function.Predicate;

public final class MatchPredicate implements Predicate {
    public final int kind;
    public final Object value;

    public MatchPredicate(Object value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final boolean test(Object obj) {
        switch (this.kind) {
            case 0:
                // Kind 0: weak references that are cleared or point to value.
                WeakReference weakReference = (WeakReference) obj;
                return weakReference.get() == null || weakReference.get() == this.value;
            case 1:
                // Kind 1: methods whose owner is the class value.
                return ((DexIndex.Method) obj).owner.equals(((DexIndex.Clazz) this.value).name);
            case 2:
                // Kind 2: methods on any owner in the set value that take one float and return
                // void.
                DexIndex.MethodRef methodRef = (DexIndex.MethodRef) obj;
                return ((Set) this.value).contains(methodRef.owner) && methodRef.descriptor.equals("(F)V");
            default:
                // Any other kind: methods returning the type of the field value whose params
                // contain the String descriptor.
                DexIndex.MethodRef candidate = (DexIndex.MethodRef) obj;
                return candidate.returns.equals(((DexIndex.Field) this.value).type) && candidate.params.contains("Ljava/lang/String;");
        }
    }
}
