/*
 * Runs one skill effect from launch to removal. setup fills the state and positions arrays from
 * the caster, skill index and flags, and picks the damage roll, starting point and target point.
 * update then advances the animation and takes one of two paths: effects with a range of 0 stay in
 * place and test per-frame hit boxes, while the others move one step per call and ask the world
 * for a hit. affectTarget and applyDamage turn a hit into damage, status timers and reactions.
 * Setting state[3] to -1 marks the effect finished; render then draws nothing and update only
 * releases the caster.
 */
package app.pet;

import javax.microedition.lcdui.Graphics;

/**
 * 技能特效类
 */
public final class SkillEffect {

	/** 游戏环境上下文 */
	private GameContext world;

	/** 施放者单位 */
	private Unit caster;

	/** 帧数据表 */
	private short[][] frames;

	/** 碰撞框数据 */
	private short[] hitBoxes;

	/** 额外附加数据 */
	protected byte[] extraData;

	/** 动画计时器 */
	private byte frameCounter;

	/** 动画帧延迟倍数 */
	private byte frameStep;

	/** 标志数据 */
	protected byte[] state;

	/** 位置记录（主要是飞行轨迹计算） */
	protected short[] positions;

	/** 标志信息 */
	private int flags;

	/** 出发点 */
	private int originX, originY;

	/** 目标点 */
	private int destX, destY;

	/**
	 * 构造函数
	 * 
	 * @param world 游戏环境上下文
	 */
	public SkillEffect(GameContext world) {
		this.world = world;

		// state[3] is the frame group being played, and -1 means inactive. state[5] is the frame
		// within that group, state[8] the travel direction, state[2] the step size, state[4] the
		// action, state[15] the skill index, state[12] the caster's side and state[13] the per-hit
		// mark.
		state = new byte[16];
		state[3] = -1; // 初始化绘制帧为无效值
		frameStep = 1;
		hitBoxes = new short[4];
		extraData = new byte[4];

		// positions[0..1] hold the world position, positions[2] the travel range (0 means
		// stationary), positions[3] the distance travelled so far, positions[4] the rolled damage
		// and positions[5] the remaining animation cycles.
		positions = new short[6];
	}

