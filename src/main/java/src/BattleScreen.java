import javax.microedition.lcdui.Image;

public final class BattleScreen extends ScreenPainter {
   String petName = "";
   public byte noEncounterMode = 0;
   public BattleView player;
   public Pet[] party;
   private Pet[] allies;
   public int gold = 1000;
   public int badges = 10;
   public byte teamLimit = 3;
   public byte difficulty = 1;
   public byte partyCount;
   public byte frame;
   public byte actionState;
   static int screenId = 1;
   private byte subState = 0;
   private byte pendingAction;
   private byte battleKind;
   private byte activeSide = 0;
   StringBuffer[] messages;
   private Image[] icons;
   public byte confirmFlag = 0;
   private byte pageSize = 8;
   private int keyCode;
   public byte busy;
   private byte gridHeight;
   public byte animationTimer;
   private Image[] backgroundImages;
   private int[][] cellCounts;
   private int[][] cellWeights;
   private int[] cellIndex;
   private byte attackDirection = 1;
   private byte critLevel;
   private Image[] battleImages = new Image[2];
   private Image[] arrowImages = new Image[2];
   private Image[] effectImages = new Image[6];
   private short[] frameIndex = new short[6];
   private short[] frameTick = new short[6];
   private short[][][] animFrames = new short[6][][];
   private short[][][][] animSeqs = new short[6][][][];
   private short[][][][] animOffsets = new short[6][][][];
   public byte[][] attackPatterns;
   private boolean[] actionEnabled = new boolean[]{true, true, true, true, true};
   private byte[][] petStats;
   private byte[][] benchSlots;
   private byte[] playerState = new byte[2];
   private byte[] enemyState = new byte[2];
   private byte[][][] bgTiles = new byte[2][][];
   private byte[][][][] seqs = new byte[2][][][];
   private byte[][][][] shadowGrids = new byte[2][][][];
   public byte[] mapData;
   private byte hpRegen = 0;
   private byte mpRegen = 0;
   private byte[][] skillTable;
   private byte[] itemCounts2;
   private short[][] expTable;
   private short[] coinValues;
   private byte[] lastHp = new byte[2];
   private byte chosenSkill;
   public byte[][] petNameTable;
   private StringBuffer[] itemNames;
   private StringBuffer[] currentList;
   private StringBuffer[] petNames;
   private StringBuffer[] armorNames;
   private byte[] skillSlots = new byte[9];
   private byte[][] growthTable;
   private byte bestRank;
   private int prevState = -1;
   private int menu = -1;
   private int row = 0;
   private int col = 0;

   private void updateFirstUnit() {
      this.drawItemCount(this.party[this.petStats[1][0]], 21, 103);
      // The sequence index is the unit's sprite row times 3 plus its pose in petStats[1][1]. While
      // the shake counter is nonzero the sprite is drawn 3 px left and 3 px down. Only pose 0
      // loops.
      boolean finished = this.advanceAnim(1, 1, this.petNameTable[this.party[this.petStats[1][0]].stats[0]][1] * 3 + this.petStats[1][1], 46 + (this.benchSlots[1][0] != 0 ? -3 : 0), 145 + (this.benchSlots[1][0] != 0 ? 3 : 0), this.petStats[1][1] == 0, 1);
      if (finished) {
         // When a sequence ends with no HP left, the unit switches to pose 2 and is flagged in
         // petStats[1][3]. Otherwise it returns to the idle pose.
         if (this.party[this.petStats[1][0]].vitals[0] < 1) {
            this.petStats[1][1] = 2;
            this.petStats[1][3] = 1;
         } else {
            this.petStats[1][1] = 0;
         }
      }

      // The shake counter loses 1 per call until it reaches 0, so a value of 2 gives two shaken
      // frames.
      this.benchSlots[1][0] = (byte)this.approachTarget(this.benchSlots[1][0], 0, 1, true);
      this.drawPet(this.party[this.petStats[1][0]], 21, 146, 50, 0, 2, this.coinValues[1]);
      this.drawPet(this.party[this.petStats[1][0]], 21, 151, 50, 1, 2, this.party[this.petStats[1][0]].vitals[1]);
      // The displayed HP in coinValues[1] follows the real value, moving up 20 per frame and down
      // 6 per frame. A heal therefore snaps into place quickly while damage drains visibly.
      this.coinValues[1] = (short)this.approachTarget(this.coinValues[1], (int)this.party[this.petStats[1][0]].vitals[0], this.coinValues[1] < (int)this.party[this.petStats[1][0]].vitals[0] ? 20 : 6, true);
   }

