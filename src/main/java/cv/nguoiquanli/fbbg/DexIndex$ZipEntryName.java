/*
 * Maps each ZipEntry to its entry name, so zip entries can be turned into name strings wherever a
 * Function is expected.
 */
package cv.nguoiquanli.fbbg;

import java.util.function.Function;
import java.util.zip.ZipEntry;

public final class DexIndex$ZipEntryName implements Function {
    @Override
    public final Object apply(Object obj) {
        return ((ZipEntry) obj).getName();
    }
}
