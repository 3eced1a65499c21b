/*
 * Runs four small paid games on top of a shared BattleScreen: a lottery wheel (the a methods), a
 * card-matching memory game (b), a guess-the-box shuffle (c) and a falling-item catcher (d). Each
 * game has the same four entry points: a setup taking (mode, level), a draw taking Graphics, a
 * no-argument per-frame update and a key handler taking an int. Setup with mode -1 loads rules
 * text and resources, mode 0 returns to the rules and price page (state 0), and mode 1 starts play
 * after the player confirms and pays. The fields state, timer, lives, table, picks, scrollMax and
 * offsetX mean different things in each game, so only one game can be live at a time;
 * BattleScreen.screenId records which one.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Play state lives both in these fields and in BattleScreen (rowCursor, cursorCol, confirmState,
 * message), so a game's setup call must run before its draw, update and key methods are used.
 */
public final class MiniGame
{
  /**
   * Does all drawing, key tests, random numbers, gold and save flags; the games also keep their
   * cursors, prompt flag and status text in its fields.
   */
  private BattleScreen game;
  
    /**
     * Frame counter whose use depends on the game: the lottery's step clock, the memory preview
     * countdown from 100, or the catcher's start countdown and then its playing time.
     */
    private short timer;
    /**
     * Per-game phase; 0 is the rules page in every game, and each key handler branches on it
     * first.
     */
    private byte state;
    
    
    
    //幸运转盘
    private byte spinLimit;
    /**
     * Steps taken since Select; once it passes spinLimit the wheel stops.
     */
    private byte spinStep;
    /**
     * Frames between cursor steps; it starts at 1 and grows by one every third step while
     * stopping, which slows the wheel.
     */
    private byte tickInterval;
    /**
     * Item id in each of the 24 ring cells, filled by a(1, level) so that no cell stays 0.
     */
    private byte[] cells;
    
    //记忆
    private byte[][] grid; //实物
    /**
     * Card face state: 0 face down, 2 face up, 1 turning up and 3 turning down; the draw method
     * moves 1 on to 2, and 3 through 4 back to 0.
     */
    private byte[][] revealed; //翻转
    /**
     * In the memory game, one more than the mistakes still allowed; in the box game, a frame
     * counter for animations; in the catcher, frames until the next batch of items.
     */
    private byte lives = 3;
    /**
     * Pairs still hidden in the memory game; set to -1 once the win message has been shown, so the
     * reward is paid once.
     */
    private byte pairsLeft = 3;
    /**
     * Level 0 to 2 from the last setup call on the rules-page path; it indexes every per-level
     * table.
     */
    private byte difficulty;
    /**
     * Memory game: x shift that centres the grid on x 88. Catcher: left x of the catching bar.
     */
    private short offsetX;
    /**
     * Memory game: y shift that centres the grid on y 95.
     */
    private short offsetY;
    
    
    
    
    //武力争霸
    private Image[] boxImages; //表情
    /**
     * Pixels the figures have sunk during the box game's opening, 0 to 40 in steps of 5.
     */
    private byte sinkOffset = 0;
    /**
     * Box game: half the horizontal gap between the two boxes being swapped, used as the arc
     * radius. Catcher: number of items in the current batch.
     */
    private byte scrollMax = 0;
    /**
     * Correct guesses in the current box-game set; reset only by c with mode below 1.
     */
    private byte wins = 0;
    /**
     * Swaps done so far in the current shuffle.
     */
    private byte rounds = 0;
    
    /**
     * Swaps to perform in this shuffle, set in setupBoxes.
     */
    private byte maxRounds = 20;
    /**
     * Frames one swap lasts, derived from the gap and the level's speed divisor.
     */
    private byte swapFrames = 0;
    /**
     * Box game: the two box rows being swapped, with picks[0] the one further left. Catcher:
     * per-lane flags so that a batch puts at most one item in a lane.
     */
    private byte[] picks;
    /**
     * Box game outcome: 0 none, 1 correct, -1 wrong, 2 set won with the reward shown, 3 another
     * shuffle follows.
     */
    private byte result;
    /**
     * Constant rows built by the box game or catcher setup; the layout is described where each
     * table is built.
     */
    private byte[][] table;
    /**
     * Frame data for the figure in each of the three box slots, read from the same npc2 .data file
     * as its image.
     */
    private byte[][][] spriteFrames;
    private byte[][][][] spriteData;
    /**
     * One row per box: [0] the slot in fighterImages, spriteFrames and spriteData, [1] the species
     * id or -1 when empty, [2] x, [3] y. Rows are re-sorted by x after each swap, so [0] keeps
     * each box linked to its loaded sprite.
     */
    private int[][] boxes;
    /**
     * Box game: figure image per slot. Catcher: index 0 holds the background map image.
     */
    private Image[] fighterImages;
    
    
    
    //SPRITE EATER
    private short[][] bgModules;
    /**
     * Background sprite data read from data/gamee.data together with bgModules and drawn with
     * drawSpriteShort.
     */
    private short[][][] bgFrames;
    /**
     * Catcher score, summed from the per-kind points in table and turned into gold at score / 5
     * when the run ends.
     */
    private short score;
    /**
     * Catcher items as [lane][slot][kind, x, y, speed]; kind 127 marks a free slot, a positive
     * speed falls, and a negative speed is a caught item rising with its points.
     */
    private short[][][] fallingItems;
    /**
     * Ten lanes 16 px apart, so items start at x 0 to 144.
     */
    private byte laneCount = 10;
    /**
     * Slots per lane; spawnIndex cycles through them.
     */
    private byte slotsPerLane = 10;
    /**
     * Bar segment frame: 5 after a move key was handled, reset to 6 after every draw.
     */
    private byte catcherFrame;
    /**
     * Bar width in 16 px segments; set to 3 in setup.
     */
    private byte catcherWidth;
    /**
     * Slot column that the next batch writes into.
     */
    private byte spawnIndex;
    
    
    public MiniGame(BattleScreen game)
    {
    this.game = game;
    }

    /**
     * Sets up the lottery. Mode -1 also loads titles and rules text, mode 0 just resets to the
     * rules page, and mode 1 fills the wheel and starts the idle spin. difficulty is stored only
     * on the mode < 1 path; mode 1 reads its own level argument for the pool.
     */
    public final void a(int mode, int level) {
        // Marks the lottery as the active screen; leaving sets -10.
        BattleScreen.screenId = 71;

        if (mode < 1) {
            this.difficulty = (byte) level;
            this.state = 0;
            // Seven rules lines fit on the page.
            game.linesPerPage = 7;
            game.rowCursor = 0;

            if (mode == -1) {
                game.setMenuItems(new String[]{"游戏规则", "抽奖界面"});
                game.setTextLines(game.loadFirstString("data/gameb.d"), 134, 0);
            }

            game.miniGamePrice = 200; // 价格 200金
            game.message = "价格：" + game.miniGamePrice;
            // Highest first-line index for scrolling: 12 text lines with 7 per page give 5. Text
            // that fits on one page gives a negative value, which is clamped to 0.
            game.column = (byte) (game.messages.length - game.linesPerPage);
            if (game.column < 0) {
                game.column = 0;
            }

        } else if (mode == 1) {
            this.state = 1;

            // 转盘配置 [物品ID, 数量]
            byte[] lotteryPool = {
                1, 5,
                3, 5,
                6, 1,
                7, 2,
                9, 4,
                16, 5,
                17, 2
            };

            // 难度为2时替换第三种物品
            if (level == 2) {
                // Only the id changes and its count stays 1, so exactly one cell holds id 11 at
                // level 2.
                lotteryPool[4] = 11;
            }

            game.cursorCol = 0;
            this.timer = 0;
            // One frame per step, so the idle wheel moves a cell every frame.
            this.tickInterval = 1;

            // 24 个格子围成一圈
            cells = null;
            cells = new byte[24];

            // The counts are 5+5+1+2+4+5+2 = 24, the same as the cell count, so every cell ends
            // non-zero and each empty-cell search below finishes; counts adding past 24 would make
            // that search loop forever.
            for (byte idx = 0; idx < lotteryPool.length; idx += 2) {
                byte id = lotteryPool[idx];
                byte weight = lotteryPool[idx + 1];

                // 按数量放入对应物品
                for (byte w = 0; w < weight; w++) {
                    byte pos;
                    do {
                        // Picks random cells until a free one turns up; 0 means free because the
                        // array is new.
                        pos = (byte) BattleScreen.randomInt(cells.length);
                    } while (this.cells[pos] != 0); // 找到一个空位

                    cells[pos] = id;
                }
            }

            game.message = "按“5”键抽奖.....";
        }
    }
    
    

