import javax.microedition.lcdui.Image;

public final class BattleScreen extends ScreenPainter {

    // Resource file paths (reused in battle loading)
    private static final String RES_NOTES = "4";
    private static final String RES_IMG_PREFIX = "s";

    // Applies the effect of the item selected in the first list
    private void useItemEffect()
    {
        switch(itemEffects[0][menuCursors[0]][0])
        {
        case 0:
            healBoth(35, 30);
            return;
        case 1:
            healBoth(65, 30);
            return;
        case 2:
            healBoth(100, 0);
            return;
        case 3:
            healHp(50);
            return;
        case 4:
            healHp(100);
            return;
        case 5:
            healMp(50);
            return;
        case 6:
            healMp(100);
            return;
        case 7:
            // Revival only works on a pet with no HP left; it restores 30% of max HP and MP (for a
            // max of 200, that is 60).
            if(party[targetIndex].vitals[0] < 1)
            {
                addMp(30 * party[targetIndex].vitals[3] / 100, party[targetIndex]);
                addHp(30 * party[targetIndex].vitals[2] / 100, party[targetIndex]);
                party[targetIndex].status = 7;
                consumeItem(0, menuCursors[0]);
                break;
            }
            showMessage(getArmorName(party[targetIndex].attrs[0]) + "\u6ca1\u6709\u6b7b\u4ea1\uff01", 0);
            return;
        // Case 8 only uses the item when the status is not already 7; otherwise it shows the "no
        // abnormality" message.
        case 8:
            if(party[targetIndex].status != 7)
            {
                party[targetIndex].status = 7;
                consumeItem(0, menuCursors[0]);
                return;
            }
            showMessage(getArmorName(party[targetIndex].attrs[0]) + "\u6ca1\u6709\u5f02\u5e38\uff01", 0);
            break;
        case 12:
            applyEffect(30);
            return;
        case 13:
            applyEffect(-1);
            return;
        default:
            break;
        }
    }

    public final void openMenu(final int n) {
        screenId = 97;
        menuScroll = 0;
        savedIndex = (byte)n;
        setupMenu(0);
        owner.pause();
        busy = 0;
        difficulty = 1;
        battleKind = 3;
        graphics = owner.graphics;
        turn = 0;
        message = "金属克野兽，野兽克植物，植物克飞行，飞行克幽灵，幽灵克金属";
    }
    public final void setupMenu(int n)
    {

        if(n == 0)
        {
            setMenuItems(new String[]{"QQ游戏积分查询", "保存游戏", "查看宠物", "人物背包", "宠物图鉴", "返回游戏"});
        } else
        {
            setMenuItems(new String[]{"读取进度", "音量      ", "游戏帮助", "回主菜单"});
        }
    }

    private void exitScreen(int n, boolean flag)
    {
        savedIndex = 0;
        menuScroll = 0;
        battleKind = 0;
        difficulty = 0;

        owner.transitionTimer = 30;
        player.moveState = 0;
        owner.switchScreen(n, flag);
        screenId = -10;
        phase = 0;
    }

    public final String getPetName(int n)
    {
        return petNames[n].toString();
    }

    public final String getItemName(int n)
    {
        return itemNames[n].toString();
    }

    public final String getArmorName(int n)
    {
        return armorNames[n].toString();
    }

    private String getActionName(byte b)
    {
        return actionNames[b].toString();
    }

    public final void showMessage(String s, int n)
    {
        // Text is wrapped to a width of 148 pixels and starts 176 pixels off position, sliding in
        // by 3 pixels per frame.
        lines = wrapText(s, 148);

        messageOffset = 176;

        actionDelay = 0;

        if(n == 0)
        {
            // A positive busy value counts frames once the box has arrived, so the message stays
            // up for 15 frames. The value -1 keeps it up until something else clears busy.
            busy = 15;
            return;
        }
        if(n == -1)
        {
            busy = -1;
            return;
        }
        if(n == 1)
        {
            busy = 15;
            actionDelay = 1;
        }
    }

