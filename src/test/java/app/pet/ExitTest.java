/*
 * Starts the game, moves the canvas menu to entry 4 with key -1, fires it with -5, and waits until
 * the MIDlet instance is cleared.
 */
package app.pet;

import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest extends GameHarness {
	@Test
	public void exitDestroysTheMidlet() {
		waitUntil("the MIDlet runs", () -> MainMIDlet.instance != null);
		press(-1);
		assertEquals(4, canvas.menuIndex);
		canvas.keyPressed(-5);
		canvas.keyReleased(-5);
		waitUntil("the MIDlet is destroyed", () -> MainMIDlet.instance == null);
	}
}