    /**
     * Draws the lottery: the rules page in state 0, otherwise the 24-cell ring with the cursor
     * cell highlighted and its item repeated in the centre box.
     */
    public final void a(Graphics graphics) {
        game.clearScreen();
        game.drawFrame(2, 2, 172, 204, 1);
        game.drawFrame(4, 22, 164, 164, 0);
        game.drawDialog(4, 202, 164, 45, 0);
        game.drawDialog(4, 10, 164, 45, 1);

        game.drawTab(12, 152, 146, 36, 0);
        game.drawTab(10, 26, 152, 123, 0);

        // menuItems is set only by a(-1, ...): entry 0 titles the rules page and entry 1 the
        // wheel.
        game.drawStyledText(this.game.menuItems[this.state != 0 ? 1 : 0], 88, 4, 17, 3, 0);//标题
        game.drawWrappedText(game.message, 88, 156, 12);
        game.drawCurrency(88, 188, false);

        if (this.state == 0) {
            game.drawSoftKeys(true, true);
            game.drawScrollBar(156, 36, 108, game.rowCursor, (game.column + 1), false);

            int baseRow = game.rowCursor;
            // Draws only the visible window that starts at rowCursor, 17 px per line, and stops
            // early at the end of the text.
            for (byte idx = (byte) baseRow; idx < baseRow + game.linesPerPage && idx < game.messages.length; idx++) {
                game.drawStyledText(game.messages[idx].toString(), 17, 27 + ((idx - baseRow) * 17), 0, 0, 0);
            }

            if (game.confirmState == 1) {
                game.drawTitleBar("是否抽奖？", 152, 0);
            }
        } else {
            // Starts one step left of the first cell because the loop moves before it draws, so
            // cell 0 lands at x 14, y 34. Cells 0-7 run right along the top to x 140, 8-12 go down
            // the right side to y 124, 13-19 run left along the bottom back to x 14, and 20-23 go
            // up the left side to y 52, closing a rectangle of 8+5+7+4 = 24 cells.
            int startX = -4;
            int startY = 34;

            for (byte idx = 0; idx < cells.length; idx++) {
                if (idx < 8) {
                    startX += 18;
                } else if (idx < 13) {
                    startY += 18;
                } else if (idx < 20) {
                    startX -= 18;
                } else {
                    startY -= 18;
                }

                if (idx == game.cursorCol) {
                    // The cursor cell is filled before its item is drawn, so the item shows on top
                    // of the brown background.
                    game.fillRectColor((138 << 16) + (80 << 8) + 1, startX - 1, startY, 19, 19);
                }

                game.drawItem(cells[idx], startX, startY + 1, 0, graphics);

                if (idx == game.cursorCol) {
                    graphics.setColor(0xffffff);
                    graphics.drawRect(startX - 2, startY - 1, 20, 20);
                }
            }

            // The centre box repeats the item under the cursor, so the prize can be read when the
            // wheel stops.
            game.fillRectColor((138 << 16) + (80 << 8) + 1, 79, 75, 19, 19);
            game.drawItem(cells[game.cursorCol], 80, 76, 0, graphics);

            graphics.setColor(0xffffff);
            graphics.drawRect(78, 74, 20, 20);
        }
    }

    /**
     * Lottery keys. Up/Down scrolls the rules and Back leaves or closes the prompt only in state
     * 0. Select is checked in every state: on the rules page it first asks and then pays, and in
     * state 1 it starts the stop.
     */
    public final void a(int key) {
        // Ignores the key while the owner is still waiting on key repeat.
        if (game.owner.keyRepeatWaiting()) {
            return;
        }


        //第一次按钮
        if (this.state == 0) {
            if (BattleScreen.isUpDownKey(key)) {
                game.rowCursor = BattleScreen.wrapIndex(game.rowCursor, 0, game.column, key);
                if (game.rowCursor < 0) {
                    game.rowCursor = 0;
                }
            } else if (BattleScreen.isBackKey(key)) {
                game.clearKeyPending();

                // Back with no prompt open leaves the game (screen -10) and drops the text and
                // wheel arrays; with the prompt open it only closes the prompt.
                if (game.confirmState == 0) {
                    game.menuItems = null;
                    game.messages = null;
                    cells = null;
                    BattleScreen.screenId = -10;
                } else {
                    game.confirmState = 0;
                }
            }
        }

        //第二次选择按钮
        if (BattleScreen.isSelectKey(key)) {
            game.clearKeyPending();
            if (state == 0) {
                // The first Select opens the confirm prompt and a second one pays; if spendGold
                // fails, confirmState stays 1 and the prompt stays open.
                if (game.confirmState == 1) {

                    if (game.spendGold(game.miniGamePrice, true)) {
                        game.confirmState = 0;
                        // a(1, ...) refills the wheel, so each paid play gets a new layout.
                        a(1, difficulty);
                        return;
                    }

                }

                game.confirmState = 1;
            } else if (state == 1) {
                this.spinLimit = (byte) (BattleScreen.randomInt(13) + 8);
                this.spinStep = 0;
                // State 2 stops the wheel after spinLimit more steps; Select in states 2 to 4
                // matches neither branch and is ignored.
                this.state = 2;
                game.message = "抽奖正在执行中.....";
            }
        }

    }

