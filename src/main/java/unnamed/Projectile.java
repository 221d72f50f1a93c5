package unnamed;

import javax.microedition.lcdui.Graphics;

/** A drop, trap or decoration lying on a map tile (entity kind 5). */
public class Projectile extends Role {

    /** Owner's name and note (null when it has no owner); shown as the pick-up dialog's texts. */
    public String ownerName, ownerText;
    public String category = "", description = "";
    /** 0 when read with an owner, 1 without. */
    public int kindFlag;
    public int status;
    public int layer;
    public int row, col;
    public int width = 16;
    public boolean friendly, pickable = true;
    public boolean active = true;
    public boolean shown = true;

    /** When the object runs out (System time in ms), 0 for never. */
    private long expiresAt;

    public Projectile() {
        setUp(5, 16, 16);
        initialized = true;
    }

    /** Puts the object on tile (x, y); one without an owner, or owned by the player, is friendly. */
    public void setTiles(byte x, byte y) {
        setTile(x, y);
        row = y;
        col = x;
        // friendly is worked out only here, so changing the owner later does not update it.
        friendly = ownerName == null || (PlayerCharacter.instance != null && ownerName.equals(PlayerCharacter.instance.label));
        // Image 0 is loaded as a fallback only when no sprite was set before the object is placed.
        if (sprite == null) {
            setImage((short) 0);
        }
    }

    /** Seconds the object stays; 0 or less keeps it. */
    public void setDuration(short seconds) {
        // The sum uses long arithmetic; 30 seconds expire 30000 ms from now.
        expiresAt = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0;
    }

    /** Status 0 objects can be picked up; others (decorations) cannot. */
    public void setStatus(short value) {
        status = value;
        // refresh recomputes pickable from status every frame, so setting pickable directly does
        // not last.
        pickable = value == 0;
    }

    /** The tile a new drop (0x2D17) lies on. */
    public void setDropTile(byte x, byte y) {
        setTiles(x, y);
    }

    public void setImage(short imageId) {
        sprite = ResourceLoader.loadSprite(3, buildKey("prop" + imageId), "" + imageId, "" + imageId, "prop");
        portrait = sprite;
        refresh(true);
    }

    public void setActive(boolean on) {
        active = on;
        shown = on;
        visible = on;
    }

    /** Frees the object's sprites and effects once it has left the map. */
    public void release() {
        setActive(false);
        clearActions();
        clearAll();
        portrait = null;
    }

    /** Per-frame update: runs out the duration, sprite, and the fields the HUD and selection read. */
    public void refresh() {
        // On expiry the object is hidden once, and expiresAt is cleared so this does not run
        // again.
        if (expiresAt != 0 && System.currentTimeMillis() >= expiresAt) {
            expiresAt = 0;
            setActive(false);
        }
        updateAll();
        // row and col follow the current tile, which may have changed since setTiles.
        row = tileY;
        col = tileX;
        pickable = status == 0;
        category = ownerName != null ? ownerName : "";
        description = ownerText != null ? ownerText : "";
    }

    public void draw(Graphics g) {
        drawPlain(g, shown);
    }
}
