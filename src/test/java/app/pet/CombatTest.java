package app.pet;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * Combat and growth on the field map (map 1): the basic attack, the skills, the pet, the monsters,
 * status effects, kills with XP, drops and level-ups, the player's death, flying, the weather.
 */
public class CombatTest extends GameHarness {
	@Before
	public void freshGame() {
		newGame();
	}

	// ---------------------------------------------------------------- helpers

	/** The wolves (ids 2, 3), the will-o'-wisp (4) and the boss (5). */
	static boolean isMonster(Unit u) {
		return u.state[13] >= 2 && u.state[13] <= 5 && u.frames != null;
	}

	/** A wolf (ids 2, 3) that is alive. */
	static boolean isLiveWolf(Unit u) {
		return isMonster(u) && u.state[13] <= 3 && alive(u);
	}

	static boolean alive(Unit u) {
		return u.state[7] >= 0 && u.state[10] != 5 && u.stats[0] > 0;
	}

	/** The nearest live wolf, once one is alive (the wisp keeps away, and the others respawn). */
	static Unit nearestWolf() {
		GameContext w = world();
		waitUntil("a live wolf", () -> {
			for (int i = 0; i < w.units.size(); i++) {
				Unit u = (Unit) w.units.elementAt(i);
				if (isLiveWolf(u)) {
					return true;
				}
			}
			return false;
		}, 30000);
		Unit best = null;
		int bestDist = Integer.MAX_VALUE;
		for (int i = 0; i < w.units.size(); i++) {
			Unit u = (Unit) w.units.elementAt(i);
			if (isLiveWolf(u)) {
				int d = distance(u, w.player);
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

	/**
	 * Walks along one axis onto tile column/row target: the key is let go a stride early, then
	 * single presses set right what is left.
	 */
	static void walkAxis(boolean horizontal, int target) {
		GameContext w = world();
		int centre = target * w.tileSize[0] + w.tileSize[0] / 2;
		int axis = horizontal ? 0 : 1;
		for (int i = 0; i < 8 && w.player.state[axis] != target; i++) {
			boolean increase = w.player.attributes[axis] < centre;
			int key = horizontal ? (increase ? -4 : -3) : (increase ? -2 : -1);
			if (i == 0) {
				holdUntil(key, "the player gets there", () -> increase ? w.player.attributes[axis] >= centre - 8 : w.player.attributes[axis] <= centre + 8);
			} else {
				press(key);
				ticks(4);
			}
		}
		assertEquals("the player stands on tile", target, w.player.state[axis]);
	}

	/** Walks to tile (tx, ty): first across, then along. */
	static void walkTo(int tx, int ty) {
		walkAxis(true, tx);
		walkAxis(false, ty);
	}

	/**
	 * Turns the player to face the unit, when it is next to him; hit boxes meet the centre of its
	 * tile, so that is where he aims (facing it from there, his blow always reaches it).
	 */
	static boolean faceIfNear(Unit m) {
		Unit p = world().player;
		int dx = m.state[0] * 16 + 8 - p.attributes[0];
		int dy = m.state[1] * 16 + 8 - p.attributes[1];
		if (Math.abs(dx) + Math.abs(dy) > 24) {
			return false;
		}
		int dir = Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? 1 : 3) : (dy > 0 ? 0 : 2);
		if (p.state[9] != dir) {
			press(DIR_KEYS[dir]);
		}
		return true;
	}

	/** Steps toward pixel at {x, y} (a unit's attributes) for a few ticks, around what blocks the straight way. */
	static void approach(short[] at) {
		Unit p = world().player;
		int dx = at[0] - p.attributes[0];
		int dy = at[1] - p.attributes[1];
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
				waitUntil("the game takes keys", () -> canvas.commandCooldown == 0);
				canvas.keyPressed(-5);
				canvas.keyReleased(-5);
				for (int i = 0; i < 10; i++) {
					sleep(10);
					watch.run();
				}
			} else {
				approach(m.attributes);
			}
			watch.run();
		}
	}

	/** Kills the nearest wolf and waits until its body is gone (or it is back). */
	static void killNearest() {
		Unit m = nearestWolf();
		fight(m, () -> {
		});
		waitUntil("the body is gone", () -> m.state[7] < 0 || alive(m));
	}

	/** Kills wolves until one of them leaves a drop on open ground; returns the drop. */
	static short[] killUntilDrop() {
		long end = System.currentTimeMillis() + 120000;
		short[] drop;
		while ((drop = openDrop()) == null) {
			assertTrue("a drop on open ground", System.currentTimeMillis() < end);
			killNearest();
		}
		return drop;
	}

