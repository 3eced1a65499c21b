import javax.microedition.lcdui.Image;

public final class BattleScreen extends ScreenPainter {
	
	String label = "";
	
	private short offsetX;
	
	// 宠物战斗图
	private Image[] battleImages = new Image[2];
	
	public byte choice = -1;
	public byte actionState; // 进化动画阶段

	public Pet[] party; // 玩家携带的宠物队列
	private Pet[] storedPets; // 箱子容器数据区
	public int gold = 1000;
	public byte teamLimit = 3;
	public byte actionCount = 10;
	public byte[] petFlags;
		
	public byte hitCount; // 玩家现持宠物数量
	private byte selectedIndex2; // 玩家现持箱子宠物数量
	static int screenId = 1; // 界面模式
	public byte column;
	private byte subState = 0;
	private byte auxMode;
	public byte difficulty = 1;
	private byte activeSide = 0; // 兼用于角色队列与箱子队列查询
	private byte[] itemCounts;
	StringBuffer[] messages;
	private StringBuffer[] descriptions;
	private StringBuffer[] detailLines;
	StringBuffer[] aboutLines;
	private Image[] iconImages;
	private short[][] valueTable;
	public byte confirmFlag = 0;
	private byte pageSize = 8;
	int score = 0;
	private byte blinkFlag;
	private byte[][] enemyTable;
	private short delay;
	private Image[] backgroundImages;
	public byte markState = -2;
	private boolean[] actionEnabled = { true, true, true, true, true };
	private byte[][] selection;
	private byte hpRegen = 0;
	private byte mpRegen = 0;
	private byte[][] alive;
	private byte[] itemCounts2;
	private short[][] needMib;
	public byte[][] animTable;
	public byte[][] baseStatTable;
	private StringBuffer[] slotLabels;
	private byte[][] debuffTable;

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
				drawStyledText(slotLabels[labelIndex].toString(), 31,
						102 + (row - scrollTop) * 17, 0, selected == row ? 1 : 3, 0);
			}
		}
	}
	
	private void drawEvolve(int side, int index, boolean level) {
		clearScreen();
		
		drawImageRotated(battleImages[1], 0, 0, 0, 0);

		drawFrame(2, 76, 172, 128, 1);
		drawFrame(5, 98, 164, 88, 0);
		drawDialog(5, 200, 164, 45, 0);
		drawTab(14, 166, 146, 22, 0);

		if (side == 1) {
			if (actionState > 0) {
				if (actionState == 1 && advanceSprite(5, 5, 4, 140, 70, 0)) {
					loadNpc(new StringBuffer().append("").append(
							animTable[party[index].stats[0]][0]).toString(), 1);
					actionState = 2;
				} else if (actionState > 1 && actionState < 14) {
					drawSwipe(animTable[party[index].stats[0]][1], 1, 140, 70,
							80, 77, 15, actionState - 2, 0);
					actionState++;
					if (actionState == 14) {
						actionState = -1;
						showMessage(new StringBuffer().append("进化成  ")
								.append(getMonsterName(party[index].stats[0]))
								.toString(), 0);
					}
				}
			} else {
				advanceAnim(1, 1, animTable[party[index].stats[0]][1] * 3, 140
						- animTick, 70 - menuSelection, true, 0);
			}
		} else {
			advanceAnim(1, 1, animTable[party[index].stats[0]][1] * 3, 140
					- animTick, 70 - menuSelection, true, 0);
		}

		if (side == 1 && choice == 1) {
			drawSkillRows(party[index].stats[0], 27, 110, 17);
		} else {
			drawTopItems(descriptions, 27, 110,0, 3, 17, -1);
			drawTopItems(messages, 97, 110,0, 3, 17, -1);
		}

		if (side == 0) {
			menuSelection = 0;
			animTick = 0;
			drawStyledText(new StringBuffer().append(
					getMonsterName(party[index].stats[0])).append("升到了")
					.append(party[index].stats[2]).append("级").toString(), 168,
					98, 40, 4, 0);
			drawImageAt(backgroundImages[1], 2 - delay, 94, 36);
			if (alive[level ? index : party[index].stats[1]][1] != -1) {
				drawStyledText(new StringBuffer().append("习得了技能：").append(
						getSkillName(alive[level ? index
								: party[index].stats[1]][1])).toString(), 88,
						168, 17, 9, 0);
			}
		} else if (side == 1) {
			drawStyledText("基本属性", 46, 93 - (choice == 0 ? 1 : 0), 33,
					choice == 0 ? 7 : 4, 0);
			drawStyledText("进化素材", 130, 93 - (choice == 0 ? 0 : 1), 33,
					choice == 0 ? 4 : 7, 0);
			drawArrows(88, 90, 84, true, true);
			animTick = (byte) approachZero(animTick, 3, false);
			menuSelection = (byte) approachZero(menuSelection, 3, false);
			drawStyledText("确定进化该宠物？", 88, 168, 17, 3, 0);
		}
		drawPageArrows(true, true);
	}

	private void handleEvolve(int key) {
		if (!isSelectKey(key) || actionState != 0) {
			if (isBackKey(key)) {
				restoreView();
			} else if (isOtherSideKey(key)) {
				choice = (byte) (choice ^ 1);
			}
		} else {
			byte index = 1;
			byte level = party[savedIndex].stats[7];
			byte experience = party[savedIndex].stats[2];
			byte monster = party[savedIndex].stats[0];
			// 素材不足为 -1，否则为进化方式（0 普通进化，大于 0 为特殊进化目标）
			byte pos = 1;
			// Layout of a debuffTable row: index 0 is the special-evolution target (0 or less
			// means none), then (item id, required count) pairs from index 1. A row of length 5
			// holds two pairs, at 1-2 and 3-4.
			byte target = debuffTable[monster][0];
			byte evolveLevel;
			// Walks every material pair; the first pair the player holds fewer of than required
			// ends the scan with -1. If all pairs pass, item 34 decides whether the special target
			// is kept or it falls back to ordinary evolution (0).
			while (true) {
				if (findItemIndex(-2, debuffTable[monster][pos],
						true) < debuffTable[monster][(pos + 1)]) {
					evolveLevel = -1;
					break;
				}
				if ((pos += 2) < debuffTable[monster].length - 1) {
					continue;
				}
				if (target > 0 && findItemIndex(-2, 34, true) < 1) {
					target = 0;
				}
				evolveLevel = target;
				break;
			}
			// The level gate overrides the material result: a pet below its tier's level reports
			// -2, -3 or -4 even when materials are short.
			if (evolveCheck(level, experience) != -1) {
				evolveLevel = evolveCheck(level, experience);
			}
			if (evolveLevel == 0) {
				// Ordinary evolution moves to the next monster id (monster + 1); special evolution
				// jumps to the target stored at index 0 of the row.
				party[savedIndex].evolve(this, monster + 1, 1);
			} else if (evolveLevel > 0) {
				party[savedIndex].evolve(this, debuffTable[monster][0],
						party[savedIndex].stats[8]);
			} else if (evolveLevel == -1) {
				showMessage("材料不足，不能进化！", 0);
				choice = 1;
			} else if (evolveLevel == -2) {
				showMessage("等级没有达到15级，不能进化！", 0);
			} else if (evolveLevel == -3) {
				showMessage("等级没有达到25级，不能进化！", 0);
			} else {
				showMessage("等级没有达到30级，不能进化！", 0);
			}
			if (evolveLevel > -1) {
				actionState = 1;
				loadSpriteFrames(5);
				choice = 0;
				// Consumes every material pair using the same stride as the check above. It only
				// runs once the check has passed, so the counts cannot go short here.
				do {
					removeItem(debuffTable[monster][index], debuffTable[monster][(index + 1)]);
				} while ((index += 2) < debuffTable[monster].length - 1);
				// Item 34 is only spent on special evolution, matching the stone check in the loop
				// above.
				if (evolveLevel > 0) {
					removeItem(34, 1);
				}
			}
		}
	}

	/**
	 * Returns -1 when the level requirement for the tier in kind is met (tier 1 needs 15, tier 2
	 * needs 25, tier 3 needs 30), otherwise a negative code from -2 to -4 that handleEvolve maps
	 * to a message. Any other kind always passes.
	 */
	private static byte evolveCheck(byte kind, byte experience) {
		byte reface = -1;
		if (kind == 1 && experience < 15) {
			reface = -2;
		} else if (kind == 2 && experience < 25) {
			reface = -3;
		} else if (kind == 3 && experience < 30) {
			reface = -4;
		}
		return reface;
	}

	private void restoreView() {
		battleImages[1] = null;
		scrollTop = savedScreen;
		selectedIndex = savedIndex;
		subScreen = 0;
		choice = -1;
		setTextLines("生命#n法力#n档次", 176, 0);
		setTextLines("力量#n防御#n敏捷", 176, 1);
	}

	
	private void drawSkillRows(int monster, int x, int y, int row) {
		// Lists each (item, required) pair as "name (held/required)", one row every 17 px, and
		// adds the item 34 row only when the pet has a special target and the player holds the
		// item.
		byte skpos = 1;
		byte i = 0;
		do {
			drawStyledText(new StringBuffer().append(
					getSkillName(debuffTable[monster][skpos])).append("（")
					.append(findItemIndex(-2,
							debuffTable[monster][skpos], true))
					.append("/").append(debuffTable[monster][(skpos + 1)])
					.append("）").toString(), 27, 110 + i * 17, 0,
					-1, 0);
			skpos += 2;
			i++;
		} while (skpos < debuffTable[monster].length - 1);
		byte n;
		if(debuffTable[monster][0] > 0 && (n = findItemIndex(-2,
				34, true)) > 0){
					drawStyledText(new StringBuffer().append(getSkillName(34)).append("（")
					.append(n).append("/").append(1)
					.append("）").toString(), 27, 110 + i * 17, 0, -1, 0);
				}
	}

	/**
	 * Shifts the later party members and their actionEnabled flags down one slot to close the gap,
	 * then resets the flags from the old count onward to true. A removed last slot moves the
	 * cursor back one. This assumes at least one pet is left, because party[selectedIndex] is read
	 * afterwards.
	 */
	private void removeFromParty() {
		byte index = selectedIndex;
		while (index < hitCount - 1) {
			party[index] = party[index + 1];
			actionEnabled[index] = actionEnabled[(index + 1)];
			index++;
		}
		index = hitCount;
		while (index < party.length) {
			actionEnabled[index] = true;
			index++;
		}
		hitCount--;
		if (selectedIndex == hitCount) {
			selectedIndex--;
		}
		loadNpc(new StringBuffer().append("").append(
				animTable[party[selectedIndex].stats[0]][0]).toString(), 1);
		showPetInfo(party[selectedIndex]);
		scrollX = 88;
		column = hitCount;
		choice = -1;
	}

	/**
	 * Swaps only the contents (stats, growth, bonus) and not the references, so the two array
	 * slots keep their own Pet objects. The "参战" action uses this to move the chosen pet into
	 * party[0].
	 */
	private static void swapPets(Pet a, Pet b) {
		Pet temp = new Pet();
		temp.stats = a.stats;
		temp.growth = a.growth;
		temp.bonus = a.bonus;
		a.stats = b.stats;
		a.growth = b.growth;
		a.bonus = b.bonus;
		b.stats = temp.stats;
		b.growth = temp.growth;
		b.bonus = temp.bonus;
	}

	/**
	 * Same compaction as removeFromParty, applied to the box. The box may end up empty, so the
	 * preview is only reloaded while column > 0.
	 */
	private void removeFromStorage() {
		byte index = selectedIndex;
		while (index < selectedIndex2 - 1) {
			storedPets[index] = storedPets[(index + 1)];
			index++;
		}
		selectedIndex2--;
		column = selectedIndex2;
		if (selectedIndex == selectedIndex2) {
			selectedIndex--;
		}
		if (column > 0) {
			loadNpc(new StringBuffer().append("").append(
					animTable[storedPets[selectedIndex].stats[0]][0])
					.toString(), 1);
			showPetInfo(storedPets[selectedIndex]);
		}
		scrollX = 88;
		choice = -1;
	}

	private void openPetScreen() {
		screenId = 35;
		subScreen = 0;
		savedIndex = 0;
		savedScreen = 0;
		// activeSide 6 means the box is being browsed; any other value means the carried party.
		column = (byte) (activeSide == 6 ? selectedIndex2
				: hitCount);
		scrollTop = 0;
		selectedIndex = 0;
		choice = -1;
		pageSize = 5;
		blinkFlag = 0;
		setTextLines("生命#n法力#n档次", 176, 0);
		setTextLines("力量#n防御#n敏捷", 176, 1);
		if (column != 0) {
			showPetInfo(activeSide == 6 ? storedPets[selectedIndex]
					: party[selectedIndex]);
			loadNpc(new StringBuffer().append("").append(
					animTable[activeSide == 6 ? storedPets[selectedIndex].stats[0]
							: party[selectedIndex].stats[0]][0]).toString(), 1);
		}
	}

	private void showPetInfo(Pet pet) {
		StringBuffer b = new StringBuffer();
		b.append(new StringBuffer().append(pet.stats[4]).append("#n").toString());
		b.append(new StringBuffer().append(pet.stats[5]).append("#n").toString());
		
		b.append(pet.stats[3]);
		setTextLines(b.toString(), 176, 2);
	}

	private void closeEvolve() {
		actionState = 0;
		choice = -1;
		System.gc();
		screenId = -11;
	}

	private void openBox(int box) {
		activeSide = (byte) 15;
		pageSize = 6;
		screenId = 25;
		choice = -1;
		if (difficulty == 1) {
			setMenuItems(new String[] { "战斗道具", "辅助道具", "技能卷轴" });
		} else if (difficulty == -1) {
			setMenuItems(new String[] { "战斗道具" });
		}
		savedScreen = (byte) box;
		savedIndex = 0;
		scrollTop = savedScrolls[savedScreen];
		selectedIndex = savedCursors[savedScreen];
		// Clamps a saved cursor that is now past the end of a list that has shrunk. With an empty
		// list this gives -1.
		if (selectedIndex >= itemCounts[savedScreen]) {
			savedCursors[savedScreen] = selectedIndex = (byte) (itemCounts[savedScreen] - 1);
		}
		// Scrolls so the cursor stays inside one page. For example, cursor 9 with pageSize 6 gives
		// scrollTop 3.
		scrollTop = (byte) (selectedIndex - pageSize > 0 ? selectedIndex
				- pageSize : 0);
		savedCursors[savedScreen] = selectedIndex;
		enemyTable = null;
		cursor = 0;
		enemyTable = readByteRows(loadResource("data/box.d", -1));
	}

	private void handleMenu(int key) {
		if (confirmFlag == 0 && isSideKey(key)) {
			// While a confirmation is pending, the side keys do not move the menu choice.
			choice = wrapIndex(choice, 0, aboutLines.length - 1, key);
			return;
		} else if (!isSelectKey(key)) {
			if (!isBackKey(key)) {
				return;
			}
			if (confirmFlag != 0) {
				confirmFlag = 0;
				return;
			}
			if (screenId == 65) {
				changeScreen(GameState.lastScreen, false);
				return;
			}
		} else if (aboutLines[choice].toString().equals("技能") || aboutLines[choice].toString().equals("天赋")) {
			sortSkills(activeSide == 6 ? storedPets[selectedIndex]
					: party[selectedIndex]);
			if (difficulty > 0) {
				battleImages[1] = null;
				battleImages[1] = loadImage(new StringBuffer().append(
						"data/battle/").append(
						activeSide == 6 ? storedPets[selectedIndex].stats[6]
								: party[selectedIndex].stats[6]).toString());
			}
			openSubScreen(1, aboutLines[choice].toString().equals("技能")? 0:1);
			return;
		} else if (aboutLines[choice].toString().equals("参战")) {
			if (party[selectedIndex].bonus[0] > 0) {
				if (difficulty < 0) {
					byte index = 1;
					do {
						// itemCounts2[0] holds the list length and entries start at 1. The pet's
						// stats[1] is appended only when it is not already present, so the list
						// has no duplicates.
						if (index > itemCounts2[0]
								|| itemCounts2[index] == party[selectedIndex].stats[1]) {
							break;
						}
						if (index == itemCounts2[0]) {
							itemCounts2[++itemCounts2[0]] = party[selectedIndex].stats[1];
							break;
						}
					} while (++index != 0);
					sortSkills(party[selectedIndex]);
				}
				swapPets(party[selectedIndex], party[0]);
				loadNpc(new StringBuffer().append("").append(
						animTable[party[selectedIndex].stats[0]][0])
						.toString(), 1);
				showPetInfo(party[selectedIndex]);
				if (difficulty < 0) {
					initEnemyState();
					screenId = -50;
					subState = 0;
					if (difficulty == -1) {
						selection[1][4] = 1;
						selection[0][4] = 1;
					}
					selection[1][3] = 0;
					hpRegen = 0;
				}
				mpRegen = 0;
			} else {
				showMessage("当前宠物不能参战", 0);
			}
			choice = -1;
			return;
		} else if (aboutLines[choice].toString().equals("进化")) {
			Pet pet = party[selectedIndex];
			byte target = (byte) (pet.stats[0] + 1);
			byte experience = pet.stats[2];
			int useStone = 0;
			// 持有 34 号道具时走特殊进化
			if (debuffTable[pet.stats[0]][0] > 0 && findItemIndex(-2, 34, true) > 0) {
				target = debuffTable[pet.stats[0]][0];
				useStone = 1;
			}
			needMib = null;
			needMib = new short[1][6];
			// Each gain is the target's base stat plus growth × level / 10, minus the current
			// value. For example, base 50, growth 12, level 20 gives 50 + 24 = 74, and a current
			// value of 60 shows +14.
			needMib[0][0] = (short) (computeHp(pet, baseStatTable[target][0]
					+ baseStatTable[target][7] * experience / 10) - pet.bonus[2]);
			needMib[0][1] = (short) (baseStatTable[target][1]
					+ baseStatTable[target][8] * experience / 10 - pet.bonus[3]);
			// The grade change is shown as a negative number: minus stats[8] for special
			// evolution, -1 otherwise.
			needMib[0][2] = (short) -(useStone != 0 ? pet.stats[8] : (byte) 1);
			needMib[0][3] = (byte) (baseStatTable[target][3]
					+ baseStatTable[target][10] * experience / 10 - pet.stats[4]);
			needMib[0][4] = (byte) (baseStatTable[target][4]
					+ baseStatTable[target][11] * experience / 10 - pet.stats[5]);
			needMib[0][5] = (byte) (baseStatTable[target][2]
					+ baseStatTable[target][9] * experience / 10 - pet.stats[3]);
			setTextLines(new StringBuffer().append("生命：+").append(
					needMib[0][0]).append("#n").append("法力").append("：+")
					.append(needMib[0][1]).append("#n").append("进化").append("：").append(
									needMib[0][2]).toString(), 176, 0);
			setTextLines(new StringBuffer().append("力量：+").append(needMib[0][3])
					.append("#n").append("防御").append("：+").append(needMib[0][4])
					.append("#n").append("敏捷").append("：+").append(
									needMib[0][5])
					.toString(), 176, 1);
			needMib = null;
			battleImages[1] = null;
			battleImages[1] = loadImage(new StringBuffer().append(
					"data/battle/").append(party[selectedIndex].stats[6])
					.toString());
			actionState = (byte) 0;
			openSubScreen(2, 0);
			return;
		} else if (!aboutLines[choice].toString().equals("放生")) {
			if (aboutLines[choice].toString().equals("存放")) {
				if (screenId == 35) {
					// The box holds at most actionCount pets.
					if (selectedIndex2 >= actionCount) {
						showMessage("宠物空间已满", 0);
						return;
					}
					// A pet can only be stored when another carried pet can still fight, so the
					// party never loses its last fighter.
					if (!hasOtherAlive(selectedIndex)) {
						showMessage("身上必须携带一只能参战的宠物！", 0);
						return;
					}
					storedPets[selectedIndex2] = party[selectedIndex];
					selectedIndex2++;
					removeFromParty();
					return;
				}
				activeSide = 4;
				difficulty = 1;
				openPetScreen();
				return;
			}
			if (aboutLines[choice].toString().equals("取出")) {
				if (screenId == 35) {
					// Withdrawing is capped by teamLimit carried pets.
					if (hitCount < teamLimit) {
					party[hitCount] = storedPets[selectedIndex];
					actionEnabled[hitCount] = true;
					hitCount++;
					removeFromStorage();
					return;
					}
					showMessage("所能携带的宠物已经达到上限！", 1);
					return;
				}
				activeSide = 6;
				difficulty = 1;
				openPetScreen();
				return;
			}
			if (aboutLines[choice].toString().equals("卖宠")) {
				// The first press works out the price and asks for confirmation; the second press
				// (confirmFlag 1) pays the price and removes the pet.
				if (confirmFlag == 1) {
					confirmFlag = 0;
					gold += score;
					showMessage(new StringBuffer().append("获得金钱：").append(score)
							.toString(), 0);
					if (activeSide == 6) {
						removeFromStorage();
					} else {
						removeFromParty();
					}
					return;
				}
				// The last-fighter rule only applies when selling from the party, not from the
				// box.
				if(activeSide == 4 && !hasOtherAlive(selectedIndex)){
					showMessage("身上必须携带一只能参战的宠物！", 0);
					return;
				}
				confirmFlag = 1;
				Pet p = activeSide == 4?party[selectedIndex]:storedPets[selectedIndex];
				// Price = 100 + level × tier × 5. For example, level 20 at tier 2 gives 100 + 200
				// = 300.
				score = 100 + p.stats[2]*(p.stats[7] * 5);
				message = new StringBuffer().append("获得金钱：").append(score)
						.append("，是否卖出？").toString();
				return;
			} else if (aboutLines[choice].toString().equals("离开")) {
				changeScreen(GameState.lastScreen, false);
				return;
			} else {
				return;
			}
		} else {
			// Releasing uses the same two-step confirmation as selling.
			if (!hasOtherAlive(selectedIndex)) {
				showMessage("身上必须携带一只能参战的宠物！", 0);
				return;
			}
			if (confirmFlag != 1) {
				confirmFlag = 1;
				message = "放生的宠物将会消失，是否继续？";
				return;
			}
			confirmFlag = 0;
			releasePet(selectedIndex);
			// Removing the last slot leaves the cursor one past the end, so it is moved back.
			if (selectedIndex == hitCount) {
				selectedIndex--;
			}
			loadNpc(new StringBuffer().append("").append(
					animTable[party[selectedIndex].stats[0]][0]).toString(), 1);
			showPetInfo(party[selectedIndex]);
			scrollX = 88;
			column = hitCount;
		}
		choice = -1;
	}

	private void openSubScreen(int sub, int choice) {
		savedScreen = scrollTop;
		savedIndex = selectedIndex;
		subScreen = (byte) sub;
		selectedIndex = 0;
		scrollTop = 0;
		this.choice = (byte) choice;
		animTick = 89;
		menuSelection = -1;
	}

	private byte[] happinessCaps = { 100, 120 };
	private void drawBondBar(Pet pet, int x, int y) {
		byte level = pet.stats[7];
		// Caps are 100 for tiers below 4 and 120 from tier 4 on, with one icon per 20 points,
		// giving 5 or 6 icons in total.
		byte max = (byte) (happinessCaps[(level < 4 ? 0 : 1)] / 20);
		byte full = (byte) (pet.stats[9] / 20);
		byte index = 0;
		while (index < max) {
			// Icons up to and including index full use the filled image, so a value of 40 fills
			// icons 0 through 2.
			drawUiRegion(index > full ? 22 : 21, 8 + index++ * 12,
					76, 0, 0, graphics);
		}
	}

	private void drawRating(byte rating, int x, int y, int dx) {
		byte index = 0;
		while (index < 5) {
			// Always draws 5 slots, filled while index < rating.
			drawUiRegion(rating > index ? 23 : 24, 48 + index * 10,
					151, 0, 0, graphics);
			index++;
		}
	}

	public final void clearKeyPending() {
		GameCanvas.keyPending = false;
	}

}
