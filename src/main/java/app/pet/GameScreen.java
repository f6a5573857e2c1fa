/*
 * The player's unit on the game screen: it holds experience progress and level-ups, gold, stacked
 * goods and materials, an inventory list, six skill slots with cooldowns, a queue of on-screen
 * messages, and draws the HUD. onEvent turns key codes into turning, walking, skill casts, view
 * cycling and flight toggling, while canAct moves the unit one resolved step unless another unit
 * stands there. grantReward is the shared path for adding or removing gold and items, and reset,
 * useGoods and autoUseItem all call it. onEvent and paint index skillSlots, which reset and
 * restartLevel build, so one of them runs before input or drawing in the shown code.
 */
package app.pet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.Purchase;

public final class GameScreen extends Unit {
	private GameUtil player;
	private Dialog reviveDialog;
	/**
	 * One countdown per skill slot, set to the slot skill's skillTable column 2 times 1000 / 50
	 * when it fires; onEvent refills a skill's column 4 only while its slot timer is 0, and paint
	 * turns the timer into the cooldown arc.
	 */
	protected int[] cooldownTimers;
	/**
	 * Six entries holding a skill id that indexes skillTable, or -1 for an empty slot; keys 1, 3,
	 * 7, 9 and * cast slots 0 to 4 in onEvent.
	 */
	public byte[] skillSlots;
	protected boolean animFlip;
	protected boolean toggled;
	/**
	 * Holds short[11] entries built by the default branch of grantReward: entry[0] is the id,
	 * entry[1] is 0, entry[2] is 1, and entries 3 and 10 come from player.bagData.
	 */
	protected Vector inventory;
	public short[][] itemSlots;
	/**
	 * In bagItems and storeItems a row holds the id in column 0, a category in column 1 (1 goods,
	 * 2 material, 3 store), the count in column 2 capped at 99, and two looked-up values in
	 * columns 3 and 4.
	 */
	protected short[][] bagItems, storeItems, recipes;
	protected short selectedIndex;
	protected short[][] buffItems;
	protected short selectedItem;
	protected short[][] extraItems;
	protected short selectedSlot, goodsCount, cursorY, gemIdBase;
	public short enchantIdBase, stackLimit;
	protected short stacks;
	protected short[][] skillGrid;
	protected short[][] gemList, enchantList;
	protected short gemCount, enchantCount, refineCount;
	/**
	 * Pair of current amount and level-up threshold; addProgress carries the overflow into the
	 * next level and paint scales the bar by current / threshold.
	 */
	public int[] progress;
	/**
	 * Alternates a String with an int[2] of y position and color, so the number of messages is
	 * size() / 2.
	 */
	protected Vector messageQueue;
	/**
	 * Clamped to at most 999999 by grantReward kind 4.
	 */
	public int gold;
	protected short rank2;
	protected int[] stats2;
	protected String statusText;
	protected String hintText;
	/**
	 * Decremented once per onEvent call; statusText is drawn only while it is above 0.
	 */
	protected byte statusTimer;
	protected short energyMax;
	protected byte energyRegen;
	protected byte selectedTab;
	protected byte lastAction;
	protected byte selectedSkill;
	public short freePoints;
	public short[] spentPoints;
	public short lootCount;
	public short[] petSpentPoints;
	protected boolean petHidden;
	protected boolean hidden;
	protected short hitCount;
	protected byte hitTimer;
	/**
	 * With the value 10 set in the constructor, key 0 shows a dialog and does not toggle flight.
	 */
	public short flightStage;
	protected boolean flightReady;
	protected short sparks;
	protected boolean autoMode;
	protected short clickCount;
	protected boolean soundOn;
	protected short chestCount;
	protected boolean dirty;
	protected short bonusPoints;
	protected boolean muted;
	protected short comboCount;
	public boolean locked;
	protected short waveIndex;
	protected boolean paused;
	protected short streak;
	protected boolean pending;
	protected short lives;
	/**
	 * dropCount is the quantity and dropKind the tens and units pattern that autoUseItem uses to
	 * pick a random material.
	 */
	protected byte dropCount;
	protected short dropKind;
	protected byte reviveLeft;
	protected boolean inDungeon;
	/**
	 * Rows whose column 0 is a skill id matched by selectSkill; column 3 is set to 1 on a match.
	 */
	protected byte[][] shopTable;
	Unit dropSource;
	protected byte petUnitId;
	public boolean petFollows;
	protected boolean ready;
	protected boolean skillMenuFlag, itemMenuFlag, equipMenuFlag, statusMenuFlag, questMenuFlag, systemMenuFlag;
	public boolean eventLocked, skillsUnlocked, featureUnlocked, bossDefeated, inCutscene, frozen;
	/**
	 * moveCounter, animFrame and dashing are zeroed together by resetMovement.
	 */
	protected int moveCounter, animFrame;
	protected boolean dashing;
	protected int experience;

	/**
	 * Sets defaults only; skillSlots is not built here, and stackLimit 32000 stays within the
	 * short range.
	 */
	public GameScreen(GameContext context) {
		super(context);
		cooldownTimers = new int[6];
		inventory = new Vector();
		itemSlots = new short[8][11];
		gemIdBase = 8;
		enchantIdBase = 44;
		stacks = 0;
		progress = (new int[] { 0, 100 });
		messageQueue = new Vector();
		gold = 0;
		rank2 = 0;
		stats2 = new int[5];
		statusTimer = 0;
		energyMax = 600;
		energyRegen = 50;
		selectedTab = -1;
		lastAction = 0;
		selectedSkill = 0;
		freePoints = 0;
		spentPoints = new short[4];
		lootCount = 0;
		petSpentPoints = new short[4];
		petHidden = false;
		hidden = false;
		hitCount = 0;
		hitTimer = 0;
		flightStage = 10;
		flightReady = false;
		sparks = 0;
		autoMode = false;
		clickCount = 0;
		soundOn = false;
		chestCount = 0;
		dirty = false;
		bonusPoints = 0;
		muted = false;
		comboCount = 0;
		locked = false;
		waveIndex = 0;
		paused = false;
		streak = 0;
		pending = false;
		lives = 0;
		reviveLeft = 0;
		inDungeon = false;
		shopTable = (new byte[][] { new byte[] { 1, 5, 28, 2 }, new byte[] { 12, 18, 13, 0 } });
		petUnitId = 47;
		petFollows = false;
		ready = false;
		player = context.canvas;
		stackLimit = 32000;
		allocateArrays(true);
	}

