package app.pet;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.ui.AchievementScreen;
import app.ui.NodeMapScreen;
import app.ui.SkillScreen;

/**
 * The world of one game: the canvas, the player and his pet, the current map with its units and
 * scripts, the script runner, the open menu screens, the quest, task and achievement state. The
 * canvas builds it for a new game or a loaded one, then calls update and paint once per tick.
 * Every file reaches the same objects under its own names; those names are held here, all set
 * from one source.
 */
public final class GameContext {
	// The canvas under its callers' names.
	public GameUtil canvas, game, util, renderer, screen, font;
	// The player under its callers' names; gameScreen is GameScreen.java's own.
	public GameScreen player, playerData, gameScreen;
	// The pet (a Hero) under its callers' names.
	public Unit companion, pet, petUnit, partner, ally;
	/** The enemy the pet attacks. */
	public Unit attackTarget;
	public EventInterpreter eventInterpreter, interpreter;
	public ActionManager actionManager, effects, effectManager;
	public PathFinder pathFinder;
	public SceneController stats, sceneController;
	DialogManager dialogManager;

	/** Every unit of the map but the player: the pet, the map's units and those spawned. */
	public Vector units, allUnits;
	/** The player and the units inside the view, in draw order: what is drawn and can be hit. */
	public Vector sprites;
	/** The screen rectangle {l, t, r, b}, the clip of the map's drawing. */
	public short[] screenClip, spriteImages, tickCount;
	/** [0] the shared effect sprites, [1] the map's sprite types. */
	public short[][] spriteIds, skillLists, spriteSets, animIndices, slotTable;
	/** Directions 0 down, 1 right, 2 up, 3 left. */
	public static final short[][] DIRS = { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };
	public static final short[][] directionOffsets = DIRS;

	// The map.
	public int mapId;
	public int[][] map;
	public int[] layerShifts = { 0, 0 };
	public int[] layerMasks = { 255 };
	/** Two entries per tile id: [2 id - 2] its colour, [2 id - 1] bits 0-3 block the tile. */
	public int[] tileFlags;
	/** [2..5] the visible tile rectangle, [6..7] the world to screen offset, [10..11] the map size in tiles. */
	public short[] viewBounds, mapInfo, camera;
	/** [10..11] the tile size, the box of a unit without frames. */
	public short[] metrics;
	public short[] tileSize = { 16, 16 };
	public short cameraX, cameraY, panTargetX, panTargetY;
	public int viewMode;
	/** The entry tiles of the map: {x, y} per entry. */
	short[][] entryTiles;

	// Scripts.
	public int[][] scripts;
	public String[][] scriptTexts;
	public String[] strings, messages, texts;
	public Vector scriptQueue, actions, pendingActions;
	/** Per map, the stage byte of each script: the event filter its records start with. */
	public byte[][] counters;
	public byte[] questStates;
	/** Per task: status (1 accepted, 2 done), kind, item, target, progress. */
	public byte[][] taskData;
	public boolean branchFlag, busy, npcFocus, waitingAction, actionChecked, waitSkippable, teleporting, paused, looping;
	public Unit actor;
	public int actorAction, waitTicks, waitDuration, warpMap, warpEntry, warpTimer, warpFacing, fadeAlpha, stage, progressLevel;
	/** The timer of script opcode 4/0 in ticks, counting down while autoRun; shown on the HUD. */
	public int timer;
	public boolean autoRun;
	/** The task the task screen shows (-1 its list), the one a script offered, the one accepted. */
	public byte activeTask = -1;
	public int activeTaskId, selectedTask = -1;

	// Menus.
	public Vector screens, tasks, menuItems;
	public boolean menuOpen;
	/** PetBattleScreen's first state and the shop's bit in the tables' shop masks. */
	public byte menuMode;
	public int bitIndex;
	public int dirtyFlags;
	public int[] frameCounter, frameCounters, frameTick, animTick, animTicks, ticks, blinkFrames;
	/** Special items obtained: 13, 175-178, 208, 223, 227. */
	public byte[] unlocked, flags, autoMode;
	/** Kills, crafts, pet-challenge wins, HP and MP potions used. */
	public int killCount, craftCount, battleCount, hpPotionsUsed, mpPotionsUsed;
	/** The pet challenge's log: pairs of text and {reveal counter, pet HP, enemy HP}. */
	public Vector messageList, entries;
	public boolean messagesHidden, inMenu, gameOver;
	/** Status durations in ticks: [0] freeze, [2] stun. */
	public short[] statusDurations = { 40, 30, 20 };

	/** The frame counter under NodeMapScreen's name. */
	public int[] tickCounters;
	/**
	 * The world-map node the player is at: NodeMapScreen marks it and starts its cursor there. The
	 * map's own id (loadMap sets it): node 0 the town, node 1 the field beside it.
	 */
	public byte nodeIndex;
	/** Per achievement its title and its description (achievements.txt column 0, "title/description"). */
	public String[] titles, descriptions;

	// AttributePanel: selectedSlot is frameCounter.
	public int[] selectedSlot;

	// Achievements: done flags and the points of those done.
	public byte[] achieved;
	public int points;

	private final int[] stateSlots = new int[6];
	private final Random random = new Random();
	/** The last unit findUnit reported as a blocker. */
	private Unit blocker;

