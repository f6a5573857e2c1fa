/*
 * Builds the item lists behind an inventory menu and applies the stat effects of equipping and
 * unequipping. loadList fills listItems, and depending on the source also sourceIndices,
 * typeIndices or stackedItems, with 11-short records taken from the four item tables or from the
 * player's inventory, bag, store or recipes. removeItem, addItem and applyItem then move records
 * between those stores and the equipment slots held in itemSlots and attributes[15..22].
 * applyItem's two cases add and subtract the same refine, items[9] and gem bonuses, and
 * applyEquipEffects scales its additions by a factor. recalcStats only writes the change a
 * candidate item would make into the ...Delta fields and leaves the player untouched. The
 * remaining methods draw the menu panel, arrows and text and move a cursor over a grid.
 */
package app.pet;

import javax.microedition.lcdui.Graphics;

public class ItemMenu 
{	
	/**
	 * The shared game state; most table reads, player fields and menu calls in this class go
	 * through it or through renderer.
	 */
	protected GameContext game;
	/** The world under the names the other version's screens give it. */
	protected GameContext localData, context, ctx, achievementData, achievements;
	/**
	 * Captured from game.util at construction; the code reads tables through both renderer and
	 * game.util, which agree as long as game.util is not replaced afterwards.
	 */
	protected GameUtil renderer;

	
	/**
	 * Number of item actions; it sizes visited and the label array, and the ITEM_ constants below
	 * run from 0 to 9 within it.
	 */
	protected static final byte ITEM_MENU_COUNT = 10;
	/**
	 * Static, so the value is shared by every ItemMenu instance; the constructor resets state to 0
	 * but leaves mode alone.
	 */
	public static byte mode = 0;
	public static byte state = 0;
	
	/**
	 * Reset to 0 by addItem, together with cursorCol, when a stackable item cannot be added.
	 */
	protected byte menuState = 0;
	
	protected static final byte ITEM_EQUIP = 0;
	protected static final byte ITEM_ADD_POINT = 1;
	protected static final byte ITEM_USE = 2;
	protected static final byte ITEM_SHORTCUT = 3;
	protected static final byte ITEM_REFINE = 4;
	protected static final byte ITEM_INLAY = 5;
	protected static final byte ITEM_ENCHANT = 6;
	protected static final byte ITEM_COMPOSE = 7;
	protected static final byte ITEM_DESC = 8;
	protected static final byte ITEM_DROP = 9;
	
	/**
	 * Set only by loadList type 2: for each listItems row taken from the inventory, the index of
	 * that entry in game.player.inventory. Rows appended from bagItems or storeItems keep the
	 * default 0, and other list types leave the previous array in place.
	 */
	public short[] sourceIndices;
	/**
	 * Bag entries with a positive amount. loadList type 2 rebuilds it only when at least one such
	 * entry exists; otherwise the previous array stays.
	 */
	public short[][] stackedItems;
	/**
	 * Current list rows of 11 shorts each: [0] row id (armor rows offset by goodsCount), [1]
	 * source kind (0 item, 1 weapon, 2 armor, 3 potion table), [2] amount, [3] slot type, [4]
	 * enchant id, [5..7] gem ids, [8] and [9] bonus levels, [10] a value read from the source
	 * table. Null when the last loadList found nothing.
	 */
	public short[][] listItems;
	/**
	 * Set by loadList type 3: the index in game.player.recipes for each listItems row.
	 */
	public short[] typeIndices;
	/**
	 * gridSize[0] * gridSize[1] is the page capacity that paddedCount rounds to. The constructor
	 * leaves all three entries 0, so a caller must fill them before paddedCount sees a non-empty
	 * list, or the modulo divides by zero.
	 */
	protected byte[] gridSize;
	protected String[] options;
	protected String[] hints;
	
	protected byte dirty;
	
	protected short lastKey;
	protected short page;
    /**
     * One flag per item action (ITEM_MENU_COUNT entries); clearFlags zeroes all of them.
     */
    protected byte[] visited;
    protected byte[] cache;
    
    /**
     * Results of recalcStats: the change each shown stat would undergo if the candidate item
     * replaced the one worn in its slot.
     */
    int attackDelta;
	int magicDelta;
	int hpDelta;
	int mpDelta;
	int speedDelta;
	int dodgeDelta;
	int critDelta;
	int luckDelta;
	int accuracyDelta;
	int evadeDelta;

	/**
	 * Only stores references and zeroes state; the lists stay null until loadList runs, and
	 * gridSize starts all zero.
	 */
	public ItemMenu(GameContext game)
	{
		
		String[] gridLabels = new String[ITEM_MENU_COUNT];
		gridLabels[ITEM_EQUIP] = "装备";
		gridLabels[ITEM_ADD_POINT] = "加点";
		gridLabels[ITEM_USE] = "使用";
		gridLabels[ITEM_SHORTCUT] = "快捷";
		gridLabels[ITEM_REFINE] = "精炼";
		gridLabels[ITEM_INLAY] = "镶嵌";
		gridLabels[ITEM_ENCHANT] = "附魔";
		gridLabels[ITEM_COMPOSE] = "合成";
		gridLabels[ITEM_DESC] = "说明";
		gridLabels[ITEM_DROP] = "丢弃";
		
		this.game = game;
		// All five aliases refer to the same GameContext as game, so state written through any of
		// them is seen through all.
		localData = context = ctx = achievementData = achievements = game;
		renderer = game.util;
		this.cursorRow = 0;
		this.cursorCol = 0;
		this.tabIndex = 0;
		this.scrollOffset = 0;
		// Assigns the static state, so constructing a new menu also resets it for any other
		// instance.
		state = 0;
		this.itemCount = 0;
		gridSize = new byte[3];
		options = null;
		hints = null;
		dirty = 0;
		lastKey = 0;
		menuState = 0;
		page = 0;
		// Sized to the action count so that each ITEM_ constant can index its own flag.
		visited = new byte[ITEM_MENU_COUNT];
	}

	/**
	 * Static selection shared across instances; -1 means nothing is selected, and reset() restores
	 * it.
	 */
	protected static byte selectedIndex = -1;
	protected short scrollOffset = 0;
	protected short cursorRow = 0;
	protected short cursorCol = 0;
	protected short tabIndex = 0;
	protected short itemCount = 0;
	
	
	
	
	/**
	 * Draws the framed panel for layout entry col and its decoration. Both panel corners come from
	 * projectPoint around the screen centre, with index 0 and index 1. The width screenWidth - 2 *
	 * left keeps the panel centred: screenWidth 240 and left 20 give width 200. The height is the
	 * difference of the two projected y values.
	 */
	protected final void drawSelector(Graphics g, int col, int id)
	{
		short[] point = renderer.projectPoint((short[])null, renderer.mapId, GameUtil.screenWidth >> 1, GameUtil.screenHeight >> 1, col, 0);
		short left = point[0];
		short top = point[1];
        short[] bottom = renderer.projectPoint((short[])null,renderer.mapId,GameUtil.screenWidth  >> 1 , GameUtil.screenHeight >> 1, col, 1);
        renderer.drawSprite(g, left, top, GameUtil.screenWidth  - (left << 1), bottom[1] - top, 0, 12, 12, 1, 7, 1);
        // Entries below 9 get an animated marker at point 0 of entry col + 14 and the static frame
        // col + 14 at the centre. From 9 up, id picks frame 23 (id 0) or frame 24 (id 1), and
        // other ids draw nothing extra.
        if(col < 9)
        {
			short[] iconPoint = renderer.projectPoint((short[])null, renderer.mapId, 
					GameUtil.screenWidth >> 1, GameUtil.screenHeight >> 1, col + 14, 0);
            // frameCounter[0] / 2 % 4 steps through 0..3 and advances every second tick; a counter
            // of 13 gives 6 % 4 = 2.
            int frame = game.frameCounter[0] / 2 % 4;
            renderer.drawFrame(g, renderer.mapId, iconPoint[0], iconPoint[1], 13, frame, null);
            renderer.drawFrame(g, renderer.mapId, GameUtil.screenWidth  >> 1, GameUtil.screenHeight >> 1, col + 14, -1, null);
        } else
        {
			if(id == 0)
			{
				renderer.drawFrame(g, renderer.mapId, GameUtil.screenWidth >> 1, GameUtil.screenHeight >> 1, 23, -1, null);
			}
			if(id == 1)
			{
				renderer.drawFrame(g, renderer.mapId, GameUtil.screenWidth >> 1, GameUtil.screenHeight >> 1, 24, -1, null);
			}
		}
		if((id & 1) != 0)
			return;
	}
	
	/**
	 * Passes s to drawText with the fixed trailing arguments 14 and 5; x and y are used as given.
	 */
	protected final void drawLabel(Graphics g, int x, int y, String s, int j)
	{
		game.util.drawText(g, x, y, s, false, null, 14, 5);
	}

	/**
	 * Mask bit 0 draws the left arrow (frame 0) at x. Mask bit 1 draws the right arrow (frame 1)
	 * mirrored at screenWidth - x - 13. Both sit 13 pixels above y. With screenWidth 240 and x 10
	 * the right arrow goes to 217, and a mask of 3 draws both arrows.
	 */
	protected final void drawArrows(Graphics g, int x, int y, int mask)
	{
		if((mask & 1) != 0)
		{
			renderer.drawFrame(g, renderer.selectedSlot, x, 
			y - 13, 5, 0, null);
		}
		if((mask & 2) != 0)
		{
			renderer.drawFrame(g, renderer.selectedSlot, 
					GameUtil.screenWidth - x - 13, y - 13, 5, 1, null);
		}
	}
	

	
	