	/**
	 * Applies the multiplier player.stats2[1] + 1 only when scaled is false, so 10 with stats2[1]
	 * = 1 adds 20; scaled true adds amount unchanged.
	 */
	public final void addProgress(int amount, boolean scaled) {
		if (!scaled) {
			progress[0] += amount * (player.stats2[1] + 1);
		} else {
			progress[0] += amount;
		}
		// A loop rather than an if, so one large gain can raise several levels; each pass lowers
		// progress[0] by a positive threshold, so it ends.
		while (progress[0] >= progress[1]) {
			// attributes[25] is the level read and shown here; at 255 the overflow is dropped by
			// setting progress to 0, which ends the loop.
			if (super.attributes[25] < 255) {
				progress[0] -= progress[1];
				// The threshold grows by the level squared plus 100, read before loadFromData
				// runs: at level 3 with 130 of 100, progress drops to 30 and the threshold rises
				// by 109 to 209.
				progress[1] += super.attributes[25] * super.attributes[25] + 100;
				loadFromData(super.attributes[25] + 1, 1, true);
				super.state[47] = (byte) world.canvas.frameData[world.spriteIds[0][1]][1].length;
				world.gameScreen.rank2++;
				// The message reads attributes[25] after loadFromData has been called with the
				// next level.
				showMessage((new StringBuffer()).append(world.strings[99]).append(super.attributes[25])
						.append(world.strings[100]).toString());
			} else {
				progress[0] = 0;
			}
		}
	}

	/**
	 * Puts the unit back to a fresh start: clears skill progress and effect timers, loads data set
	 * 1, leaves only skill 0 in slot 0, resets progress to 0 of 100 and grants ten each of goods
	 * rows 0 and 4.
	 */
	final void reset() {
		for (int i = 0; i < world.gameScreen.skillTable.length; i++) {
			world.gameScreen.skillTable[i][1] = 0;
		}

		for (int j = 0; j < effectTimers.length; j++) {
			effectTimers[j] = 0;
		}

		super.attributes[12] = 0;
		super.attributes[23] = 0;
		skillSlots = new byte[6];
		stats2 = new int[5];
		super.state[13] = 1;
		// skillSlots and stats2 are rebuilt just before this, so the level load works on new
		// arrays.
		loadFromData(1, 0, false);
		stacks = 0;
		skillSlots[0] = 0;
		skillSlots[1] = -1;
		skillSlots[2] = -1;
		skillSlots[3] = -1;
		skillSlots[4] = -1;
		skillSlots[5] = -1;
		selectedSkill = 0;
		progress[0] = 0;
		progress[1] = 100;
		player.setFlag(0, 0);
		player.setFlag(1, 0);
		player.setFlag(2, 0);
		player.setFlag(3, 0);
		// For kind 6 the first argument is the goods row and the third is the count, so this adds
		// 10 of row 0 without a message.
		grantReward(0, 6, 10, false);
		grantReward(4, 6, 10, false);
		super.isRaging = false;
		super.isArmored = false;
		super.isFrenzied = false;
		super.companionLinked = false;
	}

	/**
	 * Like reset but loads data set 40 with mode 2, fills slots 0 to 3 with skills 4 to 7, sets
	 * flags 0 to 3 to 1 and grants only goods row 0; effect timers and skill progress are kept.
	 */
	final void restartLevel() {
		skillSlots = new byte[6];
		stats2 = new int[5];
		super.state[13] = 1;
		loadFromData(40, 2, false);
		super.attributes[12] = 0;
		stacks = 0;
		skillSlots[0] = 4;
		skillSlots[1] = 5;
		skillSlots[2] = 6;
		skillSlots[3] = 7;
		skillSlots[4] = -1;
		skillSlots[5] = -1;
		selectedSkill = 0;
		progress[0] = 0;
		// With a threshold of ten million, addProgress will seldom reach a level-up in this mode.
		progress[1] = 10000000;
		player.setFlag(0, 1);
		player.setFlag(1, 1);
		player.setFlag(2, 1);
		player.setFlag(3, 1);
		grantReward(0, 6, 10, false);
	}

	/**
	 * Takes the first shopTable row whose column 0 equals skillId, marks it and stores the row
	 * index, not the id, in selectedSkill; with no match nothing changes.
	 */
	final void selectSkill(int skillId) {
		for (int i = 0; i < shopTable.length; i++) {
			if (skillId == shopTable[i][0]) {
				shopTable[i][3] = 1;
				selectedSkill = (byte) i;
				return;
			}
		}

	}

	/**
	 * Runs when the unit needs reviving: it either ends the game or restores full HP and MP in
	 * place, clears queued actions and effect timers 8 to 14, and grants 200 grace ticks.
	 */
	final void finishMove() {
		world.inMenu = true;
		player.dirtyFlag = false;
		// Purchase.request is reached only when stats2[6] is nonzero and no revives remain,
		// because the conditions short-circuit; if it returns false the game ends here.
		if (player.stats2[6] != 0
				&& player.reviveLeft <= 0
				&& !Purchase.request(MainMIDlet.instance, player,
						"\u7acb\u5373\u6ee1\u8840\u6ee1\u9b54\u539f\u5730\u590d\u6d3b\uff0c\u5f00\u542f\u77ed\u65f6\u95f4\u65e0\u654c\uff0c\u51713\u6b21\u590d\u6d3b\u673a\u4f1a\uff0c\u53ea\u97002\u5143\u3002",
						"147", "10", "01", "01", 20)) {
			DialogManager.of(world).show("\u6e38\u620f\u5931\u8d25", null, 2);
			world.gameOver = true;
			return;
		}
		Purchase.record("01", 0);
		player.dirtyFlag = false;
		// Resets the action to state 0 with the current facing before the dialogs below.
		setAction(super.state[9], super.state[11], 0);
		world.inMenu = false;
		world.gameScreen.graceTicks = 200;
		// Three outcomes: with stats2[6] at 0 only a dialog is shown; with revives left the player
		// confirms and spends one; otherwise, after Purchase.request succeeded above, the count is
		// set to 2 and a Dialog opens.
		if (player.stats2[6] == 0) {
			DialogManager.of(world).show("\u4e0d\u5f53\u5fc3\u6302\u4e86\uff1f\u73b0\u5728\u8bd5\u73a9\u5927\u4f18\u60e0\uff0c\u514d\u8d39\u9001\u4f60\u539f\u5730\u590d\u6d3b\u3002",
					null, 2);
		} else if (player.reviveLeft > 0) {
			if (DialogManager
					.of(world)
					.show((new StringBuffer()).append("\u60a8\u8fd8\u6709").append(player.reviveLeft)
							.append("\u6b21\u539f\u5730\u590d\u6d3b\u7684\u673a\u4f1a\uff0c\u662f\u5426\u4f7f\u7528\uff1f")
							.toString(), 0)) {
				player.reviveLeft--;
				reviveDialog = new Dialog(world);
				reviveDialog.open();
				reviveDialog = null;
			} else {
				// Declining sets world.gameOver, but the restoration below still runs on the way
				// out.
				DialogManager.of(world).show("\u6e38\u620f\u5931\u8d25", null, 2);
				world.gameOver = true;
			}
		} else {
			player.reviveLeft = 2;
			reviveDialog = new Dialog(world);
			reviveDialog.open();
			reviveDialog = null;
		}
		actionQueue.removeAllElements();
		for (int i = 0; i < 7; i++) {
			effectTimers[i + 8] = 0;
		}

		super.state[43] = 0;
		// Restores state[75] and state[22] from their stored values in state[31] and state[32], HP
		// to stats[1] and MP to attributes[6].
		super.state[75] = super.state[31];
		super.state[22] = super.state[32];
		super.stats[0] = super.stats[1];
		super.attributes[4] = super.attributes[6];
	}

