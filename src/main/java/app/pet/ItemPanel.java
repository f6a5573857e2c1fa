/*
 * Runs the equipment and bag screen. paint draws the hero with its weapon enchant effect, a column
 * of stat rows with optional preview deltas, nine equipment slots, a paged bag grid with a
 * scrolling description, and at most one overlay chosen by menuState; handleKey turns key codes
 * into cursor moves and actions. Focus is layered: mode 0 shows no selector and lets the side keys
 * switch tabs, mode 1 focuses either the slot row (state 0, index scrollOffset) or the bag grid
 * (state 1, index cursorRow), and menuState 1 to 7 stacks an action menu, details, socket, enchant
 * or material list on top. Actions listed by buildActions are run from handleKey, which calls
 * inlayGem, enchantItem or refineItem; these edit the equipped slot or the bag row, consume one
 * material through removeItem and reload the list with loadList(2, scrollOffset). Screen positions
 * come from renderer.layerPos anchors for the layout selectedIndex, and paint clears
 * game.dirtyFlags while handleKey sets its lowest bit.
 */
package app.pet;

import javax.microedition.lcdui.Graphics;

/**
 * Every list and cursor field used below without a declaration here (listItems, stackedItems,
 * sourceIndices, cache, visited, cursorRow, cursorCol, tabIndex, menuState, the ten delta fields
 * and the rest) is inherited. That state is shared between paint and handleKey, so a value set by
 * a key press is what the next frame draws.
 */
public final class ItemPanel extends ItemMenu {
	/**
	 * Pixel offset subtracted from each description line's y in paint; it grows during the
	 * auto-scroll and is set back to 0 on every key that can change the highlighted slot or item.
	 */
	private short scrollPixel = 0;
	/**
	 * Frame counter for the auto-scroll. With a lineHeight of 12, ticks 1 to 12 pause, ticks 13 to
	 * 24 move scrollPixel one pixel each (one full line), and tick 25 sets the counter back to 0
	 * without moving.
	 */
	private short scrollTick = 0;
	/**
	 * First visible row of the details text (menuState 2) and of the gem, enchant and refine
	 * material lists (menuState 5, 6 and 7); handleKey sets it to 0 each time one of those opens.
	 */
	private int listScroll;
	/**
	 * Wrapped description lines from the latest paint. handleKey reads lines.length to bound
	 * details scrolling, and the one-element starting array keeps that length valid before
	 * anything has been wrapped.
	 */
	private String lines[]= {""};

