import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;

public final class BattleScreen extends ScreenPainter {
public BattleView player;
public MiniGame actionMenu;
public Pet[] party;
private Pet[] storage;
private Pet[] allies;
public int gold = 1000;
public int points = 10;
public byte partyCapacity = 3;
public byte storageCapacity = 10;
public byte[] catchRecords;
public byte difficulty = 1;
public byte hitCount;
private byte storageCount;
static int screenId = 1;
private byte subState = 0;
private byte battleKind;
private byte[][][] itemTable;
private byte[] itemCounts;
StringBuffer[] messages;
private Image[] icons;
private short[][] expTable;
public byte sceneMode;
public byte confirmFlag = 0;
private byte[] dataTable = {100, 120};
public byte animationTimer;
private short offsetX;
public byte busy;
private byte selectCount = 1;
private short rewardExp;
public byte result = -2;
private boolean[] actionEnabled = {true, true, true, true, true};
private byte[][] selection;
private byte[][] levelUpLog;
private short[][] levelUpDeltas;
private short[] previousValues;
private byte turnNumber;
public byte[] bonusPercents;
public byte[][] animTable;
public byte[][] baseStatTable;
private void resetGame() {
        owner.screenState = 20;
        player.inputState = 0;
        sceneMode = 0;
        confirmFlag = 0;
        owner.refresh();

        player.pendingRecord = null;
        new BattleMenu(this, 0);
    }
/**
 * Tier 1 or a reset gives 3 party and 10 storage slots; storage doubles with each tier up to 80,
 * which is the size of the storage array.
 */
public final void updateCapacity(boolean _reset) {
        if (_reset) {
            partyCapacity = 3;
            storageCapacity = 10;
            return;
        }
        if (owner.stepData[3] == 2) {
            partyCapacity = 4;
            storageCapacity = 20;
            return;
        }
        if (owner.stepData[3] == 3) {
            partyCapacity = 5;
            storageCapacity = 40;
            return;
        }
        if (owner.stepData[3] == 4) {
            partyCapacity = 5;
            storageCapacity = 80;
        }
    }
/**
 * Returns the catch count needed for the next storage tier, or -1 once no further tier exists.
 * With _verify set and enough species caught, the tier is raised instead and -1 is returned, so
 * updateCapacity must be called afterwards.
 */
public final byte tryUpgradeStorage(boolean _verify) {

        switch (owner.stepData[3]) {
            case 1:
                if (_verify && catchRecords[85] > 4) {
                    owner.stepData[3] = 2;
                    break;
                }
                return 5;
            case 2:
                if (_verify && catchRecords[85] > 9) {
                    owner.stepData[3] = 3;
                    break;
                }
                return 10;
            case 3:
                if (_verify && catchRecords[85] > 14) {
                    owner.stepData[3] = 4;
                    break;
                }
                return 15;
            default:
                break;
        }
        return -1;
    }
/**
 * Writes the info bytes followed by every stat as two bytes, low byte first, so the record layout
 * must match readPet: 20 info bytes, then 5 stats in 10 bytes.
 */
private static void writePet(ByteArrayOutputStream _output, Pet _pet) throws IOException {
        _output.write(_pet.info);
        int _si = 0;
        while (_si < _pet.stats.length) {
            short _val = _pet.stats[_si];
            _output.write((byte) _val);
            _output.write((byte) (_val >> 8));
            _si++;
        }
    }
/**
 * Reads one pet written by writePet; the info length (20) and stat count (5) are fixed here, so a
 * pet with a different info or stats length would shift every later pet in the record.
 */
private void readPet(ByteArrayInputStream _input, Pet _pet) throws IOException {
        _pet.info = new byte[20];
        _pet.stats = new short[5];
        _input.read(_pet.info);
        spareBuffer = new byte[10];
        _input.read(spareBuffer);
        for (int _i = 0; _i < 5; _i++) {
            // Each stat is stored as two bytes, low byte first, matching writePet; the low byte is
            // masked with 255 so a negative byte does not sign-extend into the high byte. Example:
            // bytes 0x2C, 0x01 give 300.
            _pet.stats[_i] = (short) ((spareBuffer[(_i << 1) + 1] & 255) << 8 | spareBuffer[(_i << 1) + 0] & 255);
        }
        spareBuffer = null;
    }
/**
 * A record holds a count byte followed by that many pets; type 0 is storage (record 8), anything
 * else is the party (record 9).
 */
private void savePets(int _type) {
        ByteArrayOutputStream _output = new ByteArrayOutputStream();
        try {
            if (_type == 0) {
                _output.write(storageCount);
                int _i = 0;
                while (_i < storageCount) {
                    writePet(_output, storage[_i]);
                    _i++;
                }
                accessRecord(8, _output.toByteArray(), 2);
            } else {
                _output.write(hitCount);
                int _i2 = 0;
                while (_i2 < hitCount) {
                    writePet(_output, party[_i2]);
                    _i2++;
                }
                accessRecord(9, _output.toByteArray(), 2);
            }
            _output.close();
        } catch (Exception _ex) {
            _ex.printStackTrace();
        }
    }
public final void loadPets(int _type) {
        recordBuffer = accessRecord(8 + _type, null, 1);
        try {
            if (_type == 0) {
                storage = new Pet[80];
                // A first byte of -1 marks a record with no saved data, so the list starts empty.
                if (recordBuffer[0] == -1) {
                    storageCount = 0;
                    return;
                }
                ByteArrayInputStream _input = new ByteArrayInputStream(recordBuffer);
                storageCount = (byte) _input.read();
                int _i = 0;
                while (_i < storageCount) {
                    storage[_i] = new Pet();
                    readPet(_input, storage[_i]);
                    _i++;
                }
                _input.close();
            } else {
                party = new Pet[5];
                if (recordBuffer[0] == -1) {
                    hitCount = 0;
                    return;
                }
                ByteArrayInputStream _input2 = new ByteArrayInputStream(recordBuffer);
                hitCount = (byte) _input2.read();
                int _i2 = 0;
                while (_i2 < hitCount) {
                    party[_i2] = new Pet();
                    readPet(_input2, party[_i2]);
                    _i2++;
                }
                _input2.close();
            }
            recordBuffer = null;
        } catch (Exception _ex) {
            _ex.printStackTrace();
        }
    }
/**
 * An unsaved record is replaced by 87 zeroed counters; indexes 85 and 86 hold collection totals.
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
public final void loadLevels() {
        recordBuffer = accessRecord(10, null, 1);
        if (recordBuffer[0] == -1) {
            updateCapacity(true);
            owner.initStepData();
            
        } else {
            owner.stepData = recordBuffer;
            updateCapacity(false);
        }
        recordBuffer = null;
    }
public final void loadItemTable() {
        recordBuffer = accessRecord(4, null, 1);
        // The category capacities are 16, 19 and 21. The record holds three category counts, then
        // id and count byte pairs for all categories in order, which is why the index is (_id <<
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
        int _id=0;
   
        while (i<itemTable.length) {
            itemTable[i]=new byte[spareBuffer[i]][2];
            
            int si=0;
            while (si<itemCounts[i]) {
                itemTable[i][si][0]=recordBuffer[(_id<<1) + 3];

                itemTable[i][si][1]=recordBuffer[(_id<<1) + 4];
                _id++;si++;
                
            }
          i++;   
        }
        recordBuffer = null;
        spareBuffer = null;
    }
private void drawPet(Pet _pet, int _x, int _y, int _width, int _type, int _cs, int _ce) {
        short _progress;
        short _max;
        if (_type < 2) {
            _progress = _pet.stats[_type + 0];
            _max = _pet.stats[_type + 2];
        } else {
            _progress = _pet.stats[4];
            _max = maxHealthOf(_pet);
        }
        // Both the bar fill and the _ce marker are scaled to the inner width, which is _width - 2.
        drawProgressBar(_x, _y, _width, scaleValue(_ce, _width - 2, _max), scaleValue(_progress, _width - 2, _max), _type);
        if (_cs != 2) {
            String _txt = new StringBuffer().append(_progress).append("/").append(_max).toString();
            // The text is centred assuming each digit glyph is 7 pixels wide.
            int _x2 = _x + ((_width - 7 * _txt.length()) >> 1);
            int _y2 = _y + (_cs == 1 ? 5 : 0);
            drawNumberText(_txt, _x2, _y2, 0, 0);
        }
    }
private static short maxHealthOf(Pet _pet) {
        // Experience needed for the next level grows linearly with level: level 10 needs 210 * 10
        // / 10 - 2 = 208.
        return (short) (210 * _pet.info[2] / 10 - 2);
    }
// Phase 0 works out the experience a party pet gains, phase 1 adds it, phase 2 levels the pet up.
private boolean distributeExp(int _slot, int _phase) {
        if (_phase == 0) {
            byte _levelGap = (byte) (party[_slot].info[2] - enemyLevel);
            short _bonus = 0;
            pendingExp = rewardExp;
            if (hasSkill(party[_slot], 40)) {
                _bonus = 200;
            }
            if (hasSkill(party[_slot], 39)) {
                _bonus += 100;
            }
            // A gap above 4 is raised to 5, so the factor (9 - 2 * gap) never drops below -1; a
            // pet far weaker than the enemy gets no extra factor, since negative gaps count as 0.
            if (_levelGap < 0) {
                _levelGap = 0;
            } else if (_levelGap > 4) {
                _levelGap = 5;
            }
            // The multiplier shrinks by 2 for each level the pet is above the enemy, up to a gap
            // of 5. Example: reward 100, gap 2, skill 40 only gives 100 * 5 * 300 / 1000 = 150.
            pendingExp = (short) (pendingExp * (9 - _levelGap * 2) * (_bonus + 100) / 1000);
            // A zero or negative result is replaced by a random small amount, so every pet still
            // gains something.
            if (pendingExp < 1) {
                pendingExp = random(6) + 5;
            }
            if (battleKind == 3 || battleKind == 0) {
                pendingExp = (short) (pendingExp * 3 / 2);
            }
            levelUpDeltas[_slot][2] = (short) pendingExp;
        } else if (_phase == 1) {
            // Pets at level 60 or above gain nothing, and their recorded gain is cleared.
            if (party[_slot].info[2] < 60 && pendingExp > 0) {
                short _maxExp = maxHealthOf(party[_slot]);
                short _total;
                // Experience fills up to the level cap given by maxHealthOf; the overflow stays in
                // pendingExp so phase 2 can level up and phase 1 can be run again with the rest.
                // When nothing overflows pendingExp becomes -1, which makes phase 2 return false.
                if ((_total = (short) (party[_slot].stats[4] + pendingExp)) >= _maxExp) {
                    previousValues[2] = party[_slot].stats[4];
                    party[_slot].stats[4] = _maxExp;
                    pendingExp = (short) (_total - _maxExp);
                } else {
                    previousValues[2] = party[_slot].stats[4];
                    party[_slot].stats[4] += pendingExp;
                    pendingExp = -1;
                }
            } else {
                pendingExp = -1;
                levelUpDeltas[_slot][2] = 0;
            }
        } else if (_phase == 2) {
            if (pendingExp <= -1) {
                return false;
            }
            applyLevelUp(_slot, false);
            announceLevelUp(party[_slot]);
            levelUpLog[party[_slot].info[1]][0] = 1;
            levelUpLog[party[_slot].info[1]][1] = turnNumber;
            party[_slot].stats[4] = 0;
        }
        return true;
    }
// With _preview set only the stat differences for the stored level are computed.
private void applyLevelUp(int _slot, boolean _preview) {
        if (_preview) {
            byte _level = (byte) levelUpDeltas[_slot][6];
            byte[] _base = baseStatTable[party[_slot].info[0]];
            // Each stat is base value plus a growth value times level / 10, using integer
            // division. Example: base 50, growth 15, level 7 gives 50 + 105 / 10 = 60.
            short _hp = (short) (_base[0] + _base[7] * _level / 10);
            short _boosted = boostedValue(party[_slot], _hp);
            // The delta compares the current stat with the value for the stored level; only this
            // stat goes through the bonus boost, so the comparison matches a boosted stat.
            levelUpDeltas[_slot][0] = (short) (party[_slot].stats[2] - _boosted);
            short _energy = (short) (_base[1] + _base[8] * _level / 10);
            levelUpDeltas[_slot][1] = (short) (party[_slot].stats[3] - _energy);
            short _attack = (short) (_base[3] + _base[10] * _level / 10);
            levelUpDeltas[_slot][3] = (short) (party[_slot].info[4] - _attack);
            short _defense = (short) (_base[4] + _base[11] * _level / 10);
            levelUpDeltas[_slot][4] = (short) (party[_slot].info[5] - _defense);
            short _agility = (short) (_base[2] + _base[9] * _level / 10);
            levelUpDeltas[_slot][5] = (short) (party[_slot].info[3] - _agility);
            return;
        }
        // The level is raised first so the stats below are computed for the new level.
        byte _level = ++party[_slot].info[2];
        byte[] _base = baseStatTable[party[_slot].info[0]];
        party[_slot].stats[2] = (short) (_base[0] + _base[7] * _level / 10);
        party[_slot].stats[3] = (short) (_base[1] + _base[8] * _level / 10);
        party[_slot].info[4] = (byte) (_base[3] + _base[10] * _level / 10);
        party[_slot].info[5] = (byte) (_base[4] + _base[11] * _level / 10);
        party[_slot].info[3] = (byte) (_base[2] + _base[9] * _level / 10);
        party[_slot].refreshStats(this);
        // A level-up also refills current health and energy to the new maxima.
        resetPetStats(party[_slot]);
    }
private short boostedValue(Pet _pet, int _value) {
        if (hasBonus(_pet, 2)) {
            // Bonus 2 takes priority; the two bonuses never stack.
            _value += _value * bonusPercents[2] / 100;
        } else if (hasBonus(_pet, 1)) {
            _value += _value * bonusPercents[1] / 100;
        }
        return (short) _value;
    }
public final byte removePartyPet(int _slot) {
        byte _type = party[_slot].info[0];
        int _removed;
        // The last remaining party pet can never be removed.
        if (hitCount > 1) {
            party[_slot] = null;
            // Later pets and their action flags shift down one slot so the party stays packed from
            // index 0; the freed tail flags are re-enabled.
            for (byte _i = (byte) _slot; _i < hitCount - 1; _i++) {
                party[_i] = party[_i + 1];
                actionEnabled[_i] = actionEnabled[_i + 1];
            }
            for (byte _i = hitCount; _i < party.length; _i++) {
                actionEnabled[_i] = true;
            }
            hitCount--;
            _removed = 1;
        } else {
            _removed = -1;
        }
        if (_removed != -1) {
            showMessage(new StringBuffer().append("失去宠物：").append(getMonsterName(_type)).toString(), 0);
            return (byte) 1;
        }
        showMessage("身上必须携带一只能参战的宠物！", 0);
        return (byte) -1;
    }
private static void resetPetStats(Pet _pet) {
        _pet.state = 7;
        _pet.stats[1] = _pet.stats[3];
        _pet.stats[0] = _pet.stats[2];
    }
public final void restoreParty(boolean _verify) {
        byte _i = 0;
        while (_i < hitCount) {
            resetPetStats(party[_i]);
            _i = (byte) (_i + 1);
        }
        if (_verify) {
            showMessage("您携带的宠物已恢复。", 0);
        }
    }
public final byte findPetIndex(int _id, int _level) {
        for (byte _i = 0; _i < hitCount; _i = (byte) (_i + 1)) {
            if (party[_i].info[0] == _id && party[_i].info[2] >= _level) {
                return _i;
            }
        }
        return (byte) -1;
    }
public final byte addPet(int _type, int _ownerId, int _level, int _slot) {
        Pet _pet = new Pet(this, _type, _ownerId, -1);
        // Adding fails only when both party and storage are full; otherwise insertPet places it in
        // the party first, then storage.
        if (storageCount == storageCapacity && hitCount == partyCapacity) {
            showMessage("宠物空间已满", 0);
            return (byte) -1;
        }
        if (insertPet(_pet, _level, true) == 1) {
            showMessage(new StringBuffer().append("携带已满，").append(getMonsterName(_pet.info[0])).append("已转入寄放处").toString(), 0);
        } else {
            showMessage(new StringBuffer().append("获得宠物：").append(getMonsterName((byte) _type)).toString(), 0);
        }
        return (byte) 1;
    }
private byte insertPet(Pet _pet, int _level, boolean _verify) {
        // The first catch of a species marks it as 2 and counts it once in the collection totals.
        if (catchRecords[_pet.info[0]] != 2) {
            catchRecords[_pet.info[0]] = 2;
            recordCollection();
        }
        if (hitCount < partyCapacity) {
            party[hitCount] = _pet;
            if (_verify) {
                party[hitCount].applyBonus(this, _level);
            }
            hitCount = (byte) (hitCount + 1);
            return (byte) 0;
        }
        if (storageCount < storageCapacity) {
            showMessage(new StringBuffer().append("携带已满，").append(getMonsterName(_pet.info[0])).append("已转入寄放处").toString(), 0);
            storage[storageCount] = _pet;
            if (_verify) {
                storage[storageCount].applyBonus(this, _level);
            }
            storageCount = (byte) (storageCount + 1);
            return (byte) 1;
        }
        return (byte) -1;
    }
public final void recordCollection() {
        catchRecords[86] = (byte) (catchRecords[86] + 1);
        catchRecords[85] = (byte) (catchRecords[85] + 1);
        // Index 85 counts distinct species caught; 84 means the full collection. It also drives
        // tryUpgradeStorage.
        if (catchRecords[85] == 84) {
            showMessage("恭喜您把所有的宠物都收集齐了", 0);
            owner.refresh();
            setFrameDelay(600);
        }
    }
/**
 * Item ids below 16 are category 0, ids 16 to 34 are category 1, and the rest are category 2.
 */
private static byte itemCategory(int _id) {
        if (_id < 16) {
            return (byte) 0;
        }
        if (_id < 35) {
            return (byte) 1;
        }
        return (byte) 2;
    }
/**
 * With _category -2 the category is derived from the id. With _count set it returns the held
 * quantity (0 if absent); otherwise it returns the slot index, or -1 if absent.
 */
public final byte findItemIndex(int _category, int _id, boolean _count) {
        if (_category == -2) {
            _category = itemCategory(_id);
        }
        byte _i = 0;
        while (_i < itemCounts[_category]) {
            if (itemTable[_category][_i][0] == _id) {
                return _count ? itemTable[_category][_i][1] : _i;
            }
            _i = (byte) (_i + 1);
        }
        return (byte) (_count ? 0 : -1);
    }
public final byte addItem(int _type, int _count) {
        if (addItemCount(_type, _count) == 1) {
            showMessage(new StringBuffer().append("获得：“").append(getSkillName((byte) _type)).append("”x").append(_count).toString(), 0);
            return (byte) 1;
        }
        return (byte) -1;
    }
public final byte addItemCount(int _id, int _count) {
        byte _category = itemCategory(_id);
        byte _index;
        if ((_index = findItemIndex(_category, _id, false)) != -1) {
            // The sum is stored as a byte and then capped at 99; a stack at the cap still reports
            // failure so the caller shows no gain message.
            itemTable[_category][_index][1] = (byte) (itemTable[_category][_index][1] + _count);
            if (itemTable[_category][_index][1] > 99) {
                itemTable[_category][_index][1] = (byte) 99;
                showMessage(new StringBuffer().append(getSkillName(itemTable[_category][_index][0])).append("数量已到上限").toString(), 0);
                return (byte) -1;
            }
        } else {
            // A new id is appended after the last used slot; nothing here checks the category
            // capacity.
            itemTable[_category][itemCounts[_category]][0] = (byte) _id;
            itemTable[_category][itemCounts[_category]][1] = (byte) _count;
            itemCounts[_category] = (byte) (itemCounts[_category] + 1);
        }
        return (byte) 1;
    }
public final void removeItem(int _type, int _count) {
        byte _category = itemCategory(_type);
        byte _index;
        if ((_index = findItemIndex(_category, _type, false)) != -1) {
            if (itemTable[_category][_index][1] >= _count) {
                itemTable[_category][_index][1] = (byte) (itemTable[_category][_index][1] - _count);
            }
            // An emptied stack is removed by shifting later entries down, and a fresh zeroed pair
            // is left in the freed tail slot.
            if (itemTable[_category][_index][1] == 0) {
                for (byte _i = _index; _i < itemCounts[_category] - 1; _i = (byte) (_i + 1)) {
                    itemTable[_category][_i] = itemTable[_category][_i + 1];
                }
                itemCounts[_category] = (byte) (itemCounts[_category] - 1);
                itemTable[_category][itemCounts[_category]] = null;
                itemTable[_category][itemCounts[_category]] = new byte[2];
            }
        }
    }
private void useItem(int _category, int _index) {
        owner.refresh();
        setFrameDelay(200);
        byte _id = itemTable[0][_index][0];
        removeItem(_id, 1);
        if (difficulty != -1) {
            selectPet(0);
            return;
        }
        selection[1][4] = 0;
        initMenus();
        subState = (byte) 9;
        loadNpc(new StringBuffer().append("").append(animTable[party[0].info[0]][0]).toString(), 1);
    }
private void useStatBoostItem(int _type) {
        // Health is checked on slot 0 rather than partyIndex in this condition; energy is restored
        // as a percentage of maximum energy.
        if (party[partyIndex].stats[1] < party[partyIndex].stats[3] && party[0].stats[0] > 0) {
            advanceY((_type * party[partyIndex].stats[3]) / 100, party[partyIndex]);
            useItem(0, keyStates[0]);
            return;
        }
        if (party[partyIndex].stats[1] < 1) {
            showMessage(new StringBuffer().append(getMonsterName(party[partyIndex].info[0])).append("已经死亡，无法使用！").toString(), 0);
        } else {
            showMessage(new StringBuffer().append(getMonsterName(party[partyIndex].info[0])).append("不需要使用这个道具").toString(), 0);
        }
    }
private void drawLocationBar(int _big, int _small) {
        if (party[partyIndex].stats[0] < party[partyIndex].stats[2] && party[partyIndex].stats[0] > 0) {
            advanceX(_small + (_big * party[partyIndex].stats[2]) / 100, party[partyIndex]);
            useItem(0, keyStates[0]);
            return;
        }
        if (party[partyIndex].stats[0] < 1) {
            showMessage(new StringBuffer().append(getMonsterName(party[partyIndex].info[0])).append("已经死亡，无法使用！").toString(), 0);
        } else {
            showMessage(new StringBuffer().append(getMonsterName(party[partyIndex].info[0])).append("不需要使用这个道具").toString(), 0);
        }
    }
private void useCombinedItem(int _amount) {
        boolean _yes = false;
        boolean _yes2 = false;
        if (party[partyIndex].stats[0] < 1) {
            showMessage(new StringBuffer().append(getMonsterName(party[partyIndex].info[0])).append("已经死亡，无法使用！").toString(), 0);
            return;
        }
        if (party[partyIndex].stats[1] < party[partyIndex].stats[3] && party[0].stats[0] > 0) {
            advanceY((_amount * party[partyIndex].stats[3]) / 100, party[partyIndex]);
            _yes2 = true;
        }
        if (party[partyIndex].stats[0] < party[partyIndex].stats[2] && party[partyIndex].stats[0] > 0) {
            advanceX((_amount * party[partyIndex].stats[2]) / 100, party[partyIndex]);
            _yes = true;
        }
        if (!_yes && !_yes2) {
            showMessage(new StringBuffer().append(getMonsterName(party[partyIndex].info[0])).append("不需要使用这个道具").toString(), 0);
        } else {
            useItem(0, keyStates[0]);
        }
    }
private void showStatusLine(int _amount) {
        // The excitement cap is 100 or 120, depending on info[7] / 4, which must be 0 or 1. An
        // _amount of -1 fills to the cap.
        byte _max = dataTable[party[partyIndex].info[7] / 4];
        if (party[partyIndex].info[9] < _max && party[partyIndex].stats[0] > 0) {
            if (_amount == -1) {
                party[partyIndex].info[9] = _max;
            } else if (party[partyIndex].info[9] + _amount > _max) {
                party[partyIndex].info[9] = _max;
            } else {
                party[partyIndex].info[9] = (byte) (party[partyIndex].info[9] + _amount);
            }
            useItem(0, keyStates[0]);
            if (difficulty == -1) {
                computeAttackScore(party[selection[1][0]], allies[selection[0][0]], 1);
                return;
            }
            return;
        }
        if (party[partyIndex].stats[0] > 0) {
            showMessage(new StringBuffer().append(getMonsterName(party[partyIndex].info[0])).append("兴奋度已满").toString(), 0);
        }
    }

}