	/**
	 * The argument roles change with kind: for kind 4 amount is gold; for kinds 5, 6 and 7 amount
	 * is a row and itemId the count; for any other kind amount is an inventory id. Returns false
	 * only when world.effects.adjustStat refuses; everything else returns true.
	 */
	public final boolean grantReward(int amount, int kind, int itemId, boolean notify) {
		String names[] = { "" };
		if (kind == 4) {
			gold += amount;
			// The upper bound alone is enforced here; a negative amount subtracts and shows a
			// message with the opposite prefix.
			if (gold > 999999) {
				gold = 999999;
			}
			if (amount < 0) {
				if (notify) {
					showMessage((new StringBuffer()).append("\u5931\u53bb ").append(world.strings[41]).append(-amount)
							.toString());
				}
			} else if (notify) {
				showMessage((new StringBuffer()).append("\u83b7\u5f97 ").append(world.strings[41]).append(amount)
						.toString());
			}
			// Panels 2 and 3 are refreshed even when notify is false.
			world.refreshPanel(2, true);
			world.refreshPanel(3, true);
			return true;
		}
		if (kind == 5) {
			// Row index is amount + goodsCount. A total over 99 is set to 99 without calling
			// adjustStat.
			if (bagItems[amount + world.gameScreen.goodsCount][2] + itemId > 99) {
				// Example: 95 held plus 10 sets the count to 99 and returns true.
				bagItems[amount + world.gameScreen.goodsCount][2] = 99;
				if (notify) {
					showMessage(world.strings[40]);
				}
			} else {
				if (!world.effects
						.adjustStat(
								amount + world.gameScreen.goodsCount, GameUtil.lookup(player.materialTable, amount, 2, 0, null, false), itemId,
								false)) {
					if (notify) {
						showMessage(world.strings[39]);
					}
					return false;
				}
				bagItems[amount + world.gameScreen.goodsCount][0] = (short) (amount + world.gameScreen.goodsCount);
				bagItems[amount + world.gameScreen.goodsCount][1] = 2;
				// The count is added only after adjustStat accepts, so a refusal leaves the row
				// untouched.
				bagItems[amount + world.gameScreen.goodsCount][2] += itemId;
				bagItems[amount + world.gameScreen.goodsCount][3] = (short) GameUtil.lookup(player.materialTable, amount, 2, 0, null, false);
				bagItems[amount + world.gameScreen.goodsCount][4] = (short) GameUtil.lookup(player.materialTable, amount, 6, 0, null, false);
				// lookup fills names[0] through the one-element array, and only the part before
				// the first '/' is shown.
				GameUtil.lookup(world.canvas.materialTable, amount, 0, 0, names, false);
				names[0] = GameUtil.split(names[0], '/')[0];
				if (itemId < 0) {
					if (notify) {
						showMessage((new StringBuffer()).append("\u5931\u53bb ").append(names[0]).append(" X").append(-itemId)
								.toString());
					}
				} else if (notify) {
					showMessage((new StringBuffer()).append("\u83b7\u5f97 ").append(names[0]).append(" X").append(itemId)
							.toString());
				}
			}
		} else if (kind == 6) {
			// Goods rows are indexed by amount directly, while materials use amount + goodsCount;
			// the cap and adjustStat check work as in kind 5.
			if (bagItems[amount][2] + itemId > 99) {
				bagItems[amount][2] = 99;
				if (notify) {
					showMessage(world.strings[40]);
				}
			} else {
				if (!world.effects.adjustStat(amount, GameUtil.lookup(player.goodsTable, amount, 1, 0, null, false), itemId, false)) {
					if (notify) {
						showMessage(world.strings[39]);
					}
					return false;
				}
				bagItems[amount][0] = (short) amount;
				bagItems[amount][1] = 1;
				bagItems[amount][2] += itemId;
				bagItems[amount][3] = (short) GameUtil.lookup(player.goodsTable, amount, 1, 0, null, false);
				bagItems[amount][4] = (short) GameUtil.lookup(player.goodsTable, amount, 14, 0, null, false);
				GameUtil.lookup(world.canvas.goodsTable, amount, 0, 0, names, false);
				names[0] = GameUtil.split(names[0], '/')[0];
				if (itemId < 0) {
					if (notify) {
						showMessage((new StringBuffer()).append("\u5931\u53bb ").append(names[0]).append(" X").append(-itemId)
								.toString());
					}
				} else if (notify) {
					showMessage((new StringBuffer()).append("\u83b7\u5f97 ").append(names[0]).append(" X").append(itemId)
							.toString());
				}
			}
		} else if (kind == 7) {
			// Store items skip adjustStat, so this branch always returns true.
			if (storeItems[amount][2] + itemId > 99) {
				storeItems[amount][2] = 99;
				if (notify) {
					showMessage(world.strings[40]);
				}
			} else {
				storeItems[amount][0] = (short) amount;
				storeItems[amount][1] = 3;
				storeItems[amount][2] += itemId;
				storeItems[amount][3] = (short) GameUtil.lookup(player.shopData, amount, 1, 0, null, false);
				storeItems[amount][4] = (short) GameUtil.lookup(player.shopData, amount, 10, 0, null, false);
				GameUtil.lookup(world.canvas.shopData, amount, 0, 0, names, false);
				names[0] = GameUtil.split(names[0], '/')[0];
				if (itemId < 0) {
					if (notify) {
						showMessage((new StringBuffer()).append("\u5931\u53bb ").append(names[0]).append(" X").append(-itemId)
								.toString());
					}
				} else if (notify) {
					showMessage((new StringBuffer()).append("\u83b7\u5f97 ").append(names[0]).append(" X").append(itemId)
							.toString());
				}
			}
		} else {
			// The second argument is fixed at 1 here, while kinds 5 and 6 pass a value from their
			// table.
			if (!world.effects.adjustStat(amount, 1, itemId, false)) {
				if (notify) {
					showMessage(world.strings[39]);
				}
				return false;
			}
			GameUtil.lookup(world.canvas.bagData, amount, 0, 0, names, false);
			names[0] = GameUtil.split(names[0], '/')[0];
			if (itemId < 0) {
				// Only the first entry whose id matches and whose entry[1] equals kind is removed,
				// whatever the size of -itemId; added entries store 0 in entry[1].
				for (int i = 0; i < inventory.size(); i++) {
					short[] entry = (short[]) inventory.elementAt(i);
					if (amount == entry[0] && kind == entry[1]) {
						inventory.removeElementAt(i);
						break;
					}
				}

				if (notify) {
					showMessage((new StringBuffer()).append("\u5931\u53bb ").append(names[0]).append(" X").append(-itemId)
							.toString());
				}
				return true;
			}
			// Each positive grant appends one entry with count 1, while the message shows itemId.
			short[] entry;
			(entry = new short[11])[0] = (short) amount;
			entry[1] = 0;
			entry[2] = 1;
			entry[3] = (short) GameUtil.lookup(player.bagData, amount, 1, 0, null, false);
			entry[4] = 0;
			entry[5] = 0;
			entry[6] = 0;
			entry[7] = 0;
			entry[8] = 0;
			entry[9] = 0;
			entry[10] = (short) GameUtil.lookup(player.bagData, amount, 14, 0, null, false);
			inventory.addElement(entry);
			if (notify) {
				showMessage((new StringBuffer()).append("\u83b7\u5f97 ").append(names[0]).append(" X").append(itemId)
						.toString());
			}
			// Ids 40 and 41 refresh panels 23 and 31; the ids below set one world.unlocked flag
			// each, and panel 32 is always refreshed.
			if (amount == 40) {
				world.refreshPanel(23, true);
			}
			if (amount == 41) {
				world.refreshPanel(31, true);
			}
			if (amount == 13) {
				world.unlocked[0] = 1;
			}
			if (amount == 175) {
				world.unlocked[1] = 1;
			}
			if (amount == 176) {
				world.unlocked[2] = 1;
			}
			if (amount == 177) {
				world.unlocked[3] = 1;
			}
			if (amount == 178) {
				world.unlocked[4] = 1;
			}
			if (amount == 208) {
				world.unlocked[5] = 1;
			}
			if (amount == 223) {
				world.unlocked[6] = 1;
			}
			if (amount == 227) {
				world.unlocked[7] = 1;
			}
			world.refreshPanel(32, true);
		}
		return true;
	}