	/**
	 * Sets a fixed grid of 6 columns and 3 rows of 16-pixel cells, read back in paint as
	 * gridSize[0] columns, gridSize[1] rows and gridSize[2] cell size, and starts itemCount at one
	 * full page of 18 cells.
	 */
	public ItemPanel(GameContext g) {
		super(g);

		renderer = g.screen;
		gridSize[2] = 16;
		gridSize[1] = 3;
		gridSize[0] = 6;
		itemCount = (short) (gridSize[0] * gridSize[1]);
	}
	// refine success chance out of 10000, indexed by current refine level
	private short[] successRates = { 10000, 8500, 7500, 5000, 3000, 1500, 300, 100, 1 };
	/**
	 * Draws one frame in a fixed order: layout and hero, the stat column, equipment slots and
	 * gold, the bag page, the name and description box, then at most one overlay for menuState 1
	 * to 7, and finally the side arrows. Later draws cover earlier ones, so overlays must stay
	 * after the grid and description. Besides drawing, it clamps two current values to their
	 * maxima, advances the description auto-scroll and rewrites renderer panel fields.
	 */
	final void paint(Graphics g) {
		short[] p;
		short x, y;
		short yt;
		int yb;

		drawSelector(g, selectedIndex, 0);

		int selX = -1, selY = -1;

		renderer.layerPos(null, renderer.curLayerData, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex,
				2);
		renderer.layerPos(null, renderer.curLayerData, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex,
				3);
		// Of these first anchor lookups only anchor 4's y is kept; it places the centred banner
		// below, while anchors 6 and 7 supply the horizontal span used to centre the hero.
		p = renderer.layerPos(null, renderer.curLayerData, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex,
				4);
		y = p[1];
		renderer.layerPos(null, renderer.curLayerData, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex,
				5);

		renderer.drawSprite(g, renderer.selectorImage, GameUtil.screenWidth / 2, y, 17, -1, null);

		p = renderer.layerPos(null, renderer.curLayerData, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex,
				6);
		x = p[0];
		p = renderer.layerPos(null, renderer.curLayerData, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex,
				7);
		// itemSlots[0][4] is the weapon's enchant id, 1-based with 0 for none, so its goods row is
		// id + enchantIdBase - 1. Column 3 of that row is an icon code, which is matched against
		// slotTable[1] to pick the effect sprite drawn under the hero.
		if (game.playerData.itemSlots[0][4] > 0) {
			int icon = GameUtil.lookup(game.screen.goodsTable, game.playerData.itemSlots[0][4] + game.playerData.enchantIdBase - 1,
					3, 0, null, false);
			int index = 0;

			// Linear search for the first slotTable[1] entry whose itemFlags bits 4 to 9 equal the
			// icon code; if none matches, index stays 0 and the first entry's sprite is used.
			for (int i = 0; i < game.slotTable[1].length; i++) {
				short n = game.slotTable[1][i];
				int iflg = game.screen.itemFlags[n];

				// Shift binds tighter than &, so this reads (iflg >> 4) & 0x3f: a flag of 0x1A5
				// gives 0x1A, that is 26.
				if ((iflg >> 4 & 0x3f) == icon) {
					index = i;
					break;
				}
			}
			// The enchant effect is drawn first so the hero frame drawn next sits on top. Both use
			// the midpoint of anchors 6 and 7 plus 4, so anchors at x 40 and 100 put them at 100 -
			// 30 + 4 = 74, ten pixels above anchor 7.
			game.screen.drawSprite(g,
					game.screen.iconTable[game.slotTable[1][index]][0],
					p[0] - (p[0] - x) / 2 + 4, p[1] - 10,
					game.animTicks[0] / 2, -1, game.tickCount);
		}
		renderer.drawSprite(g, game.playerData.frames[0],
				p[0] - (p[0] - x) / 2 + 4, p[1] - 10,
				game.animTicks[0] / 2, -1, game.tickCount);

		// recalcStats runs every frame while the grid cursor is on a real bag row with type below
		// 9, the same types buildActions offers to wear, and it runs before any stat row is drawn;
		// other items and empty cells skip it.
		if (state == 1 && listItems != null && cursorRow < listItems.length) {
			if (listItems[cursorRow][3] < 9) {
				recalcStats(listItems[cursorRow]);
			}
		}

		p = renderer.layerPos(null, renderer.curLayerData, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex,
				24);
			renderer.drawSprite(g, renderer.cursorSheet, p[0], p[1], 16, 2, null);
			// Painting also clamps stats[0] down to stats[1], so player data is changed by drawing
			// and not only by actions.
			if (game.playerData.stats[0] > game.playerData.stats[1]) {
				game.playerData.stats[0] = game.playerData.stats[1];
			}
			// Every stat row follows one pattern. A positive delta shows the previewed total with
			// an '@' suffix in text style 17, a negative one uses style 18, and zero shows the
			// plain value in style 14, 25 pixels right of the row icon.
			if (attackDelta > 0) {
				game.screen.drawText(g, p[0] + 25, p[1] + 2,
						new StringBuffer().append(game.playerData.stats[1] + attackDelta).append("@").toString(), false, null,
						17, 5);
			} else if (attackDelta < 0) {
				game.screen.drawText(g, p[0] + 25, p[1] + 2,
						new StringBuffer().append(game.playerData.stats[1] + attackDelta).append("@").toString(), false, null,
						18, 5);
			} else {
				game.screen.drawText(g, p[0] + 25, p[1] + 2,
						new StringBuffer().append(game.playerData.stats[1]).toString(), false, null, 14, 5);
			}

			p = renderer.layerPos(null, renderer.curLayerData, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex,
					25);
			renderer.drawSprite(g, renderer.cursorSheet, p[0], p[1], 16, 3, null);
			// Same clamp for the second row: attributes[4] is capped at attributes[6], the value
			// shown here.
			if (game.playerData.attributes[4] > game.playerData.attributes[6]) {
				game.playerData.attributes[4] = game.playerData.attributes[6];
			}
			if (magicDelta > 0) {
				game.screen.drawText(g, p[0] + 25, p[1] + 2,
						new StringBuffer().append(game.playerData.attributes[6] + magicDelta).append("@").toString(), false, null,
						17, 5);
			} else if (magicDelta < 0) {
				game.screen.drawText(g, p[0] + 25, p[1] + 2,
						new StringBuffer().append(game.playerData.attributes[6] + magicDelta).append("@").toString(), false, null,
						18, 5);
			} else {
				game.screen.drawText(g, p[0] + 25, p[1] + 2,
						new StringBuffer().append(game.playerData.attributes[6]).toString(), false, null, 14, 5);
			}

			p = renderer.layerPos(null, renderer.curLayerData, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex,
					22);
			renderer.drawSprite(g, renderer.cursorSheet, p[0], p[1], 16, 8, null);
			// Value is attributes[23] + 2 × attributes[7], plus, when companionLinked, the
			// companion's attributes[10] + 2 × attributes[7] scaled by skillTable[18][1] / 10.
			// Player 50 + 20 = 70 with a companion sum of 40 at skill level 3 adds 40 × 3 / 10 =
			// 12 for 82; the integer division truncates the share.
			if (hpDelta > 0) {
				game.screen.drawText(g, p[0] + 25, p[1] + 2, new StringBuffer()
						.append(game.playerData.attributes[23]
								+ (game.playerData.attributes[7] << 1) + hpDelta
								+ (((Unit) game.playerData).companionLinked
										? (game.companion.attributes[10]
												+ (game.companion.attributes[7] << 1))
												* game.playerData.skillTable[18][1] / 10
										: 0))
						.append("@").toString(), false, null, 17, 5);
			} else if (hpDelta < 0) {
				game.screen.drawText(g, p[0] + 25, p[1] + 2, new StringBuffer()
						.append(game.playerData.attributes[23]
								+ (game.playerData.attributes[7] << 1) + hpDelta
								+ (((Unit) game.playerData).companionLinked
										? (game.companion.attributes[10]
												+ (game.companion.attributes[7] << 1))
												* game.playerData.skillTable[18][1] / 10
										: 0))
						.append("@").toString(), false, null, 18, 5);
			} else {
				game.screen.drawText(g, p[0] + 25, p[1] + 2,
						new StringBuffer()
								.append(game.playerData.attributes[23]
										+ (game.playerData.attributes[7] << 1)
										+ (((Unit) game.playerData).companionLinked
												? (game.companion.attributes[10]
														+ (game.companion.attributes[7] << 1))
														* game.playerData.skillTable[18][1] / 10
												: 0))
						.toString(), false, null, 14, 5);
			}

			p = renderer.layerPos(null, renderer.curLayerData, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex,
					23);
			renderer.drawSprite(g, renderer.cursorSheet, p[0], p[1], 16, 9, null);
			// The player's attributes[12] + [8] + [9], plus mpDelta, is raised 15 percent while
			// isRaging, with truncation: 60 becomes 60 × 115 / 100 = 69. The companion share,
			// scaled by skillTable[18][1] / 10, is added afterwards and is not raised.
			if (mpDelta > 0) {
				game.screen.drawText(g, p[0] + 25, p[1] + 2,
						new StringBuffer()
								.append((game.playerData.attributes[12]
										+ game.playerData.attributes[8]
										+ game.playerData.attributes[9] + mpDelta)
										* (100 + (game.playerData.isRaging ? 15 : 0)) / 100
										+ (((Unit) game.playerData).companionLinked
												? (game.companion.attributes[12]
														+ game.companion.attributes[8]
														+ game.companion.attributes[9])
														* game.playerData.skillTable[18][1] / 10
												: 0))
						.append("@").toString(), false, null, 17, 5);
			} else if (mpDelta < 0) {
				game.screen.drawText(g, p[0] + 25, p[1] + 2,
						new StringBuffer()
								.append((game.playerData.attributes[12]
										+ game.playerData.attributes[8]
										+ game.playerData.attributes[9] + mpDelta)
										* (100 + (game.playerData.isRaging ? 15 : 0)) / 100
										+ (((Unit) game.playerData).companionLinked
												? (game.companion.attributes[12]
														+ game.companion.attributes[8]
														+ game.companion.attributes[9])
														* game.playerData.skillTable[18][1] / 10
												: 0))
						.append("@").toString(), false, null, 18, 5);
			} else {
				game.screen.drawText(g, p[0] + 25, p[1] + 2,
						new StringBuffer()
								.append((game.playerData.attributes[12]
										+ game.playerData.attributes[8]
										+ game.playerData.attributes[9])
										* (100 + (game.playerData.isRaging ? 15 : 0)) / 100
										+ (((Unit) game.playerData).companionLinked
												? (game.companion.attributes[12]
														+ game.companion.attributes[8]
														+ game.companion.attributes[9])
														* game.playerData.skillTable[18][1] / 10
												: 0))
						.toString(), false, null, 14, 5);
			}

			p = renderer.layerPos(null, renderer.curLayerData, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex,
					28);
			renderer.drawSprite(g, renderer.cursorSheet, p[0], p[1], 16, 11, null);

			// yb gathers a bonus from the weapon enchant's goods row. Each row below reads its own
			// column (9 here, then 6, 7, 5 and 8), and only a positive table entry counts; without
			// an enchant it stays 0.
			yb = 0;

			if (game.playerData.itemSlots[0][4] > 0
					&& GameUtil.lookup(game.screen.goodsTable,
							game.playerData.itemSlots[0][4] + game.playerData.enchantIdBase - 1, 9, 0, null,
							false) > 0) {
				yb = GameUtil.lookup(game.screen.goodsTable,
						game.playerData.itemSlots[0][4] + game.playerData.enchantIdBase - 1, 9, 0, null,
						false);
			}
			// With a delta the row is drawn twice at the same origin: first a style-14 placeholder
			// with one '$' per digit of yt (three at 100 or more, two at 10 to 99, one otherwise)
			// and a '%', then the coloured value followed by '$@'. A negative yt fails both digit
			// tests and gets a single '$'.
			if (dodgeDelta > 0) {
				// Dodge total is effectTimers[1] + attributes[8] / 28 + delta + yb, narrowed to
				// short: a timer of 5, attributes[8] of 70 (70 / 28 = 2), delta 1 and yb 3 give
				// 11, two digits.
				yt = (short) (game.playerData.effectTimers[1] + game.playerData.attributes[8]
						/ 28 + dodgeDelta + yb);
				if (yt / 100 >  0) {
					game.screen.drawText(g, p[0] + 25, p[1] + 2, "$$$%", false, null, 14, 5);
				}else if (yt / 10 >  0) {
					game.screen.drawText(g, p[0] + 25, p[1] + 2, "$$%", false, null, 14, 5);
				}else {
					game.screen.drawText(g, p[0] + 25, p[1] + 2, "$%", false, null, 14, 5);
				}
				
				game.screen.drawText(g, p[0] + 25, p[1] + 2,
						new StringBuffer(String.valueOf(yt)).append("$@").toString(), false, null, 17, 5);
			} else if (dodgeDelta < 0) {
				yt = (short) (game.playerData.effectTimers[1] + game.playerData.attributes[8]
						/ 28 + dodgeDelta + yb);
				if (yt / 100 >  0) {
					game.screen.drawText(g, p[0] + 25, p[1] + 2, "$$$%", false, null, 14, 5);
				}else if (yt / 10 >  0) {
					game.screen.drawText(g, p[0] + 25, p[1] + 2, "$$%", false, null, 14, 5);
				}else {
					game.screen.drawText(g, p[0] + 25, p[1] + 2, "$%", false, null, 14, 5);
				}
				
				game.screen.drawText(g, p[0] + 25, p[1] + 2,
						new StringBuffer(String.valueOf(yt)).append("$@").toString(), false, null, 18, 5);
			} else {
				game.screen.drawText(g, p[0] + 25, p[1] + 2,
						new StringBuffer()
								.append(game.playerData.effectTimers[1] + yb
										+ game.playerData.attributes[8] / 28)
						.append("%").toString(), false, null, 14, 5);
			}

			p = renderer.layerPos(null, renderer.curLayerData, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex,
					27);
			// This row has no delta: it shows 85 + 2 × skillTable[14][1], plus 15 while isRaging,
			// so skill level 4 reads 93, or 108 when raging.
			renderer.drawSprite(g, renderer.cursorSheet, p[0], p[1], 16, 16, null);
			game.screen.drawText(g, p[0] + 25, p[1] + 2, new StringBuffer().append(85
					+ (game.playerData.skillTable[14][1] << 1) + (game.playerData.isRaging ? 15 : 0)).append("%")
					.toString(), false, null, 14, 5);

			p = renderer.layerPos(null, renderer.curLayerData, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex,
					26);
			renderer.drawSprite(g, renderer.cursorSheet, p[0], p[1], 16, 10, null);

			yb = 0;

			if (game.playerData.itemSlots[0][4] > 0
					&& GameUtil.lookup(game.screen.goodsTable,
							game.playerData.itemSlots[0][4] + game.playerData.enchantIdBase - 1, 6, 0, null,
							false) > 0) {
				yb = GameUtil.lookup(game.screen.goodsTable,
						game.playerData.itemSlots[0][4] + game.playerData.enchantIdBase - 1, 6, 0, null,
						false);
			}

			// Speed total is rank + attributes[8] / 28 + attributes[24] / 14 + effectTimers[0] +
			// yb + delta + skillTable[12][1], plus the companion's rank and divided terms scaled
			// by skillTable[18][1] / 10 when linked. The enchant bonus and skillTable[12] count
			// only on the player's side.
			if (speedDelta > 0) {
				yt = (short) (game.playerData.rank
						+ game.playerData.attributes[8] / 28
						+ game.playerData.attributes[24] / 14
						+ game.playerData.effectTimers[0] + yb + speedDelta
						+ (((Unit) game.playerData).companionLinked
								? (game.companion.rank + game.companion.attributes[8] / 28
										+ game.companion.attributes[24] / 14
										+ game.companion.effectTimers[0])
										* game.playerData.skillTable[18][1] / 10
								: 0) + game.playerData.skillTable[12][1]);
				if (yt / 100 >  0) {
					game.screen.drawText(g, p[0] + 25, p[1] + 2, "$$$%", false, null, 14, 5);
				}else if (yt / 10 >  0) {
					game.screen.drawText(g, p[0] + 25, p[1] + 2, "$$%", false, null, 14, 5);
				}else {
					game.screen.drawText(g, p[0] + 25, p[1] + 2, "$%", false, null, 14, 5);
				}
				game.screen.drawText(g, p[0] + 25, p[1] + 2,
						new StringBuffer(String.valueOf(yt)).append("$@").toString(), false, null, 17, 5);
			} else if (speedDelta < 0) {
				yt = (short) (game.playerData.rank
						+ game.playerData.attributes[8] / 28
						+ game.playerData.attributes[24] / 14
						+ game.playerData.effectTimers[0] + yb + speedDelta
						+ (((Unit) game.playerData).companionLinked
								? (game.companion.rank + game.companion.attributes[8] / 28
										+ game.companion.attributes[24] / 14
										+ game.companion.effectTimers[0])
										* game.playerData.skillTable[18][1] / 10
								: 0) + game.playerData.skillTable[12][1]);
				if (yt / 100 >  0) {
					game.screen.drawText(g, p[0] + 25, p[1] + 2, "$$$%", false, null, 14, 5);
				}else if (yt / 10 >  0) {
					game.screen.drawText(g, p[0] + 25, p[1] + 2, "$$%", false, null, 14, 5);
				}else {
					game.screen.drawText(g, p[0] + 25, p[1] + 2, "$%", false, null, 14, 5);
				}
				game.screen.drawText(g, p[0] + 25, p[1] + 2,
						new StringBuffer(String.valueOf(yt)).append("$@").toString(), false, null, 18, 5);
			} else {
				game.screen.drawText(g, p[0] + 25, p[1] + 2,
						new StringBuffer(String.valueOf(game.playerData.rank
										+ game.playerData.attributes[8] / 28
										+ game.playerData.attributes[24] / 14
										+ game.playerData.effectTimers[0] + yb
										+ (((Unit) game.playerData).companionLinked
												? (game.companion.rank + game.companion.attributes[8] / 28
														+ game.companion.attributes[24] / 14
														+ game.companion.effectTimers[0])
														* game.playerData.skillTable[18][1] / 10
												: 0)
										+ game.playerData.skillTable[12][1]))
								.append("%").toString(),
						false, null, 14, 5);
			}

			p = renderer.layerPos(null, renderer.curLayerData, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex,
					30);
			renderer.drawSprite(g, renderer.cursorSheet, p[0], p[1], 16, 15, null);

			yb = 0;

			if (game.playerData.itemSlots[0][4] > 0
					&& GameUtil.lookup(game.screen.goodsTable,
							game.playerData.itemSlots[0][4] + game.playerData.enchantIdBase - 1, 7, 0, null,
							false) > 0) {
				yb = GameUtil.lookup(game.screen.goodsTable,
						game.playerData.itemSlots[0][4] + game.playerData.enchantIdBase - 1, 7, 0, null,
						false);
			}

			// Crit total is effectTimers[4] + delta + the enchant's column-7 bonus, narrowed to
			// short before the digit tests.
			if (critDelta > 0) {
				yt = (short) (game.playerData.effectTimers[4] + critDelta + yb);
				if (yt / 100 >  0) {
					game.screen.drawText(g, p[0] + 25, p[1] + 2, "$$$%", false, null, 14, 5);
				}else if (yt / 10 >  0) {
					game.screen.drawText(g, p[0] + 25, p[1] + 2, "$$%", false, null, 14, 5);
				}else {
					game.screen.drawText(g, p[0] + 25, p[1] + 2, "$%", false, null, 14, 5);
				}
				game.screen.drawText(g, p[0] + 25, p[1] + 2,
						new StringBuffer(String.valueOf(yt)).append("$@").toString(), false, null, 17, 5);
			} else if (critDelta < 0) {
				yt = (short) (game.playerData.effectTimers[4] + critDelta + yb);
				if (yt / 100 >  0) {
					game.screen.drawText(g, p[0] + 25, p[1] + 2, "$$$%", false, null, 14, 5);
				}else if (yt / 10 >  0) {
					game.screen.drawText(g, p[0] + 25, p[1] + 2, "$$%", false, null, 14, 5);
				}else {
					game.screen.drawText(g, p[0] + 25, p[1] + 2, "$%", false, null, 14, 5);
				}
				game.screen.drawText(g, p[0] + 25, p[1] + 2,
						new StringBuffer(String.valueOf(yt)).append("$@").toString(), false, null, 18, 5);
			} else {
				game.screen.drawText(g, p[0] + 25, p[1] + 2,
						new StringBuffer().append(game.playerData.effectTimers[4] + yb).append("%").toString(), false, null,
						14, 5);
			}

			p = renderer.layerPos(null, renderer.curLayerData, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex,
					31);
			renderer.drawSprite(g, renderer.cursorSheet, p[0], p[1], 16, 17, null);

			// The luck row is effectTimers[2] + skillTable[13][1] and takes no enchant bonus, so
			// yb is neither reset nor read for it.
			if (luckDelta > 0) {
				yt = (short) (game.playerData.effectTimers[2] + game.playerData.skillTable[13][1] + luckDelta);
				if (yt / 100 >  0) {
					game.screen.drawText(g, p[0] + 25, p[1] + 2, "$$$%", false, null, 14, 5);
				}else if (yt / 10 >  0) {
					game.screen.drawText(g, p[0] + 25, p[1] + 2, "$$%", false, null, 14, 5);
				}else {
					game.screen.drawText(g, p[0] + 25, p[1] + 2, "$%", false, null, 14, 5);
				}
				game.screen.drawText(g, p[0] + 25, p[1] + 2,
						new StringBuffer(String.valueOf(yt)).append("$@").toString(), false, null, 17, 5);
			} else if (luckDelta < 0) {
				yt = (short) (game.playerData.effectTimers[2] + game.playerData.skillTable[13][1] + luckDelta);
				if (yt / 100 >  0) {
					game.screen.drawText(g, p[0] + 25, p[1] + 2, "$$$%", false, null, 14, 5);
				}else if (yt / 10 >  0) {
					game.screen.drawText(g, p[0] + 25, p[1] + 2, "$$%", false, null, 14, 5);
				}else {
					game.screen.drawText(g, p[0] + 25, p[1] + 2, "$%", false, null, 14, 5);
				}
				game.screen.drawText(g, p[0] + 25, p[1] + 2,
						new StringBuffer(String.valueOf(yt)).append("$@").toString(), false, null, 18, 5);
			} else {
				game.screen.drawText(g, p[0] + 25, p[1] + 2,
						new StringBuffer().append(game.playerData.effectTimers[2] + game.playerData.skillTable[13][1])
								.append("%").toString(),
						false, null, 14, 5);
			}

			p = renderer.layerPos(null, renderer.curLayerData, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex,
					32);
			renderer.drawSprite(g, renderer.cursorSheet, p[0], p[1], 16, 18, null);

			yb = 0;

			if (game.playerData.itemSlots[0][4] > 0
					&& GameUtil.lookup(game.screen.goodsTable,
							game.playerData.itemSlots[0][4] + game.playerData.enchantIdBase - 1, 5, 0, null,
							false) > 0) {
				yb = GameUtil.lookup(game.screen.goodsTable,
						game.playerData.itemSlots[0][4] + game.playerData.enchantIdBase - 1, 5, 0, null,
						false);
			}

			// Accuracy adds skillTable[15][1] and the enchant's column-5 bonus to effectTimers[3].
			if (accuracyDelta > 0) {
				yt = (short) (game.playerData.effectTimers[3] + game.playerData.skillTable[15][1] + accuracyDelta
						+ yb);
				if (yt / 100 >  0) {
					game.screen.drawText(g, p[0] + 25, p[1] + 2, "$$$%", false, null, 14, 5);
				}else if (yt / 10 >  0) {
					game.screen.drawText(g, p[0] + 25, p[1] + 2, "$$%", false, null, 14, 5);
				}else {
					game.screen.drawText(g, p[0] + 25, p[1] + 2, "$%", false, null, 14, 5);
				}
				game.screen.drawText(g, p[0] + 25, p[1] + 2,
						new StringBuffer(String.valueOf(yt)).append("$@").toString(), false, null, 17, 5);
			} else if (accuracyDelta < 0) {
				yt = (short) (game.playerData.effectTimers[3] + game.playerData.skillTable[15][1] + accuracyDelta
						+ yb);
				if (yt / 100 >  0) {
					game.screen.drawText(g, p[0] + 25, p[1] + 2, "$$$%", false, null, 14, 5);
				}else if (yt / 10 >  0) {
					game.screen.drawText(g, p[0] + 25, p[1] + 2, "$$%", false, null, 14, 5);
				}else {
					game.screen.drawText(g, p[0] + 25, p[1] + 2, "$%", false, null, 14, 5);
				}
				game.screen.drawText(g, p[0] + 25, p[1] + 2,
						new StringBuffer(String.valueOf(yt)).append("$@").toString(), false, null, 18, 5);
			} else {
				game.screen.drawText(g, p[0] + 25, p[1] + 2,
						new StringBuffer().append(game.playerData.effectTimers[3] + game.playerData.skillTable[15][1] + yb)
								.append("%").toString(),
						false, null, 14, 5);
			}

			p = renderer.layerPos(null, renderer.curLayerData, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex,
					29);
			renderer.drawSprite(g, renderer.cursorSheet, p[0], p[1], 16, 24, null);

			yb = 0;

			if (game.playerData.itemSlots[0][4] > 0
					&& GameUtil.lookup(game.screen.goodsTable,
							game.playerData.itemSlots[0][4] + game.playerData.enchantIdBase - 1, 8, 0, null,
							false) > 0) {
				yb = GameUtil.lookup(game.screen.goodsTable,
						game.playerData.itemSlots[0][4] + game.playerData.enchantIdBase - 1, 8, 0, null,
						false);
			}

			// Evade is effectTimers[5] plus delta and the enchant's column-8 bonus.
			if (evadeDelta > 0) {
				yt = (short) (game.playerData.effectTimers[5] + evadeDelta + yb);
				if (yt / 100 >  0) {
					game.screen.drawText(g, p[0] + 25, p[1] + 2, "$$$%", false, null, 14, 5);
				}else if (yt / 10 >  0) {
					game.screen.drawText(g, p[0] + 25, p[1] + 2, "$$%", false, null, 14, 5);
				}else {
					game.screen.drawText(g, p[0] + 25, p[1] + 2, "$%", false, null, 14, 5);
				}
				game.screen.drawText(g, p[0] + 25, p[1] + 2,
						new StringBuffer(String.valueOf(yt)).append("$@").toString(), false, null, 17, 5);
			} else if (evadeDelta < 0) {
				yt = (short) (game.playerData.effectTimers[5] + evadeDelta + yb);
				if (yt / 100 >  0) {
					game.screen.drawText(g, p[0] + 25, p[1] + 2, "$$$%", false, null, 14, 5);
				}else if (yt / 10 >  0) {
					game.screen.drawText(g, p[0] + 25, p[1] + 2, "$$%", false, null, 14, 5);
				}else {
					game.screen.drawText(g, p[0] + 25, p[1] + 2, "$%", false, null, 14, 5);
				}
				game.screen.drawText(g, p[0] + 25, p[1] + 2,
						new StringBuffer(String.valueOf(yt)).append("$@").toString(), false, null, 18, 5);
			} else {
				game.screen.drawText(g, p[0] + 25, p[1] + 2,
						new StringBuffer().append(game.playerData.effectTimers[5] + yb).append("%").toString(), false, null,
						14, 5);
			}

			// equipment slots
			for (int i = 0; i < 9; i++) {
				// Slots 0 to 8 sit at anchors 8 to 16. Slot 0 and slot 8 get extra side markers,
				// and the slot equal to scrollOffset records selX and selY for the blinking
				// selector drawn after the loop.
				p = renderer.layerPos(null, renderer.curLayerData, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2,
						selectedIndex, i + 8);
				renderer.drawSprite(g, renderer.selectorImage, p[0], p[1], 4, 4, null);
				if (i == 0) {
					renderer.drawSprite(g, renderer.cursorSheet, p[0] - 22, p[1] - 7, 5, 3, null);
				}
				if (i == 8) {
					renderer.drawSprite(g, renderer.cursorSheet, p[0] + 8, p[1] - 7, 5, 4, null);
				}
				if (i == scrollOffset) {
					selX = p[0];
					selY = p[1];
				}

				// attributes[15 + i] holds the equipped piece's 1-based equipment id, 0 when
				// empty, and itemSlots[i][10] its icon; slot 8 never shows an item icon and draws
				// the fixed icon 8 instead.
				if (game.playerData.attributes[i + 15] > 0 && i != 8) {
					renderer.drawSprite(g, renderer.cursorSheet, p[0] - 7, p[1] - 7, 9,
							game.playerData.itemSlots[i][10], null);
				}
				if (i == 8) {
					renderer.drawSprite(g, renderer.cursorSheet, p[0] - 7, p[1] - 7, 9, 8, null);
				}
			}

			// The selector alternates between sprites 11 and 12 every four animation ticks
			// (animTicks[0] / 4 % 2) and shows only when focus is on the slot row in mode 1; selX
			// and selY are reused for the bag cursor below.
			if (selX != -1 && selY != -1 && state == 0 && mode == 1) {
				int iinv = game.animTicks[0] / 4 % 2;
				renderer.drawSprite(g, renderer.selectorImage, selX, selY, iinv + 11, -1, null);
			}

			// Gold is drawn 16 pixels right of the icon at anchor 17.
			p = renderer.layerPos(null, renderer.curLayerData, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex,
					17);
			renderer.drawSprite(g, renderer.cursorSheet, p[0], p[1], 21, 0, null);
			game.screen.drawText(g, p[0] + 16, p[1] + 4,
					new StringBuffer(String.valueOf(game.playerData.gold)).toString(), false, null, 14, 4);

			// bag grid
			p = renderer.layerPos(null, renderer.curLayerData, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex,
					20);
			x = p[0];
			y = p[1];
			p = renderer.layerPos(null, renderer.curLayerData, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex,
					21);

			// Anchors 20 and 21 bound the bag area, and pad and pad1 centre the grid in it: a
			// width of 120 with 6 cells of 16 gives (120 - 80 - 16) / 2 - 2 = 10. offset is
			// itemCount over the column count rounded up and capped at the row count, so 25 items
			// need 5 rows but 3 are shown.
			byte cell = gridSize[2];
			byte cols = gridSize[0];
			int pad = (p[0] - x - cell * (cols - 1) - 16) / 2 - 2;
			int pad1 = (p[1] - y - cell * (gridSize[1] - 1) - 16) / 2;
			int offset = itemCount / cols + (itemCount % cols + (cols - 1)) / cols;

			if (offset > gridSize[1]) {
				offset = gridSize[1];
			}
			// startIndex is the first index of the page holding cursorRow: with 18 cells per page,
			// cursorRow 20 gives 20 / 18 × 18 = 18, so moving the cursor past a page edge flips
			// the whole page.
			int startIndex = cursorRow / (offset * cols) * (offset * cols);
			int rowY = y + pad1;
			int count = 0;

			// count is set before the bound test, so after the inner break the outer check sees
			// the same value and stops adding rows.
			for (int iy = 0; iy < offset; iy++) {
				for (int ix = 0; ix < cols; ix++) {
					count = iy * cols + ix + startIndex;
					int xt = x + ix * cell + pad;
					if (count >= itemCount) {
						break;
					}
					renderer.drawSprite(g, renderer.selectorImage, xt + 8, rowY + 8, 4, 4, null);

					// itemCount may exceed the number of bag rows; cells from listItems.length up
					// to itemCount draw as empty frames only.
					if (listItems != null && count < listItems.length) {
						renderer.drawSprite(g, renderer.cursorSheet, xt + 1, rowY + 1, 9, listItems[count][10], null);
						// Stack sizes of two or more digits start 5 pixels further left than
						// single digits so the number stays inside the cell.
						if (listItems[count][2] > 9) {
							game.screen.drawText(g, xt + 6, rowY + 7,
									new StringBuffer().append(listItems[count][2]).toString(), false, null, 6, 5);
						} else {
							game.screen.drawText(g, xt + 11, rowY + 7,
									new StringBuffer().append(listItems[count][2]).toString(), false, null, 6, 5);
						}
					}
					if (count == cursorRow) {
						selX = xt + 8;
						selY = rowY + 8;
					}
				}

				if (count >= itemCount) {
					break;
				}
				rowY += cell;
			}

			// Bag selector, shown only when focus is on the grid (state 1) in mode 1, with the
			// same blink as the slot selector.
			if (selX != -1 && selY != -1 && state == 1 && mode == 1) {
				int iinv = game.animTicks[0] / 4 % 2;
				renderer.drawSprite(g, renderer.selectorImage, selX, selY, iinv + 11, -1, null);
			}

			// scroll bar when the bag has more than one page
			if (itemCount > gridSize[0] * gridSize[1]) {
				int flg;
				// n is the page count, itemCount / 18 truncated. The thumb sits at 0 on the first
				// page, 22 on the last and 22 / (n - 1) × page in between, so 54 items (n = 3) on
				// page 1 put it 11 pixels down. The bar is placed relative to anchor 21, which p
				// still holds.
				int n = itemCount / (gridSize[0] * gridSize[1]);

				if (startIndex / (offset * cols) == 0) {
					flg = 0;
				} else if (startIndex / (offset * cols) == n - 1) {
					flg = 22;
				} else {
					flg = 22 / (n - 1) * (startIndex / (offset * cols));
				}
				renderer.drawSprite(g, renderer.curLayerData, p[0] - 7, p[1] - 42, 12, 2, null);
				renderer.drawSprite(g, renderer.curLayerData, p[0] - 7, p[1] - 42, 12, 3, null);
				renderer.drawSprite(g, renderer.curLayerData, p[0] - 7, p[1] - 42, 12, 0, null);
				renderer.drawSprite(g, renderer.curLayerData, p[0] - 7, p[1] - 42 + flg, 12, 1, null);
			}
			// Anchors 18 and 19 bound the name and description box; msg names the highlighted bag
			// item when the grid has focus and the highlighted equipment slot otherwise.
			p = renderer.layerPos(null, renderer.curLayerData, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex,
					18);
			x = p[0];
			y = p[1];
			p = renderer.layerPos(null, renderer.curLayerData, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex,
					19);
			renderer.drawSprite(g, renderer.selectorImage, GameUtil.screenWidth / 2, y, 17, -1, null);
			String msg = getItemName(state == 1 ? cursorRow : scrollOffset);
			int colorAttr = 0;

			// colorAttr is column 13 of the equipment row, or of the goods row for bag types 9 to
			// 14; types 15 and above keep 0. The same column-13 value serves as the refine
			// multiplier in the refine line below.
			if (state == 0) {
				if (game.playerData.attributes[15 + scrollOffset] > 0 && scrollOffset != 8) {
					colorAttr = GameUtil.lookup(renderer.equipData,
							game.playerData.attributes[15 + scrollOffset] - 1, 13, 0, null, false);
				}
			} else if (state == 1 && listItems != null && cursorRow < listItems.length) {
				if (listItems[cursorRow][3] < 15) {
					colorAttr = GameUtil.lookup(
							listItems[cursorRow][3] < 9 ? renderer.equipData : renderer.goodsTable,
							listItems[cursorRow][0], 13, 0, null, false);
				}
			}
			// colorAttr 0 and 1 share one colour, 2 to 6 each pick their own, and any other value
			// leaves the Graphics colour from earlier drawing in place.
			switch (colorAttr) {
			case 0:
			case 1:
				g.setColor(0);
				break;
			case 2:
				g.setColor(444697);
				break;
			case 3:
				g.setColor(5679871);
				break;
			case 4:
				g.setColor(12648664);
				break;
			case 5:
				g.setColor(16339479);
				break;
			case 6:
				g.setColor(0xFF0000);
				break;
			default:
				break;
			}
			// Name and description appear only in mode 1, and the description only when the
			// focused slot holds an item and is not slot 8, or the grid cursor is on a real bag
			// row.
			if (mode == 1) {
				g.drawString(msg, GameUtil.screenWidth / 2, y + 2 + 2, 17);

				if ((state == 0 && game.playerData.attributes[15 + scrollOffset] > 0 && scrollOffset != 8)
						|| (state == 1 && listItems != null && cursorRow < listItems.length)) {
					String str = "";

					// Weapons (slot 0, or bag type 1) get an extra enchant line: the enchant's
					// goods entry is split on '/', field 1 is appended after the label, and "无" is
					// used when no enchant is set.
					if ((state == 0 && scrollOffset == 0) || (state == 1 && listItems[cursorRow][3] == 1)) {
						String[] sv = { "" };
						if ((state == 0 ? game.playerData.itemSlots[0][4] : listItems[cursorRow][4]) > 0) {
							GameUtil.lookup(renderer.goodsTable,
									(state == 0 ? game.playerData.itemSlots[0][4] : listItems[cursorRow][4])
											+ game.playerData.enchantIdBase - 1, 0, 0, sv, false);
							sv[0] = GameUtil.split(sv[0], '/')[1];
						} else {
							sv[0] = "无";
						}
						str = new StringBuffer(String.valueOf(str)).append("\n附魔：").append(sv[0]).toString();
					}

					// Bag rows carry a 0-based equipment id in field 0 while attributes[15 + slot]
					// is 1-based, hence the -1 in the slot case. Socket contents live in fields 5
					// onward, one per socket, as ids added to gemIdBase - 1.
					byte slots = getSlotCount(
							state == 1 ? listItems[cursorRow][0] : game.playerData.attributes[15 + scrollOffset] - 1);
					// Sockets of a bag item are listed only for types below 9; an equipped piece
					// lists them whenever it has any.
					if ((slots > 0 && state == 0) || (slots > 0 && state == 1 && listItems[cursorRow][3] < 9)) {
						for (int i = 0; i < slots; i++) {
							String[] sv = { "" };
							if ((state == 0 ? game.playerData.itemSlots[scrollOffset][i + 5] : listItems[cursorRow][i + 5]) > 0) {
								GameUtil.lookup(renderer.goodsTable,
										(state == 0 ? game.playerData.itemSlots[scrollOffset][i + 5] : listItems[cursorRow][i + 5])
												+ game.playerData.gemIdBase - 1, 0, 0, sv, false);
								sv[0] = GameUtil.split(sv[0], '/')[1];
							} else {
								sv[0] = "无";
							}
							str = new StringBuffer(String.valueOf(str)).append("\n孔").append(i + 1).append("：").append(
									sv[0]).toString();
						}
					}

					// Refine line: n is the column-13 value times refineBonus(level) for a weapon,
					// or times the level itself for other pieces; a weapon shows 3 × n with the
					// attack label and others show n with the defence label. A non-weapon with
					// value 2 at level 4 shows +8.
					if ((state == 0 && game.playerData.itemSlots[scrollOffset][8] > 0)
							|| (state == 1 && listItems[cursorRow][8] > 0)) {
						String refined = new StringBuffer(String.valueOf(str)).append("\n精炼:+").toString();

						if (state == 0) {
							int n = GameUtil.lookup(renderer.equipData,
									game.playerData.attributes[15 + scrollOffset] - 1, 13, 0, null, false)
									* (scrollOffset == 0 ? GameContext.refineBonus(game.playerData.itemSlots[scrollOffset][8])
											: (int) game.playerData.itemSlots[scrollOffset][8]);
							String withValue = new StringBuffer(String.valueOf(refined)).append(scrollOffset == 0 ? n * 3 : n).toString();
							str = new StringBuffer(String.valueOf(withValue)).append(scrollOffset == 0 ? "攻击" : "防御").toString();
						} else {
							int n = GameUtil.lookup(renderer.equipData, listItems[cursorRow][0], 13, 0, null, false)
									* (listItems[cursorRow][3] == 1 ? GameContext.refineBonus(listItems[cursorRow][8])
											: (int) listItems[cursorRow][8]);
							String withValue = new StringBuffer(String.valueOf(refined))
									.append(listItems[cursorRow][3] == 1 ? n * 3 : n).toString();
							str = new StringBuffer(String.valueOf(withValue))
									.append(listItems[cursorRow][3] == 1 ? "攻击" : "防御").toString();
						}
					}

					// The text is wrapped to the box width; lines are drawn lineHeight apart and
					// shifted up by scrollPixel, and endx only caps the loop since it breaks once
					// every wrapped line is drawn.
					lines = renderer.wrapText(new StringBuffer(String.valueOf(getItemDescription(state == 1 ? cursorRow
							: scrollOffset))).append(str).toString(), p[0] - x, false, 0, true);

					// The clip starts one pixel below the box's vertical middle and is half the
					// height minus 2: a box from y 100 to 180 clips rows 141 to 178.
					g.setClip(GameUtil.screenWidth / 2 - (p[0] - x) / 2, y + (p[1] - y) / 2 + 1,
							p[0] - x, (p[1] - y) / 2 - 2);
					int endx = p[1] - y;
					// lineY centres one line in the lower half and adds 2: with a box 80 pixels
					// tall and lineHeight 12, (40 - 12) / 2 + 2 = 16 pixels below the middle.
					int lineY = ((p[1] - y) / 2 - renderer.lineHeight) / 2 + 2;

					for (int j = 0; j < endx; j++) {
						if (j >= lines.length) {
							break;
						}
						GameUtil.drawText(lines[j], GameUtil.screenWidth / 2 - (p[0] - x) / 2 + 1,
								(p[1] + y) / 2 + lineY - scrollPixel, g, 5912108, 13669736, 20);
						lineY += renderer.lineHeight;
					}

					// auto-scroll the description when it has more than one line
					if (lines.length > 1 && menuState == 0) {
						// Auto-scroll runs only while no overlay is open, so opening a menu
						// freezes the text where it is.
						scrollTick++;
						if (scrollTick > renderer.lineHeight) {
							if (scrollTick <= renderer.lineHeight << 1) {
								scrollPixel++;
							} else {
								scrollTick = 0;
							}
						}
						// Reset once scrollPixel passes the last line's start: with lineHeight 12
						// and 3 lines the limit is 24, so the third scroll cycle reaches 25 and
						// both counters return to 0.
						if (scrollPixel > (lines.length - 1) * renderer.lineHeight) {
							scrollTick = 0;
							scrollPixel = 0;
						}
					}
				}
			}
			// The full-screen clip is restored before the overlays so they are not cut to the
			// description area.
			g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);

