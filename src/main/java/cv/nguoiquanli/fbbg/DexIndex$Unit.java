/*
 * Holds one DEX file's bytes together with its resolved string, type, proto, field and method
 * tables, and provides bounds-checked readers over the buffer. Every read goes through check, so a
 * malformed offset raises IllegalArgumentException rather than a buffer exception.
 */
package cv.nguoiquanli.fbbg;

import java.nio.ByteBuffer;
import java.util.List;

public final class DexIndex$Unit {
    public ByteBuffer data;
    public DexIndex$Field[] fields;
    public DexIndex$MethodRef[] methods;
    public String[] names;
    public List[] params;
    public String[] protos;
    public String[] returns;
    public String[] strings;
    public String[] types;

    public final int u16(int i) {
        check(i, 2);
        // Reads in the buffer's current byte order and widens the value to the range 0 to 65535.
        return Short.toUnsignedInt(this.data.getShort(i));
    }

    public final int i32(int i) {
        check(i, 4);
        return this.data.getInt(i);
    }

    public final void check(int i, int i2) {
        // Writing the test as i > limit - i2 keeps i + i2 from overflowing when the offset is
        // large.
        if (i < 0 || i2 < 0 || i > this.data.limit() - i2) {
            throw new IllegalArgumentException("DEX range");
        }
    }

    /**
     * Decodes an unsigned LEB128 value starting at position iArr[0] and moves that position past
     * the bytes it consumed. For example, bytes 0x80 0x01 give 0 | (1<<7) = 128 and advance the
     * position by 2.
     */
    public final int leb(int[] iArr) {
        int i = 0;
        // At most five bytes are read, at shifts 0 to 28; if the fifth byte still has its high bit
        // set, the method throws.
        for (int i2 = 0; i2 < 35; i2 += 7) {
            check(iArr[0], 1);
            int i3 = iArr[0];
            iArr[0] = i3 + 1;
            byte b = this.data.get(i3);
            i |= (b & Byte.MAX_VALUE) << i2;
            if ((b & 128) == 0) {
                return i;
            }
        }
        throw new IllegalArgumentException("DEX LEB128");
    }
}