	/**
	 * Builds the world in the order the constructors read each other: canvas references, the
	 * interpreter, the action manager, the player, the pet, then the lists.
	 */
	public GameContext(GameUtil canvas) {
		this.canvas = game = util = renderer = screen = font = canvas;
		eventInterpreter = interpreter = new EventInterpreter(this);
		actionManager = effects = effectManager = new ActionManager(this);
		actionManager.bullets = new Vector();
		stats = sceneController = new SceneController(this);
		player = playerData = gameScreen = new GameScreen(this);
		companion = pet = petUnit = partner = ally = new Hero(this);
		units = allUnits = new Vector();
		sprites = new Vector();
		screenClip = spriteImages = tickCount = new short[] { 0, 0, (short) GameUtil.screenWidth, (short) GameUtil.screenHeight };
		spriteIds = skillLists = spriteSets = animIndices = slotTable = canvas.spriteIds;
		viewBounds = mapInfo = camera = new short[12];
		metrics = new short[12];
		metrics[10] = tileSize[0];
		metrics[11] = tileSize[1];
		strings = messages = texts = canvas.strings;
		scriptQueue = actions = pendingActions = new Vector();
		screens = tasks = menuItems = new Vector();
		frameCounter = frameCounters = frameTick = animTick = animTicks = ticks = blinkFrames = new int[1];
		selectedSlot = tickCounters = frameCounter;
		unlocked = flags = autoMode = new byte[8];
		messageList = entries = new Vector();
		counters = new byte[canvas.mapCount][];
		questStates = new byte[31];
		taskData = new byte[GameUtil.rowCount(canvas.taskTable)][5];
		for (int i = 0; i < taskData.length; i++) {
			for (int c = 1; c < 4; c++) {
				taskData[i][c] = (byte) GameUtil.readField(canvas.taskTable, i, c, 0, null, false);
			}
		}
		achieved = new byte[GameUtil.rowCount(canvas.achievementTable)];
		titles = achievementTexts(0);
		descriptions = achievementTexts(1);
	}

	/** Reads slot, and first stores value in it when write: 0 the world state, 1 the chapter, 2 the map. */
	public int accessState(int slot, int value, boolean write) {
		if (write) {
			stateSlots[slot] = value;
		}
		return stateSlots[slot];
	}

	public int getState(int slot, int value, boolean write) {
		return accessState(slot, value, write);
	}

	public int queueEvent(int slot, int value, boolean write) {
		return accessState(slot, value, write);
	}

	public int playEffect(int slot, int value, boolean write) {
		return accessState(slot, value, write);
	}

	public int openMenu(int slot, int value, boolean write) {
		return accessState(slot, value, write);
	}

	public int changeScene(int slot, int value, boolean write) {
		return accessState(slot, value, write);
	}

	/** The stage byte of script unit on map (the current one when negative), first set when write. */
	public byte unitStage(int map, int unit, int value, boolean write) {
		byte[] row = counters[map < 0 ? mapId : map];
		if (row == null || unit < 0 || unit >= row.length) {
			return 0;
		}
		if (write) {
			row[unit] = (byte) value;
		}
		return row[unit];
	}

	public byte getSkillLevel(int map, int unit, int value, boolean write) {
		return unitStage(map, unit, value, write);
	}

	public byte lookupFrame(int map, int unit, int value, boolean write) {
		return unitStage(map, unit, value, write);
	}

	/** A number in [0, n). */
	public int random(int n) {
		return n > 0 ? (random.nextInt() & 0x7FFFFFFF) % n : 0;
	}

	public int nextRandom(int n) {
		return random(n);
	}

	public int nextInt(int n) {
		return random(n);
	}

	public int randomBelow(int n) {
		return random(n);
	}

	public int rollPercent(int n) {
		return random(n);
	}

	/** The refine multiplier of a level: L (L + 1) / 2. */
	public static int refineMultiplier(int level) {
		return level * (level + 1) / 2;
	}

	public static int levelMultiplier(int level) {
		return refineMultiplier(level);
	}

	public static int refineBonus(int level) {
		return refineMultiplier(level);
	}

	public static int levelBonus(int level) {
		return refineMultiplier(level);
	}

	/**
	 * How many the player owns: with pieces the equipment pieces of id, in the bag and worn (when
	 * worn is asked); otherwise the stack count of bag row id.
	 */
	public byte countItem(int id, boolean pieces, boolean worn) {
		int n = 0;
		if (pieces) {
			for (int i = 0; i < player.inventory.size(); i++) {
				if (((short[]) player.inventory.elementAt(i))[0] == id) {
					n++;
				}
			}
			if (worn) {
				for (int i = 0; i < player.itemSlots.length; i++) {
					if (player.itemSlots[i][0] == id + 1) {
						n++;
					}
				}
			}
		} else if (id >= 0 && id < player.bagItems.length) {
			n = player.bagItems[id][2];
		}
		return (byte) (n > 127 ? 127 : n);
	}

	public byte countOwned(int id, boolean pieces, boolean worn) {
		return countItem(id, pieces, worn);
	}

	/** The centre pixel of tile (tx, ty) into out[0..1]. */
	public void tileToPixel(int tx, int ty, short[] out) {
		out[0] = (short) (tx * tileSize[0] + tileSize[0] / 2);
		out[1] = (short) (ty * tileSize[1] + tileSize[1] / 2);
	}