	/**
	 * Draws left aligned to x and right aligned to screenWidth - x, so each sits the same distance
	 * from its screen edge; both have their bottom edge at y - 2.
	 */
	static void drawSplitText(Graphics g, String left, String right, int x, int y, 
			int color)
	{

		g.setColor(color);
		// Resets the clip to the full screen so that a clip left by earlier drawing cannot cut the
		// text off.
		g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
		// Anchor 36 is Graphics.BOTTOM | Graphics.LEFT (32 | 4); the 40 on the next line is BOTTOM
		// | RIGHT (32 | 8).
		g.drawString(left, x, y - 2, 36);
		g.drawString(right, GameUtil.screenWidth - x, y - 2, 40);
	}

	/**
	 * Returns the vertical distance from projected point id of entry col to point i of entry rowH,
	 * both taken around the screen centre, narrowed to short.
	 */
	protected final short measureSpan(int col, int id, int rowH, 
			int i, boolean vertical)
	{
		short top = renderer.projectPoint((short[])null,renderer.mapId, GameUtil.screenWidth  >> 1, GameUtil.screenHeight >> 1, col, id)[1];
		return (short)(renderer.projectPoint((short[])null,renderer.mapId,GameUtil.screenWidth  >> 1 , GameUtil.screenHeight >> 1, rowH, i)[1] - top);
	}
	
	/**
	 * Picks the neighbouring tab from tab and keyCode through GameUtil.wrap with 9 as the count,
	 * then opens menu next + 6. It then empties menuItems and shrinks its storage with trimToSize
	 * before marking the menu open.
	 */
	protected final void resetToTab(int keyCode, int tab)
	{
		byte next = (byte)(GameUtil.wrap(tab, 9, keyCode, 5));
		game.openMenu(0, next + 6, true);
		game.menuItems.removeAllElements();
		game.menuItems.trimToSize();
		game.menuOpen = true;
	}

	/**
	 * Moves a grid cursor for a key code and returns the new linear index. itemCount is the last
	 * valid index, not a count: the last row holds itemCount % colCount + 1 cells, so itemCount 7
	 * with 3 columns puts indices 6 and 7 in row 2. Any result past itemCount is clamped to it.
	 * Key codes not listed leave the index unchanged apart from that clamp.
	 */
	protected static int wrapIndex(int index, int rowCount, int colCount, int itemCount, int dir)
	{
		// Splits the index into grid coordinates; index 7 with 3 columns is row 2, column 1.
		int col = index % colCount;
		int row = index / colCount;
		switch(dir)
		{
		case 54: // right
		case 52: // left
		case -3:
		case -4:
			// Horizontal moves wrap over all colCount columns, except on the last row, where they
			// wrap over only the cells that exist there.
			if(row + 1 < rowCount)
				col = GameUtil.wrap(col, colCount, dir, 5);
			else
				col = GameUtil.wrap(col, itemCount % colCount + 1, dir, 5);
			break;

		// Vertical keys change only the row. A column that does not exist on the last row is
		// caught by the clamp at the end.
		case 50: // up
		case 56: // down
		case -1:
		case -2:
			if(col < itemCount % colCount + 1)
			{
				row = GameUtil.wrap(row, rowCount, dir, 2);
			} else
			{
				row = GameUtil.wrap(row, rowCount, dir, 2);
			}
			break;

		case 49: // '1'
		case 51: // '3'
			// Keys '1' and '3' reuse the horizontal rule by mapping '1' to -3 and '3' to -4 before
			// calling wrap.
			int sideKey = dir != 49 ? -4 : -3;
			if(row + 1 < rowCount)
			{
				col = GameUtil.wrap(col, colCount, sideKey, 5);
			} else
			{
				col = GameUtil.wrap(col, itemCount % colCount + 1, sideKey, 5);
			}
			break;

		default:
			break;
		}
		// With itemCount 7 and 3 columns, a move that lands on row 2, column 2 (index 8) returns
		// 7.
		if(row * colCount + col > itemCount)
		{
			return itemCount;
		} else
		{
			return row * colCount + col;
		}
	}

	/**
	 * Returns to the main menu and drops the current selection, menu entries and sprites.
	 * selectedIndex is static, so clearing it affects every instance.
	 */
	protected final void reset()
	{
		game.openMenu(0, renderer.mainMenu, true);
		selectedIndex = -1;
		game.menuItems.removeAllElements();
		renderer.clearSprites();
	}
	
	/**
	 * Rounds the list length up to a whole number of pages of gridSize[0] * gridSize[1] cells,
	 * with at least one page. With 12 cells per page, a null list or one of 0 to 12 rows gives 12,
	 * 13 rows give 24, and 24 rows stay 24.
	 */
	protected final short paddedCount(int index)
	{
		int count = 0;
		if(listItems != null)
		{
			count = listItems.length;
		}
		short padded;
		if(count <= gridSize[0] * gridSize[1])
		{
			padded = (short)(gridSize[0] * gridSize[1]);
		} else
		if(count % (gridSize[0] * gridSize[1]) == 0)
		{
			padded = (short)count;
		} else
		{
			padded = (short)((count / (gridSize[0] * gridSize[1]) + 1)
			* (gridSize[0] * gridSize[1]));
		}
		return padded;
	}
	