	/**
	 * Queues a message pair; while the newest queued text equals world.strings[39], every further
	 * message is dropped.
	 */
	void showMessage(String text) {
		world.messagesHidden = false;
		if (messageQueue.size() > 1) {
			if (world.strings[39].equals(messageQueue.elementAt(messageQueue.size() - 2).toString())) {
				return;
			}
		}
		int[] messageInfo;
		(messageInfo = new int[2])[0] = GameUtil.screenHeight - 30
				+ messageQueue.size() / 2 * player.lineHeight;
		messageInfo[1] = 0xffffff;
		messageQueue.addElement(text);
		messageQueue.addElement(messageInfo);
	}

	/**
	 * Applies a goods row by its kind in goodsTable column 1, then always refreshes panels 28 and
	 * 29, even for kinds that do nothing.
	 */
	final void useGoods(int goodsId) {
		int kind;
		switch (kind = GameUtil.lookup(world.canvas.goodsTable, goodsId, 1, 0, null, false)) {
		case 9: // '\t'
		{
			// Column 3 times 10 is the amount restored: 5 there heals 50, capped at stats[1].
			int delta = GameUtil.lookup(world.canvas.goodsTable, goodsId, 3, 0, null, false) * 10;
			super.stats[0] += delta;
			if (super.stats[0] > super.stats[1]) {
				super.stats[0] = super.stats[1];
			}
			world.hpPotionsUsed++;
			break;
		}

		case 10: // '\n'
		{
			int delta = GameUtil.lookup(world.canvas.goodsTable, goodsId, 3, 0, null, false) * 10;
			// Same restore for MP in attributes[4], capped at attributes[6].
			super.attributes[4] += delta;
			if (super.attributes[4] > super.attributes[6]) {
				super.attributes[4] = super.attributes[6];
			}
			world.mpPotionsUsed++;
			break;
		}

		case 14: // '\016'
			Vector rewards = new Vector();
			String[] names = { "" };
			// Three reward slots use goodsTable columns slot*3+2 for the type, +3 for the value
			// and +4 for the chance; the roll is drawn even for an empty slot, and an entry counts
			// only when roll < chance.
			for (int slot = 0; slot < 3; slot++) {
				int rewardType = GameUtil.lookup(world.canvas.goodsTable, goodsId, slot * 3 + 2, 0, null, false);
				int rewardChance = GameUtil.lookup(world.canvas.goodsTable, goodsId, slot * 3 + 4, 0, null, false);
				int roll = world.randomBelow(100);
				if (rewardType != 0 && roll < rewardChance) {
					int rewardValue = GameUtil.lookup(world.canvas.goodsTable, goodsId, slot * 3 + 3, 0, null, false);
					int rewardCount = world.randomBelow(3) + 1;
					switch (rewardType) {
					case 5: // '\005'
						grantReward(rewardValue, 7, rewardCount, false);
						GameUtil.lookup(world.canvas.shopData, rewardValue, 0, 0, names, false);
						names[0] = GameUtil.split(names[0], '/')[0];
						rewards.addElement((new StringBuffer()).append(names[0]).append(" X").append(rewardCount).toString());
						break;

					case 1: // '\001'
						grantReward(rewardValue, 0, 1, false);
						GameUtil.lookup(world.canvas.bagData, rewardValue, 0, 0, names, false);
						names[0] = GameUtil.split(names[0], '/')[0];
						rewards.addElement((new StringBuffer()).append(names[0]).append(" X").append(1).toString());
						break;

					case 2: // '\002'
						Vector candidates = new Vector();
						// Candidates are material rows whose column 4 has the same tens digit as
						// rewardValue; a units digit of 0 accepts the whole group, so 30 takes 31
						// and 35 while 32 takes only 32.
						for (int j = 0; j <= player.materialTable.size() / 2 - 2; j++) {
							int itemKind;
							if ((itemKind = GameUtil.lookup(player.materialTable, j, 4, 0, null, false)) / 10 != rewardValue / 10)
								continue;
							if (rewardValue % 10 == 0) {
								candidates.addElement((new StringBuffer()).append(j).toString());
								continue;
							}
							if (itemKind % 10 == rewardValue % 10) {
								candidates.addElement((new StringBuffer()).append(j).toString());
							}
						}

						if (candidates.size() > 0) {
							// Row indices go through strings in the Vector and are parsed back,
							// then cast to byte.
							byte picked = (byte) Integer.parseInt(candidates.elementAt((byte) world.randomBelow(candidates.size()))
									.toString());
							grantReward(picked, 5, rewardCount, false);
							GameUtil.lookup(world.canvas.materialTable, picked, 0, 0, names, false);
							names[0] = GameUtil.split(names[0], '/')[0];
							rewards.addElement((new StringBuffer()).append(names[0]).append(" X").append(rewardCount).toString());
						}
						break;

					case 3: // '\003'
						grantReward(rewardValue, 6, rewardCount, false);
						GameUtil.lookup(world.canvas.goodsTable, rewardValue, 0, 0, names, false);
						names[0] = GameUtil.split(names[0], '/')[0];
						rewards.addElement((new StringBuffer()).append(names[0]).append(" X").append(rewardCount).toString());
						break;

					case 4: // '\004'
						// The gold varies by bonus percent: value 200 with a bonus of -10 gives
						// 200 + (-2000 / 100) = 180.
						int bonus = world.randomBelow(41) - 20;
						grantReward(rewardValue + rewardValue * bonus / 100, 4, 0, false);
						rewards.addElement((new StringBuffer()).append("\u91d1\u94b1")
								.append(rewardValue + rewardValue * bonus / 100).toString());
						break;
					}
				}
			}

			// Up to three reward texts are joined with commas into one dialog; with none, a
			// different fixed dialog is shown.
			if (rewards.size() > 0) {
				String reward_1 = null;
				String sep1 = "";
				String sep2 = "";
				String reward_0 = rewards.elementAt(0).toString();
				if (rewards.size() > 1) {
					sep1 = (new StringBuffer()).append(",").append(rewards.elementAt(1).toString()).toString();
				}
				if (rewards.size() > 2) {
					sep2 = (new StringBuffer()).append(",").append(rewards.elementAt(2).toString()).toString();
				}
				DialogManager.of(world).show((new StringBuffer()).append("\u606d\u559c\u4f60\u83b7\u5f97\u4e86").append(reward_0)
						.append(sep1).append(sep2).toString(), null, 2);
			} else {
				DialogManager.of(world).show("\u798f\u888b\u91cc\u4ec0\u4e48\u90fd\u6ca1\uff0c\u8c22\u8c22\u53c2\u4e0e", null, 2);
			}
			break;
		}
		world.refreshPanel(28, true);
		world.refreshPanel(29, true);
	}

