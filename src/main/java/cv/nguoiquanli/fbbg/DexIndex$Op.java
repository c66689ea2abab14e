/*
 * One decoded instruction: its opcode, integer operands a, b and c, a literal, and an optional
 * resolved field, method or string.
 */
package cv.nguoiquanli.fbbg;

public final class DexIndex$Op {
    public int a;
    public int b;
    public int c;
    public DexIndex$Field field;
    public int literal;
    public DexIndex$MethodRef method;
    public int opcode;
    public String string;
}