    /**
     * Lottery frame update. States 1 and 2 advance the cursor every tickInterval frames, state 3
     * pays the prize once and moves to 4, and state 4 waits for the message to close and then
     * resets to the rules page.
     */
    public final void a() {
        if (state == 0) {
            return;
        }
        // In states 1 and 2, frames where timer is not a multiple of tickInterval fall into the
        // else branch, where neither test matches, so nothing happens.
        if (state < 3 && ++timer % tickInterval == 0) {
            //抽奖选择状态

            if (++game.cursorCol > cells.length - 1) {
                game.cursorCol = 0;
            }
            if (state == 2) {
                // spinStep goes one past spinLimit before the wheel stops, so the cursor makes
                // spinLimit + 1 moves after Select.
                if (++spinStep > spinLimit) {
                    state = 3;
                }
                // With spinLimit 9 the gap grows at steps 3, 6 and 9, so the last move comes up to
                // four frames after the one before.
                if (spinStep % 3 == 0) {
                    tickInterval++;
                }
            }
        } else {
            // messageState 0 means the prize message has been closed.
            if (state == 4 && game.messageState == 0) {
                a(0, difficulty);
                return;
            }

            if (state == 3) {
                // Records a completed draw at this level as one bit in progressData[4].
                game.owner.progressData[4] |= (1 << difficulty);
                state = 4;
                game.message = "抽奖结束。";
                // Id 16 pays gold instead of an item: (randomInt(21) + 10) * 10 gives 100 to 300
                // in steps of 10.
                if (cells[game.cursorCol] == 16) {
                    short amount = (short) ((BattleScreen.randomInt(21) + 10) * 10);
                    game.gold += amount;
                    game.showMessage("获得：" + amount + "金", -1);
                } else if (cells[game.cursorCol] != 11 || game.owner.progressData[5] != 0) {
                    // When addItemCount returns -1, no message is shown.
                    if (game.addItemCount(cells[game.cursorCol], 1) != -1) {
                        game.showMessage("获得：" + game.getItemName(cells[game.cursorCol]) + "x1", -1);
                    }
                } else {
                    game.owner.progressData[5] = 1;
                    game.addPet(80, 25, 0, -1);
                }
            }
        }
    }

/**
 * Sets up the memory game. Mode -1 also loads the rules and allocates the grids for the level,
 * mode 0 resets the rules page, and mode 1 deals a new layout, shows every card face up and starts
 * the preview countdown. Lives, pairs and timer are reset on every call.
 */
public final void b(int mode, int level) {
    BattleScreen.screenId = 72;
    this.game.confirmState = 0;
    this.game.linesPerPage = (byte) 7;
    // Rows and columns per level are 3x4, 3x6 and 4x6, giving 6, 9 and 12 pairs.
    byte[][] gridSize = {{3, 4}, {3, 6}, {4, 6}};
    // Preview frames before the cards turn over, drawn as timer / 10.
    this.timer = (short) 100;
    // Gives 4, 6 or 8 for levels 0-2; the screen shows lives - 1 as the mistakes left, and the
    // game is lost when lives reaches 0.
    this.lives = (byte) ((level << 1) + 4);
    this.pairsLeft = (byte) ((gridSize[this.difficulty][0] * gridSize[this.difficulty][1]) / 2);
    if (mode < 1) {
        this.game.rowCursor = 0;
        this.state = 0;
        // 200, 400 or 600 gold.
        this.game.miniGamePrice = (level * 200) + 200;
        this.game.message = "价格：" + this.game.miniGamePrice;
        if (mode == -1) {
            this.game.setTextLines(this.game.loadFirstString("data/gamec.d"), 134, 0);
            this.difficulty = (byte) level;
            this.grid = (byte[][]) null;
            this.grid = new byte[gridSize[this.difficulty][0]][gridSize[this.difficulty][1]];
            this.revealed = (byte[][]) null;
            this.revealed = new byte[gridSize[this.difficulty][0]][gridSize[this.difficulty][1]];
            this.game.column = (byte) (this.game.messages.length - this.game.linesPerPage);
            return;
        } else
            return;
    }
    // Negative half of the grid width, centred on x 88: 6 columns give -(144) >> 1 = -72, so the
    // first card starts at x 16.
    this.offsetX = (short) (-(gridSize[this.difficulty][1] * 24) >> 1);
    // 3 rows give -(102) >> 1 = -51, so the top row starts at y 44.
    this.offsetY = (short) (-(gridSize[this.difficulty][0] * 34) >> 1);
    this.game.rowCursor = this.game.cursorCol = 0;
    // State 1 waits for the first card and state 2 for the second; states 3 to 10 count frames
    // before the pair is judged.
    this.state = 1;

    byte[] values;
    byte idx = 0;
    byte pos = 0;
    values = new byte[this.pairsLeft];
    // Turns every card face up and empties it; the placement loop below treats 0 as a free cell.
    while (idx < this.revealed.length) {
        while (pos < this.revealed[idx].length) {
            this.revealed[idx][pos] = 2;
            this.grid[idx][pos] = 0;
            pos++;
        }
        pos = 0;
        idx++;
    }
    // 选出互不相同的牌面
    idx = 0;
    // Draws values 1 to 35 until pairsLeft distinct ones are found. The scan covers the whole
    // array, but unfilled entries are 0 and never match; at most 12 values are needed, so the loop
    // finishes.
    while (idx < values.length) {
        byte value = (byte) (BattleScreen.randomInt(35) + 1);
        pos = (byte) (values.length - 1);
        while (pos > -1 && values[pos] != value) {
            pos--;
        }
        if (pos == -1) {
            values[idx] = value;
            idx++;
        }
    }
    // 每种牌面放两张到随机空位
    idx = 0;
    pos = 0;
    while (idx < values.length) {
        while (pos < 2) {
            int cell;
            do {
                // Retries random cells until a free one is found. Since 2 * pairsLeft equals rows
                // * columns, every cell is filled exactly once; cell / columns is the row and cell
                // % columns the column.
                cell = (int) BattleScreen.randomInt(gridSize[this.difficulty][0] * gridSize[this.difficulty][1]);
            } while (this.grid[cell / gridSize[this.difficulty][1]][cell % gridSize[this.difficulty][1]] != 0);
            this.grid[cell / gridSize[this.difficulty][1]][cell % gridSize[this.difficulty][1]] = values[idx];
            pos++;
        }
        pos = 0;
        idx++;
    }
}


/**
 * Draws the memory game: the rules page in state 0, otherwise the grid, cursor, countdown or
 * mistakes left, and the quit prompt. Drawing also advances the card flip animation.
 */
public final void b(Graphics graphics) {
    this.game.clearScreen();
    this.game.drawFrame(2, 2, 172, 204, 1);
    this.game.drawFrame(4, 22, 164, 164, 0);
    this.game.drawDialog(4, 202, 164, 45, 0);
    this.game.drawDialog(4, 10, 164, 45, 1);
    this.game.drawSoftKeys(true, true);
                if (this.state == 0) {
                        this.game.drawTab(12, 152, 146, 36, 0);
                        this.game.drawTab(10, 26, 152, 123, 0);
                        this.game.drawStyledText("游戏规则", 88, 4, 17, 3, 0);
                        this.game.drawWrappedText(this.game.message, 88, 156, 12);
                        this.game.drawCurrency(88, 188, false);
                        this.game.drawScrollBar(156, 36, 108, this.game.rowCursor, (this.game.column + 1), false);
                        int firstLine = this.game.rowCursor, line = firstLine;
                        while (line < firstLine + this.game.linesPerPage && line < this.game.messages.length) {
                                this.game.drawStyledText(this.game.messages[line].toString(), 17, 27 + ((line - firstLine) * 17), 0, 0, 0);
                                line++;
                        }
						
						if (this.game.confirmState == 1) {
							this.game.drawTitleBar("是否继续？", 152, 0);
						}
						
                        return;
                }
                this.game.drawTab(12, 162, 146, 26, 0);
                int row = 0;
                int col = 0;

                while (row < grid.length) {
                        while (col < grid[row].length) {
                                // Cards are 20x30 on a 24x34 pitch.
                                int cardX = 88 + this.offsetX + col * 24;
                                int cardY = 95 + this.offsetY + row * 34;
                                // Frame 3 (turning down) is drawn like frame 1 (turning up).
                                byte frame = this.revealed[row][col] == 3 ? 1 : this.revealed[row][col];
                                if (frame == 0) {
                                        this.game.drawTab(cardX, cardY, 20, 30, 5);
                                        this.game.drawUiRegion(25, cardX + 10, cardY + 15, 3, 0, graphics);
                                } else if (frame == 1) {
                                        // 翻牌动画的中间帧
                                        this.game.drawTab(cardX + 10 - 2, cardY - 3, 5, 36, 1);
                                        // Each drawn frame moves a turning card one step: 1
                                        // becomes 2 (face up), and 3 becomes 4, which wraps to 0
                                        // (face down), so a flip lasts one frame.
                                        if (++this.revealed[row][col] > 3) {
                                                this.revealed[row][col] = 0;
                                        }
                                } else {
                                        this.game.drawTab(cardX, cardY, 20, 30, 1);
                                        this.game.drawItem(this.grid[row][col], cardX + 10, cardY + 15, 3, graphics);
                                        // The card's value is printed at its bottom-right corner
                                        // beside its item icon.
                                        this.game.drawDigits(this.grid[row][col] + "", cardX + 20, cardY + 30, 1, 0);
                                }
                                col++;
                        }
                        col = 0;
                        row++;
                }

                // Outline at the cursor cell, on the same pitch as the cards.
                this.game.drawPulseRect((102 << 16) + (153 << 8) + 255, this.offsetX + 88 + this.game.cursorCol * 24, this.offsetY + 95 + this.game.rowCursor * 34, 20, 30, 3);
                // During the preview, 100 shows as 10 and counts down; after it, the title and
                // mistakes left take its place.
                if (this.timer > 0) {
                        this.game.drawDigits(this.timer / 10 + "", 88, 18, 0, 1);
                } else {
                        this.game.drawStyledText("游戏开始", 88, 4, 17, 3, 0);
                        this.game.drawStyledText("可错次数：" + ((this.lives < 0) ? 0 : (this.lives - 1)) + "次", 88, 183, 33, 3, 0);
                }
                if (this.game.confirmState == 1) {
                        this.game.drawTitleBar("游戏中是否退出？", 166, 0);
                }
		

}



/**
 * Memory frame update, checked in priority order: a loss, then a win, then judging a pair, then
 * the preview countdown. A loss or win sets lives or pairsLeft to -1, so its message and reward
 * happen once and later frames wait for the message to close.
 */
public final void b() {
    if (this.lives < 1) {
        if (this.lives == 0) {
            this.lives = (byte) -1;
            this.game.showMessage("游戏失败！！！", -1);
        } else if (this.lives == -1 && this.game.messageState == 0) {
            b(0, this.difficulty);
        }
    } else if (this.pairsLeft < 1) {
        if (this.pairsLeft == 0) {
            this.pairsLeft = (byte) -1;
            // The reward is 100 + 125 * lives: a level-0 game with no mistakes keeps lives at 4
            // and pays 600.
            this.game.gold += (100 + this.lives * 125);
            this.game.showMessage("获得金钱：" + (100 + this.lives * 125), -1);
            this.game.owner.progressData[6] |= (1 << this.difficulty);

            // Counts level-2 wins up to 20; when the count reads 20 on return to the rules page,
            // pet 81 is granted once and the count becomes 21.
            if (this.difficulty == 2 && this.game.owner.progressData[7] < 20) {
                this.game.owner.progressData[7]++;
            }

        } else if (this.pairsLeft == -1 && this.game.messageState == 0) {
            b(0, this.difficulty);
            if (this.game.owner.progressData[7] == 20) {
                this.game.owner.progressData[7] = 21;
                this.game.addPet(81, 25, 0, -1);
            }
        }
    } else if (this.state >= 3) {
        // After the second pick, state goes from 3 to 10 over seven frames while both cards stay
        // visible; the pair is judged at 10 and play resumes in state 1 on the next frame.
        if (++this.state <= 10) {
            if (this.state == 10) {
                // 两张不同则翻回并扣一次机会
                if (this.grid[this.game.rowCursor][this.game.cursorCol] != this.grid[this.game.firstRow][this.game.firstCol]) {
                    // Setting both cards to 3 lets the draw method turn them face down; matched
                    // pairs stay at 2.
                    this.revealed[this.game.rowCursor][this.game.cursorCol] = 3;
                    this.revealed[this.game.firstRow][this.game.firstCol] = 3;
                    this.lives--;
                } else {
                    this.pairsLeft--;
                }
            }
        } else {
            this.state = 1;
        }
    } else if (this.timer > 0 && --this.timer == 0) {
        for (int idx = 0; idx < this.revealed.length; idx++) {
            for (int col = 0; col < this.revealed[idx].length; col++) {
                this.revealed[idx][col] = 3;
            }
        }
    }
}





/**
 * Memory keys. State 0 is the rules page, with the same scroll, leave and pay-to-start handling as
 * the lottery; states 1 and 2 move the cursor and pick cards; in states 3 and above keys are
 * ignored.
 */
public final void b(int key) {
    if (this.game.owner.keyRepeatWaiting()) {
        return;
	}
	
        if (this.state == 0) {
            if (BattleScreen.isUpDownKey(key)) {
                this.game.rowCursor = BattleScreen.wrapIndex(this.game.rowCursor, 0, this.game.column, key);
                if (this.game.rowCursor < 0) {
                    this.game.rowCursor = 0;
                }
            } else if (BattleScreen.isBackKey(key)) {
                this.game.clearKeyPending();

                if (game.confirmState == 0) {
                    this.game.menuItems = null;
                    this.game.messages = null;
                    this.grid = null;
                    this.revealed = null;
                    BattleScreen.screenId = -10;
                } else {
                    game.confirmState = 0;
                }
            } else if (BattleScreen.isSelectKey(key)) {
                this.game.clearKeyPending();

                if (game.confirmState == 1) {
                    if (this.game.spendGold(this.game.miniGamePrice, true)) {
                        b(1, this.difficulty);
                        return;
                    }
                }
                game.confirmState = 1;
            }
        } else if (this.state < 3) {
            if (BattleScreen.isUpDownKey(key)) {
                // Rows and columns wrap at the grid edges.
                this.game.rowCursor = BattleScreen.wrapIndex(this.game.rowCursor, 0, this.grid.length - 1, key);
                return;
            }
            if (BattleScreen.isLeftRightKey(key)) {
                this.game.cursorCol = BattleScreen.wrapIndex(this.game.cursorCol, 0, this.grid[this.game.rowCursor].length - 1, key);
                return;
            }
			
			
            if (BattleScreen.isSelectKey(key)) {
                this.game.clearKeyPending();
                // While the quit prompt is open, Select ends the game and returns to the rules
                // page.
                if (this.game.confirmState == 1) {
                    b(0, this.difficulty);
                    return;
                }
				
                // Only face-down cards can be picked, so the second pick differs from the first
                // and matched cards are skipped.
                if (this.revealed[this.game.rowCursor][this.game.cursorCol] == 0) {
                    revealed[this.game.rowCursor][this.game.cursorCol]++;
                    // Reaching 2 stores the first pick in firstRow and firstCol; reaching 3 starts
                    // the judging countdown in b().
                    if (++this.state == 2) {
                        this.game.firstCol = this.game.cursorCol;
                        this.game.firstRow = this.game.rowCursor;
                        return;
                    }
                    return;
                }
                return;
            }
			
            if (BattleScreen.isBackKey(key)) {
                // Back toggles the quit prompt on and off.
                this.game.confirmState = (byte) (this.game.confirmState ^ 1);
            }
        }
    }


//虚神争霸
public final void c(int mode, int level) {
    // Sets up the box game. Mode -1 loads the rules, box images, constant table and empty per-slot
    // sprite arrays; mode 0 resets wins and returns to the rules page; mode 1 fills the boxes with
    // new figures and starts a shuffle, keeping wins.
    BattleScreen.screenId = 69;
    if (mode < 1) {
        this.result = 0;
        this.game.rowCursor = (this.game.cursorCol = 0);
        this.wins = 0;
        this.state = 0;
        this.game.confirmState = 0;
        this.game.linesPerPage = 7;
        this.game.miniGamePrice = 200 + (level * 200);
        this.game.message = "价格：" + this.game.miniGamePrice;
        if (mode == -1) {
            this.game.setTextLines(this.game.loadFirstString("data/gamed.d"), 134, 0);
            this.game.column = (byte) (this.game.messages.length - this.game.linesPerPage);
            this.difficulty = (byte) level;
            this.boxImages = null;
            this.boxImages = new Image[2];
            this.boxImages[0] = BattleScreen.loadImage("data/brow/m0");
            this.boxImages[1] = BattleScreen.loadImage("data/brow/m1");
            this.picks = null;
            this.picks = new byte[2];
            this.table = null;
            // Rows by index: 0 is each box's x offset from 100 (x 30, 84, 140), 1 the swap speed
            // divisor per level, 2 the number of filled boxes per level, 3 the wins needed per
            // level (6, 4, 2), and 4 the species pool.
            this.table = new byte[][]{{((byte) -70), ((byte) -16),
                        ((byte) 40)}, {((byte) 8), ((byte) 13), ((byte) 20)},
                {((byte) 1), ((byte) 2), ((byte) 3)}, {((byte) 6), ((byte) 4), ((byte) 2)},
                {((byte) 16), ((byte) 30), ((byte) 55)}};
            this.boxes = null;//对手
            this.boxes = new int[3][4];
            this.fighterImages = null;//对手图片
            this.fighterImages = new Image[3];
            //每个人物的每一帧
            this.spriteFrames = null;
            this.spriteFrames = new byte[3][][];
            this.spriteData = null;
            this.spriteData = new byte[3][][][];
        }
    } else {
        // lives counts the frames of the opening, in which state 1 shows the figures and then
        // drops the boxes over them.
        this.lives = 0;
        this.state = 1;
        setupBoxes();
    }
}

//生成对手
private void setupBoxes() {
    // -1 marks an empty box.
    byte[] species = new byte[3];
    int i = 0;
    for (; i < species.length; i++) {
        species[i] = -1;
    }
    i = 0;
    // table[2][difficulty] is the number of boxes (1 to 3). Each one gets a different id from
    // table[4]. Any slot that is not used stays -1.
    for (; i < (table[2][difficulty]); i++) {
        species[i] = table[4][BattleScreen.randomInt(table[4].length)];
        int j = 0;
        // After each redraw the duplicate scan restarts at 0; the pool holds three different ids,
        // enough for up to three boxes, so the loop ends.
        while (j < i) {
            if (species[j] == species[i]) {
                species[i] = table[4][BattleScreen.randomInt(table[4].length)];
                j = 0;
                continue;
            }
            j++;
        }
    }

    byte idx = (byte) BattleScreen.randomInt(2);
    // Swaps the last slot with slot 0 or 1, so the filled boxes are not always the leftmost: at
    // level 0 the single figure ends in slot 0 or 2, and at level 1 the slots read [-1, b, a] or
    // [a, -1, b].
    byte swap = species[species.length - 1];
    species[species.length - 1] = species[idx];
    species[idx] = swap;

    i = 0;
    for (; i < 3; i++) {
        if (species[i] != -1) {
            // The species id indexes game.petAttributes, whose first entry names the npc2 image
            // and data files.
            byte npcId = game.petAttributes[species[i]][0];
            this.fighterImages[i] = BattleScreen.loadImage("data/npc2/" + npcId);
            byte[] data = this.game.loadResource("data/npc2/" + npcId + ".data", -1);
            // game.cursor is set to 0 just before the two reads of the same data array.
            this.game.cursor = 0;
            this.spriteFrames[i] = this.game.readByteRows(data);
            this.spriteData[i] = this.game.readByteCube(data);

        }
    }

    i = 0;
    for (; i < 3; i++) {
        // Boxes start in slot order at their home x and at y 0, above the drop.
        this.boxes[i][0] = i;
        this.boxes[i][1] = species[i];
        this.boxes[i][2] = (this.table[0][i] + 100);
        this.boxes[i][3] = 0;
    }

    // Gives 2-3 swaps at level 0, 3-5 at level 1 and 4-7 at level 2.
    this.maxRounds = (byte) (BattleScreen.randomInt(2 + this.difficulty) + 2 + this.difficulty);
    this.rounds = 0;
    this.sinkOffset = 0;
}


/**
 * Draws the box game for each state: the rules page, the figures and dropping boxes, the shuffle,
 * the choosing phase with the figure to find, and the reveal.
 */
public final void c(Graphics graphics) {
    this.game.clearScreen();
    this.game.drawFrame(2, 2, 172, 204, 1);
    this.game.drawFrame(4, 22, 164, 164, 0);
    this.game.drawDialog(4, 202, 164, 45, 0);
    this.game.drawDialog(4, 10, 164, 45, 1);
    this.game.drawSoftKeys(true, true);

                if (this.state == 0) {
                        this.game.drawTab(12, 152, 146, 36, 0);
                        this.game.drawTab(10, 26, 152, 123, 0);
                        this.game.drawStyledText("游戏规则", 88, 4, 17, 3, 0);
                        this.game.drawWrappedText(this.game.message, 88, 156, 12);
                        this.game.drawCurrency(88, 188, false);
                        this.game.drawScrollBar(156, 36, 108, this.game.rowCursor, (this.game.column + 1), false);
                        int firstLine = this.game.rowCursor, line = firstLine;
                        while (line < firstLine + this.game.linesPerPage && line < this.game.messages.length) {
                                this.game.drawStyledText(this.game.messages[line].toString(), 17, 27 + ((line - firstLine) * 17), 0, 0, 0);
                                line++;
                        }
						
						if (this.game.confirmState == 1) {
							this.game.drawTitleBar("是否继续？", 152, 0);
						}
						
                        return;
                }
                this.game.drawStyledText("胜利次数：" + this.wins + "/" + this.table[3][this.difficulty], 88, 4, 17, 5, 0);
                if (this.state == 1) {
                        // Clipped to y 40-100, so figures sinking by sinkOffset vanish below the
                        // band once lives reaches 40.
                        graphics.setClip(0, 40, 176, 60);
                        int i = 0;
                        while (i < this.boxes.length) {
                                if (this.boxes[i][1] != -1) {
                                        this.game.drawSprite(graphics, this.fighterImages[i], this.spriteFrames[i], this.spriteData[i], 0, this.boxes[i][2], 100 + ((this.lives < 40) ? 0 : this.sinkOffset), 0);
                                }
                                i++;
                        }
                        graphics.setClip(0, 0, 176, 208);
                        // Boxes appear only after the 20-frame show of the figures.
                        if (this.lives >= 20) {
                                i = 0;
                                while (i < this.boxes.length) {
                                        this.game.drawImageAt(this.boxImages[1], this.boxes[i][2], this.boxes[i][3], Graphics.TOP | Graphics.HCENTER);
                                        i++;
                                }
                        }
                } else if (this.state == 2) {
                        int i = 0;
                        while (i < this.boxes.length) {
                                this.game.drawImageAt(this.boxImages[1], this.boxes[i][2], this.boxes[i][3], Graphics.TOP | Graphics.HCENTER);
                                i++;
                        }
                } else if (this.state == 3) {
                        int i = 0;
                        while (i < this.boxes.length) {
                                this.game.drawImageAt(this.boxImages[1], this.boxes[i][2], this.boxes[i][3], Graphics.TOP | Graphics.HCENTER);
                                i++;
                        }
                        // Open-lid image over the box under the cursor, lifted 5 px when lives % 4
                        // is 0, 1 or 2; drawing increments lives and wraps it after 20.
                        this.game.drawImageAt(this.boxImages[0], this.boxes[this.game.cursorCol][2] - 1, this.boxes[this.game.cursorCol][3] - ((this.lives % 4 <= 2) ? 5 : 0), Graphics.TOP | Graphics.HCENTER);
                        if (++this.lives > 20) {
                                this.lives = 0;
                        }
						// Figure to find, at x table[0][1] + 100 (84) and y 70; rowCursor holds
						// the target row chosen at the end of the shuffle.
						this.game.drawSprite(graphics, this.fighterImages[this.boxes[this.game.rowCursor][0]], this.spriteFrames[this.boxes[this.game.rowCursor][0]], this.spriteData[this.boxes[this.game.rowCursor][0]], 0, this.table[0][1] + 100, 70, 0);
                        this.game.drawStyledText("请指出" + this.game.getSpeciesName(this.boxes[this.game.rowCursor][1]) + "所在箱子", 88, 152, Graphics.TOP | Graphics.HCENTER, 5, 0);
                } else if (this.state == 4) {
						this.game.drawSprite(graphics, this.fighterImages[this.boxes[this.game.rowCursor][0]], this.spriteFrames[this.boxes[this.game.rowCursor][0]], this.spriteData[this.boxes[this.game.rowCursor][0]], 0, this.table[0][1] + 100, 70, 0);
                        // Draws the chosen box again and, if it holds a figure, that figure below
                        // its top.
                        this.game.drawImageAt(this.boxImages[1], this.boxes[this.game.cursorCol][2], this.boxes[this.game.cursorCol][3], Graphics.TOP | Graphics.HCENTER);
                        if (this.boxes[this.game.cursorCol][1] != -1) {
                                this.game.drawSprite(graphics, this.fighterImages[this.boxes[this.game.cursorCol][0]], this.spriteFrames[this.boxes[this.game.cursorCol][0]], this.spriteData[this.boxes[this.game.cursorCol][0]], 0, this.boxes[this.game.cursorCol][2], this.boxes[this.game.cursorCol][3] + 35, 0);
                        }
                        if (this.result > 0) {
                                this.game.drawStyledText("您真厉害！", 88, 152, Graphics.TOP | Graphics.HCENTER, 5, 0);
                                return;
                        } else {
                                this.game.drawStyledText("说不定下次就能行的。", 88, 152, Graphics.TOP | Graphics.HCENTER, 5, 0);
                        }
                }
}

/**
 * Box game frame update. In state 1 the figures show for 20 frames, the boxes drop 15 px per frame
 * from y 0 to 90 (6 frames), 20 more frames pass, then the figures sink 5 px per frame to 40 and
 * state 2 starts. State 2 runs maxRounds swaps, and state 4 slides the chosen side box to the
 * centre.
 */
public final void c() {
    if (this.state == 1) {
        if (this.lives < 20) {
            this.lives++;
            return;
        }
        // boxes[0] stands for all three, since they move together.
        if (this.boxes[0][3] < 90) {
            for (int i = 0; i < 3; i++) {
                this.boxes[i][3] += 15;
            }
        } else if (++this.lives >= 40) {
            // Eight steps of 5 reach 40; the next frame switches to state 2.
            if (this.sinkOffset >= 40) {
                this.state = 2;
                this.lives = (byte) 0;
                return;
            }
            this.sinkOffset = (byte) (this.sinkOffset + 5);
        }
    } else if (this.state == 2) {
        // lives 0 means no swap is running.
        if (this.lives <= 0) {
            if (this.rounds < this.maxRounds) {
                this.lives = 1;
                this.rounds++;
                this.picks[0] = (byte) BattleScreen.randomInt(3);
                do {
                    this.picks[1] = (byte) BattleScreen.randomInt(3);
                } while (this.picks[1] == this.picks[0]);
                // Orders the pair so that picks[0] is the box further left.
                if (this.boxes[this.picks[1]][2] < this.boxes[this.picks[0]][2]) {
                    int swap = (int) this.picks[1];
                    this.picks[1] = this.picks[0];
                    this.picks[0] = (byte) swap;
                }
                // Boxes at x 30 and 140 give scrollMax 55; at level 0 (divisor 8) swapFrames is
                // 110 / 8 = 13, and each frame moves 110 / 13 = 8 px, 104 px in all.
                this.scrollMax = (byte) (BattleScreen.abs(this.boxes[this.picks[1]][2] - this.boxes[this.picks[0]][2]) / 2);
                // Each swap takes swapFrames frames. The shift 2*scrollMax/swapFrames is rounded
                // down, so boxes can fall a few pixels short. The re-sort below snaps them back
                // into place.
                this.swapFrames = (byte) ((this.scrollMax << 1) / this.table[1][this.difficulty]);
                return;
            }
            // All swaps are done: state 3 starts the choosing phase, with lives reset for the lid
            // animation.
            this.lives = 0;
            this.state = 3;
		
            do {
                // The target is a random filled row; rows are sorted by x, so the row number is
                // also the box's screen position, which matches cursorCol in c(int).
                this.game.rowCursor = (byte) BattleScreen.randomInt(this.boxes.length);
            } while (this.boxes[this.game.rowCursor][1] == -1);
            return;
        } else if (this.lives > this.swapFrames) {
            this.lives = 0;
            // 按横坐标重新排列并归位
            int[] rowBuffer = new int[4];
            // This exchange pass leaves the rows in ascending x, so the row index again equals the
            // left-to-right position; whole rows move, so the slot link in [0] follows each box.
            for (int i = 0; i < this.boxes.length; i++) {
                for (int j = 0; j < this.boxes.length; j++) {
                    if (this.boxes[j][2] > this.boxes[i][2]) {
                        System.arraycopy(this.boxes[i], 0, rowBuffer, 0, rowBuffer.length);
                        System.arraycopy(this.boxes[j], 0, this.boxes[i], 0, this.boxes[j].length);
                        System.arraycopy(rowBuffer, 0, this.boxes[j], 0, rowBuffer.length);
                    }
                }
            }
            // Snaps every box to its exact home x and to y 90, removing the rounding gap.
            for (int i = 0; i < 3; i++) {
                this.boxes[i][2] = this.table[0][i] + 100;
                this.boxes[i][3] = 90;
            }
            return;
        } else {
            // 两个箱子沿半圆交换位置
            this.lives++;
            // The left box moves right over the top of the arc and the right box moves left under
            // it; the y offset sqrt(r² - (t - r)²) traces a half circle of radius scrollMax about
            // the midpoint, largest at t = r.
            this.boxes[this.picks[0]][2] += (this.scrollMax << 1) / this.swapFrames;
            int travelled = ((this.scrollMax << 1) / this.swapFrames) * this.lives;
            this.boxes[this.picks[0]][3] = 90 - BattleScreen.isqrt(this.scrollMax * this.scrollMax - (travelled - this.scrollMax) * (travelled - this.scrollMax));
            this.boxes[this.picks[1]][2] -= (this.scrollMax << 1) / this.swapFrames;
            this.boxes[this.picks[1]][3] = 90 + BattleScreen.isqrt(this.scrollMax * this.scrollMax - (travelled - this.scrollMax) * (travelled - this.scrollMax));
            return;
        }
    } else if (this.state == 4) {
        // In state 4 a chosen side box slides toward the centre x 84 by a seventh of its home
        // offset per frame: box 2 moves 8 px at a time from 140 and stops at 84 after 7 frames,
        // and box 0 moves 7 px at a time from 30 and stops at 86. The centre box does not move.
        if ((this.game.cursorCol == 2 && this.boxes[this.game.cursorCol][2] > this.table[0][1] + 100)
                || (this.game.cursorCol == 0 && this.boxes[this.game.cursorCol][2] < this.table[0][1] + 100)) {
            this.boxes[this.game.cursorCol][2] += (this.table[0][1] - this.table[0][this.game.cursorCol]) / 7;
        }
    }
}


/**
 * Box game keys: rules-page handling as in the other games, Left/Right to choose a box in state 3,
 * and Select to confirm the choice and then to move on from the result in state 4.
 */
public final void c(int key) {
    if (this.state == 0) {
        if (BattleScreen.isUpDownKey(key)) {
            this.game.rowCursor = BattleScreen.wrapIndex(this.game.rowCursor, 0, this.game.column, key);
            if (this.game.rowCursor < 0) {
                this.game.rowCursor = 0;
            }
        } else if (BattleScreen.isBackKey(key)) {
            this.game.clearKeyPending();

            // Leaving also clears the memory grids and every box-game array.
            if (game.confirmState == 0) {
                this.game.menuItems = null;
                this.game.messages = null;
                this.grid = null;
                this.revealed = null;
                this.boxImages = null;
                this.picks = null;
                this.table = null;
                this.boxes = null;
                this.fighterImages = null;
                this.spriteFrames = null;
                this.spriteData = null;
                BattleScreen.screenId = -10;
            } else {
                game.confirmState = 0;
            }
        } else if (BattleScreen.isSelectKey(key)) {
            this.game.clearKeyPending();

            if (game.confirmState == 1) {
                if (this.game.spendGold(this.game.miniGamePrice, true)) {
                    c(1, this.difficulty);
                    return;
                }
            }
            game.confirmState = 1;
        }
    } else if (this.state == 3) {
        if (BattleScreen.isLeftRightKey(key)) {
            this.game.cursorCol = BattleScreen.wrapIndex(this.game.cursorCol, 0, this.boxes.length - 1, key);
        } else if (BattleScreen.isSelectKey(key)) {
            this.game.clearKeyPending();
            this.state = 4;
            // Right when the chosen column equals the target row, both counted left to right.
            this.result = (byte) ((this.game.cursorCol == this.game.rowCursor) ? 1 : -1);
        }
    } else if (this.state == 4 && BattleScreen.isSelectKey(key)) {
        this.game.clearKeyPending();
        if (this.result == 1) {
            byte outcome;
            // Enough wins pays the price back plus 150 * level² + 25 * (2 - level): 250, 575 or
            // 1200 gold for levels 0-2.
            if (++this.wins >= this.table[3][this.difficulty]) {
                int reward = this.game.miniGamePrice + (this.difficulty * this.difficulty * 150) + ((2 - this.difficulty) * 25);
                this.game.gold += reward;
                this.game.showMessage("获得金钱：" + reward, 0);
                this.game.owner.progressData[8] |= (1 << this.difficulty);
                // Counts level-2 set wins. A level-2 loss before the count reaches 3 resets it to
                // 0, and at 3 the return to the rules page grants pet 83 once and sets the count
                // to 4.
                if (this.difficulty == 2 && this.game.owner.progressData[9] < 3) {
                    this.game.owner.progressData[9]++;
                }
                outcome = 2;
            } else {
                outcome = 3;
            }

            this.result = outcome;
            // Not enough wins yet, so a new shuffle with new figures starts; wins carries over
            // because c(1, ...) does not reset it.
            if (this.result == 3) {
                c(1, this.difficulty);
                return;
            }
        } else if (this.result == -1 || (this.result == 2 && this.game.messageState == 0)) {
            if (this.result == 2 && this.game.owner.progressData[9] == 3) {
                this.game.owner.progressData[9] = 4;
                this.game.addPet(83, 25, 0, -1);
            } else if (this.result == -1 && this.difficulty == 2 && this.game.owner.progressData[9] < 3) {
                this.game.owner.progressData[9] = 0;
            }

            c(0, this.difficulty);
        }
    }
}












//sprite eater

public final void d(int mode, int level) {
    // Sets up the catcher. Mode -1 loads the background, allocates the item slots, builds the
    // table and picks the rules text by level; mode 0 resets score, countdown and bar and clears
    // every slot; mode 1 starts the countdown. Clearing the slots needs fallingItems from an
    // earlier mode -1 call.
    BattleScreen.screenId = 73;
    if (mode < 1) {
        this.state = 0;
        this.catcherFrame = (byte) 6;
        this.lives = (byte) 0;
        // Start countdown, run by the draw method and shown as 6 down to 0 before the start title.
        this.timer = (short) 60;
        this.spawnIndex = (byte) 0;
        this.game.rowCursor = 0;
        this.game.confirmState = 0;
        this.score = (short) 0;
        this.game.linesPerPage = 7;
        this.game.miniGamePrice = 10;
        this.game.message = "价格：" + this.game.miniGamePrice;
        if (mode == -1) {
            //资源
            this.fighterImages = null;
            this.fighterImages = new Image[1];
            this.fighterImages[0] = BattleScreen.loadImage("data/map/1");
            byte[] data = this.game.loadResource("data/gamee.data", -1);
            this.game.cursor = 0;
            this.bgModules = this.game.readShortGrid(data, 2);
            this.bgFrames = this.game.readShortCube(data, 2);
            //气泡
            this.fallingItems = null;
            this.fallingItems = new short[this.laneCount][this.slotsPerLane][4];
            this.table = null;
            // Rows come in threes per level d: row 3d is points per kind, 3d+1 the item id drawn
            // for each kind (a negative id would be drawn as a number), and 3d+2 the cumulative
            // chances out of 100; row 9 holds the fall speeds 4, 8 and 10. At level 0 the six
            // kinds come up 20, 20, 20, 15, 5 and 20 percent of the time, and the last one scores
            // -8.
            this.table = new byte[][]{{(byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 8, (byte) -8}, {(byte) 0, (byte) 1, (byte) 2, (byte) 4, (byte) 11, (byte) 27}, {(byte) 20, (byte) 40, (byte) 60, (byte) 75, (byte) 80, (byte) 100}, {(byte) 2, (byte) 4, (byte) 6, (byte) 8, (byte) 15, (byte) -20}, {(byte) 18, (byte) 22, (byte) 24, (byte) 20, (byte) 21, (byte) 26}, {(byte) 20, (byte) 35, (byte) 50, (byte) 65, (byte) 70, (byte) 100}, {(byte) 10, (byte) 13, (byte) 16, (byte) 20, (byte) 30, (byte) -85}, {(byte) 19, (byte) 25, (byte) 23, (byte) 7, (byte) 17, (byte) 34}, {(byte) 20, (byte) 35, (byte) 50, (byte) 65, (byte) 75, (byte) 100}, {(byte) 4, (byte) 8, (byte) 10}};
            this.game.cursor = 0;
            this.difficulty = (byte) level;
            // The rules text for each level is a separate string in gamee.d, picked by difficulty.
            StringBuffer[] buffers = this.game.readStrings(this.game.loadResource("data/gamee.d", -1));
            this.game.setTextLines(buffers[this.difficulty].toString(), 134, 0);
            this.game.column = (byte) (this.game.messages.length - this.game.linesPerPage);
            this.catcherWidth = (byte) 3;
        }
        // This centres the bar on x = 88: catcherWidth*16 pixels wide, minus half of catcherWidth-1 cells.
        // For example, a catcherWidth of 3 gives 88 - 16 = 72.
        this.offsetX = (short) (88 - (((this.catcherWidth - 1) << 3)));
        // 127 表示空位
        int lane = this.fallingItems.length - 1;
        while (lane > -1) {
            int slot = this.fallingItems[lane].length - 1;
            while (slot > -1) {
                this.fallingItems[lane][slot][0] = (short) 127;
                slot--;
            }
            lane--;
        }
    } else {
        // Score, slots and bar were already reset by the mode 0 call that showed the rules page.
        this.state = 1;
    }
}


/**
 * Draws the catcher: either the rules page with item icons, or the background, items, bar, score
 * and timer text. The draw also moves the items and runs the start countdown, so play speed
 * follows the draw rate.
 */
public final void d(Graphics g) {
    this.game.clearScreen();
    if (this.state == 0) {
        this.game.drawFrame(2, 2, 172, 204, 1);
        this.game.drawFrame(4, 22, 164, 164, 0);
        this.game.drawDialog(4, 202, 164, 45, 0);
        this.game.drawDialog(4, 10, 164, 45, 1);
        this.game.drawSoftKeys(true, true);
        this.game.drawTab(12, 152, 146, 36, 0);
        this.game.drawTab(10, 26, 152, 123, 0);
        this.game.drawStyledText("游戏规则", 88, 4, 17, 3, 0);
        this.game.drawWrappedText(this.game.message, 88, 156, 12);
        this.game.drawCurrency(88, 188, false);
        this.game.drawScrollBar(156, 36, 108, this.game.rowCursor, (this.game.column + 1), false);
        int firstLine = this.game.rowCursor, line = firstLine;
        while (line < firstLine + this.game.linesPerPage && line < this.game.messages.length) {
            // 以 <编号> 开头的行前面画出物品图标
            if (this.game.messages[line].toString().charAt(0) == '<') {
                // A line such as "<16>..." draws item 16 at x 27 and the text after '>' at x 53.
                byte itemId = (byte) Integer.parseInt(this.game.messages[line].toString().substring(1, this.game.messages[line].toString().indexOf(">")));
                this.game.drawItem(itemId, 27, 27 + ((line - firstLine) * 17), 0, g);
                this.game.drawStyledText(this.game.messages[line].toString().substring(this.game.messages[line].toString().indexOf(">") + 1, this.game.messages[line].length()), 53, 27 + ((line - firstLine) * 17), 0, 0, 0);
            } else {
                this.game.drawStyledText(this.game.messages[line].toString(), 17, 27 + ((line - firstLine) * 17), 0, 0, 0);
            }
            line++;
        }
		
		if (this.game.confirmState == 1) {
			this.game.drawTitleBar("是否继续？", 152, 0);
		}
		
        return;
    }
    this.game.drawSpriteShort(g, this.fighterImages[0], this.bgModules, this.bgFrames, 0, 88, 104, 0);
    // Items are clipped above y 178, where the bar is drawn.
    g.setClip(0, 0, 176, 178);
    int lane = this.fallingItems.length - 1;
    while (lane > -1) {
        int slot = this.fallingItems[lane].length - 1;
        while (slot > -1) {
            if (this.fallingItems[lane][slot][0] != 127) {
                // A falling item moves down by its speed until y reaches 208, then its slot is
                // freed.
                if (this.fallingItems[lane][slot][3] > 0) {
                    if (this.table[(this.difficulty * 3) + 1][this.fallingItems[lane][slot][0]] > -1) {
                        this.game.drawItem(this.table[(this.difficulty * 3) + 1][this.fallingItems[lane][slot][0]], (int) this.fallingItems[lane][slot][1], (int) this.fallingItems[lane][slot][2], 36, g);
                    } else {
                        this.game.drawDigits(this.table[(this.difficulty * 3) + 1][this.fallingItems[lane][slot][0]] + "", (int) this.fallingItems[lane][slot][1], (int) this.fallingItems[lane][slot][2], 0, 1);
                    }
                    if (this.fallingItems[lane][slot][2] < 208) {
                        this.fallingItems[lane][slot][2] += this.fallingItems[lane][slot][3];
                    } else {
                        this.fallingItems[lane][slot][0] = (short) 127;
                    }
                } else if (this.fallingItems[lane][slot][3] < 0) {
                    // 已接住：向上飘出得分
                    this.fallingItems[lane][slot][2] += this.fallingItems[lane][slot][3];
                    // Positive points get a '+' sign; negative ones already carry '-'.
                    this.game.drawDigits((this.table[this.difficulty * 3][this.fallingItems[lane][slot][0]] > 0 ? "+" : "") + this.table[this.difficulty * 3][this.fallingItems[lane][slot][0]], (int) this.fallingItems[lane][slot][1], (int) this.fallingItems[lane][slot][2], 0, 0);
                    // The speed climbs from -6 toward 0, so the label rises 6 + 5 + 4 + 3 + 2 + 1
                    // = 21 px, and the slot is freed when the speed reaches 0.
                    this.fallingItems[lane][slot][3]++;
                } else {
                    this.fallingItems[lane][slot][0] = (short) 127;
                }
            }
            slot--;
        }
        lane--;
    }
    g.setClip(0, 0, 176, 208);
    byte i = 0;
    while (i < this.catcherWidth) {
        this.game.world.draw(g, 0, this.offsetX + (i << 4), 178, this.catcherFrame);
        i++;
    }
    // The moving frame therefore shows only on frames where a move key was handled.
    this.catcherFrame = (byte) 6;
    if (this.state < 4) {
        this.game.drawStyledText("分数：" + this.score, 88, 188, 17, 7, 0);
        // timer goes below 0 here after the countdown; once it passes -20 (about 21 frames of the
        // start title), play begins with 510 frames.
        if (this.state == 1 && this.timer-- < -20) {
            this.timer = (short) 510;
            this.state = 2;
        }
        if (this.state == 3) {
            this.game.drawStyledText("游戏结束", 88, 10, 17, 6, 0);
        } else if (this.timer > -1) {
            this.game.drawStyledText((this.timer / 10) + "", 88, 10, 17, 6, 0);
        } else {
            this.game.drawStyledText("游戏开始", 88, 10, 17, 6, 0);
        }
    }
    this.game.drawSoftKeys(this.state == 0, this.state == 0);
}

/**
 * Catcher frame update. State 2 spawns batches, catches items that touch the bar and counts timer
 * down to 0; state 3 shows the end title for 50 frames and then pays score / 5 gold; state 4 waits
 * for the message to close and returns to the rules page.
 */
public final void d() {
    if (this.state == 2) {
        if (this.lives == 0) {
            // 生成一批下落物
            this.lives = (byte) (BattleScreen.randomInt(5) + 6);
            // The batch size is randomInt(4 + difficulty) + 2 + difficulty. At difficulty 0 that
            // is 2..5, and at difficulty 2 it is 4..9. It must stay at or below laneCount (10), or the
            // search for a free lane below never ends.
            this.scrollMax = (byte) (BattleScreen.randomInt(4 + this.difficulty) + 2 + this.difficulty);
            this.picks = null;
            this.picks = new byte[this.laneCount];
            int spawned = 0;
            while (spawned < this.scrollMax) {
                byte lane;
                do {
                    lane = (byte) BattleScreen.randomInt(this.laneCount);
                } while (this.picks[lane] != 0);
                // A roll of 0-99 selects the first kind whose cumulative chance exceeds it: at
                // level 0 a roll of 72 passes 20, 40 and 60 and stops at 75, giving kind 3. The
                // last threshold is 100, so every roll finds a kind.
                byte color = (byte) BattleScreen.randomInt(100);
                int kind = 0;
                while (kind < this.table[(this.difficulty * 3) + 1].length) {
                    if (color < this.table[(this.difficulty * 3) + 2][kind]) {
                        color = (byte) kind;
                        break;
                    }
                    kind++;
                }
                this.picks[lane] = 1;
                // Each batch writes into column spawnIndex of every chosen lane. spawnIndex cycles
                // 0..slotsPerLane-1, so a slot is reused after slotsPerLane batches even if its old item is still
                // falling.
                this.fallingItems[lane][this.spawnIndex][0] = (short) color;
                // x is lane * 16 and y starts at 0; the speed is 4, 8 or 10.
                this.fallingItems[lane][this.spawnIndex][1] = (short) (lane << 4);
                this.fallingItems[lane][this.spawnIndex][2] = 0;
                this.fallingItems[lane][this.spawnIndex][3] = (short) this.table[9][BattleScreen.randomInt(3)];
                spawned++;
            }
            int oldIndex = this.spawnIndex;
            this.spawnIndex = (byte) (oldIndex + 1);
            // spawnIndex wraps after slotsPerLane - 1, so it stays inside the slotsPerLane slots of each lane.
            if (oldIndex >= this.slotsPerLane - 1) {
                this.spawnIndex = (byte) 0;
            }
        } else {
            this.lives--;
        }
        int lane = this.fallingItems.length - 1;
        while (lane > -1) {
            int slot = this.fallingItems[lane].length - 1;
            while (slot > -1) {
                // The item's 16x16 box, from y - 16 to y, is tested against a 30 px tall area from
                // y 143 that starts 8 px left of the bar and is 16 * catcherWidth wide. Only items
                // with a speed of 0 or more are tested, and setting the speed to -6 means each
                // item scores once.
                if (this.fallingItems[lane][slot][0] != 127 && this.fallingItems[lane][slot][3] >= 0 && BattleScreen.hitTest((int) this.fallingItems[lane][slot][1], (int) this.fallingItems[lane][slot][2] - 16, 16, 16, this.offsetX - 8, 143, 16 * this.catcherWidth, 30)) {
                    this.fallingItems[lane][slot][3] = (short) -6;
                    this.score = (short) (this.score + this.table[this.difficulty * 3][this.fallingItems[lane][slot][0]]);
                }
                slot--;
            }
            lane--;
        }
        if (this.timer == 0) {
            this.state = 3;
            this.timer = (short) 50;
        } else {
            this.timer = (short) ((this.timer - 1) & '￿');
        }
    } else if (this.state == 3) {
        if (this.timer == 0) {
            this.state = (byte) 4;
            this.game.owner.progressData[10] |= (1 << this.difficulty);
            // Counts level-2 runs scoring 500 or more, up to 10; when the count reads 10 on return
            // to the rules page, pet 82 is granted once and the count becomes 11.
            if (this.difficulty == 2 && this.game.owner.progressData[11] < 10 && this.score > 499) {
                this.game.owner.progressData[11]++;
            }
            // Division truncates toward zero: 237 points pay 47 gold, and -37 points cost 7.
            this.score = (short) (this.score / 5);
            this.game.gold += this.score;
            if (this.game.gold < 0) {
                this.game.gold = 0;
            }
            this.game.showMessage(((this.score < 0) ? "失去：" : "获得：") + BattleScreen.abs(this.score) + "金", 0);
        } else {
            this.timer = (short) ((this.timer - 1) & '￿');
        }
    } else if (this.state == 4 && this.game.messageState == 0) {
        if (this.game.owner.progressData[11] == 10) {
            this.game.owner.progressData[11] = (byte) 11;
            this.game.addPet(82, 25, 0, -1);
        }
        d(0, this.difficulty);
    }
}



/**
 * Catcher keys. State 0 is the rules page, handled as in the other games, with key repeat checked
 * only for scrolling; in every other state keys -3 and -4 move the bar 6 px left or right and show
 * the moving frame.
 */
public final void d(int key) {
    if (this.state == 0) {
        if (BattleScreen.isUpDownKey(key)) {
            if (this.game.owner.keyRepeatWaiting()) {
                return;
            }
            this.game.rowCursor = BattleScreen.wrapIndex(this.game.rowCursor, 0, this.game.column, key);
            if (this.game.rowCursor < 0) {
                this.game.rowCursor = 0;
            }
        } else if (BattleScreen.isBackKey(key)) {
            this.game.clearKeyPending();

            if (game.confirmState == 0) {
                this.game.menuItems = null;
                this.game.messages = null;
                this.fallingItems = null;
                this.fighterImages = null;
                this.bgModules = null;
                this.bgFrames = null;
                BattleScreen.screenId = -10;
            } else {
                game.confirmState = 0;
            }
        } else if (BattleScreen.isSelectKey(key)) {
            this.game.clearKeyPending();

            if (game.confirmState == 1) {
                if (this.game.spendGold(this.game.miniGamePrice, true)) {
                    d(1, this.difficulty);
                    return;
                }
            }
            game.confirmState = 1;
        }
    } else if (key == -3 && this.offsetX > 8) {
        // Starting from 72, the bar stops at 6, the first value not above 8.
        this.offsetX = (short) (this.offsetX - 6);
        this.catcherFrame = (byte) 5;
        this.game.world.direction = 3;
        return;
    } else if (key == -4 && this.offsetX < 168 - ((this.catcherWidth - 1) << 4)) {
        this.offsetX = (short) (this.offsetX + 6);
        this.catcherFrame = (byte) 5;
        this.game.world.direction = 4;
    }

}


}
