package app.pet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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
	/** The canvas scene; 102 is paused and 103 runs pendingSave. */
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
	public int commandCooldown;

	/**
	 * Global text blocks: 0 the system menu, 1 help, 2 notices, 4 messages, 13 pet challenges,
	 * 17 stat descriptions, 18+n task n.
	 */
	public String[] texts;
	/** The world's one-line strings, by index. */
	public String[] strings;
	public Font font;
	public byte lineHeight;

	/** The world of the game being played, null on the title. */
	GameContext world;
	/** The save that scene 103 runs before it goes back to previousScene. */
	public Dialog pendingSave;
	public boolean showHud, storyComplete;
	/** The world state a closed menu goes back to. */
	public int mainMenu;
	/** The paid flags, kept with the save: 0 discount, 1 level pack, 2 gold pack, 3 weapons, 4 chests, 6 full story, 7 flight. */
	public int[] purchases, stats2, discounts, counters;
	public int reviveLeft;
	public boolean dirtyFlag;
	/** The player's look: weapon, and the three armour pieces shown on the sprite. */
	public int[] appearance = new int[4];
	/** Where a script put the map cursor, 0-based tiles. */
	public int cursorX, cursorY;
	/** The options popup's rectangle, as the item screens last drew it. */
	public int panelX, panelY, panelY2, panelW, panelH;
	private int overTicks;

	// The tables: T0 equipment, T1 goods, T2 materials, T3 pet items, recipes, skills, units, AI moves.
	public Vector equipTable, itemData, bagData, itemTable, itemNames, equipData, equipNames;
	public Vector goodsTable, weaponData, armorNames, potionNames, buffTable, effectTable;
	public Vector materialTable, armorData, weaponNames, materialNames;
	public Vector petItemTable, potionData, shopData, scrollNames;
	public Vector composeTable, levelData;
	public Vector skillTable, level;
	public Vector unitTable, unitData;
	public Vector aiTable;
	public Vector taskTable, achievementTable;
	public int[] mainScript;
	public int mapCount;

	// Frames: parts (x, y, w, h, colour; colour -1 marks an anchor that is not drawn), records, words.
	private int[][] frameParts;
	private int[] frameRecords;
	private int[] words;
	private int[] styleColours;
	/** Per sprite type: its info word (bits 0-3 frame interval, 4-9 kind, 16-31 box) and its animation sets. */
	public int[] typeInfo, typeBits, itemFlags, itemInfo, frameInfo, scriptTable;
	public short[][][] animSets, spriteData, spriteFrames, frameTable, frameData, textIdsAll, iconTable;
	/** [0] the shared effect sprites, [1] the sprite types maps search by kind. */
	public short[][] spriteIds;
	/** Floating numbers: {Integer colour, short[] y offset per frame}. */
	public Vector damageFont, critFont;
	// The UI sheets: icons, cursors, menu layouts, HUD.
	public short[] iconSheet, selectedSlot, cursorSheet, sprites;
	public short[] cursorSprite, statusText, selectorImage, iconSprite;
	public short[] layoutSheet, mapId, progress, layouts, panelSprite, curLayerData;
	public short[] hudSheet, spriteSheet;

	int menuIndex;
	private int helpLine;
	private String notice;
	private int noticeTicks;

	/** SkillScreen's cursors sheet (its anim 4 arrows and anim 17 description bar). */
	public short[] icons;
	/** NodeMapScreen's and AchievementScreen's layouts sheet (the tab's anchors). */
	public short[] layoutImage, overlaySheet;
	/** AchievementScreen's cursors sheet (its anim 4 arrows and anim 17 description bar). */
	public short[] arrowSprite;
	/** NodeMapScreen's name for the world's one-line strings. */
	public String[] labels;

	// AttributePanel and ShopPromoMenu. Sheets: the layouts (layoutTable), the icons
	// (buttonSprites), the cursors (frameImage, arrowSprites); purchased is purchases.
	public short[] layoutTable, frameImage, buttonSprites, arrowSprites;
	public int[] purchased;

	// PetAttributeScreen. Sheets: the layouts (spriteLayout), the cursors (iconSprites), the icons
	// (uiSprites).
	public short[] spriteLayout, iconSprites, uiSprites;

	public GameUtil() {
		instance = this;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeight = (byte) (font.getHeight() + 2);
		purchases = stats2 = discounts = counters = new int[8];
		purchased = purchases;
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
		if (commandCooldown > 0) {
			commandCooldown--;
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
		case SCENE_GAME:
			world.update(key);
			if (state == SCENE_GAME && world.gameOver) {
				overTicks = 60;
				state = SCENE_OVER;
			}
			break;
		case SCENE_SAVING:
			if (pendingSave != null) {
				pendingSave.open();
				pendingSave = null;
				showNotice(getMessage(2, 4));
			}
			state = previousScene;
			break;
		case SCENE_OVER:
			if (--overTicks <= 0 || key != 0) {
				world = null;
				state = SCENE_TITLE;
			}
			break;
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
		case SCENE_GAME:
		case SCENE_SAVING:
		case SCENE_OVER:
			GameContext shown = world;
			if (shown == null) {
				break;
			}
			shown.paint(g);
			if (shown.dialogManager != null) {
				shown.dialogManager.paint(g);
			}
			if (state == SCENE_OVER) {
				drawText(getMessage(2, 2), screenWidth / 2, screenHeight / 2, g, 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER);
			}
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
		if (commandCooldown > 0) {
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
			world = Dialog.load(this);
			if (world == null) {
				showNotice(getMessage(2, 0));
				return false;
			}
			state = SCENE_GAME;
			return true;
		case 1:
			world = new GameContext(this);
			world.newGame();
			state = SCENE_GAME;
			return true;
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
				world = null;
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

	private void loadData() {
		texts = loadTexts("/texts.txt");
		String[] lines = readLines("/strings.txt");
		strings = new String[lines.length == 0 ? 0 : Integer.parseInt(split(lines[lines.length - 1], '\t')[0]) + 1];
		labels = strings;
		for (int i = 0; i < strings.length; i++) {
			strings[i] = "";
		}
		for (int i = 0; i < lines.length; i++) {
			String[] f = split(lines[i], '\t');
			strings[Integer.parseInt(f[0])] = unescape(f[1]);
		}
		equipTable = itemData = bagData = itemTable = itemNames = equipData = equipNames = loadTable("/equip.txt");
		goodsTable = weaponData = armorNames = potionNames = buffTable = effectTable = loadTable("/goods.txt");
		materialTable = armorData = weaponNames = materialNames = loadTable("/materials.txt");
		petItemTable = potionData = shopData = scrollNames = loadTable("/petitems.txt");
		composeTable = levelData = loadTable("/recipes.txt");
		skillTable = level = loadTable("/skills.txt");
		unitTable = unitData = loadTable("/units.txt");
		aiTable = loadTable("/aimoves.txt");
		taskTable = loadTable("/tasks.txt");
		achievementTable = loadTable("/achievements.txt");
		lines = readLines("/main.txt");
		mainScript = new int[lines.length];
		for (int i = 0; i < lines.length; i++) {
			mainScript[i] = (int) Long.parseLong(split(lines[i], '\t')[0], 16);
		}
		for (InputStream probe; (probe = GameUtil.class.getResourceAsStream("/map" + mapCount + ".txt")) != null; mapCount++) {
			try {
				probe.close();
			} catch (IOException ex) {
			}
		}
		loadFrames("/frames.txt");
	}

	/** A table: one row per line, cells split at TAB; its Vector holds a header pair, then per row the texts and the numbers. */
	static Vector loadTable(String name) {
		String[] lines = readLines(name);
		Vector table = new Vector();
		table.addElement(new int[] { lines.length });
		table.addElement(null);
		for (int i = 0; i < lines.length; i++) {
			String[] cells = split(lines[i], '\t');
			int[] numbers = new int[cells.length];
			for (int c = 0; c < cells.length; c++) {
				cells[c] = unescape(cells[c]);
				try {
					numbers[c] = Integer.parseInt(cells[c]);
				} catch (NumberFormatException ex) {
				}
			}
			table.addElement(cells);
			table.addElement(numbers);
		}
		return table;
	}

	/** The number of rows of a table. */
	static int rowCount(Vector table) {
		return table.size() / 2 - 1;
	}

	/** A cell of a table: with out its text goes to out[0]; otherwise its number. Outside the table 0 or "". */
	public static int readField(Vector table, int row, int col, int sub, String[] out, boolean flag) {
		int index = 2 * row + 2;
		if (out != null) {
			String[] cells = row < 0 || index + 1 >= table.size() ? null : (String[]) table.elementAt(index);
			out[0] = cells != null && col >= 0 && col < cells.length ? cells[col] : "";
			return 0;
		}
		int[] numbers = row < 0 || index + 1 >= table.size() ? null : (int[]) table.elementAt(index + 1);
		return numbers != null && col >= 0 && col < numbers.length ? numbers[col] : 0;
	}

	public static int lookup(Vector table, int row, int col, int sub, String[] out, boolean flag) {
		return readField(table, row, col, sub, out, flag);
	}

	public static int readCell(Vector table, int row, int col, int sub, String[] out, boolean flag) {
		return readField(table, row, col, sub, out, flag);
	}

	public static int lookupItem(Vector table, int row, int col, int sub, String[] out, boolean flag) {
		return readField(table, row, col, sub, out, flag);
	}

	public static int lookupValue(Vector table, int row, int col, int sub, String[] out, boolean flag) {
		return readField(table, row, col, sub, out, flag);
	}

	/** A data text, in which a backslash followed by n stands for a line break. */
	static String unescape(String s) {
		int i = s.indexOf("\\n");
		return i < 0 ? s : s.substring(0, i) + '\n' + unescape(s.substring(i + 2));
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
			// A final line break ends the last line; it starts no empty one.
			for (int i = 0; i < all.length - (all[all.length - 1].length() == 0 ? 1 : 0); i++) {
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

	/**
	 * The frame data: F frames with their parts, W the word pool, C the digit styles' colours,
	 * S the UI sheets, T the sprite types, E the sprite lists, D the floating-number fonts.
	 */
	private void loadFrames(String name) {
		String[] lines = readLines(name);
		String[][] fields = new String[lines.length][];
		int typeCount = 0;
		int frameCount = 0;
		int wordCount = 0;
		for (int i = 0; i < lines.length; i++) {
			String[] f = fields[i] = split(lines[i], '\t');
			if (f[0].equals("F")) {
				frameCount = Math.max(frameCount, Integer.parseInt(f[1]) + 1);
			} else if (f[0].equals("W")) {
				wordCount = Math.max(wordCount, Integer.parseInt(f[1]) + split(f[2], ' ').length);
			} else if (f[0].equals("T")) {
				typeCount++;
			}
		}
		frameParts = new int[frameCount][];
		frameRecords = new int[frameCount];
		words = new int[wordCount];
		typeInfo = typeBits = itemFlags = itemInfo = frameInfo = scriptTable = new int[typeCount];
		animSets = spriteData = spriteFrames = frameTable = frameData = textIdsAll = iconTable = new short[typeCount][][];
		spriteIds = new short[2][];
		for (int i = 0; i < lines.length; i++) {
			String[] f = fields[i];
			if (f[0].equals("F")) {
				int id = Integer.parseInt(f[1]);
				frameRecords[id] = Integer.parseInt(f[2]);
				String[] parts = f.length > 3 && f[3].length() > 0 ? split(f[3], ' ') : new String[0];
				frameParts[id] = new int[parts.length * 5];
				for (int k = 0; k < parts.length; k++) {
					String[] v = split(parts[k], ',');
					for (int c = 0; c < 4; c++) {
						frameParts[id][k * 5 + c] = Integer.parseInt(v[c]);
					}
					frameParts[id][k * 5 + 4] = v[4].equals("-") ? -1 : Integer.parseInt(v[4], 16);
				}
			} else if (f[0].equals("W")) {
				String[] v = split(f[2], ' ');
				for (int k = 0; k < v.length; k++) {
					words[Integer.parseInt(f[1]) + k] = (int) Long.parseLong(v[k]);
				}
			} else if (f[0].equals("C")) {
				String[] v = split(f[1], ' ');
				styleColours = new int[v.length];
				for (int k = 0; k < v.length; k++) {
					styleColours[k] = Integer.parseInt(v[k], 16);
				}
			} else if (f[0].equals("S")) {
				short[] sheet = shorts(f[2], ' ');
				if (f[1].equals("icons")) {
					iconSheet = selectedSlot = cursorSheet = sprites = buttonSprites = uiSprites = sheet;
				} else if (f[1].equals("cursors")) {
					cursorSprite = statusText = selectorImage = iconSprite = sheet;
					arrowSprites = frameImage = icons = arrowSprite = iconSprites = sheet;
				} else if (f[1].equals("layouts")) {
					layoutSheet = mapId = progress = layouts = panelSprite = curLayerData = sheet;
					layoutTable = layoutImage = overlaySheet = spriteLayout = sheet;
				} else if (f[1].equals("hud")) {
					hudSheet = spriteSheet = sheet;
				}
			} else if (f[0].equals("T")) {
				int type = Integer.parseInt(f[1]);
				typeInfo[type] = (int) Long.parseLong(f[2], 16);
				if (!f[3].equals("-")) {
					String[] sets = split(f[3], ';');
					animSets[type] = new short[sets.length][];
					for (int k = 0; k < sets.length; k++) {
						animSets[type][k] = shorts(sets[k], ',');
					}
				}
			} else if (f[0].equals("E")) {
				spriteIds[Integer.parseInt(f[1])] = shorts(f[2], ' ');
			} else if (f[0].equals("D")) {
				Vector numbers = new Vector();
				numbers.addElement(new Integer(Integer.parseInt(f[2], 16)));
				numbers.addElement(shorts(f[3], ','));
				if (f[1].equals("damage")) {
					damageFont = numbers;
				} else {
					critFont = numbers;
				}
			}
		}
	}

	private static short[] shorts(String s, char sep) {
		String[] v = split(s, sep);
		short[] result = new short[v.length];
		for (int i = 0; i < v.length; i++) {
			result[i] = Short.parseShort(v[i]);
		}
		return result;
	}

	private static void clipTo(Graphics g, short[] clip) {
		if (clip == null) {
			g.setClip(0, 0, screenWidth, screenHeight);
		} else {
			g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
		}
	}

	/** The frame id at index of a sheet or set; indexes wrap, so free-running counters may be passed. */
	private static int frameAt(short[] frames, int index) {
		return frames[(index % frames.length + frames.length) % frames.length];
	}

	/**
	 * Draws frame frames[index] at (x, y): all its parts for part -1, one part otherwise, clipped
	 * to clip {l, t, r, b} when given.
	 */
	public void drawFrame(Graphics g, short[] frames, int x, int y, int index, int part, short[] clip) {
		if (frames == null || frames.length == 0) {
			return;
		}
		int[] parts = frameParts[frameAt(frames, index)];
		clipTo(g, clip);
		for (int k = 0; k < parts.length; k += 5) {
			if ((part < 0 || k == part * 5) && parts[k + 4] != -1) {
				g.setColor(parts[k + 4]);
				g.fillRect(x + parts[k], y + parts[k + 1], parts[k + 2], parts[k + 3]);
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public void drawSprite(Graphics g, short[] frames, int x, int y, int index, int part, short[] clip) {
		drawFrame(g, frames, x, y, index, part, clip);
	}

	public void drawImage(Graphics g, short[] frames, int x, int y, int index, int part, short[] clip) {
		drawFrame(g, frames, x, y, index, part, clip);
	}

	public void drawIcon(Graphics g, short[] frames, int x, int y, int index, int part, short[] clip) {
		drawFrame(g, frames, x, y, index, part, clip);
	}

	/** Where part of frames[index] lands when that frame is drawn at (x, y), into out (or a new array). */
	public short[] getAnchor(short[] out, short[] frames, int x, int y, int index, int part) {
		if (out == null) {
			out = new short[2];
		}
		int[] parts = frameParts[frameAt(frames, index)];
		boolean inside = part >= 0 && part * 5 < parts.length;
		out[0] = (short) (x + (inside ? parts[part * 5] : 0));
		out[1] = (short) (y + (inside ? parts[part * 5 + 1] : 0));
		return out;
	}

	public short[] projectPoint(short[] out, short[] frames, int x, int y, int index, int part) {
		return getAnchor(out, frames, x, y, index, part);
	}

	public short[] layerPos(short[] out, short[] frames, int x, int y, int index, int part) {
		return getAnchor(out, frames, x, y, index, part);
	}

	public short[] getLayout(short[] out, short[] frames, int x, int y, int index, int part) {
		return getAnchor(out, frames, x, y, index, part);
	}

	public short[] layoutBox(short[] out, short[] frames, int x, int y, int index, int part) {
		return getAnchor(out, frames, x, y, index, part);
	}

	public short[] measureLayout(short[] out, short[] frames, int x, int y, int index, int part) {
		return getAnchor(out, frames, x, y, index, part);
	}

	public short[] spriteBounds(short[] out, short[] frames, int x, int y, int index, int part) {
		return getAnchor(out, frames, x, y, index, part);
	}

	/** The box {l, t, r, b} of frame id drawn at (x, y): all its parts for part -1, or one. */
	public void computeBounds(int x, int y, short frameId, short[] out, int part) {
		int[] parts = frameParts[frameId];
		int l = 0, t = 0, r = 0, b = 0;
		boolean first = true;
		for (int k = 0; k < parts.length; k += 5) {
			if (part < 0 || k == part * 5) {
				l = first ? parts[k] : Math.min(l, parts[k]);
				t = first ? parts[k + 1] : Math.min(t, parts[k + 1]);
				r = first ? parts[k] + parts[k + 2] : Math.max(r, parts[k] + parts[k + 2]);
				b = first ? parts[k + 1] + parts[k + 3] : Math.max(b, parts[k + 1] + parts[k + 3]);
				first = false;
			}
		}
		out[0] = (short) (x + l);
		out[1] = (short) (y + t);
		out[2] = (short) (x + r);
		out[3] = (short) (y + b);
	}

	/** The frame's record: bits 19-22 its speed, 8-18 its hit-box word, 0-7 its box word; -1 for none. */
	public int getFrameData(short frameId) {
		return frameId >= 0 && frameId < frameRecords.length ? frameRecords[frameId] : -1;
	}

	public int getFrameRef(short frameId) {
		return getFrameData(frameId);
	}

	/** A word of the hit-box pool; 0 for index -1. */
	public int readWord(int index) {
		return index >= 0 && index < words.length ? words[index] : 0;
	}

	/** A framed panel: filled with fill unless it is 0, with a two-pixel border in the colour of style frame. */
	public void drawPanel(Graphics g, int x, int y, int w, int h, int fill, int tileW, int tileH, int a, int frame, int style) {
		g.setClip(0, 0, screenWidth, screenHeight);
		if (fill != 0) {
			g.setColor(fill);
			g.fillRect(x, y, w, h);
		}
		g.setColor(styleColours[frame % styleColours.length]);
		g.drawRect(x, y, w - 1, h - 1);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}

	public void drawBox(Graphics g, int x, int y, int w, int h, int fill, int tileW, int tileH, int a, int frame, int style) {
		drawPanel(g, x, y, w, h, fill, tileW, tileH, a, frame, style);
	}

	public void drawSprite(Graphics g, int x, int y, int w, int h, int fill, int tileW, int tileH, int a, int frame, int style) {
		drawPanel(g, x, y, w, h, fill, tileW, tileH, a, frame, style);
	}

	/**
	 * Digits and the signs % @ : - in style's colour, advance pixels per character; '$' is a
	 * blank cell.
	 */
	public void drawText(Graphics g, int x, int y, String s, boolean flag, short[] clip, int style, int advance) {
		clipTo(g, clip);
		g.setFont(font);
		g.setColor(styleColours[style % styleColours.length]);
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) != '$') {
				g.drawChar(s.charAt(i), x + i * advance, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public void drawString(Graphics g, int x, int y, String s, boolean flag, short[] clip, int style, int advance) {
		drawText(g, x, y, s, flag, clip, style, advance);
	}

	/** A floating number of a font at frame of its rise. */
	public void drawText(Graphics g, Vector numbers, int x, int y, int frame, String digits, short[] clip) {
		short[] rise = (short[]) numbers.elementAt(1);
		clipTo(g, clip);
		g.setFont(font);
		drawText(digits, x, y + rise[Math.min(frame, rise.length - 1)], g, ((Integer) numbers.elementAt(0)).intValue(), 0, Graphics.BOTTOM | Graphics.HCENTER);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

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

	public static String[] splitText(String s, char sep) {
		return split(s, sep);
	}

	public static String[] splitLines(String s, char sep) {
		return split(s, sep);
	}

	/**
	 * Moves a cursor by one for a direction key and wraps it within count. Mode & 2 takes
	 * up/down (up -1, down +1), mode & 1 or 4 left/right (left -1, right +1).
	 */
	public static int wrap(int value, int count, int keyCode, int mode) {
		return wrap(value, count, keyCode, mode, 1);
	}

	public static int wrapIndex(int value, int count, int keyCode, int mode) {
		return wrap(value, count, keyCode, mode);
	}

	public static int cycle(int value, int count, int keyCode, int mode) {
		return wrap(value, count, keyCode, mode);
	}

	public static int moveIndex(int value, int count, int keyCode, int mode) {
		return wrap(value, count, keyCode, mode);
	}

	public static int updateIndex(int value, int count, int keyCode, int mode) {
		return wrap(value, count, keyCode, mode);
	}

	public static int moveSelection(int value, int count, int keyCode, int mode) {
		return wrap(value, count, keyCode, mode);
	}

	public static int scrollPage(int value, int count, int keyCode, int mode, int step) {
		return wrap(value, count, keyCode, mode, step);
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
		if (step > 1) {
			// A page step stops at either end, and wraps only from an end to the other.
			if (delta > 0) {
				return value >= count - 1 ? 0 : Math.min(value + step, count - 1);
			}
			return value <= 0 ? count - 1 : Math.max(value - step, 0);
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

	public static void drawCaption(String s, int x, int y, Graphics g, int colour, int outline, int anchor) {
		drawText(s, x, y, g, colour, outline, anchor);
	}

	public static void drawLabel(String s, int x, int y, Graphics g, int colour, int outline, int anchor) {
		drawText(s, x, y, g, colour, outline, anchor);
	}

	public static void drawColoredText(String s, int x, int y, Graphics g, int colour, int outline, int anchor) {
		drawText(s, x, y, g, colour, outline, anchor);
	}

	public static void drawOutlinedString(String s, int x, int y, Graphics g, int colour, int outline, int anchor) {
		drawText(s, x, y, g, colour, outline, anchor);
	}

	public static void drawTextBlock(String s, int x, int y, Graphics g, int colour, int outline, int anchor) {
		drawText(s, x, y, g, colour, outline, anchor);
	}

	/** Whether two rectangles {l, t, r, b} overlap. */
	public static boolean intersects(short[] a, short[] b) {
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	/** An array written by writeArray: type 1 int[], 2 short[]; null stays null. */
	public static Object readArray(DataInputStream in, int length, int type) throws IOException {
		int n = in.readInt();
		if (n < 0) {
			return null;
		}
		if (type == 1) {
			int[] a = new int[n];
			for (int i = 0; i < n; i++) {
				a[i] = in.readInt();
			}
			return a;
		}
		short[] a = new short[n];
		for (int i = 0; i < n; i++) {
			a[i] = in.readShort();
		}
		return a;
	}

	/** Writes an int[] (type 1) or short[] (type 2) with its length, -1 for null. */
	public static void writeArray(DataOutputStream out, Object array, int type) throws IOException {
		if (array == null) {
			out.writeInt(-1);
		} else if (type == 1) {
			int[] a = (int[]) array;
			out.writeInt(a.length);
			for (int i = 0; i < a.length; i++) {
				out.writeInt(a[i]);
			}
		} else {
			short[] a = (short[]) array;
			out.writeInt(a.length);
			for (int i = 0; i < a.length; i++) {
				out.writeShort(a[i]);
			}
		}
	}

	/** Repaints now and blocks the game thread for ms, as a script's redraw does. */
	public static void delay(int ms) {
		instance.repaint();
		instance.serviceRepaints();
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
		}
	}

	public final void refresh() {
		clearKey();
	}

	public final void invalidate() {
		clearKey();
	}

	public final void flush() {
		clearKey();
	}

	public final void restartLevel() {
		clearKey();
	}

	public final void clearSprites() {
		clearKey();
	}

	public final void resetInput() {
		clearKey();
	}

	/** Sets one of the player's four look slots (weapon and three armour pieces). */
	public void setAppearance(int part, int value) {
		appearance[part] = value;
	}

	public void setFlag(int part, int value) {
		setAppearance(part, value);
	}

	public void setSlot(int part, int value) {
		setAppearance(part, value);
	}

	public void setSlotValue(int part, int value) {
		setAppearance(part, value);
	}

	public void setCursor(int x, int y) {
		cursorX = x;
		cursorY = y;
	}

	/**
	 * The touch hot spots of the other version's screens, {x, y, w, h, key} by index. The game
	 * routes no pointer events, so the screens' key handlers always get pointer 0 and these stay
	 * unused at run time.
	 */
	private final int[][] hotspots = new int[16][];

	public void addHotspot(int index, int x, int y, int w, int h, int key) {
		hotspots[index] = new int[] { x, y, w, h, key };
	}

	/** The key of the hot spot under (x, y), 0 for none. */
	public int hitTestKey(int x, int y) {
		for (int i = 0; i < hotspots.length; i++) {
			int[] h = hotspots[i];
			if (h != null && x >= h[0] && x < h[0] + h[2] && y >= h[1] && y < h[1] + h[3]) {
				return h[4];
			}
		}
		return 0;
	}

	public void clearHotspots() {
		for (int i = 0; i < hotspots.length; i++) {
			hotspots[i] = null;
		}
	}

	/** Whether (x, y) lies in the rectangle {l, t, r, b}. */
	public static boolean contains(int[] rect, int x, int y) {
		return x >= rect[0] && x < rect[2] && y >= rect[1] && y < rect[3];
	}

	public short[] anchor(short[] out, short[] frames, int x, int y, int index, int part) {
		return getAnchor(out, frames, x, y, index, part);
	}

	public void draw(Graphics g, short[] frames, int x, int y, int index, int part, short[] clip) {
		drawFrame(g, frames, x, y, index, part, clip);
	}

	/** The template with its '%' replaced by n; a template without '%' is returned as it is. */
	public static String formatLabel(String template, int n) {
		int i = template.indexOf('%');
		return i < 0 ? template : template.substring(0, i) + n + template.substring(i + 1);
	}

	public static String[] splitString(String s, char sep) {
		return split(s, sep);
	}

	public static void drawString(String s, int x, int y, Graphics g, int colour, int outline, int anchor) {
		drawText(s, x, y, g, colour, outline, anchor);
	}

	public static boolean isInRect(int[] rect, int x, int y) {
		return contains(rect, x, y);
	}

	// The touch calls of the tab screens under their names: the start of a key handler and the
	// clearing of the hot spots, adding one, the hit test, and the call after a handled key.
	public void beginFrame() {
		clearHotspots();
	}

	public void clearBuffer() {
		clearHotspots();
	}

	public void resetHotspots() {
		clearHotspots();
	}

	public void clear() {
		clearHotspots();
	}

	public void drawTile(int index, int x, int y, int w, int h, int key) {
		addHotspot(index, x, y, w, h, key);
	}

	public void hitBox(int index, int x, int y, int w, int h, int key) {
		addHotspot(index, x, y, w, h, key);
	}

	public void drawButton(int index, int x, int y, int w, int h, int key) {
		addHotspot(index, x, y, w, h, key);
	}

	public int hitTest(int x, int y) {
		return hitTestKey(x, y);
	}

	public int hitRegion(int x, int y) {
		return hitTestKey(x, y);
	}

	public final void endFrame() {
		clearKey();
	}

	public final void restoreClip() {
		clearKey();
	}

	public short[] layout(short[] out, short[] frames, int x, int y, int index, int part) {
		return getAnchor(out, frames, x, y, index, part);
	}

	public short[] measure(short[] out, short[] frames, int x, int y, int index, int part) {
		return getAnchor(out, frames, x, y, index, part);
	}

	public final void reset() {
		clearKey();
	}

	public void clearCache() {
		clearHotspots();
	}

	public int findSlot(int x, int y) {
		return hitTestKey(x, y);
	}

	public int pollTouch(int x, int y) {
		return hitTestKey(x, y);
	}

	public static boolean inRange(int[] rect, int x, int y) {
		return contains(rect, x, y);
	}

	public void clearHitboxes() {
		clearHotspots();
	}

	public void addHitbox(int index, int x, int y, int w, int h, int key) {
		addHotspot(index, x, y, w, h, key);
	}

	public static boolean isInside(int[] rect, int x, int y) {
		return contains(rect, x, y);
	}
}
