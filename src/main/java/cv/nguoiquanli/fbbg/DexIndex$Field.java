/*
 * Field reference identified by owner, name and type. The access flags play no part in equality or
 * hashing, so two entries that differ only in flags count as one key. All three strings must be
 * non-null before equals or hashCode runs.
 */
package cv.nguoiquanli.fbbg;

public final class DexIndex$Field {
    public int access;
    public String name;
    public String owner;
    public String type;

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof DexIndex$Field) {
            String str = this.owner;
            DexIndex$Field dexIndex$Field = (DexIndex$Field) obj;
            if (str.equals(dexIndex$Field.owner) && this.name.equals(dexIndex$Field.name) && this.type.equals(dexIndex$Field.type)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Computes ((owner*31)+name)*31+type, using the same three fields that equals compares.
        return this.type.hashCode() + ((this.name.hashCode() + (this.owner.hashCode() * 31)) * 31);
    }
}
