/*
 * Drives menu tabs on a fresh game through the harness's key presses: skill points and their
 * reset, the world map's task mark and node cursor, the achievement list, and the system tab's
 * continue, help and exit. Each test first runs freshGame, which backs out of whatever is open and
 * starts a new game. buy sets the billing class's paid flag so mall offers go through. The checks
 * read game fields directly or count painted pixels of fixed colours.
 */
package app.pet;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import app.ui.AchievementScreen;
import app.ui.NodeMapScreen;
import app.ui.SkillScreen;

/** The other version's four tabs of the menu: skills, world map, achievements, system. */
public class FourTabsTest extends GameHarness {
	/** Closes what a test left open (the harness starts a new game from the map), then a new game. */
	@Before
	public void freshGame() {
		// Answers an open dialog with fire and otherwise presses back, until no screen or dialog
		// is left and the state is the game; at most 10 presses, and it stops at once on the title
		// or with no world.
		for (int i = 0; i < 10 && canvas.world != null && GameUtil.state != GameUtil.SCENE_TITLE
				&& (world().screens.size() > 0 || dialogOpen() || GameUtil.state != GameUtil.SCENE_GAME); i++) {
			press(dialogOpen() ? -5 : -7);
		}
		newGame();
	}

	/** Buys mall offer (0: five levels, 1: 30000 gold) with the billing stand-in answering paid. */
	static void buy(int offer) throws Exception {
		// The finally resets the paid flag even when a press times out, so a failing test cannot
		// leave purchases free.
		setPaid(true);
		try {
			// Key -7 opens the mall, each -2 moves one offer down, fire buys, and the last -7
			// leaves.
			press(-7);
			for (int i = 0; i < offer; i++) {
				press(-2);
			}
			press(-5);
			press(-7);
		} finally {
			setPaid(false);
		}
	}

	/** The world map's mark of an accepted task (frames.txt 2066 part 1). */
	static final int TASK_MARK = 0xFFE020;
	/** The text colour of the achievement list and its description. */
	static final int TEXT = 0x5A362C;

	/** Walks with key until the player's tile coordinate (0 x, 1 y) is target. */
	static void walkTo(int key, int axis, int target) {
		// Each loop holds the key for one tick and rechecks the coordinate, failing after 10 s if
		// the target is never reached.
		long end = System.currentTimeMillis() + 10000;
		while (world().player.state[axis] != target) {
			assertTrue("walking to " + target, System.currentTimeMillis() < end);
			hold(key, 1);
		}
	}

	@Test
	public void skillsSpendPointsSetAQuickKeyShowDetailsAndReset() throws Exception {
		GameContext w = world();
		GameScreen hero = w.player;
		assertEquals("no points before a level-up", 0, hero.lootCount);
		openTab(2);
		assertTrue(topScreen() instanceof SkillScreen);
		SkillScreen screen = (SkillScreen) topScreen();
		press(-2);
		press(-2);
		press(-5);
		assertEquals("the options: add point, quick key, details", "[1, 3, 8]", java.util.Arrays.toString(screen.cache));
		// Fire on the first option, add point, with no points yields a refusal whose text starts
		// with strings[93].
		press(-5);
		assertTrue("refused without points", dialogOpen());
		assertTrue(dialogText(), dialogText().startsWith(w.strings[93]));
		press(-5);
		assertEquals(0, hero.skillTable[1][1]);
		press(-7);
		press(-7);

		buy(0);
		buy(1);
		// Five levels and 30000 gold together leave 25 points to spend.
		assertEquals(25, hero.lootCount);
		openTab(2);
		screen = (SkillScreen) topScreen();
		press(-2);
		press(-2);
		press(-5);
		press(-5);
		assertEquals("down the tree from skill 0 is skill 1, one point added", 1, hero.skillTable[1][1]);
		assertEquals(24, hero.lootCount);
		assertEquals("skill 0 untouched", 1, hero.skillTable[0][1]);
		press(-5);
		press(-2);
		press(-5);
		assertEquals("the quick key page", 1, screen.page);
		press(-4);
		press(-5);
		assertEquals("skill 1 on the quick slot of key 3", 1, hero.skillSlots[1]);
		press(-5);
		press(-2);
		press(-2);
		press(-5);
		assertEquals("the details page", 2, screen.page);
		// Counted on the details page and compared with page 0 after back, so more text-coloured
		// pixels prove the details drew extra text.
		int details = pixels(TEXT);
		press(-7);
		assertEquals(0, screen.page);
		assertTrue("the details showed more text", details > pixels(TEXT));
		press(-7);
		press(-7);
		assertEquals("back on the map", 0, w.accessState(0, 0, false));

		// 51 is the key code of the digit 3, the quick key just set for skill 1.
		press(51);
		assertEquals("key 3 fires skill 1", 1, hero.state[44]);
		assertEquals("its action", 14, hero.state[10]);

		// Sums column 1 over every skill row, so spent includes skill 0's point and the one just
		// added; the reset must return all of them on top of the 24 left.
		int spent = 0;
		for (int i = 0; i < hero.skillTable.length; i++) {
			spent += hero.skillTable[i][1];
		}
		openTab(2);
		press(-2);
		// 48 is the digit 0 key, which asks to reset the skills.
		press(48);
		assertTrue("reset asks first", dialogOpen());
		press(-5);
		assertEquals(w.strings[90], dialogText());
		press(-5);
		// 20000 is the 30000 bought less the 10000 the reset costs.
		assertEquals("the reset costs 10000 gold", 20000, hero.gold);
		assertEquals("every point comes back", 24 + spent, hero.lootCount);
		assertEquals(0, hero.skillTable[1][1]);
		assertEquals(-1, hero.skillSlots[1]);
	}