	/**
	 * 启动特效
	 */
	final void setup(int x, int y, short[][] frames, int flags, int action, int direction, int skillIndex,
			Unit caster, int skillLevel) {
		// setup must run before update or render, because it supplies frames, which both of them
		// index directly.
		this.flags = flags;
		this.frames = frames;
		this.caster = caster;
		// Resets the distance counter, so a reused instance starts its range check from zero.
		positions[3] = 0;

		positions[0] = (short) x;
		positions[1] = (short) y;

		if (this.caster != null) {
			state[10] = this.caster.skillTable[skillIndex][1];
		}

		// 移动步长
		state[2] = (byte) ((this.flags >> 10) & 0x3F);
		// The direction goes into both state[8] and state[3]. Most skill cases below reset
		// state[3] to 0, so only the effects left alone choose their frame group by direction.
		state[8] = state[3] = (byte) direction;

		// Forcing action 80 lets update skip hit-box checks for this skill.
		if (skillIndex == 80) {
			state[4] = 80;
		} else {
			state[4] = (byte) action;
		}

		// 技能索引
		state[15] = (byte) skillIndex;
		state[5] = 0;
		state[6] = 0;
		state[9] = 1;

		state[7] = 0;
		state[11] = 0;
		state[12] = 0;

		frameCounter = 0;
		frameStep = 1;
		extraData[0] = 0;
		extraData[1] = 0;
		extraData[2] = 0;
		extraData[3] = 0;

		state[13] = (byte) skillLevel;
		state[14] = 1;

		// 基础伤害
		positions[4] = 0;
		// Mode 2 reads four extra bytes from frame 0 of group 0, before any case below changes the
		// group.
		loadFrameData(0, 0, 2);

		if (this.caster != null) {
			// state[12] records the caster's side. It is compared with each unit's (state[13]==1)
			// flag to pick enemies.
			if (this.caster.state[13] == 1 || this.caster.state[13] == world.player.petUnitId) {
				state[12] = 1;
			}
		}

		GameUtil.lookup(world.game.level, skillIndex, 2, 0, null, false);

		switch (state[15]) {
			case 14:
				if (this.caster == world.player) {
					// The player's damage minimum is 90% of attributes[23] plus twice
					// attributes[7]. For example, 100 and 5 give 90+10=100. With attributes[8]=28
					// and attributes[25]=2, the maximum becomes 100+1400/14/2+10=110.
					// attributes[25] must not be zero.
					this.caster.attributes[10] = (short) ((this.caster.attributes[23] * 9) / 10
							+ (this.caster.attributes[7] << 1));
					this.caster.attributes[11] = (short) (this.caster.attributes[23]
							+ (this.caster.attributes[23] * this.caster.attributes[8]) / 14 / this.caster.attributes[25]
							+ (this.caster.attributes[7] << 1));

					// A sum above 32767 wraps negative when cast to short, so such a maximum is
					// replaced by 32000.
					if (this.caster.attributes[11] < 0) {
						this.caster.attributes[11] = (short) (0x7d00);
					}
				}

				if (this.caster == world.partner) {
					// Partner damage is base plus a random share of about a tenth of it.
					// attributes[10]=90 and attributes[7]=5 give a base of 100 and random(10).
					positions[4] = (short) (this.caster.attributes[10] + (this.caster.attributes[7] << 1)
							+ world.random((this.caster.attributes[10] + (this.caster.attributes[7] << 1) + 1) / 10));
				} else {
					// Other casters roll from attributes[10] upward, adding world.random over the
					// span of the maximum minus the minimum plus one.
					positions[4] = (short) (this.caster.attributes[10]
							+ world.random(this.caster.attributes[11] - this.caster.attributes[10] + 1));
				}

				// The range of 72 is compared with positions[3]. In update that counter grows by
				// state[2] per step, while the step itself is 8.
				positions[2] = 72;
				state[7] = 0;
				// Moves the start half a sprite width, and for non-zero directions half a sprite
				// height, along the direction offset, so the projectile leaves from the caster's
				// edge.
				positions[0] += GameContext.directionOffsets[state[8]][0] * caster.spriteWidth / 2;

				if (state[8] != 0) {
					positions[1] += GameContext.directionOffsets[state[8]][1] * caster.spriteHeight / 2;
				}

				originX = positions[0];
				originY = positions[1];

				// The target point is fixed at launch; update interpolates from the origin toward
				// it.
				destX = world.attackTarget.attributes[0];
				destY = world.attackTarget.attributes[1];
				state[3] = 0;
				state[11] = 1;
				break;

			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 26:
			case 31:
			case 32:
			case 33:
				if (this.caster == world.player) {
					// Same range as skill 14, plus a linked partner's share. For example, a
					// partner base of 100 with skillTable[18][1]=3 adds 100*3/10=30 to both the
					// minimum and the maximum.
					this.caster.attributes[10] = (short) (((this.caster.attributes[23] * 9) / 10
							+ (this.caster.attributes[7] << 1)
							+ (world.player.companionLinked
									? (world.partner.attributes[10] + (world.partner.attributes[7] << 1))
											* world.player.skillTable[18][1] / 10
									: 0)));

					this.caster.attributes[11] = (short) (this.caster.attributes[23]
							+ (this.caster.attributes[23] * this.caster.attributes[8]) / 14 / this.caster.attributes[25]
							+ (this.caster.attributes[7] << 1)
							+ (world.player.companionLinked
									? (world.partner.attributes[10] + (world.partner.attributes[7] << 1))
											* world.player.skillTable[18][1] / 10
									: 0));

					if (this.caster.attributes[11] < 0) {
						this.caster.attributes[11] = (short) (0x7d00);
					}
				}

				// A range of 0 sends these skills down update's stationary branch, where hits come
				// from the frame's hit boxes.
				positions[2] = 0;
				state[7] = 0;

				// Action 33 keeps the direction-based frame group and gets 40 animation cycles
				// through positions[5]; any other action plays group 0.
				if (state[4] != 33) {
					state[3] = 0;
				}

				state[11] = 0;

				if (state[4] == 33) {
					positions[5] = 40;
				}

				if (this.caster == world.partner) {
					positions[4] = (short) (this.caster.attributes[10] + (this.caster.attributes[7] << 1)
							+ world.random((this.caster.attributes[10] + (this.caster.attributes[7] << 1) + 1) / 10));
				} else {
					positions[4] = (short) (this.caster.attributes[10]
							+ world.random(this.caster.attributes[11] - this.caster.attributes[10] + 1));
				}
				break;

			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
				positions[4] = (short) (this.caster.attributes[10]
						+ world.random(this.caster.attributes[11] - this.caster.attributes[10] + 1));
				// 0x6b8 is 1720 travel units.
				positions[2] = 0x6b8;
				state[7] = 0;
				originX = positions[0];
				originY = positions[1];

				// 根据技能和朝向确定目标点
				if (skillIndex == 20) {
					if (state[3] == 0) {
						destX = positions[0];
						destY = positions[1] + 100;
					} else if (state[3] == 1) {
						destX = positions[0] + 100;
						destY = positions[1];
					} else if (state[3] == 2) {
						destX = positions[0];
						destY = positions[1] - 100;
					} else if (state[3] == 3) {
						destX = positions[0] - 100;
						destY = positions[1];
					}
				} else if (skillIndex == 21) {
					if (state[3] == 0) {
						destX = positions[0] - 50;
						destY = positions[1] + 86;
					} else if (state[3] == 1) {
						destX = positions[0] + 86;
						destY = positions[1] + 50;
					} else if (state[3] == 2) {
						destX = positions[0] - 50;
						destY = positions[1] - 86;
					} else if (state[3] == 3) {
						destX = positions[0] - 86;
						destY = positions[1] + 50;
					}
				} else if (skillIndex == 22) {
					if (state[3] == 0) {
						destX = positions[0] + 50;
						destY = positions[1] + 86;
					} else if (state[3] == 1) {
						destX = positions[0] + 86;
						destY = positions[1] - 50;
					} else if (state[3] == 2) {
						destX = positions[0] + 50;
						destY = positions[1] - 86;
					} else if (state[3] == 3) {
						destX = positions[0] - 86;
						destY = positions[1] - 50;
					}
				} else if (skillIndex == 23) {
					if (state[3] == 0) {
						destX = positions[0] - 86;
						destY = positions[1] + 50;
					} else if (state[3] == 1) {
						destX = positions[0] + 50;
						destY = positions[1] + 86;
					} else if (state[3] == 2) {
						destX = positions[0] - 86;
						destY = positions[1] - 50;
					} else if (state[3] == 3) {
						destX = positions[0] - 50;
						destY = positions[1] + 86;
					}
				} else if (skillIndex == 24) {
					if (state[3] == 0) {
						destX = positions[0] + 86;
						destY = positions[1] + 50;
					} else if (state[3] == 1) {
						destX = positions[0] + 50;
						destY = positions[1] - 86;
					} else if (state[3] == 2) {
						destX = positions[0] + 86;
						destY = positions[1] - 50;
					} else if (state[3] == 3) {
						destX = positions[0] - 50;
						destY = positions[1] - 86;
					}
				}

				// With action 34, update moves 8 or 6 per step but adds 18 to positions[3], so the
				// range of 1720 is reached after 96 steps (96*18=1728). Other actions step by 18
				// with stepPosition.
				state[2] = 18;
				state[11] = 1;
				break;

			case 28:
				positions[4] = (short) (this.caster.attributes[10]
						+ world.random(this.caster.attributes[11] - this.caster.attributes[10] + 1));
				positions[2] = 100;
				state[7] = 0;
				// For odd directions, the start is raised by a third of the sprite height before
				// the half-sprite shift.
				if (state[8] % 2 != 0) {
					positions[1] -= this.caster.spriteHeight / 3;
				}

				positions[0] += GameContext.directionOffsets[state[8]][0] * caster.spriteWidth / 2;

				if (state[8] != 0) {
					positions[1] += GameContext.directionOffsets[state[8]][1] * caster.spriteHeight / 2;
				}

				originX = positions[0];
				originY = positions[1];
				state[3] = 0;
				// Range 100 with 4 counted per step allows 25 homing steps toward the player.
				state[2] = 4;
				state[11] = 1;
				break;

			case 39:
				positions[4] = (short) (this.caster.attributes[10]
						+ world.random(this.caster.attributes[11] - this.caster.attributes[10] + 1));

				// state[70] selects the mode. 3 is stationary, 2 homes on the player with a limit
				// of 120, and other modes travel up to 1720. Modes 2, 5 and 6 record the player's
				// launch position as destination.
				if (this.caster.state[70] == 3) {
					positions[2] = 0;
				} else if (this.caster.state[70] == 2) {
					positions[2] = 0x78;
				} else {
					positions[2] = 0x6b8;
				}

				state[7] = 0;

				if (this.caster.state[70] != 3) {
					positions[0] += GameContext.directionOffsets[state[8]][0] * caster.spriteWidth / 2;

					if (state[8] != 0) {
						positions[1] += GameContext.directionOffsets[state[8]][1] * caster.spriteHeight / 2;
					}
				}

				// Modes 4 and 6 keep the frame group that was chosen by direction.
				if (this.caster.state[70] != 4 && this.caster.state[70] != 6) {
					state[3] = 0;
				}

				// The step size comes from the caster's state[73], replacing the value taken from
				// flags.
				state[2] = this.caster.state[73];

				if (this.caster.state[70] == 2 || this.caster.state[70] == 5
						|| this.caster.state[70] == 6) {
					originX = positions[0];
					originY = positions[1];
					destX = world.player.attributes[0];
					destY = world.player.attributes[1];
				}
				state[11] = 1;
				break;

			case 80:
				positions[2] = 0;
				state[7] = 0;
				state[14] = 0;
				break;
		}

		// Stores the clipped position in state[0..1] as bytes; the move path in update refreshes
		// it the same way.
		short[] clipped = world.clipPoint(positions[0], positions[1], null, true);
		state[0] = (byte) clipped[0];
		state[1] = (byte) clipped[1];
	}

