/*
 * Holds the client's shared world data as plain public fields: class-wide statics for timers,
 * notices, prompts and countdowns, and per-object tables, vectors and values reached through
 * getInstance. No method here reads or changes these fields; other classes fill and read them
 * directly. For example, GameContext.takeTouch adds bitmapX and bitmapY to a tap position to find
 * the map tile. Fields with an initializer are ready at construction; the others start as null, 0
 * or false until other code sets them.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/** The packet-filled world model: entity tables, selection, party, skills, bag, camera and session state. */
public class GameState {
    /** Rows of the quick bar (two bars of 13). */
    private static final int SLOTS = 26;

    /**
     * Stays null until the first getInstance call creates the object; every later call returns
     * that same object.
     */
    private static GameState instance;

    // Statics: timers, notices, prompts, countdowns
    public static boolean altPromptShown;
    /**
     * These static fields belong to the class, not to the object, so they are read and written as
     * GameState.name and exist even before getInstance has ever run.
     */
    public static boolean battleMode;
    public static int boostTimer;
    public static Image clockImage;
    public static int confirmItemId;
    public static int countdownLeft;
    public static long countdownStart;
    public static String countdownText;
    public static int countdownTotal;
    public static short counter;
    public static byte[] rosterKindCounts;
    public static short defaultPartFrame;
    public static short defaultPartImage;
    public static long elapsedMs;
    public static short exchangeTableId;
    public static String exitPrompt;
    public static int interval;
    public static short intervalKind;
    public static byte[] keySizes;
    public static String[] keys;
    public static long lastActionTime;
    public static boolean pricesLoaded;
    public static boolean loginReady;
    public static Vector nameList;
    public static boolean newDevice;
    public static String noticeExtra;
    public static byte noticeFlag;
    public static String noticeInfo;
    public static byte noticeLevel;
    public static String noticeMessage;
    public static boolean noticeReceived;
    public static String noticeText;
    public static String noticeTitle;
    public static byte noticeType;
    public static String passText;
    public static String playerName;
    public static String previousTitle;
    public static String promptAlternative;
    public static String promptPrefix;
    public static boolean promptShown;
    public static String promptSuffix;
    public static String propId;
    public static Image propResource;
    public static int propTimer;
    public static long protectionEnd;
    public static String sessionId;
    public static long titleStartTime;
    public static int titleTime;
    public static int titleTimeLeft;
    public static int trapState;
    public static String verifyCode;

    // Entity tables keyed by new Integer(id), the visible list and the selection
    public Hashtable actors = new Hashtable();
    /**
     * The tables and vectors given an initializer are never null at construction, so callers can
     * put, get and iterate them at once. decorations, entities, visibleMonsters and mapActors have
     * no initializer and stay null until other code assigns them.
     */
    public Hashtable pets = new Hashtable();
    public Hashtable structures = new Hashtable();
    public Hashtable effects = new Hashtable();
    public Hashtable decorations;
    public Hashtable entities;
    public Hashtable pendingNpcs = new Hashtable();
    public Vector visibleMonsters;
    public Vector mapActors;
    public Vector players = new Vector();
    public MapActor selectedActor;
    /**
     * selectedId, targetId and trackedId start at -1, unlike selectedNpc and selectedItemId, which
     * take Java's default of 0.
     */
    public int selectedId = -1;
    public int selectedNpc;
    public int selectedItemId;
    public MapActor currentTarget;
    public byte targetType;
    public int targetId = -1;
    public Role targetRole;
    public Structure targetBuilding;
    public Effect targetNpc;
    public Projectile targetDrop;
    public int trackedId = -1;

    // Party roster, skills, bag, slots
    public Vector roster = new Vector();
    /**
     * An empty array rather than null: a loop up to teamIndices.length runs zero times before any
     * party data is stored, with no null check needed.
     */
    public byte[] teamIndices = new byte[0];
    public Vector partyMembers = new Vector();
    public Object partyInfo;
    public Vector inventory = new Vector();
    public Vector bag;
    public Hashtable bagItems = new Hashtable();
    public byte bagType;
    public Vector items;
    public Hashtable itemById = new Hashtable();
    public Vector slots;
    public Hashtable slotItems;
    /**
     * The quick bar (GameHud.loadSlots, 0x0412): per row id/code, cooldown left, cooldown, list
     * index or group, kind (0 empty, 1 command, 2 skill, 3 item), and its name, icon and icon id.
     */
    public int[][] slotData = new int[SLOTS][6];
    /**
     * slotNames, slotIcons and slotIconIds run parallel to the rows of slotData, and all are sized
     * SLOTS (26), so index r in each array refers to the same quick-bar row.
     */
    public String[] slotNames = new String[SLOTS];
    public Image[] slotIcons = new Image[SLOTS];
    public short[] slotIconIds = new short[SLOTS];
    public Hashtable storageItems;
    public Hashtable shopItems;
    public Object activeShop;
    /**
     * player holds a Packet object from construction, so it is never null when the state object is
     * first handed out.
     */
    public Packet player = new Packet();
    public int ownerId;

