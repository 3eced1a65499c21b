import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen extends ScreenPainter {
    PhoneInputScreen animator;
    String inputText = "";
    int maxValue = 0;
    public byte noEncounterMode = 0;
    public BattleView player;
    public MiniGame actionMenu;
    public Pet[] party;
    private Pet[] storedPets;
    private Pet[] allies;
    public int gold = 1000;
    public int badges = 10;
    public byte teamLimit = 3;
    public byte actionCount = 10;
    public byte[] catchRecords;
    public byte difficulty = 1;
    public byte phase;
    public byte stage = 0;
    public byte hitCount;
    private byte selectedIndex2;
    public byte frame;
    public byte column;
    public byte phase2;
    public byte choice = -1;
    public byte actionState;
    static int screenId = 1;
    private byte scrollOffset = 0;
    private byte scrollMax;
    private byte cursorRow;
    private byte cursorColumn = 0;
    private byte[][][] itemTable;
    private byte[] itemCounts;
    StringBuffer[] messages;
    private StringBuffer[] descriptions;
    private StringBuffer[] descriptions2;
    StringBuffer[] aboutLines;
    private Image[] iconImages;
    private byte[][] mapLayers;
    private short[][] tilePositions;
    public byte tabIndex;
    public byte menuPage = 0;
    private byte pageSize = 8;
    private byte pageStart = 0;
    private byte[][] shopStock;
    int timer = 0;
    private byte dialogIndex;
    private byte dialogLine = 0;
    private byte[][] eventFlags;
    private int tickCount;
    private byte[] barWidths = {100, 120};
    public byte direction;
    private byte stepCount;
    private short posX;
    private short posY;
    public byte battleFlag;
    private Image[] ballImages;
    private short cameraX;
    private short cameraY;
    private short cameraSpeed;
    private int[][] colorTable;
    private int[][] animOffsets;
    private int[] paletteColors;
    private byte speed = 1;
    private byte animFrame;
    private short[] cursorPos = new short[2];
    private byte[][] neighborPairs = {{2, 3}, {3, 4}, {4, 0}, {0, 1}, {1, 2}};
    private int elapsed = 0;
    private short shakeOffset;
    private Image[] frameImages = new Image[2];
    public byte pendingAction = -2;
    public int score = 0;
    public int bonus = 0;
    private Image[] arrowImages = new Image[2];
    private Image[] effectImages = new Image[6];
    private short[] effectX = new short[6];
    private short[] effectY = new short[6];
    private short[][][] effectFrames = new short[6][][];
    private short[][][][] effectParts = new short[6][][][];
    private short[][][][] effectPartOffsets = new short[6][][][];
    public byte[][] formations;
    private boolean[] slotEnabled = {true, true, true, true, true};
    private byte[][] enemyGroups;
    private byte[][] enemyLevels;
    private byte[] sideFrame = new byte[2];
    private byte[] sideFrameCount = new byte[2];
    private byte[][][] sideModules = new byte[2][][];
    private byte[][][][] sideFrameData = new byte[2][][][];
    private byte[][][][] sideFrameOffsets = new byte[2][][][];
    String[] encounterTexts = {"\u654c\u4eba\u51fa\u73b0\u4e86\uff0c\u6218\u6597\u5427\uff01",
            "\u8003\u9a8c\u7684\u65f6\u523b\u6765\u4e86\uff0c\u8bad\u7ec3\u5e08\uff01",
            "\u5c3d\u60c5\u6355\u6349\u5ba0\u7269\u5427\uff01"};
    public byte battleResult = 0;
    public byte[] rewardItems;
    private byte rewardIndex = 0;
    private byte rewardCount = 0;
    private byte targetIndex;
    private byte[][] skillTable;
    private byte[] skillLevels;
    private short[][] hpTable;
    private short[] hpValues;
    private byte[] statusFlags = new byte[2];
    private byte turnOwner;
    public byte[] petFlags;
    public byte[][] petAttributes;
    private byte[] growthRates;
    public byte[] itemFlags;
    public byte[][] itemData;
    private StringBuffer[] petNames;
    private StringBuffer[] petDescriptions;
    private StringBuffer[] skillNames;
    private StringBuffer[] skillDescriptions;
    private StringBuffer[] itemNames;
    private StringBuffer[] itemDescriptions;
    private StringBuffer[] mapNames;
    private StringBuffer[] npcNames;
    private StringBuffer[] dialogTexts;
    private StringBuffer[] helpTexts;
    private StringBuffer[] questTexts;
    private byte[] debugValues = new byte[9];
    private byte[][] npcData;
    private byte[][] mapData;
    private byte[][] eventData;
    private byte[][] shopData;
    private byte debugIndex;
    private int lastKey = -1;
    private int heldKey = -1;
    private int keyTimer = 0;
    private int repeatCount = 0;
    private String[] debugMenuItems = {"0\u3001\u6253\u5f00\u56fe\u9274", "1\u3001\u5730\u56fe\u8df3\u8f6c",
            "2\u3001\u8fdb\u5165\u6218\u6597", "3\u3001\u5f97\u5230\u9053\u5177", "4\u3001\u5f97\u5230\u602a\u517d",
            "5\u3001\u8bbe\u7f6e\u4e8b\u4ef6", "6\u3001\u5f97\u94b11000", "7\u3001\u9047\u654c\u6a21\u5f0f",
            "8\u3001\u6218\u6597\u80dc\u5229", "9\u3001\u5f97\u6ed1\u677f1\u4e2a"};

    public final void setTextLines(String text, int limitWidth, int slot) {
        // Slots 0 to 3 pick which line array receives the wrapped text; any other slot leaves all
        // four unchanged.
        if (slot == 0) {
            this.messages = wrapText(text, limitWidth);
            return;
        }
        if (slot == 1) {
            this.descriptions = wrapText(text, limitWidth);
            return;
        }
        if (slot == 2) {
            this.descriptions2 = wrapText(text, limitWidth);
            return;
        }
        if (slot == 3) {
            this.aboutLines = wrapText(text, limitWidth);
        }
    }

    public BattleScreen(GameCanvas owner, Graphics graphics, DirectGraphics directGraphics) {
        // These digit bytes are never read in the constructor as shown.
        byte[] codeDigits = {55, 57, 55, 57, 48, 48};
        this.owner = owner;
        this.graphics = graphics;
        this.directGraphics = directGraphics;
        player = null;
        player = new BattleView(this);
        actionMenu = null;
        actionMenu = new MiniGame(this);
        // Ball images are loaded and graphics initialised only once; a second pass skips this
        // because the array already exists.
        if (null == this.ballImages) {
            this.ballImages = new Image[2];
            this.ballImages[0] = loadImage("data/ball");
            this.ballImages[1] = loadImage("data/ll");
            this.initGraphics();
        }
        resetView();
    }

    public final void enterMenu() {
        owner.currentImage = null;
        this.initRecords(true);

        // Party and stored pets are dropped and a collection is requested before the title screen
        // and menu load, freeing memory for the images they bring in.
        party = null;
        storedPets = null;
        System.gc();

        // The title screen is loaded only when the owner has no badges data yet.
        if (null == owner.badges) {
            owner.loadTitleScreen();
        }
        owner.enterMainMenu();

        this.setMenuItems(new String[]{
            "读取进度",
            "新游戏",
            "音量      ",
            "游戏帮助",
            "关   于",
            "QQ游戏中心", "QQ游戏积分查询",
            "退出游戏"});

        // Both saved positions restart at zero so the main menu opens on its first entry.
        savedIndex = 0;
        savedScreen = 0;
    }

    public final void setLevel(int lev) {
        // A zero level does not set actionState; it sets the shared screenId to -10 instead.
        // Either way the owner refreshes.
        if (lev != 0) {
            this.actionState = (byte) lev;
        } else {
            screenId = -10;
        }
        owner.refresh();
    }

    public final void initRecords(boolean global) {
        if (player != null) {
            player.releaseResources();
        }
        this.arrowImages[0] = null;
        this.arrowImages[1] = null;
        // Only a global reset drops the shared text and data tables; the view resources and arrow
        // images are released in every case.
        if (global) {
            this.mapData = null;
            this.itemData = null;
            this.npcData = null;
            this.petNames = null;
            this.dialogTexts = null;
            this.helpTexts = null;
            this.itemNames = null;
            this.skillNames = null;
            this.skillDescriptions = null;
        }
    }

    public final void startBattle() {
        // The tab bar is drawn and the view updated before the battle phase is set, and battleFlag
        // is set last.
        this.drawTabBar(-1, true);
        this.player.update();
        phase2 = 2;   // in battle
        this.player.initMenus(true);
        this.battleFlag = 25;
    }

    public final void loadMapData() {
        // catchRecords is loaded on first use because the index read below and the record write
        // further down both need it.
        if (catchRecords == null) this.loadCounters();

        int cMax;
        // Scales the value at catchRecords[85] by 100/84 and then doubles it; for example 42
        // becomes 50 and then 100. Integer division truncates before the shift.
        cMax = catchRecords[85] * 100 / 84;
        cMax = cMax << 1;
        // maxValue only ever grows here, so a lower recomputed value never replaces an earlier
        // maximum.
        if (cMax > this.maxValue) {
            this.maxValue = cMax;
        }

        this.player.enterMenu();
        // Both pet slots are saved before the item record is built, so all pet data reaches
        // storage first.
        savePets(0);
        savePets(1);

        // three counts, followed by two bytes for every listed item
        int stepDataLength = this.itemCounts[0] + this.itemCounts[1] + this.itemCounts[2];
        // The buffer has one byte per category count (itemTable.length, expected to be 3 to match
        // the three header bytes) plus two bytes per listed item; if itemTable held more than
        // three categories the header would still only record three counts.
        this.recordBuffer = new byte[this.itemTable.length + (stepDataLength << 1)];
        int offset = 0;
        this.recordBuffer[0] = this.itemCounts[0];
        this.recordBuffer[1] = this.itemCounts[1];
        this.recordBuffer[2] = this.itemCounts[2];

        for (int i = 0; i < this.itemTable.length; i++) {
            // Only the first itemCounts[i] entries of each category are written, so unused slots
            // in itemTable are never saved, and a category with a zero count contributes no bytes.
            for (int j = 0; j < this.itemCounts[i]; j++) {
                // Item pairs start at index 3, right after the three count bytes; offset counts
                // items across all categories, so the k-th item overall lands at 3 + 2k and 4 +
                // 2k.
                this.recordBuffer[(offset << 1) + 3] = this.itemTable[i][j][0];
                this.recordBuffer[(offset << 1) + 4] = this.itemTable[i][j][1];
                offset += 1;
            }
        }

        this.accessRecord(4, this.recordBuffer, 2);
        // The buffer is dropped right after writing so the temporary array can be reclaimed.
        this.recordBuffer = null;

        this.accessRecord(6, catchRecords, 2);

        // The player's badge count is copied into stepData before that array is written, so the
        // saved record carries the current value.
        this.owner.stepData[0] = this.player.badges;
        this.accessRecord(10, this.owner.stepData, 2);
        this.owner.saveData();

        // This final access passes no buffer and runs after every record and the owner's own save
        // are written.
        this.accessRecord(0, null, 4);
    }
}
