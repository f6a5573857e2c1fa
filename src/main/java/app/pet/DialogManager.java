package app.pet;

import javax.microedition.lcdui.Graphics;

/**
 * The world's message box: a text with OK, a yes/no question, or a list of choices. Each call is
 * modal: it runs on the game thread, repainting and reading the keys tick by tick until the player
 * answers, and returns the answer inline.
 */
public final class DialogManager {
	private final GameUtil canvas;
	boolean active;
	private String[] lines;
	private String[] options;
	private int selected;

	private DialogManager(GameContext game) {
		this.canvas = game.canvas;
	}

	/** The world's one message box. */
	public static DialogManager get(GameContext game) {
		if (game.dialogManager == null) {
			game.dialogManager = new DialogManager(game);
		}
		return game.dialogManager;
	}

	public static DialogManager of(GameContext game) {
		return get(game);
	}

	public static DialogManager forGame(GameContext game) {
		return get(game);
	}

	/** A message; any confirm or back key closes it. */
	public void show(String text, String[] unused, int style) {
		run(text, null, 0);
	}

	/** A yes/no question: true for yes; back answers no. */
	public boolean confirm(String text, int style) {
		return run(text, GameUtil.split(canvas.getMessage(2, 5), '/'), 1) == 0;
	}

	public boolean ask(String text, int style) {
		return confirm(text, style);
	}

	public boolean show(String text, int style) {
		return confirm(text, style);
	}

	/** A choice among options, 0-based; back gives -1 where cancel is allowed. */
	public int choose(String title, String[] options, boolean cancel) {
		return run(title, options, cancel ? -1 : -2);
	}

	/** Waits for the answer: the chosen option (0 without options), or back, where it is not -2. */
	private int run(String text, String[] choices, int back) {
		lines = canvas.wrapText(text, GameUtil.screenWidth - 24, false, 0, true);
		options = choices;
		selected = 0;
		active = true;
		canvas.commandCooldown = 0;
		canvas.clearKey();
		int answer = -2;
		while (answer == -2) {
			GameUtil.delay(GameUtil.TICK);
			int key = canvas.takeKey();
			if (key == 0) {
				continue;
			}
			canvas.clearKey();
			if (key == -1 || key == 50 || key == -2 || key == 56) {
				if (options != null) {
					selected = GameUtil.wrap(selected, options.length, key, 2);
				}
			} else if (key == -5 || key == -6 || key == 53) {
				answer = options == null ? 0 : selected;
			} else if (key == -7) {
				answer = back;
			}
		}
		active = false;
		return answer;
	}

	/** The box while a call is waiting for its answer. */
	void paint(Graphics g) {
		if (!active) {
			return;
		}
		int lh = canvas.lineHeight;
		int rows = lines.length + (options == null ? 0 : options.length);
		int h = rows * lh + 16;
		int y = GameUtil.screenHeight - h - 4;
		canvas.drawPanel(g, 4, y, GameUtil.screenWidth - 8, h, 0x130D0D, 12, 12, 1, 8, 0);
		g.setFont(canvas.font);
		y += 8;
		for (int i = 0; i < lines.length; i++, y += lh) {
			GameUtil.drawText(lines[i], 12, y, g, 0xFFFFFF, 0, Graphics.TOP | Graphics.LEFT);
		}
		for (int i = 0; options != null && i < options.length; i++, y += lh) {
			GameUtil.drawText((i == selected ? "> " : "  ") + options[i], 20, y, g, i == selected ? 0xFFE9BD : 0x9C8A70, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Lines of a text from first on, as many as fit height h, in colour with an outline. */
	public void drawLines(Graphics g, int x, int y, int w, int h, String[] text, int first, short[] clip, int colour, int outline, boolean b) {
		g.setFont(canvas.font);
		for (int i = first; i < text.length && (i - first + 1) * canvas.lineHeight <= h; i++) {
			GameUtil.drawText(text[i], x, y + (i - first) * canvas.lineHeight, g, colour, outline, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void paintText(Graphics g, int x, int y, int w, int h, String[] text, int first, short[] clip, int colour, int outline, boolean b) {
		drawLines(g, x, y, w, h, text, first, clip, colour, outline, b);
	}

	public void drawBox(Graphics g, int x, int y, int w, int h, String[] text, int first, short[] clip, int colour, int outline, boolean b) {
		drawLines(g, x, y, w, h, text, first, clip, colour, outline, b);
	}
}