    public final void drawMessage()
    {
        if(busy > 0)
        {
            // Mode 1 anchors the box at y 162; other modes centre it vertically by line count, for
            // example 4 lines give 104 - 28 - 12 = 64.
            drawTextBox(lines, actionDelay == 0 ? 104 - (lines.length >> 1) * 14 - 12 : 162, messageOffset, true);
            if(messageOffset == 0)
                busy--;
            else
                messageOffset = approachZero(messageOffset, 3, true);
        } else if(busy < 0)
        {
            drawTextBox(lines, 104 - (lines.length >> 1) * 14 - 12, messageOffset, true);
            if(messageOffset != 0)
                messageOffset = approachZero(messageOffset, 3, true);
        }
    }

    public final String loadFirstString(String s)
    {
        // Clears the shared read cursor so the first string is taken from the start of the newly
        // loaded buffer.
        cursor = 0;
        StringBuffer arrays[];
        return (arrays = readStrings(loadResource(s, -1)))[0].toString();
    }

    public final byte[] loadRecord(int n)
    {
        return loadResource(RES_NOTES, n);
    }

    public final void drawItemBanner()
    {
        if(animationTimer == -20)
        {
            return;
        }
        byte byte0;
        // The frame is centred on x 88 with 8 pixels of padding around the text; the timer slides
        // it in from above until the timer reaches -20.
        drawFrame(88 - ((byte0 = (byte)(textWidth(itemNames[player.badges].toString()) + 8)) >> 1), animationTimer > 0 ? 0 : (int)animationTimer, byte0, 20, 0);
        drawStyledText(itemNames[player.badges].toString(), 88, 1 + (animationTimer > 0 ? (byte)0 : animationTimer), 17, 5, 0);
        animationTimer--;
    }

    public final void loadData()
    {
        // The tables are read one after another from a single buffer through the shared cursor, so
        // the read order must follow the file layout exactly. Dropping or reordering a read,
        // including the skipped table, shifts every table after it.
        byte abyte0[] = loadResource("data/data.d", -1);
        cursor = 0;
        initItemCatalog = readByteRows(abyte0);
        baseStatTable = readByteRows(abyte0);
        skillData = readByteRows(abyte0);
        menuTitles = readStrings(abyte0);
        actionNames = readStrings(abyte0);
        itemDescriptions = readStrings(abyte0);
        readStrings(abyte0);            // skipped table
        armorNames = readStrings(abyte0);
        itemNames2 = readStrings(abyte0);
        petNames = readStrings(abyte0);
        itemNames = readStrings(abyte0);
        mapNames = readStrings(abyte0);
        buttonLabels = readStrings(abyte0);
        buffTable = readByteRows(abyte0);
        animTable = readByteRows(abyte0);
        debuffTable = readByteRows(abyte0);
        elementNames = readStrings(abyte0);
        animOffsets2 = readBytes(abyte0);
        hitBoxes = readBytes(abyte0);
        attributeTable = readBytes(abyte0);
    }

    public final String getElementName(int n)
    {
        return elementNames[n].toString();
    }

    private void drawSwipe(int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8, int n9)
    {
        byte b = 1;
        // The strip width starts at 2 << n8 and halves on each step; once 5 - word0 is 0 or less,
        // the width falls back to 5.
        short word0 = (short)(2 << n8);
        while(b < 15) 
        {
            graphics.clipRect(n3 - b * 5, n4 - 77, 5 - word0 <= 0 ? 5 : (int)word0, 97);
            advanceAnim(n2, n2, n * 3, n3, n4, true, n9);
            // The clip is reset to the full 176x208 screen after each strip, so the next clipRect
            // does not intersect with the previous one.
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(n3 + (b - 1) * 5, n4 - 77, 5 - word0 <= 0 ? 5 : (int)word0, 97);
            advanceAnim(n2, n2, n * 3, n3, n4, true, n9);
            graphics.setClip(0, 0, 176, 208);
            b++;
            word0 /= 2;
        }
    }

