/*
 * Drives the town shop and the mall through simulated key presses on the shared harness canvas,
 * then checks gold, bag counts, purchases and screen state. Each test starts from a new game,
 * reaches the shopkeeper with walk and shopkeeper, and gets back the PetBattleScreen he opens;
 * ItemMenu.state tells which list or view is up. Challenge fees are measured by challenge as the
 * drop in gold across one fire press. backToTheMap runs after every test, so a test may end with a
 * message box or screen still open.
 */
package app.pet;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The town shopkeeper's screen (buy, sell, the bag view, the pet challenge) and the SMS mall on
 * the right soft key, then the rules they rest on: prices, the discount card, the sale value,
 * refusals, the challenge's turns and rewards, and each mall offer's grant.
 */
public class ShopTest extends GameHarness {
	/**
	 * A new game before each test is what makes the starting counts asserted below hold, such as
	 * 10 HP potions, no equipment and no purchases.
	 */
	@Before
	public void freshGame() {
		newGame();
	}

	/** Back to the map, whatever a test left open. */
	@After
	public void backToTheMap() {
		// A message box is closed with fire before back is pressed for the screens; the 20-press
		// cap ends the loop even if a screen never closes.
		for (int i = 0; i < 20 && (dialogOpen() || world().screens.size() > 0); i++) {
			press(dialogOpen() ? -5 : -7);
		}
	}

	/** Holds key until the player stands on tile (tx, ty). */
	static void walk(int key, int tx, int ty) {
		// Waiting for commandCooldown to reach 0 keeps the press from landing while the game still
		// ignores keys.
		waitUntil("the game takes keys", () -> canvas.commandCooldown == 0);
		canvas.keyPressed(key);
		waitUntil("the player reaches (" + tx + "," + ty + ")", () -> world().player.state[0] == tx && world().player.state[1] == ty);
		canvas.keyReleased(key);
		// The ten ticks after the release let the move finish before the next walk or press.
		ticks(10);
	}

	/**
	 * Walks from the square to below the shopkeeper at (16,5), talks and picks option 0 buy/sell,
	 * 1 the pet challenge, 2 just looking (the bag view); returns the screen opened.
	 */
	static PetBattleScreen shopkeeper(int option) {
		// From the starting square the walk goes right along row 8 to column 16, then up to row 6,
		// just below the shopkeeper; a player already in column 16 does not walk.
		if (world().player.state[0] != 16) {
			walk(-4, 16, 8);
			walk(-1, 16, 6);
		}
		press(-5);
		assertTrue("he asks what we want", dialogOpen());
		// Each down moves his choice one option, so option 2 presses down twice before fire.
		for (int i = 0; i < option; i++) {
			press(-2);
		}
		press(-5);
		waitUntil("the shop screen", () -> world().screens.size() > 0);
		// Access state 17 is the mode the shop screen runs in; the mall test sees 15 and a closed
		// screen 0.
		assertEquals(17, world().accessState(0, 0, false));
		return (PetBattleScreen) world().screens.lastElement();
	}

	/** The text of the open message box. */
	static String message() throws Exception {
		assertTrue("a message is shown", dialogOpen());
		return dialogText();
	}

	/** Closes the open message box after checking its text starts with text. */
	static void says(String text) throws Exception {
		String shown = message();
		assertTrue("'" + shown + "' starts with '" + text + "'", shown.startsWith(text));
		press(-5);
		assertFalse(dialogOpen());
	}

	/** The reveal counter of the challenge log's line (it shows from 10 x line on). */
	static int log(int line) {
		return ((int[]) world().entries.elementAt(line * 2 + 1))[0];
	}

	/** Moves the cursor of the shop's grid right until it stands on the offer of kind and id. */
	static void pick(PetBattleScreen shop, int kind, int id) {
		for (int i = 0; shop.listItems[shop.cursorRow][1] != kind || shop.listItems[shop.cursorRow][0] != id; i++) {
			// Fails once there have been more presses than offers, so a missing offer ends the
			// test instead of looping.
			assertTrue("the offer is listed", i < shop.listItems.length);
			press(-4);
		}
	}

	/** Challenges the selected record and skips its log with back; returns the gold it cost. */
	static int challenge() {
		int gold = world().player.gold;
		press(-5);
		assertEquals("the fight is in the log", 6, ItemMenu.state);
		int fee = gold - world().player.gold;
		// Back skips the rest of the log to the result message.
		press(-7);
		return fee;
	}