	public void mapToScreen(int tx, int ty, short[] out) {
		tileToPixel(tx, ty, out);
	}

	public void toScreen(int tx, int ty, short[] out) {
		tileToPixel(tx, ty, out);
	}

	/** The tile of pixel (x, y); without asTile the centre pixel of that tile. */
	public short[] pixelToTile(int x, int y, short[] out, boolean asTile) {
		if (out == null) {
			out = new short[2];
		}
		int tx = x < 0 ? -1 : x / tileSize[0];
		int ty = y < 0 ? -1 : y / tileSize[1];
		if (asTile) {
			out[0] = (short) tx;
			out[1] = (short) ty;
		} else {
			tileToPixel(tx, ty, out);
		}
		return out;
	}

	public short[] toTile(int x, int y, short[] out, boolean asTile) {
		return pixelToTile(x, y, out, asTile);
	}

	public short[] tileOf(int x, int y, short[] out, boolean asTile) {
		return pixelToTile(x, y, out, asTile);
	}

	public short[] clipPoint(int x, int y, short[] out, boolean asTile) {
		return pixelToTile(x, y, out, asTile);
	}

	/** The pixel step pixels from (x, y) in direction dir. */
	public short[] stepPosition(int x, int y, int step, int dir) {
		return new short[] { (short) (x + DIRS[dir][0] * step), (short) (y + DIRS[dir][1] * step) };
	}

	public short[] resolvePosition(int x, int y, int step, int dir) {
		return stepPosition(x, y, step, dir);
	}

	public short[] resolveMove(int x, int y, int step, int dir) {
		return stepPosition(x, y, step, dir);
	}

	public short[] getNearestFree(int x, int y, int step, int dir) {
		return stepPosition(x, y, step, dir);
	}

	/** Whether tile (tx, ty) is a wall: outside the map, id 0, or a tile whose flags block. */
	final boolean blocked(int tx, int ty) {
		if (map == null || ty < 0 || ty >= map.length || tx < 0 || tx >= map[0].length) {
			return true;
		}
		int id = map[ty][tx] >> layerShifts[1] & layerMasks[0];
		return id == 0 || (tileFlags[2 * id - 1] & 15) != 0;
	}

	/**
	 * Probes a box of half extents (w, h) around pixel (x, y) for self: returns null when it is
	 * free, self when a wall blocks it, or the first other unit in the way. Mode bit 0 tests units,
	 * bit 1 walls. The flying player passes walls and monsters, unless busy asks for a landing
	 * spot. An effect (fx) skips its own caster and the units on its caster's side.
	 */
	public Unit findUnit(int x, int y, int w, int h, Unit self, boolean b, SkillEffect fx, int mode) {
		if (w == 0) {
			w = tileSize[0] / 2 - 1;
		}
		if (h == 0) {
			h = tileSize[1] / 2 - 1;
		}
		boolean flying = self == player && ActionManager.flying && !busy;
		blocker = null;
		if ((mode & 2) != 0 && !flying) {
			if (blocked((x - w) / tileSize[0], (y - h) / tileSize[1]) || blocked((x + w) / tileSize[0], (y - h) / tileSize[1])
					|| blocked((x - w) / tileSize[0], (y + h) / tileSize[1]) || blocked((x + w) / tileSize[0], (y + h) / tileSize[1])) {
				return self;
			}
		}
		if ((mode & 1) != 0) {
			short[] box = { (short) (x - w), (short) (y - h), (short) (x + w), (short) (y + h) };
			for (int i = -1; i < units.size(); i++) {
				Unit u = i < 0 ? player : (Unit) units.elementAt(i);
				if (u == self || u == companion || u.state[7] < 0 && u.frames != null || u.state[10] == 5) {
					continue;
				}
				if (flying && u.frames != null) {
					continue;
				}
				// An effect flies through its own side (state[12], as its hit boxes do): the
				// pet's shot passes the player, a monster's shot the other monsters.
				if (fx != null && (u.state[13] == 1 ? 1 : 0) == fx.state[12]) {
					continue;
				}
				if (u.collidesWith(box)) {
					blocker = u;
					return u;
				}
			}
		}
		return null;
	}

	public Unit findUnitAt(int x, int y, int w, int h, Unit self, boolean b, SkillEffect fx, int mode) {
		return findUnit(x, y, w, h, self, b, fx, mode);
	}

	public Unit findHitUnit(int x, int y, int w, int h, Unit self, boolean b, SkillEffect fx, int mode) {
		return findUnit(x, y, w, h, self, b, fx, mode);
	}

	public Unit moveUnit(int x, int y, int w, int h, Unit self, boolean b, SkillEffect fx, int mode) {
		return findUnit(x, y, w, h, self, b, fx, mode);
	}

	/** Inserts the unit into the draw list by its score, once. */
	public void addSprite(Unit unit) {
		if (sprites.contains(unit)) {
			return;
		}
		int score = unit.getScore(viewMode);
		int i = 0;
		while (i < sprites.size() && ((Unit) sprites.elementAt(i)).getScore(viewMode) <= score) {
			i++;
		}
		sprites.insertElementAt(unit, i);
	}

