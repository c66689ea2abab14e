/*
 * Method reference keyed by owner, name and descriptor. The params and returns fields are carried
 * along but ignored by equals and hashCode. Both methods are final, so a DexIndex$Method equals a
 * plain reference with the same key, and either one can be used to look up the other in a map.
 */
package cv.nguoiquanli.fbbg;

import java.util.List;

public class DexIndex$MethodRef {
    public String descriptor;
    public String name;
    public String owner;
    public List params;
    public String returns;

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof DexIndex$MethodRef) {
            String str = this.owner;
            DexIndex$MethodRef dexIndex$MethodRef = (DexIndex$MethodRef) obj;
            if (str.equals(dexIndex$MethodRef.owner) && this.name.equals(dexIndex$MethodRef.name) && this.descriptor.equals(dexIndex$MethodRef.descriptor)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Built the same way as Field's hash, with descriptor in place of type; a null string
        // throws here.
        return this.descriptor.hashCode() + ((this.name.hashCode() + (this.owner.hashCode() * 31)) * 31);
    }
}
