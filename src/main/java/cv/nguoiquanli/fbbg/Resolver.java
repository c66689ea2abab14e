/*
 * Finds, inside a set of app dex files, the methods and fields that a background-playback layer
 * needs, and records each one in a Properties map as "owner|name|descriptor" or "owner|field". The
 * String-path entry point widens a set of class hints over four indexing passes. It then builds a
 * final DexIndex and runs resolve(DexIndex), which first proves the mandatory player members and
 * then runs grouped optional steps. Each optional step snapshots the map first, so a failed step
 * leaves only a "<name>.status" entry and no partial keys. Matching uses anchor strings,
 * signatures and field flows, and only() keeps a match only when exactly one distinct candidate
 * remains.
 */
package cv.nguoiquanli.fbbg;

import static cv.nguoiquanli.fbbg.DexIndex.typeName;

import cv.nguoiquanli.fbbg.DexIndex.Clazz;
import cv.nguoiquanli.fbbg.DexIndex.Code;
import cv.nguoiquanli.fbbg.DexIndex.Field;
import cv.nguoiquanli.fbbg.DexIndex.Method;
import cv.nguoiquanli.fbbg.DexIndex.MethodRef;
import cv.nguoiquanli.fbbg.DexIndex.Op;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

/**
 * Holds only static members, and being abstract it cannot be instantiated directly.
 */
public abstract class Resolver {

    /**
     * Each pass builds a DexIndex from the current hints and the feed key and surface owner
     * learned so far, then collects more class names for the next pass. Every lookup in a pass may
     * fail without ending the loop, because a later pass built with more hints may succeed. An
     * IOException from opening the dex paths propagates to the caller.
     */
    public static Properties resolve(String... paths) throws IOException {
        // Grow the class hints over four indexing passes, then resolve on the final index.
        Set<String> hints = new HashSet<>(Arrays.asList(
                "com.facebook.video.engine.api.VideoPlayerParams",
                "com.facebook.graphql.model.GraphQLMedia",
                "com.facebook.graphql.modelutil.BaseModelWithTree",
                "com.facebook.video.bgplayback.notification.service.PlaybackNotificationService",
                "com.facebook.graphql.model.GraphQLStory"
        ));
        // These three values start as null and are only overwritten after a successful lookup. A
        // pass that fails therefore keeps the value found by an earlier pass.
        String feedHolder = null;
        String feedField = null;
        String surface = null;
        // The loop always runs exactly four passes, even when a pass adds no new hint.
        for (int attempt = 0; attempt < 4; attempt++) {
            // try-with-resources closes each seed index before the next pass builds its own.
            try (DexIndex seed = new DexIndex(paths, hints, feedHolder, feedField, surface, ANCHORS)) {
                try {
                    // saverKey throws through only() unless exactly one Data Saver key field
                    // exists, which leaves feedHolder and feedField unchanged.
                    Field field = saverKey(seed);
                    feedHolder = field.owner;
                    feedField = field.name;
                } catch (RuntimeException ignored) { }
                try {
                    // This succeeds only when exactly one method references the surface string.
                    // When several do, surface keeps its previous value, but the loop below still
                    // adds every owner as a hint.
                    surface = only(seed.findString("SurfaceManager_receiveAdditional"),
                            "surface manager").owner;
                } catch (RuntimeException ignored) { }
                // The old set has already been handed to seed, so copying here means the additions
                // below never change the set that seed holds.
                hints = new HashSet<>(hints);
                for (Method method : seed.findString("SurfaceManager_receiveAdditional")) {
                    hints.add(method.owner);
                }
                // These are the methods that reference the quality anchor string. A method in this
                // set, or any method of a class that owns one, has its X.* callees and X/ return
                // type added below.
                Set<Method> qualityMarkers = new HashSet<>(
                        seed.findString("HeroServicePlayer.setCustomQualityInternal"));
                // Every indexed class name is kept as a hint, along with the element type of each
                // object field. The test passes object types and one-dimensional object arrays;
                // for "[LX/a;" the bracket is stripped before typeName is applied.
                for (Clazz clazz : seed.classes) {
                    hints.add(clazz.name);
                    for (Field field : clazz.fields) {
                        if (field.type.startsWith("L") || field.type.startsWith("[L")) {
                            String value = field.type.startsWith("[")
                                    ? field.type.substring(1) : field.type;
                            hints.add(typeName(value));
                        }
                    }
                    for (Method method : clazz.methods) {
                        // Methods of these three model classes add no hints. Their class names and
                        // field types are still added above.
                        if (clazz.name.equals("com.facebook.graphql.model.GraphQLMedia")
                                || clazz.name.equals(
                                "com.facebook.video.engine.api.VideoPlayerParams")
                                || clazz.name.equals(
                                "com.facebook.graphql.modelutil.BaseModelWithTree")) {
                            continue;
                        }
                        // A void method whose single parameter has an X/ type adds that parameter
                        // type.
                        if ((method.params.size() == 1 && method.returns.equals("V")
                                && method.params.get(0).startsWith("LX/"))) {
                            hints.add(typeName(method.params.get(0)));
                        }
                        // A method that returns VideoPlayerParams adds the owners of the
                        // VideoPlayerParams fields it reads. resolve(DexIndex) later looks for the
                        // same field-owner relation in the player params getter.
                        if (method.returns.equals(desc(
                                "com.facebook.video.engine.api.VideoPlayerParams"))) {
                            for (Field field :
                                    seed.code(method).fieldReads) {
                                if (field.type.equals(desc(
                                        "com.facebook.video.engine.api.VideoPlayerParams"))) {
                                    hints.add(field.owner);
                                }
                            }
                        }
                        // A call that maps one instance of the current class to GraphQLMedia adds
                        // the owner of the called method. This is the same call shape the metadata
                        // step later searches for as a converter.
                        for (MethodRef call : seed.code(method).calls) {
                            if (call.returns.equals(
                                    desc("com.facebook.graphql.model.GraphQLMedia"))
                                    && call.params.equals(Arrays.asList(desc(clazz.name)))) {
                                hints.add(call.owner);
                            }
                        }
                        // Follow X.* calls only from the quality markers or their classes.
                        if (qualityMarkers.contains(method) || qualityMarkers.stream()
                                .anyMatch(marker -> marker.owner.equals(clazz.name))) {
                            for (MethodRef call : seed.code(method).calls) {
                                if (call.owner.startsWith("X.")) {
                                    hints.add(call.owner);
                                }
                            }
                            if (method.returns.startsWith("LX/")) {
                                hints.add(typeName(method.returns));
                            }
                        }
                    }
                }
            }
        }
        // The final index uses the hints and values gathered by the fourth pass, and the result
        // comes from resolve(DexIndex).
        try (DexIndex index = new DexIndex(paths, hints, feedHolder, feedField, surface, ANCHORS)) { return resolve(index); }
    }

    /**
     * Passed to every DexIndex that resolve(String...) builds. Most literals that
     * resolve(DexIndex) searches with findString appear here, but
     * "HeroServicePlayer.prepareInternal" and "HeroServicePlayer.onDownstreamFormatChange" do not.
     */
    public static final String[] ANCHORS = {
            "FbGrootPlayer.pause", "FbGrootPlayer.play",
            "FbGrootPlayer.attachPlayerViewInternal",
            "HeroServicePlayer.setCustomQualityInternal",
            "video_data_saver_enabled",
            "HeroManager.onDataSaverChanged",
            "user_selected_quality_label_key_new",
            "The currentResolution is not present in the list of qualities",
            "SurfaceManager_receiveAdditional"
    };

