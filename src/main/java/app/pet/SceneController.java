package app.pet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The camera follow and the screen effects of the world: the cut-scene letterbox a script
 * freezes the player with, the screen shake of critical hits and some skills, and the ambient
 * particles of a map or of a script's screen effect.
 */
final class SceneController {
	private final GameContext game;
	/** Script screen effect: ticks left (30000 endless), its particle type, on while enabled. */
	int effectTime;
	byte effectType;
	boolean effectEnabled;
	/** Cut-scene letterbox: active while the player is frozen, finished once it is drawn in. */
	boolean active;
	boolean finished;
	int letterbox;
	/** Screen shake: critShake 3 from critical hits, skillShake 1 for shakeTicks from skills. */
	int critShake;
	int critStep;
	int shakeTicks;
	int skillShake;
	/** The map's own particle type, 0 for none. */
	int weather;
	private final Vector particles = new Vector();
	private int particleType;

	SceneController(GameContext game) {
		this.game = game;
	}

	/** Centres the camera on the unit. */
	void follow(Unit unit) {
		game.cameraX = unit.attributes[0];
		game.cameraY = unit.attributes[1];
		game.setCamera(game.cameraX, game.cameraY, false, false);
	}

	/** A scripted unit moved: the camera follows it. */
	void applyMove(Unit unit) {
		follow(unit);
	}

	void update() {
		if (active) {
			if (letterbox < 10) {
				letterbox++;
			} else {
				finished = true;
			}
		} else if (letterbox > 0) {
			letterbox--;
		}
		if (critShake == 3 && ++critStep > 6) {
			critShake = 0;
		}
		if (skillShake == 1 && --shakeTicks <= 0) {
			skillShake = 0;
		}
		if (effectTime > 0 && effectTime < 30000) {
			effectTime--;
		}
		int type = (effectEnabled || effectTime > 0) && effectType > 0 ? effectType : weather;
		if (type != particleType) {
			particleType = type;
			particles.removeAllElements();
			int count = type == 5 ? 1 : type == 4 ? 6 : type > 0 ? 40 : 0;
			for (int i = 0; i < count; i++) {
				particles.addElement(new Projectile(0, 0, game, type));
			}
		}
		for (int i = 0; i < particles.size(); i++) {
			((Projectile) particles.elementAt(i)).update(particleType);
		}
	}

	/** The shake offset of this tick, applied to the whole map. */
	int shake() {
		if (critShake == 3) {
			return critStep % 2 == 0 ? 3 : -3;
		}
		if (skillShake == 1) {
			return shakeTicks % 2 == 0 ? 2 : -2;
		}
		return 0;
	}

	void paint(Graphics g) {
		for (int i = 0; i < particles.size(); i++) {
			((Projectile) particles.elementAt(i)).draw(g, particleType);
		}
		g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
		if (letterbox > 0) {
			int h = letterbox * 3;
			g.setColor(0);
			g.fillRect(0, 0, GameUtil.screenWidth, h);
			g.fillRect(0, GameUtil.screenHeight - h, GameUtil.screenWidth, h);
		}
	}
}