    private void initPlayerState()
    {
        offsetX = 36;
        cellWeights[0][0] = 56;
        cellWeights[0][1] = 60;
        cellWeights[0][2] = 0;
        skillData[34][3] = 0;
        initSide(allies, 0);
    }

    private void initEnemyState()
    {
        cellWeights[1][0] = -66;
        cellWeights[1][1] = 60;
        cellWeights[1][2] = 0;
        skillData[34][4] = 0;
        initSide(party, 1);
    }

    private void initSide(Pet apet[], int n)
    {
        cellIndex[n] = -1;
        loadNpc("" + animTable[apet[selection[n][0]].attrs[0]][0], n);
        // A reload is flagged when the pet's attrs[6], or otherwise mapData[0] if it exists,
        // differs from the last value stored in lastHp.
        if(hasTrait(apet[selection[n][0]], apet[selection[n][0]].attrs[6] + 42))
        {
            if(lastHp[n] != apet[selection[n][0]].attrs[6])
                animSteps[n + 2] = 1;
        } else
        if(mapData.length != 0 && lastHp[n] != mapData[0])
            animSteps[n + 2] = 1;
        selection[n][1] = 0;
        selection[n][3] = 0;
        coinValues[n] = apet[selection[n][0]].vitals[0];
    }

    private void updateSideAction(Pet apet[], int n, int n2, int n3)
    {
        if(cellIndex[n] == 0)
        {
            drawImageAt(backgroundImages[0], n2 + cellWeights[n][0], n3 - cellWeights[n][1], 33);
        } else
        if(cellIndex[n] == 1)
        {
            drawSwipe(animTable[apet[selection[n][0]].attrs[0]][1], n, n2, n3, 80, 77, 15, cellWeights[n][2], n);
        } else
        if(cellIndex[n] == 2)
        {
            advanceAnim(n, n, animTable[apet[selection[n][0]].attrs[0]][1] * 3, n2, n3, true, n);
        }
        Pet orig = apet[selection[n][0]];
        int isSelf = n;
        Pet attacker = orig;
        BattleScreen beself = this;
        {
        // Per-side state runs 0 → 1 → 2. In state 0 both offsets are pulled toward 0; state 1
        // ramps cellWeights[][2] up to 12, then state 2 keeps advancing the animation.
        if(beself.animSteps[isSelf + 2] == 0 && beself.cellIndex[isSelf] == -1 && beself.animSteps[isSelf] == 12)
            beself.cellIndex[isSelf] = 0;
        else
        if(beself.animSteps[isSelf + 2] == 1 && beself.animSteps[isSelf] == 0)
        {
            beself.animSteps[isSelf + 2] = 0;
            beself.loadBattleImage(attacker, isSelf);
        }
        }
        if(beself.cellIndex[isSelf] == 0)
        {
        beself.cellWeights[isSelf][0] = (byte)beself.approachTarget(beself.cellWeights[isSelf][0], 0, 6, false);
        beself.cellWeights[isSelf][1] = (byte)beself.shrinkOffset(beself.cellWeights[isSelf][1], 62, 2);
        if(beself.cellWeights[isSelf][0] == 0 && beself.cellWeights[isSelf][1] == 0)
            beself.cellIndex[isSelf] = 1;
        } else
        if(beself.cellIndex[isSelf] == 1)
        {
        if(beself.cellWeights[isSelf][2] < 12)
            beself.cellWeights[isSelf][2]++;
        else
            beself.cellIndex[isSelf] = 2;
        }
    }