	/**
	 * 每帧更新
	 */
	final void update() {
		// 如果没有动画和移动，则移除该特效
		if (state[3] == -1) {
			// A finished effect drops its caster reference and raises world dirty bit 2 on each
			// call.
			caster = null;
			world.dirtyFlags |= 2;
			return;
		}

		int animationEnd = 0;

		// 动画
		if (state[3] >= 0 && frames != null) {
			// Wrapping at 126 keeps the byte counter positive.
			frameCounter++;
			frameCounter %= 126;

			int delay;
			// The low 4 bits of flags are a delay. Below 2, the frame advances on every call.
			// Otherwise it advances when the counter reaches a multiple of delay times frameStep;
			// for example, delay 3 and frameStep 2 advance every 6 calls.
			if ((delay = flags & 0xf) < 2 || frameCounter % (delay * frameStep) == 0) {
				frameCounter = 0;
				int frameCount = frames[state[3]].length;

				// Stepping past the last frame returns to frame 0 and flags one full animation
				// cycle.
				if (state[5] + 1 < frameCount) {
					state[5]++;
				} else {
					animationEnd = 1;
					state[5] = 0;
				}

				// Mode 0 loads the new frame's frameStep.
				loadFrameData(state[3], state[5], 0);
				world.dirtyFlags |= 1;
			}
		}

		// 移动
		if (state[3] == frames.length - 1 && state[7] == 1) {
			if (animationEnd != 0) {
				world.dirtyFlags |= 2;
				state[3] = -1;
				return;
			}
		} else if (positions[2] == 0) {
			if (animationEnd != 0) {
				// At the end of each cycle, a caster with state[42] shots pending fires one more
				// bullet from its own position and uses up one shot.
				if (caster != null && caster.state[42] > 0) {
					caster.state[42]--;
					world.effectManager.fireBullet(caster.attributes[0], caster.attributes[1], caster.state[9],
							caster.skillTable[caster.state[44]][3], 1, caster);
				}

				// Resets every sprite's attacked flag once per cycle.
				for (int i = 0; i < world.sprites.size(); i++) {
					Unit currentUnit;
					(currentUnit = (Unit) world.sprites.elementAt(i)).attacked = false;
				}

				world.dirtyFlags |= 2;

				// positions[5] counts the remaining cycles. For action 33 it starts at 40, so the
				// effect ends on the 40th wrap; if it is 0, the first wrap ends the effect.
				if (positions[5] > 0) {
					positions[5]--;
					if (positions[5] <= 0) {
						positions[5] = 0;
					}
				}

				if (positions[5] == 0) {
					state[3] = -1;
					return;
				}
				return;
			} else if (state[4] == 13 && state[5] == 7) {
				world.sceneController.skillShake = 1;
				world.sceneController.shakeTicks = 4;
			} else if (state[4] == 11 && state[5] == 1) {
				world.sceneController.skillShake = 1;
				world.sceneController.shakeTicks = 6;
			}

			// 判定攻击碰撞
			if (state[4] != 80 && state[14] == 1
					&& (loadFrameData(state[3], state[5], 1) >> 1 & 1) == 1) {
				// Each box is four shorts: two corners relative to the effect, turned into world
				// coordinates here.
				for (int i = 0; i < hitBoxes.length / 4; i++) {
					short[] hitBox;
					(hitBox = new short[4])[0] = (short) (hitBoxes[i << 2] + positions[0]);
					hitBox[1] = (short) (hitBoxes[(i << 2) + 1] + positions[1]);
					hitBox[2] = (short) (hitBoxes[(i << 2) + 2] + positions[0]);
					hitBox[3] = (short) (hitBoxes[(i << 2) + 3] + positions[1]);

					for (int j = 0; j < world.sprites.size(); j++) {
						Unit unit;
						byte owner;

						// A unit is hit only if it is on the other side from the caster
						// (state[12]) and its state[41] does not already hold this effect's
						// state[13]. That mark is written after each hit, so a unit takes one hit
						// per mark.
						if (((unit = (Unit) world.sprites.elementAt(j)).inRange && !unit.isInactive(true)
								&& (((owner = unit.state[13]) == 1 ? 1 : 0) != state[12]) && unit.state[41] != state[13])) {
							// 如果碰撞，则给目标应用效果
							if (unit.collidesWith(hitBox) && unit.frames != null) {
								affectTarget(unit, caster);

								unit.state[41] = state[13];// 标识受击
							}
						}
					}
				}
			}
		} else {
			// 飞行中的特效：移动并检测命中
			if (positions[3] >= positions[2]) {
				state[3] = -1;
				return;
			}

			// hitMode is passed to findHitUnit; it is 3 unless one of the branches below sets it
			// to 1.
			int hitMode = 3;
			short[] next;

			if (state[15] == 39) {
				if (caster.state[71] == 1) {
					hitMode = 1;
				}

				if (caster.state[70] != 2 && caster.state[70] != 5) {
					if (caster.state[70] == 6) {
						// In mode 6, when both axes of the launch-to-target offset exceed 40, the
						// effect follows the diagonal through origin ±5 that points into the
						// target's quadrant. Otherwise it steps straight in state[8].
						if (Math.abs(originX - destX) > 40 && Math.abs(originY - destY) > 40) {
							if (destX > originX) {
								if (destY > originY) {
									next = Unit.interpolatePoint(originX, originY, originX + 5, originY + 5, positions[0],
											positions[1], state[2]);
								} else {
									next = Unit.interpolatePoint(originX, originY, originX + 5, originY - 5, positions[0],
											positions[1], state[2]);
								}
							} else if (destY > originY) {
								next = Unit.interpolatePoint(originX, originY, originX - 5, originY + 5, positions[0],
										positions[1], state[2]);
							} else {
								next = Unit.interpolatePoint(originX, originY, originX - 5, originY - 5, positions[0],
										positions[1], state[2]);
							}
						} else {
							next = world.stepPosition(positions[0], positions[1], state[2], state[8]);
						}
					} else {
						next = world.stepPosition(positions[0], positions[1], state[2], state[8]);
					}
				} else {
					if (caster.state[70] == 2) {
						// Mode 2 re-aims at the player's current position on every step, while
						// mode 5 heads for the point fixed at launch.
						next = Unit.interpolatePoint(originX, originY, world.player.attributes[0],
								world.player.attributes[1], positions[0], positions[1], state[2]);
					} else {
						next = Unit.interpolatePoint(originX, originY, destX, destY, positions[0], positions[1], state[2]);
					}
					positions[3] += state[2];
				}
			} else if (state[15] == 14) {
				// Skill 14 moves 8 per step, but counts state[2] toward its range of 72.
				next = Unit.interpolatePoint(originX, originY, destX, destY, positions[0], positions[1], 8);
				positions[3] += state[2];
			} else if (state[15] == 28) {
				next = Unit.interpolatePoint(originX, originY, world.player.attributes[0],
						world.player.attributes[1], positions[0], positions[1], 4);
				hitMode = 1;
				positions[3] += state[2];
			} else if (state[4] == 34) {
				int speed;
				if (state[15] == 20) {
					speed = 8;
				} else {
					speed = 6;
				}
				next = Unit.interpolatePoint(originX, originY, destX, destY, positions[0], positions[1], speed);
				hitMode = 1;
				positions[3] += state[2];
			} else {
				next = world.stepPosition(positions[0], positions[1], state[2], state[8]);
			}

			short nextX = next[0];
			short nextY = next[1];
			// Bits 16 to 23 and 24 to 31 of flags go to findHitUnit together with this effect and
			// the caster.
			Unit hit = world.findHitUnit(nextX, nextY, flags >> 16 & 0xff, flags >>> 24, caster, true, this, hitMode);

			// While the player's state[10] is 11 or 12, every hit is discarded, not only hits on
			// the player.
			if (world.player.state[10] != 11) {
				if (world.player.state[10] == 12 || world.player.graceTicks > 0 && hit == world.player) {
					hit = null;
				}
			} else {
				hit = null;
			}

			if (hit != null && hit.isInactive(true)) {
				hit = null;
			}

			// A hit on another unit applies the skill and leaves the effect where it is for this
			// call; a hit on the caster ends the effect.
			if (hit != null && hit != caster) {
				affectTarget(hit, caster);
			} else if (hit != null) {
				state[3] = -1;
			}

			// The effect moves only when nothing was hit, and then marks world dirty bit 2.
			if (hit == null) {
				positions[0] = nextX;
				positions[1] = nextY;
				short[] clipped = world.clipPoint(positions[0], positions[1], null, true);
				state[0] = (byte) clipped[0];
				state[1] = (byte) clipped[1];
				world.dirtyFlags |= 2;
			}
		}
	}

