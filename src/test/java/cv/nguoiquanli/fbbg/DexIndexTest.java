/*
 * Builds a tiny two-class DEX once for the whole class and checks both DexIndex and the rules the
 * resolver builds on it. The source text is compiled with the system Java compiler, converted by
 * D8, and wrapped as classes.dex in a zip so DexIndex can open it like an app. Tests then check
 * that the decoder keeps literals, strings, field accesses and call targets, keeps only hinted or
 * anchored classes, and refuses bad LEB128 and out-of-range offsets. The same class also covers
 * Resolver's anchor, only and optional rules, Reflect's descriptor parsing, a full resolve of
 * target/facebook-standin.apk, and Quality.height.
 */
package cv.nguoiquanli.fbbg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cv.nguoiquanli.fbbg.DexIndex.Code;
import cv.nguoiquanli.fbbg.DexIndex.Method;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.Test;

/** DexIndex over a DEX that D8 makes from a small class, and the resolver rules it serves. */
public class DexIndexTest {
    /**
     * Each member gives one test a known answer. pick holds literals wider than a short, table
     * fills an array from a payload, and first and second share the string "dup" so that anchor
     * matches twice. second reads and writes fields, call makes two calls, and Other alone holds
     * "anchor-other".
     */
    private static final String SAMPLE = String.join("\n",
            "package sample;",
            "public class Sample {",
            "    public static String label;",
            "    public int count;",
            "    public int pick(int k) {",
            "        switch (k) { case 1: return 100000; case 2: return 200000; case 3: return -3; default: return 7; }",
            "    }",
            "    public int[] table() { return new int[] {19, 7, 19, 8, 19, 9}; }",
            "    public void first(int x) { label = \"dup\"; }",
            "    public void second(int x) { label = \"dup\"; count = x + count; }",
            "    public String call() { first(1); return String.valueOf(2); }",
            "}",
            "class Other { String other() { return \"anchor-other\"; } }");
    /**
     * Set once by build and read by every test: dex is the raw D8 output, apk the zip holding it
     * as classes.dex.
     */
    private static Path dex, apk;

    @BeforeClass
    public static void build() throws Exception {
        Path dir = Files.createTempDirectory("dexindex");
        Path source = dir.resolve("sample/Sample.java");
        Files.createDirectories(source.getParent());
        Files.writeString(source, SAMPLE);
        // A result of 0 means the compile succeeded; the classes land under classes/sample, where
        // the D8 step below reads them.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", dir.resolve("classes").toString(), source.toString()));
        // D8 runs in its own JVM from the jar under target/tools; inheritIO sends its output to
        // the test log, and its exit code is asserted just below.
        Process d8 = new ProcessBuilder("java", "-cp", "target/tools/r8.jar", "com.android.tools.r8.D8",
                "--min-api", "26", "--output", dir.toString(),
                dir.resolve("classes/sample/Sample.class").toString(),
                dir.resolve("classes/sample/Other.class").toString()).inheritIO().start();
        assertEquals(0, d8.waitFor());
        dex = dir.resolve("classes.dex");
        // DexIndex is given APK paths rather than bare DEX files, so the bytes are zipped first.
        apk = zip(dir.resolve("sample.apk"), Files.readAllBytes(dex));
    }

