/*
 * Checks the title scene through key presses: the system menu is drawn, help opens and back
 * returns, and the more-games entry sends a platform request.
 */
package app.pet;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;

/** The title scene: the system menu, help and more games. */
public class TitleTest extends GameHarness {
	/**
	 * Waits for the canvas, backs out to the title, then presses up until menuIndex is 0, so each
	 * test starts on the first entry.
	 */
	@Before
	public void onTheTitle() {
		waitUntil("the canvas is shown", () -> Display.getDisplay(MainMIDlet.instance).getCurrent() == canvas);
		while (GameUtil.state != GameUtil.SCENE_TITLE) {
			press(-7);
		}
		while (canvas.menuIndex != 0) {
			press(-1);
		}
	}

	/** Bright pixels (red above 0xC0, as selected or white text) on the painted screen. */
	static int brightPixels() {
		int[] rgb = screen();
		int n = 0;
		for (int i = 0; i < rgb.length; i++) {
			// Bits 16–23 of each pixel are red. Values above 0xC0 count selected or white text.
			if ((rgb[i] >> 16 & 0xFF) > 0xC0) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void titleShowsTheSystemMenu() {
		assertTrue("the selected entry is drawn", brightPixels() > 0);
	}

	@Test
	public void helpShowsTheKeysAndBackReturns() {
		press(-2);
		press(-2);
		assertEquals(2, canvas.menuIndex);
		press(-5);
		assertEquals(GameUtil.SCENE_HELP, GameUtil.state);
		assertTrue("the help text is drawn", brightPixels() > 0);
		press(-7);
		assertEquals(GameUtil.SCENE_TITLE, GameUtil.state);
	}

	@Test
	public void moreGamesRequestsThePortal() {
		// Two ups from entry 0 wrap to entry 3.
		press(-1);
		press(-1);
		assertEquals(3, canvas.menuIndex);
		press(-5);
		// The request shows up in the harness messages.
		waitUntil("the platform request", () -> messages.toString().indexOf("http://3g.gameportal.example") >= 0);
	}
}