	/** Centres the view on world pixel (cx, cy), kept inside the map. */
	public void setCamera(int cx, int cy, boolean a, boolean b) {
		int mapW = viewBounds[10] * tileSize[0];
		int mapH = viewBounds[11] * tileSize[1];
		int left = cx - GameUtil.screenWidth / 2;
		int top = cy - GameUtil.screenHeight / 2;
		left = mapW <= GameUtil.screenWidth ? (mapW - GameUtil.screenWidth) / 2 : Math.max(0, Math.min(left, mapW - GameUtil.screenWidth));
		top = mapH <= GameUtil.screenHeight ? (mapH - GameUtil.screenHeight) / 2 : Math.max(0, Math.min(top, mapH - GameUtil.screenHeight));
		viewBounds[6] = (short) -left;
		viewBounds[7] = (short) -top;
		viewBounds[2] = (short) Math.max(0, left / tileSize[0]);
		viewBounds[3] = (short) Math.max(0, top / tileSize[1]);
		viewBounds[4] = (short) Math.min(viewBounds[10], (left + GameUtil.screenWidth) / tileSize[0] + 1);
		viewBounds[5] = (short) Math.min(viewBounds[11], (top + GameUtil.screenHeight) / tileSize[1] + 1);
	}

	/** The background layer is drawn from the map every frame, so there is nothing to rebuild. */
	public void updateLayer(int layer) {
		dirtyFlags |= 1;
	}

	/** Rebuilds the draw list at the next tick. */
	public void rebuild() {
		dirtyFlags |= 2;
	}

	/** After the view mode changed: the draw order changes with it. */
	public void refreshView() {
		dirtyFlags |= 2;
	}

	/** Rebuilds the draw list: the units inside the view, sorted by their score. */
	private void buildSprites() {
		sprites.removeAllElements();
		for (int i = -1; i < units.size(); i++) {
			Unit u = i < 0 ? player : (Unit) units.elementAt(i);
			if (u.isInsideArea(screenClip)) {
				addSprite(u);
			}
		}
	}

	static final int HERO_SPRITE = 0;
	static final int PET_SPRITE = 1;

	/**
	 * A new game: the player's containers, the hero from unit row 0 with his starting items, the
	 * pet beside him, on foot (the flight flag is static), then the main script, which leads into
	 * the first map.
	 */
	final void newGame() {
		short[][][] sets = canvas.animSets;
		player.placeOnMap(0, 0, sets[HERO_SPRITE], canvas.typeInfo[HERO_SPRITE], 0, HERO_SPRITE);
		int goods = GameUtil.rowCount(canvas.goodsTable);
		player.goodsCount = (short) goods;
		player.bagItems = new short[goods + GameUtil.rowCount(canvas.materialTable)][5];
		player.storeItems = new short[GameUtil.rowCount(canvas.petItemTable)][5];
		player.recipes = new short[GameUtil.rowCount(canvas.composeTable)][5];
		for (int i = 0; i < player.recipes.length; i++) {
			short[] recipe = player.recipes[i];
			recipe[0] = 1;
			recipe[1] = (short) GameUtil.readField(canvas.composeTable, i, 1, 0, null, false);
			recipe[3] = (short) GameUtil.readField(canvas.composeTable, i, 2, 0, null, false);
			recipe[4] = (short) (recipe[3] < 9 ? GameUtil.readField(canvas.equipTable, recipe[1], 14, 0, null, false)
					: recipe[3] < 15 ? GameUtil.readField(canvas.goodsTable, recipe[1], 14, 0, null, false)
							: GameUtil.readField(canvas.materialTable, recipe[1], 6, 0, null, false));
		}
		player.reset();
		player.setAction(0, 0, 0);
		companion.placeOnMap(0, 0, sets[PET_SPRITE], canvas.typeInfo[PET_SPRITE], 0, PET_SPRITE);
		companion.reset();
		companion.setAction(0, 0, 0);
		player.petFollows = true;
		ActionManager.flying = false;
		canvas.showHud = true;
		accessState(1, 1, true);
		eventInterpreter.startScript(1, false);
	}