    /**
     * Everything before the first optional() call is mandatory, and any failure there throws to
     * the caller. Each later group writes its own keys plus a "<group>.status" entry.
     */
    public static Properties resolve(DexIndex index) {
        Properties p = new Properties();
        p.setProperty("revision", "fbbg-rate-v3");
        // anchor() returns the one void, single-parameter method that references the string. Pause
        // and play must share their owner and parameter list and both be instance methods, so the
        // same reason argument fits either call.
        Method pause = anchor(index, "FbGrootPlayer.pause");
        Method play = anchor(index, "FbGrootPlayer.play");
        if (!pause.owner.equals(play.owner) || !pause.params.equals(play.params)
                || !inst(pause) || !inst(play)) {
            throw new IllegalStateException("player ABI mismatch");
        }
        p.setProperty("pause", key(pause));
        p.setProperty("play", key(play));
        p.setProperty("player", pause.owner);
        // The single parameter of pause is taken as the reason type. Only the constant name
        // "BY_USER" is recorded, after checking that the type extends java.lang.Enum and that its
        // static initializer mentions that string.
        String reason = typeName(pause.params.get(0));
        Clazz reasonClass = index.clazz(reason);
        Method reasonClassInit = index.defined(reason, "<clinit>", "()V");
        if (reasonClass == null || !"java.lang.Enum".equals(reasonClass.superName)
                || reasonClassInit == null
                || !index.code(reasonClassInit).strings.contains("BY_USER")) {
            throw new IllegalStateException("BY_USER reason enum not proven");
        }
        p.setProperty("reason", "BY_USER");

        List<Method> binds = new ArrayList<>();
        for (Method m : index.findString("FbGrootPlayer.attachPlayerViewInternal")) {
            // Bit 8 is the static access flag. The binding must be a static player method with
            // seven parameters: a ViewGroup first and the player type third.
            if (m.owner.equals(pause.owner) && (m.access & 8) != 0
                    && m.params.size() == 7 && m.params.get(0).equals("Landroid/view/ViewGroup;")
                    && m.params.get(2).equals(desc(pause.owner))) {
                binds.add(m);
            }
        }
        put(p, "bind", only(binds, "visible player binding"));
        List<Method> params = new ArrayList<>();
        List<Method> releases = new ArrayList<>();
        // A single pass over the player's methods collects the params getter, the release method
        // and isPlaying()Z. Only isPlaying is matched by name, and it may be static.
        for (Method m : local(index, pause.owner)) {
            if (inst(m) && m.params.isEmpty() && m.returns.equals(desc(
                    "com.facebook.video.engine.api.VideoPlayerParams"))) {
                params.add(m);
            }
            // The release candidate must be an instance method with two parameters, a String
            // second, and must reference "FbGrootPlayer.releaseInternal".
            if (inst(m) && m.params.size() == 2 && m.params.get(1).equals("Ljava/lang/String;")
                    && index.code(m).strings.contains("FbGrootPlayer.releaseInternal")) {
                releases.add(m);
            }
            if (m.name.equals("isPlaying") && m.descriptor.equals("()Z")) {
                p.setProperty("playing", key(m));
            }
        }
        put(p, "params", only(params, "player params"));
        put(p, "release", only(releases, "release"));
        // isPlaying is mandatory. Without it the whole resolve throws instead of marking a group
        // unsupported.
        if (!p.containsKey("playing")) { throw new IllegalStateException("no verified isPlaying ABI"); }
        // Both fields must be found by literal-to-field proximity in VideoPlayerParams code; see
        // semanticField.
        put(p, "videoId", semanticField(index, "videoId", "Ljava/lang/String;"));
        put(p, "durationField", semanticField(index, "videoDurationMs", "I"));
        // Any exception inside this group rolls back position and seek as well, even if only a
        // later lookup fails. The speed keys are the exception, since they are simply skipped when
        // they are not unique.
        optional(p, "controls", () -> {
            String owner = pause.owner;
            // Position delegates are the foreign int getters called by int methods that
            // combine a List/int lookup with a long clock read.
            List<Method> playerMethods = local(index, owner);
            List<Method> positions = new ArrayList<>();
            List<Method> seeks = new ArrayList<>();
            Set<MethodRef> positionDelegates = new HashSet<>();
            for (Method m : playerMethods) {
                if (!m.params.isEmpty() || !m.returns.equals("I")) { continue; }
                List<MethodRef> calls = index.code(m).calls;
                boolean progress = false, clock = false;
                for (MethodRef call : calls) {
                    if (call.params.contains("Ljava/util/List;")
                            && call.params.contains("I") && call.returns.equals("I")) {
                        progress = true;
                    }
                    if (call.params.isEmpty() && call.returns.equals("J")) { clock = true; }
                }
                if (progress && clock) {
                    for (MethodRef call : calls) {
                        if (!call.owner.equals(m.owner) && call.params.isEmpty()
                                && call.returns.equals("I")) {
                            positionDelegates.add(call);
                        }
                    }
                }
            }
            // The second pass keeps instance int getters that call a delegate but make no call
            // taking a List. This excludes the combining methods found in the first pass, because
            // their progress call takes a List.
            for (Method m : playerMethods) {
                if (!inst(m) || !m.params.isEmpty() || !m.returns.equals("I")) { continue; }
                boolean delegate = false;
                boolean mutates = false;
                for (MethodRef call : index.code(m).calls) {
                    if (positionDelegates.contains(call)) { delegate = true; }
                    if (call.params.contains("Ljava/util/List;")) { mutates = true; }
                }
                if (delegate && !mutates) { positions.add(m); }
            }
            MethodRef position = only(positions, "position delegate");
            put(p, "position", position);
            for (Method m : playerMethods) {
                // The seek ABI is an instance void method taking the pause reason type followed by
                // an int.
                if (inst(m) && m.returns.equals("V") && m.params.equals(Arrays.asList(
                        pause.params.get(0), "I"))) {
                    seeks.add(m);
                }
            }
            put(p, "seek", only(seeks, "seek reason/int ABI"));
            // Playback speed: a ()F getter on the player called by the notification service.
            Set<MethodRef> speedReads = new HashSet<>();
            for (Method m : local(index, "com.facebook.video.bgplayback.notification."
                    + "service.PlaybackNotificationService")) {
                for (MethodRef r : index.code(m).calls) {
                    if (r.owner.equals(pause.owner) && r.descriptor.equals("()F")) {
                        speedReads.add(r);
                    }
                }
            }
            // Speed is recorded only when the notification service reaches exactly one distinct
            // player ()F method. Its body's ()F callees give the proxy owners used to pick the
            // setter.
            if (speedReads.size() == 1) {
                MethodRef speed = speedReads.iterator().next();
                put(p, "speed", speed);
                Set<String> proxyOwners = new HashSet<>();
                for (MethodRef r : index.code(index.defined(speed)).calls) {
                    if (r.descriptor.equals("()F")) { proxyOwners.add(r.owner); }
                }
                List<Method> ambiguous = new ArrayList<>();
                // The speed setter is an instance (F)V player method that calls anything on a
                // proxy owner. It is recorded only when exactly one such method exists.
                for (Method u : playerMethods) {
                    if (inst(u) && u.descriptor.equals("(F)V") && index.code(u).calls.stream()
                            .anyMatch(c -> proxyOwners.contains(c.owner))) {
                        ambiguous.add(u);
                    }
                }
                if (ambiguous.size() == 1) { put(p, "speedSetter", ambiguous.get(0)); }
            }
        });
        optional(p, "origin", () -> {
        List<Method> setters = new ArrayList<>();
        // The first choice is a setter that takes one PlayerOrigin and logs both origin strings
        // itself.
        for (Method m : local(index, pause.owner)) {
            if (inst(m) && m.returns.equals("V") && m.params.equals(Arrays.asList(
                    desc("com.facebook.video.common.playerorigin.PlayerOrigin")))
                    && index.code(m).strings.contains("player_origin")
                    && index.code(m).strings.contains("player_sub_origin")) {
                setters.add(m);
            }
        }
        // The fallback needs two things from the same setter: a call to a player method that takes
        // both a PlayerOrigin and the player type and logs both strings, and a write to some
        // PlayerOrigin-typed field.
        if (setters.isEmpty()) {
            // Fallback: a setter that delegates to an origin-logging helper on the
            // player and also stores the PlayerOrigin in a field.
            for (Method m : local(index, pause.owner)) {
                if (!inst(m) || !m.returns.equals("V") || !m.params.equals(Arrays.asList(
                        desc("com.facebook.video.common.playerorigin.PlayerOrigin")))) {
                    continue;
                }
                Code code = index.code(m);
                boolean adapter = false, mirror = false;
                for (MethodRef call : code.calls) {
                    Method target = index.defined(call);
                    if (target != null && target.owner.equals(pause.owner)
                            && target.params.contains(desc(
                                    "com.facebook.video.common.playerorigin.PlayerOrigin"))
                            && target.params.contains(desc(pause.owner))
                            && index.code(target).strings.contains("player_origin")
                            && index.code(target).strings.contains("player_sub_origin")) {
                        adapter = true;
                    }
                }
                for (Field field : code.fieldWrites) {
                    if (field.type.equals(desc(
                            "com.facebook.video.common.playerorigin.PlayerOrigin"))) {
                        mirror = true;
                    }
                }
                if (adapter && mirror) { setters.add(m); }
            }
        }
        // only() throws when both searches found nothing or several setters. After it succeeds,
        // setters.get(0) below is that one setter.
        MethodRef setter = only(setters, "player origin setter");
        put(p, "originSetter", setter);
        if (index.clazz("com.facebook.video.common.playerorigin.PlayerOrigin") == null) {
            throw new IllegalStateException("PlayerOrigin absent");
        }
        Method constructor = index.defined("com.facebook.video.common.playerorigin."
                + "PlayerOrigin", "<init>", "(Ljava/lang/String;Ljava/lang/String;)V");
        if (constructor == null) {
            throw new IllegalStateException("origin constructor absent");
        }
        // The two String fields that the (String,String) constructor writes on PlayerOrigin itself
        // become the origin fields. Any other count fails the check below.
        List<Field> originFields = new ArrayList<>();
        for (Field field : index.code(constructor).fieldWrites) {
            if (field.owner.equals("com.facebook.video.common.playerorigin."
                    + "PlayerOrigin") && field.type.equals("Ljava/lang/String;")) {
                originFields.add(field);
            }
        }
        // The setter proves the fields reach the surface either by reading both directly or by
        // calling a player method that logs both strings and reads both fields.
        boolean materializes = originFields.size() == 2
                && index.code(setters.get(0)).fieldReads.containsAll(originFields);
        if (!materializes && originFields.size() == 2) {
            for (MethodRef call : index.code(setters.get(0)).calls) {
                Method target = index.defined(call);
                if (target == null || !target.owner.equals(pause.owner)
                        || !index.code(target).strings.contains("player_origin")
                        || !index.code(target).strings.contains("player_sub_origin")
                        || !index.code(target).fieldReads.containsAll(originFields)) {
                    continue;
                }
                materializes = true;
            }
        }
        if (!materializes) {
            throw new IllegalStateException("origin surface fields unproven");
        }
        // Which field becomes originFamily and which becomes originName follows the order in which
        // the constructor's fieldWrites lists them.
        put(p, "originFamily", originFields.get(0));
        put(p, "originName", originFields.get(1));
        });
        optional(p, "metadata", () -> {
        // The anonymous LinkedHashMap keeps insertion order, so the keys are resolved as
        // metaTitle, metaOwner, metaDescription. The first failure stops the rest and rolls back
        // the group.
        for (Map.Entry<String, Integer> e : new LinkedHashMap<String, Integer>() {{
            put("metaTitle", 110371416); put("metaOwner", 106164915);
            put("metaDescription", 954925063);
        }}.entrySet()) {
            List<Method> matches = new ArrayList<>();
            for (Method m : local(index, "com.facebook.graphql.model.GraphQLMedia")) {
                // A match must be an instance no-argument GraphQLMedia getter that holds the
                // schema id as an integer constant and calls getCachedModel. Two of these ids are
                // reused by storyMetadata for GraphQLStory getters.
                if (inst(m) && m.params.isEmpty() && index.code(m).integers.contains(e.getValue())
                        && index.code(m).calls.stream().anyMatch(c -> c.owner.equals(
                        "com.facebook.graphql.modelutil.BaseModelWithTree")
                        && c.name.equals("getCachedModel"))) {
                    matches.add(m);
                }
            }
            put(p, e.getKey(), only(matches, e.getKey()));
        }
        Method stringGetter = index.defined("com.facebook.graphql.modelutil."
                + "BaseModelWithTree", "getCachedString", "(I)Ljava/lang/String;");
        if (stringGetter == null) { throw new IllegalStateException("GraphQL cached string ABI"); }
        p.setProperty("metaString", key(stringGetter));

        // Content-bundle ownership and the getter that exposes it.
        String playerHolder = p.getProperty("player");
        Method paramsMethod = null;
        for (Method method : local(index, playerHolder)) {
            if (key(method).equals(p.getProperty("params"))) { paramsMethod = method; }
        }
        if (paramsMethod == null) { throw new IllegalStateException("metadata params absent"); }
        Set<String> holderTypes = new LinkedHashSet<>();
        Set<Field> refs = new LinkedHashSet<>();
        // Among the fields the params getter reads, the owner class of the VideoPlayerParams field
        // is the content bundle, and the AtomicReference field is the active reference. Each must
        // be unique.
        for (Field field : index.code(paramsMethod).fieldReads) {
            if (field.type.equals(desc("com.facebook.video.engine.api.VideoPlayerParams"))) {
                holderTypes.add(field.owner);
            }
            if (field.type.equals("Ljava/util/concurrent/atomic/AtomicReference;")) {
                refs.add(field);
            }
        }
        String entityHolder = only(holderTypes, "active content bundle");
        Field activeRef = only(refs, "active content reference");
        List<Method> entityGetters = new ArrayList<>();
        for (Method method : local(index, playerHolder)) {
            // The content getter is an instance no-argument player method that returns the bundle
            // type and reads the same AtomicReference.
            if (inst(method) && method.params.isEmpty() && method.returns.equals(desc(entityHolder))
                    && index.code(method).fieldReads.contains(activeRef)) {
                entityGetters.add(method);
            }
        }
        put(p, "metaContent", only(entityGetters, "active content getter"));
        Set<MethodRef> converters = new LinkedHashSet<>();
        for (Method method : local(index, entityHolder)) {
            // A converter is a call made from the bundle class that maps one bundle to
            // GraphQLMedia. Its defined target must be static and mention "GraphQLMedia". Calls
            // with no defined target are skipped.
            for (MethodRef call : index.code(method).calls) {
                if (!call.returns.equals(desc("com.facebook.graphql.model.GraphQLMedia"))
                        || !call.params.equals(Arrays.asList(desc(entityHolder)))) {
                    continue;
                }
                Method target = index.defined(call);
                if (target != null && (target.access & 8) != 0
                        && index.code(target).strings.contains("GraphQLMedia")) {
                    converters.add(call);
                }
            }
        }
        MethodRef converter = only(converters, "native content to GraphQLMedia");
        put(p, "metaContentMedia", converter);
        Set<MethodRef> extraGetters = new LinkedHashSet<>();
        // index.defined(converter) is not null here, because only calls with a defined target were
        // accepted as converters.
        for (MethodRef call : index.code(index.defined(converter)).calls) {
            if (call.owner.equals(entityHolder)
                    && call.descriptor.equals("(Ljava/lang/String;)Ljava/lang/Object;")) {
                extraGetters.add(call);
            }
        }
        // metaExtra is written only when the converter calls exactly one (String)Object method on
        // the bundle class; otherwise the key is absent and nothing fails.
        if (extraGetters.size() == 1) { put(p, "metaExtra", extraGetters.iterator().next()); }
        // Other static converters with the same signature, recorded as variants.
        int alternates = 0;
        // Variants are numbered in the order of the class's method list, starting at metaVariant0.
        // When there are more than four, the keys already written are removed with the rest of the
        // group by optional().
        for (Method method : local(index, converter.owner)) {
            if (!key(method).equals(key(converter)) && (method.access & 8) != 0
                    && method.params.equals(converter.params)
                    && method.returns.equals(converter.returns)
                    && index.code(method).strings.contains("GraphQLMedia")
                    && index.code(method).fieldWrites.isEmpty()) {
                p.setProperty("metaVariant" + alternates, key(method));
                alternates++;
            }
        }
        if (alternates > 4) { throw new IllegalStateException("too many content variants"); }
        p.setProperty("metaVariants", String.valueOf(alternates));
        // Story metadata is optional; its partial results are rolled back on failure.
        Properties beforeStory = new Properties();
        beforeStory.putAll(p);
        try { storyMetadata(index, p, converter); }
        catch (RuntimeException ignored) {
            p.clear();
            p.putAll(beforeStory);
        }

        // Image getter: a single cached-model GraphQLMedia read keyed by one schema id.
        List<Method> images = new ArrayList<>();
        for (Method method : local(index, "com.facebook.graphql.model.GraphQLMedia")) {
            // The image getter has the same shape as the meta getters, with one more condition: it
            // must return an object type. It is recorded only when exactly one matches.
            if (inst(method) && method.params.isEmpty() && method.returns.startsWith("L")
                    && method.returns.endsWith(";")
                    && index.code(method).integers.contains(100313435)
                    && index.code(method).calls.stream().anyMatch(c -> c.owner.equals(
                            "com.facebook.graphql.modelutil.BaseModelWithTree")
                            && c.name.equals("getCachedModel"))) {
                images.add(method);
            }
        }
        if (images.size() == 1) {
            MethodRef image = images.get(0);
            put(p, "metaImage", image);
            // Count the alternate image getters; the 2nd and 6th are recorded.
            int imageAlternates = 0;
            // Alternates share the image getter's return type and hold the other schema id. For
            // example, with seven matches in method-list order, the second and sixth are recorded
            // and metaImageAlternates is 7. The != test compares references to the same list
            // entries.
            for (Method method : local(index, "com.facebook.graphql.model.GraphQLMedia")) {
                if (method != image && inst(method) && method.params.isEmpty()
                        && method.returns.equals(image.returns)
                        && index.code(method).integers.contains(-1101815724)
                        && index.code(method).calls.stream().anyMatch(c -> c.owner.equals(
                                "com.facebook.graphql.modelutil.BaseModelWithTree")
                                && c.name.equals("getCachedModel"))) {
                    imageAlternates++;
                    if (imageAlternates == 2) { p.setProperty("metaImageGetter2", key(method)); }
                    if (imageAlternates == 6) { p.setProperty("metaImageGetter6", key(method)); }
                }
            }
            p.setProperty("metaImageAlternates", String.valueOf(imageAlternates));
        }
        // These three values are fixed strings, not derived from the index. They are written
        // whenever the group reaches this point.
        p.setProperty("meta.id", "3355");
        p.setProperty("meta.name", "3373707");
        p.setProperty("meta.text", "3556653");
        });
        optional(p, "quality", () -> {
        // The quality marker must again be a void single-parameter method. The native playback
        // thread is the one HandlerThread field of its class.
        Method marker = anchor(index, "HeroServicePlayer.setCustomQualityInternal");
        put(p, "qualityMarker", marker);
        List<Field> playbackThreads = new ArrayList<>();
        for (Field field : index.clazz(marker.owner).fields) {
            if (field.type.equals("Landroid/os/HandlerThread;")) { playbackThreads.add(field); }
        }
        put(p, "qualityThread", only(playbackThreads, "native playback thread"));
        // handleMessage, prepareInternal and onDownstreamFormatChange are recorded only when
        // present and unique on the marker's class. Their absence does not fail the group.
        Method handler = index.defined(marker.owner, "handleMessage", "(Landroid/os/Message;)Z");
        if (handler != null) { p.setProperty("qualityMessage", key(handler)); }
        List<Method> refreshes = new ArrayList<>();
        for (Method m : index.findString("HeroServicePlayer.prepareInternal")) {
            if (m.owner.equals(marker.owner) && inst(m)) { refreshes.add(m); }
        }
        if (refreshes.size() == 1) { put(p, "qualityPrepare", refreshes.get(0)); }
        refreshes.clear();
        for (Method m : index.findString("HeroServicePlayer.onDownstreamFormatChange")) {
            if (m.owner.equals(marker.owner) && inst(m)) { refreshes.add(m); }
        }
        if (refreshes.size() == 1) { put(p, "qualityFormat", refreshes.get(0)); }
        // Native quality state runs through X.* coordinators. Resolve the
        // single X.* String-label setter reachable from the anchor: it must
        // update a field of the class owning one track array and compare IDs.
        Set<Method> quality = new LinkedHashSet<>();
        Set<Method> frontier = new LinkedHashSet<>();
        frontier.add(marker);
        // Depth 0 visits the marker, and depths 1 and 2 visit X.* callees with defined targets.
        // Methods three calls away are collected into next but never visited. quality.add
        // returning false stops a method from being expanded twice.
        for (int depth = 0; depth < 3 && !frontier.isEmpty(); depth++) {
            Set<Method> next = new LinkedHashSet<>();
            for (Method m : frontier) if (quality.add(m)) {
                for (MethodRef call : index.code(m).calls) {
                    Method target = index.defined(call);
                    if (target != null && call.owner.startsWith("X.")) { next.add(target); }
                }
            }
            frontier = next;
        }
        List<Method> trackSetters = new ArrayList<>();
        for (Method m : quality) {
            // For each reachable instance (String)V method, arrays collects the owners of the
            // object-array fields it reads. A method can also materialize a track when it calls
            // something that takes exactly one element of such an array and returns an object.
            if (!inst(m) || !m.descriptor.equals("(Ljava/lang/String;)V")) { continue; }
            Code code = index.code(m);
            Set<String> arrays = new LinkedHashSet<>();
            for (Field field : code.fieldReads) {
                if (field.type.startsWith("[L")) { arrays.add(field.owner); }
            }
            boolean writes = false, compares = false, materializes = false;
            for (Field field : code.fieldWrites) {
                if (arrays.contains(field.owner)
                        && field.type.equals("Ljava/lang/String;")) { writes = true; }
            }
            for (MethodRef call : code.calls) {
                if (call.owner.equals("java.lang.String") && call.name.equals("equals")) {
                    compares = true;
                }
                for (Field field : code.fieldReads) {
                    if (field.type.startsWith("[L") && call.params.equals(
                            Arrays.asList(field.type.substring(1)))
                            && call.returns.startsWith("L")) {
                        materializes = true;
                    }
                }
            }
            // A candidate needs exactly one array owner, a String field write on that owner, a
            // String.equals call and a materializing call. The marker itself is in the reachable
            // set and may qualify.
            if (arrays.size() == 1 && writes && compares && materializes) {
                trackSetters.add(m);
            }
        }
        // The error message names the candidate count, the reachable count and the marker's own
        // X.* calls, so a failure shows where the search went.
        if (trackSetters.size() != 1) {
            Set<String> evidence = new LinkedHashSet<>();
            for (MethodRef call : index.code(marker).calls) {
                if (call.owner.startsWith("X.")) { evidence.add(key(call)); }
            }
            throw new IllegalStateException("quality track loop: " + trackSetters.size()
                    + " candidates; reachable=" + quality.size() + "; markerCalls=" + evidence);
        }
        MethodRef trackSetter = trackSetters.get(0);
        put(p, "qualitySetter", trackSetter);
        // This is true when the chosen setter is the marker itself. It changes which arrays count
        // as tracks and how the evaluator getter is checked below.
        boolean serviceQuality = key(trackSetter).equals(key(marker));
        p.setProperty("qualitySetterOnService", String.valueOf(serviceQuality));
        Method setter = index.defined(trackSetter);
        if (setter == null) { throw new IllegalStateException("missing evaluator"); }
        // The track array is the one the setter reads; when the setter is on the
        // service itself, the service's own arrays are skipped.
        List<Field> tracks = new ArrayList<>();
        List<Field> selected = new ArrayList<>();
        // For example, if the service setter reads its own array S.a and X.e.b, then only X.e.b is
        // kept and X.e becomes the evaluator owner.
        for (Field field : index.code(setter).fieldReads) {
            if ((serviceQuality && field.owner.equals(marker.owner))
                    || !field.type.startsWith("[L")) { continue; }
            tracks.add(field);
        }
        Field trackField = only(tracks, "track array");
        put(p, "tracks", trackField);
        String trackType = typeName(trackField.type.substring(1));
        String evaluatorOwner = trackField.owner;
        // When the setter is not the marker, it must be declared on the class that owns the track
        // array.
        if (!serviceQuality && !trackSetter.owner.equals(evaluatorOwner)) {
            throw new IllegalStateException("quality setter receiver not proven: "
                    + trackSetter.owner + " -> " + evaluatorOwner);
        }
        // The selected ID is the one String field of the evaluator owner that the setter writes.
        // The track ID is the one String field of the element type that it reads.
        for (Field field : index.code(setter).fieldWrites) {
            if (field.owner.equals(evaluatorOwner) && field.type.equals("Ljava/lang/String;")) {
                selected.add(field);
            }
        }
        put(p, "selected", only(selected, "selected track ID"));
            List<Field> trackIds = new ArrayList<>();
            for (Field field : index.code(setter).fieldReads) {
                if (field.owner.equals(trackType) && field.type.equals("Ljava/lang/String;")) {
                    trackIds.add(field);
                }
            }
        put(p, "trackId", only(trackIds, "track ID"));
        List<MethodRef> labelHelpers = new ArrayList<>();
        // The label helper is the one call taking a track element and returning an object. When it
        // returns a String the label is read directly; otherwise the setter must read one String
        // field of the returned type.
        for (MethodRef call : index.code(setter).calls) {
            if (call.params.equals(Arrays.asList(desc(trackType))) && call.returns.startsWith("L")) {
                labelHelpers.add(call);
            }
        }
        MethodRef labelHelper = only(labelHelpers, "label helper");
        put(p, "labelHelper", labelHelper);
        boolean directLabel = labelHelper.returns.equals("Ljava/lang/String;");
        p.setProperty("qualityLabelDirect", String.valueOf(directLabel));
        if (!directLabel) {
            List<Field> labels = new ArrayList<>();
            for (Field field : index.code(setter).fieldReads) {
                if (field.owner.equals(typeName(labelHelper.returns))
                        && field.type.equals("Ljava/lang/String;")) { labels.add(field); }
            }
            put(p, "label", only(labels, "track label"));
        }
        List<Method> evaluatorGetters = new ArrayList<>();
        // calls.contains(m) relies on equality between a defined Method and the call references in
        // the marker's code.
        for (Method m : local(index, marker.owner)) {
            // When the setter is on the service, the getter must be called by the marker.
            if (inst(m) && m.params.isEmpty() && m.returns.equals(desc(evaluatorOwner))
                    && (!serviceQuality || index.code(marker).calls.contains(m))) {
                evaluatorGetters.add(m);
            }
        }
        put(p, "evaluatorGetter", only(evaluatorGetters, "service evaluator getter"));
        // Trace the register holding the String logged as "video_id" back through
        // moves and object field reads to a field path rooted at the service.
        Set<String> serviceVideoId = new LinkedHashSet<>();
        // For each "video_id" literal, the code looks back up to four ops for an op 84 carrying a
        // String field. The nearest one is traced and the search then stops, whether or not the
        // trace reaches the service. The high nibble of its a operand is taken as the register
        // that holds the object.
        for (Method method : local(index, marker.owner)) {
            Code code = index.code(method);
            for (int i = 0; i < code.ops.size(); i++) {
                if (!"video_id".equals(code.ops.get(i).string)) { continue; }
                for (int back = i - 1; back >= Math.max(0, i - 4); back--) {
                    Op op = code.ops.get(back);
                    if (op.opcode != 84 || !op.field.type.equals("Ljava/lang/String;")) {
                        continue;
                    }
                    List<Field> chain = new ArrayList<>();
                    chain.add(op.field);
                    int holder = op.a >>> 4;
                    // Walking back at most 100 ops, ops 7, 8 and 9 move the tracked register to
                    // their source operand. A prepended op 84 field must have the type of the
                    // current chain head's owner, and the walk stops at a field owned by the
                    // service. Ops 12, 98 or 34 writing the register end the trace.
                    for (int q = back - 1; q >= Math.max(0, back - 100); q--) {
                        Op x = code.ops.get(q);
                        if (x.opcode == 7 && (x.a & 15) == holder) {
                            holder = x.a >>> 4;
                        } else if (x.opcode == 8 && x.a == holder) {
                            holder = x.b;
                        } else if (x.opcode == 9 && x.b == holder) {
                            holder = x.c;
                        } else if (x.opcode == 84 && (x.a & 15) == holder) {
                            if (!typeName(x.field.type).equals(chain.get(0).owner)) { break; }
                            chain.add(0, x.field);
                            holder = x.a >>> 4;
                            if (x.field.owner.equals(marker.owner)) { break; }
                        } else if ((x.opcode == 12 || x.opcode == 98 || x.opcode == 34)
                                && x.a == holder) {
                            break;
                        }
                    }
                    // Only chains rooted at the service class are kept. For example, the chain S.a
                    // then X.c.id becomes "S|a;X.c|id", and across all methods exactly one
                    // distinct path must result.
                    if (chain.get(0).owner.equals(marker.owner)) {
                        StringJoiner path = new StringJoiner(";");
                        for (Field f : chain) { path.add(f.owner + "|" + f.name); }
                        serviceVideoId.add(path.toString());
                    }
                    break;
                }
            }
        }
        p.setProperty("serviceIdPath", only(serviceVideoId,
                "service diagnostic video identity data flow"));
        List<Method> evaluations = new ArrayList<>();
        // The evaluate method is an instance void method on the evaluator owner whose parameters
        // include a Map, the track array type, a float and at least three longs. It is recorded
        // only when unique.
        for (Method m : local(index, evaluatorOwner)) {
            if (inst(m) && m.returns.equals("V") && m.params.contains("Ljava/util/Map;")
                    && m.params.contains(trackField.type) && m.params.contains("F")
                    && Collections.frequency(m.params, "J") >= 3) {
                evaluations.add(m);
            }
        }
        if (evaluations.size() == 1) { put(p, "evaluate", evaluations.get(0)); }
        // This group is nested inside quality, so it runs only after every quality key above has
        // resolved. Its own failure rolls back only its own keys and never fails the quality
        // group.
        optional(p, "qualityPref", () -> {
        List<Method> selectors = new ArrayList<>();
        for (Method method : index.findString(
                "The currentResolution is not present in the list of qualities")) {
            if (method.name.equals("onClick") && method.params.equals(
                    Arrays.asList("Landroid/view/View;"))) { selectors.add(method); }
        }
        // The legacy path runs only when no onClick(View) method references the resolution
        // message.
        if (selectors.isEmpty()) {
            // Without the selector UI, find the key field stored by the constructor
            // that loads the preference key string.
            List<Method> holders = new ArrayList<>();
            List<Field> writerKeys = new ArrayList<>();
            for (Method method : index.findString("user_selected_quality_label_key_new")) {
                // Only no-argument constructors are considered. Within the eleven ops after the
                // key literal, the first op 91 whose field belongs to the constructor's class
                // gives the key field.
                if (!method.name.equals("<init>") || !method.params.isEmpty()) { continue; }
                List<Op> ops = index.code(method).ops;
                for (int i = 0; i < ops.size(); i++) {
                    if (!"user_selected_quality_label_key_new".equals(
                            ops.get(i).string)) { continue; }
                    for (int j = i + 1; j < Math.min(i + 12, ops.size()); j++) {
                        Field field = ops.get(j).opcode != 91 ? null : ops.get(j).field;
                        if (field != null && field.owner.equals(method.owner)) {
                            holders.add(method);
                            writerKeys.add(ops.get(j).field);
                            break;
                        }
                    }
                }
            }
            Method holder = only(holders, "legacy quality key constructor");
            Field key = only(writerKeys, "legacy quality key");
            List<Method> stores = new ArrayList<>();
            List<MethodRef> reads = new ArrayList<>();
            // A store is a method that reads the key and makes exactly one preference call that
            // takes the key's type and returns a String.
            for (Method method : index.findFieldRead(key)) {
                List<MethodRef> stringReads = new ArrayList<>();
                for (MethodRef call : index.code(method).calls) {
                    if (call.owner.equals("com.facebook.prefs.shared.FbSharedPreferences")
                            && call.params.equals(Arrays.asList(key.type))
                            && call.returns.equals("Ljava/lang/String;")) {
                        stringReads.add(call);
                    }
                }
                if (stringReads.size() == 1) {
                    stores.add(method);
                    reads.add(stringReads.get(0));
                }
            }
            Method store = only(stores, "legacy quality preference reader");
            MethodRef read = only(reads, "legacy preference String getter");
            Code code = index.code(store);
            List<Field> scopes = new ArrayList<>();
            // The scope is a field of the holder class, other than the key and not of the key's
            // type, that the store reads and the holder constructor writes. The provider token is
            // the one field of the scope's type that the store reads.
            for (Field field : code.fieldReads) {
                if (field.owner.equals(holder.owner) && !field.equals(key)
                        && !field.type.equals(key.type)
                        && index.code(holder).fieldWrites.contains(field)) {
                    scopes.add(field);
                }
            }
            Field scope = only(scopes, "legacy preference scope");
            List<Field> fields = new ArrayList<>();
            for (Field field : code.fieldReads) {
                if (field.owner.equals(typeName(scope.type))) { fields.add(field); }
            }
            Field providerField = only(fields, "legacy preference provider token");
            List<MethodRef> providers = new ArrayList<>();
            // Provider calls are ops 113 or 119 whose method takes only the token's type and
            // returns Object.
            for (Op op : code.ops) {
                if ((op.opcode == 113 || op.opcode == 119) && op.method != null
                        && op.method.params.equals(Arrays.asList(providerField.type))
                        && op.method.returns.equals("Ljava/lang/Object;")) {
                    providers.add(op.method);
                }
            }
            p.setProperty("qualityPrefHolder", holder.owner);
            put(p, "qualityPrefKey", key);
            put(p, "qualityPrefScope", scope);
            put(p, "qualityPrefProviderField", providerField);
            put(p, "qualityPrefProvider", only(providers, "legacy preference provider"));
            put(p, "qualityPrefRead", read);
            // The return ends only this lambda. optional() then marks qualityPref as resolved with
            // the legacy keys.
            return;
        }
        Code selector = index.code(only(selectors, "quality selector UI"));
        List<MethodRef> reads = new ArrayList<>(), providers = new ArrayList<>();
        // From the selector UI: the saved label reader is a one-argument preference call returning
        // String, and the provider is a one-argument call returning the preferences type.
        for (MethodRef call : selector.calls) {
            if (call.owner.equals("com.facebook.prefs.shared.FbSharedPreferences")
                    && call.returns.equals("Ljava/lang/String;") && call.params.size() == 1) {
                reads.add(call);
            }
        }
        MethodRef read = only(reads, "saved quality label reader");
        for (MethodRef call : selector.calls) {
            if (call.returns.equals("Lcom/facebook/prefs/shared/FbSharedPreferences;")
                    && call.params.size() == 1) { providers.add(call); }
        }
        MethodRef provider = only(providers, "quality prefs provider");
        List<MethodRef> factories = new ArrayList<>();
        // Factories are one-argument calls that return the provider's parameter type. There may be
        // none, one or several, and several leaves no scope, which makes only() below throw.
        for (MethodRef call : selector.calls) {
            if (call.returns.equals(provider.params.get(0)) && call.params.size() == 1) {
                factories.add(call);
            }
        }
        List<Method> holders = new ArrayList<>();
        List<Field> writerKeys = new ArrayList<>();
        for (Method method : index.findString("user_selected_quality_label_key_new")) {
            if (!method.name.equals("<init>") || !method.params.isEmpty()) { continue; }
            List<Op> ops = index.code(method).ops;
            for (int i = 0; i < ops.size(); i++) {
                if (!"user_selected_quality_label_key_new".equals(ops.get(i).string)) { continue; }
                // Here the key field must also have the reader's parameter type, so the pair is
                // tied to the reader found above.
                for (int j = i + 1; j < Math.min(i + 12, ops.size()); j++) {
                    Field field = ops.get(j).field;
                    if (field != null && field.owner.equals(method.owner)
                            && field.type.equals(read.params.get(0))
                            && ops.get(j).opcode == 91) {
                        holders.add(method);
                        writerKeys.add(field);
                        break;
                    }
                }
            }
        }
        Method holder = only(holders, "quality preference key constructor");
        Field key = only(writerKeys, "quality preference key");
        Field scopeField;
        // The scope field either has the factory's parameter type or, without a
        // factory, holds the provider token read by the selector.
        MethodRef factory = factories.size() == 1 ? factories.get(0) : null;
        List<Field> scopes = new ArrayList<>();
        List<Field> scopeProviders = new ArrayList<>();
        // With a factory, the scope is a holder field of the factory's parameter type. Without
        // one, it is a holder field read by the selector whose type owns a selector-read field of
        // the provider's parameter type.
        if (factory != null) {
            for (Field field : index.clazz(holder.owner).fields) {
                if (field.type.equals(factory.params.get(0))) { scopes.add(field); }
            }
        } else if (factories.isEmpty()) {
            for (Field field : index.clazz(holder.owner).fields) {
                if (!selector.fieldReads.contains(field)) { continue; }
                for (Field provided : selector.fieldReads) {
                    if (provided.owner.equals(typeName(field.type))
                            && provided.type.equals(provider.params.get(0))) {
                        scopes.add(field);
                        scopeProviders.add(provided);
                    }
                }
            }
        }
        scopeField = only(scopes, "quality preference scope");
        // reaches starts as true when there is no factory. Otherwise the selector must invoke both
        // the provider and the factory through op 113 or 119, or the group fails.
        boolean staticProvider = false, reaches = factory == null;
        for (Op op : selector.ops) {
            if (provider.equals(op.method)
                    && (op.opcode == 113 || op.opcode == 119)) { staticProvider = true; }
            if (factory != null && factory.equals(op.method)
                    && (op.opcode == 113 || op.opcode == 119)) { reaches = true; }
        }
        if (!staticProvider || !reaches) {
            throw new IllegalStateException("quality preference provider not static");
        }
        p.setProperty("qualityPrefHolder", holder.owner);
        put(p, "qualityPrefKey", key);
        put(p, "qualityPrefScope", scopeField);
        // The key qualityPrefProvider holds the factory call, and qualityPrefFactory holds the
        // call that returns the preferences type.
        if (factory != null) { p.setProperty("qualityPrefProvider", key(factory)); }
        else {
            put(p, "qualityPrefProviderField",
                    only(scopeProviders, "quality preference provider field"));
        }
        put(p, "qualityPrefFactory", provider);
        put(p, "qualityPrefRead", read);
        });
        });
        // Data Saver is resolved as its own optional step.
        optional(p, "saver", () -> {
        // Stores are classes whose static initializer references the Data Saver string. Their
        // boolean instance getters, taking nothing or a preferences object, are the first choice.
        Set<String> stores = new HashSet<>();
        for (Method m : index.findString("video_data_saver_enabled")) {
            if (m.name.equals("<clinit>")) { stores.add(m.owner); }
        }
        List<Method> getters = new ArrayList<>();
        for (String store : stores) {
            for (Method m : local(index, store)) {
                if (inst(m) && m.returns.equals("Z") && (m.params.isEmpty()
                        || m.params.equals(Arrays.asList(
                        "Lcom/facebook/prefs/shared/FbSharedPreferences;")))) {
                    getters.add(m);
                }
            }
        }
        // The fallback takes instance ()Z methods that read the saverKey field and pass its type
        // to a preference call returning TriState or boolean.
        if (getters.isEmpty()) {
            Field field = saverKey(index);
            for (Method m : index.findFieldRead(field)) {
                if (inst(m) && m.returns.equals("Z") && m.params.isEmpty()
                        && index.code(m).calls.stream().anyMatch(c -> c.owner.equals(
                        "com.facebook.prefs.shared.FbSharedPreferences")
                        && c.params.equals(Arrays.asList(field.type))
                        && (c.returns.equals("Lcom/facebook/common/util/TriState;")
                        || c.returns.equals("Z")))) {
                    getters.add(m);
                }
            }
        }
        MethodRef getter = only(getters, "Data Saver preference reader");
        put(p, "saverGetter", getter);
        // The native cache is the single boolean field written by the onDataSaverChanged anchor.
        // The holder is the field it reads whose type is the flag's class.
        Method cache = anchor(index, "HeroManager.onDataSaverChanged");
        List<Field> flags = new ArrayList<>();
        for (Field field : index.code(cache).fieldWrites) {
            if (field.type.equals("Z")) { flags.add(field); }
        }
        Field flag = only(flags, "native data saver cache flag");
        put(p, "saverFlag", flag);
        put(p, "saverChanged", cache);
        List<Field> holders = new ArrayList<>();
        for (Field field : index.code(cache).fieldReads) {
            if (field.type.equals(desc(flag.owner))) { holders.add(field); }
        }
        put(p, "saverHolder", only(holders, "manager data saver cache"));
        // The evaluator is the X.* type returned by a service getter that holds
        // the native Data Saver cache.
        MethodRef qualityMarker = anchor(index, "HeroServicePlayer.setCustomQualityInternal");
        Set<String> evaluatorOwners = new LinkedHashSet<>();
        // A candidate evaluator is an X/ type returned by a no-argument instance method of the
        // service that declares a field of the flag's class. Exactly one such type must exist.
        for (Method m : local(index, qualityMarker.owner)) {
            if (!inst(m) || !m.params.isEmpty() || !m.returns.startsWith("LX/")) { continue; }
            Clazz evaluator = index.clazz(typeName(m.returns));
            if (evaluator == null) { continue; }
            for (Field field : evaluator.fields) {
                if (field.type.equals(desc(flag.owner))) { evaluatorOwners.add(evaluator.name); }
            }
        }
        String evaluatorOwner = only(evaluatorOwners, "Data Saver evaluator containing native cache");
        List<Field> evalHolders = new ArrayList<>();
        for (Field field : index.clazz(evaluatorOwner).fields) {
            if (field.type.equals(desc(flag.owner))) { evalHolders.add(field); }
        }
        put(p, "saverEvaluatorHolder", only(evalHolders, "evaluator data saver cache"));
        List<Method> evaluators = new ArrayList<>();
        for (Method m : local(index, qualityMarker.owner)) {
            if (inst(m) && m.params.isEmpty()
                    && m.returns.equals(desc(evaluatorOwner))) { evaluators.add(m); }
        }
        put(p, "saverEvaluatorGetter",
                only(evaluators, "Data Saver evaluator getter"));
        Method serviceHandler = index.defined(qualityMarker.owner, "handleMessage",
                "(Landroid/os/Message;)Z");
        if (serviceHandler != null) {
            p.setProperty("saverServiceMessage", key(serviceHandler));
        }
        List<Field> playbackThreads = new ArrayList<>();
        for (Field field : index.clazz(qualityMarker.owner).fields) {
            if (field.type.equals("Landroid/os/HandlerThread;")) { playbackThreads.add(field); }
        }
        put(p, "saverThread",
                only(playbackThreads, "Data Saver native playback thread"));
        });
        optional(p, "reelsSurface", () -> {
            // The surface manager is the class of the single method that references the receive
            // string.
            Method anchor = only(index.findString("SurfaceManager_receiveAdditional"),
                    "surface receive anchor");
            String manager = anchor.owner;
            String managerDesc = desc(manager);
            // Runnables holding only the surface manager whose run() stores an int
            // constant into a manager field; each run() must do so exactly once.
            List<Step> pauses = new ArrayList<>();
            // Candidates are classes whose only non-static field has the manager type. Their
            // run()V methods are scanned.
            for (Clazz candidate : index.classes) {
                List<Field> held = candidate.fields.stream()
                        .filter(f -> (f.access & 8) == 0).collect(Collectors.toList());
                if (held.size() != 1 || !held.get(0).type.equals(managerDesc)) { continue; }
                for (Method run : candidate.methods) {
                    if (!run.name.equals("run") || !run.descriptor.equals("()V")) { continue; }
                    Code code = index.code(run);
                    List<Step> writes = new ArrayList<>();
                    // Each adjacent pair of ops counts as a write when op 92 stores into a manager
                    // field and the op 18 just before it uses the same low-nibble register. The
                    // literal of that op 18 becomes the value.
                    for (int i = 1; i < code.ops.size(); i++) {
                        Op put = code.ops.get(i);
                        Op load = code.ops.get(i - 1);
                        if (put.opcode == 92 && put.field != null
                                && put.field.owner.equals(anchor.owner)
                                && load.opcode == 18 && (put.a & 15)
                                == (load.a & 15)) {
                            // renders depends on the whole run() method, not on the write: it is
                            // true if run() calls any method named clearSuffixIndex.
                            boolean heavyReset = code.calls.stream().anyMatch(
                                    c -> c.name.equals("clearSuffixIndex"));
                            Step step = new Step();
                            step.run = run;
                            step.held = held.get(0);
                            step.flag = put.field;
                            step.value = load.literal;
                            step.renders = heavyReset;
                            writes.add(step);
                        }
                    }
                    // A run() with zero or several such writes is ignored.
                    if (writes.size() == 1) { pauses.add(writes.get(0)); }
                }
            }
            List<Step> unique = new ArrayList<>();
            List<Step> resumers = new ArrayList<>();
            // Pairing: on the same flag, the pause stores 0 without rendering and
            // the resume stores 1 and renders.
            for (Step a : pauses) {
                for (Step b : pauses) {
                    if (a.flag.equals(b.flag) && a.value == 0 && !a.renders
                            && b.value == 1 && b.renders) {
                        unique.add(a); resumers.add(b);
                    }
                }
            }
            Step pauseStep = only(unique, "surface pause");
            Step resume = only(resumers, "surface resume");
            // The resume key records the resumer class's constructor that takes the manager, not
            // its run(). The pause key records the pause run() itself.
            Method reset = only(local(index, resume.run.owner).stream()
                    .filter(m -> m.name.equals("<init>") && m.params.contains(managerDesc))
                    .collect(Collectors.toList()), "surface resumer constructor");
            Method builder = reset;
            Method impression = pauseStep.run;
            put(p, "reelsSurfacePause", impression);
            put(p, "reelsSurfaceHeld", pauseStep.held);
            put(p, "reelsSurfaceResume", builder);
        });
        return p;
    }