	/**
	 * 给目标应用效果
	 */
	private void affectTarget(Unit unit, Unit source) {
		if (unit != null) {
			// The player takes nothing from effects while graceTicks is positive.
			if (world.player.graceTicks > 0 && unit == world.player) {
				return;
			}

			// 处于这些状态的单位不受伤害
			if (unit.state[10] == 11 || unit.state[10] == 12 || unit.state[10] == 15 || unit.state[10] == 16 || unit.state[10] == 19
					|| unit.state[10] == 20 || unit.state[10] == 23 || unit.state[10] == 24 || unit.state[10] == 31 || unit.state[10] == 33
					|| unit.state[10] == 34 || unit.state[10] == 35 || unit.state[10] == 36 || unit.state[10] == 37 || unit.state[10] == 39
					|| unit.state[10] == 40 || unit.state[10] == 41 || unit.state[10] == 42
					|| unit.state[10] == 32 && unit.state[65] == 1) {
				return;
			}

			// 判定目标受攻击方向
			byte[] dir = new byte[5];
			// The hit direction is computed from the caster field's position, not from source;
			// dir[4] is passed on to applyDamage.
			unit.chooseDirection(dir, caster.attributes[0], caster.attributes[1]);

			short duration = 0;

			// After a hit, skills 14 and 20-24 end the effect and 80 ends it without damage.
			// Skills 15-33 keep going, and 39 ends only when the caster's state[72] is 1.
			switch (state[15]) {
				case 14:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
					applyDamage(unit, dir[4], duration, source);
					break;

				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 26:
				case 28:
				case 31:
				case 32:
				case 33:
					applyDamage(unit, dir[4], duration, source);
					return;

				case 39:
					applyDamage(unit, dir[4], duration, source);
					if (source.state[72] == 1) {
						break;
					}
					return;

				case 80:
					break;

				default:
					return;
			}

			// Reached only through the break cases, and it finishes the effect.
			state[3] = -1;
		}
	}

