package app.pet;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas: one instance, built in MainMIDlet's static initialiser. Its own thread waits
 * for initialized, loads the data and then runs one tick every 50 ms (20 ticks a second): the key,
 * the update of the current scene, repaint and serviceRepaints, so paint runs once per tick.
 * It also holds the data tables and the drawing and text helpers every screen uses.
 */
public class GameUtil extends Canvas implements Runnable {
	public static int screenWidth;
	public static int screenHeight;
	/** The canvas scene; 102 is paused and 103 runs pendingDialog. */
	public static int state;
	static GameUtil instance;

	static final int SCENE_TITLE = 0;
	static final int SCENE_GAME = 1;
	static final int SCENE_HELP = 2;
	static final int SCENE_OVER = 3;
	static final int SCENE_PAUSED = 102;
	static final int SCENE_SAVING = 103;
	static final int TICK = 50;

	public boolean initialized;
	public int previousScene;
	public boolean sceneChanging;
	private int pausedScene;
	private boolean running;

	private int heldKey;
	private int pressedKey;
	public int inputCooldown;

	/** Global text blocks: 0 the system menu, 1 help, 2 the canvas's notices, 13, 17, 18+n ... */
	public String[] texts;
	public Font font;
	public byte lineHeight;

	int menuIndex;
	private int helpLine;
	private String notice;
	private int noticeTicks;

	public GameUtil() {
		instance = this;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeight = (byte) (font.getHeight() + 2);
		state = SCENE_TITLE;
		running = true;
		new Thread(this).start();
	}

	public void run() {
		try {
			while (!initialized) {
				Thread.sleep(TICK);
			}
			loadData();
			while (running) {
				long start = System.currentTimeMillis();
				tick();
				repaint();
				serviceRepaints();
				long left = TICK - (System.currentTimeMillis() - start);
				Thread.sleep(left > 1 ? left : 1);
			}
		} catch (InterruptedException ex) {
		}
	}

	/** One tick of the current scene, with the key latched since the last tick. */
	private void tick() {
		if (inputCooldown > 0) {
			inputCooldown--;
			clearKey();
		}
		if (noticeTicks > 0) {
			noticeTicks--;
		}
		if (sceneChanging) {
			sceneChanging = false;
		}
		int key = takeKey();
		switch (state) {
		case SCENE_TITLE:
			if (key != 0) {
				clearKey();
				titleKey(key);
			}
			break;
		case SCENE_HELP:
			if (key != 0) {
				clearKey();
				helpKey(key);
			}
			break;
		default:
			break;
		}
	}