    /** One run()-method detected as a surface pause/resume write. */
    private static final class Step {
        /**
         * run is the detected run(), held is the class's only instance field, flag is the manager
         * field stored, value is the stored literal, and renders shows whether run() calls
         * clearSuffixIndex. Step declares no equals, so sets and only() compare Steps by identity.
         */
        Method run; Field held, flag; int value; boolean renders;
    }

    public static Field saverKey(DexIndex index) {
        // Only static initializers that reference the string are searched. A field qualifies if it
        // belongs to the same class, has an object type, and matches the return type of some call
        // in that initializer. This method is used both by the seeding passes and by the saver
        // fallback.
        List<Field> fields = new ArrayList<>();
        for (Method m : index.findString("video_data_saver_enabled")) {
            if (!m.name.equals("<clinit>")) { continue; }
            Code code = index.code(m);
            for (Field f : code.fieldWrites) {
                if (f.owner.equals(m.owner) && f.type.startsWith("L")
                        && code.calls.stream().anyMatch(c -> c.returns.equals(f.type))) {
                    fields.add(f);
                }
            }
        }
        return only(fields, "Data Saver preference key");
    }

    /** Runs an optional step; on failure restores the properties and marks it unsupported. */
    public static void optional(Properties p, String name, Attempt attempt) {
        // The copy is taken before the attempt, so any keys the attempt wrote are discarded on
        // failure. Entries written earlier, including other groups' status keys, are restored.
        Properties snapshot = new Properties();
        snapshot.putAll(p);
        try {
            // A status written by a nested optional() survives only if the enclosing attempt also
            // succeeds, because an outer failure restores the outer snapshot.
            attempt.run();
            p.setProperty(name + ".status", "resolved");
        } catch (Exception e) {
            p.clear();
            p.putAll(snapshot);
            // The message usually comes from only(), for example "unsupported: surface pause: 2
            // candidates".
            p.setProperty(name + ".status", "unsupported: " + e.getMessage());
        }
    }

