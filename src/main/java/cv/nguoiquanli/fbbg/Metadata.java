/*
 * Reads the title, author and cover art of the active video from the app's GraphQL models through
 * the members the resolver's metadata step planned. The player's content bundle converts to a
 * GraphQLMedia model, whose getters return nested models that are read by schema id (the GraphQL
 * field name's String.hashCode()) through getCachedString. Items are kept per video id in a small
 * access-ordered map; a model whose own id differs from the expected one is refused.
 */
package cv.nguoiquanli.fbbg;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Title, author and artwork of the selected video. */
public final class Metadata {
    public final FacebookModule mod;
    public final Method content, contentMedia, extra, story, storyMedia;
    public final Method[] variants, images;
    /** The image getter kind of each entry of images: 0, 2 or 6, after the plan's names. */
    public final int[] imageKinds;
    public final Method title, owner, description, string;
    public final Method storyTitle, storyMessage, storyActors;
    public final int idKey, nameKey, textKey;
    /** Id the reads below belong to and when they last ran; Playback.scan drives both. */
    public String lastId;
    public long lastRead;
    public final Map<String, Item> items =
            Collections.synchronizedMap(new DexIndex.LruCache(16, 0.75f, true, 1));

    public Metadata(FacebookModule mod, Reflect reflect)
            throws ClassNotFoundException, NoSuchMethodException {
        this.mod = mod;
        content = reflect.method("metaContent");
        contentMedia = reflect.method("metaContentMedia");
        extra = Playback.optional(reflect, "metaExtra");
        int count = Integer.parseInt(reflect.plan.getProperty("metaVariants", "0"));
        variants = new Method[count];
        for (int i = 0; i < count; i++) variants[i] = reflect.method("metaVariant" + i);
        title = reflect.method("metaTitle");
        owner = reflect.method("metaOwner");
        description = reflect.method("metaDescription");
        string = reflect.method("metaString");
        idKey = Integer.parseInt(reflect.plan.getProperty("meta.id"));
        nameKey = Integer.parseInt(reflect.plan.getProperty("meta.name"));
        textKey = Integer.parseInt(reflect.plan.getProperty("meta.text"));
        List<Method> getters = new ArrayList<>();
        List<Integer> kinds = new ArrayList<>();
        String[] names = {"metaImage", "metaImageGetter2", "metaImageGetter6"};
        int[] kindOf = {0, 2, 6};
        for (int i = 0; i < names.length; i++) {
            Method getter = Playback.optional(reflect, names[i]);
            if (getter == null) continue;
            getters.add(getter);
            kinds.add(kindOf[i]);
        }
        images = getters.toArray(new Method[0]);
        imageKinds = kinds.stream().mapToInt(Integer::intValue).toArray();
        story = Playback.optional(reflect, "metaStory");
        storyMedia = story == null ? null : reflect.method("metaStoryMedia");
        storyTitle = story == null ? null : reflect.method("storyTitle");
        storyMessage = story == null ? null : reflect.method("storyMessage");
        storyActors = story == null ? null : reflect.method("storyActors");
    }

    /** What is known of one video. */
    public static final class Item {
        public String title, author, artUrl;
        /** Which image getter gave artUrl: 0, 2 or 6. */
        public int artGetter;
        /** Width times height of the art when the image model tells them, else 0. */
        public long artArea;
    }

    public Item get(String id) {
        return id == null ? null : items.get(id);
    }

    /**
     * Fills the item of id from a GraphQLMedia model. Returns false for null media and for media
     * whose own id is another, so a stale model never labels another video.
     */
    public boolean accept(Object media, String id)
            throws IllegalAccessException, InvocationTargetException {
        if (media == null || id == null || !id.equals(text(media, idKey))) return false;
        Item item = items.computeIfAbsent(id, key -> new Item());
        String heading = text(title.invoke(media), textKey);
        if (heading == null) heading = text(description.invoke(media), textKey);
        if (heading != null) item.title = heading;
        String author = text(owner.invoke(media), nameKey);
        if (author != null) item.author = author;
        for (int i = 0; i < images.length; i++) {
            Object image = images[i].invoke(media);
            String url = text(image, "uri".hashCode());
            if (url == null) continue;
            if (item.artUrl == null || artRank(imageKinds[i]) > artRank(item.artGetter)) {
                item.artUrl = url;
                item.artGetter = imageKinds[i];
                item.artArea = number(image, "width".hashCode()) * number(image, "height".hashCode());
            }
            break;
        }
        return true;
    }

    /** Fills what the item of the media's id still lacks from its story. */
    public void captureStory(Object story, Object media)
            throws IllegalAccessException, InvocationTargetException {
        Item item = get(text(media, idKey));
        if (item == null || story == null) return;
        if (item.title == null) {
            String heading = text(storyTitle.invoke(story), textKey);
            item.title = heading != null ? heading : text(storyMessage.invoke(story), textKey);
        }
        if (item.author == null && storyActors.invoke(story) instanceof Iterable<?> actors) {
            for (Object actor : actors) {
                item.author = text(actor, nameKey);
                break;
            }
        }
    }

    /** metaImage ranks above getter 2, getter 2 above getter 6, and an unknown kind lowest. */
    public static int artRank(int kind) {
        return switch (kind) {
            case 0 -> 3;
            case 2 -> 2;
            case 6 -> 1;
            default -> 0;
        };
    }

    private String text(Object model, int key) throws IllegalAccessException, InvocationTargetException {
        return model == null ? null : Reflect.string(string.invoke(model, key));
    }

    private long number(Object model, int key) throws IllegalAccessException, InvocationTargetException {
        String value = text(model, key);
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException notNumber) {
            return 0;
        }
    }
}
