import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The world: the map screen -10 (walking, drawing, wild encounters, repel), the map's NPCs and
 * events, and the way back from a battle (screen -20).
 * Map n is block n of the resource "4" (BattleScreen.loadRecord(n)): tile rows, event rows
 * [x, y, kind, look, a, b] and one text per event. Its wild pets are in data/map/m<n>.d
 * (BattleScreen.loadMap). Tiles are 16x16 cells of data/map/1.png, the hero and the NPCs 16x16
 * cells of data/map/2.png (column = look, 0 the hero; row = walking frame).
 */
public final class BattleView {
    private BattleScreen screen;
    // map number: the banner and the save read it, areaTracks[mapIndex] is its music
    public byte mapIndex;
    // per map, its event rows [x, y, kind, look, a, b]; look -1 is a spot stepped on, else an NPC
    public byte[][][] events;
    // (map << 1) + 1: bit i set when event i of the map is done (gifts and scripted battles)
    public int[] eventFlags;
    // [5] the skateboard (walks twice as fast)
    public byte[] switches;
    // the event whose battle is running, -1 none
    public byte activeEvent = -1;
    // where screen -21 goes when it is done; -1 is screen -20, the way back to the map
    public byte nextScreen = -1;
    // the current map's block; null until the world is loaded
    public byte[] mapBlock;
    // frames left on screen -20; initBattle sets 15
    public byte returnDelay;
    // the hero's walking frame
    public byte walkFrame;
    // 0 walking, 1 an NPC's words are up and the next select key closes them
    public byte mode;
    public byte direction = 2;
    // pixels left of the current step
    public byte moveState;
    public byte repelState;
    public byte encounterSteps;
    public boolean finished;
    public byte boxData;
    public byte hasBattleCount;
    public byte[][] enemies;
    public byte[][] enemyBars;
    public byte[][] enemyTable;
    private byte[][] tiles;
    private StringBuffer[] texts;
    private Image tileImage;
    private Image heroImage;
    private short posX;
    private short posY;
    private short repelSteps;
    private byte talkEvent = -1;

    public BattleView(BattleScreen screen) {
        this.screen = screen;
    }

    /** Called when the map is entered (new or continued game, back from a battle). */
    public final void update() {
        if (mapBlock == null) {
            loadWorld();
        }
        // a scripted battle that ends here was won
        if (activeEvent != -1) {
            setEventFlag(mapIndex, activeEvent);
            activeEvent = -1;
        }
    }

    public final void enterMapScreen(boolean playMusic) {
        screen.owner.screenState = 30;
        BattleScreen.screenId = -10;
        mode = 0;
        moveState = 0;
        if (playMusic) {
            screen.owner.playTrack(screen.areaTracks[mapIndex], true);
        }
    }