    private void computeAttackScore(Pet attacker, Pet target, int actor)
    {
        byte byte0;
        cellCounts[actor][1] = 0;
        // Clamps the speed-derived term to at most 20: attrs[9] of 101 gives byte0 = 2, which is
        // above 1, so 20 is added; values of 1 or less go through byte0 / 20 * 20, which rounds
        // toward zero in steps of 20.
        cellCounts[actor][1] += (byte0 = (byte)(attacker.attrs[9] - 99)) <= 1 ? byte0 / 20 * 20 : 20;
        cellCounts[actor][1] += lastHp[actor] == attacker.attrs[6] ? 0 : -20;
        cellCounts[actor][1] += getRelationBonus(attacker, target);
    }

    private void applyHpChange(Pet pet, int index, boolean isPlayer)
    {
        pet.vitals[0] -= barValues[index];
        clampStats(pet);
        cellCounts[index][2] = (byte)(isPlayer ? -20 : 20);
        cellCounts[index][3] = 30;
    }

    private void drawHpChange(int x, int y, int index, int colorCode)
    {
        // The popup first rises while cellCounts[][3] counts down by 3, then bounces back down by
        // 1 per frame toward -6.
        cellCounts[index][3] = (byte)approachTarget(cellCounts[index][3], -6, cellCounts[index][3] > 0 ? 3 : 1, false);
        cellCounts[index][2] = (byte)approachTarget(cellCounts[index][2], 0, cellCounts[index][3] > 0 ? 1 : 2, false);
        if(barValues[index] != 0)
            drawNumberText((barValues[index] > -1 ? "-" : "+") + abs(barValues[index]), x + (index != 0 ? 1 : -1) * cellCounts[index][2], y + abs(cellCounts[index][3]), 0, colorCode);
        else
            drawStyledText("\u672A\u547D\u4e2d", x + (index != 0 ? 1 : -1) * cellCounts[index][2], y + abs(cellCounts[index][3]), 0, 0, 0);
    }

    /**
     * Keeps HP within 0..vitals[2] and MP within 0..vitals[3].
     */
    private static void clampStats(Pet pet)
    {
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
        // dirOffsets maps each of the five values of attrs[6] to two partners; a target matching
        // the first partner earns +30. attrs[6] has to be in 0..4 or the lookup throws.
        if(dirOffsets[attacker.attrs[6]][0] == target.attrs[6])
            return 30;
        // Both branches yield 0, so only the first relation in dirOffsets ever adds a bonus.
        return (byte)(dirOffsets[attacker.attrs[6]][1] != target.attrs[6] ? 0 : 0);
    }

    private void sortMonstersBySpeed()
    {
        if(partyCount > 1)
        {
            // This is a selection-style sort by ascending attrs[1] that swaps contents in place
            // through swapPets.
            for(byte byte0 = 0; byte0 < partyCount - 1; byte0++)
            {
                for(byte byte1 = (byte)(byte0 + 1); byte1 < partyCount; byte1++)
                    if(party[byte0].attrs[1] > party[byte1].attrs[1])
                        swapPets(party[byte0], party[byte1]);
            }
        }
    }

    private void dropReward()
    {
        subState = -4;
        slotY = -1;
        StringBuffer stringbuffer = new StringBuffer();
        int randomVal = randomInt(100);
        // The reward has a 50% chance and is only granted while the count looked up for item 16 is
        // below 99.
        if(randomVal < 50)
        {
            int idx = findItemIndex(-2, 16, true);
            if(idx < 99)
            {
                addItemCount(16, 1);
                stringbuffer.append("\u83b7\u5f97\uff1a").append(getPetName(16)).append("x1#n");
            }
        }
        setTextLines(stringbuffer.toString(), 10000, 0);
    }