	/**
	 * 渲染当前帧
	 */
	final void render(Graphics graphics, short[] viewport) {
		// Inactive effects draw nothing.
		if (state[3] < 0) {
			return;
		}

		// camera[6] and camera[7] shift world coordinates to screen coordinates.
		int drawX = positions[0] + world.camera[6];
		int drawY = positions[1] + world.camera[7];

		int frameGroup = state[3];
		// Clamps the frame index in case state[5] is past the end of the current group.
		int currentFrame = Math.min(state[5], frames[state[3]].length - 1);

		world.game.drawFrame(graphics, frames[frameGroup], drawX, drawY, currentFrame, -1, viewport);
	}

	/**
	 * 加载当前帧技能数据
	 */
	private int loadFrameData(int frameIndex, int animIndex, int mode) {
		// 清零
		for (int j = 0; j < hitBoxes.length; j++) {
			hitBoxes[j] = 0;
		}

		frameStep = 1;
		int record;

		// getFrameRef returns -1 when the frame has no record; then nothing is loaded and 0 is
		// returned.
		if ((record = world.game.getFrameRef(frames[frameIndex][animIndex])) != -1) {
			int offset;
			int dstIndex = 0;

			switch (mode) {
				case 0:
					// 获取当前特效图组的当前帧的延迟间隔
					frameStep = (byte) ((record >> 19) & 0xf);
					dstIndex = 1;
					break;

				// 读取碰撞框数据
				case 1:
					// Bits 8 to 18 give the word offset of the box list, and the all-ones value
					// becomes -1.
					if ((offset = record >> 8 & 0x7ff) == 0x7ff) {
						offset = -1;
					}

					int hitCount = 0;
					int k;
					if ((k = world.game.readWord(offset)) != 0) {
						// The top 5 bits of the first word give the box count, 0 to 31, and a new
						// array of four shorts per box replaces the old one.
						hitCount = k >> 27 & 0x1f;
						hitBoxes = new short[hitCount << 2];

						int stepCounter = 1;
						for (int j = 0; j < hitCount; j++) {
							// 攻击判定矩形
							hitBoxes[j << 2] = (short) ((k >> 16 & 0x3ff) - 512);
							hitBoxes[(j << 2) + 1] = (short) ((k & 0x3ff) - 512);

							// The second word holds the opposite corner; the next word read
							// becomes the first corner of the following box.
							k = world.game.readWord(offset + stepCounter++);
							hitBoxes[(j << 2) + 2] = (short) ((k >> 16 & 0x3ff) - 512);
							hitBoxes[(j << 2) + 3] = (short) ((k & 0x3ff) - 512);

							k = world.game.readWord(offset + stepCounter++);
						}

						dstIndex = 2;
					}
					break;

				case 2:
					// 读取附加数据
					if ((offset = record & 0xff) == 255) {
						offset = -1;
					}

					if ((record = world.game.readWord(offset)) != 0) {
						// Each byte is read as unsigned minus 128: 0x90 gives 144-128=16, and 0x00
						// gives -128.
						extraData[0] = (byte) ((byte) (record >>> 24) - 128);
						extraData[1] = (byte) ((byte) (record >> 16) - 128);
						extraData[2] = (byte) ((byte) (record >> 8) - 128);
						extraData[3] = (byte) ((byte) (record) - 128);
						dstIndex = 4;
					}
					break;
			}

			// Modes return 1, 2 or 4, distinct bits a caller can test; 0 means nothing was read.
			return dstIndex;
		}
		return 0;
	}