	/**
	 * Rebuilds listItems for one source. Type 1 lists catalog rows from the four tables, type 2
	 * the player's inventory, bag and store filtered by level, type 3 the recipes whose derived
	 * slot equals level, and type 4 the store. Each branch counts matches in a first pass and
	 * fills a right-sized array in a second pass, so both passes must keep identical conditions; a
	 * row accepted only by the second pass would index past the array. Any other type leaves
	 * listItems null.
	 */
	protected final void loadList(int type, int level)
	{
		int count = 0;
		int stackCount = 0;
		int i = 0;
		// Cleared first so that a source with no matches leaves null instead of the previous list;
		// the side arrays are not cleared here.
		listItems = null;
		if(type == 1)
		{
			// entries of every table whose availability mask has the current bit set
			for(i = 0; i <= game.util.itemData.size() / 2 - 2; i++)
			{
				// Rows 0 through size() / 2 - 2 are scanned. A row qualifies when bit
				// game.bitIndex of its mask field is 1 (field 12 for items and weapons, 5 for
				// armor, 3 for potions). For example, bitIndex 2 with mask 6 (binary 110)
				// qualifies.
				if(((GameUtil.readField(renderer.itemData, i, 12, 0,  null, false) >> game.bitIndex) & 1) == 1)
				{
					count++;
				}
			}

			for(i = 0; i <= game.util.weaponData.size() / 2 - 2; i++)
			{
				if(((GameUtil.readField(renderer.weaponData, i, 12, 0,  null, false) >> game.bitIndex) & 1) == 1)
				{
					count++;
				}
			}

			for(i = 0; i <= game.util.armorData.size() / 2 - 2; i++)
			{
				if(((GameUtil.readField(renderer.armorData, i, 5, 0,  null, false) >> game.bitIndex) & 1) == 1)
				{
					count++;
				}
			}

			for(i = 0; i <= game.util.potionData.size() / 2 - 2; i++)
			{
				if(((GameUtil.readField(renderer.potionData, i, 3, 0,  null, false) >> game.bitIndex) & 1) == 1)
				{
					count++;
				}
			}

			if(count > 0)
			{
				// The second pass walks the same four tables in the same order, so the list runs
				// item, weapon, armor, potion.
				listItems = new short[count][11];
				int index = 0;

				for(i = 0; i <= game.util.itemData.size() / 2 - 2; i++)
				{
					if(((GameUtil.readField(renderer.itemData, i, 12, 0,  null, false) >> game.bitIndex) & 1) == 1)
					{
						// The slot type comes from field 1 (field 2 for armor), and [10] comes
						// from field 14, 14, 6 or 10 depending on the table. Fields [4]..[9] start
						// at 0 for catalog rows.
						int slotType = GameUtil.readField(renderer.itemData, i, 1, 0, null, false);
						listItems[index][0] = (short)i;
						listItems[index][1] = 0;
						listItems[index][2] = 1;
						listItems[index][3] = (short)slotType;
						listItems[index][4] = 0;
						listItems[index][5] = 0;
						listItems[index][6] = 0;
						listItems[index][7] = 0;
						listItems[index][8] = 0;
						listItems[index][9] = 0;
						listItems[index][10] = (short)GameUtil.readField(renderer.itemData, i, 14, 0,  null, false);
						index++;
					}
				}

				for(i = 0; i <= game.util.weaponData.size() / 2 - 2; i++)
				{
					if(((GameUtil.readField(renderer.weaponData, i, 12, 0,  null, false) >> game.bitIndex) & 1) == 1)
					{
						int slotType = GameUtil.readField(renderer.weaponData, i, 1, 0, null, false);
						listItems[index][0] = (short)i;
						listItems[index][1] = 1;
						listItems[index][2] = 1;
						listItems[index][3] = (short)slotType;
						listItems[index][4] = 0;
						listItems[index][5] = 0;
						listItems[index][6] = 0;
						listItems[index][7] = 0;
						listItems[index][8] = 0;
						listItems[index][9] = 0;
						listItems[index][10] = (short)GameUtil.readField(renderer.weaponData, i, 14, 0,  null, false);
						index++;
					}
				}

				for(i = 0; i <= game.util.armorData.size() / 2 - 2; i++)
				{
					if(((GameUtil.readField(renderer.armorData, i, 5, 0,  null, false) >> game.bitIndex) & 1) == 1)
					{
						int slotType = GameUtil.readField(renderer.armorData, i, 2, 0, null, false);
						// Armor ids are shifted by goodsCount; getItemValue subtracts it again
						// before it reads armorData.
						listItems[index][0] = (short)(i + game.player.goodsCount);
						listItems[index][1] = 2;
						listItems[index][2] = 1;
						listItems[index][3] = (short)slotType;
						listItems[index][4] = 0;
						listItems[index][5] = 0;
						listItems[index][6] = 0;
						listItems[index][7] = 0;
						listItems[index][8] = 0;
						listItems[index][9] = 0;
						listItems[index][10] = (short)GameUtil.readField(renderer.armorData, i, 6, 0,  null, false);
						index++;
					}
				}

				for(i = 0; i <= game.util.potionData.size() / 2 - 2; i++)
				{
					if(((GameUtil.readField(renderer.potionData, i, 3, 0,  null, false) >> game.bitIndex) & 1) == 1)
					{
						int slotType = GameUtil.readField(renderer.potionData, i, 1, 0, null, false);
						listItems[index][0] = (short)i;
						listItems[index][1] = 3;
						listItems[index][2] = 1;
						listItems[index][3] = (short)slotType;
						listItems[index][4] = 0;
						listItems[index][5] = 0;
						listItems[index][6] = 0;
						listItems[index][7] = 0;
						listItems[index][8] = 0;
						listItems[index][9] = 0;
						listItems[index][10] = (short)GameUtil.readField(renderer.potionData, i, 10, 0,  null, false);
						index++;
					}
				}

			}
		} else
		if(type == 2)
		{
			// Bag stacks are counted for stackedItems whatever level is, but they are added to
			// count only when level > 7, matching the append below.
			for(i = 0; i < game.player.bagItems.length; i++)
			{
				if(game.player.bagItems[i][2] > 0)
				{
					stackCount++;
					if(level > 7)
					{
						count++;
					}
				}
			}

			for(i = 0; i < game.player.inventory.size(); i++)
			{
				short[] entry = (short[])game.player.inventory.elementAt(i);
				int entrySlot = entry[3] - 1;
				// && binds tighter than ||. An entry matches when its slot type minus 1 equals
				// level and its amount is positive, or unconditionally when level is 10, even with
				// amount 0.
				if(entrySlot == level && entry[2] > 0 || level == 10)
				{
					count++;
				}
			}

			for(i = 0; i < game.player.storeItems.length; i++)
			{
				// Store entries join the list only for level 10.
				if(game.player.storeItems[i][2] > 0 && level == 10)
				{
					count++;
				}
			}

			if(count > 0)
			{
				// Rows go in the order inventory, then bag (level > 7), then store (level 10);
				// only the inventory rows get a value in sourceIndices.
				listItems = new short[count][11];
				sourceIndices = new short[count];
				int index = 0;

				for(i = 0; i < game.player.inventory.size(); i++)
				{
					short[] entry = (short[])game.player.inventory.elementAt(i);
					int entrySlot = entry[3] - 1;
					if(entrySlot == level && entry[2] > 0 || level == 10)
					{
						sourceIndices[index] = (short)i;
						listItems[index][0] = entry[0];
						listItems[index][1] = entry[1];
						listItems[index][2] = entry[2];
						listItems[index][3] = entry[3];
						listItems[index][4] = entry[4];
						listItems[index][5] = entry[5];
						listItems[index][6] = entry[6];
						listItems[index][7] = entry[7];
						listItems[index][8] = entry[8];
						listItems[index][9] = entry[9];
						listItems[index][10] = entry[10];
						index++;
					}
				}

				if(level > 7)
				{
					for(i = 0; i < game.player.bagItems.length; i++)
					{
						if(game.player.bagItems[i][2] > 0)
						{
							// Bag rows carry the bag index as their id and zeros for [4]..[9];
							// [10] comes from field 4 of the bag entry.
							listItems[index][0] = (short)i;
							listItems[index][1] = game.player.bagItems[i][1];
							listItems[index][2] = game.player.bagItems[i][2];
							listItems[index][3] = game.player.bagItems[i][3];
							listItems[index][4] = 0;
							listItems[index][5] = 0;
							listItems[index][6] = 0;
							listItems[index][7] = 0;
							listItems[index][8] = 0;
							listItems[index][9] = 0;
							listItems[index][10] = game.player.bagItems[i][4];
							index++;
						}
					}
				}

				if(level == 10)
				{
					for(i = 0; i < game.player.storeItems.length; i++)
					{
						if(game.player.storeItems[i][2] > 0)
						{
							listItems[index][0] = (short)i;
							listItems[index][1] = game.player.storeItems[i][1];
							listItems[index][2] = game.player.storeItems[i][2];
							listItems[index][3] = game.player.storeItems[i][3];
							listItems[index][4] = 0;
							listItems[index][5] = 0;
							listItems[index][6] = 0;
							listItems[index][7] = 0;
							listItems[index][8] = 0;
							listItems[index][9] = 0;
							listItems[index][10] = game.player.storeItems[i][4];
							index++;
						}
					}
				}
			}

			// stackedItems is rebuilt whenever the bag has any positive entry, even when count was
			// 0 and listItems stayed null.
			if(stackCount > 0)
			{
				stackedItems = new short[stackCount][11];
				int index = 0;

				for(i = 0; i < game.player.bagItems.length; i++)
				{
					if(game.player.bagItems[i][2] > 0)
					{
						stackedItems[index][0] = (short)i;
						stackedItems[index][1] = game.player.bagItems[i][1];
						stackedItems[index][2] = game.player.bagItems[i][2];
						stackedItems[index][3] = game.player.bagItems[i][3];
						stackedItems[index][4] = 0;
						stackedItems[index][5] = 0;
						stackedItems[index][6] = 0;
						stackedItems[index][7] = 0;
						stackedItems[index][8] = 0;
						stackedItems[index][9] = 0;
						stackedItems[index][10] = game.player.bagItems[i][4];
						index++;
					}
				}

			}
		} else
		if(type == 3)
		{
			for(i = 0; i < game.player.recipes.length; i++)
			{
				if(game.player.recipes[i][0] != 0)
				{
					int slotLevel;
					// A recipe counts when its [0] is nonzero and its derived slot equals level. A
					// [3] of 1 or less maps to 0, 2..8 map to [3] - 1, and anything above 8 maps
					// to 8. So [3] = 5 gives 4, and [3] = 12 gives 8.
					if(game.player.recipes[i][3] > 1)
					{
						if(game.player.recipes[i][3] > 8)
						{
							slotLevel = 8;
						} else
						{
							slotLevel = game.player.recipes[i][3] - 1;
						}
					} else
					{
						slotLevel = 0;
					}

					if(slotLevel == level)
					{
						count++;
					}
				}
			}

			if(count > 0)
			{
				listItems = new short[count][11];
				typeIndices = new short[count];
				int index = 0;

				for(i = 0; i < game.player.recipes.length; i++)
				{
					if(game.player.recipes[i][0] != 0)
					{
						int slotLevel;
						if(game.player.recipes[i][3] > 1)
						{
							if(game.player.recipes[i][3] > 8)
							{
								slotLevel = 8;
							} else
							{
								slotLevel = game.player.recipes[i][3] - 1;
							}
						} else
						{
							slotLevel = 0;
						}

						if(slotLevel == level)
						{
							typeIndices[index] = (short)i;
							// The result kind follows [3]. Below 9 it is kind 0 with id [1]; 9..14
							// give kind 1 with id [1]; 15 and up give kind 2, with the id taken
							// from armorData field 1 of row [1] plus goodsCount, matching the
							// armor offset used by type 1.
							if(game.player.recipes[i][3] < 9)
							{
								listItems[index][0] = game.player.recipes[i][1];
								listItems[index][1] = 0;
							} else
							if(game.player.recipes[i][3] < 15)
							{
								listItems[index][0] = game.player.recipes[i][1];
								listItems[index][1] = 1;
							} else
							{
								listItems[index][0] = (short)(GameUtil.readField(renderer.armorData, game.player.recipes[i][1], 1, 0,  null, false) + game.player.goodsCount);
								listItems[index][1] = 2;
							}

							listItems[index][2] = 1;
							listItems[index][3] = game.player.recipes[i][3];
							listItems[index][4] = 0;
							listItems[index][5] = 0;
							listItems[index][6] = 0;
							listItems[index][7] = 0;
							listItems[index][8] = 0;
							listItems[index][9] = 0;
							listItems[index][10] = game.player.recipes[i][4];
							index++;
						}
					}
				}

			}
		} else
		if(type == 4)
		{
			// Only [0]..[3] and [10] are copied, and the new array leaves [4]..[9] at 0. Unlike
			// type 2, [0] holds the store entry's own field 0 rather than its index.
			for(i = 0; i < game.player.storeItems.length; i++)
			{
				if(game.player.storeItems[i][2] > 0)
				{
					count++;
				}
			}

			if(count > 0)
			{
				listItems = new short[count][11];
				int index = 0;

				for(i = 0; i < game.player.storeItems.length; i++)
				{
					if(game.player.storeItems[i][2] > 0)
					{
						listItems[index][0] = game.player.storeItems[i][0];
						listItems[index][1] = game.player.storeItems[i][1];
						listItems[index][2] = game.player.storeItems[i][2];
						listItems[index][3] = game.player.storeItems[i][3];
						listItems[index][10] = game.player.storeItems[i][4];
						index++;
					}
				}

			}
		}
	}
	
	/**
	 * Reads one value from the table named by items[1]: potion field 2, armor field 3, weapon
	 * field 11 or item field 11. Armor ids have goodsCount subtracted to undo the offset that
	 * loadList adds. A kind outside 0..3 returns 0.
	 */
	final int getItemValue(short[] items, int count)
	{
		int val = 0;
		if(items[1] == 3)
		{
			val = GameUtil.readField(game.util.potionData, items[0], 2, 0,  null, false);
		} else
		if(items[1] == 2)
		{
			val = GameUtil.readField(game.util.armorData, items[0] - game.player.goodsCount, 3, 0,  null, false);
		} else
		if(items[1] == 1)
		{
			val = GameUtil.readField(game.util.weaponData, items[0], 11, 0,  null, false);
		} else
		if(items[1] == 0)
		{
			val = GameUtil.readField(game.util.itemData, items[0], 11, 0,  null, false);
		}
		return val;
	}

