import javax.microedition.lcdui.Image;

/**
 * Battle-phase state machine: update() runs once per tick and dispatches on the static screenId,
 * with subState and actionState as the inner steps of each screen.
 */
public final class BattleScreen extends ScreenPainter {
    public GameWorld player;
    public ActionMenu actionMenu;
    public Pet[] party;
    private Pet[] storedPets;
    private Pet[] allies;
    public int gold = 1000;
    public int points = 10;
    public byte teamLimit = 3;
    public byte actionCount = 10;
    public byte difficulty = 1;
    public byte phase;
    public byte hitCount;
    private byte selectedIndex2;
    public byte frame;
    public byte actionState;
    static int screenId = 1;
    private byte subState = 0;
    private byte battleMode;
    private byte pageSize;
    private byte activeSide = 0;
    private byte[][][] itemTable;
    StringBuffer[] messages;
    private byte menuRows = 8;
    private byte menuOffset = 0;
    private byte blinkFlag;
    private byte actionDelay = 0;
    public byte busy;
    private short offsetX;
    private short delay;
    private short moveX;
    private int[][] cellCounts;
    private int[] cellIndex;
    private byte attackDirection = 1;
    private short[] barValues = new short[2];
    private Image[] battleImages = new Image[2];
    private Image[] arrowImages = new Image[2];
    private short[][][][] animSeqs = new short[6][][][];
    private boolean[] actionEnabled = {true, true, true, true, true};
    private byte[][] selection;
    public byte damageRoll = 0;
    private byte energy = 0;
    private byte battleFlag;
    private byte[][] alive;
    private byte[] itemCounts2;
    private short[][] expTable;
    private short[] coinValues;
    public byte[][] animTable;
    public byte[] attributeTable;
    public byte[][] petTable;
    private byte[][] skillData;
    private byte storedIndex;