	/**
	 * Loads map id with the player on tile (tx, ty) facing dir: its tiles, units and scripts and
	 * the path finder's walls. The map's run-now scripts start at the next tick (teleporting), after
	 * the script that changed the map has cleared the queue.
	 */
	public void loadMap(int id, int tx, int ty, int dir, boolean b) {
		String[] lines = GameUtil.readLines("/map" + id + ".txt");
		Vector spawns = new Vector();
		Vector rows = new Vector();
		Vector scriptWords = new Vector();
		Vector textLines = new Vector();
		tileFlags = new int[2 * 36];
		entryTiles = new short[16][];
		int weather = 0;
		for (int i = 0; i < lines.length; i++) {
			String[] f = GameUtil.split(lines[i], '\t');
			if (f[0].equals("weather")) {
				weather = Integer.parseInt(f[1]);
			} else if (f[0].equals("tile")) {
				int t = Integer.parseInt(f[1]);
				tileFlags[2 * t - 2] = Integer.parseInt(f[2], 16);
				tileFlags[2 * t - 1] = Integer.parseInt(f[3]);
			} else if (f[0].equals("row")) {
				rows.addElement(f[1]);
			} else if (f[0].equals("entry")) {
				entryTiles[Integer.parseInt(f[1])] = new short[] { Short.parseShort(f[2]), Short.parseShort(f[3]) };
			} else if (f[0].equals("unit")) {
				spawns.addElement(f);
			} else if (f[0].equals("script")) {
				scriptWords.addElement(f);
			} else if (f[0].equals("text")) {
				textLines.addElement(f);
			}
		}
		map = new int[rows.size()][];
		for (int r = 0; r < map.length; r++) {
			String row = (String) rows.elementAt(r);
			map[r] = new int[row.length()];
			for (int c = 0; c < row.length(); c++) {
				map[r][c] = Character.digit(row.charAt(c), 36);
			}
		}
		int scriptCount = 1;
		for (int i = 0; i < scriptWords.size(); i++) {
			scriptCount = Math.max(scriptCount, Integer.parseInt(((String[]) scriptWords.elementAt(i))[1]) + 1);
		}
		scripts = new int[scriptCount][];
		for (int i = 0; i < scriptWords.size(); i++) {
			String[] f = (String[]) scriptWords.elementAt(i);
			int[] words = new int[f.length - 2];
			for (int w = 0; w < words.length; w++) {
				words[w] = (int) Long.parseLong(f[w + 2], 16);
			}
			scripts[Integer.parseInt(f[1])] = words;
		}
		scriptTexts = new String[scriptCount][8];
		for (int i = 0; i < textLines.size(); i++) {
			String[] f = (String[]) textLines.elementAt(i);
			scriptTexts[Integer.parseInt(f[1])][Integer.parseInt(f[2])] = GameUtil.unescape(f[3]);
		}
		mapId = id;
		nodeIndex = (byte) id;
		accessState(2, id, true);
		if (counters[id] == null) {
			counters[id] = new byte[scriptCount];
		}
		viewBounds[10] = (short) map[0].length;
		viewBounds[11] = (short) map.length;
		pathFinder = new PathFinder(this, (short) 0, (short) 0, (short) 0, (short) 0, DIRS, map[0].length, map.length);
		pathFinder.markWalls(map);
		sceneController.weather = weather;
		scriptQueue.removeAllElements();
		actionManager.bullets.removeAllElements();
		actionManager.drops.removeAllElements();
		units.removeAllElements();
		units.addElement(companion);
		attackTarget = null;
		for (int i = 0; i < spawns.size(); i++) {
			String[] f = (String[]) spawns.elementAt(i);
			int sprite = Integer.parseInt(f[1]);
			Unit u = new Unit(this);
			short[][] frames = sprite < 0 ? null : canvas.animSets[sprite];
			int bits = sprite < 0 ? 0 : canvas.typeInfo[sprite];
			u.allocateArrays(frames != null && (bits >> 4 & 63) != 50);
			u.placeOnMap(Integer.parseInt(f[2]), Integer.parseInt(f[3]), frames, bits, 0, sprite);
			u.state[8] = (byte) Integer.parseInt(f[4]);
			u.state[13] = (byte) Integer.parseInt(f[6]);
			u.loadFromData(Integer.parseInt(f[8]), Integer.parseInt(f[5]), false);
			int facing = Integer.parseInt(f[7]);
			if (frames != null) {
				u.setAction(facing, facing, 0);
			}
			if (unitStage(-1, u.state[8], 0, false) >= 16) {
				u.state[7] = -1;
			}
			units.addElement(u);
		}
		placeAt(tx, ty, dir);
		teleporting = true;
	}

	/** Puts the player on tile (tx, ty) facing dir, the pet behind him, and the camera on him. */
	private void placeAt(int tx, int ty, int dir) {
		placeUnit(player, tx, ty, dir);
		placeUnit(companion, tx - DIRS[dir][0], ty - DIRS[dir][1], dir);
		sceneController.follow(player);
		dirtyFlags |= 3;
		buildSprites();
	}

	/** Puts the player or the pet on tile (tx, ty) facing dir, idle or flying. */
	private void placeUnit(Unit u, int tx, int ty, int dir) {
		if (blocked(tx, ty)) {
			tx = player.state[0];
			ty = player.state[1];
		}
		u.state[0] = u.state[2] = (byte) tx;
		u.state[1] = u.state[3] = (byte) ty;
		tileToPixel(tx, ty, u.attributes);
		u.pathQueue.removeAllElements();
		u.setAction(dir, dir, u == player && ActionManager.flying ? 12 : 0);
	}