    /**
     * Like Runnable, run declares no checked exceptions, so failures reach optional() as unchecked
     * exceptions.
     */
    public interface Attempt { void run(); }

    public static <T> T only(Collection<? extends T> values, String role) {
        // Duplicates collapse through equals. For example, [a, a] returns a, [] throws "role: 0
        // candidates" and [a, b] throws "role: 2 candidates".
        Set<T> set = new LinkedHashSet<>(values);
        if (set.size() != 1) { throw new IllegalStateException(role + ": " + set.size() + " candidates"); }
        return set.iterator().next();
    }

    public static Field semanticField(DexIndex index, String literal, String type) {
        Set<Field> fields = new LinkedHashSet<>();
        // Searches only the code of VideoPlayerParams. Every occurrence of the literal contributes
        // a field, and together they must name one distinct field.
        for (Method m : local(index, "com.facebook.video.engine.api.VideoPlayerParams")) {
            Code code = index.code(m);
            for (int i = 0; i < code.ops.size(); i++) {
                if (!literal.equals(code.ops.get(i).string)) { continue; }
                // The preferred match is the op right after the literal, which must carry a
                // VideoPlayerParams field of the requested type. Otherwise the nearest such field
                // within the five ops before the literal is taken.
                if (i + 1 < code.ops.size() && code.ops.get(i + 1).field != null
                        && code.ops.get(i + 1).field.owner.equals(
                                "com.facebook.video.engine.api.VideoPlayerParams")
                        && code.ops.get(i + 1).field.type.equals(type)) {
                    fields.add(code.ops.get(i + 1).field);
                    continue;
                }
                for (int back = i - 1; back >= Math.max(0, i - 5); back--) {
                    Field field = code.ops.get(back).field;
                    if (field != null && field.owner.equals(
                            "com.facebook.video.engine.api.VideoPlayerParams")
                            && field.type.equals(type)) {
                        fields.add(field);
                        break;
                    }
                }
            }
        }
        return only(fields, "com.facebook.video.engine.api.VideoPlayerParams." + literal);
    }