	/**
	 * Type 0 compares gold with reqAmount * 100, so 5 needs 500. Types above 2 offset the id by
	 * goodsCount, as kind 5 does in grantReward.
	 */
	final boolean checkRequirement(int reqType, int reqId, int reqAmount) {
		// Checks run in order: gold, then countOwned with two flag settings, then the
		// goodsCount-offset row for any other type.
		if (reqType == 0) {
			if (world.gameScreen.gold >= reqAmount * 100)
				return true;
		} else if (reqType == 1) {
			if (world.countOwned(reqId, true, true) >= reqAmount)
				return true;
		} else if (reqType == 2) {
			if (world.countOwned(reqId, false, false) >= reqAmount)
				return true;
		} else if (world.countOwned(reqId + world.gameScreen.goodsCount, false, false) >= reqAmount)
			return true;
		return false;
	}

	/**
	 * True for 0 to 4 inclusive.
	 */
	private static boolean isValidSlot(int slot) {
		if (slot >= 0 && slot <= 4) {
			return true;
		}
		return false;
	}

	/**
	 * Handles one key or tick. eventId 0 is the tick path; any other id is ignored while state[10]
	 * is 8 or 5. Casts, flight and view changes act at once, the fire key may advance the attack
	 * step, and direction keys turn first and walk on the next press.
	 */
	final void onEvent(int eventId, boolean flag) {
		// Runs on every call, so both the status countdown and the refills below advance with each
		// event.
		if (statusTimer > 0) {
			statusTimer--;
		}
		// A skill becomes ready when its slot timer is 0: column 4 is raised to column 2, which is
		// also the readiness threshold the casts check.
		for (int i = 0; i < 6; i++) {
			if (skillSlots[i] < 0 || skillTable[skillSlots[i]][4] >= skillTable[skillSlots[i]][2]
					|| cooldownTimers[i] != 0) {
				continue;
			}
			skillTable[skillSlots[i]][4] = skillTable[skillSlots[i]][2];
		}

		if (eventId == 0) {
			world.dirtyFlags |= 1;
			// When flag is set and state[10] is neither 0 nor 12, the unit returns to rest, using
			// 12 while flying and 0 otherwise.
			if (flag && super.state[10] != 0 && super.state[10] != 12) {
				if (ActionManager.flying) {
					setAction(super.state[9], super.state[11], 12);
				} else {
					setAction(super.state[9], super.state[11], 0);
				}
			}
			// State 11 ends the turn by setting turnDone, which canAct reads to drop to state 12
			// without stepping.
			if (super.state[10] == 11) {
				super.turnDone = true;
				return;
			}
		} else if (super.state[10] != 8 && super.state[10] != 5) {
			int target = -1;
			int moveTarget = 0;
			switch (eventId) {
			case -5: // fire
			case 53: // '5'
				short[] pos;
				short posX = (pos = world.resolveMove(super.attributes[0], super.attributes[1], super.state[22],
						super.state[9]))[0];
				short posY = pos[1];
				Unit hit;
				// The unit one step ahead counts only if it is another unit with frames and script
				// entry 7; otherwise the main menu is queued and moveTarget drives the attack
				// animation below.
				if ((hit = world.findUnitAt(posX, posY, super.stateBits >> 16 & 0xff, super.stateBits >>> 24, this,
						true, null, 3)) == null || hit == this || hit.frames == null || !hit.hasScriptEntry(7)) {
					showMainMenu();
					moveTarget = 1;
				} else {
					// Queues that unit's entry-7 script, with a command cooldown of 4 and queued
					// event 18.
					EventInterpreter ev = new EventInterpreter(hit.state[8], 7,
							world.lookupFrame(-1, hit.state[8], 0, false), hit);
					world.actions.addElement(ev);
					world.canvas.commandCooldown = 4;
					world.queueEvent(0, 18, true);
				}
				break;
			case -4: // right
			case 54: // '6'
				if (isFreeState(super.state[10])) {
					// While effectTimers[12] is positive every direction is reversed: right gives
					// 3 instead of 1, down 2 instead of 0.
					if (effectTimers[12] <= 0) {
						target = 1;
					} else {
						target = 3;
					}
				}
				break;
			case -3: // left
			case 52: // '4'
				if (isFreeState(super.state[10])) {
					if (effectTimers[12] <= 0) {
						target = 3;
					} else {
						target = 1;
					}
				}
				break;
			case -2: // down
			case 56: // '8'
				if (isFreeState(super.state[10])) {
					if (effectTimers[12] <= 0) {
						target = 0;
					} else {
						target = 2;
					}
				}
				break;
			case -1: // up
			case 50: // '2'
				if (isFreeState(super.state[10])) {
					if (effectTimers[12] <= 0) {
						target = 2;
					} else {
						target = 0;
					}
				}
				break;
			case 35: // '#'
				// Cycles viewMode through 0, 1 and 2.
				world.viewMode++;
				if (world.viewMode > 2) {
					world.viewMode = 0;
				}
				world.refreshView();
				world.dirtyFlags |= 1;
				this.player.refresh();
				break;

			case 42: // '*'
				// Each cast key needs a filled slot, a ready skill, enough MP and a true trySkill;
				// short-circuiting means trySkill runs only when the first three hold.
				if (skillSlots[4] >= 0 && skillTable[skillSlots[4]][4] >= skillTable[skillSlots[4]][2]
						&& super.attributes[4] >= getItemCost(skillSlots[4])
						&& world.effects.trySkill(this, skillTable[skillSlots[4]], super.state[9])) {
					super.state[44] = skillSlots[4];
					super.attributes[4] -= getItemCost(skillSlots[4]);
					// Cooldown ticks are column 2 * 1000 / 50, so 3 gives 60.
					cooldownTimers[4] = skillTable[skillSlots[4]][2] * 1000 / 50;
					skillTable[skillSlots[4]][4] = 0;
				}
				world.dirtyFlags |= 1;
				this.player.refresh();
				break;

			case 48: // '0'
				// With flightStage at 10 only a dialog appears.
				if (flightStage == 10) {
					DialogManager.of(world).show("\u672a\u5f00\u542f\u98de\u884c\u5267\u60c5", null, 2);
					world.dirtyFlags |= 1;
					this.player.refresh();
					break;
				}
				// When stats2[7] is not 1, stats2[6] is nonzero and the unit is not flying,
				// Purchase.request is tried and the key returns without toggling; a flying unit
				// always reaches toggleFlight, so landing is not gated.
				if (this.player.stats2[7] != 1 && this.player.stats2[6] != 0) {
					if (!ActionManager.flying) {
						if (Purchase
								.request(
										MainMIDlet.instance, this.player,
										"\u7acb\u5373\u5f00\u542f\u98de\u884c\u529f\u80fd\uff0c\u65e0\u89c6\u5730\u5f62\u9650\u5236\uff0c\u8eb2\u907f\u602a\u7269\uff0c\u62fe\u53d6\u5b9d\u7bb1\uff0c\u53ea\u97002\u5143\u3002",
										"147", "10", "02", "01", 20)) {
							Purchase.record("02", 0);
							this.player.stats2[7] = 1;
							reviveDialog = new Dialog(world);
							reviveDialog.open();
							reviveDialog = null;
							DialogManager.of(world).show(world.strings[104], null, 2);
						}
						world.dirtyFlags |= 1;
						this.player.refresh();
						break;
					}
				}
				world.effects.toggleFlight(super.state[9]);
				world.dirtyFlags |= 1;
				this.player.refresh();
				break;

			case 49: // '1'
				if (skillSlots[0] >= 0 && skillTable[skillSlots[0]][4] >= skillTable[skillSlots[0]][2]
						&& super.attributes[4] >= getItemCost(skillSlots[0])
						&& world.effects.trySkill(this, skillTable[skillSlots[0]], super.state[9])) {
					super.state[44] = skillSlots[0];
					super.attributes[4] -= getItemCost(skillSlots[0]);
					cooldownTimers[0] = skillTable[skillSlots[0]][2] * 1000 / 50;
					skillTable[skillSlots[0]][4] = 0;
				}
				world.dirtyFlags |= 1;
				this.player.refresh();
				break;

			case 51: // '3'
				if (skillSlots[1] >= 0 && skillTable[skillSlots[1]][4] >= skillTable[skillSlots[1]][2]
						&& super.attributes[4] >= getItemCost(skillSlots[1])
						&& world.effects.trySkill(this, skillTable[skillSlots[1]], super.state[9])) {
					super.state[44] = skillSlots[1];
					super.attributes[4] -= getItemCost(skillSlots[1]);
					cooldownTimers[1] = skillTable[skillSlots[1]][2] * 1000 / 50;
					skillTable[skillSlots[1]][4] = 0;
				}
				world.dirtyFlags |= 1;
				this.player.refresh();
				break;

			case 55: // '7'
				if (skillSlots[2] >= 0 && skillTable[skillSlots[2]][4] >= skillTable[skillSlots[2]][2]
						&& super.attributes[4] >= getItemCost(skillSlots[2])
						&& world.effects.trySkill(this, skillTable[skillSlots[2]], super.state[9])) {
					super.state[44] = skillSlots[2];
					super.attributes[4] -= getItemCost(skillSlots[2]);
					cooldownTimers[2] = skillTable[skillSlots[2]][2] * 1000 / 50;
					skillTable[skillSlots[2]][4] = 0;
				}
				world.dirtyFlags |= 1;
				this.player.refresh();
				break;

			case 57: // '9'
				if (skillSlots[3] >= 0 && skillTable[skillSlots[3]][4] >= skillTable[skillSlots[3]][2]
						&& super.attributes[4] >= getItemCost(skillSlots[3])
						&& world.effects.trySkill(this, skillTable[skillSlots[3]], super.state[9])) {
					super.state[44] = skillSlots[3];
					super.attributes[4] -= getItemCost(skillSlots[3]);
					cooldownTimers[3] = skillTable[skillSlots[3]][2] * 1000 / 50;
					skillTable[skillSlots[3]][4] = 0;
				}
				world.dirtyFlags |= 1;
				this.player.refresh();
				break;
			}
			if (moveTarget > 0) {
				// From rest or walking (0 or 1) the attack action 3 starts at step 0; in state 3,
				// within the last three frames and with animFlip set, the step advances once and
				// wraps after 4, so it stays in 0 to 4.
				switch (super.state[10]) {
				case 0: // '\0'
				case 1: // '\001'
					super.state[12] = 0;
					super.state[42] = 0;
					setAction(super.state[9], super.state[11], 3);
					break;

				case 3: // '\003'
					if (super.state[6] > super.frames[super.state[7]].length - 4) {
						if (animFlip) {
							super.state[12]++;
							animFlip = false;
						}
						if (super.state[12] > 4) {
							super.state[12] = 0;
						}
					}
					break;

				case 13: // '\r'
				case 14: // '\016'
				case 15: // '\017'
				case 17: // '\021'
				case 18: // '\022'
				case 19: // '\023'
				case 21: // '\025'
				case 22: // '\026'
				case 23: // '\027'
					// The states listed here clear the step once their animation is within its
					// last three frames.
					if (super.state[6] > super.frames[super.state[7]].length - 4) {
						if (animFlip) {
							animFlip = false;
						}
						super.state[12] = 0;
					}
					break;
				}
				world.dirtyFlags |= 1;
			}
			if (target >= 0) {
				super.turnDone = false;
				// A press that changes facing only turns and returns, keeping the current state; a
				// second press in the same direction starts moving.
				if (super.state[9] != target) {
					setAction(target, target, super.state[10]);
					return;
				}
				// Movement is state 11 while flying and 1 on foot; state[6] restarts at 1 each
				// time a move begins.
				if (super.state[10] != 1 && super.state[10] != 11) {
					if (ActionManager.flying) {
						setAction(target, target, 11);
					} else {
						setAction(target, target, 1);
					}
					super.state[6] = 1;
					world.dirtyFlags |= 1;
				}
			}
		}
	}