			// action menu
			if (menuState == 1) {
				// Height is 24 pixels per action plus one extra row, so 3 actions give a 96-pixel
				// panel centred on screen. The panel rectangle is also written to the renderer's
				// panel fields, and each entry is drawn from cursorSheet with its action code from
				// cache as the sprite index.
				short k = (short) (24 * (cache.length + 1));
				renderer.drawPanel(g, GameUtil.screenWidth / 2 - 36 - 5, GameUtil.screenHeight / 2 - k / 2,
						82, k, 15196085, 16, 16, 1, 5, 3);
				drawArrows(g, GameUtil.screenWidth / 2 - 36, GameUtil.screenHeight / 2 + k / 2, 3);
				renderer.panelX = GameUtil.screenWidth / 2 - 36;
				renderer.panelY = GameUtil.screenHeight / 2 - k / 2 + 5;
				renderer.panelY2 = GameUtil.screenHeight / 2 - k / 2 + 48 + 5;
				renderer.panelW = 72;
				renderer.panelH = 20;
				for (int i = 0; i < cache.length; i++) {
					renderer.drawSprite(g, renderer.cursorSheet, GameUtil.screenWidth / 2,
							GameUtil.screenHeight / 2 - k / 2 + 5 + 3 + i * 24, 22, cache[i], null);
					if (i == tabIndex) {
						// The pointer bobs 1 to 3 pixels, cycling through three values at half the
						// animation rate (animTicks[0] / 2 % 3 + 1).
						int iinv = game.animTicks[0] / 2 % 3 + 1;

						renderer.drawSprite(g, renderer.cursorSheet, GameUtil.screenWidth / 2 + 6 + iinv,
								GameUtil.screenHeight / 2 - k / 2 + 5 + i * 24 + iinv + 10, 5, 2, null);
					}
				}
			}

