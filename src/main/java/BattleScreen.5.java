import javax.microedition.lcdui.Image;

public final class BattleScreen extends ScreenPainter {

    PhoneInputScreen phoneScreen;
    String inputText = "";
    int levelIndex = 0;
    public Player player;
    public PanelHandler panel;
    public Pet[] party;                    // 我方宠物列表
    private Pet[] storedPets;              // 寄存的宠物
    private Pet[] enemies;                 // 敌方宠物
    public int gold = 1000;                // 金钱
    public int badges = 10;                // 徽章
    public byte capacity = 10;
    public byte[] catchRecords;            // 图鉴收集记录，0 = 未收集
    public byte difficulty = 1;
    private byte pageIndex;
    public byte column;
    public byte choice = -1;
    public byte holdState;
    static int screenId = 0x1;
    private byte subState = 0;             // 战斗菜单子状态：2菜单/3技能/4/5/9已选定
    private byte pendingAction;
    private byte battleType;               // 为 4 时才允许逃跑
    private byte activeSide = 0;
    private byte[][][] itemTable;          // 背包道具：[页][序号][0 = 道具ID, 1 = 数量]
    private byte[] itemCounts;             // 各页道具数量
    private StringBuffer[] itemTexts;
    private StringBuffer[] itemHints;
    private Image[] itemIcons;
    private byte[][] shopItemIds;          // 商店道具列表
    private short[][] moveTable;
    public byte confirmFlag = 0;
    private byte pageSize = 8;
    private byte energy = 0;
    private byte[][] bookEntries;          // 图鉴条目
    int score = 0;                         // 当前道具单价
    private byte[][] descriptions2;
    private int keyCode;
    public byte messageState;
    private short timer;
    private short delay;
    private byte menuDepth = 1;
    private Image[] battleImages = new Image[2];
    private byte[][] selection;
    private byte optionIndex = 0;
    private byte mpRegen = 0;
    private byte learnSkillId;             // 正在学习的技能ID
    public byte[][] animTable;
    private byte[] hitBoxes;               // 技能书所需训练师等级
    public byte[] attributeTable;
    private byte[] skillSlots = new byte[9];   // 技能列表，[8] 为数量
    private byte[][] skillData;            // 技能数据，[1] 为所需法力

