import javax.microedition.lcdui.Image;

public final class BattleScreen extends ScreenPainter {
	String statusText = "";
	public byte modeFlag = 0;
	public Player player;
	public int gold = 1000;
	public int badges = 10;
	public byte levelLimit = 10;
	public byte[] catchRecords;
	public byte difficulty = 1;
	public byte listSize;
	public byte choice = -1;
	public byte actionState;
	static int screenId = 1;
	private byte battleKind;
	private byte activeSide = 0;
	private byte[][][] itemTable;
	private byte[] itemCounts;
	StringBuffer[] messages;
	private StringBuffer[] infoTexts;
	private Image[] icons;
	private byte[][] shopItemIds;
	private short[][] moveTable;
	public byte confirmFlag = 0;
	private byte column = 8;
	private byte energy = 0;
	private byte[][] bookEntries;
	int score = 0;
	private byte blinkFlag;
	private byte actionDelay = 0;
	private byte[][] enemyTable;
	private int keyCode;
	private short animPosX;
	private short animPosY;
	private short animStep;
	private short animTarget;
	public byte pendingState = -2;
	private byte learnSkill;
	public byte[][] animTable;
	private byte[] hitBoxes;
	private StringBuffer[] itemNames;
	private StringBuffer[] itemNames2;
	private StringBuffer[] itemDescriptions;
	private byte[] skillSlots = new byte[9];
	private byte[][] skillData;
	private byte[][] buffTable;
	private byte[][] debuffTable;

	private void setFrameDelay(int i) {
		game.frameDelay = i;
	}

	//	移动宠物坐标，不超过上限
	private static void advanceY(int i, Pet pet) {
	    // Adds i to the y position and clamps it to bounds[3], so the position never runs past the
	    // limit.
	    int next = i + pet.bounds[1];
	    if (next > pet.bounds[3]) pet.bounds[1] = pet.bounds[3];
	    else pet.bounds[1] = (short) next;
	}
	private static void advanceX(int i, Pet pet) {
	    int next = i + pet.bounds[0];
	    // Unlike advanceY, reaching the limit exactly also snaps to bounds[2]; both give the same
	    // result.
	    if (next >= pet.bounds[2]) pet.bounds[0] = pet.bounds[2];
	    else pet.bounds[0] = (short) next;
	}

    //  绘制图标与剩余数量
    private void drawItemCount(Pet pet, int x, int y) {
        // Only icon slots 0 to 6 are drawn, and only while the count is positive; 7 marks an empty
        // slot.
        if (pet.iconIndex > -1 && pet.iconIndex < 7 && pet.count > 0) {
            drawImageAt(icons[pet.iconIndex], x, y, 40);
            drawNumberText("" + pet.count, x, y, 40, 0);
        }
    }

	private static void decrementTimer(Pet pet) {
	    if (pet.count > 0) pet.count--;
	    // Once the count reaches zero the icon is set to 7, which hides it in drawItemCount.
	    if (pet.count == 0) pet.iconIndex = 7;
	}

	public static boolean matchesPrimary(Pet pet, int i) {
	    // True when i equals either attribute 18 or 19.
	    if (pet.attributes[18] != i && pet.attributes[19] != i) {
            return false;
        }
	    return true;
	}

	private static boolean matchesSecondary(Pet pet, int i) {
	    // True when i equals either attribute 16 or 17.
	    if (pet.attributes[16] != i && pet.attributes[17] != i) {
	        return false;
	    }
	    return true;
	}

	//	进入商店
	public final void enterShop(int type, int shopKind) {
		// Shop kind 1 shows the item tabs; any other kind shows the merchant tabs.
		if (shopKind != 1) {
		    setMenuItems(new String[] { "道具商人", "矿石商人", "徽章商人" });
		} else {
		    setMenuItems(new String[] { "战斗道具", "辅助道具", "技能卷轴" });
		}
		category = (byte) type;
		shopMode = (byte) shopKind;
		selectedIndex = 0;
		scrollTop = 0;
		screenId = 18;
		column = 6;
        confirmFlag = 0;
        choice = -1;
        // dataPos is reset after reading so both tables are parsed from the start of the same
        // pack, rows first and then the price grid.
        byte[] data = readPack("data/shop.d", -1);
        dataPos = 0;
        shopItemIds = readByteRows(data);
        moveTable = readShortGrid(data, 0);
	}

