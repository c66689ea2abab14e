/*
 * LinkedHashMap capped by size. After each insertion the eldest entry is evicted once the size
 * exceeds 256 for classId 0, or 64 for any other id.
 */
package cv.nguoiquanli.fbbg;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DexIndex$LruCache extends LinkedHashMap {
    public final int classId;

    public DexIndex$LruCache(int i, float f, boolean z, int i2) {
        // When the third argument is true, reads reorder entries, so eviction drops the least
        // recently used entry rather than the oldest insert.
        super(i, f, z);
        this.classId = i2;
    }

    @Override // java.util.LinkedHashMap
    public final boolean removeEldestEntry(Map.Entry entry) {
        switch (this.classId) {
            case 0:
                return size() > 256;
            default:
                return size() > 64;
        }
    }
}