    private void computeTotalPower(boolean runAway)
    {
        subState = -5;
        subScreen = 0;
        actionState = 0;
        // Replaces the chosen slot index with that pet's attrs[1], so from here on selection[1][0]
        // indexes expTable and no longer indexes party.
        selection[1][0] = party[selection[1][0]].attrs[1];
        expTable[selection[1][0]][2] = -2;
        // The sort runs after attrs[1] has been read, so reordering party here cannot change which
        // expTable row was marked.
        sortMonstersBySpeed();
        boolean flag = runAway;
        BattleScreen battlescreen = this;
        byte byte0 = 0;
        battlescreen.baseDamage = 0;
        battlescreen.ticks = battlescreen.allies[0].attrs[2];
        for(; byte0 < battlescreen.allyCount; byte0++)
        {
            // Each ally adds 80 plus three times attrs[2]; two allies with attrs[2] of 10 and 20
            // give 110 + 140 = 250 before scaling.
            battlescreen.baseDamage += 80 + battlescreen.allies[byte0].attrs[2] * 3;
            if(battlescreen.allies[byte0].attrs[2] > battlescreen.ticks)
                battlescreen.ticks = battlescreen.allies[byte0].attrs[2];
        }

        // The multiplier falls as itemCounts2[0] rises: with 1 it is 56 + 0 + 44 = 100 (full
        // value), with 2 it is 28 - 2 + 44 = 70. itemCounts2[0] must not be 0, or the integer
        // division throws.
        battlescreen.baseDamage = (short)((battlescreen.baseDamage * (56 / battlescreen.itemCounts2[0] - 2 * (battlescreen.itemCounts2[0] - 1) + 44)) / 100);
        // When runAway is false the total is halved after scaling, so 200 becomes 100.
        if(!flag)
            battlescreen.baseDamage /= 2;
    }

    private void releaseResources()
    {
        expTable = null;
        icons = null;
        blockedTiles = null;
        benchSlots = null;
        selection = null;
    }

    private int getPositionX(int index, boolean isLeft)
    {
        // States 26, 27 and 28 swap the two sides' positions, so the actor is drawn on the
        // opposite side.
        boolean flag = selection[index][2] == 26 || selection[index][2] == 28 || selection[index][2] == 27;
        int i = 46;
        int j = 145;
        if(index == 1 && !flag || index == 0 && flag)
        {
            i = 140;
            j = 70;
        }
        return isLeft ? i : j;
    }

    private void drawGradientBar(int startX, int startY, int width, int height, int rows, int startColor, int dx, int dy, int endColor, int color)
    {
        graphics.setColor(color);
        int byRow = 1;
        int k = 208;
        while(k > 0)
        {
            graphics.fillRect(0, k - rows, 176, rows);
            // Each band is drawn rows pixels high and then skips byRow pixels. As rows counts down
            // to 1, the gap widens until it reaches startColor - 1.
            k = (k -= rows) - byRow;
            rows--;
            if(rows <= 0)
            {
                if(byRow < --startColor)
                    byRow++;
                rows = 1;
            }
        }
    }

    private void drawBackground()
    {
        clearScreen();
        drawFrame(-1, 76, 180, 11, 1);
        drawImageAt(battleImages[0], 0, 0, 0);
        drawImageRotated(battleImages[1], 0, 85, 0, 8192);
    }

    private boolean hasOtherAlive(int n)
    {
        for(int i = 0; i < partyCount; i++)
            if(i != n && party[i].vitals[0] > 0)
                return true;

        return false;
    }

    /**
     * Steps selection[index][0] forward, wrapping at count, until it lands on a different pet with
     * vitals[0] of at least 1. If a full cycle finds none, the old choice is put back and false is
     * returned.
     */
    private boolean selectNextTarget(Pet apet[], int index, int count)
    {
        byte old = selection[index][0];
        byte i = 0;
        do
        {
            selection[index][0]++;
            if(selection[index][0] >= count)
                selection[index][0] = 0;
            // The counter stops the loop after count + 1 steps, so it also ends when every other
            // pet is down.
            if(++i > count)
                break;
        } while(old == selection[index][0] || apet[selection[index][0]].vitals[0] < 1);
        if(i > count)
            selection[index][0] = old;
        return i <= count;
    }

