package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The game's full-screen canvas and input context: the frame loop (layers, then the front end or
 * the game screen), key and touch state, the open layers, busy/pause and one-line messages.
 */
public class GameContext extends GameCanvas implements Runnable {
    // Key bits. Digit d is 1 << d (1 = key 0 ... 512 = key 9).
    public static final int KEY_STAR = 1024;
    public static final int KEY_POUND = 2048;
    public static final int KEY_UP = 4096;
    public static final int KEY_DOWN = 8192;
    public static final int KEY_LEFT = 16384;
    public static final int KEY_RIGHT = 32768;
    public static final int KEY_FIRE = 65536;
    public static final int KEY_SOFT_RIGHT = 131072;
    public static final int KEY_SOFT_LEFT = 262144;
    public static final int KEY_CLEAR = 524288;

    private static final int FRAME_MS = 50;
    private static final int REPEAT_DELAY_MS = 400;
    private static final int REPEAT_MS = 120;
    private static final int LONG_PRESS_MS = 800;
    private static final int TAP_SLOP = 8;
    /** Soft-key buttons of the front end: 55 x 24 at the bottom corners. */
    private static final int SOFT_W = 55;
    private static final int SOFT_H = 24;
    private static final int MESSAGE_MS = 2500;
    private static final int NOTICE_MS = 4000;
    /** The map is drawn in 16-pixel tiles. */
    private static final int TILE_SHIFT = 4;

    private static GameContext instance;
    /** The Graphics every frame is drawn with. */
    public static Graphics graphics;
    /** The Graphics the lock hatch over locked quick-bar icons is drawn with (ImageDrawer.drawPattern). */
    public static Graphics hatchGraphics;

    // The open layers (set by ScreenManager; null when closed).
    public Object screen;
    public Object activeDialog;
    public Object currentDialog;
    public Object overlay;
    public Object activePanel;
    public Object currentLoading;
    public Object chatWindow;
    public Object pendingTarget;

    // Key codes that stand for the keys when touch input is turned into key releases.
    public int keyFire = -5;
    public int keyUp = -1;
    public int keyDown = -2;
    public int keyLeft = -3;
    public int keyRight = -4;
    public int keySoftLeft = -6;
    public int keyExtra = -6;
    public int keyMenu = -7;
    /** Walking keys in step order: up, left, right, down. */
    public int[] keyCodes = {KEY_UP, KEY_LEFT, KEY_RIGHT, KEY_DOWN};
    /** Quick-bar slot of each position (keys 1..9). */
    public int[] skillSlots = slots();
    public int[] shortcutIds = slots();
    public int[] keySlots = slots();

    /** Milliseconds since the previous frame. */
    public int deltaMs;
    /** A request is in flight: the front end takes no keys until an answer clears it. */
    public boolean busy;
    public boolean touchEnabled;
    public boolean touchMode;
    public boolean animationEnabled;
    public boolean showSideButtons;
    /** A finger is being dragged. */
    public boolean scrolling;
    /** A touch event arrived this frame (the front end clears it once it has used it). */
    public boolean inputActive;
    // Scroll handles of the open text box.
    public boolean showHandles;
    public short cursorX;
    public short cursorY;
    public int viewHeight;
    public int scrollX;
    public int scrollY;
    public int inputState;
    /** Keys gone down this frame and keys held, as bits. */
    public int pressedKey;
    public int heldKey;
    /** The last tap, and the last finger position. */
    public int touchX;
    public int touchY;
    public int mouseX;
    public int mouseY;

    private Thread loop;
    private volatile boolean running;
    private boolean paused;
    private boolean loading;
    private boolean confirmReady = true;
    private boolean inWorld;
    private int frameCount;
    private String lastError;

    // Key events since the last frame (event thread), then this frame's view of them.
    private int held;
    private int downs;
    private int ups;
    private int lastDown;
    private int swallowed;
    private long repeatAt;
    private int pressed;
    private int released;
    private int repeated;
    private int taken;
    private byte digit = -1;
    private boolean consumed;