    public static void storyMetadata(DexIndex index, Properties p, MethodRef media) {
        List<MethodRef> stories = new ArrayList<>();
        List<MethodRef> storyMedia = new ArrayList<>();
        // Inside the converter's body, the story reader must take the converter's parameters and
        // return GraphQLStory. The media reader maps a GraphQLStory back to GraphQLMedia.
        for (MethodRef call : index.code(index.defined(media)).calls) {
            if (call.returns.equals(desc("com.facebook.graphql.model.GraphQLStory"))
                    && call.params.equals(media.params)) { stories.add(call); }
            if (call.returns.equals(desc("com.facebook.graphql.model.GraphQLMedia"))
                    && call.params.equals(Arrays.asList(
                    desc("com.facebook.graphql.model.GraphQLStory")))) {
                storyMedia.add(call);
            }
        }
        put(p, "metaStory", only(stories, "content story reader"));
        put(p, "metaStoryMedia", only(storyMedia, "story media reader"));
        // The title and message use the same schema ids as metaTitle and metaDescription, looked
        // up on GraphQLStory instead.
        put(p, "storyTitle", schemaGetter(index, 110371416));
        put(p, "storyMessage", schemaGetter(index, 954925063));
        List<Method> owners = new ArrayList<>();
        for (Method m : local(index, "com.facebook.graphql.model.GraphQLStory")) {
            // The actors getter is the one instance no-argument GraphQLStory method that returns
            // ImmutableList and holds this id.
            if (inst(m) && m.params.isEmpty()
                    && m.returns.equals("Lcom/google/common/collect/ImmutableList;")
                    && index.code(m).integers.contains(-1422944994)) { owners.add(m); }
        }
        put(p, "storyActors", only(owners, "story actors"));
    }