	/**
	 * Takes an item out of its store. Slot types up to 8 are single pieces in the inventory list.
	 * Above 8, amount is a signed change to storeItems (kind 3) or bagItems (any other kind),
	 * indexed directly by id.
	 */
	protected final void removeItem(int id, int slotType, int amount, int kind, int enchant, int gem1, int gem2, int gem3, int refineLevel, int excellent)
	{
		if(slotType <= 8)
		{
			// Removes only the first inventory entry whose id and fields [4]..[9] all match. The
			// amount argument plays no part here, and nothing happens when no entry matches.
			for(int i = 0; i < game.player.inventory.size(); i++)
			{
				short[] items = (short[])game.player.inventory.elementAt(i);
				if(items[0] == id && items[4] == enchant && items[5] == gem1 && items[6] == gem2 && items[7] == gem3 && items[8] == refineLevel && items[9] == excellent)
				{
					// adjustStat is called with -1 before the entry is removed.
					game.actionManager.adjustStat(id, slotType, -1, false);
					game.player.inventory.removeElementAt(i);
					return;
				}
			}

		} else
		if(kind == 3)
		{
			// A negative amount is applied only while the stock is positive, and the result is
			// floored at 0: stock 3 with amount -5 gives -2, which is stored as 0. A positive
			// amount always applies, with no upper cap in this method.
			if(amount >= 0 || game.player.storeItems[id][2] > 0)
			{
				game.player.storeItems[id][2] += amount;
				if(game.player.storeItems[id][2] <= 0)
				{
					game.player.storeItems[id][2] = 0;
				}
				return;
			}
		} else
		{
			if(amount >= 0 || game.player.bagItems[id][2] > 0)
			{
				// For bag items, adjustStat receives the raw signed amount before the count
				// changes.
				game.actionManager.adjustStat(id, slotType, amount, false);
				game.player.bagItems[id][2] += amount;
				if(game.player.bagItems[id][2] <= 0)
				{
					game.player.bagItems[id][2] = 0;
				}
				return;
			}
		}

	}
	
	/**
	 * Adds, scaled by factor, the set bonuses of the equipment currently held in
	 * attributes[15..22], and also the bonuses of itemData row i when i is not negative. Passing
	 * -1 subtracts what a call with 1 added, as long as the equipment and row i are unchanged
	 * between the two calls. Slots store the row plus 1, so 0 means empty.
	 */
	final void applyEquipEffects(int i, int factor)
	{
		byte set1 = 0;
		byte set2 = 0;
		byte set3 = 0;
		byte set4 = 0;

		// set1..set4 remember which set ids have already been handled. When the scan reaches a
		// second piece of a set it has handled, it skips that set. Each piece's bonus is therefore
		// added once, during the first visit to its set.
		for(int slot = 0; slot < 8; slot++)
		{
			if(((Unit)game.player).attributes[slot + 15] != 0)
			
			{
				byte setId = (byte)GameUtil.readField(game.util.itemData, ((Unit)game.player).attributes[slot + 15] - 1, 17, 0, null, false);
				byte setSize = (byte)GameUtil.readField(game.util.itemData, ((Unit)game.player).attributes[slot + 15] - 1, 16, 0, null, false);
				if(setId > 0 && set1 != setId && set2 != setId && set3 != setId && set4 != setId)
				{
					if(set1 == 0)
					{
						set1 = setId;
					} else
					if(set2 == 0)
					{
						set2 = setId;
					} else
					if(set3 == 0)
					{
						set3 = setId;
					} else
					if(set4 == 0)
					{
						set4 = setId;
					}
					byte pieces = 0;

					for(int other = 0; other < 8; other++)
					{
						if(((Unit)game.player).attributes[other + 15] != 0 && GameUtil.readField(game.util.itemData, ((Unit)game.player).attributes[other + 15] - 1, 17, 0, null, false) == setId)
						{
							pieces++;
						}
					}

					// A set counts as complete when the number of worn pieces with that id reaches
					// field 16 of the scanned piece: 3 pieces against a size of 3 apply the bonus,
					// 2 pieces do not.
					if(pieces >= setSize)
					{
						for(int other = 0; other < 8; other++)
						{
							if(((Unit)game.player).attributes[other + 15] != 0 && GameUtil.readField(game.util.itemData, ((Unit)game.player).attributes[other + 15] - 1, 17, 0, null, false) == setId)
							{
								short bonusMask = (short) GameUtil.readField(game.util.itemData, ((Unit)game.player).attributes[other + 15] - 1, 18, 0, null, false);
								// The mask is read as a signed byte; adding 256 maps a negative
								// value back into 0..255, so -128 becomes 128 (bit 7).
								if(bonusMask < 0)
								{
									bonusMask += 256;
								}
								if(bonusMask > 0)
								{
									byte field = 0;

									// Values are packed: only set bits own a field, starting at
									// field 19. A mask of 5 (bits 0 and 2) reads field 19 into
									// effectTimers[0] and field 20 into effectTimers[2].
									for(int bit = 0; bit < 8; bit++)
									{
										if((bonusMask >> bit & 1) == 1)
										{
											short bonus = (short) GameUtil.readField(game.util.itemData, ((Unit)game.player).attributes[other + 15] - 1, field + 19, 0,  null, false);
											game.player.effectTimers[bit] += bonus * factor;
											field++;
										}
									}

								}
							}
						}

					}
				}
			}
		}

		// A negative i applies only the set bonuses.
		if(i < 0)
		{
			return;
		} else
		{
			
			short attr23Bonus = (short) GameUtil.readField(game.util.itemData, i, 6, 0,  null, false);
			((Unit)game.player).attributes[23] += attr23Bonus * factor;
			short attr12Bonus = (short) GameUtil.readField(game.util.itemData, i, 7, 0,  null, false);
			((Unit)game.player).attributes[12] += attr12Bonus * factor;
			// Field 2 is a six-bit mask, and each set bit owns one packed value from field 3 on.
			// Bit 5 goes to attributes[24] and, five times over, to attributes[6]; the other bits
			// go to attributes[bit + 5]. Bits 0 and 4 also raise stats[1], by the value and by
			// five times the value respectively. A mask of 0 or a negative byte skips all of this.
			byte statMask = (byte)GameUtil.readField(game.util.itemData, i, 2, 0, null, false);
			byte field = 0;
			if(statMask > 0)
			{
				for(int bit = 0; bit < 6; bit++)
				{
					if((statMask >> bit & 1) == 1)
					{
						short value = (short) GameUtil.readField(game.util.itemData, i, field + 3, 0,  null, false);
						if(bit == 5)
						{
							((Unit)game.player).attributes[24] += value * factor;
							((Unit)game.player).attributes[6] += value * factor * 5;
						} else
						{
							((Unit)game.player).attributes[bit + 5] += value * factor;
							if(bit == 0)
							{
								((Unit)game.player).stats[1] += value * factor;
							}
							if(bit == 4)
							{
								((Unit)game.player).stats[1] += value * factor * 5;
							}
						}
						field++;
					}
				}

			}
			// Resistances work like the set bonuses: the mask comes from field 8, corrected to
			// 0..255, and packed values from field 9 onward are added to effectTimers[bit].
			short resistMask = (short) GameUtil.readField(game.util.itemData, i, 8, 0,  null, false);
			if(resistMask < 0)
			{
				resistMask += 256;
			}
			if(resistMask > 0)
			{
				byte resistField = 0;

				for(int bit = 0; bit < 8; bit++)
				{
					if((resistMask >> bit & 1) == 1)
					{
						short value = (short) GameUtil.readField(game.util.itemData, i, resistField + 9, 0,  null, false);
						game.player.effectTimers[bit] += value * factor;
						resistField++;
					}
				}

			}
		}
	}

	
	/**
	 * Field 21 of itemData row var. applyItem and recalcStats use it as the number of gem
	 * positions to read, starting at record index 5.
	 */
	final byte getSlotCount(int var)
	{
		byte count;
		
		count = (byte)GameUtil.readField(renderer.itemData, var, 21, 0, null, false);
		return count;
	}

	/**
	 * Reads three ingredient triples of kind, id and amount from levelData row var, at fields
	 * 3..5, 6..8 and 9..11. Each result row is [kind, id, amount, slot type, value], and a kind of
	 * 0 leaves the rest at 0. The kinds here are 1 item, 2 armor and 3 weapon, which differs from
	 * the kind numbering of listItems.
	 */
	final short[][] readRecipe(int var)
	{
		short[][] itemSlots = new short[3][5];
		
		for(int i = 0; i < itemSlots.length; i++)
		{
			byte kind = (byte) GameUtil.readField(renderer.levelData, var, (i + 1) * 3, 0,  null, false);
			// id is read as a signed byte and corrected by 256, so -56 becomes 200; amount keeps
			// its signed byte value.
			short id = (byte) GameUtil.readField(renderer.levelData, var, (i + 1) * 3 + 1, 0,  null, false);
			if(id < 0)
			{
				id += 256;
			}
			byte amount = (byte) GameUtil.readField(renderer.levelData, var, (i + 1) * 3 + 2, 0,  null, false);
			itemSlots[i][0] = kind;
			if(itemSlots[i][0] != 0)
			{
				itemSlots[i][1] = id;
				itemSlots[i][2] = amount;
				if(itemSlots[i][0] == 1)
				{
					itemSlots[i][3] = (short)GameUtil.readField(renderer.itemData, itemSlots[i][1], 1, 0, null, false);
					itemSlots[i][4] = (short) GameUtil.readField(renderer.itemData, itemSlots[i][1], 14, 0,  null, false);
				} else
				if(itemSlots[i][0] == 2)
				{
					itemSlots[i][3] = (short)GameUtil.readField(renderer.armorData, itemSlots[i][1], 2, 0, null, false);
					itemSlots[i][4] = (short) GameUtil.readField(renderer.armorData, itemSlots[i][1], 6, 0,  null, false);
				} else
				if(itemSlots[i][0] == 3)
				{
					itemSlots[i][3] = (short)GameUtil.readField(renderer.weaponData, itemSlots[i][1], 1, 0, null, false);
					itemSlots[i][4] = (short)GameUtil.readField(renderer.weaponData, itemSlots[i][1], 14, 0, null, false);
				}
			}
		}

		
		return itemSlots;
	}

	
	/**
	 * Zeroes every visited flag in place; the array keeps its length.
	 */
	protected final void clearFlags()
	{
		for(int i = 0; i < visited.length; i++)
		{
			visited[i] = 0;
		}
	}

