package app.pet;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.Test;

import app.ui.NodeMapScreen;

/**
 * Scripts and events: talking, choices, the elder's task, rewards, chests, the inn's
 * save and the title's continue, warps and teleports, the intro, the paid gates, achievements,
 * and the script runner's waits. Each test starts a new game in the town and walks there.
 */
public class ScriptTest extends GameHarness {
	static final int ELDER = 1, CHEST = 2, INN = 3, GUARD = 5, LOCKED_CHEST = 6, INTRO = 8;

	@Before
	public void freshGame() {
		newGame();
	}

	// ---------------------------------------------------------------- helpers

	/** The open message box's text (its wrapped lines joined) and options, "|"-separated. */
	static String shown() throws Exception {
		StringBuffer b = new StringBuffer();
		b.append(dialogText());
		String[] options = (String[]) field(world().dialogManager, "options");
		for (int i = 0; options != null && i < options.length; i++) {
			b.append('|').append(options[i]);
		}
		return b.toString();
	}

	/** Script text k of script n of the map as the message box shows it: prompt|option|option. */
	static String text(int n, int k) {
		String s = world().scriptTexts[n][k];
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			b.append(s.charAt(i) == '\n' ? '|' : s.charAt(i));
		}
		return b.toString();
	}

	/** Waits for the message box, checks what it shows, and picks the option (0 the first). */
	static void answer(String expected, int option) throws Exception {
		answer(null, expected, option);
	}

	static void answer(String message, String expected, int option) throws Exception {
		waitUntil("a message box", () -> dialogOpen());
		assertEquals(message, expected, shown());
		for (int i = 0; i < option; i++) {
			press(-2);
		}
		press(-5);
	}

	/** Holds key until the player's centre reaches or passes the centre of tile target on that axis. */
	static void walk(int key, int target) {
		GameContext w = world();
		boolean across = key == -3 || key == -4;
		int sign = key == -3 || key == -1 ? -1 : 1;
		int goal = target * w.tileSize[0] + w.tileSize[0] / 2;
		holdUntil(key, "the player reaches " + target, () -> (w.player.attributes[across ? 0 : 1] - goal) * sign >= 0);
	}

	/** From the start (6,8): down to row 12, then left into the elder (4,12). */
	static void toElder() {
		walk(-2, 12);
		walkInto(-3);
	}

	/** From the elder: right to column 14, then up into the chest (14,10). */
	static void elderToChest() {
		walk(-4, 14);
		walkInto(-1);
	}

	/** From the start: up to the road (row 7), left to column 4, up into the innkeeper (4,5). */
	static void toInn() {
		walk(-1, 7);
		walk(-3, 4);
		walkInto(-1);
	}

	/**
	 * From the start (or column 7): up to row 4, down onto row 6 below the shopkeeper, then right
	 * into the guard (17,6).
	 */
	static void toGuard() {
		walk(-1, 4);
		walk(-2, 6);
		walkInto(-4);
	}

	/** From the start: down to row 13, right to column 17, up into the locked chest (17,12). */
	static void toLockedChest() {
		walk(-2, 13);
		walk(-4, 17);
		walkInto(-1);
	}

	/** Closes the open screens with back. */
	static void closeScreens() {
		for (int i = 0; i < 4 && topScreen() != null; i++) {
			press(-7);
		}
		assertNull(topScreen());
	}

	/** The map unit whose script is n. */
	static Unit scriptUnit(int n) {
		return unitWith(8, n);
	}

	/** The material count of row id (materials follow the goods in the bag). */
	static int material(int id) {
		GameScreen p = world().player;
		return p.bagItems[p.goodsCount + id][2];
	}

	/** Talks to the elder at stage 4 with yes and the first option, up to his task offer. */
	static void talkUpToTheOffer() throws Exception {
		toElder();
		press(-5);
		answer(text(ELDER, 0) + "|是|否", 0);
		answer(text(ELDER, 1), 0);
		answer(text(ELDER, 3), 0);
		answer(text(ELDER, 4), 0);
		waitUntil("the task screen", () -> topScreen() instanceof TaskScreen);
	}

	/** Accepts the offered task and closes the task map it leads to. */
	static void acceptTheTask() {
		press(-5);
		assertTrue("the task map follows", topScreen() instanceof NodeMapScreen);
		press(-5);
		settle();
	}

	// ---------------------------------------------------------------- the jobs

	/** Fire facing the elder runs his talk record; no and the second choice reach their own lines. */
	@Test
	public void talkingShowsTheTextAndYesNoAndAChoiceBranch() throws Exception {
		toElder();
		assertEquals("the elder is in front", 3, world().player.state[9]);
		press(-5);
		assertEquals("a talk record runs", 18, world().accessState(0, 0, false));
		answer(text(ELDER, 0) + "|是|否", 1);
		answer("no gives the modest line, not the praise", text(ELDER, 2), 0);
		answer(text(ELDER, 3), 1);
		answer("the second choice gives the chest hint, not the monsters", text(ELDER, 5), 0);
		waitUntil("the task offer", () -> topScreen() instanceof TaskScreen);
		acceptTheTask();
	}

	/**
	 * The elder's offer (TaskScreen's single view, then NodeMapScreen's forced view), his check
	 * before and after the chest's ore, and the hand-in with its rewards: potions by opcode 3, a
	 * piece of equipment and gold by opcode 6, XP by opcode 7.
	 */
	@Test
	public void aTaskIsOfferedAcceptedProgressesAndIsCheckedAndRewarded() throws Exception {
		GameContext w = world();
		GameScreen p = w.player;
		assertEquals("the intro set the elder's stage", 4, w.counters[0][ELDER]);
		talkUpToTheOffer();
		TaskScreen offer = (TaskScreen) topScreen();
		assertEquals("the single view of task 0", 0, ItemMenu.state);
		assertTrue(offer.hints[2], offer.hints[2].endsWith("0/3"));
		press(-7);
		assertSame("back does not decline", offer, topScreen());
		press(-5);
		assertEquals("accepted", 1, w.taskData[0][0]);
		press(-5);
		settle();
		assertEquals("the task is running", 5, w.counters[0][ELDER]);

		press(-5);
		answer("checked before the ore is found: not yet", text(ELDER, 7), 0);
		settle();
		assertEquals(1, w.taskData[0][0]);

		elderToChest();
		press(-5);
		waitUntil("the chest's ore", () -> material(0) == 3);
		settle();

		int gold = p.gold;
		int potions = p.bagItems[0][2];
		int pieces = p.inventory.size();
		int level = p.attributes[25];
		walk(-2, 12);
		walkInto(-3);
		press(-5);
		answer("complete: the thanks", text(ELDER, 6), 0);
		waitUntil("the pet tab of the pet tutorial", () -> topScreen() instanceof PetScreen);
		assertEquals(12, w.accessState(0, 0, false));
		assertEquals("handed in", 3, w.taskData[0][0]);
		assertEquals("the ore is taken", 0, material(0));
		assertEquals("5 potions (opcode 3)", potions + 5, p.bagItems[0][2]);
		assertEquals("a piece of equipment", pieces + 1, p.inventory.size());
		assertEquals(3, ((short[]) p.inventory.lastElement())[0]);
		assertEquals("500 gold", gold + 500, p.gold);
		assertTrue("150 XP: a level up", p.attributes[25] > level);
		assertEquals(6, w.counters[0][ELDER]);
		assertNull("the marker is gone", scriptUnit(ELDER).overlay);
		assertEquals(1, w.achieved[11]);
		closeScreens();
		settle();
	}

	/** Opcode 14 loots the chest; stage 16 hides it, so a second fire finds nothing. */
	@Test
	public void theChestGivesItsLootOnce() throws Exception {
		GameContext w = world();
		toElder();
		elderToChest();
		Unit chest = scriptUnit(CHEST);
		press(-5);
		waitUntil("the loot", () -> material(0) == 3);
		settle();
		assertTrue("the chest is gone", chest.state[7] < 0);
		assertEquals(16, w.counters[0][CHEST]);
		assertEquals(1, w.achieved[7]);
		press(-5);
		ticks(20);
		assertEquals("no second loot", 3, material(0));
		assertEquals(0, w.scriptQueue.size());
	}

	/**
	 * The inn heals, its yes saves through scene 103, and after quitting the title's continue
	 * brings back the map, the tile, the items, the task and the quest stages of that save. (The
	 * player is hurt directly: a fight is not this test.)
	 */
	@Test
	public void theInnHealsAndSavesAndContinueRestoresTheGame() throws Exception {
		GameContext w = world();
		talkUpToTheOffer();
		acceptTheTask();
		elderToChest();
		press(-5);
		waitUntil("the loot", () -> material(0) == 3);
		settle();
		walk(-2, 12);
		walk(-3, 7);
		walk(-1, 8);
		toInn();
		w.player.stats[0] = 1;
		short tx = w.player.state[0], ty = w.player.state[1];
		press(-5);
		answer(text(INN, 0), 0);
		waitUntil("the save prompt", () -> dialogOpen());
		assertEquals("healed first", w.player.stats[1], w.player.stats[0]);
		answer(canvas.getMessage(4, 9) + "|是|否", 0);
		waitUntil("scene 103 saved and went back", () -> GameUtil.state == GameUtil.SCENE_GAME && canvas.pendingSave == null);
		settle();
		int gold = w.player.gold;

		w.player.gold += 1234;
		press(-6);
		press(-3);
		press(-2);
		press(-1);
		press(-5);
		assertEquals("quit to the title", GameUtil.SCENE_TITLE, GameUtil.state);
		while (canvas.menuIndex != 0) {
			press(-1);
		}
		press(-5);
		waitUntil("the saved game", () -> GameUtil.state == GameUtil.SCENE_GAME && canvas.world != null && canvas.world != w);
		settle();
		GameContext l = world();
		assertEquals(0, l.mapId);
		assertEquals("where he saved", tx, l.player.state[0]);
		assertEquals(ty, l.player.state[1]);
		assertEquals("his gold then", gold, l.player.gold);
		assertEquals("the ore", 3, material(0));
		assertEquals("the worn weapon", 1, l.player.itemSlots[0][0]);
		assertEquals("the task", 1, l.taskData[0][0]);
		assertEquals("the elder's stage", 5, l.counters[0][ELDER]);
		assertTrue("the looted chest stays gone", scriptUnit(CHEST).state[7] < 0);
		assertEquals(1, l.achieved[7]);
	}

	/** With no saved game (the store deleted, as on a new phone) continue stays on the title and says so. */
	@Test
	public void continueWithoutASaveSaysSo() throws Exception {
		press(-6);
		press(-3);
		press(-2);
		press(-1);
		press(-5);
		assertEquals(GameUtil.SCENE_TITLE, GameUtil.state);
		try {
			RecordStore.deleteRecordStore(Dialog.STORE);
		} catch (Exception none) {
		}
		while (canvas.menuIndex != 0) {
			press(-1);
		}
		press(-5);
		assertEquals(GameUtil.SCENE_TITLE, GameUtil.state);
		Field notice = GameUtil.class.getDeclaredField("notice");
		notice.setAccessible(true);
		assertEquals(canvas.getMessage(2, 0), notice.get(canvas));
	}

	/**
	 * The guard's opcode 0 (reached once the full story is paid) fades the town out, then puts the
	 * player on the field's entry 0; the field's way back (opcode 1/1) loads the town at once.
	 */
	@Test
	public void aWarpFadesToTheOtherMapsEntryAndATeleportMovesAtOnce() throws Exception {
		GameContext w = world();
		setPaid(true);
		toGuard();
		press(-5);
		answer(text(GUARD, 0), 0);
		answer(text(GUARD, 1) + "|是|否", 0);
		answer("bought: branch 1", text(GUARD, 2), 0);
		boolean[] faded = { false };
		waitUntil("the field", () -> {
			faded[0] |= w.mapId == 0 && w.fadeAlpha > 0;
			return w.mapId == 1;
		});
		assertTrue("the town fades out first", faded[0]);
		settle();
		assertEquals("the field's entry 0", 3, w.player.state[0]);
		assertEquals(9, w.player.state[1]);
		assertEquals("facing right", 1, w.player.state[9]);
		assertEquals("the full story is owned", 1, canvas.purchases[6]);
		setPaid(false);

		canvas.keyPressed(-3);
		try {
			waitUntil("the town", () -> w.mapId == 0);
		} finally {
			canvas.keyReleased(-3);
		}
		assertTrue("moved before the fade", w.fadeAlpha > 64);
		settle();
		assertEquals("the town's east gate", 16, w.player.state[0]);
		assertEquals(7, w.player.state[1]);
		assertEquals("facing left", 3, w.player.state[9]);
	}

	/**
	 * A new game's intro: the letterbox freezes the hero, the camera pans to the messenger, who
	 * walks over and speaks; a child is spawned, the camera pans back, and the hero walks again.
	 */
	@Test
	public void theIntroPlaysAndHandsControlBack() throws Exception {
		press(-6);
		press(-3);
		press(-2);
		press(-2);
		GameContext old = world();
		press(-5);
		waitUntil("a new world", () -> canvas.world != old && canvas.world.scriptQueue.size() > 0);
		GameContext w = world();
		waitUntil("the letterbox", () -> w.sceneController.finished);
		assertTrue("frozen", w.player.frozen);
		waitUntil("the pan to the messenger", () -> w.cameraX > 160);
		waitUntil("a message box", () -> dialogOpen());
		assertEquals(text(INTRO, 0), shown());
		assertTrue("the messenger came to the hero", unit(9).state[0] < 10);
		press(-5);
		waitUntil("the end of the intro", () -> w.scriptQueue.size() == 0 && w.accessState(0, 0, false) == 0);
		assertFalse(w.player.frozen);
		assertFalse(w.sceneController.active);
		assertFalse(w.busy);
		assertEquals("the villager child by the well", 11, unit(10).state[0]);
		assertEquals(10, unit(10).state[1]);
		assertEquals(16, w.counters[0][INTRO]);
		assertTrue("the messenger is gone", unit(9).state[7] < 0);
		assertEquals(4, w.counters[0][ELDER]);
		assertEquals(1, w.achieved[4]);
		short x = w.player.attributes[0];
		hold(-3, 10);
		assertTrue("the player walks again", w.player.attributes[0] < x);
	}

	/** Unpaid, the locked chest stays locked and the guard's script goes on to its branch-3 line. */
	@Test
	public void aPaidGateAsksAnswersUnpaidAndTheScriptGoesOn() throws Exception {
		GameContext w = world();
		toLockedChest();
		Unit chest = scriptUnit(LOCKED_CHEST);
		press(-5);
		answer("the chest is locked", "宝箱已锁", 0);
		settle();
		assertEquals(0, canvas.purchases[4]);
		assertTrue("still locked", chest.state[7] >= 0);
		assertEquals(0, material(3));

		walk(-3, 7);
		toGuard();
		press(-5);
		answer(text(GUARD, 0), 0);
		answer(text(GUARD, 1) + "|是|否", 0);
		answer("unpaid: the script goes on to the branch-3 line", text(GUARD, 3), 0);
		settle();
		assertEquals(0, canvas.purchases[6]);
		assertEquals("no warp", 0, w.mapId);
	}

	/**
	 * Entering the field records its achievement (opcode 4/7) with a message; the tenth kill
	 * records the kill achievement (nine kills are given: ten fights are not this test), and the
	 * wolf's death record sets its respawn countdown.
	 */
	@Test
	public void anAchievementIsRecordedWhenItsEventHappens() throws Exception {
		GameContext w = world();
		String title = w.titles[8];
		walkInto(-4);
		canvas.keyPressed(-1);
		try {
			waitUntil("the field and its achievement's message", () -> w.mapId == 1 && w.player.messageQueue.toString().indexOf(title) >= 0);
		} finally {
			canvas.keyReleased(-1);
		}
		assertEquals("entering the field", 1, w.achieved[8]);
		settle();

		w.killCount = 9;
		int points = w.points;
		Unit wolf = unit(2);
		fight(wolf);
		waitUntil("the tenth kill", () -> w.achieved[0] == 1);
		assertEquals(points + 5, w.points);
		waitUntil("the wolf's death script", () -> wolf.attributes[2] > 0);
	}

	/** Fights the unit with fire until it dies. */
	static void fight(Unit m) {
		Unit p = world().player;
		long end = System.currentTimeMillis() + 60000;
		while (m.state[7] >= 0 && m.state[10] != 5 && m.stats[0] > 0) {
			assertTrue("the monster did not die", System.currentTimeMillis() < end);
			int dx = m.attributes[0] - p.attributes[0];
			int dy = m.attributes[1] - p.attributes[1];
			int dir = Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? 1 : 3) : (dy > 0 ? 0 : 2);
			if (Math.abs(dx) + Math.abs(dy) > 24) {
				int x = p.attributes[0], y = p.attributes[1];
				hold(DIR_KEYS[dir], 3);
				if (x == p.attributes[0] && y == p.attributes[1]) {
					hold(DIR_KEYS[Math.abs(dx) >= Math.abs(dy) ? (dy > 0 ? 0 : 2) : (dx > 0 ? 1 : 3)], 6);
				}
				continue;
			}
			if (p.state[9] != dir) {
				press(DIR_KEYS[dir]);
			}
			press(-5);
			ticks(6);
		}
	}

	// ---------------------------------------------------------------- the runner

	/**
	 * The innkeeper's answers: back on his choice (eventType 0) runs nothing more, his second
	 * option its own line, and no at the save prompt heals without saving.
	 */
	@Test
	public void theRunnerFollowsBackTheOtherOptionAndNo() throws Exception {
		GameContext w = world();
		try {
			RecordStore.deleteRecordStore(Dialog.STORE);
		} catch (Exception none) {
		}
		toInn();
		w.player.stats[0] = 1;
		press(-5);
		waitUntil("a message box", () -> dialogOpen());
		press(-7);
		settle();
		assertEquals("back: no rest", 1, w.player.stats[0]);
		press(-5);
		answer(text(INN, 0), 1);
		answer("the second option", text(INN, 1), 0);
		settle();
		assertEquals(1, w.player.stats[0]);
		press(-5);
		answer(text(INN, 0), 0);
		answer(canvas.getMessage(4, 9) + "|是|否", 1);
		settle();
		assertEquals("healed", w.player.stats[1], w.player.stats[0]);
		try {
			RecordStore.openRecordStore(Dialog.STORE, false).closeRecordStore();
			fail("no saves");
		} catch (RecordStoreNotFoundException none) {
		}
	}

	/** Adds a script to the map and queues a talk record of it, as the fire key does. */
	static EventInterpreter run(int[] words) {
		GameContext w = world();
		int n = w.scripts.length;
		int[][] scripts = new int[n + 1][];
		System.arraycopy(w.scripts, 0, scripts, 0, n);
		scripts[n] = words;
		String[][] texts = new String[n + 1][];
		System.arraycopy(w.scriptTexts, 0, texts, 0, n);
		texts[n] = new String[8];
		w.scriptTexts = texts;
		w.scripts = scripts;
		EventInterpreter rec = new EventInterpreter(n, 7, 0, null);
		w.scriptQueue.addElement(rec);
		return rec;
	}

	/**
	 * The waits no town script uses: the timer branch (4/0: 1 while it runs, 2 once cleared),
	 * the actors' walk (10), an action (11), the player's key after a marked one (14) and a
	 * simulated key (15). Each command after a wait sets one quest variable.
	 */
	@Test
	public void theRunnerBranchesOnTheTimerAndWaitsForActorsActionsAndKeys() throws Exception {
		GameContext w = world();
		Unit elder = scriptUnit(ELDER);
		EventInterpreter rec = run(new int[] {
				0x7040042F, // op4/0 timer = 600 ticks
				0x7040004F, // op4/0 auto-run on
				0x7040006F, // op4/0 timer > 0 -> 1 else 2 (stop)
				0x714A0030, // f1 questStates[0] = 1
				0x724A0050, // f2 questStates[1] = 1
				0x7040008F, // op4/0 timer = 0
				0x7040006F, // op4/0 timer > 0 -> 1 else 2 (stop)
				0x714A0070, // f1 questStates[2] = 1
				0x724A0090, // f2 questStates[3] = 1
				0x709020CD, // op9/0 the elder (id 2) path-finds to (3,13)
				0x70922000, // op9/1 wait until the actors stop (stop 10)
				0x704A00B0, // questStates[4] = 1
				0x70942000, // op9/2 the elder plays action 0 facing down, wait (stop 11)
				0x704A00D0, // questStates[5] = 1
				0x70AB3000, // op10/11 mark key 12, wait for a key (stop 14)
				0x704A00F0, // questStates[6] = 1
				0x70AC2C00, // op10/12 simulate key 11 '#' (stop 15)
				0x704A0110, // questStates[7] = 1
		});
		waitUntil("the walk", () -> rec.nextState == 10);
		byte[] q = w.questStates;
		assertEquals("the timer ran: branch 1", 1, q[0]);
		assertEquals(0, q[1]);
		assertEquals("cleared: branch 2", 0, q[2]);
		assertEquals(1, q[3]);
		assertTrue(w.autoRun);
		assertEquals(0, q[4]);
		waitUntil("the elder's arrival", () -> q[4] == 1);
		assertEquals(3, elder.state[0]);
		assertEquals(13, elder.state[1]);
		waitUntil("the key wait", () -> rec.nextState == 14);
		assertEquals("the action ended", 1, q[5]);
		ticks(10);
		assertEquals("it waits for the player's key", 0, q[6]);
		press(-5);
		waitUntil("the end", () -> w.scriptQueue.size() == 0);
		assertEquals(1, q[6]);
		assertEquals("after the simulated key", 1, q[7]);
		settle();
	}

	/**
	 * Commands on a unit that is not on the map (id 31 for the moves, 15 for the placings) are
	 * passed over, and the script goes on to its end.
	 */
	@Test
	public void commandsOnAUnitNotOnTheMapArePassedOver() throws Exception {
		GameContext w = world();
		run(new int[] {
				0x7091F0CD, // op9/0 unit 31 path-finds to (3,13)
				0x7093F000, // op9/1 unit 31 walks, wait until the actors stop (stop 10)
				0x70DF818D, // op13/2 unit 15's home moves to (3,13)
				0x70DFC000, // op13/3 unit 15 takes unit row 0
				0x704A00B0, // questStates[4] = 1
		});
		waitUntil("the end", () -> w.scriptQueue.size() == 0);
		assertEquals(1, w.questStates[4]);
		settle();
	}
}