   public final boolean advanceSprite(int slot, int sheet, int anim, int x, int y, int flags) {
      // Returns true once the sequence has run past its last entry, and rewinds the slot to 0 so
      // the next call starts over.
      if (this.frameIndex[slot] >= this.animSeqs[sheet][anim].length) {
         this.frameIndex[slot] = 0;
         return true;
      } else {
         short cell;
         // entries whose cell id is below 2 are markers, not drawable frames
         for(cell = this.animSeqs[sheet][anim][this.frameIndex[slot]][0]; cell < 2; cell = this.animSeqs[sheet][anim][this.frameIndex[slot]][0]) {
            // A cell id of 0 sets the shake counter of the other side, so the defender is jolted
            // on that exact step of the attack.
            if (null != this.benchSlots && cell == 0) {
               this.benchSlots[this.activeSide ^ 1][0] = 2;
            }

            this.frameTick[slot] = 0;
            if (++this.frameIndex[slot] >= this.animSeqs[sheet][anim].length) {
               this.frameIndex[slot] = 0;
               return true;
            }
         }

         this.drawSpriteShort(this.graphics, this.effectImages[sheet], this.animFrames[sheet], this.animOffsets[sheet], cell, x, y, flags);
         // Column 1 of each entry is how many calls the frame stays on screen. For example, 3
         // means three draws before the index moves on.
         if (++this.frameTick[slot] >= this.animSeqs[sheet][anim][this.frameIndex[slot]][1]) {
            this.frameIndex[slot]++;
            this.frameTick[slot] = 0;
         }

         return false;
      }
   }

   public final boolean advanceAnim(int slot, int sheet, int anim, int x, int y, boolean loop, int flags) {
      // playerState holds the frame index for the slot and enemyState holds the ticks spent on
      // that frame. The index is reset here in case a different, shorter sequence is now being
      // played.
      if (this.playerState[slot] >= this.seqs[sheet][anim].length) {
         this.playerState[slot] = 0;
      }

      this.drawSprite(this.graphics, this.arrowImages[sheet], this.bgTiles[sheet], this.shadowGrids[sheet], this.seqs[sheet][anim][this.playerState[slot]][0], x, y, flags);
      if (++this.enemyState[slot] >= this.seqs[sheet][anim][this.playerState[slot]][1]) {
         ++this.playerState[slot];
         this.enemyState[slot] = 0;
         // A non-looping sequence stays on its last frame and reports true. It keeps reporting
         // true on each later call until the slot is reset.
         if (!loop && this.playerState[slot] >= this.seqs[sheet][anim].length) {
            this.playerState[slot]--;
            return true;
         }
      }

      return false;
   }

   /**
    * Copies the eight skill fields (stats 10..17) into skillSlots[0..7] and counts the ones not
    * equal to -1.
    */
   private void sortSkills(Pet pet) {
      // slot 8 holds the number of learned skills
      this.skillSlots[8] = 0;
      for(byte i = 7; i > -1; i--) {
         this.skillSlots[i] = pet.stats[i + 10];
         if (this.skillSlots[i] != -1) {
            this.skillSlots[8]++;
         }
      }

      // insertion sort, highest first
      for(byte i = 1; i < 8; i++) {
         for(byte j = i; j > 0 && this.skillSlots[j] > this.skillSlots[j - 1]; j--) {
            byte swap = this.skillSlots[j];
            this.skillSlots[j] = this.skillSlots[j - 1];
            this.skillSlots[j - 1] = swap;
         }
      }

   }

   /**
    * cursor must be reset before these reads. The three tables are read one after another from the
    * same buffer, so their order has to stay as it is.
    */
   public final void loadNpc(String name, int slot) {
      this.arrowImages[slot] = null;
      this.arrowImages[slot] = this.loadImage("data/npc2/" + name);
      byte[] data = this.loadResource("data/npc2/" + name + ".data", -1);
      this.cursor = 0;
      this.bgTiles[slot] = this.readByteRows(data);
      this.shadowGrids[slot] = this.readByteCube(data);
      this.seqs[slot] = this.readByteCube(data);
   }