    public final void update() {
        switch (screenId) {
            case 35:
                // blinkFlag is set once about every 51 ticks.
                actionDelay = (byte) (actionDelay + 1);
                if (this.actionDelay > 50) {
                    actionDelay = 0;
                    blinkFlag = 1;
                }
                // Reopens the pet info for the current pet once the sub-screen animation has
                // finished. activeSide 6 means the pet comes from storage rather than the party.
                if (this.subScreen == 2 && this.actionState == (byte) -1 && this.delay == 0) {
                    resetSubScreen();
                    showPetInfo(activeSide != (byte) 6 ? party[selectedIndex] : storedPets[selectedIndex]);
                    return;
                }
                return;
            case 69:
                actionMenu.updateFight();
                return;
            case 71:
                actionMenu.updateLottery();
                return;
            case 72:
                actionMenu.updateMatch();
                break;
            case 73:
                actionMenu.updateMap();
                return;
            case 100:
                if (this.actionState == (byte) 1) {
                    loadMapData();
                    actionState = (byte) 0;
                    drawTabBar(attributeTable[player.currentArea], true);
                    return;
                }
                return;
            case -87:
                return;
            case -86:
            case -15:
                if (this.actionState == (byte) 0) {
                    // This step is like the one in -21, except that the cursor walks
                    // selection[1][0] and the flag is looked up through the pet's stats[1] slot.
                    if (this.alive[this.party[this.selection[1][0]].stats[1]][0] == (byte) 1) {
                        this.alive[this.party[this.selection[1][0]].stats[1]][0] = (byte) 0;
                        this.actionState = (byte) 1;
                        this.delay = (short) 52;
                        refreshPetStats(this.selection[1][0], true);
                        setTextLines(new StringBuffer().append("生命：+").append(this.expTable[this.selection[1][0]][0]).append("#n").append("法力").append("：+").append(this.expTable[this.selection[1][0]][1]).toString(), 176, 0);
                        setTextLines(new StringBuffer().append("力量：+").append(this.expTable[this.selection[1][0]][3]).append("#n").append("防御").append("：+").append(this.expTable[this.selection[1][0]][4]).append("#n").append("敏捷").append("：+").append(this.expTable[this.selection[1][0]][5]).toString(), 176, 1);
                        loadPetSprite(new StringBuffer().append("").append(this.animTable[this.party[this.selection[1][0]].stats[0]][0]).toString(), 1);
                    } else {
                        byte[] bArr = this.selection[1];
                        bArr[0] = (byte) (bArr[0] + 1);
                    }
                    if (this.selection[1][0] >= this.hitCount) {
                        releaseResources();
                        resetTurn();
                        StringBuffer stringBuffer = new StringBuffer("");
                        for (byte b = (byte) 0; b < this.hitCount; b = (byte) (b + 1)) {
                            // Each pet can raise the evolution notice at most once, because
                            // actionEnabled is cleared after the first time.
                            if (this.party[b].stats[8] > 0 && this.actionEnabled[b] && findMatchIndex(this.party[b].stats[7], this.party[b].stats[2]) == -1) {
                                stringBuffer.append(new StringBuffer().append(getMonsterName(this.party[b].stats[0])).append(",").toString());
                                this.actionEnabled[b] = false;
                            }
                        }
                        // An empty buffer means no pet qualified, so no message is shown.
                        if (!stringBuffer.toString().equals("")) {
                            stringBuffer.append("可以进化了");
                            showMessage(stringBuffer.toString(), 0);
                            return;
                        }
                        return;
                    }
                    return;
                } else if (this.actionState == (byte) 1) {
                    this.delay = approachZero(this.delay, 4, true);
                    return;
                } else {
                    return;
                }
            case -50: {
                BattleScreen screenPainter = this;
                switch (screenPainter.subState) {
                    case (byte) 0:
                        // Proceeds only when both cell counters have reached 2.
                        if (screenPainter.cellIndex[1] == 2 && screenPainter.cellIndex[0] == 2) {
                            if (screenPainter.difficulty == (byte) -2) {
                                screenPainter.activeSide = (byte) 0;
                                screenPainter.selection[1][4] = (byte) 0;
                                screenPainter.selection[0][4] = 0;
                            }
                            screenPainter.difficulty = -1;
                            screenPainter.initMenus();
                            // A battleFlag of -1 marks a pending knockout, so the turn goes
                            // straight into the -3 resolution step with side 1 active.
                            if (screenPainter.battleFlag == -1) {
                                screenPainter.subState = (byte) -3;
                                screenPainter.activeSide = (byte) 1;
                            } else {
                                byte b2 = screenPainter.activeSide;
                                screenId = -31;
                                // Side 1 goes to subState 2 and side 0 goes to subState 1, where
                                // the enemy picks its action. Skills are sorted only when the
                                // party side starts.
                                screenPainter.subState = b2 == 1 ? (byte) 2 : (byte) 1;
                                screenPainter.activeSide = (byte) b2;
                                if (b2 == 1) {
                                    screenPainter.sortSkills(screenPainter.party[screenPainter.selection[1][0]]);
                                }
                                // Attack scores are computed in both directions before the first
                                // action, each from the current selections.
                                screenPainter.computeAttackScore(screenPainter.party[screenPainter.selection[1][0]], screenPainter.allies[screenPainter.selection[0][0]], 1);
                                screenPainter.computeAttackScore(screenPainter.allies[screenPainter.selection[0][0]], screenPainter.party[screenPainter.selection[1][0]], 0);
                            }
                            // The energy check runs only once per battle because energy is set to
                            // 1 and nothing in this method clears it.
                            if (screenPainter.energy == (byte) 0) {
                                screenPainter.energy = (byte) 1;
                                // Only a stats[9] value of 99 or less can make b3 negative. Above
                                // 100, b3 is over 1 and b4 is fixed at 20. For b3 of 1 or less,
                                // integer division rounds toward zero, so b3 = -30 gives b4 = -20
                                // and shows the warning, while b3 from -19 to 1 gives 0 and shows
                                // nothing.
                                byte b3 = (byte) (screenPainter.party[screenPainter.selection[1][0]].stats[9] - 99);
                                byte b4 = (byte) (b3 > 1 ? 20 : (b3 / 20) * 20);
                                if (b4 < (byte) 0) {
                                    screenPainter.showMessage("兴奋度降低，攻击力下降，请及时补充！", -1);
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
                BattleScreen screenPainter = this;
                // Each tick, both sides' displayed counters step toward their targets by 1. The
                // results are truncated to byte.
                screenPainter.cellCounts[1][0] = (byte) approachTarget(screenPainter.cellCounts[1][0], screenPainter.cellCounts[1][1], 1, false);
                screenPainter.cellCounts[0][0] = (byte) approachTarget(screenPainter.cellCounts[0][0], screenPainter.cellCounts[0][1], 1, false);
                switch (screenPainter.subState) {
                    case (byte) -5: {
                        // Once every queued pet has been processed, the screen moves on to -15 for
                        // the stat-gain results, and the battle images in slot 0 are released.
                        if (screenPainter.actionState == 0 && screenPainter.subScreen >= screenPainter.itemCounts2[0]) {
                            BattleScreen screenPainter2 = screenPainter;
                            screenId = -15;
                            screenPainter2.actionState = (byte) 0;
                            screenPainter2.selection[1][0] = 0;
                            screenPainter2.activeSide = (byte) 3;
                            screenPainter2.difficulty = (byte) 1;
                            screenPainter2.arrowImages[0] = null;
                            screenPainter2.battleImages[0] = null;
                            return;
                        }
                        // itemCounts2[0] holds the number of queued pets and entries from index 1
                        // onward hold their party indices, so the queue position subScreen is
                        // offset by one.
                        byte i = screenPainter.itemCounts2[screenPainter.subScreen + 1];
                        if (screenPainter.actionState == 0) {
                            if (screenPainter.party[i].health[0] > 0) {
                                if (!matchesSecondary(screenPainter.party[i], 36)) {
                                    // A living pet loses one stats[9] point per action and a
                                    // fainted one loses 10, unless it has secondary trait 36.
                                    screenPainter.party[i].stats[9]--;
                                }
                                screenPainter.selection[1][0] = i;
                                screenPainter.coinValues[1] = screenPainter.party[i].health[0];
                                screenPainter.coinValues[2] = screenPainter.party[i].health[4];
                                screenPainter.loadPetSprite(new StringBuffer().append("").append(screenPainter.animTable[screenPainter.party[i].stats[0]][0]).toString(), 1);
                                if (screenPainter.handlePetAction(i, 0)) {
                                    screenPainter.actionState = (byte) 1;
                                }
                            } else {
                                screenPainter.subScreen++;
                                if (!matchesSecondary(screenPainter.party[i], 36)) {
                                    screenPainter.party[i].stats[9] -= 10;
                                }
                            }
                        } else if (screenPainter.actionState == 1) {
                            screenPainter.handlePetAction(i, 1);
                            screenPainter.actionState = (byte) 2;
                        } else if (screenPainter.actionState == 2 && screenPainter.coinValues[2] == screenPainter.party[i].health[4]) {
                            if (!screenPainter.handlePetAction(i, 2)) {
                                screenPainter.actionState = (byte) 15;
                            } else {
                                screenPainter.actionState = (byte) 1;
                            }
                        } else if (screenPainter.actionState > (byte) 2 && screenPainter.actionState < (byte) 21 & (screenPainter.coinValues[2] == screenPainter.party[i].health[4]) && --screenPainter.actionState == (byte) 3) {
                            screenPainter.actionState = (byte) 0;
                            screenPainter.subScreen++;
                        }
                        // Moves the displayed health toward the real value by at most 8 per tick.
                        // States 2 and above wait for the two values to be equal before they
                        // advance.
                        screenPainter.coinValues[2] = approachTarget(screenPainter.coinValues[2], screenPainter.party[i].health[4], 8, false);
                        return;
                    }
                    case -4:
                        if (screenPainter.busy == (byte) 0) {
                            screenPainter.slotY = (byte) (screenPainter.slotY + 1);
                            if (screenPainter.slotY >= screenPainter.messages.length) {
                                screenPainter.messages = null;
                                screenPainter.computeTotalPower(true);
                                return;
                            } else {
                                screenPainter.showMessage(screenPainter.messages[screenPainter.slotY].toString(), 0);
                                return;
                            }
                        }
                        return;
                    case -3:
                        // Knockouts are resolved only after both sides' [2] counters have drained
                        // to zero, so no animation is cut off.
                        if (screenPainter.cellCounts[screenPainter.activeSide][2] == 0 && screenPainter.cellCounts[screenPainter.activeSide ^ 1][2] == 0) {
                            BattleScreen screenPainter3;
                            if (screenPainter.activeSide == 0) {
                                if (screenPainter.party[screenPainter.selection[1][0]].health[0] < 1) {
                                    if (screenPainter.selection[1][3] == (byte) 1) {
                                        // Trait 34 gives a chance, from skillData[34][2] in
                                        // percent, to avoid the knockout through a counter-attack.
                                        // It applies only while the per-side flag skillData[34][4]
                                        // for the party (or [3] for the enemy) is still 0.
                                        if (!matchesSecondary(screenPainter.party[screenPainter.selection[1][0]], 34) || randomInt(100) >= screenPainter.skillData[34][2] || screenPainter.skillData[34][4] != 0) {
                                            screenPainter3 = screenPainter;
                                            boolean z = false;
                                            // look for another pet that can still fight
                                            for (byte b5 = 1; b5 < screenPainter3.hitCount; b5++) {
                                                if (screenPainter3.party[b5].health[0] > 0) {
                                                    screenPainter3.activeSide = (byte) 1;
                                                    screenPainter3.startSideTurn();
                                                    z = true;
                                                    break;
                                                }
                                            }
                                            if (!z) {
                                                // A nonzero damageRoll ends the battle by restoring
                                                // the party instead of treating it as a loss.
                                                if (screenPainter.damageRoll != 0) {
                                                    screenPainter.damageRoll = (byte) 0;
                                                    screenPainter.sortMonstersBySpeed();
                                                    screenPainter.releaseResources();
                                                    screenPainter.resetTurn();
                                                    screenPainter.restoreParty(false);
                                                    return;
                                                }
                                                // The first total defeat only marks the player
                                                // finished and moves to screen 60. A later one
                                                // starts the transition.
                                                if (screenPainter.player.finished) {
                                                    screenPainter.player.startTransition(-4, true, true, 5);
                                                } else {
                                                    screenPainter.player.finished = true;
                                                    screenId = 60;
                                                }
                                            }
                                        } else {
                                            screenPainter.beginCounterAttack(screenPainter.party, 0);
                                        }
                                        if (screenPainter.battleFlag == 0 && screenPainter.allies[screenPainter.selection[0][0]].health[0] < 1) {
                                            screenPainter.battleFlag = -1;
                                        }
                                    } else {
                                        screenPainter.selection[1][1] = (byte) 2;
                                    }
                                    screenPainter.selection[0][4] = (byte) 1;
                                    return;
                                } else if (screenPainter.battleFlag != 0 || screenPainter.allies[screenPainter.selection[0][0]].health[0] >= 1) {
                                    // Skill 30 forces a switch. The incoming monster takes slot 0
                                    // and inherits status from the one it replaces.
                                    if (screenPainter.attackDirection != -1 && screenPainter.selection[0][2] == 30 && screenPainter.selectNextTarget(screenPainter.party, 1, screenPainter.hitCount)) {
                                        if (screenPainter.selection[1][0] != 0) {
                                            shareStatus(screenPainter.party[screenPainter.selection[1][0]], screenPainter.party[0]);
                                        }
                                        screenPainter.selection[1][0] = 0;
                                        screenPainter.initEnemyState();
                                        screenId = -50;
                                        screenPainter.subState = 0;
                                        screenPainter.selection[0][4] = (byte) 1;
                                        screenPainter.selection[1][4] = (byte) 1;
                                        screenPainter.showMessage("沉睡之歌效果，怪物强制换场！", 1);
                                        screenPainter.activeSide = (byte) 1;
                                        return;
                                    }
                                    // Status 0 uses up the pet's action. It is cleared at once,
                                    // and the turn passes to the other side.
                                    if (screenPainter.party[screenPainter.selection[1][0]].hasStatus(0)) {
                                        screenPainter.party[screenPainter.selection[1][0]].status = (byte) 0;
                                        screenPainter.selection[0][4] = (byte) 1;
                                        screenPainter.selection[1][4] = (byte) 0;
                                        screenPainter.showMessage("石化效果无法行动，受到的伤害减少30%", -1);
                                    }
                                    if (screenPainter.busy == (byte) 0) {
                                        screenPainter.subState = (byte) 9;
                                        decrementTimer(screenPainter.allies[screenPainter.selection[0][0]]);
                                        return;
                                    }
                                    return;
                                } else {
                                    screenPainter.activeSide = (byte) 1;
                                    return;
                                }
                            } else if (screenPainter.allies[screenPainter.selection[0][0]].health[0] < 1) {
                                if (screenPainter.selection[0][3] == (byte) 1) {
                                    if (screenPainter.battleFlag != 0 || screenPainter.party[screenPainter.selection[1][0]].health[0] >= 1) {
                                        if (!matchesSecondary(screenPainter.allies[screenPainter.selection[0][0]], 34) || randomInt(100) >= screenPainter.skillData[34][2] || screenPainter.skillData[34][3] != 0) {
                                            screenPainter3 = screenPainter;
                                            // Brings in the next enemy if one remains; otherwise
                                            // the reward is dropped and the battle is won.
                                            if (screenPainter3.selectNextTarget(screenPainter3.allies, 0, screenPainter3.frame)) {
                                                screenPainter3.initPlayerState();
                                                screenId = -50;
                                                screenPainter3.subState = 0;
                                            } else {
                                                screenPainter3.dropReward();
                                            }
                                        } else {
                                            screenPainter.beginCounterAttack(screenPainter.allies, 1);
                                        }
                                        // Clears a pending knockout and makes both sides act again
                                        // with the new enemy.
                                        if (screenPainter.battleFlag == -1) {
                                            screenPainter.battleFlag = 0;
                                            screenPainter.selection[1][4] = (byte) 1;
                                            screenPainter.selection[0][4] = (byte) 1;
                                        }
                                    } else {
                                        screenPainter.activeSide = (byte) 0;
                                        return;
                                    }
                                } else {
                                    screenPainter.selection[0][1] = (byte) 2;
                                }
                                screenPainter.selection[1][4] = (byte) 1;
                                return;
                            } else if (screenPainter.battleFlag != 0 || screenPainter.party[screenPainter.selection[1][0]].health[0] >= 1) {
                                if (screenPainter.attackDirection != -1 && screenPainter.selection[1][2] == 30 && screenPainter.selectNextTarget(screenPainter.allies, 0, screenPainter.frame)) {
                                    screenPainter.initPlayerState();
                                    screenId = -50;
                                    screenPainter.subState = 0;
                                    screenPainter.selection[0][4] = (byte) 1;
                                    screenPainter.selection[1][4] = (byte) 1;
                                    return;
                                }
                                screenPainter.subState = (byte) 9;
                                decrementTimer(screenPainter.party[screenPainter.selection[1][0]]);
                                return;
                            } else {
                                screenPainter.activeSide = (byte) 0;
                                return;
                            }
                        }
                        return;
                    case 1: {
                        // enemy picks its action: a special skill if its condition holds, else one of its learned skills at random
                        byte b6 = 5;
                        byte randomInt = (byte) randomInt(100);
                        // b6 finds the highest skill slot (stats[10] to stats[15]) that is not -1,
                        // so i2 is the number of learned skills, from 0 to 6.
                        while (b6 > -1 && screenPainter.allies[screenPainter.selection[0][0]].stats[b6 + 10] == -1) {
                            b6 = (byte) (b6 - 1);
                        }
                        int i2 = b6 + 1;
                        if (screenPainter.pageSize != 4) {
                            byte b7 = (byte) 0;
                            byte randomInt2 = (byte) randomInt(100);
                            // Special skills sit in stats[16] and stats[17]. If one fires,
                            // selection[0][2] becomes 6 or 7, an index that points back into
                            // stats[16] and stats[17] through the +10 offset below. If neither
                            // fires, b7 ends at 2.
                            for (; b7 < 2; b7++) {
                                switch (screenPainter.allies[screenPainter.selection[0][0]].stats[b7 + 16]) {
                                    case 26:
                                        // Codes 26 and 27 trigger below 50% health, code 28 below
                                        // 30%, code 30 only while the relation bonus is negative,
                                        // and code 31 half the time. One random roll is shared by
                                        // both slots.
                                        if (isHpBelow(screenPainter.allies[screenPainter.selection[0][0]], 50) && randomInt2 < 30) {
                                            break;
                                        }
                                        continue;
                                    case 27:
                                        if (isHpBelow(screenPainter.allies[screenPainter.selection[0][0]], 50) && randomInt2 < 20) {
                                            break;
                                        }
                                        continue;
                                    case 28:
                                        if (isHpBelow(screenPainter.allies[screenPainter.selection[0][0]], 30) && randomInt2 < 30) {
                                            break;
                                        }
                                        continue;
                                    case 30:
                                        if (screenPainter.getRelationBonus(screenPainter.party[screenPainter.selection[1][0]], screenPainter.allies[screenPainter.selection[0][0]]) < 0 && randomInt2 < 20) {
                                            break;
                                        }
                                        continue;
                                    case 31:
                                        if (randomInt2 < 50) {
                                            break;
                                        }
                                        continue;
                                    default:
                                        continue;
                                }
                                screenPainter.selection[0][2] = (byte) (b7 + 6);
                                break;
                            }
                            if (b7 > (byte) 1) {
                                // Later skills are favoured. With five or more skills, a roll
                                // below 60 picks the last one, a roll from 60 to 84 the one before
                                // it, and so on.
                                switch (i2) {
                                    case 1:
                                        screenPainter.selection[0][2] = (byte) 0;
                                        break;
                                    case 2:
                                        if (randomInt >= 20) {
                                            screenPainter.selection[0][2] = (byte) 1;
                                            break;
                                        } else {
                                            screenPainter.selection[0][2] = (byte) 0;
                                            break;
                                        }
                                    case 3:
                                        if (randomInt >= 5) {
                                            if (randomInt <= 40) {
                                                screenPainter.selection[0][2] = (byte) 1;
                                                break;
                                            } else {
                                                screenPainter.selection[0][2] = (byte) 2;
                                                break;
                                            }
                                        } else {
                                            screenPainter.selection[0][2] = (byte) 0;
                                            break;
                                        }
                                    case 4:
                                        if (randomInt >= 15) {
                                            if (randomInt < 40) {
                                                screenPainter.selection[0][2] = (byte) 2;
                                                break;
                                            } else {
                                                screenPainter.selection[0][2] = (byte) 3;
                                                break;
                                            }
                                        } else {
                                            screenPainter.selection[0][2] = (byte) 1;
                                            break;
                                        }
                                    default:
                                        if (randomInt >= 60) {
                                            if (randomInt >= 85) {
                                                if (randomInt >= 95) {
                                                    screenPainter.selection[0][2] = (byte) (i2 - 4);
                                                    break;
                                                } else {
                                                    screenPainter.selection[0][2] = (byte) (i2 - 3);
                                                    break;
                                                }
                                            } else {
                                                screenPainter.selection[0][2] = (byte) (i2 - 2);
                                                break;
                                            }
                                        } else {
                                            screenPainter.selection[0][2] = (byte) (i2 - 1);
                                            break;
                                        }
                                }
                            }
                        } else {
                            // When pageSize is 4, special skills are skipped and the weights lean
                            // toward the earlier skills.
                            switch (i2) {
                                case 1:
                                    screenPainter.selection[0][2] = (byte) 0;
                                    break;
                                case 2:
                                    if (randomInt >= 65) {
                                        screenPainter.selection[0][2] = (byte) 0;
                                        break;
                                    } else {
                                        screenPainter.selection[0][2] = (byte) 1;
                                        break;
                                    }
                                case 3:
                                    if (randomInt >= 45) {
                                        if (randomInt <= 75) {
                                            screenPainter.selection[0][2] = (byte) 0;
                                            break;
                                        } else {
                                            screenPainter.selection[0][2] = (byte) 1;
                                            break;
                                        }
                                    } else {
                                        screenPainter.selection[0][2] = (byte) 2;
                                        break;
                                    }
                                default:
                                    if (randomInt >= 45) {
                                        if (randomInt >= 75) {
                                            if (randomInt >= 95) {
                                                screenPainter.selection[0][2] = (byte) (i2 - 4);
                                                break;
                                            } else {
                                                screenPainter.selection[0][2] = (byte) (i2 - 3);
                                                break;
                                            }
                                        } else {
                                            screenPainter.selection[0][2] = (byte) (i2 - 2);
                                            break;
                                        }
                                    } else {
                                        screenPainter.selection[0][2] = (byte) (i2 - 1);
                                        break;
                                    }
                            }
                        }
                        // The chosen slot index is replaced by the actual skill code held in that
                        // slot.
                        screenPainter.selection[0][2] = screenPainter.allies[screenPainter.selection[0][0]].stats[screenPainter.selection[0][2] + 10];
                        screenPainter.startDefend(0);
                        return;
                    }
                    case 9: {
                        // Both sides have acted, so a new round begins and the message for the
                        // party pet's first active status is shown.
                        if (screenPainter.selection[1][4] == 0 && screenPainter.selection[0][4] == 0) {
                            screenPainter.selection[1][4] = (byte) 1;
                            screenPainter.selection[0][4] = (byte) 1;
                            screenPainter.activeSide = (byte) 1;
                            screenPainter.initMenus();
                            String stringBuffer2 = "";
                            if (screenPainter.party[screenPainter.selection[1][0]].hasStatus(1)) {
                                stringBuffer2 = "昏睡效果，命中率下降50%";
                            } else if (screenPainter.party[screenPainter.selection[1][0]].hasStatus(2)) {
                                stringBuffer2 = "撕裂效果，减少当前血量的10%";
                            } else if (screenPainter.party[screenPainter.selection[1][0]].hasStatus(3)) {
                                stringBuffer2 = "魅惑效果，不能逃跑，增加捕获宠物的几率";
                            } else if (screenPainter.party[screenPainter.selection[1][0]].hasStatus(4)) {
                                stringBuffer2 = "禁锢效果，不能逃跑，增加受到的伤害20%，不能更换宠物，不能使用道具";
                            } else if (screenPainter.party[screenPainter.selection[1][0]].hasStatus(5)) {
                                stringBuffer2 = "腐蚀效果，每回合受到一定伤害";
                            }
                            if (!stringBuffer2.equals("")) {
                                screenPainter.showMessage(stringBuffer2, -1);
                                return;
                            }
                            return;
                        }
                        if (screenPainter.selection[1][4] != 0 && screenPainter.selection[0][4] != 0) {
                            // both sides still to act: the faster one goes first
                            screenPainter.activeSide = screenPainter.party[screenPainter.selection[1][0]].stats[3] >= screenPainter.allies[screenPainter.selection[0][0]].stats[3] ? (byte) 1 : (byte) 0;
                        } else {
                            screenPainter.activeSide = screenPainter.selection[1][4] != 0 ? (byte) 1 : (byte) 0;
                        }
                        if (screenPainter.activeSide == 1) {
                            screenPainter.selection[1][4] = (byte) 0;
                            if (screenPainter.party[screenPainter.selection[1][0]].hasStatus(0)) {
                                screenPainter.party[screenPainter.selection[1][0]].status = (byte) 0;
                                screenPainter.selection[0][4] = (byte) 1;
                                screenPainter.showMessage("石化效果无法行动，受到的伤害减少30%", -1);
                                return;
                            } else if (screenPainter.party[screenPainter.selection[1][0]].stats[9] < 41 && randomInt(100) < 25) {
                                screenPainter.showMessage("忠诚度过低，宠物不服从主人命令", -1);
                                return;
                            } else {
                                screenPainter.startDefend(1);
                                return;
                            }
                        } else if (screenPainter.busy == (byte) 0) {
                            screenPainter.selection[0][4] = (byte) 0;
                            if (screenPainter.allies[screenPainter.selection[0][0]].hasStatus(0)) {
                                screenPainter.allies[screenPainter.selection[0][0]].status = (byte) 0;
                                return;
                            } else {
                                screenPainter.subState = (byte) 1;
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
                if (this.phase == (byte) -1) {
                    this.actionState = (byte) (this.actionState + 1);
                    // The entry animation waits for 8 ticks after phase reaches -1, then starts
                    // the battle with the party side first.
                    if (this.actionState >= (byte) 8) {
                        screenId = -50;
                        this.subState = (byte) 0;
                        this.offsetX = (short) 36;
                        this.activeSide = (byte) 1;
                        return;
                    }
                    return;
                }
                return;
            case -21:
                if (this.actionState == (byte) 0) {
                    // Stat gains are shown one pet per pass. Each level-up flag in alive is
                    // cleared after it is displayed, and the 52-tick delay holds the panel on
                    // screen while approachZero runs it down.
                    if (this.alive[this.storedIndex][0] == (byte) 1) {
                        this.alive[this.storedIndex][0] = (byte) 0;
                        this.actionState = (byte) 1;
                        this.delay = (short) 52;
                        refreshPetStats(this.storedIndex, true);
                        setTextLines(new StringBuffer().append("生命：+").append(this.expTable[this.storedIndex][0]).append("#n").append("法力").append("：+").append(this.expTable[this.storedIndex][1]).toString(), 176, 0);
                        setTextLines(new StringBuffer().append("力量：+").append(this.expTable[this.storedIndex][3]).append("#n").append("防御").append("：+").append(this.expTable[this.storedIndex][4]).append("#n").append("敏捷").append("：+").append(this.expTable[this.storedIndex][5]).toString(), 176, 1);
                        loadPetSprite(new StringBuffer().append("").append(this.animTable[this.party[this.storedIndex].stats[0]][0]).toString(), 1);
                    } else {
                        this.storedIndex = (byte) (this.storedIndex + 1);
                    }
                    // Once every pet is done, the screen goes to -20 to leave the battle if
                    // nextScreen is -1. Otherwise the enemy data is dropped and play moves to
                    // nextScreen.
                    if (this.storedIndex >= this.hitCount) {
                        if (this.player.nextScreen == (byte) -1) {
                            screenId = -20;
                            this.alive = null;
                            this.expTable = null;
                            this.battleImages[1] = null;
                            return;
                        }
                        this.player.enemies = null;
                        this.player.enemyBars = null;
                        this.player.enemyTable = null;
                        screenId = this.player.nextScreen;
                        loadPetSprite(new StringBuffer().append("").append(this.animTable[this.party[this.selection[1][0]].stats[0]][0]).toString(), 1);
                        this.selection[1][3] = 0;
                        this.selection[1][1] = 0;
                        this.selection[0][4] = 0;
                        this.selection[1][4] = 0;
                        return;
                    }
                    return;
                } else if (this.actionState == (byte) 1) {
                    this.delay = approachZero(this.delay, 4, true);
                    return;
                } else {
                    return;
                }
            case -20:
                this.player.exitBattle();
                return;
            case -19:
                if (this.moveX == (byte) 0 && this.actionState == (byte) 0) {
                    byte b9 = this.itemTable[this.savedScreen][this.selectedIndex][0];
                    removeItem(b9, 1);
                    // capture chance: ball bonus, enemy level and remaining health, scaled by rarity
                    short randomInt3 = (short) ((short) (50 + new byte[]{1, 3, 14}[b9 - 9] * 30 - this.allies[this.selection[0][0]].stats[2] + 60 / this.allies[this.selection[0][0]].stats[2] - this.allies[this.selection[0][0]].health[0] * 100 / this.allies[this.selection[0][0]].health[2]) * (7 - 2 * (this.allies[this.selection[0][0]].stats[8] - 1)) / 10);
                    if (this.allies[this.selection[0][0]].kind == 3) {
                        randomInt3 += 30;
                    }
                    if (matchesSecondary(this.party[this.selection[1][0]], 38)) {
                        randomInt3 += this.skillData[38][0];
                    }
                    // A full team is checked only when selectedIndex2 equals actionCount. The
                    // throw fails, but the ball has already been used up above.
                    if (this.selectedIndex2 == this.actionCount && this.hitCount == this.teamLimit) {
                        showMessage("所能携带的宠物已经达到上限！", -1);
                        this.selection[0][4] = 1;
                        this.selection[1][4] = 0;
                        screenId = -31;
                        this.subState = (byte) 9;
                        return;
                    } else if (randomInt(100) < randomInt3) {
                        this.selection[0][1] = (byte) 2;
                        this.selection[0][3] = (byte) 1;
                        showMessage(new StringBuffer().append("捕获").append(getMonsterName(this.allies[this.selection[0][0]].stats[0])).append("已成功！").toString(), 0);
                        insertPet(this.allies[this.selection[0][0]], -1, false);
                        // The captured pet is inserted last, and its stats[1] is set to record its
                        // party slot.
                        this.party[this.hitCount - 1].stats[1] = (byte) (this.hitCount - 1);
                        screenId = -31;
                        computeTotalPower(false);
                        return;
                    } else {
                        this.actionState = (byte) 1;
                        StringBuffer stringBuffer3 = new StringBuffer(new StringBuffer().append("没有捕获到").append(getMonsterName(this.allies[this.selection[0][0]].stats[0])).toString());
                        // Trait 37 and enemies of kind 3 or 4 never flee after a failed capture,
                        // so the battle goes on. Any other enemy runs away.
                        if (matchesSecondary(this.party[this.selection[1][0]], 37) || this.allies[this.selection[0][0]].kind == 4 || this.allies[this.selection[0][0]].kind == 3) {
                            this.selection[0][4] = 1;
                            this.selection[1][4] = 0;
                            screenId = -31;
                            this.subState = (byte) 9;
                        } else {
                            String[] strArr = {"流着泪逃跑了！", "拼了命的逃跑了！", "盯了你一眼，逃走了！"};
                            stringBuffer3.append(new StringBuffer().append("#n").append(getMonsterName(this.allies[this.selection[0][0]].stats[0])).append(strArr[randomInt(3)]).toString());
                        }
                        showMessage(stringBuffer3.toString(), -1);
                        return;
                    }
                } else if (this.actionState == (byte) 1 && this.busy == (byte) 0) {
                    sortMonstersBySpeed();
                    releaseResources();
                    resetTurn();
                    return;
                } else {
                    return;
                }
            case -11:
                drawTabBar(this.owner.recordStore, false);
                return;
            case -10:
                this.player.updateScreen();
                return;
            default:
                return;
        }
    }
}