	protected void paint(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setFont(font);
		switch (state) {
		case SCENE_TITLE:
			paintTitle(g);
			break;
		case SCENE_HELP:
			paintHelp(g);
			break;
		case SCENE_PAUSED:
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			drawText(getMessage(2, 1), screenWidth / 2, screenHeight / 2, g, 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER);
			break;
		default:
			break;
		}
		if (noticeTicks > 0 && notice != null) {
			drawText(notice, screenWidth / 2, screenHeight - 2 * lineHeight, g, 0xFFE9BD, 0, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public void showNotify() {
		if (state == SCENE_PAUSED) {
			state = pausedScene;
		}
	}

	public void hideNotify() {
		if (state != SCENE_PAUSED) {
			pausedScene = state;
			state = SCENE_PAUSED;
		}
	}

	public synchronized void keyPressed(int keyCode) {
		if (inputCooldown > 0) {
			return;
		}
		heldKey = keyCode;
		pressedKey = keyCode;
	}

	public synchronized void keyReleased(int keyCode) {
		if (heldKey == keyCode) {
			heldKey = 0;
		}
	}

	/**
	 * The held key, or the one pressed (and perhaps released) since the last call; 0 for none.
	 */
	final synchronized int takeKey() {
		int key = heldKey != 0 ? heldKey : pressedKey;
		pressedKey = 0;
		return key;
	}

	/** Consumes the current key, so that it is not handled again next tick. */
	public final synchronized void clearKey() {
		heldKey = 0;
		pressedKey = 0;
	}

	/** Shows a one-line notice at the bottom of the screen for a few seconds. */
	final void showNotice(String text) {
		notice = text;
		noticeTicks = 60;
	}

	// ---------------------------------------------------------------- the title and system menu

	private void titleKey(int key) {
		switch (key) {
		case -1:
		case 50:
		case -2:
		case 56:
			do {
				menuIndex = wrap(menuIndex, 5, key, 2);
			} while (menuIndex == 3 && !MainMIDlet.ready);
			break;
		case -5:
		case -6:
		case 53:
			confirmSelection(menuIndex, 0);
			break;
		default:
			break;
		}
	}

	/**
	 * The system menu's five entries: 0 continue, 1 new game, 2 help, 3 more games, 4 exit. Mode 0
	 * is the title, mode 1 the in-game system tab. Returns true when the screen that called it
	 * should close.
	 */
	public boolean confirmSelection(int index, int mode) {
		switch (index) {
		case 0:
			if (mode == 1) {
				return true;
			}
			showNotice(getMessage(2, 0));
			return false;
		case 1:
			showNotice(getMessage(2, 0));
			return false;
		case 2:
			previousScene = state;
			helpLine = 0;
			state = SCENE_HELP;
			return false;
		case 3:
			if (MainMIDlet.ready) {
				new Thread(new UrlLauncher(this)).start();
			}
			return false;
		default:
			if (mode == 1) {
				state = SCENE_TITLE;
				return true;
			}
			running = false;
			MainMIDlet.quit();
			return true;
		}
	}

	private void paintTitle(Graphics g) {
		g.setColor(0x130D0D);
		g.fillRect(0, 0, screenWidth, screenHeight);
		String[] entries = split(texts == null ? "" : texts[0], '\n');
		int step = lineHeight * 2;
		int y = screenHeight / 2 - entries.length * step / 2;
		for (int i = 0; i < entries.length; i++) {
			if (i != 3 || MainMIDlet.ready) {
				int colour = i == menuIndex ? 0xFFE9BD : 0x9C8A70;
				drawText(entries[i], screenWidth / 2, y, g, colour, 0, Graphics.TOP | Graphics.HCENTER);
			}
			y += step;
		}
	}

	private void helpKey(int key) {
		String[] lines = wrapText(texts[1], screenWidth - 16, false, 0, true);
		int page = (screenHeight - 16) / lineHeight;
		switch (key) {
		case -1:
		case 50:
			if (helpLine > 0) {
				helpLine--;
			}
			break;
		case -2:
		case 56:
			if (helpLine < lines.length - page) {
				helpLine++;
			}
			break;
		default:
			state = previousScene;
			break;
		}
	}

	private void paintHelp(Graphics g) {
		g.setColor(0x130D0D);
		g.fillRect(0, 0, screenWidth, screenHeight);
		String[] lines = wrapText(texts[1], screenWidth - 16, false, 0, true);
		int y = 8;
		for (int i = helpLine; i < lines.length && y + lineHeight < screenHeight; i++) {
			drawText(lines[i], 8, y, g, 0xFFFFFF, 0, Graphics.TOP | Graphics.LEFT);
			y += lineHeight;
		}
	}

	// ---------------------------------------------------------------- data

	private void loadData() {
		texts = loadTexts("/texts.txt");
	}

	/** The lines of a UTF-8 text resource, without the '#' comment lines. */
	static String[] readLines(String name) {
		try {
			InputStream in = GameUtil.class.getResourceAsStream(name);
			byte[] buffer = new byte[4096];
			int length = 0;
			for (int n; (n = in.read(buffer, length, buffer.length - length)) > 0;) {
				length += n;
				if (length == buffer.length) {
					byte[] grown = new byte[buffer.length * 2];
					System.arraycopy(buffer, 0, grown, 0, length);
					buffer = grown;
				}
			}
			in.close();
			String[] all = split(new String(buffer, 0, length, "UTF-8"), '\n');
			Vector kept = new Vector();
			for (int i = 0; i < all.length; i++) {
				String line = all[i];
				if (line.endsWith("\r")) {
					line = line.substring(0, line.length() - 1);
				}
				if (!line.startsWith("#")) {
					kept.addElement(line);
				}
			}
			String[] lines = new String[kept.size()];
			kept.copyInto(lines);
			return lines;
		} catch (Exception ex) {
			return new String[0];
		}
	}

	/** Text blocks: a line "@n" starts block n, the lines up to the next "@" line are its text. */
	static String[] loadTexts(String name) {
		String[] lines = readLines(name);
		Vector blocks = new Vector();
		StringBuffer block = null;
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].startsWith("@")) {
				int index = Integer.parseInt(lines[i].substring(1).trim());
				while (blocks.size() <= index) {
					blocks.addElement(new StringBuffer());
				}
				block = (StringBuffer) blocks.elementAt(index);
			} else if (block != null) {
				if (block.length() > 0) {
					block.append('\n');
				}
				block.append(lines[i]);
			}
		}
		String[] result = new String[blocks.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = blocks.elementAt(i).toString();
		}
		return result;
	}