   public final void startBattle2() {
      this.attackPatterns = null;
      this.attackPatterns = new byte[1][2];
      this.fillUnitEntry(this.attackPatterns[0], -1, 0);
      this.owner.changeState(1, true);
      this.initBattle();
   }

   private void initMenus() {
      this.setMenuItems(new String[]{"\u6218\u6597", "\u9053\u5177", "\u5ba0\u7269", "\u5546\u5e97", "\u9003\u8dd1"});
      screenId = -31;
      this.subState = this.activeSide == 1 ? (byte)2 : (byte)1;
   }

   public final void setBattleKind(int kind) {
      this.battleKind = (byte)kind;
   }

   /**
    * cursor is reset so that decodeBytes starts reading at the beginning of the new map file.
    */
   public final void loadMap(int mapId, boolean unused) {
      this.cursor = 0;
      this.mapData = this.decodeBytes(this.loadResource("data/map/" + "m" + mapId + ".d", -1));
   }

   /**
    * entry[0] receives the monster type and entry[1] its level.
    */
   private void fillUnitEntry(byte[] entry, int type, int level) {
      // type -1 picks a random monster and level from the map data
      if (type == -1) {
         // When the map data is longer than 6 bytes, there is a 5 in 100 draw that forces type 6.
         // Otherwise the type is read from the candidate list starting at mapData[3]: indexes 3..5
         // for long maps, or up to the last byte for short maps.
         if (this.randomInt(100) < 5 && this.mapData.length > 6) {
            type = 6;
         } else {
            type = this.mapData[this.randomInt(this.mapData.length > 6 ? 3 : this.mapData.length - 3) + 3];
         }

         // The level is the map's base level in mapData[1] plus a random spread bounded by
         // mapData[2]. For example, base 5 with spread 3 gives a level from 5 upward, no higher
         // than 8 if randomInt(n) stays below n.
         entry[1] = (byte)(this.randomInt(this.mapData[2] + 1) + this.mapData[1]);
      } else {
         entry[1] = (byte)level;
      }

      entry[0] = (byte)type;
   }

   /**
    * Consumes attackPatterns and clears it afterwards. It must be filled again before each battle
    * starts.
    */
   public final void initBattle() {
      this.hpRegen = 0;
      this.mpRegen = 0;
      this.actionState = 0;
      this.attackDirection = 0;
      this.slotX = 0;
      this.itemCounts2 = null;
      this.itemCounts2 = new byte[this.teamLimit + 1];
      this.skillTable = new byte[this.teamLimit][2];
      this.expTable = null;
      this.expTable = new short[this.party.length][7];
      this.coinValues = null;
      this.coinValues = new short[3];
      this.frame = (byte)this.attackPatterns.length;
      this.allies = null;
      this.allies = new Pet[this.attackPatterns.length];

      for(int i = 0; i < this.attackPatterns.length; i++) {
         this.allies[i] = new Pet(this, this.attackPatterns[i][0], this.attackPatterns[i][1], i);
         // Kinds 0 and 3 build each foe from fixed fields 2..4 of its pattern entry. Every other
         // kind rolls the foe randomly, so the pattern entries only need two bytes.
         if (this.battleKind != 3 && this.battleKind != 0) {
            this.allies[i].initRandom(this, -1);
         } else {
            Pet unit = this.allies[i];
            // stats[18] is set to twice stats[6] plus 4. For example, 3 gives 10.
            unit.stats[18] = (byte)((unit.stats[6] << 1) + 4);
            unit.stats[19] = 2;
            unit.stats[16] = this.attackPatterns[i][2];
            unit.stats[17] = this.attackPatterns[i][3];
            unit.stats[9] = this.attackPatterns[i][4];
            this.allies[i].refreshStats(this);
         }
      }

      this.attackPatterns = null;
      this.petStats = null;
      this.petStats = new byte[2][7];
      this.benchSlots = null;
      this.benchSlots = new byte[2][6];
      // Column 4 of each side's battle record starts at 1.
      this.petStats[1][4] = 1;
      this.petStats[0][4] = 1;

      byte index;
      for(index = 0; index < this.partyCount; index++) {
         this.party[index].state = 7;
         this.party[index].stateTimer = 0;
         this.party[index].stats[1] = index;
         this.expTable[index][6] = (short)this.party[index].stats[2];
      }

      // the first pet still alive leads the party
      index = 0;

      // itemCounts2[0] counts the entries that follow it. The first living pet is appended as the
      // lead. If every pet has 0 HP or less, the list stays empty.
      while(index < this.partyCount) {
         if (this.party[index].vitals[0] <= 0) {
            ++index;
         } else {
            this.itemCounts2[++this.itemCounts2[0]] = this.party[index].stats[1];
            // The relation bonus applies only when the lead is not pet 0.
            if (index != 0) {
               this.getRelationBonus(this.party[index], this.party[0]);
            }
            break;
         }
      }

      if (null == this.icons) {
         this.icons = this.loadImages(6, "data/brow/e");
      }

      this.player.phase = 15;
      screenId = -30;
      this.difficulty = -1;
      new BattleMenu(this, 1);
   }

