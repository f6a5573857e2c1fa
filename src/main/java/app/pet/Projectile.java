/*
 * Animates one screen particle whose behaviour depends on an integer type, and the constructor,
 * update and draw must all be given the same type. Types 1 to 3 fall in steps while drifting left,
 * then respawn above the screen. Type 4 slides left and reappears at a new random position. Type 5
 * only draws a fixed sprite.
 */
package app.pet;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Projectile {
	private int x;
	private int y;
	private int dx;
	private int baseX;
	private boolean ascending = true;
	private int stepPeriod = 0;
	private int stepCounter = 0;
	private GameContext game;
	private static Random random = new Random();
	private int size;
	private int areaWidth = GameUtil.screenWidth;
	private int areaHeight = GameUtil.screenHeight;
	private int trailCount = 0;
	private int trailIndex = 0;

	public Projectile(int startX, int startY, GameContext gameContext, int type) {
		this.game = gameContext;
		switch (type) {
			case 1:
			case 2:
			case 3:
				this.stepPeriod = 2;
				this.size = 16;
				// The falling types start with x from 0 to twice the screen width, dx from 8 to 16
				// and baseX from 26 to 42, while y lies between the screen height and half a
				// screen above the top.
				this.x = randomBelow(this.areaWidth << 1);
				this.dx = randomBelow(this.size / 2) + (this.size / 2);
				// advances the random sequence; the value is not used
				randomBelow(this.size);
				this.baseX = randomBelow(this.size) + this.size + 10;
				this.y = (-randomBelow(this.areaHeight + (this.areaHeight / 2))) + this.areaHeight;
				this.ascending = false;
				return;
			case 4:
				this.x = randomBelow(480);
				this.y = randomBelow(480);
				return;
			case 5:
				return;
			default:
				return;
		}
	}

	/**
	 * Returns a value from 0 to bound inclusive, because the modulus is bound + 1; randomBelow(1)
	 * gives 0 or 1.
	 */
	private static int randomBelow(int bound) {
		return Math.abs(random.nextInt() % (bound + 1));
	}

	public final void update(int type) {
		switch (type) {
			case 1:
			case 2:
			case 3:
				this.stepCounter++;
				if (this.stepCounter == this.stepPeriod) {
					this.stepCounter = 0;
					this.y += this.dx;
					// Past the bottom edge, the particle respawns up to half a screen above the
					// top with a new x and a new speed.
					if (this.y > this.areaHeight - 3) {
						this.x = randomBelow(this.areaWidth << 1);
						this.y = -randomBelow(this.areaHeight / 2);
						this.dx = randomBelow(this.size / 2);
						this.dx = this.dx + (this.size / 2);
						// advances the random sequence; the value is not used
						randomBelow(this.size);
						this.baseX = randomBelow(this.size) + this.size + 10;
						if (randomBelow(1) == 0) {
							this.ascending = false;
						} else {
							this.ascending = true;
						}
						this.ascending = false;
					}
					if (this.ascending) {
						this.baseX++;
						return;
					} else {
						// baseX drops by 8 on each step while y grows by dx, so the drawn x slides
						// left and the fall is slanted.
						this.baseX -= 8;
						return;
					}
				}
				return;
			case 4:
				this.x--;
				// Once 195 pixels past the left edge, the particle reappears 0 to 100 pixels
				// beyond mapInfo[10] * tileSize[0], at a random y within mapInfo[11] *
				// tileSize[1].
				if (this.x < -195) {
					GameContext gameContext = this.game;
					this.x = randomBelow(100) + (this.game.mapInfo[10] * gameContext.tileSize[0]);
					this.y = randomBelow(this.game.mapInfo[11] * this.game.tileSize[1]);
					return;
				}
				return;
			default:
				return;
		}
	}

	public final void draw(Graphics graphics, int type) {
		int spriteIndex = 0;
		graphics.setClip(0, 0, this.areaWidth, this.areaHeight);
		switch (type) {
			case 1:
				graphics.setColor(16777215);
				// Faster particles (dx above 8) are drawn as 2x2 dots, and slower ones as single
				// pixels.
				if (this.dx > this.size / 2) {
					graphics.fillRect(0 + this.x + this.baseX, 0 + this.y, 2, 2);
					return;
				} else {
					graphics.fillRect(0 + this.x + this.baseX, 0 + this.y, 1, 1);
					return;
				}
			case 2:
				graphics.setColor(12171701);
				// Draws a short stroke 4 pixels left and 8 down, matching the leftward drift;
				// types 2 and 3 differ only in colour.
				graphics.drawLine(0 + this.x + this.baseX, 0 + this.y, (0 + this.x) + this.baseX + ((-4) * 1), 0 + this.y + (8 * 1));
				return;
			case 3:
				graphics.setColor(8096108);
				graphics.drawLine(0 + this.x + this.baseX, 0 + this.y, (0 + this.x) + this.baseX + ((-4) * 1), 0 + this.y + (8 * 1));
				return;
			case 4:
				int count = this.game.spriteSets[1].length;
				// Picks the first sprite in spriteSets[1] whose frame type (bits 4 to 9 of
				// frameInfo) is 62, and falls back to slot 0 when none matches.
				for (int slot = 0; slot < count; slot++) {
					int spriteId = this.game.spriteSets[1][slot];
					int frameType = this.game.renderer.frameInfo[spriteId] >> 4;
					frameType &= 63;
					if (frameType == 62) {
						spriteIndex = slot;
						break;
					}
				}
				this.game.renderer.drawFrame(graphics, this.game.renderer.spriteFrames[this.game.spriteSets[1][spriteIndex]][0], this.x + this.game.mapInfo[6], this.y + this.game.mapInfo[7], this.game.ticks[0], -1, this.game.spriteImages);
				break;
			case 5:
				for (int slot = 0; slot < this.game.spriteSets[1].length; slot++) {
					int spriteId = this.game.spriteSets[1][slot];
					int frameType = (this.game.renderer.frameInfo[spriteId] >> 4) & 63;
					// Same lookup with frame type 58, drawn at a fixed spot 132 pixels in from the
					// right edge.
					if (frameType == 58) {
						spriteIndex = slot;
						break;
					}
				}
				this.game.renderer.drawFrame(graphics, this.game.renderer.spriteFrames[this.game.spriteSets[1][spriteIndex]][0], GameUtil.screenWidth - 132, 0, this.game.ticks[0], -1, this.game.spriteImages);
				return;
			default:
				return;
		}
	}
}
