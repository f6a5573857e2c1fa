/*
 * Drives the game's tab menu with key presses on the running canvas, then checks player fields
 * such as attributes, gold, bag counts and worn item slots. Each test starts from a new game on
 * the map. The helpers walk the player, answer message boxes by their text, and paint the screen
 * again into a string so drawn text can be asserted. Several tests set fields or call grantReward
 * between closeMenu and openTab. The last two tests check the stat arithmetic behind equipping,
 * refining, inlaying and crafting.
 */
package app.pet;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The tab menu from the map and its app.pet screens: stats, equipment and bag, forge,
 * tasks, pet.
 */
public class TabsTest extends GameHarness {
	/**
	 * Back (-7) is pressed at most 20 times, so a screen that never closes can't hang setup. The
	 * world null check covers a run where no game exists yet. newGame runs either way.
	 */
	@Before
	public void freshGame() {
		// The last test may have left a box or the menu open: back out to the map first.
		for (int i = 0; i < 20 && canvas.world != null && (dialogOpen() || world().screens.size() > 0); i++) {
			press(-7);
		}
		newGame();
	}

	/** Waits for a message box, checks that it says what, and answers it with key. */
	private static void answer(String what, int key) {
		waitUntil("a message box", () -> dialogOpen());
		String text = dialogText();
		assertTrue("the box says " + what + ": " + text, text.indexOf(what) >= 0);
		// The current lines object is kept so the wait can also end when a follow-up box replaces
		// this one. Chained boxes, as in the refund flows, keep dialogOpen true, so the wait could
		// not end on that alone.
		Object box = lines();
		press(key);
		waitUntil("the box answered", () -> !dialogOpen() || lines() != box);
	}

