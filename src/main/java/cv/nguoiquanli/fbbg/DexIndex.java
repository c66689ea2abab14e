/*
 * Index over the DEX files inside one or more APKs. Each classes.dex or classesN.dex entry is
 * parsed as one Unit: its string, type, proto, field and method id tables and its class
 * definitions with their fields and methods. Only the classes a resolver pass asks for are kept:
 * the hinted names, the owners of methods whose code holds an anchor string, the classes holding
 * an instance field of the surface type, and the feed holder with the readers of its feed field.
 * Method bodies are decoded on demand by code and cached.
 */
package cv.nguoiquanli.fbbg;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class DexIndex implements AutoCloseable {
    public final List<Clazz> classes = new ArrayList<>();
    public final Map<String, Clazz> classMap = new HashMap<>();
    public final Map<MethodRef, Method> methodMap = new LinkedHashMap<>();
    /** Every indexed method in definition order; pruned together with methodMap. */
    public final List<Method> methods = new ArrayList<>();
    public final List<Unit> units = new ArrayList<>();
    /** Decoded bodies, least recently used dropped past 256. */
    public final Map<Method, Code> codes = Collections.synchronizedMap(new LruCache(16, 0.75f, true, 0));

    public DexIndex(String[] paths, Set<String> hints, String feedHolder, String feedField,
            String surface, String[] anchors) throws IOException {
        for (String path : paths) {
            try (ZipFile zip = new ZipFile(path)) {
                List<ZipEntry> entries = zip.stream()
                        .filter(e -> ((String) new ZipEntryName().apply(e)).matches("classes[0-9]*\\.dex"))
                        .sorted(Comparator.comparingInt(e -> dexNumber(e.getName())))
                        .collect(Collectors.toList());
                for (ZipEntry entry : entries) {
                    try (InputStream input = zip.getInputStream(entry)) {
                        parse(ByteBuffer.wrap(input.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN));
                    }
                }
            }
        }
        HashSet<String> keep = new HashSet<>(hints);
        List<String> wanted = anchors == null ? List.of() : Arrays.asList(anchors);
        for (Method method : methods) {
            Code code = code(method);
            if (!Collections.disjoint(code.strings, wanted)) keep.add(method.owner);
            if (feedHolder != null && feedField != null) {
                for (Field read : code.fieldReads) {
                    if (read.owner.equals(feedHolder) && read.name.equals(feedField)) {
                        keep.add(method.owner);
                    }
                }
            }
        }
        if (feedHolder != null && feedField != null) keep.add(feedHolder);
        if (surface != null) {
            Predicate<Object> holds = new ValueFilter(Resolver.desc(surface), 0);
            for (Clazz clazz : classes) {
                if (clazz.fields.stream().anyMatch(holds)) keep.add(clazz.name);
            }
        }
        classes.removeIf(new RemoveFilter(this, keep, 0));
        methods.removeIf(new RemoveFilter(this, keep, 1));
        codes.keySet().removeIf(m -> !keep.contains(m.owner));
    }

    private static int dexNumber(String name) {
        String digits = name.substring("classes".length(), name.length() - ".dex".length());
        return digits.isEmpty() ? 1 : Integer.parseInt(digits);
    }

    /** Converts a class descriptor to its dotted name: Lcom/a/B; becomes com.a.B. */
    public static String typeName(String descriptor) {
        if (descriptor.startsWith("L") && descriptor.endsWith(";")) {
            return descriptor.substring(1, descriptor.length() - 1).replace('/', '.');
        }
        return descriptor;
    }

    public Clazz clazz(String name) {
        return classMap.get(name);
    }

    public Method defined(String owner, String name, String descriptor) {
        MethodRef ref = new MethodRef();
        ref.owner = owner;
        ref.name = name;
        ref.descriptor = descriptor;
        return defined(ref);
    }

    public Method defined(MethodRef ref) {
        return methodMap.get(ref);
    }

    /** The indexed methods whose code holds the string. */
    public Collection<Method> findString(String s) {
        List<Method> found = new ArrayList<>();
        for (Method method : methods) if (code(method).strings.contains(s)) found.add(method);
        return found;
    }

    /** The indexed methods whose code reads the field. */
    public Collection<Method> findFieldRead(Field f) {
        List<Method> found = new ArrayList<>();
        for (Method method : methods) if (code(method).fieldReads.contains(f)) found.add(method);
        return found;
    }

    private void parse(ByteBuffer data) {
        Unit unit = new Unit();
        unit.data = data;
        units.add(unit);
        unit.check(0, 0x70);
        int stringCount = unit.i32(0x38), stringOff = unit.i32(0x3C);
        int typeCount = unit.i32(0x40), typeOff = unit.i32(0x44);
        int protoCount = unit.i32(0x48), protoOff = unit.i32(0x4C);
        int fieldCount = unit.i32(0x50), fieldOff = unit.i32(0x54);
        int methodCount = unit.i32(0x58), methodOff = unit.i32(0x5C);
        int classCount = unit.i32(0x60), classOff = unit.i32(0x64);
        unit.strings = new String[stringCount];
        for (int i = 0; i < stringCount; i++) unit.strings[i] = mutf8(unit, unit.i32(stringOff + 4 * i));
        unit.types = new String[typeCount];
        unit.names = new String[typeCount];
        for (int i = 0; i < typeCount; i++) {
            unit.types[i] = unit.strings[unit.i32(typeOff + 4 * i)];
            unit.names[i] = typeName(unit.types[i]);
        }
        unit.protos = new String[protoCount];
        unit.returns = new String[protoCount];
        unit.params = new List[protoCount];
        for (int i = 0; i < protoCount; i++) {
            int at = protoOff + 12 * i;
            unit.returns[i] = unit.types[unit.i32(at + 4)];
            List<String> params = new ArrayList<>();
            int list = unit.i32(at + 8);
            if (list != 0) {
                int size = unit.i32(list);
                for (int k = 0; k < size; k++) params.add(unit.types[unit.u16(list + 4 + 2 * k)]);
            }
            unit.params[i] = params;
            unit.protos[i] = "(" + String.join("", params) + ")" + unit.returns[i];
        }
        unit.fields = new Field[fieldCount];
        for (int i = 0; i < fieldCount; i++) {
            int at = fieldOff + 8 * i;
            Field field = new Field();
            field.owner = unit.names[unit.u16(at)];
            field.type = unit.types[unit.u16(at + 2)];
            field.name = unit.strings[unit.i32(at + 4)];
            unit.fields[i] = field;
        }
        unit.methods = new MethodRef[methodCount];
        for (int i = 0; i < methodCount; i++) {
            int at = methodOff + 8 * i;
            unit.methods[i] = ref(new MethodRef(), unit, unit.names[unit.u16(at)], unit.u16(at + 2),
                    unit.strings[unit.i32(at + 4)]);
        }
        for (int i = 0; i < classCount; i++) {
            int at = classOff + 32 * i;
            String name = unit.names[unit.i32(at)];
            // A class defined twice keeps its first definition.
            if (classMap.containsKey(name)) continue;
            Clazz clazz = new Clazz();
            clazz.name = name;
            int superIndex = unit.i32(at + 8);
            clazz.superName = superIndex == -1 ? null : unit.names[superIndex];
            classMap.put(name, clazz);
            classes.add(clazz);
            int dataOff = unit.i32(at + 24);
            if (dataOff != 0) classData(unit, clazz, dataOff);
        }
    }

    private void classData(Unit unit, Clazz clazz, int offset) {
        int[] pos = {offset};
        int statics = unit.leb(pos), instances = unit.leb(pos);
        int directs = unit.leb(pos), virtuals = unit.leb(pos);
        int index = 0;
        for (int i = 0; i < statics + instances; i++) {
            if (i == statics) index = 0;
            index += unit.leb(pos);
            Field ref = unit.fields[index];
            Field field = new Field();
            field.owner = ref.owner;
            field.name = ref.name;
            field.type = ref.type;
            field.access = unit.leb(pos);
            clazz.fields.add(field);
        }
        index = 0;
        for (int i = 0; i < directs + virtuals; i++) {
            if (i == directs) index = 0;
            index += unit.leb(pos);
            MethodRef ref = unit.methods[index];
            Method method = new Method();
            method.owner = ref.owner;
            method.name = ref.name;
            method.descriptor = ref.descriptor;
            method.params = ref.params;
            method.returns = ref.returns;
            method.access = unit.leb(pos);
            method.codeOffset = unit.leb(pos);
            method.unit = unit;
            clazz.methods.add(method);
            methods.add(method);
            methodMap.putIfAbsent(method, method);
        }
    }

    private static MethodRef ref(MethodRef ref, Unit unit, String owner, int proto, String name) {
        ref.owner = owner;
        ref.name = name;
        ref.descriptor = unit.protos[proto];
        ref.params = unit.params[proto];
        ref.returns = unit.returns[proto];
        return ref;
    }

    /** Decodes a string_data_item: its ULEB128 length, then MUTF-8 bytes up to a zero byte. */
    private static String mutf8(Unit unit, int offset) {
        int[] pos = {offset};
        int length = unit.leb(pos);
        StringBuilder text = new StringBuilder(length);
        while (true) {
            unit.check(pos[0], 1);
            int b = unit.data.get(pos[0]++) & 0xFF;
            if (b == 0) return text.toString();
            if (b < 0x80) {
                text.append((char) b);
            } else if ((b & 0xE0) == 0xC0) {
                unit.check(pos[0], 1);
                text.append((char) (((b & 0x1F) << 6) | (unit.data.get(pos[0]++) & 0x3F)));
            } else {
                unit.check(pos[0], 2);
                int b2 = unit.data.get(pos[0]++) & 0x3F, b3 = unit.data.get(pos[0]++) & 0x3F;
                text.append((char) (((b & 0x0F) << 12) | (b2 << 6) | b3));
            }
        }
    }

    /** Decodes the method's code item once; a method without code gives an empty Code. */
    public Code code(Method method) {
        Code cached = codes.get(method);
        if (cached != null) return cached;
        Code code = new Code();
        if (method.codeOffset != 0) decode(method.unit, method.codeOffset, code);
        codes.put(method, code);
        return code;
    }

    private static void decode(Unit unit, int offset, Code code) {
        int units = unit.i32(offset + 12);
        int start = offset + 16;
        unit.check(start, units * 2);
        for (int pc = 0; pc < units; ) {
            int first = unit.u16(start + 2 * pc);
            int opcode = first & 0xFF;
            if (opcode == 0 && first != 0) {
                pc += payloadSize(unit, start + 2 * pc, first);
                continue;
            }
            int size = SIZES[opcode];
            unit.check(start + 2 * pc, size * 2);
            Op op = new Op();
            op.opcode = opcode;
            op.a = first >>> 8;
            if (size > 1) op.b = unit.u16(start + 2 * pc + 2);
            if (size > 2) op.c = unit.u16(start + 2 * pc + 4);
            boolean literal = true;
            switch (opcode) {
                case 0x12 -> op.literal = (op.a << 24) >> 28;
                case 0x13 -> op.literal = (short) op.b;
                case 0x14 -> op.literal = op.b | (op.c << 16);
                case 0x15 -> op.literal = op.b << 16;
                default -> literal = false;
            }
            if (literal) code.integers.add(op.literal);
            if (opcode == 0x1A || opcode == 0x1B) {
                op.string = unit.strings[opcode == 0x1A ? op.b : op.b | (op.c << 16)];
                code.strings.add(op.string);
            } else if (opcode == 0x22) {
                code.newTypes.add(unit.names[op.b]);
            } else if (opcode >= 0x52 && opcode <= 0x6D) {
                op.field = unit.fields[op.b];
                boolean read = opcode <= 0x58 || (opcode >= 0x60 && opcode <= 0x66);
                (read ? code.fieldReads : code.fieldWrites).add(op.field);
            } else if (opcode >= 0x6E && opcode <= 0x78 && opcode != 0x73) {
                op.method = unit.methods[op.b];
                code.calls.add(op.method);
            }
            code.ops.add(op);
            pc += size;
        }
    }

    /** Size in code units of a packed-switch, sparse-switch or fill-array-data payload. */
    private static int payloadSize(Unit unit, int at, int ident) {
        int entries = unit.u16(at + 2);
        return switch (ident) {
            case 0x0100 -> entries * 2 + 4;
            case 0x0200 -> entries * 4 + 2;
            case 0x0300 -> (int) ((entries * (long) unit.i32(at + 4) + 1) / 2) + 4;
            default -> throw new IllegalArgumentException("DEX payload");
        };
    }

    /** Instruction sizes in 16-bit code units, by opcode. */
    private static final int[] SIZES = new int[256];

    static {
        Arrays.fill(SIZES, 1);
        for (int op : new int[] {0x02, 0x05, 0x08, 0x13, 0x15, 0x16, 0x19, 0x1A, 0x1C, 0x1F, 0x20,
                0x22, 0x23, 0x29, 0xFE, 0xFF}) SIZES[op] = 2;
        for (int op : new int[] {0x03, 0x06, 0x09, 0x14, 0x17, 0x1B, 0x24, 0x25, 0x26, 0x2A, 0x2B,
                0x2C, 0xFC, 0xFD}) SIZES[op] = 3;
        SIZES[0x18] = 5;
        SIZES[0xFA] = SIZES[0xFB] = 4;
        for (int op = 0x2D; op <= 0x3D; op++) SIZES[op] = 2;
        for (int op = 0x44; op <= 0x6D; op++) SIZES[op] = 2;
        for (int op = 0x6E; op <= 0x78; op++) SIZES[op] = op == 0x73 ? 1 : 3;
        for (int op = 0x90; op <= 0xAF; op++) SIZES[op] = 2;
        for (int op = 0xD0; op <= 0xE2; op++) SIZES[op] = 2;
    }

    @Override
    public void close() {
        for (Unit unit : units) {
            unit.data = null;
            unit.strings = unit.types = unit.names = unit.protos = unit.returns = null;
            unit.fields = null;
            unit.methods = null;
            unit.params = null;
        }
        units.clear();
        codes.clear();
    }

    /*
     * Mutable record of one parsed class: its name, its superclass name, and growable lists of its
     * fields and methods.
     */
    public static final class Clazz {
        public String name;
        public String superName;
        public final List<Field> fields = new ArrayList<>();
        public final List<Method> methods = new ArrayList<>();
    }

    /*
     * Collects what was found in one method body: the calls, field reads and writes, and the operation
     * list, all in order. Strings, created types and integers are kept in LinkedHashSets, so
     * duplicates collapse while first-seen order is kept.
     */
    public static final class Code {
        public final List<MethodRef> calls = new ArrayList<>();
        public final List<Field> fieldReads = new ArrayList<>();
        public final List<Field> fieldWrites = new ArrayList<>();
        public final Set<String> strings = new LinkedHashSet<>();
        public final Set<String> newTypes = new LinkedHashSet<>();
        public final Set<Integer> integers = new LinkedHashSet<>();
        public final List<Op> ops = new ArrayList<>();
    }

    /*
     * Field reference identified by owner, name and type. The access flags play no part in equality or
     * hashing, so two entries that differ only in flags count as one key. All three strings must be
     * non-null before equals or hashCode runs.
     */
    public static final class Field {
        public int access;
        public String name;
        public String owner;
        public String type;

        @Override
        public final boolean equals(Object obj) {
            if (obj instanceof Field) {
                Field field = (Field) obj;
                if (this.owner.equals(field.owner) && this.name.equals(field.name) && this.type.equals(field.type)) {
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

    /*
     * LinkedHashMap capped by size. After each insertion the eldest entry is evicted once the size
     * exceeds 256 for kind 0, or 64 for any other kind.
     */
    public static final class LruCache extends LinkedHashMap {
        public final int kind;

        public LruCache(int initialCapacity, float loadFactor, boolean accessOrder, int kind) {
            // When the third argument is true, reads reorder entries, so eviction drops the least
            // recently used entry rather than the oldest insert.
            super(initialCapacity, loadFactor, accessOrder);
            this.kind = kind;
        }

        @Override
        public final boolean removeEldestEntry(Map.Entry entry) {
            switch (this.kind) {
                case 0:
                    return size() > 256;
                default:
                    return size() > 64;
            }
        }
    }

    /*
     * Packs several unrelated tests into one Predicate, and kind picks which test runs. Each case
     * casts its argument to a different type, so the kind must be paired with matching elements or a
     * ClassCastException follows.
     */
    public static final class MatchFilter implements Predicate {
        public final int kind;

        public MatchFilter(int kind) {
            this.kind = kind;
        }

        @Override
        public final boolean test(Object obj) {
            switch (this.kind) {
                case 0:
                    // Keeps instance fields: those whose access flags lack ACC_STATIC.
                    return (((Field) obj).access & Modifier.STATIC) == 0;
                case 1:
                    Method method = (Method) obj;
                    return method.name.equals("run") && method.descriptor.equals("()V");
                case 2:
                    return ((String) obj).startsWith("crc.");
                case 3:
                    // Compares the constant's declared name, so it works for any enum type that has a
                    // BY_USER constant.
                    return ((Enum) obj).name().equals("BY_USER");
                case 4:
                    MethodRef methodRef = (MethodRef) obj;
                    // All three parts must match exactly: the owner Runnable, the name run and the
                    // no-argument void descriptor.
                    return methodRef.owner.equals("java.lang.Runnable") && methodRef.name.equals("run") && methodRef.descriptor.equals("()V");
                default:
                    // Any kind outside 0 to 4 falls back to the same flag test as case 0.
                    return (((Field) obj).access & Modifier.STATIC) == 0;
            }
        }
    }

    /*
     * Method definition: a MethodRef plus its access flags, code offset and the Unit whose bytes it
     * belongs to.
     */
    public static final class Method extends MethodRef {
        public int access;
        public int codeOffset;
        public Unit unit;
    }

    /*
     * Method reference keyed by owner, name and descriptor. The params and returns fields are carried
     * along but ignored by equals and hashCode. Both methods are final, so a Method equals a
     * plain reference with the same key, and either one can be used to look up the other in a map.
     */
    public static class MethodRef {
        public String descriptor;
        public String name;
        public String owner;
        public List<String> params;
        public String returns;

        @Override
        public final boolean equals(Object obj) {
            if (obj instanceof MethodRef) {
                MethodRef methodRef = (MethodRef) obj;
                if (this.owner.equals(methodRef.owner) && this.name.equals(methodRef.name) && this.descriptor.equals(methodRef.descriptor)) {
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

    /*
     * One decoded instruction: its opcode, integer operands a, b and c, a literal, and an optional
     * resolved field, method or string.
     */
    public static final class Op {
        public int a;
        public int b;
        public int c;
        public Field field;
        public int literal;
        public MethodRef method;
        public int opcode;
        public String string;
    }

    /*
     * Predicate with a side effect that returns true for the elements to drop. It keeps classes whose
     * name, or methods whose owner, is in the set. For each rejected element it also deletes the
     * matching entry from the index's classMap or methodMap, so the index shrinks together with the
     * filtered collection. Kind 0 handles classes, and any other kind handles methods.
     */
    public static final class RemoveFilter implements Predicate {
        public final int kind;
        public final DexIndex index;
        public final Set set;

        public RemoveFilter(DexIndex index, HashSet set, int kind) {
            this.kind = kind;
            this.index = index;
            this.set = set;
        }

        @Override
        public final boolean test(Object obj) {
            switch (this.kind) {
                case 0:
                    Clazz clazz = (Clazz) obj;
                    // A class named in the set is kept, and the maps are left untouched.
                    if (this.set.contains(clazz.name)) {
                        return false;
                    }
                    // Removing by name before returning true keeps classMap in step with the pruned
                    // class list.
                    this.index.classMap.remove(clazz.name);
                    return true;
                default:
                    Method method = (Method) obj;
                    if (this.set.contains(method.owner)) {
                        return false;
                    }
                    // The lookup relies on MethodRef equality, so whatever entry has the same owner,
                    // name and descriptor is the one removed.
                    this.index.methodMap.remove(method);
                    return true;
            }
        }
    }

    /*
     * Holds one DEX file's bytes together with its resolved string, type, proto, field and method
     * tables, and provides bounds-checked readers over the buffer. Every read goes through check, so a
     * malformed offset raises IllegalArgumentException rather than a buffer exception.
     */
    public static final class Unit {
        public ByteBuffer data;
        public Field[] fields;
        public MethodRef[] methods;
        public String[] names;
        public List<String>[] params;
        public String[] protos;
        public String[] returns;
        public String[] strings;
        public String[] types;

        public final int u16(int offset) {
            check(offset, 2);
            // Reads in the buffer's current byte order and widens the value to the range 0 to 65535.
            return Short.toUnsignedInt(this.data.getShort(offset));
        }

        public final int i32(int offset) {
            check(offset, 4);
            return this.data.getInt(offset);
        }

        public final void check(int offset, int size) {
            // Writing the test as offset > limit - size keeps offset + size from overflowing when the
            // offset is large.
            if (offset < 0 || size < 0 || offset > this.data.limit() - size) {
                throw new IllegalArgumentException("DEX range");
            }
        }

        /**
         * Decodes an unsigned LEB128 value starting at position pos[0] and moves that position past
         * the bytes it consumed. For example, bytes 0x80 0x01 give 0 | (1<<7) = 128 and advance the
         * position by 2.
         */
        public final int leb(int[] pos) {
            int value = 0;
            // At most five bytes are read, at shifts 0 to 28; if the fifth byte still has its high bit
            // set, the method throws.
            for (int shift = 0; shift < 35; shift += 7) {
                check(pos[0], 1);
                byte b = this.data.get(pos[0]++);
                value |= (b & 0x7F) << shift;
                if ((b & 0x80) == 0) {
                    return value;
                }
            }
            throw new IllegalArgumentException("DEX LEB128");
        }
    }

    /*
     * Two value-parameterized tests in one Predicate. Kind 0 matches fields of a given type, and
     * any other kind matches constructors taking that one type.
     */
    public static final class ValueFilter implements Predicate {
        public final int kind;
        public final String value;

        public ValueFilter(String value, int kind) {
            this.kind = kind;
            this.value = value;
        }

        @Override
        public final boolean test(Object obj) {
            switch (this.kind) {
                case 0:
                    Field field = (Field) obj;
                    // Only instance fields (ACC_STATIC clear) are compared, and their type must equal
                    // value exactly.
                    return (field.access & Modifier.STATIC) == 0 && this.value.equals(field.type);
                default:
                    // Every kind other than 0 lands here and casts to Method, so passing a
                    // plain MethodRef throws ClassCastException.
                    Method method = (Method) obj;
                    // List.equals compares both size and order, so a constructor with two parameters
                    // never matches, even if its first one equals value.
                    return method.name.equals("<init>") && method.params.equals(Arrays.asList(this.value));
            }
        }
    }

    /*
     * Maps each ZipEntry to its entry name, so zip entries can be turned into name strings wherever a
     * Function is expected.
     */
    public static final class ZipEntryName implements Function {
        @Override
        public final Object apply(Object obj) {
            return ((ZipEntry) obj).getName();
        }
    }
}