	/** One tick of the world with the current key (0 for none). */
	final void update(int key) {
		frameCounter[0]++;
		for (int i = 0; i < player.cooldownTimers.length; i++) {
			if (player.cooldownTimers[i] > 0) {
				player.cooldownTimers[i]--;
			}
		}
		if (player.graceTicks > 0) {
			player.graceTicks--;
		}
		if (player.hitTimer > 0 && --player.hitTimer == 0) {
			player.hitCount = 0;
		}
		if (player.messageQueue.size() > 0) {
			for (int i = 1; i < player.messageQueue.size(); i += 2) {
				((int[]) player.messageQueue.elementAt(i))[0]--;
			}
			if (((int[]) player.messageQueue.elementAt(1))[0] < GameUtil.screenHeight - 70) {
				player.messageQueue.removeElementAt(0);
				player.messageQueue.removeElementAt(0);
			}
		}
		for (int i = 1; i < entries.size(); i += 2) {
			((int[]) entries.elementAt(i))[0]++;
		}
		if (autoRun && timer > 0) {
			timer--;
		}
		if (fadeAlpha > 0) {
			fadeAlpha = Math.max(0, fadeAlpha - 16);
		}
		sceneController.update();
		if (teleporting) {
			teleporting = false;
			for (int i = 0; i < units.size(); i++) {
				Unit u = (Unit) units.elementAt(i);
				if (u != player && u != companion) {
					u.requestAction(1);
				}
			}
			eventInterpreter.startScript(1, true);
		}
		int state = stateSlots[0];
		paused = state == 18 || scriptQueue.size() > 0;
		if (screens.size() > 0 || state >= 6 && state <= 17) {
			updateScreen(key);
		} else if (scriptQueue.size() > 0 || state == 18) {
			stepWorld(0);
			runScripts(key);
		} else if (key == -6 && player.showMainMenu()) {
			canvas.clearKey();
			openMenuScreen(6);
		} else if (key == -7) {
			canvas.clearKey();
			openMenuScreen(15);
		} else {
			stepWorld(player.frozen ? 0 : key);
		}
		if ((dirtyFlags & 2) != 0) {
			dirtyFlags &= ~2;
			buildSprites();
		}
		if (!npcFocus && !busy) {
			sceneController.follow(player);
		}
	}

	/** The player with the key, every other unit, the effects, and the pick-up of drops. */
	private void stepWorld(int key) {
		if (player.update(key) && blocker != null && blocker.frames == null && blocker.hasScriptEntry(4)) {
			scriptQueue.addElement(new EventInterpreter(blocker.state[8], 4, unitStage(-1, blocker.state[8], 0, false), blocker));
			canvas.commandCooldown = 4;
			accessState(0, 18, true);
		}
		for (int i = 0; i < units.size(); i++) {
			((Unit) units.elementAt(i)).update(0);
		}
		Vector bullets = actionManager.bullets;
		for (int i = 0; i < bullets.size(); i++) {
			SkillEffect fx = (SkillEffect) bullets.elementAt(i);
			if (fx.state[3] >= 0) {
				fx.update();
			}
		}
		if (!ActionManager.flying) {
			Vector drops = actionManager.drops;
			for (int i = drops.size() - 1; i >= 0; i--) {
				short[] drop = (short[]) drops.elementAt(i);
				if (player.collidesWith(new short[] { (short) (drop[1] - 7), (short) (drop[2] - 7), (short) (drop[1] + 7), (short) (drop[2] + 7) })
						&& player.grantReward(drop[0], drop[3], drop[4], true)) {
					drops.removeElementAt(i);
				}
			}
		}
	}

	/**
	 * Runs the first queued record, or waits on what stopped it: a branch, a choice or a simulated
	 * key resumes at once past its command, the other stops wait for their condition (the
	 * letterbox, the camera pan, the warp's fade, a wait, the actors, the player's key after a
	 * marked one); the task screen, like any open screen, holds the runner until it closes.
	 */
	private void runScripts(int key) {
		if (scriptQueue.size() == 0) {
			accessState(0, 0, true);
			return;
		}
		EventInterpreter rec = (EventInterpreter) scriptQueue.elementAt(0);
		switch (rec.nextState) {
		case 0:
			eventInterpreter.executeCommands(rec);
			return;
		case 1:
		case 2:
		case 3:
			rec.eventType = rec.nextState;
			break;
		case 6:
			if (sceneController.active && !sceneController.finished) {
				return;
			}
			break;
		case 7:
			if (!eventInterpreter.moveToward(cameraX, cameraY, panTargetX, panTargetY, tileSize[0])) {
				return;
			}
			busy = false;
			break;
		case 8:
			fadeAlpha = Math.min(127, ++warpTimer * 16);
			if (warpTimer < 8) {
				return;
			}
			scriptQueue.removeElement(rec);
			loadMap(warpMap, 0, 0, warpFacing & 3, false);
			placeAt(entryTiles[warpEntry][0], entryTiles[warpEntry][1], warpFacing & 3);
			fadeAlpha = 127;
			return;
		case 9:
			if (++waitTicks < waitDuration && !(waitSkippable && key != 0)) {
				return;
			}
			canvas.clearKey();
			break;
		case 10:
			if (!eventInterpreter.actorsSettled()) {
				return;
			}
			npcFocus = false;
			busy = false;
			for (int i = 0; i < units.size(); i++) {
				((Unit) units.elementAt(i)).moved = false;
			}
			break;
		case 11:
			if (!eventInterpreter.waitForArrival()) {
				return;
			}
			busy = false;
			break;
		case 14:
			if (key == 0) {
				return;
			}
			canvas.clearKey();
			break;
		default:
			break;
		}
		rec.nextState = 0;
		rec.commandPos++;
		eventInterpreter.executeCommands(rec);
	}

	/** Opens the screen of state (6-14 the tabs, 15 the mall) over the map. */
	final void openMenuScreen(int state) {
		canvas.mainMenu = 0;
		ItemMenu.mode = 0;
		screens.removeAllElements();
		accessState(0, state, true);
		menuOpen = true;
		canvas.commandCooldown = 4;
	}

