package unnamed;

import javax.microedition.lcdui.Graphics;

/** A building or fixed NPC structure on the map (entity kind 1); it blocks its tile. */
public class Structure extends Role {

    public String desc;
    /** Text for the structure's dialog (its description). */
    public String description = "";
    public boolean hasFlag, flagged, locked, special, activated;
    public boolean blocking = true;
    public boolean active = true;
    public boolean shown = true;
    public byte status;
    public byte row, col;
    /** 1 for a structure with a raised part (drawn and tested 34 px wider), else 0. */
    public int layer;
    /**
     * Raised structures (layer 1) are drawn and tested 34 px wider than this.
     */
    public int width = 32;
    /** Radar icon sequence (by stage). */
    public int iconIndex;

    public Structure() {
        // Kind 1 is the structure entity kind.
        setUp(1, 32, 48);
        // ticks per one-tile step (Role.enterMove moves it into savedDelay)
        delay = 4;
    }

    /** Puts the structure with this id on tile (x, y). */
    public void setCell(int id, byte x, byte y) {
        roleId = id;
        setTile(x, y);
        // row and col mirror the tile; refresh() copies them from tileY and tileX again every
        // frame.
        row = y;
        col = x;
    }

    /**
     * Loads the structure's sprite from its image and animation ids; raised marks a structure with
     * a raised part (layer 1), which is also kept out of the NPC cell bookkeeping (special).
     */
    public void setSprite(int id, short image, short anim, boolean raised) {
        // The cache key holds id, image and anim, so structures matching in all three share one
        // sprite in group 3.
        sprite = ResourceLoader.loadSprite(3, buildKey("building" + id + "_" + image + "_" + anim), "" + anim, "" + image, "building");
        // The portrait is the same sprite object.
        portrait = sprite;
        layer = raised ? 1 : 0;
        special = raised;
        refresh(true);
    }

    /** Sets up a newly registered blocking structure: shows its stage frame. */
    public void initialize() {
        initialized = true;
        refresh(true);
    }

    /** Build stage 1..3 (0 none); the sprite and radar icon follow it. */
    public void setStage(byte value) {
        stage = value;
        // Stages 0 and 1 both use icon 0; stage 3 uses icon 2.
        iconIndex = value > 0 ? value - 1 : 0;
        refresh(true);
    }

    /** Owner side (non-zero: owned, shows a flag) and whether the owner opened it for use. */
    public void setOwnerState(byte owner, byte ownerState) {
        flagged = owner != 0;
        activated = ownerState != 0;
    }

    public void show() {
        visible = true;
        shown = true;
    }

    /** Title of the structure's dialog. */
    public String getDialogText() {
        // Falls back to label when name is null or empty.
        return name != null && name.length() > 0 ? name : label;
    }

    public int getFrameIndex(int stateIdx, int facingIdx) {
        // -1 passes through as no frame; otherwise the frame follows the stage like the icon, and
        // facing is ignored.
        return stateIdx == -1 ? -1 : (stage > 0 ? stage - 1 : 0);
    }

    /** Per-frame update: sprite, effects and the fields the HUD reads. */
    public void refresh() {
        updateAll();
        row = tileY;
        col = tileX;
        // A null desc shows as an empty description.
        description = desc != null ? desc : "";
    }

    public void draw(Graphics g) {
        // Hits are painted only when drawPlain returns true.
        if (drawPlain(g, visible)) {
            paintHits(g);
        }
    }

    /** Name over the structure unless labels are hidden. */
    public void drawAnimation(Graphics g, int labelMode) {
        // In the hidden label mode no name is drawn.
        if (!visible || labelMode == LoginHelper.hiddenLabelMode) {
            return;
        }
        GameState gs = GameState.getInstance();
        // Locked structures are named in grey 0xC0C0C0, others in white; anchor 33 is
        // HCENTER|BOTTOM, so the name sits centred 8 px above the position.
        TextRenderer.drawOutlined(g, label, posX + offsetX - gs.bitmapX, posY + offsetY - gs.bitmapY - 8,
                locked ? 12632256 : 16777215, 7290894, 33);
    }
}