	private short getPrice(int type, int index, boolean sell) {
	    short price = 0;

	    if (sell) {
	        // Buy price: scroll category 2 uses row 1 of moveTable indexed by list position; the
	        // others use row 0 indexed by the item id in shopItemIds.
	        price = (type == 2) ? (short) moveTable[1][index] :
                moveTable[0][shopItemIds[category][index]];
	        // At difficulty -1 the buy price is raised by a fifth, e.g. 50 becomes 50 * 12 / 10 =
	        // 60; the result is cast back to short.
	        if (difficulty == -1) {
	            price = (short) (price * 12 / 10);
	        }
	    } else {
	        // Selling returns a fifth of the base price in row 0 indexed by item id, e.g. 50 gives
	        // 10, and fractions are dropped.
	        price = (short) (moveTable[0][index] / 5);
	    }
	    return price;
	}

	private void drawShopMenu() {
		clearScreen();
		drawFrame(2, 2, 172, 204, 1);
		drawFrame(5, 20, 165, 176, 0);
		drawDialog(5, 20, 165, 182, 2);
		byte type = (byte) 0;
		if (shopMode != 0) {
            for (; type < 3; type++) {
				drawStyledText(tabLabels[type],
                    13 + type * 52,
                    4 - (category == type ? 1 : 0),
                    0,
                    category == type ? 7 : 4, 0);
			}
			drawArrows(88, 10, 84, true, true);
		} else {
		    drawStyledText(tabLabels[category], 88, 4, 17, 7, 0);
		}
		// In shop mode 1 the row count comes from the held item counts; otherwise it is the length
		// of the shop's own item list.
		byte rows = (shopMode == 1) ? itemCounts[category] : (byte) (shopItemIds[category].length);
        drawItemList(13, 29, 141, column, scrollTop, selectedIndex, category,
            rows, shopMode == 1 ? 2 : 1);
        drawTab(12, 33 + column * 17, 151, 42, 0);
			if (rows > 0) {
				// rows is reused here to hold the selected item id, which then indexes the
				// description text.
				rows = (shopMode == 1) ? (byte)
                (itemTable[category][selectedIndex][0]) : (byte)
                (shopItemIds[category][selectedIndex]);
				drawWrappedText(itemNames2[rows].toString(), 88, 39 + column * 17, 12);
			}
	        drawCurrency(88, 184, shopMode != 1 && category == 2);
			
			if (choice != -1) {
				// Items from id 35 up need a trainer level; hitBoxes is indexed by id minus 35 and
				// compared with playerLevels[3].
				if (confirmFlag == 1 && shopMode != 1 &&
                shopItemIds[category][selectedIndex] >= 35
                && hitBoxes[shopItemIds[category][selectedIndex] - 35] >
                game.playerLevels[3]) {
				    //	训练师等级不足
				    drawFrame(-5, 76, 186, 64, 2);
				    drawWrappedText("需要训练师" + hitBoxes[shopItemIds[category][selectedIndex]
				        - 35] + "级才能学习！", 88, 90, 12);
				    drawTitleBar("是否购买？", 118, 0);
				} else {
				    // Bit 0x10 marks a purchase and bit 0x1 a gold price; mode 1 is selling for
				    // gold, category 2 buys with badges and the rest buy with gold.
				    int sa = (shopMode == 1) ? (byte) 1 : (byte)
				        (category == 2 ? (byte) 16 : (byte) 17);
				    // type now holds the item id, used below to show how many of it are already
				    // held.
				    type = rows;
				    drawFrame(32, 76, 112, 56, 1);
				    int top = 76 + ((sa & 0x10) != 0 ? 2 : 12);
                    drawStyledText(new StringBuffer()
                        .append("数量：")
                        .append(choice).append("/").append(listSize).toString(),
                        88,
					    top,
                        17, 7, 0);
					StringBuffer buff = new StringBuffer();
					if ((sa & 0x10) != 0) {
						buff.append("需要：");
					} else {
						buff.append("获得：");
					}
					// Total shown is the unit score times the chosen quantity, e.g. 30 * 4 = 120.
					buff.append(score * choice);
					if ((sa & 0x1) != 0) {
						buff.append("金");
					} else {
						buff.append("徽章");
					}
					drawStyledText(buff.toString(), 88, top + 14 + 4, 17, 5, 0);
					if ((sa & 0x10) != 0) {
						drawStyledText(new StringBuffer().append("现有：").append(findItemIndex(-2,
                            type, true)).toString(), 88, top + 36, 17, 7, 0);
					}
			        drawArrows(88, 102, 56, true, shopMode != 2);
			        if (confirmFlag == 1) {
			            drawTitleBar(new StringBuffer()
				            .append("是否")
				            .append((sa & 0x10) != 0 ?
                            "购买" : "卖出")
                            .append("？")
                            .toString(), 118, 0);
					}
				}
			}
        drawPageArrows(true, true);
	}