    private void loadWorld() {
        byte count = 0;
        try {
            InputStream in = getClass().getResourceAsStream("/4");
            count = (byte) in.read();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        events = new byte[count][][];
        for (byte m = 0; m < count; m++) {
            byte[] block = screen.loadRecord(m);
            // Each block is read from its start: the first rows are the tiles, skipped here, and
            // the second rows are the event rows.
            screen.cursor = 0;
            screen.readByteRows(block);
            events[m] = screen.readByteRows(block);
        }
        // There are two ints per map, and setEventFlag only touches the odd one, (map << 1) + 1.
        eventFlags = new int[count << 1];
        activeEvent = -1;
        switches = new byte[8];
        byte[] rec = screen.accessRecord(7, null, 1);
        // No record, or a first byte of -1, means there is no saved world.
        if (rec == null || rec[0] == -1) {
            // new game: the first map, on its event 0
            direction = 2;
            repelState = 0;
            warpTo((byte) 0, (byte) 0);
            return;
        }
        direction = rec[3];
        repelState = rec[4];
        // The step count is stored in one byte and read back as 0..255; setRepel never sets more
        // than 100.
        repelSteps = (short) (rec[5] & 255);
        // The switches take bytes 6..13, so the event flags start at byte 14.
        System.arraycopy(rec, 6, switches, 0, 8);
        for (int i = 0; i < eventFlags.length; i++) {
            // Each flag is four big-endian bytes, for example 0, 0, 1, 2 reads as 258.
            eventFlags[i] = (rec[14 + i * 4] & 255) << 24 | (rec[15 + i * 4] & 255) << 16 | (rec[16 + i * 4] & 255) << 8 | rec[17 + i * 4] & 255;
        }
        // With 3 maps there are 6 flags, so n = 14 + 24 = 38 and the record is 46 bytes long.
        int n = 14 + eventFlags.length * 4;
        screen.gold = (rec[n] & 255) << 24 | (rec[n + 1] & 255) << 16 | (rec[n + 2] & 255) << 8 | rec[n + 3] & 255;
        screen.badges = (rec[n + 4] & 255) << 24 | (rec[n + 5] & 255) << 16 | (rec[n + 6] & 255) << 8 | rec[n + 7] & 255;
        loadArea(rec[0]);
        // A tile is 16 pixels: tile 3 is pixel 48.
        posX = (short) (rec[1] << 4);
        posY = (short) (rec[2] << 4);
    }

    private void loadArea(byte map) {
        mapIndex = map;
        mapBlock = screen.loadRecord(map);
        screen.cursor = 0;
        tiles = screen.readByteRows(mapBlock);
        screen.readByteRows(mapBlock);
        texts = screen.readStrings(mapBlock);
        screen.loadMap(map, true);
        // The sheets are loaded once and shared by every map; releaseResources drops them, and the
        // next loadArea loads them again.
        if (tileImage == null) {
            tileImage = ScreenPainter.loadImage("data/map/1");
            heroImage = ScreenPainter.loadImage("data/map/2");
        }
    }

    /** The world's part of a save: record 7 = map, tile x, y, direction, repel, switches, event flags, gold, badges. */
    public final void saveWorld() {
        int n = 14 + eventFlags.length * 4;
        byte[] rec = new byte[n + 8];
        rec[0] = mapIndex;
        // Pixels back to tiles, the reverse of loadWorld.
        rec[1] = (byte) (posX >> 4);
        rec[2] = (byte) (posY >> 4);
        rec[3] = direction;
        rec[4] = repelState;
        rec[5] = (byte) repelSteps;
        System.arraycopy(switches, 0, rec, 6, 8);
        for (int i = 0; i < eventFlags.length; i++) {
            rec[14 + i * 4] = (byte) (eventFlags[i] >> 24);
            rec[15 + i * 4] = (byte) (eventFlags[i] >> 16);
            rec[16 + i * 4] = (byte) (eventFlags[i] >> 8);
            rec[17 + i * 4] = (byte) eventFlags[i];
        }
        // then gold and badges (nothing else keeps them)
        for (int i = 0; i < 4; i++) {
            // The shifts are 24, 16, 8, 0: big-endian, in the same order loadWorld reads them.
            rec[n + i] = (byte) (screen.gold >> 24 - i * 8);
            rec[n + 4 + i] = (byte) (screen.badges >> 24 - i * 8);
        }
        screen.accessRecord(7, rec, 2);
    }

    public final void releaseResources() {
        tileImage = null;
        heroImage = null;
        tiles = null;
        texts = null;
        mapBlock = null;
    }

    /** Puts the hero on event `place` of map `map`. */
    public final void warpTo(byte map, byte place) {
        loadArea(map);
        // place is an event index, and the hero stands on that event's cell. A spot there does not
        // run, because spots only run when a step ends.
        posX = (short) (events[map][place][0] << 4);
        posY = (short) (events[map][place][1] << 4);
        moveState = 0;
        screen.bannerTimer = 25;
        screen.owner.playTrack(screen.areaTracks[map], true);
    }

    public final void setEventFlag(int map, int event) {
        // event must be 0..31. Java uses only the low 5 bits of the shift, so event 32 would land
        // on event 0's bit.
        eventFlags[(map << 1) + 1] |= 1 << event;
    }

    public final void clearEventFlag(int map, int event) {
        eventFlags[(map << 1) + 1] &= ~(1 << event);
    }

    private boolean isDone(int event) {
        // This only checks the current map's flags.
        return (eventFlags[(mapIndex << 1) + 1] & 1 << event) != 0;
    }

    /** Item 14 or 15 keeps wild pets away for 50 or 100 steps. */
    public final void setRepel(int state, byte item) {
        repelState = (byte) state;
        // Any item other than 14 gives 100 steps.
        repelSteps = (short) (item == 14 ? 50 : 100);
    }

    /**
     * Gold (0), badges (2) or the party's life after a second total defeat (-4) run short: offers
     * them for `price` through the operator's billing. Unpaid, the game goes on without them.
     */
    public final void showShortage(int kind, boolean unused1, boolean unused2, int price) {
        // A paid -4 heals the party and goes back to the map. An unpaid -4 goes to the defeat
        // screen (60). Unpaid gold or badges change nothing.
        if (Billing.pay(kind, price)) {
            if (kind == 0) {
                screen.gold += 1000;
            } else if (kind == 2) {
                screen.badges += 10;
            } else {
                screen.restoreParty(false);
                screen.returnToMap();
            }
        } else if (kind == -4) {
            BattleScreen.screenId = 60;
        }
    }

    /** Screen -10, every frame. */
    public final void updateScreen() {
        // the NPC's words were closed (BattleScreen.onKey takes that select key): the deed runs
        if (mode == 1 && screen.messageState == 0) {
            mode = 0;
            doEvent(talkEvent);
        }
        if (moveState == 0) {
            return;
        }
        // A 16-pixel step takes 4 frames at 4 pixels or 2 at 8. Both divide 16, so moveState lands
        // on exactly 0.
        byte step = (byte) (switches[5] != 0 ? 8 : 4);
        if (direction == 1) posY -= step;
        else if (direction == 2) posY += step;
        else if (direction == 3) posX -= step;
        else posX += step;
        moveState -= step;
        if (moveState > 0) {
            return;
        }
        moveState = 0;
        // The step is done, and the hero is on a new cell.
        int tx = posX >> 4;
        int ty = posY >> 4;
        byte[][] list = events[mapIndex];
        for (byte i = 0; i < list.length; i++) {
            // A spot stepped on runs first and ends the step, so that step neither counts down the
            // repel nor rolls an encounter.
            if (list[i][3] == -1 && list[i][0] == tx && list[i][1] == ty) {
                runEvent(i);
                return;
            }
        }
        if (repelState == 1 && --repelSteps <= 0) {
            repelState = 0;
            screen.showMessage("\u8eb2\u907f\u602a\u7269\u6548\u679c\u6d88\u5931\u4e86", 0);
        }
        // wild pets live in the grass (tile 0); none comes while the party is empty
        if (tiles[ty][tx] == 0 && repelState == 0 && screen.noEncounterMode == 0 && screen.partyCount > 0 && ++encounterSteps > 4
                && ScreenPainter.randomInt(100) < 15) {
            encounterSteps = 0;
            screen.setBattleKind(4);
            screen.startWildBattle();
        }
    }

    /** Screen -10 keys. */
    public final void handleGridKey(int key) {
        // an NPC's words, or a message left up until a key, close on select (updateScreen then
        // runs the NPC's deed)
        if (mode == 1 || screen.messageState < 0) {
            if (ScreenPainter.isSelectKey(key)) {
                GameCanvas.keyPending = false;
                screen.messageState = 0;
            }
            return;
        }
        // No new move starts in the middle of a step or while a message is showing.
        if (moveState != 0 || screen.messageState > 0) {
            return;
        }
        // Keys -1..-4 become directions 1 up, 2 down, 3 left, 4 right. The hero turns even when
        // the cell ahead is blocked.
        if (key >= -4 && key <= -1) {
            direction = (byte) -key;
            int tx = (posX >> 4) + (direction == 3 ? -1 : direction == 4 ? 1 : 0);
            int ty = (posY >> 4) + (direction == 1 ? -1 : direction == 2 ? 1 : 0);
            if (isFree(tx, ty)) {
                moveState = 16;
                walkFrame ^= 1;
            }
        } else if (key == -5 || key == Canvas.KEY_NUM5) {
            GameCanvas.keyPending = false;
            int tx = (posX >> 4) + (direction == 3 ? -1 : direction == 4 ? 1 : 0);
            int ty = (posY >> 4) + (direction == 1 ? -1 : direction == 2 ? 1 : 0);
            byte i = npcAt(tx, ty);
            if (i != -1) {
                runEvent(i);
            }
        } else if (key == -6 || key == -7) {
            GameCanvas.keyPending = false;
            screen.openMenu(0);
        }
    }

    private boolean isFree(int tx, int ty) {
        // Cells outside the map are blocked. The width is taken from row 0, so every row is taken
        // to be that wide.
        if (ty < 0 || ty >= tiles.length || tx < 0 || tx >= tiles[0].length) {
            return false;
        }
        // 2 tree, 3 water, 4 house
        return (tiles[ty][tx] < 2 || tiles[ty][tx] > 4) && npcAt(tx, ty) == -1;
    }

    private byte npcAt(int tx, int ty) {
        byte[][] list = events[mapIndex];
        for (byte i = 0; i < list.length; i++) {
            if (list[i][3] != -1 && list[i][0] == tx && list[i][1] == ty) {
                return i;
            }
        }
        return -1;
    }

    /** The event's words first (if it has any), its deed when they are closed. */
    private void runEvent(byte i) {
        // The texts are indexed by event: one text per event, and an empty one means there are no
        // words.
        if (texts[i].length() > 0) {
            screen.showMessage(texts[i].toString(), -1);
            // The event is remembered so updateScreen can run its deed once the words close.
            talkEvent = i;
            mode = 1;
        } else {
            doEvent(i);
        }
    }

    private void doEvent(byte i) {
        byte[] e = events[mapIndex][i];
        switch (e[2]) {
            case 1:
                screen.enterShop(0, e[4]);
                break;
            case 2:
                screen.openDepositMenu(0);
                break;
            case 3:
                // a = the mini-game's screen, b = its level
                if (e[4] == 69) screen.miniGame.c(-1, e[5]);
                else if (e[4] == 71) screen.miniGame.a(-1, e[5]);
                else if (e[4] == 72) screen.miniGame.b(-1, e[5]);
                else screen.miniGame.d(-1, e[5]);
                break;
            case 4:
                // a trainer's pet: species a, level b, no traits, full spirit
                if (!isDone(i)) {
                    screen.formations = new byte[][]{{e[4], e[5], -1, -1, 100}};
                    activeEvent = i;
                    screen.setBattleKind(3);
                    screen.owner.playTrack(1, true);
                    screen.initBattle();
                }
                break;
            case 5:
                screen.restoreParty(true);
                break;
            case 6:
                if (!isDone(i)) {
                    // Gifts are flagged at once, so each one is given only one time.
                    screen.addItem(e[4], e[5]);
                    setEventFlag(mapIndex, i);
                }
                break;
            case 7:
                if (!isDone(i)) {
                    screen.addPet(e[4], e[5], -1, -1);
                    setEventFlag(mapIndex, i);
                }
                break;
            case 8:
                // Warps go to map a, event b.
                warpTo(e[4], e[5]);
                break;
            case 9:
                BattleScreen.screenId = 51;
                break;
        }
    }

    /** Screen -20, every frame: back to the map when returnDelay runs out. */
    public final void exitBattle() {
        // After select sets returnDelay to 0, the predecrement gives -1, so the game goes back on
        // that same frame.
        if (--returnDelay <= 0) {
            screen.returnToMap();
        }
    }

    /** Screen -20 keys: select goes back at once. */
    public final void handleMoveKey(int key) {
        if (ScreenPainter.isSelectKey(key)) {
            returnDelay = 0;
        }
    }

    /** Screen -10: tiles, NPCs, the hero, the area banner and the message box. */
    public final void drawMap(Graphics g) {
        // The screen is 176x208 pixels.
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        int w = tiles[0].length << 4;
        int h = tiles.length << 4;
        // A map narrower than the screen gets a negative offset, which centres it: w=160 gives
        // cx=-8. A wider map keeps the hero's centre at x 88, clamped at the edges: w=320,
        // posX=200 gives 120.
        int cx = w <= 176 ? (w - 176) / 2 : Math.min(Math.max(posX + 8 - 88, 0), w - 176);
        int cy = h <= 208 ? (h - 208) / 2 : Math.min(Math.max(posY + 8 - 104, 0), h - 208);
        for (int y = 0; y < tiles.length; y++) {
            for (int x = 0; x < tiles[y].length; x++) {
                // The tile value picks a 16-pixel column of the sheet. Anchor 20 is TOP|LEFT.
                g.drawRegion(tileImage, tiles[y][x] << 4, 0, 16, 16, 0, (x << 4) - cx, (y << 4) - cy, 20);
            }
        }
        byte[][] list = events[mapIndex];
        for (byte i = 0; i < list.length; i++) {
            if (list[i][3] != -1) {
                // NPCs are always drawn with walking frame 0.
                draw(g, list[i][3], (list[i][0] << 4) - cx, (list[i][1] << 4) - cy, 0);
            }
        }
        draw(g, 0, posX - cx, posY - cy, walkFrame);
        screen.drawAreaBanner();
        screen.drawMessage();
    }

    /** Sprite `set` (0 the hero, else an NPC's look), walking frame 0 or 1, facing left when direction is 3. */
    public final void draw(Graphics g, int set, int x, int y, int frame) {
        // Frame & 1 picks the row. Only the hero is mirrored, and only when facing left.
        g.drawRegion(heroImage, set << 4, (frame & 1) << 4, 16, 16, set == 0 && direction == 3 ? Sprite.TRANS_MIRROR : 0, x, y, 20);
    }
}