    // Camera, map and scene
    public int mapX;
    public int mapY;
    public short originX;
    public short originY;
    public short homeX;
    public short homeY;
    public short spawnX;
    public short spawnY;
    /**
     * Pixel offset of the visible part of the map. GameContext.takeTouch adds these to a tap
     * position and shifts right by 4 for 16-pixel tiles. For example, a tap at (40, 20) with
     * bitmapX 100 and bitmapY 0 gives (140 >> 4, 20 >> 4) = tile (8, 1). The tile numbers are cast
     * to byte, so a result past 127 comes back negative.
     */
    public short bitmapX;
    public short bitmapY;
    public short bitmapWidth;
    public short bitmapHeight;
    public String mapName;
    /**
     * No initializer: mapCache is null until other code creates the table, unlike actors or
     * bagItems.
     */
    public Hashtable mapCache;
    public int nextMapId;
    public int savedMapId;
    public int pendingMapId;
    public int pendingMapParam;
    public int pendingMapCode;
    public String revivePoint;
    public int whisperX;
    public int whisperY;
    /** The NPC or structure whose menu the player opened (its frames, 0x1A01, are shown), and its id. */
    public int sceneId;
    public String sceneName;
    public Object currentScene;
    public int stage;
    public int turns;

    // Images and sprites
    public Hashtable imageCache;
    public Image fallbackImage;
    public Image boxImage;
    public Image digitImage;
    public Image plainDigitImage;
    public Image signedDigitImage;
    /**
     * Each sprite holder and the animator are created together with the state object, so drawing
     * code can pass them on without a null check.
     */
    public AnimatedSprite headSprites = new AnimatedSprite();
    public AnimatedSprite fallAnim = new AnimatedSprite();
    public AnimatedSprite riseAnim = new AnimatedSprite();
    public AnimatedSprite backgroundPainter = new AnimatedSprite();
    public AnimatedSprite iconSheet = new AnimatedSprite();
    public Animation animator = new Animation();
    public Object radar;

    // Tasks, menus and lists
    public Object tasks;
    public Vector taskList;
    public String lastTaskName;
    public byte taskProgress;
    public byte taskGoal;
    public boolean questLogUnlocked;
    public Vector pageList = new Vector();
    public int pageId;
    public byte pageIndex;
    public short pageTotal;
    public MenuScreen pager;
    public MenuScreen selector;
    public String listTitle;
    public Vector listItems;
    public Vector listA;
    public Vector detailList;
    public boolean detailDirty;
    public Hashtable tooltipPanel = new Hashtable();
    public Hashtable dictionary;
    public Vector pendingList;
    public int pendingCount;
    public String pendingAccount;
    public String pendingPassword;
    public int[] pendingItemIds;
    public int[] pendingItemCounts;
    public Vector actionQueue;
    /** The frames of the open NPC menu, the newest last. */
    public Vector messageHistory;
    /**
     * Starts as an empty string, not null, so length checks and concatenation work before the
     * first message arrives; blockedText starts the same way.
     */
    public String messageText = "";
    public boolean messageReady;
    public Vector chatHistory;
    public Vector locationIds;
    public Vector locationNames;
    public Vector rooms;
    public short roomCount;
    public String[] selection;

    // Trade, exchange, offers, notices
    public byte tradeMode;
    public String tradePartner;
    public int tradePartnerId;
    public int tradeGold;
    public Hashtable tradeOffer;
    public boolean tradeWindowPending;
    public boolean inPurchase;
    public String exchangeTitle;
    public String exchangeIntro;
    public String exchangeRules;
    public String exchangeFooter;
    public short exchangeMinimum;
    public short exchangeMaximum;
    public boolean exchangeRequested;
    public Vector offers;
    public short offerCount;
    public String offerTitle;
    public Vector notices;
    public Vector noticeList;
    public byte noticeSound;

    // Account and session
    public String userName;
    public String userPassword;
    public String savedAccount;
    public String savedPassword;
    public String registerAccount;
    public String registerPassword;
    public String[] serverNames;
    public int serverTime;
    public boolean connected;

    // Flags and counters
    public boolean paused;
    public boolean locked;
    public boolean uiLocked;
    public int lockCount;
    public boolean dialogOpen;
    public boolean overlayShown;
    public boolean reloadFlag;
    public boolean needsRefresh;
    public boolean updated;
    public boolean waitDone;
    public boolean waitingKey;
    public boolean loginHandedOver;
    public boolean titleShown;
    public boolean hideIcon;
    public boolean iconSpaceReserved;
    public int hudMode;
    public int menuMode;
    public int panelSize = 320;
    public int cooldownMs;
    public int bindTime;
    public int timerValue;
    public String blockedText = "";
    public String hint;
    public int infoId;
    public int tradeRow;
    public int offeredGold;
    public String infoTitle;
    public String offeredItems;
    public byte idCount;
    public int[] ids;
    public int[] prices;
    public int[] values;
    public byte valueCount;
    public byte priceCount;
    public byte capacity;
    public byte bagCapacity;
    public byte shopCapacity36;
    public byte shopCapacity37;
    public byte shopCapacity39;
    public byte stateCode;
    public int stateIndex;
    public byte lastState;
    public String[] stateKeys;
    public String[] stateNames;
    public byte[] stateValues;
    public Hashtable stateMap;
    public Hashtable stateTable;
    public Hashtable stateTables;
    public int workType;
    public int workParam;

    /**
     * Creates the single object lazily on the first call and returns it from then on; the check
     * and the assignment take no lock.
     */
    public static GameState getInstance() {
        // Nothing in this class sets instance back to null, so this branch runs only on the first
        // call.
        if (instance == null) {
            instance = new GameState();
        }
        return instance;
    }
}