	//  金钱是否足够
	public final boolean spendGold(int price, boolean flag) {
	    // Gold is deducted only when enough is held; otherwise nothing changes, a message is shown
	    // and an effect is played.
	    if (gold >= price) {
	        gold -= price;
	        return true;
	    }
	    showMessage("金钱不足！", 0);
	    player.playEffect(0, true, false, 4);
	    return false;
	}

	private void drawSellMenu() {
		// Tabs are drawn from last to first; with one tab only its title is centred.
		byte j = (byte) (tabLabels.length - 1);
		clearScreen();
		drawFrame(2, 2, 172, 204, 1);
		drawFrame(4, 20, 168, 170, 0);
		drawDialog(4, 157, 168, 45, 2);
			
		if (j != 0) {
		    for (; j > -1; j--) {
				drawStyledText(tabLabels[j],
					13 + j * 52,
					4 - (sellIndex == j ? 1 : 0),
					0,
					sellIndex == j ? 7 : 4, 0);
		    }
	        drawArrows(88, 10, 84, true, true);
		} else {
		    drawStyledText(tabLabels[j], 88, 4, 17, 5, 0);
		}
            
        drawItemList(13, 29, 141, column, scrollTop,
            selectedIndex, sellIndex,
            itemCounts[sellIndex], 0);

        drawTab(10, 36 + column * 17, 154, 36, 0);
		if (itemCounts[sellIndex] > 0) {
		    drawWrappedText(
			itemNames2[itemTable[sellIndex][selectedIndex][0]].toString(),
                88, 39 + column * 17, 12);
		}

		//	绘制当前的钱
        drawCurrency(88, 183, sellIndex == 2);
        drawPageArrows(true, true);

		if (choice != -1) {
            drawTopItems(messages, 66, 50, 42, -1,
                8, choice);
		}
	}

	//  绘制当前的钱
	public final void drawCurrency(int x, int y, boolean badge) {
	    String currencyText = new StringBuffer().append(badge ?
            badges : gold)
            .append(badge ? "徽章" : "金")
            .toString();

	    // The currency icon sits just left of the centred text, half the text width before x 88.
	    drawUiRegion(badge ? 53 : 52,
            88 - (textWidth(currencyText) >> 1) - 1,
            y + 1, 24, 0, graphics);

	    drawStyledText(currencyText, 88, y, 17, 7, 0);
	}

	private void drawItemList(int x, int y, int w, int rows, int g, int selected, int type,
			int j, int mode) {
		Object o = null;
        byte i = (byte) g;
		// Row slots past the item count still draw an empty tab but no content, and an empty slot
		// is never highlighted.
		for (; i < g + rows; i++) {
            drawTab(13, 29 + (i - g) * 17, 141, 16, selected == i &&
                i < j ? 1 : 0);
			if (i >= j) {
			    continue;
			}

			// Modes 0 and 2 list held items from itemTable; mode 2 shows a sell price and mode 0
			// the held count.
			if (mode == 0 || mode == 2) {
			    drawItemIcon(itemTable[type][i][0],
                    15, 29 + (i - g) * 17, 0, graphics);
				
			    drawStyledText(getSkillName(itemTable[type][i][0]),
					33, 29 + (i - g) * 17, 0, selected == i ?
					(byte) 1 : (byte) 3, 0);
				
				drawStyledText(
					mode == 2 ?
					(new StringBuffer().append("").append(getPrice(type,
                    itemTable[type][i][0], false)).append("金").toString()) :
					(new StringBuffer().append("x")
					.append(itemTable[type][i][1]).toString())
					, 150, 29 + (i - g) * 17, 24, selected == i ?
                    (byte) 1 : (byte) 3, 0);
			    continue;
			}
			
			drawItemIcon(shopItemIds[type][i], 15, 29 + (i - g) * 17, 0, graphics);
			
			byte myColor = selected == i ? (byte) 1 : (byte) 3;
			drawStyledText(getSkillName(shopItemIds[type][i]),
                33, 29 + (i - g) * 17, 0, myColor, 0);

			String unit = type == 2 ? "徽章" : "金";
			drawStyledText(new StringBuffer()
                .append(getPrice(type, i, true)).append(unit).toString(),
                150, 29 + (i - g) * 17, 24, myColor, 0);
			}
        drawScrollBar(156, 29, rows * 17, selected, j, false);
	}