	/** How much the player owns of what the drop gives. */
	static int owned(short[] drop) {
		GameScreen p = world().player;
		switch (drop[3]) {
		case 4:
			return p.gold;
		case 5:
			return p.bagItems[drop[0] + p.goodsCount][2];
		case 6:
			return p.bagItems[drop[0]][2];
		case 7:
			return p.storeItems[drop[0]][2];
		default:
			return p.inventory.size();
		}
	}

	/**
	 * A drop on open ground, or null: no wall and no unit without frames (the way back to the
	 * town), which block a landing as walls do, on or around its tile (standing up to half a tile
	 * off its centre, the player reaches into the tiles around); not under the player either (he
	 * picks that up at once).
	 */
	static short[] openDrop() {
		GameContext w = world();
		for (int i = 0; i < w.actionManager.drops.size(); i++) {
			short[] drop = (short[]) w.actionManager.drops.elementAt(i);
			int x = drop[1] / 16, y = drop[2] / 16;
			boolean open = x != w.player.state[0] || y != w.player.state[1];
			for (int t = 0; t < 9; t++) {
				open &= !w.blocked(x + t % 3 - 1, y + t / 3 - 1);
			}
			for (int k = 0; k < w.units.size(); k++) {
				Unit u = (Unit) w.units.elementAt(k);
				open &= u.frames != null || Math.abs(u.state[0] - x) > 1 || Math.abs(u.state[1] - y) > 1;
			}
			if (open) {
				return drop;
			}
		}
		return null;
	}

	/** Presses the key until the condition holds: a bite, a stun or a script can take a press. */
	static void pressUntil(int key, Condition done) {
		long end = System.currentTimeMillis() + 30000;
		while (!done.holds()) {
			assertTrue("a press of " + key + " took", System.currentTimeMillis() < end);
			press(key);
			for (int i = 0; i < 10 && !done.holds(); i++) {
				ticks(1);
			}
		}
	}

	/** Walks to within a tile of tile (tx, ty); a wolf that comes up to him, and may bar the way, is fought off. */
	static void goNear(int tx, int ty) {
		GameContext w = world();
		Unit p = w.player;
		long end = System.currentTimeMillis() + 60000;
		while (Math.abs(p.state[0] - tx) + Math.abs(p.state[1] - ty) > 1) {
			assertTrue("the player gets near " + tx + "," + ty, System.currentTimeMillis() < end);
			for (int i = 0; i < w.units.size(); i++) {
				Unit u = (Unit) w.units.elementAt(i);
				if (isLiveWolf(u) && distance(u, p) <= 1) {
					fight(u, () -> {
					});
				}
			}
			approach(new short[] { (short) (tx * 16 + 8), (short) (ty * 16 + 8) });
		}
	}

	/** Walks up to the nearest live wolf, and stays by it, until the condition holds. */
	static void meetWolvesUntil(String what, Condition done) {
		long end = System.currentTimeMillis() + 90000;
		while (!done.holds()) {
			assertTrue(what, System.currentTimeMillis() < end);
			Unit m = nearestWolf();
			if (distance(m, world().player) > 1) {
				approach(m.attributes);
			} else {
				sleep(10);
			}
		}
	}

