package unnamed;

import javax.microedition.lcdui.Graphics;

/** A monster or pet on the map (entity kind 3). */
public class Creature extends Role {

    /** Ticks an action animation (action type 3) lasts. */
    private static final byte ACTION_TICKS = 8;

    public boolean passive, elite, boss;
    /** True while walking (the HUD target frame shows it). */
    public boolean moving;
    /** Set while a map effect targets this creature. */
    public boolean targeted;
    public byte kindCode, status, subStatus, mood, happiness;
    public byte row;

    /** Action animation being played (-1 none) and its remaining ticks. */
    private byte action = -1;
    private int actionTicks;

    public Creature() {
        setUp(3, 32, 40);
        // ticks per one-tile step (Role.enterMove moves it into savedDelay)
        delay = 4;
        initialized = true;
        // one tile under its feet: the footprint the range and path checks of an attack read
        height = 1;
    }

    /** Loads the creature's sprite (monster folder) from its image and animation ids. */
    public void setSprite(int id, short image, short anim) {
        sprite = ResourceLoader.loadSprite(3, buildKey("orge" + image + "_" + anim), "" + anim, "" + image, "orge");
        portrait = sprite;
        refresh(true);
    }

    /** Icon over the head: layer 1 head icon, 2 effect icon, 3 status icon (cleared while status and mood are 0). */
    public void setAnimation(byte layer, byte seq) {
        // Layers 1 and 2 are always set. Layer 3 is cleared while both status and mood are 0.
        setIcon(layer, seq, "", layer != 3 || status != 0 || mood != 0);
    }

    /** Action 3 plays body action arg once, then the creature stands again. */
    protected void onAction(byte arg) {
        action = arg;
        // onAttackEnd counts these ticks down, one per call.
        actionTicks = ACTION_TICKS;
        setState((byte) 3);
        // Stays false until the countdown ends and the creature stands again.
        actionReady = false;
        refresh(true);
    }

    protected void onAttackEnd() {
        // With 8 ticks, the 8th call reaches 0, and the creature stands facing its last direction.
        if (--actionTicks <= 0) {
            action = -1;
            actionReady = true;
            enterStand(facing);
        }
    }

    protected void onDie(byte dir) {
        // a dead creature is no longer a foe: the auto-attack (PlayerCharacter) stops at it
        alive = false;
        lieDown(dir);
    }

    protected void onFinish() {
        // elapsed stops at 100.
        if (elapsed < 100) {
            elapsed++;
        }
    }

    public int getFrameIndex(int stateIdx, int facingIdx) {
        if (stateIdx == -1) {
            return -1;
        }
        // State 3 uses the current action; states 5, 4, 2 and 1 map to rows 4, 3, 2 and 1; any
        // other state uses row 0.
        int act = stateIdx == 3 ? action : stateIdx == 5 ? 4 : stateIdx == 4 ? 3 : stateIdx == 2 ? 2 : stateIdx == 1 ? 1 : 0;
        // Four facings per row. State 2 facing 3 gives 2*4+3 = 11. A facing outside 0..3 uses 1,
        // and action -1 uses row 0.
        return (act < 0 ? 0 : act) * 4 + (facingIdx < 0 || facingIdx > 3 ? 1 : facingIdx);
    }

    /** Per-frame update: sprite, buffs, numbers and the fields the HUD reads. */
    public void refresh() {
        updateAll();
        moving = state == 1;
        row = tileY;
    }

    public void draw(Graphics g) {
        paint(g);
        paintHits(g);
        paintHeals(g);
        paintManaGains(g);
    }

    /** Name or hp bar over the creature, by display mode (4 = hp bar). */
    public void drawAnimation(Graphics g, int labelMode) {
        if (state == -1) {
            return;
        }
        GameState gs = GameState.getInstance();
        // Map position minus the camera origin gives screen coordinates. The label sits 8 px above
        // the creature.
        int x = posX + offsetX - gs.bitmapX;
        int y = posY + offsetY - gs.bitmapY - 8;
        if (labelMode == 4) {
            GameHud.getInstance().drawSmallBar(g, x, y, hitPoints, maxHitPoints, 516456, 429586);
        } else if (labelMode != LoginHelper.hiddenLabelMode) {
            TextRenderer.drawOutlined(g, label, x, y, boss ? 16711680 : elite ? 16763904 : 15326509, 7290894, 33);
        }
    }

    /** Drops the creature's queue, effects and sprites; the id stays readable. */
    public void dispose() {
        clearActions();
        clearAll();
        // The id is left untouched.
        headIcon = statusIcon = effectIcon = null;
    }
}