	private void handleActionKey() {
		if (handleMenuKey(keyCode)) {
            // choice moves within the message list and is clamped to the range 0 to
            // messages.length - 1.
            choice = decrementIndex(choice, 0, messages.length - 1, keyCode);
        }
		
		if (isSelectKey(keyCode)) {
			byte type = (byte) itemTable[sellIndex][selectedIndex][0];
			if (messages[choice].toString().equals("使用")) {
				switch (type) {
					case 9:     //	捕获
					case 10:
					case 11:
						// Capture items 9 to 11 only work in battle kinds 1 and 4.
						if (battleKind != 4 && battleKind != 1) {
						    showMessage("特殊情况，无法捕获！", 1);
						    setFrameDelay(400);
						    return;
						}

						// Negative screen id starts the throw animation: it moves from y 114 by
						// -15 toward 85.
						screenId = -19;
	                    animPosY = 114;
	                    animStep = -15;
	                    animTarget = 85;
	                    actionState = 0;
						return;
						
					case 14:
					case 15:
						choice = -1;
						// A repel item is used and removed only while no repel is active.
						if (player.repelState == 0)  {
                            player.setRepel(1, type);
							showMessage("使用" + getSkillName(type) + "，" +
                                "获得了" + "躲避怪物效果", 1);
							removeItem(type, 1);
						} else if (player.repelState == 1) {
                            showMessage("已拥有躲避怪物效果", 0);
                        }
						break;
						
					case 16:
					case 17:
						// Items 16 and 17 open a chest together; both are needed, and one of each
						// is used.
						int leftItem = (type == 16 ? 17 : 16);
						if (findItemIndex(-2, leftItem, true) > 0) {
						    removeItem(16, 1);
						    removeItem(17, 1);
						    int r = 2;
						    int q = 1;
						    int H = -1;
						    //	按几率选择奖励档次
						    byte roll;
						    // Tier odds: below 65 gives tier 0 (65%), below 90 gives tier 1 (25%),
						    // otherwise tier 2 (10%).
						    if ((roll = (byte) random(100)) < 65) {
						        r = 0;
						    } else if (roll < 90) {
						        r = 1;
						    }
						    // Each tier row holds id and threshold pairs; the first threshold
						    // above a second roll picks the id at q - 1.
						    for (byte i = (byte) random(100); q < enemyTable[r].length;
                                q += 2) {
						    	if (i < enemyTable[r][q]) {
	                                H = enemyTable[r][q - 1];
	                                break;
						    	}
						    }

						    // Item 34 is given only if none is held, and no item is given once 99
						    // are held, leaving the chest empty.
						    if (H == 34 && findItemIndex(-2, H, true) > 0) {
						    	H = -1;
						    } else if (findItemIndex(-2, H, true) == 99) {
						    	H = -1;
						    }

						    if (H != -1) {
						    	addItemCount(H, 1);
                                showMessage("获得：" + getSkillName(H) + "x1", 0);
						    } else {
						        showMessage("这个宝箱是空的。", 0);
						    }
						    
						    // The list is reset because removing the chest or key may shrink it.
						    scrollTop = 0;
						    selectedIndex = 0;
						} else {
						    showMessage("没有" + (type == 16 ? "钥匙，钥匙在商店中可以购买。" :
						                    "宝箱，宝箱在战斗后一定几率获得。"), 0);
						}
						choice = -1;
						return;
						
					default:
						applyAction();
						activeSide = 15;
						return;

				}
			} else if (messages[choice].toString().equals("学习")) {
				//	使用技能书
				activeSide = 13;
				// Skill book ids start at 9, so the learned skill index is the item id minus 9.
				learnSkill = (byte) (type - 9);
				applyAction();
			} else {
				choice = -1;
				return;
			}
		} else {
			// 取消
		    if (isBackKey(keyCode)) choice = -1;
		}
	}

