package unnamed;

import javax.microedition.lcdui.Graphics;

/** An interactive object or NPC placed on a map tile (entity kind 4). */
public class Effect extends Role {

    /** 1: object that blocks its tile and is talked to; 2: service object. */
    public int kind;
    public int kindCode;
    /** Dialog type: 1 talk, otherwise service. */
    public int category;
    /** Creature this object is bound to (0 none); a bound object does not reserve its tile. */
    public int ownerId;
    public int targetId;
    public int row, col;
    public int width = 24;
    public boolean blocking, selectable, activated;
    public boolean active = true;
    public boolean shown = true;

    public Effect() {
        // Entity kind 4, as in the class comment; the object counts as initialized once built.
        setUp(4, 24, 32);
        initialized = true;
    }

    /** Places object id of the given kind on tile (x, y) and loads its sprite. */
    public void init(int id, byte x, byte y, byte kind) {
        roleId = id;
        this.kind = kind;
        // category starts as the kind.
        category = kind;
        // Only kind 1 blocks its tile.
        blocking = kind == 1;
        selectable = true;
        setTile(x, y);
        // row is the tile's y and col its x.
        row = y;
        col = x;
        // Sprite and key are named after the kind, so all objects of one kind share one; the
        // portrait is that same sprite.
        sprite = ResourceLoader.loadSprite(3, buildKey("object" + kind), "object" + kind, "object" + kind, "prop");
        portrait = sprite;
        refresh(true);
    }

    /** Looping or one-pass animation; the target read with the object becomes its owner. */
    public void setLoop(boolean loop) {
        // targetId must be read before this call; it becomes the owner here.
        ownerId = targetId;
        if (sprite != null) {
            // -1 loops without end, 1 plays once.
            sprite.setLoops(loop ? -1 : 1);
        }
    }

    /** Switched off objects are neither updated nor drawn. */
    public void setActive(boolean on) {
        active = on;
        shown = on;
        selectable = on;
    }

    /** Per-frame update: sprite and the tile fields the HUD reads. */
    public void refresh() {
        updateAll();
        // Copied after updateAll() so the HUD sees this frame's tile.
        row = tileY;
        col = tileX;
    }

    public void draw(Graphics g) {
        drawPlain(g, shown);
    }
}