    // 按键分发：按当前画面处理按键
    public final void onKey(int key) {
        keyCode = key;
        // screenId 98 accepts only key 48; screenId is restored both before and after setLevel(0)
        // because setLevel may change it.
        if (screenId == 98) { if (key == 48) { screenId = owner.returnScreen; setLevel(0); screenId = owner.returnScreen; owner.enterScene(owner.scene.id, true); } GameCanvas.keyPending = false; return; }

        // ---------- 消息显示中 ----------
        if (messageState > 0) { GameCanvas.keyPending = false; return; }

        // A negative messageState message waits for delay to reach 0 and then a select key before
        // clearing.
        if (messageState < 0) { if (delay == 0 && isSelectKey(key)) messageState = 0; GameCanvas.keyPending = false; return; }

        switch (screenId) {

        // ---------- 战斗菜单 ----------
        case -31:
            { int k = key; BattleScreen _s = this;
            if (owner.isBusy()) break;
            switch (_s.subState) {

                // ---- 主菜单：攻击/道具/换宠/捕捉/逃跑 ----
                case 2:
                    if (isOtherSideKey(k)) {
                        _s.slotX = wrapIndex(_s.slotX, 0, _s.menuItems.length - 1, k);
                    } else if (isSelectKey(k)) {
                        if (_s.slotX == 0) {
                            // attrs[9] at 0 blocks attacking entirely; item use, switching,
                            // catching and escape remain open.
                            if (_s.party[_s.selection[1][0]].attrs[9] == 0) {
                                _s.showMessage("\u5ba0\u7269\u5fe0\u8bda\u5ea6\u4e3a0\uff0c\u8bf7\u7acb\u523b\u8865\u5145\uff01", -1);
                                break;
                            }
                            _s.subState = 3;
                            // 跳过被动技能
                            while (_s.skillSlots[_s.mpRegen] > 32) _s.mpRegen++;
                            _s.selectedIndex = _s.mpRegen;
                            // Scroll the list so the cursor sits near the bottom of a 6-row
                            // window; e.g. cursor 8 gives scrollTop 3, cursors 0..5 give 0.
                            _s.scrollTop = (byte)(_s.selectedIndex - 5);
                            if (_s.scrollTop < 1) _s.scrollTop = 0;
                        } else if (_s.slotX == 1) {
                            // Status 4 blocks both items and switching, but not attacking or
                            // catching.
                            if (_s.party[_s.selection[1][0]].status == 4) {
                                _s.showMessage("\u7981\u9522\u4e2d\u65e0\u6cd5\u4f7f\u7528\u9053\u5177\uff01", -1);
                                break;
                            }
                            _s.openBag(0);
                        } else if (_s.slotX == 2) {
                            if (_s.party[_s.selection[1][0]].status == 4) {
                                _s.showMessage("\u7981\u9522\u4e2d\u65e0\u6cd5\u66f4\u6362\u5ba0\u7269\uff01", -1);
                                break;
                            }
                            // difficulty -2 marks the pet list as opened from battle, so backing
                            // out of it returns to the battle menu (see the pet list back
                            // handling).
                            _s.difficulty = -2;
                            _s.openPetList();
                        } else if (_s.slotX == 3) {
                            _s.openCatchMenu(0, 0);
                        } else if (_s.slotX == 4) {
                            if (_s.battleType == 4) {
                                // Escape chance is the own pet's attrs[2] minus the enemy's
                                // attrs[2], plus 60; e.g. 45 vs 30 gives 75, so random(100) values
                                // 75..99 fail (25% failure). A difference of -60 or less makes
                                // every roll fail, +40 or more makes none fail.
                                short chance = (short)(_s.party[_s.selection[1][0]].attrs[2] - _s.enemies[_s.selection[0][0]].attrs[2] + 60);
                                int outcome = 0;
                                if (random(100) >= chance) outcome = 1;
                                // A pet matching skill 41 always escapes and overrides both the
                                // failed roll and statuses 3/4; otherwise status 3 or 4 blocks
                                // escape even after a successful roll.
                                if (matchesSecondary(_s.party[_s.selection[1][0]], 41)) outcome = 0;
                                else if (_s.party[_s.selection[1][0]].status == 3 || _s.party[_s.selection[1][0]].status == 4) outcome = 2;
                                if (outcome == 0) {
                                    _s.endBattle();
                                    _s.resetBattle();
                                    _s.returnToMap();
                                } else if (outcome == 1) {
                                    _s.showMessage("\u9003\u8dd1\u5931\u8d25\uff01", 1);
                                    // On failure the turn is consumed: the enemy side gets flag
                                    // [4] = 1, ours 0, and subState 9 hands control to the
                                    // resolved-turn step without a chosen skill.
                                    _s.selection[0][4] = 1;
                                    _s.selection[1][4] = 0;
                                    _s.subState = 9;
                                } else {
                                    _s.showMessage("\u88ab\u602a\u7269" + (_s.party[_s.selection[1][0]].status == 4 ? "\u7981\u9522\u4e2d" : "\u7684\u7535\u773c\u9b45\u60d1\u4e86") + "\uff0c" + "\u65e0\u6cd5\u9003\u8dd1\uff01", 1);
                                }
                                break;
                            }
                            // Any battle type other than 4 refuses escape outright and leaves
                            // subState at 2.
                            _s.showMessage("\u65e0\u6cd5\u9003\u8dd1\uff01", 0);
                        }
                    }
                    break;

                // ---- 技能列表 ----
                case 3:
                    if (isSideKey(k)) {
                        // mpRegen follows the cursor so reopening the skill list resumes on the
                        // last highlighted skill.
                        _s.updateScroll(0, _s.skillSlots[8], 6, k); _s.mpRegen = _s.selectedIndex;
                    } else if (isSelectKey(k)) {
                        if (_s.skillSlots[_s.selectedIndex] > 32) { _s.showMessage("\u88ab\u52a8\u6280\u80fd\u65e0\u6cd5\u4f7f\u7528!", 0); }
                        else if (_s.party[_s.selection[1][0]].vitals[1] >= _s.skillData[_s.skillSlots[_s.selectedIndex]][1]) { _s.selection[_s.activeSide][2] = _s.skillSlots[_s.selectedIndex]; _s.subState = 9; }
                        else { _s.showMessage("\u9700\u8981\u7684\u6cd5\u529b\u503c\u4e0d\u591f\uff01", 0); }
                    } else if (isBackKey(k)) { _s.subState = 2; }
                    break;

                case 4:
                    if (isSideKey(k)) { _s.updateScroll(0, 6, _s.skillSlots[8], k); }
                    else if (!isSelectKey(k) && isBackKey(k)) { _s.subState = 2; }
                    break;

                case 5:
                    if (isSideKey(k)) { _s.updateScroll(0, 6, _s.skillSlots[8], k); }
                    else if (!isSelectKey(k) && isBackKey(k)) { _s.subState = 2; }
                    break;

                default:
                    break;
            }
            }
            break;

        case -21:
            if (!owner.isBusy() && holdState == 1 && delay == 0) holdState = 0;
            break;

        case -20:
            if (owner.isBusy()) return;
            player.handleMoveKey(key);
            break;

        case -15:
            if (owner.isBusy()) return;
            if (holdState == 1 && delay == 0) holdState = 0;
            break;

        case -10:
            player.handleGridKey(key);
            break;

        // ---------- 商店 ----------
        case 18:
            { int k = key; BattleScreen _s = this;
            if (owner.isBusy()) break;
            if (_s.choice == -1) {
                if (isOtherSideKey(k) && _s.slotY != 0) {
                    _s.slotX = wrapIndex(_s.slotX, 0, 2, k);
                    _s.selectedIndex = 0;
                    _s.scrollTop = 0;
                } else if (isSideKey(k)) {
                    // On the sell page (slotY 1) the list length is the bag count for that page;
                    // on buy pages it is the shop list length.
                    _s.updateScroll(0, _s.slotY == 1 ? (int) _s.itemCounts[_s.slotX] : _s.shopItemIds[_s.slotX].length, _s.pageSize, k);
                } else if (isSelectKey(k)) {
                    // Selling prices by the bag item's id, buying by the shop row index; the last
                    // argument tells getPrice which one it received.
                    _s.choice = 1; _s.score = _s.getPrice(_s.slotX, _s.slotY != 1 ? (int) _s.selectedIndex : (int) _s.itemTable[_s.slotX][_s.selectedIndex][0], _s.slotY != 1);
                    // column is the quantity ceiling: the owned count when selling, 99 when
                    // buying.
                    _s.column = _s.slotY == 1 ? _s.itemTable[_s.slotX][_s.selectedIndex][1] : (byte) 99;
                    // An owned count below 1 cancels the quantity picker at once.
                    if (_s.slotY == 1 && _s.column < 1) _s.choice = -1;
                } else if (isBackKey(k)) { _s.shopItemIds = null;
                    _s.moveTable = null;
                    // difficulty -1 means the shop was entered from the battle menu, so back
                    // returns there with slot 3 selected.
                    if (_s.difficulty == -1) { _s.initMenus(); _s.slotX = 3; }
                    else _s.returnToMap();
                }
            } else {
                // Quantity wraps between 1 and column, and only before the confirm prompt is
                // shown.
                if (_s.confirmFlag == 0 && isOtherSideKey(k)) { _s.choice = wrapIndex(_s.choice, 1, _s.column, k); }
                else if (isSelectKey(k)) {
                    // A purchase or sale needs two select presses: the first sets confirmFlag, the
                    // second commits.
                    if (_s.confirmFlag == 1) {
                        if (_s.slotY == 1) {
                            // 卖出
                            _s.gold += _s.score * _s.choice;
                            _s.removeItem(_s.itemTable[_s.slotX][_s.selectedIndex][0], _s.choice);
                            // After a sale that empties the last row, the cursor and scroll both
                            // step back one, clamped at 0.
                            if (_s.selectedIndex >= _s.itemCounts[_s.slotX]) { if (--_s.selectedIndex < 0) _s.selectedIndex = 0; if (--_s.scrollTop < 0) _s.scrollTop = 0; }
                        } else {
                            // 买入：第 2 页用徽章支付，其余用金钱
                            byte itemId = _s.shopItemIds[_s.slotX][_s.selectedIndex];
                            byte amount = _s.choice;
                            // Shop page 2 is paid in badges; all others in gold. score is the unit
                            // price, so cost is score times amount.
                            boolean payGold = _s.slotX != 2;
                            boolean paid;
                            // The stack limit is 99 per item, counting existing stock plus the
                            // requested amount.
                            if (_s.countItem(-2, itemId, true) + amount > 99) {
                                _s.showMessage("\u6570\u91cf\u5df2\u5230\u4e0a\u9650", 0);
                                paid = false;
                            } else if (payGold) {
                                if (_s.gold >= _s.score * amount) {
                                    _s.gold -= _s.score * amount;
                                    paid = true;
                                } else {
                                    if (_s.gold < _s.score * amount) {
                                        _s.showMessage("\u91d1\u94b1\u4e0d\u8db3\uff01", 0);
                                        _s.player.showShortage(0, true, false, 4);
                                    } else {
                                        _s.showMessage("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\u3002", 0);
                                    }
                                    paid = false;
                                }
                            } else if (_s.badges >= _s.score * amount) {
                                _s.badges -= _s.score * amount;
                                paid = true;
                            } else {
                                if (_s.badges < _s.score * amount) {
                                    _s.showMessage("\u5fbd\u7ae0\u4e0d\u8db3\uff01", 0);
                                    _s.player.showShortage(2, true, false, 4);
                                } else {
                                    _s.showMessage("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\u3002", 0);
                                }
                                paid = false;
                            }
                            if (paid)
                                _s.addItemCount(_s.shopItemIds[_s.slotX][_s.selectedIndex], _s.choice);
                        }
                        // Both reset after commit whether or not the purchase went through.
                        _s.confirmFlag = 0; _s.choice = -1;
                    } else { _s.confirmFlag = 1; }
                } else if (isBackKey(k)) {
                    if (_s.confirmFlag == 0) _s.choice = -1;
                    else { _s.confirmFlag = 0; }
                }
            }
            }
            break;

        case 22:
            handleKey();
            break;

        // ---------- 背包 ----------
        case 25:
            { if (owner.isBusy()) return; int k = key; BattleScreen _s = this;
            if (choice == -1) {
                if (isSelectKey(k) && _s.itemCounts[_s.cursorCol] > 0) {
                    byte page = _s.cursorCol;
                    byte row = _s.selectedIndex;
                    String text = "\u8fd4\u56de";
                    byte itemId = _s.itemTable[page][row][0];
                    boolean usable = false;
                    // Page 0 items and ids 16/17 can be used; in battle (difficulty -1) ids 14 and
                    // 15 are excluded, outside battle ids 8 to 11.
                    if (page == 0 || itemId == 16 || itemId == 17) {
                        if (_s.difficulty == -1) {
                            usable = itemId != 14 && itemId != 15;
                        } else {
                            usable = itemId != 9 && itemId != 10 && itemId != 11 && itemId != 8;
                        }
                    }
                    if (usable) { text = "\u4f7f\u7528#n\u8fd4\u56de"; }
                    else if (page == 2) { text = "\u5b66\u4e60#n\u8fd4\u56de"; }
                    _s.setTextLines(text, 176, 0);
                    _s.choice = 0;
                } else if (isOtherSideKey(k)) {
                    _s.cursorCol = wrapIndex(_s.cursorCol, 0, _s.menuItems.length - 1, k); _s.scrollTop = _s.keyHeld[_s.cursorCol]; _s.selectedIndex = _s.keyStates[_s.cursorCol];
                    // When switching pages, the remembered cursor is clamped to the new page's
                    // item count, and the clamped position is stored back.
                    if(_s.selectedIndex >= _s.itemCounts[_s.cursorCol]) { _s.selectedIndex = (byte)(_s.itemCounts[_s.cursorCol] - 1);
                        if(_s.selectedIndex < 0) _s.selectedIndex = 0;
                        _s.scrollTop = (byte)(_s.selectedIndex - _s.pageSize > 0 ? _s.selectedIndex - _s.pageSize : 0); _s.keyStates[_s.cursorCol] = _s.selectedIndex; _s.keyHeld[_s.cursorCol] = _s.scrollTop; }
                } else if (isBackKey(k)) {
                    // activeSide 9 means the bag was opened from the pet screen, so back reopens
                    // the pet list with activeSide 5.
                    if (_s.activeSide == 9) { _s.activeSide = 5; _s.lastKey = 0; _s.pendingAction = 0; _s.lastKey = 0; _s.openPetList(); }
                    else if (_s.difficulty == -1) { _s.activeSide = 1; _s.initMenus(); _s.loadNpc(""+_s.animTable[_s.party[0].attrs[0]][0], 1); _s.descriptions2 = null; }
                    else { _s.setLevel(0); _s.startBattle(3); _s.descriptions2 = null; }
                } else if (isSideKey(k)) {
                    if (_s.itemCounts[_s.cursorCol] > 0) _s.updateScroll(0, _s.itemCounts[_s.cursorCol], _s.pageSize, k);
                    _s.keyStates[_s.cursorCol] = _s.selectedIndex; _s.keyHeld[_s.cursorCol] = _s.scrollTop;
                }
            } else {
                _s.handleActionKey();
            }
            }
            break;

        // ---------- 宠物列表 ----------
        case 35:
            { if (owner.isBusy()) return;
            if (cursorRow == 0) {
                Pet [] pa = (activeSide == 6 ? storedPets : party); int k = key; Pet [] b2 = pa; BattleScreen _s = this;
                if (choice == -1) {
                    if (isSelectKey(k) && _s.column != 0) {
                        if (_s.difficulty == 1) {
                            if (_s.activeSide == 15) { _s.confirmPetChoice(); }
                            else if (_s.activeSide == 13) {
                                // 学习技能书
                                if (_s.learnSkillId + 9 >= 35 && _s.hitBoxes[_s.learnSkillId + 9 - 35] > _s.owner.playerStats[3]) { _s.drawFrame(-5, 76, 186, 64, 2); _s.showMessage("\u9700\u8981\u8bad\u7ec3\u5e08"+_s.hitBoxes[_s.learnSkillId + 9 - 35]+"\u7ea7\u624d\u80fd\u5b66\u4e60\uff01", 0); }
                                else if(matchesSecondary(b2[_s.selectedIndex], _s.learnSkillId)) { _s.showMessage(_s.getMonsterName(b2[_s.selectedIndex].attrs[0])+"\u5df2\u62e5\u6709\u8be5\u6280\u80fd", 0); }
                                else {
                                    // attrs[16] and attrs[17] are the two learnable skill slots,
                                    // with -1 meaning empty; when both are full, the replace panel
                                    // opens.
                                    if (b2[_s.selectedIndex].attrs[16] != -1 && b2[_s.selectedIndex].attrs[17] != -1) {
                                        // 技能栏已满，进入替换
                                        _s.sortSkills(b2[_s.selectedIndex]);
                                        _s.battleImages[1] = null; _s.battleImages[1] = loadImage("data/battle/" + b2[_s.selectedIndex].attrs[6]);
                                        _s.openSkillPanel(1, 0);
                                    } else {
                                        if (b2[_s.selectedIndex].attrs[16] == -1) b2[_s.selectedIndex].attrs[16] = _s.learnSkillId;
                                        else   b2[_s.selectedIndex].attrs[17] = _s.learnSkillId;
                                        _s.showMessage(_s.getMonsterName(b2[_s.selectedIndex].attrs[0])+"\u4e60\u5f97\u4e86\u6280\u80fd\uff1a"+_s.isqrt(_s.learnSkillId), 0);
                                        // The book is consumed only once the skill has actually
                                        // been learned.
                                        _s.removeItem(_s.learnSkillId + 9, 1);
                                        _s.openBag(2);
                                    }
                                }
                            } else {
                      StringBuffer buffer = new StringBuffer("\u5929\u8d4b#n\u6280\u80fd");
                      // activeSide 4 is the deposit view and 6 the storage view; releasing or
                      // selling requires more than one pet (column > 1).
                      if (_s.activeSide == 4) { if (b2[_s.selectedIndex].attrs[8] > 0) buffer.append("#n\u8fdb\u5316"); if (_s.column > 1) buffer.append("#n\u5b58\u653e#n\u5356\u5ba0"); }
                      else if (_s.activeSide == 6) { buffer.append("#n\u53d6\u51fa#n\u5356\u5ba0"); }
                      else { if (_s.selectedIndex != 0) buffer.append("#n\u53c2\u6218"); if (b2[_s.selectedIndex].attrs[8] > 0) buffer.append("#n\u8fdb\u5316"); if (_s.column > 1)   buffer.append("#n\u653e\u751f"); }
                      _s.setTextLines(buffer.toString(), 176, 3);
                      _s.choice = 0;
                            }
                        } else if (_s.difficulty < 0) { if (_s.activeSide == 15) _s.confirmPetChoice(); else { if(_s.selectedIndex != 0) _s.setTextLines("\u53c2\u6218#n\u6280\u80fd", 176, 3); else _s.setTextLines("\u6280\u80fd", 176, 3);   _s.choice = 0; } }
                    } else if (isBackKey(k)) {
          if (_s.activeSide == 13) { _s.openBag(2); }
          else if (_s.difficulty == 1) {
            if (_s.activeSide == 15) { _s.openBag(0); _s.activeSide = 3; }
            else if (_s.activeSide == 6 || _s.activeSide == 4) { _s.setLevel(0); _s.openDepositMenu(_s.activeSide == 6 ? 1 : 0); }
            else { _s.setLevel(0); _s.startBattle(2); }
          } else if (_s.difficulty == -2) { if (b2[0].vitals[0] > 0) { if (_s.selectedIndex != 0) { _s.loadNpc(""+_s.animTable[b2[0].attrs[0]][0], 1); } _s.initMenus(); } else { _s.showMessage("\u5f53\u524d\u5ba0\u7269\u4e0d\u80fd\u53c2\u6218", 0); } _s.difficulty = (byte)-1; }
          else if (_s.difficulty == -1) { if (_s.activeSide == 15) _s.openBag(0); else _s.showMessage("\u5f53\u524d\u5ba0\u7269\u4e0d\u80fd\u53c2\u6218", 0); }
          }
                    else if (isSideKey(k) && _s.column != 0) { _s.updateScroll(0, _s.column, _s.pageSize, k);
          _s.loadNpc(""+_s.animTable[b2[_s.selectedIndex].attrs[0]][0], 1); _s.showPetInfo(b2[_s.selectedIndex]);
          _s.scrollX = 88; }
                } else { _s.handlePopupKey(k); }
            } else   if (cursorRow == 1) {
                { int k = key; BattleScreen _s = this;
                // Skills with id 25 or below cannot be overwritten; the replaced slot is whichever
                // of attrs[16]/[17] holds the chosen id, otherwise [17].
                if (isSelectKey(k) && _s.activeSide == 13) { if (_s.skillSlots[_s.selectedIndex] <= 25) { _s.showMessage("\u8be5\u6280\u80fd\u4e0d\u80fd\u66ff\u6362\uff01", 0); }
                else { if (_s.skillSlots[_s.selectedIndex] == _s.party[_s.lastKey].attrs[16]) _s.party[_s.lastKey].attrs[16] = _s.learnSkillId; else _s.party[_s.lastKey].attrs[17] = _s.learnSkillId;   _s.showMessage(_s.getMonsterName(_s.party[_s.lastKey].attrs[0])+"\u4e60\u5f97\u4e86\u6280\u80fd\uff1a"+_s.isqrt(_s.learnSkillId), 0);_s.removeItem(_s.learnSkillId + 9, 1); _s.openBag(2); } }
                else if (isBackKey(k)) { if (_s.difficulty > 0) _s.battleImages[1] = null;   _s.scrollTop = _s.cursorCol; _s.selectedIndex = _s.lastKey; _s.cursorRow = 0; _s.choice = -1; }
                else if (isOtherSideKey(k) && _s.activeSide != 13) { _s.choice ^= 1; _s.selectedIndex = 0; _s.scrollTop = 0; }
                else if (isSideKey(k)) { _s.textX = 88; if (_s.choice == 0) { _s.updateScroll(0, _s.skillSlots[8], 5, k); } else { if (_s.activeSide == 6) { if (_s.storedPets[_s.lastKey].attrs[19] > 0) _s.selectedIndex ^= 1; } else { if (_s.party[_s.lastKey].attrs[19] > 0) _s.selectedIndex ^= 1; } } }
                }
            } else if (cursorRow == 2) { handleDetailKey(key); }
            }
            break;

        case 51:
            if (key == 48) { player.encounterSteps = 0; player.boxData = 2; GameCanvas.keyPending = false;   player.hasBattleCount = -1; returnToMap(); }
            break;

        // ---------- 继续/放弃 ----------
        case 60:
            GameCanvas.keyPending = false; screenId = 61; setMenuItems(new String[]{"\u7ee7\u7eed", "\u653e\u5f03"}); choice = 0;
            break;
        case 61:
            { int k = key; BattleScreen _s = this;
            if (isSelectKey(k)) {
                // choice 1 abandons to the main menu and choice 0 continues; choice is cleared
                // either way.
                if (_s.choice == 1) { screenId = 0; _s.menuItems = null; _s.enterMenu(); }
                else if (_s.choice == 0) { _s.continueGame(); }
                _s.choice = -1;
            } else if (isSideKey(k)) {
                _s.choice ^= 1;
            }
            GameCanvas.keyPending = false;
            }
            break;

        case 65:
            if (owner.isBusy()) return;
            handlePopupKey(key);
            break;

        case 67:
            if (key == -7) { initBook(false); GameCanvas.keyPending = false; }
            break;

        // ---------- 图鉴 ----------
        case 68:
            { if(owner.isBusy()) return; BattleScreen _s = this;
            // Only collected entries (catchRecords not 0) open a detail view.
            if (isSelectKey(keyCode) && _s.catchRecords[_s.bookEntries[_s.slotX][_s.selectedIndex]] != 0) {
                screenId = 67; _s.loadNpc(""+_s.animTable[_s.bookEntries[_s.slotX][_s.selectedIndex]][0], 1);
            } else if (keyCode == -7) { _s.menuItems = null; _s.bookEntries = null; _s.setLevel(0); _s.startBattle(4); }
            else if (isOtherSideKey(keyCode)) { _s.slotX = wrapIndex(_s.slotX, 0, 4, keyCode);   _s.selectedIndex = 0; _s.scrollTop = 0; byte[] bounds = new byte[]{17, 34, 51, 67, 84};
              if (_s.slotX == 0) { _s.energy = 0;   _s.column = 17; } else { _s.energy = bounds[_s.slotX - 1]; _s.column = (byte)(bounds[_s.slotX] - bounds[_s.slotX - 1]); } }
            else if (isSideKey(keyCode)) { _s.updateScroll(0, _s.column, _s.pageSize, keyCode); }
            }
            break;

        case 69:
            if (owner.isBusy()) return;
            panel.handleListKey(key);
            break;

        case 71:
            panel.handleEditKey(key);
            break;

        case 72:
            panel.handleViewKey(key);
            break;

        case 73:
            panel.handleConfirmKey(key);
            break;

        // ---------- 系统菜单（两页） ----------
        case 97:
            if (owner.isBusy()) return;
            if (isSelectKey(key)) {
                if (cursorCol == 0) {
                    // The current screen and view settings are saved before the phone input screen
                    // takes over, so they can be restored later.
                    if (lastKey == 0) { owner.savedScreenId = screenId; owner.savedViewHeight = owner.viewHeight; owner.savedViewMode = owner.viewMode; screenId = -127; owner.viewMode = 8; owner.viewHeight = 40;
                        if (phoneScreen == null) { phoneScreen = new PhoneInputScreen(this, graphics); }
                        phoneScreen.initMessages(); phoneScreen.page = 1; phoneScreen.messageIndex = 0; GameCanvas.keyPending = false; return; }
                    else if (lastKey == 1) { if (confirmFlag == 1) { screenId = 100; holdState = 0; confirmFlag = 0; } else { confirmFlag = 1; } }
                    else if (lastKey == 2) { openPetList(); }
                    else if (lastKey == 3) { openBag(0); }
                    else if (lastKey == 4) { initBook(true); }
                    else if (lastKey == 5) { switchScreen(owner.previousScreen, true); menuItems = null; }
                } else {
                    if (lastKey == 0) { if (confirmFlag == 2) { continueGame(); } else { confirmFlag = 2; } }
                    else if (lastKey == 1) { owner.toggleSound(0); }
                    else if (lastKey == 2) { owner.showHelp(1); }
                    else if (lastKey == 3) { if (confirmFlag == 3) { screenId = 0; menuItems = null; enterMenu(); confirmFlag = 0; } else { confirmFlag = 3; } }
                }
            } else if (isBackKey(key)) {
                // Back with no pending confirmation leaves to the screen mapped from the player's
                // area index; otherwise it only cancels the confirmation.
                if (confirmFlag == 0) { menuItems = null; switchScreen(attributeTable[player.areaIndex], true); }
                else { setLevel(0); screenId = 97; confirmFlag = 0; }
            } else if (confirmFlag == 0) {
                // Page and cursor cannot move while a confirmation is pending.
                if (isOtherSideKey(key)) { cursorCol ^= 1; lastKey = 0; showMenu(cursorCol); }
                else if (isSideKey(key)) { lastKey = wrapIndex(lastKey, 0, menuItems.length - 1, key); }
            }
            break;

        default:
            break;
        }

        // ---------- 常见重置 ----------
        if (key == -6 || key == 53 || key == -5 || key == -7) GameCanvas.keyPending = false;
    }
}