	//  存放、取出、离开
	public final void openDepositMenu(int i) {
		screenId = 65;
		setTextLines("存放#n取出#n离开", 176, 3);
	    choice = (byte) i;
	}

	private void drawBookMenu() {
		clearScreen();
		drawFrame(2, 2, 172, 204, 1);
		drawFrame(4, 22, 164, 170, 0);
		drawDialog(4, 157, 164, 45, 2);
		drawDialog(4, 24, 164, 45, 1);

	    drawPageArrows(catchRecords[bookEntries[category][selectedIndex]] !=
            0, true);
		// Discovery rate in tenths of a percent: 42 of 84 gives 500, shown as 50.0%.
		drawStyledText("发现度 " + formatTenths(catchRecords[84] * 1000 / 84) + "%",
            164, 19, 24, 0, 0);
		drawStyledText("捕捉种类 " + catchRecords[85] + "/" + 84,
            88, 184, 17, 0, 0);
		
		drawStyledText(itemDescriptions[category].toString(), 20, 19, 0, 2, 0);
		for (byte i = 0; i < 5; i++) {
		    // The icon for the current category uses the highlighted image, offset by 5.
		    drawUiRegion(i + (category == i ? 5 : 0),
			(int) (176 * (i + 1) / 6 - 5), 10, 6, 0, graphics);
		}
	    drawPetList(30, 42, 116, column, listSize, scrollTop, selectedIndex);
	    drawArrows(88, 10, 84, true, true);
	}

	private void drawPetList(int x, int y, int h, int rows, int j, int g, int selected) {
		Object o = null;
		byte i = (byte) g;
		for (; i < g + rows; i++) {
            drawTab(30, 42 + (i - g) * 17, 116, 16,
                selected == i && i < j ? (byte) 1 : (byte) 0);

		    drawUiRegion(catchRecords[bookEntries[category][i]] == 2 ? 25 : 48,
			30 - 3, 42 + (i - g) * 17 + 2, 24, 0, graphics);
			
			if (i >= j) {
			    continue;
			}

			drawStyledText(
				new StringBuffer()
				.append(energy + i + 1 < 10 ? "0" : "")
				.append(energy + i + 1).append(" ")
				.append(catchRecords[bookEntries[category][i]] != 0 ?
                getMonsterName(bookEntries[category][i]) : "未知宠物")
				.toString(), 30 + 4, 42 + (i - g) * 17, 0, catchRecords[bookEntries[category][i]] !=
                0 ? (selected == i ? (byte) 1 : (byte) 3) : (byte) 10, 0);
		
			String currentMsg = "";
			// Negative first entries mark special sources: -1 quest, -2 evolution, -3 mutation and
			// -4 arena; anything else means capture.
			if (buffTable[bookEntries[category][i]][0] == -1) {
			    currentMsg = "任务";
			} else if (buffTable[bookEntries[category][i]][0] == -2) {
			    currentMsg = "进化";
			} else if (buffTable[bookEntries[category][i]][0] == -3) {
			    currentMsg = "异化";
			} else if (buffTable[bookEntries[category][i]][0] == -4) {
			    currentMsg = "竞技场";
			} else {
			    currentMsg = "捕获";
			}
			drawStyledText(currentMsg, 142, 42 + (i - g) * 17, 24, catchRecords[bookEntries[category][i]] !=
				0 ? (selected == i ? (byte) 1 : (byte) 3) : (byte) 10, 0);
		}
        drawScrollBar(151, 44, rows * 17 - 4, selectedIndex, j, false);
	}

