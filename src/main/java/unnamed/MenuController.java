/*
 * Runs the game's front end as one state machine: logo and splash, loading screen, a sliding title
 * grid, the eight-item main menu, the login and registration forms, help and text pages, the
 * server list, role selection and role creation. setState does each screen's entry work, such as
 * building Grid layouts, loading sprites and setting the soft-key buttons, and then records
 * currentState. update(delta) and paint(g) both switch on currentState every frame. pollTouch runs
 * at the start of update and turns taps into synthetic key releases on GameContext, so keypad and
 * touch share the per-state key handlers. init() must run before the first paint, and update does
 * nothing until setRunning(true); actions that wait on the server set GameContext busy, open a
 * message box and hand the work to BattleController.
 */
package unnamed;

import game.CMidlet;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuController implements Screen {
    private boolean running = false;
    /**
     * Instance initializers run in textual order. This dictionary must therefore stay declared
     * above every field that calls landDict.lookup during construction, such as the str* strings,
     * splashText, formSpriteName, iconSpriteName and arrowSpriteName. If it were declared lower,
     * it would still be null when those lookups run.
     */
    private BinDict landDict = new BinDict("LandUIDict.bin");
    /**
     * Second string dictionary. It supplies the loading caption (126), the records page text and
     * title (5, 7), the about page title (6), the help title (8) and the caption above the login
     * buttons (129).
     */
    private BinDict faceDict = new BinDict("TempFaceDictTwo.bin");
    private int slideSpeed;
    /**
     * Screen ids stored in currentState. Ids 9 to 15 are written as literals elsewhere: 9 is the
     * registration form, 10 the records text page, 11 role select, 12 role creation, 14 the about
     * page and 15 the title slide. Id 13 has no case in setState, paint or update.
     */
    public final byte stateNone = -1;
    public final byte stateLogo = 0;
    public final byte stateLoading = 1;
    public final byte stateMainMenu = 2;
    public final byte stateServerList = 3;
    public final byte stateLogin = 4;
    public final byte stateHelp = 5;
    public final byte stateHelpText = 6;
    public final byte stateExitConfirm = 7;
    public final byte stateExit = 8;
    /**
     * stateHidden has the same value as stateNone (-1), and stateServer the same as
     * stateServerList (3), so either name selects the same switch case.
     */
    public final byte stateHidden = -1;
    public final byte stateServer = 3;
    /**
     * While true, updateLoading does not move on to the title slide, even when GameContext reports
     * a pending login.
     */
    public boolean suspended = false;
    /**
     * Each of these strings is looked up once, while the object is being constructed. A later
     * change to the dictionary does not reach them.
     */
    private final String strDeletePrompt = this.landDict.lookup(0);
    private final String strStart = this.landDict.lookup(1);
    private final String strOptions = this.landDict.lookup(2);
    private final String strSubmit = this.landDict.lookup(3);
    private final String strServerWait = this.landDict.lookup(4);
    public final String strBack = this.landDict.lookup(5);
    public final String strNameMissing = this.landDict.lookup(6);
    private final String strEnteringGame = this.landDict.lookup(7);
    public final String strOk = this.landDict.lookup(8);
    private final String strDeleteHint = this.landDict.lookup(9);
    private final String strDelete = this.landDict.lookup(9);
    /**
     * The help page text comes from Texts rather than the dictionary; enterTextPage uses it for
     * stateHelpText.
     */
    private final String strHelpText = Texts.helpText;
    private final String strHelp = this.landDict.lookup(12);
    private final String strVariantOneHint = this.landDict.lookup(13);
    private final String strVariantTwoHint = this.landDict.lookup(14);
    private String jobName;
    private String relatedJobName;
    private String jobOneText;
    private String jobTwoText;
    private String jobThreeText;
    private String jobFourText;
    /**
     * nameMax (20) and pickMax (11) equal the limits that commitInput and typeDigit pass as
     * literals: 20 for the account field, 11 for the password and third field.
     */
    private final byte nameMax = 20;
    private final byte pickMax = 11;
    private final byte unitStep = 1;
    public boolean dirty;
    /**
     * Starts at stateNone, which has no case in paint or update. Nothing state-specific is drawn
     * or updated until setState is first called.
     */
    public byte currentState = this.stateNone;
    /**
     * Number of server rows that fit between the caption and the button bar. enterServerList
     * computes it, and drawServerList and updateServerList use it as the size of the visible
     * window.
     */
    private byte visibleRows;
    /**
     * Its meaning depends on the state. In the server list it is the highlighted row inside the
     * visible window; in role select and creation it is the role slot, 0 to 2. setState resets it
     * to 0 unless creatingRole is set.
     */
    public short selectedIndex;
    /**
     * Its meaning depends on the state. In the login form, 0 is the account field, 1 the password,
     * 2 the save-password checkbox and 3 to 6 the buttons. In help it is button 0 to 2, and in the
     * server list it is the scroll offset of the first visible row.
     */
    public short focusIndex;
    /**
     * Wrapped text lines shared by several screens: registration info, help info and the creation
     * hint that refreshPreview builds. Each entry method overwrites whatever the previous screen
     * left.
     */
    private String[] lines;
    private Image imgLoading;
    private Image imgButtons;
    /**
     * Set when a message box or text page is entered. While it is true, drawSoftKeyHint restarts
     * the GameContext long-press timer on every draw.
     */
    private boolean refreshNeeded;
    /**
     * Role-slot bytes. Index 0 holds the slot that role select picked for creation or entry, and
     * createRole reads that slot from here.
     */
    public byte[] slotChoices;
    /**
     * Account text from the login form, kept at most 20 characters by the multi-tap editor.
     * enterLogin and fillSavedAccount may fill it from the stored account.
     */
    public String accountInput = "";
    public boolean autoLogin;
    public boolean savePassword;
    /**
     * Password text, kept at most 11 characters. drawForm shows it as one asterisk per character.
     */
    public String passwordInput = "";
    /**
     * Field edited by typeDigit and deleteInputChar when focusIndex is neither 0 nor 1; limited to
     * 11 characters.
     */
    private String otherInput = "";
    /**
     * Soft-key ids for the left, middle and right buttons. -1 hides a button; any other value
     * picks a 24-pixel-high strip of imgButtons. Only init allocates this array.
     */
    private byte[] buttonState;
    /**
     * Role-slot table keyed by Integer slot 0 to 2. update casts its values to Role and the
     * drawing code casts them to MapActor, so every stored object must satisfy both casts. A
     * missing key means the slot is empty and free for role creation.
     */
    public Hashtable actorTable;
    /**
     * Non-null while a message box is open. paint draws it over the screen, and several soft-right
     * handlers close it instead of leaving the screen.
     */
    public MessageBox messageBox;
    /**
     * Set to 2 when an empty slot is selected, and moved to 3 when an occupied slot is selected
     * after that. selectDefaultRole resets it to 0.
     */
    private byte pageFlag;
    private short hintScroll;
    /**
     * Focused creation field: 0 is the role name, 1 the variant, 2 the style and 3 the job.
     * fieldRows maps it to a rowGrid row.
     */
    public byte creationField;
    /**
     * Zero-based choices. updateCreation cycles variantChoice and styleChoice over 0 to 1 and
     * jobChoice over 0 to 3.
     */
    private byte variantChoice;
    private byte styleChoice;
    private byte jobChoice;
    /**
     * Role name typed for creation. An empty string keeps updateCreation from calling createRole,
     * and releaseCreation clears it.
     */
    public String roleNameInput = "";
    // Set when the server accepts the login, and the address handed to LoginHelper.saveServerAddress (PacketHandler2).
    public boolean loggedIn;
    public String serverAddr = "";
    private short hintScrollStart;
    /**
     * Countdown shared by two features. pressDigit sets it to tapDelay to mark a letter that is
     * still cycling, and scrollHint counts it down by delta before the creation hint starts to
     * move.
     */
    private int delayTimer;
    public short serverListSize;
    /**
     * Set by the constructor and cleared by clearInstance; getInstance returns null outside that
     * window. Methods such as drawForm and updateCreation reach fields through it.
     */
    public static MenuController instance = null;
    private Image imgLogo;
    private Image imgSplash;
    /**
     * Whole seconds since loadLogo. updateLogo recomputes it, drawLogo reads it, and releaseLogo
     * sets it back to 0.
     */
    private long elapsedSeconds;
    private long logoStartTime;
    private String splashText = this.landDict.lookup(15);
    private AnimatedSprite[] barSprites;
    private AnimatedSprite[] cursorSprites;
    private AnimatedSprite barSprite;
    private AnimatedSprite[] itemSprites;
    private AnimatedSprite loadSprite;
    /**
     * Set to 2 * focusRow + focusColumn while a direction is held or a grid item is tapped. It
     * goes back to 0 on a direction press or a held touch.
     */
    private int activeItemSprite;
    /**
     * Added to slideSpeed every frame together with 1; see updateSlide.
     */
    private int slideAcceleration = 15;
    /**
     * Current x of the sliding right and left item columns during state 15. enterSlide starts them
     * at screenWidth and 0.
     */
    private int rightSlideX;
    private int leftSlideX;
    /**
     * Main-menu cursor: focusRow runs 0 to 3 and focusColumn 0 to 1. gridMap turns the pair into
     * item 0 to 7.
     */
    private byte focusRow;
    private byte focusColumn;
    /**
     * Item numbers equal to the gridMap entries. They serve as case labels in updateMainMenu and
     * in pollTouch's tap checks; left items are even and right items odd.
     */
    private final byte itemFirstLeft = 0;
    private final byte itemFirstRight = 1;
    private final byte itemSecondLeft = 2;
    private final byte itemSecondRight = 3;
    private final byte itemThirdLeft = 4;
    private final byte itemThirdRight = 5;
    private final byte itemFourthLeft = 6;
    private final byte itemFourthRight = 7;
    private final byte[][] gridMap = new byte[][]{new byte[]{0, 1}, new byte[]{2, 3}, new byte[]{4, 5}, new byte[]{6, 7}};
    /**
     * leftFrames and rightFrames are the per-row frame numbers of itemSprites[0] for each column,
     * and itemActions holds the per-item animation numbers. enterMainMenu fills all three and
     * releaseImages clears them.
     */
    private int[] leftFrames;
    private int[] rightFrames;
    private int[] itemActions;
    /**
     * drawMainMenu uses these offsets to skip the focused item: row i's left item is item 2i and
     * its right item is 2i + 1.
     */
    private int[] leftItemOffsets;
    private int[] rightItemOffsets;
    /**
     * Main-menu spacing in pixels. Columns sit columnUnit * 3 either side of the screen centre,
     * and item rows are rowSpacing apart.
     */
    private byte columnUnit = 16;
    private byte rowSpacing = 20;
    private int menuTop;
    private int leftColumnX;
    private int rightColumnX;
    private AnimatedSprite formSprite;
    private String formSpriteName = this.landDict.lookup(16);
    /**
     * Size of the label box beside each login field. checkboxX and checkboxY place the
     * save-password checkbox under the field rows.
     */
    private int labelWidth;
    private int labelHeight;
    private int checkboxY;
    private int checkboxX;
    /**
     * Form panel geometry from buildFormLayout. A top panel starts at y 32 and holds the fields; a
     * lower panel runs down to 24 px above the bottom and holds the buttons or text.
     */
    private short panelX;
    private short panelWidth;
    private short topPanelHeight;
    private short lowerPanelY;
    private short lowerPanelHeight;
    /**
     * Button column of the form screens: four rows in one column. buildFormLayout builds it, and
     * drawForm, drawHelp and pollTouch read it.
     */
    private Grid buttonGrid;
    /**
     * formSprite frame numbers drawn on the buttons. enterHelp replaces them with three help
     * frames.
     */
    private short[] buttonFrames;
    /**
     * Highlight bar geometry. highlightY centres a 20 px bar on the first button, and
     * highlightStep is the distance between button centres, so highlightY + highlightStep * n lies
     * over button n.
     */
    private short highlightX;
    private short highlightY;
    private short highlightWidth;
    private short highlightHeight;
    private short highlightStep;
    private short[] highlightRows;
    /**
     * Text start positions and the input-box rectangles, copied from rowGrid column 2. drawForm
     * uses them for drawing and pollTouch for hit tests.
     */
    private int textX;
    private int nameTextY;
    private int passTextY;
    private short nameBoxX;
    private short nameBoxY;
    private short passBoxX;
    private short passBoxY;
    private short boxWidth;
    private short boxHeight;
    private Image imgTick;
    /**
     * Row percents for the creation grid: eight rows of 12 percent each.
     */
    private short[] creationRowHeights;
    private AnimatedSprite iconSprite;
    /**
     * Icon frame for each creation row index. Only odd rows 1, 3, 5 and 7 read it, giving frames
     * 0, 1, 2 and 3.
     */
    private short[] iconFrames;
    private String iconSpriteName = this.landDict.lookup(17);
    private short[] fieldRows;
    /**
     * Preview box and hint box geometry, computed from rowGrid in enterCreation; releaseCreation
     * zeroes them.
     */
    private int previewX;
    private short previewY;
    private short previewWidth;
    private short previewHeight;
    /**
     * When false, updateCreation skips the field moves and value changes. It is cleared while the
     * missing-name message is shown.
     */
    private boolean optionKeysOn;
    private int hintY;
    private int hintHeight;
    private int hintWidth;
    private AnimatedSprite[] arrowSprites;
    private String arrowSpriteName = this.landDict.lookup(18);
    /**
     * Inset and box height that place the left and right arrows on the creation option rows.
     */
    private short arrowInsetX = 9;
    private short arrowBoxHeight = 15;
    private short rowWidth;
    private short rowHeight;
    /**
     * rowGrid rows of the three option fields (variant, style, job), used by pollTouch's creation
     * tap zones.
     */
    private short[] optionRows;
    /**
     * Set when a slot is chosen for creation, so setState keeps selectedIndex across states 12 and
     * 11. It is cleared when a role is entered or the list is left for the server list.
     */
    private boolean creatingRole;
    /**
     * Static preview actor for role creation. enterCreation creates it, refreshPreview updates it,
     * and drawCreation skips it when it is null.
     */
    public static MapActor previewActor = null;
    /**
     * Row layout rebuilt by whichever screen is entered: the login and registration fields, the
     * server rows, or the creation rows. pollTouch reads it for the current state, so it must
     * match currentState.
     */
    private Grid rowGrid = null;
    /**
     * Scrollable text for states 6, 10 and 14, rebuilt each time one of those states is entered.
     */
    private TextBox textPage;
    private short[] serverRowHeights;
    private short serverCount;
    /**
     * Colour last used for a server status label in drawServerList.
     */
    private int statusColor;
    private short serverListHeight;
    /**
     * Screen requests raised outside this class. update checks them at the start of each frame,
     * and setState clears all three, so each request is acted on once.
     */
    public boolean showServerList;
    public boolean showRoleSelect;
    public boolean showMainMenu;
    /**
     * Set for one update when loadSprite finishes an action; it then switches the sprite to action
     * 1.
     */
    boolean animDone;
    private byte lastMenuRow = 3;
    public String messageText;
    boolean dlgReady = true;
    boolean dlgRunning = false;
    /**
     * Multi-tap editor state: lastKey is the key whose letters are cycling, tapIndex is the
     * position in that key's list, and letterPending marks a letter waiting to be committed.
     */
    private int lastKey;
    private byte tapIndex;
    private boolean letterPending;
    /**
     * Value put into delayTimer on each multi-tap press.
     */
    private int tapDelay = 1000;
    /**
     * pendingChar is the letter being cycled but not yet added. editBuffer holds the text of the
     * field being edited while pressDigit and commitInput run.
     */
    private String pendingChar = "";
    private String editBuffer = "";
    private final int textColor = 8142636;
    /**
     * Bounce state advanced by stepBounce while bouncing is true; selectItem restarts it from
     * zero.
     */
    private boolean bouncing;
    private short bounceFirst;
    private short bounceSecond;
    private byte bounceStep;
    /**
     * Role-select layouts built by buildRoleLayout.
     */
    Grid bodyGrid;
    Grid infoGrid;
    Grid screenGrid;

    public static MenuController getInstance() {
        return instance;
    }

    /**
     * Registers this object as the shared instance. The field initializers, including every
     * dictionary lookup, have already run when this body executes.
     */
    public MenuController() {
        instance = this;
    }

    /**
     * Drops the shared reference; getInstance returns null until another MenuController is built.
     */
    public void clearInstance() {
        instance = null;
    }

    /**
     * update returns at once while this flag is false, which is its starting value. paint is not
     * gated by it.
     */
    public void setRunning(boolean flag) {
        this.running = flag;
    }

    /**
     * Must run before any paint, because paint always ends in drawButtons, which reads buttonState
     * and imgButtons.
     */
    public void init() {
        this.dirty = false;
        // Three entries: the left, middle and right soft keys.
        this.buttonState = new byte[3];
        this.imgButtons = ResourceLoader.loadImage(this.landDict.lookup(19), "loading");
        // Every button starts hidden.
        this.setButtons((byte) -1, (byte) -1, (byte) -1);
        // Loads the stored account, settings, records and extras through LoginHelper, so later
        // screens such as enterLogin can read them.
        LoginHelper.loadAccount();
        LoginHelper.loadSettings();
        LoginHelper.loadRecords();
        LoginHelper.loadExtras();
    }

    /**
     * Switches screens. It clears the per-screen state shared by every screen, runs the entry step
     * for the new state and then stores it as currentState. Calling it with the state already
     * shown rebuilds that screen.
     */
    public void setState(byte state) {
        // Clearing the request flags here keeps update from re-entering the requested screen on
        // every frame.
        this.showRoleSelect = false;
        this.showServerList = false;
        this.showMainMenu = false;
        // updateSlide adds to slideSpeed every frame, so each slide must start from 0.
        this.slideSpeed = 0;

        // While creatingRole is set, selectedIndex is kept so the role slot chosen in role select
        // survives the move into the creation screen (state 12).
        if (!this.creatingRole) {
            this.selectedIndex = 0;
        }

        this.focusIndex = 0;
        // GameContext scroll offsets are reset so the new screen starts unscrolled.
        GameContext.getInstance().scrollX = 0;
        GameContext.getInstance().scrollY = 0;
        // Any open message box is dropped; states 7 and 8 open a new one in their entry step.
        this.messageBox = null;
        this.messageText = null;
        this.setButtons((byte) -1, (byte) -1, (byte) -1);
        TextRenderer.resetScroll();
        // The shared UI sprite is loaded on the first state change and kept after that.
        if (ImageDrawer.uiSprite == null) {
            this.loadUi();
        }

        switch (state) {
            case stateLogo:
                this.loadLogo();
                break;
            case stateLoading:
                this.enterLoading();
                this.currentState = state;
                break;
            case stateMainMenu:
                this.dirty = false;
                this.enterMainMenu();
                break;
            case stateServerList:
                this.dirty = true;
                this.enterServerList();
                // BattleController is moved to its step 4 when the server list opens.
                BattleController.getInstance().setState((byte) 4);
                break;
            case stateLogin:
                this.dirty = false;
                this.enterLogin();
                break;
            case stateHelp:
                this.dirty = false;
                this.enterHelp();
                break;
            case stateHelpText:
                this.enterTextPage(state);
                this.refreshNeeded = true;
                break;
            // Both exit states open a message box over the main grid. enterMessage runs before
            // currentState is updated at the end of this method, so the box receives the previous
            // state.
            case stateExitConfirm:
                this.enterMessage(Fonts.confirmText, (byte) 0, (byte) 1);
                break;
            case stateExit:
                this.enterMessage(this.landDict.lookup(20), (byte) 0, (byte) 1);
                break;
            // Registration form, sharing the login layout.
            case 9:
                this.enterRegister();
                break;
            // Records text page; updateRecords handles its keys.
            case 10:
                this.updateTextInput();
                this.refreshNeeded = true;
                break;
            case 11:
                this.dirty = true;
                // LoginHelper.prepareRoles runs before the role layout is built.
                LoginHelper.prepareRoles();
                this.enterRoleSelect();
                BattleController.getInstance().setState((byte) 5);
                // Entering role select frees the title-grid sprites and the saved login strings.
                // enterMainMenu reloads the sprites when state 2 is entered again.
                this.releaseImages();
                break;
            // Role creation. selectedIndex still holds the slot chosen in role select, because
            // creatingRole is set.
            case 12:
                this.enterCreation();
                break;
            case 14:
                this.enterTextPage(state);
                this.refreshNeeded = true;
                break;
            // Title slide: rebuilds the main grid and starts both item columns off-screen.
            case 15:
                this.enterSlide();
                break;
            default:
                break;
        }

        // currentState drives both paint and update, so the new state takes effect from the next
        // frame.
        this.currentState = state;
    }

    /**
     * Creates the device id on first run. When LoginHelper has none, the current time in
     * milliseconds, as a decimal string, is saved as the id and also used as GameState.sessionId,
     * and newDevice is set. Otherwise sessionId is null. Either way BattleController is then told
     * step 1, the same sequence enterLoading runs.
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

    /**
     * Loads the shared UI sprite into ImageDrawer.uiSprite, using dictionary entry 22 for the key
     * parts, the name and the file. setState calls it only while that sprite is null.
     */
    private void loadUi() {
        ImageDrawer.uiSprite = ResourceLoader.loadSprite(0,
                ResourceLoader.buildKey(this.landDict.lookup(22), this.landDict.lookup(22)), this.landDict.lookup(22),
                this.landDict.lookup(22), "ui");
    }

    /**
     * slotChoices is allocated lazily with four slots. enterCreation writes indexes 1 to 3, and role code
     * stores the chosen slot in index 0.
     */
    public void prepareSlots() {
        if (this.slotChoices == null) {
            this.slotChoices = new byte[4];
        }
        this.refreshNeeded = false;
    }

    private void drawLogo() {
        // The whole screen is filled first, so neither image leaves earlier pixels behind.
        ImageDrawer.setColor(16777215);
        ImageDrawer.setClip(0, 0, Fonts.screenWidth, Fonts.screenHeight);
        ImageDrawer.fillRect(0, 0, Fonts.screenWidth, Fonts.screenHeight, 16777215);
        // elapsedSeconds counts whole seconds since loadLogo. The splash image shows for seconds 0 to
        // 2, then the logo.
        if (this.elapsedSeconds < 3L && this.imgSplash != null) {
            // Anchor 3 matches Graphics.HCENTER | Graphics.VCENTER, so Actions.logoX and logoY
            // give the image centre.
            ImageDrawer.drawImage(this.imgSplash, Actions.logoX, Actions.logoY, 3);
        } else {
            ImageDrawer.drawImage(this.imgLogo, Actions.logoX, Actions.logoY, 3);
        }
    }

    /**
     * Loads the splash and the logo only when they are not already held, then starts the timer
     * that drawLogo and updateLogo measure from.
     */
    private void loadLogo() {
        if (this.imgSplash == null) {
            this.imgSplash = ResourceLoader.loadImage(Fonts.splashImage, Fonts.splashFolder);
        }

        if (this.imgLogo == null) {
            this.imgLogo = ResourceLoader.loadImage(this.landDict.lookup(21), "logo");
        }

        this.logoStartTime = System.currentTimeMillis();
    }

    /**
     * Called when the loading state is entered, so both images can be collected. Resetting
     * elapsedSeconds means that if the logo state is entered again, drawLogo starts from the
     * splash.
     */
    private void releaseLogo() {
        this.imgLogo = null;
        this.imgSplash = null;
        this.elapsedSeconds = 0L;
    }

    /**
     * With a splash image the screen lasts 6 seconds (splash for seconds 0 to 2, logo for 3 to 5).
     * Without one it lasts 3 seconds and shows only the logo. Example: 4700 ms elapsed gives
     * elapsedSeconds 4, still below 6, so the logo stays; at 6000 ms the state moves to
     * stateLoading.
     */
    private void updateLogo() {
        this.elapsedSeconds = (System.currentTimeMillis() - this.logoStartTime) / 1000L;
        int endSecond = 6;
        if (this.imgSplash == null) {
            endSecond = 3;
        }

        if (this.elapsedSeconds >= (long) endSecond) {
            this.setState(this.stateLoading);
        }
    }

    /**
     * Frees the logo images and prepares the loading sprite. It then creates or reads the device
     * id the way startSession does and tells BattleController step 1.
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
     * Loads the loading animation once, from dictionary entry 26, starting on action 0.
     * drawLoading needs it, and so do the main grid and the slide, because both draw through
     * drawLoading.
     */
    private void loadLoadingBar() {
        if (this.loadSprite == null) {
            String s = this.landDict.lookup(26);
            this.loadSprite = ResourceLoader.loadSprite(1, ResourceLoader.buildKey(s, s), s, s, "loading");
            this.loadSprite.setAction(0);
        }
    }

    /**
     * Backdrop for the loading, slide and main-menu screens. The caption below is drawn only in
     * the loading state itself.
     */
    private void drawLoading() {
        ImageDrawer.fillRect(0, 0, Fonts.screenWidth, Fonts.screenHeight, 4574703);
        this.loadSprite.draw(GameContext.graphics, Fonts.screenWidth >> 1, Fonts.screenHeight / 6);
        String s = this.faceDict.lookup(126);
        if (this.currentState == this.stateLoading) {
            // Shift binds more loosely than subtraction, so x is (screenWidth - textWidth) / 2. A
            // 100 px caption on a 240 px screen starts at x 70.
            ImageDrawer.drawString(s, Fonts.screenWidth - Fonts.font.stringWidth(s) >> 1,
                    Fonts.screenHeight >> 1, 14769670, 20);
        }

    }

    /**
     * Moves on to the title slide once GameContext reports a pending login, unless suspended is
     * set. Until then it animates whichever bar and loading sprites exist.
     */
    private void updateLoading() {
        if (GameContext.getInstance().hasPendingLogin() && !this.suspended) {
            this.setState((byte) 15);
        }

        if (this.suspended) {
        }

        if (this.barSprites != null) {
            this.barSprites[0].update();
            this.barSprites[1].update();
        }

        if (this.barSprite != null) {
            this.barSprite.update();
        }

        if (this.loadSprite != null) {
            this.loadSprite.update();
            // Each time the sprite reports finished, animDone switches it to action 1 in the same
            // update and is then cleared again.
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
     * Prepares the title grid, then starts both rows off-screen. The left row starts at 0 and the right row
     * at screenWidth; updateSlide slides them toward their resting x positions.
     */
    private void enterSlide() {
        // Closes any open screens before the grid is prepared.
        ScreenManager.getInstance().closeAll();
        this.enterMainMenu();
        this.leftSlideX = 0;
        this.rightSlideX = Fonts.screenWidth;
        // The targets are the resting columns that enterMainMenu also computes; updateSlide
        // compares the moving offsets with them.
        this.leftColumnX = (Fonts.screenWidth >> 1) - this.columnUnit * 3;
        this.rightColumnX = (Fonts.screenWidth >> 1) + this.columnUnit * 3;
    }

    /**
     * Zeroes both slide offsets after the slide hands over to the main grid; a later slide gets
     * fresh start values from enterSlide.
     */
    private void resetSlide() {
        this.leftSlideX = 0;
        this.rightSlideX = 0;
    }

    /**
     * Draws the backdrop, then every left-column frame at leftSlideX and every right-column frame
     * at rightSlideX, row by row from menuTop. No item is highlighted while the columns slide.
     */
    private void drawSlide() {
        this.drawLoading();

        for (int i = 0; i < this.leftFrames.length; ++i) {
            this.itemSprites[0].drawFrame(GameContext.graphics, this.leftFrames[i], 0, this.leftSlideX, this.menuTop + i * this.rowSpacing);
        }

        for (int i = 0; i < this.rightFrames.length; ++i) {
            this.itemSprites[0].drawFrame(GameContext.graphics, this.rightFrames[i], 0, this.rightSlideX, this.menuTop + i * this.rowSpacing);
        }

    }

    /**
     * Speed grows by 1 + slideAcceleration per frame, so with slideAcceleration 15 the offsets move 16, 32, 48, and
     * so on. After n frames each row has moved 16 * n * (n + 1) / 2 pixels.
     */
    private void updateSlide() {
        // Sprites keep animating during the slide.
        this.animateMainMenu();
        ++this.slideSpeed;
        this.slideSpeed += this.slideAcceleration;
        // Example on a 240 px screen, with targets 72 and 168: after frame 1 the offsets are 16
        // and 224, after frame 2 48 and 192, and after frame 3 96 and 144. The third frame passes
        // both targets, so the offsets snap and the main menu starts.
        this.leftSlideX += this.slideSpeed;
        this.rightSlideX -= this.slideSpeed;
        // Both rows must have reached their targets before the offsets snap and the main menu
        // state begins. A row that overshoots is clamped here.
        if (this.leftSlideX >= this.leftColumnX && this.rightSlideX <= this.rightColumnX) {
            this.leftSlideX = this.leftColumnX;
            this.rightSlideX = this.rightColumnX;
            this.setState(this.stateMainMenu);
            this.resetSlide();
        }

    }

    /**
     * Grid layout: gridMap holds 4 rows by 2 columns, and entry [r][c] equals 2*r + c. The menu
     * item index and the sprite index activeItemSprite share that numbering.
     */
    private void enterMainMenu() {
        // drawMainMenu draws the loading backdrop, so the loading sprite must exist here too, for
        // example after releaseImages has cleared it.
        this.loadLoadingBar();
        int index = 0;
        // The frame tables are rebuilt on every entry because releaseImages clears them; the
        // sprites below are reloaded only when they are null.
        this.leftFrames = new int[]{3, 12, 18, 0};
        this.rightFrames = new int[]{6, 9, 15, 21};
        // One action per item sprite, indexed by item number 0 to 7. itemSprites[i] plays
        // itemActions[i].
        this.itemActions = new int[]{4, 7, 13, 10, 19, 16, 1, 22};
        this.leftItemOffsets = new int[]{0, 1, 2, 3};
        this.rightItemOffsets = new int[]{1, 2, 3, 4};
        if (this.itemSprites == null) {
            this.itemSprites = new AnimatedSprite[8];

            int i;
            String s;
            for (i = 0; i < this.itemSprites.length; ++i) {
                // All eight item sprites come from dictionary entry 28 and are told apart in the
                // key by their index. Each then starts on its own action from itemActions.
                s = this.landDict.lookup(28);
                this.itemSprites[i] = ResourceLoader.loadSprite(1, ResourceLoader.buildKey(s, i + ""), s, s, "loading");
            }

            for (i = 0; i < this.itemSprites.length; ++i) {
                this.itemSprites[i].setAction(this.itemActions[i]);
            }
        }

        if (this.cursorSprites == null) {
            this.cursorSprites = new AnimatedSprite[2];

            int i;
            String s;
            for (i = 0; i < this.cursorSprites.length; ++i) {
                // Two cursor sprites from entry 29, one on action 0 and one on action 1, drawn
                // together around the focused item.
                s = this.landDict.lookup(29);
                this.cursorSprites[i] = ResourceLoader.loadSprite(1, ResourceLoader.buildKey(s, i + ""), s, s, "loading");
            }

            this.cursorSprites[0].setAction(0);
            this.cursorSprites[1].setAction(1);
        }

        // menuTop is the top of the first item row. Each further row is rowSpacing pixels lower.
        this.menuTop = Fonts.screenHeight * 9 / 19;
        // Columns sit columnUnit * 3 pixels either side of the screen centre. With columnUnit 16 that
        // is 48 px: leftColumnX is the left column and rightColumnX the right.
        this.leftColumnX = (Fonts.screenWidth >> 1) - this.columnUnit * 3;
        this.rightColumnX = (Fonts.screenWidth >> 1) + this.columnUnit * 3;
    }

    private void drawMainMenu() {
        this.drawLoading();

        int i;
        for (i = 0; i < this.leftFrames.length; ++i) {
            // The difference test skips the focused item, which is drawn once, below, on its own.
            // Example: focus at row 1, column 1 is item 3. In the left loop, row 1 gives 3 - 1 =
            // 2, not leftItemOffsets[1] = 1, so that item is drawn. In the right loop, row 1 gives
            // 2, equal to rightItemOffsets[1], so that item is skipped.
            if (this.gridMap[this.focusRow][this.focusColumn] - i != this.leftItemOffsets[i]) {
                this.itemSprites[0].drawFrame(GameContext.graphics, this.leftFrames[i], 0, this.leftColumnX, this.menuTop + i * this.rowSpacing);
            }
        }

        for (i = 0; i < this.rightFrames.length; ++i) {
            if (this.gridMap[this.focusRow][this.focusColumn] - i != this.rightItemOffsets[i]) {
                this.itemSprites[0].drawFrame(GameContext.graphics, this.rightFrames[i], 0, this.rightColumnX, this.menuTop + i * this.rowSpacing);
            }
        }

        // The focused item sits focusRow rows below menuTop.
        int rowOffset = this.focusRow * this.rowSpacing;
        // Column offset = focusColumn * columnUnit * 6, which is 96 px for the right column and equals
        // rightColumnX - leftColumnX.
        int columnOffset = this.focusColumn * (this.columnUnit * 6);
        // activeItemSprite 0 means no key is held, so the static frame is drawn. Otherwise the animated
        // sprite for the selected item plays.
        if (this.activeItemSprite == 0) {
            // The still picture of the focused item is the itemSprites[0] frame numbered by that
            // item's itemActions entry.
            this.itemSprites[0].drawFrame(GameContext.graphics, this.itemActions[2 * this.focusRow + this.focusColumn],
                    0, this.leftColumnX + columnOffset, this.menuTop + rowOffset);
        } else {
            this.itemSprites[this.activeItemSprite].draw(GameContext.graphics, this.leftColumnX + columnOffset, this.menuTop + rowOffset);
        }

        // The cursor parts frame the focused item. The first sits 5 px right of a point 48 px left
        // of the item's x; the second sits on the item, 2 px lower. For the left column on a 240
        // px screen that is x 29 and x 72.
        this.cursorSprites[0].draw(GameContext.graphics, this.leftColumnX - this.columnUnit * 3 + columnOffset + 5, this.menuTop + rowOffset);
        this.cursorSprites[1].draw(GameContext.graphics, this.leftColumnX + columnOffset, this.menuTop + 2 + rowOffset);
        // Version caption: dictionary entry 30 followed by Fonts.version, centred on the bottom
        // edge. Anchor 33 matches Graphics.HCENTER | Graphics.BOTTOM.
        ImageDrawer.drawString(this.landDict.lookup(30) + Fonts.version,
                Fonts.screenWidth >> 1, Fonts.screenHeight, 16777215, 33);
    }

    /**
     * Advances every title-screen sprite that currently exists by one step. The null checks let it
     * run after releaseImages. updateMainMenu and updateSlide both call it.
     */
    private void animateMainMenu() {
        if (this.barSprites != null) {
            this.barSprites[0].update();
            this.barSprites[1].update();
        }

        if (this.barSprite != null) {
            this.barSprite.update();
        }

        if (this.cursorSprites != null) {
            this.cursorSprites[0].update();
            this.cursorSprites[1].update();
        }

        if (this.itemSprites != null) {
            for (int i = 0; i < this.itemSprites.length; ++i) {
                this.itemSprites[i].update();
            }
        }

        if (this.loadSprite != null) {
            this.loadSprite.update();
            if (this.loadSprite.isFinished()) {
                this.animDone = true;
            }

            if (this.animDone) {
                this.loadSprite.setAction(1);
                this.animDone = false;
            }
        }

    }

    private void updateMainMenu() {
        this.animateMainMenu();
        // One taken key per update drives confirm and back; the directions are polled separately
        // below through isHeld and isPressed.
        int key = GameContext.getInstance().takeKey();
        switch (key) {
            case GameContext.KEY_FIRE:
            case GameContext.KEY_SOFT_LEFT:
                this.refreshNeeded = false;
                // Item to state: 0 login, 1 registration, 2 about page, 3 help form, 4 exit (which
                // opens the home URL), 5 help text, 6 feature notice only, 7 exit confirm.
                switch (this.gridMap[this.focusRow][this.focusColumn]) {
                    case itemFirstLeft:
                        this.setState(this.stateLogin);
                        break;
                    case itemFirstRight:
                        this.setState((byte) 9);
                        break;
                    case itemSecondLeft:
                        this.setState((byte) 14);
                        break;
                    case itemSecondRight:
                        this.setState(this.stateHelp);
                        break;
                    case itemThirdLeft:
                        this.setState(this.stateExit);
                        break;
                    case itemThirdRight:
                        this.setState(this.stateHelpText);
                        break;
                    case itemFourthLeft:
                        GameContext.getInstance().showMessage(Texts.featureNotice);
                        break;
                    case itemFourthRight:
                        this.setState(this.stateExitConfirm);
                        break;
                    default:
                        break;
                }
                break;
            // Soft right here only closes a message box and shows the left button; it does not
            // leave the menu.
            case GameContext.KEY_SOFT_RIGHT:
                if (this.messageBox != null) {
                    this.messageBox = null;
                    this.setButtons((byte) 0, (byte) -1, (byte) -1);
                }
                break;
            default:
                break;
        }

        // lastMenuRow (3) is the last row index, so vertical movement wraps across rows 0 to 3.
        if (GameContext.getInstance().isHeld(GameContext.KEY_UP)) {
            --this.focusRow;
            if (this.focusRow < 0) {
                this.focusRow = this.lastMenuRow;
            }

            // Holding a direction moves focus and plays the animated sprite of the newly focused
            // item. Example: focus at (3, 1) with up held gives row 2, so activeItemSprite becomes
            // 5.
            this.activeItemSprite = 2 * this.focusRow + this.focusColumn;
        } else if (GameContext.getInstance().isHeld(GameContext.KEY_DOWN)) {
            ++this.focusRow;
            if (this.focusRow > this.lastMenuRow) {
                this.focusRow = 0;
            }

            this.activeItemSprite = 2 * this.focusRow + this.focusColumn;
        } else if (GameContext.getInstance().isHeld(GameContext.KEY_LEFT)) {
            --this.focusColumn;
            if (this.focusColumn < 0) {
                this.focusColumn = 1;
            }

            this.activeItemSprite = 2 * this.focusRow + this.focusColumn;
        } else if (GameContext.getInstance().isHeld(GameContext.KEY_RIGHT)) {
            ++this.focusColumn;
            if (this.focusColumn > 1) {
                this.focusColumn = 0;
            }

            this.activeItemSprite = 2 * this.focusRow + this.focusColumn;
        }

        // Any direction press returns to the still frame. If one update reports both held and
        // pressed, the press wins because it is checked last.
        if (GameContext.getInstance().isPressed(GameContext.KEY_UP) || GameContext.getInstance().isPressed(GameContext.KEY_DOWN)
                || GameContext.getInstance().isPressed(GameContext.KEY_LEFT) || GameContext.getInstance().isPressed(GameContext.KEY_RIGHT)) {
            this.activeItemSprite = 0;
        }

    }

    /**
     * Builds the text box for the about page (kind 14) or the help page (stateHelpText); any other
     * kind gives an empty page. The box sits 12 px from each side, from y 38 down to 18 px above
     * the bottom. On a 240 x 320 screen that is 216 x 264. Only the right button is shown.
     */
    private void enterTextPage(byte kind) {
        StringBuffer str = new StringBuffer();
        if (kind == 14) {
            str.append(Texts.aboutText);
        } else if (kind == this.stateHelpText) {
            str.append(this.strHelpText);
        }

        int x = 12;
        int y = 38;
        int h = Fonts.screenHeight - 32 - 24;
        this.textPage = new TextBox(str.toString(), x, y, Fonts.screenWidth - (x << 1), h, 8142636, (byte) 0);
        this.setButtons((byte) -1, (byte) -1, (byte) 1);
    }

    /**
     * Builds the records page for state 10 from faceDict entry 5, with the same box as
     * enterTextPage and both left and right buttons; updateRecords then handles its keys.
     */
    private void updateTextInput() {
        String text = this.faceDict.lookup(5);
        int x = 12;
        int y = 38;
        int h = Fonts.screenHeight - 32 - 24;
        this.textPage = new TextBox(text, x, y, Fonts.screenWidth - (x << 1), h, 8142636, (byte) 0);
        this.setButtons((byte) 0, (byte) -1, (byte) 1);
    }

    /**
     * Draws the GameContext caption with the given title, then the text box built on entry.
     */
    private void drawTextPage(Graphics g, String[] pageLines, String title) {
        GameContext.getInstance().drawCaption(g, title);
        this.textPage.paint(g);
    }

    /**
     * Up and down scroll the page, and soft right returns to the main menu; other keys are
     * ignored. States 6 and 14 share this handler.
     */
    private void updateTextPage() {
        int key = GameContext.getInstance().takeKey();
        switch (key) {
            case GameContext.KEY_UP:
                this.textPage.scrollUp();
                return;
            case GameContext.KEY_DOWN:
                this.textPage.scrollDown();
                return;
            case GameContext.KEY_SOFT_RIGHT:
                this.setState(this.stateMainMenu);
                return;
            default:
        }
    }

    /**
     * Confirm hides every button and opens DialogManager dialog 15 with text entry 35 in a
     * ScreenManager dialog layer. Back returns to the main grid.
     */
    private void updateExitConfirm() {
        if (GameContext.getInstance().isPressed(GameContext.KEY_FIRE) || GameContext.getInstance().isPressed(GameContext.KEY_SOFT_LEFT)) {
            this.setButtons((byte) -1, (byte) -1, (byte) -1);
            ScreenManager.getInstance().open(ScreenManager.DIALOG);
            DialogManager.getInstance().show((byte) 15, this.landDict.lookup(35), (byte) 2);
        } else if (GameContext.getInstance().isPressed(GameContext.KEY_SOFT_RIGHT)) {
            this.setState(this.stateMainMenu);
        }

    }

    /**
     * Confirm opens Fonts.homeUrl and then exits the game. Back returns to the main grid.
     */
    private void updateExit() {
        if (GameContext.getInstance().isPressed(GameContext.KEY_FIRE) || GameContext.getInstance().isPressed(GameContext.KEY_SOFT_LEFT)) {
            Platform.openUrl(CMidlet.getInstance(), Fonts.homeUrl);
            CMidlet.getInstance().exitGame();
        } else if (GameContext.getInstance().isPressed(GameContext.KEY_SOFT_RIGHT)) {
            this.setState(this.stateMainMenu);
        }

    }

    public void paint(Graphics g) {
        // The black fill clears the previous frame before any state draws.
        g.setColor(0);
        g.fillRect(0, 0, Fonts.screenWidth, Fonts.screenHeight);
        switch (this.currentState) {
            case stateLogo:
                this.drawLogo();
                break;
            case stateLoading:
                this.drawLoading();
                break;
            case stateMainMenu:
            // Both exit states show the main grid behind their message box.
            case stateExitConfirm:
            case stateExit:
                this.drawMainMenu();
                break;
            case stateServerList:
                this.drawServerList(g);
                break;
            case stateLogin:
                this.drawForm(g);
                break;
            case stateHelp:
                this.drawHelp(g);
                break;
            case stateHelpText:
                this.drawTextPage(g, this.lines, this.landDict.lookup(36));
                break;
            case 9:
                this.drawForm(g);
                break;
            case 10:
                this.drawTextPage(g, this.lines, this.faceDict.lookup(7));
                break;
            case 11:
                this.drawRoleSelect(g);
                break;
            case 12:
                this.drawCreation(g);
                break;
            case 14:
                this.drawTextPage(g, this.lines, this.faceDict.lookup(6));
                break;
            case 15:
                this.drawSlide();
                break;
            default:
                break;
        }

        // The message box is drawn after the screen and before the buttons, so it covers the
        // screen but not the soft keys.
        if (this.messageBox != null) {
            this.messageBox.paint(g);
        }

        // buttonState is read on every frame, so init must already have allocated it.
        this.drawButtons(this.buttonState);
    }

    /**
     * Title bar drawn through Hud, with Actions supplying its width and height.
     */
    private void drawTitleBar(Graphics g, String title) {
        Hud.getInstance().drawTitleBar(g, title, 9263661, Actions.titleWidth, 0, Actions.titleHeight, 30);
    }

    /**
     * Reuses the open box when one exists and replaces its text; the box is given currentState as
     * it stands at call time. The buttons follow the left and right ids passed in, with the middle
     * hidden. Passing -1 for both leaves no soft key, as the waiting messages do.
     */
    public void enterMessage(String text, byte leftButton, byte rightButton) {
        if (this.messageBox == null) {
            this.messageBox = new MessageBox();
        }

        this.messageText = text;
        this.messageBox.show(text, -1, (short) 0, this.currentState, (byte) 1, -1);
        this.refreshNeeded = true;
        this.setButtons(leftButton, (byte) -1, rightButton);
    }

    /**
     * Per-frame logic: handles pending screen requests, converts touch into keys, then runs the
     * handler for currentState.
     */
    public void update(int delta) {
        if (!this.running) {
            return;
        }

        // Requests are checked in this order, so showMainMenu wins when several are set. The
        // main-menu request also starts a session first.
        if (this.showMainMenu) {
            this.startSession();
            this.setState(this.stateMainMenu);
        } else if (this.showServerList) {
            this.setState(this.stateServerList);
        } else if (this.showRoleSelect) {
            this.setState((byte) 11);
        }

        // Touch is turned into key events before the state handler runs.
        this.pollTouch();
        switch (this.currentState) {
            case stateLogo:
                this.updateLogo();
                break;
            case stateLoading:
                this.updateLoading();
                break;
            case stateMainMenu:
                // While GameContext is busy (for example waiting on the network after setBusy(true))
                // these states accept no keys.
                if (!GameContext.getInstance().busy) {
                    this.updateMainMenu();
                }
                break;
            case stateServerList:
                if (!GameContext.getInstance().busy) {
                    this.updateServerList();
                }
                break;
            case stateLogin:
                if (!GameContext.getInstance().busy) {
                    this.updateLogin();
                }
                break;
            case stateHelp:
                if (!GameContext.getInstance().busy) {
                    this.updateHelp();
                }
                break;
            // Text pages, the exit screens, the logo, loading and slide run even while GameContext
            // is busy.
            case stateHelpText:
            case 14:
                this.updateTextPage();
                break;
            case stateExitConfirm:
                this.updateExitConfirm();
                break;
            case stateExit:
                this.updateExit();
                break;
            case 9:
                if (!GameContext.getInstance().busy) {
                    this.updateRegister();
                }
                break;
            case 10:
                if (!GameContext.getInstance().busy) {
                    this.updateRecords();
                }
                break;
            case 11:
                // Role actors animate and advance by delta even while busy, so the previews keep
                // moving under a message box.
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

                if (this.bouncing) {
                    this.stepBounce();
                }

                if (!GameContext.getInstance().busy) {
                    this.updateRoleSelect();
                }
                break;
            case 12:
                // The creation hint scroll and the arrow animations also run while busy.
                this.scrollHint(delta);
                if (!GameContext.getInstance().busy) {
                    this.updateCreation();
                }

                if (this.arrowSprites != null) {
                    this.arrowSprites[0].update();
                    this.arrowSprites[1].update();
                }
                break;
            case 15:
                this.updateSlide();
                break;
            default:
                break;
        }

    }

    /**
     * Touch adapter. It turns taps into GameContext.keyReleased calls with the key codes the
     * per-state handlers expect, or moves focus directly.
     */
    private void pollTouch() {
        int i;
        // Runs only when touch is enabled and GameContext marks new input. That flag is cleared at
        // the end, so each input is handled in a single update.
        if (GameContext.getInstance().touchEnabled && GameContext.getInstance().inputActive) {
            // The confirm and back areas are checked first; a tap there skips the per-state zones.
            if (GameContext.getInstance().confirmTapped()) {
                GameContext.getInstance().keyReleased(GameContext.getInstance().keyFire);
            } else if (GameContext.getInstance().backTapped()) {
                GameContext.getInstance().keyReleased(GameContext.getInstance().keyMenu);
            } else {
                switch (this.currentState) {
                    case stateLoading:
                        // On the loading screen a tap anywhere is passed on as the left key.
                        if (GameContext.getInstance().tappedIn(0, 0, Fonts.screenWidth, Fonts.screenHeight)) {
                            GameContext.getInstance().keyReleased(GameContext.getInstance().keyLeft);
                        }
                        break;
                    case stateMainMenu:
                        // Each grid item has a hit box columnUnit*4 wide and rowSpacing tall, centred
                        // on its slot. A tap on the item already selected confirms it; a tap
                        // elsewhere only moves the selection.
                        if (GameContext.getInstance().tappedIn(this.leftColumnX - this.columnUnit * 2,
                                this.menuTop - (this.rowSpacing >> 1), this.columnUnit << 2, this.rowSpacing)) {
                            // Example on a 240 x 320 screen: leftColumnX is 72 and menuTop is 151,
                            // so the first left box covers x 40 to 104 and y 141 to 161. Each
                            // following row's box is 20 px lower.
                            if (this.gridMap[this.focusRow][this.focusColumn] == this.itemFirstLeft) {
                                GameContext.getInstance().keyReleased(GameContext.getInstance().keyFire);
                            } else {
                                this.focusRow = 0;
                                this.focusColumn = 0;
                            }

                            this.activeItemSprite = 2 * this.focusRow + this.focusColumn;
                        } else if (GameContext.getInstance().tappedIn(
                                this.leftColumnX - this.columnUnit * 2,
                                this.menuTop - (this.rowSpacing >> 1) + this.rowSpacing,
                                this.columnUnit << 2, this.rowSpacing)) {
                            if (this.gridMap[this.focusRow][this.focusColumn] == this.itemSecondLeft) {
                                GameContext.getInstance().keyReleased(GameContext.getInstance().keyFire);
                            } else {
                                this.focusRow = 1;
                                this.focusColumn = 0;
                            }

                            this.activeItemSprite = 2 * this.focusRow + this.focusColumn;
                        } else if (GameContext.getInstance().tappedIn(
                                this.leftColumnX - this.columnUnit * 2, this.menuTop
                                - (this.rowSpacing >> 1) + 2 * this.rowSpacing,
                                this.columnUnit << 2, this.rowSpacing)) {
                            if (this.gridMap[this.focusRow][this.focusColumn] == this.itemThirdLeft) {
                                GameContext.getInstance().keyReleased(GameContext.getInstance().keyFire);
                            } else {
                                this.focusRow = 2;
                                this.focusColumn = 0;
                            }

                            this.activeItemSprite = 2 * this.focusRow + this.focusColumn;
                        } else if (GameContext.getInstance().tappedIn(
                                this.leftColumnX - this.columnUnit * 2, this.menuTop
                                - (this.rowSpacing >> 1) + 3 * this.rowSpacing,
                                this.columnUnit << 2, this.rowSpacing)) {
                            if (this.gridMap[this.focusRow][this.focusColumn] == this.itemFourthLeft) {
                                GameContext.getInstance().keyReleased(GameContext.getInstance().keyFire);
                            } else {
                                this.focusRow = 3;
                                this.focusColumn = 0;
                            }

                            this.activeItemSprite = 2 * this.focusRow + this.focusColumn;
                        } else if (GameContext.getInstance().tappedIn(
                                this.rightColumnX - (this.columnUnit << 1),
                                this.menuTop - (this.rowSpacing >> 1),
                                this.columnUnit << 2, this.rowSpacing)) {
                            // Right-column boxes start at rightColumnX - columnUnit * 2, for
                            // example x 136 to 200 on a 240 px screen.
                            if (this.gridMap[this.focusRow][this.focusColumn] == this.itemFirstRight) {
                                GameContext.getInstance().keyReleased(GameContext.getInstance().keyFire);
                            } else {
                                this.focusRow = 0;
                                this.focusColumn = 1;
                            }

                            this.activeItemSprite = 2 * this.focusRow + this.focusColumn;
                        } else if (GameContext.getInstance().tappedIn(
                                this.rightColumnX - (this.columnUnit << 1), this.menuTop
                                - (this.rowSpacing >> 1) + this.rowSpacing,
                                this.columnUnit << 2, this.rowSpacing)) {
                            if (this.gridMap[this.focusRow][this.focusColumn] == this.itemSecondRight) {
                                GameContext.getInstance().keyReleased(GameContext.getInstance().keyFire);
                            } else {
                                this.focusRow = 1;
                                this.focusColumn = 1;
                            }

                            this.activeItemSprite = 2 * this.focusRow + this.focusColumn;
                        } else if (GameContext.getInstance().tappedIn(
                                this.rightColumnX - (this.columnUnit << 1), this.menuTop
                                - (this.rowSpacing >> 1) + 2 * this.rowSpacing,
                                this.columnUnit << 2, this.rowSpacing)) {
                            if (this.gridMap[this.focusRow][this.focusColumn] == this.itemThirdRight) {
                                GameContext.getInstance().keyReleased(GameContext.getInstance().keyFire);
                            } else {
                                this.focusRow = 2;
                                this.focusColumn = 1;
                            }

                            this.activeItemSprite = 2 * this.focusRow + this.focusColumn;
                        } else if (GameContext.getInstance().tappedIn(
                                this.rightColumnX - (this.columnUnit << 1), this.menuTop
                                - (this.rowSpacing >> 1) + 3 * this.rowSpacing,
                                this.columnUnit << 2, this.rowSpacing)) {
                            if (this.gridMap[this.focusRow][this.focusColumn] == this.itemFourthRight) {
                                GameContext.getInstance().keyReleased(GameContext.getInstance().keyFire);
                            } else {
                                this.focusRow = 3;
                                this.focusColumn = 1;
                            }

                            this.activeItemSprite = 2 * this.focusRow + this.focusColumn;
                        }

                        // A held finger resets the sprite to the static frame, as key presses do
                        // in updateMainMenu.
                        if (GameContext.getInstance().heldIn(0, 0, Fonts.screenWidth, Fonts.screenHeight)) {
                            this.activeItemSprite = 0;
                        }
                        break;
                    case stateServerList:
                        // Server rows 1..serverCount of rowGrid map to selectedIndex 0..serverCount-1. A tap on
                        // the current row confirms it.
                        for (i = 0; i < this.serverCount; ++i) {
                            // Server row i of the data sits in rowGrid row i + 1.
                            if (GameContext.getInstance().tappedIn(this.rowGrid.cell(i + 1, 1).x(),
                                    this.rowGrid.cell(i + 1, 1).y(), this.rowGrid.cell(i + 1, 1).width(),
                                    this.rowGrid.cell(i + 1, 1).height())) {
                                if (this.selectedIndex == i) {
                                    GameContext.getInstance().keyReleased(GameContext.getInstance().keyFire);
                                } else {
                                    this.selectedIndex = (short) i;
                                }
                            }
                        }
                        break;
                    case stateLogin:
                    case 9:
                        // Any cycling letter is committed first, so it lands in the field it was
                        // typed for before a tap can move focus.
                        this.commitInput();
                        if (GameContext.getInstance().tappedIn(this.nameBoxX, this.nameBoxY, this.boxWidth, this.boxHeight)) {
                            if (this.focusIndex == 0) {
                                GameContext.getInstance().keyReleased(GameContext.getInstance().keyFire);
                            } else {
                                this.focusIndex = 0;
                            }
                        } else if (GameContext.getInstance().tappedIn(this.passBoxX, this.passBoxY, this.boxWidth, this.boxHeight)) {
                            if (this.focusIndex == 1) {
                                GameContext.getInstance().keyReleased(GameContext.getInstance().keyFire);
                            } else {
                                this.focusIndex = 1;
                            }
                        } else if (GameContext.getInstance().tappedIn(this.checkboxX, this.checkboxY, Fonts.iconSize,
                                Fonts.lineHeight)) {
                            // A tap on the checkbox (iconSize wide, one line high) focuses it and
                            // sends the fire key in the same step.
                            this.focusIndex = 2;
                            GameContext.getInstance().keyReleased(GameContext.getInstance().keyFire);
                        }

                        // Only the login form has the four buttons; the registration form shares
                        // just the field zones.
                        if (this.currentState == this.stateLogin) {
                            for (i = 1; i <= 4; ++i) {
                                if (GameContext.getInstance().tappedIn(this.buttonGrid.cell(i, 1).x(),
                                        this.buttonGrid.cell(i, 1).y(), this.buttonGrid.cell(i, 1).width(),
                                        this.buttonGrid.cell(i, 1).height())) {
                                    // Menu buttons 1..4 map to focusIndex 3..6, after the two
                                    // text fields (0, 1) and the checkbox (2).
                                    int index = i + 2;
                                    if (index == this.focusIndex) {
                                        GameContext.getInstance().keyReleased(GameContext.getInstance().keyFire);
                                    } else {
                                        this.focusIndex = (short) index;
                                    }
                                }
                            }
                        }
                        break;
                    case stateHelp:
                        // The help screen reuses buildFormLayout's button grid but only its first
                        // three rows.
                        for (i = 1; i <= 3; ++i) {
                            if (GameContext.getInstance().tappedIn(this.buttonGrid.cell(i, 1).x(),
                                    this.buttonGrid.cell(i, 1).y(), this.buttonGrid.cell(i, 1).width(),
                                    this.buttonGrid.cell(i, 1).height())) {
                                // In the help screen, buttons 1..3 map to focusIndex 0..2.
                                int index = i - 1;
                                if (index == this.focusIndex) {
                                    GameContext.getInstance().keyReleased(GameContext.getInstance().keyFire);
                                } else {
                                    this.focusIndex = (short) index;
                                }
                            }
                        }
                        break;
                    case stateHelpText:
                    case 14:
                        this.textPage.handleTouch();
                        break;
                    case 11:
                        // The slot cells are bodyGrid.cell(1, 2) to cell(1, 4). selectItem also
                        // restarts the bounce when the tapped slot is occupied.
                        for (i = 2; i < 5; ++i) {
                            if (GameContext.getInstance().tappedIn(this.bodyGrid.cell(1, i).x(),
                                    this.bodyGrid.cell(1, i).y(), this.bodyGrid.cell(1, i).width(),
                                    this.bodyGrid.cell(1, i).height())) {
                                // Role rows 2..4 of bodyGrid map to role slots 0..2.
                                this.selectItem((short) ((byte) (i - 2)));
                            }
                        }

                        // The middle button is hit-tested where drawButtons places it on touch
                        // screens, 55 px wide and 24 px high. A tap counts only when that button
                        // is shown and the selected slot holds a role.
                        if (GameContext.getInstance().tappedIn((Fonts.screenWidth - 55) / 2,
                                Fonts.screenHeight - 24, 55, 24)
                                && this.buttonState[1] != -1
                                && this.actorTable.containsKey(new Integer(this.selectedIndex))) {
                            GameContext.getInstance().keyReleased(GameContext.getInstance().keyExtra);
                        }
                        break;
                    case 12:
                        // Creation tap zones: the name row selects field 0. For each option row, the
                        // left quarter steps back, the right quarter steps forward and the middle
                        // half only selects.
                        if (GameContext.getInstance().tappedIn(this.rowGrid.cell(2, 1).x(),
                                this.rowGrid.cell(2, 1).y(), this.rowWidth, this.rowHeight)) {
                            this.creationField = 0;
                            GameContext.getInstance().keyReleased(GameContext.getInstance().keySoftLeft);
                        }

                        for (i = 0; i < 3; ++i) {
                            if (GameContext.getInstance().tappedIn(this.rowGrid.cell(this.optionRows[i], 1).x(),
                                    this.rowGrid.cell(this.optionRows[i], 1).y(), this.rowWidth >> 2, this.rowHeight)) {
                                // Example: a tap in the left quarter of the job row (optionRows[2]
                                // = 8) sets creationField 3 and sends left, so jobChoice steps
                                // back.
                                this.creationField = (byte) (i + 1);
                                GameContext.getInstance().keyReleased(GameContext.getInstance().keyLeft);
                            }
                        }

                        for (i = 0; i < 3; ++i) {
                            if (GameContext.getInstance().tappedIn(
                                    this.rowGrid.cell(this.optionRows[i], 1).x() + this.rowWidth
                                            - (this.rowWidth >> 2),
                                    this.rowGrid.cell(this.optionRows[i], 1).y(),
                                    this.rowWidth >> 2, this.rowHeight)) {
                                this.creationField = (byte) (i + 1);
                                GameContext.getInstance().keyReleased(GameContext.getInstance().keyRight);
                            }
                        }

                        for (i = 0; i < 3; ++i) {
                            if (GameContext.getInstance().tappedIn(
                                    this.rowGrid.cell(this.optionRows[i], 1).x() + (this.rowWidth >> 2),
                                    this.rowGrid.cell(this.optionRows[i], 1).y(),
                                    this.rowWidth >> 1, this.rowHeight)) {
                                this.creationField = (byte) (i + 1);
                            }
                        }

                        // refreshPreview runs for every handled touch in creation, whether or not
                        // a zone was hit, so the hint text follows creationField.
                        this.refreshPreview();
                        break;
                    default:
                        break;
                }
            }
        }

        // The scroll handles are checked even when touchEnabled is false. Drags are checked before
        // taps, and the upper area before the lower. Where the two areas overlap, over arrowHeight
        // pixels, the up key wins.
        if (GameContext.getInstance().showHandles) {
            byte arrowWidth = TextBox.arrowWidth;
            byte arrowHeight = TextBox.arrowHeight;
            short cursorX = GameContext.getInstance().cursorX;
            short cursorY = GameContext.getInstance().cursorY;
            // span is the height from the cursor down to the bottom of the view. Each area covers
            // half of it plus arrowHeight.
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

        GameContext.getInstance().inputActive = false;
    }

    /**
     * Multi-tap editor for one keypad press on editBuffer, limited to maxLen. Keys 0 and 1 commit
     * any pending letter and add their digit directly. Keys 2 to 9 cycle through the digit and
     * then its letters, and a different key commits the previous letter first.
     */
    private void pressDigit(int key, byte maxLen) {
        // visibleRows is reused here to hold the current field's length limit.
        this.visibleRows = maxLen;
        // A full buffer drops the pending letter and ignores the key.
        if (this.editBuffer.length() >= maxLen) {
            this.clearPendingLetter();
        } else {
            String[] entry = new String[]{""};
            switch (key) {
                case 0:
                    // For 0 and 1 the pending letter goes in first, then the digit, so pressing 1
                    // while 'a' is cycling gives 'a1'. appendChar's own length check drops
                    // whichever does not fit.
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
                    // Each list starts with the digit itself, followed by its letters.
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
            if (this.delayTimer > 0) {
                // Example: 'a' is pending from key 2 and key 3 is pressed. 'a' is appended, and
                // key 3's list starts again at '3'.
                if (this.lastKey != key) {
                    this.tapIndex = 0;
                    this.appendChar(this.pendingChar, maxLen);
                } else {
                    // Example: pressing 7 five times while its letter is pending gives 7, p, q, r,
                    // s; a sixth press wraps back to 7.
                    ++this.tapIndex;
                    if (this.tapIndex > entry.length - 1) {
                        this.tapIndex = 0;
                    }
                }
            } else {
                this.tapIndex = 0;
            }

            // Committing the previous letter may have filled the buffer; in that case the new
            // letter is dropped.
            if (this.editBuffer.length() < maxLen) {
                this.lastKey = key;
                this.pendingChar = entry[this.tapIndex];
                this.letterPending = true;
                // The new letter stays pending and is not yet in editBuffer; commitInput or the
                // next different key appends it.
                this.delayTimer = this.tapDelay;
            } else {
                this.clearPendingLetter();
            }

        }
    }

    /**
     * Adds key only while the buffer is below maxLen, then always clears the pending letter, so a
     * letter that does not fit is discarded.
     */
    private void appendChar(String key, byte maxLen) {
        if (this.editBuffer.length() < maxLen) {
            this.editBuffer = this.editBuffer + key;
        }

        this.clearPendingLetter();
    }

    /**
     * Limits per field: accountInput 20 characters, passwordInput and otherInput 11. These match the checks made
     * before login.
     */
    private void commitInput() {
        // Does nothing without a pending letter. editBuffer must hold the focused field's text,
        // which typeDigit ensures by copying the field into it before each press.
        if (this.pendingChar.length() > 0) {
            if (this.focusIndex == 0) {
                this.appendChar(this.pendingChar, (byte) 20);
                this.accountInput = this.editBuffer;
            } else if (this.focusIndex == 1) {
                this.appendChar(this.pendingChar, (byte) 11);
                this.passwordInput = this.editBuffer;
            } else {
                this.appendChar(this.pendingChar, (byte) 11);
                this.otherInput = this.editBuffer;
            }
        }

    }

    /**
     * Ends cycling, so the next press of any key starts at its digit.
     */
    private void clearPendingLetter() {
        this.delayTimer = 0;
        this.lastKey = 0;
        this.letterPending = false;
        this.pendingChar = "";
    }

    /**
     * Copies the focused field into editBuffer, applies the press with that field's limit and
     * copies the result back. Focus 0 is the account (20), focus 1 the password (11), and anything
     * else the third field (11).
     */
    private void typeDigit(int key) {
        if (this.focusIndex == 0) {
            this.editBuffer = this.accountInput;
            this.pressDigit(key, (byte) 20);
            this.accountInput = this.editBuffer;
        } else if (this.focusIndex == 1) {
            this.editBuffer = this.passwordInput;
            this.pressDigit(key, (byte) 11);
            this.passwordInput = this.editBuffer;
        } else {
            this.editBuffer = this.otherInput;
            this.pressDigit(key, (byte) 11);
            this.otherInput = this.editBuffer;
        }

    }

    /**
     * Removes the last character of the focused field. An empty field, or a focus with no field,
     * is left unchanged; callers clear the pending letter separately.
     */
    private void deleteInputChar() {
        if (this.focusIndex == 0 && this.accountInput.length() > 0) {
            this.accountInput = this.accountInput.substring(0, this.accountInput.length() - 1);
        } else if (this.focusIndex == 1 && this.passwordInput.length() > 0) {
            this.passwordInput = this.passwordInput.substring(0, this.passwordInput.length() - 1);
        } else if (this.focusIndex == 2 && this.otherInput.length() > 0) {
            this.otherInput = this.otherInput.substring(0, this.otherInput.length() - 1);
        }

    }

    /**
     * Copies identity and appearance values into the given actor. Level and indexes are stored as
     * given, with no range checks.
     */
    public void configureActor(MapActor target, int roleId, String name, byte job,
                               short level, byte style, byte setup, byte variant) {
        target.roleId = roleId;
        target.styleIndex = style;
        target.name = name;
        target.jobIndex = job;
        target.level = level;
        target.variantIndex = variant;
    }

    /**
     * Makes sure slotChoices exists and starts an empty slot table sized for the three role slots;
     * callers fill it with actors keyed by Integer slot.
     */
    public void initActorTable() {
        this.prepareSlots();
        this.actorTable = new Hashtable(3);
    }

    /**
     * Fills the screen background through Hud.
     */
    private void drawBackground(Graphics g) {
        Hud.getInstance().fillBackground(13866046);
    }

    /**
     * Starts registration with empty fields and builds the shared form layout.
     * Actions.registerInfo is wrapped to the panel width minus 10 px for drawForm's lower panel.
     */
    private void enterRegister() {
        this.accountInput = "";
        this.passwordInput = "";
        this.buildFormLayout();
        StringBuffer str = new StringBuffer();
        str.append(Actions.registerInfo);
        this.lines = TextRenderer.wrap(str.toString(), this.panelWidth - 10);
        this.setButtons((byte) 0, (byte) -1, (byte) 1);
    }

    private void enterLogin() {
        // The stored account is reloaded so the branch below sees current LoginHelper values.
        LoginHelper.loadAccount();
        // In saved-password mode, account, password and both flags are restored. When no account
        // is stored, it falls back to empty fields with autoLogin off and savePassword on.
        if (LoginHelper.savePassword) {
            if (LoginHelper.accountName != null) {
                this.accountInput = LoginHelper.accountName;
                this.passwordInput = LoginHelper.password;
                this.autoLogin = LoginHelper.autoLogin;
                this.savePassword = LoginHelper.savePassword;
            } else {
                this.accountInput = "";
                this.passwordInput = "";
                this.autoLogin = false;
                this.savePassword = true;
            }
        } else {
            // Without saved-password mode only the account name is kept; autoLogin is off and
            // savePassword starts on.
            if (LoginHelper.accountName != null) {
                this.accountInput = LoginHelper.accountName;
                this.passwordInput = "";
            } else {
                this.accountInput = "";
                this.passwordInput = "";
            }

            this.autoLogin = false;
            this.savePassword = true;
        }

        this.buildFormLayout();
        // fillSavedAccount runs after the branch above, so a stored account name and its password
        // replace the values the branch chose.
        this.fillSavedAccount();
        // Focus starts on index 3, the first button, which highlightRows maps to button row 0.
        this.focusIndex = 3;
        this.setButtons((byte) 0, (byte) -1, (byte) 1);
    }

    /**
     * Reloads the stored account and, when a name exists, copies the name and password into the
     * form fields; otherwise the fields keep their values.
     */
    public void fillSavedAccount() {
        LoginHelper.loadAccount();
        if (LoginHelper.accountName != null) {
            this.accountInput = LoginHelper.accountName;
            this.passwordInput = LoginHelper.password;
        }

    }

    /**
     * Builds the shared login and registration layout. rowGrid holds the two field rows,
     * buttonGrid the button row. Every value below depends on rowGrid, so the order matters.
     */
    private void buildFormLayout() {
        // The images and the form sprite are loaded once and kept across screens.
        if (this.imgLoading == null) {
            this.imgLoading = ResourceLoader.loadImage(this.landDict.lookup(38), "loading");
        }

        if (this.imgTick == null) {
            this.imgTick = ResourceLoader.loadImage(this.landDict.lookup(39), "loading");
        }

        if (this.formSprite == null) {
            this.formSprite = ResourceLoader.loadSprite(1, ResourceLoader.buildKey(this.formSpriteName, this.formSpriteName),
                    this.formSpriteName, this.formSpriteName, "loading");
        }

        // Field grid: 12 px in from each side, starting at y 32 and 58 px high, two rows by two
        // columns with the label cell first and the input cell second.
        int x = 12;
        int y = 32;
        short w = (short) (Fonts.screenWidth - (x << 1));
        int h = 58;
        this.rowGrid = new Grid((short) x, (short) y, w, (short) h, (short) 2, (short) 2, Actions.loginRowPercents,
                Actions.loginColumnPercents);
        this.labelWidth = 56;
        this.labelHeight = 22;
        // Worked example with a 240 x 320 screen, lineHeight 14 and cell(1, 1) at y 32: checkboxY
        // is 90, topPanelHeight is 90 + 14 + 4 - 32 = 76, lowerPanelY is 32 + 76 + 4 = 112, and
        // lowerPanelHeight is 320 - 112 - 24 = 184.
        this.checkboxY = this.rowGrid.cell(1, 1).y() + h;
        this.checkboxX = this.rowGrid.cell(1, 1).centerX() - (this.labelWidth >> 1);
        this.panelX = 6;
        this.panelWidth = (short) (Fonts.screenWidth - (this.panelX << 1));
        this.topPanelHeight = (short) (this.checkboxY + Fonts.lineHeight + 4 - 32);
        this.lowerPanelY = (short) (32 + this.topPanelHeight + 4);
        this.lowerPanelHeight = (short) (Fonts.screenHeight - this.lowerPanelY - 24);
        int left = x;
        // The buttons start below a caption line inside the lower panel. With the numbers above,
        // top is 112 + 4 + 14 + 5 = 135 and height is 184 - 8 - 19 = 157.
        short top = (short) (this.lowerPanelY + 4 + Fonts.lineHeight + 5);
        short width = (short) (Fonts.screenWidth - (left << 1));
        short height = (short) (this.lowerPanelHeight - 8 - (Fonts.lineHeight + 5));
        // Very short screens still get a 20 px button grid, even if it then runs past the panel.
        if (height < 20) {
            height = 20;
        }

        // Four button rows in one column, with row shares taken from Actions.menuRows.
        this.buttonGrid = new Grid((short) left, top, width, height, (short) 4, (short) 1, Actions.menuRows,
                new short[]{100});
        // formSprite frames for the four login buttons.
        this.buttonFrames = new short[]{2, 3, 4, 5};
        this.highlightX = (short) left;
        this.highlightY = (short) (this.buttonGrid.cell(1, 1).centerY() - 10);
        this.highlightWidth = width;
        this.highlightHeight = 20;
        this.highlightStep = (short) (this.buttonGrid.cell(2, 1).centerY() - this.buttonGrid.cell(1, 1).centerY());
        // Maps focusIndex to a highlight row: values 3..6 map to buttons 0..3, and 0..2
        // (fields and checkbox) map to row 0.
        this.highlightRows = new short[]{0, 0, 0, 0, 1, 2, 3};
        // Field text starts 2 px inside the input cell and 6 px above its centre.
        this.textX = this.rowGrid.cell(1, 2).x() + 2;
        this.nameTextY = this.rowGrid.cell(1, 2).centerY() - 7 + 1;
        this.passTextY = this.rowGrid.cell(2, 2).centerY() - 7 + 1;
        this.nameBoxX = this.rowGrid.cell(1, 2).x();
        this.nameBoxY = this.rowGrid.cell(1, 2).y();
        this.passBoxX = this.rowGrid.cell(2, 2).x();
        this.passBoxY = this.rowGrid.cell(2, 2).y();
        this.boxWidth = this.rowGrid.cell(1, 2).width();
        this.boxHeight = this.rowGrid.cell(1, 2).height();
    }

    private void drawForm(Graphics g) {
        this.drawBackground(g);
        // Title entry 40 for login, 41 for registration.
        this.drawTitleBar(g, this.currentState == this.stateLogin ? this.landDict.lookup(40) : this.landDict.lookup(41));
        ImageDrawer.drawGradientRect(this.panelX, 32, this.panelWidth, this.topPanelHeight,
                new int[]{9263661, 14995858}, true);

        int i;
        // For each field row: a gradient label box centred in column 1, the input box inset 4 px
        // top and bottom in column 2, and formSprite frame 0 or 1 as the label.
        for (i = 0; i < 2; ++i) {
            ImageDrawer.drawGradientRect(this.rowGrid.cell(i + 1, 1).centerX() - (this.labelWidth >> 1) - 2,
                    this.rowGrid.cell(i + 1, 1).centerY() - (this.labelHeight >> 1), this.labelWidth, this.labelHeight,
                    i == 0 ? Actions.accountLabelColors : Actions.passwordLabelColors, true);
            ImageDrawer.drawGradientRect(this.rowGrid.cell(i + 1, 2).x(), this.rowGrid.cell(i + 1, 2).y() + 4,
                    this.rowGrid.cell(i + 1, 2).width(), this.rowGrid.cell(i + 1, 2).height() - 8, Actions.fieldColors,
                    true);
            this.formSprite.drawFrame(g, i, 0, this.rowGrid.cell(i + 1, 1).centerX(), this.rowGrid.cell(i + 1, 1).centerY());
        }

        String account;
        String password;
        // GameState's saved credentials, when both are present, take priority over the typed fields.
        if (GameState.getInstance().savedAccount != null && GameState.getInstance().savedPassword != null) {
            account = GameState.getInstance().savedAccount;
            password = GameState.getInstance().savedPassword;
        } else {
            account = getInstance().accountInput;
            password = getInstance().passwordInput;
        }

        // Registration shows GameState's register values instead of the login fields.
        String name = this.currentState == this.stateLogin ? account : GameState.getInstance().registerAccount;
        String pw = this.currentState == this.stateLogin ? password : GameState.getInstance().registerPassword;
        if (name != null && !name.equals("")) {
            this.drawFieldText(g, name, this.textX, this.nameTextY);
        }

        // The password is drawn as one asterisk per character; an empty or null value draws
        // nothing.
        if (pw != null && !pw.equals("")) {
            StringBuffer mask = new StringBuffer();

            for (i = 0; i < pw.length(); ++i) {
                mask.append("*");
            }

            this.drawFieldText(g, mask.toString(), this.textX, this.passTextY);
        }

        ImageDrawer.drawGradientRect(this.panelX, this.lowerPanelY, this.panelWidth, this.lowerPanelHeight,
                new int[]{9263661, 14995858, 14995858, 15768897, 16314576}, true);
        if (this.currentState == this.stateLogin) {
            ImageDrawer.drawString(Actions.savePasswordLabel, this.rowGrid.cell(1, 1).x() + 20, this.checkboxY,
                    9263661, 20);
            // The checkbox is a 15 px square whose fill changes when focusIndex is 2. The tick is
            // drawn 2 px inside it when savePassword is set.
            ImageDrawer.drawGradientRect(this.rowGrid.cell(1, 1).x(), this.checkboxY, 15, 15, new int[]{
                    this.focusIndex == 2 ? 15864081 : 16777215, 0}, true);
            if (this.savePassword && this.imgTick != null) {
                ImageDrawer.drawImage(this.imgTick, this.rowGrid.cell(1, 1).x() + 2,
                        this.checkboxY + 2, 20);
            }

            // The bar is drawn only while focus is on a button.
            if (this.focusIndex > 2) {
                Hud.getInstance().drawHighlight(this.highlightX, this.highlightY + this.highlightStep * this.highlightRows[this.focusIndex],
                        this.highlightWidth, this.highlightHeight);
            }

            // Caption faceDict 129, centred over the buttons, 8 px into the lower panel.
            ImageDrawer.drawString(this.faceDict.lookup(129), this.buttonGrid.cell(1, 1).centerX(),
                    this.lowerPanelY + 8, 0, 17);

            for (i = 1; i <= 4; ++i) {
                this.formSprite.drawFrame(g, this.buttonFrames[i - 1], 0,
                        this.buttonGrid.cell(i, 1).centerX(), this.buttonGrid.cell(i, 1).centerY());
            }
        } else if (this.currentState == 9) {
            // Registration shows the wrapped info lines in the lower panel instead of buttons.
            TextRenderer.drawLines(g, this.lines, this.panelX + 4, this.lowerPanelY + 4,
                    this.lowerPanelHeight - (Fonts.lineHeight >> 1), 9263661, 20);
        }

        // Drawn last, so the focus outline sits on top of the focused input box.
        if (this.focusIndex == 0 || this.focusIndex == 1) {
            for (i = 0; i < 2; ++i) {
                if (this.focusIndex == i) {
                    ImageDrawer.drawGradientRect(this.rowGrid.cell(i + 1, 2).x(), this.rowGrid.cell(i + 1, 2).y() + 4,
                            this.rowGrid.cell(i + 1, 2).width(),
                            this.rowGrid.cell(i + 1, 2).height() - 8, new int[]{3947763}, false);
                }
            }
        }

    }

    /**
     * Keys for the records page (state 10), compared as raw key codes. Two codes scroll the page,
     * two send a fixed MessageSender message and move to the login form, and one returns to the
     * main menu.
     */
    private void updateRecords() {
        int key = GameContext.getInstance().takeKey();
        switch (key) {
            case 4096:
                this.textPage.scrollUp();
                break;
            case 8192:
                this.textPage.scrollDown();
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
     * Registration keys: delete, moving between fields 0 and 1, confirm to open the registration
     * input, and back to leave. Digit presses are applied after the switch.
     */
    private void updateRegister() {
        int key = GameContext.getInstance().takeKey();
        switch (key) {
            // Deleting also drops any cycling letter.
            case GameContext.KEY_POUND:
            case GameContext.KEY_CLEAR:
                this.deleteInputChar();
                this.clearPendingLetter();
                break;
            case GameContext.KEY_UP:
                // commitInput runs before focus changes, so the pending letter goes into the field
                // it was typed for.
                this.commitInput();
                --this.focusIndex;
                if (this.focusIndex < 0) {
                    this.focusIndex = 1;
                }

                this.clearPendingLetter();
                break;
            case GameContext.KEY_DOWN:
                this.commitInput();
                ++this.focusIndex;
                if (this.focusIndex > 1) {
                    this.focusIndex = 0;
                }

                this.clearPendingLetter();
                break;
            case GameContext.KEY_FIRE:
            case GameContext.KEY_SOFT_LEFT:
                // Confirm and back act only when GameContext.wasConfirmed() is true; otherwise the
                // press only sets the confirm-pending flag.
                if (GameContext.getInstance().wasConfirmed()) {
                    GameContext.getInstance().setConfirmPending(false);
                    MusicPlayer.getInstance().openInput(Actions.registerInputTitle, (byte) 1);
                } else {
                    GameContext.getInstance().setConfirmPending(true);
                }
                break;
            case GameContext.KEY_SOFT_RIGHT:
                if (GameContext.getInstance().wasConfirmed()) {
                    if (this.messageBox == null) {
                        this.setState(this.stateMainMenu);
                    } else {
                        this.messageBox = null;
                        this.setButtons((byte) 0, (byte) -1, (byte) 1);
                    }
                } else {
                    GameContext.getInstance().setConfirmPending(true);
                }
                break;
            default:
                break;
        }

        // Digits arrive through pollDigit on every update, apart from takeKey.
        this.pollDigit();
    }

    private void updateLogin() {
        int key = GameContext.getInstance().takeKey();
        switch (key) {
            case GameContext.KEY_POUND:
            case GameContext.KEY_CLEAR:
                this.deleteInputChar();
                this.clearPendingLetter();
                break;
            case GameContext.KEY_UP:
                this.commitInput();
                // Focus runs 0 to 6 normally and 0 to 5 for channel ids 1042 and 6029, wrapping at
                // both ends.
                if (Fonts.channelId != 1042 && Fonts.channelId != 6029) {
                    if (this.focusIndex >= 0) {
                        --this.focusIndex;
                        if (this.focusIndex < 0) {
                            this.focusIndex = 6;
                        }
                    }
                } else if (this.focusIndex >= 0) {
                    --this.focusIndex;
                    if (this.focusIndex < 0) {
                        this.focusIndex = 5;
                    }
                }

                this.clearPendingLetter();
                break;
            case GameContext.KEY_DOWN:
                this.commitInput();
                if (Fonts.channelId != 1042 && Fonts.channelId != 6029) {
                    if (this.focusIndex < 7) {
                        ++this.focusIndex;
                        if (this.focusIndex > 6) {
                            this.focusIndex = 0;
                        }
                    }
                } else if (this.focusIndex < 6) {
                    ++this.focusIndex;
                    if (this.focusIndex > 5) {
                        this.focusIndex = 0;
                    }
                }

                this.clearPendingLetter();
                break;
            // Left and right move only among the buttons: left stops at 3 and right at 6.
            case GameContext.KEY_LEFT:
                if (this.focusIndex > 3) {
                    --this.focusIndex;
                }
                break;
            case GameContext.KEY_RIGHT:
                if (this.focusIndex > 2) {
                    ++this.focusIndex;
                    if (this.focusIndex > 6) {
                        this.focusIndex = 6;
                    }
                }
                break;
            case GameContext.KEY_FIRE:
            case GameContext.KEY_SOFT_LEFT:
                if (GameContext.getInstance().wasConfirmed()) {
                    // A cycling letter is committed before validation, so it counts toward the
                    // length checks.
                    this.commitInput();
                    if (Fonts.channelId != 1042 && Fonts.channelId != 6029) {
                        switch (this.focusIndex) {
                            case 0:
                            case 1:
                                GameContext.getInstance().setConfirmPending(false);
                                MusicPlayer.getInstance().openInput(Actions.loginInputTitle, (byte) 0);
                                return;
                            // Checkbox: with a password of 1 to 11 characters it toggles
                            // savePassword and sets autoLogin. Otherwise it shows an error box
                            // with only the right button.
                            case 2:
                                if (this.passwordInput.length() >= 1 && this.passwordInput.length() <= 11) {
                                    this.autoLogin = true;
                                    this.savePassword = !this.savePassword;
                                    return;
                                }

                                this.enterMessage(Actions.passwordError, (byte) -1, (byte) 1);
                                return;
                            // Login needs an account of 1 to 20 characters and a password of 1 to
                            // 11. Example: account 'abc' with an empty password fails and shows
                            // Actions.loginError.
                            case 3:
                                if (this.accountInput.length() >= 1 && this.accountInput.length() <= 20
                                        && this.passwordInput.length() >= 1
                                        && this.passwordInput.length() <= 11) {
                                    this.submitLogin();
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
                            // Dialog 104 with text entry 42, in a ScreenManager dialog layer.
                            case 6:
                                ScreenManager.getInstance().open(ScreenManager.DIALOG);
                                DialogManager.getInstance().show((byte) 104, this.landDict.lookup(42), (byte) 2);
                                return;
                            default:
                                return;
                        }
                    }

                    // Same handling for channels 1042 and 6029, with the later buttons shifted: 4
                    // opens registration and 5 the dialog.
                    switch (this.focusIndex) {
                        case 0:
                        case 1:
                            GameContext.getInstance().setConfirmPending(false);
                            MusicPlayer.getInstance().openInput(Actions.loginInputTitle, (byte) 0);
                            return;
                        case 2:
                            if (this.passwordInput.length() >= 1 && this.passwordInput.length() <= 11) {
                                this.autoLogin = true;
                                this.savePassword = !this.savePassword;
                                return;
                            }

                            this.enterMessage(Actions.passwordError, (byte) -1, (byte) 1);
                            return;
                        case 3:
                            if (this.accountInput.length() >= 1 && this.accountInput.length() <= 20
                                    && this.passwordInput.length() >= 1
                                    && this.passwordInput.length() <= 11) {
                                this.submitLogin();
                                return;
                            }

                            this.enterMessage(Actions.loginError, (byte) -1, (byte) 1);
                            return;
                        case 4:
                            this.setState((byte) 9);
                            return;
                        case 5:
                            ScreenManager.getInstance().open(ScreenManager.DIALOG);
                            DialogManager.getInstance().show((byte) 104, this.landDict.lookup(42), (byte) 2);
                            return;
                        default:
                            return;
                    }
                }

                GameContext.getInstance().setConfirmPending(true);
                break;
            // Back leaves for the main menu unless a message box is open; in that case it only
            // closes the box and restores the buttons.
            case GameContext.KEY_SOFT_RIGHT:
                if (GameContext.getInstance().wasConfirmed()) {
                    if (this.messageBox == null) {
                        this.setState(this.stateMainMenu);
                    } else {
                        this.messageBox = null;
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
     * Reuses the login layout for help: three buttons with their own frames, and help info wrapped
     * to the panel width minus the icon size for the top panel.
     */
    private void enterHelp() {
        this.buildFormLayout();
        this.buttonFrames = new short[]{6, 7, 3};
        StringBuffer str = new StringBuffer();
        str.append(Actions.helpInfo);
        this.lines = TextRenderer.wrap(str.toString(), this.panelWidth - Fonts.iconSize);
        this.focusIndex = 0;
        this.setButtons((byte) 0, (byte) -1, (byte) 1);
    }

    private void drawHelp(Graphics g) {
        this.drawBackground(g);
        this.drawTitleBar(g, this.faceDict.lookup(8));
        ImageDrawer.drawGradientRect(this.panelX, 32, this.panelWidth, this.topPanelHeight,
                new int[]{9263661, 14995858}, true);
        TextRenderer.drawLines(g, this.lines, this.panelX + 4, 32,
                this.topPanelHeight - (Fonts.lineHeight >> 1), 9263661, 20);
        ImageDrawer.drawGradientRect(this.panelX, this.lowerPanelY, this.panelWidth, this.lowerPanelHeight,
                new int[]{9263661, 14995858, 14995858, 15768897, 16314576}, true);
        // Here focusIndex 0 to 2 indexes the buttons directly, without highlightRows.
        Hud.getInstance().drawHighlight(this.highlightX, this.highlightY + this.highlightStep * this.focusIndex,
                this.highlightWidth, this.highlightHeight);
        int i;
        // Channels 1042 and 6029 draw only the first two buttons.
        if (Fonts.channelId != 1042 && Fonts.channelId != 6029) {
            for (i = 1; i <= 3; ++i) {
                this.formSprite.drawFrame(g, this.buttonFrames[i - 1], 0,
                        this.buttonGrid.cell(i, 1).centerX(), this.buttonGrid.cell(i, 1).centerY());
            }
        } else {
            for (i = 1; i <= 2; ++i) {
                this.formSprite.drawFrame(g, this.buttonFrames[i - 1], 0,
                        this.buttonGrid.cell(i, 1).centerX(), this.buttonGrid.cell(i, 1).centerY());
            }
        }

    }

    /**
     * Focus wraps over 0 to 2. Button 0 opens the role-name input with mode 2, and buttons 1 and 2
     * only show the feature notice. Actions and back need wasConfirmed(), as on the other forms.
     */
    private void updateHelp() {
        int key = GameContext.getInstance().takeKey();
        switch (key) {
            case GameContext.KEY_UP:
                --this.focusIndex;
                if (this.focusIndex < 0) {
                    this.focusIndex = 2;
                }
                break;
            case GameContext.KEY_DOWN:
                ++this.focusIndex;
                if (this.focusIndex > 2) {
                    this.focusIndex = 0;
                }
                break;
            case GameContext.KEY_FIRE:
            case GameContext.KEY_SOFT_LEFT:
                if (GameContext.getInstance().wasConfirmed()) {
                    switch (this.focusIndex) {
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
            case GameContext.KEY_SOFT_RIGHT:
                if (GameContext.getInstance().wasConfirmed()) {
                    this.setState(this.stateMainMenu);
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
     * visibleRows holds the number of visible rows. For example, screenHeight 320 and
     * lineHeight 14 give (320-68)/20 = 12 rows.
     */
    private void enterServerList() {
        // Status labels for drawServerList are copied from Actions.
        Fonts.statusLabels = Actions.statusLabels;
        this.serverCount = (short) Fonts.serverNames.length;
        int x = 22;
        int y = 44;
        short w = (short) (Fonts.screenWidth - (x << 1));
        // The grid height grows with the server count: 3 servers at lineHeight 14 give 60 px.
        this.serverListHeight = (short) (this.serverCount * (Fonts.lineHeight + 6));
        this.serverRowHeights = new short[this.serverCount];

        // Each row gets an equal integer percent, so 3 servers get 33 each. With no servers the
        // loop does not run, and the division is never reached.
        for (short i = 0; i < this.serverCount; ++i) {
            this.serverRowHeights[i] = (short) (100 / this.serverCount);
        }

        this.rowGrid = new Grid((short) x, (short) y, w, this.serverListHeight, this.serverCount, (short) 1, this.serverRowHeights, new short[]{100});
        this.serverListSize = this.serverCount;
        this.focusIndex = 0;
        this.visibleRows = (byte) ((Fonts.screenHeight - 32 - 12 - 24) / (Fonts.lineHeight + 6));
        // The confirm button is offered only when there is a server to pick.
        if (this.serverCount > 0) {
            this.setButtons((byte) 0, (byte) -1, (byte) 1);
        } else {
            this.setButtons((byte) -1, (byte) -1, (byte) 1);
        }

    }

    private void drawServerList(Graphics g) {
        GameContext.getInstance().drawCaption(g, this.landDict.lookup(44));
        int offsetX = 0;
        int offsetY = 0;
        // Clipped to the list area so rows beyond it are cut off.
        ImageDrawer.setClip(12, 38, Fonts.screenWidth - 24, Fonts.screenHeight - 32 - 24 - 12);
        // Draws up to visibleRows rows starting at scroll offset focusIndex. When every
        // server fits, the offset is forced to 0.
        short n = this.visibleRows;
        short top = this.focusIndex;
        if (n > this.serverListSize) {
            n = this.serverListSize;
            top = 0;
        }

        for (int row = 0; row < n; ++row) {
            // The row fill is highlighted when the visible row equals selectedIndex; the server
            // shown in that row is row + top.
            ImageDrawer.drawGradientRect(this.rowGrid.cell(row + 1, 1).x(), this.rowGrid.cell(row + 1, 1).y(),
                    this.rowGrid.cell(row + 1, 1).width(), this.rowGrid.cell(row + 1, 1).height() - 2,
                    new int[]{9263661, row == this.selectedIndex ? 16753705 : 16642234}, true);
            int nameOutline;
            int nameColor;
            // Online servers get one colour pair for the name and offline servers another.
            if (Fonts.serverOnline[row + top]) {
                nameOutline = 5006916;
                nameColor = 4642587;
            } else {
                nameOutline = 8288376;
                nameColor = 13092807;
            }

            TextRenderer.drawOutlined(g, Fonts.serverNames[row + top],
                    this.rowGrid.cell(row + 1, 1).x(), this.rowGrid.cell(row + 1, 1).y(), nameColor, nameOutline, 20);
            // Status values 1 to 3 show labels 0 to 2, for online servers only. Anchor 24 matches
            // Graphics.TOP | Graphics.RIGHT, so each label ends at the row's right edge.
            if (Fonts.serverStatus[row + top] == 1 && Fonts.serverOnline[row + top]) {
                this.statusColor = Actions.statusColors[0];
                ImageDrawer.drawString(Fonts.statusLabels[0],
                        this.rowGrid.cell(row + 1, 1).x() + this.rowGrid.cell(row + 1, 1).width(),
                        this.rowGrid.cell(row + 1, 1).y(), this.statusColor, 24);
            } else if (Fonts.serverStatus[row + top] == 2 && Fonts.serverOnline[row + top]) {
                this.statusColor = Actions.statusColors[1];
                ImageDrawer.drawString(Fonts.statusLabels[1],
                        this.rowGrid.cell(row + 1, 1).x() + this.rowGrid.cell(row + 1, 1).width(),
                        this.rowGrid.cell(row + 1, 1).y(), this.statusColor, 24);
            } else if (Fonts.serverStatus[row + top] == 3 && Fonts.serverOnline[row + top]) {
                this.statusColor = Actions.statusColors[2];
                ImageDrawer.drawString(Fonts.statusLabels[2],
                        this.rowGrid.cell(row + 1, 1).x() + this.rowGrid.cell(row + 1, 1).width(),
                        this.rowGrid.cell(row + 1, 1).y(), this.statusColor, 24);
            }
        }

        // barX works out to screenWidth - 20. The bar runs from y 38 over the same height as the
        // clip; with 15 servers and 12 visible, the range passed is 1 to 4.
        int barX = 12 + Fonts.screenWidth - 24 - 8;
        int barTop = 38;
        int barHeight = Fonts.screenHeight - 32 - 24 - 12;
        GameContext.getInstance().drawScrollBar(g, barX, barTop, barTop + barHeight, 1, this.serverListSize - this.visibleRows + 1,
                this.focusIndex);
        // The full-screen clip is restored for later drawing.
        ImageDrawer.setClip(0, 0, Fonts.screenWidth, Fonts.screenHeight);
    }

    /**
     * Server-list keys: the cursor moves within the visible rows first and the list scrolls only
     * at the edges, so the server index is selectedIndex + focusIndex.
     */
    private void updateServerList() {
        int key = GameContext.getInstance().takeKey();
        switch (key) {
            // Key code 1 toggles Options.enabled and shows the new value appended to text entry
            // 45.
            case 1:
                Options.getInstance().enabled = !Options.getInstance().enabled;
                GameContext.getInstance().showMessage(this.landDict.lookup(45) + Options.getInstance().enabled);
                break;
            case GameContext.KEY_UP:
                if (this.selectedIndex > 0) {
                    --this.selectedIndex;
                } else if (this.focusIndex > 0) {
                    --this.focusIndex;
                }
                break;
            case GameContext.KEY_DOWN:
                // Down moves the cursor to the last visible row, or the last server when there are
                // fewer, and then scrolls while rows remain. Example: 15 servers with 12 visible;
                // selectedIndex reaches 11, then focusIndex reaches 3, which selects server 14.
                if (this.selectedIndex < (Fonts.serverOnline.length > this.visibleRows ? (int) this.visibleRows
                        : Fonts.serverOnline.length) - 1) {
                    ++this.selectedIndex;
                } else if (this.focusIndex < this.serverCount - this.visibleRows) {
                    ++this.focusIndex;
                }
                break;
            case GameContext.KEY_FIRE:
            case GameContext.KEY_SOFT_LEFT:
                // Confirm shows the waiting message with no buttons and stores the cursor and
                // offset in Fonts.serverSelection. It then saves the server id and sends it
                // through BattleController.
                GameContext.getInstance().setBusy(true);
                this.enterMessage(this.strServerWait, (byte) -1, (byte) -1);
                if (Fonts.serverSelection == null) {
                    Fonts.serverSelection = new byte[2];
                }

                Fonts.serverSelection[0] = (byte) this.selectedIndex;
                Fonts.serverSelection[1] = (byte) this.focusIndex;
                Fonts.serverId = Fonts.serverIds[this.selectedIndex + this.focusIndex];
                LoginHelper.saveServer(Fonts.serverId);
                BattleController.getInstance().sendSelection(Fonts.serverIds[this.selectedIndex + this.focusIndex]);
                break;
            case GameContext.KEY_SOFT_RIGHT:
                // Back leaves for the main menu and closes screens only when no message box is
                // open; otherwise it just closes the box.
                if (this.messageBox == null) {
                    this.setState(this.stateMainMenu);
                    ScreenManager.getInstance().closeAll();
                } else {
                    this.messageBox = null;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Field text in a fixed colour; anchor 20 matches Graphics.TOP | Graphics.LEFT.
     */
    private void drawFieldText(Graphics g, String str, int x, int y) {
        ImageDrawer.drawString(str, x, y, 3808001, 20);
    }

    /**
     * Copies the chosen options (variantChoice, styleChoice, jobChoice are 0-based) into the preview actor as
     * 1-based indexes, reloads its look and rebuilds the help text for the focused field.
     */
    public void refreshPreview() {
        if (previewActor != null) {
            previewActor.variantIndex = (byte) (this.variantChoice + 1);
            previewActor.styleIndex = (byte) (this.styleChoice + 1);
            previewActor.jobIndex = (byte) (this.jobChoice + 1);
            // The actor is registered, removed again and then refreshed, so its look follows the
            // new indexes.
            GameContext.getInstance().registerRole(previewActor);
            GameContext.getInstance().removeActor(previewActor);
            previewActor.refresh(true);
        }

        // jobName is the job name for index jobChoice + 1.
        this.jobName = this.variantChoice == 0 ? Role.nameOf((byte) (this.jobChoice + 1))
                : Role.nameOf((byte) (this.jobChoice + 1));
        // relatedJobName is recomputed only for jobChoice 1, the only job whose text (jobTwoText)
        // uses it. With variant 0 it is the name for index 1, otherwise for index 2.
        if (this.jobChoice == 1) {
            this.relatedJobName = this.variantChoice == 0 ? Role.nameOf(this.jobChoice)
                    : Role.nameOf((byte) (this.jobChoice + 1));
        }

        // The four job descriptions are assembled from dictionary entries 46 to 57 around jobName.
        this.jobOneText = this.landDict.lookup(46) + this.jobName + this.landDict.lookup(47);
        this.jobTwoText = this.landDict.lookup(48) + this.relatedJobName + this.landDict.lookup(49)
                + this.jobName + this.landDict.lookup(50);
        this.jobThreeText = this.landDict.lookup(51) + this.landDict.lookup(52) + this.jobName + this.landDict.lookup(53)
                + this.jobName + this.landDict.lookup(54) + this.jobName + this.landDict.lookup(55);
        this.jobFourText = this.landDict.lookup(56) + this.jobName + this.landDict.lookup(57);
        // The hint follows the focused field and is wrapped to hintWidth minus a margin that
        // depends on the field. For field 3, jobChoice 0 to 3 picks the text.
        if (this.creationField == 0) {
            this.lines = TextRenderer.wrap(Actions.nameHint, this.hintWidth - 6 - 21);
        } else if (this.creationField == 1) {
            if (this.variantChoice == 0) {
                this.lines = TextRenderer.wrap(this.strVariantOneHint, this.hintWidth - 3 - 21);
            } else {
                this.lines = TextRenderer.wrap(this.strVariantTwoHint, this.hintWidth - 3 - 21);
            }
        } else if (this.creationField == 2) {
            this.lines = TextRenderer.wrap(Actions.styleHint, this.hintWidth - 21);
        } else if (this.creationField == 3) {
            if (this.jobChoice == 0) {
                this.lines = TextRenderer.wrap(this.jobOneText, this.hintWidth - 30);
            } else if (this.jobChoice == 1) {
                this.lines = TextRenderer.wrap(this.jobTwoText, this.hintWidth - 30);
            } else if (this.jobChoice == 2) {
                this.lines = TextRenderer.wrap(this.jobThreeText, this.hintWidth - 30);
            } else if (this.jobChoice == 3) {
                this.lines = TextRenderer.wrap(this.jobFourText, this.hintWidth - 30);
            }
        }

        // A new hint restarts TextRenderer's scroll from the top.
        if (this.lines != null) {
            TextRenderer.resetScroll();
        }

    }

    private void enterCreation() {
        int roleId = 0;
        String name = "";
        int level = 0;
        // A first random look is given to the preview actor so it can be registered and drawn.
        byte style = (byte) MathUtil.random(1, 2);
        int setup = 0;
        byte job = (byte) MathUtil.random(1, 4);
        byte variant = (byte) MathUtil.random(1, 2);
        previewActor = new MapActor();
        // Blank id and name, level 0.
        this.configureActor(previewActor, roleId, name, job, (short) level, style, (byte) setup, variant);
        GameContext.getInstance().registerRole(previewActor);
        GameContext.getInstance().removeActor(previewActor);
        this.lines = null;
        this.creationField = 0;
        // Needs slotChoices already allocated by prepareSlots, which initActorTable calls.
        this.slotChoices[1] = 0;
        this.slotChoices[2] = 0;
        this.slotChoices[3] = 0;
        // The choices are read back from the actor as zero-based values.
        this.variantChoice = (byte) (previewActor.variantIndex - 1);
        this.styleChoice = (byte) (previewActor.styleIndex - 1);
        this.jobChoice = (byte) (previewActor.jobIndex - 1);
        this.setButtons((byte) 2, (byte) -1, (byte) 1);
        // setLook and advance(0) put the actor into a starting pose before the first frame.
        previewActor.setLook((byte) 0, (byte) 2, (byte) 1);
        previewActor.advance(0);
        this.optionKeysOn = true;
        // The icon and arrow sprites are loaded on every entry; releaseCreation drops them.
        this.iconSprite = ResourceLoader.loadSprite(1,
                ResourceLoader.buildKey(this.iconSpriteName, this.iconSpriteName),
                this.iconSpriteName, this.iconSpriteName, "loading");
        this.arrowSprites = new AnimatedSprite[2];

        for (int i = 0; i < this.arrowSprites.length; ++i) {
            this.arrowSprites[i] = ResourceLoader.loadSprite(1, ResourceLoader.buildKey(this.arrowSpriteName, i + ""),
                    this.arrowSpriteName, this.arrowSpriteName, "loading");
        }

        // Arrow actions 1 and 3 animate the left and right arrows of the focused field. Frames 0
        // and 2 of sprite 0 are the still arrows on the other rows.
        this.arrowSprites[0].setAction(1);
        this.arrowSprites[1].setAction(3);
        this.iconFrames = new short[]{0, 0, 0, 1, 0, 2, 0, 3};
        // Field rows for creationField 0..3: name, then the three option rows. optionRows are the option
        // rows alone.
        this.fieldRows = new short[]{2, 4, 6, 8};
        this.optionRows = new short[]{4, 6, 8};
        this.creationField = 0;
        this.creationRowHeights = new short[8];

        for (int i = 0; i < 8; ++i) {
            this.creationRowHeights[i] = 12;
        }

        // The grid starts iconSize left of the screen centre and runs to 14 px from the right
        // edge.
        short x = (short) ((Fonts.screenWidth >> 1) - Fonts.iconSize);
        int y = 38;
        short w = (short) (Fonts.screenWidth - ((Fonts.screenWidth >> 1) - Fonts.iconSize)
                - 12 - 2);
        // Eight lines tall, capped at screenHeight - 62; with lineHeight 14 on a 320 px screen
        // that is 112 px.
        short fullHeight = (short) (Fonts.lineHeight * 8);
        short maxHeight = (short) (Fonts.screenHeight - 32 - 24 - 6);
        short h = fullHeight > maxHeight ? maxHeight : fullHeight;

        this.rowGrid = new Grid(x, (short) y, w, h, (short) 8, (short) 1, this.creationRowHeights, new short[]{100});
        this.rowWidth = this.rowGrid.cell(1, 1).width();
        this.rowHeight = this.rowGrid.cell(1, 1).height();
        // The preview box starts 16 px from the left and runs from row 1's centre down to row 8's
        // centre. It fills the width left of the grid, minus 24 px.
        this.previewX = 16;
        this.previewY = this.rowGrid.cell(1, 1).centerY();
        this.previewWidth = (short) (Fonts.screenWidth - w - 24 - this.previewX);
        this.previewHeight = (short) (this.rowGrid.cell(8, 1).centerY() - this.previewY);
        // The hint box starts 8 px below row 8 and ends 32 px above the bottom; its right edge is
        // the grid's right edge minus 16.
        this.hintHeight = Fonts.screenHeight - 24 - 8
                - (this.rowGrid.cell(8, 1).y() + this.rowGrid.cell(8, 1).height() + 8);
        this.hintWidth = this.rowGrid.cell(8, 1).x() + this.rowGrid.cell(8, 1).width() - 12 - 4;
        this.hintY = this.rowGrid.cell(8, 1).y() + this.rowGrid.cell(8, 1).height() + 8;
        // New random choices replace the ones read from the actor. refreshPreview then copies them
        // into previewActor and builds the first hint.
        this.variantChoice = (byte) MathUtil.random(0, 2);
        this.styleChoice = (byte) MathUtil.random(0, 2);
        this.jobChoice = (byte) MathUtil.random(0, 4);
        this.refreshPreview();
    }

    /**
     * Drops the creation sprites, tables, hint lines and geometry and clears the typed role name;
     * it is called when role select is entered.
     */
    private void releaseCreation() {
        this.iconSprite = null;
        this.arrowSprites = null;
        this.iconFrames = null;
        this.fieldRows = null;
        this.optionRows = null;
        this.creationRowHeights = null;
        this.lines = null;
        this.previewX = 0;
        this.previewY = 0;
        this.previewHeight = 0;
        this.previewWidth = 0;
        this.hintHeight = 0;
        this.hintWidth = 0;
        this.hintY = 0;
        getInstance().roleNameInput = "";
    }

    private void drawCreation(Graphics g) {
        GameContext.getInstance().drawCaption(g, this.landDict.lookup(58));
        // The clip leaves out the bottom 32 px while the creation panel is drawn.
        ImageDrawer.setClip(0, 0, Fonts.screenWidth, Fonts.screenHeight - 32);
        // One background spans all eight rows plus 4 px.
        ImageDrawer.drawGradientRect(this.rowGrid.cell(1, 1).x(), this.rowGrid.cell(1, 1).y(),
                this.rowGrid.cell(1, 1).width(), this.rowGrid.cell(1, 1).height() * 8 + 4,
                new int[]{14799766, 16772796}, true);

        for (int i = 1; i <= 8; ++i) {
            // Even rows hold values: the name in row 2, then variant in row 4, style in row 6 and
            // job in row 8. Option rows get still arrows at both ends, and odd rows get an icon.
            if ((i & 1) == 0) {
                ImageDrawer.drawGradientRect(this.rowGrid.cell(i, 1).x() + 2, this.rowGrid.cell(i, 1).y(),
                        this.rowGrid.cell(i, 1).width() - 4, this.rowGrid.cell(i, 1).height(),
                        new int[]{15768897, 14995858}, true);
                if (i != 2) {
                    this.arrowSprites[0].drawFrame(g, 0, 0, this.rowGrid.cell(i, 1).x() + 2 + this.arrowInsetX,
                            this.rowGrid.cell(i, 1).y() + (this.arrowBoxHeight >> 1));
                    this.arrowSprites[0].drawFrame(g, 2, 0, this.rowGrid.cell(i, 1).x()
                            + this.rowGrid.cell(i, 1).width() - this.arrowInsetX - 2,
                            this.rowGrid.cell(i, 1).y() + (this.arrowBoxHeight >> 1));
                }
            } else {
                this.iconSprite.drawFrame(g, this.iconFrames[i], 0, this.rowGrid.cell(i, 1).x() + 2,
                        this.rowGrid.cell(i, 1).y() + 1);
            }

            if (i == 2) {
                ImageDrawer.drawTextBox(this.roleNameInput, this.rowGrid.cell(i, 1).x(),
                        this.rowGrid.cell(i, 1).y(), this.rowGrid.cell(i, 1).centerX(),
                        this.rowGrid.cell(i, 1).centerY(), this.rowGrid.cell(i, 1).width(),
                        this.rowGrid.cell(i, 1).height(), (short) 0, 8142636);
            } else if (i == 4) {
                // The counter 'n/2' or 'n/4' goes at the right end of the odd row above the value
                // (anchor 24 matches Graphics.TOP | Graphics.RIGHT). Example: jobChoice 2 shows
                // 3/4.
                ImageDrawer.drawString((this.variantChoice + 1) + "/2", this.rowGrid.cell(i - 1, 1).x()
                        + this.rowGrid.cell(i - 1, 1).width(),
                        this.rowGrid.cell(i - 1, 1).y(), 8142636, 24);
                ImageDrawer.drawTextBox(this.variantChoice == 0 ? Fonts.choiceOneText : Fonts.choiceTwoText,
                        this.rowGrid.cell(i, 1).x(), this.rowGrid.cell(i, 1).y(),
                        this.rowGrid.cell(i, 1).centerX(), this.rowGrid.cell(i, 1).centerY(),
                        this.rowGrid.cell(i, 1).width(), this.rowGrid.cell(i, 1).height(), (short) 0, 8142636);
            } else if (i == 6) {
                ImageDrawer.drawString((this.styleChoice + 1) + "/2", this.rowGrid.cell(i - 1, 1).x()
                        + this.rowGrid.cell(i - 1, 1).width(),
                        this.rowGrid.cell(i - 1, 1).y(), 8142636, 24);
                ImageDrawer.drawTextBox(this.styleChoice == 0 ? Texts.styleOneText : Texts.styleTwoText,
                        this.rowGrid.cell(i, 1).x(), this.rowGrid.cell(i, 1).y(),
                        this.rowGrid.cell(i, 1).centerX(), this.rowGrid.cell(i, 1).centerY(),
                        this.rowGrid.cell(i, 1).width(), this.rowGrid.cell(i, 1).height(), (short) 0, 8142636);
            } else if (i == 8) {
                ImageDrawer.drawString((this.jobChoice + 1) + "/4", this.rowGrid.cell(i - 1, 1).x()
                        + this.rowGrid.cell(i - 1, 1).width(),
                        this.rowGrid.cell(i - 1, 1).y(), 8142636, 24);
                ImageDrawer.drawTextBox(this.variantChoice == 0 ? Role.nameOf((byte) (this.jobChoice + 1))
                        : Role.nameOf((byte) (this.jobChoice + 1)),
                        this.rowGrid.cell(i, 1).x(), this.rowGrid.cell(i, 1).y(),
                        this.rowGrid.cell(i, 1).centerX(), this.rowGrid.cell(i, 1).centerY(),
                        this.rowGrid.cell(i, 1).width(), this.rowGrid.cell(i, 1).height(), (short) 0, 8142636);
            }
        }

        // The focused field gets an outline, and option fields also get the animated arrows drawn
        // over the still ones.
        for (int i = 0; i < 4; ++i) {
            if (this.creationField == i) {
                ImageDrawer.drawGradientRect(this.rowGrid.cell(this.fieldRows[this.creationField], 1).x() + 2,
                        this.rowGrid.cell(this.fieldRows[this.creationField], 1).y(),
                        this.rowGrid.cell(this.fieldRows[this.creationField], 1).width() - 4,
                        this.rowGrid.cell(this.fieldRows[this.creationField], 1).height(), new int[]{3947763}, false);
                if (i != 0) {
                    this.arrowSprites[0].draw(g, this.rowGrid.cell(this.fieldRows[this.creationField], 1).x()
                            + 2 + this.arrowInsetX, this.rowGrid.cell(this.fieldRows[this.creationField], 1).y() + (this.arrowBoxHeight >> 1));
                    this.arrowSprites[1].draw(g, this.rowGrid.cell(this.fieldRows[this.creationField], 1).x()
                            + this.rowGrid.cell(this.fieldRows[this.creationField], 1).width() - this.arrowInsetX - 2,
                            this.rowGrid.cell(this.fieldRows[this.creationField], 1).y() + (this.arrowBoxHeight >> 1));
                }
            }
        }

        ImageDrawer.drawGradientRect(this.previewX, this.previewY, this.previewWidth, this.previewHeight, new int[]{11301955, 14995858}, true);
        if (previewActor != null) {
            // The actor stands three quarters of the way down the preview box, centred
            // horizontally.
            previewActor.drawAt(g, this.previewX + (this.previewWidth >> 1), this.previewY + ((this.previewHeight >> 1) + (this.previewHeight >> 2)));
        }

        // Hint box below the grid; its lines come from refreshPreview.
        ImageDrawer.drawGradientRect(this.previewX - 1, this.hintY, this.hintWidth, this.hintHeight, new int[]
                {15768897, 16642234}, true);
        TextRenderer.drawLines(g, this.lines, this.previewX + 2, this.hintY, this.hintHeight - 8, 9263661, 20);
        ImageDrawer.setClip(0, 0, Fonts.screenWidth, Fonts.screenHeight);
    }

    /**
     * Option keys are read only while optionKeysOn. The confirm and back keys below are read on every
     * frame.
     */
    private void updateCreation() {
        int key;
        // The preview actor animates on every update that runs this handler.
        if (previewActor != null) {
            previewActor.animate();
        }

        if (this.optionKeysOn) {
            key = GameContext.getInstance().takeKey();
            switch (key) {
                // Key code 1 opens the name input with id 19.
                case 1:
                    GameContext.getInstance().setConfirmPending(false);
                    MusicPlayer.getInstance().openNameInput((byte) 19);
                    break;
                case GameContext.KEY_UP:
                    // Up and down move between the four fields without wrapping.
                    if (this.creationField > 0) {
                        --this.creationField;
                    }

                    this.refreshPreview();
                    break;
                case GameContext.KEY_DOWN:
                    if (this.creationField < 3) {
                        ++this.creationField;
                    }

                    this.refreshPreview();
                    break;
                case GameContext.KEY_LEFT:
                    // Left and right cycle the focused option: variant and style over 0 to 1, job
                    // over 0 to 3. The name field ignores them.
                    if (this.creationField == 1) {
                        --this.variantChoice;
                        if (this.variantChoice < 0) {
                            this.variantChoice = 1;
                        }
                    } else if (this.creationField == 2) {
                        --this.styleChoice;
                        if (this.styleChoice < 0) {
                            this.styleChoice = 1;
                        }
                    } else if (this.creationField == 3) {
                        --this.jobChoice;
                        if (this.jobChoice < 0) {
                            this.jobChoice = 3;
                        }
                    }

                    this.refreshPreview();
                    break;
                case GameContext.KEY_RIGHT:
                    if (this.creationField == 1) {
                        ++this.variantChoice;
                        if (this.variantChoice > 1) {
                            this.variantChoice = 0;
                        }
                    } else if (this.creationField == 2) {
                        ++this.styleChoice;
                        if (this.styleChoice > 1) {
                            this.styleChoice = 0;
                        }
                    } else if (this.creationField == 3) {
                        ++this.jobChoice;
                        if (this.jobChoice > 3) {
                            this.jobChoice = 0;
                        }
                    }

                    this.refreshPreview();
                    break;
                default:
                    break;
            }
        }

        key = GameContext.getInstance().takeKey();
        switch (key) {
            case GameContext.KEY_FIRE:
                if (this.messageBox == null) {
                    if (GameContext.getInstance().wasConfirmed()) {
                        // On the name field, an empty name opens the name input instead of
                        // creating a role.
                        if (this.creationField == 0) {
                            if (this.roleNameInput.equals("")) {
                                GameContext.getInstance().setConfirmPending(false);
                                MusicPlayer.getInstance().openNameInput((byte) 19);
                            } else {
                                // Creation sends the name, variant, job, style and the slot from
                                // slotChoices[0], marks GameContext busy and shows a wait message
                                // with no buttons.
                                BattleController.getInstance().setState((byte) 6);
                                BattleController.getInstance().createRole(this.roleNameInput, this.variantChoice, this.jobChoice,
                                        this.styleChoice, getInstance().slotChoices[0]);
                                GameContext.getInstance().setBusy(true);
                                this.enterMessage(getInstance().strBack, (byte) -1, (byte) -1);
                            }
                        } else if (this.creationField == 1 || this.creationField == 2 || this.creationField == 3) {
                            // On an option field, an empty name turns off the option keys and
                            // shows the missing-name box with left and right buttons.
                            if (this.roleNameInput.equals("")) {
                                this.optionKeysOn = false;
                                this.enterMessage(getInstance().strNameMissing, (byte) 0, (byte) 1);
                            } else {
                                BattleController.getInstance().setState((byte) 6);
                                BattleController.getInstance().createRole(this.roleNameInput, this.variantChoice, this.jobChoice,
                                        this.styleChoice, getInstance().slotChoices[0]);
                                GameContext.getInstance().setBusy(true);
                                this.enterMessage(getInstance().strBack, (byte) -1, (byte) -1);
                            }
                        }
                    } else {
                        GameContext.getInstance().setConfirmPending(true);
                    }
                } else if (GameContext.getInstance().wasConfirmed()) {
                    this.optionKeysOn = true;
                    this.messageBox = null;
                    GameContext.getInstance().setBusy(false);
                    GameContext.getInstance().setConfirmPending(false);
                    MusicPlayer.getInstance().openNameInput((byte) 19);
                    this.releaseCaches((byte) 12);
                    this.setButtons((byte) 2, (byte) -1, (byte) 1);
                } else {
                    GameContext.getInstance().setConfirmPending(true);
                }
                break;
            // Back returns to role select when no box is open; otherwise it closes the box.
            case GameContext.KEY_SOFT_RIGHT:
                if (GameContext.getInstance().wasConfirmed()) {
                    if (this.messageBox == null) {
                        this.setState((byte) 11);
                    } else {
                        this.optionKeysOn = true;
                        this.messageBox = null;
                        this.setButtons((byte) 2, (byte) -1, (byte) 1);
                    }
                } else {
                    GameContext.getInstance().setConfirmPending(true);
                }
                break;
            // Soft left opens the name input only on the name field, with no confirm step.
            case GameContext.KEY_SOFT_LEFT:
                if (this.creationField == 0) {
                    GameContext.getInstance().setConfirmPending(false);
                    MusicPlayer.getInstance().openNameInput((byte) 19);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Scrolls the help text one pixel per frame after the delayTimer delay has run out. It wraps
     * once the text has fully passed.
     */
    private void scrollHint(int delta) {
        // Runs only when the hint is taller than hintScrollStart, and the wrap test reduces to
        // -hintScroll >= lines.length * lineHeight. Example with hintScrollStart 0 and five 14 px
        // lines: hintScroll goes 0, -1, and so on, and resets to 0 when it reaches -70.
        if (this.lines != null && this.lines.length * Fonts.lineHeight > this.hintScrollStart) {
            if (this.delayTimer > 0) {
                this.delayTimer -= delta;
            } else {
                --this.hintScroll;
                if (-this.hintScroll >= this.hintScrollStart + (this.lines.length * Fonts.lineHeight - this.hintScrollStart)) {
                    this.hintScroll = this.hintScrollStart;
                }
            }
        }

    }

    /**
     * Chooses the slot shown first on role select: the stored last slot if it holds a role, else
     * the first occupied slot of the other two in ascending order, else slot 0. Example: last slot
     * 1 and slot 0 are empty and slot 2 is filled, so slot 2 is chosen. actorTable must be set.
     */
    public void selectDefaultRole() {
        // The page flag and the bounce are reset.
        this.pageFlag = 0;
        this.bouncing = false;
        this.bounceFirst = 0;
        this.bounceSecond = 0;
        this.bounceStep = 0;
        this.refreshNeeded = false;
        if (this.actorTable.get(new Integer(LoginHelper.lastRoleIndex)) == null) {
            byte[] preferredOrder;
            if (LoginHelper.lastRoleIndex == 0) {
                preferredOrder = new byte[]{1, 2};
            } else if (LoginHelper.lastRoleIndex == 1) {
                preferredOrder = new byte[]{0, 2};
            } else {
                // Any last slot other than 0 or 1 falls here and tries 0, then 1.
                preferredOrder = new byte[]{0, 1};
            }

            int isSet = 0;
            for (byte i = 0; i < preferredOrder.length; ++i) {
                if (this.actorTable.containsKey(new Integer(preferredOrder[i]))) {
                    this.selectedIndex = preferredOrder[i];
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

    /**
     * Drops the slot table; role select calls it when leaving for the server list.
     */
    private void clearActors() {
        this.actorTable = null;
    }

    /**
     * Bounce animation over six flag steps. From zero, (bounceFirst, bounceSecond) goes (1,2) (2,3)
     * (3,4), then (-1,1) (-2,0) (-2,-1) (-1,0), and resets to zero at flag 5.
     */
    private void stepBounce() {
        if (this.bounceStep == 5) {
            this.bounceStep = 0;
            this.bounceFirst = 0;
            this.bounceSecond = 0;
            this.bouncing = false;
        } else if (this.bounceStep == 0) {
            this.bounceFirst++;
            this.bounceSecond++;
            if (this.bounceFirst == 1) {
                this.bounceSecond++;
            }
            if (this.bounceFirst == 3) {
                this.bounceStep = 1;
            }
        } else if (this.bounceStep == 1) {
            this.bounceStep = 2;
            this.bounceFirst -= 4;
            this.bounceSecond -= 3;
        } else if (this.bounceStep == 2) {
            this.bounceStep = 3;
            this.bounceFirst--;
            this.bounceSecond--;
        } else if (this.bounceStep == 3) {
            this.bounceStep = 4;
            this.bounceSecond--;
        } else if (this.bounceStep == 4) {
            this.bounceStep = 5;
            this.bounceFirst++;
            this.bounceSecond++;
        }
    }

    /**
     * Frees the creation data first, then builds the role-select grids.
     */
    private void enterRoleSelect() {
        this.releaseCreation();
        this.buildRoleLayout();
    }

    /**
     * screenGrid splits the screen 14/76/10 into title, body and bar. bodyGrid splits the body 50/50
     * into the role column (rows 2..4 are the slots) and the info column. infoGrid holds four
     * label/value rows inside the info column.
     */
    private void buildRoleLayout() {
        this.screenGrid = new Grid((short) 0, (short) 0, Fonts.screenWidth, Fonts.screenHeight, (short) 3,
                (short) 1, new short[]{14, 76, 10}, new short[]{100});
        int margin = 8;
        // Body cell of screenGrid, inset 8 px on each side.
        short x = (short) (this.screenGrid.cell(2, 1).x() + margin);
        short y = this.screenGrid.cell(2, 1).y();
        short w = (short) (this.screenGrid.cell(2, 1).width() - 2 * margin);
        short h = this.screenGrid.cell(2, 1).height();
        // bodyGrid has 2 rows by 5 columns, with row percents 50/50 and column percents
        // 2/32/32/32/2. The role slots use columns 2 to 4 of row 1.
        this.bodyGrid = new Grid(x, y, w, h, (short) 2, (short) 5, new short[]{50, 50}, new short[]{2, 32, 32, 32, 2});
        // The info area is all of bodyGrid's second row, inset 8 px, split into four equal rows
        // and a 30/70 label/value split.
        short infoX = (short) (this.bodyGrid.cell(2, 1).x() + margin);
        short infoY = this.bodyGrid.cell(2, 1).y();
        short infoW = (short) (this.bodyGrid.cell(2, 1).width() + this.bodyGrid.cell(2, 2).width()
                + this.bodyGrid.cell(2, 3).width() + this.bodyGrid.cell(2, 4).width() + this.bodyGrid.cell(2, 5).width()
                - 2 * margin);
        short infoH = (short) (this.bodyGrid.cell(2, 1).height() - 2 * margin);
        this.infoGrid = new Grid(infoX, infoY, infoW, infoH, (short) 4, (short) 2, new short[]{25, 25, 25, 25},
                new short[]{30, 70});
    }

    private void drawRoleSelect(Graphics g) {
        this.drawBackground(g);
        this.drawTitleBar(g, this.landDict.lookup(61));
        int margin = 8;
        // Body panel, inset 8 px.
        ImageDrawer.drawGradientRect((short) (this.screenGrid.cell(2, 1).x() + margin), this.screenGrid.cell(2, 1).y(),
                (short) (this.screenGrid.cell(2, 1).width() - 2 * margin), this.screenGrid.cell(2, 1).height(),
                new int[]{14995858, 14995858, 14995858, 16314576}, true);
        // Each slot box is 90% as wide and 70% as high as its cell, centred, and the selected slot
        // uses a different gradient. Example: a 72 px cell gives a 64 px box 4 px in.
        short firstW = (short) (this.bodyGrid.cell(1, 2).width() * 90 / 100);
        short firstH = (short) (this.bodyGrid.cell(1, 2).height() * 70 / 100);
        ImageDrawer.drawGradientRect((short) (this.bodyGrid.cell(1, 2).x() + (this.bodyGrid.cell(1, 2).width() - firstW) / 2),
                (short) (this.bodyGrid.cell(1, 2).y() + (this.bodyGrid.cell(1, 2).height() - firstH) / 2), firstW, firstH,
                new int[]{this.selectedIndex == 0 ? 16215570 : 11301955, this.selectedIndex == 0 ? 16033125 : 14995858},
                true);
        short secondW = (short) (this.bodyGrid.cell(1, 3).width() * 90 / 100);
        short secondH = (short) (this.bodyGrid.cell(1, 3).height() * 70 / 100);
        ImageDrawer.drawGradientRect((short) (this.bodyGrid.cell(1, 3).x() + (this.bodyGrid.cell(1, 3).width() - secondW) / 2),
                (short) (this.bodyGrid.cell(1, 3).y() + (this.bodyGrid.cell(1, 3).height() - secondH) / 2), secondW, secondH,
                new int[]{this.selectedIndex == 1 ? 16215570 : 11301955, this.selectedIndex == 1 ? 16033125 : 14995858},
                true);
        short thirdW = (short) (this.bodyGrid.cell(1, 4).width() * 90 / 100);
        short thirdH = (short) (this.bodyGrid.cell(1, 4).height() * 70 / 100);
        ImageDrawer.drawGradientRect((short) (this.bodyGrid.cell(1, 4).x() + (this.bodyGrid.cell(1, 4).width() - thirdW) / 2),
                (short) (this.bodyGrid.cell(1, 4).y() + (this.bodyGrid.cell(1, 4).height() - thirdH) / 2), thirdW, thirdH,
                new int[]{this.selectedIndex == 2 ? 16215570 : 11301955, this.selectedIndex == 2 ? 16033125 : 14995858},
                true);
        ImageDrawer.drawGradientRect((short) (this.bodyGrid.cell(2, 1).x() + margin), this.bodyGrid.cell(2, 1).y(),
                (short) (this.bodyGrid.cell(2, 1).width() + this.bodyGrid.cell(2, 2).width()
                        + this.bodyGrid.cell(2, 3).width() + this.bodyGrid.cell(2, 4).width()
                        + this.bodyGrid.cell(2, 5).width() - 2 * margin),
                (short) (this.bodyGrid.cell(2, 1).height() - 2 * margin), new int[]{12026667, 16442771}, true);
        // Actors stand at their slot's centre, 20 px lower; their posX and posY are overwritten on
        // every paint.
        for (byte b = 0; b < 3; b++) {
            MapActor actor = (MapActor) this.actorTable.get(new Integer(b));
            if (actor != null) {
                actor.posX = this.bodyGrid.cell(1, b + 2).centerX();
                actor.posY = (short) (this.bodyGrid.cell(1, b + 2).centerY() + 20);
                actor.drawAt(g, actor.posX, actor.posY);
            }
        }
        // Info rows: the name, the level, the job name from jobIndex, and the variant text (index
        // 1 gives choiceOneText, anything else choiceTwoText).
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
                TextRenderer.drawLabel(labels[i], this.infoGrid.cell(1 + i, 1).x(), this.infoGrid.cell(1 + i, 1).y() + 2,
                        this.infoGrid.cell(1 + i, 1).width(), 8142636, 0, true);
                ImageDrawer.drawGradientRect(this.infoGrid.cell(1 + i, 2).x(), this.infoGrid.cell(1 + i, 2).y() + 2,
                        this.infoGrid.cell(1, 2).width(), this.infoGrid.cell(1, 2).height() - 4,
                        new int[]{14995858, 16642234}, true);
                ImageDrawer.drawTextBox(values[i], this.infoGrid.cell(1 + i, 2).x(), this.infoGrid.cell(1 + i, 2).y(),
                        this.infoGrid.cell(1 + i, 2).centerX(), this.infoGrid.cell(1 + i, 2).centerY(),
                        this.infoGrid.cell(1 + i, 2).width(), this.infoGrid.cell(1 + i, 2).height(), (short) 0, 8142636);
            }
            // Without touch, dictionary entry 9 is shown under the info rows as a keypad hint.
            if (!GameContext.getInstance().touchEnabled) {
                ImageDrawer.drawString(this.landDict.lookup(9), Fonts.screenWidth / 2,
                        this.infoGrid.cell(4, 1).height() + this.infoGrid.cell(4, 1).y(), 16711680, 17);
            }
        }
        // Painting also refreshes the soft-key buttons for the selected slot and restarts the
        // long-press timer. drawButtons runs later in the same paint, so the buttons match the
        // slot in this frame.
        this.setSelectedRole(this.selectedIndex);
        GameContext.getInstance().restartLongPress();
    }

    private void updateRoleSelect() {
        int key = GameContext.getInstance().takeKey();
        switch (key) {
            // Delete asks for confirmation through dialog 100, which names the role; on an empty
            // slot it does nothing.
            case GameContext.KEY_POUND:
            case GameContext.KEY_CLEAR:
                if (this.actorTable.containsKey(new Integer(this.selectedIndex))) {
                    ScreenManager.getInstance().open(ScreenManager.DIALOG);
                    DialogManager.getInstance()
                            .show((byte) 100, this.strDeletePrompt
                                    + ((MapActor) this.actorTable.get(new Integer(this.selectedIndex))).name
                                    + " \uff1f",
                                    (byte) 2);
                }
                break;
            // Left and right wrap over slots 0 to 2, empty ones included.
            case GameContext.KEY_LEFT:
                --this.selectedIndex;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 2;
                }

                this.selectItem(this.selectedIndex);
                break;
            case GameContext.KEY_RIGHT:
                ++this.selectedIndex;
                if (this.selectedIndex > 2) {
                    this.selectedIndex = 0;
                }

                this.selectItem(this.selectedIndex);
                break;
            case GameContext.KEY_FIRE:
            case GameContext.KEY_SOFT_LEFT:
                if (this.messageBox == null) {
                    // An occupied slot enters the game. It sets busy, shows a message with no
                    // buttons, clears Battle, sets BattleController step 7 and enters the role's
                    // id. Then it prepares Battle and saves the slot if it differs from the stored
                    // one.
                    if (this.actorTable != null && this.actorTable.containsKey(new Integer(this.selectedIndex))) {
                        GameContext.getInstance().setBusy(true);
                        this.enterMessage(this.strEnteringGame, (byte) -1, (byte) -1);
                        Battle.getInstance().clear();
                        BattleController.getInstance().setState((byte) 7);
                        BattleController.getInstance().enterRole(
                                ((MapActor) this.actorTable.get(new Integer(this.selectedIndex))).roleId);
                        Battle.getInstance().prepare();
                        this.creatingRole = false;
                        if (this.selectedIndex != LoginHelper.lastRoleIndex) {
                            LoginHelper.saveRoleIndex((byte) this.selectedIndex);
                        }
                    } else {
                        // An empty slot starts creation there; creatingRole keeps selectedIndex
                        // through setState.
                        this.slotChoices[0] = (byte) this.selectedIndex;
                        this.creatingRole = true;
                        getInstance().setState((byte) 12);
                    }
                }
                break;
            // Back clears creatingRole, goes to the server list and drops the actor table; with a
            // box open it only closes the box.
            case GameContext.KEY_SOFT_RIGHT:
                if (this.messageBox == null) {
                    this.creatingRole = false;
                    this.setState(this.stateServerList);
                    this.clearActors();
                } else {
                    this.messageBox = null;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Shows strStart with no buttons, then sends the selected role's id through sendSelection. It
     * expects an actor in the selected slot.
     */
    public void startSelectedRole() {
        GameContext.getInstance().setBusy(true);
        this.enterMessage(this.strStart, (byte) -1, (byte) -1);
        this.slotChoices[0] = (byte) this.selectedIndex;
        BattleController.getInstance().sendSelection(((MapActor) this.actorTable.get(new Integer(this.selectedIndex))).roleId);
    }

    /**
     * Selects a slot and sets its buttons. An empty slot sets pageFlag to 2; an occupied one
     * restarts the bounce and moves pageFlag from 2 to 3.
     */
    public void selectItem(short id) {
        this.setSelectedRole(id);
        if (this.actorTable == null || !this.actorTable.containsKey(new Integer(id))) {
            this.pageFlag = 2;
        } else {
            if (this.pageFlag == 2) {
                this.pageFlag = 3;
            }

            this.bouncing = true;
            this.bounceFirst = 0;
            this.bounceSecond = 0;
            this.bounceStep = 0;
        }

    }

    /**
     * Button choice: an empty slot, or no table at all, gives ids 2 and 1 with the middle hidden.
     * An occupied slot adds middle id 3, which pollTouch turns into keyExtra.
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
     * Stores the three ids that drawButtons reads on the next paint; init must already have
     * allocated buttonState.
     */
    public void setButtons(byte left, byte middle, byte right) {
        this.buttonState[0] = left;
        this.buttonState[1] = middle;
        this.buttonState[2] = right;
    }

    private void drawButtons(byte[] buttonState) {
        ImageDrawer.setClip(0, 0, Fonts.screenWidth, Fonts.screenHeight);
        if (buttonState[0] != -1) {
            // Each button is a 54 x 24 strip taken from row buttonState*24 of imgButtons and
            // anchored to the bottom edge.
            ImageDrawer.drawRegion(this.imgButtons, 0, Fonts.screenHeight - 24, 0, buttonState[0] * 24, 54, 24,
                    0, 20);
        }

        // The middle button is an image only on touch screens, centred at (screenWidth - 55) / 2,
        // which is x 92 on a 240 px screen. Keypad devices get a text hint instead.
        if (buttonState[1] != -1) {
            if (GameContext.getInstance().touchEnabled) {
                ImageDrawer.drawRegion(this.imgButtons, (Fonts.screenWidth - 55) / 2, Fonts.screenHeight - 24,
                        0, buttonState[1] * 24, 54, 24, 0, 20);
            } else {
                this.drawSoftKeyHint();
            }
        }

        // Right button at screenWidth - 55. Example: id 1 takes rows 24 to 47 of imgButtons.
        if (buttonState[2] != -1) {
            ImageDrawer.drawRegion(this.imgButtons, Fonts.screenWidth - 55, Fonts.screenHeight - 24, 0,
                    buttonState[2] * 24, 54, 24, 0, 20);
        }

    }

    /**
     * Text hint for the middle key, centred 3 px above the bottom edge.
     */
    private void drawSoftKeyHint() {
        if (this.refreshNeeded) {
            GameContext.getInstance().restartLongPress();
        }

        ImageDrawer.setColor(16711680);
        ImageDrawer.drawString(this.strDeleteHint, Fonts.screenWidth / 2, Fonts.screenHeight - 3, 16711680, 33);
    }

    /**
     * Takes a pending keypad digit 0 to 9 from GameContext, applies it to the focused field and
     * consumes it; ignored while a message box is open. Registration is the caller here.
     */
    private void pollDigit() {
        if (this.messageBox == null) {
            byte pending = GameContext.getInstance().pendingDigit();
            if (pending != -1 && pending <= 9) {
                this.typeDigit(pending);
                GameContext.getInstance().consumeKey();
            }
        }
    }

    /**
     * Shows the submit message with no buttons, marks busy, sets BattleController step 3 and sends
     * the login. The last argument is 1, or 3 for channels 1042 and 6029.
     */
    private void submitLogin() {
        GameContext.getInstance().setBusy(true);
        this.enterMessage(this.strSubmit, (byte) -1, (byte) -1);
        BattleController.getInstance().setState((byte) 3);
        if (Fonts.channelId != 1042 && Fonts.channelId != 6029) {
            BattleController.getInstance().login(this.accountInput, this.passwordInput, (byte) 1);
        } else {
            BattleController.getInstance().login(this.accountInput, this.passwordInput, (byte) 3);
        }

    }

    /**
     * Calls Resources.release for ids 1, 4, 5 and 6; creation calls it when the missing-name box
     * is confirmed.
     */
    private void releaseCaches(byte type) {
        Resources.getInstance().release(1);
        Resources.getInstance().release(4);
        Resources.getInstance().release(5);
        Resources.getInstance().release(6);
    }

    /**
     * Drops the title-screen images, sprites and frame tables so they can be collected.
     * drawMainMenu and drawSlide need enterMainMenu to rebuild them before they draw again.
     */
    private void releaseImages() {
        this.imgLogo = null;
        this.barSprites = null;
        this.cursorSprites = null;
        this.barSprite = null;
        this.itemSprites = null;
        this.leftFrames = null;
        this.rightFrames = null;
        this.itemActions = null;
        this.loadSprite = null;
        this.leftItemOffsets = null;
        this.rightItemOffsets = null;
        GameState.getInstance().savedAccount = null;
        GameState.getInstance().savedPassword = null;
    }
}