			// item details
			if (menuState == 2) {
				renderer.drawPanel(g, GameUtil.screenWidth / 2 - 76 - 5, GameUtil.screenHeight / 2 - 72,
						162, 144, 15196085, 16, 16, 1, 5, 3);
				// Rebuilds the same enchant, socket and refine lines as the description box, then
				// prefixes the name and '：' and wraps everything to 142 pixels; drawLines starts
				// at listScroll.
				String str = "";

				if ((state == 0 && scrollOffset == 0) || (state == 1 && listItems[cursorRow][3] == 1)) {
					String[] sv = { "" };
					if ((state == 0 ? game.playerData.itemSlots[0][4] : listItems[cursorRow][4]) > 0) {
						GameUtil.lookup(renderer.goodsTable,
								(state == 0 ? game.playerData.itemSlots[0][4] : listItems[cursorRow][4])
										+ game.playerData.enchantIdBase - 1, 0, 0, sv, false);
						sv[0] = GameUtil.split(sv[0], '/')[1];
					} else {
						sv[0] = "无";
					}
					str = new StringBuffer(String.valueOf(str)).append("\n附魔：").append(sv[0]).toString();
				}

				byte slots = getSlotCount(
						state == 1 ? listItems[cursorRow][0] : game.playerData.attributes[15 + scrollOffset] - 1);
				if ((slots > 0 && state == 0) || (slots > 0 && state == 1 && listItems[cursorRow][3] < 9)) {
					for (int i = 0; i < slots; i++) {
						String[] sv = { "" };
						if ((state == 0 ? game.playerData.itemSlots[scrollOffset][i + 5] : listItems[cursorRow][i + 5]) > 0) {
							GameUtil.lookup(renderer.goodsTable,
									(state == 0 ? game.playerData.itemSlots[scrollOffset][i + 5] : listItems[cursorRow][i + 5])
											+ game.playerData.gemIdBase - 1, 0, 0, sv, false);
							sv[0] = GameUtil.split(sv[0], '/')[1];
						} else {
							sv[0] = "无";
						}
						str = new StringBuffer(String.valueOf(str)).append("\n孔").append(i + 1).append("：").append(
								sv[0]).toString();
					}
				}

				if ((state == 0 && game.playerData.itemSlots[scrollOffset][8] > 0)
						|| (state == 1 && listItems[cursorRow][8] > 0)) {
					String refined = new StringBuffer(String.valueOf(str)).append("\n精炼:+").toString();

					if (state == 0) {
						int n = GameUtil.lookup(renderer.equipData,
								game.playerData.attributes[15 + scrollOffset] - 1, 13, 0, null, false)
								* (scrollOffset == 0 ? GameContext.refineBonus(game.playerData.itemSlots[scrollOffset][8])
										: (int) game.playerData.itemSlots[scrollOffset][8]);
						String withValue = new StringBuffer(String.valueOf(refined)).append(scrollOffset == 0 ? n * 3 : n).toString();
						str = new StringBuffer(String.valueOf(withValue)).append(scrollOffset == 0 ? "攻击" : "防御").toString();
					} else {
						int n = GameUtil.lookup(renderer.equipData, listItems[cursorRow][0], 13, 0, null, false)
								* (listItems[cursorRow][3] == 1 ? GameContext.refineBonus(listItems[cursorRow][8])
										: (int) listItems[cursorRow][8]);
						String withValue = new StringBuffer(String.valueOf(refined))
								.append(listItems[cursorRow][3] == 1 ? n * 3 : n).toString();
						str = new StringBuffer(String.valueOf(withValue)).append(
								listItems[cursorRow][3] == 1 ? "攻击" : "防御").toString();
					}
				}

				lines = renderer.wrapText(new StringBuffer(String.valueOf(getItemName(state == 1 ? cursorRow : scrollOffset)))
						.append("：\n").append(getItemDescription(state == 1 ? cursorRow : scrollOffset)).append(str)
						.toString(), 142, false, 0, true);

				DialogManager.get(game).drawLines(g, GameUtil.screenWidth / 2 - 76 + 5, GameUtil.screenHeight / 2 - 72 + 5, 162,
						139, lines, listScroll, null, 5912108, 13669736, false);

				// visible uses the same 134 / lineHeight figure that handleKey uses to bound
				// listScroll; the up marker shows once rows are scrolled off the top and the down
				// marker while rows remain below.
				int visible = 134 / renderer.lineHeight;
				if (listScroll > 0) {
					renderer.drawSprite(g, renderer.selectorImage, GameUtil.screenWidth / 2 - 10,
							GameUtil.screenHeight / 2 + 72 - 15, 4, 2, null);
				}

				if (listScroll + visible < lines.length) {
					renderer.drawSprite(g, renderer.selectorImage, GameUtil.screenWidth / 2 + 2,
							GameUtil.screenHeight / 2 + 72 - 15, 4, 3, null);
				}
				drawArrows(g, GameUtil.screenWidth / 2 - 76, GameUtil.screenHeight / 2 + 72, 2);
			}

