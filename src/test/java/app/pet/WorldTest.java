/*
 * Starts a new game before each test and drives the map with key holds and ticks. It checks tile
 * positions in state[0] and state[1], pixel x in attributes[0], and world fields. The tests cover
 * the start state, walking into walls, camera scrolling and view mode, the pet catching up, the
 * touch tile into map 1, and pausing. Pausing must freeze movement, and resuming must keep the
 * same world object.
 */
package app.pet;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.microemu.device.impl.DeviceImpl;

/** A new game, walking, the camera, the pet, the town's touch tile to the field, pause. */
public class WorldTest extends GameHarness {
	@Before
	public void freshGame() {
		newGame();
	}

	@Test
	public void newGameEquipsTheHeroInTheTown() {
		GameContext w = world();
		assertEquals(0, w.mapId);
		assertEquals(6, w.player.state[0]);
		assertEquals(8, w.player.state[1]);
		assertEquals("level 1 from unit row 0", 1, w.player.attributes[25]);
		assertEquals("the weapon of unit row 0 is worn", 1, w.player.itemSlots[0][0]);
		assertEquals("10 HP potions", 10, w.player.bagItems[0][2]);
		assertEquals("10 MP potions", 10, w.player.bagItems[4][2]);
		assertTrue(w.companion instanceof Hero);
		// state[13] holds the unit id, which is 47 for the pet.
		assertEquals("the pet is GameScreen.petUnitId", 47, w.companion.state[13]);
		// The pet's Manhattan distance from the start tile (6,8) is at most 1.
		assertTrue("the pet stands beside him", Math.abs(w.companion.state[0] - 6) + Math.abs(w.companion.state[1] - 8) <= 1);
		assertTrue(canvas.showHud);
		assertTrue(w.sprites.contains(w.player));
		int[] shown = new int[GameUtil.screenWidth * GameUtil.screenHeight];
		DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage().getRGB(shown, 0, GameUtil.screenWidth, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
		// The expected count is every pixel of the 8-row band at y 281 across the full width, all
		// matching 0.
		assertEquals("the band under the town's map keeps nothing of the intro's closed box", GameUtil.screenWidth * 8, pixels(shown, 0, 281, GameUtil.screenWidth, 8, 0));
	}

	@Test
	public void walkingTurnsWalksAndStopsAtWalls() {
		GameContext w = world();
		press(-3);
		assertEquals("the first press only turns", 6, w.player.state[0]);
		// state[9] is the facing, which is 3 after a left press.
		assertEquals(3, w.player.state[9]);
		hold(-3, 60);
		assertEquals("the town's wall stops him", 1, w.player.state[0]);
		assertEquals(8, w.player.state[1]);
		short x = w.player.attributes[0];
		ticks(5);
		assertEquals("with no key he stands", x, w.player.attributes[0]);
	}

	@Test
	public void theCameraFollowsAndHashCyclesTheView() {
		GameContext w = world();
		short before = w.viewBounds[6];
		// Key 6 (54) walks right. The camera scrolls by lowering viewBounds[6].
		hold(54, 50);
		assertTrue(w.player.state[0] > 12);
		assertTrue("the view scrolled right", w.viewBounds[6] < before);
		int mode = w.viewMode;
		// Key # (35) steps viewMode through 0, 1, 2 and back to 0.
		press(35);
		assertEquals((mode + 1) % 3, w.viewMode);
	}

	@Test
	public void thePetFollowsThePlayer() {
		GameContext w = world();
		hold(-4, 50);
		int far = Math.abs(w.companion.attributes[0] - w.player.attributes[0]);
		ticks(60);
		int near = Math.abs(w.companion.attributes[0] - w.player.attributes[0]);
		assertTrue("the pet came closer: " + far + " -> " + near, near < far);
		// After 60 ticks the pet must be within six tiles of the player.
		assertTrue(near <= 6 * w.tileSize[0]);
	}

	@Test
	public void theTouchTileLoadsTheFieldAtItsEntry() {
		GameContext w = world();
		hold(-4, 60);
		assertEquals("the town's east wall", 18, w.player.state[0]);
		// Holding up from the east wall reaches the touch tile. The field loads with the player at
		// its entry tile (3,9).
		hold(-1, 20);
		waitUntil("the field", () -> w.mapId == 1);
		settle();
		assertEquals(3, w.player.state[0]);
		assertEquals(9, w.player.state[1]);
		assertTrue(w.units.size() > 4);
	}

	@Test
	public void pauseAndResumeKeepTheMap() {
		GameContext w = world();
		hold(-4, 10);
		short x = w.player.attributes[0];
		// pauseApp switches to the paused scene, where ticks leave the player still. startApp
		// returns to the same world on map 0.
		MainMIDlet.instance.pauseApp();
		assertEquals(GameUtil.SCENE_PAUSED, GameUtil.state);
		ticks(5);
		assertEquals(x, w.player.attributes[0]);
		MainMIDlet.instance.startApp();
		assertEquals(GameUtil.SCENE_GAME, GameUtil.state);
		assertSame(w, world());
		assertEquals(0, w.mapId);
	}
}
