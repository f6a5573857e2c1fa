/*
 * Runs one menu screen whose mode is copied from game.menuMode when it is built: 0 option menu, 1
 * bag menu, 2 buy, 3 sell, 4 bag view, 5 pet challenge list, 6 battle log. drawScreen paints
 * whichever state is current each frame, and handleKey moves cursors, switches state and
 * menuState, and moves gold. Choosing a challenge fills the enemy and pet stat fields and runs the
 * whole fight at once through runBattle, petTurn and enemyTurn, which append lines to game.entries
 * through addMessage. State 6 then only replays that log. Once its last page is shown
 * (battleOver), the next key settles the fight through getBattleResult and grantReward and returns
 * to state 5.
 */
package app.pet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** Pet battle / shop screen. */
public final class PetBattleScreen extends ItemMenu {

	/**
	 * drawScreen subtracts this pixel offset from the description text's y position. It is reset
	 * to 0 when the cursor moves, when the list is rebuilt, and when it passes the height of the
	 * hidden lines.
	 */
	private short scrollOffset2 = 0;//购买装备物品时，卷轴滚动效果用的变量，以及丢弃装备物品的滚动变量
	/**
	 * Counts frames for the description scroll. The offset only grows while the tick is between
	 * lineHeight+1 and 2*lineHeight, and the tick then resets. With lineHeight 16, frames 1–16
	 * pause, frames 17–32 move the text 16 px (one line), and frame 33 starts over.
	 */
	private short scrollTick = 0;//购买装备物品时，卷轴滚动效果用的变量
	/**
	 * Recomputed on every draw as the description box height divided by renderer.lineHeight. The
	 * description scrolls only when wrappedText has more lines than this.
	 */
	private int linesPerPage = 0;//每页装备描述的行数

	/**
	 * Each line of renderer.texts[13] is one challenge, with fields split on '|'. Field 1 is the
	 * entry price, fields 2–8 are parsed in handleKey as enemy stats, and fields 9 and 10 are read
	 * by grantReward as reward type and argument.
	 */
	private String[] petRecords;// 挑战记录：名字|金钱|血量|攻击|防御|速度|闪避|暴击|技能|奖励类型|奖励参数
	/**
	 * Parallel to petRecords and filled only when the screen is constructed in state 5. drawScreen
	 * reads six names from it, so the list needs at least six records.
	 */
	private String[] petNames;
	/**
	 * Entry fees parsed from field 1 of each record and cast to short. handleKey deducts the fee
	 * before the fight starts, whatever the outcome.
	 */
	private short[] petPrices;

	// 敌方状态
	private int enemyHp, enemyMaxHp, enemyAttack, enemyDefense, enemySpeed, enemyEvade, enemyCrit; // 敌人战斗属性
	/**
	 * enemyTurn maps bit l to skill case l+1: bit 0 heavy hit, bit 1 speed boost, bit 2 heal, bit
	 * 3 evade boost.
	 */
	private int enemySkills; // 敌人技能位掩码（重击、加速、治疗、灵巧）

	// 我方状态
	private int petHp, petMaxHp, petAttack, petDefense, petSpeed, petEvade, petCrit; // 我方宠物战斗属性
	/**
	 * Bits 0–5 are set from skillTable rows 12–17. petTurn maps bit l to attack case l+1.
	 */
	private int petSkillMask; // 我方宠物技能位掩码

	// 状态标记
	private boolean speedBoosted; // 敌人是否已经使用过加速
	private boolean evadeBoosted; // 敌人是否已经使用过闪避提升

	/**
	 * Starts as one empty line so the length checks in the scroll logic work before any
	 * description has been wrapped.
	 */
	private String[] wrappedText = new String[] { "" };//装备描述信息

	/**
	 * Upper bound handed to GameUtil.cycle for the quantity cursor cursorCol. When buying it is 99
	 * minus the count held; when selling it is the count held.
	 */
	private byte buyLimit;
	/**
	 * Created and opened only after a successful discount-card purchase, then dropped right away.
	 */
	private Dialog discountCardView;
	/**
	 * Set by drawScreen in state 6 once the last page of the log is visible. handleKey checks it
	 * before it handles any key.
	 */
	private boolean battleOver = false; // 战斗日志是否已显示完毕

	/**
	 * 装备界面构造函数
	 * 
	 * @param game
	 *            游戏主运行类
	 */
	public PetBattleScreen(GameContext game) {
		super(game);
		battleOver = false;
		renderer = game.util;
		// gridSize[0] is cells per row, gridSize[1] is visible rows and gridSize[2] is the cell
		// size in pixels. One page therefore holds 14 items.
		gridSize[2] = 20; // 每个物品占位大小为20像素
		gridSize[1] = 2; // 2行
		gridSize[0] = 7; // 7列
		// Only state 5 parses the challenge list. In other modes petRecords, petNames and
		// petPrices stay null.
		state = game.menuMode;
		if (state == 5) { // 宠物挑战列表
			petRecords = GameUtil.split(renderer.texts[13], '\n');
			petNames = new String[petRecords.length];
			petPrices = new short[petRecords.length];
			for (int petIdx = 0; petIdx < petRecords.length; petIdx++) {
				petNames[petIdx] = GameUtil.split(petRecords[petIdx], '|')[0];
				petPrices[petIdx] = (short) Integer.parseInt(GameUtil.split(petRecords[petIdx], '|')[1]);
			}
		}
	}