	/** Line index of text block group, or "" when there is none. */
	public String getMessage(int group, int index) {
		if (texts == null || group < 0 || group >= texts.length) {
			return "";
		}
		String[] lines = split(texts[group], '\n');
		return index >= 0 && index < lines.length ? lines[index] : "";
	}

	// ---------------------------------------------------------------- text and list helpers

	/** Splits s at every sep, keeping empty tokens; without sep the result is {s}. */
	public static String[] split(String s, char sep) {
		Vector parts = new Vector();
		int from = 0;
		for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, from)) {
			parts.addElement(s.substring(from, i));
			from = i + 1;
		}
		parts.addElement(s.substring(from));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * Moves a cursor by one for a direction key and wraps it within count. Mode bit 2 takes
	 * up/down (up -1, down +1), bits 1 and 4 left/right (left -1, right +1).
	 */
	public static int wrap(int value, int count, int keyCode, int mode) {
		return wrap(value, count, keyCode, mode, 1);
	}

	/** As wrap, stepping by step. */
	public static int wrap(int value, int count, int keyCode, int mode, int step) {
		if (count <= 0) {
			return value;
		}
		int delta = 0;
		if ((mode & 2) != 0) {
			if (keyCode == -1 || keyCode == 50) {
				delta = -step;
			} else if (keyCode == -2 || keyCode == 56) {
				delta = step;
			}
		}
		if ((mode & 5) != 0) {
			if (keyCode == -3 || keyCode == 52) {
				delta = -step;
			} else if (keyCode == -4 || keyCode == 54) {
				delta = step;
			}
		}
		if (delta == 0) {
			return value;
		}
		return ((value + delta) % count + count) % count;
	}

	/** Breaks text into lines no wider than width, at '\n' and between any two characters. */
	public String[] wrapText(String text, int width, boolean unused, int from, boolean keepBreaks) {
		Vector lines = new Vector();
		int start = 0;
		int lineWidth = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				lines.addElement(text.substring(start, i));
				start = i + 1;
				lineWidth = 0;
				continue;
			}
			int w = font.charWidth(c);
			if (lineWidth + w > width && i > start) {
				lines.addElement(text.substring(start, i));
				start = i;
				lineWidth = 0;
			}
			lineWidth += w;
		}
		lines.addElement(text.substring(start));
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** Text with a one-pixel outline in outline colour (none when both colours are equal). */
	public static void drawText(String s, int x, int y, Graphics g, int colour, int outline, int anchor) {
		if (outline != colour) {
			g.setColor(outline);
			g.drawString(s, x - 1, y, anchor);
			g.drawString(s, x + 1, y, anchor);
			g.drawString(s, x, y - 1, anchor);
			g.drawString(s, x, y + 1, anchor);
		}
		g.setColor(colour);
		g.drawString(s, x, y, anchor);
	}
}
