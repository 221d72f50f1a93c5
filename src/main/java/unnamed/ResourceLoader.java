package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Loads images ("/folder/name.png") and sprites ("/folder/name.anu" over "/folder/name.png"),
 * from the server-pushed FileCache first, then the jar; an absent image gives a blank placeholder.
 * Loaded data is kept in ResourcePool cache groups (0 UI, 1 login screens, 3..7 world).
 */
public class ResourceLoader {
    private static ResourceLoader instance;
    /** size -> blank placeholder image. */
    private static final Hashtable placeholders = new Hashtable();

    /** Sprite sheet parameter blocks from scene packets (recordSheet / recordOverlay). */
    private final Vector sheets = new Vector();
    private final Vector overlays = new Vector();

    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    /** Reads the FileCache index once, so later loads find pushed files quickly. */
    public static void initialize() {
        FileCache.open();
    }

    /** Cache key of one sprite instance: a resource name and a variant. */
    public static String buildKey(String name, String variant) {
        // buildKey("hero", "2") gives "hero#2".
        return name + "#" + variant;
    }

    /** Cache key of a creature part: the creature id and its image id. */
    public static String partKey(String id, String image) {
        return buildKey(id, image);
    }

    /** "/folder/name.png"; a placeholder when absent (not cached: callers keep their own). */
    public static Image loadImage(String name, String folder) {
        // Nothing here is kept in ResourcePool, so each call reads the file again.
        Image image = readImage(FileCache.imagePath(name, folder));
        if (image == null) {
            int size = placeholderSize(folder);
            image = placeholder(size, size);
        }
        return image;
    }

    /** An image by full path, kept in the cache group; a 16x16 placeholder when absent. */
    public static Image loadImage(int group, String path) {
        Image image = (Image) ResourcePool.getInstance().get(group, path);
        if (image == null) {
            image = readImage(path);
            if (image == null) {
                image = placeholder(16, 16);
            }
            // The placeholder is cached too, so a missing file is not looked for again until the
            // group is released.
            ResourcePool.getInstance().put(group, path, image);
        }
        return image;
    }

    /** The sprite kept under key in the group, made from "/folder/ani.anu" and "/folder/img.png". */
    public static AnimatedSprite loadSprite(int group, String key, String ani, String img, String folder) {
        AnimatedSprite sprite = (AnimatedSprite) ResourcePool.getInstance().get(group, key);
        if (sprite == null) {
            sprite = new AnimatedSprite();
            // The image and the animation are also cached under their own paths, so sprites with
            // different keys share them.
            sprite.share(loadData(group, path(folder, ani, ".anu"), path(folder, img, ".png"), folder));
            ResourcePool.getInstance().put(group, key, sprite);
        }
        return sprite;
    }

    /** A sprite over a given image, with the animation "/folder/ani.anu". */
    public static AnimatedSprite loadSprite(int group, Image image, String ani, String img, String folder) {
        // The key is built from the ani and img names, not from the Image object that was passed
        // in.
        String key = buildKey(ani, img);
        AnimatedSprite sprite = (AnimatedSprite) ResourcePool.getInstance().get(group, key);
        if (sprite == null) {
            sprite = new AnimatedSprite();
            // The given image itself is not cached; only the animation and the sprite are.
            sprite.share(Animation.over(image, readAnimation(group, path(folder, ani, ".anu"))));
            ResourcePool.getInstance().put(group, key, sprite);
        }
        return sprite;
    }

    /** An animation kept under key in the group, playing nothing until play(action). */
    public static Animation loadAnimation(int group, String key, String ani, String img, String folder) {
        Animation animation = (Animation) ResourcePool.getInstance().get(group, key);
        if (animation == null) {
            animation = new Animation();
            animation.share(loadData(group, path(folder, ani, ".anu"), path(folder, img, ".png"), folder));
            ResourcePool.getInstance().put(group, key, animation);
        }
        return animation;
    }

    /** Image and .anu data by path; one frame over a placeholder when they are absent. */
    static Animation loadData(int group, String aniPath, String imgPath, String folder) {
        Image image = (Image) ResourcePool.getInstance().get(group, imgPath);
        if (image == null) {
            image = readImage(imgPath);
            if (image == null) {
                int size = placeholderSize(folder);
                image = placeholder(size, size);
            }
            // A placeholder is cached under imgPath just like a real image.
            ResourcePool.getInstance().put(group, imgPath, image);
        }
        return Animation.over(image, readAnimation(group, aniPath));
    }

    /** Parsed .anu data at path (kept in the group), or null when absent or unreadable. */
    static Animation readAnimation(int group, String aniPath) {
        Animation data = (Animation) ResourcePool.getInstance().get(group, aniPath);
        if (data == null) {
            InputStream in = open(aniPath);
            if (in != null) {
                try {
                    data = Animation.read(new DataInputStream(in));
                    // Only parsed data is cached, so an unreadable file is read again on the next
                    // call.
                    ResourcePool.getInstance().put(group, aniPath, data);
                } catch (Exception ex) {
                    Logger.getInstance().log("bad animation " + aniPath);
                } finally {
                    // The stream is closed whether parsing succeeds or fails.
                    close(in);
                }
            }
        }
        return data;
    }

    /** A blank image of the size (shared per size). */
    static Image placeholder(int width, int height) {
        String key = width + "x" + height;
        Image image = (Image) placeholders.get(key);
        if (image == null) {
            // The blank image is mutable and starts white, as MIDP creates it.
            image = Image.createImage(width, height);
            placeholders.put(key, image);
        }
        return image;
    }

    /** Icons and tiles are 16 px; other art gets 24 px placeholders. */
    private static int placeholderSize(String folder) {
        if ("tile".equals(folder) || "prop".equals(folder) || "states".equals(folder)
                || "skill".equals(folder) || "building".equals(folder)) {
            return 16;
        }
        return 24;
    }

    private static String path(String folder, String name, String ext) {
        return "/" + folder + "/" + name + ext;
    }

    private static Image readImage(String path) {
        Image image = null;
        InputStream in = open(path);
        if (in != null) {
            try {
                image = Image.createImage(in);
            } catch (Exception ex) {
                Logger.getInstance().log("bad image " + path);
            } finally {
                close(in);
            }
        }
        return image;
    }

    /** A pushed file from FileCache, else the jar resource; null when neither has it. */
    private static InputStream open(String path) {
        // A pushed file takes precedence over the jar's copy at the same path.
        byte[] data = FileCache.read(path);
        if (data != null) {
            return new ByteArrayInputStream(data);
        }
        // getResourceAsStream gives null when the jar has no such file.
        return ResourceLoader.class.getResourceAsStream(path);
    }

    private static void close(InputStream in) {
        try {
            // Only called with a stream that open returned as non-null.
            in.close();
        } catch (Exception ex) {
            // nothing to do
        }
    }

    /** Records a structure sprite sheet block: image, animation, 0, kind, size, flag. */
    public void recordSheet(short[] params) {
        // The array is stored as given, so later changes to it show up here.
        sheets.addElement(params);
    }

    /** Records a creature sprite sheet block, laid out like recordSheet. */
    public void recordOverlay(short[] params) {
        overlays.addElement(params);
    }

    /** Leaves the world: drops the world cache groups 3..7 and the sheet blocks. */
    public void release() {
        // Groups 0 and 1 (UI and login) stay loaded.
        for (int group = 3; group <= 7; group++) {
            ResourcePool.getInstance().release(group);
        }
        // The sheet blocks belong to the world and are cleared along with it.
        sheets.removeAllElements();
        overlays.removeAllElements();
    }
}