	/** Everything the open screen and the message box draw as text, painted once more. */
	private static String screenText() {
		final StringBuffer text = new StringBuffer();
		// The image is only a paint target. What matters is the text collected by the overridden
		// draw calls.
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(GameUtil.screenWidth, GameUtil.screenHeight, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D awt = image.createGraphics();
		awt.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
		// Each drawString lands on its own line after a newline. That lets assertShows match a
		// whole drawn entry such as "\n2/2\n".
		javax.microedition.lcdui.Graphics g = new org.microemu.device.j2se.J2SEDisplayGraphics(awt,
				new org.microemu.device.j2se.J2SEMutableImage(GameUtil.screenWidth, GameUtil.screenHeight)) {
			int lastX, lastY;

			public void drawString(String s, int x, int y, int anchor) {
				text.append('\n').append(s);
				// Resetting lastY makes the next drawChar start a fresh line, even at the same y.
				lastY = -1;
			}

			/** The digit font draws a character at a time: one line per run. */
			public void drawChar(char c, int x, int y, int anchor) {
				// A new line starts when y changes or x does not advance. For example, chars at
				// x=10, 16, 22 on one y form one run, but a char back at x=10 starts another.
				if (y != lastY || x <= lastX) {
					text.append('\n');
				}
				text.append(c);
				lastX = x;
				lastY = y;
			}
		};
		canvas.paint(g);
		return text.toString();
	}

	private static void assertShows(String what) {
		String text = screenText();
		assertTrue("the screen shows " + what + ":\n" + text, text.indexOf(what) >= 0);
	}

	/** Walks along one axis until the player stands on the centre of tile column/row target. */
	private static void walkTo(boolean horizontal, int target) {
		GameContext w = world();
		// Both axes use tileSize[0]. With tileSize[0] of 16, row 12 gives 12*16+8 = 200 as the
		// centre pixel.
		int centre = target * w.tileSize[0] + w.tileSize[0] / 2;
		int now = w.player.attributes[horizontal ? 0 : 1];
		// -4 and -3 move right and left; -2 and -1 move down and up. The key is picked so each
		// step closes the gap.
		int key = horizontal ? (now < centre ? -4 : -3) : (now < centre ? -2 : -1);
		// keyPressed is called directly instead of press, so the key is held only once the command
		// cooldown has run out.
		waitUntil("the game takes keys", () -> canvas.commandCooldown == 0);
		canvas.keyPressed(key);
		try {
			// A 4-pixel tolerance allows for the player not landing exactly on the centre. The
			// finally releases the key even when the wait fails, so the next walk or test doesn't
			// start with it held.
			waitUntil("the player reaches " + target, () -> Math.abs(w.player.attributes[horizontal ? 0 : 1] - centre) <= 4);
		} finally {
			canvas.keyReleased(key);
		}
		ticks(2);
	}

	/** From the start, walks to the elder, talks and answers him until a screen of that class opens. */
	private static void talkToTheElderUntil(Class screen) {
		// Row 12, then column 5, from the new-game tile (6,8) puts the player beside the elder.
		// The left press turns toward him and fire talks.
		walkTo(false, 12);
		walkTo(true, 5);
		press(-3);
		press(-5);
		// Every box met while waiting is confirmed with fire, so the talk can run through any
		// number of boxes until the wanted screen is on top.
		waitUntil("the " + screen.getName(), () -> {
			if (dialogOpen()) {
				press(-5);
			}
			return screen.isInstance(topScreen());
		});
	}

	/**
	 * From the start, walks to the elder, talks and answers him until his task screen offers the
	 * task, accepts it and leaves the world map it opens.
	 */
	private static void acceptTheEldersTask() {
		GameContext w = world();
		talkToTheElderUntil(TaskScreen.class);
		press(-5);
		assertEquals("accepted", 1, w.taskData[0][0]);
		// Accepting opens a world map screen. Fire is pressed until no screen is left, and settle
		// lets the map run again.
		while (w.screens.size() > 0) {
			press(-5);
		}
		settle();
	}

	/** Backs out of the menu to the map. */
	private static void closeMenu() {
		while (world().screens.size() > 0) {
			press(-7);
		}
	}

	@Test
	public void theMenuOpensMovesBetweenTabsAndCloses() {
		GameContext w = world();
		// accessState(0, 0, false) reads the menu state: 6 is tab 0, 14 is tab 8 and 0 is closed,
		// so tab n reads 6+n.
		press(-6);
		assertEquals("the left soft key opens tab 0", 6, w.accessState(0, 0, false));
		assertTrue(topScreen() instanceof StatsScreen);
		// Each right press moves one tab. Only tabs 1, 3, 5 and 6 are checked by screen class.
		press(-4);
		assertTrue(topScreen() instanceof ItemPanel);
		press(-4);
		press(-4);
		assertTrue(topScreen() instanceof ItemMenu2);
		press(-4);
		press(-4);
		assertTrue(topScreen() instanceof TaskScreen);
		press(-4);
		assertTrue(topScreen() instanceof PetScreen);
		press(-4);
		press(-4);
		press(-4);
		assertTrue("right wraps from tab 8 to tab 0", topScreen() instanceof StatsScreen);
		// Left from tab 0 wraps to tab 8, and right comes back. The menu still holds a single
		// screen.
		press(-3);
		assertEquals("left wraps to tab 8", 14, w.accessState(0, 0, false));
		press(-4);
		assertEquals(1, w.screens.size());
		press(-7);
		assertEquals("back closes the menu", 0, w.accessState(0, 0, false));
		assertEquals(0, w.screens.size());
		// Holding left for 10 ticks must lower the pixel x, which shows the map is taking keys
		// again.
		short x = w.player.attributes[0];
		hold(-3, 10);
		assertTrue("the map takes the keys again", w.player.attributes[0] < x);
	}

	@Test
	public void statsSpendPointsAndRefundThemForGold() {
		GameContext w = world();
		GameScreen p = w.player;
		p.freePoints = 4;
		short str = p.attributes[7], agi = p.attributes[8], vit = p.attributes[9], intel = p.attributes[24];
		int hpMax = p.stats[1], mpMax = p.attributes[6];
		openTab(0);
		// The second fire spends a point on the first row. Each down and fire pair then spends on
		// the next row: strength, agility, vitality, intelligence.
		press(-5);
		press(-5);
		for (int i = 0; i < 3; i++) {
			press(-2);
			press(-5);
		}
		assertEquals(0, p.freePoints);
		assertEquals(str + 1, p.attributes[7]);
		assertEquals(agi + 1, p.attributes[8]);
		assertEquals(vit + 1, p.attributes[9]);
		assertEquals(intel + 1, p.attributes[24]);
		assertEquals("vitality adds 5 max HP", hpMax + 5, p.stats[1]);
		assertEquals("intelligence adds 5 max MP", mpMax + 5, p.attributes[6]);
		press(-5);
		assertEquals("no point left, nothing rises", intel + 1, p.attributes[24]);

		p.gold = 9999;
		// Key 0 (48) asks about the 10000-gold refund. With 9999 gold the second box refuses, and
		// neither gold nor points change.
		press(48);
		answer("10000", -5);
		answer("金钱不足", -5);
		assertEquals(9999, p.gold);
		assertEquals(0, p.freePoints);

		// 10500 gold leaves 500 after one refund. Answering the first box with back (-7) cancels
		// it.
		p.gold = 10500;
		press(48);
		answer("10000", -7);
		assertEquals("no at the confirm keeps the gold", 10500, p.gold);
		press(48);
		answer("10000", -5);
		answer("归还", -5);
		assertEquals(500, p.gold);
		// The refund gives back all 4 spent points and takes off each +1. Max HP and max MP each
		// drop back by 5.
		assertEquals(4, p.freePoints);
		assertEquals(str, p.attributes[7]);
		assertEquals(agi, p.attributes[8]);
		assertEquals(vit, p.attributes[9]);
		assertEquals(intel, p.attributes[24]);
		assertEquals(hpMax, p.stats[1]);
		assertEquals(mpMax, p.attributes[6]);
		// A second paid refund shows the same boxes, but with nothing spent the points stay at 4
		// and strength stays at base.
		p.gold = 10000;
		press(48);
		answer("10000", -5);
		answer("归还", -5);
		assertEquals("a second refund has no points to give back", 4, p.freePoints);
		assertEquals(str, p.attributes[7]);
	}

	/** Opens tab 1 and its slot column at slot (0-8; 8 lists the bag's stacks), with the grid focused. */
	private static void openBag(int slot) {
		openTab(1);
		press(-5);
		// Key 3 (51) steps the slot column down once per slot. The final down moves focus into the
		// grid.
		for (int i = 0; i < slot; i++) {
			press(51);
		}
		press(-2);
	}

	/** Opens the bag at slot and wears its first piece; the box asks about the piece named. */
	private static void wearFromBag(int slot, String name) {
		openBag(slot);
		// Two fires select the first piece in the grid and its first option. The confirm box names
		// the piece.
		press(-5);
		press(-5);
		answer(name, -5);
	}

	@Test
	public void equipAPieceFromTheBag() {
		GameContext w = world();
		GameScreen p = w.player;
		// Type-0 grants land in inventory as short[] pieces. The worn slot stores the item id plus
		// one: item 1 is stored as 2.
		p.grantReward(1, 0, 1, false);
		short attack = p.attributes[23], str = p.attributes[7];
		wearFromBag(0, "精铁剑");
		assertEquals("the new sword is worn", 2, p.itemSlots[0][0]);
		assertEquals(2, p.attributes[15]);
		assertEquals("attack 10 -> 22", attack + 12, p.attributes[23]);
		assertEquals("strength +1 -> +3", str + 2, p.attributes[7]);
		assertEquals("the old sword went to the bag", 1, p.inventory.size());
		assertEquals(0, ((short[]) p.inventory.elementAt(0))[0]);
		// Up leaves the grid, so the worn slots are drawn and show the new sword's name.
		press(-1);
		assertShows("精铁剑");
		closeMenu();
		p.grantReward(15, 0, 1, false);
		int dodge = p.effectTimers[1], drop = p.effectTimers[7];
		// Slot 7 holds the wings. Item 15 worn stores 16 in attributes[22], the same id plus one.
		wearFromBag(7, "精钢翼");
		assertEquals("the wings are worn", 16, p.attributes[22]);
		// Mask 130 is 2+128, so bits 1 and 7 are set, and each adds 2 to its effect timer.
		assertEquals("resist mask 130: bit 1 dodge +2", dodge + 2, p.effectTimers[1]);
		assertEquals("and bit 7 drop +2", drop + 2, p.effectTimers[7]);
	}

	@Test
	public void useAnHpAndAnMpPotionAndALuckyBag() {
		GameContext w = world();
		GameScreen p = w.player;
		// HP 10 and MP 0 leave room for each 50-point potion to count in full.
		p.stats[0] = 10;
		p.attributes[4] = 0;
		// Item 50 of type 6 stacks at bagItems[50]. It is used as the third stack after the HP and
		// MP potions.
		p.grantReward(50, 6, 1, false);
		int gold = p.gold;
		openBag(8);
		press(-5);
		press(-5);
		assertEquals("an HP potion heals 50", 60, p.stats[0]);
		assertEquals(9, p.bagItems[0][2]);
		// Right (-4) moves to the next stack, and two fires use it.
		press(-4);
		press(-5);
		press(-5);
		assertEquals("an MP potion restores 50", 50, p.attributes[4]);
		assertEquals(9, p.bagItems[4][2]);
		press(-4);
		press(-5);
		press(-5);
		answer("恭喜你获得了", -5);
		assertTrue("the bag always pays 300 gold +-20%", p.gold >= gold + 240 && p.gold <= gold + 360);
		assertEquals(0, p.bagItems[50][2]);
	}

	/** Refines the worn weapon with the stone at picker row stone and answers the result. */
	private static boolean refineWeapon(int stone) {
		press(-5);
		press(-5);
		// The down presses pick the stone row. Row 0 is the ordinary stone 48 and row 1 is the
		// blessed stone 49.
		for (int i = 0; i < stone; i++) {
			press(-2);
		}
		press(-5);
		waitUntil("a message box", () -> dialogOpen());
		// Success or failure is read from the box text. Any other box fails the assert.
		boolean ok = dialogText().indexOf("精炼成功") >= 0;
		assertTrue(dialogText(), ok || dialogText().indexOf("精炼失败") >= 0);
		press(-5);
		return ok;
	}

	@Test
	public void refineTheWornWeaponUpToThePlusNineCap() {
		GameContext w = world();
		GameScreen p = w.player;
		openTab(1);
		press(-5);
		press(-5);
		press(-5);
		// With no stone in the bag the picker shows the no-material text, and fire leaves the
		// level at 0.
		assertShows("没有材料");
		press(-5);
		assertEquals("nothing to refine with", 0, p.itemSlots[0][8]);
		closeMenu();
		// Nine blessed stones cover any climb to +9, because each one adds a level and the loop
		// above has already reached at least +1.
		p.grantReward(48, 6, 99, false);
		p.grantReward(49, 6, 9, false);
		openTab(1);
		press(-5);
		int attack = p.attributes[23];
		boolean failed = false;
		// Ordinary stones are used until the first failure. Each success at level L adds 3*(L+1)
		// attack; for example, reaching +2 adds 3 and then 6.
		while (!failed) {
			int level = p.itemSlots[0][8];
			failed = !refineWeapon(0);
			if (failed) {
				assertEquals("a failure keeps the level", level, p.itemSlots[0][8]);
			} else {
				assertEquals(level + 1, p.itemSlots[0][8]);
				attack += 3 * (level + 1);
			}
			assertEquals("the weapon gains rarity x 3 x level", attack, p.attributes[23]);
		}
		assertTrue("level 0 always succeeds", p.itemSlots[0][8] > 0);
		while (p.itemSlots[0][8] < 9) {
			assertTrue("the blessed stone always succeeds", refineWeapon(1));
		}
		// 3*(1+2+…+9) = 3*45 = 135 on top of the base attack of 10.
		assertEquals("+1 .. +9 add 3 x 45 attack", 10 + 135, p.attributes[23]);
		// The stone total is saved so the capped attempt can be shown to spend none.
		int stones = p.bagItems[48][2] + p.bagItems[49][2];
		press(-5);
		press(-5);
		answer("精炼已达最高级", -5);
		assertEquals(9, p.itemSlots[0][8]);
		assertEquals("the cap spends no stone", stones, p.bagItems[48][2] + p.bagItems[49][2]);
	}

	@Test
	public void inlayGemsAndEnchantTheWornWeapon() {
		GameContext w = world();
		GameScreen p = w.player;
		short str = p.attributes[7], agi = p.attributes[8];
		openTab(1);
		press(-5);
		press(-5);
		// One down from the refine row reaches inlay. With no gem the picker shows the no-material
		// text.
		press(-2);
		press(-5);
		press(-5);
		assertShows("没有材料");
		closeMenu();
		// Item 8 gives gem 1 (red), item 14 gives gem 7 (green), and item 44 gives enchant 1.
		p.grantReward(8, 6, 1, false);
		p.grantReward(14, 6, 1, false);
		p.grantReward(44, 6, 1, false);
		openTab(1);
		press(-5);
		press(-5);
		press(-2);
		press(-5);
		press(-5);
		press(-5);
		// itemSlots[0][5] holds the gem id, not the item id.
		assertEquals("the socket holds gem 1", 1, p.itemSlots[0][5]);
		assertEquals("the red gem adds 2 strength", str + 2, p.attributes[7]);
		assertEquals(0, p.bagItems[8][2]);
		// Inlaying over a filled socket replaces the gem: the red gem's strength comes off before
		// the green gem's agility is added.
		press(-5);
		press(-2);
		press(-5);
		press(-5);
		press(-5);
		assertEquals("the green gem replaces it", 7, p.itemSlots[0][5]);
		assertEquals("the red gem's strength is gone", str, p.attributes[7]);
		assertEquals(agi + 2, p.attributes[8]);
		assertEquals(0, p.bagItems[14][2]);

		press(-5);
		// Two downs reach the enchant row. itemSlots[0][4] holds the enchant id.
		press(-2);
		press(-2);
		press(-5);
		press(-5);
		press(-5);
		assertEquals("the weapon holds enchant 1", 1, p.itemSlots[0][4]);
		assertEquals(0, p.bagItems[44][2]);
	}

	@Test
	public void detailsAndDiscardABagPiece() {
		GameContext w = world();
		GameScreen p = w.player;
		p.grantReward(2, 0, 1, false);
		openBag(1);
		// On the piece's options, two downs reach the details entry and three reach discard.
		press(-5);
		press(-2);
		press(-2);
		press(-5);
		assertShows("硝制兽皮缝成的头盔");
		press(-7);
		press(-5);
		press(-2);
		press(-2);
		press(-2);
		press(-5);
		answer("确定要丢弃这件物品吗", -7);
		assertEquals("no keeps it", 1, p.inventory.size());
		// After back, a single fire brings the same discard question again.
		press(-5);
		answer("确定要丢弃这件物品吗", -5);
		assertEquals(0, p.inventory.size());
	}

	@Test
	public void forgeARecipeWithAndWithoutItsIngredients() {
		GameContext w = world();
		GameScreen p = w.player;
		// Type-5 grant n lands at bagItems[goodsCount + n], so the ore is bagItems[ore] and the
		// herb is bagItems[ore+1].
		int ore = p.goodsCount;
		openTab(3);
		press(-5);
		press(-5);
		assertShows("精铁剑");
		// Counts are drawn as owned/needed. The newlines make the match cover a whole drawn
		// string.
		assertShows("\n0/2\n");
		press(-5);
		press(-5);
		answer("材料不足，无法合成", -5);
		assertEquals("nothing is spent", 10, p.bagItems[0][2]);
		assertEquals(1, p.itemSlots[0][0]);
		closeMenu();

		p.grantReward(0, 5, 2, false);
		p.grantReward(1, 5, 2, false);
		openTab(3);
		press(-5);
		press(-5);
		// Two ores show 2/2 and the worn base 1/1. 10/1 matches the 10 potions, one of which the
		// craft spends (10 to 9).
		assertShows("\n2/2\n");
		assertShows("\n1/1\n");
		assertShows("\n10/1\n");
		press(-5);
		press(-5);
		answer("精铁剑X1", -5);
		// With no sword in the bag the worn one is the base, so the craft upgrades it in place and
		// the inventory stays empty.
		assertEquals("the worn base became the new sword", 2, p.itemSlots[0][0]);
		assertEquals(2, p.attributes[15]);
		// Attack may come out as 22 or 24, so the crafted sword's bonus can vary.
		assertTrue("its attack is worn", p.attributes[23] == 22 || p.attributes[23] == 24);
		assertEquals(0, p.bagItems[ore][2]);
		assertEquals(9, p.bagItems[0][2]);
		assertEquals(0, p.inventory.size());

		// Back, then fire. Key 1 (49) picks recipe row 1 and key 0 (48) crafts it, spending the
		// herb and raising the potions from 9 to 10.
		press(-7);
		press(-5);
		press(49);
		press(-5);
		press(48);
		answer("合成成功！获得小生命药水X1", -5);
		assertEquals("key 0 crafts the potion", 10, p.bagItems[0][2]);
		assertEquals(0, p.bagItems[ore + 1][2]);
	}

	@Test
	public void theTaskTabListsTheAcceptedTaskAndOpensTheWorldMap() {
		GameContext w = world();
		openTab(5);
		// With no task accepted the tab shows the no-task text.
		assertShows("无任务");
		closeMenu();
		acceptTheEldersTask();
		openTab(5);
		// Down selects the accepted task. Right and left page its description, which is cut to fit
		// its box.
		press(-2);
		assertShows("村长的委托");
		assertShows("收集铁矿石   0/3");
		assertTrue("the text is longer than its box", screenText().indexOf("灵兽会跟随你") < 0);
		press(-4);
		assertShows("灵兽会跟随你");
		assertTrue("the first lines paged out", screenText().indexOf("收集铁矿石") < 0);
		press(-3);
		assertShows("收集铁矿石   0/3");
		press(-5);
		// Confirm on the task tab sets state 10. Two ticks let the world map screen come on top.
		assertEquals("confirm opens the world map", 10, w.accessState(0, 0, false));
		ticks(2);
		assertTrue(topScreen() instanceof app.ui.NodeMapScreen);
	}

	@Test
	public void thePetTabOpensAfterTheEldersTutorial() {
		GameContext w = world();
		GameScreen p = w.player;
		Unit pet = w.pet;
		openTab(6);
		// Before the tutorial, fire and then down each raise the box saying the feature is not
		// open.
		press(-5);
		answer("该功能尚未开启", -5);
		press(-2);
		answer("该功能尚未开启", -5);
		closeMenu();

		acceptTheEldersTask();
		// From the elder, column 14 and a step up reach the chest. Fire opens it, and the wait
		// checks the first goods stack for three ores.
		walkTo(true, 14);
		walkInto(-1);
		press(-5);
		waitUntil("the chest by the well gives three iron ores", () -> p.bagItems[p.goodsCount][2] == 3);
		settle();
		// Talking to the elder with the ores unlocks the feature, gives the rations and opens the
		// pet screen.
		talkToTheElderUntil(PetScreen.class);
		assertTrue(p.featureUnlocked);
		assertEquals("the tutorial gives 10 rations", 10, p.storeItems[0][2]);

		// Fire on the first row toggles follow. Turning it back on moves the pet onto the player's
		// tile.
		press(-5);
		assertTrue(p.petFollows);
		press(-5);
		assertFalse("the pet stops following", p.petFollows);
		press(-5);
		assertTrue(p.petFollows);
		assertEquals("the pet comes to the player", p.state[0], pet.state[0]);
		assertEquals(p.state[1], pet.state[1]);

		// lootCount is spent like the player's free points: four rows, each +1, and vitality also
		// adds 5 max HP.
		p.lootCount = 4;
		short str = pet.attributes[7], agi = pet.attributes[8], vit = pet.attributes[9], intel = pet.attributes[24];
		int hpMax = pet.stats[1];
		for (int i = 0; i < 4; i++) {
			press(-2);
			press(-5);
		}
		assertEquals(0, p.lootCount);
		assertEquals(str + 1, pet.attributes[7]);
		assertEquals(agi + 1, pet.attributes[8]);
		assertEquals(vit + 1, pet.attributes[9]);
		assertEquals(intel + 1, pet.attributes[24]);
		assertEquals(hpMax + 5, pet.stats[1]);

		// The fifth row feeds a ration from storeItems[0]. It adds 1 vitality and 5 max HP without
		// spending a point.
		press(-2);
		press(-5);
		press(-5);
		assertEquals("a ration adds 1 vitality", vit + 2, pet.attributes[9]);
		assertEquals(hpMax + 10, pet.stats[1]);
		assertEquals(9, p.storeItems[0][2]);

		// Gold here is below 10000, so the reset is refused and lootCount stays 0.
		press(48);
		answer("是否花费10000金重置宠物属性点数", -5);
		answer("金钱不足", -5);
		assertEquals(0, p.lootCount);
		p.gold = 10000;
		press(48);
		answer("是否花费10000金重置宠物属性点数", -5);
		// The reset returns the 4 points and their +1s but keeps the ration's vitality, so max HP
		// stays at base +5.
		answer("属性点已全部归还", -5);
		assertEquals(0, p.gold);
		assertEquals(4, p.lootCount);
		assertEquals(str, pet.attributes[7]);
		assertEquals(agi, pet.attributes[8]);
		assertEquals("the ration stays", vit + 1, pet.attributes[9]);
		assertEquals(intel, pet.attributes[24]);
		assertEquals(hpMax + 5, pet.stats[1]);
	}

	// ---------------------------------------------------------------- the rules the jobs rest on

	@Test
	public void statSumsFollowRefiningInlayingEnchantingAndSwappingPieces() {
		GameContext w = world();
		GameScreen p = w.player;
		// The grants are sword item 1, armour item 10, two gems, the enchant and three blessed
		// stones. The baselines below are taken after them.
		p.grantReward(1, 0, 1, false);
		p.grantReward(10, 0, 1, false);
		p.grantReward(8, 6, 1, false);
		p.grantReward(14, 6, 1, false);
		p.grantReward(44, 6, 1, false);
		p.grantReward(49, 6, 3, false);
		int hp = p.stats[1], str = p.attributes[7], agi = p.attributes[8], vit = p.attributes[9];
		int armour = p.attributes[12], attack = p.attributes[23];

		// The worn leather armour (armour 5, HP +30): a refine adds its rarity 1 to armour.
		openTab(1);
		press(-5);
		// Two key-3 presses reach slot 2, the worn armour, and the fires run the refine.
		press(51);
		press(51);
		press(-5);
		press(-5);
		press(-5);
		answer("精炼成功", -5);
		assertEquals(1, p.itemSlots[2][8]);
		assertEquals(armour + 1, p.attributes[12]);
		// Steel armour (armour 7, HP +40, vitality +1) replaces it, refine bonus and all.
		press(-2);
		press(-5);
		press(-5);
		answer("精钢甲", -5);
		// Armour item 10 stores 11. HP loses 30, gains 40, and gains another 5 from the vitality
		// +1.
		assertEquals(11, p.itemSlots[2][0]);
		assertEquals(armour - 5 + 7, p.attributes[12]);
		assertEquals(hp - 30 + 40 + 5, p.stats[1]);
		assertEquals(vit + 1, p.attributes[9]);
		// The +1 leather armour back: its refine comes with it.
		press(-5);
		press(-5);
		answer("皮甲", -5);
		// The refine level is kept in the piece's short[], so it returns with the piece.
		assertEquals(1, p.itemSlots[2][8]);
		assertEquals(armour + 1, p.attributes[12]);
		assertEquals(hp, p.stats[1]);
		assertEquals(vit, p.attributes[9]);
		closeMenu();

		// The steel sword in the bag: refine, a gem in each of its two sockets, an enchant. A piece
		// in the bag changes no stat.
		openBag(0);
		press(-5);
		press(-2);
		press(-5);
		press(-5);
		answer("精炼成功", -5);
		// These presses run two inlays and the enchant through the option lists in turn; only the
		// resulting short[] fields are checked.
		press(-5);
		press(-2);
		press(-2);
		press(-5);
		press(-5);
		press(-5);
		press(-5);
		press(-2);
		press(-2);
		press(-5);
		press(-2);
		press(-5);
		press(-5);
		press(-5);
		press(-2);
		press(-2);
		press(-2);
		press(-5);
		press(-5);
		press(-5);
		short[] sword = (short[]) p.inventory.elementAt(0);
		assertEquals("+1", 1, sword[8]);
		assertEquals("socket 1: the red gem", 1, sword[5]);
		assertEquals("socket 2: the green gem", 7, sword[6]);
		assertEquals("enchant 1", 1, sword[4]);
		assertEquals(attack, p.attributes[23]);
		assertEquals(str, p.attributes[7]);
		// Worn, all of it counts: attack 22 + rarity 3 x 3 x 1, strength +3 +2, agility +2.
		press(-5);
		press(-5);
		answer("精铁剑", -5);
		assertEquals(attack - 10 + 22 + 9, p.attributes[23]);
		assertEquals(str - 1 + 3 + 2, p.attributes[7]);
		assertEquals(agi + 2, p.attributes[8]);
		assertEquals(1, p.itemSlots[0][4]);
		// The wooden sword back: every bonus of the steel one comes off.
		press(-5);
		press(-5);
		answer("木剑", -5);
		assertEquals(attack, p.attributes[23]);
		assertEquals(str, p.attributes[7]);
		assertEquals(agi, p.attributes[8]);
		// The armour keeps its +1 throughout, so the weapon swaps change only weapon-driven sums.
		assertEquals(armour + 1, p.attributes[12]);
		assertEquals(hp, p.stats[1]);
	}

	@Test
	public void craftingTakesTheBaseFromTheBagAndStopsAtAFullStack() {
		GameContext w = world();
		GameScreen p = w.player;
		int ore = p.goodsCount;
		// Two ores, a spare wooden sword (item 0) in the bag and four herbs. The potions are set
		// to 0, so the sword recipe is one ingredient short.
		p.grantReward(0, 5, 2, false);
		p.grantReward(0, 0, 1, false);
		p.grantReward(1, 5, 4, false);
		p.bagItems[0][2] = 0;
		openTab(3);
		press(-5);
		press(-5);
		press(48);
		answer("材料不足，无法合成", -5);
		assertEquals("one ingredient short spends none", 2, p.bagItems[ore][2]);
		assertEquals(1, p.inventory.size());
		closeMenu();

		// 99 potions fill that stack. A gem written into the bag sword's socket field [5] shows
		// the crafted piece keeps it.
		p.grantReward(0, 6, 99, false);
		((short[]) p.inventory.elementAt(0))[5] = 1;
		openTab(3);
		press(-5);
		press(-5);
		press(48);
		answer("精铁剑X1", -5);
		// A sword in the bag is used as the base ahead of the worn one.
		assertEquals("the worn sword stays", 1, p.itemSlots[0][0]);
		assertEquals("the bag's wooden sword, gem and all, became the steel one", 1, p.inventory.size());
		assertEquals(1, ((short[]) p.inventory.elementAt(0))[0]);
		assertEquals(0, p.bagItems[ore][2]);
		assertEquals(98, p.bagItems[0][2]);

		// With the potion stack back at 99, the potion recipe's output would overflow. It is
		// refused before any herb is spent.
		p.bagItems[0][2] = 99;
		press(-7);
		press(-5);
		press(49);
		press(-5);
		press(48);
		answer("该物品已达上限99个", -5);
		assertEquals("a full stack spends no herb", 4, p.bagItems[ore + 1][2]);
		assertEquals(99, p.bagItems[0][2]);
	}
}