	/**
	 * Draws the current state. Positions for the highlight pointer are captured while the list is
	 * drawn and used after the switch. The method ends by clearing game.dirtyFlags.
	 */
	final void drawScreen(Graphics g) {
		short[] menuButton = null; // 子菜单按钮框坐标
		int itemBoxTopY = 0; // 物品描述框y坐标
		int itemNameTopY = 0; // 物品的名称框y坐标
		int listColItemX = -1; // 物品列表X
		int listCursorY = -1; // 物品列表Y
		int ITEM_Y = 0; // 物品图标显示y轴位置
		int scrollPadX = 0; // 数量选择框x坐标
		int scrollPadY = 0; // 数量选择框y坐标
		// Holds gridSize[0], the number of cells in one row, despite its name.
		int currentGridSize = gridSize[2]; // 当前使用哪个grid物品尺寸
		int currentItemRows = gridSize[0]; // 当前一行有多少个物品

		switch (state) {
		case 0: // option menu
		case 1: // select method
		{
			// The option menu (state 0) has three entries and the bag menu (state 1) has two.
			// Window height is 12 + n*27, which gives 93 px or 66 px.
			int numOptions = 3;
			if (state == 1)
				numOptions = 2;
			// window
			short windowWidth = 62 + 44;
			short windowX = (short) ((GameUtil.screenWidth - windowWidth) / 2);
			short windowHeight = (short) (12 + numOptions * 27);
			short windowY = (short) ((GameUtil.screenHeight - windowHeight) / 2);

			// The panel is sized symmetrically from windowX/windowY and stretched 20 px lower, to
			// leave room for the arrows drawn at the bottom.
			renderer.drawPanel(g, windowX, windowY, GameUtil.screenWidth - (windowX << 1),
					GameUtil.screenHeight - (windowY << 1) + 20, 0xFFE9BD, 16, 16, 1, 5, 3);
			for (int i = 0; i < numOptions; i++) {
				renderer.drawSprite(g, renderer.iconSheet, GameUtil.screenWidth / 2, windowY + 8 + i * 27 + 5, 22, i+10, null);

				// get painting position of highlighting character
				if (i == cursorRow) {
					listColItemX = GameUtil.screenWidth / 2 + 8;
					listCursorY = windowY + 8 + i * 27 + 10;
				}
			}
			drawArrows(g, windowX + 5, GameUtil.screenHeight - windowY + 20, 3);

			break;
		}
		case 2: // buy item from shop
		case 3: // sell item to shop
		case 4: // bag
		{

			drawSelector(g, selectedIndex, 0);
			// left/top for items view window
			short popupLeft, popupTop;
			// layoutBox part 2 gives the top-left of the item window. Part 3, fetched next, gives
			// its bottom-right, and the pair is used to centre the grid.
			menuButton = renderer
					.layoutBox(null, renderer.layouts, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 2);
			popupLeft = menuButton[0];
			popupTop = menuButton[1];
			menuButton = renderer
					.layoutBox(null, renderer.layouts, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 3);

			// Ceiling division of itemCount by the row width. For example, 15 items with 7 per row
			// give 2 + (1+6)/7 = 3 rows, while 14 items give 2 + 6/7 = 2.
			int row = itemCount / currentItemRows + ((itemCount % currentItemRows + (currentItemRows - 1)) / currentItemRows);
			// Centres the grid horizontally: half of the width left after the cells and a 16 px
			// margin. The top padding below does the same vertically, minus 10 px.
			int listLeftPad = (menuButton[0] - popupLeft - (currentItemRows - 1) * currentGridSize - 16) / 2;// 计算窗口左padding
			int listTopPad = (menuButton[1] - popupTop - (gridSize[1] - 1) * currentGridSize - 16) / 2 - 10;// 计算窗口的top
																										// padding
			int rowsDisplayed = row;
			if (row > gridSize[1])
				rowsDisplayed = gridSize[1];

			// Despite its name, this is the index of the first item on the cursor's page. With a
			// 14-cell page and cursor 17, it is 17/14*14 = 14.
			int firstRow = cursorRow / (rowsDisplayed * currentItemRows) * (rowsDisplayed * currentItemRows);

			int itemScreenY = popupTop + listTopPad;
			int item = 0;
			int col = 0;
			int rowIdx = 0;
			for (rowIdx = 0; rowIdx < rowsDisplayed; rowIdx++) {
				for (col = 0; col < currentItemRows; col++) {
					item = rowIdx * currentItemRows + col + firstRow;
					int slotX = popupLeft + col * currentGridSize + listLeftPad;
					// Leaves the column loop when the list runs out. The check after the inner
					// loop then leaves the row loop too.
					if (item >= itemCount) // does not have more items
					{
						break;
					}
					renderer.drawSprite(g, renderer.cursorSprite, slotX + 8, itemScreenY + 8, 4, 4, null);
					if ((listItems != null) && (item < listItems.length)) {
						// item icon
						renderer.drawSprite(g, renderer.iconSheet, slotX + 1, itemScreenY + 1, 9,
								listItems[item][10], null);

						// counts
						switch (state) {
						case 3: {
							// Counts of two or more digits start 5 px further left so they stay
							// inside the cell.
							if (listItems[item][2] > 9) {
								game.util.drawString(g, slotX + 6, itemScreenY + 7,
										new StringBuffer().append(listItems[item][2]).toString(), false, null, 6, 5);
							} else {
								game.util.drawString(g, slotX + 11, itemScreenY + 7,
										new StringBuffer().append(listItems[item][2]).toString(), false, null, 6, 5);
							}
							break;
						}

						}
					}
					// get painting position of highlighting character
					if (item == cursorRow) {
						listColItemX = slotX + 8;
						listCursorY = itemScreenY + 8;
					}
				}
				if (item >= itemCount)
					break;
				itemScreenY += currentGridSize;
			}

			// An up arrow appears whenever the cursor is beyond the first page.
			if (cursorRow >= rowsDisplayed * currentItemRows) {
				// draw up arrow for previous pages
				renderer.drawSprite(g, renderer.cursorSprite, menuButton[0] - 11, popupTop + 13, 4, 2, null);
			}
			// A down arrow appears while the cursor is before the start of the last page. With 30
			// items and 14-cell pages, the last page starts at 29/14*14 = 28, so cursor 20 shows
			// the arrow.
			if (cursorRow < (itemCount - 1) / (rowsDisplayed * currentItemRows)
					* (rowsDisplayed * currentItemRows)) {
				// draw down arrow for next pages
				renderer.drawSprite(g, renderer.cursorSprite, menuButton[0] - 11, popupTop + 34, 4, 3, null);
			}

			if (state == 2 || state == 3 || state == 4) {
				// draw currency next to list
				renderer.drawSprite(g, renderer.iconSheet, popupLeft + 11, menuButton[1] - 24, 21, 0,
						null);
				game.util.drawString(g, popupLeft + 30, menuButton[1] - 19,
						new StringBuffer(String.valueOf(game.playerData.gold)).toString(), false, null, 0xe, 6);
				if (state == 2) { // floating coin and shopping cart
					// Cycles 0–14, advancing every second animation tick, to pick the coin
					// animation frame 33+tick.
					int tick = game.animTick[0] / 2 % 15;
					renderer.drawSprite(g, renderer.iconSheet, popupLeft + 101, menuButton[1] - 24,
							33 + tick, -1, null);

					renderer.drawSprite(g, renderer.iconSheet, popupLeft + 118, menuButton[1] - 20, 16, 22,
							null);
					renderer.drawSprite(g, renderer.iconSheet, popupLeft + 118, menuButton[1] - 20, 16, 26,
							null);
				}
			}

			short statsRight; // 描述框左边界
			// Layout part 6 gives the name bar top and part 7 the description top. Part 4's x is
			// the left edge of the description and its y the image row. Part 5 is the
			// description's bottom-right.
			menuButton = renderer
					.layoutBox(null, renderer.layouts, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 6);

			itemNameTopY = menuButton[1];
			// description box
			menuButton = renderer
					.layoutBox(null, renderer.layouts, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 7);

			itemBoxTopY = menuButton[1];
			// item image box
			menuButton = renderer
					.layoutBox(null, renderer.layouts, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 4);
			statsRight = menuButton[0];
			ITEM_Y = menuButton[1];
			// right/bottom of description box
			menuButton = renderer
					.layoutBox(null, renderer.layouts, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 5);
			// draw item selector at center
			renderer.drawSprite(g, renderer.cursorSprite, GameUtil.screenWidth / 2, ITEM_Y, 17, -1, null);
			// draw name bar
			if ((listItems != null) && (cursorRow < listItems.length)) {
				// get name of selected item
				final String sitemname = getItemName(cursorRow, 0);
				int lineIndex = 0;
				// Quality comes from column 13 of equipNames for type 0 or potionNames for type 1,
				// and from column 4 of scrollNames for type 3. Other types keep 0 and draw in
				// black.
				if (listItems[cursorRow][1] < 2) {
					lineIndex = GameUtil.lookupItem((listItems[cursorRow][1] == 0 ? renderer.equipNames
							: renderer.potionNames), listItems[cursorRow][0], 13, 0, null, false);
				}
				if (listItems[cursorRow][1] == 3) {
					lineIndex = GameUtil
							.lookupItem(renderer.scrollNames, listItems[cursorRow][0], 4, 0, null, false);
				}
				// A quality outside 0–6 leaves the graphics colour as it was.
				switch (lineIndex) {
				case 0:// 白色
				case 1:
					g.setColor(0);
					break;
				case 2:// 绿色
					g.setColor(0x06C919);
					break;
				case 3:// 蓝色
					g.setColor(0x56AAFF);
					break;
				case 4:// 紫色
					g.setColor(0xC100D8);
					break;
				case 5:// 橙色
					g.setColor(0xF95217);
					break;
				case 6:// 祖传
					g.setColor(0xff0000);
					break;

				}
				// 水平居中显示名称
				g.drawString(sitemname, GameUtil.screenWidth / 2, itemNameTopY + 2, Graphics.TOP | Graphics.HCENTER);
			}

			if ((state == 2 || state == 3)) {

				// item actual price box
				if ((listItems != null) && (cursorRow < listItems.length)) {
					g.setColor(0);
					// Buying divides by 1 + discounts[0], so owning the discount card (value 1)
					// halves the price: 300 becomes 150. Selling pays a tenth: 300 becomes 30.
					int price = getItemValue(listItems[cursorRow], 0);
					// 需要乘上打折的倍数
					if (state == 2)// 购买
						price = price / (1 + renderer.discounts[0]);
					if (state == 3)// 售出转换成现金
						price = price / 10;
					String drawInfo;
					if (price != 1)
						drawInfo = new StringBuffer("价格：").append(price).append("\n").toString();
					else
						drawInfo = new StringBuffer("价格：").append(price).append("\n").toString();

					String extraInfo = "";
					// 类别为1时显示附魔，类别小于9时显示镶孔
					if (listItems[cursorRow][3] == 1) {
						String[] s = { "" };
						if (listItems[cursorRow][4] > 0) {
							GameUtil.lookupItem(renderer.potionNames,
									listItems[cursorRow][4] + game.playerData.enchantIdBase - 1, 0, 0, s, false);
							s[0] = GameUtil.split(s[0], '/')[1];
						} else {
							s[0] = "无";
						}
						extraInfo += "\n附魔：" + s[0];
					}

					// Items of category below 9 list one line per socket from getSlotCount. Socket
					// k reads column 5+k and looks up gems at id + gemIdBase - 1.
					if (listItems[cursorRow][3] < 9) {
						int concaveNum = getSlotCount(listItems[cursorRow][0]);
						if (concaveNum > 0) {
							for (int k = 0; k < concaveNum; k++) {
								String[] s = { "" };
								if (listItems[cursorRow][k + 5] > 0) {
									GameUtil.lookupItem(renderer.potionNames,
											listItems[cursorRow][k + 5] + game.playerData.gemIdBase - 1, 0, 0, s,
											false);
									s[0] = GameUtil.split(s[0], '/')[1];
								} else {
									s[0] = "无";
								}
								extraInfo += new StringBuffer("\n孔").append(k + 1).append("：")
										.append(s[0]).toString();
							}
						}
					}

					// The refine bonus is column 13 of equipNames times the level, or times
					// levelBonus(level) for category 1, which is then tripled and labelled as
					// attack. For example, a column value of 2 at level 3 on a non-category-1 item
					// shows "+6防御".
					if (listItems[cursorRow][8] > 0) {
						// 精炼信息显示
						extraInfo += "\n精炼:+";
						int jzpx = GameUtil.lookupItem(renderer.equipNames,
								listItems[cursorRow][0], 0xd, 0, null, false)
								* (listItems[cursorRow][3] == 1 ? GameContext.levelBonus(listItems[cursorRow][8]) : (int) listItems[cursorRow][8]);
						extraInfo += (listItems[cursorRow][3] == 1 ? jzpx * 3 : jzpx);
						extraInfo += (listItems[cursorRow][3] == 1 ? "攻击" : "防御");
					}

					// 物品描述
					String[] desc = { "" };
					// The description is the text after the first '/' of the item's name row.
					// Equipment with column 9 above 0 uses the third field instead.
					if ((state == 2 || state == 3 || state == 4) && listItems != null && cursorRow < listItems.length) {
						if (listItems[cursorRow][1] == 3) {
							GameUtil.lookupItem(renderer.scrollNames, listItems[cursorRow][0], 0, 0, desc, false);
							desc[0] = GameUtil.split(desc[0], '/')[1];
						} else if (listItems[cursorRow][1] == 2) {
							GameUtil.lookupItem(renderer.materialNames,
									listItems[cursorRow][0] - game.playerData.goodsCount, 0, 0, desc, false);
							desc[0] = GameUtil.split(desc[0], '/')[1];
						} else if (listItems[cursorRow][1] == 1) {
							GameUtil.lookupItem(renderer.potionNames, listItems[cursorRow][0], 0, 0, desc, false);
							desc[0] = GameUtil.split(desc[0], '/')[1];
						} else if (listItems[cursorRow][1] == 0) {
							if (listItems[cursorRow][9] > 0) {
								GameUtil.lookupItem(renderer.equipNames, listItems[cursorRow][0], 0, 0, desc, false);
								desc[0] = GameUtil.split(desc[0], '/')[2];
							} else {
								GameUtil.lookupItem(renderer.equipNames, listItems[cursorRow][0], 0, 0, desc, false);
								desc[0] = GameUtil.split(desc[0], '/')[1];
							}
						}
					}

					// Price line, description and extras are wrapped together to the box width
					// minus 20 px, and the result is stored in the field so the scroll logic can
					// see how many lines it has.
					wrappedText = renderer.wrapText(new StringBuffer(drawInfo).append(desc[0]).append(extraInfo)
							.toString(), menuButton[0] - statsRight - 20, false, 0, true);

					// The clip keeps lines that are scrolled up or down from spilling outside the
					// description box.
					g.setClip(GameUtil.screenWidth / 2 - ((menuButton[0] - statsRight) / 2) + 5, itemBoxTopY + 2,
							menuButton[0] - statsRight - 10, menuButton[1] - itemBoxTopY - 5);
					linesPerPage = (menuButton[1] - itemBoxTopY) / renderer.lineHeight;
					// Caps how many wrapped lines are drawn. The loop also stops at the end of
					// wrappedText.
					int textStartIndex = menuButton[1] - ITEM_Y;
					// Centres the unused leftover height of the box. With a 90 px box and 16 px
					// lines there are 5 lines and 5 px top padding.
					int offsetScreen = (menuButton[1] - itemBoxTopY - renderer.lineHeight * linesPerPage) / 2;
					for (int i = 0; i < textStartIndex; ++i) {
						if (i >= wrappedText.length)
							break;
						GameUtil.drawColoredText(wrappedText[i],
								GameUtil.screenWidth / 2 - ((menuButton[0] - statsRight) / 2) + 10, itemBoxTopY
										+ offsetScreen - scrollOffset2, g, 0x5A362C, 0xD09568, 20);
						offsetScreen += renderer.lineHeight;
					}
				}

				// Scrolls only when the text is longer than a page and no quantity popup is open.
				if (wrappedText.length > linesPerPage && menuState == 0) {
					scrollTick++;
					if (scrollTick > renderer.lineHeight) {
						if (scrollTick <= renderer.lineHeight * 2) {
							scrollOffset2++;
						} else {
							scrollTick = 0;
						}
					}
					// Jumps back to the top after scrolling past the hidden lines. With 8 lines, 5
					// per page and 16 px lines, this happens after 48 px.
					if (scrollOffset2 > (wrappedText.length - linesPerPage) * renderer.lineHeight) {
						scrollTick = 0;
						scrollOffset2 = 0;
					}
				}

				// mouse pointer
				if (listColItemX != -1 && listCursorY != -1) {
					// The list pointer alternates between two frames, switching every four
					// animation ticks.
					int pointerFrame = (game.animTick[0] / 4) % 2;
					renderer.drawSprite(g, renderer.cursorSprite, listColItemX, listCursorY,
							pointerFrame + 11, -1, null);
				}
			}
			// 购买数量选择
			if (menuState == 1) {
				// The quantity popup is a 122×120 panel about the screen centre. Its contents are
				// laid out from a point 30 px right and 28 px down of its corner.
				scrollPadX = GameUtil.screenWidth / 2 - (56 + 5);
				scrollPadY = GameUtil.screenHeight / 2 - 60;
				renderer.drawPanel(g, scrollPadX, scrollPadY, 62 + 60, 120, 0xFFE9BD, 16, 16, 1, 5, 3);
				scrollPadX += 30;
				scrollPadY += 28;

				renderer.drawSprite(g, renderer.cursorSprite, scrollPadX, scrollPadY, 4, 4, null);
				renderer.drawSprite(g, renderer.iconSheet, scrollPadX - 7, scrollPadY - 7, 9,
						listItems[cursorRow][10], null);

				renderer.drawSprite(g, renderer.iconSheet, scrollPadX + 8 + 7, scrollPadY - 5, 6, 13,
						null);

				int pointerFrame = (game.animTick[0] / 2) % 3 + 1;
				renderer.drawSprite(g, renderer.cursorSprite, scrollPadX + 41 - pointerFrame, scrollPadY,
						4, 0, null);

				renderer.drawSprite(g, renderer.cursorSprite, scrollPadX + 51 + pointerFrame, scrollPadY,
						4, 1, null);
				// cursorCol is zero-based, so the quantity shown is cursorCol+1. Two-digit numbers
				// shift 2 px left.
				if (cursorCol + 1 > 9) {
					game.util.drawString(g, scrollPadX + 42, scrollPadY - 3,
							new StringBuffer().append(cursorCol + 1).toString(), false, null, 0xe, 5);
				} else {
					game.util.drawString(g, scrollPadX + 44, scrollPadY - 3,
							new StringBuffer().append(cursorCol + 1).toString(), false, null, 0xe, 5);
				}

				// price
				renderer.drawSprite(g, renderer.iconSheet, scrollPadX + 5, scrollPadY + 11 + 5, 22, 13, null);

				int eachSprayPrice = getItemValue(listItems[cursorRow], 0);

				// Shows discounted unit price times quantity. A unit price of 40 with quantity 3
				// shows 120, the same amount handleKey charges.
				eachSprayPrice = eachSprayPrice / (1 + renderer.discounts[0]);

				game.util.drawString(g, scrollPadX + renderer.font.stringWidth("价格：") - 7, scrollPadY + 11 + 9,
						new StringBuffer().append(eachSprayPrice * (cursorCol + 1)).toString(), false, null,
						0xe, 6);

				// currency
				renderer.drawSprite(g, renderer.iconSheet, scrollPadX + 5, scrollPadY + 41,
						22, 14, null);

				game.util.drawString(g, scrollPadX + renderer.font.stringWidth("现金：") - 7,
						scrollPadY + 45,
						new StringBuffer(String.valueOf(game.playerData.gold)).toString(), false, null, 0xe, 6);

				// draw up and down arrow
				drawArrows(g, GameUtil.screenWidth / 2 - 56, GameUtil.screenHeight / 2 + 60, 3);
			}

			if (menuState == 2) {// 出售
				scrollPadX = GameUtil.screenWidth / 2 - (56 + 5);
				scrollPadY = GameUtil.screenHeight / 2 - 60;
				renderer.drawPanel(g, scrollPadX, scrollPadY, 62 + 60, 120, 0xFFE9BD, 16, 16, 1, 5, 3);
				scrollPadX += 30;
				scrollPadY += 28;

				renderer.drawSprite(g, renderer.cursorSprite, scrollPadX, scrollPadY, 4, 4, null);
				renderer.drawSprite(g, renderer.iconSheet, scrollPadX - 7, scrollPadY - 7, 9,
						listItems[cursorRow][10], null);

				renderer.drawSprite(g, renderer.iconSheet, scrollPadX + 8 + 7, scrollPadY - 5, 6, 13,
						null);

				int pointerFrame = (game.animTick[0] / 2) % 3 + 1;
				renderer.drawSprite(g, renderer.cursorSprite, scrollPadX + 41 - pointerFrame, scrollPadY,
						4, 0, null);
				renderer.drawSprite(g, renderer.cursorSprite, scrollPadX + 51 + pointerFrame, scrollPadY,
						4, 1, null);
				if (cursorCol + 1 > 9) {
					game.util.drawString(g, scrollPadX + 42, scrollPadY - 3,
							new StringBuffer().append(cursorCol + 1).toString(), false, null, 0xe, 5);
				} else {
					game.util.drawString(g, scrollPadX + 44, scrollPadY - 3,
							new StringBuffer().append(cursorCol + 1).toString(), false, null, 0xe, 5);
				}

				// price
				renderer.drawSprite(g, renderer.iconSheet, scrollPadX + 5, scrollPadY + 11 + 5, 22, 13, null);

				int eachSprayPrice = getItemValue(listItems[cursorRow], 0);

				// The sale total divides the unit price by 10 before multiplying, matching
				// handleKey. A unit price of 45 with quantity 3 gives 4*3 = 12.
				game.util.drawString(g, scrollPadX + renderer.font.stringWidth("价格：") - 7, scrollPadY + 11 + 9,
						new StringBuffer().append(eachSprayPrice / 10 * (cursorCol + 1)).toString(), false,
						null, 0xe, 6);

				// currency
				renderer.drawSprite(g, renderer.iconSheet, scrollPadX + 5, scrollPadY + 41,
						22, 14, null);

				game.util.drawString(g, scrollPadX + renderer.font.stringWidth("现金：") - 7,
						scrollPadY + 45,
						new StringBuffer(String.valueOf(game.playerData.gold)).toString(), false, null, 0xe, 6);

				// draw up and down arrow
				drawArrows(g, GameUtil.screenWidth / 2 - 56, GameUtil.screenHeight / 2 + 60, 3);
			}
			break;
		}
		case 5: { // 挑战列表
			drawSelector(g, selectedIndex, 1);
			short popupLeft, popupTop;
			menuButton = renderer
					.layoutBox(null, renderer.layouts, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 2);
			popupLeft = menuButton[0];
			popupTop = menuButton[1];
			menuButton = renderer
					.layoutBox(null, renderer.layouts, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 5);
			// 一屏显示6项，超出后列表随光标滚动
			int firstPet = cursorRow >= 6 ? cursorRow - 6 + 1 : 0;
			GameUtil.drawColoredText("金钱", popupLeft + 105, popupTop + 2, g, 0x5A362C, 0xD09568, 20);
			for (int i = 0; i < 6; i++) {
				GameUtil.drawColoredText(petNames[i + firstPet], popupLeft + 30, popupTop + 22 + i * 25, g,
						0x5A362C, 0xD09568, 20);
				game.util.drawString(g, popupLeft + 105, popupTop + 27 + i * 25,
						new StringBuffer(String.valueOf(petPrices[i + firstPet])).toString(), false, null, 0xe, 6);
			}
			renderer.drawSprite(g, renderer.iconSheet, popupLeft + 98, popupTop + 21 + 150, 21, 0, null);
			game.util.drawString(g, popupLeft + 115, popupTop + 26 + 150,
					new StringBuffer(String.valueOf(game.playerData.gold)).toString(), false, null, 0xe, 6);
			renderer.drawSprite(g, renderer.cursorSprite, popupLeft + 10,
					popupTop + 31 + 25 * (cursorRow >= 6 ? (short) 5 : cursorRow), 4, 1, null);
			g.setColor(0xAF7B4A);
			g.drawRoundRect(popupLeft + 25, popupTop + 21 + 25 * (cursorRow >= 6 ? (short) 5 : cursorRow), 125,
					renderer.lineHeight, 10, 10);
			if (cursorRow >= 6) {
				renderer.drawSprite(g, renderer.cursorSprite, (GameUtil.screenWidth >> 1) - 4, popupTop + 8, 4, 2, null);
			}
			// The down arrow is hidden only on the last record.
			if (cursorRow != petRecords.length - 1) {
				renderer.drawSprite(g, renderer.cursorSprite, (GameUtil.screenWidth >> 1) - 4, menuButton[1] + 4 - 22,
						4, 3, null);
			}
			break;
		}
		case 6: {
			drawSelector(g, selectedIndex, 1);
			// left/top for items view window
			short popupLeft, popupTop;
			menuButton = renderer
					.layoutBox(null, renderer.layouts, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 2);
			popupLeft = menuButton[0];
			popupTop = menuButton[1];
			// right/bottom of battle window
			menuButton = renderer
					.layoutBox(null, renderer.layouts, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 5);

			// 日志起始行，已显示到最后一页时标记战斗结束
			int index = 0;
			if ((index = (((int[]) game.entries.elementAt(1))[0] >= 50 ? ((int[]) game.entries.elementAt(1))[0] / 10 - 5 + 1
					: 0)) >= (game.entries.size() / 2 - 5)) {
				if ((game.entries.size() / 2 - 5) >= 0) {
					index = game.entries.size() / 2 - 5;
					battleOver = true;
				}
			}
			// Logs shorter than five lines count as finished once value/10 + 1 reaches the line
			// count.
			if ((game.entries.size() / 2 - 5) < 0) {
				if (((int[]) game.entries.elementAt(1))[0] / 10 + 1 >= game.entries.size() / 2) {
					index = 0;
					battleOver = true;
				}
			}
			// 偶数下标为战斗文字，奇数下标为对应的数据
			for (int i = 0; i < 5; i++) {

				// Stops at the real line count when the log has fewer than five lines.
				if (5 > game.entries.size() / 2) {
					if (i == game.entries.size() / 2) {
						break;
					}
				}

				int[] hp = ((int[]) game.entries.elementAt((i + index) * 2 + 1));

				// A line appears only once its own first value reaches index*10. Skipping adds
				// 100000 to every one, so all lines then show.
				if (hp[0] >= (i + index) * 10) {
					GameUtil.drawColoredText(game.entries.elementAt((i + index) * 2).toString(), GameUtil.screenWidth
							/ 2
							- ((menuButton[0] - popupLeft) / 2) + 6, popupTop + 40 + i * 25, g, 0x5A362C,
							0xD09568, 20);
				}
			}
			// Picks the data of the newest revealed line, clamped to the last line. Its values [1]
			// and [2] are drawn as the pet and enemy HP bars.
			int enemyPicture = ((int[]) game.entries.elementAt(1))[0] / 10 >= game.entries.size() / 2 - 1 ? game.entries
					.size() / 2 - 1 : ((int[]) game.entries.elementAt(1))[0] / 10;
			int hp[] = ((int[]) game.entries.elementAt(enemyPicture * 2 + 1));
			int attackHp = hp[1];
			int defenceHp = hp[2];
			// The enemy name comes from cursorRow. In state 6 the movement keys have no case, so
			// the cursor stays on the challenged record.
			GameUtil.drawColoredText(petNames[cursorRow], popupLeft + 105, popupTop + 10, g, 0x5A362C,
					0xD09568, 20);
			renderer.drawSprite(g, renderer.iconSheet, popupLeft + 25, popupTop + 15, 16, 2, null);
			// 血条
			int drawGreenMeProgress = (defenceHp * (5 + 50)) / enemyMaxHp;
			g.setColor(0);
			g.drawRect(popupLeft + 37, popupTop + 17, 50 + 6, 4);
			g.setColor(0xff0000);
			g.fillRect(popupLeft + 38, popupTop + 18, drawGreenMeProgress, 3);

			GameUtil.drawColoredText("秋秋", popupLeft + 30, menuButton[1] - 30, g, 0x5A362C, 0xD09568, 20);
			renderer.drawSprite(g, renderer.iconSheet, popupLeft + 70, menuButton[1] - 25, 16, 2, null);
			// 血条
			int drawGreenHpProgress = (attackHp * (5 + 50)) / petMaxHp;
			g.setColor(0);
			g.drawRect(popupLeft + 82, menuButton[1] - 23, 50 + 6, 4);
			g.setColor(0xff0000);
			g.fillRect(popupLeft + 83, menuButton[1] - 22, drawGreenHpProgress, 3);
			break;
		}
		}
		// The bouncing highlight is drawn only in the option and bag menus. It is offset 1–3 px by
		// the animation tick.
		if (listColItemX != -1 && listCursorY != -1 && state < 2) {
			int r = (game.animTick[0] / 2) % 3 + 1;
			renderer.drawSprite(g, renderer.iconSheet, listColItemX + r, listCursorY + r, 5, 2, null);
		}
		// The battle log gets arrow style 2, and every other list gets style 3.
		if (state >= 2) {
			menuButton = renderer
					.layoutBox(null, renderer.layouts, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 1);
			if (state == 6) {
				drawArrows(g, GameUtil.screenWidth - menuButton[0], menuButton[1], 2);
			} else {
				drawArrows(g, GameUtil.screenWidth - menuButton[0], menuButton[1], 3);
			}
		}
		game.dirtyFlags = 0;
	}