	@Test
	public void buyingTakesThePriceOffTheGold() throws Exception {
		GameContext w = world();
		w.player.gold = 1000;
		PetBattleScreen shop = shopkeeper(0);
		press(-5);
		assertEquals("the buy list", 2, ItemMenu.state);
		assertEquals("the offers of shop bit 0", 20, shop.listItems.length);
		press(-5);
		says("成功购买木剑");
		assertEquals(900, w.player.gold);
		assertEquals("one piece", 1, w.player.inventory.size());
		assertEquals(0, ((short[]) w.player.inventory.elementAt(0))[0]);
		pick(shop, 1, 0);
		press(-5);
		assertEquals("the quantity picker", 1, shop.menuState);
		// Each right press raises the quantity by one, from 1 to 3; 3 x 20 = 60 takes 900 gold to
		// 840 and 10 potions to 13.
		press(-4);
		press(-4);
		press(-5);
		says("成功购买小生命药水");
		assertEquals("3 potions at 20", 840, w.player.gold);
		assertEquals(13, w.player.bagItems[0][2]);
		assertEquals(0, shop.menuState);
	}

	@Test
	public void sellingPaysATenthOfTheValue() throws Exception {
		GameContext w = world();
		w.player.gold = 100;
		PetBattleScreen shop = shopkeeper(0);
		press(-5);
		press(-5);
		says("成功购买木剑");
		// Back leaves the buy list, down moves to sell, fire opens the sell list.
		press(-7);
		press(-2);
		press(-5);
		assertEquals("the sell list", 3, ItemMenu.state);
		assertEquals("the sword first, then the bag's stacks", 0, shop.listItems[0][0]);
		press(-5);
		// The sword bought at 100 sells for 10, a tenth, so the 0 gold left after buying becomes
		// 10.
		says(w.strings[86] + "10");
		assertEquals(10, w.player.gold);
		assertEquals(0, w.player.inventory.size());
		assertEquals("the HP potions", 0, shop.listItems[0][0]);
		press(-5);
		assertEquals("the quantity picker", 2, shop.menuState);
		// Two right presses sell 3 potions at 2 each (a tenth of 20): 10 + 6 = 16 gold and 7
		// potions left.
		press(-4);
		press(-4);
		press(-5);
		says(w.strings[86] + "6");
		assertEquals(16, w.player.gold);
		assertEquals(7, w.player.bagItems[0][2]);
	}

	@Test
	public void justLookingShowsTheBagView() {
		GameContext w = world();
		PetBattleScreen shop = shopkeeper(2);
		assertEquals("the bag menu", 1, ItemMenu.state);
		press(-5);
		assertEquals("the bag view", 4, ItemMenu.state);
		assertEquals("the weapon recipes", 1, shop.listItems.length);
		assertEquals(1, shop.listItems[0][0]);
		press(-7);
		assertEquals(1, ItemMenu.state);
		press(-2);
		press(-5);
		assertEquals("quit", 0, w.screens.size());
		assertEquals(0, w.accessState(0, 0, false));
	}