			// socket view
			if (menuState == 3) {
				// This view is reached only after buildActions found at least one socket, so slots
				// is positive. Each socket row, 24 pixels apart, shows the gem icon from goods
				// column 14 and field 0 as its name, or "无", and the field-1 text of the socket
				// under cursorCol is printed at the bottom.
				byte slots = getSlotCount(
						state == 1 ? listItems[cursorRow][0] : game.playerData.attributes[15 + scrollOffset] - 1);

				renderer.drawPanel(g, GameUtil.screenWidth / 2 - 72 - 5, GameUtil.screenHeight / 2 - 60,
						154, 120, 15196085, 16, 16, 1, 5, 3);
				renderer.drawSprite(g, renderer.selectorImage, GameUtil.screenWidth / 2,
						GameUtil.screenHeight / 2 + 20, 16, -1, null);
				short sx = (short) (GameUtil.screenWidth / 2 - 72 + 20);
				for (int i = 0; i < slots; i++) {
					short sy = (short) (GameUtil.screenHeight / 2 - 60 + 16 + i * 24);
					renderer.drawSprite(g, renderer.cursorSheet, sx, sy, 8, 29, null);
					if ((state == 0 ? game.playerData.itemSlots[scrollOffset][i + 5]
							: listItems[cursorRow][i + 5]) > 0) {
						byte iis = (byte) GameUtil.lookup(renderer.goodsTable,
								(state == 0 ? game.playerData.itemSlots[scrollOffset][i + 5]
										: listItems[cursorRow][i + 5]) + game.playerData.gemIdBase - 1,
								14, 0, null, false);

						renderer.drawSprite(g, renderer.cursorSheet, sx - 7, sy - 7, 9, iis, null);

						String[] sv = { "" };
						GameUtil.lookup(renderer.goodsTable,
								(state == 0 ? game.playerData.itemSlots[scrollOffset][i + 5]
										: listItems[cursorRow][i + 5]) + game.playerData.gemIdBase - 1,
								0, 0, sv, false);
						sv[0] = GameUtil.split(sv[0], '/')[0];
						GameUtil.drawText(sv[0], sx + 20, sy - 9, g, 5912108, 13669736, 20);
					} else {
						GameUtil.drawText("无", sx + 20, sy - 9, g, 5912108, 13669736, 20);
					}
					if ((state == 0 ? game.playerData.itemSlots[scrollOffset][5 + cursorCol]
							: listItems[cursorRow][5 + cursorCol]) > 0) {
						String[] sv = { "" };
						GameUtil.lookup(renderer.goodsTable,
								(state == 0 ? game.playerData.itemSlots[scrollOffset][5 + cursorCol]
										: listItems[cursorRow][5 + cursorCol]) + game.playerData.gemIdBase - 1,
								0, 0, sv, false);
						sv[0] = GameUtil.split(sv[0], '/')[1];
						GameUtil.drawText(sv[0], GameUtil.screenWidth / 2,
								GameUtil.screenHeight / 2 + 60 - 35, g, 5912108, 13669736, 17);
					}
					if (i == cursorCol) {
						int iinv = game.animTicks[0] / 2 % 3 + 1;
						renderer.drawSprite(g, renderer.cursorSheet, sx + iinv, sy + iinv, 5, 2, null);
					}
				}
				drawArrows(g, GameUtil.screenWidth / 2 - 72, GameUtil.screenHeight / 2 + 60, 3);
			}

			// enchant view
			if (menuState == 4) {
				renderer.drawPanel(g, GameUtil.screenWidth / 2 - 72 - 5, GameUtil.screenHeight / 2 - 36,
						154, 72, 15196085, 16, 16, 1, 5, 3);
				renderer.drawSprite(g, renderer.selectorImage, GameUtil.screenWidth / 2,
						GameUtil.screenHeight / 2, 16, -1, null);
				short sx = (short) (GameUtil.screenWidth / 2 - 72 + 20);
				short sy = (short) (GameUtil.screenHeight / 2 - 36 + 16);
				renderer.drawSprite(g, renderer.cursorSheet, sx, sy, 8, 29, null);
				// A single entry for enchant field 4. With slot focus it reads slot 0, the only
				// slot offering this action; field 0 of the enchant entry names it beside the icon
				// and field 1 is printed below.
				if ((state == 0 ? game.playerData.itemSlots[0][4] : listItems[cursorRow][4]) > 0) {
					byte iis = (byte) GameUtil.lookup(renderer.goodsTable,
							(state == 0 ? game.playerData.itemSlots[0][4] : listItems[cursorRow][4])
									+ game.playerData.enchantIdBase - 1,
							14, 0, null, false);

					renderer.drawSprite(g, renderer.cursorSheet, sx - 7, sy - 7, 9, iis, null);

					String[] sv = { "" };
					GameUtil.lookup(renderer.goodsTable,
							(state == 0 ? game.playerData.itemSlots[0][4] : listItems[cursorRow][4])
									+ game.playerData.enchantIdBase - 1,
							0, 0, sv, false);
					sv[0] = GameUtil.split(sv[0], '/')[0];
					GameUtil.drawText(sv[0], sx + 20, sy - 9, g, 5912108, 13669736, 20);
					GameUtil.lookup(renderer.goodsTable,
							(state == 0 ? game.playerData.itemSlots[0][4] : listItems[cursorRow][4])
									+ game.playerData.enchantIdBase - 1,
							0, 0, sv, false);
					sv[0] = GameUtil.split(sv[0], '/')[1];
					GameUtil.drawText(sv[0], GameUtil.screenWidth / 2,
							GameUtil.screenHeight / 2 + 36 - 30, g, 5912108, 13669736, 17);
				} else {
					GameUtil.drawText("无", sx + 20, sy - 9, g, 5912108, 13669736, 20);
				}
				int iinv = game.animTicks[0] / 2 % 3 + 1;
				renderer.drawSprite(g, renderer.cursorSheet, sx + iinv, sy + iinv, 5, 2, null);
				drawArrows(g, GameUtil.screenWidth / 2 - 72, GameUtil.screenHeight / 2 + 36, 3);
			}

			// gem selection
			if (menuState == 5) {
				renderer.drawPanel(g, GameUtil.screenWidth / 2 - 72 - 5, GameUtil.screenHeight / 2 - 72,
						154, 144, 15196085, 16, 16, 1, 5, 3);

				if (game.playerData.gemCount != 0) {
					renderer.drawSprite(g, renderer.selectorImage, GameUtil.screenWidth / 2,
							GameUtil.screenHeight / 2 + 32, 16, -1, null);
					// At most four rows are drawn, entries i + listScroll. handleKey sets
					// listScroll to tabIndex - 3 once tabIndex passes 2, so with 6 gems and
					// tabIndex 5, entries 2 to 5 show with the highlight on the last. Each row
					// reads name, three spaces, then the count.
					for (int i = 0; i < game.playerData.gemCount; i++) {
						if (i <= 3) {
							short x1 = (short) (GameUtil.screenWidth / 2);
							short y1 = (short) (GameUtil.screenHeight / 2 - 72 + 8 + i * 24);
							String[] sv = { "" };
							GameUtil.lookup(renderer.goodsTable, game.playerData.gemList[i + listScroll][0], 0, 0, sv,
									false);
							sv[0] = GameUtil.split(sv[0], '/')[0];
							GameUtil.drawText(new StringBuffer(String.valueOf(sv[0])).append("   ")
									.append(game.playerData.gemList[i + listScroll][1]).toString(), x1, y1, g,
									5912108, 13669736, 17);
							if (i + listScroll == tabIndex) {
								String[] desc = { "" };
								GameUtil.lookup(renderer.goodsTable, game.playerData.gemList[i + listScroll][0], 0, 0,
										desc, false);
								desc[0] = GameUtil.split(desc[0], '/')[1];
								GameUtil.drawText(desc[0], GameUtil.screenWidth / 2,
										GameUtil.screenHeight / 2 + 72 - 35, g, 5912108, 13669736, 17);
								int iinv = game.animTicks[0] / 2 % 3 + 1;
								renderer.drawSprite(g, renderer.cursorSheet, GameUtil.screenWidth / 2 - 5 + iinv,
										y1 + 10 + iinv, 5, 2, null);
							}
						}
					}
					// Scroll markers appear only for lists longer than four: up while tabIndex is
					// past the first entry, down until it reaches the last.
					if (game.playerData.gemCount > 4) {
						if (tabIndex > 0) {
							renderer.drawSprite(g, renderer.selectorImage, GameUtil.screenWidth / 2 - 10,
									GameUtil.screenHeight / 2 + 72 - 10, 4, 2, null);
						}
						if (1 + tabIndex < game.playerData.gemCount) {
							renderer.drawSprite(g, renderer.selectorImage, GameUtil.screenWidth / 2 + 2,
									GameUtil.screenHeight / 2 + 72 - 10, 4, 3, null);
						}
					}
					drawArrows(g, GameUtil.screenWidth / 2 - 72, GameUtil.screenHeight / 2 + 72, 3);
				} else {
					// With no gems collected, a no-material message replaces the list and
					// drawArrows gets 2 instead of 3.
					GameUtil.drawText("没有材料", GameUtil.screenWidth / 2,
							GameUtil.screenHeight / 2 - renderer.font.getHeight() / 2, g, 5912108, 13669736,
							17);
					drawArrows(g, GameUtil.screenWidth / 2 - 72, GameUtil.screenHeight / 2 + 72, 2);
				}
			}