	/**
	 * The cases cover back (-7), confirm (-6, -5, '5'), movement (-1 to -4 and '2', '4', '6', '8')
	 * and '0' for the discount card. Every path that doesn't return early ends by setting
	 * selectedIndex to 10 and dirtyFlags bit 0.
	 */
	final void handleKey(int key) {
		// 战斗日志显示完毕后结算
		if (state == 6 && battleOver) {
			battleOver = false;
			if (getBattleResult() == 1) {
				DialogManager.get(game).show("挑战失败，请继续努力", null, 2);
			} else {
				grantReward();
			}
			state = 5;
			renderer.invalidate();
			return;
		}

		switch (key) {
		case -7: {
			// go upper menu (from item submenu to view item)
			if (menuState == 1) {
				menuState = 0;
				cursorCol = 0;
			} else if (menuState == 2) {
				menuState = 0;
				cursorCol = 0;
			} else
			// quit store
			{
				switch (state) {
				case 0: // 主菜单
				case 1: // 背包菜单
				case 5: {
					reset();
					return;
				}
				// Leaving buy or sell returns to the option menu with the cursor, scroll and
				// selection reset.
				case 2: // 购买
				case 3: { // 出售
					scrollOffset2 = 0;
					scrollTick = 0;
					state = 0;
					cursorRow = 0;
					selectedIndex = -1;
					game.dirtyFlags |= 1;
					renderer.invalidate();
					return;
				}
				// Leaving the bag view returns to the bag menu (state 1), not the option menu.
				case 4: // 背包
				{
					scrollOffset2 = 0;
					scrollTick = 0;
					state = 1;
					cursorRow = 0;
					selectedIndex = -1;
					game.dirtyFlags |= 1;
					renderer.invalidate();
					return;
				}
				// Adds 100000 to the first value of every data entry so drawScreen reveals the
				// whole log. The fight is then settled at once, as with a finished log.
				case 6://跳过战斗日志并结算
				{
					for (int battleIdx = 0; battleIdx < game.entries.size() / 2; battleIdx++) {
						int[] stats = (int[]) game.entries.elementAt(battleIdx * 2 + 1);
						stats[0] += 100000;
					}
					if (getBattleResult() == 1) {
						DialogManager.get(game).show("挑战失败，请继续努力", null, 2);
					} else {
						//宠物打怪掉落
						grantReward();

					}
					state = 5;
					renderer.invalidate();
					return;
				}
				}
			}
			renderer.invalidate();
			break;
		}
		case -6:
		case -5:
		case 53: {
			switch (state) {
			case 0: // 主菜单：购买、出售、退出
			{
				switch (cursorRow) {
				case 0: // 购买
				{
					state = 2;
					cursorRow = 0;
					// The buy list is counted from listItems, while the sell list uses
					// paddedCount(0).
					loadList(1, 0);
					itemCount = (short) listItems.length;
					break;
				}
				case 1: { // 出售
					state = 3;
					cursorRow = 0;
					loadList(2, 10);
					itemCount = paddedCount(0);
					break;
				}
				case 2: { // quit
					reset();
					return;
				}
				}
				break;
			}
			case 1: // 背包菜单：查看、退出
			{
				switch (cursorRow) {
				case 0: {
					state = 4;
					cursorRow = 0;
					loadList(3, 0);
					itemCount = (short) listItems.length;
					break;
				}
				case 1: { // quit
					reset();
					return;
				}
				}
				break;
			}
			case 2: // 购买
			{
				if (menuState == 0) { // viewing items, selecting one
					// Items of category below 9 are bought one at a time. Higher categories open
					// the quantity popup (menuState 1).
					int itemPrice = getItemValue(listItems[cursorRow], 0);
					// 需要乘上打折的倍数
					itemPrice = itemPrice / (1 + renderer.discounts[0]);
					if (listItems[cursorRow][3] < 9) {
						// 身上钱是否够本次购买价格
						if (game.playerData.gold >= itemPrice) {
							// Gold is only taken when addItem reports the item was added.
							if (addItem(listItems[cursorRow], 1)) {
								game.playerData.gold -= itemPrice;
								DialogManager.get(game).show(new StringBuffer("成功购买").append(getItemName(cursorRow, 0))
										.toString(), null, 2);
							}
						} else {
							DialogManager.get(game).show(game.texts[85], null, 2);
						}
					} else {
						// The limit is 99 minus the amount already held. Holding 95 allows 1–4,
						// and holding 99 refuses the purchase.
						buyLimit = (byte) (99 - getItemCount(listItems[cursorRow][0], listItems[cursorRow][1]));
						if (buyLimit == 0) {
							DialogManager.get(game).show(
									new StringBuffer(String.valueOf(game.texts[40])).append(",不能购买").toString(), null,
									2);
						} else {
							menuState = 1;
						}
					}
				} else if (menuState == 1) {
					int eachSprayPrice = getItemValue(listItems[cursorRow], 0);

					eachSprayPrice = eachSprayPrice / (1 + renderer.discounts[0]);

					// Checks the full total, unit price times quantity. Gold is taken only after
					// addItem accepts the items.
					if (game.playerData.gold >= (eachSprayPrice * (cursorCol + 1))) {
						if (addItem(listItems[cursorRow], cursorCol + 1)) {
							game.playerData.gold -= (eachSprayPrice * (cursorCol + 1));
							DialogManager.get(game).show(new StringBuffer("成功购买").append(getItemName(cursorRow, 0))
									.toString(), null, 2);
							menuState = 0;
							cursorCol = 0;
						}
					} else {
						// Lacking gold also closes the popup.
						DialogManager.get(game).show(game.texts[85], null, 2);
						menuState = 0;
						cursorCol = 0;
					}

				}
				break;
			}
			case 3: // 出售
				if (menuState == 0) { // viewing items, selecting one
					// make sure there is an item to sell off
					if ((listItems != null) && (cursorRow < listItems.length)) {
						if (listItems[cursorRow][3] < 9) {
							int itemPrice = getItemValue(listItems[cursorRow], 0);

							// 出售价格为原价的十分之一
							game.playerData.gold += (itemPrice / 10);
							if (game.playerData.gold > 999999) {
								game.playerData.gold = 999999;
							}
							game.setFlag(2, true);
							game.setFlag(3, true);
							// The count -1 removes one item. All the stored columns are passed so
							// the exact matching entry is removed.
							removeItem(listItems[cursorRow][0],
									listItems[cursorRow][3],
									-1,
									listItems[cursorRow][1],
									listItems[cursorRow][4],
									listItems[cursorRow][5],
									listItems[cursorRow][6],
									listItems[cursorRow][7],
									listItems[cursorRow][8],
									listItems[cursorRow][9]
							);
							// give player notification
							DialogManager.get(game).show(
									new StringBuffer(String.valueOf(game.texts[86])).append(itemPrice / 10)
											.toString(), null, 2);
							// rebuild item list
							loadList(2, 10);
							scrollOffset2 = 0;
							scrollTick = 0;
						} else {
							// Stackable items open the sell-quantity popup with the count held as
							// the limit.
							buyLimit = getItemCount(listItems[cursorRow][0], listItems[cursorRow][1]);
							menuState = 2;
						}
					}
				} else if (menuState == 2) {
					// Proceeds are the unit value divided by 10, times the quantity. 25 × 4 gives
					// 2*4 = 8.
					int itemPrice = getItemValue(listItems[cursorRow], 0);
					game.playerData.gold += (itemPrice / 10 * (cursorCol + 1));
					if (game.playerData.gold > 999999) {
						game.playerData.gold = 999999;
					}
					game.setFlag(2, true);
					game.setFlag(3, true);
					removeItem(listItems[cursorRow][0],
							listItems[cursorRow][3],
							-(cursorCol + 1),
							listItems[cursorRow][1],
							listItems[cursorRow][4],
							listItems[cursorRow][5],
							listItems[cursorRow][6],
							listItems[cursorRow][7],
							listItems[cursorRow][8],
							listItems[cursorRow][9]
					);
					// give player notification
					DialogManager.get(game).show(
							new StringBuffer(String.valueOf(game.texts[86])).append(itemPrice / 10 * (cursorCol + 1))
									.toString(), null, 2);
					// rebuild item list
					loadList(2, 10);
					scrollOffset2 = 0;
					scrollTick = 0;

					menuState = 0;
					cursorCol = 0;
				}

				break;
			case 5: // 挑战选中的怪物
			{
				// The fee is deducted before the fight runs, so it is spent whether the pet wins
				// or loses.
				int n = petPrices[cursorRow];
				if (game.playerData.gold >= n) {
					game.playerData.gold -= n;
					// Fields 2–8 are HP, attack, defense, speed, evade, crit and skill mask, in
					// that order.
					int result[] = new int[7];
					for (int i = 0; i < result.length; i++) {
						result[i] = Integer.parseInt(GameUtil.split(petRecords[cursorRow], '|')[2 + i]);
					}

					enemyHp = enemyMaxHp = result[0];
					enemyAttack = result[1];
					enemyDefense = result[2];
					enemySpeed = result[3];
					enemyEvade = result[4];
					enemyCrit = result[5];
					enemySkills = result[6];
					speedBoosted = false;
					evadeBoosted = false;

					// The pet's stats come from petUnit. Attack is attr10 + 2×attr7. Defense is
					// attr12 + attr8 + attr9. Speed is attr8. attr8/28 adds to evade and crit, so
					// attr8 = 56 adds 2 to each.
					petHp = petMaxHp = game.petUnit.stats[1];
					petAttack = game.petUnit.attributes[10] + (game.petUnit.attributes[7] << 1);
					petDefense = game.petUnit.attributes[12] + game.petUnit.attributes[8]
							+ game.petUnit.attributes[9];
					petSpeed = game.petUnit.attributes[8];
					petEvade = game.petUnit.effectTimers[1] + game.petUnit.attributes[8] / 28;
					petCrit = game.petUnit.rank + game.petUnit.attributes[8] / 28
							+ game.petUnit.attributes[24] / 14 + game.petUnit.effectTimers[0];

					petSkillMask = 0;// 宠物拥有的技能
					// Skill row 12+i with a positive level sets bit i, the same as adding 1<<i.
					for (int i = 0; i < 6; i++) {
						if (game.playerData.skillTable[i + 12][1] > 0) {
							switch (i) {
							// 雷鸣
							case 0:
								petSkillMask += 1;
								break;
							// 天罚
							case 1:
								petSkillMask += 2;
								break;
							// 光爆
							case 2:
								petSkillMask += 4;
								break;
							// 冰刺
							case 3:
								petSkillMask += 8;
								break;
							// 噬魂
							case 4:
								petSkillMask += 16;
								break;
							// 雷爆
							case 5:
								petSkillMask += 32;
								break;
							default:
								break;
							}
						}
					}

					// 回合战斗日志
					game.entries.removeAllElements();
					battleOver = false;
					state = 6;
					// The whole fight is computed here at once. State 6 only replays the log.
					runBattle();
					int battleResult = getBattleResult();
					// runBattle returns only with a decided result, so anything other than 1 means
					// the enemy fell.
					if (battleResult == 1) {
						addMessage("宠物死亡", petHp, enemyHp);
						addMessage("宠物挑战失败", petHp, enemyHp);
					} else {
						addMessage("怪物死亡", petHp, enemyHp);
						addMessage("宠物挑战成功。", petHp, enemyHp);
					}

				} else {
					DialogManager.get(game).show(game.texts[85], null, 2);
				}
				break;
			}
			}
			renderer.invalidate();
			break;
		}
		// left/right/up/down move
		case -4:
		case -3:
		case -2:
		case -1:
		case 50:
		case 52:
		case 54:
		case 56: {
			switch (state) {
			case 0: {
				// Cycles through the three option-menu rows.
				cursorRow = (byte) GameUtil.cycle(cursorRow, 3, key, 2);
				break;
			}
			case 1:
			{
				cursorRow = (byte) GameUtil.cycle(cursorRow, 2, key, 2);
				break;
			}
			case 2:// 商城
			case 3:// 回收
			case 4: // 背包
			{
				if (menuState == 0) {
					scrollTick = 0;
					scrollOffset2 = 0;
					// Same ceiling row count as drawScreen. wrapIndex moves the cursor through the
					// grid, bounded by the last item.
					int row = itemCount / gridSize[0] + ((itemCount % gridSize[0] + (gridSize[0] - 1)) / gridSize[0]);
					cursorRow = (short) wrapIndex(cursorRow, row, gridSize[0], itemCount - 1, key);
				} else if (menuState == 1) { // 购买数量
					cursorCol = (byte) GameUtil.cycle(cursorCol, buyLimit, key, 5);
				} else if (menuState == 2) { // 出售数量
					cursorCol = (byte) GameUtil.cycle(cursorCol, buyLimit, key, 5);
				}

				break;
			}
			case 5: // 挑战列表
			{
				// Cycles over every record. The six-row window in drawScreen follows the cursor.
				cursorRow = (byte) GameUtil.cycle(cursorRow, petRecords.length, key, 2);
				break;
			}
			}

			renderer.invalidate();
			break;
		}
		case '0': {// 购买打折卡
			if (state == 2) {
				// discounts[0] set to 1 is what halves buy prices elsewhere, so the card can only
				// be bought once.
				if (renderer.discounts[0] == 1) {
					DialogManager.get(game).show("已经购买打折卡", null, 2);
				} else {
					// The card is granted only when Purchase.request returns true.
					if (unnamed.Purchase.request(MainMIDlet.instance, renderer,
							"立即获得打折卡，让你半价购买装备，附魔，药水，精炼石，仅需信息费2元。", "147", "10", "07",
							"01", 20)) {
						unnamed.Purchase.record("07", 0);
						renderer.discounts[0] = 1;
						discountCardView = new Dialog(game);
						discountCardView.open();
						discountCardView = null;
					}
				}
			}
			renderer.invalidate();
			break;
		}
		}
		// Reached by every key that didn't return early, including keys no case handles.
		selectedIndex = 10;
		game.dirtyFlags |= 1;
	}