	@Test
	public void thePetChallengeFightsLineByLineAndRewardsAWin() throws Exception {
		GameContext w = world();
		w.player.gold = 100000;
		PetBattleScreen shop = shopkeeper(1);
		assertEquals("the challenge list", 5, ItemMenu.state);
		press(-5);
		assertEquals("the fee of the first record", 99900, w.player.gold);
		assertEquals(6, ItemMenu.state);
		int lines = w.entries.size() / 2;
		// A fresh log has not yet counted far enough to show its last line; the wait then sees the
		// counter grow by 20 over the ticks.
		assertTrue("not every line shows yet", log(0) < 10 * (lines - 1));
		int shown = log(0);
		waitUntil("the counters rise tick by tick", () -> log(0) >= shown + 20);
		press(-7);
		// Back pushes the counters to at least 100000, past every line's threshold.
		assertTrue("back shows the whole log", log(lines - 1) >= 100000);
		// Losses repeat the fight until battleCount counts a win; each loss goes back to the
		// challenge list (state 5).
		while (w.battleCount == 0) {
			says("挑战失败");
			assertEquals(5, ItemMenu.state);
			challenge();
		}
		says("挑战成功，获得小生命药水");
		assertEquals(5, ItemMenu.state);
		// The win's 1 to 3 potions come on top of the starting 10.
		assertTrue("1 to 3 potions", w.player.bagItems[0][2] > 10 && w.player.bagItems[0][2] <= 13);
		assertEquals("the first win's achievement", 1, w.achieved[25]);
		int gold = w.player.gold;
		press(-5);
		// battleOver is read by reflection; the long 60000 wait covers a log shown out tick by
		// tick.
		waitUntil("the whole log shows", () -> {
			try {
				return ((Boolean) field(shop, "battleOver")).booleanValue();
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}, 60000);
		press(-5);
		message();
		press(-5);
		assertEquals("fire settles the shown log and starts no other challenge", 5, ItemMenu.state);
		// Only the fee of the one challenge started after the win (100 for the first record) has
		// left the gold.
		assertEquals("one fee", gold - 100, w.player.gold);
		press(-7);
		assertEquals(0, w.screens.size());
	}

	@Test
	public void theMallAsksTheBillingStandInAndGrantsNothingUnpaid() throws Exception {
		GameContext w = world();
		press(-7);
		assertEquals("the right soft key opens the mall", 15, w.accessState(0, 0, false));
		ShopMenu mall = (ShopMenu) w.screens.lastElement();
		assertEquals(5, mall.itemCount);
		for (int offer = 0; offer < mall.itemCount; offer++) {
			assertEquals(offer, mall.tabIndex);
			press(-5);
			if (offer == 2) {
				says("未开启飞行剧情");
			}
			assertFalse(dialogOpen());
			// Down moves to the next offer; after the fifth it wraps back to offer 0.
			press(-2);
		}
		assertEquals("five offers, then the first again", 0, mall.tabIndex);
		assertEquals(1, w.player.attributes[25]);
		assertEquals(0, w.player.gold);
		assertEquals(0, w.player.inventory.size());
		// Unpaid, no offer records a purchase.
		assertArrayEquals(new int[8], canvas.purchases);
		press(-7);
		assertEquals(0, w.screens.size());
		assertEquals(0, w.accessState(0, 0, false));
	}

	// ---------------------------------------------------------------- the rules

	@Test
	public void pricesHalveWithTheDiscountCardOfKeyZero() throws Exception {
		GameContext w = world();
		w.player.gold = 1000;
		PetBattleScreen shop = shopkeeper(0);
		press(-5);
		// Key code 48 is MIDP's KEY_NUM0, the key that buys the discount card; unpaid it does
		// nothing.
		press(48);
		assertFalse("unpaid: nothing is said", dialogOpen());
		assertEquals(0, canvas.discounts[0]);
		setPaid(true);
		press(48);
		assertEquals("the card", 1, canvas.purchases[0]);
		press(48);
		says("已经购买打折卡");
		press(-5);
		says("成功购买木剑");
		// Halved prices: 100 becomes 50 (1000 to 950), then two potions at 10 take 950 to 930.
		assertEquals("100 halved", 950, w.player.gold);
		pick(shop, 1, 0);
		press(-5);
		press(-4);
		press(-5);
		says("成功购买");
		assertEquals("2 potions at 20 halved", 930, w.player.gold);
	}

	@Test
	public void buyingIsRefusedWithoutGoldOrRoom() throws Exception {
		GameContext w = world();
		// With 10 gold both the 100 sword and a single 20 potion are refused with strings[85].
		w.player.gold = 10;
		PetBattleScreen shop = shopkeeper(0);
		press(-5);
		press(-5);
		says(w.strings[85]);
		assertEquals(0, w.player.inventory.size());
		pick(shop, 1, 0);
		press(-5);
		press(-5);
		says(w.strings[85]);
		assertEquals("the picker closes", 0, shop.menuState);
		assertEquals(10, w.player.gold);
		assertEquals(10, w.player.bagItems[0][2]);
		w.player.bagItems[0][2] = 97;
		w.player.gold = 1000;
		press(-5);
		// From quantity 1, left wraps to the most that fits, 99 - 97 = 2; 2 x 20 = 40 takes 1000
		// to 960.
		press(-3);
		press(-5);
		says("成功购买");
		assertEquals("left wraps to the most that fits: 2", 99, w.player.bagItems[0][2]);
		press(-5);
		// At 99 the stack is full, so fire refuses at once with strings[40] and opens no picker.
		says(w.strings[40] + ",不能购买");
		assertEquals("a full stack opens no picker", 0, shop.menuState);
		assertEquals(960, w.player.gold);
	}

	@Test
	public void theChallengeKeepsItsFeeAndItsTurnOrder() throws Exception {
		GameContext w = world();
		w.player.gold = 7000;
		shopkeeper(1);
		for (int record = 0; record < 2; record++) {
			press(-5);
			if (record == 0) {
				assertEquals("the pet starts at full HP", w.pet.stats[1], ((int[]) w.entries.elementAt(1))[1]);
			}
			String side = record == 0 ? "宠物" : "怪物";
			/**
			 * Lines starting with the damage word follow an attack and are skipped; the rest must
			 * alternate sides, the pet first against speed 3 and the monster first against speed
			 * 6. The last two lines are left out of the check.
			 */
			for (int i = 0; i < w.entries.size() / 2 - 2; i++) {
				String line = (String) w.entries.elementAt(2 * i);
				if (line.startsWith("造成")) {
					continue;
				}
				assertTrue("speed 5 against " + (record == 0 ? 3 : 6) + ": " + line, line.startsWith(side));
				side = side.equals("宠物") ? "怪物" : "宠物";
				if (line.startsWith("怪物攻击") && !line.endsWith("未命中")) {
					String hit = (String) w.entries.elementAt(2 * i + 2);
					// A monster hit that lands deals 20, or 40 as a critical.
					assertTrue("a plain hit deals at least 20: " + hit, hit.startsWith("造成20点") || hit.startsWith("造成40点暴击"));
				}
			}
			/**
			 * Back skips the log, fire closes the result, down moves to the next record.
			 */
			press(-7);
			press(-5);
			press(-2);
		}
		w.player.gold = 5000;
		int wins = w.battleCount;
		// Three downs move the cursor from record 2 to record 5, whose fee equals the 5000 gold.
		press(-2);
		press(-2);
		press(-2);
		assertEquals("the strongest record", 5000, challenge());
		says("挑战失败");
		assertEquals("the fee is kept", 0, w.player.gold);
		assertEquals(wins, w.battleCount);
		press(-5);
		says(w.strings[85]);
		assertEquals("no fight without the fee", 5, ItemMenu.state);
	}

	@Test
	public void eachRecordGivesItsReward() throws Exception {
		GameContext w = world();
		w.player.gold = 20000;
		// The raised pet attribute and HP let every record be won.
		w.pet.attributes[10] = 10000;
		w.pet.stats[1] = 30000;
		shopkeeper(1);
		// Record 0 is skipped; before and after are indexed by record number, so record 1 checks
		// materials 0 to 2, record 2 the stored item, record 3 the gold and record 4 material 3.
		press(-2);
		int materials = w.player.goodsCount;
		int[] before = { w.player.bagItems[0][2], w.player.bagItems[materials][2] + w.player.bagItems[materials + 1][2] + w.player.bagItems[materials + 2][2],
				w.player.storeItems[0][2], 0, w.player.bagItems[materials + 3][2] };
		for (int record = 1; record < 6; record++) {
			/**
			 * gold is read before challenge() runs, so it is the gold after the fee and after[3]
			 * is the reward alone, expected between 1200 and 1800.
			 */
			int gold = w.player.gold - challenge();
			assertTrue("a win", message().startsWith("挑战成功，获得"));
			press(-5);
			int[] after = { w.player.bagItems[0][2], w.player.bagItems[materials][2] + w.player.bagItems[materials + 1][2] + w.player.bagItems[materials + 2][2],
					w.player.storeItems[0][2], w.player.gold - gold, w.player.bagItems[materials + 3][2] };
			if (record < 5) {
				int got = after[record] - before[record];
				assertTrue("record " + record + " gives " + got, record == 3 ? got >= 1200 && got <= 1800 : got >= 1 && got <= 3);
				press(-2);
			}
		}
		assertEquals("record 5 gives equipment 13", 13, ((short[]) w.player.inventory.lastElement())[0]);
		assertEquals(5, w.battleCount);
		assertEquals("the last record's achievement", 1, w.achieved[26]);
	}

	@Test
	public void eachPaidMallOfferGrantsItsGoodsOnce() throws Exception {
		GameContext w = world();
		setPaid(true);
		// The flight offer is bought with flightStage at 1; unpaid at stage 0 it showed its
		// refusal message.
		w.player.flightStage = 1;
		press(-7);
		press(-5);
		// Offer 0 raises the level from 1 to 6.
		assertEquals("5 levels", 6, w.player.attributes[25]);
		assertEquals("double XP", 1, canvas.purchases[1]);
		press(-2);
		press(-5);
		assertEquals(30000, w.player.gold);
		assertEquals("double gold drops", 1, canvas.purchases[2]);
		press(-2);
		press(-5);
		says(w.strings[104]);
		assertEquals("flight", 1, canvas.purchases[7]);
		press(-5);
		says("已经购买飞行");
		press(-2);
		press(-5);
		assertEquals("the discount card", 1, canvas.purchases[0]);
		press(-5);
		says("已经购买打折卡");
		press(-2);
		press(-5);
		// Offer 4 adds four pieces, equipment ids 179 to 182 in order.
		assertEquals("the Thunder set", 4, w.player.inventory.size());
		for (int i = 0; i < 4; i++) {
			assertEquals(179 + i, ((short[]) w.player.inventory.elementAt(i))[0]);
		}
	}
}