	/** The unit that cast the effect. */
	static Object caster(Object fx) {
		try {
			return field(fx, "caster");
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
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
		Unit m = nearestWolf();
		int max = m.stats[1];
		boolean[] saw = new boolean[6];
		fight(m, () -> {
			saw[0] |= m.stats[0] < max;
			saw[1] |= m.state[43] > 0;
			saw[2] |= m.damageTexts.size() > 0;
			saw[3] |= m.state[10] == 8;
			if (w.player.hitCount > 0 && !saw[4]) {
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
		// Beside a wolf and facing it, he fires until the move hits: a bite or a stun can take the
		// press, a dodge the hit.
		long end = System.currentTimeMillis() + 60000;
		for (boolean hit = false; !hit;) {
			assertTrue("the move hits a wolf", System.currentTimeMillis() < end);
			Unit m = nearestWolf();
			if (!faceIfNear(m)) {
				approach(m.attributes);
				continue;
			}
			waitUntil("the skill recharges", () -> p.skillTable[0][4] == p.skillTable[0][2]);
			int mp = p.attributes[4];
			int hp = m.stats[0];
			press(49);
			if (p.attributes[4] == mp) {
				continue;
			}
			assertEquals("skill 0 plays its move", 13, p.state[10]);
			assertEquals("it cost its MP", mp - cost, p.attributes[4]);
			assertTrue("its cooldown runs", p.cooldownTimers[0] > 0);
			assertEquals("its charge is spent", 0, p.skillTable[0][4]);
			assertTrue("the slot shows the cooldown", pixels(screen(), 25, 292, 30, 30, 0x1E1E1E) > 0);
			waitUntil("the move ends", () -> p.state[10] != 13);
			hit = m.stats[0] < hp;
		}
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
		int mp = p.attributes[4];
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
				drawn = px >= 0 && px < GameUtil.screenWidth && py >= 40 && py < 280 && (rgb[py * GameUtil.screenWidth + px] & 0xFFFFFF) == 0xFFFFFF;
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
		meetWolvesUntil("the pet fought", () -> {
			saw[0] |= pet.state[10] == 25;
			saw[1] |= w.attackTarget != null && isMonster(w.attackTarget);
			Vector fx = liveEffects();
			for (int i = 0; i < fx.size(); i++) {
				saw[2] |= caster(fx.elementAt(i)) == pet;
			}
			for (int i = 0; i < w.units.size(); i++) {
				Unit u = (Unit) w.units.elementAt(i);
				saw[3] |= isMonster(u) && u.stats[0] < u.stats[1];
			}
			return saw[0] && saw[1] && saw[2] && saw[3];
		});
	}

	@Test
	public void monstersWanderNoticeChaseAndBite() {
		GameContext w = world();
		toField();
		Unit wolf = unit(2);
		int x = wolf.attributes[0], y = wolf.attributes[1];
		assertEquals("it wanders before it sees him", 0, wolf.state[29]);
		boolean[] saw = new boolean[4];
		// Where it was when it noticed him.
		short[] seen = new short[2];
		int hp = w.player.stats[0];
		long end = System.currentTimeMillis() + 90000;
		while (!(saw[0] && saw[1] && saw[2] && saw[3])) {
			assertTrue("the wolf acted: " + saw[0] + saw[1] + saw[2] + saw[3], System.currentTimeMillis() < end);
			saw[0] |= wolf.state[29] == 0 && (wolf.attributes[0] != x || wolf.attributes[1] != y);
			if (saw[0] && !saw[1] && wolf.state[29] == 3) {
				saw[1] = true;
				seen = new short[] { wolf.attributes[0], wolf.attributes[1] };
			}
			saw[2] |= saw[1] && (wolf.attributes[0] != seen[0] || wolf.attributes[1] != seen[1]) && distance(wolf, w.player) <= 1;
			saw[3] |= wolf.state[10] == 32 && w.player.stats[0] < hp;
			// Once it wandered, he walks toward it until it notices him, then waits for it.
			if (saw[0] && !saw[1] && distance(wolf, w.player) > 3) {
				approach(wolf.attributes);
			} else {
				sleep(10);
			}
		}
	}

	@Test
	public void theRangedMonsterKeepsItsDistanceAndShoots() throws Exception {
		GameContext w = world();
		toField();
		Unit wisp = unit(4);
		// Its home lies beside the boss's clearing: he waits for it across the bridge, north of
		// the boss's sight.
		goNear(15, 9);
		goNear(15, 4);
		boolean[] saw = new boolean[4];
		boolean close = false;
		long end = System.currentTimeMillis() + 90000;
		while (!(saw[0] && saw[1] && saw[2] && saw[3])) {
			assertTrue("the wisp acted: " + saw[0] + saw[1] + saw[2] + saw[3], System.currentTimeMillis() < end);
			int d = distance(wisp, w.player);
			saw[0] |= wisp.state[29] == 3;
			saw[1] |= wisp.state[10] == 36;
			Vector fx = liveEffects();
			for (int i = 0; i < fx.size(); i++) {
				saw[2] |= caster(fx.elementAt(i)) == wisp;
			}
			// Fighting him, it backs away once he comes within two tiles.
			close |= wisp.state[29] == 3 && d <= 2;
			saw[3] |= close && wisp.state[29] == 3 && d >= 3 && alive(wisp);
			if (dialogOpen()) {
				// Its shots killed him: the trial's free revive.
				press(-5);
			} else if (saw[0] && !close && alive(wisp)) {
				approach(wisp.attributes);
			}
			sleep(10);
		}
	}

	@Test
	public void aStunFromABiteRunsOutAndShowsItsStars() {
		GameContext w = world();
		GameScreen p = w.player;
		toField();
		meetWolvesUntil("a bite stuns him", () -> p.effectTimers[9] > 0);
		assertTrue("the stars show over his head", pixels(0xFFFF40) > 0);
		// Another bite may stun him again: the stars are looked for while no stun runs.
		int[] rgb;
		do {
			waitUntil("the stun runs out", () -> p.effectTimers[9] == 0, 30000);
			rgb = screen();
		} while (p.effectTimers[9] != 0);
		assertEquals("no stars", 0, pixels(rgb, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight, 0xFFFF40));
	}

	@Test
	public void aKillGivesXpDropsThatArePickedUpAndLevelsUp() {
		GameContext w = world();
		GameScreen p = w.player;
		toField();
		int bar = pixels(screen(), 0, 0, 120, 40, 0xC8E040);
		Unit first = nearestWolf();
		fight(first, () -> {
		});
		waitUntil("the body is gone", () -> first.state[7] < 0);
		waitUntil("the kill gave XP", () -> p.progress[0] > 0);
		assertTrue("the XP bar grew", pixels(screen(), 0, 0, 120, 40, 0xC8E040) > bar);
		waitUntil("its death script sets its respawn", () -> first.attributes[2] > 0);
		short[] drop = killUntilDrop();
		int ix = drop[1] + w.viewBounds[6], iy = drop[2] + w.viewBounds[7];
		int tile = w.tileFlags[2 * w.map[drop[2] / 16][drop[1] / 16] - 2];
		assertTrue("the drop is drawn", pixels(screen(), ix + 2, iy + 2, 10, 10, tile) < 50);
		int had = owned(drop);
		long end = System.currentTimeMillis() + 30000;
		while (w.actionManager.drops.contains(drop)) {
			assertTrue("walking over it picks it up", System.currentTimeMillis() < end);
			approach(new short[] { drop[1], drop[2] });
		}
		assertTrue(owned(drop) > had);
		// The next level is five kills away (the kills for a drop may have reached one already): the
		// player is brought one XP short of it.
		p.progress[0] = p.progress[1] - 1;
		int level = p.attributes[25];
		end = System.currentTimeMillis() + 120000;
		while (p.attributes[25] == level) {
			assertTrue("the level-up", System.currentTimeMillis() < end);
			killNearest();
		}
		waitUntil("the first one respawns", () -> alive(first) && first.stats[0] == first.stats[1], 30000);
	}

	@Test
	public void inTheTrialADeathRevivesFreeAndInvulnerable() throws Exception {
		GameContext w = world();
		GameScreen p = w.player;
		toField();
		// Dying from full health takes long; the player is brought to his last hit point.
		p.stats[0] = 1;
		meetWolvesUntil("he dies", () -> dialogOpen());
		assertTrue(dialogText().indexOf("\u514d\u8d39\u9001\u4f60\u539f\u5730\u590d\u6d3b") >= 0);
		press(-5);
		assertFalse(dialogOpen());
		assertEquals("revived with full HP", p.stats[1], p.stats[0]);
		assertEquals(p.attributes[6], p.attributes[4]);
		assertTrue("invulnerable for a while", p.graceTicks > 100);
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
		holdUntil(-4, "the player gets there", () -> p.attributes[0] >= 262);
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
		meetWolvesUntil("he dies", () -> dialogOpen());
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
		assertFalse("no flight in the town", ActionManager.flying);
		toField();
		short[] drop = killUntilDrop();
		pressUntil(48, () -> ActionManager.flying);
		assertEquals("he takes off", 12, p.state[10]);
		int hp = p.stats[0];
		walkAxis(false, 5);
		walkAxis(true, 18);
		assertEquals("he crossed the river", 18, p.state[0]);
		walkTo(drop[1] / 16, drop[2] / 16);
		assertTrue("the drop waits for the landing", w.actionManager.drops.contains(drop));
		assertEquals("nothing touched him", hp, p.stats[0]);
		int had = owned(drop);
		// He lands where his box a step ahead is clear of walls (none around an open drop) and of
		// monsters (they wander off): he turns until it is.
		long end = System.currentTimeMillis() + 30000;
		for (int dir = 0; ActionManager.flying; dir = (dir + 1) % 4) {
			assertTrue("he landed", System.currentTimeMillis() < end);
			if (p.state[9] != dir) {
				press(DIR_KEYS[dir]);
			}
			press(48);
		}
		assertFalse("landing picked the drop up", w.actionManager.drops.contains(drop));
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
		pressUntil(51, () -> p.isRaging);
		assertEquals(mp - cost, p.attributes[4]);
		// Every upkeep cycle it fires a pulse at each monster within 12 tiles, some of them off the
		// screen; he keeps near them until one is drawn.
		SkillEffect pulse = null;
		long until = System.currentTimeMillis() + 60000;
		while (pulse == null) {
			assertTrue("it pulses, and the pulse is drawn", System.currentTimeMillis() < until);
			Vector fx = liveEffects();
			for (int i = 0; i < fx.size(); i++) {
				if (caster(fx.elementAt(i)) == p && pixels(0xFFA78F) > 0) {
					pulse = (SkillEffect) fx.elementAt(i);
				}
			}
			Unit m = nearestWolf();
			if (pulse == null && distance(m, p) > 6) {
				approach(m.attributes);
			}
			sleep(10);
		}
		SkillEffect played = pulse;
		int frame = played.state[5];
		waitUntil("the pulse plays", () -> played.state[5] != frame || played.state[3] < 0);
		// The pulses kill too; a dead unit's timers stand still until it respawns.
		Unit[] slowed = new Unit[1];
		waitUntil("a pulse slows a monster", () -> {
			for (int i = 0; i < w.units.size(); i++) {
				Unit u = (Unit) w.units.elementAt(i);
				if (isMonster(u) && alive(u) && u.effectTimers[10] > 0) {
					slowed[0] = u;
				}
			}
			return slowed[0] != null;
		}, 30000);
		waitUntil("its step is halved", () -> slowed[0].state[22] == slowed[0].state[32] / 2);
		int paid = p.attributes[4];
		waitUntil("the upkeep", () -> p.attributes[4] < paid, 8000);
		assertEquals(paid - cost, p.attributes[4]);
		// Key 3 again ends the stance; the last slow then runs out (if a pulse killed the monster,
		// at its respawn). Wandering, a monster steps one less.
		pressUntil(51, () -> !p.isRaging);
		waitUntil("the slow runs out", () -> slowed[0].effectTimers[10] == 0, 30000);
		waitUntil("its step is back", () -> slowed[0].state[22] > slowed[0].state[32] / 2);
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
			attack.invoke(attacker, new short[] { (short) (x - 8), (short) (y - 8), (short) (x + 8), (short) (y + 8) }, 3);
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
		Unit wolf = nearestWolf();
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
		Vector drops = w.actionManager.drops;
		paused(() -> {
			// The wolf's slots: gold 20 (50 %), material 0 (50 %), goods 0 (30 %), equipment 1
			// (10 %), none.
			boolean[] kinds = new boolean[8];
			short[] cell = new short[2];
			for (int i = 0; i < 300; i++) {
				drops.removeAllElements();
				w.actionManager.dropLoot(wolf);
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

	/** The pet's bolt (skill 14) flies 72 at most: fired where it hits nothing, it ends. */
	@Test
	public void thePetsBoltEndsAtItsRange() {
		GameContext w = world();
		Unit pet = w.companion;
		paused(() -> {
			w.attackTarget = w.player;
			w.actionManager.fireBullet(w.player.attributes[0], w.player.attributes[1] - 320, 0, 14, 14, pet);
			SkillEffect bolt = null;
			Vector fx = liveEffects();
			for (int i = 0; i < fx.size(); i++) {
				if (((SkillEffect) fx.elementAt(i)).state[15] == 14) {
					bolt = (SkillEffect) fx.elementAt(i);
				}
			}
			for (int i = 0; i < 14 && bolt.state[3] >= 0; i++) {
				bolt.update();
			}
			assertTrue("12 steps of 6 reach 72", bolt.state[3] < 0);
		});
	}

	@Test
	public void levelThresholdsGrowByLevelSquaredPlusHundred() {
		GameContext w = world();
		GameScreen p = w.player;
		paused(() -> {
			int hp = p.stats[1], mp = p.attributes[6], heroPoints = p.freePoints, petPoints = p.lootCount;
			p.addProgress(99, true);
			assertEquals(1, p.attributes[25]);
			p.addProgress(1, true);
			assertEquals("100 XP make level 2", 2, p.attributes[25]);
			assertEquals(0, p.progress[0]);
			assertEquals("the next takes 100 + 1 * 1 + 100", 201, p.progress[1]);
			assertEquals(hp + 30, p.stats[1]);
			assertEquals(p.stats[1], p.stats[0]);
			assertEquals(mp + 10, p.attributes[6]);
			assertEquals(heroPoints + 5, p.freePoints);
			assertEquals(petPoints + 5, p.lootCount);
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