	/** get full population of item specified by parameter */
	private byte getItemCount(int itemId, int itemType) {
		// Returns the stack count in slot [2] for itemId, taken from storeItems when itemType is 3
		// and from bagItems otherwise. It returns 0 when itemId is out of range.
		byte count = 0;
		if (itemType == 3) {
			for (int i = 0; i < game.playerData.storeItems.length; i++) {
				if (i == itemId) {
					count = (byte) game.playerData.storeItems[i][2];
				}
			}
			return count;
		}
		for (int i = 0; i < game.playerData.bagItems.length; i++) {
			if (i == itemId) {
				count = (byte) game.playerData.bagItems[i][2];
			}
		}
		return count;
	}

	/**
	 * Gets the name of an article。
	 * 
	 * @param itemIndex
	 *            item index
	 * @param listPadFile
	 *            未使用
	 * @return item name
	 */
	private String getItemName(int itemIndex, int listPadFile) {

		// items name
		String[] names = { "" };
		// The name is the text before the first '/'. Material ids are shifted down by goodsCount.
		// Equipment gets "卓越的" when column 9 is above 0, then "+level" in front when column 8 is
		// above 0, as in "+3卓越的…". Outside states 2–4 it returns "".
		if ((state == 2 || state == 3 || state == 4) && listItems != null && itemIndex < listItems.length) {
			if (listItems[itemIndex][1] == 3) {// 卷轴
				GameUtil.lookupItem(renderer.scrollNames, listItems[itemIndex][0], 0, 0, names, false);
				names[0] = GameUtil.split(names[0], '/')[0];
			} else if (listItems[itemIndex][1] == 2) {// 材料
				GameUtil.lookupItem(renderer.materialNames, listItems[itemIndex][0]
						- game.playerData.goodsCount, 0, 0, names, false);
				names[0] = GameUtil.split(names[0], '/')[0];
			} else if (listItems[itemIndex][1] == 1) {
				GameUtil.lookupItem(renderer.potionNames, listItems[itemIndex][0], 0, 0, names, false);
				names[0] = GameUtil.split(names[0], '/')[0];
			} else if (listItems[itemIndex][1] == 0) {// 装备
				GameUtil.lookupItem(renderer.equipNames, listItems[itemIndex][0], 0, 0, names, false);
				names[0] = GameUtil.split(names[0], '/')[0];
				if (listItems[itemIndex][9] > 0) {
					names[0] = new StringBuffer("卓越的").append(names[0]).toString();
				}
				if (listItems[itemIndex][8] > 0) {
					names[0] = new StringBuffer("+").append(listItems[itemIndex][8]).append(names[0]).toString();
				}
			}
		}
		return names[0];
	}

