/*
 * Packs several unrelated tests into one Predicate, and classId picks which test runs. Each case
 * casts its argument to a different type, so the id must be paired with matching elements or a
 * ClassCastException follows.
 */
package cv.nguoiquanli.fbbg;

import java.util.function.Predicate;

public final class DexIndex$MatchFilter implements Predicate {
    public final int classId;

    public DexIndex$MatchFilter(int i) {
        this.classId = i;
    }

    @Override
    public final boolean test(Object obj) {
        switch (this.classId) {
            case 0:
                // Keeps fields whose access flags have bit value 8 clear.
                return (((DexIndex$Field) obj).access & 8) == 0;
            case 1:
                DexIndex$Method dexIndex$Method = (DexIndex$Method) obj;
                return dexIndex$Method.name.equals("run") && dexIndex$Method.descriptor.equals("()V");
            case 2:
                String str = (String) obj;
                return str.startsWith("crc.");
            case 3:
                // Compares the constant's declared name, so it works for any enum type that has a
                // BY_USER constant.
                return ((Enum) obj).name().equals("BY_USER");
            case 4:
                DexIndex$MethodRef dexIndex$MethodRef = (DexIndex$MethodRef) obj;
                // All three parts must match exactly: the owner Runnable, the name run and the
                // no-argument void descriptor.
                return dexIndex$MethodRef.owner.equals("java.lang.Runnable") && dexIndex$MethodRef.name.equals("run") && dexIndex$MethodRef.descriptor.equals("()V");
            default:
                // Any id outside 0 to 4 falls back to the same flag test as case 0.
                return (((DexIndex$Field) obj).access & 8) == 0;
        }
    }
}
