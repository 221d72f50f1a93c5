package unnamed;

import game.CMidlet;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuController implements Screen {
    private boolean running = false;
    private BinDict landDict = new BinDict("LandUIDict.bin");
    private BinDict faceDict = new BinDict("TempFaceDictTwo.bin");
    private int frameCount;
    public final byte stateNone = -1;
    public final byte stateTitle = 0;
    public final byte stateLevel = 1;
    public final byte stateRecords = 2;
    public final byte stateOptions = 3;
    public final byte stateShop = 4;
    public final byte stateResults = 5;
    public final byte stateName = 6;
    public final byte stateConfirm = 7;
    public final byte stateExit = 8;
    public final byte stateHidden = -1;
    public final byte stateServer = 3;
    public boolean suspended = false;
    private final String strTitle = this.landDict.lookup(0);
    private final String strStart = this.landDict.lookup(1);
    private final String strOptions = this.landDict.lookup(2);
    private final String strSubmit = this.landDict.lookup(3);
    private final String strExit = this.landDict.lookup(4);
    public final String strBack = this.landDict.lookup(5);
    public final String strNext = this.landDict.lookup(6);
    private final String strWord7 = this.landDict.lookup(7);
    public final String strOk = this.landDict.lookup(8);
    private final String strCancel = this.landDict.lookup(9);
    private final String strDelete = this.landDict.lookup(9);
    private final String strEmpty = Texts.helpText;
    private final String strHelp = this.landDict.lookup(12);
    private final String strNote = this.landDict.lookup(13);
    private final String strHint = this.landDict.lookup(14);
    private String shopTitle;
    private String cardLabel;
    private String cardLabel2;
    private String cardText;
    private String cardText2;
    private String cardText3;
    private final byte nameMax = 20;
    private final byte pickMax = 11;
    private final byte unitStep = 1;
    public boolean dirty;
    public byte lastState = -1;
    private byte pendingState;
    public short selectedIndex;
    public short selectedIndex2;
    private String[] lines;
    private Image imgLoading;
    private Image imgLoading2;
    private boolean refreshNeeded;
    public byte[] buttons;
    public String inputA = "";
    public boolean inputAVisible;
    public boolean inputBVisible;
    public String inputB = "";
    private String inputC = "";
    private byte[] buttonState;
    public Hashtable actorTable;
    public MessageBox actorView;
    private byte pageFlag;
    private short pageCount;
    public byte levelIndex;
    private byte shopRow;
    private byte shopCol;
    private byte shopSlot;
    public String inputD = "";
    // Set when the server accepts the login, and the address handed to LoginHelper.connect (PacketHandler2).
    public boolean loggedIn;
    public String serverAddr = "";
    private short scrollPos;
    private int scrollMax;
    public short scrollSpeed;
    public static MenuController instance = null;
    private Image imgLogo;
    private Image imgSplash;
    private long splashStart;
    private long splashBase;
    private String splashText = this.landDict.lookup(15);
    private AnimatedSprite[] barSprites;
    private AnimatedSprite[] charSprites;
    private AnimatedSprite barSprite;
    private AnimatedSprite[] rowSprites;
    private AnimatedSprite loadSprite;
    private int loadFrame;
    private int loadStep = 15;
    private int loadPos;
    private int loadEnd;
    private byte tickCounter;
    private byte tickMax;
    private final byte itemFirstLeft = 0;
    private final byte itemFirstRight = 1;
    private final byte itemSecondLeft = 2;
    private final byte itemSecondRight = 3;
    private final byte itemThirdLeft = 4;
    private final byte itemThirdRight = 5;
    private final byte itemFourthLeft = 6;
    private final byte itemFourthRight = 7;
    private final byte[][] gridMap = new byte[][]{new byte[]{0, 1}, new byte[]{2, 3}, new byte[]{4, 5}, new byte[]{6, 7}};
    private int[] gridRowA;
    private int[] gridRowB;
    private int[] gridCols;
    private int[] gridSel;
    private int[] gridOff;
    private byte gridRows = 16;
    private byte gridCols2 = 20;
    private int gridX;
    private int gridY;
    private int gridW;
    private AnimatedSprite gridSprite;
    private String selectText = this.landDict.lookup(16);
    private int scrollX;
    private int scrollY;
    private int scrollW;
    private int scrollH;
    private short scrollBarX;
    private short scrollBarY;
    private short scrollBarW;
    private short scrollBarH;
    private short scrollBarX2;
    private Grid roleOrigin;
    private short[] listItems;
    private short listX;
    private short listY;
    private short listW;
    private short listH;
    private short listRowH;
    private short[] listRowIndex;
    private int textX;
    private int nameTextY;
    private int passTextY;
    private short nameBoxX;
    private short nameBoxY;
    private short passBoxX;
    private short passBoxY;
    private short boxWidth;
    private short boxHeight;
    private Image imgBuffer;
    private short[] listIds;
    private AnimatedSprite listSprite;
    private short[] iconFrames;
    private String faceTitle = this.landDict.lookup(17);
    private short[] faceSlots;
    private int faceX;
    private short faceW;
    private short faceH;
    private short faceGap;
    private boolean faceReady;
    private int faceTopY;
    private int faceBotY;
    private int faceRow;
    private AnimatedSprite[] faceSprites;
    private String faceHint = this.landDict.lookup(18);
    private short cardX = 9;
    private short cardY = 15;
    private short cardW;
    private short cardH;
    private short[] cardIds;
    private boolean cardOpen;
    public static MapActor actorBuf = null;
    private Grid roleBuf = null;
    private TextBox dialog;
    private short[] dlgRows;
    private short dlgX;
    private int dlgW;
    private short dlgH;
    public boolean dlgVisible;
    public boolean showRoleSelect;
    public boolean showMainMenu;
    boolean animDone;
    private byte dlgCursor = 3;
    public String dlgText;
    boolean dlgReady = true;
    boolean dlgRunning = false;
    private int lastKey;
    private byte tapIndex;
    private boolean dlgPending;
    private int dlgDelay = 1000;
    private String pendingChar = "";
    private String editBuffer = "";
    private final int dlgColor = 8142636;
    private boolean dlgAlt;
    private short dlgSelect;
    private short dlgSelect2;
    private byte dlgFlag;
    Grid dlgRoleA;
    Grid dlgRoleB;
    Grid dlgRoleC;

    public static MenuController getInstance() {
        return instance;
    }

    public MenuController() {
        instance = this;
    }

    public void clearInstance() {
        instance = null;
    }

    public void setRunning(boolean flag) {
        this.running = flag;
    }

    /**
     * Must run before any paint, because paint always ends in drawButtons, which reads buttonState
     * and imgLoading2.
     */
    public void init() {
        this.dirty = false;
        this.buttonState = new byte[3];
        this.imgLoading2 = ResourceLoader.loadImage(this.landDict.lookup(19), "loading");
        // -1 in every slot hides all three soft-key buttons until a state sets its own.
        this.setButtons((byte) -1, (byte) -1, (byte) -1);
        LoginHelper.loadAccount();
        LoginHelper.loadSettings();
        LoginHelper.loadRecords();
        LoginHelper.loadExtras();
    }

    /**
     * Central state switch. It resets the shared selection, scroll, dialog and button state before
     * the per-state setup. A state's setup must therefore come after this reset, or the reset
     * would wipe it.
     */
    public void setState(byte state) {
        this.showRoleSelect = false;
        this.dlgVisible = false;
        this.showMainMenu = false;
        this.frameCount = 0;

        // While cardOpen is set, selectedIndex is kept so the role slot chosen in role select
        // survives the move into the creation screen (state 12).
        if (!this.cardOpen) {
            this.selectedIndex = 0;
        }

        this.selectedIndex2 = 0;
        GameContext.getInstance().scrollX = 0;
        GameContext.getInstance().scrollY = 0;
        this.actorView = null;
        this.dlgText = null;
        this.setButtons((byte) -1, (byte) -1, (byte) -1);
        TextRenderer.resetScroll();
        // The shared UI sprite is loaded once and reused by every state. releaseImages does not
        // clear it.
        if (ImageDrawer.uiSprite == null) {
            this.loadUi();
        }

        switch (state) {
            case 0:
                this.loadLogo();
                break;
            case 1:
                this.enterLoading();
                // Recorded early so that code reached from enterLoading already sees state 1. The
                // final assignment below repeats it.
                this.lastState = state;
                break;
            case 2:
                this.dirty = false;
                this.enterFaceSelect();
                break;
            case 3:
                this.dirty = true;
                this.enterLevelSelect();
                // States 3 and 11 also switch BattleController. The byte passed must match what
                // that controller expects for this screen.
                BattleController.getInstance().setState((byte) 4);
                break;
            case 4:
                this.dirty = false;
                this.enterRecords();
                break;
            case 5:
                this.dirty = false;
                this.enterPicker();
                break;
            case 6:
                this.enterNameInput(state);
                this.refreshNeeded = true;
                break;
            case 7:
                this.enterMessage(Fonts.confirmText, (byte) 0, (byte) 1);
                break;
            case 8:
                this.enterMessage(this.landDict.lookup(20), (byte) 0, (byte) 1);
                break;
            case 9:
                this.updateNameMenu();
                break;
            case 10:
                this.updateTextInput();
                this.refreshNeeded = true;
                break;
            case 11:
                this.dirty = true;
                LoginHelper.prepareRoles();
                this.enterRoleSelect();
                BattleController.getInstance().setState((byte) 5);
                // Entering role select frees the title-grid sprites and the saved login strings.
                // enterFaceSelect reloads the sprites when state 2 is entered again.
                this.releaseImages();
                break;
            case 12:
                this.enterShop();
                break;
            case 14:
                this.enterNameInput(state);
                this.refreshNeeded = true;
                break;
            case 15:
                this.enterSlide();
                break;
            default:
                break;
        }

        // lastState drives both paint and update, so the new state takes effect from the next
        // frame.
        this.lastState = state;
    }

    /**
     * A missing device id means a first run. The current time in milliseconds is stored as the new
     * id and also used as the session id. A known device clears the session id instead.
     */
    public void startSession() {
        LoginHelper.loadDeviceId();
        if (LoginHelper.deviceId == null) {
            long now = System.currentTimeMillis();
            LoginHelper.saveDeviceId(Long.toString(now));
            GameState.sessionId = Long.toString(now);
            GameState.newDevice = true;
        } else {
            GameState.newDevice = false;
            GameState.sessionId = null;
        }

        BattleController.getInstance().setState((byte) 1);
    }

    private void loadUi() {
        ImageDrawer.uiSprite = ResourceLoader.loadSprite(0,
                ResourceLoader.buildKey(this.landDict.lookup(22), this.landDict.lookup(22)), this.landDict.lookup(22),
                this.landDict.lookup(22), "ui");
    }

    /**
     * buttons is allocated lazily with four slots. enterShop writes indexes 1 to 3, and role code
     * stores the chosen slot in index 0.
     */
    public void prepareSlots() {
        if (this.buttons == null) {
            this.buttons = new byte[4];
        }
        this.refreshNeeded = false;
    }

    private void drawLogo() {
        ImageDrawer.setColor(16777215);
        ImageDrawer.setClip(0, 0, Fonts.screenWidth, Fonts.screenHeight);
        ImageDrawer.fillRect(0, 0, Fonts.screenWidth, Fonts.screenHeight, 16777215);
        // splashStart counts whole seconds since loadLogo. The splash image shows for seconds 0 to
        // 2, then the logo.
        if (this.splashStart < 3L && this.imgSplash != null) {
            ImageDrawer.drawImage(this.imgSplash, Actions.logoX, Actions.logoY, 3);
        } else {
            ImageDrawer.drawImage(this.imgLogo, Actions.logoX, Actions.logoY, 3);
        }
    }

    private void loadLogo() {
        if (this.imgSplash == null) {
            this.imgSplash = ResourceLoader.loadImage(Fonts.splashImage, Fonts.splashGroup);
        }

        if (this.imgLogo == null) {
            this.imgLogo = ResourceLoader.loadImage(this.landDict.lookup(21), "logo");
        }

        this.splashBase = System.currentTimeMillis();
    }

    private void releaseLogo() {
        this.imgLogo = null;
        this.imgSplash = null;
        this.splashStart = 0L;
    }

    /**
     * Timing example: with a splash image, seconds 0 to 2 show the splash and 3 to 5 the logo, and
     * the state changes at 6. Without a splash the logo alone shows until second 3.
     */
    private void updateLogo() {
        // Integer division truncates to whole seconds, so the switch happens at the first frame at
        // or past the limit.
        this.splashStart = (System.currentTimeMillis() - this.splashBase) / 1000L;
        int i = 6;
        if (this.imgSplash == null) {
            i = 3;
        }

        if (this.splashStart >= (long) i) {
            this.setState((byte) 1);
        }
    }

    /**
     * Leaving the logo drops both logo images before the loading bar is loaded.
     */
    private void enterLoading() {
        this.releaseLogo();
        this.loadLoadingBar();
        LoginHelper.loadDeviceId();
        if (LoginHelper.deviceId == null) {
            long now = System.currentTimeMillis();
            String id = "" + now;
            LoginHelper.saveDeviceId(id);
            GameState.sessionId = now + "";
            GameState.newDevice = true;
        } else {
            GameState.newDevice = false;
            GameState.sessionId = null;
        }

        BattleController.getInstance().setState((byte) 1);
    }

    /**
     * Loaded once. Later entries reuse the sprite and keep its current action.
     */
    private void loadLoadingBar() {
        if (this.loadSprite == null) {
            String s = this.landDict.lookup(26);
            this.loadSprite = ResourceLoader.loadSprite(1, ResourceLoader.buildKey(s, s), s, s, "loading");
            this.loadSprite.setAction(0);
        }
    }

    private void drawLoading() {
        ImageDrawer.fillRect(0, 0, Fonts.screenWidth, Fonts.screenHeight, 4574703);
        this.loadSprite.draw(GameContext.graphics, Fonts.screenWidth >> 1, Fonts.screenHeight / 6);
        String s = this.faceDict.lookup(126);
        // The text is shown only while the loading state itself is active. The drawLoading calls
        // made as a background by other states skip it.
        if (this.lastState == 1) {
            ImageDrawer.drawString(s, Fonts.screenWidth - Fonts.font.stringWidth(s) >> 1,
                    Fonts.screenHeight >> 1, 14769670, 20);
        }

    }

    /**
     * A pending login moves on to the slide-in state (15), but only while not suspended.
     */
    private void updateLoading() {
        if (GameContext.getInstance().hasPendingLogin() && !this.suspended) {
            this.setState((byte) 15);
        }

        if (this.suspended) {
        }

        if (this.barSprites != null) {
            this.barSprites[0].animate();
            this.barSprites[1].animate();
        }

        if (this.barSprite != null) {
            this.barSprite.animate();
        }

        if (this.loadSprite != null) {
            // When the intro action of the loading sprite finishes, it switches to action 1 and
            // stays there.
            this.loadSprite.animate();
            if (this.loadSprite.isFinished()) {
                this.animDone = true;
            }

            if (this.animDone) {
                this.loadSprite.setAction(1);
                this.animDone = false;
            }
        }

    }

    /**
     * Prepares the title grid, then starts both rows off-screen. Row A starts at 0 and row B at
     * screenWidth; updateScroll slides them toward their resting x positions.
     */
    private void enterSlide() {
        ScreenManager.getInstance().prepare();
        this.enterFaceSelect();
        this.loadEnd = 0;
        this.loadPos = Fonts.screenWidth;
        this.gridY = (Fonts.screenWidth >> 1) - this.gridRows * 3;
        this.gridW = (Fonts.screenWidth >> 1) + this.gridRows * 3;
    }

    private void resetScroll() {
        this.loadEnd = 0;
        this.loadPos = 0;
    }

    private void drawScrollList() {
        this.drawLoading();

        for (int i = 0; i < this.gridRowA.length; ++i) {
            this.rowSprites[0].drawFrame(GameContext.graphics, this.gridRowA[i], 0, this.loadEnd, this.gridX + i * this.gridCols2);
        }

        for (int i = 0; i < this.gridRowB.length; ++i) {
            this.rowSprites[0].drawFrame(GameContext.graphics, this.gridRowB[i], 0, this.loadPos, this.gridX + i * this.gridCols2);
        }

    }

    /**
     * Speed grows by 1 + loadStep per frame, so with loadStep 15 the offsets move 16, 32, 48, and
     * so on. After n frames each row has moved 16 * n * (n + 1) / 2 pixels.
     */
    private void updateScroll() {
        this.updateFaceSelect();
        ++this.frameCount;
        this.frameCount += this.loadStep;
        this.loadEnd += this.frameCount;
        this.loadPos -= this.frameCount;
        // Both rows must have reached their targets before the offsets snap and the face-select
        // state begins. A row that overshoots is clamped here.
        if (this.loadEnd >= this.gridY && this.loadPos <= this.gridW) {
            this.loadEnd = this.gridY;
            this.loadPos = this.gridW;
            this.setState((byte) 2);
            this.resetScroll();
        }

    }

    /**
     * Grid layout: gridMap holds 4 rows by 2 columns, and entry [r][c] equals 2*r + c. The menu
     * item index and the sprite index loadFrame share that numbering.
     */
    private void enterFaceSelect() {
        this.loadLoadingBar();
        int index = 0;
        this.gridRowA = new int[]{3, 12, 18, 0};
        this.gridRowB = new int[]{6, 9, 15, 21};
        // One action per item sprite, indexed by item number 0 to 7. rowSprites[i] plays
        // gridCols[i].
        this.gridCols = new int[]{4, 7, 13, 10, 19, 16, 1, 22};
        this.gridSel = new int[]{0, 1, 2, 3};
        this.gridOff = new int[]{1, 2, 3, 4};
        int count = 8;
        // Sprites are created only when missing. releaseImages nulls them so they reload here.
        if (this.rowSprites == null) {
            this.rowSprites = new AnimatedSprite[count];

            int i1;
            String s;
            for (i1 = 0; i1 < this.rowSprites.length; ++i1) {
                s = this.landDict.lookup(28);
                this.rowSprites[i1] = ResourceLoader.loadSprite(1, ResourceLoader.buildKey(s, i1 + ""), s, s, "loading");
            }

            for (i1 = 0; i1 < this.rowSprites.length; ++i1) {
                this.rowSprites[i1].setAction(this.gridCols[i1]);
            }
        }

        if (this.charSprites == null) {
            this.charSprites = new AnimatedSprite[2];

            int i1;
            String s;
            for (i1 = 0; i1 < this.charSprites.length; ++i1) {
                s = this.landDict.lookup(29);
                this.charSprites[i1] = ResourceLoader.loadSprite(1, ResourceLoader.buildKey(s, i1 + ""), s, s, "loading");
            }

            this.charSprites[0].setAction(0);
            this.charSprites[1].setAction(1);
        }

        // gridX is the top of the first item row. Each further row is gridCols2 pixels lower.
        this.gridX = Fonts.screenHeight * 9 / 19;
        // Columns sit gridRows * 3 pixels either side of the screen centre. With gridRows 16 that
        // is 48 px: gridY is the left column and gridW the right.
        this.gridY = (Fonts.screenWidth >> 1) - this.gridRows * 3;
        this.gridW = (Fonts.screenWidth >> 1) + this.gridRows * 3;
    }

    private void drawFaceSelect() {
        this.drawLoading();

        int i;
        for (i = 0; i < this.gridRowA.length; ++i) {
            // The item under the cursor is skipped here and redrawn below with its highlight. Both
            // columns draw frames from the same sprite.
            if (this.gridMap[this.tickCounter][this.tickMax] - i != this.gridSel[i]) {
                this.rowSprites[0].drawFrame(GameContext.graphics, this.gridRowA[i], 0, this.gridY, this.gridX + i * this.gridCols2);
            }
        }

        for (i = 0; i < this.gridRowB.length; ++i) {
            if (this.gridMap[this.tickCounter][this.tickMax] - i != this.gridOff[i]) {
                this.rowSprites[0].drawFrame(GameContext.graphics, this.gridRowB[i], 0, this.gridW, this.gridX + i * this.gridCols2);
            }
        }

        int rowOffset = this.tickCounter * this.gridCols2;
        // Column offset = tickMax * gridRows * 6, which is 96 px for the right column and equals
        // gridW - gridY.
        int colOffset = this.tickMax * (this.gridRows * 6);
        // loadFrame 0 means no key is held, so the static frame is drawn. Otherwise the animated
        // sprite for the selected item plays.
        if (this.loadFrame == 0) {
            this.rowSprites[0].drawFrame(GameContext.graphics, this.gridCols[2 * this.tickCounter + this.tickMax],
                    0, this.gridY + colOffset, this.gridX + rowOffset);
        } else {
            this.rowSprites[this.loadFrame].draw(GameContext.graphics, this.gridY + colOffset, this.gridX + rowOffset);
        }

        this.charSprites[0].draw(GameContext.graphics, this.gridY - this.gridRows * 3 + colOffset + 5, this.gridX + rowOffset);
        this.charSprites[1].draw(GameContext.graphics, this.gridY + colOffset, this.gridX + 2 + rowOffset);
        ImageDrawer.drawString(this.landDict.lookup(30) + Fonts.version,
                Fonts.screenWidth >> 1, Fonts.screenHeight, 16777215, 33);
    }

    private void updateFaceSelect() {
        if (this.barSprites != null) {
            this.barSprites[0].animate();
            this.barSprites[1].animate();
        }

        if (this.barSprite != null) {
            this.barSprite.animate();
        }

        if (this.charSprites != null) {
            this.charSprites[0].animate();
            this.charSprites[1].animate();
        }

        if (this.rowSprites != null) {
            for (int i = 0; i < this.rowSprites.length; ++i) {
                this.rowSprites[i].animate();
            }
        }

        if (this.loadSprite != null) {
            this.loadSprite.animate();
            if (this.loadSprite.isFinished()) {
                this.animDone = true;
            }

            if (this.animDone) {
                this.loadSprite.setAction(1);
                this.animDone = false;
            }
        }

    }

    /**
     * Confirm keys open the screen mapped to the selected grid item. The item number is 2*row +
     * column, from 0 to 7.
     */
    private void updateFaceInput() {
        this.updateFaceSelect();
        int i = GameContext.getInstance().takeKey();
        switch (i) {
            case 65536:
            case 262144:
                this.refreshNeeded = false;
                switch (this.gridMap[this.tickCounter][this.tickMax]) {
                    case 0:
                        this.setState((byte) 4);
                        break;
                    case 1:
                        this.setState((byte) 9);
                        break;
                    case 2:
                        this.setState((byte) 14);
                        break;
                    case 3:
                        this.setState((byte) 5);
                        break;
                    case 4:
                        this.setState((byte) 8);
                        break;
                    case 5:
                        this.setState((byte) 6);
                        break;
                    case 6:
                        GameContext.getInstance().showMessage(Texts.featureNotice);
                        break;
                    case 7:
                        this.setState((byte) 7);
                        break;
                    default:
                        break;
                }
                break;
            case 131072:
                if (this.actorView != null) {
                    this.actorView = null;
                    this.setButtons((byte) 0, (byte) -1, (byte) -1);
                }
                break;
            default:
                break;
        }

        // dlgCursor (3) is the last row index, so vertical movement wraps across rows 0 to 3.
        if (GameContext.getInstance().isHeld(4096)) {
            --this.tickCounter;
            if (this.tickCounter < 0) {
                this.tickCounter = this.dlgCursor;
            }

            this.loadFrame = 2 * this.tickCounter + this.tickMax;
        } else if (GameContext.getInstance().isHeld(8192)) {
            ++this.tickCounter;
            if (this.tickCounter > this.dlgCursor) {
                this.tickCounter = 0;
            }

            this.loadFrame = 2 * this.tickCounter + this.tickMax;
        } else if (GameContext.getInstance().isHeld(16384)) {
            --this.tickMax;
            if (this.tickMax < 0) {
                this.tickMax = 1;
            }

            this.loadFrame = 2 * this.tickCounter + this.tickMax;
        } else if (GameContext.getInstance().isHeld(32768)) {
            ++this.tickMax;
            if (this.tickMax > 1) {
                this.tickMax = 0;
            }

            this.loadFrame = 2 * this.tickCounter + this.tickMax;
        }

        // The pressed-key check runs after the held-key moves, so on the frame a key fires the
        // sprite index falls back to the static frame.
        if (GameContext.getInstance().isPressed(4096) || GameContext.getInstance().isPressed(8192)
                || GameContext.getInstance().isPressed(16384) || GameContext.getInstance().isPressed(32768)) {
            this.loadFrame = 0;
        }

    }

    /**
     * Builds a scrolling text page for state 14 or 6. Any other kind gives an empty box.
     */
    private void enterNameInput(byte kind) {
        StringBuffer str = new StringBuffer();
        if (kind == 14) {
            str.append(Texts.aboutText);
        } else if (kind == 6) {
            str.append(this.strEmpty);
        }

        int x = 12;
        int y = 38;
        // Height leaves 32 px for the caption and 24 px for the soft-key bar.
        int h = Fonts.screenHeight - 32 - 24;
        this.dialog = new TextBox(str.toString(), x, y, Fonts.screenWidth - (x << 1), h, 8142636, (byte) 0);
        this.setButtons((byte) -1, (byte) -1, (byte) 1);
    }

    private void updateTextInput() {
        String text = this.faceDict.lookup(5);
        int x = 12;
        int y = 38;
        int h = Fonts.screenHeight - 32 - 24;
        this.dialog = new TextBox(text, x, y, Fonts.screenWidth - (x << 1), h, 8142636, (byte) 0);
        this.setButtons((byte) 0, (byte) -1, (byte) 1);
    }

    private void drawTitle(Graphics g, String[] buttonTexts, String title) {
        GameContext.getInstance().drawCaption(g, title);
        this.dialog.paint(g);
    }

    /**
     * Scroll keys move the text and the back key returns to the main grid (state 2). Other keys
     * are ignored.
     */
    private void updateConfirm() {
        int i = GameContext.getInstance().takeKey();
        switch (i) {
            case 4096:
                this.dialog.scrollUp();
                return;
            case 8192:
                this.dialog.scrollDown();
                return;
            case 131072:
                this.setState((byte) 2);
                return;
            default:
        }
    }

    private void updateExit() {
        if (GameContext.getInstance().isPressed(65536) || GameContext.getInstance().isPressed(262144)) {
            this.setButtons((byte) -1, (byte) -1, (byte) -1);
            ScreenManager.getInstance().setState((byte) 7);
            DialogManager.getInstance().show((byte) 15, this.landDict.lookup(35), (byte) 2);
        } else if (GameContext.getInstance().isPressed(131072)) {
            this.setState((byte) 2);
        }

    }

    /**
     * Confirm opens GameConfig.homeUrl and then exits the game. Back returns to the main grid.
     */
    private void handleKeys() {
        if (GameContext.getInstance().isPressed(65536) || GameContext.getInstance().isPressed(262144)) {
            Platform.openUrl(CMidlet.getInstance(), Fonts.homeUrl);
            CMidlet.getInstance().exitGame();
        } else if (GameContext.getInstance().isPressed(131072)) {
            this.setState((byte) 2);
        }

    }

    /**
     * Clears to black, draws the active state, then overlays any message box and, last, the
     * soft-key bar so nothing covers the buttons.
     */
    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Fonts.screenWidth, Fonts.screenHeight);
        switch (this.lastState) {
            case 0:
                this.drawLogo();
                break;
            case 1:
                this.drawLoading();
                break;
            case 2:
            // States 7 and 8 show their message box over the main grid, so they paint the grid as
            // background.
            case 7:
            case 8:
                this.drawFaceSelect();
                break;
            case 3:
                this.drawResults(g);
                break;
            case 4:
                this.drawOptions(g);
                break;
            case 5:
                this.drawShopList(g);
                break;
            case 6:
                this.drawTitle(g, this.lines, this.landDict.lookup(36));
                break;
            case 9:
                this.drawOptions(g);
                break;
            case 10:
                this.drawTitle(g, this.lines, this.faceDict.lookup(7));
                break;
            case 11:
                this.drawRoleSelect(g);
                break;
            case 12:
                this.drawShop(g);
                break;
            case 14:
                this.drawTitle(g, this.lines, this.faceDict.lookup(6));
                break;
            case 15:
                this.drawScrollList();
                break;
            default:
                break;
        }

        if (this.actorView != null) {
            this.actorView.paint(g);
        }

        this.drawButtons(this.buttonState);
    }

    private void drawTitle(Graphics g, String title) {
        Hud.getInstance().drawTitleBar(g, title, 9263661, Actions.titleWidth, 0, Actions.titleHeight, 30);
    }

    public void enterMessage(String text, byte linkState, byte flags) {
        if (this.actorView == null) {
            this.actorView = new MessageBox();
        }

        this.dlgText = text;
        this.actorView.show(text, -1, (short) 0, this.lastState, (byte) 1, -1);
        this.refreshNeeded = true;
        this.setButtons(linkState, (byte) -1, flags);
    }

    /**
     * Nothing runs until setRunning(true).
     */
    public void update(int delta) {
        if (!this.running) {
            return;
        }

        // These flags can be set from outside the frame loop. They are applied here at the start
        // of a frame, before keys are polled, so the new state handles this frame's input.
        if (this.showMainMenu) {
            this.startSession();
            this.setState((byte) 2);
        } else if (this.dlgVisible) {
            this.setState((byte) 3);
        } else if (this.showRoleSelect) {
            this.setState((byte) 11);
        }

        this.pollKeys();
        switch (this.lastState) {
            case 0:
                this.updateLogo();
                break;
            case 1:
                this.updateLoading();
                break;
            case 2:
                // While Config is busy (for example waiting on the network after setBusy(true))
                // these states accept no keys.
                if (!GameContext.getInstance().busy) {
                    this.updateFaceInput();
                }
                break;
            case 3:
                if (!GameContext.getInstance().busy) {
                    this.updateShop();
                }
                break;
            case 4:
                if (!GameContext.getInstance().busy) {
                    this.updateServer();
                }
                break;
            case 5:
                if (!GameContext.getInstance().busy) {
                    this.updateResults();
                }
                break;
            case 6:
            case 14:
                this.updateConfirm();
                break;
            case 7:
                this.updateExit();
                break;
            case 8:
                this.handleKeys();
                break;
            case 9:
                if (!GameContext.getInstance().busy) {
                    this.updateOptions();
                }
                break;
            case 10:
                if (!GameContext.getInstance().busy) {
                    this.updateRecords();
                }
                break;
            case 11:
                // Role-select animation keeps running while busy. Only key handling is gated.
                if (this.actorTable != null) {
                    Enumeration e = this.actorTable.elements();

                    while (e.hasMoreElements()) {
                        Role role = (Role) e.nextElement();
                        if (role != null) {
                            role.animate();
                            role.advance(delta);
                        }
                    }
                }

                if (this.dlgAlt) {
                    this.stepBounce();
                }

                if (!GameContext.getInstance().busy) {
                    this.drawSplash();
                }
                break;
            case 12:
                // Runs every frame, busy or not.
                this.tickCooldown(delta);
                if (!GameContext.getInstance().busy) {
                    this.advanceAnim();
                }

                if (this.faceSprites != null) {
                    this.faceSprites[0].animate();
                    this.faceSprites[1].animate();
                }
                break;
            case 15:
                this.updateScroll();
                break;
            default:
                break;
        }

    }

    /**
     * Converts touch input into the same key releases the key handlers read, so touch and keys
     * share one path. The first match wins, in this order: a selection, a long hold, then the
     * per-state hit areas.
     */
    private void pollKeys() {
        int i;
        if (GameContext.getInstance().touchEnabled && GameContext.getInstance().inputActive) {
            if (GameContext.getInstance().confirmTapped()) {
                GameContext.getInstance().keyReleased(GameContext.getInstance().keyFire);
            } else if (GameContext.getInstance().backTapped()) {
                GameContext.getInstance().keyReleased(GameContext.getInstance().keyMenu);
            } else {
                switch (this.lastState) {
                    case 1:
                        if (GameContext.getInstance().tappedIn(0, 0, Fonts.screenWidth, Fonts.screenHeight)) {
                            GameContext.getInstance().keyReleased(GameContext.getInstance().keyLeft);
                        }
                        break;
                    case 2:
                        // Each grid item has a hit box gridRows*4 wide and gridCols2 tall, centred
                        // on its slot. A tap on the item already selected confirms it; a tap
                        // elsewhere only moves the selection.
                        if (GameContext.getInstance().tappedIn(this.gridY - this.gridRows * 2,
                                this.gridX - (this.gridCols2 >> 1), this.gridRows << 2, this.gridCols2)) {
                            if (this.gridMap[this.tickCounter][this.tickMax] == 0) {
                                GameContext.getInstance().keyReleased(GameContext.getInstance().keyFire);
                            } else {
                                this.tickCounter = 0;
                                this.tickMax = 0;
                            }

                            this.loadFrame = 2 * this.tickCounter + this.tickMax;
                        } else if (GameContext.getInstance().tappedIn(
                                this.gridY - this.gridRows * 2,
                                this.gridX - (this.gridCols2 >> 1) + this.gridCols2,
                                this.gridRows << 2, this.gridCols2)) {
                            if (this.gridMap[this.tickCounter][this.tickMax] == 2) {
                                GameContext.getInstance().keyReleased(GameContext.getInstance().keyFire);
                            } else {
                                this.tickCounter = 1;
                                this.tickMax = 0;
                            }

                            this.loadFrame = 2 * this.tickCounter + this.tickMax;
                        } else if (GameContext.getInstance().tappedIn(
                                this.gridY - this.gridRows * 2, this.gridX
                                - (this.gridCols2 >> 1) + 2 * this.gridCols2,
                                this.gridRows << 2, this.gridCols2)) {
                            if (this.gridMap[this.tickCounter][this.tickMax] == 4) {
                                GameContext.getInstance().keyReleased(GameContext.getInstance().keyFire);
                            } else {
                                this.tickCounter = 2;
                                this.tickMax = 0;
                            }

                            this.loadFrame = 2 * this.tickCounter + this.tickMax;
                        } else if (GameContext.getInstance().tappedIn(
                                this.gridY - this.gridRows * 2, this.gridX
                                - (this.gridCols2 >> 1) + 3 * this.gridCols2,
                                this.gridRows << 2, this.gridCols2)) {
                            if (this.gridMap[this.tickCounter][this.tickMax] == 6) {
                                GameContext.getInstance().keyReleased(GameContext.getInstance().keyFire);
                            } else {
                                this.tickCounter = 3;
                                this.tickMax = 0;
                            }

                            this.loadFrame = 2 * this.tickCounter + this.tickMax;
                        } else if (GameContext.getInstance().tappedIn(
                                this.gridW - (this.gridRows << 1),
                                this.gridX - (this.gridCols2 >> 1),
                                this.gridRows << 2, this.gridCols2)) {
                            if (this.gridMap[this.tickCounter][this.tickMax] == 1) {
                                GameContext.getInstance().keyReleased(GameContext.getInstance().keyFire);
                            } else {
                                this.tickCounter = 0;
                                this.tickMax = 1;
                            }

                            this.loadFrame = 2 * this.tickCounter + this.tickMax;
                        } else if (GameContext.getInstance().tappedIn(
                                this.gridW - (this.gridRows << 1), this.gridX
                                - (this.gridCols2 >> 1) + this.gridCols2,
                                this.gridRows << 2, this.gridCols2)) {
                            if (this.gridMap[this.tickCounter][this.tickMax] == 3) {
                                GameContext.getInstance().keyReleased(GameContext.getInstance().keyFire);
                            } else {
                                this.tickCounter = 1;
                                this.tickMax = 1;
                            }

                            this.loadFrame = 2 * this.tickCounter + this.tickMax;
                        } else if (GameContext.getInstance().tappedIn(
                                this.gridW - (this.gridRows << 1), this.gridX
                                - (this.gridCols2 >> 1) + 2 * this.gridCols2,
                                this.gridRows << 2, this.gridCols2)) {
                            if (this.gridMap[this.tickCounter][this.tickMax] == 5) {
                                GameContext.getInstance().keyReleased(GameContext.getInstance().keyFire);
                            } else {
                                this.tickCounter = 2;
                                this.tickMax = 1;
                            }

                            this.loadFrame = 2 * this.tickCounter + this.tickMax;
                        } else if (GameContext.getInstance().tappedIn(
                                this.gridW - (this.gridRows << 1), this.gridX
                                - (this.gridCols2 >> 1) + 3 * this.gridCols2,
                                this.gridRows << 2, this.gridCols2)) {
                            if (this.gridMap[this.tickCounter][this.tickMax] == 7) {
                                GameContext.getInstance().keyReleased(GameContext.getInstance().keyFire);
                            } else {
                                this.tickCounter = 3;
                                this.tickMax = 1;
                            }

                            this.loadFrame = 2 * this.tickCounter + this.tickMax;
                        }

                        // A held finger resets the sprite to the static frame, as key presses do
                        // in updateFaceInput.
                        if (GameContext.getInstance().heldIn(0, 0, Fonts.screenWidth, Fonts.screenHeight)) {
                            this.loadFrame = 0;
                        }
                        break;
                    case 3:
                        // Server rows 1..dlgX of roleBuf map to selectedIndex 0..dlgX-1. A tap on
                        // the current row confirms it.
                        for (i = 0; i < this.dlgX; ++i) {
                            if (GameContext.getInstance().tappedIn(this.roleBuf.cell(i + 1, 1).x(),
                                    this.roleBuf.cell(i + 1, 1).y(), this.roleBuf.cell(i + 1, 1).width(),
                                    this.roleBuf.cell(i + 1, 1).height())) {
                                if (this.selectedIndex == i) {
                                    GameContext.getInstance().keyReleased(GameContext.getInstance().keyFire);
                                } else {
                                    this.selectedIndex = (short) i;
                                }
                            }
                        }
                        break;
                    case 4:
                    case 9:
                        // Any pending multi-tap letter is committed before focus can move to
                        // another field.
                        this.commitInput();
                        if (GameContext.getInstance().tappedIn(this.nameBoxX, this.nameBoxY, this.boxWidth, this.boxHeight)) {
                            if (this.selectedIndex2 == 0) {
                                GameContext.getInstance().keyReleased(GameContext.getInstance().keyFire);
                            } else {
                                this.selectedIndex2 = 0;
                            }
                        } else if (GameContext.getInstance().tappedIn(this.passBoxX, this.passBoxY, this.boxWidth, this.boxHeight)) {
                            if (this.selectedIndex2 == 1) {
                                GameContext.getInstance().keyReleased(GameContext.getInstance().keyFire);
                            } else {
                                this.selectedIndex2 = 1;
                            }
                        } else if (GameContext.getInstance().tappedIn(this.scrollH, this.scrollW, Fonts.iconSize,
                                Fonts.lineHeight)) {
                            // The checkbox tap toggles at once, without a first tap to select it.
                            this.selectedIndex2 = 2;
                            GameContext.getInstance().keyReleased(GameContext.getInstance().keyFire);
                        }

                        if (this.lastState == 4) {
                            for (i = 1; i <= 4; ++i) {
                                if (GameContext.getInstance().tappedIn(this.roleOrigin.cell(i, 1).x(),
                                        this.roleOrigin.cell(i, 1).y(), this.roleOrigin.cell(i, 1).width(),
                                        this.roleOrigin.cell(i, 1).height())) {
                                    // Menu buttons 1..4 map to selectedIndex2 3..6, after the two
                                    // text fields (0, 1) and the checkbox (2).
                                    int index = i + 2;
                                    if (index == this.selectedIndex2) {
                                        GameContext.getInstance().keyReleased(GameContext.getInstance().keyFire);
                                    } else {
                                        this.selectedIndex2 = (short) index;
                                    }
                                }
                            }
                        }
                        break;
                    case 5:
                        for (i = 1; i <= 3; ++i) {
                            if (GameContext.getInstance().tappedIn(this.roleOrigin.cell(i, 1).x(),
                                    this.roleOrigin.cell(i, 1).y(), this.roleOrigin.cell(i, 1).width(),
                                    this.roleOrigin.cell(i, 1).height())) {
                                // In the help screen, buttons 1..3 map to selectedIndex2 0..2.
                                int index = i - 1;
                                if (index == this.selectedIndex2) {
                                    GameContext.getInstance().keyReleased(GameContext.getInstance().keyFire);
                                } else {
                                    this.selectedIndex2 = (short) index;
                                }
                            }
                        }
                        break;
                    case 6:
                    case 14:
                        this.dialog.handleTouch();
                        break;
                    case 11:
                        for (i = 2; i < 5; ++i) {
                            if (GameContext.getInstance().tappedIn(this.dlgRoleA.cell(1, i).x(),
                                    this.dlgRoleA.cell(1, i).y(), this.dlgRoleA.cell(1, i).width(),
                                    this.dlgRoleA.cell(1, i).height())) {
                                // Role rows 2..4 of dlgRoleA map to role slots 0..2.
                                this.selectItem((short) ((byte) (i - 2)));
                            }
                        }

                        // The centre button is 55 x 24 px at the bottom. It fires only when it is
                        // shown (buttonState[1] != -1) and the chosen slot holds a role.
                        if (GameContext.getInstance().tappedIn((Fonts.screenWidth - 55) / 2,
                                Fonts.screenHeight - 24, 55, 24)
                                && this.buttonState[1] != -1
                                && this.actorTable.containsKey(new Integer(this.selectedIndex))) {
                            GameContext.getInstance().keyReleased(GameContext.getInstance().keyExtra);
                        }
                        break;
                    case 12:
                        // Card tap zones: the name row selects field 0. For each option row, the
                        // left quarter steps back, the right quarter steps forward and the middle
                        // half only selects.
                        if (GameContext.getInstance().tappedIn(this.roleBuf.cell(2, 1).x(),
                                this.roleBuf.cell(2, 1).y(), this.cardW, this.cardH)) {
                            this.levelIndex = 0;
                            GameContext.getInstance().keyReleased(GameContext.getInstance().keySoftLeft);
                        }

                        for (i = 0; i < 3; ++i) {
                            if (GameContext.getInstance().tappedIn(this.roleBuf.cell(this.cardIds[i], 1).x(),
                                    this.roleBuf.cell(this.cardIds[i], 1).y(), this.cardW >> 2, this.cardH)) {
                                this.levelIndex = (byte) (i + 1);
                                GameContext.getInstance().keyReleased(GameContext.getInstance().keyLeft);
                            }
                        }

                        for (i = 0; i < 3; ++i) {
                            if (GameContext.getInstance().tappedIn(
                                    this.roleBuf.cell(this.cardIds[i], 1).x() + this.cardW
                                            - (this.cardW >> 2),
                                    this.roleBuf.cell(this.cardIds[i], 1).y(),
                                    this.cardW >> 2, this.cardH)) {
                                this.levelIndex = (byte) (i + 1);
                                GameContext.getInstance().keyReleased(GameContext.getInstance().keyRight);
                            }
                        }

                        for (i = 0; i < 3; ++i) {
                            if (GameContext.getInstance().tappedIn(
                                    this.roleBuf.cell(this.cardIds[i], 1).x() + (this.cardW >> 2),
                                    this.roleBuf.cell(this.cardIds[i], 1).y(),
                                    this.cardW >> 1, this.cardH)) {
                                this.levelIndex = (byte) (i + 1);
                            }
                        }

                        this.refreshPreview();
                        break;
                    default:
                        break;
                }
            }
        }

        // On-screen scroll handles. The area from the cursor to the bottom of the view is split in
        // half: the upper half maps to up and the lower half to down. Drags are checked before
        // taps.
        if (GameContext.getInstance().showHandles) {
            byte arrowWidth = TextBox.arrowWidth;
            byte arrowHeight = TextBox.arrowHeight;
            short cursorX = GameContext.getInstance().cursorX;
            short cursorY = GameContext.getInstance().cursorY;
            int span = GameContext.getInstance().viewHeight - GameContext.getInstance().cursorY;
            int width = arrowWidth * 3;
            if (GameContext.getInstance().dragIn(cursorX - arrowWidth, cursorY - arrowHeight,
                    width, (span >> 1) + arrowHeight)) {
                GameContext.getInstance().keyReleased(GameContext.getInstance().keyUp);
            } else if (GameContext.getInstance().dragIn(cursorX - arrowWidth, cursorY + (span >> 1) - arrowHeight,
                    width, (span >> 1) + arrowHeight)) {
                GameContext.getInstance().keyReleased(GameContext.getInstance().keyDown);
            } else if (GameContext.getInstance().tappedIn(cursorX - arrowWidth, cursorY - arrowHeight,
                    width, (span >> 1) + arrowHeight)) {
                GameContext.getInstance().keyReleased(GameContext.getInstance().keyUp);
            } else if (GameContext.getInstance().tappedIn(cursorX - arrowWidth, cursorY + (span >> 1) - arrowHeight,
                    width, (span >> 1) + arrowHeight)) {
                GameContext.getInstance().keyReleased(GameContext.getInstance().keyDown);
            }
        }

        // Touch input is consumed once per frame, so the same tap cannot fire twice.
        GameContext.getInstance().inputActive = false;
    }

    /**
     * Multi-tap text entry, in the style of a phone keypad. Keys 0 and 1 append their digit at
     * once. Keys 2 to 9 cycle digit, then letters; for example three presses of 2 give "b". maxLen
     * caps the buffer length, and a full buffer discards the pending letter.
     */
    private void pressDigit(int key, byte maxLen) {
        // pendingState is reused here to hold the current field's length limit.
        this.pendingState = maxLen;
        if (this.editBuffer.length() >= maxLen) {
            this.clearInput();
        } else {
            String[] entry = new String[]{""};
            switch (key) {
                case 0:
                    if (this.pendingChar.length() > 0) {
                        this.appendChar(this.pendingChar, maxLen);
                    }

                    this.appendChar("0", maxLen);
                    return;
                case 1:
                    if (this.pendingChar.length() > 0) {
                        this.appendChar(this.pendingChar, maxLen);
                    }

                    this.appendChar("1", maxLen);
                    return;
                case 2:
                    entry = new String[]{"2", "a", "b", "c"};
                    break;
                case 3:
                    entry = new String[]{"3", "d", "e", "f"};
                    break;
                case 4:
                    entry = new String[]{"4", "g", "h", "i"};
                    break;
                case 5:
                    entry = new String[]{"5", "j", "k", "l"};
                    break;
                case 6:
                    entry = new String[]{"6", "m", "n", "o"};
                    break;
                case 7:
                    entry = new String[]{"7", "p", "q", "r", "s"};
                    break;
                case 8:
                    entry = new String[]{"8", "t", "u", "v"};
                    break;
                case 9:
                    entry = new String[]{"9", "w", "x", "y", "z"};
                    break;
                default:
                    break;
            }

            // a different key commits the pending letter; the same key cycles through its letters
            if (this.scrollMax > 0) {
                if (this.lastKey != key) {
                    this.tapIndex = 0;
                    this.appendChar(this.pendingChar, maxLen);
                } else {
                    ++this.tapIndex;
                    if (this.tapIndex > entry.length - 1) {
                        this.tapIndex = 0;
                    }
                }
            } else {
                this.tapIndex = 0;
            }

            if (this.editBuffer.length() < maxLen) {
                this.lastKey = key;
                // The letter stays pending, not yet in editBuffer, until another key, a field
                // change or commitInput appends it.
                this.pendingChar = entry[this.tapIndex];
                this.dlgPending = true;
                this.scrollMax = this.dlgDelay;
            } else {
                this.clearInput();
            }

        }
    }

    /**
     * A character that would exceed maxLen is dropped. The pending state is cleared either way.
     */
    private void appendChar(String key, byte maxLen) {
        if (this.editBuffer.length() < maxLen) {
            this.editBuffer = this.editBuffer + key;
        }

        this.clearInput();
    }

    /**
     * Limits per field: inputA 20 characters, inputB and inputC 11. These match the checks made
     * before login.
     */
    private void commitInput() {
        if (this.pendingChar.length() > 0) {
            if (this.selectedIndex2 == 0) {
                this.appendChar(this.pendingChar, (byte) 20);
                this.inputA = this.editBuffer;
            } else if (this.selectedIndex2 == 1) {
                this.appendChar(this.pendingChar, (byte) 11);
                this.inputB = this.editBuffer;
            } else {
                this.appendChar(this.pendingChar, (byte) 11);
                this.inputC = this.editBuffer;
            }
        }

    }

    private void clearInput() {
        this.scrollMax = 0;
        this.lastKey = 0;
        this.dlgPending = false;
        this.pendingChar = "";
    }

    /**
     * editBuffer is a working copy. It is loaded from the focused field and written back after
     * each key, so only one field changes per press.
     */
    private void drawInput(int key) {
        if (this.selectedIndex2 == 0) {
            this.editBuffer = this.inputA;
            this.pressDigit(key, (byte) 20);
            this.inputA = this.editBuffer;
        } else if (this.selectedIndex2 == 1) {
            this.editBuffer = this.inputB;
            this.pressDigit(key, (byte) 11);
            this.inputB = this.editBuffer;
        } else {
            this.editBuffer = this.inputC;
            this.pressDigit(key, (byte) 11);
            this.inputC = this.editBuffer;
        }

    }

    /**
     * Removes the last character of the focused field. An empty field is left as it is.
     */
    private void deleteInputChar() {
        if (this.selectedIndex2 == 0 && this.inputA.length() > 0) {
            this.inputA = this.inputA.substring(0, this.inputA.length() - 1);
        } else if (this.selectedIndex2 == 1 && this.inputB.length() > 0) {
            this.inputB = this.inputB.substring(0, this.inputB.length() - 1);
        } else if (this.selectedIndex2 == 2 && this.inputC.length() > 0) {
            this.inputC = this.inputC.substring(0, this.inputC.length() - 1);
        }

    }

    public void configureActor(MapActor target, int value, String name, byte state,
                               short level, byte timer, byte setup, byte rank) {
        target.roleId = value;
        target.styleIndex = timer;
        target.name = name;
        target.jobIndex = state;
        target.level = level;
        target.variantIndex = rank;
    }

    public void initActorTable() {
        this.prepareSlots();
        this.actorTable = new Hashtable(3);
    }

    private void drawBackground(Graphics g) {
        Hud.getInstance().fillBackground(13866046);
    }

    /**
     * Registration page: clears both fields and wraps the info text to the width of the panel
     * minus 10 px.
     */
    private void updateNameMenu() {
        this.inputA = "";
        this.inputB = "";
        this.clearTable();
        StringBuffer str = new StringBuffer();
        str.append(Actions.registerInfo);
        this.lines = TextRenderer.wrap(str.toString(), this.scrollBarY - 10);
        this.setButtons((byte) 0, (byte) -1, (byte) 1);
    }

    /**
     * Pre-fills the login form from saved account data. The password is filled only when
     * savePassword was set; otherwise only the name is kept.
     */
    private void enterRecords() {
        LoginHelper.loadAccount();
        if (LoginHelper.savePassword) {
            if (LoginHelper.accountName != null) {
                this.inputA = LoginHelper.accountName;
                this.inputB = LoginHelper.password;
                this.inputAVisible = LoginHelper.autoLogin;
                this.inputBVisible = LoginHelper.savePassword;
            } else {
                this.inputA = "";
                this.inputB = "";
                this.inputAVisible = false;
                this.inputBVisible = true;
            }
        } else {
            if (LoginHelper.accountName != null) {
                this.inputA = LoginHelper.accountName;
                this.inputB = "";
            } else {
                this.inputA = "";
                this.inputB = "";
            }

            this.inputAVisible = false;
            this.inputBVisible = true;
        }

        this.clearTable();
        this.dirtyInput();
        // Focus starts on the first menu button (3), not on a text field.
        this.selectedIndex2 = 3;
        this.setButtons((byte) 0, (byte) -1, (byte) 1);
    }

    public void dirtyInput() {
        LoginHelper.loadAccount();
        if (LoginHelper.accountName != null) {
            this.inputA = LoginHelper.accountName;
            this.inputB = LoginHelper.password;
        }

    }

    /**
     * Builds the shared login and registration layout. roleBuf holds the two field rows,
     * roleOrigin the button row. Every value below depends on roleBuf, so the order matters.
     */
    private void clearTable() {
        if (this.imgLoading == null) {
            this.imgLoading = ResourceLoader.loadImage(this.landDict.lookup(38), "loading");
        }

        if (this.imgBuffer == null) {
            this.imgBuffer = ResourceLoader.loadImage(this.landDict.lookup(39), "loading");
        }

        if (this.gridSprite == null) {
            this.gridSprite = ResourceLoader.loadSprite(1, ResourceLoader.buildKey(this.selectText, this.selectText),
                    this.selectText, this.selectText, "loading");
        }

        int x = 12;
        int y = 32;
        short w = (short) (Fonts.screenWidth - (x << 1));
        int h = 58;
        this.roleBuf = new Grid((short) x, (short) y, w, (short) h, (short) 2, (short) 2, Actions.loginColumns,
                Actions.loginRows);
        this.scrollX = 56;
        this.scrollY = 22;
        this.scrollW = this.roleBuf.cell(1, 1).y() + h;
        this.scrollH = this.roleBuf.cell(1, 1).centerX() - (this.scrollX >> 1);
        this.scrollBarX = 6;
        this.scrollBarY = (short) (Fonts.screenWidth - (this.scrollBarX << 1));
        this.scrollBarW = (short) (this.scrollW + Fonts.lineHeight + 4 - 32);
        this.scrollBarH = (short) (32 + this.scrollBarW + 4);
        this.scrollBarX2 = (short) (Fonts.screenHeight - this.scrollBarH - 24);
        int left = x;
        short top = (short) (this.scrollBarH + 4 + Fonts.lineHeight + 5);
        short width = (short) (Fonts.screenWidth - (left << 1));
        short height = (short) (this.scrollBarX2 - 8 - (Fonts.lineHeight + 5));
        // The button panel is at least 20 px tall, even on short screens.
        if (height < 20) {
            height = 20;
        }

        this.roleOrigin = new Grid((short) left, top, width, height, (short) 4, (short) 1, Actions.menuRows,
                new short[]{100});
        this.listItems = new short[]{2, 3, 4, 5};
        this.listX = (short) left;
        this.listY = (short) (this.roleOrigin.cell(1, 1).centerY() - 10);
        this.listW = width;
        this.listH = 20;
        this.listRowH = (short) (this.roleOrigin.cell(2, 1).centerY() - this.roleOrigin.cell(1, 1).centerY());
        // Maps selectedIndex2 to a highlight row: values 3..6 map to buttons 0..3, and 0..2
        // (fields and checkbox) map to row 0.
        this.listRowIndex = new short[]{0, 0, 0, 0, 1, 2, 3};
        this.textX = this.roleBuf.cell(1, 2).x() + 2;
        this.nameTextY = this.roleBuf.cell(1, 2).centerY() - 7 + 1;
        this.passTextY = this.roleBuf.cell(2, 2).centerY() - 7 + 1;
        this.nameBoxX = this.roleBuf.cell(1, 2).x();
        this.nameBoxY = this.roleBuf.cell(1, 2).y();
        this.passBoxX = this.roleBuf.cell(2, 2).x();
        this.passBoxY = this.roleBuf.cell(2, 2).y();
        this.boxWidth = this.roleBuf.cell(1, 2).width();
        this.boxHeight = this.roleBuf.cell(1, 2).height();
    }

    private void drawOptions(Graphics g) {
        this.drawBackground(g);
        this.drawTitle(g, this.lastState == 4 ? this.landDict.lookup(40) : this.landDict.lookup(41));
        ImageDrawer.drawGradientRect(this.scrollBarX, 32, this.scrollBarY, this.scrollBarW,
                new int[]{9263661, 14995858}, true);

        int i;
        for (i = 0; i < 2; ++i) {
            ImageDrawer.drawGradientRect(this.roleBuf.cell(i + 1, 1).centerX() - (this.scrollX >> 1) - 2,
                    this.roleBuf.cell(i + 1, 1).centerY() - (this.scrollY >> 1), this.scrollX, this.scrollY,
                    i == 0 ? Actions.accountLabelColors : Actions.passwordLabelColors, true);
            ImageDrawer.drawGradientRect(this.roleBuf.cell(i + 1, 2).x(), this.roleBuf.cell(i + 1, 2).y() + 4,
                    this.roleBuf.cell(i + 1, 2).width(), this.roleBuf.cell(i + 1, 2).height() - 8, Actions.fieldColors,
                    true);
            this.gridSprite.drawFrame(g, i, 0, this.roleBuf.cell(i + 1, 1).centerX(), this.roleBuf.cell(i + 1, 1).centerY());
        }

        String account;
        String password;
        // Camera's saved credentials, when both are present, take priority over the typed fields.
        if (GameState.getInstance().savedAccount != null && GameState.getInstance().savedPassword != null) {
            account = GameState.getInstance().savedAccount;
            password = GameState.getInstance().savedPassword;
        } else {
            account = getInstance().inputA;
            password = getInstance().inputB;
        }

        String name = this.lastState == 4 ? account : GameState.getInstance().registerAccount;
        String pw = this.lastState == 4 ? password : GameState.getInstance().registerPassword;
        if (name != null && !name.equals("")) {
            this.drawTitle(g, name, this.textX, this.nameTextY);
        }

        if (pw != null && !pw.equals("")) {
            // The password is shown as one asterisk per character. For example "abc" is drawn as
            // "***".
            StringBuffer mask = new StringBuffer();

            for (i = 0; i < pw.length(); ++i) {
                mask.append("*");
            }

            this.drawTitle(g, mask.toString(), this.textX, this.passTextY);
        }

        ImageDrawer.drawGradientRect(this.scrollBarX, this.scrollBarH, this.scrollBarY, this.scrollBarX2,
                new int[]{9263661, 14995858, 14995858, 15768897, 16314576}, true);
        if (this.lastState == 4) {
            ImageDrawer.drawString(Actions.savePasswordLabel, this.roleBuf.cell(1, 1).x() + 20, this.scrollW,
                    9263661, 20);
            ImageDrawer.drawGradientRect(this.roleBuf.cell(1, 1).x(), this.scrollW, 15, 15, new int[]{
                    this.selectedIndex2 == 2 ? 15864081 : 16777215, 0}, true);
            if (this.inputBVisible && this.imgBuffer != null) {
                ImageDrawer.drawImage(this.imgBuffer, this.roleBuf.cell(1, 1).x() + 2,
                        this.scrollW + 2, 20);
            }

            // The button highlight shows only when focus is on a button (index above 2), not on a
            // field or the checkbox.
            if (this.selectedIndex2 > 2) {
                Hud.getInstance().drawHighlight(this.listX, this.listY + this.listRowH * this.listRowIndex[this.selectedIndex2],
                        this.listW, this.listH);
            }

            ImageDrawer.drawString(this.faceDict.lookup(129), this.roleOrigin.cell(1, 1).centerX(),
                    this.scrollBarH + 8, 0, 17);

            for (i = 1; i <= 4; ++i) {
                this.gridSprite.drawFrame(g, this.listItems[i - 1], 0,
                        this.roleOrigin.cell(i, 1).centerX(), this.roleOrigin.cell(i, 1).centerY());
            }
        } else if (this.lastState == 9) {
            TextRenderer.drawLines(g, this.lines, this.scrollBarX + 4, this.scrollBarH + 4,
                    this.scrollBarX2 - (Fonts.lineHeight >> 1), 9263661, 20);
        }

        // A focus frame is drawn around the text field being edited.
        if (this.selectedIndex2 == 0 || this.selectedIndex2 == 1) {
            for (i = 0; i < 2; ++i) {
                if (this.selectedIndex2 == i) {
                    ImageDrawer.drawGradientRect(this.roleBuf.cell(i + 1, 2).x(), this.roleBuf.cell(i + 1, 2).y() + 4,
                            this.roleBuf.cell(i + 1, 2).width(),
                            this.roleBuf.cell(i + 1, 2).height() - 8, new int[]{3947763}, false);
                }
            }
        }

    }

    private void updateRecords() {
        int i = GameContext.getInstance().takeKey();
        switch (i) {
            case 4096:
                this.dialog.scrollUp();
                break;
            case 8192:
                this.dialog.scrollDown();
                break;
            case 65536:
            case 262144:
                MessageSender.getInstance().send(1, "13900000000", "GA");
                this.setState((byte) 4);
                break;
            case 131072:
                this.setState((byte) 2);
                break;
            default:
                break;
        }

    }

    /**
     * Registration keys: up and down switch between the two fields only. Confirm needs a second
     * press, through wasConfirmed and setConfirmPending, before the input dialog opens.
     */
    private void updateOptions() {
        int i = GameContext.getInstance().takeKey();
        switch (i) {
            case 2048:
            case 524288:
                this.deleteInputChar();
                this.clearInput();
                break;
            case 4096:
                this.commitInput();
                --this.selectedIndex2;
                if (this.selectedIndex2 < 0) {
                    this.selectedIndex2 = 1;
                }

                this.clearInput();
                break;
            case 8192:
                this.commitInput();
                ++this.selectedIndex2;
                if (this.selectedIndex2 > 1) {
                    this.selectedIndex2 = 0;
                }

                this.clearInput();
                break;
            case 65536:
            case 262144:
                if (GameContext.getInstance().wasConfirmed()) {
                    GameContext.getInstance().setConfirmPending(false);
                    MusicPlayer.getInstance().openInput(Actions.registerInputTitle, (byte) 1);
                } else {
                    GameContext.getInstance().setConfirmPending(true);
                }
                break;
            case 131072:
                if (GameContext.getInstance().wasConfirmed()) {
                    if (this.actorView == null) {
                        this.setState((byte) 2);
                    } else {
                        this.actorView = null;
                        this.setButtons((byte) 0, (byte) -1, (byte) 1);
                    }
                } else {
                    GameContext.getInstance().setConfirmPending(true);
                }
                break;
            default:
                break;
        }

        // Digit keys are handled after the other keys in the same frame.
        this.pollKeysIfDigit();
    }

    /**
     * Login keys. On channels 1042 and 6029 the focus list has one less entry (0..5), and the
     * confirm actions differ from index 4 onward.
     */
    private void updateServer() {
        int i = GameContext.getInstance().takeKey();
        switch (i) {
            case 2048:
            case 524288:
                this.deleteInputChar();
                this.clearInput();
                break;
            case 4096:
                this.commitInput();
                if (Fonts.channelId != 1042 && Fonts.channelId != 6029) {
                    if (this.selectedIndex2 >= 0) {
                        --this.selectedIndex2;
                        if (this.selectedIndex2 < 0) {
                            this.selectedIndex2 = 6;
                        }
                    }
                } else if (this.selectedIndex2 >= 0) {
                    --this.selectedIndex2;
                    if (this.selectedIndex2 < 0) {
                        this.selectedIndex2 = 5;
                    }
                }

                this.clearInput();
                break;
            case 8192:
                this.commitInput();
                if (Fonts.channelId != 1042 && Fonts.channelId != 6029) {
                    if (this.selectedIndex2 < 7) {
                        ++this.selectedIndex2;
                        if (this.selectedIndex2 > 6) {
                            this.selectedIndex2 = 0;
                        }
                    }
                } else if (this.selectedIndex2 < 6) {
                    ++this.selectedIndex2;
                    if (this.selectedIndex2 > 5) {
                        this.selectedIndex2 = 0;
                    }
                }

                this.clearInput();
                break;
            case 16384:
                // Left and right move only within the button row (indexes 3 and up) and stop at
                // the ends.
                if (this.selectedIndex2 > 3) {
                    --this.selectedIndex2;
                }
                break;
            case 32768:
                if (this.selectedIndex2 > 2) {
                    ++this.selectedIndex2;
                    if (this.selectedIndex2 > 6) {
                        this.selectedIndex2 = 6;
                    }
                }
                break;
            case 65536:
            case 262144:
                if (GameContext.getInstance().wasConfirmed()) {
                    this.commitInput();
                    if (Fonts.channelId != 1042 && Fonts.channelId != 6029) {
                        switch (this.selectedIndex2) {
                            case 0:
                            case 1:
                                GameContext.getInstance().setConfirmPending(false);
                                MusicPlayer.getInstance().openInput(Actions.loginInputTitle, (byte) 0);
                                return;
                            case 2:
                                // Lengths are checked as 1..11 for the password and 1..20 for the
                                // name, the same limits commitInput uses.
                                if (this.inputB.length() >= 1 && this.inputB.length() <= 11) {
                                    this.inputAVisible = true;
                                    this.inputBVisible = !this.inputBVisible;
                                    return;
                                }

                                this.enterMessage(Actions.passwordError, (byte) -1, (byte) 1);
                                return;
                            case 3:
                                if (this.inputA.length() >= 1 && this.inputA.length() <= 20
                                        && this.inputB.length() >= 1
                                        && this.inputB.length() <= 11) {
                                    this.submitEntry();
                                    return;
                                }

                                this.enterMessage(Actions.loginError, (byte) -1, (byte) 1);
                                return;
                            case 4:
                                GameContext.getInstance().showMessage(Texts.featureNotice);
                                return;
                            case 5:
                                if (Fonts.channelId != 1042 && Fonts.channelId != 6029) {
                                    this.setState((byte) 9);
                                    return;
                                }

                                this.setState((byte) 10);
                                return;
                            case 6:
                                ScreenManager.getInstance().setState((byte) 7);
                                DialogManager.getInstance().show((byte) 104, this.landDict.lookup(42), (byte) 2);
                                return;
                            default:
                                return;
                        }
                    }

                    switch (this.selectedIndex2) {
                        case 0:
                        case 1:
                            GameContext.getInstance().setConfirmPending(false);
                            MusicPlayer.getInstance().openInput(Actions.loginInputTitle, (byte) 0);
                            return;
                        case 2:
                            if (this.inputB.length() >= 1 && this.inputB.length() <= 11) {
                                this.inputAVisible = true;
                                this.inputBVisible = !this.inputBVisible;
                                return;
                            }

                            this.enterMessage(Actions.passwordError, (byte) -1, (byte) 1);
                            return;
                        case 3:
                            if (this.inputA.length() >= 1 && this.inputA.length() <= 20
                                    && this.inputB.length() >= 1
                                    && this.inputB.length() <= 11) {
                                this.submitEntry();
                                return;
                            }

                            this.enterMessage(Actions.loginError, (byte) -1, (byte) 1);
                            return;
                        case 4:
                            this.setState((byte) 9);
                            return;
                        case 5:
                            ScreenManager.getInstance().setState((byte) 7);
                            DialogManager.getInstance().show((byte) 104, this.landDict.lookup(42), (byte) 2);
                            return;
                        default:
                            return;
                    }
                }

                GameContext.getInstance().setConfirmPending(true);
                break;
            case 131072:
                if (GameContext.getInstance().wasConfirmed()) {
                    if (this.actorView == null) {
                        this.setState((byte) 2);
                    } else {
                        this.actorView = null;
                        this.setButtons((byte) 0, (byte) -1, (byte) 1);
                    }
                } else {
                    GameContext.getInstance().setConfirmPending(true);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Help screen: three list entries, with text wrapped to the panel width minus one icon.
     */
    private void enterPicker() {
        this.clearTable();
        this.listItems = new short[]{6, 7, 3};
        StringBuffer str = new StringBuffer();
        str.append(Actions.helpInfo);
        this.lines = TextRenderer.wrap(str.toString(), this.scrollBarY - Fonts.iconSize);
        this.selectedIndex2 = 0;
        this.setButtons((byte) 0, (byte) -1, (byte) 1);
    }

    private void drawShopList(Graphics g) {
        this.drawBackground(g);
        this.drawTitle(g, this.faceDict.lookup(8));
        ImageDrawer.drawGradientRect(this.scrollBarX, 32, this.scrollBarY, this.scrollBarW,
                new int[]{9263661, 14995858}, true);
        TextRenderer.drawLines(g, this.lines, this.scrollBarX + 4, 32,
                this.scrollBarW - (Fonts.lineHeight >> 1), 9263661, 20);
        ImageDrawer.drawGradientRect(this.scrollBarX, this.scrollBarH, this.scrollBarY, this.scrollBarX2,
                new int[]{9263661, 14995858, 14995858, 15768897, 16314576}, true);
        Hud.getInstance().drawHighlight(this.listX, this.listY + this.listRowH * this.selectedIndex2,
                this.listW, this.listH);
        int i;
        // Channels 1042 and 6029 draw only the first two entries.
        if (Fonts.channelId != 1042 && Fonts.channelId != 6029) {
            for (i = 1; i <= 3; ++i) {
                this.gridSprite.drawFrame(g, this.listItems[i - 1], 0,
                        this.roleOrigin.cell(i, 1).centerX(), this.roleOrigin.cell(i, 1).centerY());
            }
        } else {
            for (i = 1; i <= 2; ++i) {
                this.gridSprite.drawFrame(g, this.listItems[i - 1], 0,
                        this.roleOrigin.cell(i, 1).centerX(), this.roleOrigin.cell(i, 1).centerY());
            }
        }

    }

    private void updateResults() {
        int i = GameContext.getInstance().takeKey();
        switch (i) {
            case 4096:
                --this.selectedIndex2;
                if (this.selectedIndex2 < 0) {
                    this.selectedIndex2 = 2;
                }
                break;
            case 8192:
                ++this.selectedIndex2;
                if (this.selectedIndex2 > 2) {
                    this.selectedIndex2 = 0;
                }
                break;
            case 65536:
            case 262144:
                if (GameContext.getInstance().wasConfirmed()) {
                    switch (this.selectedIndex2) {
                        case 0:
                            GameContext.getInstance().setConfirmPending(false);
                            MusicPlayer.getInstance().openInput(Actions.roleNameInputTitle, (byte) 2);
                            return;
                        case 1:
                            GameContext.getInstance().showMessage(Texts.featureNotice);
                            return;
                        case 2:
                            GameContext.getInstance().showMessage(Texts.featureNotice);
                            return;
                        default:
                            return;
                    }
                }

                GameContext.getInstance().setConfirmPending(true);
                break;
            case 131072:
                if (GameContext.getInstance().wasConfirmed()) {
                    this.setState((byte) 2);
                } else {
                    GameContext.getInstance().setConfirmPending(true);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Server list. Each row is lineHeight + 6 px and all rows share the height equally.
     * pendingState is reused here as the number of visible rows. For example, screenHeight 320 and
     * lineHeight 14 give (320-68)/20 = 12 rows.
     */
    private void enterLevelSelect() {
        Fonts.statusLabels = Actions.statusLabels;
        this.dlgX = (short) Fonts.serverNames.length;
        int x = 22;
        int y = 44;
        short w = (short) (Fonts.screenWidth - (x << 1));
        this.dlgH = (short) (this.dlgX * (Fonts.lineHeight + 6));
        this.dlgRows = new short[this.dlgX];

        for (short i1 = 0; i1 < this.dlgX; ++i1) {
            this.dlgRows[i1] = (short) (100 / this.dlgX);
        }

        this.roleBuf = new Grid((short) x, (short) y, w, this.dlgH, this.dlgX, (short) 1, this.dlgRows, new short[]{100});
        this.scrollSpeed = this.dlgX;
        this.selectedIndex2 = 0;
        // 68 px = 32 caption + 12 padding + 24 soft-key bar.
        this.pendingState = (byte) ((Fonts.screenHeight - 32 - 12 - 24) / (Fonts.lineHeight + 6));
        if (this.dlgX > 0) {
            this.setButtons((byte) 0, (byte) -1, (byte) 1);
        } else {
            this.setButtons((byte) -1, (byte) -1, (byte) 1);
        }

    }

    private void drawResults(Graphics g) {
        GameContext.getInstance().drawCaption(g, this.landDict.lookup(44));
        int offsetX = 0;
        int offsetY = 0;
        ImageDrawer.setClip(12, 38, Fonts.screenWidth - 24, Fonts.screenHeight - 32 - 24 - 12);
        // Draws up to pendingState rows starting at scroll offset selectedIndex2. When every
        // server fits, the offset is forced to 0.
        short n = this.pendingState;
        short top = this.selectedIndex2;
        if (n > this.scrollSpeed) {
            n = this.scrollSpeed;
            top = 0;
        }

        for (int i1 = 0; i1 < n; ++i1) {
            ImageDrawer.drawGradientRect(this.roleBuf.cell(i1 + 1, 1).x(), this.roleBuf.cell(i1 + 1, 1).y(),
                    this.roleBuf.cell(i1 + 1, 1).width(), this.roleBuf.cell(i1 + 1, 1).height() - 2,
                    new int[]{9263661, i1 == this.selectedIndex ? 16753705 : 16642234}, true);
            int fc;
            int sc;
            // Offline servers are greyed out, and their status labels are skipped.
            if (Fonts.serverOnline[i1 + top]) {
                fc = 5006916;
                sc = 4642587;
            } else {
                fc = 8288376;
                sc = 13092807;
            }

            TextRenderer.drawOutlined(g, Fonts.serverNames[i1 + top],
                    this.roleBuf.cell(i1 + 1, 1).x(), this.roleBuf.cell(i1 + 1, 1).y(), sc, fc, 20);
            if (Fonts.serverStatus[i1 + top] == 1 && Fonts.serverOnline[i1 + top]) {
                this.dlgW = Actions.statusColors[0];
                ImageDrawer.drawString(Fonts.statusLabels[0],
                        this.roleBuf.cell(i1 + 1, 1).x() + this.roleBuf.cell(i1 + 1, 1).width(),
                        this.roleBuf.cell(i1 + 1, 1).y(), this.dlgW, 24);
            } else if (Fonts.serverStatus[i1 + top] == 2 && Fonts.serverOnline[i1 + top]) {
                this.dlgW = Actions.statusColors[1];
                ImageDrawer.drawString(Fonts.statusLabels[1],
                        this.roleBuf.cell(i1 + 1, 1).x() + this.roleBuf.cell(i1 + 1, 1).width(),
                        this.roleBuf.cell(i1 + 1, 1).y(), this.dlgW, 24);
            } else if (Fonts.serverStatus[i1 + top] == 3 && Fonts.serverOnline[i1 + top]) {
                this.dlgW = Actions.statusColors[2];
                ImageDrawer.drawString(Fonts.statusLabels[2],
                        this.roleBuf.cell(i1 + 1, 1).x() + this.roleBuf.cell(i1 + 1, 1).width(),
                        this.roleBuf.cell(i1 + 1, 1).y(), this.dlgW, 24);
            }
        }

        int barX = 12 + Fonts.screenWidth - 24 - 8;
        int barTop = 38;
        int barHeight = Fonts.screenHeight - 32 - 24 - 12;
        GameContext.getInstance().drawScrollBar(g, barX, barTop, barTop + barHeight, 1, this.scrollSpeed - this.pendingState + 1,
                this.selectedIndex2);
        ImageDrawer.setClip(0, 0, Fonts.screenWidth, Fonts.screenHeight);
    }

    /**
     * Server-list keys: the cursor moves within the visible rows first and the list scrolls only
     * at the edges, so the server index is selectedIndex + selectedIndex2.
     */
    private void updateShop() {
        int i = GameContext.getInstance().takeKey();
        switch (i) {
            case 1:
                Options.getInstance().enabled = !Options.getInstance().enabled;
                GameContext.getInstance().showMessage(this.landDict.lookup(45) + Options.getInstance().enabled);
                break;
            case 4096:
                if (this.selectedIndex > 0) {
                    --this.selectedIndex;
                } else if (this.selectedIndex2 > 0) {
                    --this.selectedIndex2;
                }
                break;
            case 8192:
                if (this.selectedIndex < (Fonts.serverOnline.length > this.pendingState ? (int) this.pendingState
                        : Fonts.serverOnline.length) - 1) {
                    ++this.selectedIndex;
                } else if (this.selectedIndex2 < this.dlgX - this.pendingState) {
                    ++this.selectedIndex2;
                }
                break;
            case 65536:
            case 262144:
                // Busy blocks further keys until the selection reply arrives.
                GameContext.getInstance().setBusy(true);
                this.enterMessage(this.strExit, (byte) -1, (byte) -1);
                if (Fonts.serverSelection == null) {
                    Fonts.serverSelection = new byte[2];
                }

                Fonts.serverSelection[0] = (byte) this.selectedIndex;
                Fonts.serverSelection[1] = (byte) this.selectedIndex2;
                Fonts.serverId = Fonts.serverIds[this.selectedIndex + this.selectedIndex2];
                LoginHelper.saveServer(Fonts.serverId);
                BattleController.getInstance().sendSelection(Fonts.serverIds[this.selectedIndex + this.selectedIndex2]);
                break;
            case 131072:
                if (this.actorView == null) {
                    this.setState((byte) 2);
                    ScreenManager.getInstance().onBack();
                } else {
                    this.actorView = null;
                }
                break;
            default:
                break;
        }

    }

    private void drawTitle(Graphics g, String str, int x, int y) {
        ImageDrawer.drawString(str, x, y, 3808001, 20);
    }

    /**
     * Copies the chosen options (shopRow, shopCol, shopSlot are 0-based) into the preview actor as
     * 1-based indexes, reloads its look and rebuilds the help text for the focused field.
     */
    public void refreshPreview() {
        if (actorBuf != null) {
            actorBuf.variantIndex = (byte) (this.shopRow + 1);
            actorBuf.styleIndex = (byte) (this.shopCol + 1);
            actorBuf.jobIndex = (byte) (this.shopSlot + 1);
            GameContext.getInstance().addActor(actorBuf);
            GameContext.getInstance().removeActor(actorBuf);
            actorBuf.refresh(true);
        }

        this.shopTitle = this.shopRow == 0 ? Role.nameOf((byte) (this.shopSlot + 1))
                : Role.nameOf((byte) (this.shopSlot + 1));
        if (this.shopSlot == 1) {
            this.cardLabel = this.shopRow == 0 ? Role.nameOf(this.shopSlot)
                    : Role.nameOf((byte) (this.shopSlot + 1));
        }

        this.cardLabel2 = this.landDict.lookup(46) + this.shopTitle + this.landDict.lookup(47);
        this.cardText = this.landDict.lookup(48) + this.cardLabel + this.landDict.lookup(49)
                + this.shopTitle + this.landDict.lookup(50);
        this.cardText2 = this.landDict.lookup(51) + this.landDict.lookup(52) + this.shopTitle + this.landDict.lookup(53)
                + this.shopTitle + this.landDict.lookup(54) + this.shopTitle + this.landDict.lookup(55);
        this.cardText3 = this.landDict.lookup(56) + this.shopTitle + this.landDict.lookup(57);
        if (this.levelIndex == 0) {
            this.lines = TextRenderer.wrap(Actions.nameHint, this.faceRow - 6 - 21);
        } else if (this.levelIndex == 1) {
            if (this.shopRow == 0) {
                this.lines = TextRenderer.wrap(this.strNote, this.faceRow - 3 - 21);
            } else {
                this.lines = TextRenderer.wrap(this.strHint, this.faceRow - 3 - 21);
            }
        } else if (this.levelIndex == 2) {
            this.lines = TextRenderer.wrap(Actions.styleHint, this.faceRow - 21);
        } else if (this.levelIndex == 3) {
            if (this.shopSlot == 0) {
                this.lines = TextRenderer.wrap(this.cardLabel2, this.faceRow - 30);
            } else if (this.shopSlot == 1) {
                this.lines = TextRenderer.wrap(this.cardText, this.faceRow - 30);
            } else if (this.shopSlot == 2) {
                this.lines = TextRenderer.wrap(this.cardText2, this.faceRow - 30);
            } else if (this.shopSlot == 3) {
                this.lines = TextRenderer.wrap(this.cardText3, this.faceRow - 30);
            }
        }

        // The text scroll restarts whenever new help lines are ready.
        if (this.lines != null) {
            TextRenderer.resetScroll();
        }

    }

    /**
     * Role creation. It starts from a random temporary actor and then picks random option values
     * itself. The final refreshPreview syncs the actor to those values.
     */
    private void enterShop() {
        int roleId = 0;
        String name = "";
        int level = 0;
        byte style = (byte) MathUtil.random(1, 2);
        int setup = 0;
        byte job = (byte) MathUtil.random(1, 4);
        byte variant = (byte) MathUtil.random(1, 2);
        actorBuf = new MapActor();
        this.configureActor(actorBuf, roleId, name, job, (short) level, style, (byte) setup, variant);
        GameContext.getInstance().addActor(actorBuf);
        GameContext.getInstance().removeActor(actorBuf);
        this.lines = null;
        this.levelIndex = 0;
        // Needs buttons already allocated by prepareSlots, which initActorTable calls.
        this.buttons[1] = 0;
        this.buttons[2] = 0;
        this.buttons[3] = 0;
        this.shopRow = (byte) (actorBuf.variantIndex - 1);
        this.shopCol = (byte) (actorBuf.styleIndex - 1);
        this.shopSlot = (byte) (actorBuf.jobIndex - 1);
        this.setButtons((byte) 2, (byte) -1, (byte) 1);
        actorBuf.setLook((byte) 0, (byte) 2, (byte) 1);
        actorBuf.advance(0);
        this.faceReady = true;
        this.listSprite = ResourceLoader.loadSprite(1,
                ResourceLoader.buildKey(this.faceTitle, this.faceTitle),
                this.faceTitle, this.faceTitle, "loading");
        this.faceSprites = new AnimatedSprite[2];

        for (int i = 0; i < this.faceSprites.length; ++i) {
            this.faceSprites[i] = ResourceLoader.loadSprite(1, ResourceLoader.buildKey(this.faceHint, i + ""),
                    this.faceHint, this.faceHint, "loading");
        }

        this.faceSprites[0].setAction(1);
        this.faceSprites[1].setAction(3);
        // Indexed by grid row number 1..8. Odd rows are icon rows: row 3 uses frame 1, row 5 frame
        // 2, row 7 frame 3.
        this.iconFrames = new short[]{0, 0, 0, 1, 0, 2, 0, 3};
        // Field rows for levelIndex 0..3: name, then the three option rows. cardIds are the option
        // rows alone.
        this.faceSlots = new short[]{2, 4, 6, 8};
        this.cardIds = new short[]{4, 6, 8};
        this.levelIndex = 0;
        this.listIds = new short[8];

        for (int i = 0; i < 8; ++i) {
            this.listIds[i] = 12;
        }

        short x = (short) ((Fonts.screenWidth >> 1) - Fonts.iconSize);
        int y = 38;
        short w = (short) (Fonts.screenWidth - ((Fonts.screenWidth >> 1) - Fonts.iconSize)
                - 12 - 2);
        short fullHeight = (short) (Fonts.lineHeight * 8);
        short maxHeight = (short) (Fonts.screenHeight - 32 - 24 - 6);
        // The eight rows fit the screen height, leaving 62 px for caption, bar and gap.
        short h = fullHeight > maxHeight ? maxHeight : fullHeight;

        this.roleBuf = new Grid(x, (short) y, w, h, (short) 8, (short) 1, this.listIds, new short[]{100});
        this.cardW = this.roleBuf.cell(1, 1).width();
        this.cardH = this.roleBuf.cell(1, 1).height();
        this.faceX = 16;
        this.faceW = this.roleBuf.cell(1, 1).centerY();
        this.faceH = (short) (Fonts.screenWidth - w - 24 - this.faceX);
        this.faceGap = (short) (this.roleBuf.cell(8, 1).centerY() - this.faceW);
        this.faceBotY = Fonts.screenHeight - 24 - 8
                - (this.roleBuf.cell(8, 1).y() + this.roleBuf.cell(8, 1).height() + 8);
        this.faceRow = this.roleBuf.cell(8, 1).x() + this.roleBuf.cell(8, 1).width() - 12 - 4;
        this.faceTopY = this.roleBuf.cell(8, 1).y() + this.roleBuf.cell(8, 1).height() + 8;
        this.shopRow = (byte) MathUtil.random(0, 2);
        this.shopCol = (byte) MathUtil.random(0, 2);
        this.shopSlot = (byte) MathUtil.random(0, 4);
        this.refreshPreview();
    }

    private void resetResults() {
        this.listSprite = null;
        this.faceSprites = null;
        this.iconFrames = null;
        this.faceSlots = null;
        this.cardIds = null;
        this.listIds = null;
        this.lines = null;
        this.faceX = 0;
        this.faceW = 0;
        this.faceGap = 0;
        this.faceH = 0;
        this.faceBotY = 0;
        this.faceRow = 0;
        this.faceTopY = 0;
        getInstance().inputD = "";
    }

    private void drawShop(Graphics g) {
        GameContext.getInstance().drawCaption(g, this.landDict.lookup(58));
        ImageDrawer.setClip(0, 0, Fonts.screenWidth, Fonts.screenHeight - 32);
        ImageDrawer.drawGradientRect(this.roleBuf.cell(1, 1).x(), this.roleBuf.cell(1, 1).y(),
                this.roleBuf.cell(1, 1).width(), this.roleBuf.cell(1, 1).height() * 8 + 4,
                new int[]{14799766, 16772796}, true);

        for (int i = 1; i <= 8; ++i) {
            // Even rows are value boxes with arrows (the name row has none). Odd rows carry only
            // an icon.
            if ((i & 1) == 0) {
                ImageDrawer.drawGradientRect(this.roleBuf.cell(i, 1).x() + 2, this.roleBuf.cell(i, 1).y(),
                        this.roleBuf.cell(i, 1).width() - 4, this.roleBuf.cell(i, 1).height(),
                        new int[]{15768897, 14995858}, true);
                if (i != 2) {
                    this.faceSprites[0].drawFrame(g, 0, 0, this.roleBuf.cell(i, 1).x() + 2 + this.cardX,
                            this.roleBuf.cell(i, 1).y() + (this.cardY >> 1));
                    this.faceSprites[0].drawFrame(g, 2, 0, this.roleBuf.cell(i, 1).x()
                            + this.roleBuf.cell(i, 1).width() - this.cardX - 2,
                            this.roleBuf.cell(i, 1).y() + (this.cardY >> 1));
                }
            } else {
                this.listSprite.drawFrame(g, this.iconFrames[i], 0, this.roleBuf.cell(i, 1).x() + 2,
                        this.roleBuf.cell(i, 1).y() + 1);
            }

            if (i == 2) {
                ImageDrawer.drawTextBox(this.inputD, this.roleBuf.cell(i, 1).x(),
                        this.roleBuf.cell(i, 1).y(), this.roleBuf.cell(i, 1).centerX(),
                        this.roleBuf.cell(i, 1).centerY(), this.roleBuf.cell(i, 1).width(),
                        this.roleBuf.cell(i, 1).height(), (short) 0, 8142636);
            } else if (i == 4) {
                ImageDrawer.drawString((this.shopRow + 1) + "/2", this.roleBuf.cell(i - 1, 1).x()
                        + this.roleBuf.cell(i - 1, 1).width(),
                        this.roleBuf.cell(i - 1, 1).y(), 8142636, 24);
                ImageDrawer.drawTextBox(this.shopRow == 0 ? Fonts.choiceOneText : Fonts.choiceTwoText,
                        this.roleBuf.cell(i, 1).x(), this.roleBuf.cell(i, 1).y(),
                        this.roleBuf.cell(i, 1).centerX(), this.roleBuf.cell(i, 1).centerY(),
                        this.roleBuf.cell(i, 1).width(), this.roleBuf.cell(i, 1).height(), (short) 0, 8142636);
            } else if (i == 6) {
                ImageDrawer.drawString((this.shopCol + 1) + "/2", this.roleBuf.cell(i - 1, 1).x()
                        + this.roleBuf.cell(i - 1, 1).width(),
                        this.roleBuf.cell(i - 1, 1).y(), 8142636, 24);
                ImageDrawer.drawTextBox(this.shopCol == 0 ? Texts.styleOneText : Texts.styleTwoText,
                        this.roleBuf.cell(i, 1).x(), this.roleBuf.cell(i, 1).y(),
                        this.roleBuf.cell(i, 1).centerX(), this.roleBuf.cell(i, 1).centerY(),
                        this.roleBuf.cell(i, 1).width(), this.roleBuf.cell(i, 1).height(), (short) 0, 8142636);
            } else if (i == 8) {
                ImageDrawer.drawString((this.shopSlot + 1) + "/4", this.roleBuf.cell(i - 1, 1).x()
                        + this.roleBuf.cell(i - 1, 1).width(),
                        this.roleBuf.cell(i - 1, 1).y(), 8142636, 24);
                ImageDrawer.drawTextBox(this.shopRow == 0 ? Role.nameOf((byte) (this.shopSlot + 1))
                        : Role.nameOf((byte) (this.shopSlot + 1)),
                        this.roleBuf.cell(i, 1).x(), this.roleBuf.cell(i, 1).y(),
                        this.roleBuf.cell(i, 1).centerX(), this.roleBuf.cell(i, 1).centerY(),
                        this.roleBuf.cell(i, 1).width(), this.roleBuf.cell(i, 1).height(), (short) 0, 8142636);
            }
        }

        for (int i = 0; i < 4; ++i) {
            if (this.levelIndex == i) {
                ImageDrawer.drawGradientRect(this.roleBuf.cell(this.faceSlots[this.levelIndex], 1).x() + 2,
                        this.roleBuf.cell(this.faceSlots[this.levelIndex], 1).y(),
                        this.roleBuf.cell(this.faceSlots[this.levelIndex], 1).width() - 4,
                        this.roleBuf.cell(this.faceSlots[this.levelIndex], 1).height(), new int[]{3947763}, false);
                if (i != 0) {
                    this.faceSprites[0].draw(g, this.roleBuf.cell(this.faceSlots[this.levelIndex], 1).x()
                            + 2 + this.cardX, this.roleBuf.cell(this.faceSlots[this.levelIndex], 1).y() + (this.cardY >> 1));
                    this.faceSprites[1].draw(g, this.roleBuf.cell(this.faceSlots[this.levelIndex], 1).x()
                            + this.roleBuf.cell(this.faceSlots[this.levelIndex], 1).width() - this.cardX - 2,
                            this.roleBuf.cell(this.faceSlots[this.levelIndex], 1).y() + (this.cardY >> 1));
                }
            }
        }

        ImageDrawer.drawGradientRect(this.faceX, this.faceW, this.faceH, this.faceGap, new int[]{11301955, 14995858}, true);
        if (actorBuf != null) {
            // The actor is drawn 3/4 of the way down the preview box, so its feet sit in the lower
            // part.
            actorBuf.drawAt(g, this.faceX + (this.faceH >> 1), this.faceW + ((this.faceGap >> 1) + (this.faceGap >> 2)));
        }

        ImageDrawer.drawGradientRect(this.faceX - 1, this.faceTopY, this.faceRow, this.faceBotY, new int[]
                {15768897, 16642234}, true);
        TextRenderer.drawLines(g, this.lines, this.faceX + 2, this.faceTopY, this.faceBotY - 8, 9263661, 20);
        ImageDrawer.setClip(0, 0, Fonts.screenWidth, Fonts.screenHeight);
    }

    /**
     * Option keys are read only while faceReady. The confirm and back keys below are read on every
     * frame.
     */
    private void advanceAnim() {
        int i;
        if (actorBuf != null) {
            actorBuf.animate();
        }

        if (this.faceReady) {
            i = GameContext.getInstance().takeKey();
            switch (i) {
                case 1:
                    GameContext.getInstance().setConfirmPending(false);
                    MusicPlayer.getInstance().openPreset((byte) 19);
                    break;
                case 4096:
                    if (this.levelIndex > 0) {
                        --this.levelIndex;
                    }

                    this.refreshPreview();
                    break;
                case 8192:
                    if (this.levelIndex < 3) {
                        ++this.levelIndex;
                    }

                    this.refreshPreview();
                    break;
                case 16384:
                    // Two variants, two styles and four jobs. Each value wraps around at its ends.
                    if (this.levelIndex == 1) {
                        --this.shopRow;
                        if (this.shopRow < 0) {
                            this.shopRow = 1;
                        }
                    } else if (this.levelIndex == 2) {
                        --this.shopCol;
                        if (this.shopCol < 0) {
                            this.shopCol = 1;
                        }
                    } else if (this.levelIndex == 3) {
                        --this.shopSlot;
                        if (this.shopSlot < 0) {
                            this.shopSlot = 3;
                        }
                    }

                    this.refreshPreview();
                    break;
                case 32768:
                    if (this.levelIndex == 1) {
                        ++this.shopRow;
                        if (this.shopRow > 1) {
                            this.shopRow = 0;
                        }
                    } else if (this.levelIndex == 2) {
                        ++this.shopCol;
                        if (this.shopCol > 1) {
                            this.shopCol = 0;
                        }
                    } else if (this.levelIndex == 3) {
                        ++this.shopSlot;
                        if (this.shopSlot > 3) {
                            this.shopSlot = 0;
                        }
                    }

                    this.refreshPreview();
                    break;
                default:
                    break;
            }
        }

        i = GameContext.getInstance().takeKey();
        switch (i) {
            case 65536:
                if (this.actorView == null) {
                    if (GameContext.getInstance().wasConfirmed()) {
                        if (this.levelIndex == 0) {
                            // Creation needs a name. Without one the input opens (field 0) or a
                            // prompt shows (other fields).
                            if (this.inputD.equals("")) {
                                GameContext.getInstance().setConfirmPending(false);
                                MusicPlayer.getInstance().openPreset((byte) 19);
                            } else {
                                BattleController.getInstance().setState((byte) 6);
                                BattleController.getInstance().createRole(this.inputD, this.shopRow, this.shopSlot,
                                        this.shopCol, getInstance().buttons[0]);
                                GameContext.getInstance().setBusy(true);
                                this.enterMessage(getInstance().strBack, (byte) -1, (byte) -1);
                            }
                        } else if (this.levelIndex == 1 || this.levelIndex == 2 || this.levelIndex == 3) {
                            if (this.inputD.equals("")) {
                                this.faceReady = false;
                                this.enterMessage(getInstance().strNext, (byte) 0, (byte) 1);
                            } else {
                                BattleController.getInstance().setState((byte) 6);
                                BattleController.getInstance().createRole(this.inputD, this.shopRow, this.shopSlot,
                                        this.shopCol, getInstance().buttons[0]);
                                GameContext.getInstance().setBusy(true);
                                this.enterMessage(getInstance().strBack, (byte) -1, (byte) -1);
                            }
                        }
                    } else {
                        GameContext.getInstance().setConfirmPending(true);
                    }
                } else if (GameContext.getInstance().wasConfirmed()) {
                    this.faceReady = true;
                    this.actorView = null;
                    GameContext.getInstance().setBusy(false);
                    GameContext.getInstance().setConfirmPending(false);
                    MusicPlayer.getInstance().openPreset((byte) 19);
                    this.releaseCaches((byte) 12);
                    this.setButtons((byte) 2, (byte) -1, (byte) 1);
                } else {
                    GameContext.getInstance().setConfirmPending(true);
                }
                break;
            case 131072:
                if (GameContext.getInstance().wasConfirmed()) {
                    if (this.actorView == null) {
                        this.setState((byte) 11);
                    } else {
                        this.faceReady = true;
                        this.actorView = null;
                        this.setButtons((byte) 2, (byte) -1, (byte) 1);
                    }
                } else {
                    GameContext.getInstance().setConfirmPending(true);
                }
                break;
            case 262144:
                if (this.levelIndex == 0) {
                    GameContext.getInstance().setConfirmPending(false);
                    MusicPlayer.getInstance().openPreset((byte) 19);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Scrolls the help text one pixel per frame after the scrollMax delay has run out. It wraps
     * once the text has fully passed.
     */
    private void tickCooldown(int delta) {
        if (this.lines != null && this.lines.length * Fonts.lineHeight > this.scrollPos) {
            if (this.scrollMax > 0) {
                this.scrollMax -= delta;
            } else {
                --this.pageCount;
                if (-this.pageCount >= this.scrollPos + (this.lines.length * Fonts.lineHeight - this.scrollPos)) {
                    this.pageCount = this.scrollPos;
                }
            }
        }

    }

    /**
     * Selects the last used role slot. If that slot is empty, it tries the other two in order, and
     * falls back to slot 0 when none are filled.
     */
    public void selectDefaultRole() {
        this.pageFlag = 0;
        this.dlgAlt = false;
        this.dlgSelect = 0;
        this.dlgSelect2 = 0;
        this.dlgFlag = 0;
        this.refreshNeeded = false;
        if ((MapActor) this.actorTable.get(new Integer(LoginHelper.lastRoleIndex)) == null) {
            Object previous = null;
            byte[] preferredOrder;
            if (LoginHelper.lastRoleIndex == 0) {
                preferredOrder = new byte[]{1, 2};
            } else if (LoginHelper.lastRoleIndex == 1) {
                preferredOrder = new byte[]{0, 2};
            } else {
                preferredOrder = new byte[]{0, 1};
            }

            int isSet = 0;
            for (byte i = 0; i < preferredOrder.length; ++i) {
                if (this.actorTable.containsKey(new Integer(preferredOrder[i]))) {
                    this.selectedIndex = (short) preferredOrder[i];
                    isSet = -1;
                    break;
                }
            }

            if (isSet == 0) {
                this.selectedIndex = 0;
            }
            return;
        }

        this.selectedIndex = (short) LoginHelper.lastRoleIndex;
    }

    private void clearActors() {
        this.actorTable = null;
    }

    /**
     * Bounce animation over six flag steps. From zero, (dlgSelect, dlgSelect2) goes (1,2) (2,3)
     * (3,4), then (-1,1) (-2,0) (-2,-1) (-1,0), and resets to zero at flag 5.
     */
    private void stepBounce() {
        if (this.dlgFlag == 5) {
            this.dlgFlag = 0;
            this.dlgSelect = 0;
            this.dlgSelect2 = 0;
            this.dlgAlt = false;
        } else if (this.dlgFlag == 0) {
            this.dlgSelect++;
            this.dlgSelect2++;
            if (this.dlgSelect == 1) {
                this.dlgSelect2++;
            }
            if (this.dlgSelect == 3) {
                this.dlgFlag = 1;
            }
        } else if (this.dlgFlag == 1) {
            this.dlgFlag = 2;
            this.dlgSelect -= 4;
            this.dlgSelect2 -= 3;
        } else if (this.dlgFlag == 2) {
            this.dlgFlag = 3;
            this.dlgSelect--;
            this.dlgSelect2--;
        } else if (this.dlgFlag == 3) {
            this.dlgFlag = 4;
            this.dlgSelect2--;
        } else if (this.dlgFlag == 4) {
            this.dlgFlag = 5;
            this.dlgSelect++;
            this.dlgSelect2++;
        }
    }

    private void enterRoleSelect() {
        this.resetResults();
        this.buildRoleLayout();
    }

    /**
     * dlgRoleC splits the screen 14/76/10 into title, body and bar. dlgRoleA splits the body 50/50
     * into the role column (rows 2..4 are the slots) and the info column. dlgRoleB holds four
     * label/value rows inside the info column.
     */
    private void buildRoleLayout() {
        this.dlgRoleC = new Grid((short) 0, (short) 0, Fonts.screenWidth, Fonts.screenHeight, (short) 3,
                (short) 1, new short[]{14, 76, 10}, new short[]{100});
        int margin = 8;
        short x = (short) (this.dlgRoleC.cell(2, 1).x() + margin);
        short y = this.dlgRoleC.cell(2, 1).y();
        short w = (short) (this.dlgRoleC.cell(2, 1).width() - 2 * margin);
        short h = this.dlgRoleC.cell(2, 1).height();
        this.dlgRoleA = new Grid(x, y, w, h, (short) 2, (short) 5, new short[]{50, 50}, new short[]{2, 32, 32, 32, 2});
        short infoX = (short) (this.dlgRoleA.cell(2, 1).x() + margin);
        short infoY = this.dlgRoleA.cell(2, 1).y();
        short infoW = (short) (this.dlgRoleA.cell(2, 1).width() + this.dlgRoleA.cell(2, 2).width()
                + this.dlgRoleA.cell(2, 3).width() + this.dlgRoleA.cell(2, 4).width() + this.dlgRoleA.cell(2, 5).width()
                - 2 * margin);
        short infoH = (short) (this.dlgRoleA.cell(2, 1).height() - 2 * margin);
        this.dlgRoleB = new Grid(infoX, infoY, infoW, infoH, (short) 4, (short) 2, new short[]{25, 25, 25, 25},
                new short[]{30, 70});
    }

    private void drawRoleSelect(Graphics g) {
        this.drawBackground(g);
        this.drawTitle(g, this.landDict.lookup(61));
        int margin = 8;
        ImageDrawer.drawGradientRect((short) (this.dlgRoleC.cell(2, 1).x() + margin), this.dlgRoleC.cell(2, 1).y(),
                (short) (this.dlgRoleC.cell(2, 1).width() - 2 * margin), this.dlgRoleC.cell(2, 1).height(),
                new int[]{14995858, 14995858, 14995858, 16314576}, true);
        short w1 = (short) (this.dlgRoleA.cell(1, 2).width() * 90 / 100);
        short h1 = (short) (this.dlgRoleA.cell(1, 2).height() * 70 / 100);
        ImageDrawer.drawGradientRect((short) (this.dlgRoleA.cell(1, 2).x() + (this.dlgRoleA.cell(1, 2).width() - w1) / 2),
                (short) (this.dlgRoleA.cell(1, 2).y() + (this.dlgRoleA.cell(1, 2).height() - h1) / 2), w1, h1,
                new int[]{this.selectedIndex == 0 ? 16215570 : 11301955, this.selectedIndex == 0 ? 16033125 : 14995858},
                true);
        short w2 = (short) (this.dlgRoleA.cell(1, 3).width() * 90 / 100);
        short h2 = (short) (this.dlgRoleA.cell(1, 3).height() * 70 / 100);
        ImageDrawer.drawGradientRect((short) (this.dlgRoleA.cell(1, 3).x() + (this.dlgRoleA.cell(1, 3).width() - w2) / 2),
                (short) (this.dlgRoleA.cell(1, 3).y() + (this.dlgRoleA.cell(1, 3).height() - h2) / 2), w2, h2,
                new int[]{this.selectedIndex == 1 ? 16215570 : 11301955, this.selectedIndex == 1 ? 16033125 : 14995858},
                true);
        short w3 = (short) (this.dlgRoleA.cell(1, 4).width() * 90 / 100);
        short h3 = (short) (this.dlgRoleA.cell(1, 4).height() * 70 / 100);
        ImageDrawer.drawGradientRect((short) (this.dlgRoleA.cell(1, 4).x() + (this.dlgRoleA.cell(1, 4).width() - w3) / 2),
                (short) (this.dlgRoleA.cell(1, 4).y() + (this.dlgRoleA.cell(1, 4).height() - h3) / 2), w3, h3,
                new int[]{this.selectedIndex == 2 ? 16215570 : 11301955, this.selectedIndex == 2 ? 16033125 : 14995858},
                true);
        ImageDrawer.drawGradientRect((short) (this.dlgRoleA.cell(2, 1).x() + margin), this.dlgRoleA.cell(2, 1).y(),
                (short) (this.dlgRoleA.cell(2, 1).width() + this.dlgRoleA.cell(2, 2).width()
                        + this.dlgRoleA.cell(2, 3).width() + this.dlgRoleA.cell(2, 4).width()
                        + this.dlgRoleA.cell(2, 5).width() - 2 * margin),
                (short) (this.dlgRoleA.cell(2, 1).height() - 2 * margin), new int[]{12026667, 16442771}, true);
        // Role slots are Integer keys 0..2 in actorTable. Empty slots have no entry.
        for (byte b = 0; b < 3; b++) {
            MapActor actor = (MapActor) this.actorTable.get(new Integer(b));
            if (actor != null) {
                actor.posX = this.dlgRoleA.cell(1, b + 2).centerX();
                actor.posY = (short) (this.dlgRoleA.cell(1, b + 2).centerY() + 20);
                actor.drawAt(g, actor.posX, actor.posY);
            }
        }
        MapActor selected = (MapActor) this.actorTable.get(new Integer(this.selectedIndex));
        if (selected != null) {
            g.setColor(8142636);
            String name = selected.name;
            short level = (short) selected.level;
            String job = Role.nameOf(selected.jobIndex);
            String variant = selected.variantIndex == 1 ? Fonts.choiceOneText : Fonts.choiceTwoText;
            String[] labels = {this.landDict.lookup(62), this.landDict.lookup(63), this.landDict.lookup(64), this.landDict.lookup(65)};
            String[] values = {name, "" + level, job, variant};
            for (int i = 0; i < labels.length; i++) {
                TextRenderer.drawLabel(labels[i], this.dlgRoleB.cell(1 + i, 1).x(), this.dlgRoleB.cell(1 + i, 1).y() + 2,
                        this.dlgRoleB.cell(1 + i, 1).width(), 8142636, 0, true);
                ImageDrawer.drawGradientRect(this.dlgRoleB.cell(1 + i, 2).x(), this.dlgRoleB.cell(1 + i, 2).y() + 2,
                        this.dlgRoleB.cell(1, 2).width(), this.dlgRoleB.cell(1, 2).height() - 4,
                        new int[]{14995858, 16642234}, true);
                ImageDrawer.drawTextBox(values[i], this.dlgRoleB.cell(1 + i, 2).x(), this.dlgRoleB.cell(1 + i, 2).y(),
                        this.dlgRoleB.cell(1 + i, 2).centerX(), this.dlgRoleB.cell(1 + i, 2).centerY(),
                        this.dlgRoleB.cell(1 + i, 2).width(), this.dlgRoleB.cell(1 + i, 2).height(), (short) 0, 8142636);
            }
            if (!GameContext.getInstance().touchEnabled) {
                ImageDrawer.drawString(this.landDict.lookup(9), Fonts.screenWidth / 2,
                        this.dlgRoleB.cell(4, 1).height() + this.dlgRoleB.cell(4, 1).y(), 16711680, 17);
            }
        }
        // Calling this while painting keeps the soft keys in step with the chosen slot.
        this.setSelectedRole(this.selectedIndex);
        GameContext.getInstance().restartLongPress();
    }

    /**
     * Role-select keys. Delete asks for confirmation through a dialog. Confirm enters the game for
     * a filled slot, or opens creation (state 12) for an empty one.
     */
    private void drawSplash() {
        int i = GameContext.getInstance().takeKey();
        switch (i) {
            case 2048:
            case 524288:
                if (this.actorTable.containsKey(new Integer(this.selectedIndex))) {
                    ScreenManager.getInstance().setState((byte) 7);
                    DialogManager.getInstance()
                            .show((byte) 100, this.strTitle
                                    + ((MapActor) this.actorTable.get(new Integer(this.selectedIndex))).name
                                    + " \uff1f",
                                    (byte) 2);
                }
                break;
            case 16384:
                --this.selectedIndex;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 2;
                }

                this.selectItem(this.selectedIndex);
                break;
            case 32768:
                ++this.selectedIndex;
                if (this.selectedIndex > 2) {
                    this.selectedIndex = 0;
                }

                this.selectItem(this.selectedIndex);
                break;
            case 65536:
            case 262144:
                if (this.actorView == null) {
                    if (this.actorTable != null && this.actorTable.containsKey(new Integer(this.selectedIndex))) {
                        GameContext.getInstance().setBusy(true);
                        this.enterMessage(this.strWord7, (byte) -1, (byte) -1);
                        Battle.getInstance().clear();
                        BattleController.getInstance().setState((byte) 7);
                        BattleController.getInstance().enterRole(
                                ((MapActor) this.actorTable.get(new Integer(this.selectedIndex))).roleId);
                        Battle.getInstance().prepare();
                        this.cardOpen = false;
                        // The slot is saved only when it changed, avoiding a needless write.
                        if (this.selectedIndex != LoginHelper.lastRoleIndex) {
                            LoginHelper.saveRoleIndex((byte) this.selectedIndex);
                        }
                    } else {
                        this.buttons[0] = (byte) this.selectedIndex;
                        this.cardOpen = true;
                        getInstance().setState((byte) 12);
                    }
                }
                break;
            case 131072:
                if (this.actorView == null) {
                    this.cardOpen = false;
                    this.setState((byte) 3);
                    this.clearActors();
                } else {
                    this.actorView = null;
                }
                break;
            default:
                break;
        }

    }

    public void startSelectedRole() {
        GameContext.getInstance().setBusy(true);
        this.enterMessage(this.strStart, (byte) -1, (byte) -1);
        this.buttons[0] = (byte) this.selectedIndex;
        BattleController.getInstance().sendSelection(((MapActor) this.actorTable.get(new Integer(this.selectedIndex))).roleId);
    }

    public void selectItem(short id) {
        this.setSelectedRole(id);
        // An empty slot sets pageFlag to 2. A filled slot starts the bounce from zero.
        if (this.actorTable == null || !this.actorTable.containsKey(new Integer(id))) {
            this.pageFlag = 2;
        } else {
            if (this.pageFlag == 2) {
                this.pageFlag = 3;
            }

            this.dlgAlt = true;
            this.dlgSelect = 0;
            this.dlgSelect2 = 0;
            this.dlgFlag = 0;
        }

    }

    /**
     * An empty slot shows create/back buttons; a filled slot shows enter, delete and back.
     */
    public void setSelectedRole(short id) {
        this.selectedIndex = id;
        if (this.actorTable == null || this.actorTable.isEmpty() || !this.actorTable.containsKey(new Integer(id))) {
            this.setButtons((byte) 2, (byte) -1, (byte) 1);
        } else {
            this.setButtons((byte) 0, (byte) 3, (byte) 1);
        }

    }

    /**
     * Each value is a button graphic row index, and -1 hides that button.
     */
    public void setButtons(byte left, byte middle, byte right) {
        this.buttonState[0] = left;
        this.buttonState[1] = middle;
        this.buttonState[2] = right;
    }

    private void drawButtons(byte[] buttonState) {
        ImageDrawer.setClip(0, 0, Fonts.screenWidth, Fonts.screenHeight);
        if (buttonState[0] != -1) {
            // Each button is a 54 x 24 strip taken from row buttonState*24 of imgLoading2 and
            // anchored to the bottom edge.
            ImageDrawer.drawRegion(this.imgLoading2, 0, Fonts.screenHeight - 24, 0, buttonState[0] * 24, 54, 24,
                    0, 20);
        }

        if (buttonState[1] != -1) {
            // Without touch, the centre slot shows a text hint instead of a button.
            if (GameContext.getInstance().touchEnabled) {
                ImageDrawer.drawRegion(this.imgLoading2, (Fonts.screenWidth - 55) / 2, Fonts.screenHeight - 24,
                        0, buttonState[1] * 24, 54, 24, 0, 20);
            } else {
                this.drawSoftKeyHint();
            }
        }

        if (buttonState[2] != -1) {
            ImageDrawer.drawRegion(this.imgLoading2, Fonts.screenWidth - 55, Fonts.screenHeight - 24, 0,
                    buttonState[2] * 24, 54, 24, 0, 20);
        }

    }

    private void drawSoftKeyHint() {
        if (this.refreshNeeded) {
            GameContext.getInstance().restartLongPress();
        }

        ImageDrawer.setColor(16711680);
        ImageDrawer.drawString(this.strCancel, Fonts.screenWidth / 2, Fonts.screenHeight - 3, 16711680, 33);
    }

    private void pollKeysIfDigit() {
        if (this.actorView == null) {
            byte pending = GameContext.getInstance().pendingDigit();
            // Only keypad digits 0..9 reach text entry, and only when no message box is open.
            if (pending != -1 && pending <= 9) {
                this.drawInput((int) pending);
                GameContext.getInstance().consumeKey();
            }
        }
    }

    private void submitEntry() {
        GameContext.getInstance().setBusy(true);
        this.enterMessage(this.strSubmit, (byte) -1, (byte) -1);
        BattleController.getInstance().setState((byte) 3);
        if (Fonts.channelId != 1042 && Fonts.channelId != 6029) {
            BattleController.getInstance().login(this.inputA, this.inputB, (byte) 1);
        } else {
            BattleController.getInstance().login(this.inputA, this.inputB, (byte) 3);
        }

    }

    private void releaseCaches(byte type) {
        Resources.getInstance().release(1);
        Resources.getInstance().release(4);
        Resources.getInstance().release(5);
        Resources.getInstance().release(6);
    }

    private void releaseImages() {
        this.imgLogo = null;
        this.barSprites = null;
        this.charSprites = null;
        this.barSprite = null;
        this.rowSprites = null;
        this.gridRowA = null;
        this.gridRowB = null;
        this.gridCols = null;
        this.loadSprite = null;
        this.gridSel = null;
        this.gridOff = null;
        GameState.getInstance().savedAccount = null;
        GameState.getInstance().savedPassword = null;
    }
}