			// enchant stone selection
			if (menuState == 6) {
				renderer.drawPanel(g, GameUtil.screenWidth / 2 - 72 - 5, GameUtil.screenHeight / 2 - 72,
						154, 144, 15196085, 16, 16, 1, 5, 3);

				// Same layout as the gem list but over enchantList; the panel rectangle and a row
				// height of lineHeight + 4 are written to renderer fields first.
				renderer.panelX = GameUtil.screenWidth / 2 - 72;
				renderer.panelY = GameUtil.screenHeight / 2 - 72 + 4;
				renderer.panelW = 144;
				renderer.panelH = renderer.lineHeight + 4;

				if (game.playerData.enchantCount != 0) {
					renderer.drawSprite(g, renderer.selectorImage, GameUtil.screenWidth / 2,
							GameUtil.screenHeight / 2 + 32, 16, -1, null);
					for (int i = 0; i < game.playerData.enchantCount; i++) {
						if (i <= 3) {
							short x1 = (short) (GameUtil.screenWidth / 2);
							short y1 = (short) (GameUtil.screenHeight / 2 - 72 + 8 + i * 24);
							String[] sv = { "" };
							GameUtil.lookup(renderer.goodsTable, game.playerData.enchantList[i + listScroll][0], 0, 0, sv,
									false);
							sv[0] = GameUtil.split(sv[0], '/')[0];
							GameUtil.drawText(new StringBuffer(String.valueOf(sv[0])).append("   ")
									.append(game.playerData.enchantList[i + listScroll][1]).toString(), x1, y1, g,
									5912108, 13669736, 17);
							if (i + listScroll == tabIndex) {
								String[] desc = { "" };
								GameUtil.lookup(renderer.goodsTable, game.playerData.enchantList[i + listScroll][0], 0, 0,
										desc, false);
								desc[0] = GameUtil.split(desc[0], '/')[1];
								GameUtil.drawText(desc[0], GameUtil.screenWidth / 2,
										GameUtil.screenHeight / 2 + 72 - 35, g, 5912108, 13669736, 17);
								int iinv = game.animTicks[0] / 2 % 3 + 1;
								renderer.drawSprite(g, renderer.cursorSheet, GameUtil.screenWidth / 2 - 5 + iinv,
										y1 + 10 + iinv, 5, 2, null);
							}
						}
					}
					if (game.playerData.enchantCount > 4) {
						if (tabIndex > 0) {
							renderer.drawSprite(g, renderer.selectorImage, GameUtil.screenWidth / 2 - 10,
									GameUtil.screenHeight / 2 + 72 - 10, 4, 2, null);
						}
						if (1 + tabIndex < game.playerData.enchantCount) {
							renderer.drawSprite(g, renderer.selectorImage, GameUtil.screenWidth / 2 + 2,
									GameUtil.screenHeight / 2 + 72 - 10, 4, 3, null);
						}
					}
					drawArrows(g, GameUtil.screenWidth / 2 - 72, GameUtil.screenHeight / 2 + 72, 3);
				} else {
					GameUtil.drawText("没有材料", GameUtil.screenWidth / 2,
							GameUtil.screenHeight / 2 - renderer.font.getHeight() / 2, g, 5912108, 13669736,
							17);
					drawArrows(g, GameUtil.screenWidth / 2 - 72, GameUtil.screenHeight / 2 + 72, 2);
				}
			}