	/**
	 *进行战斗并控制回合顺序
	 */
	private void runBattle() {
		// Loops until one side reaches 0 HP. The faster side acts first, and ties go to the pet.
		// More than double the other's speed gives an extra action: pet 50 against enemy 20 gives
		// pet, pet, enemy. The result is checked after every action, so a defeated side never
		// acts.
		while (getBattleResult() == 0) {
			if (petSpeed >= enemySpeed) {
				petTurn(); // 我方优先行动
				if (getBattleResult() > 0) {
					break;
				}
				// 速度有2倍差距，再攻击一次
				if (petSpeed > enemySpeed * 2) {
					petTurn();
					if (getBattleResult() > 0) {
						break;
					}
				}
				enemyTurn();
				if (getBattleResult() > 0) {
					break;
				}
			} else {
				enemyTurn(); // 敌人优先行动
				if (getBattleResult() > 0) {
					break;
				}
				// enemyTurn's speed boost doubles enemySpeed, so the turn order can change from
				// the next round.
				if (enemySpeed > petSpeed * 2) {
					enemyTurn();
					if (getBattleResult() > 0) {
						break;
					}
				}
				petTurn();
				if (getBattleResult() > 0) {
					break;
				}
			}
		}

	}

	/**
	 * 进行我方回合（普通攻击或技能，可能暴击）
	 */
	private void petTurn() {
		// Skills are tried in bit order, 0 to 5, each at 20%. The first success wins, so lower
		// bits fire more often. With no success, m stays 0 and a normal attack is made.
		int m = 0;

		// 我方每个技能爆发概率20%
		for (int l = 0; l < 6; l++) {
			if (((petSkillMask >> l) & 1) == 1) {
				if (game.nextInt(100) < 20) {
					m = l + 1;
					break;
				}
			}
		}

		switch (m) {
		case 0:
			// Normal attacks hit with chance 100 - enemyEvade, so 15 evade gives an 85% hit.
			// Skills below never miss.
			if (game.nextInt(100) < 100 - enemyEvade) {
				// Damage is attack minus defense, doubled on a crit, then floored at 0. Attack 100
				// against defense 60 gives 40, or 80 on a crit.
				int damage = petAttack-enemyDefense;
				//**暴击**
				String str = "";
				if (game.nextInt(100) < petCrit){
					damage = damage<<1;
					str = "暴击";
					System.out.println("宠物暴击");
				}
				if (damage < 0){
					damage = 0;
				} 
				enemyHp -= damage;
				if (enemyHp <0){
					enemyHp = 0;
				} 
				addMessage("宠物攻击", petHp, enemyHp);
				addMessage("造成" + damage+ "点"+str+"伤害", petHp, enemyHp);
				System.out.println("怪血="+enemyHp);
			}else {
				addMessage("宠物攻击未命中", petHp, enemyHp);
				System.out.println("宠物没打中怪物");
			}
			break;
		case 1:// 雷鸣
		{
			// Skill multipliers are ×1.2, ×1.5 or ×2.0, with integer rounding toward zero. Attack
			// 100 against defense 60 gives 48 here, and 96 on a crit.
			int damage = ((petAttack-enemyDefense) *12)/10;
			System.out.println("宠物释放雷鸣");
			//宠物暴击
			String str = "";
			if (game.nextInt(100) < petCrit){
				damage = damage<<1;
				str = "暴击";
				System.out.println("宠物暴击");
			}
			if (damage < 0){
				damage = 0;
			} 
			enemyHp -= damage;
			if (enemyHp <0){
				enemyHp = 0;
			} 
			addMessage("宠物使用雷鸣", petHp, enemyHp);
			addMessage("造成" + damage+ "点"+str+"伤害", petHp, enemyHp);
			System.out.println("怪血="+enemyHp);
			break;
		}
		case 2:// 天罚
		{
			int damage = ((petAttack-enemyDefense) *15)/10;
			System.out.println("宠物释放天罚");
			//**暴击**
			String str = "";
			if (game.nextInt(100) < petCrit){
				damage = damage<<1;
				str = "暴击";
				System.out.println("宠物暴击");
			}
			if (damage < 0){
				damage = 0;
			} 
			enemyHp -= damage;
			if (enemyHp <0){
				enemyHp = 0;
			} 
			addMessage("宠物使用天罚", petHp, enemyHp);
			addMessage("造成" + damage+ "点"+str+"伤害", petHp, enemyHp);
			System.out.println("怪血="+enemyHp);
			break;
		}
		case 3:// 光爆
		{
			int damage = ((petAttack-enemyDefense) *20)/10;
			System.out.println("宠物释放光爆");
			String str = "";
			if (game.nextInt(100) < petCrit){
				damage = damage<<1;
				str = "暴击";
				System.out.println("宠物暴击");
			}
			if (damage < 0){
				damage = 0;
			} 
			enemyHp -= damage;
			if (enemyHp <0){
				enemyHp = 0;
			} 
			addMessage("宠物使用光爆", petHp, enemyHp);
			addMessage("造成" + damage+ "点"+str+"伤害", petHp, enemyHp);
			System.out.println("怪血="+enemyHp);
			break;
		}
		case 4:// 冰刺
		{
			int damage = ((petAttack-enemyDefense) *12)/10;
			System.out.println("宠物释放冰刺");
			//宠物暴击
			String str = "";
			if (game.nextInt(100) < petCrit){
				damage = damage<<1;
				str = "暴击";
				System.out.println("宠物暴击");
			}
			if (damage < 0){
				damage = 0;
			} 
			enemyHp -= damage;
			if (enemyHp <0){
				enemyHp = 0;
			} 
			addMessage("宠物使用冰刺", petHp, enemyHp);
			addMessage("造成"+damage+ "点"+str+"伤害", petHp, enemyHp);
			System.out.println("怪血="+enemyHp);
			break;
		}
		case 5:// 噬魂
		{
			int damage = ((petAttack-enemyDefense) *15)/10;
			System.out.println("宠物释放噬魂");
			//**暴击**
			String str = "";
			if (game.nextInt(100) < petCrit){
				damage = damage<<1;
				str = "暴击";
				System.out.println("宠物暴击");
			}
			if (damage < 0){
				damage = 0;
			} 
			enemyHp -= damage;
			if (enemyHp <0){
				enemyHp = 0;
			} 
			addMessage("宠物使用噬魂", petHp, enemyHp);
			addMessage("造成"+damage+"点"+str+"伤害", petHp, enemyHp);
			System.out.println("怪血="+enemyHp);
			break;
		}
		case 6:// 雷爆
		{
			int damage = ((petAttack-enemyDefense) *20)/10;
			System.out.println("宠物释放雷爆");
			//宠物暴击
			String str = "";
			if (game.nextInt(100) < petCrit){
				damage = damage<<1;
				str = "暴击";
				System.out.println("宠物暴击");
			}
			if (damage < 0){
				damage = 0;
			} 
			enemyHp -= damage;
			if (enemyHp <0){
				enemyHp = 0;
			} 
			addMessage("宠物使用雷爆", petHp, enemyHp);
			addMessage("造成"+damage+ "点"+str+"伤害", petHp, enemyHp);
			System.out.println("怪血="+enemyHp);
			break;
		}
		default:
			break;
		}

	}