	/**
	 * Only states 0, 1, 11 and 12 accept direction keys.
	 */
	private static boolean isFreeState(byte state) {
		if (state != 0 && state != 1 && state != 11 && state != 12) {
			return false;
		}
		return true;
	}

	/**
	 * Moves the unit one step of state[22] << 1 in its facing; after turnDone the step is 0 and
	 * the state drops to 12. Returns true only when mode is 1 and a unit ahead blocks or runs its
	 * entry-4 script; otherwise it returns false, having moved if nothing blocked.
	 */
	final boolean canAct(int mode) {
		byte tile = (byte) (super.state[22] << 1);
		if (super.turnDone) {
			tile = 0;
			setAction(super.state[9], super.state[11], 12);
			super.turnDone = false;
		}
		short[] pos;
		short posX = (pos = world.resolveMove(super.attributes[0], super.attributes[1], tile, super.state[9]))[0];
		short posY = pos[1];
		Unit hit;
		if ((hit = world.findUnitAt(posX, posY, super.stateBits >> 16 & 0xff, super.stateBits >>> 24, this,
				true, null, 3)) != null && hit != this) {
			if (mode == 1) {
				// In mode 1 a unit without frames blocks movement, while in other modes it is
				// ignored and the move goes ahead.
				if (hit.frames == null) {
					return true;
				}
				if (hit.hasScriptEntry(4)) {
					EventInterpreter ev = new EventInterpreter(hit.state[8], 4,
							world.lookupFrame(-1, hit.state[8], 0, false), hit);
					world.actions.addElement(ev);
					world.canvas.commandCooldown = 4;
					world.queueEvent(0, 18, true);
					return true;
				}
			}
			if (hit.frames == null) {
				hit = null;
			}
		}
		// Commits the new position and tile cell from tileOf, and sets dirty bit 2 instead of bit
		// 1.
		if (hit == null) {
			super.attributes[0] = posX;
			super.attributes[1] = posY;
			short[] tilePos = world.tileOf(super.attributes[0], super.attributes[1], null, true);
			super.state[0] = (byte) tilePos[0];
			super.state[1] = (byte) tilePos[1];
			world.dirtyFlags |= 2;
		}
		return false;
	}
	
