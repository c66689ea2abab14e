/*
 * Method definition: a MethodRef plus its access flags, code offset and the Unit whose bytes it
 * belongs to.
 */
package cv.nguoiquanli.fbbg;

public final class DexIndex$Method extends DexIndex$MethodRef {
    public int access;
    public int codeOffset;
    public DexIndex$Unit unit;
}
