/*
 * Saves the game as one byte record in the RMS store and loads it back. write streams the world's
 * fields into a byte array, and open stores that array as record 1 of the store. load builds a
 * fresh GameContext and runs read over the record. read takes the fields back in exactly the order
 * write put them, then loads the saved map. Any failure during saving is ignored, and any failure
 * during loading makes load return null.
 */
package app.pet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * The save of a game: open() writes the world to the record store after each purchase, revive and
 * inn rest; the title's continue loads it back. Dialog.of and forGame reach the world's message
 * box.
 */
public final class Dialog {
	/**
	 * The store holds a single record, and both saving and loading use id 1.
	 */
	static final String STORE = "save";
	private final GameContext game;

	public Dialog(GameContext game) {
		this.game = game;
	}

	public static DialogManager of(GameContext game) {
		return DialogManager.get(game);
	}

	public static DialogManager forGame(GameContext game) {
		return DialogManager.get(game);
	}

	/** Saves the game. */
	public void open() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			write(new DataOutputStream(bytes));
			byte[] record = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			// In a new store, the first added record gets id 1, so every later save overwrites
			// that same record.
			if (store.getNumRecords() == 0) {
				store.addRecord(record, 0, record.length);
			} else {
				store.setRecord(1, record, 0, record.length);
			}
			// Exceptions are swallowed, so a failed save gives the caller no sign that it failed.
			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/** The saved game, or null when there is none. */
	static GameContext load(GameUtil canvas) {
		try {
			// Passing false means a missing store throws instead of being created, so load returns
			// null when no save exists.
			RecordStore store = RecordStore.openRecordStore(STORE, false);
			byte[] record = store.getRecord(1);
			store.closeRecordStore();
			// A new world on the same canvas; read overwrites its fields with the saved ones.
			GameContext game = new GameContext(canvas);
			new Dialog(game).read(new DataInputStream(new ByteArrayInputStream(record)));
			return game;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * The write order is the format itself: any field added, removed or resized here must change
	 * the same way in read, or every later field is misread.
	 */
	private void write(DataOutputStream out) throws IOException {
		GameUtil canvas = game.canvas;
		GameScreen player = game.player;
		GameUtil.writeArray(out, canvas.purchases, 1);
		out.writeInt(canvas.reviveLeft);
		GameUtil.writeArray(out, canvas.appearance, 1);
		out.writeInt(game.mapId);
		out.writeInt(game.accessState(1, 0, false));
		out.writeInt(game.stage);
		out.writeInt(game.progressLevel);
		for (int i = 0; i < game.counters.length; i++) {
			writeBytes(out, game.counters[i]);
		}
		writeBytes(out, game.questStates);
		for (int i = 0; i < game.taskData.length; i++) {
			writeBytes(out, game.taskData[i]);
		}
		writeBytes(out, game.unlocked);
		writeBytes(out, game.achieved);
		// Six counters share one int array, and read unpacks them by index 0 to 5.
		GameUtil.writeArray(out, new int[] { game.points, game.killCount, game.craftCount, game.battleCount, game.hpPotionsUsed, game.mpPotionsUsed }, 1);
		player.writeState(out);
		game.companion.writeState(out);
		GameUtil.writeArray(out, player.progress, 1);
		out.writeInt(player.gold);
		// The inventory is written as a count followed by that many short arrays, and read loops
		// on the same count.
		out.writeInt(player.inventory.size());
		for (int i = 0; i < player.inventory.size(); i++) {
			GameUtil.writeArray(out, player.inventory.elementAt(i), 2);
		}
		writeRows(out, player.itemSlots);
		writeRows(out, player.bagItems);
		writeRows(out, player.storeItems);
		writeRows(out, player.recipes);
		writeBytes(out, player.skillSlots);
		GameUtil.writeArray(out, new short[] { player.freePoints, player.lootCount, player.flightStage, player.goodsCount }, 2);
		GameUtil.writeArray(out, player.spentPoints, 2);
		GameUtil.writeArray(out, player.petSpentPoints, 2);
		out.writeBoolean(player.petFollows);
		out.writeBoolean(player.featureUnlocked);
	}

	private void read(DataInputStream in) throws IOException {
		GameUtil canvas = game.canvas;
		GameScreen player = game.player;
		int[] paid = (int[]) GameUtil.readArray(in, 0, 1);
		// Purchases are copied into the canvas's existing array; a saved array longer than it
		// throws, and load then returns null.
		System.arraycopy(paid, 0, canvas.purchases, 0, paid.length);
		canvas.reviveLeft = in.readInt();
		canvas.appearance = (int[]) GameUtil.readArray(in, 0, 1);
		// The map id is held until the end, because loadMap must run after the player's tile and
		// facing are restored.
		int map = in.readInt();
		game.accessState(1, in.readInt(), true);
		game.stage = in.readInt();
		game.progressLevel = in.readInt();
		for (int i = 0; i < game.counters.length; i++) {
			game.counters[i] = readBytes(in);
		}
		game.questStates = readBytes(in);
		for (int i = 0; i < game.taskData.length; i++) {
			game.taskData[i] = readBytes(in);
		}
		// Copied in place, since GameContext aliases this array as flags and autoMode, and a new
		// array would break that sharing.
		System.arraycopy(readBytes(in), 0, game.unlocked, 0, game.unlocked.length);
		game.achieved = readBytes(in);
		int[] counts = (int[]) GameUtil.readArray(in, 0, 1);
		game.points = counts[0];
		game.killCount = counts[1];
		game.craftCount = counts[2];
		game.battleCount = counts[3];
		game.hpPotionsUsed = counts[4];
		game.mpPotionsUsed = counts[5];
		readUnit(in, player);
		readUnit(in, game.companion);
		player.progress = (int[]) GameUtil.readArray(in, 0, 1);
		player.gold = in.readInt();
		for (int n = in.readInt(); n > 0; n--) {
			player.inventory.addElement(GameUtil.readArray(in, 0, 2));
		}
		player.itemSlots = readRows(in);
		player.bagItems = readRows(in);
		player.storeItems = readRows(in);
		player.recipes = readRows(in);
		player.skillSlots = readBytes(in);
		short[] points = (short[]) GameUtil.readArray(in, 0, 2);
		player.freePoints = points[0];
		player.lootCount = points[1];
		player.flightStage = points[2];
		player.goodsCount = points[3];
		player.spentPoints = (short[]) GameUtil.readArray(in, 0, 2);
		player.petSpentPoints = (short[]) GameUtil.readArray(in, 0, 2);
		player.petFollows = in.readBoolean();
		player.featureUnlocked = in.readBoolean();
		// The flight flag is static, so it is cleared here to keep a previous session's flight
		// from carrying into the loaded game.
		canvas.showHud = true;
		ActionManager.flying = false;
		game.loadMap(map, player.state[0], player.state[1], player.state[9], false);
	}

	/** A unit, with its frames bound again from its sprite type. */
	private void readUnit(DataInputStream in, Unit unit) throws IOException {
		unit.readState(in);
		// Frames are not saved; they are bound again from the canvas's animation sets by routeId,
		// and a negative routeId means no frames.
		unit.frames = unit.routeId < 0 ? null : game.canvas.animSets[unit.routeId];
	}

	private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
		// A length of -1 marks null, so a null array and an empty one stay distinct: null writes
		// -1, and {7, 8} writes 2, 7, 8.
		out.writeInt(bytes == null ? -1 : bytes.length);
		if (bytes != null) {
			out.write(bytes);
		}
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0) {
			return null;
		}
		byte[] bytes = new byte[n];
		in.readFully(bytes);
		return bytes;
	}

	private static void writeRows(DataOutputStream out, short[][] rows) throws IOException {
		// The row count comes first, then each row as a short array; the rows array itself must
		// not be null.
		out.writeInt(rows.length);
		for (int i = 0; i < rows.length; i++) {
			GameUtil.writeArray(out, rows[i], 2);
		}
	}

	private static short[][] readRows(DataInputStream in) throws IOException {
		short[][] rows = new short[in.readInt()][];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = (short[]) GameUtil.readArray(in, 0, 2);
		}
		return rows;
	}
}
