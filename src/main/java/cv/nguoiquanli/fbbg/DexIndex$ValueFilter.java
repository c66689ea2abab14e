/*
 * Two value-parameterized tests in one Predicate. classId 0 matches fields of a given type, and
 * any other id matches constructors taking that one type.
 */
package cv.nguoiquanli.fbbg;

import java.util.Arrays;
import java.util.function.Predicate;

public final class DexIndex$ValueFilter implements Predicate {
    public final int classId;
    public final String value;

    public DexIndex$ValueFilter(String str, int i) {
        this.classId = i;
        this.value = str;
    }

    @Override
    public final boolean test(Object obj) {
        boolean z = false;
        switch (this.classId) {
            case 0:
                DexIndex$Field dexIndex$Field = (DexIndex$Field) obj;
                // Only fields with access bit 8 clear are compared, and their type must equal
                // value exactly.
                if ((dexIndex$Field.access & 8) == 0) {
                    String str = dexIndex$Field.type;
                    if (this.value.equals(str)) {
                        z = true;
                    }
                }
                return z;
            default:
                // Every id other than 0 lands here and casts to DexIndex$Method, so passing a
                // plain DexIndex$MethodRef throws ClassCastException.
                DexIndex$MethodRef dexIndex$MethodRef = (DexIndex$Method) obj;
                // List.equals compares both size and order, so a constructor with two parameters
                // never matches, even if its first one equals value.
                if (dexIndex$MethodRef.name.equals("<init>") && dexIndex$MethodRef.params.equals(Arrays.asList(this.value))) {
                    z = true;
                }
                return z;
        }
    }
}
