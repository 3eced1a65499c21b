/*
 * Runs the battle, pet, bag, shop, book, save and system-menu screens of a small-screen game.
 * draw, update and onKey each switch on the static screenId. A battle starts when formations is
 * filled and initBattle is called: it builds foes and the per-side arrays, then constructs a
 * BattleMenu, and update waits in screen -30 until phase is -1. update then steps subState through
 * the command menu (2), the foe's choice (1), turn order (9), the attack animation (-1) and result
 * handling (-3), then rewards (-4), experience (-5) and the level-up panels (-15, -21). Pets are
 * Pet objects whose stats bytes and vitals shorts are read by fixed index everywhere. Text reaches
 * the screen through setTextLines and through showMessage, whose messageState blocks screen keys
 * until drawMessage counts it down or a select key clears it. saveGame writes pets, items, catch
 * records and progress into numbered records through accessRecord, and the load methods read them
 * back in the same layouts.
 */
import com.nokia.mid.ui.DirectGraphics;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * screenId is static, so every instance shares one active screen number. The map and battle flow
 * use negative ids and the menu screens use positive ones. Many counts and indices are stored in
 * bytes and are cast back after arithmetic.
 */
public final class BattleScreen extends ScreenPainter {
    /**
     * Created the first time row 0 of the system menu's first page is chosen, then reused; its
     * messages are reset on each opening.
     */
    PhoneInputScreen phoneInput;
    String inputText = "";
    /**
     * Highest collection score computed by saveGame; only ever raised, then handed to
     * owner.saveBestScore.
     */
    int bestScore = 0;
    /**
     * Toggled by debug key 7; while it is nonzero, drawDebug shows a different label for menu row
     * 7.
     */
    public byte noEncounterMode = 0;
    /**
     * Created once in the constructor. It draws the map screens, holds the map index, events,
     * repel state and the next screen after a battle, and is told when battles end.
     */
    public BattleView world;
    public MiniGame miniGame;
    /**
     * Carried pets: loadPets(1) allocates five slots and partyCount counts the filled ones from
     * index 0. Slot 0 is the lead, because 参战 swaps the chosen pet's contents into party[0].
     */
    public Pet[] party;
    /**
     * Boxed pets: loadPets(0) allocates 80 slots, storedCount counts the filled ones from index 0,
     * and storageLimit caps how many may be used.
     */
    private Pet[] storedPets;
    /**
     * One Pet per formations row, rebuilt by initBattle; sideState[0][0] picks which one is
     * fighting.
     */
    private Pet[] foes;
    /**
     * Spent on shop pages 0 and 1 and earned by selling items or pets; badges pay for shop page 2
     * only.
     */
    public int gold = 1000;
    public int badges = 10;
    /**
     * Set by updateCapacity from the storage tier in owner.progressData[3], from 3 carried and 10
     * boxed at the start up to 5 and 80 at tier 4.
     */
    public byte teamLimit = 3;
    public byte storageLimit = 10;
    /**
     * 87 bytes from record 6. One entry per species (nonzero lets the book name it, 2 marks it
     * caught), then [85] the number of species caught and [86] the discovery counter the book
     * shows as a share of 84.
     */
    public byte[] catchRecords;
    /**
     * Where the current screen was opened from: 1 outside battle, -1 inside a battle, -2 for the
     * pet list opened by the battle menu's switch command, and 0 after exitScreen.
     */
    public byte menuContext = 1;
    /**
     * draw and update keep the battle in its loading screen -30 until this reaches -1; exitScreen
     * puts it back to 0.
     */
    public byte phase;
    public byte stage = 0;
    public byte partyCount;
    private byte storedCount;
    public byte foeCount;
    /**
     * Row count of the list on screen: pets in the current list, species in the current book
     * category, or the largest quantity while an amount is being chosen in the shop.
     */
    public byte column;
    public byte linesPerPage;
    /**
     * -1 while no popup or quantity chooser is open; otherwise the popup row, the chosen quantity,
     * or the tab (0 or 1) of a two-tab page.
     */
    public byte choice = -1;
    /**
     * Step counter reused by each screen. The capture throw, the experience queue, the level-up
     * panels, evolution playback and the save screen each give it their own meaning, so a screen
     * change must reset it.
     */
    public byte actionState;
    static int screenId = 1;
    /**
     * Battle step inside screens -31 and -50: 2 command menu, 3 skill list, 1 foe chooses, 9 turn
     * order, -1 attack animation, -3 result, -4 rewards, -5 experience.
     */
    private byte subState = 0;
    private byte scrollMax;
    /**
     * Kind of the current battle. Capture items work only in kinds 1 and 4, escape only in kind 4,
     * and kinds 0 and 3 take the foes' special skills from formations and pay 1.5 times the
     * experience.
     */
    private byte battleKind;
    /**
     * In battle this is the acting side (1 party, 0 foe). On the pet screens it is the context the
     * list was opened for: 4 carried pets from the deposit menu, 6 the box, 13 teaching a scroll
     * skill, 15 using an item.
     */
    private byte cursorColumn = 0;
    /**
     * Bag contents as [category][slot][0 item id, 1 count], with categories from itemCategory;
     * only the first itemCounts[category] slots are in use.
     */
    private byte[][][] itemTable;
    private byte[] itemCounts;
    /**
     * Wrapped-text buffers filled through setTextLines slots 0 to 3; many screens reuse them for
     * labels, values and popup rows.
     */
    StringBuffer[] messages;
    private StringBuffer[] descriptions;
    private StringBuffer[] descriptions2;
    StringBuffer[] optionLines;
    /**
     * Status icons loaded once by initBattle and drawn by drawStatusIcon by Pet.status;
     * releaseResources drops them after a battle.
     */
    private Image[] iconImages;
    /**
     * Read by enterShop from data/shop.d. shopItems holds the item ids of each merchant page;
     * shopPrices row 0 is indexed by item id, and row 1 by list position for page 2.
     */
    private byte[][] shopItems;
    private short[][] shopPrices;
    public byte loadProgress;
    public byte confirmState = 0;
    private byte pageSize = 8;
    private byte pageStart = 0;
    /**
     * Species ids of each book category, read once from data/book.d and dropped when the book is
     * closed.
     */
    private byte[][] bookEntries;
    /**
     * Price of one unit while a purchase or sale is being confirmed, and the price offered for a
     * pet being sold.
     */
    int unitPrice = 0;
    /**
     * 1 plays the pet's blink sequence (its idle animation index plus 1) until advanceAnim reports
     * it finished, then goes back to 0.
     */
    private byte blinkPose;
    private byte blinkTick = 0;
    /**
     * Chest reward tiers, read from data/box.d each time the bag opens; each row holds item id and
     * threshold pairs.
     */
    private byte[][] chestRewards;
    private int pressedKey;
    /**
     * Excitement (stats[9]) caps: 100 for the lower tiers and 120 for the higher ones.
     */
    private byte[] barWidths = {100, 120};
    /**
     * Message box state. A positive value counts down frames once the box has slid in, a negative
     * value waits for a select key, and 0 means no message; any nonzero value blocks the screen
     * keys in onKey.
     */
    public byte messageState;
    private byte stepCount;
    /**
     * posY is the slide offset of the message box and of the level-up panel; keys that close those
     * wait for it to reach 0.
     */
    private short posX;
    private short posY;
    /**
     * Area name banner timer: set to 25 by returnToMap and counted down by drawAreaBanner until it
     * stops at -20.
     */
    public byte bannerTimer;
    /**
     * [0] is the thrown ball, the entry ball and the loading-gauge marker; [1] is drawn beside the
     * level-up panel.
     */
    private Image[] ballImages;
    /**
     * Nonzero while a thrown ball is still falling; draw clears it on landing, and the capture
     * roll in update waits for that.
     */
    private short ballInFlight;
    private short ballY;
    private short ballSpeed;
    /**
     * Per side: [0] the attack modifier in percent used by the damage formula, [1] the target
     * value from computeAttackScore that [0] eases toward, [2] the horizontal and [3] the vertical
     * offset of the damage popup.
     */
    private int[][] colorTable;
    /**
     * Per side: [0] and [1] the entry ball's offset from the pet's spot, [2] the swipe step 0..12
     * of the reveal.
     */
    private int[][] animOffsets;
    /**
     * Per side entry state: -1 waiting for the background, 0 ball dropping, 1 swipe reveal, 2
     * shown.
     */
    private int[] entryState;
    /**
     * Outcome of the current attack: 0 hit, -1 missed, -2 the skill 34 recovery set by
     * beginCounterAttack.
     */
    private byte hitResult = 1;
    private byte animFrame;
    /**
     * Per side amount that applyHpChange subtracts from HP; a negative value heals and
     * drawHpChange shows it with a plus sign.
     */
    private short[] hpChange = new short[2];
    private byte[][] neighborPairs = {{2, 3}, {3, 4}, {4, 0}, {0, 1}, {1, 2}};
    /**
     * Experience still to add in distributeExp; -1 means nothing is left.
     */
    private int pendingExp = 0;
    /**
     * Reused. During a throw it is the ball's landing height; after a battle it is the experience
     * total from computeTotalPower that distributeExp starts from.
     */
    private short shakeOffset;
    /**
     * Battle background of each side; [1] is also the backdrop of the pet detail and evolve pages.
     */
    private Image[] frameImages = new Image[2];
    public byte pendingAction = -2;
    public int miniGamePrice = 0;
    public int bonus = 0;
    /**
     * Pet sprite sheet of each animation slot (0 foe, 1 party or the pet on a menu page), replaced
     * by loadPetSprite.
     */
    private Image[] petSpriteSheets = new Image[2];
    /**
     * Skill effect sheets of sets 0..5, filled by loadSpriteFrames and kept once loaded. effectX
     * is the step within the sequence and effectY the ticks spent on it.
     */
    private Image[] effectImages = new Image[6];
    private short[] effectX = new short[6];
    private short[] effectY = new short[6];
    private short[][][] effectFrames = new short[6][][];
    private short[][][][] effectParts = new short[6][][][];
    private short[][][][] effectPartOffsets = new short[6][][][];
    /**
     * Foes for the next battle, one row each as [species, level], plus two special skills and
     * excitement for kinds 0 and 3. initBattle consumes it and clears it.
     */
    public byte[][] formations;
    /**
     * Per party slot. It is cleared once that slot's pet has been announced as ready to evolve,
     * shifts with the party when a pet leaves, and is reset to true for freed slots.
     */
    private boolean[] slotEnabled = {true, true, true, true, true};
    /**
     * Per side (0 foe, 1 party): [0] active pet index, [1] pose (0 idle, 1 attack, 2 faint), [2]
     * chosen skill id, [3] faint animation finished, [4] still to act this round.
     */
    private byte[][] sideState;
    /**
     * [side][0] counts down the frames during which a side that was hit is drawn shifted by 3
     * pixels.
     */
    private byte[][] hitShake;
    /**
     * Per animation slot: the current frame and the ticks spent on it; the module, offset and
     * frame tables below are read by loadPetSprite.
     */
    private byte[] sideFrame = new byte[2];
    private byte[] sideFrameCount = new byte[2];
    private byte[][][] sideModules = new byte[2][][];
    private byte[][][][] sideFrameData = new byte[2][][][];
    private byte[][][][] sideFrameOffsets = new byte[2][][][];
    String[] encounterTexts = {"\u654c\u4eba\u51fa\u73b0\u4e86\uff0c\u6218\u6597\u5427\uff01",
            "\u8003\u9a8c\u7684\u65f6\u523b\u6765\u4e86\uff0c\u8bad\u7ec3\u5e08\uff01",
            "\u5c3d\u60c5\u6355\u6349\u5ba0\u7269\u5427\uff01"};
    /**
     * When nonzero, losing every pet restores the party and returns to the map instead of showing
     * the defeat screen; the -3 step clears it when it is used.
     */
    public byte battleResult = 0;
    /**
     * Bytes of the current map file: [0] battle background id, [1] base foe level, [2] level
     * spread, and species candidates from [3].
     */
    public byte[] mapEncounters;
    /**
     * Set once the low-excitement check has run for the current lead; cleared by initBattle and by
     * a switch.
     */
    private byte excitementWarned = 0;
    /**
     * Skill list row to reopen on; reset when a battle starts or the lead changes.
     */
    private byte lastSkillCursor = 0;
    /**
     * -1 while both pets fell in the same exchange and the foe's knockout still has to be handled
     * after the party's.
     */
    private byte pendingKnockout;
    /**
     * Per party slot: [0] is 1 while a level-up panel is due, and [1] holds the skill learned with
     * it, or -1.
     */
    private byte[][] skillTable;
    /**
     * Pets that fought: [0] counts the entries that follow, which are original party indices
     * (stats[1]); the count divides the experience.
     */
    private byte[] participants;
    /**
     * Per party slot: [0], [1], [3], [4] and [5] are the stat gains on the level-up panel, [2] the
     * experience gained, and [6] the level at battle start.
     */
    private short[][] hpTable;
    /**
     * Displayed values that ease toward the real ones: [0] foe HP, [1] party HP, [2] party
     * experience.
     */
    private short[] hpValues;
    /**
     * Background id currently loaded for each side; loadBattleImage reloads the image only when it
     * changes.
     */
    private byte[] backgroundIds = new byte[2];
    /**
     * While teaching, the skill id from a scroll (item id minus 9); after assignSkill, the last
     * skill it gave, or -1.
     */
    private byte skillToLearn;
    /**
     * Percent bonuses to maximum HP for talents 1 and 2, read by boostedValue.
     */
    public byte[] petFlags;
    public byte[][] petAttributes;
    /**
     * Trainer level needed for each scroll, indexed by item id minus 35 and compared with
     * owner.progressData[3].
     */
    private byte[] scrollTrainerLevels;
    /**
     * Music track of each map index, passed to exitScreen.
     */
    public byte[] areaTracks;
    /**
     * Per species: base values in columns 0..4 and growth per ten levels in columns 7..11 (0/7 max
     * HP, 1/8 max MP, 2/9 stats[3], 3/10 stats[4], 4/11 stats[5]).
     */
    public byte[][] speciesStats;
    private StringBuffer[] areaNames;
    private StringBuffer[] itemDescriptions;
    private StringBuffer[] itemNames;
    private StringBuffer[] speciesNames;
    private StringBuffer[] unusedNames;
    private StringBuffer[] bookCategoryNames;
    private StringBuffer[] mapNames;
    private StringBuffer[] npcNames;
    private StringBuffer[] talentNames;
    private StringBuffer[] skillNames;
    private StringBuffer[] speciesDescriptions;
    /**
     * Filled by sortSkills with skill ids in descending order; [8] is the number of learned
     * skills.
     */
    private byte[] skillList = new byte[9];
    /**
     * Per skill id: [0] power in percent, [1] MP cost, [2] the chance in percent used for skill
     * 34. Row 34 also keeps per-side used flags in [3] (foe) and [4] (party).
     */
    private byte[][] skillData;
    /**
     * Skill given for skill slots 1..5, indexed by slot minus 1 and then by the pet's stats[6].
     */
    private byte[][] learnTable;
    /**
     * Per species: the area indices where it is found, or a negative code in [0] for other
     * sources, which the book labels.
     */
    private byte[][] speciesLocations;
    /**
     * Per species: [0] the special evolution target, then item id and required count pairs.
     */
    private byte[][] evolveTable;
    /**
     * Party index walked by the level-up panels of screen -21.
     */
    private byte levelUpIndex;
    /**
     * Screen restored when the debug screen is left.
     */
    private int prevState = -1;
    private int debugPage = -1;
    private int debugRow = 0;
    private int debugParam = 0;
    private String[] debugMenuItems = {"0\u3001\u6253\u5f00\u56fe\u9274", "1\u3001\u5730\u56fe\u8df3\u8f6c",
            "2\u3001\u8fdb\u5165\u6218\u6597", "3\u3001\u5f97\u5230\u9053\u5177", "4\u3001\u5f97\u5230\u602a\u517d",
            "5\u3001\u8bbe\u7f6e\u4e8b\u4ef6", "6\u3001\u5f97\u94b11000", "7\u3001\u9047\u654c\u6a21\u5f0f",
            "8\u3001\u6218\u6597\u80dc\u5229", "9\u3001\u5f97\u6ed1\u677f1\u4e2a"};