	private void initBook(boolean reset) {
		screenId = 68;
		if (reset) {
		    selectedIndex = 0;
		    scrollTop = 0;
		    energy = 0;
            category = 0;
            listSize = 17;
		}
		
        // The book table is loaded once and kept for later visits.
        if (null == bookEntries) {
            byte[] code = readPack("data/book.d", -1);
            dataPos = 0;
            bookEntries = readByteRows(code);
        }

        column = 8;
	}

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
	    drawPageArrows(false, true);

	    drawUiRegion(category + 5, 14, 30, 0, 0, graphics);
		drawStyledText(getMonsterName(index) +
			"（" + (catchRecords[index] == 2 ? "已捕获" : "未捕获") +
             "）", 88, 4, 17, 3, 0);

		// Blink frame is reset once the animation reports it is done.
		if (advanceAnim(1, 1, animTable[index][1] * 3 + blinkFlag,
           53, 84, blinkFlag != 1, 0)) blinkFlag = 0;

		//	发现地点
		drawStyledText("发现地点", 97, 28, 0, -1, 0);
		// A negative first entry means no known location.
		if (buffTable[index][0] > -1) {
		    for (byte i = 0; i < buffTable[index].length; i++) {
		    	drawStyledText(itemNames[buffTable[index][i]].toString(),
			    97, 28 + 14 * (i + 1), 0, -1, 0);
		    }
		} else {
		    drawStyledText("未知", 97, 42, 0, -1, 0);
		}

		drawStyledText("进", 19, 92 + 10, 17, 4, 0);
		drawStyledText("化", 19, 110 + 10, 17, 4, 0);

		byte i = (byte) 1;
		int abX2 = (byte) 0;
		// Materials are read in pairs, id then count, from index 1; i steps by 2, which gives at
		// most three rows.
		for (; i < 6; i++) {
			if (debuffTable[index].length != 0 && i < debuffTable[index].length) {
				drawStyledText(new StringBuffer()
                    .append("材料：")
					.append(getSkillName(debuffTable[index][i]))
					.append(" x").append(debuffTable[index][i +
                    1]).toString(), 34, 93 + abX2 * 19, 0, 9, 0);
			} else {
			    drawStyledText("材料：", 34, 93 + abX2 * 19, 0, 9, 0);
			}
			i++;
			abX2++;
		}

		graphics.setClip(20, 161, 136, 181);
        drawScrollingLabel(getElementName(index), 161, 8, 9, 0, 2);
		// About every 50 frames the blink is started again.
		if (++actionDelay > 50) {
			actionDelay = (byte) 0;
			blinkFlag = (byte) 1;
		}
	}

	private void drawPetChoices(Pet[] pets, int x, int i, int j, int l, int i1, int selected) {
		byte j1 = (byte) i1;
        if (activeSide != 6) {
		    drawUiRegion(34, 104, 14, 24, 0, graphics);
		}
		// Stops at the visible row count or at the end of the list, whichever comes first.
		for (; j1 < i1 + j && j1 < l; j1++) {
            if (selected == j1) {
            	drawTab(104, 12 + (j1 - i1) * 15, 56, 15, (byte) 1);
            }
		    drawStyledText(getMonsterName(pets[j1].attributes[0]).toString(),
			132, 11 + (j1 - i1) * 15, 17, selected == j1 ? (byte) 1 : (byte) 3, 0);
		}
	}

	//  绘制技能列表及法力消耗
	private void drawSkillStats(int x, int y, int w, int h, int l, int selected, int index) {
		// skillSlots[8] holds how many skills are in use; slots 0 to 7 hold the skill ids.
		for (byte j = (byte) selected; j < selected + l && j < skillSlots[8]; j++) {
            if (index == j) {
				drawTab(x, y + (j - selected) * h, w, 16, 0);
			}
		    // Skill ids above 25 use a different icon.
		    drawUiRegion(skillSlots[j] > 25 ? 50 : 51, x + 3, y + 4 + (j - selected) * h, 0, 0, graphics);
		    drawStyledText(getActionName(skillSlots[j]).toString(), x + 16, y + (j - selected) * h, 0, index == j ? (byte) 1 : (byte) 3, 0);
		    drawStyledText(new StringBuffer().append(skillData[skillSlots[j]][1]).append("法力").toString(), x + w - 4, y + (j - selected) * h, 24, index == j ? (byte) 1 : (byte) 3, 0);
		}
	}
}
