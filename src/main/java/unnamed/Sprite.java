package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An equipment part resource: its image ("/equip/12.png") or its animation data
 * ("/equip/12.anu"), both cached by path in the loader's cache groups.
 */
public class Sprite {
    public Image image;
    public Animation animation;

    /** The part image at path; a blank placeholder when the file is absent. */
    public static Sprite loadImage(int group, String path) {
        Sprite part = new Sprite();
        // A missing file still yields a Sprite, holding the blank placeholder image.
        part.image = ResourceLoader.loadImage(group, path);
        return part;
    }

    /** The part animation data at path; one frame over a placeholder when the file is absent. */
    public static Sprite loadAnimation(int group, String path) {
        Sprite part = new Sprite();
        part.animation = ResourceLoader.readAnimation(group, path);
        // A missing file gives null here; the 16x16 placeholder frame means callers never get a
        // null animation.
        if (part.animation == null) {
            part.animation = Animation.over(ResourceLoader.placeholder(16, 16), null);
        }
        return part;
    }
}