	/**
	 * 给目标单位应用伤害
	 */
	private void applyDamage(Unit s, byte dirIndex, short duration, Unit attacker) {
		byte[] targetDir = new byte[5];

		// Marks the target with the caster's state[13]; update compares state[41] with a mark
		// before testing a unit.
		s.state[41] = caster.state[13];
		short spawnDelay = 10;
		// A single roll of world.random(100) decides the critical hit.
		int random = world.random(100);

		int chargeEffect = 0;
		// The equipped enchant's column 6 in effectTable adds critical chance when the target is
		// not the player.
		if (s != world.player && world.player.itemSlots[0][4] > 0) {
			if (GameUtil.lookup(world.game.effectTable, world.player.itemSlots[0][4] + world.player.enchantIdBase - 1, 6, 0, null,
					false) > 0) {
				chargeEffect = GameUtil.lookup(world.game.effectTable,
						world.player.itemSlots[0][4] + world.player.enchantIdBase - 1, 6, 0, null, false);
			}
		}

		// A linked partner adds its own critical terms, scaled by skillTable[18][1]/10.
		if (s != world.player && world.player.companionLinked) {
			chargeEffect += (world.partner.rank
					+ (world.partner.attributes[8] / 28)
					+ (world.partner.attributes[24] / 14)
					+ (world.partner.effectTimers[0]))
					* world.player.skillTable[18][1] / 10;
		}

		// Example: rank 5, attributes[8]=56 (adds 2), attributes[24]=28 (adds 2), with no timer,
		// enchant or skill bonus, gives 9, so a roll below 9 is critical.
		if (random < (attacker.rank + (attacker.attributes[8] / 28) + (attacker.attributes[24] / 14) + (attacker.effectTimers[0]) + (chargeEffect))
				+ attacker.skillTable[12][1]) {
			// The critical multiplier is in tenths. With skillTable[17][1]=5 and no armor it is
			// 25, so damage scales by 2.5 at the end.
			spawnDelay = (short) (20 + attacker.skillTable[17][1] + (attacker.isArmored ? attacker.skillTable[7][1] : 0));
		}

		s.effectTimers[11] = 0;

		short sh2 = spawnDelay;

		if (attacker != world.player && attacker != world.partner) {
			// Example: positions[4]=200 with attacker timer 14 active gives 160. Defense 50 with
			// attributes[7]=20 removes 40, leaving 120.
			s.stats[2] = (positions[4])
					* (100 - ((attacker.effectTimers[14] > 0) ? 20 : 0))
					/ 100
					- (s.attributes[12] + s.attributes[8] + s.attributes[9]
							+ (world.player.companionLinked ? (world.partner.attributes[12] + world.partner.attributes[8]
									+ world.partner.attributes[9]) * world.player.skillTable[18][1] / 10 : 0))
							* (100 - attacker.attributes[7]) / 100;

			if (state[15] == 39) {
				// state[63] is in tenths: 15 scales 120 to 180.
				s.stats[2] = s.stats[2] * attacker.state[63] / 10;

				// 附加状态效果
				switch (attacker.state[66]) {

					case 1:
						s.attackStep = 3;
						break;

					case 2:
						if (world.random(100) < 30) {
							s.effectTimers[9] = 20;
						}
						break;
					case 3:
						if (world.random(100) < 30) {
							s.effectTimers[11] = 40;
						}
						break;
					case 4:
						if (world.random(100) < 30) {
							s.effectTimers[13] = 150;
						}
						break;

					case 5:
						if (world.random(100) < 30) {
							s.effectTimers[10] = 50;
						}
						break;

					case 6:
						if (world.random(100) < 30) {
							s.effectTimers[12] = 120;
						}
						break;

					default:
						break;
				}
			}

			if (state[15] == 33) {
				s.stats[2] = s.stats[2] * attacker.state[63] / 10;
			}

			if (state[15] >= 20 && state[15] <= 24) {
				s.stats[2] = s.stats[2] * attacker.state[63] / 10;
				s.effectTimers[9] = 5;
			}

			if (state[15] == 28) {
				s.stats[2] = s.stats[2] * attacker.state[63] / 10;
			}

			if (state[15] == 26) {
				s.stats[2] = s.stats[2] * attacker.state[63] / 10;
				// Skill 26 heals the attacker by 5% of stats[1], capped at stats[1], and mirrors
				// the result into the player's stats2[1].
				attacker.stats[0] += (attacker.stats[1] * 5) / 100;

				if (attacker.stats[0] > attacker.stats[1]) {
					attacker.stats[0] = attacker.stats[1];
				}

				world.player.stats2[1] = attacker.stats[0];
			}

			// 防止负伤害
			if (s.stats[2] < 0) {
				s.stats[2] = 0;
			}
		} else if (attacker == world.partner) {
			// A partner's damage ignores the target's defense.
			s.stats[2] = (positions[4]);

			if (state[15] == 14) {
				// Example: skillTable[12][1]=2 gives 130%, so 100 becomes 130.
				s.stats[2] = s.stats[2] * (120 + (world.player.skillTable[12][1] * 5)) / 100;
			}

			if (state[15] == 15) {
				s.stats[2] = s.stats[2] * (190 + (world.player.skillTable[13][1] * 10)) / 100;
				// The status chance shrinks with attributes[24]: 40 gives 15*60/100 = 9.
				if (world.random(100) < 15 * (100 - s.attributes[24]) / 100) {
					s.effectTimers[9] = 20;
				}
			}

			if (state[15] == 16) {
				s.stats[2] = s.stats[2] * (235 + (world.player.skillTable[14][1] * 15)) / 100;
				s.effectTimers[10] = 30;
			}

			if (state[15] == 17) {
				s.stats[2] = s.stats[2] * (120 + (world.player.skillTable[15][1] * 5)) / 100;
				if (world.random(100) < 15 * (100 - s.attributes[24]) / 100) {
					s.effectTimers[11] = 40;
				}
			}

			if (state[15] == 18) {
				s.stats[2] = s.stats[2] * (190 + (world.player.skillTable[16][1] * 10)) / 100;
				// Skill 18 heals the player by 15% of the damage dealt, capped at stats[1].
				world.player.stats[0] += (s.stats[2] * 15) / 100;

				if (world.player.stats[0] > world.player.stats[1]) {
					world.player.stats[0] = world.player.stats[1];
				}
			}

			if (state[15] == 19) {
				s.stats[2] = s.stats[2] * (235 + (world.player.skillTable[17][1] * 15)) / 100;
				if (world.random(100) < 25 * (100 - s.attributes[24]) / 100) {
					s.effectTimers[9] = 20;
				}
			}

			// 防止负伤害
			if (s.stats[2] < 0) {
				s.stats[2] = 0;
			}
		} else {
			// Defense is scaled in integer steps. attributes[12]=50, with timer 14 active and player
			// timer 4 at 10, removes 50*80/100=40, then 40*90/100=36.
			s.stats[2] = positions[4]
					- s.attributes[12] * (100 - ((s.effectTimers[14] > 0) ? 20 : 0)) / 100 * (100 - world.player.effectTimers[4]) / 100;

			if (s.stats[2] < 0) {
				s.stats[2] = 0;
			}

			// Player skills scale by a base percentage plus a per-level step; for example, skill
			// 17 at level 2 gives 420%.
			if (state[15] == 17) {
				s.stats[2] = s.stats[2] * (380 + (world.player.skillTable[3][1] * 20)) / 100;
				s.effectTimers[10] = 50;
			}

			if (state[15] == 19) {
				s.stats[2] = s.stats[2] * (400 + (world.player.skillTable[7][1] * 25)) / 100;
			}

			if (state[15] == 31) {
				// Skill 31 adds 250% of the player's attributes[24] and starts timer 14 on the
				// target; in this branch that timer cuts the target's defense by 20%.
				s.stats[2] = s.stats[2] * (380 + (world.player.skillTable[11][1] * 20)) / 100
						+ (world.player.attributes[24] * 250) / 100;
				s.effectTimers[14] = 150;
			}

			if (world.player.itemSlots[0][4] > 0) {
				if (GameUtil.lookup(world.game.effectTable, world.player.itemSlots[0][4] + world.player.enchantIdBase - 1, 4, 0, null,
						false) > 0) {
					int extraDamage = GameUtil.lookup(world.game.effectTable,
							world.player.itemSlots[0][4] + world.player.enchantIdBase - 1, 4, 0, null, false);
					// Enchant column 4 is a percentage bonus: 200 with 10 becomes 220.
					s.stats[2] += s.stats[2] * extraDamage / 100;
				}
			}
		}

		// 攻击效果
		s.stats[2] = s.stats[2] * sh2 / 10;

		// Each floating-text entry holds the damage, the length of element 1 of the critical or
		// normal font table, and the multiplier.
		int[] attackInfo = new int[] { s.stats[2],
				(spawnDelay > 10 ? (short) ((short[]) world.game.critFont
						.elementAt(1)).length
						: (short) ((short[]) world.game.damageFont.elementAt(1)).length),
				sh2 };
		s.damageTexts.addElement(attackInfo);

		// For a target in state 11, state[31] is copied to state[75] and state[32] to state[22].
		if (s.state[10] == 11) {
			s.state[75] = s.state[31];
			s.state[22] = s.state[32];
		}

		// 不计算英雄
		if (s != world.player) {
			world.player.hitCount++;
			world.player.hitTimer = 30;

			// Event 33 fires on every hit once the count is 100 or more.
			if (world.player.hitCount >= 100) {
				world.onEvent(33, true);
			}
		}

		// 免疫特殊单位
		if (s.state[10] != 13 && s.state[10] != 14 && s.state[10] != 17 && s.state[10] != 18 && s.state[10] != 21 && s.state[10] != 22) {
			// Targets in state 13, 14, 17, 18, 21 or 22 get no reaction. For the others,
			// attackParam is the opposite of the low two bits of targetDir[4]: 0↔2 and 1↔3.
			s.chooseDirection(targetDir, attacker.attributes[0], attacker.attributes[1]);

			s.attackParam = targetDir[4] % 4 + 2 > 3 ? (byte) (targetDir[4] % 4 - 2) : (byte) (targetDir[4] % 4 + 2);
			s.setAction(dirIndex, dirIndex, 8);

			// 设置标志
			s.state[42] = 0;
		}

		// 限制伤害
		if (s.stats[2] > 999999) {
			// The cap is applied after every multiplier and before stats[0] is reduced.
			s.stats[2] = 999999;
		}

		// 计算伤害并处理死亡处理
		if (s.state[39] == 1) {
			s.state[39] = 2;
		}

		// A target at or below zero health is clamped to 0 and is sent the same setAction call
		// again.
		s.stats[0] -= s.stats[2];

		if (s.stats[0] <= 0) {
			s.stats[0] = 0;
			s.state[42] = 0;
			s.setAction(dirIndex, dirIndex, 8);
		}

		// A critical hit takes its frame count from sprite spriteIds[0][1] and sets state[45] to
		// 4; a normal hit uses spriteIds[0][0] and 0.
		if (spawnDelay > 10) {
			s.state[43] = (byte) world.game.frameTable[world.spriteIds[0][1]][0].length;
			s.state[45] = 4;
		} else {
			s.state[43] = (byte) world.game.frameTable[world.spriteIds[0][0]][0].length;
			s.state[45] = 0;
		}

		// For targets with state[13] above 1, the name is looked up by textId, bits 4 to 9 of
		// stateBits choose which player display fields are set, and the target's attributes[25],
		// state[13] and state[24] are copied into stats2.
		if (s.state[13] > 1) {
			String[] stringDefenseMost = new String[] { "" };
			GameUtil.lookup(world.game.unitTable, s.textId, 0, 0, stringDefenseMost, false);
			if ((s.stateBits >> 4 & 0x3f) == 2) {
				world.player.statusTimer = world.player.energyRegen;
				s.cooldown = world.player.energyRegen;
				world.player.statusText = stringDefenseMost[0];
			}

			if ((s.stateBits >> 4 & 0x3f) == 3) {
				s.cooldown = world.player.energyMax;
				world.player.skillActive = true;

				world.player.stats2[0] = s.stats[1];
				world.player.stats2[1] = s.stats[0];
				world.player.hintText = stringDefenseMost[0];
			}

			world.player.stats2[2] = s.attributes[25];
			world.player.stats2[3] = s.state[13];
			world.player.stats2[4] = s.state[24];
		}
	}
}