	/**
	 * Draws nothing while frames is null or hidden is set; otherwise draws bars, level, status
	 * icons, timer, hit count, bag totals, skill slots and the first message.
	 */
	final void paint(Graphics graphics) {
		if (super.frames == null)
			return;
		if (hidden)
			return;
		player.drawSprite(graphics, player.spriteSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, -1,
				null);
		short[] bounds = player.spriteBounds(null, player.spriteSheet, GameUtil.screenWidth / 2,
				GameUtil.screenHeight / 2, 0, 0);
		// HP width scales to 66 pixels: 50 of 200 gives 16; MP uses the same scale and the
		// progress bar uses 63, so 50 of 100 gives 31.
		int hpWidth = 66 * super.stats[0] / super.stats[1];
		short[] hpRect = { bounds[0], bounds[1], (short) (hpWidth + bounds[0]), (short) (bounds[1] + 7) };
		player.drawSprite(graphics, player.spriteSheet, bounds[0], bounds[1], 1, 0, hpRect);
		short[] bounds2 = player.spriteBounds(null, player.spriteSheet, GameUtil.screenWidth / 2,
				GameUtil.screenHeight / 2, 0, 1);
		int mpWidth = 66 * super.attributes[4] / super.attributes[6];
		short[] mpRect = { bounds2[0], bounds2[1], (short) (mpWidth + bounds2[0]), (short) (bounds2[1] + 7) };
		player.drawSprite(graphics, player.spriteSheet, bounds2[0], bounds2[1], 1, 1, mpRect);
		short[] bounds4 = player.spriteBounds(null, player.spriteSheet, GameUtil.screenWidth / 2,
				GameUtil.screenHeight / 2, 0, 2);
		int progressWidth = 63 * progress[0] / progress[1];
		short[] progRect = { bounds4[0], bounds4[1], (short) (progressWidth + bounds4[0]), (short) (bounds4[1] + 3) };
		player.drawSprite(graphics, player.spriteSheet, bounds4[0], bounds4[1], 1, 2, progRect);
		short[] bounds6 = player.spriteBounds(null, player.spriteSheet, GameUtil.screenWidth / 2,
				GameUtil.screenHeight / 2, 0, 12);
		short textX = bounds6[0];
		short textY = bounds6[1];
		String levelText = (new StringBuffer()).append(world.gameScreen.attributes[25]).toString();
		short drawY = textY;
		short drawX = textX;
		Graphics graphics1 = graphics;
		GameScreen screen = this;
		world.canvas.drawText(graphics1, drawX, drawY, levelText, false, null, 6, 5);
		graphics.setColor(0x1be200);
		// Status icons sit 15 pixels apart at y 270, one per flag.
		if (super.isRaging) {
			player.drawSprite(graphics, player.spriteSheet, 12, 270, 8, 3, null);
		}
		if (super.isArmored) {
			player.drawSprite(graphics, player.spriteSheet, 27, 270, 8, 7, null);
		}
		if (super.isFrenzied) {
			player.drawSprite(graphics, player.spriteSheet, 42, 270, 8, 11, null);
		}
		if (super.companionLinked) {
			player.drawSprite(graphics, player.spriteSheet, 57, 270, 8, 18, null);
		}
		int minutes;
		if (world.autoRun) {
			// world.timer counts 20 ticks per second: 2500 gives 2500 / 1200 = 2 minutes and 100 /
			// 20 = 5 seconds, drawn as 02:05 with zero padding below 10.
			if ((minutes = world.timer / 1200) < 10) {
				world.canvas.drawText(graphics, GameUtil.screenWidth - 75, 20, (new StringBuffer()).append("0").append(minutes)
						.toString(), false, null, 7, 15);
			} else {
				world.canvas.drawText(graphics, GameUtil.screenWidth - 75, 20, (new StringBuffer()).append(minutes)
						.toString(), false, null, 7, 15);
			}
			world.canvas.drawText(graphics, GameUtil.screenWidth - 44, 20, ":", false, null, 7, 15);
			int seconds;
			if ((seconds = world.timer % 1200 / 20) < 10) {
				world.canvas.drawText(graphics, GameUtil.screenWidth - 75 + 40, 20,
						(new StringBuffer()).append("0").append(seconds).toString(), false, null, 7, 15);
			} else {
				world.canvas.drawText(graphics, GameUtil.screenWidth - 75 + 40, 20, (new StringBuffer()).append(seconds)
						.toString(), false, null, 7, 15);
			}
		}
		int height = player.font.getHeight();
		int statusX = GameUtil.screenWidth - 66;
		if (statusTimer > 0) {
			graphics.setFont(player.font);
			GameUtil.drawCaption(statusText, statusX + 63, 48, graphics,
					0xffffff, 0, 24);
		}
		if (hitCount > 0) {
			world.canvas.drawText(graphics, GameUtil.screenWidth - 45, height + 60, "@", false, null, 7, 13);
			// The count is shifted left 25 pixels per digit so it stays right-aligned against the
			// symbol.
			if (hitCount < 10) {
				world.canvas.drawText(graphics, GameUtil.screenWidth - 45 - 25, height + 60,
						(new StringBuffer()).append(hitCount).toString(), false, null, 12, 25);
			} else if (hitCount < 100) {
				world.canvas.drawText(graphics, GameUtil.screenWidth - 45 - 50, height + 60,
						(new StringBuffer()).append(hitCount).toString(), false, null, 12, 25);
			} else if (hitCount < 1000) {
				world.canvas.drawText(graphics, GameUtil.screenWidth - 45 - 75, height + 60,
						(new StringBuffer()).append(hitCount).toString(), false, null, 12, 25);
			} else {
				world.canvas.drawText(graphics, GameUtil.screenWidth - 45 - 100, height + 60,
						(new StringBuffer()).append(hitCount).toString(), false, null, 12, 25);
			}
		}
		for (int side = 0; side < 2; side++) {
			short[] sideBounds = player.spriteBounds(null, player.spriteSheet, GameUtil.screenWidth / 2,
					GameUtil.screenHeight / 2, 0, side + 9);
			player.drawSprite(graphics, player.spriteSheet, sideBounds[0] - 6, sideBounds[1] - 6, 9, side + 8, null);
			short total = 0;
			for (int k = 0; k < 4; k++) {
				// Side 0 sums bagItems rows 0 to 3 and side 1 rows 4 to 7, then shifts the text
				// left as the total gains digits.
				total += bagItems[(side << 2) + k][2];
			}
			if (total > 99) {
				world.canvas.drawText(graphics, sideBounds[0] - 4, sideBounds[1] + 2,
						(new StringBuffer()).append(total).toString(), false, null, 6, 4);
			} else if (total > 9) {
				world.canvas.drawText(graphics, sideBounds[0], sideBounds[1] + 2,
						(new StringBuffer()).append(total).toString(), false, null, 6, 4);
			} else {
				world.canvas.drawText(graphics, sideBounds[0] + 4, sideBounds[1] + 2,
						(new StringBuffer()).append(total).toString(), false, null, 6, 4);
			}
		}

		for (int slot = 0; slot < 6; slot++) {
			short[] slotBounds = player.spriteBounds(null, player.spriteSheet, GameUtil.screenWidth / 2,
					GameUtil.screenHeight / 2, 0, slot + 3);
			if (skillSlots[slot] >= 0) {
				world.canvas.drawSprite(graphics, world.canvas.spriteSheet, slotBounds[0], slotBounds[1], 8, skillSlots[slot], null);
				// Frame 28 is overlaid when current MP is below the skill's cost.
				if (super.attributes[4] < getItemCost(skillSlots[slot])) {
					world.canvas.drawSprite(graphics, world.canvas.spriteSheet, slotBounds[0], slotBounds[1], 8, 28, null);
				}
				if (skillTable[skillSlots[slot]][4] < skillTable[skillSlots[slot]][2]) {
					int timer = cooldownTimers[slot];
					byte cost = skillTable[skillSlots[slot]][2];
					isValidSlot(skillSlots[slot]);
					// The sweep is the share of cooldown left in degrees: column 2 of 3 with 30
					// ticks left gives 30 * 50 * 360 / 3000 = 180.
					int sweep = timer * 50 * 360 / (cost * 1000);
					graphics.setClip(slotBounds[0] - 7, slotBounds[1] - 8, 15, 15);
					graphics.setColor(0x1e1e1e);
					graphics.fillArc(slotBounds[0] - 9 - 4, slotBounds[1] - 11 - 4, 28, 28, 95, sweep);
				}
			}
			// The slot frame index maps slots 0 to 5 onto 1, 3, 7, 9, 14 and 15.
			player.drawSprite(graphics, player.spriteSheet, slotBounds[0] - 7, slotBounds[1] - 11, 6,
					slot < 2 ? slot * 2 + 1 : slot < 4 ? 2 * (slot + 1) + 1 : slot + 10, null);
		}

		short[] frameBounds = player.spriteBounds(null, player.spriteSheet, GameUtil.screenWidth / 2,
				GameUtil.screenHeight / 2, 0, 11);
		player.drawSprite(graphics, player.spriteSheet, frameBounds[0] - 7, frameBounds[1] - 11, 6, 0, null);
		if (!world.messagesHidden) {
			// Only the first message pair is drawn, once its y has reached screenHeight - 30 or
			// above; the loop exits after it.
			for (int m = 0; m < messageQueue.size() / 2; m++) {
				if (m == 0) {
					player.drawPanel(graphics, -20, 250, GameUtil.screenWidth + 40, 30, 0x130d0d, 12, 12, 1, 8, 0);
				}
				if (m > 0) {
					break;
				}
				int[] msgPos;
				if ((msgPos = (int[]) messageQueue.elementAt(1))[0] <= GameUtil.screenHeight - 30) {
					GameUtil.drawLabel(messageQueue.elementAt(0).toString(), GameUtil.screenWidth / 2, 250 + (30 - player.font.getHeight()) / 2,
							graphics, 0xffffff, 0, 17);
				}
			}
		}
		// Restores the full-screen clip after the narrowing used for cooldown arcs.
		graphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
	}