	/** The top screen gets the key; a menu state without a screen gets its screen first. */
	private void updateScreen(int key) {
		int state = stateSlots[0];
		if (screens.size() == 0) {
			Object screen = createScreen(state);
			if (screen == null) {
				accessState(0, 0, true);
				return;
			}
			screens.addElement(screen);
		}
		if (key != 0) {
			keyScreen(screens.lastElement(), key);
		}
	}

	/** The screen of a menu state (tab t is state t + 6, 15 the mall, 17 the NPC shop), or null. */
	private Object createScreen(int state) {
		ItemMenu.selectedIndex = (byte) (state == 15 ? 9 : state == 17 ? 10 : state - 6);
		switch (state) {
		case 6:
			return new StatsScreen(this);
		case 7:
			return new ItemPanel(this);
		case 8:
			return new SkillScreen(this);
		case 9:
			return new ItemMenu2(this);
		case 10:
			return new NodeMapScreen(this);
		case 11:
			return new TaskScreen(this);
		case 12:
			return new PetScreen(this);
		case 13:
			return new AchievementScreen(this);
		case 14:
			return new app.ui.ShopMenu(this);
		case 15:
			return new ShopMenu(this);
		case 17:
			return new PetBattleScreen(this);
		default:
			return null;
		}
	}

	/** Each screen's own key method; the other version's screens get pointer 0 (no touch). */
	private void keyScreen(Object screen, int key) {
		if (screen instanceof StatsScreen) {
			((StatsScreen) screen).handleKey(key);
		} else if (screen instanceof ItemPanel) {
			((ItemPanel) screen).handleKey(key);
		} else if (screen instanceof SkillScreen) {
			((SkillScreen) screen).handleInput(key, 0);
		} else if (screen instanceof ItemMenu2) {
			((ItemMenu2) screen).handleKey(key);
		} else if (screen instanceof NodeMapScreen) {
			((NodeMapScreen) screen).onInput(key, 0);
		} else if (screen instanceof TaskScreen) {
			((TaskScreen) screen).handleKey(key);
		} else if (screen instanceof PetScreen) {
			((PetScreen) screen).handleKey(key);
		} else if (screen instanceof AchievementScreen) {
			((AchievementScreen) screen).handleInput(key, 0);
		} else if (screen instanceof app.ui.ShopMenu) {
			((app.ui.ShopMenu) screen).handleInput(key, 0);
		} else if (screen instanceof ShopMenu) {
			((ShopMenu) screen).handleKey(key);
		} else if (screen instanceof PetBattleScreen) {
			((PetBattleScreen) screen).handleKey(key);
		}
	}

	/** Each screen's own paint method. */
	private void paintScreen(Object screen, Graphics g) {
		if (screen instanceof StatsScreen) {
			((StatsScreen) screen).paint(g);
		} else if (screen instanceof ItemPanel) {
			((ItemPanel) screen).paint(g);
		} else if (screen instanceof SkillScreen) {
			((SkillScreen) screen).drawScreen(g);
		} else if (screen instanceof ItemMenu2) {
			((ItemMenu2) screen).paint(g);
		} else if (screen instanceof NodeMapScreen) {
			((NodeMapScreen) screen).drawScreen(g);
		} else if (screen instanceof TaskScreen) {
			((TaskScreen) screen).paint(g);
		} else if (screen instanceof PetScreen) {
			((PetScreen) screen).paint(g);
		} else if (screen instanceof AchievementScreen) {
			((AchievementScreen) screen).paint(g);
		} else if (screen instanceof app.ui.ShopMenu) {
			((app.ui.ShopMenu) screen).drawItems(g);
		} else if (screen instanceof ShopMenu) {
			((ShopMenu) screen).paintItems(g);
		} else if (screen instanceof PetBattleScreen) {
			((PetBattleScreen) screen).drawScreen(g);
		}
	}