	/**
	 *  进行敌人回合（可能有技能、攻击、治疗、加速、暴击）
	 */
	private void enemyTurn() {
		// Skills are tried in bit order, 0 to 3, each at 20%. Speed and evade boosts already used
		// are skipped, so the next bit gets the chance.
		int m = 0;
		// 怪物每个技能施放概率为20%
		for (int l = 0; l < 4; l++) {
			if (((enemySkills >> l) & 1) == 1) {
				if (l == 1 && speedBoosted == true) {
					continue; // 加速使用过就不再使用
				}
				if (l == 3 && evadeBoosted == true) {
					continue; // 闪避提升使用过就不再使用
				}
				if (game.nextInt(100) < 20) {
					m = l + 1;
					break;
				}
			}
		}
		switch (m) {
		case 0:
			// A normal enemy hit lands with chance 100 - petEvade.
			if (game.nextInt(100) < 100 - petEvade) {
				// Enemy damage is never below 20, even before a crit doubles it. Attack 50 against
				// defense 45 gives 5, raised to 20, or 40 on a crit.
				int j = enemyAttack-petDefense;
				if (j<20) j = 20;
				//怪物暴击
				String str = "";
				if (game.nextInt(100) < enemyCrit){
					j = j<<1;
					str = "暴击";
				}
				petHp -= j;
				if (petHp<0) petHp = 0;
				addMessage("怪物攻击", petHp, enemyHp);
				addMessage("造成" + j+ "点"+str+"伤害", petHp, enemyHp);
				System.out.println("宠血="+petHp);
			}else {
				addMessage("怪物攻击未命中", petHp, enemyHp);
				System.out.println("怪物没打中宠物");
			}
			break;
		case 1:// 攻击*2
			// The heavy hit uses twice the attack before subtracting defense, and has the same
			// floor of 20.
			int y = 2*enemyAttack-petDefense;
			if (y<20) y = 20;
			System.out.println("怪物双倍攻击");
			//怪物暴击
			String str1 = "";
			if (game.nextInt(100) < enemyCrit){
				y = y<<1;
				str1 = "暴击";
				System.out.println("怪物暴击");
			}
			petHp -= y;
			if (petHp<0) petHp = 0;
			addMessage("怪物使用重击", petHp, enemyHp);
			addMessage("造成" + y+ "点"+str1+"伤害", petHp, enemyHp);
			System.out.println("宠血="+petHp);
			break;
		case 2: // 加速（仅一次）
			enemySpeed *= 2;
			speedBoosted = true;
			addMessage("怪物使用加速", petHp, enemyHp);
			addMessage("速度大幅提升", petHp, enemyHp);
			System.out.println("加速");
			break;
		case 3: // 治疗，回10%体力
			// Heals a tenth of max HP, capped at max. 500 max HP heals 50.
			enemyHp += enemyMaxHp / 10;
			if (enemyHp > enemyMaxHp)
				enemyHp = enemyMaxHp;
			addMessage("怪物使用治疗", petHp, enemyHp);
			addMessage("恢复10%体力", petHp, enemyHp);
			System.out.println("加血，怪血="+enemyHp);
			break;
		case 4: // 闪避提升（仅一次）
			// Adds 10 to the enemy's evade for the rest of the fight, lowering the pet's hit
			// chance by 10 points.
			enemyEvade += 10;
			evadeBoosted = true;
			addMessage("怪物使用灵巧", petHp, enemyHp);
			addMessage("闪避值提升", petHp, enemyHp);
			System.out.println("加闪避");
			break;
		default:
			break;
		}
	}