	@Test
	public void worldMapMarksTheAcceptedTaskBrowsesAndOpensTheTaskList() throws Exception {
		GameContext w = world();
		openTab(4);
		assertEquals("no task accepted, none marked", 0, pixels(TASK_MARK));
		press(-7);

		// The elder, south-west of the start, offers the task.
		hold(-2, 30);
		walkTo(-3, 0, 4);
		press(-1);
		press(-5);
		// Dialogs are answered with fire until the task screen is pushed.
		waitUntil("the offered task", () -> {
			if (dialogOpen()) {
				press(-5);
			}
			return w.screens.size() > 0;
		});
		assertTrue(topScreen() instanceof TaskScreen);
		press(-5);
		assertEquals("accepted", 1, w.taskData[0][0]);
		assertTrue("the forced view of the map", topScreen() instanceof NodeMapScreen);
		assertTrue("shows the task's node", pixels(TASK_MARK) > 0);
		// The map opened on accepting is only closed by confirm, not by back.
		press(-7);
		assertTrue("back does not leave it", topScreen() instanceof NodeMapScreen);
		press(-5);
		assertEquals("confirm leaves it", 0, w.screens.size());
		assertEquals(-1, w.selectedTask);
		settle();

		// To the field, east through the village.
		walkTo(-4, 0, 8);
		walkTo(-1, 1, 7);
		holdUntil(-4, "the field", () -> w.mapId == 1);
		settle();
		openTab(4);
		NodeMapScreen map = (NodeMapScreen) topScreen();
		assertTrue("the task's node is marked", pixels(TASK_MARK) > 0);
		// The cursor moves from node 1 right to node 2, then up to node 15.
		press(-2);
		assertEquals("the cursor starts on the field's node", (byte) 1, field(map, "currentNode"));
		press(-4);
		assertEquals((byte) 2, field(map, "currentNode"));
		press(-1);
		assertEquals((byte) 15, field(map, "currentNode"));
		press(-5);
		assertEquals("confirm opens the task list", 11, w.accessState(0, 0, false));
		assertTrue(topScreen() instanceof TaskScreen);
		assertEquals(-1, ItemMenu.state);
	}

	@Test
	public void achievementsShowALevelUpWithThePoints() throws Exception {
		GameContext w = world();
		// openTab(7) takes 9 - 7 = 2 presses left round the ring and must reach state 13.
		int points = w.points;
		assertEquals(0, w.achieved[16]);
		buy(0);
		assertEquals("level 6", 6, w.player.attributes[25]);
		assertEquals("level 5 reached", 1, w.achieved[16]);
		assertEquals(points + 5, w.points);
		openTab(7);
		AchievementScreen screen = (AchievementScreen) topScreen();
		int listed = pixels(TEXT);
		press(-2);
		assertEquals(1, ItemMenu.mode);
		assertEquals("the first entry is selected", 0, screen.tabIndex);
		assertTrue("its description opens", pixels(TEXT) > listed);
		// From entry 0, sixteen more downs reach entry 16, the level-5 achievement set above.
		for (int i = 0; i < 16; i++) {
			press(-2);
		}
		assertEquals(16, screen.tabIndex);
		press(-7);
		assertEquals("back closes the description", 0, ItemMenu.mode);
		press(-7);
		assertEquals(0, w.screens.size());
	}

	@Test
	public void systemTabContinuesShowsHelpAndExitsToTheTitle() {
		// Tab 8 is one press left; the first option down is continue.
		openTab(8);
		assertTrue(topScreen() instanceof app.ui.ShopMenu);
		press(-2);
		press(-5);
		assertEquals("continue closes the tab", 0, world().screens.size());
		assertEquals(0, world().accessState(0, 0, false));
		short x = world().player.attributes[0];
		hold(-4, 10);
		assertTrue("the game goes on", world().player.attributes[0] > x);

		openTab(8);
		// Three downs then fire open help, and back returns to the system tab with the cursor
		// where help left it, two more downs reaching exit.
		press(-2);
		press(-2);
		press(-2);
		press(-5);
		assertEquals("help", GameUtil.SCENE_HELP, GameUtil.state);
		assertTrue(TitleTest.brightPixels() > 0);
		press(-7);
		assertEquals(GameUtil.SCENE_GAME, GameUtil.state);
		assertTrue("back on the system tab", topScreen() instanceof app.ui.ShopMenu);

		press(-2);
		press(-2);
		press(-5);
		assertEquals("exit goes to the title", GameUtil.SCENE_TITLE, GameUtil.state);
		assertNull(canvas.world);
	}
}
