package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Floating text over the map: a hit/heal number rising from a role, or a one-line notice beside the player. */
public class HitEffect {

    private static final int NUMBER_MS = 900;
    private static final int NOTICE_MS = 2500;

    /** Horizontal offset the caller subtracts from its x (numbers drift sideways by the hit direction). */
    public int baseX;
    /** Horizontal scroll of a notice wider than its box; the caller subtracts it from its x. */
    public int shiftX;

    private byte style;
    private byte direction;
    private byte kind;
    private String text;
    private int x, y;
    private int risePx;
    private long start;
    private int lifeMs;

    /**
     * A number: style is the role kind for hits (1..5), 11 for a small (heal) and 21 for a large
     * (mana) number; direction is the facing of the hit role (1 up, 2 down, 3 left, 4 right, other
     * values rise straight up); kind 0 is a gain (+value), 1 damage, 2 critical damage (-value),
     * 3 a dodge (the bare value); x/y are pixel offsets from the role's anchor.
     */
    public HitEffect(byte style, byte direction, byte kind, int value, int x, int y) {
        this.style = style;
        this.direction = direction;
        this.kind = kind;
        // Kinds 1 and 2 both get "-". Only kind 3 shows the value with no sign.
        this.text = (kind == 0 ? "+" : kind == 3 ? "" : "-") + value;
        this.x = x;
        this.y = y;
        this.lifeMs = NUMBER_MS;
        this.start = System.currentTimeMillis();
    }

    /** A notice line with the given style and direction code, shown at x/y relative to the caller's anchor. */
    public HitEffect(byte style, byte direction, String text, int x, int y) {
        this.style = style;
        this.direction = direction;
        this.kind = -1;
        this.text = text == null ? "" : text;
        this.x = x;
        this.y = y;
        this.lifeMs = NOTICE_MS;
        this.start = System.currentTimeMillis();
    }

    public boolean isAlive() {
        return System.currentTimeMillis() - start < lifeMs;
    }

    /** Advances the motion; false once the effect has run out. */
    public boolean tick() {
        int age = (int) (System.currentTimeMillis() - start);
        if (age >= lifeMs) {
            return false;
        }
        // The rise grows from 0 to 24 px over the life, for example 12 px at 450 of 900 ms. The
        // drift grows from 0 to 12 px.
        risePx = age * 24 / lifeMs;
        int drift = age * 12 / lifeMs;
        // The caller subtracts baseX, so a hit facing left drifts left and one facing right drifts
        // right.
        if (direction == 3) {
            baseX = drift;
        } else if (direction == 4) {
            baseX = -drift;
        } else {
            baseX = 0;
        }
        // a notice wider than 120 px scrolls left through its box during the second half of its life
        Font font = Font.getDefaultFont();
        int over = font.stringWidth(text) - 120;
        // This applies to numbers too. A 180 px text in a 2500 ms life is over by 60 and has moved
        // 60 * 625 / 1250 = 30 px at 1875 ms.
        shiftX = over > 0 && age > lifeMs / 2 ? over * (age - lifeMs / 2) / (lifeMs / 2) : 0;
        return true;
    }

    /** Draws at (ox + own x, oy + own y - rise); anchor 0 means centred above the point. */
    public void draw(Graphics g, int ox, int oy, int anchor) {
        // Drawing is what advances the motion. Once the life has run out, nothing is drawn.
        if (!tick()) {
            return;
        }
        if (anchor == 0) {
            anchor = Graphics.HCENTER | Graphics.BOTTOM;
        }
        int px = ox + x;
        int py = oy + y - risePx;
        // Mana numbers (style 20 and up) and critical hits are drawn bold and large.
        Font font = style >= 20 || kind == 2 ? Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE) : Font.getDefaultFont();
        g.setFont(font);
        g.setColor(0);
        // A black copy drawn 1 px down and right first gives the text a shadow.
        g.drawString(text, px + 1, py + 1, anchor);
        g.setColor(colorOf());
        g.drawString(text, px, py, anchor);
    }

    private int colorOf() {
        // Style is tested before kind, so heal and mana numbers keep their colour whatever their
        // kind.
        if (style >= 20) {
            return 0x3C9CFF;
        }
        if (style >= 10) {
            return 0x30E040;
        }
        if (kind < 0) {
            return 0xFFF0A0;
        }
        if (kind == 3) {
            return 0xC0C0C0;
        }
        return kind == 2 ? 0xFFE000 : 0xFF3030;
    }
}