    private void beginCounterAttack(Pet defense[], int actor)
    {
        // Marks the counter as active for this actor in column 3 or 4 of row 34; initPlayerState
        // and initEnemyState clear these flags.
        skillData[34][actor + 3] = 1;
        attackDirection = -2;
        // Sets the opposing side's bar to a negative amount scaled by its attrs[2] and
        // skillData[34][0] percent. applyHpChange subtracts barValues, so a negative value raises
        // HP, and drawHpChange shows it with "+".
        barValues[actor ^ 1] = (short)((-defense[selection[actor ^ 1][0]].attrs[2] * skillData[34][0]) / 100);
        subState = -1;
        selection[actor][2] = 28;
        // The frame set is selection[actor][2] / 5, so 28 maps to set 5, the highest one
        // loadSpriteFrames accepts.
        loadSpriteFrames(selection[actor][2] / 5);
        selection[actor ^ 1][3] = 0;
        selection[actor ^ 1][1] = 0;
    }

    private void startDefend(int index)
    {
        selection[index][1] = 1;
        subState = -1;
        loadSpriteFrames(selection[index][2] / 5);
    }

    public final void loadSpriteFrames(int n)
    {
        // Only six sprite sets exist (effectImages has length 6), so larger indices are capped at
        // 5.
        if(n > 5)
            n = 5;
        int index = n;
        BattleScreen actor = this;
        // Each set is read from its image and .data file only once and kept in the cache; later
        // calls only reset frameIndex and frameTick.
        if(null == actor.effectImages[index])
        {
            String name = new StringBuffer().append(RES_IMG_PREFIX).append(index).toString();
            actor.effectImages[index] = loadImage("data/battle/" + name);
            byte data[] = actor.loadResource("data/battle/" + name + ".data", -1);
            // The readers advance the shared cursor, so it has to be reset before the first table
            // is read from this buffer.
            actor.cursor = 0;
            actor.animFrames[index] = actor.readShortGrid(data, 2);
            actor.animOffsets[index] = actor.readShortCube(data, 2);
            actor.animSeqs[index] = actor.readShortCube(data, 2);
        }
        frameIndex[n] = 0;
        frameTick[n] = 0;
    }

    private void drawStatusPanel(boolean isPlayer)
    {
        drawFrame(1, 169, 174, 39, 1);
        Pet apet[] = party;
        BattleScreen beself = this;
        beself.fillRectColor(15129744, 0, 158, 176, 8);
        beself.graphics.setColor(16446403);
        beself.graphics.drawLine(1, 158, 176, 158);
        beself.graphics.drawLine(0, 159, 0, 165);
        beself.drawLineColor(13281366, 0, 166, 176, 166);
        beself.drawLineColor(1842484, 0, 167, 176, 167);
        beself.drawPet(apet[beself.selection[1][0]], 37, 160, 131, 2, 2, beself.subState != -5 ? (int)apet[beself.selection[1][0]].vitals[4] : (int)beself.coinValues[2]);
        beself.drawNumberText((new StringBuffer()).append(apet[beself.selection[1][0]].attrs[2]).append("\u7ea7").toString(), 6, 167, 0, 0);
        if(!isPlayer)
        {
            drawStyledText("\u8981\u505a\u4ec0\u4e48\uff1f", 4, 169, 0, 0, 0);
            for(byte i = 0; i < menuItems.length; i++)
            {
                drawFrame(5 + i * 34, 187 + (slotX == i ? -2 : 0), 32, 20, 0);
                drawStyledText(this.menuItems[i], 9 + i * 34, 187 + (slotX == i ? -2 : 0), 0, slotX == i ? 7 : 0, 0);
            }

        }
    }