    public static Method schemaGetter(DexIndex index, int field) {
        List<Method> matches = new ArrayList<>();
        // Matches are instance no-argument GraphQLStory getters returning GraphQLTextWithEntities
        // that contain the id as an integer constant. Exactly one must exist.
        for (Method m : local(index, "com.facebook.graphql.model.GraphQLStory")) {
            if (inst(m) && m.params.isEmpty()
                    && m.returns.equals("Lcom/facebook/graphql/model/GraphQLTextWithEntities;")
                    && index.code(m).integers.contains(field)) { matches.add(m); }
        }
        return only(matches, "story schema " + field);
    }

    /** The single void one-parameter method that references the marker string. */
    public static Method anchor(DexIndex index, String marker) {
        List<Method> matches = new ArrayList<>();
        for (Method m : index.findString(marker)) {
            // Static methods are accepted here, and the role in any error message is the marker
            // string itself.
            if (m.returns.equals("V") && m.params.size() == 1) { matches.add(m); }
        }
        return only(matches, marker);
    }

    public static String desc(String className) {
        // Converts a dotted class name to a type descriptor, so "a.b.C" becomes "La/b/C;".
        return "L" + className.replace('.', '/') + ";";
    }

    public static boolean inst(Method m) {
        // Bit 8 is the static access flag, and names starting with "<" are constructors and static
        // initializers, so both are excluded.
        return (m.access & 8) == 0 && !m.name.startsWith("<");
    }

    public static void put(Properties p, String name, MethodRef m) {
        p.setProperty(name, key(m));
    }

    public static void put(Properties p, String name, Field field) {
        // Field keys carry owner and name but no type.
        p.setProperty(name, field.owner + "|" + field.name);
    }

    public static String key(MethodRef m) {
        // For example, the isPlaying method of a player class P becomes "P|isPlaying|()Z".
        return m.owner + "|" + m.name + "|" + m.descriptor;
    }

    public static List<Method> local(DexIndex index, String owner) {
        Clazz clazz = index.clazz(owner);
        // A class missing from the index yields an empty list, so searches over it find nothing
        // and the following only() reports 0 candidates.
        return clazz == null ? Collections.emptyList() : clazz.methods;
    }
}