	/**
	 * Queues event 2 with argument 0 and always returns true.
	 */
	final boolean showMainMenu() {
		world.queueEvent(2, 0, false);
		return true;
	}

	/**
	 * Clears the walk animation state that EventInterpreter.resetAndRedraw also clears; the action
	 * itself is left to the caller.
	 */
	final void resetMovement() {
		moveCounter = 0;
		animFrame = 0;
		dashing = false;
	}

	/**
	 * Grants dropCount of one random material chosen as in useGoods reward type 2, using
	 * dropKind's tens and units digits, with a message; nothing happens when no row matches.
	 */
	final void autoUseItem() {
		Vector candidates = new Vector();
		for (int j = 0; j <= player.materialTable.size() / 2 - 2; j++) {
			int itemKind;
			if ((itemKind = GameUtil.lookup(player.materialTable, j, 4, 0, null, false)) / 10 != dropKind / 10)
				continue;
			if (dropKind % 10 == 0) {
				candidates.addElement((new StringBuffer()).append(j).toString());
				continue;
			}
			if (itemKind % 10 == dropKind % 10) {
				candidates.addElement((new StringBuffer()).append(j).toString());
			}
		}

		if (candidates.size() > 0) {
			grantReward((byte) Integer.parseInt(candidates.elementAt((byte) world.randomBelow(candidates.size()))
					.toString()), 5, world.gameScreen.dropCount, true);
		}
	}

	/**
	 * Reads skillTable column 3 for the skill id. A skill can fire only while attributes[4] is at
	 * least this value.
	 */
	private short getItemCost(int skillId) {
		return (short) GameUtil.lookup(world.canvas.skillTable, skillId, 3, 0, null, false);
	}
}