    private void updatePlayerTurn()
    {
        drawPetInfo(allies[selection[0][0]], 171, 21);
        if(allies[selection[0][0]].vitals[0] < 1 && selection[0][3] == 1)
            return;
        // When the animation finishes, a pet with no HP is held in pose 2 and flagged through
        // selection[0][3]; the return above then skips redrawing it.
        if(advanceAnim(0, 0, animTable[allies[selection[0][0]].attrs[0]][1] * 3 + selection[0][1], 140 + (benchSlots[0][0] == 0 ? 0 : 3), 70 + (benchSlots[0][0] == 0 ? 0 : -3), selection[0][1] == 0, 0))
            if(allies[selection[0][0]].vitals[0] < 1)
            {
                selection[0][1] = 2;
                selection[0][3] = 1;
            } else
            if(selection[0][3] != 1)
                selection[0][1] = 0;
        benchSlots[0][0] = (byte)approachTarget(benchSlots[0][0], 0, 1, true);
        drawPet(allies[selection[0][0]], 115, 70, 50, 0, 2, coinValues[0]);
        // The displayed HP moves up toward the real value by 20 per frame and down by 6 per frame.
        coinValues[0] = approachTarget(coinValues[0], allies[selection[0][0]].vitals[0], coinValues[0] < allies[selection[0][0]].vitals[0] ? 20 : 6, true);
    }

    public Player player;
    public Pet party[];
    private Pet allies[];
    public int itemLimit = 10;
    public byte teamLimit = 3;
    public byte actionCount = 10;
    public byte difficulty = 1;
    public byte phase;
    public byte partyCount;
    public byte allyCount;
    public byte actionState;
    static int screenId = 1;
    private byte subState = 0;
    private byte pendingAction;
    private byte pendingTarget;
    private byte battleKind = 0;
    private byte itemEffects[][][];
    private StringBuffer descriptions[];
    private StringBuffer descriptions2[];
    private Image icons[];
    private short moveTable[][];
    public byte turn = 0;
    private byte pageSize = 8;
    private byte energy = 0;
    private byte blinkFlag;
    private byte blinkTimer = 0;
    public byte busy;
    private byte actionDelay;
    private short offsetX;
    private short messageOffset;
    public byte animationTimer;
    private Image backgroundImages[];
    private int cellCounts[][];
    private int cellWeights[][];
    private int cellIndex[];
    private byte attackDirection = 1;
    private short barValues[] = new short[2];
    private byte dirOffsets[][] = {
        {
            2, 3
        }, {
            3, 4
        }, {
            4, 0
        }, {
            0, 1
        }, {
            1, 2
        }
    };
    private short baseDamage;
    private Image battleImages[] = new Image[2];
    public byte lastDirection = -2;
    private Image effectImages[] = new Image[6];
    private short frameIndex[] = new short[6];
    private short frameTick[] = new short[6];
    private short animFrames[][][] = new short[6][][];
    private short animSeqs[][][][] = new short[6][][][];
    private short animOffsets[][][][] = new short[6][][][];
    public byte attackPatterns[][];
    private byte selection[][];
    private byte benchSlots[][];
    public byte damageRoll = 0;
    public byte mapData[];
    private byte blockedTiles[][];
    private byte itemCounts2[];
    private short expTable[][];
    private short coinValues[];
    private byte lastHp[] = new byte[2];
    public byte animOffsets2[];
    public byte animTable[][];
    private byte hitBoxes[];
    public byte attributeTable[];
    public byte baseStatTable[][];
    private StringBuffer itemNames[];
    private StringBuffer itemNames2[];
    private StringBuffer petNames[];
    private StringBuffer armorNames[];
    private StringBuffer itemDescriptions[];
    private StringBuffer mapNames[];
    private StringBuffer buttonLabels[];
    private StringBuffer menuTitles[];
    private StringBuffer actionNames[];
    private StringBuffer elementNames[];
    private byte skillData[][];
    private byte initItemCatalog[][];
    private byte buffTable[][];
    private byte debuffTable[][];

}
