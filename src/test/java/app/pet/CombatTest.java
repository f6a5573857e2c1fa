package app.pet;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Combat and growth on the field map (map 1): the basic attack, the skills, the pet, the monsters,
 * status effects, kills with XP, drops and level-ups, the player's death, flying, the weather.
 */
public class CombatTest extends GameHarness {
	/** The direction keys by direction: 0 down, 1 right, 2 up, 3 left. */
	static final int[] DIR_KEYS = { -2, -4, -1, -3 };

	@Before
	public void freshGame() throws Exception {
		setPaid(false);
		newGame();
	}

	/** The stand-in answers unpaid again, and a purchase a test made is undone for the next. */
	@After
	public void unpaid() throws Exception {
		setPaid(false);
		canvas.purchases[6] = 0;
	}

	// ---------------------------------------------------------------- helpers

	/** From the town's start: east to the gate, through it to the field's west entry. */
	static void toField() {
		hold(-4, 60);
		hold(-1, 20);
		waitUntil("the field", () -> world().mapId == 1);
		settle();
	}

	/** waitUntil with its own time limit, for what takes longer than the harness's 10 s. */
	static void waitUntil(String what, Condition condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting until " + what);
			}
			sleep(10);
		}
	}

	/** The map unit with id (state[13]). */
	static Unit unit(int id) {
		Vector units = world().units;
		for (int i = 0; i < units.size(); i++) {
			Unit u = (Unit) units.elementAt(i);
			if (u.state[13] == id) {
				return u;
			}
		}
		throw new AssertionError("no unit " + id);
	}

	/** The wolves (ids 2, 3) and the will-o'-wisp (4). */
	static boolean isMonster(Unit u) {
		return u.state[13] >= 2 && u.state[13] <= 5 && u.frames != null;
	}

	static boolean alive(Unit u) {
		return u.state[7] >= 0 && u.state[10] != 5 && u.stats[0] > 0;
	}

	/** The nearest live wolf, once one is alive (the wisp keeps away, and the others respawn). */
	static Unit nearestMonster() {
		GameContext w = world();
		waitUntil("a live wolf", () -> {
			for (int i = 0; i < w.units.size(); i++) {
				Unit u = (Unit) w.units.elementAt(i);
				if (isMonster(u) && u.state[13] <= 3 && alive(u)) {
					return true;
				}
			}
			return false;
		}, 30000);
		Unit best = null;
		int bestDist = Integer.MAX_VALUE;
		for (int i = 0; i < w.units.size(); i++) {
			Unit u = (Unit) w.units.elementAt(i);
			if (isMonster(u) && u.state[13] <= 3 && alive(u)) {
				int d = Math.abs(u.state[0] - w.player.state[0]) + Math.abs(u.state[1] - w.player.state[1]);
				if (d < bestDist) {
					best = u;
					bestDist = d;
				}
			}
		}
		return best;
	}

	static int distance(Unit a, Unit b) {
		return Math.abs(a.state[0] - b.state[0]) + Math.abs(a.state[1] - b.state[1]);
	}

	/** Holds the key until the condition holds; the latched key and the stride carry him on a little. */
	static void holdUntil(int key, Condition reached) {
		waitUntil("the game takes keys", () -> canvas.inputCooldown == 0);
		canvas.keyPressed(key);
		try {
			waitUntil("the player gets there", reached);
		} finally {
			canvas.keyReleased(key);
		}
		ticks(4);
	}

	/**
	 * Walks along one axis onto tile column/row target, within half a tile of its centre: the
	 * key is let go a stride early, then single presses set right what is left.
	 */
	static void walkAxis(boolean horizontal, int target) {
		GameContext w = world();
		int centre = target * w.tileSize[0] + w.tileSize[0] / 2;
		int axis = horizontal ? 0 : 1;
		for (int i = 0; i < 8 && Math.abs(w.player.attributes[axis] - centre) > 8; i++) {
			boolean up = w.player.attributes[axis] < centre;
			int key = horizontal ? (up ? -4 : -3) : (up ? -2 : -1);
			if (i == 0) {
				holdUntil(key, () -> up ? w.player.attributes[axis] >= centre - 8 : w.player.attributes[axis] <= centre + 8);
			} else {
				press(key);
				ticks(4);
			}
		}
		assertTrue("the player stands on " + target, Math.abs(w.player.attributes[axis] - centre) <= 8);
	}

	/** Walks to tile (tx, ty): first across, then along. */
	static void walkTo(int tx, int ty) {
		walkAxis(true, tx);
		walkAxis(false, ty);
	}

	/** Turns the player to face the unit, when it is next to him. */
	static boolean faceIfNear(Unit m) {
		Unit p = world().player;
		int dx = m.attributes[0] - p.attributes[0];
		int dy = m.attributes[1] - p.attributes[1];
		if (Math.abs(dx) + Math.abs(dy) > 24) {
			return false;
		}
		int dir = Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? 1 : 3) : (dy > 0 ? 0 : 2);
		if (p.state[9] != dir) {
			press(DIR_KEYS[dir]);
		}
		return true;
	}

	/** Steps toward the unit for a few ticks, around what blocks the straight way. */
	static void approach(Unit m) {
		Unit p = world().player;
		int dx = m.attributes[0] - p.attributes[0];
		int dy = m.attributes[1] - p.attributes[1];
		int across = dx > 0 ? 1 : 3;
		int along = dy > 0 ? 0 : 2;
		boolean first = Math.abs(dx) >= Math.abs(dy);
		int x = p.attributes[0], y = p.attributes[1];
		hold(DIR_KEYS[first ? across : along], 3);
		if (x == p.attributes[0] && y == p.attributes[1]) {
			hold(DIR_KEYS[first ? along : across], 6);
		}
	}

	/**
	 * Fights the monster with fire until it dies, checking watch after every step; the pet may
	 * land the last blow.
	 */
	static void fight(Unit m, Runnable watch) {
		long end = System.currentTimeMillis() + 60000;
		while (alive(m)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the monster did not die");
			}
			if (faceIfNear(m)) {
				waitUntil("the game takes keys", () -> canvas.inputCooldown == 0);
				canvas.keyPressed(-5);
				canvas.keyReleased(-5);
				for (int i = 0; i < 10; i++) {
					sleep(10);
					watch.run();
				}
			} else {
				approach(m);
			}
			watch.run();
		}
	}

	/** Kills monsters until one of them leaves a drop; returns the drop. */
	static short[] killUntilDrop() {
		GameContext w = world();
		long end = System.currentTimeMillis() + 90000;
		while (w.actionManager.targets.size() == 0) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no drop");
			}
			Unit m = nearestMonster();
			if (m == null) {
				ticks(10);
				continue;
			}
			fight(m, () -> {
			});
			waitUntil("the body is gone", () -> m.state[7] < 0 || alive(m));
		}
		return (short[]) w.actionManager.targets.elementAt(0);
	}

	/** How much the player owns of what the drop gives. */
	static int owned(short[] drop) {
		GameScreen p = world().player;
		switch (drop[3]) {
		case 4:
			return p.gold;
		case 5:
			return p.bagItems[drop[0] + p.cursorX][2];
		case 6:
			return p.bagItems[drop[0]][2];
		case 7:
			return p.equipItems[drop[0]][2];
		default:
			return p.inventory.size();
		}
	}

	/** A drop lying on a tile one can walk onto, or null. */
	static short[] walkableDrop() {
		GameContext w = world();
		for (int i = 0; i < w.actionManager.targets.size(); i++) {
			short[] drop = (short[]) w.actionManager.targets.elementAt(i);
			if (!w.blocked(drop[1] / 16, drop[2] / 16)) {
				return drop;
			}
		}
		return null;
	}

	/** The screen as the canvas paints it, as RGB pixels. */
	static int[] screen() {
		Image image = Image.createImage(GameUtil.screenWidth, GameUtil.screenHeight);
		canvas.paint(image.getGraphics());
		int[] rgb = new int[GameUtil.screenWidth * GameUtil.screenHeight];
		image.getRGB(rgb, 0, GameUtil.screenWidth, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
		return rgb;
	}

	/** How many pixels of the rectangle have the colour. */
	static int pixels(int[] rgb, int x, int y, int w, int h, int colour) {
		int n = 0;
		for (int yy = Math.max(0, y); yy < Math.min(GameUtil.screenHeight, y + h); yy++) {
			for (int xx = Math.max(0, x); xx < Math.min(GameUtil.screenWidth, x + w); xx++) {
				if ((rgb[yy * GameUtil.screenWidth + xx] & 0xFFFFFF) == colour) {
					n++;
				}
			}
		}
		return n;
	}

	/** The text of the open message box. */
	static String dialogText() throws Exception {
		Field f = DialogManager.class.getDeclaredField("lines");
		f.setAccessible(true);
		StringBuffer text = new StringBuffer();
		String[] lines = (String[]) f.get(world().dialogManager);
		for (int i = 0; i < lines.length; i++) {
			text.append(lines[i]);
		}
		return text.toString();
	}

	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The effects that are playing. */
	static Vector liveEffects() {
		Vector live = new Vector();
		Vector bullets = world().actionManager.bullets;
		for (int i = 0; i < bullets.size(); i++) {
			SkillEffect fx = (SkillEffect) bullets.elementAt(i);
			if (fx.state[3] >= 0) {
				live.addElement(fx);
			}
		}
		return live;
	}

	// ---------------------------------------------------------------- the jobs

	@Test
	public void basicAttackHitsFlashesShowsNumbersKnocksBackAndKills() {
		GameContext w = world();
		toField();
		Unit m = nearestMonster();
		int max = m.stats[1];
		boolean[] saw = new boolean[6];
		fight(m, () -> {
			saw[0] |= m.stats[0] < max;
			saw[1] |= m.state[43] > 0;
			saw[2] |= m.damageTexts.size() > 0;
			saw[3] |= m.state[10] == 8;
			if (w.player.reviveCount > 0 && !saw[4]) {
				saw[4] = true;
				saw[5] = pixels(screen(), 60, 60, 180, 60, 0xFF8000) > 0;
			}
		});
		assertTrue("it took damage", saw[0]);
		assertTrue("the hit spark flashed", saw[1]);
		assertTrue("the number showed", saw[2]);
		assertTrue("the hit knocked it into its hit reaction", saw[3]);
		assertTrue("the combo counted the player's hits", saw[4]);
		assertTrue("the HUD drew the combo count", saw[5]);
		waitUntil("the body is gone", () -> m.state[7] < 0);
		assertEquals(0, m.stats[0]);
	}

	@Test
	public void skillOnKeyOneCostsMpHitsCoolsDownAndNeedsMp() {
		GameContext w = world();
		GameScreen p = w.player;
		toField();
		assertEquals("a new game has skill 0 on key 1", 0, p.skillSlots[0]);
		int cost = GameUtil.readField(canvas.skillTable, 0, 3, 0, null, false);
		Unit m = nearestMonster();
		long end = System.currentTimeMillis() + 30000;
		while (!faceIfNear(m)) {
			assertTrue("a monster came near", System.currentTimeMillis() < end);
			approach(m);
		}
		waitUntil("the player stands", () -> p.state[10] == 0 || p.state[10] == 1);
		int mp = p.attributes[4];
		int hp = m.stats[0];
		press(49);
		assertEquals("skill 0 plays its move", 13, p.state[10]);
		assertEquals("it cost its MP", mp - cost, p.attributes[4]);
		assertTrue("its cooldown runs", p.cooldownTimers[0] > 0);
		assertEquals("its charge is spent", 0, p.skillTable[0][4]);
		waitUntil("the move hits", () -> m.stats[0] < hp);
		assertTrue("the slot shows the cooldown", pixels(screen(), 25, 292, 30, 30, 0x1E1E1E) > 0);
		waitUntil("the skill recharges", () -> p.skillTable[0][4] == p.skillTable[0][2]);
		assertEquals(0, p.cooldownTimers[0]);
		assertEquals("no cooldown is shown", 0, pixels(screen(), 25, 292, 30, 30, 0x1E1E1E));
		// Spend the MP with the skill until too little is left.
		end = System.currentTimeMillis() + 60000;
		while (p.attributes[4] >= cost) {
			assertTrue(System.currentTimeMillis() < end);
			waitUntil("the skill recharges", () -> p.skillTable[0][4] == p.skillTable[0][2]);
			waitUntil("the player stands", () -> p.state[10] == 0 || p.state[10] == 1);
			press(49);
		}
		waitUntil("the skill recharges", () -> p.skillTable[0][4] == p.skillTable[0][2]);
		waitUntil("the player stands", () -> p.state[10] == 0);
		mp = p.attributes[4];
		press(49);
		assertEquals("with too little MP nothing fires", mp, p.attributes[4]);
		assertTrue(p.state[10] != 13);
		assertEquals(0, p.cooldownTimers[0]);
	}

	@Test
	public void ambientParticlesFallOnTheFieldOnly() throws Exception {
		GameContext w = world();
		Vector particles = (Vector) field(w.sceneController, "particles");
		ticks(2);
		assertEquals("the town has no weather", 0, particles.size());
		toField();
		assertEquals(1, w.sceneController.weather);
		assertTrue("map1 asks for falling particles", particles.size() > 0);
		Projectile first = (Projectile) particles.elementAt(0);
		int y = ((Integer) field(first, "y")).intValue();
		ticks(4);
		assertTrue("they move", y != ((Integer) field(first, "y")).intValue());
		boolean drawn = false;
		for (int attempt = 0; attempt < 20 && !drawn; attempt++) {
			int[] rgb = screen();
			for (int i = 0; i < particles.size() && !drawn; i++) {
				Object dot = particles.elementAt(i);
				int px = ((Integer) field(dot, "x")).intValue() + ((Integer) field(dot, "baseX")).intValue();
				int py = ((Integer) field(dot, "y")).intValue();
				drawn = px >= 0 && px < 240 && py >= 40 && py < 280 && (rgb[py * 240 + px] & 0xFFFFFF) == 0xFFFFFF;
			}
		}
		assertTrue("they are drawn as white dots", drawn);
	}

	@Test
	public void thePetFightsBesideThePlayer() throws Exception {
		GameContext w = world();
		toField();
		Unit pet = w.companion;
		boolean[] saw = new boolean[4];
		long end = System.currentTimeMillis() + 40000;
		while (!(saw[0] && saw[1] && saw[2] && saw[3])) {
			assertTrue("the pet fought: " + saw[0] + saw[1] + saw[2] + saw[3], System.currentTimeMillis() < end);
			saw[0] |= pet.state[10] == 25;
			saw[1] |= w.attackTarget != null && isMonster(w.attackTarget);
			Vector fx = liveEffects();
			for (int i = 0; i < fx.size(); i++) {
				saw[2] |= field(fx.elementAt(i), "target") == pet;
			}
			for (int i = 0; i < w.units.size(); i++) {
				Unit u = (Unit) w.units.elementAt(i);
				saw[3] |= isMonster(u) && u.stats[0] < u.stats[1];
			}
			sleep(10);
		}
	}

	@Test
	public void monstersWanderNoticeChaseAndBite() {
		GameContext w = world();
		toField();
		Unit wolf = unit(2);
		int x = wolf.attributes[0], y = wolf.attributes[1];
		int far = distance(wolf, w.player);
		assertEquals("it wanders before it sees him", 0, wolf.state[29]);
		boolean[] saw = new boolean[4];
		int hp = w.player.stats[0];
		long end = System.currentTimeMillis() + 40000;
		while (!(saw[0] && saw[1] && saw[2] && saw[3])) {
			assertTrue("the wolf acted: " + saw[0] + saw[1] + saw[2] + saw[3], System.currentTimeMillis() < end);
			saw[0] |= wolf.state[29] == 0 && (wolf.attributes[0] != x || wolf.attributes[1] != y);
			saw[1] |= wolf.state[29] == 3;
			saw[2] |= distance(wolf, w.player) < far && distance(wolf, w.player) <= 1;
			saw[3] |= wolf.state[10] == 32 && w.player.stats[0] < hp;
			sleep(10);
		}
	}

	@Test
	public void theRangedMonsterKeepsItsDistanceAndShoots() throws Exception {
		GameContext w = world();
		toField();
		Unit wisp = unit(4);
		boolean[] saw = new boolean[3];
		int closest = Integer.MAX_VALUE;
		long end = System.currentTimeMillis() + 60000;
		while (!(saw[0] && saw[1] && saw[2])) {
			assertTrue("the wisp acted: " + saw[0] + saw[1] + saw[2], System.currentTimeMillis() < end);
			approach(wisp);
			saw[0] |= wisp.state[29] == 3;
			saw[1] |= wisp.state[10] == 36;
			Vector fx = liveEffects();
			for (int i = 0; i < fx.size(); i++) {
				saw[2] |= field(fx.elementAt(i), "target") == wisp;
			}
			if (wisp.state[29] == 3) {
				closest = Math.min(closest, distance(wisp, w.player));
			}
		}
		assertTrue("it kept its distance: " + closest, closest >= 2);
	}

	@Test
	public void aStunFromABiteRunsOutAndShowsItsStars() {
		GameContext w = world();
		GameScreen p = w.player;
		toField();
		waitUntil("a bite stuns him", () -> p.effectTimers[9] > 0, 60000);
		assertTrue("the stars show over his head", pixels(screen(), 0, 0, 240, 320, 0xFFFF40) > 0);
		waitUntil("the stun runs out", () -> p.effectTimers[9] == 0);
		ticks(1);
		assertEquals("no stars", 0, pixels(screen(), 0, 0, 240, 320, 0xFFFF40));
	}

	@Test
	public void aKillGivesXpDropsThatArePickedUpAndLevelsUp() {
		GameContext w = world();
		GameScreen p = w.player;
		toField();
		int bar = pixels(screen(), 0, 0, 120, 40, 0xC8E040);
		Unit first = nearestMonster();
		fight(first, () -> {
		});
		waitUntil("the body is gone", () -> first.state[7] < 0);
		assertTrue("the kill gave XP", p.progress[0] > 0);
		assertTrue("the XP bar grew", pixels(screen(), 0, 0, 120, 40, 0xC8E040) > bar);
		waitUntil("its death script sets its respawn", () -> first.attributes[2] > 0);
		short[] drop = walkableDrop();
		while (drop == null) {
			killUntilDrop();
			drop = walkableDrop();
		}
		int ix = drop[1] + w.viewBounds[6], iy = drop[2] + w.viewBounds[7];
		int tile = w.tileFlags[2 * w.map[drop[2] / 16][drop[1] / 16] - 2];
		assertTrue("the drop is drawn", pixels(screen(), ix + 2, iy + 2, 10, 10, tile) < 50);
		int had = owned(drop);
		walkTo(drop[1] / 16, drop[2] / 16);
		assertFalse("walking over it picks it up", w.actionManager.targets.contains(drop));
		assertTrue(owned(drop) > had);
		// The next level is five kills away: the player is brought one XP short of it.
		p.progress[0] = p.progress[1] - 1;
		int hero = p.bossCount, pet = p.lootCount;
		Unit next = nearestMonster();
		fight(next, () -> {
		});
		waitUntil("the level-up", () -> p.attributes[25] == 2);
		assertEquals("5 hero points", hero + 5, p.bossCount);
		assertEquals("5 pet points", pet + 5, p.lootCount);
		boolean said = false;
		for (int i = 0; i < p.messageQueue.size(); i += 2) {
			said |= p.messageQueue.elementAt(i).toString().equals(w.strings[99] + 2 + w.strings[100]);
		}
		assertTrue("the level-up is announced", said);
		waitUntil("the first one respawns", () -> alive(first) && first.stats[0] == first.stats[1], 15000);
	}

	@Test
	public void inTheTrialADeathRevivesFreeAndInvulnerable() throws Exception {
		GameContext w = world();
		GameScreen p = w.player;
		toField();
		// Dying from full health takes long; the player is brought to his last hit point.
		p.stats[0] = 1;
		waitUntil("he dies", () -> dialogOpen(), 60000);
		assertTrue(dialogText().indexOf("\u514d\u8d39\u9001\u4f60\u539f\u5730\u590d\u6d3b") >= 0);
		press(-5);
		assertFalse(dialogOpen());
		assertEquals("revived with full HP", p.stats[1], p.stats[0]);
		assertEquals(p.attributes[6], p.attributes[4]);
		assertTrue("invulnerable for a while", p.stun > 100);
		assertFalse(w.gameOver);
		assertEquals(GameUtil.SCENE_GAME, GameUtil.state);
	}

	@Test
	public void withTheFullStoryBoughtAndNoRevivesLeftDeathEndsTheGame() throws Exception {
		GameContext w = world();
		GameScreen p = w.player;
		// The gate guard offers the full story; the stand-in is paid for this purchase only.
		setPaid(true);
		// East along the road to the guard's column, clear of the gate's trigger east of it, then
		// up until the guard stops him, facing him.
		holdUntil(-4, () -> p.attributes[0] >= 262);
		for (int i = 0; i < 8 && (p.attributes[0] < 272 || p.attributes[0] > 280); i++) {
			press(p.attributes[0] < 272 ? -4 : -3);
			ticks(4);
		}
		hold(-1, 20);
		assertEquals(17, p.state[0]);
		assertEquals(7, p.state[1]);
		press(-5);
		settle();
		setPaid(false);
		assertEquals("the full story is bought", 1, canvas.purchases[6]);
		waitUntil("the guard sent him to the field", () -> w.mapId == 1);
		settle();
		assertEquals(0, canvas.reviveLeft);
		p.stats[0] = 1;
		waitUntil("he dies", () -> dialogOpen(), 60000);
		assertTrue("the unpaid revive offer ends the game", dialogText().indexOf("\u6e38\u620f\u5931\u8d25") >= 0);
		press(-5);
		assertTrue(w.gameOver);
		waitUntil("the title", () -> GameUtil.state == GameUtil.SCENE_TITLE);
		assertNull(canvas.world);
	}

	@Test
	public void flyingCrossesWallsAndMonstersAndLandsOnDrops() throws Exception {
		GameContext w = world();
		GameScreen p = w.player;
		press(48);
		assertTrue(dialogOpen());
		assertTrue("the flight story is closed", dialogText().indexOf("\u672a\u5f00\u542f\u98de\u884c\u5267\u60c5") >= 0);
		press(-5);
		// The boss's death script advances the story stage, which opens the flight story; the
		// boss fight is long, so the stage is advanced as that script does.
		w.advanceStage();
		press(48);
		assertFalse("no flight in the town", ActionManager.toggled);
		toField();
		short[] drop = walkableDrop();
		while (drop == null) {
			killUntilDrop();
			drop = walkableDrop();
		}
		waitUntil("the player stands", () -> p.state[10] == 0);
		press(48);
		assertTrue("he takes off", ActionManager.toggled);
		assertEquals(12, p.state[10]);
		int hp = p.stats[0];
		walkAxis(false, 5);
		walkAxis(true, 18);
		assertEquals("he crossed the river", 18, p.state[0]);
		walkTo(drop[1] / 16, drop[2] / 16);
		assertTrue("the drop waits for the landing", w.actionManager.targets.contains(drop));
		assertEquals("nothing touched him", hp, p.stats[0]);
		int had = owned(drop);
		for (int dir = 0; dir < 4; dir++) {
			if (!w.blocked(p.state[0] + GameContext.DIRS[dir][0], p.state[1] + GameContext.DIRS[dir][1])) {
				// He lands facing ground he could step on.
				if (p.state[9] != dir) {
					press(DIR_KEYS[dir]);
				}
				break;
			}
		}
		press(48);
		assertFalse("he landed", ActionManager.toggled);
		assertFalse("landing picked the drop up", w.actionManager.targets.contains(drop));
		assertTrue(owned(drop) > had);
	}

	@Test
	public void theRageStanceDrainsMpPulsesAndSlows() throws Exception {
		GameContext w = world();
		GameScreen p = w.player;
		// The skills tab puts skill 3 (the rage stance, level 1 in a new game) on key 3.
		press(-6);
		press(-4);
		press(-4);
		assertTrue(w.screens.lastElement() instanceof app.ui.SkillScreen);
		press(-5);
		press(-2);
		press(-2);
		press(-2);
		press(-5);
		press(-2);
		press(-5);
		press(-4);
		press(-5);
		assertEquals(3, p.skillSlots[1]);
		press(-7);
		press(-7);
		waitUntil("the map", () -> w.screens.size() == 0 && w.accessState(0, 0, false) == 0);
		toField();
		int cost = GameUtil.readField(canvas.skillTable, 3, 3, 0, null, false);
		int mp = p.attributes[4];
		press(51);
		waitUntil("the stance is on", () -> p.isRaging);
		assertEquals(mp - cost, p.attributes[4]);
		// Every upkeep cycle it fires a pulse at each monster within 12 tiles; he keeps near them.
		SkillEffect pulse = null;
		boolean drawn = false;
		long until = System.currentTimeMillis() + 30000;
		while (pulse == null) {
			assertTrue("it pulses", System.currentTimeMillis() < until);
			Vector fx = liveEffects();
			for (int i = 0; i < fx.size(); i++) {
				if (field(fx.elementAt(i), "target") == p) {
					pulse = (SkillEffect) fx.elementAt(i);
					drawn = pixels(screen(), 0, 0, 240, 320, 0xFFA78F) > 0;
				}
			}
			Unit m = nearestMonster();
			if (pulse == null && m != null && distance(m, p) > 6) {
				approach(m);
			}
			sleep(10);
		}
		assertTrue("the pulse is drawn", drawn);
		SkillEffect played = pulse;
		int frame = played.state[5];
		waitUntil("the pulse plays", () -> played.state[5] != frame || played.state[3] < 0);
		Unit[] slowed = new Unit[1];
		waitUntil("a pulse slows a monster", () -> {
			for (int i = 0; i < w.units.size(); i++) {
				Unit u = (Unit) w.units.elementAt(i);
				if (isMonster(u) && u.effectTimers[10] > 0) {
					slowed[0] = u;
				}
			}
			return slowed[0] != null;
		});
		waitUntil("its step is halved", () -> slowed[0].state[22] < slowed[0].state[32] || slowed[0].effectTimers[10] == 0);
		int paid = p.attributes[4];
		waitUntil("the upkeep", () -> p.attributes[4] < paid, 8000);
		assertEquals(paid - cost, p.attributes[4]);
		// Key 3 again ends the stance; the last slow then runs out.
		waitUntil("the stance recharges", () -> p.skillTable[3][4] == p.skillTable[3][2] && (p.state[10] == 0 || p.state[10] == 1));
		press(51);
		waitUntil("the stance is off", () -> !p.isRaging);
		waitUntil("the slow runs out", () -> slowed[0].effectTimers[10] == 0);
		assertEquals("its step is back", slowed[0].state[32], slowed[0].state[22]);
	}

	// ---------------------------------------------------------------- the rules

	/** Pauses the game, so that a rule can be run on the world between two ticks. */
	static void paused(Runnable rule) {
		MainMIDlet.instance.pauseApp();
		ticks(2);
		try {
			rule.run();
		} finally {
			MainMIDlet.instance.startApp();
		}
	}

	/** One strike of attacker's hit box over the target; the damage dealt and its scale. */
	static int[] strike(Unit attacker, Unit target) {
		try {
			Method attack = Unit.class.getDeclaredMethod("attackTargets", short[].class, int.class);
			attack.setAccessible(true);
			target.stats[0] = target.stats[1];
			target.setAction(target.state[9], target.state[9], 0);
			int texts = target.damageTexts.size();
			short x = target.attributes[0], y = target.attributes[1];
			attack.invoke(attacker, new short[] { (short) (x - 8), (short) (y - 8), (short) (x + 8), (short) (y + 8) }, Integer.valueOf(3));
			if (target.damageTexts.size() == texts) {
				return null;
			}
			int[] text = (int[]) target.damageTexts.lastElement();
			return new int[] { target.stats[1] - target.stats[0], text[2] };
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Test
	public void damageAndCriticalHitsStayInTheirRanges() {
		GameContext w = world();
		GameScreen p = w.player;
		toField();
		Unit wolf = nearestMonster();
		assertTrue(w.sprites.contains(wolf));
		paused(() -> {
			// The player's blow: 0.9 atk + 2 str up to atk + atk agi / 14 / level + 2 str, less the
			// armour; a critical hit doubles it (20 + skill 17's level, in tenths).
			int min = p.attributes[23] * 9 / 10 + 2 * p.attributes[7];
			int max = p.attributes[23] + p.attributes[23] * p.attributes[8] / 14 / p.attributes[25] + 2 * p.attributes[7];
			int armour = wolf.attributes[12] * (100 - p.effectTimers[4]) / 100;
			int crit = 20 + p.skillTable[17][1];
			boolean[] seen = new boolean[2];
			for (int i = 0; i < 400; i++) {
				int[] hit = strike(p, wolf);
				if (hit == null) {
					continue;
				}
				assertTrue("scale " + hit[1], hit[1] == 10 || hit[1] == crit);
				seen[hit[1] == 10 ? 0 : 1] = true;
				assertTrue("hit " + hit[0], hit[0] >= Math.max(0, min - armour) * hit[1] / 10 && hit[0] <= Math.max(0, max - armour) * hit[1] / 10);
			}
			assertTrue("normal and critical hits", seen[0] && seen[1]);
			// A monster's blow: its damage range less the player's armour, agility and vitality,
			// that defence cut by the monster's intelligence percent.
			int defence = (p.attributes[12] + p.attributes[8] + p.attributes[9]) * (100 - wolf.attributes[7]) / 100;
			int mcrit = 20 + wolf.skillTable[17][1];
			for (int i = 0; i < 200; i++) {
				int[] hit = strike(wolf, p);
				if (hit == null) {
					continue;
				}
				assertTrue("scale " + hit[1], hit[1] == 10 || hit[1] == mcrit);
				assertTrue("bite " + hit[0], hit[0] >= Math.max(0, wolf.attributes[10] - defence) * hit[1] / 10 && hit[0] <= Math.max(0, wolf.attributes[11] - defence) * hit[1] / 10);
			}
			p.stats[0] = p.stats[1];
			p.setAction(p.state[9], p.state[9], 0);
			wolf.setAction(wolf.state[9], wolf.state[9], 0);
		});
	}

	@Test
	public void dropsFollowTheirSlotsChancesAndCells() {
		GameContext w = world();
		toField();
		Unit wolf = unit(2);
		Vector drops = w.actionManager.targets;
		paused(() -> {
			// The wolf's slots: gold 20 (50 %), material 0 (50 %), goods 0 (30 %), equipment 1
			// (10 %), none.
			boolean[] kinds = new boolean[8];
			short[] cell = new short[2];
			for (int i = 0; i < 300; i++) {
				drops.removeAllElements();
				w.actionManager.spawnEnemies(wolf);
				assertTrue(drops.size() <= 4);
				for (int n = 0; n < drops.size(); n++) {
					short[] drop = (short[]) drops.elementAt(n);
					kinds[drop[3]] = true;
					switch (drop[3]) {
					case 4:
						assertTrue("gold 20 +-15 %: " + drop[0], drop[0] >= 17 && drop[0] <= 23);
						assertEquals(1, drop[4]);
						break;
					case 5:
					case 6:
						assertEquals(0, drop[0]);
						assertTrue("one to three", drop[4] >= 1 && drop[4] <= 3);
						break;
					case 0:
						assertEquals(1, drop[0]);
						assertEquals(1, drop[4]);
						break;
					default:
						fail("kind " + drop[3]);
					}
					w.tileToPixel(wolf.state[0] + w.actionManager.offsets[n][0], wolf.state[1] + w.actionManager.offsets[n][1], cell);
					assertEquals("the n-th drop lies on the n-th cell", cell[0], drop[1]);
					assertEquals(cell[1], drop[2]);
				}
			}
			assertTrue(kinds[4] && kinds[5] && kinds[6] && kinds[0]);
			drops.removeAllElements();
		});
	}

	@Test
	public void levelThresholdsGrowByLevelSquaredPlusHundred() {
		GameContext w = world();
		GameScreen p = w.player;
		paused(() -> {
			int hp = p.stats[1], mp = p.attributes[6], hero = p.bossCount, pet = p.lootCount;
			p.addProgress(99, true);
			assertEquals(1, p.attributes[25]);
			p.addProgress(1, true);
			assertEquals("100 XP make level 2", 2, p.attributes[25]);
			assertEquals(0, p.progress[0]);
			assertEquals("the next takes 100 + 1 * 1 + 100", 201, p.progress[1]);
			assertEquals(hp + 30, p.stats[1]);
			assertEquals(p.stats[1], p.stats[0]);
			assertEquals(mp + 10, p.attributes[6]);
			assertEquals(hero + 5, p.bossCount);
			assertEquals(pet + 5, p.lootCount);
			assertEquals(w.strings[99] + 2 + w.strings[100], p.messageQueue.elementAt(p.messageQueue.size() - 2).toString());
			p.addProgress(201 + 305 + 7, true);
			assertEquals("one gain, two levels", 4, p.attributes[25]);
			assertEquals(7, p.progress[0]);
			assertEquals(305 + 3 * 3 + 100, p.progress[1]);
			p.addProgress(10, false);
			assertEquals("unbought XP counts once", 17, p.progress[0]);
		});
	}
}
