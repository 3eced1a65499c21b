/**
 * One pet: the party, the storage box, the enemies and the scripted allies.
 * stats (20 bytes) and vitals (5 shorts) are what the save record holds (30 bytes a pet, see
 * BattleScreen readPet/writePet); status and count only live through a battle.
 */
public class Pet {
    // [0] species, [1] party slot, [2] level, [3] agility, [4] attack, [5] defence, [6] element,
    // [7] tier, [8] evolutions left, [9] excitement, [10..15] skills, [16],[17] special skills,
    // [18],[19] talents; an empty skill slot is -1.
    public byte[] stats;
    // [0] HP, [1] MP, [2] max HP, [3] max MP, [4] experience.
    public short[] vitals;
    // Status ailment 0..5 (0 petrified ... 5 corroded), 7 for none; count is its turns left.
    public byte status = 7;
    public byte count;

    public Pet() {
    }

    public Pet(BattleScreen bs, int species, int level, int slot) {
        stats = new byte[20];
        vitals = new short[5];
        stats[0] = (byte) species;
        stats[1] = (byte) slot;
        stats[2] = (byte) level;
        // Evolutions left comes from byte 12 of the species row.
        stats[8] = bs.speciesStats[species][12];
        stats[9] = 100;
        // The skill slots 10..17 start empty. The talents 18 and 19 stay 0 until applyBonus.
        for (int i = 10; i < 18; i++) {
            stats[i] = -1;
        }
        setLevelStats(bs);
        vitals[0] = vitals[2];
        vitals[1] = vitals[3];
        // Stats come first, then full HP and MP, then a skill; assignSkill sees the finished pet.
        bs.assignSkill(this);
    }

    // The species row of speciesStats at the current level, the same formula as applyLevelUp: base
    // value plus growth times level / 10.
    private void setLevelStats(BattleScreen bs) {
        byte[] base = bs.speciesStats[stats[0]];
        byte level = stats[2];
        // This uses integer division: base 20, growth 15, level 5 gives 20 + 75 / 10 = 27. Casts
        // to byte wrap above 127.
        vitals[2] = (short) (base[0] + base[7] * level / 10);
        vitals[3] = (short) (base[1] + base[8] * level / 10);
        stats[3] = (byte) (base[2] + base[9] * level / 10);
        stats[4] = (byte) (base[3] + base[10] * level / 10);
        stats[5] = (byte) (base[4] + base[11] * level / 10);
        stats[6] = base[5];
        stats[7] = base[6];
    }

    public boolean hasStatus(int kind) {
        // An ailment only counts while it still has turns left.
        return status == kind && count > 0;
    }

    // Called once after the plain max HP/MP are set: talent 2 (else 1) raises max HP by
    // petFlags[2] (petFlags[1]) percent; HP and MP are then full.
    public void refreshStats(BattleScreen bs) {
        vitals[2] = bs.boostedValue(this, vitals[2]);
        vitals[0] = vitals[2];
        vitals[1] = vitals[3];
    }

    // Rolls the talents of a new pet: one of its element's two talents, and the second talent
    // (0 none, 1 or 2) at random, or the given one when second is not -1.
    public void applyBonus(BattleScreen bs, int second) {
        // Element e gives talent 2e + 4 or 2e + 5: element 1 gives 6 or 7.
        stats[18] = (byte) ((stats[6] << 1) + 4 + BattleScreen.randomInt(2));
        stats[19] = (byte) (second < 0 ? BattleScreen.randomInt(3) : second);
        refreshStats(bs);
    }

    // The pet becomes species at its level and loses grade evolutions, as the evolve preview shows.
    public void evolve(BattleScreen bs, int species, int grade) {
        stats[0] = (byte) species;
        // The level is kept; only the species, the evolutions left and the stats derived from them
        // change.
        stats[8] -= grade;
        setLevelStats(bs);
        refreshStats(bs);
    }
}