    /**
     * Wraps text to limitWidth pixels and stores the lines in one of four buffers: 0 messages, 1
     * descriptions, 2 descriptions2, 3 optionLines; any other slot is ignored. Callers separate
     * lines with #n, so a menu string such as 存放#n取出#n离开 becomes one row per option, which
     * handleMenu later matches by text.
     */
    public final void setTextLines(String text, int limitWidth, int slot) {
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
            this.optionLines = wrapText(text, limitWidth);
        }
    }

    /**
     * Builds the map view and the mini game on this screen, then loads the ball images, UI and
     * item data. ballImages is still null in a new instance, so that loading block runs here
     * before the cursor is reset.
     */
    public BattleScreen(GameCanvas owner, Graphics graphics, DirectGraphics directGraphics) {
        byte[] codeDigits = {55, 57, 55, 57, 48, 48};
        this.owner = owner;
        this.graphics = graphics;
        this.directGraphics = directGraphics;
        world = null;
        world = new BattleView(this);
        miniGame = null;
        miniGame = new MiniGame(this);
        if (null == this.ballImages) {
            this.ballImages = new Image[2];
            this.ballImages[0] = loadImage("data/ball");
            this.ballImages[1] = loadImage("data/ll");
            this.loadUi();
            this.loadItems();
        }
        resetView();
    }

    // Row and column of the first card turned in the memory game (MiniGame b).
    public byte firstRow;
    public byte firstCol;

    // A new screen starts with its list cursor and scroll at the top.
    private void resetView() {
        this.selectedIndex = 0;
        this.scrollTop = 0;
    }

    /**
     * Leaves play for the main menu. Map resources, the text and stat tables and both pet lists
     * are released before System.gc, so a new game must load them again (loadData, loadPets)
     * before reading them.
     */
    public final void enterMenu() {
        owner.logoImage = null;
        this.releaseCaches(true);

        party = null;
        storedPets = null;
        System.gc();

        if (null == owner.titleImage) {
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

        // Main menu cursor starts on its first row.
        rowCursor = 0;
        cursorCol = 0;
    }

    // 绘制：GameCanvas 在 screenState 30 时调用。按 screenId 先画地图或战斗背景，再画面板，
    // 最后画消息框（drawMessage 也负责消息计时，所以每帧只调用一次；地图画面由 drawMap 调用）。
    public final void draw(Graphics g) {
        switch (screenId) {
            case -10:
            case -20:
                // drawMap draws the area banner and the message box itself
                world.drawMap(g);
                return;
            case -30:
                // Until BattleMenu has loaded the battle (phase -1) the map stays on screen.
                if (phase != -1 || entryState == null) {
                    world.drawMap(g);
                    return;
                }
                drawBattle(false);
                break;
            case -50:
            case -31:
                drawBattle(screenId == -31 && subState == 2);
                if (screenId == -31 && subState == 3) {
                    // skill list: six rows, as the keys scroll it
                    drawFrame(8, 50, 160, 112, 0);
                    drawSkillStats(14, 55, 136, 17, 6, scrollTop, selectedIndex);
                    drawScrollBar(154, 55, 102, selectedIndex, skillList[8], false);
                }
                break;
            case -19:
                drawBattle(false);
                // The thrown ball rises from ballY by ballSpeed, falls back to shakeOffset
                // and lands on the foe; the landing clears ballInFlight, the gate update waits for.
                if (ballSpeed < 0 || ballY < shakeOffset) {
                    drawImageAt(ballImages[0], 50 + (ballSpeed + 15) * 3, ballY, 33);
                    ballY += ballSpeed;
                    ballSpeed += 2;
                } else {
                    ballInFlight = 0;
                }
                break;
            // Level-up panel for the pet at sideState[1][0] once update has opened it with
            // actionState 1; between pets the screen is only cleared.
            case -15:
            case -86:
                if (actionState == 1) {
                    drawEvolve(0, sideState[1][0], false);
                } else {
                    clearScreen();
                }
                break;
            // Same panel for screen -21, which walks levelUpIndex and reads skillTable by that
            // index directly (byIndex true).
            case -21:
                if (actionState == 1) {
                    drawEvolve(0, levelUpIndex, true);
                } else {
                    clearScreen();
                }
                break;
            case 18:
                drawShopMenu();
                break;
            case 25:
                drawBagMenu();
                break;
            case 35:
                drawPetScreen();
                break;
            // Deposit menu drawn over the map, with the row preselected by openDepositMenu.
            case 65:
                world.drawMap(g);
                drawOptions(optionLines, 56, 56, 64, 0, 7, choice);
                drawSoftKeys(true, true);
                return;
            // Book detail of the selected species in the current category.
            case 67:
                drawCatchInfo(bookEntries[slotX][selectedIndex]);
                break;
            case 68:
                drawBookMenu();
                break;
            // System menu over the map; cursorCol chooses the page, and on page 1 the volume bars
            // are drawn beside row 1.
            case 97:
                world.drawMap(g);
                drawFrame(30, 12, 116, 174, 1);
                drawStyledText(cursorCol == 0 ? "游戏菜单" : "系统设置", 88, 15, 17, 7, 0);
                drawArrows(88, 22, 50, true, true);
                drawOptions(menuItems, 36, 36, 104, 0, 7, rowCursor);
                if (cursorCol == 1) {
                    drawSignalBars(104, 64, owner.volume, rowCursor == 1);
                }
                // confirmState 1, 2 and 3 ask whether to save, to load and to return to the main
                // menu; the second select in onKey carries the action out.
                if (confirmState == 1) {
                    drawTitleBar("是否保存游戏？", 118, 0);
                } else if (confirmState == 2) {
                    drawTitleBar("是否读取进度？", 118, 0);
                } else if (confirmState == 3) {
                    drawTitleBar("是否回到主菜单？", 118, 0);
                }
                drawScrollingTitle(message, 88, 190, 17, 0, 0);
                drawSoftKeys(true, true);
                return;
            // Pause screen; only key 0 leaves it in onKey.
            case 98:
                clearScreen();
                drawStyledText("游戏暂停", 88, 90, 17, 7, 0);
                drawPrompt(0, 0, 0, 0);
                break;
            case 100:
                // The notice is drawn once, then update saves (actionState 1) and leaves.
                world.drawMap(g);
                drawTitleBar("正在保存，请稍候……", 90, 0);
                actionState = 1;
                return;
            case 22:
                drawDebug();
                break;
            case 51:
                fillRectColor(0, 0, 0, 176, 208);
                drawGradientBar(0, 0, 176, 208, 12, 6, 0, 0, 0, 14961);
                drawStyledText("恭喜通关！", 88, 80, 17, 7, 0);
                drawPrompt(0, 0, 0, 0);
                break;
            // Defeat: 60 waits for any key, which onKey turns into 61; 61 lists continue and give
            // up from menuItems.
            case 60:
            case 61:
                fillRectColor(0, 0, 0, 176, 208);
                drawGradientBar(0, 0, 176, 208, 12, 6, 0, 0, 0, 6168835);
                drawStyledText("战斗失败", 88, 50, 17, 5, 0);
                if (screenId == 60) {
                    drawPrompt(0, 0, 0, 0);
                } else {
                    drawOptions(menuItems, 56, 80, 64, 0, 7, choice);
                }
                break;
            case 69:
                miniGame.c(g);
                break;
            case 71:
                miniGame.a(g);
                break;
            case 72:
                miniGame.b(g);
                break;
            case 73:
                miniGame.d(g);
                break;
            default:
                break;
        }
        // Only the cases that break get here. Every case that returned early has already drawn the
        // map, which draws the message box itself, so the box is drawn once per frame.
        drawMessage();
    }

    // Battle screens: background and its two wipes, both sides, the attack step, the damage
    // numbers and the status panel (with the command menu when menu is set).
    private void drawBattle(boolean menu) {
        drawBackground();
        // animSteps[2]/[3] set means a side's background changes: its wipe closes first
        drawWipe(graphics, -14, 0, 90, false, animSteps[2] == 0);
        drawWipe(graphics, 85, 0, 90, true, animSteps[3] == 0);
        // Until a side's entry reaches state 2, updateSideAction plays its ball drop and swipe;
        // after that the side is drawn with its HP bars and pose handling.
        if (entryState[0] != 2) {
            updateSideAction(foes, 0, 140, 70);
        } else {
            drawFoePet();
        }
        if (entryState[1] != 2) {
            updateSideAction(party, 1, 46, 145);
        } else {
            drawPartyPet();
        }
        if (screenId == -31 && subState == -1) {
            // attack step: the skill's effect plays at the target, then the hit is applied
            byte skill = sideState[cursorColumn][2];
            // Effect set is skill / 5, capped at 5, and the sequence within it is the remainder:
            // skill 12 gives set 2, sequence 2; skill 31 gives set 5, sequence 6.
            byte sheet = (byte) (skill / 5 > 5 ? 5 : skill / 5);
            // getSidePosition puts the effect on the target, or on the user for skills 26 to 28;
            // when the sequence ends, finishAttack applies the result once.
            if (advanceSprite(sheet, sheet, skill - sheet * 5, getSidePosition(cursorColumn, true), getSidePosition(cursorColumn, false), cursorColumn ^ 1)) {
                finishAttack();
            }
        }
        // While resolving, a side's damage number stays on screen until its popup has slid back
        // (offset 0) and its bounce counter has reached -6.
        if (subState == -3) {
            for (byte i = 0; i < 2; i++) {
                if (colorTable[i][2] != 0 || colorTable[i][3] > -6) {
                    drawHpChange(i == 0 ? 130 : 40, i == 0 ? 20 : 95, i, 1);
                }
            }
        }
        drawStatusPanel(!menu);
    }

    // End of the attack step (subState -1): MP cost, hit roll and damage, or the heal of the
    // skills 26 to 28 that act on the user; subState -3 then waits for the numbers to settle.
    private void finishAttack() {
        byte side = cursorColumn;
        Pet attacker = (side == 1 ? party : foes)[sideState[side][0]];
        Pet defender = (side == 1 ? foes : party)[sideState[side ^ 1][0]];
        byte skill = sideState[side][2];
        // Both bounce counters are parked at -6 so that only a side hit in this step, which
        // applyHpChange sets to 30, shows a popup.
        colorTable[0][3] = -6;
        colorTable[1][3] = -6;
        if (hitResult == -2) {
            // counter-attack: beginCounterAttack has set the amount
            applyHpChange(defender, side ^ 1, side == 0);
        } else if (skill > 25 && skill < 29) {
            attacker.vitals[1] -= skillData[skill][1];
            hitResult = 0;
            // Heal amount is the user's maximum HP times the skill power percent, made negative so
            // applyHpChange adds it: maximum 200 and power 30 give -60, a 60-point heal capped by
            // clampStats.
            hpChange[side] = (short) -(attacker.vitals[2] * skillData[skill][0] / 100);
            applyHpChange(attacker, side, side == 1);
        } else {
            attacker.vitals[1] -= skillData[skill][1];
            clampStats(attacker);
            hitResult = 0;
            // 昏睡 halves the hit rate
            if (randomInt(100) >= (attacker.hasStatus(1) ? 47 : 95)) {
                hitResult = -1;
                hpChange[side ^ 1] = 0;
            } else {
                // Example: stats[4] 50, power 120, modifier 20, defence 30. 50*120/100 = 60, then
                // 60*120/100 = 72, minus 30/2 = 15, gives 57; a petrified defender would take
                // 57*7/10 = 39.
                int damage = attacker.stats[4] * skillData[skill][0] / 100 * (100 + colorTable[side][0]) / 100 - defender.stats[5] / 2;
                // 石化 takes 30% less, 禁锢 20% more
                if (defender.hasStatus(0)) {
                    damage = damage * 7 / 10;
                } else if (defender.hasStatus(4)) {
                    damage = damage * 12 / 10;
                }
                // A hit always does at least 1 damage, even when defence cancels it.
                hpChange[side ^ 1] = (short) (damage < 1 ? 1 : damage);
            }
            // The last argument marks the affected pet as the party's, which makes its popup slide
            // the other way.
            applyHpChange(defender, side ^ 1, side == 0);
        }
        subState = -3;
    }

    // Pet screen 35: the list (cursorRow 0), the skill/talent page (1), the evolve page (2).
    private void drawPetScreen() {
        Pet[] pets = cursorColumn == 6 ? storedPets : party;
        if (cursorRow == 2) {
            drawEvolve(1, rowCursor, false);
            return;
        }
        clearScreen();
        if (cursorRow == 1) {
            Pet pet = pets[rowCursor];
            if (frameImages[1] != null) {
                drawImageRotated(frameImages[1], 0, 0, 0, 0);
            }
            // The pet slides into place from the offsets that openSubScreen set (89 and -1),
            // easing toward 0 by 3 each frame.
            advanceAnim(1, 1, petAttributes[pet.stats[0]][1] * 3, 140 - petSlideX, 70 - petSlideY, true, 0);
            petSlideX = approachZero(petSlideX, 3, false);
            petSlideY = approachZero(petSlideY, 3, false);
            drawFrame(2, 76, 172, 128, 1);
            drawFrame(5, 98, 164, 88, 0);
            drawStyledText("技能", 46, 93 - (choice == 0 ? 1 : 0), 33, choice == 0 ? 7 : 4, 0);
            drawStyledText("天赋", 130, 93 - (choice == 0 ? 0 : 1), 33, choice == 0 ? 4 : 7, 0);
            if (cursorColumn != 13) {
                drawArrows(88, 90, 84, true, true);
            }
            if (choice == 0) {
                drawSkillStats(15, 102, 136, 17, 5, scrollTop, selectedIndex);
            } else {
                drawSlotRows(pet, 15, 102, 136, 17, selectedIndex);
            }
            drawSoftKeys(cursorColumn == 13, true);
            return;
        }
        // List page: frames, the pet list and, when there are pets, the selected pet's sprite,
        // level, bars and stats.
        drawFrame(2, 2, 172, 204, 1);
        drawFrame(4, 4, 98, 70, 0);
        drawFrame(102, 4, 70, 88, 0);
        drawPetChoices(pets, 104, 12, pageSize, column, scrollTop, selectedIndex);
        if (column > 0) {
            Pet pet = pets[selectedIndex];
            // update sets blinkPose 1 now and then: the pet blinks once, then idles again
            if (advanceAnim(1, 1, petAttributes[pet.stats[0]][1] * 3 + blinkPose, 53, 66, blinkPose != 1, 0)) {
                blinkPose = 0;
            }
            // Right column: the three labels from messages and descriptions, and the values from
            // descriptions2 filled by showPetInfo.
            drawDigits(pet.stats[2] + "级", 8, 20, 0, 0);
            drawBondBar(pet, 8, 76);
            drawStatBar(pet, 8, 88, 92, 2, 2, pet.vitals[4]);
            drawFrame(4, 96, 168, 72, 0);
            drawTopItems(messages, 10, 114, 0, 3, 17, -1);
            drawTopItems(descriptions, 100, 114, 0, 3, 17, -1);
            for (byte i = 0; i < 3 && i < descriptions2.length; i++) {
                drawStyledText(descriptions2[i].toString(), 166, 114 + i * 17, 24, -1, 0);
            }
            drawStatBar(pet, 40, 124, 52, 0, 0, pet.vitals[0]);
            drawStatBar(pet, 40, 141, 52, 1, 0, pet.vitals[1]);
            drawRating(pet.stats[7], 48, 151, 10);
            drawTab(12, 172, 152, 18, 0);
            drawScrollingLabel(getSpeciesDescription(pet.stats[0]), 173, 12, 9, 0, 2);
        } else {
            drawStyledText("没有宠物", 53, 30, 17, 0, 0);
        }
        drawSoftKeys(true, true);
        // The action popup built in onKey overlays the list while choice is not -1.
        if (choice != -1) {
            drawOptions(optionLines, 104, 40, 66, 0, 7, choice);
        }
        if (confirmState == 1) {
            drawTitleBar(message, 118, 0);
        }
    }

    /**
     * A nonzero argument is stored as actionState; zero switches to the map screen -10. Either way
     * the canvas is refreshed.
     */
    public final void setLevel(int level) {
        if (level != 0) {
            this.actionState = (byte) level;
        } else {
            screenId = -10;
        }
        owner.refresh();
    }

    /**
     * The pet sprite sheets are always dropped; the global flag also drops the tables and names
     * loaded by loadData.
     */
    public final void releaseCaches(boolean global) {
        if (world != null) {
            world.releaseResources();
        }
        this.petSpriteSheets[0] = null;
        this.petSpriteSheets[1] = null;
        if (global) {
            this.learnTable = null;
            this.speciesStats = null;
            this.skillData = null;
            this.areaNames = null;
            this.talentNames = null;
            this.skillNames = null;
            this.unusedNames = null;
            this.itemNames = null;
            this.speciesNames = null;
        }
    }

    public final void returnToMap() {
        // The world is updated before the map screen is entered, and bannerTimer is set last.
        this.owner.playTrack(-1, true);
        this.world.update();
        linesPerPage = 2;
        this.world.enterMapScreen(true);
        this.bannerTimer = 25;
    }

    public final void saveGame() {
        if (catchRecords == null) this.loadCounters();

        int score;
        // Collection score out of 200: caught species times 100 / 84, doubled. 42 of 84 gives 50,
        // then 100.
        score = catchRecords[85] * 100 / 84;
        score = score << 1;
        // bestScore only ever grows here, so a lower recomputed value never replaces an earlier
        // maximum.
        if (score > this.bestScore) {
            this.bestScore = score;
        }

        // Written in order: world state, boxed pets (record 8), carried pets (record 9), items
        // (4), catch records (6), progress (10); accessRecord mode 4 on record 0 comes last.
        this.world.saveWorld();
        savePets(0);
        savePets(1);

        // three counts, followed by two bytes for every listed item
        int itemCount = this.itemCounts[0] + this.itemCounts[1] + this.itemCounts[2];
        // Buffer size is one byte per category count (three) plus two per item: counts 2, 1 and 0
        // give 3 + 6 = 9 bytes.
        this.recordBuffer = new byte[this.itemTable.length + (itemCount << 1)];
        int offset = 0;
        this.recordBuffer[0] = this.itemCounts[0];
        this.recordBuffer[1] = this.itemCounts[1];
        this.recordBuffer[2] = this.itemCounts[2];

        // offset counts pairs across all categories, so the pairs are packed back to back in
        // category order, which loadItemTable relies on.
        for (int i = 0; i < this.itemTable.length; i++) {
            for (int j = 0; j < this.itemCounts[i]; j++) {
                this.recordBuffer[(offset << 1) + 3] = this.itemTable[i][j][0];
                this.recordBuffer[(offset << 1) + 4] = this.itemTable[i][j][1];
                offset += 1;
            }
        }

        this.accessRecord(4, this.recordBuffer, 2);
        this.recordBuffer = null;

        this.accessRecord(6, catchRecords, 2);

        // The player's badge count is copied into progressData before that array is written, so the
        // saved record carries the current value.
        this.owner.progressData[0] = this.world.mapIndex;
        // progressData[0] receives world.mapIndex just before this write; slot 3 holds the storage
        // tier that loadLevels passes to updateCapacity.
        this.accessRecord(10, this.owner.progressData, 2);
        this.owner.saveBestScore();

        this.accessRecord(0, null, 4);
    }

    /**
     * Per-tick logic, switched on screenId like draw. Each battle step sets screenId or subState
     * for the next tick instead of looping, so a single call does only one step.
     */
    public final void update() {
        switch (screenId) {
            case 35:
                // blinkPose is set once about every 51 ticks.
                blinkTick++;
                if (this.blinkTick > 50) {
                    blinkTick = 0;
                    blinkPose = 1;
                }
                // Reopens the pet info for the current pet once the sub-screen animation has
                // finished. cursorColumn 6 means the pet comes from storage rather than the party.
                if (this.cursorRow == 2 && this.actionState == (byte) -1 && this.posY == 0) {
                    restoreView();
                    showPetInfo(cursorColumn != (byte) 6 ? party[selectedIndex] : storedPets[selectedIndex]);
                    return;
                }
                return;
            // The mini game screens hand their tick to the mini game.
            case 69:
                miniGame.c();
                return;
            case 71:
                miniGame.a();
                return;
            case 72:
                miniGame.b();
                break;
            case 73:
                miniGame.d();
                return;
            // draw has already painted the saving notice and set actionState 1, so the save starts
            // a tick after the notice is visible and then the map resumes with the area's track.
            case 100:
                if (this.actionState == (byte) 1) {
                    saveGame();
                    actionState = (byte) 0;
                    exitScreen(areaTracks[world.mapIndex], true);
                    return;
                }
                return;
            case -87:
                return;
            case -86:
            case -15:
                if (this.actionState == (byte) 0) {
                    // This step is like the one in -21, except that the cursor walks
                    // sideState[1][0] and the flag is looked up through the pet's stats[1] slot.
                    if (this.skillTable[this.party[this.sideState[1][0]].stats[1]][0] == (byte) 1) {
                        this.skillTable[this.party[this.sideState[1][0]].stats[1]][0] = (byte) 0;
                        this.actionState = (byte) 1;
                        this.posY = (short) 52;
                        // Preview only: it compares the pet's current values with those at its
                        // battle-start level in hpTable[..][6], giving the gains shown on the
                        // panel.
                        applyLevelUp(this.sideState[1][0], true);
                        setTextLines(new StringBuffer().append("生命：+").append(this.hpTable[this.sideState[1][0]][0]).append("#n").append("法力").append("：+").append(this.hpTable[this.sideState[1][0]][1]).toString(), 176, 0);
                        setTextLines(new StringBuffer().append("力量：+").append(this.hpTable[this.sideState[1][0]][3]).append("#n").append("防御").append("：+").append(this.hpTable[this.sideState[1][0]][4]).append("#n").append("敏捷").append("：+").append(this.hpTable[this.sideState[1][0]][5]).toString(), 176, 1);
                        loadPetSprite(new StringBuffer().append("").append(this.petAttributes[this.party[this.sideState[1][0]].stats[0]][0]).toString(), 1);
                    } else {
                        // No panel due for this pet; the flag was cleared when its panel opened,
                        // so after the key returns actionState to 0 the same index fails the test
                        // and the walk moves on.
                        this.sideState[1][0]++;
                    }
                    // All pets shown. A won event battle goes on to prepareTurn; otherwise the
                    // battle data is dropped and the map resumes.
                    if (this.sideState[1][0] >= this.partyCount) {
                        // A won event battle ends on the stat panel of -21 and the way back, -20.
                        if (this.world.activeEvent != -1) {
                            prepareTurn();
                            return;
                        }
                        releaseResources();
                        returnToMap();
                        StringBuffer notice = new StringBuffer("");
                        for (byte i = 0; i < this.partyCount; i++) {
                            // Each pet can raise the evolution notice at most once, because
                            // slotEnabled is cleared after the first time.
                            if (this.party[i].stats[8] > 0 && this.slotEnabled[i] && evolveCheck(this.party[i].stats[7], this.party[i].stats[2]) == -1) {
                                notice.append(new StringBuffer().append(getSpeciesName(this.party[i].stats[0])).append(",").toString());
                                this.slotEnabled[i] = false;
                            }
                        }
                        // Names were collected as "name," entries, so the notice lists every pet
                        // that may evolve in one message.
                        if (!notice.toString().equals("")) {
                            notice.append("可以进化了");
                            showMessage(notice.toString(), 0);
                            return;
                        }
                        return;
                    }
                    return;
                } else if (this.actionState == (byte) 1) {
                    this.posY = approachZero(this.posY, 4, true);
                    return;
                } else {
                    return;
                }
            case -50: {
                switch (subState) {
                    case (byte) 0:
                        // Waits until both entry animations are finished before opening the round.
                        if (entryState[1] == 2 && entryState[0] == 2) {
                            // After a switch from the battle menu both act flags are cleared and
                            // cursorColumn is 0, so the foe takes the next action and the party
                            // waits for a new round.
                            if (menuContext == -2) {
                                cursorColumn = 0;
                                sideState[1][4] = 0;
                                sideState[0][4] = 0;
                            }
                            menuContext = -1;
                            initMenus();
                            // A bannerTimer of -1 marks a pending knockout, so the turn goes
                            // straight into the -3 resolution step with side 1 active.
                            if (pendingKnockout == -1) {
                                subState = -3;
                                cursorColumn = 1;
                            } else {
                                byte side = cursorColumn;
                                screenId = -31;
                                subState = side == 1 ? (byte) 2 : (byte) 1;
                                cursorColumn = side;
                                if (side == 1) {
                                    sortSkills(party[sideState[1][0]]);
                                }
                                // Both attack modifiers are recomputed for the current pair
                                // whenever a round opens.
                                computeAttackScore(party[sideState[1][0]], foes[sideState[0][0]], 1);
                                computeAttackScore(foes[sideState[0][0]], party[sideState[1][0]], 0);
                            }
                            if (excitementWarned == 0) {
                                excitementWarned = 1;
                                // Only a stats[9] value of 99 or less can make excess negative. Above
                                // 100, excess is over 1 and boost is fixed at 20. For excess of 1 or less,
                                // integer division rounds toward zero, so excess = -30 gives boost = -20
                                // and shows the warning, while excess from -19 to 1 gives 0 and shows
                                // nothing.
                                byte excess = (byte) (party[sideState[1][0]].stats[9] - 99);
                                byte boost = (byte) (excess > 1 ? 20 : (excess / 20) * 20);
                                if (boost < (byte) 0) {
                                    showMessage("兴奋度降低，攻击力下降，请及时补充！", -1);
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
            case -31: {
                // Displayed attack modifiers ease by 1 per tick toward the targets from
                // computeAttackScore.
                colorTable[1][0] = (byte) approachTarget(colorTable[1][0], colorTable[1][1], 1, false);
                colorTable[0][0] = (byte) approachTarget(colorTable[0][0], colorTable[0][1], 1, false);
                switch (subState) {
                    case (byte) -5: {
                        // Every queued pet has had its experience: switch to the level-up panels
                        // (-15) starting at party index 0, and drop the battle sprite and
                        // background.
                        if (actionState == 0 && cursorRow >= participants[0]) {
                            screenId = -15;
                            actionState = 0;
                            sideState[1][0] = 0;
                            cursorColumn = 3;
                            menuContext = 1;
                            petSpriteSheets[0] = null;
                            frameImages[0] = null;
                            return;
                        }
                        // participants[0] holds the number of queued pets and entries from index 1
                        // onward hold their party indices, so the queue position cursorRow is
                        // offset by one.
                        byte slot = participants[cursorRow + 1];
                        if (actionState == 0) {
                            // A pet still standing loses 1 excitement and a fainted one loses 10,
                            // unless it has special skill 36.
                            if (party[slot].vitals[0] > 0) {
                                if (!hasSpecialSkill(party[slot], 36)) {
                                    party[slot].stats[9]--;
                                }
                                sideState[1][0] = slot;
                                hpValues[1] = party[slot].vitals[0];
                                hpValues[2] = party[slot].vitals[4];
                                loadPetSprite(new StringBuffer().append("").append(petAttributes[party[slot].stats[0]][0]).toString(), 1);
                                // Step 0 works out the experience; step 1 next tick adds it while
                                // hpValues[2] animates the bar.
                                if (distributeExp(slot, 0)) {
                                    actionState = 1;
                                }
                            } else {
                                cursorRow++;
                                if (!hasSpecialSkill(party[slot], 36)) {
                                    party[slot].stats[9] -= 10;
                                }
                            }
                        } else if (actionState == 1) {
                            distributeExp(slot, 1);
                            actionState = 2;
                        } else if (actionState == 2 && hpValues[2] == party[slot].vitals[4]) {
                            if (!distributeExp(slot, 2)) {
                                actionState = 15;
                            } else {
                                actionState = 1;
                            }
                        } else if (actionState > 2 && actionState < 21 & (hpValues[2] == party[slot].vitals[4]) && --actionState == 3) {
                            actionState = 0;
                            cursorRow++;
                        }
                        // Displayed experience moves 8 points per tick toward the real value.
                        hpValues[2] = approachTarget(hpValues[2], party[slot].vitals[4], 8, false);
                        return;
                    }
                    case -4:
                        // Each reward line from dropReward is shown in turn. slotY starts at -1
                        // and advances when the previous message has closed, and after the last
                        // line experience is worked out for a won fight.
                        if (messageState == 0) {
                            slotY = (byte) (slotY + 1);
                            if (slotY >= messages.length) {
                                messages = null;
                                computeTotalPower(true);
                                return;
                            } else {
                                showMessage(messages[slotY].toString(), 0);
                                return;
                            }
                        }
                        return;
                    case -3:
                        // Resolution waits until both popups have slid back to offset 0.
                        if (colorTable[cursorColumn][2] == 0 && colorTable[cursorColumn ^ 1][2] == 0) {
                            // cursorColumn 0 means the foe just acted, so the party pet is checked
                            // first.
                            if (cursorColumn == 0) {
                                if (party[sideState[1][0]].vitals[0] < 1) {
                                    // The faint pose has finished playing (drawPartyPet set
                                    // sideState[1][3]).
                                    if (sideState[1][3] == 1) {
                                        // Skill 34 gives a fainted pet one chance per entry
                                        // (skillData[34][4] for the party, cleared by
                                        // initPartySide). With probability skillData[34][2]
                                        // percent beginCounterAttack restores it instead of
                                        // counting it as knocked out.
                                        if (!hasSpecialSkill(party[sideState[1][0]], 34) || randomInt(100) >= skillData[34][2] || skillData[34][4] != 0) {
                                            boolean found = false;
                                            // look for another pet that can still fight
                                            for (byte i = 1; i < partyCount; i++) {
                                                if (party[i].vitals[0] > 0) {
                                                    cursorColumn = 1;
                                                    openPetScreen();
                                                    found = true;
                                                    break;
                                                }
                                            }
                                            // No other pet can fight.
                                            if (!found) {
                                                // A nonzero battleResult ends the battle by restoring
                                                // the party instead of treating it as a loss.
                                                if (battleResult != 0) {
                                                    battleResult = 0;
                                                    restorePartyOrder();
                                                    releaseResources();
                                                    returnToMap();
                                                    restoreParty(false);
                                                    return;
                                                }
                                                // The first loss sets world.finished and shows
                                                // defeat screen 60; if it is already set,
                                                // world.showShortage is called instead.
                                                if (world.finished) {
                                                    world.showShortage(-4, true, true, 5);
                                                } else {
                                                    world.finished = true;
                                                    screenId = 60;
                                                }
                                            }
                                        } else {
                                            beginCounterAttack(party, 0);
                                        }
                                        // If the foe also fell in this exchange, its knockout is
                                        // queued so that -50 resumes straight in -3 with the party
                                        // side active.
                                        if (pendingKnockout == 0 && foes[sideState[0][0]].vitals[0] < 1) {
                                            pendingKnockout = -1;
                                        }
                                    } else {
                                        // Starts the faint pose; -3 runs again each tick until
                                        // drawPartyPet marks the pose finished.
                                        sideState[1][1] = 2;
                                    }
                                    // Foe is marked as still to act this round.
                                    sideState[0][4] = 1;
                                    return;
                                } else if (pendingKnockout != 0 || foes[sideState[0][0]].vitals[0] >= 1) {
                                    // Skill 30 forces a switch. The incoming monster takes slot 0
                                    // and swaps stats, status and vitals with it.
                                    if (hitResult != -1 && sideState[0][2] == 30 && selectNextTarget(party, 1, partyCount)) {
                                        if (sideState[1][0] != 0) {
                                            swapPets(party[sideState[1][0]], party[0]);
                                        }
                                        sideState[1][0] = 0;
                                        initPartySide();
                                        screenId = -50;
                                        subState = 0;
                                        sideState[0][4] = 1;
                                        sideState[1][4] = 1;
                                        showMessage("沉睡之歌效果，怪物强制换场！", 1);
                                        cursorColumn = 1;
                                        return;
                                    }
                                    if (party[sideState[1][0]].hasStatus(0)) {
                                        party[sideState[1][0]].count = 0;
                                        sideState[0][4] = 1;
                                        sideState[1][4] = 0;
                                        showMessage("石化效果无法行动，受到的伤害减少30%", -1);
                                    }
                                    // Round goes on to turn order once no message is showing, and
                                    // the foe's status counter is ticked down.
                                    if (messageState == 0) {
                                        subState = 9;
                                        decrementTimer(foes[sideState[0][0]]);
                                        return;
                                    }
                                    return;
                                } else {
                                    // Party pet stands but the foe has fallen: switch sides so the
                                    // next tick handles the foe.
                                    cursorColumn = 1;
                                    return;
                                }
                            } else if (foes[sideState[0][0]].vitals[0] < 1) {
                                if (sideState[0][3] == 1) {
                                    if (pendingKnockout != 0 || party[sideState[1][0]].vitals[0] >= 1) {
                                        // Foe's one-time recovery through skill 34, tracked in
                                        // skillData[34][3].
                                        if (!hasSpecialSkill(foes[sideState[0][0]], 34) || randomInt(100) >= skillData[34][2] || skillData[34][3] != 0) {
                                            // Another living foe enters through -50; with none
                                            // left the battle is won and dropReward opens the
                                            // reward step.
                                            if (selectNextTarget(foes, 0, foeCount)) {
                                                initFoeSide();
                                                screenId = -50;
                                                subState = 0;
                                            } else {
                                                dropReward();
                                            }
                                        } else {
                                            beginCounterAttack(foes, 1);
                                        }
                                        // Queued knockout handled: both sides act in the next
                                        // round.
                                        if (pendingKnockout == -1) {
                                            pendingKnockout = 0;
                                            sideState[1][4] = 1;
                                            sideState[0][4] = 1;
                                        }
                                    } else {
                                        cursorColumn = 0;
                                        return;
                                    }
                                } else {
                                    // Starts the foe's faint pose; the knockout is handled once
                                    // drawFoePet marks it finished.
                                    sideState[0][1] = 2;
                                }
                                sideState[1][4] = 1;
                                return;
                            } else if (pendingKnockout != 0 || party[sideState[1][0]].vitals[0] >= 1) {
                                // Party skill 30 forces the next living foe in, the same way the
                                // foe's skill 30 forces a party switch.
                                if (hitResult != -1 && sideState[1][2] == 30 && selectNextTarget(foes, 0, foeCount)) {
                                    initFoeSide();
                                    screenId = -50;
                                    subState = 0;
                                    sideState[0][4] = 1;
                                    sideState[1][4] = 1;
                                    return;
                                }
                                // Round goes on to turn order, and the party pet's status counter
                                // is ticked down.
                                subState = 9;
                                decrementTimer(party[sideState[1][0]]);
                                return;
                            } else {
                                // Both sides down with no knockout queued: switch to the foe side,
                                // which checks the party pet first.
                                cursorColumn = 0;
                                return;
                            }
                        }
                        return;
                    case 1: {
                        // enemy picks its action: a special skill if its condition holds, else one of its learned skills at random
                        byte last = 5;
                        byte roll = (byte) randomInt(100);
                        // last finds the highest skill slot (stats[10] to stats[15]) that is not -1,
                        // so skillCount is the number of learned skills, from 0 to 6.
                        while (last > -1 && foes[sideState[0][0]].stats[last + 10] == -1) {
                            last--;
                        }
                        int skillCount = last + 1;
                        // Outside battle kind 4 the foe may use a special skill first.
                        if (battleKind != 4) {
                            byte special = (byte) 0;
                            byte specialRoll = (byte) randomInt(100);
                            // Special skills sit in stats[16] and stats[17]. If one fires,
                            // sideState[0][2] becomes 6 or 7, an index that points back into
                            // stats[16] and stats[17] through the +10 offset below. If neither
                            // fires, special ends at 2.
                            for (; special < 2; special++) {
                                switch (foes[sideState[0][0]].stats[special + 16]) {
                                    case 26:
                                        if (isHpBelow(foes[sideState[0][0]], 50) && specialRoll < 30) {
                                            break;
                                        }
                                        continue;
                                    case 27:
                                        if (isHpBelow(foes[sideState[0][0]], 50) && specialRoll < 20) {
                                            break;
                                        }
                                        continue;
                                    case 28:
                                        if (isHpBelow(foes[sideState[0][0]], 30) && specialRoll < 30) {
                                            break;
                                        }
                                        continue;
                                    case 30:
                                        if (getRelationBonus(party[sideState[1][0]], foes[sideState[0][0]]) < 0 && specialRoll < 20) {
                                            break;
                                        }
                                        continue;
                                    case 31:
                                        if (specialRoll < 50) {
                                            break;
                                        }
                                        continue;
                                    default:
                                        continue;
                                }
                                sideState[0][2] = (byte) (special + 6);
                                break;
                            }
                            // No special fired. Learned slots are chosen with thresholds on roll:
                            // with two skills, roll below 20 picks slot 0 and anything else slot
                            // 1. With five or six, below 60 picks the last slot, below 85 the one
                            // before it, below 95 the one before that, and otherwise the fourth
                            // from the end.
                            if (special > (byte) 1) {
                                switch (skillCount) {
                                    case 1:
                                        sideState[0][2] = 0;
                                        break;
                                    case 2:
                                        if (roll >= 20) {
                                            sideState[0][2] = 1;
                                            break;
                                        } else {
                                            sideState[0][2] = 0;
                                            break;
                                        }
                                    case 3:
                                        if (roll >= 5) {
                                            if (roll <= 40) {
                                                sideState[0][2] = 1;
                                                break;
                                            } else {
                                                sideState[0][2] = 2;
                                                break;
                                            }
                                        } else {
                                            sideState[0][2] = 0;
                                            break;
                                        }
                                    case 4:
                                        if (roll >= 15) {
                                            if (roll < 40) {
                                                sideState[0][2] = 2;
                                                break;
                                            } else {
                                                sideState[0][2] = 3;
                                                break;
                                            }
                                        } else {
                                            sideState[0][2] = 1;
                                            break;
                                        }
                                    default:
                                        if (roll >= 60) {
                                            if (roll >= 85) {
                                                if (roll >= 95) {
                                                    sideState[0][2] = (byte) (skillCount - 4);
                                                    break;
                                                } else {
                                                    sideState[0][2] = (byte) (skillCount - 3);
                                                    break;
                                                }
                                            } else {
                                                sideState[0][2] = (byte) (skillCount - 2);
                                                break;
                                            }
                                        } else {
                                            sideState[0][2] = (byte) (skillCount - 1);
                                            break;
                                        }
                                }
                            }
                        } else {
                            // Battle kind 4 uses other thresholds. With two skills, roll below 65
                            // picks slot 1; with three, below 45 picks slot 2, up to 75 slot 0,
                            // and above that slot 1; with four or more, the same last-slot pattern
                            // cut at 45, 75 and 95.
                            switch (skillCount) {
                                case 1:
                                    sideState[0][2] = 0;
                                    break;
                                case 2:
                                    if (roll >= 65) {
                                        sideState[0][2] = 0;
                                        break;
                                    } else {
                                        sideState[0][2] = 1;
                                        break;
                                    }
                                case 3:
                                    if (roll >= 45) {
                                        if (roll <= 75) {
                                            sideState[0][2] = 0;
                                            break;
                                        } else {
                                            sideState[0][2] = 1;
                                            break;
                                        }
                                    } else {
                                        sideState[0][2] = 2;
                                        break;
                                    }
                                default:
                                    if (roll >= 45) {
                                        if (roll >= 75) {
                                            if (roll >= 95) {
                                                sideState[0][2] = (byte) (skillCount - 4);
                                                break;
                                            } else {
                                                sideState[0][2] = (byte) (skillCount - 3);
                                                break;
                                            }
                                        } else {
                                            sideState[0][2] = (byte) (skillCount - 2);
                                            break;
                                        }
                                    } else {
                                        sideState[0][2] = (byte) (skillCount - 1);
                                        break;
                                    }
                            }
                        }
                        // Turns the chosen slot into the skill id from stats[10 + slot]; slots 6
                        // and 7 reach the special skills in stats[16] and stats[17].
                        sideState[0][2] = foes[sideState[0][0]].stats[sideState[0][2] + 10];
                        // Foe goes into its attack pose and the attack animation starts.
                        startDefend(0);
                        return;
                    }
                    case 9: {
                        // Both sides have acted: start a new round with the party's command menu
                        // and report the party pet's status, if any, in a message that waits for a
                        // key.
                        if (sideState[1][4] == 0 && sideState[0][4] == 0) {
                            sideState[1][4] = 1;
                            sideState[0][4] = 1;
                            cursorColumn = 1;
                            initMenus();
                            String statusText = "";
                            if (party[sideState[1][0]].hasStatus(1)) {
                                statusText = "昏睡效果，命中率下降50%";
                            } else if (party[sideState[1][0]].hasStatus(2)) {
                                statusText = "撕裂效果，减少当前血量的10%";
                            } else if (party[sideState[1][0]].hasStatus(3)) {
                                statusText = "魅惑效果，不能逃跑，增加捕获宠物的几率";
                            } else if (party[sideState[1][0]].hasStatus(4)) {
                                statusText = "禁锢效果，不能逃跑，增加受到的伤害20%，不能更换宠物，不能使用道具";
                            } else if (party[sideState[1][0]].hasStatus(5)) {
                                statusText = "腐蚀效果，每回合受到一定伤害";
                            }
                            if (!statusText.equals("")) {
                                showMessage(statusText, -1);
                                return;
                            }
                            return;
                        }
                        if (sideState[1][4] != 0 && sideState[0][4] != 0) {
                            // both sides still to act: the faster one goes first
                            cursorColumn = party[sideState[1][0]].stats[3] >= foes[sideState[0][0]].stats[3] ? (byte) 1 : (byte) 0;
                        } else {
                            cursorColumn = sideState[1][4] != 0 ? (byte) 1 : (byte) 0;
                        }
                        // Party's turn. Its act flag is cleared first, so a lost turn (petrified
                        // or disobedient) still counts as taken.
                        if (cursorColumn == 1) {
                            sideState[1][4] = 0;
                            if (party[sideState[1][0]].hasStatus(0)) {
                                party[sideState[1][0]].count = 0;
                                sideState[0][4] = 1;
                                showMessage("石化效果无法行动，受到的伤害减少30%", -1);
                                return;
                            } else if (party[sideState[1][0]].stats[9] < 41 && randomInt(100) < 25) {
                                showMessage("忠诚度过低，宠物不服从主人命令", -1);
                                return;
                            } else {
                                // Attacks with the skill that the skill list stored in
                                // sideState[1][2].
                                startDefend(1);
                                return;
                            }
                        } else if (messageState == 0) {
                            sideState[0][4] = 0;
                            if (foes[sideState[0][0]].hasStatus(0)) {
                                foes[sideState[0][0]].count = 0;
                                return;
                            } else {
                                subState = 1;
                                return;
                            }
                        } else {
                            return;
                        }
                    }
                    default:
                        return;
                }
            }
            case -30:
                // Counts eight ticks after loading has finished, then enters the round setup in
                // -50 with the party side selected.
                if (this.phase == (byte) -1) {
                    this.actionState++;
                    if (this.actionState >= (byte) 8) {
                        screenId = -50;
                        this.subState = (byte) 0;
                        this.posX = (short) 36;
                        this.cursorColumn = (byte) 1;
                        return;
                    }
                    return;
                }
                return;
            case -21:
                if (this.actionState == (byte) 0) {
                    // A level-up panel is due for this pet: clear the flag, slide the panel in
                    // from 52, and fill its two text columns with the gains.
                    if (this.skillTable[this.levelUpIndex][0] == (byte) 1) {
                        this.skillTable[this.levelUpIndex][0] = (byte) 0;
                        this.actionState = (byte) 1;
                        this.posY = (short) 52;
                        applyLevelUp(this.levelUpIndex, true);
                        setTextLines(new StringBuffer().append("生命：+").append(this.hpTable[this.levelUpIndex][0]).append("#n").append("法力").append("：+").append(this.hpTable[this.levelUpIndex][1]).toString(), 176, 0);
                        setTextLines(new StringBuffer().append("力量：+").append(this.hpTable[this.levelUpIndex][3]).append("#n").append("防御").append("：+").append(this.hpTable[this.levelUpIndex][4]).append("#n").append("敏捷").append("：+").append(this.hpTable[this.levelUpIndex][5]).toString(), 176, 1);
                        loadPetSprite(new StringBuffer().append("").append(this.petAttributes[this.party[this.levelUpIndex].stats[0]][0]).toString(), 1);
                    } else {
                        this.levelUpIndex++;
                    }
                    // Past the last pet. With no follow-up screen the map is resumed through -20;
                    // otherwise the battle's enemy data is dropped and world.nextScreen takes over
                    // with the lead's sprite and cleared pose flags.
                    if (this.levelUpIndex >= this.partyCount) {
                        if (this.world.nextScreen == (byte) -1) {
                            screenId = -20;
                            this.skillTable = null;
                            this.hpTable = null;
                            this.frameImages[1] = null;
                            return;
                        }
                        this.world.enemies = null;
                        this.world.enemyBars = null;
                        this.world.enemyTable = null;
                        screenId = this.world.nextScreen;
                        loadPetSprite(new StringBuffer().append("").append(this.petAttributes[this.party[this.sideState[1][0]].stats[0]][0]).toString(), 1);
                        this.sideState[1][3] = 0;
                        this.sideState[1][1] = 0;
                        this.sideState[0][4] = 0;
                        this.sideState[1][4] = 0;
                        return;
                    }
                    return;
                } else if (this.actionState == (byte) 1) {
                    this.posY = approachZero(this.posY, 4, true);
                    return;
                } else {
                    return;
                }
            case -20:
                this.world.exitBattle();
                return;
            case -19:
                // Runs once the ball has landed and only while actionState is 0, so the roll
                // happens once per throw.
                if (this.ballInFlight == (byte) 0 && this.actionState == (byte) 0) {
                    // Ball id from the bag row that was selected before the throw.
                    byte ball = this.itemTable[this.cursorCol][this.selectedIndex][0];
                    removeItem(ball, 1);
                    // capture chance: ball bonus, enemy level and remaining health, scaled by rarity
                    short chance = (short) ((short) (50 + new byte[]{1, 3, 14}[ball - 9] * 30 - this.foes[this.sideState[0][0]].stats[2] + 60 / this.foes[this.sideState[0][0]].stats[2] - this.foes[this.sideState[0][0]].vitals[0] * 100 / this.foes[this.sideState[0][0]].vitals[2]) * (7 - 2 * (this.foes[this.sideState[0][0]].stats[8] - 1)) / 10);
                    // Example for ball id 9 (bonus 1*30) against a level 10 foe at half HP: 50 +
                    // 30 - 10 + 60/10 - 50 = 26, and with stats[8] 1 the factor 7 gives 26*7/10 =
                    // 18. A higher stats[8] lowers the factor to 5, 3 or 1.
                    if (this.foes[this.sideState[0][0]].status == 3) {
                        chance += 30;
                    }
                    if (hasSpecialSkill(this.party[this.sideState[1][0]], 38)) {
                        chance += this.skillData[38][0];
                    }
                    // A full team is checked only when storedCount equals storageLimit. The
                    // throw fails, but the ball has already been used up above.
                    if (this.storedCount == this.storageLimit && this.partyCount == this.teamLimit) {
                        showMessage("所能携带的宠物已经达到上限！", -1);
                        this.sideState[0][4] = 1;
                        this.sideState[1][4] = 0;
                        screenId = -31;
                        this.subState = (byte) 9;
                        return;
                    } else if (randomInt(100) < chance) {
                        this.sideState[0][1] = (byte) 2;
                        this.sideState[0][3] = (byte) 1;
                        showMessage(new StringBuffer().append("捕获").append(getSpeciesName(this.foes[this.sideState[0][0]].stats[0])).append("已成功！").toString(), 0);
                        insertPet(this.foes[this.sideState[0][0]], -1, false);
                        this.party[this.partyCount - 1].stats[1] = (byte) (this.partyCount - 1);
                        screenId = -31;
                        // Experience for a caught foe is halved (computeTotalPower with false).
                        computeTotalPower(false);
                        return;
                    } else {
                        // Failed: actionState 1 ends the battle after the message, unless the
                        // branch below sends the round on.
                        this.actionState = (byte) 1;
                        StringBuffer text = new StringBuffer(new StringBuffer().append("没有捕获到").append(getSpeciesName(this.foes[this.sideState[0][0]].stats[0])).toString());
                        // Trait 37 and enemies with status 3 or 4 never flee after a failed capture,
                        // so the battle goes on. Any other enemy runs away.
                        if (hasSpecialSkill(this.party[this.sideState[1][0]], 37) || this.foes[this.sideState[0][0]].status == 4 || this.foes[this.sideState[0][0]].status == 3) {
                            this.sideState[0][4] = 1;
                            this.sideState[1][4] = 0;
                            screenId = -31;
                            this.subState = (byte) 9;
                        } else {
                            String[] fleeTexts = {"流着泪逃跑了！", "拼了命的逃跑了！", "盯了你一眼，逃走了！"};
                            text.append(new StringBuffer().append("#n").append(getSpeciesName(this.foes[this.sideState[0][0]].stats[0])).append(fleeTexts[randomInt(3)]).toString());
                        }
                        showMessage(text.toString(), -1);
                        return;
                    }
                } else if (this.actionState == (byte) 1 && this.messageState == (byte) 0) {
                    restorePartyOrder();
                    releaseResources();
                    returnToMap();
                    return;
                } else {
                    return;
                }
            // Leaves a sub screen for the map with the track already playing.
            case -11:
                exitScreen(this.owner.currentTrack, false);
                return;
            case -10:
                this.world.updateScreen();
                return;
            default:
                return;
        }
    }

	/**
	 * Adds extra delay on the canvas so that the message just shown stays readable.
	 */
	private void setFrameDelay(int delay) {
		owner.extraDelay = delay;
	}

	private static void healMp(int amount, Pet pet) {
	    // Adds amount to the MP and clamps it to vitals[3], so it never runs past the maximum.
	    int next = amount + pet.vitals[1];
	    if (next > pet.vitals[3]) pet.vitals[1] = pet.vitals[3];
	    else pet.vitals[1] = (short) next;
	}
	private static void healHp(int amount, Pet pet) {
	    int next = amount + pet.vitals[0];
	    // Unlike healMp, reaching the limit exactly also snaps to vitals[2]; both give the same
	    // result.
	    if (next >= pet.vitals[2]) pet.vitals[0] = pet.vitals[2];
	    else pet.vitals[0] = (short) next;
	}

    //  绘制图标与剩余数量
    private void drawStatusIcon(Pet pet, int x, int y) {
        // Status values 0..6 with turns remaining show an icon and the remaining count; 7 means no
        // status.
        if (pet.status > -1 && pet.status < 7 && pet.count > 0) {
            drawImageAt(iconImages[pet.status], x, y, 40);
            drawDigits("" + pet.count, x, y, 40, 0);
        }
    }

	private static void decrementTimer(Pet pet) {
	    if (pet.count > 0) pet.count--;
	    // Once the count reaches zero the icon is set to 7, which hides it in drawStatusIcon.
	    if (pet.count == 0) pet.status = 7;
	}

	public static boolean hasTalent(Pet pet, int talent) {
	    // True when talent equals either attribute 18 or 19.
	    if (pet.stats[18] != talent && pet.stats[19] != talent) {
            return false;
        }
	    return true;
	}

	private static boolean hasSpecialSkill(Pet pet, int skill) {
	    // True when skill equals either attribute 16 or 17.
	    if (pet.stats[16] != skill && pet.stats[17] != skill) {
	        return false;
	    }
	    return true;
	}

	//	进入商店
	public final void enterShop(int type, int shopKind) {
		// slotY is the shop mode: 0 shows one merchant's page, 2 lets left/right switch between
		// the three merchant pages, and 1 lists the bag's own items for selling.
		if (shopKind != 1) {
		    setMenuItems(new String[] { "道具商人", "矿石商人", "徽章商人" });
		} else {
		    setMenuItems(new String[] { "战斗道具", "辅助道具", "技能卷轴" });
		}
		slotX = (byte) type;
		slotY = (byte) shopKind;
		selectedIndex = 0;
		scrollTop = 0;
		screenId = 18;
		pageSize = 6;
        confirmState = 0;
        choice = -1;
        // cursor is reset after reading so both tables are parsed from the start of the same
        // pack, rows first and then the price grid.
        byte[] data = loadResource("data/shop.d", -1);
        cursor = 0;
        shopItems = readByteRows(data);
        shopPrices = readShortGrid(data, 0);
	}

	/**
	 * The flag chooses the buying price when true and the selling price when false.
	 */
	private short getPrice(int type, int index, boolean sell) {
	    short price = 0;

	    if (sell) {
	        // Buy price: scroll category 2 uses row 1 of shopPrices indexed by list position; the
	        // others use row 0 indexed by the item id in shopItems.
	        price = (type == 2) ? (short) shopPrices[1][index] :
                shopPrices[0][shopItems[slotX][index]];
	        // At menuContext -1 the buy price is raised by a fifth, e.g. 50 becomes 50 * 12 / 10 =
	        // 60; the result is cast back to short.
	        if (menuContext == -1) {
	            price = (short) (price * 12 / 10);
	        }
	    } else {
	        // Selling pays a fifth of the row 0 price of the item id passed as index: a price of
	        // 100 sells for 20.
	        price = (short) (shopPrices[0][index] / 5);
	    }
	    return price;
	}

	/**
	 * Shop page: tabs or title, the item list, the description of the selected row, the player's
	 * money and, while choice is set, the quantity chooser.
	 */
	private void drawShopMenu() {
		clearScreen();
		drawFrame(2, 2, 172, 204, 1);
		drawFrame(5, 20, 165, 176, 0);
		drawDialog(5, 20, 165, 182, 2);
		byte type = (byte) 0;
		if (slotY != 0) {
            for (; type < 3; type++) {
				drawStyledText(menuItems[type],
                    13 + type * 52,
                    4 - (slotX == type ? 1 : 0),
                    0,
                    slotX == type ? 7 : 4, 0);
			}
			drawArrows(88, 10, 84, true, true);
		} else {
		    drawStyledText(menuItems[slotX], 88, 4, 17, 7, 0);
		}
		// Row count is the bag count in sell mode, otherwise the merchant page length.
		byte rows = (slotY == 1) ? itemCounts[slotX] : (byte) (shopItems[slotX].length);
        drawItemList(13, 29, 141, pageSize, scrollTop, selectedIndex, slotX,
            rows, slotY == 1 ? 2 : 1);
        drawTab(12, 33 + pageSize * 17, 151, 42, 0);
			if (rows > 0) {
				// rows is reused here to hold the selected item id, which picks the description
				// and the held count below.
				rows = (slotY == 1) ? itemTable[slotX][selectedIndex][0] : shopItems[slotX][selectedIndex];
				drawWrappedText(itemDescriptions[rows].toString(), 88, 39 + pageSize * 17, 12);
			}
	        drawCurrency(88, 184, slotY != 1 && slotX == 2);
			
			if (choice != -1) {
				// Items from id 35 up need a trainer level; scrollTrainerLevels is indexed by id minus 35 and
				// compared with owner.progressData[3].
				if (confirmState == 1 && slotY != 1 &&
                shopItems[slotX][selectedIndex] >= 35
                && scrollTrainerLevels[shopItems[slotX][selectedIndex] - 35] >
                owner.progressData[3]) {
				    //	训练师等级不足
				    drawFrame(-5, 76, 186, 64, 2);
				    drawWrappedText("需要训练师" + scrollTrainerLevels[shopItems[slotX][selectedIndex]
				        - 35] + "级才能学习！", 88, 90, 12);
				    drawTitleBar("是否购买？", 118, 0);
				} else {
				    // Bit 0x10 means buying and bit 0x1 means gold: selling gives 1 (get gold),
				    // buying on page 2 gives 16 (pay badges), other purchases 17 (pay gold).
				    int flags = (slotY == 1) ? 1 : (slotX == 2 ? 16 : 17);
				    type = rows;
				    drawFrame(32, 76, 112, 56, 1);
				    // Buying shows one more line (the held count), so its text starts higher in
				    // the frame.
				    int top = 76 + ((flags & 0x10) != 0 ? 2 : 12);
                    drawStyledText(new StringBuffer()
                        .append("数量：")
                        .append(choice).append("/").append(column).toString(),
                        88,
					    top,
                        17, 7, 0);
					StringBuffer priceText = new StringBuffer();
					if ((flags & 0x10) != 0) {
						priceText.append("需要：");
					} else {
						priceText.append("获得：");
					}
					// Total shown is the unit price times the chosen quantity, e.g. 30 * 4 = 120.
					priceText.append(unitPrice * choice);
					if ((flags & 0x1) != 0) {
						priceText.append("金");
					} else {
						priceText.append("徽章");
					}
					drawStyledText(priceText.toString(), 88, top + 14 + 4, 17, 5, 0);
					if ((flags & 0x10) != 0) {
						drawStyledText(new StringBuffer().append("现有：").append(findItemIndex(-2,
                            type, true)).toString(), 88, top + 36, 17, 7, 0);
					}
			        drawArrows(88, 102, 56, true, slotY != 2);
			        if (confirmState == 1) {
			            drawTitleBar(new StringBuffer()
				            .append("是否")
				            .append((flags & 0x10) != 0 ?
                            "购买" : "卖出")
                            .append("？")
                            .toString(), 118, 0);
					}
				}
			}
        drawSoftKeys(true, true);
	}

	//  金钱是否足够
	public final boolean spendGold(int price, boolean unused) {
	    // Takes the price from gold only when there is enough; otherwise shows a message, calls
	    // world.showShortage and leaves gold unchanged.
	    if (gold >= price) {
	        gold -= price;
	        return true;
	    }
	    showMessage("金钱不足！", 0);
	    world.showShortage(0, true, false, 4);
	    return false;
	}

	/**
	 * Bag page: tabs (one tab in battle, three otherwise), the item list, the description, the
	 * money line and the action popup.
	 */
	private void drawBagMenu() {
		byte j = (byte) (menuItems.length - 1);
		clearScreen();
		drawFrame(2, 2, 172, 204, 1);
		drawFrame(4, 20, 168, 170, 0);
		drawDialog(4, 157, 168, 45, 2);
			
		if (j != 0) {
		    // Tabs are drawn from the last index down; each sits 52 pixels to the right of the
		    // previous, and the selected one is raised by a pixel.
		    for (; j > -1; j--) {
				drawStyledText(menuItems[j],
					13 + j * 52,
					4 - (cursorCol == j ? 1 : 0),
					0,
					cursorCol == j ? 7 : 4, 0);
		    }
	        drawArrows(88, 10, 84, true, true);
		} else {
		    drawStyledText(menuItems[j], 88, 4, 17, 5, 0);
		}
            
        drawItemList(13, 29, 141, pageSize, scrollTop,
            selectedIndex, cursorCol,
            itemCounts[cursorCol], 0);

        drawTab(10, 36 + pageSize * 17, 154, 36, 0);
		if (itemCounts[cursorCol] > 0) {
		    drawWrappedText(
			itemDescriptions[itemTable[cursorCol][selectedIndex][0]].toString(),
                88, 39 + pageSize * 17, 12);
		}

		//	绘制当前的钱
        drawCurrency(88, 183, cursorCol == 2);
        drawSoftKeys(true, true);

		if (choice != -1) {
            drawOptions(messages, 66, 50, 42, -1,
                8, choice);
		}
	}

	//  绘制当前的钱
	public final void drawCurrency(int x, int y, boolean badge) {
	    // The badge count is shown on the badge tab, gold on the others; the icon is placed just
	    // left of the centred text.
	    String currencyText = new StringBuffer().append(badge ?
            badges : gold)
            .append(badge ? "徽章" : "金")
            .toString();

	    drawUiRegion(badge ? 53 : 52,
            88 - (textWidth(currencyText) >> 1) - 1,
            y + 1, 24, 0, graphics);

	    drawStyledText(currencyText, 88, y, 17, 7, 0);
	}

	/**
	 * Draws rows from top for rows lines. Mode 0 is the bag with counts, mode 2 the sell list with
	 * selling prices, mode 1 a merchant page with buying prices; rows past count still get an
	 * empty tab.
	 */
	private void drawItemList(int x, int y, int w, int rows, int top, int selected, int type,
			int count, int mode) {
		Object unused = null;
        byte i = (byte) top;
		for (; i < top + rows; i++) {
            drawTab(13, 29 + (i - top) * 17, 141, 16, selected == i &&
                i < count ? 1 : 0);
			if (i >= count) {
			    continue;
			}

			if (mode == 0 || mode == 2) {
			    drawItem(itemTable[type][i][0],
                    15, 29 + (i - top) * 17, 0, graphics);
				
			    drawStyledText(getItemName(itemTable[type][i][0]),
					33, 29 + (i - top) * 17, 0, selected == i ?
					(byte) 1 : (byte) 3, 0);
				
				drawStyledText(
					mode == 2 ?
					(new StringBuffer().append("").append(getPrice(type,
                    itemTable[type][i][0], false)).append("金").toString()) :
					(new StringBuffer().append("x")
					.append(itemTable[type][i][1]).toString())
					, 150, 29 + (i - top) * 17, 24, selected == i ?
                    (byte) 1 : (byte) 3, 0);
			    continue;
			}
			
			drawItem(shopItems[type][i], 15, 29 + (i - top) * 17, 0, graphics);
			
			byte color = selected == i ? (byte) 1 : (byte) 3;
			drawStyledText(getItemName(shopItems[type][i]),
                33, 29 + (i - top) * 17, 0, color, 0);

			String unit = type == 2 ? "徽章" : "金";
			drawStyledText(new StringBuffer()
                .append(getPrice(type, i, true)).append(unit).toString(),
                150, 29 + (i - top) * 17, 24, color, 0);
			}
        drawScrollBar(156, 29, rows * 17, selected, count, false);
	}

	/**
	 * Handles the bag's action popup, whose rows are in messages; the selected row's text decides
	 * the action.
	 */
	private void handleActionKey() {
		if (isUpDownKey(pressedKey)) {
            choice = wrapIndex(choice, 0, messages.length - 1, pressedKey);
        }
		
		if (isSelectKey(pressedKey)) {
			byte type = itemTable[cursorCol][selectedIndex][0];
			if (messages[choice].toString().equals("使用")) {
				switch (type) {
					case 9:     //	捕获
					case 10:
					case 11:
						// Capture items work only in battle kinds 4 and 1.
						if (battleKind != 4 && battleKind != 1) {
						    showMessage("特殊情况，无法捕获！", 1);
						    setFrameDelay(400);
						    return;
						}

						// Negative screen id starts the throw animation: it moves from y 114 by
						// -15 toward 85; the roll waits until the landing clears ballInFlight.
						screenId = -19;
	                    ballInFlight = 1;
	                    ballY = 114;
	                    ballSpeed = -15;
	                    shakeOffset = 85;
	                    actionState = 0;
						return;
						
					case 14:
					case 15:
						choice = -1;
						// Repel items start the effect only while none is active, and only then is
						// an item used up.
						if (world.repelState == 0)  {
                            world.setRepel(1, type);
							showMessage("使用" + getItemName(type) + "，" +
                                "获得了" + "躲避怪物效果", 1);
							removeItem(type, 1);
						} else if (world.repelState == 1) {
                            showMessage("已拥有躲避怪物效果", 0);
                        }
						break;
						
					case 16:
					case 17:
						// A chest (16) and a key (17) open together, and both are used up.
						int otherItem = (type == 16 ? 17 : 16);
						if (findItemIndex(-2, otherItem, true) > 0) {
						    removeItem(16, 1);
						    removeItem(17, 1);
						    int tier = 2;
						    int pos = 1;
						    int reward = -1;
						    //	按几率选择奖励档次
						    byte roll;
						    // Tier from the first roll: below 65 tier 0, below 90 tier 1,
						    // otherwise tier 2.
						    if ((roll = (byte) randomInt(100)) < 65) {
						        tier = 0;
						    } else if (roll < 90) {
						        tier = 1;
						    }
						    // Each tier row holds id and threshold pairs; the first threshold
						    // above a second roll (itemRoll) picks the id at pos - 1.
						    for (byte itemRoll = (byte) randomInt(100); pos < chestRewards[tier].length;
                                pos += 2) {
						    	if (itemRoll < chestRewards[tier][pos]) {
	                                reward = chestRewards[tier][pos - 1];
	                                break;
						    	}
						    }

						    // Item 34 is given only when none is held, and an item already at 99
						    // is withheld.
						    if (reward == 34 && findItemIndex(-2, reward, true) > 0) {
						    	reward = -1;
						    } else if (findItemIndex(-2, reward, true) == 99) {
						    	reward = -1;
						    }

						    if (reward != -1) {
						    	addItemCount(reward, 1);
                                showMessage("获得：" + getItemName(reward) + "x1", 0);
						    } else {
						        showMessage("这个宝箱是空的。", 0);
						    }
						    
						    scrollTop = 0;
						    selectedIndex = 0;
						} else {
						    showMessage("没有" + (type == 16 ? "钥匙，钥匙在商店中可以购买。" :
						                    "宝箱，宝箱在战斗后一定几率获得。"), 0);
						}
						choice = -1;
						return;
						
					default:
						// Any other usable item opens the pet list to choose a target;
						// cursorColumn 15 makes its select call useItemEffect.
						openPetScreen();
						cursorColumn = 15;
						return;

				}
			} else if (messages[choice].toString().equals("学习")) {
				//	使用技能书
				cursorColumn = 13;
				skillToLearn = (byte) (type - 9);
				openPetScreen();
			} else {
				choice = -1;
				return;
			}
		} else {
			// 取消
		    if (isBackKey(pressedKey)) choice = -1;
		}
	}

	//  存放、取出、离开
	public final void openDepositMenu(int selection) {
		// The row is preselected so that coming back from the box lands on 取出 and from the carried
		// list on 存放.
		screenId = 65;
		setTextLines("存放#n取出#n离开", 176, 3);
	    choice = (byte) selection;
	}

	/**
	 * Book page: category title, discovery percentage, caught count, category icons and the
	 * species list.
	 */
	private void drawBookMenu() {
		clearScreen();
		drawFrame(2, 2, 172, 204, 1);
		drawFrame(4, 22, 164, 170, 0);
		drawDialog(4, 157, 164, 45, 2);
		drawDialog(4, 24, 164, 45, 1);

	    drawSoftKeys(catchRecords[bookEntries[slotX][selectedIndex]] !=
            0, true);
		// The discovery counter is turned into a per-mille value for formatTenths: 42 of 84 gives
		// 500.
		drawStyledText("发现度 " + formatTenths(catchRecords[86] * 1000 / 84) + "%",
            164, 19, 24, 0, 0);
		drawStyledText("捕捉种类 " + catchRecords[85] + "/" + 84,
            88, 184, 17, 0, 0);
		
		drawStyledText(bookCategoryNames[slotX].toString(), 20, 19, 0, 2, 0);
		// Five category icons spread across the width; the selected one uses the region 5 higher.
		for (byte i = 0; i < 5; i++) {
		    drawUiRegion(i + (slotX == i ? 5 : 0),
			176 * (i + 1) / 6 - 5, 10, 6, 0, graphics);
		}
	    drawBookList(30, 42, 116, pageSize, column, scrollTop, selectedIndex);
	    drawArrows(88, 10, 84, true, true);
	}

	/**
	 * Numbers rows from pageStart, so the first row of the category starting at 17 reads 18;
	 * numbers below 10 get a leading zero. Unseen species show a placeholder name in colour 10.
	 */
	private void drawBookList(int x, int y, int h, int rows, int count, int top, int selected) {
		Object unused = null;
		byte i = (byte) top;
		for (; i < top + rows; i++) {
            drawTab(30, 42 + (i - top) * 17, 116, 16,
                selected == i && i < count ? (byte) 1 : (byte) 0);

		    drawUiRegion(catchRecords[bookEntries[slotX][i]] == 2 ? 25 : 48,
			30 - 3, 42 + (i - top) * 17 + 2, 24, 0, graphics);
			
			if (i >= count) {
			    continue;
			}

			drawStyledText(
				new StringBuffer()
				.append(pageStart + i + 1 < 10 ? "0" : "")
				.append(pageStart + i + 1).append(" ")
				.append(catchRecords[bookEntries[slotX][i]] != 0 ?
                getSpeciesName(bookEntries[slotX][i]) : "未知宠物")
				.toString(), 30 + 4, 42 + (i - top) * 17, 0, catchRecords[bookEntries[slotX][i]] !=
                0 ? (selected == i ? (byte) 1 : (byte) 3) : (byte) 10, 0);
		
			String source = "";
			// A negative first location code marks a species that does not come from catching, and
			// the row shows its source label.
			if (speciesLocations[bookEntries[slotX][i]][0] == -1) {
			    source = "任务";
			} else if (speciesLocations[bookEntries[slotX][i]][0] == -2) {
			    source = "进化";
			} else if (speciesLocations[bookEntries[slotX][i]][0] == -3) {
			    source = "异化";
			} else if (speciesLocations[bookEntries[slotX][i]][0] == -4) {
			    source = "竞技场";
			} else {
			    source = "捕获";
			}
			drawStyledText(source, 142, 42 + (i - top) * 17, 24, catchRecords[bookEntries[slotX][i]] !=
				0 ? (selected == i ? (byte) 1 : (byte) 3) : (byte) 10, 0);
		}
        drawScrollBar(151, 44, rows * 17 - 4, selectedIndex, count, false);
	}

	/**
	 * Opens the book; a reset also returns to the first category of 17 species.
	 */
	private void initBook(boolean reset) {
		screenId = 68;
		if (reset) {
		    selectedIndex = 0;
		    scrollTop = 0;
		    pageStart = 0;
            slotX = 0;
            column = 17;
		}
		
        if (null == bookEntries) {
            byte[] data = loadResource("data/book.d", -1);
            cursor = 0;
            bookEntries = readByteRows(data);
        }

        pageSize = 8;
	}

	/**
	 * Book detail: name with caught state, blinking sprite, locations, evolution materials and the
	 * scrolling description.
	 */
	private void drawCatchInfo(int index) {
		clearScreen();
		drawFrame(2, 2, 172, 204, 1);
		drawFrame(4, 22, 164, 164, 0);
		drawDialog(4, 202, 164, 45, 0);
		drawDialog(4, 10, 164, 45, 1);
		drawTab(12, 28, 80, 60, 0);
		drawTab(30, 92, 128, 18, 0);
	    drawTab(30, 111, 128, 18, 0);
	    drawTab(30, 130, 128, 18, 0);
	    drawTab(12, 152, 146, 36, 0);
	    drawSoftKeys(false, true);

	    drawUiRegion(slotX + 5, 14, 30, 0, 0, graphics);
		drawStyledText(getSpeciesName(index) +
			"（" + (catchRecords[index] == 2 ? "已捕获" : "未捕获") +
             "）", 88, 4, 17, 3, 0);

		if (advanceAnim(1, 1, petAttributes[index][1] * 3 + blinkPose,
           53, 84, blinkPose != 1, 0)) blinkPose = 0;

		//	发现地点
		drawStyledText("发现地点", 97, 28, 0, -1, 0);
		// Lists every area where the species is found, one per 14 pixels; a negative code shows 未知
		// instead.
		if (speciesLocations[index][0] > -1) {
		    for (byte i = 0; i < speciesLocations[index].length; i++) {
		    	drawStyledText(areaNames[speciesLocations[index][i]].toString(),
			    97, 28 + 14 * (i + 1), 0, -1, 0);
		    }
		} else {
		    drawStyledText("未知", 97, 42, 0, -1, 0);
		}

		drawStyledText("进", 19, 92 + 10, 17, 4, 0);
		drawStyledText("化", 19, 110 + 10, 17, 4, 0);

		// i steps 1, 3, 5 over the item/count pairs, giving three material rows; a pair past the
		// row's end shows only the label.
		byte i = (byte) 1;
		int row = (byte) 0;
		for (; i < 6; i++) {
			if (evolveTable[index].length != 0 && i < evolveTable[index].length) {
				drawStyledText(new StringBuffer()
                    .append("材料：")
					.append(getItemName(evolveTable[index][i]))
					.append(" x").append(evolveTable[index][i +
                    1]).toString(), 34, 93 + row * 19, 0, 9, 0);
			} else {
			    drawStyledText("材料：", 34, 93 + row * 19, 0, 9, 0);
			}
			i++;
			row++;
		}

		graphics.setClip(20, 161, 136, 181);
        drawScrollingLabel(getSpeciesDescription(index), 161, 8, 9, 0, 2);
		// Blink timer runs here because update has no case for this screen.
		if (++blinkTick > 50) {
			blinkTick = (byte) 0;
			blinkPose = (byte) 1;
		}
	}

	private void drawPetChoices(Pet[] pets, int x, int y, int rows, int count, int top, int selected) {
		byte i = (byte) top;
        // The party icon is drawn only for the carried list, not for the box.
        if (cursorColumn != 6) {
		    drawUiRegion(34, 104, 14, 24, 0, graphics);
		}
		for (; i < top + rows && i < count; i++) {
            if (selected == i) {
            	drawTab(104, 12 + (i - top) * 15, 56, 15, (byte) 1);
            }
		    drawStyledText(getSpeciesName(pets[i].stats[0]).toString(),
			132, 11 + (i - top) * 15, 17, selected == i ? (byte) 1 : (byte) 3, 0);
		}
	}

	//  绘制技能列表及法力消耗
	private void drawSkillStats(int x, int y, int w, int h, int rows, int top, int selected) {
		// skillList[8] holds how many skills are in use; slots 0 to 7 hold the skill ids.
		for (byte j = (byte) top; j < top + rows && j < skillList[8]; j++) {
            if (selected == j) {
				drawTab(x, y + (j - top) * h, w, 16, 0);
			}
		    // Skills above 25 use icon region 50, others 51.
		    drawUiRegion(skillList[j] > 25 ? 50 : 51, x + 3, y + 4 + (j - top) * h, 0, 0, graphics);
		    drawStyledText(getSkillName(skillList[j]).toString(), x + 16, y + (j - top) * h, 0, selected == j ? (byte) 1 : (byte) 3, 0);
		    drawStyledText(new StringBuffer().append(skillData[skillList[j]][1]).append("法力").toString(), x + w - 4, y + (j - top) * h, 24, selected == j ? (byte) 1 : (byte) 3, 0);
		}
	}



	/**
	 * Talent rows: the first is always drawn (an empty talent shows name 0), and the second only
	 * when stats[19] is at least 1.
	 */
	private void drawSlotRows(Pet pet, int x, int y, int w, int h, int selected) {
		for (byte row = 0; row < 2; row++) {
			if (selected == row) {
				drawTab(15, 102 + (row - scrollTop) * 17, 136, 16, 0);
			}
			if (row <= 0 || pet.stats[row + 18] >= 1) {
				drawUiRegion(49, 18, 106 + (row - scrollTop) * 17, 0, 0, graphics);
				byte labelIndex = pet.stats[row + 18];
				if (labelIndex < 1) {
					labelIndex = 0;
				}
				drawStyledText(talentNames[labelIndex].toString(), 31,
						102 + (row - scrollTop) * 17, 0, selected == row ? 1 : 3, 0);
			}
		}
	}
	
	/**
	 * Mode 0 is the level-up panel and mode 1 the evolve page. When actionState is above 0 on the
	 * evolve page, the evolution effect and reveal play.
	 */
	private void drawEvolve(int mode, int index, boolean byIndex) {
		clearScreen();
		
		drawImageRotated(frameImages[1], 0, 0, 0, 0);

		drawFrame(2, 76, 172, 128, 1);
		drawFrame(5, 98, 164, 88, 0);
		drawDialog(5, 200, 164, 45, 0);
		drawTab(14, 166, 146, 22, 0);

		if (mode == 1) {
			// actionState 1 plays effect set 5, sequence 4. When it ends, the sprite of the new
			// species (already set by evolve) is loaded and swiped in over steps 2 to 13. At 14
			// the message opens and actionState becomes -1, which update uses to leave the page.
			if (actionState > 0) {
				if (actionState == 1 && advanceSprite(5, 5, 4, 140, 70, 0)) {
					loadPetSprite(new StringBuffer().append("").append(
							petAttributes[party[index].stats[0]][0]).toString(), 1);
					actionState = 2;
				} else if (actionState > 1 && actionState < 14) {
					drawSwipe(petAttributes[party[index].stats[0]][1], 1, 140, 70,
							80, 77, 15, actionState - 2, 0);
					actionState++;
					if (actionState == 14) {
						actionState = -1;
						showMessage(new StringBuffer().append("进化成  ")
								.append(getSpeciesName(party[index].stats[0]))
								.toString(), 0);
					}
				}
			} else {
				advanceAnim(1, 1, petAttributes[party[index].stats[0]][1] * 3, 140
						- petSlideX, 70 - petSlideY, true, 0);
			}
		} else {
			advanceAnim(1, 1, petAttributes[party[index].stats[0]][1] * 3, 140
					- petSlideX, 70 - petSlideY, true, 0);
		}

		// The second tab of the evolve page lists the materials instead of the stat gains.
		if (mode == 1 && choice == 1) {
			drawMaterialRows(party[index].stats[0], 27, 110, 17);
		} else {
			drawTopItems(descriptions, 27, 110,0, 3, 17, -1);
			drawTopItems(messages, 97, 110,0, 3, 17, -1);
		}

		if (mode == 0) {
			petSlideY = 0;
			petSlideX = 0;
			drawStyledText(new StringBuffer().append(
					getSpeciesName(party[index].stats[0])).append("升到了")
					.append(party[index].stats[2]).append("级").toString(), 168,
					98, 40, 4, 0);
			// The ball image slides in together with the panel's posY.
			drawImageAt(ballImages[1], 2 - posY, 94, 36);
			if (skillTable[byIndex ? index : party[index].stats[1]][1] != -1) {
				drawStyledText(new StringBuffer().append("习得了技能：").append(
						getSkillName(skillTable[byIndex ? index
								: party[index].stats[1]][1])).toString(), 88,
						168, 17, 9, 0);
			}
		} else if (mode == 1) {
			drawStyledText("基本属性", 46, 93 - (choice == 0 ? 1 : 0), 33,
					choice == 0 ? 7 : 4, 0);
			drawStyledText("进化素材", 130, 93 - (choice == 0 ? 0 : 1), 33,
					choice == 0 ? 4 : 7, 0);
			drawArrows(88, 90, 84, true, true);
			petSlideX = (byte) approachZero(petSlideX, 3, false);
			petSlideY = (byte) approachZero(petSlideY, 3, false);
			drawStyledText("确定进化该宠物？", 88, 168, 17, 3, 0);
		}
		drawSoftKeys(true, true);
	}

	/**
	 * Select on the evolve page while nothing is playing tries the evolution; back leaves, and
	 * left/right switches tabs.
	 */
	private void handleEvolve(int key) {
		if (!isSelectKey(key) || actionState != 0) {
			if (isBackKey(key)) {
				restoreView();
			} else if (isLeftRightKey(key)) {
				choice = (byte) (choice ^ 1);
			}
		} else {
			byte index = 1;
			byte tier = party[rowCursor].stats[7];
			byte level = party[rowCursor].stats[2];
			byte monster = party[rowCursor].stats[0];
			// 素材不足为 -1，否则为进化方式（0 普通进化，大于 0 为特殊进化目标）
			byte pos = 1;
			// Layout of a evolveTable row: index 0 is the special-evolution target (0 or less
			// means none), then (item id, required count) pairs from index 1. A row of length 5
			// holds two pairs, at 1-2 and 3-4.
			byte target = evolveTable[monster][0];
			byte result;
			// Every item/count pair must be held; the first missing pair gives -1. The special
			// target survives only while item 34 is held.
			while (true) {
				if (findItemIndex(-2, evolveTable[monster][pos],
						true) < evolveTable[monster][(pos + 1)]) {
					result = -1;
					break;
				}
				if ((pos += 2) < evolveTable[monster].length - 1) {
					continue;
				}
				if (target > 0 && findItemIndex(-2, 34, true) < 1) {
					target = 0;
				}
				result = target;
				break;
			}
			// An unmet level requirement replaces the material result with its code, so the level
			// message wins over the material one.
			if (evolveCheck(tier, level) != -1) {
				result = evolveCheck(tier, level);
			}
			// 0 evolves to the next species id; a positive target evolves to the special species
			// with the pet's stats[8].
			if (result == 0) {
				party[rowCursor].evolve(this, monster + 1, 1);
			} else if (result > 0) {
				party[rowCursor].evolve(this, evolveTable[monster][0],
						party[rowCursor].stats[8]);
			} else if (result == -1) {
				showMessage("材料不足，不能进化！", 0);
				choice = 1;
			} else if (result == -2) {
				showMessage("等级没有达到15级，不能进化！", 0);
			} else if (result == -3) {
				showMessage("等级没有达到25级，不能进化！", 0);
			} else {
				showMessage("等级没有达到30级，不能进化！", 0);
			}
			// On success the effect set is loaded, every listed material is used up, and item 34
			// too for a special evolution.
			if (result > -1) {
				actionState = 1;
				loadSpriteFrames(5);
				choice = 0;
				do {
					removeItem(evolveTable[monster][index], evolveTable[monster][(index + 1)]);
				} while ((index += 2) < evolveTable[monster].length - 1);
				if (result > 0) {
					removeItem(34, 1);
				}
			}
		}
	}

	/**
	 * Returns -1 when the level requirement for tier is met (tier 1 needs 15, tier 2
	 * needs 25, tier 3 needs 30), otherwise a negative code from -2 to -4 that handleEvolve maps
	 * to a message. Any other tier always passes.
	 */
	private static byte evolveCheck(byte tier, byte level) {
		byte result = -1;
		if (tier == 1 && level < 15) {
			result = -2;
		} else if (tier == 2 && level < 25) {
			result = -3;
		} else if (tier == 3 && level < 30) {
			result = -4;
		}
		return result;
	}

	/**
	 * Goes back from a sub page to the list: the list's scroll and selection come back from
	 * cursorCol and rowCursor, where openSubScreen saved them, and the labels are restored.
	 */
	private void restoreView() {
		frameImages[1] = null;
		scrollTop = cursorCol;
		selectedIndex = rowCursor;
		cursorRow = 0;
		choice = -1;
		setTextLines("生命#n法力#n档次", 176, 0);
		setTextLines("力量#n防御#n敏捷", 176, 1);
	}

	
	/**
	 * Lists each material as name (held/required), one per 17 pixels, then item 34 on the next
	 * line when the species has a special target and some is held.
	 */
	private void drawMaterialRows(int monster, int x, int y, int rowHeight) {
		byte pos = 1;
		byte i = 0;
		do {
			drawStyledText(new StringBuffer().append(
					getItemName(evolveTable[monster][pos])).append("（")
					.append(findItemIndex(-2,
							evolveTable[monster][pos], true))
					.append("/").append(evolveTable[monster][(pos + 1)])
					.append("）").toString(), 27, 110 + i * 17, 0,
					-1, 0);
			pos += 2;
			i++;
		} while (pos < evolveTable[monster].length - 1);
		byte held;
		if(evolveTable[monster][0] > 0 && (held = findItemIndex(-2,
				34, true)) > 0){
					drawStyledText(new StringBuffer().append(getItemName(34)).append("（")
					.append(held).append("/").append(1)
					.append("）").toString(), 27, 110 + i * 17, 0, -1, 0);
				}
	}

	/**
	 * Shifts the later party members and their slotEnabled flags down one slot to close the gap,
	 * then resets the flags from the freed last slot onward to true. A removed last slot moves the
	 * cursor back one. This assumes at least one pet is left, because party[selectedIndex] is read
	 * afterwards.
	 */
	private void removeFromParty() {
		byte index = selectedIndex;
		while (index < partyCount - 1) {
			party[index] = party[index + 1];
			slotEnabled[index] = slotEnabled[(index + 1)];
			index++;
		}
		index = (byte) (partyCount - 1);
		while (index < party.length) {
			slotEnabled[index] = true;
			index++;
		}
		partyCount--;
		if (selectedIndex == partyCount) {
			selectedIndex--;
		}
		loadPetSprite(new StringBuffer().append("").append(
				petAttributes[party[selectedIndex].stats[0]][0]).toString(), 1);
		showPetInfo(party[selectedIndex]);
		scrollX = 88;
		column = partyCount;
		choice = -1;
	}

	/**
	 * Swaps only the contents (stats, status, vitals) and not the references, so the two array
	 * slots keep their own Pet objects. The "参战" action uses this to move the chosen pet into
	 * party[0].
	 */
	private static void swapPets(Pet a, Pet b) {
		Pet temp = new Pet();
		temp.stats = a.stats;
		temp.status = a.status;
		temp.vitals = a.vitals;
		a.stats = b.stats;
		a.status = b.status;
		a.vitals = b.vitals;
		b.stats = temp.stats;
		b.status = temp.status;
		b.vitals = temp.vitals;
	}

	/**
	 * Closes the gap in the box and moves the cursor up when the last row was removed; sprite and
	 * info are refreshed only when pets remain.
	 */
	private void removeFromStorage() {
		byte index = selectedIndex;
		while (index < storedCount - 1) {
			storedPets[index] = storedPets[(index + 1)];
			index++;
		}
		storedCount--;
		column = storedCount;
		if (selectedIndex == storedCount) {
			selectedIndex--;
		}
		if (column > 0) {
			loadPetSprite(new StringBuffer().append("").append(
					petAttributes[storedPets[selectedIndex].stats[0]][0])
					.toString(), 1);
			showPetInfo(storedPets[selectedIndex]);
		}
		scrollX = 88;
		choice = -1;
	}

	/**
	 * Opens the pet list at its first row with fresh labels; the sprite and info are loaded only
	 * when the list has pets.
	 */
	private void openPetScreen() {
		screenId = 35;
		cursorRow = 0;
		rowCursor = 0;
		cursorCol = 0;
		// cursorColumn 6 means the box is being browsed; any other value means the carried party.
		column = cursorColumn == 6 ? storedCount : partyCount;
		scrollTop = 0;
		selectedIndex = 0;
		choice = -1;
		pageSize = 5;
		blinkPose = 0;
		setTextLines("生命#n法力#n档次", 176, 0);
		setTextLines("力量#n防御#n敏捷", 176, 1);
		if (column != 0) {
			showPetInfo(cursorColumn == 6 ? storedPets[selectedIndex]
					: party[selectedIndex]);
			loadPetSprite(new StringBuffer().append("").append(
					petAttributes[cursorColumn == 6 ? storedPets[selectedIndex].stats[0]
							: party[selectedIndex].stats[0]][0]).toString(), 1);
		}
	}

	/**
	 * The three values follow the labels of slot 1, 力量, 防御 and 敏捷: stats[4], stats[5] and
	 * stats[3].
	 */
	private void showPetInfo(Pet pet) {
		StringBuffer text = new StringBuffer();
		text.append(new StringBuffer().append(pet.stats[4]).append("#n").toString());
		text.append(new StringBuffer().append(pet.stats[5]).append("#n").toString());
		
		text.append(pet.stats[3]);
		setTextLines(text.toString(), 176, 2);
	}

	/**
	 * Ends the evolve page; screen -11 returns to the map on the next update.
	 */
	private void closeEvolve() {
		actionState = 0;
		choice = -1;
		System.gc();
		screenId = -11;
	}

	/**
	 * Opens the bag on tab box; the pet list uses cursorColumn 15 for item use, and the chest
	 * table is read again here.
	 */
	private void openBag(int box) {
		cursorColumn = (byte) 15;
		pageSize = 6;
		screenId = 25;
		choice = -1;
		// In battle only the first tab is offered.
		if (menuContext == 1) {
			setMenuItems(new String[] { "战斗道具", "辅助道具", "技能卷轴" });
		} else if (menuContext == -1) {
			setMenuItems(new String[] { "战斗道具" });
		}
		cursorCol = (byte) box;
		rowCursor = 0;
		scrollTop = tabScrollTop[cursorCol];
		selectedIndex = tabSelection[cursorCol];
		// Clamps a saved cursor that is now past the end of a list that has shrunk. With an empty
		// list this gives -1, which is then raised to 0 (a list filled again starts on its first row).
		if (selectedIndex >= itemCounts[cursorCol]) {
			tabSelection[cursorCol] = selectedIndex = (byte) (itemCounts[cursorCol] - 1);
		}
		if (selectedIndex < 0) selectedIndex = 0;
		// Scrolls so the cursor stays inside one page. For example, cursor 9 with pageSize 6 gives
		// scrollTop 4.
		scrollTop = (byte) (selectedIndex - pageSize >= 0 ? selectedIndex
				- pageSize + 1 : 0);
		tabSelection[cursorCol] = selectedIndex;
		chestRewards = null;
		cursor = 0;
		chestRewards = readByteRows(loadResource("data/box.d", -1));
	}

	/**
	 * Runs the pet and deposit popups; the chosen row's text picks the action, so the rows must
	 * match the strings built in onKey.
	 */
	private void handleMenu(int key) {
		// Up/down moves the popup cursor only while nothing is waiting for confirmation.
		if (confirmState == 0 && isUpDownKey(key)) {
			choice = wrapIndex(choice, 0, optionLines.length - 1, key);
			return;
		} else if (!isSelectKey(key)) {
			if (!isBackKey(key)) {
				return;
			}
			if (confirmState != 0) {
				confirmState = 0;
				return;
			}
			if (screenId == 65) {
				exitScreen(areaTracks[world.mapIndex], false);
				return;
			}
		} else if (optionLines[choice].toString().equals("技能") || optionLines[choice].toString().equals("天赋")) {
			sortSkills(cursorColumn == 6 ? storedPets[selectedIndex]
					: party[selectedIndex]);
			if (menuContext > 0) {
				frameImages[1] = null;
				frameImages[1] = loadImage(new StringBuffer().append(
						"data/battle/").append(
						cursorColumn == 6 ? storedPets[selectedIndex].stats[6]
								: party[selectedIndex].stats[6]).toString());
			}
			openSubScreen(1, optionLines[choice].toString().equals("技能")? 0:1);
			return;
		} else if (optionLines[choice].toString().equals("参战")) {
			if (party[selectedIndex].vitals[0] > 0) {
				if (menuContext < 0) {
					byte index = 1;
					do {
						// participants[0] holds the list length and entries start at 1. The pet's
						// stats[1] is appended only when it is not already present, so the list
						// has no duplicates.
						if (index > participants[0]
								|| participants[index] == party[selectedIndex].stats[1]) {
							break;
						}
						if (index == participants[0]) {
							participants[++participants[0]] = party[selectedIndex].stats[1];
							break;
						}
					} while (++index != 0);
					sortSkills(party[selectedIndex]);
				}
				// The chosen pet's contents move into slot 0 and the old lead's into the chosen
				// slot, so the info refreshed below is the old lead's.
				swapPets(party[selectedIndex], party[0]);
				loadPetSprite(new StringBuffer().append("").append(
						petAttributes[party[selectedIndex].stats[0]][0])
						.toString(), 1);
				showPetInfo(party[selectedIndex]);
				// In battle the new lead enters through -50. After a forced switch (menuContext
				// -1) both sides act in a fresh round, and the excitement warning can show again.
				if (menuContext < 0) {
					initPartySide();
					screenId = -50;
					subState = 0;
					if (menuContext == -1) {
						sideState[1][4] = 1;
						sideState[0][4] = 1;
					}
					sideState[1][3] = 0;
					excitementWarned = 0;
				}
				lastSkillCursor = 0;
			} else {
				showMessage("当前宠物不能参战", 0);
			}
			choice = -1;
			return;
		} else if (optionLines[choice].toString().equals("进化")) {
			// Evolution preview: builds a one-row table of differences between the target species
			// at the current level and the pet's current values, for the two text columns.
			Pet pet = party[selectedIndex];
			byte target = (byte) (pet.stats[0] + 1);
			byte level = pet.stats[2];
			int useStone = 0;
			// 持有 34 号道具时走特殊进化
			if (evolveTable[pet.stats[0]][0] > 0 && findItemIndex(-2, 34, true) > 0) {
				target = evolveTable[pet.stats[0]][0];
				useStone = 1;
			}
			hpTable = null;
			hpTable = new short[1][6];
			// Example of the HP gain: target base 40, growth 12, level 20 gives 40 + 24 = 64,
			// raised by any talent bonus, minus the current maximum HP.
			hpTable[0][0] = (short) (boostedValue(pet, speciesStats[target][0]
					+ speciesStats[target][7] * level / 10) - pet.vitals[2]);
			hpTable[0][1] = (short) (speciesStats[target][1]
					+ speciesStats[target][8] * level / 10 - pet.vitals[3]);
			// The evolve line shows the stage cost: minus stats[8] for a special evolution,
			// otherwise -1.
			hpTable[0][2] = (short) -(useStone != 0 ? pet.stats[8] : (byte) 1);
			hpTable[0][3] = (byte) (speciesStats[target][3]
					+ speciesStats[target][10] * level / 10 - pet.stats[4]);
			hpTable[0][4] = (byte) (speciesStats[target][4]
					+ speciesStats[target][11] * level / 10 - pet.stats[5]);
			hpTable[0][5] = (byte) (speciesStats[target][2]
					+ speciesStats[target][9] * level / 10 - pet.stats[3]);
			setTextLines(new StringBuffer().append("生命：+").append(
					hpTable[0][0]).append("#n").append("法力").append("：+")
					.append(hpTable[0][1]).append("#n").append("进化").append("：").append(
									hpTable[0][2]).toString(), 176, 0);
			setTextLines(new StringBuffer().append("力量：+").append(hpTable[0][3])
					.append("#n").append("防御").append("：+").append(hpTable[0][4])
					.append("#n").append("敏捷").append("：+").append(
									hpTable[0][5])
					.toString(), 176, 1);
			hpTable = null;
			frameImages[1] = null;
			frameImages[1] = loadImage(new StringBuffer().append(
					"data/battle/").append(party[selectedIndex].stats[6])
					.toString());
			actionState = (byte) 0;
			openSubScreen(2, 0);
			return;
		} else if (!optionLines[choice].toString().equals("放生")) {
			if (optionLines[choice].toString().equals("存放")) {
				if (screenId == 35) {
					// The box holds at most storageLimit pets.
					if (storedCount >= storageLimit) {
						showMessage("宠物空间已满", 0);
						return;
					}
					if (!hasOtherAlive(selectedIndex)) {
						showMessage("身上必须携带一只能参战的宠物！", 0);
						return;
					}
					storedPets[storedCount] = party[selectedIndex];
					storedCount++;
					removeFromParty();
					return;
				}
				cursorColumn = 4;
				menuContext = 1;
				openPetScreen();
				return;
			}
			if (optionLines[choice].toString().equals("取出")) {
				if (screenId == 35) {
					// Taking out needs a free carried slot below teamLimit; the new slot starts
					// enabled.
					if (partyCount < teamLimit) {
					party[partyCount] = storedPets[selectedIndex];
					slotEnabled[partyCount] = true;
					partyCount++;
					removeFromStorage();
					return;
					}
					showMessage("所能携带的宠物已经达到上限！", 1);
					return;
				}
				cursorColumn = 6;
				menuContext = 1;
				openPetScreen();
				return;
			}
			if (optionLines[choice].toString().equals("卖宠")) {
				// The first press works out the price and asks for confirmation; the second press
				// (confirmState 1) pays the price and removes the pet.
				if (confirmState == 1) {
					confirmState = 0;
					gold += unitPrice;
					showMessage(new StringBuffer().append("获得金钱：").append(unitPrice)
							.toString(), 0);
					if (cursorColumn == 6) {
						removeFromStorage();
					} else {
						removeFromParty();
					}
					return;
				}
				// Only selling a carried pet requires another one that can fight.
				if(cursorColumn == 4 && !hasOtherAlive(selectedIndex)){
					showMessage("身上必须携带一只能参战的宠物！", 0);
					return;
				}
				confirmState = 1;
				Pet pet = cursorColumn == 4?party[selectedIndex]:storedPets[selectedIndex];
				// Price is 100 plus level times tier times 5: level 20 at tier 2 gives 100 + 200 =
				// 300.
				unitPrice = 100 + pet.stats[2]*(pet.stats[7] * 5);
				message = new StringBuffer().append("获得金钱：").append(unitPrice)
						.append("，是否卖出？").toString();
				return;
			} else if (optionLines[choice].toString().equals("离开")) {
				exitScreen(areaTracks[world.mapIndex], false);
				return;
			} else {
				return;
			}
		} else {
			// Release also needs another pet that can fight, and a second select after the
			// warning.
			if (!hasOtherAlive(selectedIndex)) {
				showMessage("身上必须携带一只能参战的宠物！", 0);
				return;
			}
			if (confirmState != 1) {
				confirmState = 1;
				message = "放生的宠物将会消失，是否继续？";
				return;
			}
			confirmState = 0;
			removePartyPet(selectedIndex);
			// The cursor moves up when the last row was released.
			if (selectedIndex == partyCount) {
				selectedIndex--;
			}
			loadPetSprite(new StringBuffer().append("").append(
					petAttributes[party[selectedIndex].stats[0]][0]).toString(), 1);
			showPetInfo(party[selectedIndex]);
			scrollX = 88;
			column = partyCount;
		}
		choice = -1;
	}

	/**
	 * Saves the list's scroll and selection in cursorCol and rowCursor, opens sub page sub on tab
	 * tab, and starts the sprite's slide-in from offset 89, -1.
	 */
	private void openSubScreen(int sub, int tab) {
		cursorCol = scrollTop;
		rowCursor = selectedIndex;
		cursorRow = (byte) sub;
		selectedIndex = 0;
		scrollTop = 0;
		this.choice = (byte) tab;
		petSlideX = 89;
		petSlideY = -1;
	}

	/**
	 * Pips are cap/20 (5 or 6) and filled ones reach stats[9]/20: excitement 50 gives full 2, so
	 * pips 0, 1 and 2 are filled.
	 */
	private void drawBondBar(Pet pet, int x, int y) {
		byte tier = pet.stats[7];
		byte max = (byte) (barWidths[(tier < 4 ? 0 : 1)] / 20);
		byte full = (byte) (pet.stats[9] / 20);
		byte index = 0;
		while (index < max) {
			drawUiRegion(index > full ? 22 : 21, 8 + index++ * 12,
					76, 0, 0, graphics);
		}
	}

	/**
	 * Five stars, with the first rating of them filled.
	 */
	private void drawRating(byte rating, int x, int y, int dx) {
		byte index = 0;
		while (index < 5) {
			drawUiRegion(rating > index ? 23 : 24, 48 + index * 10,
					151, 0, 0, graphics);
			index++;
		}
	}

	/**
	 * Lets the canvas accept the next key press.
	 */
	public final void clearKeyPending() {
		GameCanvas.keyPending = false;
	}



    // 按键分发：按当前画面处理按键
    public final void onKey(int key) {
        pressedKey = key;
        // Paused: only key 0 resumes, restoring the saved screen and its music; every key is
        // consumed.
        if (screenId == 98) { if (key == Canvas.KEY_NUM0) { screenId = owner.resumeScreenId; setLevel(0); screenId = owner.resumeScreenId; owner.playTrack(owner.musicPlayer.savedTrack, true); } GameCanvas.keyPending = false; return; }

        // ---------- 消息显示中 ----------
        if (messageState > 0) { GameCanvas.keyPending = false; return; }

        // A message that waits for a key closes only on select after it has slid fully in.
        if (messageState < 0) { if (posY == 0 && isSelectKey(key)) messageState = 0; GameCanvas.keyPending = false; return; }

        switch (screenId) {

        // ---------- 战斗菜单 ----------
        case -31:
            {
            if (owner.keyRepeatWaiting()) break;
            switch (subState) {

                // ---- 主菜单：攻击/道具/换宠/捕捉/逃跑 ----
                case 2:
                    if (isLeftRightKey(key)) {
                        slotX = wrapIndex(slotX, 0, menuItems.length - 1, key);
                    } else if (isSelectKey(key)) {
                        if (slotX == 0) {
                            // stats[9] at 0 blocks attacking entirely; item use, switching,
                            // catching and escape remain open.
                            if (party[sideState[1][0]].stats[9] == 0) {
                                showMessage("\u5ba0\u7269\u5fe0\u8bda\u5ea6\u4e3a0\uff0c\u8bf7\u7acb\u523b\u8865\u5145\uff01", -1);
                                break;
                            }
                            subState = 3;
                            // 跳过被动技能
                            while (skillList[lastSkillCursor] > 32) lastSkillCursor++;
                            selectedIndex = lastSkillCursor;
                            // Scrolls the six-row list so the cursor shows: cursor 8 gives
                            // scrollTop 3, and cursors below 6 keep the top.
                            scrollTop = (byte)(selectedIndex - 5);
                            if (scrollTop < 1) scrollTop = 0;
                        } else if (slotX == 1) {
                            if (party[sideState[1][0]].status == 4) {
                                showMessage("\u7981\u9522\u4e2d\u65e0\u6cd5\u4f7f\u7528\u9053\u5177\uff01", -1);
                                break;
                            }
                            openBag(0);
                        } else if (slotX == 2) {
                            if (party[sideState[1][0]].status == 4) {
                                showMessage("\u7981\u9522\u4e2d\u65e0\u6cd5\u66f4\u6362\u5ba0\u7269\uff01", -1);
                                break;
                            }
                            // menuContext -2 marks the pet list as opened from battle, so backing
                            // out of it returns to the battle menu (see the pet list back
                            // handling).
                            menuContext = -2;
                            openPetScreen();
                        } else if (slotX == 3) {
                            // The battle's shop command opens merchant page 0 on its own.
                            enterShop(0, 0);
                        } else if (slotX == 4) {
                            // Escape is possible only in battle kind 4.
                            if (battleKind == 4) {
                                // Escape chance is the own pet's stats[2] minus the enemy's
                                // stats[2], plus 60; e.g. 45 vs 30 gives 75, so random(100) values
                                // 75..99 fail (25% failure). A difference of -60 or less makes
                                // every roll fail, +40 or more makes none fail.
                                short chance = (short)(party[sideState[1][0]].stats[2] - foes[sideState[0][0]].stats[2] + 60);
                                int outcome = 0;
                                if (randomInt(100) >= chance) outcome = 1;
                                // Special skill 41 always escapes; otherwise status 3 or 4 blocks
                                // escape even when the roll succeeded.
                                if (hasSpecialSkill(party[sideState[1][0]], 41)) outcome = 0;
                                else if (party[sideState[1][0]].status == 3 || party[sideState[1][0]].status == 4) outcome = 2;
                                if (outcome == 0) {
                                    restorePartyOrder();
                                    releaseResources();
                                    returnToMap();
                                } else if (outcome == 1) {
                                    showMessage("\u9003\u8dd1\u5931\u8d25\uff01", 1);
                                    sideState[0][4] = 1;
                                    sideState[1][4] = 0;
                                    subState = 9;
                                } else {
                                    showMessage("\u88ab\u602a\u7269" + (party[sideState[1][0]].status == 4 ? "\u7981\u9522\u4e2d" : "\u7684\u7535\u773c\u9b45\u60d1\u4e86") + "\uff0c" + "\u65e0\u6cd5\u9003\u8dd1\uff01", 1);
                                }
                                break;
                            }
                            showMessage("\u65e0\u6cd5\u9003\u8dd1\uff01", 0);
                        }
                    }
                    break;

                // ---- 技能列表 ----
                case 3:
                    if (isUpDownKey(key)) {
                        // lastSkillCursor follows the cursor so reopening the skill list resumes on the
                        // last highlighted skill.
                        updateScroll(0, skillList[8], 6, key); lastSkillCursor = selectedIndex;
                    } else if (isSelectKey(key)) {
                        // Skills above 32 are passive. An active skill needs MP of at least
                        // skillData[id][1]; then it is stored for the acting side and turn order
                        // is decided in step 9.
                        if (skillList[selectedIndex] > 32) { showMessage("\u88ab\u52a8\u6280\u80fd\u65e0\u6cd5\u4f7f\u7528!", 0); }
                        else if (party[sideState[1][0]].vitals[1] >= skillData[skillList[selectedIndex]][1]) { sideState[cursorColumn][2] = skillList[selectedIndex]; subState = 9; }
                        else { showMessage("\u9700\u8981\u7684\u6cd5\u529b\u503c\u4e0d\u591f\uff01", 0); }
                    } else if (isBackKey(key)) { subState = 2; }
                    break;

                case 4:
                    // These list states only scroll and go back to the command menu.
                    if (isUpDownKey(key)) { updateScroll(0, 6, skillList[8], key); }
                    else if (!isSelectKey(key) && isBackKey(key)) { subState = 2; }
                    break;

                case 5:
                    if (isUpDownKey(key)) { updateScroll(0, 6, skillList[8], key); }
                    else if (!isSelectKey(key) && isBackKey(key)) { subState = 2; }
                    break;

                default:
                    break;
            }
            }
            break;

        case -21:
            // The panel closes only after it has slid fully in; update then goes on to the next
            // pet.
            if (!owner.keyRepeatWaiting() && actionState == 1 && posY == 0) actionState = 0;
            break;

        case -20:
            if (owner.keyRepeatWaiting()) return;
            world.handleMoveKey(key);
            break;

        case -15:
            if (owner.keyRepeatWaiting()) return;
            if (actionState == 1 && posY == 0) actionState = 0;
            break;

        case -10:
            world.handleGridKey(key);
            break;

        // ---------- 商店 ----------
        case 18:
            {
            if (owner.keyRepeatWaiting()) break;
            // Browsing: left/right changes merchant page where tabs exist, up/down moves, select
            // opens the quantity chooser, back leaves the shop.
            if (choice == -1) {
                if (isLeftRightKey(key) && slotY != 0) {
                    slotX = wrapIndex(slotX, 0, 2, key);
                    selectedIndex = 0;
                    scrollTop = 0;
                } else if (isUpDownKey(key)) {
                    updateScroll(0, slotY == 1 ? itemCounts[slotX] : shopItems[slotX].length, pageSize, key);
                } else if (isSelectKey(key)) {
                    // Select opens the chooser at quantity 1 with the unit price. Selling caps the
                    // quantity at the count held and buying at 99; a sell row with no items opens
                    // nothing.
                    choice = 1; unitPrice = getPrice(slotX, slotY != 1 ? selectedIndex : itemTable[slotX][selectedIndex][0], slotY != 1);
                    column = slotY == 1 ? itemTable[slotX][selectedIndex][1] : 99;
                    if (slotY == 1 && column < 1) choice = -1;
                } else if (isBackKey(key)) { shopItems = null;
                    shopPrices = null;
                    // menuContext -1 means the shop was entered from the battle menu, so back
                    // returns there with slot 3 selected.
                    if (menuContext == -1) { initMenus(); slotX = 3; }
                    else returnToMap();
                }
            } else {
                // Quantity wraps between 1 and column while nothing is waiting for confirmation.
                if (confirmState == 0 && isLeftRightKey(key)) { choice = wrapIndex(choice, 1, column, key); }
                else if (isSelectKey(key)) {
                    // A purchase or sale needs two select presses: the first sets confirmState, the
                    // second commits.
                    if (confirmState == 1) {
                        if (slotY == 1) {
                            // 卖出
                            gold += unitPrice * choice;
                            removeItem(itemTable[slotX][selectedIndex][0], choice);
                            // If the sold row disappeared, the cursor and scroll step back one
                            // without going below 0.
                            if (selectedIndex >= itemCounts[slotX]) { if (--selectedIndex < 0) selectedIndex = 0; if (--scrollTop < 0) scrollTop = 0; }
                        } else {
                            // 买入：第 2 页用徽章支付，其余用金钱
                            byte itemId = shopItems[slotX][selectedIndex];
                            byte amount = choice;
                            // Shop page 2 is paid in badges; all others in gold. unitPrice is the unit
                            // price, so cost is unitPrice times amount.
                            boolean payGold = slotX != 2;
                            boolean paid;
                            // A purchase that would take the stack above 99 is refused before any
                            // money is taken.
                            if (findItemIndex(-2, itemId, true) + amount > 99) {
                                showMessage("\u6570\u91cf\u5df2\u5230\u4e0a\u9650", 0);
                                paid = false;
                            } else if (payGold) {
                                if (gold >= unitPrice * amount) {
                                    gold -= unitPrice * amount;
                                    paid = true;
                                } else {
                                    if (gold < unitPrice * amount) {
                                        showMessage("\u91d1\u94b1\u4e0d\u8db3\uff01", 0);
                                        world.showShortage(0, true, false, 4);
                                    } else {
                                        showMessage("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\u3002", 0);
                                    }
                                    paid = false;
                                }
                            } else if (badges >= unitPrice * amount) {
                                badges -= unitPrice * amount;
                                paid = true;
                            } else {
                                if (badges < unitPrice * amount) {
                                    showMessage("\u5fbd\u7ae0\u4e0d\u8db3\uff01", 0);
                                    world.showShortage(2, true, false, 4);
                                } else {
                                    showMessage("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\u3002", 0);
                                }
                                paid = false;
                            }
                            // Items are added only after payment succeeded.
                            if (paid)
                                addItemCount(shopItems[slotX][selectedIndex], choice);
                        }
                        confirmState = 0; choice = -1;
                    } else { confirmState = 1; }
                } else if (isBackKey(key)) {
                    if (confirmState == 0) choice = -1;
                    else { confirmState = 0; }
                }
            }
            }
            break;

        case 22:
            handleKey();
            break;

        // ---------- 背包 ----------
        case 25:
            { if (owner.keyRepeatWaiting()) return;
            if (choice == -1) {
                // Select on a non-empty tab opens the action popup with the options that fit the
                // item.
                if (isSelectKey(key) && itemCounts[cursorCol] > 0) {
                    byte page = cursorCol;
                    byte row = selectedIndex;
                    String text = "\u8fd4\u56de";
                    byte itemId = itemTable[page][row][0];
                    boolean usable = false;
                    // Page 0 items and ids 16/17 can be used; in battle (menuContext -1) ids 14 and
                    // 15 are excluded, outside battle ids 8 to 11.
                    if (page == 0 || itemId == 16 || itemId == 17) {
                        if (menuContext == -1) {
                            usable = itemId != 14 && itemId != 15;
                        } else {
                            usable = itemId != 9 && itemId != 10 && itemId != 11 && itemId != 8;
                        }
                    }
                    // Usable items get use/back, scrolls on tab 2 get learn/back, and anything
                    // else only back.
                    if (usable) { text = "\u4f7f\u7528#n\u8fd4\u56de"; }
                    else if (page == 2) { text = "\u5b66\u4e60#n\u8fd4\u56de"; }
                    setTextLines(text, 176, 0);
                    choice = 0;
                } else if (isLeftRightKey(key)) {
                    // Each tab remembers its cursor and scroll; a remembered cursor past a list
                    // that has shrunk is clamped, and the page scrolls to keep it visible.
                    cursorCol = wrapIndex(cursorCol, 0, menuItems.length - 1, key); scrollTop = tabScrollTop[cursorCol]; selectedIndex = tabSelection[cursorCol];
                    if(selectedIndex >= itemCounts[cursorCol]) { selectedIndex = (byte)(itemCounts[cursorCol] - 1);
                        if(selectedIndex < 0) selectedIndex = 0;
                        scrollTop = (byte)(selectedIndex - pageSize >= 0 ? selectedIndex - pageSize + 1 : 0); tabSelection[cursorCol] = selectedIndex; tabScrollTop[cursorCol] = scrollTop; }
                } else if (isBackKey(key)) {
                    // cursorColumn 9 means the bag was opened from the pet screen, so back reopens
                    // the pet list with cursorColumn 5.
                    if (cursorColumn == 9) { cursorColumn = 5; rowCursor = 0; scrollMax = 0; rowCursor = 0; openPetScreen(); }
                    else if (menuContext == -1) { cursorColumn = 1; initMenus(); loadPetSprite(""+petAttributes[party[0].stats[0]][0], 1); chestRewards = null; }
                    else { setLevel(0); openMenu(3); chestRewards = null; }
                } else if (isUpDownKey(key)) {
                    // Scrolling is saved per tab so that switching tabs comes back to the same
                    // row.
                    if (itemCounts[cursorCol] > 0) updateScroll(0, itemCounts[cursorCol], pageSize, key);
                    tabSelection[cursorCol] = selectedIndex; tabScrollTop[cursorCol] = scrollTop;
                }
            } else {
                handleActionKey();
            }
            }
            break;

        // ---------- 宠物列表 ----------
        case 35:
            { if (owner.keyRepeatWaiting()) return;
            // List page of the pet screen.
            if (cursorRow == 0) {
                Pet [] pets = (cursorColumn == 6 ? storedPets : party);
                if (choice == -1) {
                    if (isSelectKey(key) && column != 0) {
                        if (menuContext == 1) {
                            // In item-use mode the select applies the item to the highlighted pet.
                            if (cursorColumn == 15) { useItemEffect(); }
                            else if (cursorColumn == 13) {
                                // 学习技能书
                                if (skillToLearn + 9 >= 35 && scrollTrainerLevels[skillToLearn + 9 - 35] > owner.progressData[3]) { drawFrame(-5, 76, 186, 64, 2); showMessage("\u9700\u8981\u8bad\u7ec3\u5e08"+scrollTrainerLevels[skillToLearn + 9 - 35]+"\u7ea7\u624d\u80fd\u5b66\u4e60\uff01", 0); }
                                else if(hasSpecialSkill(pets[selectedIndex], skillToLearn)) { showMessage(getSpeciesName(pets[selectedIndex].stats[0])+"\u5df2\u62e5\u6709\u8be5\u6280\u80fd", 0); }
                                else {
                                    // stats[16] and stats[17] are the two learnable skill slots,
                                    // with -1 meaning empty; when both are full, the replace panel
                                    // opens.
                                    if (pets[selectedIndex].stats[16] != -1 && pets[selectedIndex].stats[17] != -1) {
                                        // 技能栏已满，进入替换
                                        sortSkills(pets[selectedIndex]);
                                        frameImages[1] = null; frameImages[1] = loadImage("data/battle/" + pets[selectedIndex].stats[6]);
                                        openSubScreen(1, 0);
                                    } else {
                                        if (pets[selectedIndex].stats[16] == -1) pets[selectedIndex].stats[16] = skillToLearn;
                                        else   pets[selectedIndex].stats[17] = skillToLearn;
                                        showMessage(getSpeciesName(pets[selectedIndex].stats[0])+"\u4e60\u5f97\u4e86\u6280\u80fd\uff1a"+getSkillName(skillToLearn), 0);
                                        removeItem(skillToLearn + 9, 1);
                                        openBag(2);
                                    }
                                }
                            } else {
                      StringBuffer buffer = new StringBuffer("\u5929\u8d4b#n\u6280\u80fd");
                      // cursorColumn 4 is the deposit view and 6 the storage view; releasing or
                      // selling requires more than one pet (column > 1).
                      if (cursorColumn == 4) { if (pets[selectedIndex].stats[8] > 0) buffer.append("#n\u8fdb\u5316"); if (column > 1) buffer.append("#n\u5b58\u653e#n\u5356\u5ba0"); }
                      else if (cursorColumn == 6) { buffer.append("#n\u53d6\u51fa#n\u5356\u5ba0"); }
                      else { if (selectedIndex != 0) buffer.append("#n\u53c2\u6218"); if (pets[selectedIndex].stats[8] > 0) buffer.append("#n\u8fdb\u5316"); if (column > 1)   buffer.append("#n\u653e\u751f"); }
                      setTextLines(buffer.toString(), 176, 3);
                      choice = 0;
                            }
                        } else if (menuContext < 0) { if (cursorColumn == 15) useItemEffect(); else { if(selectedIndex != 0) setTextLines("\u53c2\u6218#n\u6280\u80fd", 176, 3); else setTextLines("\u6280\u80fd", 176, 3);   choice = 0; } }
                    } else if (isBackKey(key)) {
          // Back depends on where the list came from: the scroll tab, the item tab, the deposit
          // menu, the system menu or the battle menu.
          if (cursorColumn == 13) { openBag(2); }
          else if (menuContext == 1) {
            if (cursorColumn == 15) { openBag(0); cursorColumn = 3; }
            else if (cursorColumn == 6 || cursorColumn == 4) { setLevel(0); openDepositMenu(cursorColumn == 6 ? 1 : 0); }
            else { setLevel(0); openMenu(2); }
          } else if (menuContext == -2) { if (pets[0].vitals[0] > 0) { if (selectedIndex != 0) { loadPetSprite(""+petAttributes[pets[0].stats[0]][0], 1); } initMenus(); } else { showMessage("\u5f53\u524d\u5ba0\u7269\u4e0d\u80fd\u53c2\u6218", 0); } menuContext = -1; }
          else if (menuContext == -1) { if (cursorColumn == 15) openBag(0); else showMessage("\u5f53\u524d\u5ba0\u7269\u4e0d\u80fd\u53c2\u6218", 0); }
          }
                    else if (isUpDownKey(key) && column != 0) { updateScroll(0, column, pageSize, key);
          loadPetSprite(""+petAttributes[pets[selectedIndex].stats[0]][0], 1); showPetInfo(pets[selectedIndex]);
          scrollX = 88; }
                } else { handleMenu(key); }
            } else   if (cursorRow == 1) {
                {
                // Skills with id 25 or below cannot be overwritten; the replaced slot is whichever
                // of stats[16]/[17] holds the chosen id, otherwise [17].
                if (isSelectKey(key) && cursorColumn == 13) { if (skillList[selectedIndex] <= 25) { showMessage("\u8be5\u6280\u80fd\u4e0d\u80fd\u66ff\u6362\uff01", 0); }
                else { if (skillList[selectedIndex] == party[rowCursor].stats[16]) party[rowCursor].stats[16] = skillToLearn; else party[rowCursor].stats[17] = skillToLearn;   showMessage(getSpeciesName(party[rowCursor].stats[0])+"\u4e60\u5f97\u4e86\u6280\u80fd\uff1a"+getSkillName(skillToLearn), 0);removeItem(skillToLearn + 9, 1); openBag(2); } }
                else if (isBackKey(key)) { if (menuContext > 0) frameImages[1] = null;   scrollTop = cursorCol; selectedIndex = rowCursor; cursorRow = 0; choice = -1; }
                else if (isLeftRightKey(key) && cursorColumn != 13) { choice ^= 1; selectedIndex = 0; scrollTop = 0; }
                else if (isUpDownKey(key)) { textX = 88; if (choice == 0) { updateScroll(0, skillList[8], 5, key); } else { if (cursorColumn == 6) { if (storedPets[rowCursor].stats[19] > 0) selectedIndex ^= 1; } else { if (party[rowCursor].stats[19] > 0) selectedIndex ^= 1; } } }
                }
            } else if (cursorRow == 2) { handleEvolve(key); }
            }
            break;

        case 51:
            // Cleared screen: key 0 resets the encounter counters and returns to the map.
            if (key == Canvas.KEY_NUM0) { world.encounterSteps = 0; world.boxData = 2; GameCanvas.keyPending = false;   world.hasBattleCount = -1; returnToMap(); }
            break;

        // ---------- 继续/放弃 ----------
        case 60:
            // First key on the defeat screen switches to the continue/give up menu with continue
            // selected.
            GameCanvas.keyPending = false; screenId = 61; setMenuItems(new String[]{"\u7ee7\u7eed", "\u653e\u5f03"}); choice = 0;
            break;
        case 61:
            {
            if (isSelectKey(key)) {
                // Give up returns to the main menu; continue restarts through resetGame.
                if (choice == 1) { screenId = 0; menuItems = null; enterMenu(); }
                else if (choice == 0) { resetGame(); }
                choice = -1;
            } else if (isUpDownKey(key)) {
                choice ^= 1;
            }
            GameCanvas.keyPending = false;
            }
            break;

        case 65:
            if (owner.keyRepeatWaiting()) return;
            handleMenu(key);
            break;

        case 67:
            if (key == -7) { initBook(false); GameCanvas.keyPending = false; }
            break;

        // ---------- 图鉴 ----------
        case 68:
            { if(owner.keyRepeatWaiting()) return;
            // Only species that have been seen open the detail page, with their sprite loaded for
            // it.
            if (isSelectKey(pressedKey) && catchRecords[bookEntries[slotX][selectedIndex]] != 0) {
                screenId = 67; loadPetSprite(""+petAttributes[bookEntries[slotX][selectedIndex]][0], 1);
            } else if (pressedKey == -7) { menuItems = null; bookEntries = null; setLevel(0); openMenu(4); }
            else if (isLeftRightKey(pressedKey)) { slotX = wrapIndex(slotX, 0, 4, pressedKey);   selectedIndex = 0; scrollTop = 0; byte[] bounds = new byte[]{17, 34, 51, 67, 84};
              if (slotX == 0) { pageStart = 0;   column = 17; } else { pageStart = bounds[slotX - 1]; column = (byte)(bounds[slotX] - bounds[slotX - 1]); } }
            else if (isUpDownKey(pressedKey)) { updateScroll(0, column, pageSize, pressedKey); }
            }
            break;

        case 69:
            if (owner.keyRepeatWaiting()) return;
            miniGame.c(key);
            break;

        case 71:
            miniGame.a(key);
            break;

        case 72:
            miniGame.b(key);
            break;

        case 73:
            miniGame.d(key);
            break;

        // ---------- 系统菜单（两页） ----------
        case 97:
            if (owner.keyRepeatWaiting()) return;
            if (isSelectKey(key)) {
                if (cursorCol == 0) {
                    // Row 0 of the first page saves the current screen, screen state and sub state
                    // on the owner, then opens the PhoneInputScreen at its first page.
                    if (rowCursor == 0) { owner.savedScreenId = screenId; owner.savedScreenState = owner.screenState; owner.savedSubState = owner.subState; screenId = -127; owner.subState = 8; owner.screenState = 40;
                        if (phoneInput == null) { phoneInput = new PhoneInputScreen(this, graphics); }
                        phoneInput.initMessages(); phoneInput.page = 1; phoneInput.messageIndex = 0; GameCanvas.keyPending = false; return; }
                    else if (rowCursor == 1) { if (confirmState == 1) { screenId = 100; actionState = 0; confirmState = 0; } else { confirmState = 1; } }
                    else if (rowCursor == 2) { openPetScreen(); }
                    else if (rowCursor == 3) { openBag(0); }
                    else if (rowCursor == 4) { initBook(true); }
                    else if (rowCursor == 5) { exitScreen(areaTracks[world.mapIndex], true); menuItems = null; }
                } else {
                    // Second page: load progress (after confirmation), volume, help, and back to
                    // the main menu (after confirmation).
                    if (rowCursor == 0) { if (confirmState == 2) { resetGame(); } else { confirmState = 2; } }
                    else if (rowCursor == 1) { owner.cycleVolume(0); }
                    else if (rowCursor == 2) { owner.openHelp(1); }
                    else if (rowCursor == 3) { if (confirmState == 3) { screenId = 0; menuItems = null; enterMenu(); confirmState = 0; } else { confirmState = 3; } }
                }
            } else if (isBackKey(key)) {
                // Back closes the menu when nothing is being confirmed; otherwise it only cancels
                // the question.
                if (confirmState == 0) { menuItems = null; exitScreen(areaTracks[world.mapIndex], true); }
                else { setLevel(0); screenId = 97; confirmState = 0; }
            } else if (confirmState == 0) {
                // Left/right flips between the two pages and rebuilds the rows.
                if (isLeftRightKey(key)) { cursorCol ^= 1; rowCursor = 0; setupMenu(cursorCol); }
                else if (isUpDownKey(key)) { rowCursor = wrapIndex(rowCursor, 0, menuItems.length - 1, key); }
            }
            break;

        default:
            break;
        }

        // ---------- 常见重置 ----------
        if (key == -6 || key == Canvas.KEY_NUM5 || key == -5 || key == -7) GameCanvas.keyPending = false;
    }

/**
 * Restarts play from the saved progress: the canvas goes to screen state 20, the map block is
 * dropped, and a new BattleMenu with mode 0 takes over.
 */
private void resetGame() {
        owner.screenState = 20;
        world.mode = 0;
        loadProgress = 0;
        confirmState = 0;
        owner.refresh();

        world.mapBlock = null;
        new BattleMenu(this, 0);
    }
/**
 * A reset gives 3 carried and 10 boxed. Tiers 2, 3 and 4 give 4/20, 5/40 and 5/80, and any other
 * tier leaves the limits as they are.
 */
public final void updateCapacity(boolean reset) {
        if (reset) {
            teamLimit = 3;
            storageLimit = 10;
            return;
        }
        if (owner.progressData[3] == 2) {
            teamLimit = 4;
            storageLimit = 20;
            return;
        }
        if (owner.progressData[3] == 3) {
            teamLimit = 5;
            storageLimit = 40;
            return;
        }
        if (owner.progressData[3] == 4) {
            teamLimit = 5;
            storageLimit = 80;
        }
    }
/**
 * Returns the catch count needed for the next storage tier, or -1 once no further tier exists.
 * With upgrade set and enough species caught, the tier is raised instead and -1 is returned, so
 * updateCapacity must be called afterwards.
 */
public final byte tryUpgradeStorage(boolean upgrade) {

        switch (owner.progressData[3]) {
            case 1:
                if (upgrade && catchRecords[85] > 4) {
                    owner.progressData[3] = 2;
                    break;
                }
                return 5;
            case 2:
                if (upgrade && catchRecords[85] > 9) {
                    owner.progressData[3] = 3;
                    break;
                }
                return 10;
            case 3:
                if (upgrade && catchRecords[85] > 14) {
                    owner.progressData[3] = 4;
                    break;
                }
                return 15;
            default:
                break;
        }
        return -1;
    }
/**
 * Writes the stats bytes followed by each vitals entry as two bytes, low byte first, so the record layout
 * must match readPet: 20 stats bytes, then 5 vitals in 10 bytes.
 */
private static void writePet(ByteArrayOutputStream out, Pet pet) throws IOException {
        out.write(pet.stats);
        int i = 0;
        while (i < pet.vitals.length) {
            short value = pet.vitals[i];
            out.write((byte) value);
            out.write((byte) (value >> 8));
            i++;
        }
    }
/**
 * Reads one pet written by writePet; the stats length (20) and vitals count (5) are fixed here, so a
 * pet with a different stats or vitals length would shift every later pet in the record.
 */
private void readPet(ByteArrayInputStream in, Pet pet) throws IOException {
        pet.stats = new byte[20];
        pet.vitals = new short[5];
        in.read(pet.stats);
        spareBuffer = new byte[10];
        in.read(spareBuffer);
        for (int i = 0; i < 5; i++) {
            pet.vitals[i] = (short) ((spareBuffer[(i << 1) + 1] & 255) << 8 | spareBuffer[(i << 1) + 0] & 255);
        }
        spareBuffer = null;
    }
/**
 * Record 8 holds the box and record 9 the party: a count byte, then 30 bytes per pet from
 * writePet, so three pets take 91 bytes.
 */
private void savePets(int type) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (type == 0) {
                out.write(storedCount);
                int i = 0;
                while (i < storedCount) {
                    writePet(out, storedPets[i]);
                    i++;
                }
                accessRecord(8, out.toByteArray(), 2);
            } else {
                out.write(partyCount);
                int i = 0;
                while (i < partyCount) {
                    writePet(out, party[i]);
                    i++;
                }
                accessRecord(9, out.toByteArray(), 2);
            }
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
/**
 * A first byte of -1 means the record has no data, and the list starts empty. The arrays are
 * allocated before that check, so both lists exist even for a new game.
 */
public final void loadPets(int type) {
        recordBuffer = accessRecord(8 + type, null, 1);
        try {
            if (type == 0) {
                storedPets = new Pet[80];
                if (recordBuffer[0] == -1) {
                    storedCount = 0;
                    return;
                }
                ByteArrayInputStream in = new ByteArrayInputStream(recordBuffer);
                storedCount = (byte) in.read();
                int i = 0;
                while (i < storedCount) {
                    storedPets[i] = new Pet();
                    readPet(in, storedPets[i]);
                    i++;
                }
                in.close();
            } else {
                party = new Pet[5];
                if (recordBuffer[0] == -1) {
                    partyCount = 0;
                    return;
                }
                ByteArrayInputStream in = new ByteArrayInputStream(recordBuffer);
                partyCount = (byte) in.read();
                int i = 0;
                while (i < partyCount) {
                    party[i] = new Pet();
                    readPet(in, party[i]);
                    i++;
                }
                in.close();
            }
            recordBuffer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
/**
 * With no saved data all 87 counters start at 0; otherwise the record bytes are used as the
 * counters directly.
 */
public final void loadCounters() {
        recordBuffer = accessRecord(6, null, 1);
        if (recordBuffer[0] == -1) {
            catchRecords = new byte[87];int i=0;
            while (i<catchRecords.length) {           
                catchRecords[i] = 0;i++;
                
            }
        } else {
            catchRecords = recordBuffer;
        }
        recordBuffer = null;
    }
/**
 * With no saved progress the limits are reset and the owner starts fresh progress data; otherwise
 * the saved bytes become progressData and set the limits.
 */
public final void loadLevels() {
        recordBuffer = accessRecord(10, null, 1);
        if (recordBuffer[0] == -1) {
            updateCapacity(true);
            owner.initProgressData();
            
        } else {
            owner.progressData = recordBuffer;
            updateCapacity(false);
        }
        recordBuffer = null;
    }
public final void loadItemTable() {
        recordBuffer = accessRecord(4, null, 1);
        // The category capacities are 16, 19 and 21. The record holds three category counts, then
        // id and count byte pairs for all categories in order, which is why the index is (pair <<
        // 1) + 3.
        spareBuffer=new byte[]{16,19,21};
        itemCounts = new byte[3];
        if (recordBuffer[0] != -1) {
            itemCounts[0]=recordBuffer[0];
            itemCounts[1]=recordBuffer[1];
            itemCounts[2]=recordBuffer[2];
        }
        itemTable = new byte[itemCounts.length][][];
        int i=0;
        int pair=0;
   
        while (i<itemTable.length) {
            itemTable[i]=new byte[spareBuffer[i]][2];
            
            int j=0;
            while (j<itemCounts[i]) {
                itemTable[i][j][0]=recordBuffer[(pair<<1) + 3];

                itemTable[i][j][1]=recordBuffer[(pair<<1) + 4];
                pair++;j++;
                
            }
          i++;   
        }
        recordBuffer = null;
        spareBuffer = null;
    }
/**
 * type 0 shows HP, 1 MP and 2 experience against expForNextLevel. textMode 2 shows no text and 1
 * moves it down 5 pixels.
 */
private void drawStatBar(Pet pet, int x, int y, int width, int type, int textMode, int marker) {
        short value;
        short max;
        if (type < 2) {
            value = pet.vitals[type + 0];
            max = pet.vitals[type + 2];
        } else {
            value = pet.vitals[4];
            max = expForNextLevel(pet);
        }
        // Both the bar fill and the marker are scaled to the inner width, which is width - 2.
        drawProgressBar(x, y, width, scaleValue(marker, width - 2, max), scaleValue(value, width - 2, max), type);
        if (textMode != 2) {
            String text = new StringBuffer().append(value).append("/").append(max).toString();
            // Text is centred assuming 7 pixels per character: "120/300" is 49 wide, so in a width
            // of 92 it starts 21 pixels in.
            int left = x + ((width - 7 * text.length()) >> 1);
            int top = y + (textMode == 1 ? 5 : 0);
            drawDigits(text, left, top, 0, 0);
        }
    }
/**
 * Experience for the next level is 21 per level minus 2: level 10 needs 208 and level 1 needs 19.
 */
private static short expForNextLevel(Pet pet) {
        return (short) (210 * pet.stats[2] / 10 - 2);
    }
// Step 0 works out the experience a party pet gains, step 1 adds it, step 2 levels the pet up.
private boolean distributeExp(int slot, int step) {
        if (step == 0) {
            // gap is how far the pet's level is above the strongest foe, clamped to 0..5.
            byte gap = (byte) (party[slot].stats[2] - maxFoeLevel);
            short extra = 0;
            pendingExp = shakeOffset;
            if (hasSpecialSkill(party[slot], 40)) {
                extra = 200;
            }
            if (hasSpecialSkill(party[slot], 39)) {
                extra += 100;
            }
            if (gap < 0) {
                gap = 0;
            } else if (gap > 4) {
                gap = 5;
            }
            // Example: total 250 with gap 2 and no skills gives 250*5*100/1000 = 125; gap 0 gives
            // 225. Skills 40 and 39 add 200 and 100 to the 100 factor, and a gap of 5 makes the
            // factor negative, so the random 5..10 fallback applies.
            pendingExp = (short) (pendingExp * (9 - gap * 2) * (extra + 100) / 1000);
            if (pendingExp < 1) {
                pendingExp = randomInt(6) + 5;
            }
            if (battleKind == 3 || battleKind == 0) {
                pendingExp = (short) (pendingExp * 3 / 2);
            }
            // Stored so the level-up panel can show the experience gained.
            hpTable[slot][2] = (short) pendingExp;
        } else if (step == 1) {
            if (party[slot].stats[2] < 60 && pendingExp > 0) {
                short maxExp = expForNextLevel(party[slot]);
                short total;
                // Experience fills up to the level cap given by expForNextLevel; the overflow stays in
                // pendingExp so step 2 can level up and step 1 can be run again with the rest.
                // When nothing overflows pendingExp becomes -1, which makes step 2 return false.
                if ((total = (short) (party[slot].vitals[4] + pendingExp)) >= maxExp) {
                    hpValues[2] = party[slot].vitals[4];
                    party[slot].vitals[4] = maxExp;
                    pendingExp = (short) (total - maxExp);
                } else {
                    hpValues[2] = party[slot].vitals[4];
                    party[slot].vitals[4] += pendingExp;
                    pendingExp = -1;
                }
            } else {
                pendingExp = -1;
                hpTable[slot][2] = 0;
            }
        } else if (step == 2) {
            if (pendingExp <= -1) {
                return false;
            }
            // Level up, learn any skill now unlocked, mark the panel as due with that skill, and
            // start the bar from 0 for the leftover.
            applyLevelUp(slot, false);
            assignSkill(party[slot]);
            skillTable[party[slot].stats[1]][0] = 1;
            skillTable[party[slot].stats[1]][1] = skillToLearn;
            party[slot].vitals[4] = 0;
        }
        return true;
    }
// With preview set only the stat differences for the stored level are computed.
private void applyLevelUp(int slot, boolean preview) {
        if (preview) {
            byte level = (byte) hpTable[slot][6];
            byte[] base = speciesStats[party[slot].stats[0]];
            short hp = (short) (base[0] + base[7] * level / 10);
            short boosted = boostedValue(party[slot], hp);
            hpTable[slot][0] = (short) (party[slot].vitals[2] - boosted);
            short energy = (short) (base[1] + base[8] * level / 10);
            hpTable[slot][1] = (short) (party[slot].vitals[3] - energy);
            short attack = (short) (base[3] + base[10] * level / 10);
            hpTable[slot][3] = (short) (party[slot].stats[4] - attack);
            short defense = (short) (base[4] + base[11] * level / 10);
            hpTable[slot][4] = (short) (party[slot].stats[5] - defense);
            short agility = (short) (base[2] + base[9] * level / 10);
            hpTable[slot][5] = (short) (party[slot].stats[3] - agility);
            return;
        }
        // Real level up: the level goes up by one, then maximum HP, MP and the three stats are
        // rebuilt as base plus growth times level / 10. Base 30 and growth 15 at level 11 give 30
        // + 16 = 46.
        byte level = ++party[slot].stats[2];
        byte[] base = speciesStats[party[slot].stats[0]];
        party[slot].vitals[2] = (short) (base[0] + base[7] * level / 10);
        party[slot].vitals[3] = (short) (base[1] + base[8] * level / 10);
        party[slot].stats[4] = (byte) (base[3] + base[10] * level / 10);
        party[slot].stats[5] = (byte) (base[4] + base[11] * level / 10);
        party[slot].stats[3] = (byte) (base[2] + base[9] * level / 10);
        // Stats are refreshed, then the pet is fully healed and its status cleared.
        party[slot].refreshStats(this);
        resetPetStats(party[slot]);
    }
/**
 * Talent 2 is checked before talent 1, so a pet with both gets only talent 2's bonus: 200 with a
 * bonus of 10 becomes 220.
 */
final short boostedValue(Pet pet, int value) {
        if (hasTalent(pet, 2)) {
            value += value * petFlags[2] / 100;
        } else if (hasTalent(pet, 1)) {
            value += value * petFlags[1] / 100;
        }
        return (short) value;
    }
/**
 * The last carried pet can't be removed. Otherwise the later pets and their flags shift down, the
 * freed slots are re-enabled, and a message names the pet lost.
 */
public final byte removePartyPet(int slot) {
        byte species = party[slot].stats[0];
        int removed;
        if (partyCount > 1) {
            party[slot] = null;
            for (byte i = (byte) slot; i < partyCount - 1; i++) {
                party[i] = party[i + 1];
                slotEnabled[i] = slotEnabled[i + 1];
            }
            for (byte i = (byte) (partyCount - 1); i < party.length; i++) {
                slotEnabled[i] = true;
            }
            partyCount--;
            removed = 1;
        } else {
            removed = -1;
        }
        if (removed != -1) {
            showMessage(new StringBuffer().append("失去宠物：").append(getSpeciesName(species)).toString(), 0);
            return (byte) 1;
        }
        showMessage("身上必须携带一只能参战的宠物！", 0);
        return (byte) -1;
    }
/**
 * Clears the status and fills HP and MP to their maximums.
 */
private static void resetPetStats(Pet pet) {
        pet.status = 7;
        pet.vitals[1] = pet.vitals[3];
        pet.vitals[0] = pet.vitals[2];
    }
/**
 * Heals every carried pet, with an optional message.
 */
public final void restoreParty(boolean announce) {
        byte i = 0;
        while (i < partyCount) {
            resetPetStats(party[i]);
            i++;
        }
        if (announce) {
            showMessage("您携带的宠物已恢复。", 0);
        }
    }
/**
 * First carried pet of that species at or above level, or -1.
 */
public final byte findPetIndex(int species, int level) {
        for (byte i = 0; i < partyCount; i++) {
            if (party[i].stats[0] == species && party[i].stats[2] >= level) {
                return i;
            }
        }
        return (byte) -1;
    }
/**
 * The new pet is built first, then refused when both party and box are full. Otherwise a message
 * says whether it was carried or boxed.
 */
public final byte addPet(int species, int level, int talent, int slot) {
        Pet pet = new Pet(this, species, level, -1);
        if (storedCount == storageLimit && partyCount == teamLimit) {
            showMessage("宠物空间已满", 0);
            return (byte) -1;
        }
        if (insertPet(pet, talent, true) == 1) {
            showMessage(new StringBuffer().append("携带已满，").append(getSpeciesName(pet.stats[0])).append("已转入寄放处").toString(), 0);
        } else {
            showMessage(new StringBuffer().append("获得宠物：").append(getSpeciesName((byte) species)).toString(), 0);
        }
        return (byte) 1;
    }
/**
 * Marks the species caught (counting it once), then fills the party, then the box. It returns 0
 * when the pet is carried, 1 when it is boxed and -1 when there is no room. Talents are rolled
 * only when asked.
 */
private byte insertPet(Pet pet, int talent, boolean rollTalents) {
        if (catchRecords[pet.stats[0]] != 2) {
            catchRecords[pet.stats[0]] = 2;
            recordCollection();
        }
        if (partyCount < teamLimit) {
            party[partyCount] = pet;
            if (rollTalents) {
                party[partyCount].applyBonus(this, talent);
            }
            partyCount++;
            return (byte) 0;
        }
        if (storedCount < storageLimit) {
            showMessage(new StringBuffer().append("携带已满，").append(getSpeciesName(pet.stats[0])).append("已转入寄放处").toString(), 0);
            storedPets[storedCount] = pet;
            if (rollTalents) {
                storedPets[storedCount].applyBonus(this, talent);
            }
            storedCount++;
            return (byte) 1;
        }
        return (byte) -1;
    }
/**
 * Both the caught and the discovery counters go up; reaching all 84 species shows a message.
 */
public final void recordCollection() {
        catchRecords[86]++;
        catchRecords[85]++;
        if (catchRecords[85] == 84) {
            showMessage("恭喜您把所有的宠物都收集齐了", 0);
            owner.refresh();
            setFrameDelay(600);
        }
    }
/**
 * Ids below 16 are battle items, 16..34 support items and 35 up scrolls, matching the bag tabs.
 */
private static byte itemCategory(int id) {
        if (id < 16) {
            return (byte) 0;
        }
        if (id < 35) {
            return (byte) 1;
        }
        return (byte) 2;
    }
/**
 * With category -2 the category is derived from the id. With wantCount set it returns the held
 * quantity (0 if absent); otherwise it returns the slot index, or -1 if absent.
 */
public final byte findItemIndex(int category, int id, boolean wantCount) {
        if (category == -2) {
            category = itemCategory(id);
        }
        byte i = 0;
        while (i < itemCounts[category]) {
            if (itemTable[category][i][0] == id) {
                return wantCount ? itemTable[category][i][1] : i;
            }
            i++;
        }
        return (byte) (wantCount ? 0 : -1);
    }
/**
 * Adds and announces the gain only when the stack took it.
 */
public final byte addItem(int id, int count) {
        if (addItemCount(id, count) == 1) {
            showMessage(new StringBuffer().append("获得：“").append(getItemName((byte) id)).append("”x").append(count).toString(), 0);
            return (byte) 1;
        }
        return (byte) -1;
    }
public final byte addItemCount(int id, int count) {
        byte category = itemCategory(id);
        byte index;
        if ((index = findItemIndex(category, id, false)) != -1) {
            // The sum, held within a byte, is then capped at 99; a stack at the cap still reports
            // failure so the caller shows no gain message.
            itemTable[category][index][1] = (byte) Math.min(itemTable[category][index][1] + count, 127);
            if (itemTable[category][index][1] > 99) {
                itemTable[category][index][1] = (byte) 99;
                showMessage(new StringBuffer().append(getItemName(itemTable[category][index][0])).append("数量已到上限").toString(), 0);
                return (byte) -1;
            }
        } else {
            itemTable[category][itemCounts[category]][0] = (byte) id;
            itemTable[category][itemCounts[category]][1] = (byte) count;
            itemCounts[category]++;
        }
        return (byte) 1;
    }
/**
 * Takes count away only when that many are held. An emptied slot is closed by shifting rows, and
 * the last row gets a new array, because the shift leaves it sharing its array with the row
 * before.
 */
public final void removeItem(int id, int count) {
        byte category = itemCategory(id);
        byte index;
        if ((index = findItemIndex(category, id, false)) != -1) {
            if (itemTable[category][index][1] >= count) {
                itemTable[category][index][1] -= count;
            }
            if (itemTable[category][index][1] == 0) {
                for (byte i = index; i < itemCounts[category] - 1; i++) {
                    itemTable[category][i] = itemTable[category][i + 1];
                }
                itemCounts[category]--;
                itemTable[category][itemCounts[category]] = null;
                itemTable[category][itemCounts[category]] = new byte[2];
            }
        }
    }
/**
 * Uses up one item from the battle tab. Outside battle the bag reopens; in battle the item costs
 * the party's action, and the round goes to turn order.
 */
private void useItem(int category, int index) {
        owner.refresh();
        setFrameDelay(200);
        byte id = itemTable[0][index][0];
        removeItem(id, 1);
        if (menuContext != -1) {
            openBag(0);
            return;
        }
        sideState[1][4] = 0;
        initMenus();
        subState = (byte) 9;
        loadPetSprite(new StringBuffer().append("").append(petAttributes[party[0].stats[0]][0]).toString(), 1);
    }
/**
 * MP restore is a percentage of maximum MP: 50 percent of 120 gives 60, capped by healMp.
 */
private void useMpItem(int percent) {
        // Energy is restored as a percentage of maximum energy.
        if (party[selectedIndex].vitals[1] < party[selectedIndex].vitals[3] && party[selectedIndex].vitals[0] > 0) {
            healMp((percent * party[selectedIndex].vitals[3]) / 100, party[selectedIndex]);
            useItem(0, tabSelection[0]);
            return;
        }
        if (party[selectedIndex].vitals[1] < 1) {
            showMessage(new StringBuffer().append(getSpeciesName(party[selectedIndex].stats[0])).append("已经死亡，无法使用！").toString(), 0);
        } else {
            showMessage(new StringBuffer().append(getSpeciesName(party[selectedIndex].stats[0])).append("不需要使用这个道具").toString(), 0);
        }
    }
/**
 * HP restore is flat plus a percentage of maximum HP: 30 + 35 percent of 200 gives 100. Only a
 * living, injured pet can use it.
 */
private void useHpItem(int percent, int flat) {
        if (party[selectedIndex].vitals[0] < party[selectedIndex].vitals[2] && party[selectedIndex].vitals[0] > 0) {
            healHp(flat + (percent * party[selectedIndex].vitals[2]) / 100, party[selectedIndex]);
            useItem(0, tabSelection[0]);
            return;
        }
        if (party[selectedIndex].vitals[0] < 1) {
            showMessage(new StringBuffer().append(getSpeciesName(party[selectedIndex].stats[0])).append("已经死亡，无法使用！").toString(), 0);
        } else {
            showMessage(new StringBuffer().append(getSpeciesName(party[selectedIndex].stats[0])).append("不需要使用这个道具").toString(), 0);
        }
    }
/**
 * Restores percent of both HP and MP; the item is used up when either one was restored.
 */
private void useCombinedItem(int percent) {
        boolean healedHp = false;
        boolean healedMp = false;
        if (party[selectedIndex].vitals[0] < 1) {
            showMessage(new StringBuffer().append(getSpeciesName(party[selectedIndex].stats[0])).append("已经死亡，无法使用！").toString(), 0);
            return;
        }
        if (party[selectedIndex].vitals[1] < party[selectedIndex].vitals[3] && party[0].vitals[0] > 0) {
            healMp((percent * party[selectedIndex].vitals[3]) / 100, party[selectedIndex]);
            healedMp = true;
        }
        if (party[selectedIndex].vitals[0] < party[selectedIndex].vitals[2] && party[selectedIndex].vitals[0] > 0) {
            healHp((percent * party[selectedIndex].vitals[2]) / 100, party[selectedIndex]);
            healedHp = true;
        }
        if (!healedHp && !healedMp) {
            showMessage(new StringBuffer().append(getSpeciesName(party[selectedIndex].stats[0])).append("不需要使用这个道具").toString(), 0);
        } else {
            useItem(0, tabSelection[0]);
        }
    }
private void useExcitementItem(int amount) {
        // The excitement cap is 100 or 120, depending on stats[7] / 4, which must be 0 or 1. An
        // amount of -1 fills to the cap.
        byte max = barWidths[party[selectedIndex].stats[7] / 4];
        if (party[selectedIndex].stats[9] < max && party[selectedIndex].vitals[0] > 0) {
            if (amount == -1) {
                party[selectedIndex].stats[9] = max;
            } else if (party[selectedIndex].stats[9] + amount > max) {
                party[selectedIndex].stats[9] = max;
            } else {
                party[selectedIndex].stats[9] = (byte) (party[selectedIndex].stats[9] + amount);
            }
            useItem(0, tabSelection[0]);
            // In battle the attack modifier is recomputed, since excitement changes it.
            if (menuContext == -1) {
                computeAttackScore(party[sideState[1][0]], foes[sideState[0][0]], 1);
                return;
            }
            return;
        }
        if (party[selectedIndex].vitals[0] > 0) {
            showMessage(new StringBuffer().append(getSpeciesName(party[selectedIndex].stats[0])).append("兴奋度已满").toString(), 0);
        }
    }


    // Resource file paths (reused in battle loading)
    private static final String RES_NOTES = "4";
    private static final String RES_IMG_PREFIX = "s";

    // Applies the effect of the item selected in the first list
    private void useItemEffect()
    {
        // The item in the selected battle-tab row picks the effect: ids 0..2 heal HP, 3 and 4
        // both, 5 and 6 MP, 7 revives at 30 percent, 8 clears status, 12 adds 30 excitement and 13
        // fills it.
        switch(itemTable[0][tabSelection[0]][0])
        {
        case 0:
            useHpItem(35, 30);
            return;
        case 1:
            useHpItem(65, 30);
            return;
        case 2:
            useHpItem(100, 0);
            return;
        case 3:
            useCombinedItem(50);
            return;
        case 4:
            useCombinedItem(100);
            return;
        case 5:
            useMpItem(50);
            return;
        case 6:
            useMpItem(100);
            return;
        case 7:
            // Revival only works on a pet with no HP; it comes back with 30 percent of HP and MP
            // and no status.
            if(party[selectedIndex].vitals[0] < 1)
            {
                healMp(30 * party[selectedIndex].vitals[3] / 100, party[selectedIndex]);
                healHp(30 * party[selectedIndex].vitals[2] / 100, party[selectedIndex]);
                party[selectedIndex].status = 7;
                useItem(0, tabSelection[0]);
                break;
            }
            showMessage(getSpeciesName(party[selectedIndex].stats[0]) + "\u6ca1\u6709\u6b7b\u4ea1\uff01", 0);
            return;
        case 8:
            if(party[selectedIndex].status != 7)
            {
                party[selectedIndex].status = 7;
                useItem(0, tabSelection[0]);
                return;
            }
            showMessage(getSpeciesName(party[selectedIndex].stats[0]) + "\u6ca1\u6709\u5f02\u5e38\uff01", 0);
            break;
        case 12:
            useExcitementItem(30);
            return;
        case 13:
            useExcitementItem(-1);
            return;
        default:
            break;
        }
    }

    /**
     * Opens the system menu on its first page at row, stops the music, clears any message and puts
     * the hint text in message.
     */
    public final void openMenu(final int row) {
        screenId = 97;
        cursorCol = 0;
        rowCursor = (byte)row;
        setupMenu(0);
        owner.stopMusic();
        messageState = 0;
        menuContext = 1;
        cursorColumn = 3;
        graphics = owner.graphics;
        confirmState = 0;
        message = "金属克野兽，野兽克植物，植物克飞行，飞行克幽灵，幽灵克金属";
    }
    public final void setupMenu(int page)
    {

        // Page 0 holds the play commands and page 1 the system commands; onKey tells them apart by
        // cursorCol and row.
        if(page == 0)
        {
            setMenuItems(new String[]{"QQ游戏积分查询", "保存游戏", "查看宠物", "人物背包", "宠物图鉴", "返回游戏"});
        } else
        {
            setMenuItems(new String[]{"读取进度", "音量      ", "游戏帮助", "回主菜单"});
        }
    }

    private void exitScreen(int track, boolean loop)
    {
        // Leaves any menu or battle for the map: cursors and context are reset, the track starts,
        // and phase returns to 0.
        rowCursor = 0;
        cursorCol = 0;
        cursorColumn = 0;
        menuContext = 0;

        owner.screenState = 30;
        world.moveState = 0;
        owner.playTrack(track, loop);
        screenId = -10;
        phase = 0;
    }

    public final String getItemName(int id)
    {
        return itemNames[id].toString();
    }

    public final String getAreaName(int area)
    {
        return areaNames[area].toString();
    }

    public final String getSpeciesName(int species)
    {
        return speciesNames[species].toString();
    }

    private String getSkillName(byte skill)
    {
        return skillNames[skill].toString();
    }

    public final void showMessage(String text, int mode)
    {
        // Mode 0 shows a centred message for 15 frames after it slides in, mode 1 the same near
        // the bottom, and mode -1 waits for a select key. The box always starts 176 pixels off.
        lines = wrapText(text, 148);

        posY = 176;

        stepCount = 0;

        if(mode == 0)
        {
            messageState = 15;
            return;
        }
        if(mode == -1)
        {
            messageState = -1;
            return;
        }
        if(mode == 1)
        {
            messageState = 15;
            stepCount = 1;
        }
    }

    public final void drawMessage()
    {
        // Height centres the box on the screen: three lines give y 104 - 14 - 12 = 78.
        if(messageState > 0)
        {
            drawTextBox(lines, stepCount == 0 ? 104 - (lines.length >> 1) * 14 - 12 : 162, posY, true);
            if(posY == 0)
                messageState--;
            else
                posY = approachZero(posY, 3, true);
        } else if(messageState < 0)
        {
            drawTextBox(lines, 104 - (lines.length >> 1) * 14 - 12, posY, true);
            if(posY != 0)
                posY = approachZero(posY, 3, true);
        }
    }

    public final String loadFirstString(String path)
    {
        // Reads the string table from the start of the file and returns its first entry.
        cursor = 0;
        StringBuffer strings[];
        return (strings = readStrings(loadResource(path, -1)))[0].toString();
    }

    public final byte[] loadRecord(int index)
    {
        // Reads one numbered entry from resource pack 4.
        return loadResource(RES_NOTES, index);
    }

    public final void drawAreaBanner()
    {
        // The banner sits at the top while bannerTimer is positive, then rises one pixel per frame
        // as the timer goes negative, and stops at -20 where it is hidden.
        if(bannerTimer == -20)
        {
            return;
        }
        byte width;
        drawFrame(88 - ((width = (byte)(textWidth(areaNames[world.mapIndex].toString()) + 8)) >> 1), bannerTimer > 0 ? 0 : (int)bannerTimer, width, 20, 0);
        drawStyledText(areaNames[world.mapIndex].toString(), 88, 1 + (bannerTimer > 0 ? (byte)0 : bannerTimer), 17, 5, 0);
        bannerTimer--;
    }

    public final void loadData()
    {
        // Tables are read in sequence from one pack, so this order must match the file; the fourth
        // string table is read and skipped.
        byte data[] = loadResource("data/data.d", -1);
        cursor = 0;
        learnTable = readByteRows(data);
        speciesStats = readByteRows(data);
        skillData = readByteRows(data);
        talentNames = readStrings(data);
        skillNames = readStrings(data);
        bookCategoryNames = readStrings(data);
        readStrings(data);            // skipped table
        speciesNames = readStrings(data);
        itemDescriptions = readStrings(data);
        itemNames = readStrings(data);
        areaNames = readStrings(data);
        mapNames = readStrings(data);
        npcNames = readStrings(data);
        speciesLocations = readByteRows(data);
        petAttributes = readByteRows(data);
        evolveTable = readByteRows(data);
        speciesDescriptions = readStrings(data);
        petFlags = readBytes(data);
        scrollTrainerLevels = readBytes(data);
        areaTracks = readBytes(data);
    }

    public final String getSpeciesDescription(int species)
    {
        return speciesDescriptions[species].toString();
    }

    private void drawSwipe(int row, int slot, int x, int y, int width, int height, int strips, int step, int flags)
    {
        // Draws the sprite through 14 strip pairs, each pair 5 pixels apart and mirrored around x.
        // Larger steps start from a wider strip and so reveal more strips at full width: at step
        // 3, widths 16 and 8 give two full strips, then 4 and 2 pixels.
        byte strip = 1;
        // The strip width starts at 2 << step and halves on each step; once 5 - stripWidth is 0 or
        // less, the width falls back to 5.
        short stripWidth = (short)(2 << step);
        while(strip < 15) 
        {
            graphics.clipRect(x - strip * 5, y - 77, 5 - stripWidth <= 0 ? 5 : (int)stripWidth, 97);
            advanceAnim(slot, slot, row * 3, x, y, true, flags);
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(x + (strip - 1) * 5, y - 77, 5 - stripWidth <= 0 ? 5 : (int)stripWidth, 97);
            advanceAnim(slot, slot, row * 3, x, y, true, flags);
            graphics.setClip(0, 0, 176, 208);
            strip++;
            stripWidth /= 2;
        }
    }

    private void initFoeSide()
    {
        // Puts the foe's entry ball 56 right and 60 up from its spot, and lets its skill 34
        // recovery be used again.
        posX = 36;
        animOffsets[0][0] = 56;
        animOffsets[0][1] = 60;
        animOffsets[0][2] = 0;
        skillData[34][3] = 0;
        initSide(foes, 0);
    }

    private void initPartySide()
    {
        // Same for the party side, whose ball starts 66 pixels to the left.
        animOffsets[1][0] = -66;
        animOffsets[1][1] = 60;
        animOffsets[1][2] = 0;
        skillData[34][4] = 0;
        initSide(party, 1);
    }

    private void initSide(Pet pets[], int side)
    {
        entryState[side] = -1;
        loadPetSprite("" + petAttributes[pets[sideState[side][0]].stats[0]][0], side);
        // A reload is flagged when the pet's stats[6], or otherwise mapEncounters[0] if it exists,
        // differs from the last value stored in backgroundIds.
        if(hasTrait(pets[sideState[side][0]], pets[sideState[side][0]].stats[6] + 42))
        {
            if(backgroundIds[side] != pets[sideState[side][0]].stats[6])
                animSteps[side + 2] = 1;
        } else
        if(mapEncounters.length != 0 && backgroundIds[side] != mapEncounters[0])
            animSteps[side + 2] = 1;
        // A new pet starts idle and not fainted, with its displayed HP set straight to the real
        // value.
        sideState[side][1] = 0;
        sideState[side][3] = 0;
        hpValues[side] = pets[sideState[side][0]].vitals[0];
    }

    private void updateSideAction(Pet pets[], int side, int x, int y)
    {
        // Plays a side's entry over several frames: the ball drops toward the spot, the sprite
        // swipes in, then it idles.
        if(entryState[side] == 0)
        {
            drawImageAt(ballImages[0], x + animOffsets[side][0], y - animOffsets[side][1], 33);
        } else
        if(entryState[side] == 1)
        {
            drawSwipe(petAttributes[pets[sideState[side][0]].stats[0]][1], side, x, y, 80, 77, 15, animOffsets[side][2], side);
        } else
        if(entryState[side] == 2)
        {
            advanceAnim(side, side, petAttributes[pets[sideState[side][0]].stats[0]][1] * 3, x, y, true, side);
        }
        Pet pet = pets[sideState[side][0]];
        // Per-side state runs 0 → 1 → 2. In state 0 both offsets are pulled toward 0; state 1
        // ramps animOffsets[][2] up to 12, then state 2 keeps advancing the animation.
        if(animSteps[side + 2] == 0 && entryState[side] == -1 && animSteps[side] == 12)
            entryState[side] = 0;
        else
        if(animSteps[side + 2] == 1 && animSteps[side] == 0)
        {
            animSteps[side + 2] = 0;
            loadBattleImage(pet, side);
        }
        if(entryState[side] == 0)
        {
        animOffsets[side][0] = (byte)approachTarget(animOffsets[side][0], 0, 6, false);
        animOffsets[side][1] = (byte)shrinkOffset(animOffsets[side][1], 62, 2);
        if(animOffsets[side][0] == 0 && animOffsets[side][1] == 0)
            entryState[side] = 1;
        } else
        if(entryState[side] == 1)
        {
        if(animOffsets[side][2] < 12)
            animOffsets[side][2]++;
        else
            entryState[side] = 2;
        }
    }

    private void computeAttackScore(Pet attacker, Pet target, int actor)
    {
        // Attack modifier of one side, e.g. excitement 80 gives excess -19 and so 0, a matching
        // background gives 0, and the first relation gives 30, for 30 in total; damage then
        // becomes 130 percent.
        byte excess;
        colorTable[actor][1] = 0;
        // Clamps the speed-derived term to at most 20: stats[9] of 101 gives excess = 2, which is
        // above 1, so 20 is added; values of 1 or less go through excess / 20 * 20, which rounds
        // toward zero in steps of 20.
        colorTable[actor][1] += (excess = (byte)(attacker.stats[9] - 99)) <= 1 ? excess / 20 * 20 : 20;
        // Fighting on a background that doesn't match the pet's stats[6] costs 20.
        colorTable[actor][1] += backgroundIds[actor] == attacker.stats[6] ? 0 : -20;
        colorTable[actor][1] += getRelationBonus(attacker, target);
    }

    private void applyHpChange(Pet pet, int side, boolean isPlayer)
    {
        // Applies the change, clamps HP, and starts the popup: 20 pixels to one side for a foe and
        // the other side for the party, and 30 frames of bounce.
        pet.vitals[0] -= hpChange[side];
        clampStats(pet);
        colorTable[side][2] = (byte)(isPlayer ? -20 : 20);
        colorTable[side][3] = 30;
    }

    private void drawHpChange(int x, int y, int side, int colorCode)
    {
        // The popup first rises while colorTable[][3] counts down by 3, then bounces back down by
        // 1 per frame toward -6.
        colorTable[side][3] = (byte)approachTarget(colorTable[side][3], -6, colorTable[side][3] > 0 ? 3 : 1, false);
        colorTable[side][2] = (byte)approachTarget(colorTable[side][2], 0, colorTable[side][3] > 0 ? 1 : 2, false);
        if(hpChange[side] != 0)
            drawDigits((hpChange[side] > -1 ? "-" : "+") + abs(hpChange[side]), x + (side != 0 ? 1 : -1) * colorTable[side][2], y + abs(colorTable[side][3]), 0, colorCode);
        else
            drawStyledText("\u672A\u547D\u4e2d", x + (side != 0 ? 1 : -1) * colorTable[side][2], y + abs(colorTable[side][3]), 0, 0, 0);
    }

    private static void clampStats(Pet pet)
    {
        // Keeps HP within 0..maximum HP and MP within 0..maximum MP.
        if(pet.vitals[0] < 0)
            pet.vitals[0] = 0;
        else
        if(pet.vitals[0] > pet.vitals[2])
            pet.vitals[0] = pet.vitals[2];
        if(pet.vitals[1] < 0)
            pet.vitals[1] = 0;
        else
        if(pet.vitals[1] > pet.vitals[3])
            pet.vitals[1] = pet.vitals[3];
    }

    private byte getRelationBonus(Pet attacker, Pet target)
    {
        // neighborPairs maps each of the five values of stats[6] to two partners; a target matching
        // the first partner earns +30. stats[6] has to be in 0..4 or the lookup throws.
        if(neighborPairs[attacker.stats[6]][0] == target.stats[6])
            return 30;
        // Both branches yield 0, so only the first relation in neighborPairs ever adds a bonus.
        return (byte)(neighborPairs[attacker.stats[6]][1] != target.stats[6] ? 0 : 0);
    }

    private void restorePartyOrder()
    {
        if(partyCount > 1)
        {
            // This is a selection-style sort by ascending stats[1] that swaps contents in place
            // through swapPets.
            for(byte i = 0; i < partyCount - 1; i++)
            {
                for(byte j = (byte)(i + 1); j < partyCount; j++)
                    if(party[i].stats[1] > party[j].stats[1])
                        swapPets(party[i], party[j]);
            }
        }
    }

    private void dropReward()
    {
        // Reward step: a chest (item 16) with a 50 in 100 chance while fewer than 99 are held,
        // listed for -4 to show line by line.
        subState = -4;
        slotY = -1;
        StringBuffer text = new StringBuffer();
        int roll = randomInt(100);
        if(roll < 50)
        {
            int held = findItemIndex(-2, 16, true);
            if(held < 99)
            {
                addItemCount(16, 1);
                text.append("\u83b7\u5f97\uff1a").append(getItemName(16)).append("x1#n");
            }
        }
        setTextLines(text.toString(), 10000, 0);
    }

    private void computeTotalPower(boolean defeated)
    {
        // Starts the experience queue (-5) at its first entry.
        subState = -5;
        cursorRow = 0;
        actionState = 0;
        // Replaces the chosen slot index with that pet's stats[1], so from here on sideState[1][0]
        // indexes hpTable and no longer indexes party.
        sideState[1][0] = party[sideState[1][0]].stats[1];
        hpTable[sideState[1][0]][2] = -2;
        // The sort runs after stats[1] has been read, so reordering party here cannot change which
        // hpTable row was marked.
        restorePartyOrder();
        boolean fullExp = defeated;
        byte i = 0;
        shakeOffset = 0;
        maxFoeLevel = foes[0].stats[2];
        for(; i < foeCount; i++)
        {
            // Each foe adds 80 plus three times stats[2]; two foes with stats[2] of 10 and 20
            // give 110 + 140 = 250 before scaling.
            shakeOffset += 80 + foes[i].stats[2] * 3;
            if(foes[i].stats[2] > maxFoeLevel)
                maxFoeLevel = foes[i].stats[2];
        }

        // The multiplier falls as participants[0] rises: with 1 it is 56 + 0 + 44 = 100 (full
        // value), with 2 it is 28 - 2 + 44 = 70. participants[0] must not be 0, or the integer
        // division throws.
        shakeOffset = (short)((shakeOffset * (56 / participants[0] - 2 * (participants[0] - 1) + 44)) / 100);
        // When fullExp is false (the last foe was caught, not defeated) the total is halved after
        // scaling, so 200 becomes 100.
        if(!fullExp)
            shakeOffset /= 2;
    }

    private void releaseResources()
    {
        // Drops the battle-only tables and icons.
        hpTable = null;
        iconImages = null;
        skillTable = null;
        hitShake = null;
        sideState = null;
    }

    private int getSidePosition(int index, boolean wantX)
    {
        // The party's spot is 46,145 and the foe's 140,70. A side's effect normally lands on the
        // other side, but skills 26 to 28 swap that so it lands on the user.
        boolean swapped = sideState[index][2] == 26 || sideState[index][2] == 28 || sideState[index][2] == 27;
        int x = 46;
        int y = 145;
        if(index == 1 && !swapped || index == 0 && swapped)
        {
            x = 140;
            y = 70;
        }
        return wantX ? x : y;
    }

    private void drawGradientBar(int startX, int startY, int width, int height, int rows, int maxGap, int dx, int dy, int endColor, int color)
    {
        // Only color, rows and maxGap shape the bars. With rows 12 and maxGap 6, bars of 12, 11,
        // ... 1 pixels are drawn with 1-pixel gaps; after that the gap grows to 2 and then 3 and
        // stays there, because maxGap shrinks by one on each check.
        graphics.setColor(color);
        int byRow = 1;
        int y = 208;
        while(y > 0)
        {
            graphics.fillRect(0, y - rows, 176, rows);
            // Each band is drawn rows pixels high and then skips byRow pixels. As rows counts down
            // to 1, the gap widens until it reaches maxGap - 1.
            y = (y -= rows) - byRow;
            rows--;
            if(rows <= 0)
            {
                if(byRow < --maxGap)
                    byRow++;
                rows = 1;
            }
        }
    }

    private void drawBackground()
    {
        // Battle backdrop: the foe's background on top and the party's, flipped, below it.
        clearScreen();
        drawFrame(-1, 76, 180, 11, 1);
        drawImageAt(frameImages[0], 0, 0, 0);
        drawImageRotated(frameImages[1], 0, 85, 0, 8192);
    }

    private boolean hasOtherAlive(int except)
    {
        // True when a living carried pet other than index except exists.
        for(int i = 0; i < partyCount; i++)
            if(i != except && party[i].vitals[0] > 0)
                return true;

        return false;
    }

    /**
     * Steps sideState[side][0] forward, wrapping at count, until it lands on a different pet with
     * vitals[0] of at least 1. If a full cycle finds none, the old choice is put back and false is
     * returned.
     */
    private boolean selectNextTarget(Pet pets[], int side, int count)
    {
        byte old = sideState[side][0];
        byte steps = 0;
        do
        {
            sideState[side][0]++;
            if(sideState[side][0] >= count)
                sideState[side][0] = 0;
            if(++steps > count)
                break;
        } while(old == sideState[side][0] || pets[sideState[side][0]].vitals[0] < 1);
        if(steps > count)
            sideState[side][0] = old;
        return steps <= count;
    }

    private void beginCounterAttack(Pet pets[], int actor)
    {
        // Marks the counter as used for the countering side (actor ^ 1) in column 3 (side 0) or
        // 4 (side 1) of row 34, the flag update -3 checks; initFoeSide and initPartySide clear it.
        skillData[34][(actor ^ 1) + 3] = 1;
        hitResult = -2;
        // Sets the opposing side's bar to a negative amount scaled by its stats[2] and
        // skillData[34][0] percent. applyHpChange subtracts hpChange, so a negative value raises
        // HP, and drawHpChange shows it with "+".
        hpChange[actor ^ 1] = (short)((-pets[sideState[actor ^ 1][0]].stats[2] * skillData[34][0]) / 100);
        subState = -1;
        sideState[actor][2] = 28;
        // The frame set is sideState[actor][2] / 5, so 28 maps to set 5, the highest one
        // loadSpriteFrames accepts.
        loadSpriteFrames(sideState[actor][2] / 5);
        sideState[actor ^ 1][3] = 0;
        sideState[actor ^ 1][1] = 0;
    }

    private void startDefend(int side)
    {
        // The acting side goes into its attack pose, the attack step starts, and the effect set
        // for its skill is loaded.
        sideState[side][1] = 1;
        subState = -1;
        loadSpriteFrames(sideState[side][2] / 5);
    }

    public final void loadSpriteFrames(int set)
    {
        if(set > 5)
            set = 5;
        int index = set;
        // Each set is read from its image and .data file only once and kept in the cache; later
        // calls only reset effectX and effectY.
        if(null == effectImages[index])
        {
            String name = new StringBuffer().append(RES_IMG_PREFIX).append(index).toString();
            effectImages[index] = loadImage("data/battle/" + name);
            byte data[] = loadResource("data/battle/" + name + ".data", -1);
            cursor = 0;
            effectFrames[index] = readShortGrid(data, 2);
            effectPartOffsets[index] = readShortCube(data, 2);
            effectParts[index] = readShortCube(data, 2);
        }
        effectX[set] = 0;
        effectY[set] = 0;
    }

    private void drawStatusPanel(boolean hideMenu)
    {
        // Bottom panel: experience bar and level, and the command boxes unless hideMenu. The boxes
        // are 34 pixels apart and the selected one is raised by 2.
        drawFrame(1, 169, 174, 39, 1);
        Pet pets[] = party;
        fillRectColor(15129744, 0, 158, 176, 8);
        graphics.setColor(16446403);
        graphics.drawLine(1, 158, 176, 158);
        graphics.drawLine(0, 159, 0, 165);
        drawLineColor(13281366, 0, 166, 176, 166);
        drawLineColor(1842484, 0, 167, 176, 167);
        // During the experience step the bar shows the animated value in hpValues[2] instead of
        // the real one.
        drawStatBar(pets[sideState[1][0]], 37, 160, 131, 2, 2, subState != -5 ? pets[sideState[1][0]].vitals[4] : hpValues[2]);
        drawDigits((new StringBuffer()).append(pets[sideState[1][0]].stats[2]).append("\u7ea7").toString(), 6, 167, 0, 0);
        if(!hideMenu)
        {
            drawStyledText("\u8981\u505a\u4ec0\u4e48\uff1f", 4, 169, 0, 0, 0);
            for(byte i = 0; i < menuItems.length; i++)
            {
                drawFrame(5 + i * 34, 187 + (slotX == i ? -2 : 0), 32, 20, 0);
                drawStyledText(this.menuItems[i], 9 + i * 34, 187 + (slotX == i ? -2 : 0), 0, slotX == i ? 7 : 0, 0);
            }

        }
    }

    private void drawFoePet()
    {
        // Status icon first, so it still shows while the pet faints.
        drawStatusIcon(foes[sideState[0][0]], 171, 21);
        if(foes[sideState[0][0]].vitals[0] < 1 && sideState[0][3] == 1)
            return;
        // When the animation finishes, a pet with no HP is held in pose 2 and flagged through
        // sideState[0][3]; the return above then skips redrawing it.
        if(advanceAnim(0, 0, petAttributes[foes[sideState[0][0]].stats[0]][1] * 3 + sideState[0][1], 140 + (hitShake[0][0] == 0 ? 0 : 3), 70 + (hitShake[0][0] == 0 ? 0 : -3), sideState[0][1] == 0, 0))
            if(foes[sideState[0][0]].vitals[0] < 1)
            {
                sideState[0][1] = 2;
                sideState[0][3] = 1;
            } else
            if(sideState[0][3] != 1)
                sideState[0][1] = 0;
        hitShake[0][0] = (byte)approachTarget(hitShake[0][0], 0, 1, true);
        drawStatBar(foes[sideState[0][0]], 115, 70, 50, 0, 2, hpValues[0]);
        // The foe's displayed HP rises 20 and falls 6 per frame toward the real value.
        hpValues[0] = approachTarget(hpValues[0], foes[sideState[0][0]].vitals[0], hpValues[0] < foes[sideState[0][0]].vitals[0] ? 20 : 6, true);
    }


   private void drawPartyPet() {
      this.drawStatusIcon(this.party[this.sideState[1][0]], 21, 103);
      // The sequence index is the unit's sprite row times 3 plus its pose in sideState[1][1]. While
      // the shake counter is nonzero the sprite is drawn 3 px left and 3 px down. Only pose 0
      // loops.
      boolean finished = this.advanceAnim(1, 1, this.petAttributes[this.party[this.sideState[1][0]].stats[0]][1] * 3 + this.sideState[1][1], 46 + (this.hitShake[1][0] != 0 ? -3 : 0), 145 + (this.hitShake[1][0] != 0 ? 3 : 0), this.sideState[1][1] == 0, 1);
      if (finished) {
         // When a sequence ends with no HP left, the unit switches to pose 2 and is flagged in
         // sideState[1][3]. Otherwise it returns to the idle pose.
         if (this.party[this.sideState[1][0]].vitals[0] < 1) {
            this.sideState[1][1] = 2;
            this.sideState[1][3] = 1;
         } else {
            this.sideState[1][1] = 0;
         }
      }

      this.hitShake[1][0] = (byte)this.approachTarget(this.hitShake[1][0], 0, 1, true);
      this.drawStatBar(this.party[this.sideState[1][0]], 21, 146, 50, 0, 2, this.hpValues[1]);
      this.drawStatBar(this.party[this.sideState[1][0]], 21, 151, 50, 1, 2, this.party[this.sideState[1][0]].vitals[1]);
      // The displayed HP in hpValues[1] follows the real value, moving up 20 per frame and down
      // 6 per frame. A heal therefore snaps into place quickly while damage drains visibly.
      this.hpValues[1] = (short)this.approachTarget(this.hpValues[1], (int)this.party[this.sideState[1][0]].vitals[0], this.hpValues[1] < (int)this.party[this.sideState[1][0]].vitals[0] ? 20 : 6, true);
   }

   /**
    * Plays one frame of effect sequence anim in slot, each entry being a cell and its ticks. It
    * returns true once when the sequence is done and rewinds it.
    */
   public final boolean advanceSprite(int slot, int sheet, int anim, int x, int y, int flags) {
      if (this.effectX[slot] >= this.effectParts[sheet][anim].length) {
         this.effectX[slot] = 0;
         return true;
      } else {
         short cell;
         // entries whose cell id is below 2 are markers, not drawable frames
         for(cell = this.effectParts[sheet][anim][this.effectX[slot]][0]; cell < 2; cell = this.effectParts[sheet][anim][this.effectX[slot]][0]) {
            // A marker with cell 0 shakes the side opposite the attacker for 2 frames, which is
            // when the hit lands on screen.
            if (null != this.hitShake && cell == 0) {
               this.hitShake[this.cursorColumn ^ 1][0] = 2;
            }

            this.effectY[slot] = 0;
            if (++this.effectX[slot] >= this.effectParts[sheet][anim].length) {
               this.effectX[slot] = 0;
               return true;
            }
         }

         this.drawSpriteShort(this.graphics, this.effectImages[sheet], this.effectFrames[sheet], this.effectPartOffsets[sheet], cell, x, y, flags);
         if (++this.effectY[slot] >= this.effectParts[sheet][anim][this.effectX[slot]][1]) {
            this.effectX[slot]++;
            this.effectY[slot] = 0;
         }

         return false;
      }
   }

   /**
    * Looping sequences rewind through the check below on the next call. A non-looping one stays on
    * its last frame and returns true each time that frame's ticks run out.
    */
   public final boolean advanceAnim(int slot, int sheet, int anim, int x, int y, boolean loop, int flags) {
      // sideFrame holds the frame index for the slot and sideFrameCount holds the ticks spent on
      // that frame. The index is reset here in case a different, shorter sequence is now being
      // played.
      if (this.sideFrame[slot] >= this.sideFrameData[sheet][anim].length) {
         this.sideFrame[slot] = 0;
      }

      this.drawSprite(this.graphics, this.petSpriteSheets[sheet], this.sideModules[sheet], this.sideFrameOffsets[sheet], this.sideFrameData[sheet][anim][this.sideFrame[slot]][0], x, y, flags);
      if (++this.sideFrameCount[slot] >= this.sideFrameData[sheet][anim][this.sideFrame[slot]][1]) {
         ++this.sideFrame[slot];
         this.sideFrameCount[slot] = 0;
         if (!loop && this.sideFrame[slot] >= this.sideFrameData[sheet][anim].length) {
            this.sideFrame[slot]--;
            return true;
         }
      }

      return false;
   }

   /**
    * Copies the eight skill fields (stats 10..17) into skillList[0..7] and counts the ones not
    * equal to -1.
    */
   private void sortSkills(Pet pet) {
      // slot 8 holds the number of learned skills
      this.skillList[8] = 0;
      for(byte i = 7; i > -1; i--) {
         this.skillList[i] = pet.stats[i + 10];
         if (this.skillList[i] != -1) {
            this.skillList[8]++;
         }
      }

      // insertion sort, highest first
      for(byte i = 1; i < 8; i++) {
         for(byte j = i; j > 0 && this.skillList[j] > this.skillList[j - 1]; j--) {
            byte swap = this.skillList[j];
            this.skillList[j] = this.skillList[j - 1];
            this.skillList[j - 1] = swap;
         }
      }

   }

   /**
    * Loads data/npc2/<name> and its .data tables for the slot; the read cursor is reset so the
    * three tables are read in order.
    */
   public final void loadPetSprite(String name, int slot) {
      this.petSpriteSheets[slot] = null;
      this.petSpriteSheets[slot] = this.loadImage("data/npc2/" + name);
      byte[] data = this.loadResource("data/npc2/" + name + ".data", -1);
      this.cursor = 0;
      this.sideModules[slot] = this.readByteRows(data);
      this.sideFrameOffsets[slot] = this.readByteCube(data);
      this.sideFrameData[slot] = this.readByteCube(data);
   }

   /**
    * A single wild foe from the current map, battle music, then the battle setup.
    */
   public final void startWildBattle() {
      this.formations = null;
      this.formations = new byte[1][2];
      this.fillUnitEntry(this.formations[0], -1, 0);
      this.owner.playTrack(1, true);
      this.initBattle();
   }

   /**
    * Battle command menu; subState 2 waits for the player, and 1 lets the foe choose when it is
    * the foe's turn.
    */
   private void initMenus() {
      this.setMenuItems(new String[]{"\u6218\u6597", "\u9053\u5177", "\u5ba0\u7269", "\u5546\u5e97", "\u9003\u8dd1"});
      screenId = -31;
      this.subState = this.cursorColumn == 1 ? (byte)2 : (byte)1;
   }

   public final void setBattleKind(int kind) {
      this.battleKind = (byte)kind;
   }

   /**
    * cursor is reset so that readBytes starts reading at the beginning of the new map file.
    */
   public final void loadMap(int mapId, boolean unused) {
      this.cursor = 0;
      this.mapEncounters = this.readBytes(this.loadResource("data/map/" + "m" + mapId + ".d", -1));
   }

   /**
    * Fills one formations row with [species, level].
    */
   private void fillUnitEntry(byte[] entry, int type, int level) {
      // type -1 picks a random monster and level from the map data
      if (type == -1) {
         // When the map data is longer than 6 bytes, there is a 5 in 100 draw that forces type 6.
         // Otherwise the type is read from the candidate list starting at mapEncounters[3]: indexes 3..5
         // for long maps, or up to the last byte for short maps.
         if (this.randomInt(100) < 5 && this.mapEncounters.length > 6) {
            type = 6;
         } else {
            type = this.mapEncounters[this.randomInt(this.mapEncounters.length > 6 ? 3 : this.mapEncounters.length - 3) + 3];
         }

         // The level is the map's base level in mapEncounters[1] plus a random spread bounded by
         // mapEncounters[2]. For example, base 5 with spread 3 gives a level from 5 upward, no higher
         // than 8 if randomInt(n) stays below n.
         entry[1] = (byte)(this.randomInt(this.mapEncounters[2] + 1) + this.mapEncounters[1]);
      } else {
         entry[1] = (byte)level;
      }

      entry[0] = (byte)type;
   }

   /**
    * Consumes formations and clears it afterwards. It must be filled again before each battle
    * starts.
    */
   public final void initBattle() {
      this.excitementWarned = 0;
      this.lastSkillCursor = 0;
      this.actionState = 0;
      this.hitResult = 0;
      this.slotX = 0;
      this.participants = null;
      // Per-battle tables: participants and skillTable are sized by teamLimit, and hpTable by the
      // party array (five slots) with seven columns.
      this.participants = new byte[this.teamLimit + 1];
      this.skillTable = new byte[this.teamLimit][2];
      this.hpTable = null;
      this.hpTable = new short[this.party.length][7];
      this.hpValues = null;
      this.hpValues = new short[3];
      this.foeCount = (byte)this.formations.length;
      this.foes = null;
      this.foes = new Pet[this.formations.length];

      for(int i = 0; i < this.formations.length; i++) {
         this.foes[i] = new Pet(this, this.formations[i][0], this.formations[i][1], i);
         // Kinds other than 0 and 3 roll random talents. Kinds 0 and 3 take their specials and
         // excitement from formations and get talent stats[6]*2 + 4 and 2.
         if (this.battleKind != 3 && this.battleKind != 0) {
            this.foes[i].applyBonus(this, -1);
         } else {
            Pet unit = this.foes[i];
            unit.stats[18] = (byte)((unit.stats[6] << 1) + 4);
            unit.stats[19] = 2;
            unit.stats[16] = this.formations[i][2];
            unit.stats[17] = this.formations[i][3];
            unit.stats[9] = this.formations[i][4];
            this.foes[i].refreshStats(this);
         }
      }

      this.formations = null;
      this.sideState = null;
      this.sideState = new byte[2][7];
      this.hitShake = null;
      this.hitShake = new byte[2][6];
      // Both sides start the first round still to act.
      this.sideState[1][4] = 1;
      this.sideState[0][4] = 1;

      byte index;
      // Each carried pet starts with no status, remembers its original index in stats[1] for
      // restorePartyOrder, and records its level for the panels.
      for(index = 0; index < this.partyCount; index++) {
         this.party[index].status = 7;
         this.party[index].count = 0;
         this.party[index].stats[1] = index;
         this.hpTable[index][6] = (short)this.party[index].stats[2];
      }

      // the first pet still alive leads the party
      index = 0;

      // participants[0] counts the entries that follow it. The first living pet is appended as the
      // lead. If every pet has 0 HP or less, the list stays empty.
      while(index < this.partyCount) {
         if (this.party[index].vitals[0] <= 0) {
            ++index;
         } else {
            this.participants[++this.participants[0]] = this.party[index].stats[1];
            if (index != 0) {
               this.getRelationBonus(this.party[index], this.party[0]);
            }
            break;
         }
      }

      if (null == this.iconImages) {
         this.iconImages = this.loadImages(6, "data/brow/e");
      }

      // BattleMenu is constructed last, after screen -30 and the battle context are set.
      this.world.returnDelay = 15;
      screenId = -30;
      this.menuContext = -1;
      new BattleMenu(this, 1);
   }

   /**
    * Fresh animation and modifier tables, entries waiting, backgrounds loaded for the first foe
    * and the lead, then both sides prepared for entry.
    */
   public final void loadBattleAssets() {
      this.animOffsets = null;
      this.colorTable = null;
      this.entryState = null;
      System.gc();
      this.animOffsets = new int[2][4];
      this.colorTable = new int[2][10];
      this.entryState = new int[]{-1, -1};
      this.animSteps[3] = 0;
      this.animSteps[2] = 0;
      this.animSteps[1] = 0;
      this.animSteps[0] = 0;
      this.loadBattleImage(this.foes[0], 0);
      this.loadBattleImage(this.party[this.sideState[1][0]], 1);
      this.initFoeSide();
      this.initPartySide();
   }

   /**
    * backgroundIds[side] holds the id of the background image for that side. It comes from mapEncounters[0], or
    * from the pet's own stats[6] when the pet has the matching trait. The image is reloaded only
    * when that id changes or nothing is loaded yet.
    */
   private void loadBattleImage(Pet pet, int side) {
      byte previous = this.backgroundIds[side];
      if (this.mapEncounters.length != 0) {
         this.backgroundIds[side] = this.mapEncounters[0];
      }

      if (hasTrait(pet, pet.stats[6] + 42)) {
         this.backgroundIds[side] = pet.stats[6];
      }

      if (null == this.frameImages[side] || previous != this.backgroundIds[side]) {
         this.frameImages[side] = this.loadImage("data/battle/" + this.backgroundIds[side]);
      }

   }

   /**
    * Same test as hasSpecialSkill: the trait must be in stats[16] or stats[17].
    */
   private static boolean hasTrait(Pet pet, int trait) {
      return pet.stats[16] == trait || pet.stats[17] == trait;
   }

   /**
    * Compares HP against level times percent / 100: a level 40 pet is "below 50" under 20 HP.
    */
   private static boolean isHpBelow(Pet pet, int percent) {
      return pet.vitals[0] < pet.stats[2] * percent / 100;
   }

   /**
    * Every empty skill slot whose level requirement is met is filled in the same pass. Slot 0
    * always receives skill 25. skillToLearn keeps the last skill given, or -1 if none was given.
    */
   public final void assignSkill(Pet pet) {
      // level needed for each skill slot
      byte[] levels = new byte[]{0, 7, 14, 21, 28, 35};
      this.skillToLearn = -1;

      for(byte i = 0; i < levels.length; i++) {
         if (pet.stats[i + 10] == -1 && pet.stats[2] >= levels[i]) {
            this.skillToLearn = i == 0 ? (byte)25 : this.learnTable[i - 1][pet.stats[6]];
            pet.stats[i + 10] = this.skillToLearn;
         }
      }

   }

   /**
    * progress fills 5 pixels per step inside the 112-pixel bar; with background, the ball marker
    * rides the fill edge and turns with tick % 4.
    */
   public final void drawGauge(boolean withBackground, int progress, int tick) {
      if (withBackground) {
         this.fillRectColor(11105297, 0, 0, 176, 208);
         this.graphics.setColor(16777215);
      }

      this.graphics.setColor(5643776);
      this.graphics.fillRect(30, 168, 116, 8);
      this.graphics.setColor(9064449);
      this.graphics.fillRect(32, 170, 112, 4);
      this.graphics.setColor(14329100);
      this.graphics.fillRect(32, 170, progress * 5, 4);
      if (withBackground) {
         this.drawImageRotated(this.ballImages[0], 32 + progress * 5, 165, 0, transformCodes[tick % 4]);
      }

   }

   /**
    * Sets up screen -21 after an event battle; the tables and backdrop are created only when
    * missing and no event is active.
    */
   public final void prepareTurn() {
      screenId = -21;
      this.levelUpIndex = 0;
      this.actionState = 0;
      if (this.world.activeEvent == -1) {
         if (null == this.skillTable) {
            this.skillTable = new byte[this.teamLimit][2];
         }

         if (null == this.hpTable) {
            this.hpTable = new short[this.party.length][7];
         }

         if (null == this.frameImages[1]) {
            this.frameImages[1] = this.loadImage("data/battle/" + this.party[0].stats[6]);
         }
      }

      // Pets at level 70 or above go through resetPetStats and get no skill check. The others
      // record their level in hpTable column 6 and may learn a skill.
      for(byte i = 0; i < this.partyCount; i++) {
         if (this.party[i].stats[2] >= 70) {
            resetPetStats(this.party[i]);
         } else {
            this.hpTable[i][6] = (short)this.party[i].stats[2];
            // Each pet under level 70 gains one level here, and any skill it now qualifies for,
            // with the panel marked as due.
            this.applyLevelUp(i, false);
            this.skillTable[i][0] = 1;
            this.assignSkill(this.party[i]);
            this.skillTable[i][1] = this.skillToLearn;
         }
      }

   }

   /**
    * True when any carried pet is below level 70.
    */
   public final boolean hasWeakUnit() {
      for(byte i = (byte)(this.partyCount - 1); i > -1; i--) {
         if (this.party[i].stats[2] < 70) {
            return true;
         }
      }

      return false;
   }

   /**
    * Debug screen back to its top menu.
    */
   private void resetCursor(boolean unused) {
      this.debugPage = -1;
      this.debugRow = 0;
      this.debugParam = 0;
      screenId = 22;
   }

   /**
    * Debug readout: screen id and memory in use/free in KB, then the page chosen in handleKey.
    */
   private void drawDebug() {
      System.gc();
      this.fillRectColor(0, 0, 0, 176, 208);
      this.graphics.setColor(65280);
      this.graphics.drawString("rState=" + screenId + ",M:" + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024L + "/" + Runtime.getRuntime().freeMemory() / 1024L, 1, 1, 0);
      switch (this.debugPage) {
         case 1:
            this.graphics.drawString("4<" + this.debugRow + "  " + this.areaNames[this.debugRow] + ">6", 20, 20, 0);
            this.graphics.drawString("2   \u95e8\u53f7" + this.debugParam + "   8", 20, 40, 0);
            return;
         case 2:
            this.graphics.drawString("\u5730\u65b9\u602a\u517d", 20, 20, 0);
            this.graphics.drawString("4<" + this.speciesNames[this.debugRow] + ":" + this.debugRow + ">6", 20, 40, 0);
            this.graphics.drawString("2   \u7b49\u7ea7" + this.debugParam + "   8", 20, 60, 0);
            return;
         case 3:
            this.graphics.drawString("4<" + this.itemNames[this.debugRow] + ":" + this.debugRow + ">6", 20, 20, 0);
            this.graphics.drawString("2   \u6570\u91cf" + this.debugParam + "   8", 20, 40, 0);
            return;
         case 4:
            this.graphics.drawString("4<" + this.speciesNames[this.debugRow] + ":" + this.debugRow + ">6", 20, 20, 0);
            this.graphics.drawString("2   \u7b49\u7ea7" + this.debugParam + "   8", 20, 40, 0);
            return;
         case 5:
            this.graphics.drawString("4<" + this.debugRow + "  " + this.areaNames[this.debugRow] + ">6", 20, 20, 0);

            for(byte i = 0; this.world.events[this.debugRow] != null && i < this.world.events[this.debugRow].length; i++) {
               this.drawStyledText(i + "\u4e8b\u4ef6" + "<" + (this.world.eventFlags[(this.debugRow << 1) + 1] & 1 << i) + ">", i > 7 ? 88 : 20, 34 + i * 14, 0, this.debugParam == i ? 7 : 0, 2);
            }
            break;
         default:
            for(byte i = 0; i < this.debugMenuItems.length; i++) {
               if (this.noEncounterMode != 0 && i == 7) {
                  this.graphics.drawString("7\u3001\u4e0d\u9047\u654c\u6a21\u5f0f", 10, 20 + i * 14, 0);
               } else {
                  this.graphics.drawString(this.debugMenuItems[i], 10, 20 + i * 14, 0);
               }
            }
      }

   }

   /**
    * Debug keys: the top menu picks a page or a direct action, paged screens change row and value
    * with the arrows, and select applies the page's action.
    */
   private void handleKey() {
      if (!this.owner.keyRepeatWaiting()) {
         if (this.debugPage == -1) {
            switch (this.pressedKey) {
               case -4:
                  this.gold += 1000;
                  break;
               case -3:
                  this.debugPage = 4;
                  this.itemDescriptions = this.speciesNames;
                  break;
               case -2:
                  this.dropReward();
                  screenId = this.prevState;
                  this.debugPage = -1;
                  this.debugRow = 0;
                  this.debugParam = 0;
                  GameCanvas.keyPending = false;
                  break;
               case -1:
                  this.debugPage = 2;
                  this.itemDescriptions = this.speciesNames;
                  break;
               case Canvas.KEY_NUM0:
                  this.owner.progressData[3] = 4;
                  this.updateCapacity(false);
                  break;
               case Canvas.KEY_NUM1:
                  this.itemDescriptions = this.areaNames;
                  this.debugPage = 1;
                  break;
               case Canvas.KEY_NUM3:
                  this.debugPage = 3;
                  this.itemDescriptions = this.itemNames;
                  break;
               case Canvas.KEY_NUM5:
                  this.debugPage = 5;
                  this.debugRow = this.world.mapIndex;
                  break;
               case Canvas.KEY_NUM7:
                  this.noEncounterMode = (byte)(this.noEncounterMode ^ 1);
                  break;
               case Canvas.KEY_NUM9:
                  this.world.switches[5] = 1;
            }

            // Back or star leaves the debug screen for prevState.
            if (this.pressedKey == -7 || this.pressedKey == Canvas.KEY_STAR) {
               screenId = this.prevState;
               this.debugPage = -1;
               this.debugRow = 0;
               this.debugParam = 0;
               GameCanvas.keyPending = false;
            }
         } else if (this.debugPage > 0) {
            if (this.debugPage == 5) {
               if (this.pressedKey == Canvas.KEY_NUM1) {
                  this.world.setEventFlag(this.debugRow, this.debugParam);
               } else if (this.pressedKey == Canvas.KEY_NUM3) {
                  this.world.clearEventFlag(this.debugRow, this.debugParam);
               } else if (this.isLeftRightKey(this.pressedKey)) {
                  this.debugRow = this.wrapIndex(this.debugRow, 0, this.areaNames.length - 1, this.pressedKey);
               } else if (this.isUpDownKey(this.pressedKey)) {
                  if (this.world.events[this.debugRow] != null) {
                     this.debugParam = this.wrapIndex(this.debugParam, 0, this.world.events[this.debugRow].length - 1, this.pressedKey);
                  }
               } else if (this.pressedKey == -7) {
                  this.resetCursor(false);
               }
            } else if (this.isSelectKey(this.pressedKey) || this.pressedKey == Canvas.KEY_NUM0) {
               // Select or 0 applies the page: warp, a wild battle in kind 4, items (0 gives every
               // item), or a pet.
               switch (this.debugPage) {
                  case 1:
                     this.world.warpTo((byte)this.debugRow, (byte)this.debugParam);
                     this.owner.refresh();
                     screenId = -10;
                     break;
                  case 2:
                     this.formations = null;
                     this.formations = new byte[1][2];
                     this.fillUnitEntry(this.formations[0], this.debugRow, this.debugParam);
                     this.owner.playTrack(1, true);
                     this.battleKind = 4;
                     this.initBattle();
                     break;
                  case 3:
                     if (this.pressedKey == Canvas.KEY_NUM0) {
                        for(byte i = 0; i < this.itemNames.length; ++i) {
                           this.addItemCount(i, this.debugParam);
                        }
                     } else {
                        this.addItem(this.debugRow, this.debugParam);
                     }
                     break;
                  case 4:
                     this.addPet(this.debugRow, this.debugParam, -1, -1);
               }
            } else if (this.pressedKey == -3) {
               --this.debugRow;
               if (this.debugRow < 0) {
                  this.debugRow = this.itemDescriptions.length - 1;
               }
            } else if (this.pressedKey == -4) {
               ++this.debugRow;
               if (this.debugRow > this.itemDescriptions.length - 1) {
                  this.debugRow = 0;
               }
            } else if (this.pressedKey == -1) {
               // The value wraps between 0 and 70.
               --this.debugParam;
               if (this.debugParam < 0) {
                  this.debugParam = 70;
               }
            } else if (this.pressedKey == -2) {
               ++this.debugParam;
               if (this.debugParam > 70) {
                  this.debugParam = 0;
               }
            } else if (this.pressedKey == -7) {
               this.resetCursor(false);
            }
         }

      }
   }
}