    // Pointer events since the last frame, then this frame's view of them.
    private boolean pointerDown;
    private boolean pointerMoved;
    private boolean pointerEvent;
    private boolean longFired;
    private boolean tapLatch;
    private boolean dragLatch;
    private int pointerX;
    private int pointerY;
    private int startX;
    private int startY;
    private long pointerTime;
    private boolean tap;
    private boolean drag;
    private boolean longPress;

    private String message;
    private int messageColor;
    private long messageUntil;
    private boolean messageCentered;

    /** Roles whose look the context keeps, by role id. */
    private final Hashtable roles = new Hashtable();
    /** The roles of the last role list, in the order their details follow. */
    private MapActor[] listedRoles;

    public GameContext() {
        // The false argument keeps key events coming to keyPressed and keyReleased; the frame loop
        // builds its input from those callbacks rather than from getKeyStates.
        super(false);
        instance = this;
        // Full-screen mode is set before the size is read, so Fonts gets the size of the
        // full-screen canvas; a later change arrives through sizeChanged.
        setFullScreenMode(true);
        Fonts.setScreenSize(getWidth(), getHeight());
        // Touch devices start with touch mode, animation and side buttons on; other devices start
        // with all three off.
        touchEnabled = hasPointerEvents();
        touchMode = touchEnabled;
        animationEnabled = touchEnabled;
        showSideButtons = touchEnabled;
        graphics = getGraphics();
        // The lock hatch is drawn with the same Graphics as the frame, and sizeChanged fetches
        // both again.
        hatchGraphics = graphics;
    }

    public static GameContext getInstance() {
        return instance;
    }