	/**
	 *判断战斗结果
	 *0. 还没结束
	 *1. 本方败
	 *2. 敌方败
	 */
	private int getBattleResult() {
		// Pet defeat is checked first.
		if (petHp <= 0)
			return 1;
		if (enemyHp <= 0)
			return 2;
		return 0;
		
	}

	/**
	 * Counts the win and sets flag 25, plus flag 26 for the last challenge in the list. Field 9 of
	 * the record picks the reward type and field 10 its argument. c is a random quantity from 1 to
	 * 3, used by the item rewards except equipment.
	 */
	private void grantReward() {
		game.battleCount++;
		game.setFlag(25, true);
		if(cursorRow == (petRecords.length - 1)){
			game.setFlag(26, true);
		}
		Vector itemsList = new Vector();
		String[] itemName = { "" };
		int id = Integer.parseInt(GameUtil.split(petRecords[cursorRow], '|')[9]);
		int arg = Integer.parseInt(GameUtil.split(petRecords[cursorRow], '|')[10]);
		int c = game.nextInt(3) + 1;
		switch (id) {
		case 1: { // 装备
			game.playerData.grantReward(arg, 0, 1, false);
			GameUtil.lookupItem(game.util.equipNames, arg, 0, 0, itemName, false);
			itemName[0] = GameUtil.split(itemName[0], '/')[0];
			itemsList.addElement(new StringBuffer().append(itemName[0]).append(" X").append(1).toString());
			break;
		}
		case 2: { // 材料：按十位匹配等级，个位为0时不限种类

			Vector vector = new Vector();
			for (int i = 0; i <= renderer.materialNames.size() / 2 - 2; i++) {
				int r = GameUtil.lookupItem(renderer.materialNames, i, 4, 0, null, false);
				// A material matches when the tens digit of its column 4 value equals the
				// argument's. An argument ending in 0 accepts any ones digit, otherwise the ones
				// digits must match too. Argument 30 accepts 31 and 35, while 32 accepts only 32.
				if (r / 10 == arg / 10) {
						if(arg % 10 == 0){
							vector.addElement(new StringBuffer().append(i).toString());						
						}else if (r % 10 == arg % 10) {
							vector.addElement(new StringBuffer().append(i).toString());
						}
				}
			}
			if (vector.size() > 0) {
				// One match is picked at random. With no match, no material is given.
				byte item = (byte) Integer.parseInt(vector.elementAt((byte) game.nextInt(vector.size())).toString());
				game.playerData.grantReward(item, 5, c, false);
				GameUtil.lookupItem(game.util.materialNames, item, 0, 0, itemName, false);
				itemName[0] = GameUtil.split(itemName[0], '/')[0];
				itemsList.addElement(new StringBuffer().append(itemName[0]).append(" X").append(c).toString());
			}
			break;
		}
		case 3: {
			game.playerData.grantReward(arg, 6,  c, false);
			GameUtil.lookupItem(game.util.potionNames, arg, 0, 0, itemName, false);
			itemName[0] = GameUtil.split(itemName[0], '/')[0];
			itemsList.addElement(new StringBuffer().append(itemName[0]).append(" X").append(c).toString());
			break;
		}
		case 4: { // 金钱，上下浮动20%
			// scale is -20 to 20 percent. With arg 500 and scale -7, the award is 500 - 35 = 465.
			int scale = game.nextInt(41) - 20;
			game.playerData.grantReward(arg + arg * scale / 100, 4,  0, false);
			itemsList.addElement(new StringBuffer("金钱").append(arg + arg * scale / 100).toString());
			break;
		}
		case 5: {
			game.playerData.grantReward( arg, 7, c, false);
			GameUtil.lookupItem(game.util.scrollNames,  arg, 0, 0, itemName, false);
			itemName[0] = GameUtil.split(itemName[0], '/')[0];
			itemsList.addElement(new StringBuffer().append(itemName[0]).append(" X").append(c).toString());
			break;
		}
		}
		// With an empty list (no matching material, or an unknown type) only the plain success
		// message is shown.
		if (itemsList.size() > 0) {
			String second = "";
			String third = "";
			String first = itemsList.elementAt(0).toString();
			if (itemsList.size() > 1) {
				second = new StringBuffer(",").append(itemsList.elementAt(1).toString()).toString();
			}
			if (itemsList.size() > 2) {
				third = new StringBuffer(",").append(itemsList.elementAt(2).toString()).toString();
			}
			DialogManager.get(game).show(
					new StringBuffer("挑战成功，获得").append(first).append(second).append(third)
							.toString(), null, 2);
		} else {
			DialogManager.get(game).show("挑战成功", null, 2);
		}
	}

}
