package unnamed;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameHud implements Tickable, Drawable {
    StringTable uiDict = new StringTable("GameUIDict.bin");
    StringTable roleDict = new StringTable("ORoleDict.bin");
    private final String titleText2 = uiDict.lookup(1);
    public final String titleText = uiDict.lookup(10);
    private final String suffixText = uiDict.lookup(16);
    private final String cancelText = uiDict.lookup(17);
    public byte state;
    public byte[] pendingArgs;
    public boolean busy;
    public int lastSetting;
    public int countdown;
    public int countdownRemaining;
    public int countdownInterval;
    public byte mode = 0;
    public byte innerPad;
    AnimatedSprite itemRenderer;
    private byte hudAlpha = 38;
    private byte rowHeight = 33;
    private byte frame;
    public Vector[] entries;

    /**
     * Updates only the first slotted item with this id; items not referenced by itemSlots are
     * ignored. A value of 0 flags the item empty, and maxValue -1 keeps the stored max.
     */
    public void setItemValue(int itemId, int value, int maxValue) {
        for (byte slot = 0; slot < GameState.getInstance().itemSlots.length; ++slot) {
            byte index = GameState.getInstance().itemSlots[slot];
            Packet item = (Packet) GameState.getInstance().items.elementAt(index);
            if (item.id == itemId) {
                if (value == 0) {
                    item.empty = true;
                } else {
                    item.empty = false;
                }

                item.value = value;
                if (maxValue != -1) {
                    item.maxValue = maxValue;
                }

                // The clamp runs after the optional max update, so a newly lowered max also pulls
                // the current value down. A max of -1 means no limit.
                if (item.maxValue != -1 && item.value > item.maxValue) {
                    item.value = item.maxValue;
                }
                break;
            }
        }

    }

    /**
     * Same lookup as setItemValue but for the sub pair; the empty flag is left untouched.
     */
    public void setItemMax(int itemId, int value, int maxValue) {
        for (byte slot = 0; slot < GameState.getInstance().itemSlots.length; ++slot) {
            byte index = GameState.getInstance().itemSlots[slot];
            Packet item = (Packet) GameState.getInstance().items.elementAt(index);
            if (item.id == itemId) {
                item.subValue = value;
                if (maxValue != -1) {
                    item.subMax = maxValue;
                }

                if (item.subMax != -1 && item.subValue > item.subMax) {
                    item.subValue = item.subMax;
                }
                break;
            }
        }

    }

    // Warns while any party member is at or below 20% of their maximum.
    public void updateWarning() {
        Enumeration members = GameState.getInstance().partyMembers.elements();

        while (members.hasMoreElements()) {
            Character member = (Character) members.nextElement();
            // Integer percentage, so hp 20 of 100 gives 20 and warns, while hp 21 of 100 gives 21
            // and does not. maxHp must be non-zero or the division throws.
            if (member.hp * 100 / member.maxHp <= 20) {
                // Returns on the first low member, so effect 0 is removed only when no member is
                // at or below the threshold.
                this.addActiveEffect((short) 0);
                return;
            }
        }

        this.removeActiveEffect((short) 0);
    }

    public void updateAutoAction() {
        // Does nothing unless state is 0. With no controlled actor, pendingArgs must hold at least
        // one element.
        if (this.state == 0) {
            if (GameState.getInstance().controlledActorId < 0) {
                if (!PlayerCharacter.instance.autoMode) {
                    this.setRgb(this.pendingArgs[0], 100, 3);
                } else {
                    this.setRgb(this.pendingArgs[0], 1, 3);
                }
            } else if (GameState.getInstance().sceneType == 1) {
                if (GameState.getInstance().duelScene.started) {
                    if (GameState.getInstance().duelScene.finished && GameState.getInstance().duelScene.playerWon) {
                        this.setRgb(0, 7, 2);
                    } else {
                        this.setRgb(0, 100, 2);
                    }
                } else {
                    this.setRgb(0, 7, 2);
                }
            } else if (GameState.getInstance().sceneType == 4) {
                if (GameState.getInstance().questScene.active) {
                    this.setRgb(0, 14, 2);
                } else {
                    this.setRgb(0, 100, 2);
                }
            } else if (GameState.getInstance().sceneType == 5) {
                // When an event scene is not running, no setRgb call is made and the previous
                // setting stays.
                if (GameState.getInstance().eventScene.running) {
                    if (GameState.getInstance().eventScene.phase == 0) {
                        this.setRgb(0, 4, 2);
                    } else {
                        this.setRgb(0, 14, 2);
                    }
                }
            } else if (!GameState.getInstance().focusedActor.busy) {
                if (GameState.getInstance().sceneType == 3) {
                    this.setRgb(0, 100, 2);
                } else if (GameState.getInstance().focusedActor.campId == PlayerCharacter.instance.campId) {
                    this.setRgb(0, 4, 2);
                } else {
                    this.setRgb(0, 100, 2);
                }
            } else if (PlayerCharacter.instance.pendingTargets > 0 && PlayerCharacter.instance.attacking) {
                this.setRgb(0, 100, 2);
            } else if (GameState.getInstance().focusedActor.status == 5) {
                this.setRgb(0, 100, 2);
            } else {
                this.setRgb(0, 5, 2);
            }

        }
    }

    public void startTimer(int actorId, byte interval, byte remaining, short duration) {
        // Starts only if the actor id is present in the actors table; otherwise every field,
        // including an earlier timer, is left as it was.
        if (GameState.getInstance().actors != null && (MapActor) GameState.getInstance().actors.get(new Integer(actorId)) != null) {
            this.lastSetting = actorId;
            this.busy = false;
            // Seconds become milliseconds, e.g. duration 5 gives 5000. A short duration of at most
            // 32767 gives 32,767,000, which still fits an int.
            this.countdown = duration * 1000;
            this.countdownRemaining = remaining * 1000;
            this.countdownInterval = interval * 1000;
            // Shows whole seconds remaining followed by suffixText, e.g. remaining 3 shows "3"
            // plus the suffix.
            GameContext.getInstance().showMessage(this.countdownRemaining / 1000 + this.suffixText);
        }
    }

    /**
     * Clears the timer even when the actor is gone. lastSetting is read here and reset to -1 only
     * at the end, so the lookups below still see the old id.
     */
    public void stopTimer(boolean notify) {
        this.busy = false;
        this.countdown = 0;
        if (notify) {
            GameContext.getInstance().showMessage(this.cancelText);
        }

        if (GameState.getInstance().actors != null && (MapActor) GameState.getInstance().actors.get(new Integer(this.lastSetting)) != null) {
            MapActor actor = (MapActor) GameState.getInstance().actors.get(new Integer(this.lastSetting));
            actor.busy = false;
            // Retargets only when the stopped actor is the one under player control.
            if (this.lastSetting == GameState.getInstance().controlledActorId) {
                PlayerCharacter.instance.setTarget(GameState.getInstance().focusedActor);
            }
        }

        this.lastSetting = -1;
    }

    public void advanceFrame() {
        ++this.frame;
        if (this.frame > 12) {
            this.frame = 0;
        }

    }

    public void drawBackground(Graphics g, int width, int height) {
        GameState.getInstance().backgroundPainter.draw(g, 0, 0, width, height);
    }

    public void drawNumber(Graphics g, int number, int x, int y) {
        StringBuffer digits = new StringBuffer(Integer.toString(number));

        for (int i = 0; i < digits.length(); ++i) {
            // Subtracting 48, the code of '0', gives the digit 0 to 9. Its cell starts at digit *
            // 5 in a strip of 5x8 glyphs, and glyphs advance 7 px, so "42" draws at x and x + 7.
            int digit = digits.charAt(i) - 48;

            try {
                // A glyph whose draw throws is skipped and the remaining digits still draw.
                ImageDrawer.drawRegion(GameState.getInstance().digitImage, x + i * 7, y, digit * 5, 0, 5, 8, 0, 20);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Zero counts as positive. The sign cell, at offset 60 when positive and 55 when negative,
     * goes at x, so digit i moves to x + (i + 1) * 7.
     */
    public void drawSignedNumber(Graphics g, int number, int x, int y) {
        boolean positive = true;
        if (number < 0) {
            number *= -1;
            positive = false;
        }

        StringBuffer digits = new StringBuffer(Integer.toString(number));

        int i;
        if (positive) {
            if (GameState.getInstance().signedDigitImage != null) {
                i = 60;
                ImageDrawer.drawRegion(GameState.getInstance().signedDigitImage, x, y, i, 0, 5, 8, 0, 20);
            }
        } else if (GameState.getInstance().signedDigitImage != null) {
            i = 55;
            ImageDrawer.drawRegion(GameState.getInstance().signedDigitImage, x, y, i, 0, 5, 8, 0, 20);
        }

        for (i = 0; i < digits.length(); ++i) {
            int digit = digits.charAt(i) - 48;

            try {
                if (positive) {
                    if (GameState.getInstance().signedDigitImage != null) {
                        ImageDrawer.drawRegion(GameState.getInstance().signedDigitImage, x + (i + 1) * 7, y, digit * 5, 0, 5, 8, 0, 20);
                    }
                } else if (GameState.getInstance().signedDigitImage != null) {
                    ImageDrawer.drawRegion(GameState.getInstance().signedDigitImage, x + (i + 1) * 7, y, digit * 5, 0, 5, 8, 0, 20);
                }
            } catch (Exception e) {
            }
        }

    }

    public void drawPlainNumber(Graphics g, int number, int x, int y) {
        StringBuffer digits = new StringBuffer(Integer.toString(number));

        for (int i = 0; i < digits.length(); ++i) {
            int digit = digits.charAt(i) - 48;
            // Unlike drawNumber there is no catch here, so any exception from the draw propagates
            // to the caller.
            ImageDrawer.drawRegion(GameState.getInstance().plainDigitImage, x + i * 7, y, digit * 5, 0, 5, 8, 0, 20);
        }

    }

    public void drawImageCentered(Graphics g, Image image, short x, short y, byte anchor) {
        if (image == null) {
            return;
        }

        // Centers the image on a text line, e.g. lineHeight 16 and image height 10 give y + 3. A
        // null image draws nothing.
        ImageDrawer.drawImage(image, x, (short) (y + (Fonts.lineHeight - image.getHeight()) / 2), anchor);
    }

    public void drawPanel(Graphics g, int number, int x, int y, int width, int height, boolean withBackground) {
        int unused = 0;
        byte backgroundWidth = 19;
        short left;
        if (withBackground) {
            // The 19 px reserved for the background come out of the given width, so the panel
            // keeps its overall extent.
            left = (short) (x + backgroundWidth);
            width -= backgroundWidth;
        } else {
            left = (short) x;
        }

        g.setColor(11440201);
        g.fillRect(left, y, width, height);
        g.setColor(8740692);
        g.drawLine(left, y, left + width - 1, y);
        g.drawLine(left, y, left, y + height - 1);
        g.setColor(6298376);
        g.drawLine(left + 1, y + 1, left + 1 + width - 2, y + 1);
        g.drawLine(left + 1, y + 2, left + 1, y + height - 2);
        g.setColor(11967068);
        g.drawLine(left + width - 2, y + 1, left + width - 2, y + 1 + height - 2);
        g.drawLine(left + 1, y + height - 2, left + 1 + width - 2, y + height - 2);
        g.setColor(16777164);
        g.drawLine(left, y + height - 1, left + width - 1, y + height - 1);
        g.drawLine(left + width - 1, y, left + width - 1, y + height - 1);
        if (number >= 0) {
            this.drawNumber(g, number, (short) (left + 4), y + 4);
        }

        if (withBackground) {
            this.drawBackground(g, left - backgroundWidth, y + 7);
        }

    }

    public void drawItemRow(Graphics g, Packet item, short x, short y, byte anchor) {
        int unusedA = 0;
        int unusedB = 0;
        int color;
        if (item.unlocked) {
            color = item.equipped ? 1268117 : 13898001;
        } else {
            color = Fonts.textColors[0];
        }

        if (GameContext.getInstance().listMenu != null) {
            // The scroll offset applies only while scrolling and is 0 otherwise. Grade labels are
            // shifted left by it.
            GameController.getInstance().scrollOffset = GameContext.getInstance().scrolling ? (int) TextScroller.offset : 0;
            short gradeX;
            String description;
            description = GameController.getInstance().describe(item);
            // Right-aligns the grade label using the description's width plus an 18 + 3 px margin.
            gradeX = (short) (Fonts.screenWidth - Fonts.font.stringWidth(description) - 18 - 3);
            // In list mode the grade color replaces the equipped color. Locked items always use
            // textColors[0].
            if (item.grade == 3) {
                color = item.unlocked ? 12912648 : Fonts.textColors[0];
            } else if (item.grade == 2) {
                color = item.unlocked ? 15621517 : Fonts.textColors[0];
            } else {
                color = item.unlocked ? 0 : Fonts.textColors[0];
            }

            g.setColor(color);
            g.drawString(item.name, x, y, 20);
            if (item.grade == 1) {
                g.drawString(this.uiDict.lookup(32), gradeX - GameController.getInstance().scrollOffset, y, 20);
            } else if (item.grade == 2) {
                g.drawString(this.uiDict.lookup(33), gradeX - GameController.getInstance().scrollOffset, y, 20);
            } else if (item.grade == 3) {
                g.drawString(this.uiDict.lookup(34), gradeX - GameController.getInstance().scrollOffset, y, 20);
            }
        } else {
            // With rowHeight 33 this passes y + 16 + 4 = y + 20, and drawLabel lifts it by 16, so
            // the text lands at y + 4.
            this.drawLabel(g, item.name, (short) (x + this.hudAlpha), (short) (y + this.rowHeight / 2 + 4), item.value, item.maxValue, item.empty);
            this.itemRenderer.draw(g, 0, 0, 0, y);
            this.drawLeftIcon(g, item.value, item.maxValue, 0, y);
            this.drawRightIcon(g, item.subValue, item.subMax, 0, y);
            // Icon top at y + 16 - 4 = y + 12 for a 33 px row.
            int iconY = y + (this.rowHeight >> 1) - 4;
            GameState.getInstance().iconSheet.draw(g, item.iconIndex, 0, 19, iconY);
            if (item.unlocked) {
                // Allows 4 px per rank digit, so rank 5 gives x + 14, and the extra 4 below puts
                // it at x + 18.
                int rankX = x + 18 - Integer.toString(item.rank).length() * 4;
                this.drawRank(g, item.rank, rankX + 4, y + this.rowHeight - 9);
            }
        }

    }

    private void drawLabel(Graphics g, String text, short x, short y, int value, int maxValue, boolean empty) {
        int color = 16777215;
        if (empty) {
            color = 16711680;
        }

        TextRenderer.drawOutlined(g, text, x, y - 16, color, 0, 20);
    }

    public void drawRank(Graphics g, byte rank, int x, int y) {
        int frameIndex = 0;
        if (rank == 3) {
            frameIndex = 0;
        } else if (rank == 2) {
            frameIndex = 1;
        } else {
            frameIndex = 2;
        }

    }

    public void drawLines(Graphics g, String[] lines, int x, int y, byte anchor) {
        if (lines != null) {
            g.setColor(0);

            for (byte i = 0; i < lines.length; ++i) {
                g.drawString(lines[i], x, y + i * Fonts.lineHeight, anchor);
            }

        }
    }

    public void drawTitleBar(Graphics g, String title, String subtitle, int subtitleColor, String suffix) {
        short contentHeight = (short) (Fonts.screenHeight - (Fonts.lineHeight * 2 + Fonts.titleHeight + 31));
        ScreenPainter.getInstance().fill(13866046);
        if (title != null && !title.equals("")) {
            TextRenderer.drawOutlined(g, title, Fonts.screenWidth / 2, 7, Fonts.titleColors[1], Fonts.titleColors[0], 17);
        }

        g.setColor(subtitleColor);
        g.drawString(subtitle, Fonts.screenWidth / 2, Fonts.lineHeight + Fonts.titleHeight + 8, 17);
        if (suffix != null && !suffix.equals("")) {
            // Puts the suffix just right of the centered subtitle: half of screen width plus
            // subtitle width plus gap, e.g. (176 + 60 + 4) / 2 = 120.
            short suffixX = (short) ((Fonts.screenWidth + Fonts.font.stringWidth(subtitle) + Fonts.textGap) / 2);
            g.setColor(0);
            g.drawString(suffix, suffixX, Fonts.lineHeight + Fonts.titleHeight + 8, 20);
        }

    }

    public void loadItems(Hashtable characters, int characterId) {
        // Entries are cleared and the detail flag set before the rebuild, so no stale lines are
        // kept.
        this.entries = null;
        GameState.getInstance().detailDirty = true;
        // The controller may not exist yet, in which case only the local lines are rebuilt.
        if (GameController.getInstance() != null) {
            GameController.getInstance().loadDetails(characters, characterId);
        }

        this.buildDetailLines((Character) characters.get(new Integer(characterId)));
    }

    public void loadTask(Character character) {
        this.entries = null;
        GameState.getInstance().detailDirty = true;
        this.buildDetailLines(character);
    }

    private void appendEntries(Vector entry) {
        this.entries = this.appendVector(this.entries, entry);
    }

    /**
     * Never mutates the given array. It returns a copy one element longer, or a one-element array
     * for null, so each append costs a full copy.
     */
    public Vector[] appendVector(Vector[] vectors, Vector vector) {
        if (vectors == null) {
            Vector[] result = new Vector[]{vector};
            return result;
        } else {
            Vector[] result = new Vector[vectors.length + 1];
            System.arraycopy(vectors, 0, result, 0, vectors.length);
            result[vectors.length] = vector;
            return result;
        }
    }
}