   /**
    * The old grids are released and garbage collection is requested before the new arrays are
    * allocated, which lowers peak memory on small heaps.
    */
   public final void loadBattleAssets() {
      this.cellWeights = null;
      this.cellCounts = null;
      this.cellIndex = null;
      System.gc();
      this.cellWeights = new int[2][4];
      this.cellCounts = new int[2][10];
      this.cellIndex = new int[]{-1, -1};
      this.animSteps[3] = 0;
      this.animSteps[2] = 0;
      this.animSteps[1] = 0;
      this.animSteps[0] = 0;
      this.loadBattleImage(this.allies[0], 0);
      this.loadBattleImage(this.party[this.petStats[1][0]], 1);
      this.initPlayerState();
      this.initEnemyState();
   }

   /**
    * lastHp[side] holds the id of the background image for that side. It comes from mapData[0], or
    * from the pet's own stats[6] when the pet has the matching trait. The image is reloaded only
    * when that id changes or nothing is loaded yet.
    */
   private void loadBattleImage(Pet pet, int side) {
      byte previous = this.lastHp[side];
      if (this.mapData.length != 0) {
         this.lastHp[side] = this.mapData[0];
      }

      if (hasTrait(pet, pet.stats[6] + 42)) {
         this.lastHp[side] = pet.stats[6];
      }

      if (null == this.battleImages[side] || previous != this.lastHp[side]) {
         this.battleImages[side] = this.loadImage("data/battle/" + this.lastHp[side]);
      }

   }

   private static boolean hasTrait(Pet pet, int trait) {
      return pet.stats[16] == trait || pet.stats[17] == trait;
   }

   /**
    * This uses integer arithmetic. With stats[2] = 70 and 50 percent the limit is 35, so 34 HP
    * counts as below and 35 does not.
    */
   private static boolean isHpBelow(Pet pet, int percent) {
      return pet.vitals[0] < pet.stats[2] * percent / 100;
   }