	/** The map, its units, effects, drops and particles, the HUD, the open screen, the fade. */
	final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
		int shake = sceneController.shake();
		viewBounds[6] += shake;
		int ts = tileSize[0];
		for (int ty = viewBounds[3]; ty < viewBounds[5]; ty++) {
			for (int tx = viewBounds[2]; tx < viewBounds[4]; tx++) {
				int id = map[ty][tx] >> layerShifts[1] & layerMasks[0];
				g.setColor(id == 0 ? 0 : tileFlags[2 * id - 2]);
				g.fillRect(tx * ts + viewBounds[6], ty * ts + viewBounds[7], ts, ts);
			}
		}
		for (int i = 0; i < sprites.size(); i++) {
			Unit u = (Unit) sprites.elementAt(i);
			u.draw(g, screenClip);
			u.drawOverlay(g, screenClip);
		}
		Vector bullets = actionManager.bullets;
		for (int i = 0; i < bullets.size(); i++) {
			SkillEffect fx = (SkillEffect) bullets.elementAt(i);
			if (fx.state[3] >= 0) {
				fx.render(g, screenClip);
			}
		}
		Vector drops = actionManager.drops;
		for (int i = 0; i < drops.size(); i++) {
			short[] drop = (short[]) drops.elementAt(i);
			canvas.drawFrame(g, canvas.iconSheet, drop[1] + viewBounds[6], drop[2] + viewBounds[7], 9, dropIcon(drop), screenClip);
		}
		sceneController.paint(g);
		for (int i = 0; i < sprites.size(); i++) {
			Unit u = (Unit) sprites.elementAt(i);
			if (u.damageTexts != null) {
				u.drawDamageTexts(g, screenClip);
				u.drawDeathAnim(g);
			}
		}
		player.drawSkillEffect(g);
		player.drawRageIcon(g);
		viewBounds[6] -= shake;
		g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
		if (canvas.showHud) {
			player.paint(g);
		}
		if (screens.size() > 0) {
			paintScreen(screens.lastElement(), g);
		}
		g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
		if (fadeAlpha > 0) {
			int[] shade = new int[GameUtil.screenWidth * 8];
			for (int i = 0; i < shade.length; i++) {
				shade[i] = fadeAlpha * 2 << 24;
			}
			for (int y = 0; y < GameUtil.screenHeight; y += 8) {
				g.drawRGB(shade, 0, GameUtil.screenWidth, 0, y, GameUtil.screenWidth, 8, true);
			}
		}
	}

	/** The icon of a drop: gold, or the icon column of its item's table. */
	private int dropIcon(short[] drop) {
		switch (drop[3]) {
		case 4:
			return 0;
		case 5:
			return GameUtil.readField(canvas.materialTable, drop[0], 6, 0, null, false);
		case 6:
			return GameUtil.readField(canvas.goodsTable, drop[0], 14, 0, null, false);
		case 7:
			return GameUtil.readField(canvas.petItemTable, drop[0], 10, 0, null, false);
		default:
			return GameUtil.readField(canvas.equipTable, drop[0], 14, 0, null, false);
		}
	}

	/**
	 * The achievement check of id, at the event that may reach it: when the counter of its kind
	 * reaches its target, it is done once, adds its points and, with notify, says so.
	 */
	public void checkAchievement(int id, boolean notify) {
		if (id < 0 || id >= achieved.length || achieved[id] != 0) {
			return;
		}
		Vector table = canvas.achievementTable;
		int target = GameUtil.readField(table, id, 2, 0, null, false);
		int value;
		switch (GameUtil.readField(table, id, 1, 0, null, false)) {
		case 0:
			value = killCount;
			break;
		case 1:
			value = player.gold;
			break;
		case 2:
			value = player.attributes[25];
			break;
		case 3:
			value = craftCount;
			break;
		case 4:
			value = battleCount;
			break;
		case 5:
			value = hpPotionsUsed + mpPotionsUsed;
			break;
		case 6:
			value = player.hitCount;
			break;
		default:
			value = target;
			break;
		}
		if (value < target) {
			return;
		}
		achieved[id] = 1;
		points += GameUtil.readField(table, id, 3, 0, null, false);
		if (notify) {
			player.showMessage(canvas.getMessage(2, 3) + titles[id]);
		}
	}

	public void setFlag(int id, boolean notify) {
		checkAchievement(id, notify);
	}

	public void refreshPanel(int id, boolean notify) {
		checkAchievement(id, notify);
	}

	public void openMenu(int id, boolean notify) {
		checkAchievement(id, notify);
	}

	public void unlock(int id, boolean notify) {
		checkAchievement(id, notify);
	}

	public void onEvent(int id, boolean notify) {
		checkAchievement(id, notify);
	}

	public void triggerEvent(int id, boolean notify) {
		checkAchievement(id, notify);
	}

	/**
	 * Script opcode 3: type 0 gives amount x 100 gold, 1 amount pieces of equipment id, 2 amount
	 * of goods row id, any other type amount of material row id.
	 */
	public void grantReward(int type, int id, int amount, boolean notify) {
		switch (type) {
		case 0:
			player.grantReward(amount * 100, 4, 0, notify);
			break;
		case 1:
			for (int i = 0; i < amount; i++) {
				player.grantReward(id, 0, 1, notify);
			}
			break;
		case 2:
			player.grantReward(id, 6, amount, notify);
			break;
		default:
			player.grantReward(id, 5, amount, notify);
			break;
		}
	}

	/**
	 * The story moves to its next stage: the chapter that selects the main script's events and
	 * the story's progress level. The first advance opens the flight story, which flightStage 10
	 * keeps closed; flightStage keeps the stage it opened at.
	 */
	public void advanceStage() {
		progressLevel = ++stage;
		accessState(1, stage, true);
		if (player.flightStage == 10) {
			player.flightStage = (short) stage;
		}
	}

	public int addEntry(int slot, int value, boolean write) {
		return accessState(slot, value, write);
	}

	/** Part 0 (the title) or 1 (the description) of every achievement's "title/description" text. */
	private String[] achievementTexts(int part) {
		String[] result = new String[achieved.length];
		String[] cell = { "" };
		for (int i = 0; i < result.length; i++) {
			GameUtil.readField(canvas.achievementTable, i, 0, 0, cell, false);
			String[] parts = GameUtil.split(cell[0], '/');
			result[i] = part < parts.length ? parts[part] : "";
		}
		return result;
	}

	public void convertPos(int tx, int ty, short[] out) {
		tileToPixel(tx, ty, out);
	}
}