	/**
	 * Equips (id 0) or unequips (id 1) the record items in equipment slot slot, adding or
	 * subtracting the bonuses for items[8], items[9] and inlaid gems; other id values do nothing.
	 * Base stats and set bonuses are not touched here, since applyEquipEffects computes those.
	 */
	final void applyItem(short[] items, int id, int slot, boolean flag)
	{
		// items指向的数据表可能包含:
		// 0: id
		// 1: type
		// 2: amount
		// 3: slot
		switch(id)
		{
		default:
			break;

		case 0:
			// The slot stores the row id plus 1 in both itemSlots[slot][0] and attributes[slot +
			// 15], so that 0 keeps meaning an empty slot.
			game.player.itemSlots[slot][0] = (short)(items[0] + 1);
			game.player.itemSlots[slot][1] = items[1];
			game.player.itemSlots[slot][2] = items[2];
			game.player.itemSlots[slot][3] = items[3];
			game.player.itemSlots[slot][4] = items[4];
			game.player.itemSlots[slot][5] = items[5];
			game.player.itemSlots[slot][6] = items[6];
			game.player.itemSlots[slot][7] = items[7];
			game.player.itemSlots[slot][8] = items[8];
			game.player.itemSlots[slot][9] = items[9];
			game.player.itemSlots[slot][10] = items[10];
			((Unit)game.player).attributes[slot + 15] = (short)(items[0] + 1);
			// Slot type 1 adds field 13 times levelMultiplier(items[8]) times 3 to attributes[23].
			// Other slot types add field 13 times items[8] to attributes[12]; with field 13 = 4
			// and items[8] = 2, attributes[12] rises by 8.
			if(items[8] > 0)
			{
				if(items[3] == 1)
				{
					((Unit)game.player).attributes[23] += GameUtil.readField(this.renderer.itemData, items[0], 13, 0, null, false) * GameContext.levelMultiplier(
					items[8]) * 3;
				} else
				{
					((Unit)game.player).attributes[12] += GameUtil.readField(this.renderer.itemData, items[0], 13, 0, null, false) * items[8];
				}
			}
			// A positive items[9] adds a tenth of field 6 to attributes[23] (integer division, so
			// 25 gives 2). It also adds 5 to every effectTimers entry whose bit is set in the mask
			// from field 8.
			if(items[9] > 0)
			{
				((Unit)game.player).attributes[23] += (GameUtil.readField(this.renderer.itemData, items[0], 6, 0, null, false) / 10);
				short resistMask = (short) GameUtil.readField(this.renderer.itemData, items[0], 8, 0, null, false);
				if(resistMask < 0)
				{
					resistMask += 256;
				}
				if(resistMask > 0)
				{
					for(int bit = 0; bit < 8; bit++)
					{
						if((resistMask >> bit & 1) == 1)
						{
							game.player.effectTimers[bit] += 5;
						}
					}

				}
			}
			// Gem ids are read from the freshly copied itemSlots[slot][5..], and each gem is
			// weaponData row gemId + gemIdBase - 1. Its fields 3..8 map, in order, to
			// attributes[7], attributes[8], attributes[9] (which also adds five times the value to
			// stats[1]), effectTimers[0], attributes[24] (with five times the value into
			// attributes[6]) and effectTimers[4].
			byte storageItems = this.getSlotCount(items[0]);
			if(storageItems > 0)
			{
				for(int gem = 0; gem < storageItems; gem++)
				{
					short gemId = game.player.itemSlots[slot][gem + 5];
					if(gemId > 0)
					{
						for(int stat = 0; stat < 6; stat++)
						{
							short value = (short) GameUtil.readField(this.game.util.weaponData, gemId + game.player.gemIdBase - 1, stat + 3, 0,  null, false);
							if(value != 0)
							{
								if(stat < 3)
								{
									((Unit)game.player).attributes[stat + 7] += value;
									if(stat == 2)
									{
										((Unit)game.player).stats[1] += value * 5;
									}
								} else
								if(stat == 3)
								{
									game.player.effectTimers[0] += value;
								} else
								if(stat == 5)
								{
									game.player.effectTimers[4] += value;
								} else
								{
									((Unit)game.player).attributes[24] += value;
									((Unit)game.player).attributes[6] += value * 5;
								}
							}
						}

					}
				}

			}
			// The equipped piece leaves the inventory, with its amount passed negated. The list is
			// then reloaded with filter items[3] - 1, so it no longer shows the piece.
			this.removeItem(items[0], items[3], -items[2], items[1], items[4], items[5], items[6], items[7], items[8], items[9]);
			this.loadList(2, items[3] - 1);
			break;

		// Here items is an equipment row, so items[0] holds the id plus 1. The rebuilt record
		// subtracts 1 and uses amount 1, and an empty slot (items[0] of 0) gives -1 and skips
		// everything.
		case 1:
			short[] itemList = new short[11];
			itemList[0] = (short)(items[0] - 1);
			itemList[1] = items[1];
			itemList[2] = 1;
			itemList[3] = items[3];
			itemList[4] = items[4];
			itemList[5] = items[5];
			itemList[6] = items[6];
			itemList[7] = items[7];
			itemList[8] = items[8];
			itemList[9] = items[9];
			itemList[10] = items[10];
			if(itemList[0] >= 0)
			{
				// With flag true the piece is not returned to the inventory, but its bonuses are
				// still removed.
				if(!flag)
				{
					game.player.inventory.addElement(itemList);
					game.actionManager.adjustStat(itemList[0], itemList[3], itemList[2], true);
				}

				if(items[8] > 0)
				{
					if(items[3] == 1)
					{
						((Unit)game.player).attributes[23] -= GameUtil.readField(this.renderer.itemData, items[0] - 1, 13, 0, null, false) * GameContext.levelMultiplier(items[8]) * 3;
					} else
					{
						((Unit)game.player).attributes[12] -= GameUtil.readField(this.renderer.itemData, items[0] - 1, 13, 0, null, false) * items[8];
					}
				}

				if(items[9] > 0)
				{
					((Unit)game.player).attributes[23] -= GameUtil.readField(this.renderer.itemData, items[0] - 1, 6, 0, null, false) / 10;
					short resistMask = (short) GameUtil.readField(this.renderer.itemData, items[0] - 1, 8, 0, null, false);
					if(resistMask < 0)
					{
						resistMask += 256;
					}
					if(resistMask > 0)
					{
						for(int bit = 0; bit < 8; bit++)
						{
							if((resistMask >> bit & 1) == 1)
							{
								game.player.effectTimers[bit] -= 5;
							}
						}

					}
				}

				// Gem ids come from game.player.itemSlots[slot], not from items, so that row must
				// still hold the gems when this runs. This case also leaves itemSlots[slot] and
				// attributes[slot + 15] as they are; clearing them is up to the caller, after this
				// call.
				byte storageSlots = this.getSlotCount(items[0] - 1);
				if(storageSlots > 0)
				{
					for(int gem = 0; gem < storageSlots; gem++)
					{
						short gemId = game.player.itemSlots[slot][gem + 5];
						if(gemId > 0)
						{
							for(int stat = 0; stat < 6; stat++)
							{
								short value = (short) GameUtil.readField(this.game.util.weaponData, gemId + game.player.gemIdBase - 1, stat + 3, 0,  null, false);
								if(value != 0)
								{
									if(stat < 3)
									{
										((Unit)game.player).attributes[stat + 7] -= value;
										if(stat == 2)
										{
											((Unit)game.player).stats[1] -= value * 5;
										}
									} else
									if(stat == 3)
									{
										game.player.effectTimers[0] -= value;
									} else
									if(stat == 5)
									{
										game.player.effectTimers[4] -= value;
									} else
									{
										((Unit)game.player).attributes[24] -= value;
										((Unit)game.player).attributes[6] -= value * 5;
									}
								}
							}

						}
					}

				}
			}
		}
	}