    private static int[] slots() {
        // Starts as the identity: position p holds slot p.
        return new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8};
    }

    // ---- frame loop ----------------------------------------------------------------------------

    public void start() {
        // A second start while the loop runs is ignored.
        if (running) {
            return;
        }
        running = true;
        loop = new Thread(this);
        loop.start();
    }

    public void stop() {
        running = false;
        // Clearing loop ends the current thread at its next check, even if a new start sets
        // running again before then.
        loop = null;
    }

    public void run() {
        long last = System.currentTimeMillis();
        // A loop that was stopped ends even when a new one started before it noticed.
        while (running && Thread.currentThread() == loop) {
            long now = System.currentTimeMillis();
            // Capped at 1000 ms, so a stall such as a hidden app or a slow frame moves the game on
            // by at most one second.
            deltaMs = (int) Math.min(now - last, 1000L);
            last = now;
            frame(graphics);
            flushGraphics();
            long spent = System.currentTimeMillis() - now;
            try {
                // Aims at 50 ms per frame with at least 5 ms of sleep: a 30 ms frame sleeps 20 ms,
                // and a 70 ms frame still sleeps 5 ms, which leaves the event thread time to
                // deliver input.
                Thread.sleep(Math.max(5L, FRAME_MS - spent));
            } catch (InterruptedException e) {
                // An interrupt ends the loop but leaves running true, so start makes no new loop
                // until stop is called.
                return;
            }
        }
    }

    /**
     * Input; the layers over the screen (the topmost takes the keys); the screen: the front end
     * before the world, the game screen in it; then the drawing in the same order. A part that
     * fails is reported and the rest of the frame still runs.
     */
    private void frame(Graphics g) {
        // Input is taken once, before any update, so every part of this frame sees the same keys
        // and touches.
        beginFrame();
        ++frameCount;
        ScreenManager layers = ScreenManager.getInstance();
        try {
            layers.update();
        } catch (Throwable e) {
            report("layers", e);
        }
        // Fonts.mode 1 means the world is shown; any other value runs the front end.
        boolean world = Fonts.mode == 1;
        MenuController menu = MenuController.getInstance();
        try {
            // Entering or leaving the world drops a pause, so it cannot carry over into the other
            // screen.
            if (world != inWorld) {
                inWorld = world;
                paused = false;
                if (!world && menu != null) {
                    // Back from the world: the front end runs again.
                    menu.setRunning(true);
                }
            }
            if (world) {
                GameHud hud = GameHud.getInstance();
                // A pause lasts only while a layer over the game screen stays open; it lifts
                // itself on the first frame with none open.
                if (paused && !layerOpen(layers)) {
                    paused = false;
                }
                hud.setRunning(!paused);
                Tickable game = hud;
                game.updateFrame(deltaMs);
            } else if (menu != null) {
                Screen front = menu;
                front.update(deltaMs);
            }
        } catch (Throwable e) {
            report("update", e);
        }
        // Each part starts with no translation, a full-screen clip and the default font, whatever
        // the previous part left set.
        resetGraphics(g);
        try {
            if (world) {
                Drawable game = GameHud.getInstance();
                game.paint(g);
            } else if (menu != null) {
                Screen front = menu;
                front.paint(g);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, Fonts.screenWidth, Fonts.screenHeight);
            }
        } catch (Throwable e) {
            report("paint", e);
        }
        resetGraphics(g);
        try {
            layers.paint(g);
        } catch (Throwable e) {
            report("layer paint", e);
        }
        resetGraphics(g);
        paintMessage(g);
    }

    /** Logs a failure once, not again while the same one repeats. */
    private void report(String where, Throwable e) {
        // The same place with the same exception text counts as a repeat; a different failure in
        // between lets the first one log again.
        String text = where + ": " + e;
        if (!text.equals(lastError)) {
            lastError = text;
            Logger.getInstance().log(text);
            e.printStackTrace();
        }
    }

    /** A layer over the screen (menu, overlay, panel, loading, dialog, text window) is open. */
    private boolean layerOpen(ScreenManager layers) {
        // Only ids from ScreenManager.MENU up to 15 are checked.
        for (int id = ScreenManager.MENU; id < 16; id++) {
            if (layers.isOpen(id)) {
                return true;
            }
        }
        return false;
    }

    private void resetGraphics(Graphics g) {
        // Translating back by the current offset undoes whatever translation the previous drawer
        // left.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, Fonts.screenWidth, Fonts.screenHeight);
        g.setFont(Fonts.font);
    }

    protected void sizeChanged(int w, int h) {
        Fonts.setScreenSize(w, h);
        graphics = getGraphics();
        hatchGraphics = graphics;
    }

    protected void showNotify() {
        // Keys and touches are dropped on show and on hide, so a key released while the canvas was
        // hidden does not stay held.
        clearInput();
    }

    protected void hideNotify() {
        clearInput();
    }

    // ---- keys ----------------------------------------------------------------------------------

    /** The key bit of a key code, 0 for keys the game does not use. */
    private int maskOf(int keyCode) {
        // Digits map to bits 0..9, so '5' gives 1 << 5 = 32.
        if (keyCode >= '0' && keyCode <= '9') {
            return 1 << (keyCode - '0');
        }
        switch (keyCode) {
            case '*':
                return KEY_STAR;
            case '#':
                return KEY_POUND;
            case -1:
                return KEY_UP;
            case -2:
                return KEY_DOWN;
            case -3:
                return KEY_LEFT;
            case -4:
                return KEY_RIGHT;
            case -5:
                return KEY_FIRE;
            // Both codes of each soft key, and both codes of clear, land on the same bit.
            case -6:
            case -21:
                return KEY_SOFT_LEFT;
            case -7:
            case -22:
                return KEY_SOFT_RIGHT;
            case -8:
            case 8:
                return KEY_CLEAR;
            default:
                break;
        }
        int action = 0;
        // Codes not named above fall back to the platform's game action. getGameAction throws on a
        // code the device does not know, and such a code counts as unused.
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case UP:
                return KEY_UP;
            case DOWN:
                return KEY_DOWN;
            case LEFT:
                return KEY_LEFT;
            case RIGHT:
                return KEY_RIGHT;
            case FIRE:
                return KEY_FIRE;
            default:
                return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        int m = maskOf(keyCode);
        if (m == 0) {
            return;
        }
        synchronized (this) {
            // A key that is already held does not count as pressed again, so repeated keyPressed
            // calls neither restart the repeat delay nor make new presses.
            if ((held & m) == 0) {
                held |= m;
                downs |= m;
                lastDown = m;
                repeatAt = System.currentTimeMillis() + REPEAT_DELAY_MS;
            }
        }
    }

    /**
     * A key came up. Called by the game itself (touch turned into keys), it counts as a whole key
     * press of this frame.
     */
    public void keyReleased(int keyCode) {
        int m = maskOf(keyCode);
        if (m == 0) {
            return;
        }
        // A call from the frame thread is synthetic. It shows as pressed and released in this very
        // frame and never touches the event-thread fields, so it needs no lock.
        if (Thread.currentThread() == loop) {
            pressed |= m;
            released |= m;
            taken = m;
            digit = digitOf(m);
            return;
        }
        synchronized (this) {
            held &= ~m;
            // The release of a key swallowed by consumeKey is eaten once, so the release that ends
            // a consumed press is not seen.
            if ((swallowed & m) != 0) {
                swallowed &= ~m;
            } else {
                ups |= m;
            }
        }
    }

    /**
     * This returns the lowest set bit below 12, so a mask with several keys gives the smallest
     * digit; star gives 10 and pound gives 11.
     */
    private static byte digitOf(int mask) {
        for (byte d = 0; d < 12; d++) {
            if ((mask & (1 << d)) != 0) {
                return d;
            }
        }
        return -1;
    }

    private synchronized void beginFrame() {
        long now = System.currentTimeMillis();
        // Everything the event thread gathered since the last frame becomes this frame's input,
        // and gathering starts over.
        pressed = downs;
        released = ups;
        // Only the last key to go down this frame sets taken and digit, even when several keys
        // went down.
        taken = lastDown;
        digit = digitOf(lastDown);
        downs = 0;
        ups = 0;
        lastDown = 0;
        repeated = 0;
        // Repeat fires only on frames with no fresh press. With a key held from t = 0, it fires on
        // the first frame past 400 ms, then every 120 ms while any key stays held.
        if (held != 0 && pressed == 0 && now >= repeatAt) {
            repeated = held;
            repeatAt = now + REPEAT_MS;
        }
        consumed = false;
        pressedKey = pressed;
        heldKey = held;

        // Taps and drags are latched by the event thread and are seen for exactly one frame.
        tap = tapLatch;
        drag = dragLatch;
        tapLatch = false;
        dragLatch = false;
        longPress = false;
        // A long press fires once per touch. The finger must stay within the 8-pixel slop for 800
        // ms, and longFired then blocks both a second firing and the tap on release.
        if (pointerDown && !pointerMoved && !longFired && now - pointerTime >= LONG_PRESS_MS) {
            longPress = true;
            longFired = true;
        }
        inputActive = pointerEvent || longPress;
        pointerEvent = false;
        scrolling = pointerDown && pointerMoved;
        if (tap) {
            // A tap is placed where the finger went down, not where it came up.
            touchX = startX;
            touchY = startY;
        }
        mouseX = pointerX;
        mouseY = pointerY;
    }

    private synchronized void clearInput() {
        held = 0;
        downs = 0;
        ups = 0;
        lastDown = 0;
        swallowed = 0;
        pointerDown = false;
        tapLatch = false;
        dragLatch = false;
    }

    /** Key mask went down this frame. */
    public boolean isPressed(int mask) {
        // Once consumeKey has run, every query reports nothing for the rest of the frame.
        return !consumed && (pressed & mask) != 0;
    }

    /** Key mask went down this frame, or is held and repeats. */
    public boolean isHeld(int mask) {
        return !consumed && ((pressed | repeated) & mask) != 0;
    }

    /** Key mask came up this frame. */
    public boolean wasTapped(int mask) {
        return !consumed && (released & mask) != 0;
    }

    /** The keys held or gone down this frame. */
    public int currentKeys() {
        return consumed ? 0 : held | pressed;
    }

    /** The key gone down this frame (0 for none). */
    public int takeKey() {
        return consumed ? 0 : taken;
    }

    /** The digit (0..9; 10 star, 11 pound) of the key gone down this frame, or -1. */
    public byte pendingDigit() {
        return consumed ? -1 : digit;
    }

    /** This frame's keys and touches are used up; keys held now report no release later. */
    public void consumeKey() {
        consumed = true;
        taken = 0;
        digit = -1;
        synchronized (this) {
            // Keys held now have their release eaten in keyReleased, so a consumed press cannot
            // trigger a release action later.
            swallowed |= held;
        }
    }

    /** Quick-bar slot of the key 1..8 gone down this frame, or -1. */
    public int pressedSlot() {
        return consumed ? -1 : slotOf(pressed);
    }

    /** Quick-bar slot of a key 1..8 held, or -1. */
    public int heldSlot() {
        return consumed ? -1 : slotOf(held | pressed);
    }

    /**
     * Keys 1..8 map to skillSlots[0..7]. With several down, the lowest digit wins; key 9 is never
     * reported here.
     */
    private int slotOf(int keys) {
        for (int d = 1; d <= 8; d++) {
            if ((keys & (1 << d)) != 0) {
                return skillSlots[d - 1];
            }
        }
        return -1;
    }

    public boolean matchesGroup(int key, int group) {
        return (key & group) != 0;
    }

    /** A key or a tap arrived this frame. */
    public boolean hasInput() {
        return !consumed && (pressed != 0 || tap);
    }

    /**
     * After the phone's text entry the first confirm only arms the form again: the front end calls
     * setConfirmPending(false) before the entry and setConfirmPending(true) on that key.
     */
    public void setConfirmPending(boolean ready) {
        confirmReady = ready;
    }

    /**
     * Reads true at all times except between setConfirmPending(false) and the arming key.
     */
    public boolean wasConfirmed() {
        return confirmReady;
    }

    // ---- touch ---------------------------------------------------------------------------------

    protected synchronized void pointerPressed(int x, int y) {
        pointerDown = true;
        pointerMoved = false;
        longFired = false;
        pointerEvent = true;
        pointerX = x;
        pointerY = y;
        startX = x;
        startY = y;
        pointerTime = System.currentTimeMillis();
    }

    protected synchronized void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
        // Moving more than 8 pixels on either axis from the press point turns the touch into a
        // drag for good; moving back does not make it a tap again.
        if (Math.abs(x - startX) > TAP_SLOP || Math.abs(y - startY) > TAP_SLOP) {
            pointerMoved = true;
        }
        if (pointerMoved) {
            dragLatch = true;
            pointerEvent = true;
        }
    }

    protected synchronized void pointerReleased(int x, int y) {
        pointerDown = false;
        pointerX = x;
        pointerY = y;
        pointerEvent = true;
        // A release becomes a tap only if the finger stayed inside the slop and no long press
        // fired.
        if (!pointerMoved && !longFired) {
            tapLatch = true;
        }
    }

    /**
     * The right and bottom edges are exclusive, so a 55-wide box at x 0 covers x 0..54.
     */
    private static boolean inside(int px, int py, int x, int y, int w, int h) {
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    /** A tap this frame inside the rectangle. */
    public boolean tappedIn(int x, int y, int w, int h) {
        // Taps are tested at the press point; drags and held fingers are tested at the current
        // finger position.
        return !consumed && tap && inside(touchX, touchY, x, y, w, h);
    }

    /** A drag this frame with the finger inside the rectangle. */
    public boolean dragIn(int x, int y, int w, int h) {
        return !consumed && drag && inside(pointerX, pointerY, x, y, w, h);
    }

    /** The finger is down inside the rectangle. */
    public boolean heldIn(int x, int y, int w, int h) {
        return !consumed && pointerDown && inside(pointerX, pointerY, x, y, w, h);
    }

    /** A tap on the left soft-key button (confirm). */
    public boolean confirmTapped() {
        return tappedIn(0, Fonts.screenHeight - SOFT_H, SOFT_W, SOFT_H);
    }

    /** A long press, or a tap on the right soft-key button (back). */
    public boolean backTapped() {
        // A long press anywhere on the screen counts as back.
        return !consumed && (longPress || tappedIn(Fonts.screenWidth - SOFT_W, Fonts.screenHeight - SOFT_H, SOFT_W,
                SOFT_H));
    }

    /** The soft keys changed: a long press is timed again from now. */
    public void restartLongPress() {
        // Moving pointerTime forward only delays a long press; it does not undo a drag or a long
        // press that has already fired.
        synchronized (this) {
            pointerTime = System.currentTimeMillis();
        }
    }

    /** The map tile (x, y) of this frame's tap, or null; consume keeps it from being used again. */
    public byte[] takeTouch(boolean consume) {
        if (consumed || !tap) {
            return null;
        }
        GameState state = GameState.getInstance();
        // mouseX and mouseY are set to the tap, so later code in this frame sees the tapped point.
        mouseX = touchX;
        mouseY = touchY;
        if (consume) {
            // Clearing tap also hides this tap from tappedIn, hasInput and the soft-key checks for
            // the rest of the frame.
            tap = false;
        }
        // The screen point plus the map offset, in 16-pixel tiles: a tap at x 40 with bitmapX 100
        // gives (40 + 100) >> 4 = 8.
        return new byte[] {(byte) ((touchX + state.bitmapX) >> TILE_SHIFT),
                (byte) ((touchY + state.bitmapY) >> TILE_SHIFT)};
    }

    // ---- busy, pause and the open layers ---------------------------------------------------------

    public void setBusy(boolean on) {
        busy = on;
        // Clearing busy also ends loading, so the wait mark goes away with it.
        if (!on) {
            loading = false;
        }
    }

    /** The game screen takes no input until the layers over it are closed again. */
    public void setPaused(boolean on) {
        paused = on;
    }

    /** Waiting for the server: busy, with a wait mark on screen, until the answer. */
    public void setLoading(boolean on) {
        loading = on;
        // Loading sets busy along with it, and clearing loading clears busy too.
        busy = on;
    }

    /** Whether a verification step can start now (nothing is waited for). */
    public boolean canVerify() {
        return !busy && !loading;
    }

    /** Hiding the dialog closes it. */
    public void setDialogVisible(boolean visible) {
        if (!visible) {
            activeDialog = null;
        }
    }

    /** The role list arrived: the front end moves on to role select. */
    public void showRoleSelect(boolean visible) {
        MenuController menu = MenuController.getInstance();
        if (visible && Fonts.mode != 1 && menu != null) {
            menu.showRoleSelect = true;
        }
    }

    /**
     * The front end has let the login through (the start-up answers arrived) and no version
     * notice or announcement waits to be read (the slide to the main menu closes all layers).
     */
    public boolean hasPendingLogin() {
        return SessionFlow.getInstance().open && activeDialog == null && chatWindow == null;
    }

    // ---- messages --------------------------------------------------------------------------------

    public void showMessage(String text) {
        showMessage(text, 16777215);
    }

    public void showMessage(String text, int color) {
        show(text, color, MESSAGE_MS, false);
    }

    public void showColoredTip(String text, int color) {
        show(text, color, MESSAGE_MS, false);
    }

    public void showNotice(String text) {
        // Notices are yellow (0xFFFF00), centred, and stay for 4 seconds.
        show(text, 16776960, NOTICE_MS, true);
    }

    /** A system line: into the game screen's chat lines, in its channel's colour. */
    public void addSystemLine(String text, int color) {
        // Outside the world the line is dropped.
        if (Fonts.mode == 1) {
            GameHud.getInstance().addChatMessage(text, color);
        }
    }

    /** A line of a channel the chat lines do not take (0x1E01): shown as a message. */
    public void addChatLine(String text) {
        showMessage(text);
    }

    private void show(String text, int color, int ms, boolean centered) {
        // Null or empty text is ignored, and any message already on screen stays.
        if (text == null || text.length() == 0) {
            return;
        }
        // A new message replaces the one shown and restarts the timer.
        message = text;
        messageColor = color;
        messageCentered = centered;
        messageUntil = System.currentTimeMillis() + ms;
    }

    private void paintMessage(Graphics g) {
        if (loading) {
            // Wait mark: three dots, one lit in turn.
            for (int i = 0; i < 3; i++) {
                // The lit dot moves every four frames, about every 200 ms at the 50 ms frame rate.
                g.setColor(i == (frameCount >> 2) % 3 ? 16777215 : 8421504);
                g.fillRect(Fonts.screenWidth - 24 + i * 7, 4, 5, 5);
            }
        }
        // An expired message is cleared the next time messages are painted.
        if (message == null || System.currentTimeMillis() > messageUntil) {
            message = null;
            return;
        }
        Font font = Fonts.font;
        String[] lines = Hud.wrap(message, Fonts.screenWidth - 16);
        int lineH = font.getHeight();
        int h = lines.length * lineH + 6;
        // Centred messages sit in the middle of the screen; the others sit 4 pixels above the
        // soft-key row.
        int y = messageCentered ? (Fonts.screenHeight - h) / 2 : Fonts.screenHeight - SOFT_H - h - 4;
        g.setColor(2105376);
        g.fillRect(4, y, Fonts.screenWidth - 8, h);
        g.setColor(messageColor);
        g.drawRect(4, y, Fonts.screenWidth - 9, h - 1);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], Fonts.screenWidth / 2, y + 3 + i * lineH, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // ---- drawing helpers -----------------------------------------------------------------------

    /** The 32-pixel caption bar of the front end's pages. */
    public void drawCaption(Graphics g, String title) {
        Hud.getInstance().drawTitleBar(g, title, 9263661, Fonts.screenWidth, 0, 32, 16 + (Fonts.lineHeight >> 1));
    }

    /** A vertical scroll bar from top to bottom at x: position index of count positions. */
    public void drawScrollBar(Graphics g, int x, int top, int bottom, int first, int count, short index) {
        int span = bottom - top;
        int positions = Math.max(count, first);
        int thumb = Math.max(8, span / positions);
        // The thumb travels over span - thumb pixels. With span 100, count 20 and first 5, the
        // thumb is 8 pixels, and index 15 puts it at top + 92 * 15 / 15 = top + 92. When count
        // does not exceed first, the thumb stays at the top.
        int y = top + (positions > first ? (span - thumb) * index / (positions - first) : 0);
        g.setColor(9263661);
        g.fillRect(x, top, 6, span);
        g.setColor(16642234);
        // The min keeps an index past the end from drawing the thumb below bottom.
        g.fillRect(x + 1, Math.min(y, bottom - thumb), 4, thumb);
    }

    /** The progress bar of a timed action: value of max, in the colour of its kind. */
    public void drawProgressBar(Graphics g, byte value, byte max, byte kind, boolean active, int x, int y, int width) {
        // value is clamped to 0..max first: width 50, value 3 and max 4 fill 50 * 3 / 4 = 37
        // pixels. A max of 0 or less fills nothing.
        int filled = max > 0 ? width * Math.max(0, Math.min(value, max)) / max : 0;
        g.setColor(0);
        g.fillRect(x, y, width, 6);
        // Kind 3 is drawn in 0xFF9900 and other kinds in green; an inactive bar is grey whatever
        // its kind.
        g.setColor(kind == 3 ? 16750848 : 65280);
        if (!active) {
            g.setColor(8421504);
        }
        g.fillRect(x, y + 1, filled, 4);
        g.setColor(16777215);
        g.drawRect(x, y, width - 1, 5);
    }

    /** Frame frame of action action of sprite at (x, y); no sprite draws nothing. */
    public void drawSprite(Graphics g, AnimatedSprite sprite, int frame, int action, int x, int y) {
        if (sprite != null) {
            // A negative frame is drawn as frame 0.
            sprite.drawFrame(g, action, frame < 0 ? 0 : frame, x, y);
        }
    }

    /** The clip back to the whole screen. */
    public void resetClip() {
        if (graphics != null) {
            graphics.setClip(0, 0, Fonts.screenWidth, Fonts.screenHeight);
        }
    }

    // ---- roles -------------------------------------------------------------------------------------

    /** A role whose look is kept (the own player, other players). */
    public void registerRole(MapActor role) {
        // A role registered again under the same id replaces the one kept.
        roles.put(new Integer(role.roleId), role);
    }

    public void removeActor(MapActor role) {
        Integer key = new Integer(role.roleId);
        // Only the very object kept under the id is removed, so dropping an old actor cannot
        // remove a newer one registered with the same id.
        if (roles.get(key) == role) {
            roles.remove(key);
        }
    }

    /** Before a role list: the front end's role table is emptied. */
    public void resetRoleList() {
        // Clearing listedRoles makes readRoleDetails skip any details that arrive before the next
        // list.
        listedRoles = null;
        MenuController menu = MenuController.getInstance();
        if (menu != null) {
            menu.initActorTable();
        }
    }

    /**
     * The role list (0x02E2), laid out as in 0x02EE: i8 n, n x i8 slot, then n x {i32 id, utf
     * name, i8 job, i8 variant, i8 style, i16 level}. The roles go into the front end's table.
     */
    public void readRoleList(DataInputStream in) throws IOException {
        MenuController menu = MenuController.getInstance();
        byte n = in.readByte();
        // The count is a signed byte; a negative count reads no slots and no roles.
        byte[] slots = new byte[Math.max(0, (int) n)];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = in.readByte();
        }
        // listedRoles keeps list order, which readRoleDetails relies on to match each detail to
        // its role.
        listedRoles = new MapActor[slots.length];
        for (int i = 0; i < slots.length; i++) {
            int id = in.readInt();
            String name = in.readUTF();
            byte job = in.readByte();
            byte variant = in.readByte();
            byte style = in.readByte();
            short level = in.readShort();
            MapActor role = new MapActor();
            // configureActor takes level before style, the reverse of the order they are read.
            menu.configureActor(role, id, name, job, level, style, slots[i], variant);
            // The front end's table is keyed by slot; if two roles share a slot, the later one
            // stays.
            menu.actorTable.put(new Integer(slots[i]), role);
            listedRoles[i] = role;
        }
    }

    /** Before the details: the listed roles drop their queued actions. */
    public void resetRoleDetails() {
        if (listedRoles != null) {
            for (int i = 0; i < listedRoles.length; i++) {
                if (listedRoles[i].actions != null) {
                    listedRoles[i].actions.removeAllElements();
                }
            }
        }
    }

    /** The look of each listed role (MapActor.readState), in list order; each then stands idle. */
    public void readRoleDetails(DataInputStream in) throws IOException {
        // Without a list before them, the details are not read at all and stay in the stream.
        if (listedRoles == null) {
            return;
        }
        for (int i = 0; i < listedRoles.length; i++) {
            listedRoles[i].readState(in);
            // Each role gets one idle action and is processed at once, so it stands idle right
            // away.
            listedRoles[i].queueAction((byte) 0, (byte) 2, (byte) 1);
            listedRoles[i].processActions(0);
        }
    }
}