   /**
    * Every empty skill slot whose level requirement is met is filled in the same pass. Slot 0
    * always receives skill 25. chosenSkill keeps the last skill given, or -1 if none was given.
    */
   public final void assignSkill(Pet pet) {
      // level needed for each skill slot
      byte[] levels = new byte[]{0, 7, 14, 21, 28, 35};
      this.chosenSkill = -1;

      for(byte i = 0; i < levels.length; i++) {
         if (pet.stats[i + 10] == -1 && pet.stats[2] >= levels[i]) {
            this.chosenSkill = i == 0 ? (byte)25 : this.growthTable[i - 1][pet.stats[6]];
            pet.stats[i + 10] = this.chosenSkill;
         }
      }

   }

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
      // The fill is 5 px per unit of progress inside a 112 px track, so progress 22 gives 110 px.
      // The marker drawn below follows the same edge.
      this.graphics.fillRect(32, 170, progress * 5, 4);
      if (withBackground) {
         // The tick modulo 4 steps through four image transforms to animate the marker.
         this.drawImageRotated(this.backgroundImages[0], 32 + progress * 5, 165, 0, transformCodes[tick % 4]);
      }

   }

   public final void prepareTurn() {
      screenId = -21;
      this.bestRank = 0;
      this.actionState = 0;
      if (this.player.activeEvent == -1) {
         if (null == this.skillTable) {
            this.skillTable = new byte[this.teamLimit][2];
         }

         if (null == this.expTable) {
            this.expTable = new short[this.party.length][7];
         }

         if (null == this.battleImages[1]) {
            this.battleImages[1] = this.loadImage("data/battle/" + this.party[0].stats[6]);
         }
      }

      // Pets at level 70 or above go through resetPetStats and get no skill check. The others
      // record their level in expTable column 6 and may learn a skill.
      for(byte i = 0; i < this.partyCount; i++) {
         if (this.party[i].stats[2] >= 70) {
            resetPetStats(this.party[i]);
         } else {
            this.expTable[i][6] = (short)this.party[i].stats[2];
            this.refreshPetStats(i, false);
            this.skillTable[i][0] = 1;
            this.assignSkill(this.party[i]);
            this.skillTable[i][1] = this.chosenSkill;
         }
      }

   }

   /**
    * Returns true if any pet in the party is still below level 70.
    */
   public final boolean hasWeakUnit() {
      for(byte i = (byte)(this.partyCount - 1); i > -1; i--) {
         if (this.party[i].stats[2] < 70) {
            return true;
         }
      }

      return false;
   }

   private void resetCursor(boolean unused) {
      this.menu = -1;
      this.row = 0;
      this.col = 0;
      screenId = 22;
   }

   private void drawDebug() {
      System.gc();
      this.fillRectColor(0, 0, 0, 176, 208);
      this.graphics.setColor(65280);
      // Shows the current screen id, then used and free heap in KB, for example M:300/700.
      this.graphics.drawString("rState=" + screenId + ",M:" + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024L + "/" + Runtime.getRuntime().freeMemory() / 1024L, 1, 1, 0);
      switch (this.menu) {
         case 1:
            this.graphics.drawString("4<" + this.row + "  " + this.itemNames[this.row] + ">6", 20, 20, 0);
            this.graphics.drawString("2   \u95e8\u53f7" + this.col + "   8", 20, 40, 0);
            return;
         case 2:
            this.graphics.drawString("\u5730\u65b9\u602a\u517d", 20, 20, 0);
            this.graphics.drawString("4<" + this.armorNames[this.row] + ":" + this.row + ">6", 20, 40, 0);
            this.graphics.drawString("2   \u7b49\u7ea7" + this.col + "   8", 20, 60, 0);
            return;
         case 3:
            this.graphics.drawString("4<" + this.petNames[this.row] + ":" + this.row + ">6", 20, 20, 0);
            this.graphics.drawString("2   \u6570\u91cf" + this.col + "   8", 20, 40, 0);
            return;
         case 4:
            this.graphics.drawString("4<" + this.armorNames[this.row] + ":" + this.row + ">6", 20, 20, 0);
            this.graphics.drawString("2   \u7b49\u7ea7" + this.col + "   8", 20, 40, 0);
            return;
         case 5:
            this.graphics.drawString("4<" + this.row + "  " + this.itemNames[this.row] + ">6", 20, 20, 0);

            for(byte i = 0; this.player.events[this.row] != null && i < this.player.events[this.row].length; i++) {
               // Each event's bit is read from the odd-numbered flag word for the row, (row << 1)
               // + 1. Entries after the eighth are placed in a second column at x 88.
               this.drawStyledText(i + "\u4e8b\u4ef6" + "<" + (this.player.eventFlags[(this.row << 1) + 1] & 1 << i) + ">", i > 7 ? 88 : 20, 34 + i * 14, 0, this.col == i ? 7 : 0, 2);
            }
            break;
         default:
            for(byte i = 0; i < this.menuItems2.length; i++) {
               if (this.noEncounterMode != 0 && i == 7) {
                  this.graphics.drawString("7\u3001\u4e0d\u9047\u654c\u6a21\u5f0f", 10, 20 + i * 14, 0);
               } else {
                  this.graphics.drawString(this.menuItems2[i], 10, 20 + i * 14, 0);
               }
            }
      }

   }

   private void handleKey() {
      if (!this.owner.isBusy()) {
         if (this.menu == -1) {
            switch (this.keyCode) {
               case -4:
                  this.gold += 1000;
                  break;
               case -3:
                  this.menu = 4;
                  this.currentList = this.armorNames;
                  break;
               case -2:
                  this.dropReward();
                  screenId = this.prevState;
                  this.menu = -1;
                  this.row = 0;
                  this.col = 0;
                  GameCanvas.keyPending = false;
                  break;
               case -1:
                  this.menu = 2;
                  this.currentList = this.armorNames;
                  break;
               case 48:
                  this.owner.options[3] = 4;
                  this.updateCapacity(false);
                  break;
               case 49:
                  this.currentList = this.itemNames;
                  this.menu = 1;
                  break;
               case 51:
                  this.menu = 3;
                  this.currentList = this.petNames;
                  break;
               case 53:
                  this.menu = 5;
                  this.row = this.player.mapIndex;
                  break;
               case 55:
                  this.noEncounterMode = (byte)(this.noEncounterMode ^ 1);
                  break;
               case 57:
                  this.player.switches[5] = 1;
            }

            // Either of these keys leaves the menu, restores the previous screen and resets the
            // cursor.
            if (this.keyCode == -7 || this.keyCode == 42) {
               screenId = this.prevState;
               this.menu = -1;
               this.row = 0;
               this.col = 0;
               GameCanvas.keyPending = false;
            }
         } else if (this.menu > 0) {
            if (this.menu == 5) {
               if (this.keyCode == 49) {
                  this.player.setEventFlag(this.row, this.col);
               } else if (this.keyCode == 51) {
                  this.player.clearEventFlag(this.row, this.col);
               } else if (this.isOtherSideKey(this.keyCode)) {
                  // Rows wrap over the whole item list. Columns wrap only over the events of the
                  // current row, and only when that row has events.
                  this.row = this.wrapIndex(this.row, 0, this.itemNames.length - 1, this.keyCode);
               } else if (this.isSideKey(this.keyCode)) {
                  if (this.player.events[this.row] != null) {
                     this.col = this.wrapIndex(this.col, 0, this.player.events[this.row].length - 1, this.keyCode);
                  }
               } else if (this.keyCode == -7) {
                  this.resetCursor(false);
               }
            } else if (this.isSelectKey(this.keyCode) || this.keyCode == 48) {
               switch (this.menu) {
                  case 1:
                     this.player.warpTo((byte)this.row, (byte)this.col);
                     this.owner.refresh();
                     screenId = -10;
                     break;
                  case 2:
                     this.attackPatterns = null;
                     this.attackPatterns = new byte[1][2];
                     this.fillUnitEntry(this.attackPatterns[0], this.row, this.col);
                     this.owner.changeState(1, true);
                     this.battleKind = 4;
                     this.initBattle();
                     break;
                  case 3:
                     // Key 48 adds the current column amount to every pet name entry, while the
                     // select key adds it to the chosen row only.
                     if (this.keyCode == 48) {
                        for(byte i = 0; i < this.petNames.length; ++i) {
                           this.addItemCount(i, this.col);
                        }
                     } else {
                        this.addItem(this.row, this.col);
                     }
                     break;
                  case 4:
                     this.addPet(this.row, this.col, -1, -1);
               }
            } else if (this.keyCode == -3) {
               --this.row;
               if (this.row < 0) {
                  this.row = this.currentList.length - 1;
               }
            } else if (this.keyCode == -4) {
               ++this.row;
               if (this.row > this.currentList.length - 1) {
                  this.row = 0;
               }
            } else if (this.keyCode == -1) {
               // The column wraps within the range 0..70, so going left from 0 gives 70.
               --this.col;
               if (this.col < 0) {
                  this.col = 70;
               }
            } else if (this.keyCode == -2) {
               ++this.col;
               if (this.col > 70) {
                  this.col = 0;
               }
            } else if (this.keyCode == -7) {
               this.resetCursor(false);
            }
         }

      }
   }
}