	/**
	 * Adds item to the player and returns whether it was accepted. Stackable amounts grow by
	 * item[2] * delta and are capped at 99: reaching the cap stores 99, shows message 40 and
	 * returns false, so 95 + 3 * 2 = 101 becomes 99. Equipment always adds one piece with amount
	 * 1, whatever item[2] and delta are.
	 */
	final boolean addItem(short[] item, int delta)
	{
		// Slot types above 8 stack. Kind 3 goes to storeItems without the adjustStat check; other
		// kinds go to bagItems.
		if(item[3] > 8)
		{
			if(item[1] == 3)
			{
				// Store and bag entries are indexed by the item id itself, and each add rewrites
				// fields 0, 1, 3 and 4 from item; delta scales item[2], so a delta of -1 subtracts
				// the amount.
				game.player.storeItems[item[0]][0] = item[0];
				game.player.storeItems[item[0]][1] = item[1];
				game.player.storeItems[item[0]][2] += item[2] * delta;
				game.player.storeItems[item[0]][3] = item[3];
				game.player.storeItems[item[0]][4] = item[10];
				if(game.player.storeItems[item[0]][2] > 99)
				{
					game.player.storeItems[item[0]][2] = 99;
					DialogManager.get(game).show(game.messages[40], null, 2);
					return false;
				}
				return true;
			}
			// The bag path needs adjustStat to accept one more entry. When it refuses, message 39
			// is shown, menuState and cursorCol are reset and false is returned.
			if(game.actionManager.adjustStat(item[0], item[3], 1, false))
			{
				game.player.bagItems[item[0]][0] = item[0];
				game.player.bagItems[item[0]][1] = item[1];
				game.player.bagItems[item[0]][2] += item[2] * delta;
				game.player.bagItems[item[0]][3] = item[3];
				game.player.bagItems[item[0]][4] = item[10];
				if(game.player.bagItems[item[0]][2] > 99)
				{
					game.player.bagItems[item[0]][2] = 99;
					DialogManager.get(game).show(game.messages[40], null, 2);
					return false;
				}
				return true;
			}
			DialogManager.get(game).show(game.messages[39], null, 2);
			menuState = 0;
			cursorCol = 0;
		} else
		{
			// Equipment is gated by adjustStat with slot argument 1 and amount 1. A refusal shows
			// message 39 and returns false, without the menu reset that the stack path does.
			if(game.actionManager.adjustStat(item[0], 1, 1, false))
			{
				short[] entry = new short[11];
				entry[0] = item[0];
				entry[1] = item[1];
				entry[2] = 1;
				entry[3] = item[3];
				entry[4] = item[4];
				entry[5] = item[5];
				entry[6] = item[6];
				entry[7] = item[7];
				entry[8] = item[8];
				entry[9] = item[9];
				entry[10] = item[10];
				game.player.inventory.addElement(entry);
				// Some ids set game.flags entries or open extra menus. Every accepted piece then
				// ends with openMenu(32, true), which runs after any of those menus.
				if(item[0] == 13)
				{
					game.flags[0] = 1;
					game.openMenu(24, true);
				}

				if(item[0] == 41)
				{

					game.openMenu(31, true);
				}

				if(item[0] == 175)
				{
					game.flags[1] = 1;
				}

				if(item[0] == 176)
				{
					game.flags[2] = 1;
				}

				if(item[0] == 177)
				{
					game.flags[3] = 1;
				}

				if(item[0] == 178)
				{
					game.flags[4] = 1;
				}

				if(item[0] == 208)
				{
					game.flags[5] = 1;
				}

				if(item[0] == 223)
				{
					game.flags[6] = 1;
				}

				if(item[0] == 227)
				{
					game.flags[7] = 1;
				}

				game.openMenu(32, true);
				return true;
			}

			DialogManager.get(game).show(game.messages[39], null, 2);

		}
		return false;
	}