			// refine material selection
			if (menuState == 7) {
				// The refine list uses its own panel colour and, unlike the gem and enchant lists,
				// draws no scroll markers even when more than four materials exist.
				renderer.drawPanel(g, GameUtil.screenWidth / 2 - 72 - 5, GameUtil.screenHeight / 2 - 72,
						154, 144, 16771517, 16, 16, 1, 5, 3);

				renderer.panelX = GameUtil.screenWidth / 2 - 72;
				renderer.panelY = GameUtil.screenHeight / 2 - 72 + 4;
				renderer.panelW = 144;
				renderer.panelH = renderer.lineHeight + 4;

				// refineCount is the number of refine materials (type 13) gathered by
				// loadType13Items, and skillGrid holds them.
				if (game.playerData.refineCount != 0) {
					renderer.drawSprite(g, renderer.selectorImage, GameUtil.screenWidth / 2,
							GameUtil.screenHeight / 2 + 32, 16, -1, null);
					for (int i = 0; i < game.playerData.refineCount; i++) {
						if (i <= 3) {
							short x1 = (short) (GameUtil.screenWidth / 2);
							short y1 = (short) (GameUtil.screenHeight / 2 - 72 + 8 + i * 24);
							String[] sv = { "" };
							GameUtil.lookup(renderer.goodsTable, game.playerData.skillGrid[i + listScroll][0], 0, 0, sv,
									false);
							sv[0] = GameUtil.split(sv[0], '/')[0];
							GameUtil.drawText(new StringBuffer(String.valueOf(sv[0])).append("   ")
									.append(game.playerData.skillGrid[i + listScroll][1]).toString(), x1, y1, g,
									5912108, 13669736, 17);
							if (i + listScroll == tabIndex) {
								String[] desc = { "" };
								GameUtil.lookup(renderer.goodsTable, game.playerData.skillGrid[i + listScroll][0], 0, 0,
										desc, false);
								desc[0] = GameUtil.split(desc[0], '/')[1];
								GameUtil.drawText(desc[0], GameUtil.screenWidth / 2,
										GameUtil.screenHeight / 2 + 72 - 35, g, 5912108, 13669736, 17);
								int iinv = game.animTicks[0] / 2 % 3 + 1;
								renderer.drawSprite(g, renderer.cursorSheet, GameUtil.screenWidth / 2 - 5 + iinv,
										y1 + 10 + iinv, 5, 2, null);
							}
						}
					}
					drawArrows(g, GameUtil.screenWidth / 2 - 72, GameUtil.screenHeight / 2 + 72, 3);
				} else {
					GameUtil.drawText("没有材料", GameUtil.screenWidth / 2,
							GameUtil.screenHeight / 2 - renderer.font.getHeight() / 2, g, 5912108, 13669736,
							17);
					drawArrows(g, GameUtil.screenWidth / 2 - 72, GameUtil.screenHeight / 2 + 72, 2);
				}
			}
			// The last arrows mirror anchor 1 horizontally (screenWidth - p[0]); dirtyFlags is
			// then zeroed, and handleKey sets bit 1 again on the next key.
			p = renderer.layerPos(null, renderer.curLayerData, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex,
					1);
			drawArrows(g, GameUtil.screenWidth - p[0], p[1], 3);
			game.dirtyFlags = 0;
	}

	/**
	 * Dispatches on the raw key code: -7 backs out one level, -6, -5 and KEY_NUM5 (53) confirm,
	 * the directional codes move the focus of the current level, and KEY_NUM1 and KEY_NUM3 (49,
	 * 51) cycle the slot filter. Most branches first zero the ten preview deltas so a stale
	 * comparison is not drawn. update decides whether renderer.refresh runs.
	 */
	final void handleKey(int keyCode) {
		boolean update = true;
		switch (keyCode) {
		case -7:
			evadeDelta = 0;
			accuracyDelta = 0;
			luckDelta = 0;
			critDelta = 0;
			dodgeDelta = 0;
			speedDelta = 0;
			mpDelta = 0;
			hpDelta = 0;
			magicDelta = 0;
			attackDelta = 0;
			// Leaving the grid in mode 1 with no overlay returns to mode 0 and resets every
			// cursor, drops listItems and restores a one-page itemCount, so re-entry starts from
			// slot 0.
			if (mode == 1 && menuState == 0) {
				scrollPixel = 0;
				scrollTick = 0;
				mode = 0;
				cursorCol = 0;
				tabIndex = 0;
				cursorRow = 0;
				scrollOffset = 0;
				state = 0;
				listItems = null;
				itemCount = (short) (gridSize[0] * gridSize[1]);
				break;
			}
			switch (menuState) {
			// Backing out of the top level closes the whole menu and returns at once, skipping the
			// refresh, selectedIndex and dirty bit at the end.
			case 0:
				game.menuOpen = false;
				cursorRow = 0;
				scrollOffset = 0;
				reset();
				return;
			case 1:
				tabIndex = 0;
				clearFlags();
				menuState = 0;
				break;
			case 2:
				menuState = 0;
				break;
			case 3:
				cursorCol = 0;
				menuState = 0;
				break;
			case 4:
				menuState = 0;
				break;
			// Closing a gem or enchant list returns to the socket or enchant view it was opened
			// from, while the refine list (7) returns straight to the item view.
			case 5:
				tabIndex = 0;
				menuState = 3;
				break;
			case 6:
				tabIndex = 0;
				menuState = 4;
				break;
			case 7:
				tabIndex = 0;
				menuState = 0;
				break;
			default:
				break;
			}
			break;
		case -6:
		case -5:
		case 53:
			evadeDelta = 0;
			accuracyDelta = 0;
			luckDelta = 0;
			critDelta = 0;
			dodgeDelta = 0;
			speedDelta = 0;
			mpDelta = 0;
			hpDelta = 0;
			magicDelta = 0;
			attackDelta = 0;
			// Confirm in mode 0 enters mode 1 and loads the bag list for the current slot;
			// paddedCount(0) then sets the itemCount that drives paging.
			if (mode == 0) {
				scrollPixel = 0;
				scrollTick = 0;
				mode = 1;
				loadList(2, scrollOffset);
				itemCount = paddedCount(0);
			} else if (menuState == 0) {
				// Only slots 0 to 7 holding an item open the action menu; slot 8 and empty slots
				// do nothing.
				if (state == 0 && scrollOffset <= 7 && game.playerData.attributes[15 + scrollOffset] > 0) {
					buildActions(scrollOffset);
					menuState = 1;
				}
				if (state == 1 && listItems != null && cursorRow < listItems.length) {
					buildActions(cursorRow);
					menuState = 1;
				}
			} else if (menuState == 1) {
				// cache[tabIndex] is an action code set by buildActions: 0 wear, 2 use, 4 refine,
				// 5 sockets, 6 enchant, 8 details, 9 discard.
				switch (cache[tabIndex]) {
				case 0: {
					// wear the selected bag item
					String[] name = { "" };
					// The confirmation names the piece by field 0 of its equipment entry, with the
					// "卓越的" prefix when field 9 is set.
					GameUtil.lookup(game.screen.equipData, listItems[cursorRow][0], 0, 0, name, false);
					name[0] = GameUtil.split(name[0], '/')[0];

					if (listItems[cursorRow][9] > 0) {
						name[0] = new StringBuffer("卓越的").append(name[0]).toString();
					}

					// A weapon (type 1) goes to slot 0 and sets renderer slot 0 from column 15;
					// other types go to slot type - 1, with renderer slots set only for types 2, 3
					// and 5. applyEquipEffects is called with -1 for the outgoing piece before the
					// swap and with 1 for the incoming one after it.
					if (listItems[cursorRow][3] == 1) {
						// Slot ids are 1-based, hence the -1. The same itemSlots[0][0] expression
						// is read before and after the two applyItem calls, so the second read
						// sees whatever id slot 0 holds afterwards.
						applyEquipEffects(game.playerData.itemSlots[0][0] - 1, -1);
						renderer.setSlot(0, GameUtil.lookup(game.screen.equipData,
								listItems[cursorRow][0], 15, 0, null, false));
						applyItem(game.playerData.itemSlots[0], 1, 0, false);
						applyItem(listItems[cursorRow], 0, 0, false);
						applyEquipEffects(game.playerData.itemSlots[0][0] - 1, 1);
					} else {
						applyEquipEffects(game.playerData.itemSlots[listItems[cursorRow][3] - 1][0] - 1, -1);

						if (listItems[cursorRow][3] == 2) {
							renderer.setSlot(1, GameUtil.lookup(game.screen.equipData,
									listItems[cursorRow][0], 15, 0, null, false));
						}
						if (listItems[cursorRow][3] == 3) {
							renderer.setSlot(3, GameUtil.lookup(game.screen.equipData,
									listItems[cursorRow][0], 15, 0, null, false));
						}
						if (listItems[cursorRow][3] == 5) {
							renderer.setSlot(2, GameUtil.lookup(game.screen.equipData,
									listItems[cursorRow][0], 15, 0, null, false));
						}

						applyItem(game.playerData.itemSlots[listItems[cursorRow][3] - 1], 1, listItems[cursorRow][3] - 1, false);

						// v copies the bag row's first four fields before applyItem is called on
						// that row, and v[0], already a 0-based bag id, is what is passed for the
						// incoming piece.
						short[] v;
						(v = new short[4])[0] = listItems[cursorRow][0];
						v[1] = listItems[cursorRow][1];
						v[2] = listItems[cursorRow][2];
						v[3] = listItems[cursorRow][3];
						applyItem(listItems[cursorRow], 0, listItems[cursorRow][3] - 1, false);
						applyEquipEffects(v[0], 1);
					}
					DialogManager.get(game).show(new StringBuffer(String.valueOf(game.strings[102])).append(name[0])
							.toString(), null, 2);
					scrollPixel = 0;
					scrollTick = 0;
					menuState = 0;
					tabIndex = 0;
					clearFlags();
					break;
				}
				case 2:
					// Using goods removes one unit: a count of -1 is passed with the row's id,
					// type and field 1, and the list is reloaded so cursorRow points into fresh
					// data.
					game.playerData.useGoods(listItems[cursorRow][0]);
					removeItem(listItems[cursorRow][0], listItems[cursorRow][3], -1, listItems[cursorRow][1],
							0, 0, 0, 0, 0, 0);
					loadList(2, scrollOffset);
					menuState = 0;
					tabIndex = 0;
					clearFlags();
					break;
				case 4: { // refine
					short level;
					if (state == 0) {
						level = game.playerData.itemSlots[scrollOffset][8];
					} else {
						level = listItems[cursorRow][8];
					}
					// At level 9 only a max-level notice is shown and the action menu stays open;
					// otherwise the type-13 materials are gathered into skillGrid and the list
					// opens at its top.
					if (level == 9) {
						DialogManager.get(game).show("精炼已达最高级", null, 2);
						break;
					}
					listScroll = 0;
					game.playerData.refineCount = loadType13Items();
					menuState = 7;
					tabIndex = 0;
					clearFlags();
					break;
				}
				case 5:
					menuState = 3;
					tabIndex = 0;
					clearFlags();
					break;
				case 6:
					menuState = 4;
					tabIndex = 0;
					clearFlags();
					break;
				case 8: // details
					listScroll = 0;
					menuState = 2;
					tabIndex = 0;
					clearFlags();
					break;
				case 9: // discard
					// Discard asks first. On yes the whole stack is removed by passing the
					// negative stack size with every field that tells stacks apart; on no the menu
					// stays open.
					if (DialogManager.get(game).ask(game.strings[91], 0)) {
						removeItem(listItems[cursorRow][0], listItems[cursorRow][3], -listItems[cursorRow][2],
								listItems[cursorRow][1], listItems[cursorRow][4], listItems[cursorRow][5],
								listItems[cursorRow][6], listItems[cursorRow][7], listItems[cursorRow][8],
								listItems[cursorRow][9]);
						loadList(2, scrollOffset);
						menuState = 0;
						tabIndex = 0;
						clearFlags();
					}
					break;
				default:
					break;
				}
				evadeDelta = 0;
				accuracyDelta = 0;
				luckDelta = 0;
				critDelta = 0;
				dodgeDelta = 0;
				speedDelta = 0;
				mpDelta = 0;
				hpDelta = 0;
				magicDelta = 0;
				attackDelta = 0;
			} else if (menuState == 3) {
				// collect gems (type 11) from the bag
				listScroll = 0;
				// The gem list opens even when empty, and paint then shows the no-material
				// message. gemList is rebuilt only when there is at least one gem; with none the
				// old array stays, but gemCount 0 keeps paint and confirm from reading it.
				game.playerData.gemCount = countType11Items();

				if (game.playerData.gemCount > 0) {
					// Rows are filled in stack order, so entry k is the k-th gem stack and
					// tabIndex indexes gemList directly.
					game.playerData.gemList = new short[game.playerData.gemCount][3];
					short k = 0;
					// gemList rows are { item id, count, index into stackedItems }. Index 2 is
					// what inlayGem uses to remove the spent gem.
					for (int i = 0; i < stackedItems.length; i++) {
						if (stackedItems[i][3] == 11) {
							game.playerData.gemList[k][0] = stackedItems[i][0];
							game.playerData.gemList[k][1] = stackedItems[i][2];
							game.playerData.gemList[k][2] = (short) i;
							k++;
						}
					}
				}

				menuState = 5;
			} else if (menuState == 4) {
				// collect enchant stones (type 12) from the bag
				listScroll = 0;
				game.playerData.enchantCount = countType12Items();

				if (game.playerData.enchantCount > 0) {
					game.playerData.enchantList = new short[game.playerData.enchantCount][3];
					short k = 0;
					for (int i = 0; i < stackedItems.length; i++) {
						if (stackedItems[i][3] == 12) {
							game.playerData.enchantList[k][0] = stackedItems[i][0];
							game.playerData.enchantList[k][1] = stackedItems[i][2];
							game.playerData.enchantList[k][2] = (short) i;
							k++;
						}
					}
				}

				menuState = 6;
			} else if (menuState == 5) {
				// Column 2 of the gem's goods row is the value stored in the socket, the id later
				// added to gemIdBase - 1; cursorCol, chosen in the socket view, selects which
				// socket receives it.
				if (game.playerData.gemCount > 0) {
					inlayGem(cursorRow, GameUtil.lookup(renderer.goodsTable,
							game.playerData.gemList[tabIndex][0], 2, 0, null, false));
					cursorCol = 0;
					tabIndex = 0;
					menuState = 0;
				}
			} else if (menuState == 6) {
				if (game.playerData.enchantCount > 0) {
					// Column 2 likewise gives the enchant id relative to enchantIdBase, which
					// enchantItem writes into field 4.
					enchantItem(cursorRow, GameUtil.lookup(renderer.goodsTable,
							game.playerData.enchantList[tabIndex][0], 2, 0, null, false));
					tabIndex = 0;
					menuState = 0;
				}
			} else if (menuState == 7 && game.playerData.refineCount > 0) {
				// Column 2 of the material's goods row is passed as j; refineItem treats a value
				// of 2 as a certain success.
				refineItem(cursorRow, GameUtil.lookup(renderer.goodsTable,
						game.playerData.skillGrid[tabIndex][0], 2, 0, null, false));
				tabIndex = 0;
				menuState = 0;
			}
			break;
		case -4:
		case -3:
		case -2:
		case -1:
		case 50:
		case 52:
		case 54:
		case 56:
			evadeDelta = 0;
			accuracyDelta = 0;
			luckDelta = 0;
			critDelta = 0;
			dodgeDelta = 0;
			speedDelta = 0;
			mpDelta = 0;
			hpDelta = 0;
			magicDelta = 0;
			attackDelta = 0;

			// In mode 0 the side codes (-3, -4, 52, 54) switch tabs through resetToTab and the
			// down codes (-2, 56) enter mode 1 with the slot filter loaded.
			if (mode == 0) {
				if (keyCode == -4 || keyCode == -3 || keyCode == 52 || keyCode == 54) {
					resetToTab(keyCode, selectedIndex);
				}
				if (keyCode == -2 || keyCode == 56) {
					scrollPixel = 0;
					scrollTick = 0;
					mode = 1;
					loadList(2, scrollOffset);
					itemCount = paddedCount(0);
				}
			} else if (menuState == 0) {
				scrollPixel = 0;
				scrollTick = 0;
				switch (state) {
				case 0:
					// On the slot row every key but down moves scrollOffset within the 9 slots and
					// reloads the bag list for the new slot; down hands focus to the grid at its
					// first cell.
					if (keyCode != -2 && keyCode != 56) {
						scrollOffset = (short) GameUtil.wrap(scrollOffset, 9, keyCode, 5);
						loadList(2, scrollOffset);
						itemCount = paddedCount(0);
						break;
					}
					state = 1;
					cursorRow = 0;
					break;
				case 1: {
					// Up from the first row (cursorRow below the column count) gives focus back to
					// the slot row; any other move wraps through k rows, the item count over the
					// column count rounded up, so 18 items in 6 columns give 3 rows.
					if (cursorRow < gridSize[0] && (keyCode == -1 || keyCode == 50)) {
						state = 0;
						cursorRow = 0;
						loadList(2, scrollOffset);
						itemCount = paddedCount(0);
						break;
					}
					int k = itemCount / gridSize[0]
							+ (itemCount % gridSize[0] + (gridSize[0] - 1)) / gridSize[0];
					cursorRow = (short) ItemMenu.wrapIndex(cursorRow, k, gridSize[0], itemCount - 1, keyCode);
					break;
				}
				default:
					break;
				}

			} else if (menuState == 1) {
				// tabIndex wraps over the number of actions built into cache.
				tabIndex = (byte) GameUtil.wrap(tabIndex, cache.length, keyCode, 2);
			} else if (menuState == 2) {
				// Details scroll only when more wrapped lines exist than fit in 134 pixels: with
				// 15 lines and a lineHeight of 12, 11 fit and listScroll takes 5 values, 0 to 4.
				int k = 134 / renderer.lineHeight;
				if (lines.length > k) {
					listScroll = GameUtil.wrap(listScroll, lines.length - k + 1, keyCode, 2);
				}
			} else if (menuState == 3) {
				// cursorCol moves over the current item's sockets; this view is entered only when
				// there is at least one.
				byte n = getSlotCount(
						state == 1 ? listItems[cursorRow][0] : game.playerData.attributes[15 + scrollOffset] - 1);
				cursorCol = (byte) GameUtil.wrap(cursorCol, n, keyCode, 2);
			} else if (menuState == 5) {
				if (game.playerData.gemCount > 0) {
					tabIndex = (byte) GameUtil.wrap(tabIndex, game.playerData.gemCount, keyCode, 2);
					// Once the cursor passes the third entry the window is pulled so the highlight
					// sits on the fourth visible row.
					if (tabIndex > 2) {
						listScroll = (short) (tabIndex - 3);
					}
				}
			} else if (menuState == 6) {
				if (game.playerData.enchantCount > 0) {
					tabIndex = (byte) GameUtil.wrap(tabIndex, game.playerData.enchantCount, keyCode, 2);
					if (tabIndex > 2) {
						listScroll = (short) (tabIndex - 3);
					}
				}

			} else if (menuState == 7 && game.playerData.refineCount > 0) {
				tabIndex = (byte) GameUtil.wrap(tabIndex, game.playerData.refineCount, keyCode, 2);
				if (tabIndex > 2) {
					listScroll = (short) (tabIndex - 3);
				}
			}
			break;
		// KEY_NUM1 and KEY_NUM3 step the slot filter back and forth through 0 to 8 with wrap,
		// reload the bag list and return the grid cursor to 0. Unlike the other keys they leave
		// the preview deltas as they are, and outside mode 1 with no overlay they are ignored
		// without a refresh.
		case 49:
			if (mode == 1 && menuState == 0) {
				scrollPixel = 0;
				scrollTick = 0;
				if (scrollOffset == 0) {
					scrollOffset = 8;
				} else {
					scrollOffset--;
				}
				loadList(2, scrollOffset);
				itemCount = paddedCount(0);
				cursorRow = 0;
			} else {
				update = false;
			}
			break;
		case 51:
			if (mode == 1 && menuState == 0) {
				scrollPixel = 0;
				scrollTick = 0;
				if (scrollOffset == 8) {
					scrollOffset = 0;
				} else {
					scrollOffset++;
				}
				loadList(2, scrollOffset);
				itemCount = paddedCount(0);
				cursorRow = 0;
			} else {
				update = false;
			}
			break;
		default:
			update = false;
			break;
		}

		// selectedIndex 1 is the layout whose anchors the next paint reads; it and the dirty bit
		// are set even for ignored keys, and paint clears the bit again.
		if (update) {
			renderer.refresh();
		}
		selectedIndex = 1;
		game.dirtyFlags |= 1;
	}

	/**
	 * Equipment and goods entries are '/'-separated with the name in field 0. An equipped or bag
	 * equipment piece gets the "卓越的" prefix when field 9 is set and then '+level' in front when
	 * refined, so level 3 puts '+3' before the prefixed name. Slot 8, empty slots and empty grid
	 * cells give an empty string.
	 */
	private String getItemName(int i) {
		String[] sv = { "" };
		if (state == 0) {
			if (game.playerData.attributes[i + 15] > 0 && i != 8) {
				GameUtil.lookup(renderer.equipData, game.playerData.attributes[i + 15] - 1, 0, 0, sv, false);
				sv[0] = GameUtil.split(sv[0], '/')[0];
				if (game.playerData.itemSlots[i][9] > 0) {
					sv[0] = new StringBuffer("卓越的").append(sv[0]).toString();
				}
				if (game.playerData.itemSlots[i][8] > 0) {
					sv[0] = new StringBuffer("+").append(game.playerData.itemSlots[i][8]).append(sv[0])
							.toString();
				}
			}
		} else if (state == 1 && listItems != null && i < listItems.length) {
			// Field 1 picks the table: 2 for materialTable (offset by goodsCount), 1 for goodsTable,
			// anything else for equipData.
			if (listItems[i][1] == 2) {
				// Materials have their own table, so their id is offset by goodsCount: an id of
				// goodsCount + 2 reads row 2.
				GameUtil.lookup(renderer.materialTable, listItems[i][0] - game.playerData.goodsCount,
						0, 0, sv, false);
				sv[0] = GameUtil.split(sv[0], '/')[0];
			} else if (listItems[i][1] == 1) {
				GameUtil.lookup(renderer.goodsTable, listItems[i][0], 0, 0, sv, false);
				sv[0] = GameUtil.split(sv[0], '/')[0];
			} else {
				GameUtil.lookup(renderer.equipData, listItems[i][0], 0,
						0, sv, false);
				sv[0] = GameUtil.split(sv[0], '/')[0];
				if (listItems[i][9] > 0) {
					sv[0] = new StringBuffer("卓越的").append(sv[0]).toString();
				}
				if (listItems[i][8] > 0) {
					sv[0] = new StringBuffer("+").append(listItems[i][8])
							.append(sv[0]).toString();
				}
			}
		}
		return sv[0];
	}

	/**
	 * Returns field 1 of the entry, or field 2 for equipment whose field 9 is set. Unlike
	 * getItemName, a bag row whose field 1 is not 0, 1 or 2 gets an empty description, as do slot
	 * 8 and empty slots.
	 */
	private String getItemDescription(int i) {
		String[] sv = { "" };
		if (state == 0) {
			if (game.playerData.attributes[i + 15] > 0 && i != 8) {
				if (game.playerData.itemSlots[i][9] > 0) {
					GameUtil.lookup(renderer.equipData,
							game.playerData.attributes[i + 15] - 1, 0, 0, sv, false);
					sv[0] = GameUtil.split(sv[0], '/')[2];
				} else {
					GameUtil.lookup(renderer.equipData,
							game.playerData.attributes[i + 15] - 1, 0, 0, sv, false);
					sv[0] = GameUtil.split(sv[0], '/')[1];
				}
			}
		} else if (state == 1 && listItems != null && i < listItems.length) {

			if (listItems[i][1] == 2) {
				GameUtil.lookup(renderer.materialTable, listItems[i][0] - game.playerData.goodsCount,
						0, 0, sv, false);
				sv[0] = GameUtil.split(sv[0], '/')[1];
			} else if (listItems[i][1] == 1) {
				GameUtil.lookup(renderer.goodsTable, listItems[i][0], 0, 0, sv, false);
				sv[0] = GameUtil.split(sv[0], '/')[1];
			} else if (listItems[i][1] == 0) {
				if (listItems[i][9] > 0) {
					GameUtil.lookup(renderer.equipData, listItems[i][0], 0,
							0, sv, false);
					sv[0] = GameUtil.split(sv[0], '/')[2];
				} else {
					GameUtil.lookup(renderer.equipData, listItems[i][0], 0,
							0, sv, false);
					sv[0] = GameUtil.split(sv[0], '/')[1];
				}
			}
		}
		return sv[0];
	}

	// marks the available actions in visited and lists them in cache
	private void buildActions(int i) {
		// visited is indexed by action code: 8 details for any item, 4 refine for slots other than
		// 5 to 7 or bag types below 6, 5 sockets when getSlotCount is positive, 6 enchant for the
		// weapon, 0 wear for bag types below 9, 2 use for bag types 9, 10 and 14, and 9 discard
		// for every bag row. Entries are only set here, so visited must be all zero on entry;
		// handleKey calls clearFlags whenever the action menu is left.
		byte n = 0;
		if (state == 0) {
			if (game.playerData.attributes[i + 15] > 0) {
				visited[8] = 1;
				if (i != 5 && i != 6 && i != 7) {
					visited[4] = 1;
				}
				if (getSlotCount(game.playerData.attributes[i + 15] - 1) > 0) {
					visited[5] = 1;
				}
				if (i == 0) {
					visited[6] = 1;
				}
			}
		} else if (state == 1 && listItems != null && i < listItems.length) {
			visited[8] = 1;
			if (listItems[i][3] == 14) {
				visited[2] = 1;
			} else if (listItems[i][3] < 11) {
				if (listItems[i][3] >= 9) {
					visited[2] = 1;
				} else {
					visited[0] = 1;
					if (listItems[i][3] < 6) {
						visited[4] = 1;
					}
					if (getSlotCount(listItems[i][0]) > 0) {
						visited[5] = 1;
					}
					if (listItems[i][3] == 1) {
						visited[6] = 1;
					}
				}
			}
			visited[9] = 1;
		}
		// cache then lists the set codes in ascending order, so a socketed bag weapon yields 0, 4,
		// 5, 6, 8, 9, and tabIndex indexes that order.
		for (int j = 0; j < visited.length; j++) {
			if (visited[j] == 1) {
				n++;
			}
		}
		cache = new byte[n];
		byte k = 0;
		for (int j = 0; j < visited.length; j++) {
			if (visited[j] == 1) {
				cache[k] = (byte) j;
				k++;
			}
		}
	}

	/**
	 * Counts stackedItems rows whose type field 3 is 12, the enchant stones, or returns 0 when
	 * stackedItems is null. handleKey sizes enchantList with this count and fills it with the same
	 * test, so the two scans must agree.
	 */
	private short countType12Items() {
		if (stackedItems == null) {
			return 0;
		}
		short n = 0;
		for (int i = 0; i < stackedItems.length; i++) {
			if (stackedItems[i][3] == 12) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Same count for type 11, the gems, which sizes gemList.
	 */
	private short countType11Items() {
		if (stackedItems == null) {
			return 0;
		}
		short n = 0;
		for (int i = 0; i < stackedItems.length; i++) {
			if (stackedItems[i][3] == 11) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Counts type-13 rows and, when there are any, rebuilds skillGrid as rows of item id, count
	 * and index into stackedItems, in stack order. With none it returns 0 and leaves skillGrid as
	 * it was.
	 */
	private short loadType13Items() {
		if (stackedItems == null) {
			return 0;
		}
		short n = 0;
		for (int i = 0; i < stackedItems.length; i++) {
			if (stackedItems[i][3] == 13) {
				n++;
			}
		}

		if (n > 0) {
			game.playerData.skillGrid = new short[n][3];
			short k = 0;

			for (int i = 0; i < stackedItems.length; i++) {
				if (stackedItems[i][3] == 13) {
					game.playerData.skillGrid[k][0] = stackedItems[i][0];
					game.playerData.skillGrid[k][1] = stackedItems[i][2];
					game.playerData.skillGrid[k][2] = (short) i;
					k++;
				}
			}
			return n;
		}
		return n;
	}

	// puts enchant j on the weapon, consuming the chosen stone
	private void enchantItem(int i, int j) {

		// An equipped enchant is written to slot 0's field 4, since only the weapon offers this
		// action. A bag row is written both in listItems and in the inventory element at index
		// sourceIndices[i]. No stat changes here; paint reads enchant bonuses from the goods table
		// each frame.
		if (state == 0) {
			game.playerData.itemSlots[0][4] = (short) j;
		} else if (state == 1) {
			listItems[i][4] = (short) j;
			// The loop visits every inventory element but writes only the one whose index equals
			// sourceIndices[i], the row's position in the inventory.
			for (int k = 0; k < game.playerData.inventory.size(); k++) {
				if (sourceIndices[i] == k) {
					short[] v = (short[]) game.playerData.inventory.elementAt(k);
					v[4] = (short) j;
				}
			}
		}
		// The spent stone is found through enchantList[tabIndex][2], an index into stackedItems,
		// so enchantList must have been built from the current stackedItems; removeItem takes one
		// unit through the -1 count before loadList runs.
		removeItem(stackedItems[game.playerData.enchantList[tabIndex][2]][0],
				stackedItems[game.playerData.enchantList[tabIndex][2]][3], -1,
				stackedItems[game.playerData.enchantList[tabIndex][2]][1], 0, 0, 0, 0, 0, 0);
		loadList(2, scrollOffset);
	}

	// puts gem j into socket cursorCol, swapping the old gem's stat bonuses for the new one's
	private void inlayGem(int i, int j) {
		// For an equipped piece the old gem's bonuses are subtracted before the new gem is stored
		// and its bonuses added, so a swap replaces bonuses rather than stacking them. Goods
		// columns 3 to 8 feed attributes[7], [8], [9] (the last also five times into stats[1]),
		// effectTimers[0], attributes[24] (also five times into attributes[6]) and
		// effectTimers[4]; a column-5 value of 4 adds 4 and 20.
		if (state == 0) {
			if (game.playerData.itemSlots[scrollOffset][5 + cursorCol] > 0) {
				for (int k = 0; k < 6; k++) {
					short v = (short) GameUtil.lookup(game.screen.goodsTable,
							game.playerData.itemSlots[scrollOffset][5 + cursorCol] + game.playerData.gemIdBase - 1, k + 3, 0, null,
							false);
					if (v != 0) {
						if (k < 3) {
							game.playerData.attributes[k + 7] -= v;
							if (k == 2) {
								game.playerData.stats[1] -= v * 5;
							}
						} else if (k == 3) {
							game.playerData.effectTimers[0] -= v;
						} else if (k == 5) {
							game.playerData.effectTimers[4] -= v;
						} else {
							game.playerData.attributes[24] -= v;
							game.playerData.attributes[6] -= v * 5;
						}
					}
				}
			}
			game.playerData.itemSlots[scrollOffset][5 + cursorCol] = (short) j;
			for (int k = 0; k < 6; k++) {
				short v = (short) GameUtil.lookup(game.screen.goodsTable,
						game.playerData.itemSlots[scrollOffset][5 + cursorCol] + game.playerData.gemIdBase - 1, k + 3, 0, null,
						false);
				if (v != 0) {
					if (k < 3) {
						game.playerData.attributes[k + 7] += v;
						if (k == 2) {
							game.playerData.stats[1] += v * 5;
						}
					} else if (k == 3) {
						game.playerData.effectTimers[0] += v;
					} else if (k == 5) {
						game.playerData.effectTimers[4] += v;
					} else {
						game.playerData.attributes[24] += v;
						game.playerData.attributes[6] += v * 5;
					}
				}
			}
		} else if (state == 1) {
			// A bag item only has its socket field written, in listItems and in its inventory
			// element; no stats change for it here.
			listItems[i][5 + cursorCol] = (short) j;
			for (int k = 0; k < game.playerData.inventory.size(); k++) {
				if (sourceIndices[i] == k) {
					short[] v = (short[]) game.playerData.inventory.elementAt(k);
					v[5 + cursorCol] = (short) j;
				}
			}
		}
		// As in enchantItem, the gem is found through gemList[tabIndex][2] and one unit is removed
		// before the list reloads.
		removeItem(stackedItems[game.playerData.gemList[tabIndex][2]][0],
				stackedItems[game.playerData.gemList[tabIndex][2]][3], -1,
				stackedItems[game.playerData.gemList[tabIndex][2]][1], 0, 0, 0, 0, 0, 0);
		loadList(2, scrollOffset);
	}

	// a material of kind 2 always succeeds, otherwise the chance depends on the current level
	private void refineItem(int i, int j) {
		int v;

		// j is column 2 of the chosen material, and 2 skips the roll. Otherwise success needs a
		// game.random(10000) roll below successRates[level], so at level 3 a roll under 5000
		// succeeds; handleKey refuses level 9, keeping the index within 0 to 8. v is the level
		// increase, 1 or 0, and a failure still consumes the material.
		if (j == 2) {
			v = 1;
		} else {
			int roll = game.random(10000);
			short level;
			if (state == 0) {
				level = game.playerData.itemSlots[scrollOffset][8];
			} else {
				level = listItems[i][8];
			}
			if (roll < successRates[level]) {
				v = 1;
			} else {
				v = 0;
			}
		}

		// On success an equipped weapon adds its column-13 value × 3 × the new level to
		// attributes[23]: a value of 2 going from level 3 to 4 adds 24. Other equipped pieces add
		// the column-13 value once to attributes[12].
		if (state == 0) {
			game.playerData.itemSlots[scrollOffset][8] += v;
			if (scrollOffset == 0 && v == 1) {
				game.playerData.attributes[23] += GameUtil.lookup(renderer.equipData,
						game.playerData.itemSlots[scrollOffset][0] - 1, 13, 0, null, false) * 3
						* game.playerData.itemSlots[scrollOffset][8];
				// Unlock 30 fires when the equipped piece with 1-based id 14 reaches level 9; the
				// bag check below tests 13 because bag ids are 0-based, so both refer to the same
				// equipment.
				if (game.playerData.itemSlots[scrollOffset][0] == 14 && game.playerData.itemSlots[scrollOffset][8] == 9) {
					game.unlock(30, true);
				}
			} else if (v == 1) {
				game.playerData.attributes[12] += GameUtil.lookup(renderer.equipData,
						game.playerData.itemSlots[scrollOffset][0] - 1, 13, 0, null, false);
			}
		} else if (state == 1) {
			// A bag item's level rises in both listItems and its inventory element, with no stat
			// change.
			listItems[i][8] += v;
			for (int k = 0; k < game.playerData.inventory.size(); k++) {
				if (sourceIndices[i] == k) {
					short[] v1 = (short[]) game.playerData.inventory.elementAt(k);
					v1[8] += v;
				}
			}
			if (listItems[i][0] == 13 && listItems[i][8] == 9) {
				game.unlock(30, true);
			}
		}
		// The outcome message is shown before the material is removed and the list reloaded.
		if (v == 0) {
			DialogManager.get(game).show("精炼失败", null, 2);
		} else {
			DialogManager.get(game).show("精炼成功", null, 2);
		}
		removeItem(stackedItems[game.playerData.skillGrid[tabIndex][2]][0],
				stackedItems[game.playerData.skillGrid[tabIndex][2]][3], -1,
				stackedItems[game.playerData.skillGrid[tabIndex][2]][1], 0, 0, 0, 0, 0, 0);
		loadList(2, scrollOffset);
	}
}