    private static Path zip(Path path, byte[] classes) throws Exception {
        // Closing the stream in try-with-resources writes the zip's central directory before the
        // path is returned; without it the archive would be unreadable.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(path))) {
            out.putNextEntry(new ZipEntry("classes.dex"));
            out.write(classes);
        }
        return path;
    }

    private static DexIndex index(Set<String> hints, String... anchors) throws Exception {
        // A single APK, so every class seen comes from the sample DEX; the three nulls are passed
        // as they stand.
        return new DexIndex(new String[] {apk.toString()}, hints, null, null, null, anchors);
    }

    private static Code code(DexIndex index, String name) {
        // Takes the first method of that name in sample.Sample; get throws if the class was not
        // kept or has no such method, which fails the test.
        return index.code(index.clazz("sample.Sample").methods.stream()
                .filter(m -> m.name.equals(name)).findFirst().get());
    }

    @Test
    public void decodesInstructionsAndSkipsPayloads() throws Exception {
        try (DexIndex index = index(Set.of("sample.Sample"))) {
            // containsAll rather than equals, since other integer literals of the method, such as
            // the case keys, may be collected as well.
            assertTrue(code(index, "pick").integers.containsAll(List.of(100000, 200000, -3, 7)));
            // The array's values live in a payload; decoded as instructions they would add literals.
            assertEquals(Set.of(6), code(index, "table").integers);
            // Only 6, the array's length, comes from the ordinary instruction stream.
            Code second = code(index, "second");
            assertEquals(Set.of("dup"), second.strings);
            // fieldWrites keeps program order: the static label first, then count; the count read
            // inside x + count is the only field read.
            assertEquals(List.of("label", "count"),
                    second.fieldWrites.stream().map(f -> f.name).collect(Collectors.toList()));
            assertEquals(List.of("count"), second.fieldReads.stream().map(f -> f.name).collect(Collectors.toList()));
            Code call = code(index, "call");
            // calls.get(0) is first(1), keyed as owner, name and descriptor joined by '|'; get(1)
            // is String.valueOf(int), whose one int parameter and String return are checked next.
            assertEquals("sample.Sample|first|(I)V", Resolver.key(call.calls.get(0)));
            assertEquals(List.of("I"), call.calls.get(1).params);
            assertEquals("Ljava/lang/String;", call.calls.get(1).returns);
            assertNotNull(index.defined(call.calls.get(0)));
        }
    }

    @Test
    public void keepsHintedAndAnchoredClassesOnly() throws Exception {
        // No hints, one anchor: Sample is dropped though it is in the DEX, and Other is kept only
        // because it holds the anchor string.
        try (DexIndex index = index(Set.of(), "anchor-other")) {
            assertNull(index.clazz("sample.Sample"));
            assertEquals(1, index.classes.size());
            assertEquals("sample.Other", index.classes.get(0).name);
            assertEquals(1, index.findString("anchor-other").size());
            // methodMap must not hold methods of classes the index dropped.
            assertTrue(index.methodMap.keySet().stream().allMatch(m -> m.owner.equals("sample.Other")));
        }
    }

    @Test
    public void refusesMalformedData() throws Exception {
        DexIndex.Unit unit = new DexIndex.Unit();
        unit.data = ByteBuffer.wrap(new byte[] {(byte) 0x80, 0x01, -1, -1, -1, -1, -1});
        int[] position = {0};
        // 0x80 carries no value bits but sets the continuation bit, then 0x01 adds 1 << 7, giving
        // 128 after two bytes, so position moves to 2.
        assertEquals(128, unit.leb(position));
        assertEquals(2, position[0]);
        // From position 2 every byte has its continuation bit set, so no value ends and the read
        // is refused with this message.
        assertEquals("DEX LEB128", assertThrows(IllegalArgumentException.class,
                () -> unit.leb(new int[] {2})).getMessage());
        byte[] bytes = Files.readAllBytes(dex);
        // Overwrites the header word at 0x64 with an offset 8 bytes short of the file's end, so
        // whatever is read from there runs past the data.
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putInt(0x64, bytes.length - 8);
        Path broken = zip(Files.createTempFile("broken", ".apk"), bytes);
        assertEquals("DEX range", assertThrows(IllegalArgumentException.class, () -> new DexIndex(
                new String[] {broken.toString()}, Set.of(), null, null, null, new String[0])).getMessage());
    }

    @Test
    public void anAnchorHeldTwiceIsAmbiguous() throws Exception {
        try (DexIndex index = index(Set.of("sample.Sample"))) {
            // Both first and second hold "dup", so the anchor yields two candidates and resolution
            // stops with the count instead of picking one.
            assertEquals("dup: 2 candidates", assertThrows(IllegalStateException.class,
                    () -> Resolver.anchor(index, "dup")).getMessage());
        }
    }

    @Test
    public void onlyAndOptionalKeepOneCandidateAndRollBack() {
        // Equal entries count as one candidate, so a repeated match is not ambiguous.
        assertEquals("a", Resolver.only(List.of("a", "a"), "role"));
        assertEquals("role: 0 candidates", assertThrows(IllegalStateException.class,
                () -> Resolver.only(List.of(), "role")).getMessage());
        Properties plan = new Properties();
        plan.setProperty("kept", "1");
        // The block sets a key and then fails on two candidates; optional must undo that key, keep
        // what was set before it, and record the failure as the group's status.
        Resolver.optional(plan, "group", () -> {
            plan.setProperty("partial", "x");
            Resolver.only(List.of("a", "b"), "pair");
        });
        assertFalse(plan.containsKey("partial"));
        assertEquals("1", plan.getProperty("kept"));
        assertEquals("unsupported: pair: 2 candidates", plan.getProperty("group.status"));
    }

    @Test
    public void reflectParsesDescriptors() throws Exception {
        Properties plan = new Properties();
        // Role values are owner|name|descriptor; this descriptor lists seven parameters, including
        // primitives and class types.
        plan.setProperty("bind", "X.GrootPlayer|attachPlayerView|(Landroid/view/ViewGroup;"
                + "Ljava/lang/String;LX/GrootPlayer;IIZLjava/lang/Object;)V");
        plan.setProperty("evaluate", "X.QualityEvaluator|evaluate|(Ljava/util/Map;[LX/Track;FJJJ)V");
        plan.setProperty("wrong", "X.GrootPlayer|isPlaying|()I");
        Reflect reflect = new Reflect(getClass().getClassLoader(), plan);
        assertEquals(7, reflect.method("bind").getParameterCount());
        // The [LX/Track; part of the descriptor must turn into the array class, not the element
        // class.
        assertEquals(X.Track[].class, reflect.method("evaluate").getParameterTypes()[1]);
        // A descriptor the class does not declare, and roles absent from the plan, throw rather
        // than return null.
        assertThrows(NoSuchMethodException.class, () -> reflect.method("wrong"));
        assertThrows(NoSuchMethodException.class, () -> reflect.method("absent"));
        assertThrows(NoSuchFieldException.class, () -> reflect.field("absent"));
    }

    @Test
    public void theStandInAppResolvesWhole() throws Exception {
        // Every feature group has to resolve on this APK; the assertion message names the group
        // that did not.
        Properties plan = Resolver.resolve("target/facebook-standin.apk");
        for (String group : List.of("controls", "origin", "metadata", "quality", "qualityPref", "saver",
                "reelsSurface")) {
            assertEquals(group, "resolved", plan.getProperty(group + ".status"));
        }
        Reflect reflect = new Reflect(getClass().getClassLoader(), plan);
        // Each role is checked against the loaded classes: three-part values other than
        // constructors must be methods, two-part values fields; serviceIdPath and one-part values
        // are skipped.
        for (String role : plan.stringPropertyNames()) {
            String[] parts = plan.getProperty(role).split("\\|");
            if (role.equals("serviceIdPath") || parts.length == 1) continue;
            if (parts.length == 3 && !parts[1].equals("<init>")) assertNotNull(role, reflect.method(role));
            if (parts.length == 2) assertNotNull(role, reflect.field(role));
        }
    }

    @Test
    public void qualityHeightReadsLabels() {
        // "1280x720" yields the part after the x; "60p" and "HD" both give -1, so a trailing p
        // alone does not make a height.
        assertEquals(1080, Quality.height("1080p"));
        assertEquals(720, Quality.height("1280x720"));
        assertEquals(480, Quality.height("480"));
        assertEquals(-1, Quality.height("60p"));
        assertEquals(-1, Quality.height("HD"));
    }
}