	// compares the candidate item with the one currently worn in the same slot
	final void recalcStats(short[] item)
	{
		// All ten deltas are reset first, so a candidate whose row contributes nothing leaves
		// zeros rather than the previous comparison.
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
		short oldAttack = 0;
		short oldMagic = 0;
		short oldHp = 0;
		short oldMp = 0;
		short oldAttr7 = 0;
		short oldAttr8 = 0;
		short oldAttr9 = 0;
		short oldAttr24 = 0;
		short oldRes1 = 0;
		short oldRes0 = 0;
		short oldRes4 = 0;
		short oldRes2 = 0;
		short oldRes3 = 0;
		short oldRes5 = 0;
		short newAttack = 0;
		short newMagic = 0;
		short newAttr7 = 0;
		short newAttr8 = 0;
		short newAttr9 = 0;
		short newAttr24 = 0;
		short newRes1 = 0;
		short newRes0 = 0;
		short newRes4 = 0;
		short newRes2 = 0;
		short newRes3 = 0;
		short newRes5 = 0;
		byte set1 = 0;
		byte set2 = 0;
		byte set3 = 0;
		byte set4 = 0;

		// set bonuses with the candidate item worn
		for(int slot = 0; slot < 8; slot++)
		{
			byte setId;
			byte setSize;
			// In this pass the candidate stands in for slot item[3] - 1 and replaces whatever is
			// worn there; the other seven slots use the current equipment.
			if(item[3] - 1 == slot)
			{
				setId = (byte) GameUtil.readField(game.util.itemData, item[0], 17, 0, null, false);
				setSize = (byte) GameUtil.readField(game.util.itemData, item[0], 16, 0, null, false);
			} else
			{
				if(((Unit)game.player).attributes[slot + 15] == 0)
				{
					continue;
				}

				setId = (byte) GameUtil.readField(game.util.itemData, ((Unit)game.player).attributes[slot + 15] - 1, 17, 0, null, false);
				setSize = (byte) GameUtil.readField(game.util.itemData, ((Unit)game.player).attributes[slot + 15] - 1, 16, 0, null, false);
			}

			if(setId > 0 && set1 != setId && set2 != setId && set3 != setId && set4 != setId)
			{
				if(set1 == 0)
				{
					set1 = setId;
				} else
				if(set2 == 0)
				{
					set2 = setId;
				} else
				if(set3 == 0)
				{
					set3 = setId;
				} else
				if(set4 == 0)
				{
					set4 = setId;
				}
				byte pieces = 0;

				for(int other = 0; other < 8; other++)
				{
					if(item[3] - 1 == other)
					{
						if(GameUtil.readField(game.util.itemData, item[0], 17, 0, null, false) == setId)
						{
							pieces++;
						}
					} else
					if(((Unit)game.player).attributes[other + 15] != 0 && GameUtil.readField(game.util.itemData, ((Unit)game.player).attributes[other + 15] - 1, 17, 0, null, false) == setId)
					{
						pieces++;
					}
				}

				// Only bits 0..5 of a completed set's bonus masks are summed below, but the packed
				// field counter still advances past the value of every set bit.
				if(pieces >= setSize)
				{
					for(int other = 0; other < 8; other++)
					{
						byte otherSet;
						if(item[3] - 1 == other)
						{
							otherSet = (byte) GameUtil.readField(game.util.itemData, item[0], 17, 0, null, false);
						} else
						{
							if(((Unit)game.player).attributes[other + 15] == 0)
							{
								continue;
							}

							otherSet = (byte) GameUtil.readField(game.util.itemData, ((Unit)game.player).attributes[other + 15] - 1, 17, 0, null, false);
						}
						if(otherSet == setId)
						{
							short bonusMask;
							if(item[3] - 1 == other)
							{
								bonusMask = (short) GameUtil.readField(game.util.itemData, item[0], 18, 0, null, false);
							} else
							{
								if(((Unit)game.player).attributes[other + 15] == 0)
								{
									continue;
								}

								bonusMask = (short) GameUtil.readField(game.util.itemData, ((Unit)game.player).attributes[other + 15] - 1, 18, 0, null, false);
							}

							if(bonusMask > 0)
							{
								byte field = 0;

								for(int bit = 0; bit < 8; bit++)
								{
									if((bonusMask >> bit & 1) == 1)
									{
										short bonus;
										if(item[3] - 1 == other)
										{
											bonus = (short) GameUtil.readField(game.util.itemData, item[0], field + 19, 0,  null, false);
										} else
										{
											if(((Unit)game.player).attributes[other + 15] == 0)
											{
												continue;
											}

											bonus = (short) GameUtil.readField(game.util.itemData, ((Unit)game.player).attributes[other + 15] - 1, field + 19, 0,  null, false);
										}

										if(bit == 0)
										{
											newRes0 += bonus;
										}

										if(bit == 1)
										{
											newRes1 += bonus;
										}

										if(bit == 2)
										{
											newRes2 += bonus;
										}

										if(bit == 3)
										{
											newRes3 += bonus;
										}

										if(bit == 4)
										{
											newRes4 += bonus;
										}

										if(bit == 5)
										{
											newRes5 += bonus;
										}

										field++;
									}
								}
							}
						}
					}

				}
			}
		}

		// set bonuses of the current equipment
		byte oldSet1 = 0;
		byte oldSet2 = 0;
		byte oldSet3 = 0;
		byte oldSet4 = 0;

		// The same set scan over the actual equipment feeds the old totals; the difference between
		// the two passes is the set bonus this swap would complete or break.
		for(int slot = 0; slot < 8; slot++)
		{
			if(((Unit)game.player).attributes[slot + 15] != 0)
			{
				byte setId = (byte) GameUtil.readField(game.util.itemData, ((Unit)game.player).attributes[slot + 15] - 1, 17, 0, null, false);
				byte setSize = (byte) GameUtil.readField(game.util.itemData, ((Unit)game.player).attributes[slot + 15] - 1, 16, 0, null, false);
				if(setId > 0 && oldSet1 != setId && oldSet2 != setId && oldSet3 != setId && oldSet4 != setId)
				{
					if(oldSet1 == 0)
					{
						oldSet1 = setId;
					} else
					if(oldSet2 == 0)
					{
						oldSet2 = setId;
					} else
					if(oldSet3 == 0)
					{
						oldSet3 = setId;
					} else
					if(oldSet4 == 0)
					{
						oldSet4 = setId;
					}
					byte pieces = 0;

					for(int other = 0; other < 8; other++)
					{
						if(((Unit)game.player).attributes[other + 15] != 0 && GameUtil.readField(game.util.itemData, ((Unit)game.player).attributes[other + 15] - 1, 17, 0, null, false) == setId)
						{
							pieces++;
						}
					}

					if(pieces >= setSize)
					{
						for(int other = 0; other < 8; other++)
						{
							short bonusMask;
							if(((Unit)game.player).attributes[other + 15] != 0 && GameUtil.readField(game.util.itemData, ((Unit)game.player).attributes[other + 15] - 1, 17, 0, null, false) == setId
									&& (bonusMask = (short) GameUtil.readField(game.util.itemData, ((Unit)game.player).attributes[other + 15] - 1, 18, 0, null, false)) > 0)
							{
								byte field = 0;

								for(int bit = 0; bit < 8; bit++)
								{
									if((bonusMask >> bit & 1) == 1)
									{
										short bonus = (short) GameUtil.readField(game.util.itemData, ((Unit)game.player).attributes[other + 15] - 1, field + 19, 0,  null, false);
										if(bit == 0)
										{
											oldRes0 += bonus;
										}
										if(bit == 1)
										{
											oldRes1 += bonus;
										}
										if(bit == 2)
										{
											oldRes2 += bonus;
										}
										if(bit == 3)
										{
											oldRes3 += bonus;
										}
										if(bit == 4)
										{
											oldRes4 += bonus;
										}
										if(bit == 5)
										{
											oldRes5 += bonus;
										}
										field++;
									}
								}
							}
						}

					}
				}
			}
		}

		// base stats of the candidate item
		short newHp = (short)(0 + (short) GameUtil.readField(game.util.itemData, item[0], 6, 0,  null, false));
		short newMp = (short)(0 + (short) GameUtil.readField(game.util.itemData, item[0], 7, 0,  null, false));
		// newHp and newMp come from fields 6 and 7, the fields that applyEquipEffects adds to
		// attributes[23] and attributes[12]. In the stat mask below, bits 0 and 1 go to attack and
		// magic, and bits 2 and 3 to the attr7 and attr8 totals. Bit 4 adds to attr9 and five
		// times to attack, and bit 5 adds to attr24 and five times to magic.
		short statMask = (short)GameUtil.readField(game.util.itemData, item[0], 2, 0, null, false);
		byte statField = 0;
		if(statMask > 0)
		{
			for(int bit = 0; bit < 6; bit++)
			{
				if((statMask >> bit & 1) == 1)
				{
					short value = (short) GameUtil.readField(game.util.itemData, item[0], statField + 3, 0,  null, false);
					switch(bit)
					{
					case 0:
						newAttack += value;
						break;

					case 1:
						newMagic += value;
						break;

					case 2:
						newAttr7 += value;
						break;

					case 3:
						newAttr8 += value;
						break;

					case 4:
						newAttr9 += value;
						newAttack += value * 5;
						break;

					case 5:
						newAttr24 += value;
						newMagic += value * 5;
						break;

					default:
						break;
					}
					statField++;
				}
			}

		}
		short resistMask;
		// Resistance bits 0..5 feed the new resistance totals; bits 6 and 7 only advance the
		// packed field.
		if((resistMask = (short) GameUtil.readField(game.util.itemData, item[0], 8, 0,  null, false)) > 0)
		{
			byte resistField = 0;

			for(int bit = 0; bit < 8; bit++)
			{
				if((resistMask >> bit & 1) == 1)
				{
					short value = (short) GameUtil.readField(game.util.itemData, item[0], resistField + 9, 0,  null, false);
					if(bit == 0)
					{
						newRes0 += value;
					}
					if(bit == 1)
					{
						newRes1 += value;
					}
					if(bit == 2)
					{
						newRes2 += value;
					}
					if(bit == 3)
					{
						newRes3 += value;
					}
					if(bit == 4)
					{
						newRes4 += value;
					}
					if(bit == 5)
					{
						newRes5 += value;
					}
					resistField++;
				}
			}

		}

		// enchantment of the candidate item
		int enchantRes4 = 0;
		// Enchantments count only for slot type 1 with a positive item[4]. weaponData row item[4]
		// + enchantIdBase - 1 supplies fields 7, 5, 6, 9 and 8 for res4, res3, res0, res1 and
		// res5, and each counts only when positive.
		if(item[4] > 0 && item[3] == 1 && GameUtil.readField(game.util.weaponData, item[4] + game.player.enchantIdBase - 1, 7, 0,  null, false) > 0)
		{
			enchantRes4 = GameUtil.readField(game.util.weaponData, item[4] + game.player.enchantIdBase - 1, 7, 0,  null, false);
		}

		short newRes4Total = (short)(newRes4 + enchantRes4);
		int enchantRes3 = 0;
		if(item[4] > 0 && item[3] == 1 && GameUtil.readField(game.util.weaponData, item[4] + game.player.enchantIdBase - 1, 5, 0,  null, false) > 0)
		{
			enchantRes3 = GameUtil.readField(game.util.weaponData, item[4] + game.player.enchantIdBase - 1, 5, 0,  null, false);
		}

		short newRes3Total = (short)(newRes3 + enchantRes3);
		int enchantRes0 = 0;
		if(item[4] > 0 && item[3] == 1 && GameUtil.readField(game.util.weaponData, item[4] + game.player.enchantIdBase - 1, 6, 0,  null, false) > 0)
		{
			enchantRes0 = GameUtil.readField(game.util.weaponData, item[4] + game.player.enchantIdBase - 1, 6, 0,  null, false);
		}

		short newRes0Total = (short)(newRes0 + enchantRes0);
		int enchantRes1 = 0;
		if(item[4] > 0 && item[3] == 1 && GameUtil.readField(game.util.weaponData, item[4] + game.player.enchantIdBase - 1, 9, 0,  null, false) > 0)
		{
			enchantRes1 = GameUtil.readField(game.util.weaponData, item[4] + game.player.enchantIdBase - 1, 9, 0,  null, false);
		}

		short newRes1Total = (short)(newRes1 + enchantRes1);
		int enchantRes5 = 0;
		if(item[4] > 0 && item[3] == 1 && GameUtil.readField(game.util.weaponData, item[4] + game.player.enchantIdBase - 1, 8, 0,  null, false) > 0)
		{
			enchantRes5 = GameUtil.readField(game.util.weaponData, item[4] + game.player.enchantIdBase - 1, 8, 0,  null, false);
		}

		short newRes5Total = (short)(newRes5 + enchantRes5);

		// base stats of the item currently worn in that slot
		if(((Unit)game.player).attributes[14 + item[3]] - 1 >= 0)
		{
			// attributes[14 + item[3]] is attributes[15 + slot] for slot item[3] - 1, which holds
			// the worn id plus 1; this block runs only when that slot is occupied.
			oldHp = (short)(0 + (short)GameUtil.readField(game.util.itemData, ((Unit)game.player).attributes[14 + item[3]] - 1, 6, 0, null, false));
			oldMp = (short)(0 + (short)GameUtil.readField(game.util.itemData, ((Unit)game.player).attributes[14 + item[3]] - 1, 7, 0, null, false));
			short oldStatMask = (short)GameUtil.readField(game.util.itemData, ((Unit)game.player).attributes[14 + item[3]] - 1, 2, 0, null, false);
			byte field = 0;
			if(oldStatMask > 0)
			{
				for(int bit = 0; bit < 6; bit++)
				{
					if((oldStatMask >> bit & 1) == 1)
					{
						short value = (short) GameUtil.readField(game.util.itemData, ((Unit)game.player).attributes[14 + item[3]] - 1, field + 3, 0, null, false);
						switch(bit)
						{
						case 0:
							oldAttack += value;
							break;

						case 1:
							oldMagic += value;
							break;

						case 2:
							oldAttr7 += value;
							break;

						case 3:
							oldAttr8 += value;
							break;

						case 4:
							oldAttr9 += value;
							oldAttack += value * 5;
							break;

						case 5:
							oldAttr24 += value;
							oldMagic += value * 5;
							break;

						default:
							break;
						}
						field++;
					}
				}

			}
			short oldResistMask;
			if((oldResistMask = (short) GameUtil.readField(game.util.itemData, ((Unit)game.player).attributes[14 + item[3]] - 1, 8, 0,  null, false)) > 0)
			{
				byte resistField = 0;

				for(int bit = 0; bit < 8; bit++)
				{
					if((oldResistMask >> bit & 1) == 1)
					{
						short value = (short) GameUtil.readField(game.util.itemData, ((Unit)game.player).attributes[14 + item[3]] - 1, resistField + 9, 0,  null, false);
						if(bit == 0)
						{
							oldRes0 += value;
						}
						if(bit == 1)
						{
							oldRes1 += value;
						}
						if(bit == 2)
						{
							oldRes2 += value;
						}
						if(bit == 3)
						{
							oldRes3 += value;
						}
						if(bit == 4)
						{
							oldRes4 += value;
						}
						if(bit == 5)
						{
							oldRes5 += value;
						}
						resistField++;
					}
				}

			}
		}

		// enchantment of the worn item
		int oldEnchantRes4 = 0;
		// The worn enchantment is read from itemSlots[0], the row of slot 0, which is the slot
		// that item[3] == 1 refers to.
		if(game.player.itemSlots[0][4] > 0 && item[3] == 1 && GameUtil.readField(game.util.weaponData, game.player.itemSlots[0][4] + game.player.enchantIdBase - 1, 7, 0,  null, false) > 0)
		{
			oldEnchantRes4 = GameUtil.readField(game.util.weaponData, game.player.itemSlots[0][4] + game.player.enchantIdBase - 1, 7, 0,  null, false);
		}

		short oldRes4Total = (short)(oldRes4 + oldEnchantRes4);
		int oldEnchantRes3 = 0;
		if(game.player.itemSlots[0][4] > 0 && item[3] == 1 && GameUtil.readField(game.util.weaponData, game.player.itemSlots[0][4] + game.player.enchantIdBase - 1, 5, 0,  null, false) > 0)
		{
			oldEnchantRes3 = GameUtil.readField(game.util.weaponData, game.player.itemSlots[0][4] + game.player.enchantIdBase - 1, 5, 0,  null, false);
		}

		short oldRes3Total = (short)(oldRes3 + oldEnchantRes3);
		int oldEnchantRes0 = 0;
		if(game.player.itemSlots[0][4] > 0 && item[3] == 1 && GameUtil.readField(game.util.weaponData, game.player.itemSlots[0][4] + game.player.enchantIdBase - 1, 6, 0,  null, false) > 0)
		{
			oldEnchantRes0 = GameUtil.readField(game.util.weaponData, game.player.itemSlots[0][4] + game.player.enchantIdBase - 1, 6, 0,  null, false);
		}

		short oldRes0Total = (short)(oldRes0 + oldEnchantRes0);
		int oldEnchantRes1 = 0;
		if(game.player.itemSlots[0][4] > 0 && item[3] == 1 && GameUtil.readField(game.util.weaponData, game.player.itemSlots[0][4] + game.player.enchantIdBase - 1, 9, 0,  null, false) > 0)
		{
			oldEnchantRes1 = GameUtil.readField(game.util.weaponData, game.player.itemSlots[0][4] + game.player.enchantIdBase - 1, 9, 0,  null, false);
		}

		short oldRes1Total = (short)(oldRes1 + oldEnchantRes1);
		int oldEnchantRes5 = 0;
		if(game.player.itemSlots[0][4] > 0 && item[3] == 1 && GameUtil.readField(game.util.weaponData, game.player.itemSlots[0][4] + game.player.enchantIdBase - 1, 8, 0,  null, false) > 0)
		{
			oldEnchantRes5 = GameUtil.readField(game.util.weaponData, game.player.itemSlots[0][4] + game.player.enchantIdBase - 1, 8, 0,  null, false);
		}

		short oldRes5Total = (short)(oldRes5 + oldEnchantRes5);

		// gems inlaid in the worn item
		byte oldGemCount;
		// The gem stat order matches applyItem. Stats 0..2 raise attr7..attr9, and stat 2 also
		// adds five times the value to attack. Stats 3 and 5 go to res0 and res4, and stat 4 goes
		// to attr24 and, five times over, to magic.
		if(((Unit)game.player).attributes[14 + item[3]] - 1 >= 0 && (oldGemCount = getSlotCount(((Unit)game.player).attributes[14 + item[3]] - 1)) > 0)
		{
			for(int gem = 0; gem < oldGemCount; gem++)
			{
				short gemId;
				if((gemId = game.player.itemSlots[item[3] - 1][gem + 5]) > 0)
				{
					for(int stat = 0; stat < 6; stat++)
					{
						short value;
						if((value = (short) GameUtil.readField(game.util.weaponData, gemId + game.player.gemIdBase - 1, stat + 3, 0,  null, false)) != 0)
						{
							switch(stat)
							{
							case 0:
								oldAttr7 += value;
								break;

							case 1:
								oldAttr8 += value;
								break;

							case 2:
								oldAttr9 += value;
								oldAttack += value * 5;
								break;

							case 3:
								oldRes0Total += value;
								break;

							case 4:
								oldAttr24 += value;
								oldMagic += value * 5;
								break;

							case 5:
								oldRes4Total += value;
								break;

							default:
								break;
							}
						}
					}
				}
			}
		}

		// gems inlaid in the candidate item
		byte newGemCount;
		if((newGemCount = getSlotCount(item[0])) > 0)
		{
			for(int gem = 0; gem < newGemCount; gem++)
			{
				short gemId;
				// Candidate gems come straight from item[5..], since the candidate is not in an
				// equipment slot yet.
				if((gemId = item[gem + 5]) > 0)
				{
					for(int stat = 0; stat < 6; stat++)
					{
						short value;
						if((value = (short) GameUtil.readField(game.util.weaponData, gemId + game.player.gemIdBase - 1, stat + 3, 0,  null, false)) != 0)
						{
							switch(stat)
							{
							case 0:
								newAttr7 += value;
								break;

							case 1:
								newAttr8 += value;
								break;

							case 2:
								newAttr9 += value;
								newAttack += value * 5;
								break;

							case 3:
								newRes0Total += value;
								break;

							case 4:
								newAttr24 += value;
								newMagic += value * 5;
								break;

							case 5:
								newRes4Total += value;
								break;

							default:
								break;
							}
						}
					}
				}
			}
		}
	
		// The refine bonus follows applyItem: slot type 1 raises hp by field 13 times
		// levelMultiplier(item[8]) times 3, and other slot types raise mp by field 13 times
		// item[8].
		if(item[8] > 0)
		{
			if(item[3] == 1)
			{
				newHp += GameUtil.readField(renderer.itemData, item[0], 13, 0, null, false) * GameContext.levelMultiplier(
				item[8]) * 3;
			} else
			{
				newMp += GameUtil.readField(renderer.itemData, item[0], 13, 0, null, false) * item[8];
			}
		}
		// The worn piece's bonus uses its own level from itemSlots[item[3] - 1][8]. item[3] must
		// be at least 1 here, or the row index is -1.
		if(game.player.itemSlots[item[3] - 1][8] > 0)
		{
			if(item[3] == 1)
			{
				oldHp += GameUtil.readField(renderer.itemData, ((Unit)game.player).attributes[15] - 1, 13, 0, null, false) * GameContext.levelMultiplier(
				game.player.itemSlots[0][8]) * 3;
			} else
			{
				oldMp += GameUtil.readField(renderer.itemData, ((Unit)game.player).attributes[14 + item[3]] - 1, 13, 0, null, false) * game.player.itemSlots[item[3] - 1][8];
			}
		}
		// In this preview the item[9] bonus counts only for slot type 1: a tenth of field 6 goes
		// to hp, and 5 goes to each resistance whose bit is set.
		if(item[9] > 0)
		{
				if(item[3] == 1)
				{
					newHp += GameUtil.readField(renderer.itemData, item[0], 6, 0, null, false) / 10;
					short bonusMask;
					if((bonusMask = (short) GameUtil.readField(renderer.itemData, item[0], 8, 0, null, false)) > 0)
					{
						for(int bit = 0; bit < 8; bit++)
						{
							if((bonusMask >> bit & 1) == 1)
							{
								if(bit == 0)
								{
									newRes0Total += 5;
								}
								if(bit == 1)
								{
									newRes1Total += 5;
								}
								if(bit == 2)
								{
									newRes2 += 5;
								}
								if(bit == 3)
								{
									newRes3Total += 5;
								}
								if(bit == 4)
								{
									newRes4Total += 5;
								}
								if(bit == 5)
								{
									newRes5Total += 5;
								}
							}
						}

					}
				}
		}
		if(game.player.itemSlots[item[3] - 1][9] > 0)
		{
			if(item[3] == 1)
			{
				oldHp += GameUtil.readField(renderer.itemData, ((Unit)game.player).attributes[15] - 1, 6, 0, null, false) / 10;
				short bonusMask;
				if((bonusMask = (short) GameUtil.readField(game.util.itemData, ((Unit)game.player).attributes[15] - 1, 8, 0,  null, false)) > 0)
				{
					for(int bit = 0; bit < 8; bit++)
					{
						if((bonusMask >> bit & 1) == 1)
						{
							if(bit == 0)
							{
								oldRes0Total += 5;
							}
							if(bit == 1)
							{
								oldRes1Total += 5;
							}
							if(bit == 2)
							{
								oldRes2 += 5;
							}
							if(bit == 3)
							{
								oldRes3Total += 5;
							}
							if(bit == 4)
							{
								oldRes4Total += 5;
							}
							if(bit == 5)
							{
								oldRes5Total += 5;
							}
						}
					}

				}
			}
		}
		attackDelta = newAttack - oldAttack;
		magicDelta = newMagic - oldMagic;
		// + and - bind tighter than <<, so each shift doubles the whole sum. hpDelta is the hp
		// difference plus twice the change in attributes[7]: with attributes[7] at 10, newAttr7 at
		// 3 and oldAttr7 at 1, (12 << 1) - (10 << 1) adds 4.
		hpDelta = newHp - oldHp + (((Unit)game.player).attributes[7] + newAttr7 - oldAttr7 << 1) - (((Unit)game.player).attributes[7] << 1);
		// mpDelta adds the mp difference and the plain changes in attributes[8] and attributes[9];
		// each add-then-subtract pair reduces to newAttr - oldAttr.
		mpDelta = newMp - oldMp + (((Unit)game.player).attributes[8] + newAttr8 - oldAttr8) - ((Unit)game.player).attributes[8] + (((Unit)game.player).attributes[9] + newAttr9 - oldAttr9) - ((Unit)game.player).attributes[9];
		// The totals are divided before and after the change rather than dividing the difference,
		// so the result follows the integer rounding of the stat itself. attributes[8] at 27
		// raised by 1 gives 28 / 28 - 27 / 28 = 1, whereas 1 / 28 alone would give 0.
		speedDelta = newRes0Total - oldRes0Total + (((Unit)game.player).attributes[8] + newAttr8 - oldAttr8) / 28 - ((Unit)game.player).attributes[8] / 28 + (((Unit)game.player).attributes[24] + newAttr24 - oldAttr24) / 14 - ((Unit)game.player).attributes[24] / 14;
		dodgeDelta = newRes1Total - oldRes1Total + (((Unit)game.player).attributes[8] + newAttr8 - oldAttr8) / 28 - ((Unit)game.player).attributes[8] / 28;
		// The remaining deltas are plain differences of the resistance totals, including the
		// enchant, gem and item[9] additions collected above.
		critDelta = newRes4Total - oldRes4Total;
		luckDelta = newRes2 - oldRes2;
		accuracyDelta = newRes3Total - oldRes3Total;
		evadeDelta = newRes5Total - oldRes5Total;
	}

	
	/**
	 * Appends two elements per message to game.messageList, the text followed by int[]{0, i, j},
	 * so readers must consume the list in pairs.
	 */
	final void addMessage(String s, int i, int j)
	{
		int[] values = new int[3];
		values[0] = 0;
		values[1] = i;
		values[2] = j;
		game.messageList.addElement(s);
		game.messageList.addElement(values);
	}

}
