/*
 * Models one unit on the tile map and runs it each tick: an animated sprite with stats, a packed
 * byte state array, per-action behaviour, combat and its own save format. A unit is constructed,
 * given arrays by allocateArrays (full units get 76 state bytes, others 14, and state.length > 14
 * is the test many methods use), placed by placeOnMap and filled from world.game.unitData rows by
 * loadFromData. Each tick, update advances the frame through applyFrame, counts down timers, then
 * switches on the action code in state[10]. Finished animations chain to the next action through
 * setAction, hitbox frames call attackTargets to damage units in world.sprites, and bullets go
 * through ActionManager. The draw methods render from the same state, writeState and readState
 * must keep one field order, and much state is shared through world, above all world.player, whose
 * toggles, stats and item slots these methods read and write.
 */
package app.pet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Unit {

    /**
     * Three ints. stats[0] is the current value that hits subtract and reset refills, and stats[1]
     * is its maximum, which loadFromData reads from column 2 and raises with item bonuses.
     * stats[2] holds the damage of the last hit taken, which attackTargets clamps to 0..999999.
     */
    public int[] stats;
    /**
     * Full units hold 26 shorts, others 3. [0] and [1] are the screen position, [2] a countdown
     * whose expiry calls reset, and [4] and [6] a current and maximum pool that toggled skills pay
     * from. [10]..[12] are the damage range and defence, [15]..[22] equipped item ids, [23] and
     * [24] item-driven values read by combat, and [25] the level, kept in 1..255.
     */
    public short[] attributes;
    /**
     * Packed per-unit bytes: 76 for full units, 14 otherwise. [0],[1] are the current tile,
     * [2],[3] the start tile, [6] the frame index and [7] the frame set, where a negative set
     * hides the unit. [8] is the script id, [9] the facing, [10] the action code and [11] the base
     * frame. [13] is compared with 1 to choose the paths that use world.player's items and
     * toggles. Indices above 13 are used only when state.length > 14.
     */
    public byte[] state;
    private byte mode = 0;
    /**
     * Knockback mode for action 8. attackTargets sets 3 when state[66] is 1, which pushes the unit
     * 8 pixels on each paced tick until the animation ends; 1 and 2 push five steps once and then
     * clear it. setAction also reads 3 to pick a different frame set for state[13] == 1 units.
     */
    protected byte attackStep = 0;
    /**
     * Direction used by the action 8 knockback. attackTargets stores the opposite of the direction
     * the target would face toward its attacker.
     */
    protected byte attackParam = 0;
    private boolean isDormant = false;
    protected boolean isActive = false;
    /**
     * Ticks since the last frame advance, wrapped at 126 and reset to 0 whenever a frame advances.
     * This reset is why the paced gates in update (tickCounter % gate == 0) pass on the tick a
     * frame steps.
     */
    private byte tickCounter;
    protected GameContext world;
    private EventInterpreter moveController;
    private ActionManager effects;
    /**
     * Visibility from the last isInsideArea call; a change sets bit 2 of world.dirtyFlags.
     */
    protected boolean inRange;
    /**
     * Frame sets: frames[state[7]] lists frame ids played in order by state[6]. A null table marks
     * a unit with no sprite, which collidesWith sizes from world.metrics and setAction keeps
     * hidden.
     */
    public short[][] frames;
    protected short[] overlay;
    /**
     * Packed unit config. Bits 0-3 hold a base frame interval, bits 4-9 the kind code tested
     * throughout as (stateBits >> 4) & 63, and bits 16-23 and 24-31 the two values passed to
     * world.findUnit when a move is checked.
     */
    protected int stateBits;
    /**
     * Indexed by skill id, 45 rows of 6 bytes. [1] is the level or count that the damage, crit,
     * evasion and proc formulas read, [3] is the bullet type fired by action 6, and [2] and [4]
     * both hold column 4 of world.game.skillTable.
     */
    public byte[][] skillTable;
    /**
     * Rows of 18 bytes built by loadFromData from unitData column 28. They are saved as a byte row
     * count followed by a byte length for each row.
     */
    protected byte[][] itemTable;
    protected short textId;
    protected Vector actionQueue;
    /**
     * Entries are int[3] {amount, ticks left, scale}, added by attackTargets. update counts the
     * ticks down and drops an entry when it reaches 0.
     */
    protected Vector damageTexts;
    /**
     * Waypoints as short[2] tile coordinates. Action 1 walks to the first one and removes it once
     * the unit is within state[22] pixels on both axes.
     */
    protected Vector pathQueue;
    /**
     * Pace multiplier taken from the current frame's data by applyFrame mode 0, and reset to 1 by
     * setAction. The frame interval is state[75] * speed ticks.
     */
    private byte speed;
    /**
     * A walking speed set by scripts; nothing reads it.
     */
    protected byte moveSpeed;
    /**
     * Hitboxes of the current frame, four shorts per box (left, top, right, bottom), relative to
     * the unit's screen position. applyFrame mode 1 rebuilds it, and every applyFrame call first
     * zeroes it.
     */
    private short[] offsets;
    /**
     * Collision box edges relative to the unit's tile-space point. applyFrame mode 2 loads them
     * and collidesWith reads them.
     */
    protected byte[] deltas;
    /**
     * Size of the first frame's bounds, set in placeOnMap. It places the health bar, status
     * effects and damage text above the unit.
     */
    protected short spriteHeight;
    protected short spriteWidth;
    /**
     * Fifteen shorts. [0]..[7] are bonus values summed from equipment in loadFromData and read by
     * the combat formulas. [8]..[14] are status countdowns that update lowers every second frame
     * tick, and draw shows [9], [11] and [13].
     */
    public short[] effectTimers;
    /**
     * Read from unitData column 27 and added to the crit chance in attackTargets.
     */
    public byte rank;
    /**
     * Set when an action's animation ends or holds on its last frame in looping mode. Within this
     * class only placeOnMap clears it.
     */
    protected boolean turnDone;
    protected boolean moved;
    protected boolean attacked;
    /**
     * Route number given to placeOnMap, or -1 for units without a frame table. It is saved with
     * the unit.
     */
    protected int routeId;
    /**
     * Whether the arrays are the full size. writeState writes it first so that readState can
     * allocate before it reads.
     */
    private boolean hasFullData;
    /**
     * One-based row of the kind-52 effect that drawDeathAnim plays; 0 means none.
     */
    protected byte deathFrame = 0;
    private byte deathAnimStep = 0;
    protected short graceTicks = 0;
    /**
     * Each of the three toggles here has a timer that update lowers every second frame tick from
     * 50. At 0 the timer either pays the skill's cost from attributes[4] and restarts at 50, or
     * switches its toggle off. Actions 16, 20 and 24 each flip one toggle and clear the other two.
     */
    public boolean isRaging = false;
    private byte ragingTimer = 0;
    public boolean isArmored = false;
    private byte armoredTimer = 0;
    public boolean isFrenzied = false;
    private byte frenzyTimer = 0;
    /**
     * Flipped by action 31. While it is set on world.player, hits add ally-based bonuses scaled by
     * skillTable[18][1] / 10.
     */
    public boolean companionLinked = false;
    private byte tauntTimer = 0;
    /**
     * Set to 250 by action 33 and lowered every second frame tick until it reaches 0.
     */
    protected short cooldownA = 0;
    /**
     * When poisonTimer runs out, or kind-1 hits bring poisonStrength to 0 on a kind-36 unit, the
     * unit turns toward the player and enters action 5.
     */
    protected short poisonTimer = 0;
    protected short poisonStrength = 0;
    /**
     * Filled by action 33 on world.player's copy: the player's position divided by 16, used for
     * the marker and for spawnNpc.
     */
    protected short targetTileX;
    protected short targetTileY;
    /**
     * Written by action 35 on world.player's copy to hold the spot where the follow-up bullet
     * lands.
     */
    private short lastX;
    private short lastY;
    /**
     * Set by actions 35 to 39 and lowered every second frame tick, stopping at 0.
     */
    protected short buffTimer = 0;
    protected short debuffTimer = 0;
    protected short silenceTimer = 0;
    /**
     * On a hit unit, attackTargets sets this to the player's energyRegen for kind 2 or energyMax
     * for kind 3. draw shows the kind-2 bar while it is positive.
     */
    protected short cooldown = 0;
    protected boolean skillActive = false;
    /**
     * While the unit walks a path, frames come from base + facingOffset instead of base + 4, and
     * an emptied path ends in action 12 instead of 0.
     */
    protected boolean returning = false;
    /**
     * Frame-set offset used by action 11 and by returning walks.
     */
    private byte facingOffset = 44;
    /**
     * Shared by all units. It is set when action 8 ends with stats[0] at 0, and cleared when
     * action 5 finishes.
     */
    public static boolean isGameOver = false;

    /**
     * Caches the interpreter and action manager from the context and builds only the small arrays.
     * allocateArrays or readState must run before anything touches state, attributes or stats.
     */
    public Unit(GameContext ctx) {
        world = ctx;
        moveController = ctx.eventInterpreter;
        effects = ctx.actionManager;
        pathQueue = new Vector();
        offsets = new short[4];
        deltas = new byte[4];
        speed = 1;
    }

    /**
     * full selects the combat-capable layout, which loadFromData, attackTargets, reset and
     * update's timers all need. Setting state[7] to -1 leaves the unit hidden until setAction or
     * placeOnMap picks a frame set.
     */
    final void allocateArrays(boolean full) {
        if (full) {
            stats = new int[3];
            skillTable = new byte[45][6];
            attributes = new short[26];
            state = new byte[76];
            actionQueue = new Vector();
            damageTexts = new Vector();
            effectTimers = new short[15];
        } else {
            attributes = new short[3];
            state = new byte[14];
        }
        state[7] = -1;
    }

    /**
     * True when the unit is hidden, is in action 5, or, with checkRange, has kind 45 or above.
     * attackTargets and the toggle pulses skip such units.
     */
    final boolean isInactive(boolean checkRange) {
        if (state[7] < 0) {
            return true;
        }
        if (state[10] == 5) {
            return true;
        }
        int index;
        if (checkRange && (index = (stateBits >> 4) & 63) >= 45) {
            return true;
        }
        return false;
    }

    /**
     * Tests the unit's box against rect in the coordinates returned by world.toTile. Sprite units
     * use deltas and never collide while inactive. Frameless units use half of world.metrics[10]
     * and [11] plus 2 on each side and skip the inactive test; metrics[10] = 16 gives -10..10.
     */
    final boolean collidesWith(short[] rect) {
        int left = deltas[0];
        int top = deltas[1];
        int right = deltas[2];
        int bottom = deltas[3];
        if (frames == null) {
            left = -((world.metrics[10] >> 1) + 2);
            top = -((world.metrics[11] >> 1) + 2);
            right = (world.metrics[10] >> 1) + 2;
            bottom = (world.metrics[11] >> 1) + 2;
        } else if (isInactive(false)) {
            return false;
        }
        short[] pos = world.toTile(attributes[0], attributes[1], null, false);
        return GameUtil.intersects(rect,
                new short[]{(short) (pos[0] + left), (short) (pos[1] + top), (short) (pos[0] + right), (short) (pos[1] + bottom)});
    }

    /**
     * Starts an action. It stores the facing, action and base frame, then sets the frame set
     * state[7] to baseFrame plus a per-action offset, and most actions restart at frame 0. Walking
     * uses baseFrame + 4 (1 << 2), which matches update's dirs[4] + 4. Frameless units stay
     * hidden, and actions 11 and 12 keep the current frame index.
     */
    final void setAction(int dir, int baseFrame, int action) {
        state[9] = (byte) dir;
        state[10] = (byte) action;
        state[11] = (byte) baseFrame;
        // Only full units have state[41]. Clearing it drops the record, set by attackTargets, of
        // who last hit the unit.
        if (state.length > 14) {
            state[41] = -1;
            isDormant = false;
        }
        // Every action starts at normal pace until applyFrame reads the frame's own multiplier.
        speed = 1;
        if (frames == null) {
            state[7] = -1;
            return;
        }
        switch (state[10]) {
            case 0:
            case 7:
                state[12] = 0;
                state[6] = 0;
                state[7] = (byte) baseFrame;
                return;
            case 1:
                state[6] = 0;
                state[7] = (byte) (baseFrame + (state[10] << 2));
                return;
            case 2:
                state[6] = 0;
                state[7] = (byte) (baseFrame + 78);
                return;
            // state[12] selects the combo step, with sets four apart. Base 2 and state[12] = 1
            // give set 2 + 16 + 4 = 22. A state[13] == 1 unit gets 26 instead and also raises
            // world.player.animFlip.
            case 3:
                state[6] = 0;
                if (state[13] == 1) {
                    world.player.animFlip = true;
                    state[7] = (byte) (baseFrame + 20 + (state[12] << 2));
                    return;
                }
                state[7] = (byte) (baseFrame + 16 + (state[12] << 2));
                return;
            case 5:
                state[6] = 0;
                if (state[13] == 1) {
                    state[7] = (byte) (baseFrame + 16);
                    return;
                }
                state[7] = (byte) (baseFrame + 12);
                return;
            case 6:
                state[6] = 0;
                if (state[13] == 1) {
                    state[7] = (byte) (baseFrame + 59);
                    return;
                }
                state[7] = (byte) (baseFrame + 20);
                return;
            case 8:
                state[6] = 0;
                if (state[13] == 1 && attackStep == 3) {
                    state[7] = (byte) (baseFrame + 12);
                    return;
                }
                state[7] = (byte) (baseFrame + 8);
                return;
            case 9:
                state[6] = 0;
                state[7] = (byte) (baseFrame + 12);
                return;
            case 11:
                state[7] = (byte) (baseFrame + facingOffset);
                return;
            case 12:
                state[7] = (byte) (baseFrame + 40);
                return;
            case 13:
                world.player.animFlip = true;
                state[6] = 0;
                state[7] = (byte) (baseFrame + 48);
                return;
            // Actions 14, 15, 16, 20, 23, 24 and 31, and the bullet actions 25..30, use fixed sets
            // whatever the baseFrame.
            case 14:
                world.player.animFlip = true;
                state[6] = 0;
                state[7] = 52;
                return;
            case 15:
                world.player.animFlip = true;
                state[6] = 0;
                state[7] = 53;
                return;
            case 16:
                state[6] = 0;
                state[7] = 54;
                return;
            case 17:
                world.player.animFlip = true;
                state[6] = 0;
                state[7] = (byte) (baseFrame + 55);
                return;
            case 18:
                world.player.animFlip = true;
                state[6] = 0;
                state[7] = (byte) (baseFrame + 59);
                return;
            case 19:
                world.player.animFlip = true;
                state[6] = 0;
                state[7] = (byte) (baseFrame + 63);
                return;
            case 20:
                state[6] = 0;
                state[7] = 67;
                return;
            case 21:
                world.player.animFlip = true;
                state[6] = 0;
                state[7] = (byte) (baseFrame + 68);
                return;
            case 22:
                world.player.animFlip = true;
                state[6] = 0;
                state[7] = (byte) (baseFrame + 72);
                return;
            case 23:
                world.player.animFlip = true;
                state[6] = 0;
                state[7] = 76;
                return;
            case 24:
            case 31:
                state[6] = 0;
                state[7] = 77;
                return;
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                state[6] = 0;
                state[7] = 8;
                return;
            // Scripted actions take their set from state[61]: absolute when state[62] is 1,
            // relative to baseFrame when it is 4. Any other mode breaks out with the index reset
            // to 0 but state[7] left as it was.
            case 32:
                state[6] = 0;
                if (state[62] == 1) {
                    state[7] = state[61];
                    return;
                } else if (state[62] == 4) {
                    state[7] = (byte) (baseFrame + state[61]);
                    return;
                }
                break;
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
                state[6] = 0;
                if (state[62] == 1) {
                    state[7] = state[61];
                    return;
                } else if (state[62] == 4) {
                    state[7] = (byte) (baseFrame + state[61]);
                    return;
                }
                break;
            // Unknown codes behave like idle and also clear the combo step.
            default:
                state[12] = 0;
                state[6] = 0;
                state[7] = (byte) baseFrame;
                break;
        }
    }

    /**
     * Sets action a with the current direction and base frame; scripts use 0 to reset the pose.
     */
    final void setPose(int a) {
        setAction(state[9], state[11], a);
    }

    /**
     * Fills a full unit from a row of world.game.unitData at the given level, or, with upgrade,
     * raises an existing one. Units with no frames and units of kind 50 are skipped.
     */
    final void loadFromData(int level, int row, boolean upgrade) {
        if (frames == null || ((stateBits >> 4) & 63) == 50) {
            return;
        }
        int ignored = 0;
        attributes[25] = (short) level;
        // Upgrade path, which reads no table. A level past 255 is clamped and gains nothing.
        // Otherwise flags 16-21 are set, stats[1] rises by 30 and stats[0] is refilled to it,
        // attributes[6] rises by 10 and refills attributes[4], and world.player gains 5 freePoints
        // and 5 lootCount.
        if (upgrade) {
            if (attributes[25] > 255) {
                attributes[25] = 255;
                return;
            }
            world.setFlag(16, true);
            world.setFlag(17, true);
            world.setFlag(18, true);
            world.setFlag(19, true);
            world.setFlag(20, true);
            world.setFlag(21, true);
            stats[1] += 30;
            attributes[6] += 10;
            stats[0] = stats[1];
            attributes[4] = attributes[6];
            world.player.freePoints += 5;
            world.player.lootCount += 5;
            return;
        }
        // A level of 0 or less becomes the player's level plus nextRandom(5) - 1, clamped to
        // 1..255. A level-1 player and a draw of 0 give 0, which is raised to 1.
        if (attributes[25] <= 0) {
            attributes[25] = ((Unit) world.player).attributes[25];
            attributes[25] += world.nextRandom(5) - 1;
            if (attributes[25] < 1) {
                attributes[25] = 1;
            } else if (attributes[25] > 255) {
                attributes[25] = 255;
            }
        }
        textId = (short) row;
        // Column 12 goes to the live pace state[75] and its base copy state[31]. Column 13 goes to
        // the step size state[22] and its base copy state[32]. update halves or shifts the live
        // values under status timers and restores them from the copies.
        state[74] = (byte) GameUtil.readCell(world.game.unitData, row, 11, 0, null, false);
        state[75] = (byte) GameUtil.readCell(world.game.unitData, row, 12, 0, null, false);
        state[31] = state[75];
        state[22] = (byte) GameUtil.readCell(world.game.unitData, row, 13, 0, null, false);
        state[32] = state[22];
        state[30] = 0;
        // state[13] == 1 units read eight item ids from columns 14..21 into attributes[15..22].
        // Values read as negative bytes are wrapped into 0..255.
        if (state[13] == 1) {
            for (int k = 0; k < 8; k++) {
                attributes[k + 15] = (short) GameUtil.readCell(world.game.unitData, row, k + 14, 0, null, false);
                if (attributes[k + 15] < 0) {
                    attributes[k + 15] += 256;
                }
            }
        } else {
            // Other units read attributes[15] from column 3, then four triples from columns
            // 14..25. For k = 2, columns 20, 21 and 22 fill state[52], attributes[18] (wrapped to
            // 0..255) and state[17].
            state[49] = 0;
            state[14] = 50;
            attributes[15] = (short) GameUtil.readCell(world.game.unitData, row, 3, 0, null, false);
            for (int k = 0; k < 4; k++) {
                byte first = (byte) GameUtil.readCell(world.game.unitData, row, 14 + (k * 3), 0, null, false);
                short bonusValue;
                if ((bonusValue = (byte) GameUtil.readCell(world.game.unitData, row, 15 + (k * 3), 0, null, false)) < 0) {
                    bonusValue += 256;
                }
                byte second = (byte) GameUtil.readCell(world.game.unitData, row, 16 + (k * 3), 0, null, false);
                state[k + 50] = first;
                state[k + 15] = second;
                attributes[k + 16] = bonusValue;
            }
        }
        int unusedIndex = 0;
        // Column 1 packs four decimal digits into state[23..26], most significant first: 1203
        // gives 1, 2, 0, 3. chooseDirection tests state[23], and attackTargets copies state[24]
        // into the player's stats2[4].
        short digits = (short) GameUtil.readCell(world.game.unitData, row, 1, 0, null, false);
        int divisor = 1000;
        for (int m = 0; m < 4; m++) {
            state[m + 23] = (byte) (digits / divisor);
            digits -= (state[m + 23] * divisor);
            divisor /= 10;
        }
        // state[39] starts as the second digit. attackTargets turns a 1 here into 2 on the first
        // hit.
        state[39] = state[24];
        String[] text = {""};
        GameUtil.readCell(world.game.unitData, row, 28, 0, text, false);
        // Column 28 holds five '%' groups of '/'-separated lists with one entry per item, and the
        // first group lists aiTable rows. Each aiTable cell must split by '%' into at
        // least 14 parts. A row holds 18 bytes: [0] and [5..17] from the effect, and [1..4] from
        // groups two to five.
        if (!text[0].equals("")) {
            String[] groups = GameUtil.split(text[0], '%');
            String[] ids = GameUtil.split(groups[0], '/');
            String[] second = GameUtil.split(groups[1], '/');
            String[] third = GameUtil.split(groups[2], '/');
            String[] fourth = GameUtil.split(groups[3], '/');
            String[] fifth = GameUtil.split(groups[4], '/');
            String[] parts = {""};
            itemTable = new byte[ids.length][18];
            for (int j = 0; j < ids.length; j++) {
                GameUtil.readCell(world.game.aiTable, Integer.parseInt(ids[j]), 0, 0, parts, false);
                parts = GameUtil.split(parts[0], '%');
                itemTable[j][0] = (byte) Integer.parseInt(parts[0]);
                itemTable[j][1] = (byte) Integer.parseInt(second[j]);
                itemTable[j][2] = (byte) Integer.parseInt(third[j]);
                itemTable[j][3] = (byte) Integer.parseInt(fourth[j]);
                itemTable[j][4] = (byte) Integer.parseInt(fifth[j]);
                itemTable[j][5] = (byte) Integer.parseInt(parts[1]);
                itemTable[j][6] = (byte) Integer.parseInt(parts[2]);
                itemTable[j][7] = (byte) Integer.parseInt(parts[3]);
                itemTable[j][8] = (byte) Integer.parseInt(parts[4]);
                itemTable[j][9] = (byte) Integer.parseInt(parts[5]);
                itemTable[j][10] = (byte) Integer.parseInt(parts[6]);
                itemTable[j][11] = (byte) Integer.parseInt(parts[7]);
                itemTable[j][12] = (byte) Integer.parseInt(parts[8]);
                itemTable[j][13] = (byte) Integer.parseInt(parts[9]);
                itemTable[j][14] = (byte) Integer.parseInt(parts[10]);
                itemTable[j][15] = (byte) Integer.parseInt(parts[11]);
                itemTable[j][16] = (byte) Integer.parseInt(parts[12]);
                itemTable[j][17] = (byte) Integer.parseInt(parts[13]);
            }
        }
        // Column 29 holds two '%' groups of '/'-separated lists: skill ids and their counts,
        // paired by position. Each listed skill's row is filled from world.game.skillTable columns
        // 1, 4 and 8, and ActionManager.isPetSkill sets [0].
        text[0] = "";
        GameUtil.readCell(world.game.unitData, row, 29, 0, text, false);
        if (!text[0].equals("")) {
            String[] groups2 = GameUtil.split(text[0], '%');
            String[] ids2 = GameUtil.split(groups2[0], '/');
            String[] counts2 = GameUtil.split(groups2[1], '/');
            int unusedTotal = 0;
            for (int m = 0; m < ids2.length; m++) {
                byte skill = (byte) Integer.parseInt(ids2[m]);
                skillTable[skill][0] = ActionManager.isPetSkill(skill);
                skillTable[skill][1] = (byte) Integer.parseInt(counts2[m]);
                skillTable[skill][3] = (byte) GameUtil.readCell(world.game.skillTable, skill, 1, 0, null, false);
                skillTable[skill][5] = (byte) GameUtil.readCell(world.game.skillTable, skill, 8, 0, null, false);
                byte lvl = (byte) GameUtil.readCell(world.game.skillTable, skill, 4, 0, null, false);
                byte[] row2 = skillTable[skill];
                skillTable[skill][2] = lvl;
                row2[4] = lvl;
            }
        }
        // Column 2 gives the maximum stats[1]; columns 3..6 go to attributes[6..9].
        for (int p = 0; p < 5; p++) {
            if (p == 0) {
                stats[1] = GameUtil.readCell(world.game.unitData, row, p + 2, 0, null, false);
            } else {
                attributes[p + 5] = (short) GameUtil.readCell(world.game.unitData, row, p + 2, 0, null, false);
            }
        }
        attributes[24] = (short) GameUtil.readCell(world.game.unitData, row, 7, 0, null, false);
        attributes[10] = (short) GameUtil.readCell(world.game.unitData, row, 8, 0, null, false);
        attributes[12] = (short) GameUtil.readCell(world.game.unitData, row, 10, 0, null, false);
        // Units other than state[13] == 1 stop here with full stats; the rest of the method
        // applies equipment.
        if (state[13] != 1) {
            attributes[11] = (short) GameUtil.readCell(world.game.unitData, row, 9, 0, null, false);
            attributes[14] = (short) GameUtil.readCell(world.game.unitData, row, 26, 0, null, false);
            rank = (byte) GameUtil.readCell(world.game.unitData, row, 27, 0, null, false);
            stats[0] = stats[1];
            attributes[4] = attributes[6];
            return;
        }
        // Rebuilds world.player.itemSlots from world.player's equipped ids (attributes[15]
        // onward), not from this unit's. Fields 3 and 10 come from item table columns 1 and 14,
        // field 2 is set to 1, and the rest are zeroed.
        for (int slot = 0; slot < world.player.itemSlots.length; slot++) {
            world.player.itemSlots[slot][0] = ((Unit) world.player).attributes[slot + 15];
            world.player.itemSlots[slot][1] = 0;
            world.player.itemSlots[slot][2] = 1;
            world.player.itemSlots[slot][3] = (short) GameUtil.readCell(world.game.itemTable, ((Unit) world.player).attributes[slot + 15] - 1, 1, 0, null, false);
            world.player.itemSlots[slot][4] = 0;
            world.player.itemSlots[slot][5] = 0;
            world.player.itemSlots[slot][6] = 0;
            world.player.itemSlots[slot][7] = 0;
            world.player.itemSlots[slot][8] = 0;
            world.player.itemSlots[slot][9] = 0;
            world.player.itemSlots[slot][10] = (short) GameUtil.readCell(world.game.itemTable, ((Unit) world.player).attributes[slot + 15] - 1, 14, 0, null, false);
        }
        // Adds each equipped item's bonuses from item row id - 1: column 7 to attributes[12] and
        // column 6 to attributes[23]. Column 2 is a mask over five stats whose values follow in
        // order from column 3. Mask 5 (bits 0 and 2) adds column 3 to attributes[5] and stats[1],
        // then column 4 to attributes[7].
        for (int slot2 = 0; slot2 < 8; slot2++) {
            if (attributes[slot2 + 15] != 0) {
                short mask = (short) GameUtil.readCell(world.game.itemTable, attributes[slot2 + 15] - 1, 2, 0, null, false);
                short bonusA = (short) GameUtil.readCell(world.game.itemTable, attributes[slot2 + 15] - 1, 7, 0, null, false);
                attributes[12] += bonusA;
                short bonusB = (short) GameUtil.readCell(world.game.itemTable, attributes[slot2 + 15] - 1, 6, 0, null, false);
                attributes[23] += bonusB;
                byte count = 0;
                if (mask > 0) {
                    for (int m = 0; m < 5; m++) {
                        if (((mask >> m) & 1) == 1) {
                            short bonusD = (short) GameUtil.readCell(world.game.itemTable, attributes[slot2 + 15] - 1, count + 3, 0, null, false);
                            attributes[m + 5] += bonusD;
                            if (m == 0) {
                                stats[1] += bonusD;
                            }
                            count++;
                        }
                    }
                }
                // Column 8 is an 8-bit mask, wrapped to 0..255, over effectTimers[0..7], with
                // values from column 9 onward. Mask 0x82 adds column 9 to effectTimers[1] and
                // column 10 to effectTimers[7].
                short bonusE;
                if ((bonusE = (short) GameUtil.readCell(world.game.itemTable, attributes[slot2 + 15] - 1, 8, 0, null, false)) < 0) {
                    bonusE += 256;
                }
                if (bonusE > 0) {
                    byte count2 = 0;
                    for (int m = 0; m < 8; m++) {
                        if (((bonusE >> m) & 1) == 1) {
                            short bonusF = (short) GameUtil.readCell(world.game.itemTable, attributes[slot2 + 15] - 1, count2 + 9, 0, null, false);
                            effectTimers[m] += bonusF;
                            count2++;
                        }
                    }
                }
            }
        }
        // Set bonuses: count equipped items of each set type and apply the set's extra stats
        byte slotA = 0;
        byte slotB = 0;
        byte slotC = 0;
        byte slotD = 0;
        // Column 17 is the item's set type and column 16 how many of that type must be equipped.
        // slotA..slotD remember handled types so each is counted once. When the count is met,
        // every item of that type adds its column-18 mask values, read from column 19 onward, to
        // effectTimers.
        for (int slot3 = 0; slot3 < 8; slot3++) {
            byte type = (byte) GameUtil.readCell(world.game.itemTable, attributes[slot3 + 15] - 1, 17, 0, null, false);
            byte need = (byte) GameUtil.readCell(world.game.itemTable, attributes[slot3 + 15] - 1, 16, 0, null, false);
            if (type > 0 && slotA != type && slotB != type && slotC != type && slotD != type) {
                if (slotA == 0) {
                    slotA = type;
                } else if (slotB == 0) {
                    slotB = type;
                } else if (slotC == 0) {
                    slotC = type;
                } else if (slotD == 0) {
                    slotD = type;
                }
                byte matchCount = 0;
                for (int m = 0; m < 8; m++) {
                    if (GameUtil.readCell(world.game.itemTable, attributes[m + 15] - 1, 17, 0, null, false) == type) {
                        matchCount++;
                    }
                }
                if (matchCount >= need) {
                    for (int m = 0; m < 8; m++) {
                        if (GameUtil.readCell(world.game.itemTable, attributes[m + 15] - 1, 17, 0, null, false) == type) {
                            short tagMask;
                            if ((tagMask = (short) GameUtil.readCell(world.game.itemTable, attributes[m + 15] - 1, 18, 0, null, false)) < 0) {
                                tagMask += 256;
                            }
                            if (tagMask > 0) {
                                byte bonusIdx = 0;
                                for (int bit = 0; bit < 8; bit++) {
                                    if (((tagMask >> bit) & 1) == 1) {
                                        short bonusG = (short) GameUtil.readCell(world.game.itemTable, attributes[m + 15] - 1, bonusIdx + 19, 0, null, false);
                                        effectTimers[bit] += bonusG;
                                        bonusIdx++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Same closing steps as the branch for other units: the progress value that action 5
        // awards, the rank, then full stats and pool.
        attributes[14] = (short) GameUtil.readCell(world.game.unitData, row, 26, 0, null, false);
        rank = (byte) GameUtil.readCell(world.game.unitData, row, 27, 0, null, false);
        stats[0] = stats[1];
        attributes[4] = attributes[6];
    }

    /**
     * Puts the unit at tile (x, y) as both its current and start tile, converts that tile to a
     * screen position in attributes, and stores the script id. Without a frame table the unit
     * stays hidden with routeId -1. With one, it loads the collision box and measures the sprite.
     * Full units start with no target tile (state[27] and state[28] set to -1).
     */
    final void placeOnMap(int x, int y, short[][] frameTable, int bits, int skillId, int route) {
        state[0] = (state[2] = (byte) x);
        state[1] = (state[3] = (byte) y);
        if (state.length > 14) {
            state[27] = -1;
            state[28] = -1;
            hasFullData = true;
        } else {
            hasFullData = false;
        }
        inRange = false;
        world.toScreen(state[2], state[3], attributes);
        state[8] = (byte) skillId;
        state[7] = -1;
        routeId = -1;
        if (frameTable != null) {
            stateBits = bits;
            frames = frameTable;
            routeId = route;
            // Mode 2 sets deltas from frame 0 of set 0 so that collidesWith has a box before the
            // first update.
            applyFrame(0, 0, 2);
            short[] bounds = new short[4];
            short[] firstFrame = frames[0];
            world.game.computeBounds(x, y, firstFrame[0], bounds, -1);
            spriteWidth = (short) (bounds[2] - bounds[0]);
            spriteHeight = (short) (bounds[3] - bounds[1]);
        }
        // Stops any pending reset countdown and clears the turn flags.
        attributes[2] = 0;
        turnDone = false;
        moved = false;
        attacked = false;
    }

    /**
     * Sort key. For index below 2 it is the screen y. Otherwise it is tile y * 100 + 100 - tile x,
     * so tile (5, 3) gives 395: rows further down rank higher and, within a row, smaller x ranks
     * higher.
     */
    final int getScore(int index) {
        if (index < 2) {
            return attributes[1];
        }
        return (state[1] * 100) + 100 - state[0];
    }

    /**
     * Decides whether the unit overlaps area and records any change in inRange. A hidden sprite
     * unit is outside. Frameless units compare their tile with world.viewBounds[2..5] widened by
     * one tile. Sprite units intersect the current frame's bounds, placed with the view offset
     * viewBounds[6] and [7], with area. The frame index is clamped to the set's last frame because
     * an overlay can run longer than the sprite set.
     */
    final boolean isInsideArea(short[] area) {
        boolean inside;
        if (inside = state[7] >= 0 || frames == null) {
            if (frames == null) {
                inside = state[0] >= world.viewBounds[2] - 1 && state[0] < world.viewBounds[4] + 1 && state[1] >= world.viewBounds[3] - 1 && state[1] < world.viewBounds[5] + 1;
            } else {
                short[] bounds = new short[4];
                int x = attributes[0] + world.viewBounds[6];
                int y = attributes[1] + world.viewBounds[7];
                short[] frame = frames[state[7]];
                int min = Math.min(state[6], frame.length - 1);
                world.game.computeBounds(x, y, frame[min], bounds, -1);
                inside = GameUtil.intersects(area, bounds);
            }
        }
        if (inRange != inside) {
            world.dirtyFlags |= 2;
            inRange = inside;
        }
        return inside;
    }

    /**
     * Draws the current frame at the view-shifted position. For full units it then draws the
     * kind-2 health bar, the countdown effects in state[47] and state[48], and the status effects
     * for effectTimers[9], [11] and [13]. The ally is skipped while the player's pet does not
     * follow or is hidden.
     */
    final void draw(Graphics graphics, short[] clip) {
        if (this == world.ally && (!world.player.petFollows || world.player.petHidden)) {
            return;
        }
        if (state[7] < 0) {
            return;
        }
        int x = attributes[0] + world.viewBounds[6];
        int y = attributes[1] + world.viewBounds[7];
        world.game.drawFrame(graphics, frames[state[7]], x, y, Math.min(state[6], frames[state[7]].length - 1), -1, clip);
        if (state.length > 14) {
            if (((stateBits >> 4) & 63) == 2) {
                // The bar is outlined 4 pixels high and filled in red (0xFF0000) with width
                // (spriteWidth - 1) * stats[0] / stats[1]. A sprite 33 wide at 50 of 100 fills 16.
                if (cooldown > 0) {
                    graphics.setColor(0);
                    graphics.drawRect(x - spriteWidth / 2, y - spriteHeight, spriteWidth, 4);
                    graphics.setColor(16711680);
                    graphics.fillRect(x - (spriteWidth / 2) + 1, y - spriteHeight + 1, ((spriteWidth - 1) * stats[0]) / stats[1], 3);
                }
            }
            // state[47] and state[48] count down frames. Drawing index length - remaining plays
            // the effect forward, and it ends at 0.
            if (state[47] > 0) {
                world.game.drawFrame(graphics, world.game.spriteFrames[world.animIndices[0][1]][1], x, y, world.game.spriteFrames[world.animIndices[0][1]][1].length - state[47], -1, clip);
            }
            // Each status looks up the world.animIndices[1] entry whose itemInfo kind (bits 4-9)
            // matches, falling back to entry 0. Kind 54 is for [9] and is drawn above the head, 60
            // is for [11], and 61 is for [13], which is raised 50 pixels during actions 11 and 12.
            if (effectTimers != null && effectTimers[9] > 0) {
                int found = 0;
                for (int j = 0; j < world.animIndices[1].length; j++) {
                    short index = world.animIndices[1][j];
                    int info;
                    if (((info = world.game.itemInfo[index]) >> 4 & 63) == 54) {
                        found = j;
                        break;
                    }
                }
                world.game.drawFrame(graphics, world.game.spriteFrames[world.animIndices[1][found]][0], x, y - spriteHeight, world.frameTick[0], -1, clip);
            }
            if (effectTimers != null && effectTimers[11] > 0) {
                int found = 0;
                for (int j = 0; j < world.animIndices[1].length; j++) {
                    short index = world.animIndices[1][j];
                    int info;
                    if (((info = world.game.itemInfo[index]) >> 4 & 63) == 60) {
                        found = j;
                        break;
                    }
                }
                world.game.drawFrame(graphics, world.game.spriteFrames[world.animIndices[1][found]][0], x, y, world.frameTick[0], -1, clip);
            }
            if (effectTimers != null && effectTimers[13] > 0) {
                int found = 0;
                for (int j = 0; j < world.animIndices[1].length; j++) {
                    short index = world.animIndices[1][j];
                    int info;
                    if (((info = world.game.itemInfo[index]) >> 4 & 63) == 61) {
                        found = j;
                        break;
                    }
                }
                byte action = state[10];
                if (action != 11 && state[10] != 12) {
                    world.game.drawFrame(graphics, world.game.spriteFrames[world.animIndices[1][found]][0], x, y, world.frameTick[0], -1, clip);
                } else {
                    world.game.drawFrame(graphics, world.game.spriteFrames[world.animIndices[1][found]][0], x, y - 50, world.frameTick[0], -1, clip);
                }
            }
            if (state[48] > 0) {
                world.game.drawFrame(graphics, world.game.spriteFrames[world.animIndices[0][1]][2], x, y, world.game.spriteFrames[world.animIndices[0][1]][2].length - state[48], -1, clip);
            }
        }
    }

    /**
     * Plays the hit effect held in state[43] and draws each pending damage number at half sprite
     * height. state[43] is a countdown, so length - state[43] runs the effect forward. state[45]
     * picks the effect: 4 and 5 use rows 0 and 1 of animIndices[0][1], and anything else uses row
     * 0 of animIndices[0][0].
     */
    final void drawDamageTexts(Graphics graphics, short[] clip) {
        if (state[7] < 0) {
            return;
        }
        int x = attributes[0] + world.viewBounds[6];
        int y = attributes[1] + world.viewBounds[7];
        if (state.length > 14) {
            if (state[43] > 0) {
                int animIndex = 0;
                int frameIndex = 0;
                if (state[45] == 4) {
                    animIndex = 1;
                    frameIndex = 0;
                } else if (state[45] == 5) {
                    animIndex = 1;
                    frameIndex = 1;
                }
                world.game.drawFrame(graphics, world.game.spriteFrames[world.animIndices[0][animIndex]][frameIndex], x, y - 5, world.game.spriteFrames[world.animIndices[0][animIndex]][frameIndex].length - state[43], -1, clip);
                // For units other than the player, the tick on which the countdown still equals
                // the full length of that row sets world.player.reviveLeft to 10.
                if (animIndex == 1 && this != world.player && state[43] == world.game.spriteFrames[world.animIndices[0][1]][0].length) {
                    world.player.reviveLeft = 10;
                }
            }
            if (damageTexts == null) {
                return;
            }
            for (int t = 0; t < damageTexts.size(); t++) {
                int[] entry;
                // entry[2] is the damage scale, and a value above 10 (a critical) uses critFont.
                // entry[1] counts down, so the text plays its font frames forward.
                if ((entry = (int[]) damageTexts.elementAt(t))[2] > 10) {
                    world.game.drawText(graphics, world.game.critFont, x, y - spriteHeight / 2, ((short[]) world.game.critFont.elementAt(1)).length - entry[1], new StringBuffer(String.valueOf(entry[0])).toString(), clip);
                } else {
                    world.game.drawText(graphics, world.game.damageFont, x, y - spriteHeight / 2, ((short[]) world.game.damageFont.elementAt(1)).length - entry[1], new StringBuffer(String.valueOf(entry[0])).toString(), clip);
                }
            }
        }
    }

    /**
     * Draws the overlay at the current index, clamped to the overlay's length, above the unit:
     * shifted up by the sprite height less half a tile.
     */
    final void drawOverlay(Graphics graphics, short[] clip) {
        if (overlay != null) {
            world.game.drawFrame(graphics, overlay, attributes[0] + world.viewBounds[6], (attributes[1] + world.viewBounds[7]) - spriteHeight + (world.tileSize[1] / 2), Math.min(state[6], overlay.length - 1), -1, clip);
        }
    }

    /**
     * Plays row deathFrame - 1 of the kind-52 effect above the unit, one step per call and
     * independent of the frame pacing. At the row's end it clears both deathFrame and its step.
     */
    final void drawDeathAnim(Graphics graphics) {
        if (deathFrame > 0) {
            int index = 0;
            for (int j = 0; j < world.animIndices[1].length; j++) {
                short anim = world.animIndices[1][j];
                int info;
                if (((info = world.game.itemInfo[anim]) >> 4 & 63) == 52) {
                    index = j;
                    break;
                }
            }
            world.game.drawFrame(graphics, world.game.spriteFrames[world.animIndices[1][index]][deathFrame - 1], attributes[0] + world.viewBounds[6], (attributes[1] + world.viewBounds[7]) - spriteHeight, deathAnimStep, -1, null);
            deathAnimStep++;
            if (deathAnimStep > world.game.spriteFrames[world.animIndices[1][index]][deathFrame - 1].length - 1) {
                deathAnimStep = 0;
                deathFrame = 0;
            }
        }
    }

    /**
     * For a state[13] == 1 unit that is idle, walking or in action 11 or 12 while the player's
     * first item slot has an enchant, draws that enchant's effect at the player's position. The
     * row is facing + variant * 4: variant 0 when idle, 1 when walking, and 3 when walking while
     * world.player.returning (case 1 falls through) or in action 11 or 12. Facing 2 while walking
     * gives row 6.
     */
    final void drawSkillEffect(Graphics graphics) {
        if (world.player.itemSlots[0][4] > 0 && state[13] == 1 && (state[10] == 0 || state[10] == 1 || state[10] == 11 || state[10] == 12)) {
            // Row itemSlots[0][4] + enchantIdBase - 1 of buffTable. Column 3 is the effect kind to
            // look up, and attackTargets reads columns 4, 5, 6 and 8 of the same row.
            int effectId = GameUtil.readCell(world.game.buffTable, world.player.itemSlots[0][4] + world.player.enchantIdBase - 1, 3, 0, null, false);
            int animIdx = 0;
            for (int j = 0; j < world.animIndices[1].length; j++) {
                short anim = world.animIndices[1][j];
                int info;
                if (((info = world.game.itemInfo[anim]) >> 4 & 63) == effectId) {
                    animIdx = j;
                    break;
                }
            }
            int variant = 0;
            switch (state[10]) {
                case 0:
                    variant = 0;
                    break;
                case 1:
                    if (!world.player.returning) {
                        variant = 1;
                        break;
                    }
                case 11:
                    variant = 3;
                    break;
                case 8:
                    variant = 2;
                    break;
                case 12:
                    variant = 3;
                    break;
            }
            world.game.drawFrame(graphics, world.game.spriteFrames[world.animIndices[1][animIdx]][state[9] + variant * 4], ((Unit) world.player).attributes[0] + world.viewBounds[6], ((Unit) world.player).attributes[1] + world.viewBounds[7], world.frameTick[0] / 2, -1, null);
        }
    }

    /**
     * Shows the kind-30 icon at the player when this unit has state[13] == 1 and any of the
     * player's three toggles is on. Row 0, 1 or 2 follows the first toggle that is set, in the
     * order raging, armored, frenzied.
     */
    final void drawRageIcon(Graphics graphics) {
        if (!((Unit) world.player).isRaging && !world.player.isArmored && !((Unit) world.player).isFrenzied || state[13] != 1) {
            return;
        }
        int index = 0;
        for (int j = 0; j < world.animIndices[1].length; j++) {
            short anim = world.animIndices[1][j];
            int info;
            if (((info = world.game.itemInfo[anim]) >> 4 & 63) == 30) {
                index = j;
                break;
            }
        }
        int variant = 0;
        if (((Unit) world.player).isRaging) {
            variant = 0;
        } else if (world.player.isArmored) {
            variant = 1;
        } else if (((Unit) world.player).isFrenzied) {
            variant = 2;
        }
        world.game.drawFrame(graphics, world.game.spriteFrames[world.animIndices[1][index]][variant], ((Unit) world.player).attributes[0] + world.viewBounds[6], ((Unit) world.player).attributes[1] + world.viewBounds[7], world.frameTick[0] / 2, -1, null);
    }

    /**
     * Empty hook. update calls it for state[13] == 1 units when the world is not paused and no [9]
     * or [11] status timer runs, passing whether a frame stepped in an action that keeps that
     * flag.
     */
    void onEvent(int eventId, boolean flag) {
    }

    /**
     * Asked on every tick of action 11. A true result makes update return true at once, skipping
     * onEvent and the attributes[2] countdown. This version always returns false.
     */
    boolean canAct(int action) {
        return false;
    }

    /**
     * For a unit with a script, queues its mode-2 script run at the current level in
     * world.pendingActions, sets the command cooldown to 4 and plays effect 18. It then sets the
     * idle action and hides the unit.
     */
    void finishMove() {
        if (state[8] > 0) {
            EventInterpreter request = new EventInterpreter(state[8], 2, world.getSkillLevel(-1, state[8], 0, false), this);
            world.pendingActions.addElement(request);
            world.game.commandCooldown = 4;
            world.playEffect(0, 18, true);
        }
        setAction(state[9], state[11], 0);
        state[7] = -1;
    }

    /**
     * Reads a unit in exactly the order writeState writes it. allocateArrays sizes state and the
     * tables from the first flag. stats, attributes, overlay and offsets are then replaced by the
     * arrays read, while state and deltas are filled in place, so their sizes must match the
     * writer's.
     */
    final void readState(DataInputStream stream) throws IOException {
        hasFullData = stream.readBoolean();
        allocateArrays(hasFullData);
        stats = (int[]) GameUtil.readArray(stream, 0, 1);
        attributes = (short[]) GameUtil.readArray(stream, 0, 2);
        overlay = (short[]) GameUtil.readArray(stream, 0, 2);
        // state is filled to its allocated length of 76 or 14 bytes, so the leading flag decides
        // how many bytes this step consumes.
        stream.read(state);
        offsets = (short[]) GameUtil.readArray(stream, 0, 2);
        stream.read(deltas);
        spriteHeight = stream.readShort();
        spriteWidth = stream.readShort();
        routeId = stream.readInt();
        stateBits = stream.readInt();
        // Only full units carry the trailing block. It holds the text row, the effect timers, and
        // the skill table (an int row count, 6 bytes per row). Then come the item table (a byte
        // row count, 0 meaning none, then a byte length for each row), the rank, poison, cooldownA
        // and the four toggles.
        if (state.length > 14) {
            textId = stream.readShort();
            effectTimers = (short[]) GameUtil.readArray(stream, 0, 2);
            int readInt = stream.readInt();
            int skipped = 0;
            skillTable = new byte[readInt][6];
            for (int j = 0; j < readInt; j++) {
                stream.read(skillTable[j]);
            }
            byte readByte;
            if ((readByte = stream.readByte()) != 0) {
                itemTable = new byte[readByte][];
                for (int j = 0; j < readByte; j++) {
                    byte readByte2 = stream.readByte();
                    itemTable[j] = new byte[readByte2];
                    stream.read(itemTable[j]);
                }
            }
            rank = stream.readByte();
            poisonTimer = stream.readShort();
            poisonStrength = stream.readShort();
            cooldownA = stream.readShort();
            isRaging = stream.readBoolean();
            isArmored = stream.readBoolean();
            isFrenzied = stream.readBoolean();
            companionLinked = stream.readBoolean();
        }
    }

    /**
     * Writes the unit for readState. Any field added here must be read back at the same position
     * there. The full-unit block is written when state.length > 14, which matches readState's test
     * once it has sized state from hasFullData.
     */
    final void writeState(DataOutputStream stream) throws IOException {
        stream.writeBoolean(hasFullData);
        GameUtil.writeArray(stream, stats, 1);
        GameUtil.writeArray(stream, attributes, 2);
        GameUtil.writeArray(stream, overlay, 2);
        stream.write(state);
        GameUtil.writeArray(stream, offsets, 2);
        stream.write(deltas);
        stream.writeShort(spriteHeight);
        stream.writeShort(spriteWidth);
        stream.writeInt(routeId);
        stream.writeInt(stateBits);
        if (state.length > 14) {
            stream.writeShort(textId);
            GameUtil.writeArray(stream, effectTimers, 2);
            stream.writeInt(skillTable.length);
            for (int j = 0; j < skillTable.length; j++) {
                stream.write(skillTable[j]);
            }
            if (itemTable != null) {
                stream.writeByte(itemTable.length);
                for (int j = 0; j < itemTable.length; j++) {
                    stream.writeByte(itemTable[j].length);
                    stream.write(itemTable[j]);
                }
            } else {
                stream.writeByte(0);
            }
            stream.writeByte(rank);
            stream.writeShort(poisonTimer);
            stream.writeShort(poisonStrength);
            stream.writeShort(cooldownA);
            stream.writeBoolean(isRaging);
            stream.writeBoolean(isArmored);
            stream.writeBoolean(isFrenzied);
            stream.writeBoolean(companionLinked);
        }
    }

    /**
     * Fills dirs with direction codes toward a screen point. dirs[0] is the main direction,
     * dirs[1] the side one, dirs[2] its opposite, dirs[3] the opposite of dirs[0], and dirs[4] the
     * one to face. The codes are 0 for rising tile y, 2 for falling y, 1 for rising x and 3 for
     * falling x. The offset to the target is scaled tenfold before the tile conversion, so a
     * target inside the same tile still gives a direction.
     */
    final void chooseDirection(byte[] dirs, int targetX, int targetY) {
        int sx = ((targetX - attributes[0]) * 10) + attributes[0];
        int sy = ((targetY - attributes[1]) * 10) + attributes[1];
        short[] target;
        int dx = (target = world.toTile(sx, sy, null, true))[0] - state[0];
        int dy;
        // Vertical wins only when it is strictly larger, so a tie goes horizontal. From tile (5,
        // 5) toward tile (8, 6), dx = 3 and dy = 1 give dirs {1, 0, 2, 3, 1}.
        if (Math.abs(dy = target[1] - state[1]) > Math.abs(dx)) {
            if (dy > 0) {
                dirs[0] = 0;
                dirs[4] = 0;
                dirs[3] = 2;
            } else {
                dirs[0] = 2;
                dirs[4] = 2;
                dirs[3] = 0;
            }
            if (dx > 0) {
                dirs[1] = 1;
                dirs[2] = 3;
                // When state[23] is 3 and the main direction is 2, a unit with positive dx faces 1
                // instead. The matching case below turns facing 0 into 3 when dx is not positive.
                if (state[23] == 2 || state[23] != 3 || dirs[0] != 2) {
                    return;
                }
                dirs[4] = 1;
                return;
            }
            dirs[1] = 3;
            dirs[2] = 1;
            if (state[23] == 2 || state[23] != 3 || dirs[0] != 0) {
                return;
            }
            dirs[4] = 3;
            return;
        }
        if (dx > 0) {
            dirs[0] = 1;
            dirs[4] = 1;
            dirs[3] = 3;
        } else {
            dirs[0] = 3;
            dirs[4] = 3;
            dirs[3] = 1;
        }
        if (dy > 0) {
            dirs[1] = 0;
            dirs[2] = 2;
        } else {
            dirs[1] = 2;
            dirs[2] = 0;
        }
    }

    /**
     * Kinds 2..44 form side 1 and all others side 0. attackTargets hits only units on the other
     * side.
     */
    private int getSide() {
        int action;
        if ((action = (stateBits >> 4) & 63) > 1 && action < 45) {
            return 1;
        }
        return 0;
    }

    /**
     * Checks whether the unit's script has an entry of type effect at the current skill level.
     * Each script word keeps its type in bits 28-31 and a level in bits 24-27, where 0 matches any
     * level, and only types 1, 4 and 7 count; 0x40000000 is type 4 for any level. Sprite units of
     * kind 0 or less, units without a script id, null scripts and levels of 16 or higher give
     * false.
     */
    final boolean hasScriptEntry(int effect) {
        int action;
        if ((action = (stateBits >> 4) & 63) <= 0 && frames != null) {
            return false;
        }
        if (state[8] > 0) {
            int[] skills = world.scripts[state[8]];
            byte level = world.getSkillLevel(-1, state[8], 0, false);
            int type = effect;
            int[] skills2 = skills;
            if (skills != null && level < 16) {
                boolean found = false;
                for (int j = 0; j < skills2.length; j++) {
                    int flag;
                    if ((skills2[j] >> 28 & 15) == type && ((flag = skills2[j] >> 24 & 15) == 0 || flag == level) && (type == 4 || type == 7 || type == 1)) {
                        found = true;
                        break;
                    }
                }
                return found;
            }
            return false;
        }
        return false;
    }

    /**
     * Runs the unit's mode-1 script at once through world.eventInterpreter and returns what
     * executeCommands returned. If the interpreter stopped before the script's end, the same
     * request is queued in world.pendingActions to continue later, with the command cooldown set
     * and effect 18 played.
     */
    final boolean requestAction(int action) {
        int unused = 0;
        int actionCode;
        if ((actionCode = (stateBits >> 4) & 63) <= 0 && frames != null) {
            return false;
        }
        if (state[8] > 0) {
            EventInterpreter request = new EventInterpreter(state[8], 1, world.getSkillLevel(-1, state[8], 0, false), this);
            boolean accepted = world.eventInterpreter.executeCommands(request);
            if (world.scripts[state[8]] != null && request.commandPos != world.scripts[state[8]].length) {
                world.pendingActions.addElement(request);
                world.game.commandCooldown = 4;
                world.playEffect(0, 18, true);
            }
            return accepted;
        }
        return false;
    }

    /**
     * Runs one tick. It returns true only when a kind-1 walk is blocked (case 1) or canAct accepts
     * during action 11. First it advances timers and the animation, noting in wrapped whether the
     * set finished. The switch on state[10] then acts, mostly when wrapped marks the end of an
     * animation. Last come onEvent and the attributes[2] reset countdown.
     */
    final boolean update(int event) {
        int action = (stateBits >> 4) & 63;
        int wrapped = 0;
        boolean advanced = false;
        if (state[7] >= 0 && frames != null) {
            tickCounter++;
            tickCounter %= 126;
            // Kind 50 keeps the packed interval from stateBits. Every other kind replaces it below
            // with state[75] * speed and also runs the timers, which need the full arrays.
            int interval = stateBits & 15;
            if (action != 50) {
                if (state[43] > 0) {
                    state[43]--;
                    // The large hit effect (state[45] = 4) shakes the scene once, on its first
                    // step.
                    if (state[45] == 4 && state[43] == world.game.spriteFrames[world.animIndices[0][1]][0].length - 1) {
                        world.sceneController.critShake = 3;
                        world.sceneController.critStep = 0;
                    }
                }
                if (state[47] > 0) {
                    state[47]--;
                }
                if (state[48] > 0) {
                    state[48]--;
                }
                if (cooldown > 0) {
                    cooldown--;
                    if (cooldown == 0 && action == 3) {
                        world.player.skillActive = false;
                    }
                }
                // Status [13] drains 2% of the maximum every 60th world frame tick but never
                // lowers stats[0] below 1; a maximum of 500 loses 10. Kind 3 mirrors the result to
                // world.player.stats2[1].
                if (world.frameTick[0] % 60 == 0 && effectTimers[13] > 0) {
                    stats[0] -= ((stats[1] << 1) / 100);
                    if (stats[0] <= 0) {
                        stats[0] = 1;
                    }
                    if (((stateBits >> 4) & 63) == 3) {
                        world.player.stats2[1] = stats[0];
                    }
                }
                // Every second world frame tick, status timers [8]..[14] run down. While [8] runs,
                // the pace state[75] halves and the step state[22] grows by 2, so bases 4 and 6
                // give 2 and 8. While [10] runs, the step halves. When either ends, both return to
                // the copies in state[31] and state[32].
                if (world.frameTick[0] % 2 == 0) {
                    for (int k = 0; k < 7; k++) {
                        if (effectTimers[k + 8] > 0) {
                            if (k == 0) {
                                state[75] = (byte) (state[31] / 2);
                                state[22] = (byte) (state[32] + 2);
                            } else if (k == 2) {
                                state[22] = (byte) (state[32] / 2);
                            }
                            effectTimers[k + 8]--;
                            if (effectTimers[k + 8] <= 0 && (k == 0 || k == 2)) {
                                state[75] = state[31];
                                state[22] = state[32];
                            }
                        }
                    }
                    if (cooldownA > 0) {
                        cooldownA--;
                        if (cooldownA <= 0) {
                            cooldownA = 0;
                        }
                    }
                    if (buffTimer > 0) {
                        buffTimer--;
                        if (buffTimer <= 0) {
                            buffTimer = 0;
                        }
                    }
                    if (debuffTimer > 0) {
                        debuffTimer--;
                        if (debuffTimer <= 0) {
                            debuffTimer = 0;
                        }
                    }
                    if (silenceTimer > 0) {
                        silenceTimer--;
                        if (silenceTimer <= 0) {
                            silenceTimer = 0;
                        }
                    }
                    if (poisonTimer > 0) {
                        poisonTimer--;
                        if (poisonTimer <= 0) {
                            poisonTimer = 0;
                            poisonStrength = 0;
                            // When the poison runs out, the unit turns toward the player and
                            // enters action 5.
                            byte[] dirs = new byte[5];
                            chooseDirection(dirs, ((Unit) world.player).attributes[0], ((Unit) world.player).attributes[1]);
                            setAction(dirs[4], dirs[4], 5);
                        }
                    }
                    // Raging pays skill row 3's column-3 cost from attributes[4] every 50 steps or
                    // switches off. At step 45 of each cycle, outside actions 11 and 12, it fires
                    // bullet 17 at every active unit within 12 tiles, measured as the sum of axis
                    // distances. Armored and frenzied repeat this with rows 7 and 11 and bullets
                    // 19 and 31. The companion link only pays row 18's cost.
                    if (isRaging) {
                        if (ragingTimer > 0) {
                            ragingTimer = (byte) (ragingTimer - 1);
                            if (ragingTimer <= 0) {
                                if (attributes[4] >= GameUtil.readCell(world.game.skillTable, 3, 3, 0, null, false)) {
                                    ragingTimer = 50;
                                    attributes[4] -= GameUtil.readCell(world.game.skillTable, 3, 3, 0, null, false);
                                } else {
                                    ragingTimer = 0;
                                    isRaging = false;
                                }
                            }
                        }
                        for (int k = 0; k < world.allUnits.size(); k++) {
                            Unit other = (Unit) world.allUnits.elementAt(k);
                            int dist = Math.abs(Math.abs(state[0] - other.state[0]) + Math.abs(state[1] - other.state[1]));
                            if (state[10] != 11 && state[10] != 12 && dist < 12 && !other.isInactive(true) && ragingTimer == 45) {
                                effects.fireBullet(other.attributes[0], other.attributes[1], 0, 17, 17, this);
                            }
                        }
                    }
                    if (isArmored) {
                        if (armoredTimer > 0) {
                            armoredTimer = (byte) (armoredTimer - 1);
                            if (armoredTimer <= 0) {
                                if (attributes[4] >= GameUtil.readCell(world.game.skillTable, 7, 3, 0, null, false)) {
                                    armoredTimer = 50;
                                    attributes[4] -= GameUtil.readCell(world.game.skillTable, 7, 3, 0, null, false);
                                } else {
                                    armoredTimer = 0;
                                    isArmored = false;
                                }
                            }
                        }
                        for (int k = 0; k < world.allUnits.size(); k++) {
                            Unit other = (Unit) world.allUnits.elementAt(k);
                            int dist = Math.abs(Math.abs(state[0] - other.state[0]) + Math.abs(state[1] - other.state[1]));
                            if (state[10] != 11 && state[10] != 12 && dist < 12 && !other.isInactive(true) && armoredTimer == 45) {
                                effects.fireBullet(other.attributes[0], other.attributes[1], 0, 19, 19, this);
                            }
                        }
                    }
                    if (isFrenzied) {
                        if (frenzyTimer > 0) {
                            frenzyTimer = (byte) (frenzyTimer - 1);
                            if (frenzyTimer <= 0) {
                                if (attributes[4] >= GameUtil.readCell(world.game.skillTable, 11, 3, 0, null, false)) {
                                    frenzyTimer = 50;
                                    attributes[4] -= GameUtil.readCell(world.game.skillTable, 11, 3, 0, null, false);
                                } else {
                                    frenzyTimer = 0;
                                    isFrenzied = false;
                                }
                            }
                        }
                        for (int k = 0; k < world.allUnits.size(); k++) {
                            Unit other = (Unit) world.allUnits.elementAt(k);
                            int dist = Math.abs(Math.abs(state[0] - other.state[0]) + Math.abs(state[1] - other.state[1]));
                            if (state[10] != 11 && state[10] != 12 && dist < 12 && !other.isInactive(true) && frenzyTimer == 45) {
                                effects.fireBullet(other.attributes[0], other.attributes[1], 0, 31, 31, this);
                            }
                        }
                    }
                    if (companionLinked && tauntTimer > 0) {
                        tauntTimer = (byte) (tauntTimer - 1);
                        if (tauntTimer <= 0) {
                            if (attributes[4] >= GameUtil.readCell(world.game.skillTable, 18, 3, 0, null, false)) {
                                tauntTimer = 50;
                                attributes[4] -= GameUtil.readCell(world.game.skillTable, 18, 3, 0, null, false);
                            } else {
                                tauntTimer = 0;
                                companionLinked = false;
                            }
                        }
                    }
                }
                // Damage texts count down one per tick and are removed at 0. The k-- keeps the
                // loop from skipping the element that follows a removal.
                if (damageTexts == null || damageTexts.size() == 0) {
                    interval = state[75] * speed;
                } else {
                    for (int k = 0; k < damageTexts.size(); k++) {
                        int[] entry;
                        if ((entry = (int[]) damageTexts.elementAt(k))[1] > 0) {
                            entry[1]--;
                        }
                    }
                    for (int k = 0; k < damageTexts.size(); k++) {
                        if (((int[]) damageTexts.elementAt(k))[1] <= 0) {
                            damageTexts.removeElementAt(k--);
                        }
                    }
                    interval = state[75] * speed;
                }
            }
            // The frame advances when the interval is under 2 or tickCounter reaches a multiple of
            // it. The length is the longer of the sprite set and the overlay, so an overlay can
            // run past the sprite's last frame. At the end, with world.looping off, the index
            // wraps and wrapped marks the finished animation. With it on, the last frame holds and
            // turnDone is set.
            if (interval < 2 || tickCounter % interval == 0) {
                tickCounter = 0;
                int length = frames[state[7]].length;
                if (overlay != null && length < overlay.length) {
                    length = overlay.length;
                }
                if (state[6] + 1 < length) {
                    state[6] = (byte) (state[6] + 1);
                    if (overlay != null && state[6] == (overlay.length << 1) / 3) {
                    }
                } else if (!world.looping) {
                    state[6] = 0;
                    wrapped = 1;
                } else {
                    turnDone = true;
                }
                // Mode 0 reads the frame's pace multiplier into speed. It is skipped for indices
                // that exist only in the overlay.
                if (state[6] < frames[state[7]].length) {
                    applyFrame(state[7], state[6], 0);
                }
                world.dirtyFlags |= 1;
                advanced = true;
            }
        }
        // Action handlers. Most act when wrapped is set, once per finished animation, and clear
        // advanced so that onEvent sees no frame step during them.
        switch (state[10]) {
            // Idle: state[4] counts down. At the end of each idle cycle, units of kind above 1 ask
            // the move controller what to do next.
            case 0:
                if (state[4] > 0) {
                    state[4] = (byte) (state[4] - 1);
                }
                if (wrapped != 0) {
                    if (action > 1) {
                        moveController.updateActor(this, 0, 0, action);
                    }
                    turnDone = true;
                    break;
                }
                break;
            // Walking. pathQueue is followed first while it has waypoints; otherwise kinds above 1
            // walk to the tile in state[27], state[28]. Facing comes from chooseDirection, and the
            // walk set is dirs[4] + 4 (+ facingOffset when returning). state[11] = state[7] % 4
            // keeps the base, so dirs[4] = 2 gives set 6 and base 2.
            case 1:
                if (frames != null) {
                    byte flags = 0;
                    byte[] dirs = new byte[5];
                    short[] target = new short[2];
                    Object unusedObject = null;
                    int hit = 0;
                    if (pathQueue != null && pathQueue.size() > 0) {
                        short[] waypoint = (short[]) pathQueue.firstElement();
                        world.toScreen(waypoint[0], waypoint[1], target);
                        // A tolerance of one step is used because the unit moves state[22] pixels
                        // at a time and need not land exactly on the waypoint.
                        if (Math.abs(attributes[0] - target[0]) <= state[22] && Math.abs(attributes[1] - target[1]) <= state[22]) {
                            pathQueue.removeElement(waypoint);
                        } else {
                            chooseDirection(dirs, target[0], target[1]);
                            state[9] = dirs[0];
                            if (returning) {
                                state[7] = (byte) (dirs[4] + facingOffset);
                            } else {
                                state[7] = (byte) (dirs[4] + 4);
                            }
                            state[11] = (byte) (state[7] % 4);
                            world.eventInterpreter.checkStuck(this);
                        }
                        // Once the path is empty, kind 1 goes idle, or to action 12 when
                        // returning. flags bit 0 tells updateActor that the target was reached,
                        // and state[40] is cleared.
                        if (pathQueue.size() == 0) {
                            if (action == 1) {
                                if (returning) {
                                    returning = false;
                                    setAction(state[9], state[11], 12);
                                } else {
                                    setAction(state[9] % 4, state[11], 0);
                                }
                            }
                            flags = 1;
                            state[40] = 0;
                        }
                    } else if (action > 1) {
                        // Kinds above 1 with no target tile go idle, report through updateActor
                        // and return at once. This skips the step, onEvent and the reset countdown
                        // for the tick.
                        if (state[27] == -1 || state[28] == -1) {
                            setAction(state[9] % 4, state[11], 0);
                            moveController.updateActor(this, 1, 1, action);
                            world.dirtyFlags |= 2;
                            return false;
                        }
                        world.toScreen(state[27], state[28], target);
                        if (Math.abs(attributes[0] - target[0]) <= state[22] && Math.abs(attributes[1] - target[1]) <= state[22]) {
                            if (action > 1) {
                                state[27] = -1;
                                state[28] = -1;
                                flags = 1;
                                state[40] = 0;
                            }
                        } else {
                            chooseDirection(dirs, target[0], target[1]);
                            state[9] = dirs[0];
                            state[7] = (byte) (dirs[4] + 4);
                            state[11] = (byte) (state[7] % 4);
                            world.eventInterpreter.checkStuck(this);
                        }
                    }
                    // Every walking tick steps state[22] pixels along state[9] through
                    // world.resolvePosition, unless another unit is found at the new point.
                    short[] nextPos;
                    short nextX = (nextPos = world.resolvePosition(attributes[0], attributes[1], state[22], state[9]))[0];
                    short nextY = nextPos[1];
                    Unit blocker2;
                    // A blocker other than this unit. For kind 1, a frameless blocker stops the
                    // walk and returns true, and a blocker with a type-4 script entry queues that
                    // script and returns true. For other kinds, a sprite blocker is reported with
                    // flags bit 1, and a frameless one is ignored by clearing blocker2, so the
                    // unit moves through it.
                    if ((blocker2 = world.findUnit(nextX, nextY, (stateBits >> 16) & 255, stateBits >>> 24, this, true, null, 3)) != null && blocker2 != this) {
                        if (action == 1) {
                            if (blocker2.frames == null) {
                                return true;
                            } else if (blocker2.hasScriptEntry(4)) {
                                // The script runs on the blocker, not on this unit: mode 4 at the
                                // blocker's skill level.
                                EventInterpreter request = new EventInterpreter(blocker2.state[8], 4, world.getSkillLevel(-1, blocker2.state[8], 0, false), blocker2);
                                world.pendingActions.addElement(request);
                                world.game.commandCooldown = 4;
                                world.playEffect(0, 18, true);
                                return true;
                            }
                        } else if (blocker2.frames != null) {
                            flags = (byte) (flags | 2);
                            hit = 1;
                            moveController.updateActor(this, 1, flags, action);
                        } else {
                            blocker2 = null;
                        }
                    } else if (blocker2 != null) {
                        if (action > 1) {
                            flags = (byte) (flags | 2);
                            hit = 1;
                            moveController.updateActor(this, 1, flags, action);
                        } else if (world.player.selectedTab >= 0) {
                            moveToward(state[22] / 2, world.player.selectedTab);
                            world.player.selectedTab = -1;
                        }
                    }
                    if (blocker2 == null) {
                        attributes[0] = nextX;
                        attributes[1] = nextY;
                        short[] tile = world.toTile(attributes[0], attributes[1], null, true);
                        state[0] = (byte) tile[0];
                        state[1] = (byte) tile[1];
                        world.dirtyFlags |= 2;
                    }
                    // Kinds above 1 report progress to updateActor on even frame indices when
                    // nothing was hit. world.sceneController applies the move when moved and
                    // world.npcFocus are both set.
                    if (action > 1) {
                        if (moved && world.npcFocus) {
                            world.sceneController.applyMove(this);
                        }
                        if (state[6] % 2 == 0 && hit == 0) {
                            moveController.updateActor(this, 1, flags, action);
                        }
                    }
                }
                break;
            // When the animation finishes, the player auto-uses an item, world.player.dropSource
            // is hidden and the unit idles.
            case 2:
                advanced = false;
                if (wrapped != 0) {
                    world.player.autoUseItem();
                    world.player.dropSource.state[7] = -1;
                    setAction(state[9], state[11], 0);
                }
                break;
            // Basic attack. On frames whose hitbox data loads (applyFrame returns 2, the only
            // status with bit 1 set), each box is shifted to the unit's position and passed to
            // attackTargets. The gate uses the same state[75] * speed product as the frame
            // advance, so it passes on the tick a frame stepped, because tickCounter was just
            // reset to 0.
            case 3:
                advanced = false;
                if (state[6] != 0 && (applyFrame(state[7], state[6], 1) >> 1 & 1) == 1) {
                    for (int k = 0; k < offsets.length / 4; k++) {
                        short[] box;
                        (box = new short[4])[0] = (short) (offsets[k << 2] + attributes[0]);
                        box[1] = (short) (offsets[(k << 2) + 1] + attributes[1]);
                        box[2] = (short) (offsets[(k << 2) + 2] + attributes[0]);
                        box[3] = (short) (offsets[(k << 2) + 3] + attributes[1]);
                        int gate;
                        if ((gate = state[75] * speed) < 2 || tickCounter % gate == 0) {
                            attackTargets(box, 3);
                        }
                    }
                }
                // At the end, kinds above 1 report. Otherwise an active toggle with combo step
                // state[12] = 3 and animFlip off starts its first special (13, 17 or 21) and sets
                // toggled. Step 0, or animFlip, goes idle. Any other step starts action 3 again
                // for the next combo set.
                if (wrapped != 0) {
                    if (action > 1) {
                        moveController.updateActor(this, 3, 0, action);
                    } else if (isRaging && state[12] == 3 && !world.player.animFlip) {
                        setAction(state[9], state[11], 13);
                        world.player.toggled = true;
                    } else if (isArmored && state[12] == 3 && !world.player.animFlip) {
                        setAction(state[9], state[11], 17);
                        world.player.toggled = true;
                    } else if (isFrenzied && state[12] == 3 && !world.player.animFlip) {
                        setAction(state[9], state[11], 21);
                        world.player.toggled = true;
                    } else if (state[12] == 0 || world.player.animFlip) {
                        setAction(state[9], state[11], 0);
                        world.player.toggled = false;
                    } else {
                        setAction(state[9], state[11], 3);
                    }
                    turnDone = true;
                    break;
                }
                break;
            case 4:
                if (wrapped != 0 && action > 1) {
                    moveController.updateActor(this, 4, 0, action);
                    break;
                }
                break;
            // Finishing action 5 clears status timers [9], [11] and [13] and the cooldown, and
            // kind 3 clears the player's skillActive. finishMove then runs the script and hides
            // the unit.
            case 5:
                advanced = false;
                if (wrapped != 0) {
                    if (state[13] == 1) {
                        state[6] = 4;
                    }
                    isGameOver = false;
                    effectTimers[9] = 0;
                    effectTimers[11] = 0;
                    effectTimers[13] = 0;
                    cooldown = 0;
                    if (action == 3) {
                        world.player.skillActive = false;
                    }
                    finishMove();
                    // Rewards are skipped while world.paused and for state[13] == 1 units.
                    // Otherwise loot drops, attributes[14] goes to the player's progress,
                    // killCount rises and flags 0 and 1 are set.
                    if (state[13] != 1 && !world.paused) {
                        effects.dropLoot(this);
                        short s = attributes[14];
                        world.player.addProgress(s, false);
                        world.killCount++;
                        world.setFlag(0, true);
                        world.setFlag(1, true);
                    }
                    turnDone = true;
                    break;
                }
                break;
            // Cast. On frame 2 it fires skill state[44] with bullet type skillTable[state[44]][3].
            // At the end it waits in action 9 while state[42] is positive, and otherwise idles.
            case 6: {
                advanced = false;
                int gate;
                if ((state[6] == 2) && ((gate = state[75] * speed) < 2 || tickCounter % gate == 0)) {
                    effects.fireBullet(attributes[0], attributes[1], state[9], skillTable[state[44]][3], state[44], this);
                }
                if (wrapped != 0) {
                    if (state[42] > 0) {
                        setAction(state[9], state[11], 9);
                        break;
                    } else {
                        setAction(state[9], state[11], 0);
                        break;
                    }
                } else {
                    break;
                }
            }
            // Like idle, but at the end it only reports to the move controller.
            case 7:
                if (state[4] > 0) {
                    state[4] = (byte) (state[4] - 1);
                }
                if (wrapped != 0 && action > 1) {
                    moveController.updateActor(this, 7, 0, action);
                    break;
                }
                break;
            // Hit reaction with knockback along attackParam, 8 pixels per push. At the end, a unit
            // at 0 enters action 5 and sets isGameOver, and one under status [9] idles without
            // reporting. Any other unit resumes walking if waypoints remain, otherwise idles, and
            // kinds above 1 report.
            case 8: {
                advanced = false;
                int gate;
                if (state[6] != 0 && ((gate = state[75] * speed) < 2 || tickCounter % gate == 0) && attackStep > 0) {
                    switch (attackStep) {
                        case 1:
                            for (int k = 0; k < 5; k++) {
                                moveToward(8, attackParam);
                            }
                            attackStep = 0;
                            break;
                        case 2:
                            for (int k = 0; k < 5; k++) {
                                moveToward(8, attackParam);
                            }
                            attackStep = 0;
                            break;
                        case 3:
                            moveToward(8, attackParam);
                            break;
                    }
                }
                if (wrapped != 0) {
                    attackStep = 0;
                    if (stats[0] <= 0) {
                        stats[0] = 0;
                        state[46] = 7;
                        isGameOver = true;
                        setAction(state[9], state[11], 5);
                    } else if (effectTimers[9] > 0) {
                        setAction(state[9], state[11], 0);
                    } else {
                        // A unit hit in mid-walk resumes its walk when waypoints remain.
                        if (pathQueue != null && pathQueue.size() > 0) {
                            setAction(state[9], state[11], 1);
                        } else {
                            setAction(state[9], state[11], 0);
                        }
                        if (action > 1) {
                            moveController.updateActor(this, 8, 0, action);
                        }
                    }
                    turnDone = true;
                    break;
                }
                break;
            }
            // Waits until state[42] reaches 0, which attackTargets does on a hit, then idles.
            case 9:
                advanced = false;
                if (wrapped != 0 && state[42] <= 0) {
                    setAction(state[9], state[11], 0);
                    break;
                }
                break;
            // Actions 11 and 12 switch off all three of the player's toggles on every tick they
            // run.
            case 11:
                ((Unit) world.player).isRaging = false;
                world.player.isArmored = false;
                ((Unit) world.player).isFrenzied = false;
                advanced = false;
                if (canAct(action)) {
                    return true;
                }
                break;
            case 12:
                ((Unit) world.player).isRaging = false;
                world.player.isArmored = false;
                ((Unit) world.player).isFrenzied = false;
                advanced = false;
                break;
            // Raging combo steps 13, 14 and 15 each hit with their own action type, which picks
            // the damage multiplier. The chain runs 13 to 14 to 15 to 3 while raging stays on,
            // toggled is set and animFlip is off; otherwise it idles and clears toggled. Steps
            // 17-19 (armored) and 21-23 (frenzied) follow the same pattern.
            case 13:
                advanced = false;
                if (state[6] != 0 && (applyFrame(state[7], state[6], 1) >> 1 & 1) == 1) {
                    for (int k = 0; k < offsets.length / 4; k++) {
                        short[] box;
                        (box = new short[4])[0] = (short) (offsets[k << 2] + attributes[0]);
                        box[1] = (short) (offsets[(k << 2) + 1] + attributes[1]);
                        box[2] = (short) (offsets[(k << 2) + 2] + attributes[0]);
                        box[3] = (short) (offsets[(k << 2) + 3] + attributes[1]);
                        int gate;
                        if ((gate = state[75] * speed) < 2 || tickCounter % gate == 0) {
                            attackTargets(box, 13);
                        }
                    }
                }
                if (wrapped != 0) {
                    if (isRaging && !world.player.animFlip && world.player.toggled) {
                        setAction(state[9], state[11], 14);
                        break;
                    } else {
                        setAction(state[9], state[11], 0);
                        world.player.toggled = false;
                        break;
                    }
                } else {
                    break;
                }
            case 14:
                advanced = false;
                if (state[6] != 0 && (applyFrame(state[7], state[6], 1) >> 1 & 1) == 1) {
                    for (int k = 0; k < offsets.length / 4; k++) {
                        short[] box;
                        (box = new short[4])[0] = (short) (offsets[k << 2] + attributes[0]);
                        box[1] = (short) (offsets[(k << 2) + 1] + attributes[1]);
                        box[2] = (short) (offsets[(k << 2) + 2] + attributes[0]);
                        box[3] = (short) (offsets[(k << 2) + 3] + attributes[1]);
                        int gate;
                        if ((gate = state[75] * speed) < 2 || tickCounter % gate == 0) {
                            attackTargets(box, 14);
                        }
                    }
                }
                if (wrapped != 0) {
                    if (isRaging && !world.player.animFlip && world.player.toggled) {
                        setAction(state[9], state[11], 15);
                        break;
                    } else {
                        setAction(state[9], state[11], 0);
                        world.player.toggled = false;
                        break;
                    }
                } else {
                    break;
                }
            case 15:
                advanced = false;
                if (state[6] != 0 && (applyFrame(state[7], state[6], 1) >> 1 & 1) == 1) {
                    for (int k = 0; k < offsets.length / 4; k++) {
                        short[] box;
                        (box = new short[4])[0] = (short) (offsets[k << 2] + attributes[0]);
                        box[1] = (short) (offsets[(k << 2) + 1] + attributes[1]);
                        box[2] = (short) (offsets[(k << 2) + 2] + attributes[0]);
                        box[3] = (short) (offsets[(k << 2) + 3] + attributes[1]);
                        int gate;
                        if ((gate = state[75] * speed) < 2 || tickCounter % gate == 0) {
                            attackTargets(box, 15);
                        }
                    }
                }
                if (wrapped != 0) {
                    if (isRaging && !world.player.animFlip && world.player.toggled) {
                        setAction(state[9], state[11], 3);
                        break;
                    } else {
                        setAction(state[9], state[11], 0);
                        world.player.toggled = false;
                        break;
                    }
                } else {
                    break;
                }
            // On frame 1, flips raging, turns armored and frenzied off, and restarts all three
            // cost timers at 50.
            case 16: {
                advanced = false;
                int gate;
                if ((state[6] == 1) && ((gate = state[75] * speed) < 2 || tickCounter % gate == 0)) {
                    isRaging = !isRaging;
                    isArmored = false;
                    isFrenzied = false;
                    ragingTimer = 50;
                    armoredTimer = 50;
                    frenzyTimer = 50;
                }
                if (wrapped != 0) {
                    setAction(state[9], state[11], 0);
                    break;
                }
                break;
            }
            case 17:
                advanced = false;
                if (state[6] != 0 && (applyFrame(state[7], state[6], 1) >> 1 & 1) == 1) {
                    for (int k = 0; k < offsets.length / 4; k++) {
                        short[] box;
                        (box = new short[4])[0] = (short) (offsets[k << 2] + attributes[0]);
                        box[1] = (short) (offsets[(k << 2) + 1] + attributes[1]);
                        box[2] = (short) (offsets[(k << 2) + 2] + attributes[0]);
                        box[3] = (short) (offsets[(k << 2) + 3] + attributes[1]);
                        int gate;
                        if ((gate = state[75] * speed) < 2 || tickCounter % gate == 0) {
                            attackTargets(box, 17);
                        }
                    }
                }
                if (wrapped != 0) {
                    if (isArmored && !world.player.animFlip && world.player.toggled) {
                        setAction(state[9], state[11], 18);
                        break;
                    } else {
                        setAction(state[9], state[11], 0);
                        world.player.toggled = false;
                        break;
                    }
                } else {
                    break;
                }
            // Like 17 and 19, but each hitbox frame also lunges 8 pixels in the facing direction
            // before hitting.
            case 18:
                advanced = false;
                if (state[6] != 0 && (applyFrame(state[7], state[6], 1) >> 1 & 1) == 1) {
                    moveToward(8, state[9]);
                    for (int k = 0; k < offsets.length / 4; k++) {
                        short[] box;
                        (box = new short[4])[0] = (short) (offsets[k << 2] + attributes[0]);
                        box[1] = (short) (offsets[(k << 2) + 1] + attributes[1]);
                        box[2] = (short) (offsets[(k << 2) + 2] + attributes[0]);
                        box[3] = (short) (offsets[(k << 2) + 3] + attributes[1]);
                        int gate;
                        if ((gate = state[75] * speed) < 2 || tickCounter % gate == 0) {
                            attackTargets(box, 18);
                        }
                    }
                }
                if (wrapped != 0) {
                    if (isArmored && !world.player.animFlip && world.player.toggled) {
                        setAction(state[9], state[11], 19);
                        break;
                    } else {
                        setAction(state[9], state[11], 0);
                        world.player.toggled = false;
                        break;
                    }
                } else {
                    break;
                }
            case 19:
                advanced = false;
                if (state[6] != 0 && (applyFrame(state[7], state[6], 1) >> 1 & 1) == 1) {
                    for (int k = 0; k < offsets.length / 4; k++) {
                        short[] box;
                        (box = new short[4])[0] = (short) (offsets[k << 2] + attributes[0]);
                        box[1] = (short) (offsets[(k << 2) + 1] + attributes[1]);
                        box[2] = (short) (offsets[(k << 2) + 2] + attributes[0]);
                        box[3] = (short) (offsets[(k << 2) + 3] + attributes[1]);
                        int gate;
                        if ((gate = state[75] * speed) < 2 || tickCounter % gate == 0) {
                            attackTargets(box, 19);
                        }
                    }
                }
                if (wrapped != 0) {
                    if (isArmored && !world.player.animFlip && world.player.toggled) {
                        setAction(state[9], state[11], 3);
                        break;
                    } else {
                        setAction(state[9], state[11], 0);
                        world.player.toggled = false;
                        break;
                    }
                } else {
                    break;
                }
            case 20: {
                advanced = false;
                int gate;
                if ((state[6] == 1) && ((gate = state[75] * speed) < 2 || tickCounter % gate == 0)) {
                    isArmored = !isArmored;
                    isRaging = false;
                    isFrenzied = false;
                    ragingTimer = 50;
                    armoredTimer = 50;
                    frenzyTimer = 50;
                }
                if (wrapped != 0) {
                    setAction(state[9], state[11], 0);
                    break;
                }
                break;
            }
            case 21:
                advanced = false;
                if (state[6] != 0 && (applyFrame(state[7], state[6], 1) >> 1 & 1) == 1) {
                    for (int k = 0; k < offsets.length / 4; k++) {
                        short[] box;
                        (box = new short[4])[0] = (short) (offsets[k << 2] + attributes[0]);
                        box[1] = (short) (offsets[(k << 2) + 1] + attributes[1]);
                        box[2] = (short) (offsets[(k << 2) + 2] + attributes[0]);
                        box[3] = (short) (offsets[(k << 2) + 3] + attributes[1]);
                        int gate;
                        if ((gate = state[75] * speed) < 2 || tickCounter % gate == 0) {
                            attackTargets(box, 21);
                        }
                    }
                }
                if (wrapped != 0) {
                    if (isFrenzied && !world.player.animFlip && world.player.toggled) {
                        setAction(state[9], state[11], 22);
                        break;
                    } else {
                        setAction(state[9], state[11], 0);
                        world.player.toggled = false;
                        break;
                    }
                } else {
                    break;
                }
            case 22:
                advanced = false;
                if (state[6] != 0 && (applyFrame(state[7], state[6], 1) >> 1 & 1) == 1) {
                    for (int k = 0; k < offsets.length / 4; k++) {
                        short[] box;
                        (box = new short[4])[0] = (short) (offsets[k << 2] + attributes[0]);
                        box[1] = (short) (offsets[(k << 2) + 1] + attributes[1]);
                        box[2] = (short) (offsets[(k << 2) + 2] + attributes[0]);
                        box[3] = (short) (offsets[(k << 2) + 3] + attributes[1]);
                        int gate;
                        if ((gate = state[75] * speed) < 2 || tickCounter % gate == 0) {
                            attackTargets(box, 22);
                        }
                    }
                }
                if (wrapped != 0) {
                    if (isFrenzied && !world.player.animFlip && world.player.toggled) {
                        setAction(state[9], state[11], 23);
                        break;
                    } else {
                        setAction(state[9], state[11], 0);
                        world.player.toggled = false;
                        break;
                    }
                } else {
                    break;
                }
            case 23:
                advanced = false;
                if (state[6] != 0 && (applyFrame(state[7], state[6], 1) >> 1 & 1) == 1) {
                    for (int k = 0; k < offsets.length / 4; k++) {
                        short[] box;
                        (box = new short[4])[0] = (short) (offsets[k << 2] + attributes[0]);
                        box[1] = (short) (offsets[(k << 2) + 1] + attributes[1]);
                        box[2] = (short) (offsets[(k << 2) + 2] + attributes[0]);
                        box[3] = (short) (offsets[(k << 2) + 3] + attributes[1]);
                        int gate;
                        if ((gate = state[75] * speed) < 2 || tickCounter % gate == 0) {
                            attackTargets(box, 23);
                        }
                    }
                }
                if (wrapped != 0) {
                    if (isFrenzied && !world.player.animFlip && world.player.toggled) {
                        setAction(state[9], state[11], 3);
                        break;
                    } else {
                        setAction(state[9], state[11], 0);
                        world.player.toggled = false;
                        break;
                    }
                } else {
                    break;
                }
            case 24: {
                advanced = false;
                int gate;
                if ((state[6] == 1) && ((gate = state[75] * speed) < 2 || tickCounter % gate == 0)) {
                    isFrenzied = !isFrenzied;
                    isRaging = false;
                    isArmored = false;
                    ragingTimer = 50;
                    armoredTimer = 50;
                    frenzyTimer = 50;
                }
                if (wrapped != 0) {
                    setAction(state[9], state[11], 0);
                    break;
                }
                break;
            }
            // Bullet actions fire once, at the end. Action 25 fires type 14 from the unit's own
            // position; 26..30 fire types 15..19 at world.attackTarget.
            case 25:
                advanced = false;
                if (wrapped != 0) {
                    effects.fireBullet(attributes[0], attributes[1], state[9], 14, 14, this);
                    setAction(state[9], state[11], 0);
                    break;
                }
                break;
            case 26:
                advanced = false;
                if (wrapped != 0) {
                    effects.fireBullet(world.attackTarget.attributes[0], world.attackTarget.attributes[1], state[9], 15, 15, this);
                    setAction(state[9], state[11], 0);
                    break;
                }
                break;
            case 27:
                advanced = false;
                if (wrapped != 0) {
                    effects.fireBullet(world.attackTarget.attributes[0], world.attackTarget.attributes[1], state[9], 16, 16, this);
                    setAction(state[9], state[11], 0);
                    break;
                }
                break;
            case 28:
                advanced = false;
                if (wrapped != 0) {
                    effects.fireBullet(world.attackTarget.attributes[0], world.attackTarget.attributes[1], state[9], 17, 17, this);
                    setAction(state[9], state[11], 0);
                    break;
                }
                break;
            case 29:
                advanced = false;
                if (wrapped != 0) {
                    effects.fireBullet(world.attackTarget.attributes[0], world.attackTarget.attributes[1], state[9], 18, 18, this);
                    setAction(state[9], state[11], 0);
                    break;
                }
                break;
            case 30:
                advanced = false;
                if (wrapped != 0) {
                    effects.fireBullet(world.attackTarget.attributes[0], world.attackTarget.attributes[1], state[9], 19, 19, this);
                    setAction(state[9], state[11], 0);
                    break;
                }
                break;
            // Flips the companion link on frame 1 and restarts its cost timer.
            case 31: {
                advanced = false;
                int gate;
                if ((state[6] == 1) && ((gate = state[75] * speed) < 2 || tickCounter % gate == 0)) {
                    companionLinked = !companionLinked;
                    tauntTimer = 50;
                }
                if (wrapped != 0) {
                    setAction(state[9], state[11], 0);
                    break;
                }
                break;
            }
            // Scripted attack configured by state[61..70]. state[67] gives a lunge on each hitbox
            // frame, and state[63] (a damage scale in tenths) and state[66] (an extra effect) are
            // applied in attackTargets. At the end, with state[68] set, bullet state[69] is fired
            // at the player when state[70] is 3, and otherwise at the unit.
            case 32:
                advanced = false;
                if (state[6] != 0 && (applyFrame(state[7], state[6], 1) >> 1 & 1) == 1) {
                    if (state[67] > 0) {
                        moveToward(state[67], state[9]);
                    }
                    for (int k = 0; k < offsets.length / 4; k++) {
                        short[] box;
                        (box = new short[4])[0] = (short) (offsets[k << 2] + attributes[0]);
                        box[1] = (short) (offsets[(k << 2) + 1] + attributes[1]);
                        box[2] = (short) (offsets[(k << 2) + 2] + attributes[0]);
                        box[3] = (short) (offsets[(k << 2) + 3] + attributes[1]);
                        int gate;
                        if ((gate = state[75] * speed) < 2 || tickCounter % gate == 0) {
                            attackTargets(box, 32);
                        }
                    }
                }
                if (wrapped != 0) {
                    if (state[68] > 0) {
                        effects.fireBullet(state[70] == 3 ? ((Unit) world.player).attributes[0] : attributes[0], state[70] == 3 ? ((Unit) world.player).attributes[1] : attributes[1], state[9], state[69], 39, this);
                    }
                    setAction(state[9], state[11], 0);
                    break;
                }
                break;
            // On frame 1, marks the player's position divided by 16 in world.player's
            // targetTileX/Y and fires an ownerless marker there. At the end it calls spawnNpc with
            // 36 at that tile and sets cooldownA to 250.
            case 33: {
                advanced = false;
                short[][] pos = new short[1][2];
                int gate;
                if ((state[6] == 1) && ((gate = state[75] * speed) < 2 || tickCounter % gate == 0)) {
                    world.player.targetTileX = (short) (((Unit) world.player).attributes[0] / 16);
                    world.player.targetTileY = (short) (((Unit) world.player).attributes[1] / 16);
                    world.toScreen(world.player.targetTileX, world.player.targetTileY, pos[0]);
                    effects.fireBullet(pos[0][0], pos[0][1], 0, 35, 80, null);
                }
                if (wrapped != 0) {
                    effects.spawnNpc(36, 5, 5, world.player.targetTileX, world.player.targetTileY, 100);
                    cooldownA = 250;
                    setAction(state[9], state[11], 0);
                    break;
                }
                break;
            }
            // At the end, fires five bullets of type state[69] whose fifth argument runs 20..24.
            case 34:
                advanced = false;
                if (wrapped != 0) {
                    for (int k = 0; k < 5; k++) {
                        effects.fireBullet(attributes[0], attributes[1], state[9], state[69], k + 20, this);
                    }
                    setAction(state[9], state[11], 0);
                    break;
                }
                break;
            // On frame 1, stores the player's position in world.player's lastX/Y and fires a
            // marker there. At the end it fires state[69] at the stored spot and starts
            // silenceTimer at 200.
            case 35: {
                advanced = false;
                int gate;
                if ((state[6] == 1) && ((gate = state[75] * speed) < 2 || tickCounter % gate == 0)) {
                    ((Unit) world.player).lastX = ((Unit) world.player).attributes[0];
                    ((Unit) world.player).lastY = ((Unit) world.player).attributes[1];
                    effects.fireBullet(((Unit) world.player).lastX, ((Unit) world.player).lastY, 0, state[69], 80, null);
                }
                if (wrapped != 0) {
                    effects.fireBullet(((Unit) world.player).lastX, ((Unit) world.player).lastY, 1, state[69], 33, this);
                    silenceTimer = 200;
                    setAction(state[9], state[11], 0);
                    break;
                }
                break;
            }
            // At the end, fires state[69] with 28 as the fifth argument and starts debuffTimer at
            // 100.
            case 36:
                advanced = false;
                if (wrapped != 0) {
                    effects.fireBullet(attributes[0], attributes[1], state[9], state[69], 28, this);
                    debuffTimer = 100;
                    setAction(state[9], state[11], 0);
                    break;
                }
                break;
            // At the end, heals 8% of the maximum, capped at the maximum (a maximum of 250 gives
            // 20). It mirrors the result to world.player.stats2[1] and starts buffTimer at 300.
            case 37:
                advanced = false;
                if (wrapped != 0) {
                    stats[0] += (stats[1] << 3) / 100;
                    if (stats[0] > stats[1]) {
                        stats[0] = stats[1];
                    }
                    world.player.stats2[1] = stats[0];
                    buffTimer = 300;
                    setAction(state[9], state[11], 0);
                    break;
                }
                break;
            // buffTimer is held at 80 on every tick of the animation. At the end the unit heals
            // 25% of the maximum, capped.
            case 38:
                advanced = false;
                buffTimer = 80;
                if (wrapped != 0) {
                    stats[0] += (stats[1] * 25) / 100;
                    if (stats[0] > stats[1]) {
                        stats[0] = stats[1];
                    }
                    world.player.stats2[1] = stats[0];
                    setAction(state[9], state[11], 0);
                    break;
                }
                break;
            // At the end, fires state[69] with 26 as the fifth argument at the player and starts
            // buffTimer at 200.
            case 39:
                advanced = false;
                if (wrapped != 0) {
                    effects.fireBullet(((Unit) world.player).attributes[0], ((Unit) world.player).attributes[1], 0, state[69], 26, this);
                    buffTimer = 200;
                    setAction(state[9], state[11], 0);
                    break;
                }
                break;
            // Hitbox actions whose damage attackTargets scales by state[63] tenths. Actions 41 and
            // 42 can also start status [13] or [11].
            case 40:
                advanced = false;
                if (state[6] != 0 && (applyFrame(state[7], state[6], 1) >> 1 & 1) == 1) {
                    for (int k = 0; k < offsets.length / 4; k++) {
                        short[] box;
                        (box = new short[4])[0] = (short) (offsets[k << 2] + attributes[0]);
                        box[1] = (short) (offsets[(k << 2) + 1] + attributes[1]);
                        box[2] = (short) (offsets[(k << 2) + 2] + attributes[0]);
                        box[3] = (short) (offsets[(k << 2) + 3] + attributes[1]);
                        int gate;
                        if ((gate = state[75] * speed) < 2 || tickCounter % gate == 0) {
                            attackTargets(box, 40);
                        }
                    }
                }
                if (wrapped != 0) {
                    setAction(state[9], state[11], 0);
                    break;
                }
                break;
            case 41:
                advanced = false;
                if (state[6] != 0 && (applyFrame(state[7], state[6], 1) >> 1 & 1) == 1) {
                    for (int k = 0; k < offsets.length / 4; k++) {
                        short[] box;
                        (box = new short[4])[0] = (short) (offsets[k << 2] + attributes[0]);
                        box[1] = (short) (offsets[(k << 2) + 1] + attributes[1]);
                        box[2] = (short) (offsets[(k << 2) + 2] + attributes[0]);
                        box[3] = (short) (offsets[(k << 2) + 3] + attributes[1]);
                        int gate;
                        if ((gate = state[75] * speed) < 2 || tickCounter % gate == 0) {
                            attackTargets(box, 41);
                        }
                    }
                }
                if (wrapped != 0) {
                    setAction(state[9], state[11], 0);
                    break;
                }
                break;
            case 42:
                advanced = false;
                if (state[6] != 0 && (applyFrame(state[7], state[6], 1) >> 1 & 1) == 1) {
                    for (int k = 0; k < offsets.length / 4; k++) {
                        short[] box;
                        (box = new short[4])[0] = (short) (offsets[k << 2] + attributes[0]);
                        box[1] = (short) (offsets[(k << 2) + 1] + attributes[1]);
                        box[2] = (short) (offsets[(k << 2) + 2] + attributes[0]);
                        box[3] = (short) (offsets[(k << 2) + 3] + attributes[1]);
                        int gate;
                        if ((gate = state[75] * speed) < 2 || tickCounter % gate == 0) {
                            attackTargets(box, 42);
                        }
                    }
                }
                if (wrapped != 0) {
                    setAction(state[9], state[11], 0);
                    break;
                }
                break;
        }
        // onEvent receives advanced, which is true only if a frame stepped and the current action
        // did not clear it.
        if (state[13] == 1 && !world.paused && effectTimers[9] <= 0 && effectTimers[11] <= 0) {
            onEvent(event, advanced);
        }
        // A positive attributes[2] counts down one per tick and calls reset when it reaches 0.
        if (attributes[2] > 0) {
            attributes[2]--;
            if (attributes[2] <= 0) {
                reset();
            }
        }
        return false;
    }

    /**
     * Applies the given hitbox to every unit in world.units that is active, on the other side
     * (getSide), not in an excluded action, and overlapping the area. Each hit computes
     * damage into target.stats[2], subtracts it from stats[0], starts the hit reaction and queues
     * a damage text.
     */
    private void attackTargets(short[] area, int actionType) {
        byte[] dirs = new byte[5];
        int unused = 0;
        // world.sprites is scanned on each call. dirs is shared across targets and holds the last
        // target's facing toward this attacker.
        for (int i = 0; i < world.sprites.size(); i++) {
            int attackerAction = (stateBits >> 4) & 63;
            Unit target;
            // Targets in the listed actions cannot be hit; action 32 is excluded only when its
            // state[65] is 1. Kinds other than 1 deal no damage while world.player.graceTicks is above
            // 0.
            if (!(target = (Unit) world.sprites.elementAt(i)).isInactive(true) && getSide() != target.getSide() && (attackerAction == 1 || world.player.graceTicks <= 0) && target.state[10] != 11 && target.state[10] != 12 && target.state[10] != 15 && target.state[10] != 16 && target.state[10] != 19 && target.state[10] != 20 && target.state[10] != 23 && target.state[10] != 24 && target.state[10] != 31 && target.state[10] != 33 && target.state[10] != 34 && target.state[10] != 35 && target.state[10] != 36 && target.state[10] != 37 && target.state[10] != 39 && target.state[10] != 40 && target.state[10] != 41 && target.state[10] != 42 && (target.state[10] != 32 || target.state[65] != 1) && target.collidesWith(area)) {
                if (state[64] == 0) {
                    // Evasion roll: a successful dodge shows the miss effect and skips the target
                    int roll = world.nextRandom(100);
                    int unusedBonus = 0;
                    int evasion;
                    // Player targets evade with effectTimers[1] + attributes[8] / 28. Others evade
                    // with their attributes[8], less 2 per level of the player's skill 14, and
                    // less 15 more when this attacker is raging. With 40, skill level 5 and
                    // raging, 40 - 10 - 15 = 15, so a roll below 15 dodges. A nonzero state[64]
                    // skips the roll.
                    if (target == world.player) {
                        evasion = world.player.effectTimers[1] + ((Unit) world.player).attributes[8] / 28;
                    } else {
                        evasion = target.attributes[8] - (world.player.skillTable[14][1] << 1) - (isRaging ? 15 : 0);
                    }
                    if (roll < evasion) {
                        // The dodge plays the state[48] effect by setting its countdown to the
                        // effect's full length.
                        target.state[48] = (byte) world.game.spriteFrames[world.animIndices[0][1]][2].length;
                        continue;
                    }
                }
                short scale = 10;
                int roll = world.nextRandom(100);
                // Every hit ends the target's status [11].
                target.effectTimers[11] = 0;
                int bonus = 0;
                // Against units other than the player, the enchant on the player's first item slot
                // adds buffTable column 6 to the crit chance. The companion link adds an
                // ally-based share scaled by skill 18's level / 10.
                if (target != world.player && world.player.itemSlots[0][4] > 0 && GameUtil.readCell(world.game.buffTable, world.player.itemSlots[0][4] + world.player.enchantIdBase - 1, 6, 0, null, false) > 0) {
                    bonus = GameUtil.readCell(world.game.buffTable, world.player.itemSlots[0][4] + world.player.enchantIdBase - 1, 6, 0, null, false);
                }
                if (target != world.player && world.player.companionLinked) {
                    bonus += (((Unit) world.ally).rank + ((Unit) world.ally).attributes[8] / 28 + ((Unit) world.ally).attributes[24] / 14 + world.ally.effectTimers[0]) * world.player.skillTable[18][1] / 10;
                }
                // Critical hit raises the damage scale
                if (roll < rank + attributes[8] / 28 + attributes[24] / 14 + effectTimers[0] + bonus + skillTable[12][1]) {
                    // The crit chance is rank + attributes[8] / 28 + attributes[24] / 14 +
                    // effectTimers[0] + bonus + skill 12's level; 3 + 2 + 2 + 1 + 0 + 2 = 10 means
                    // a roll below 10. A crit scale is 20 plus skill 17's level, plus skill 7's
                    // while armored. Damage is multiplied by scale / 10, so 20 doubles it.
                    scale = (short) (20 + skillTable[17][1] + (isArmored ? skillTable[7][1] : (byte) 0));
                }
                short finalScale = scale;
                // Kind 1 rebuilds its range on each hit. The minimum is attributes[23] * 9 / 10 +
                // 2 * attributes[7], and the maximum attributes[23] + attributes[23] *
                // attributes[8] / 14 / level + 2 * attributes[7]. With 100, 5, 28 and level 2 that
                // gives 100..210. A maximum that wrapped negative as a short becomes 32000.
                if (attackerAction == 1) {
                    attributes[10] = (short) (attributes[23] * 9 / 10 + (attributes[7] << 1));
                    attributes[11] = (short) (attributes[23] + attributes[23] * attributes[8] / 14 / attributes[25] + (attributes[7] << 1));
                    if (attributes[11] < 0) {
                        attributes[11] = 32000;
                    }
                    // When the player's companion link is on, the ally's attributes[10] + 2 *
                    // attributes[7] is added, scaled by skill 18's level / 10.
                    short raw = (short) (attributes[10] + world.nextRandom(attributes[11] - attributes[10] + 1) + (world.player.companionLinked ? (world.ally.attributes[10] + (world.ally.attributes[7] << 1)) * world.player.skillTable[18][1] / 10 : 0));
                    // The target's defence attributes[12] is cut by 20% while its status [14]
                    // runs, and by this attacker's effectTimers[4] percent, then subtracted. Raw
                    // 150 against defence 50 leaves 100, or 200 on a crit.
                    target.stats[2] = raw - target.attributes[12] * (100 - (target.effectTimers[14] > 0 ? 20 : 0)) / 100 * (100 - effectTimers[4]) / 100;
                    if (target.stats[2] < 0) {
                        target.stats[2] = 0;
                    }
                    if (world.player.itemSlots[0][4] > 0 && GameUtil.readCell(world.game.buffTable, world.player.itemSlots[0][4] + world.player.enchantIdBase - 1, 4, 0, null, false) > 0) {
                        int bonusPct = GameUtil.readCell(world.game.buffTable, world.player.itemSlots[0][4] + world.player.enchantIdBase - 1, 4, 0, null, false);
                        // The enchant's buffTable column 4 adds that percent before the crit
                        // scale.
                        target.stats[2] += target.stats[2] * bonusPct / 100;
                    }
                    target.stats[2] = target.stats[2] * finalScale / 10;
                } else {
                    // Other kinds roll in attributes[10]..[11] and lose 20% under their own status
                    // [14]. They then subtract the target's attributes[12] + [8] + [9], raised 15%
                    // while the player rages and plus an ally share when linked, with that total
                    // cut by attributes[7] percent. Raw 80 against a total of 30 leaves 50.
                    short raw = (short) (attributes[10] + world.nextRandom(attributes[11] - attributes[10] + 1));
                    target.stats[2] = raw * (100 - (effectTimers[14] > 0 ? 20 : 0)) / 100 - ((target.attributes[12] + target.attributes[8] + target.attributes[9]) * (100 + (world.player.isRaging ? 15 : 0)) / 100 + (world.player.companionLinked ? (world.ally.attributes[12] + world.ally.attributes[8] + world.ally.attributes[9]) * world.player.skillTable[18][1] / 10 : 0)) * (100 - attributes[7]) / 100;
                    if (target.stats[2] < 0) {
                        target.stats[2] = 0;
                    }
                    target.stats[2] = target.stats[2] * finalScale / 10;
                }
                // Per-action adjustments; the basic attack (action 3) has none here.
                if (actionType != 3) {
                    if (actionType == 32) {
                        target.stats[2] = target.stats[2] * state[63] / 10;
                        // state[66] gives a 30% chance of a status on the target: 2 sets [9] to
                        // 20, 3 sets [11] to 40, 4 sets [13] to 150, 5 sets [10] to 50, and 6 sets
                        // [12] to 120. A value of 1 gives continuous knockback through attackStep
                        // 3.
                        switch (state[66]) {
                            case 1:
                                target.attackStep = 3;
                                break;
                            case 2:
                                if (world.nextRandom(100) < 30) {
                                    target.effectTimers[9] = 20;
                                }
                                break;
                            case 3:
                                if (world.nextRandom(100) < 30) {
                                    target.effectTimers[11] = 40;
                                }
                                break;
                            case 4:
                                if (world.nextRandom(100) < 30) {
                                    target.effectTimers[13] = 150;
                                }
                                break;
                            case 5:
                                if (world.nextRandom(100) < 30) {
                                    target.effectTimers[10] = 50;
                                }
                                break;
                            case 6:
                                if (world.nextRandom(100) < 30) {
                                    target.effectTimers[12] = 120;
                                }
                                break;
                        }
                    } else if (actionType == 13) {
                        // These multipliers apply only while world.player.toggled is false. Each
                        // step adds a fixed percent plus a per-level rate of the matching player
                        // skill: action 13 with skill 0 at level 2 gives 130%, so 100 becomes 130.
                        // The status chance is the base percent reduced by the target's
                        // attributes[24] percent.
                        if (!world.player.toggled) {
                            target.stats[2] = target.stats[2] * (120 + world.player.skillTable[0][1] * 5) / 100;
                            if (world.nextRandom(100) < 5 * (100 - target.attributes[24]) / 100) {
                                target.effectTimers[11] = 40;
                            }
                        }
                    } else if (actionType == 14) {
                        if (!world.player.toggled) {
                            target.stats[2] = target.stats[2] * (155 + world.player.skillTable[1][1] * 10) / 100;
                            if (world.nextRandom(100) < 8 * (100 - target.attributes[24]) / 100) {
                                target.effectTimers[11] = 40;
                            }
                        }
                    } else if (actionType == 15) {
                        if (!world.player.toggled) {
                            target.stats[2] = target.stats[2] * (195 + world.player.skillTable[2][1] * 15) / 100;
                            if (world.nextRandom(100) < 10 * (100 - target.attributes[24]) / 100) {
                                target.effectTimers[11] = 40;
                            }
                        }
                    } else if (actionType == 17) {
                        if (!world.player.toggled) {
                            target.stats[2] = target.stats[2] * (125 + world.player.skillTable[4][1] * 5) / 100;
                            if (world.nextRandom(100) < 2 * (100 - target.attributes[24]) / 100) {
                                target.effectTimers[9] = 20;
                            }
                        }
                    } else if (actionType == 18) {
                        if (!world.player.toggled) {
                            target.stats[2] = target.stats[2] * (160 + world.player.skillTable[5][1] * 10) / 100;
                            if (world.nextRandom(100) < 4 * (100 - target.attributes[24]) / 100) {
                                target.effectTimers[9] = 20;
                            }
                        }
                    } else if (actionType == 19) {
                        if (!world.player.toggled) {
                            target.stats[2] = target.stats[2] * (205 + world.player.skillTable[6][1] * 15) / 100;
                            if (world.nextRandom(100) < 6 * (100 - target.attributes[24]) / 100) {
                                target.effectTimers[9] = 20;
                            }
                        }
                    } else if (actionType == 21) {
                        if (!world.player.toggled) {
                            // Frenzied steps also add a share of the player's attributes[24] (75%,
                            // 150% and 200%). Their status chance is 2, 3 or 5 minus the target's
                            // attributes[9].
                            target.stats[2] = target.stats[2] * (115 + world.player.skillTable[8][1] * 5) / 100 + ((Unit) world.player).attributes[24] * 75 / 100;
                            if (world.nextRandom(100) < 2 - target.attributes[9]) {
                                target.effectTimers[13] = 150;
                            }
                        }
                    } else if (actionType == 22) {
                        if (!world.player.toggled) {
                            target.stats[2] = target.stats[2] * (150 + world.player.skillTable[9][1] * 10) / 100 + ((Unit) world.player).attributes[24] * 150 / 100;
                            if (world.nextRandom(100) < 3 - target.attributes[9]) {
                                target.effectTimers[13] = 150;
                            }
                        }
                    } else if (actionType == 23) {
                        if (!world.player.toggled) {
                            target.stats[2] = target.stats[2] * (195 + world.player.skillTable[10][1] * 15) / 100 + ((Unit) world.player).attributes[24] * 200 / 100;
                            if (world.nextRandom(100) < 5 - target.attributes[9]) {
                                target.effectTimers[13] = 150;
                            }
                        }
                    } else if (actionType == 40) {
                        target.stats[2] = target.stats[2] * state[63] / 10;
                    } else if (actionType == 41) {
                        target.stats[2] = target.stats[2] * state[63] / 10;
                        if (world.nextRandom(100) < 50) {
                            target.effectTimers[13] = 150;
                        }
                    } else if (actionType == 42) {
                        target.stats[2] = target.stats[2] * state[63] / 10;
                        if (world.nextRandom(100) < 50) {
                            target.effectTimers[11] = 40;
                        }
                    }
                }
                // Each hit by kind 1 adds to world.player.hitCount, and flag 33 is set once the
                // count reaches 100.
                if (attackerAction == 1) {
                    world.player.hitCount++;
                    world.player.hitTimer = 30;
                    if (world.player.hitCount >= 100) {
                        world.setFlag(33, true);
                    }
                }
                // Life steal for the player's basic attack
                if (attackerAction == 1 && (world.player.effectTimers[6] > 0 || world.player.skillTable[16][1] > 0) && actionType == 3) {
                    // The drain is the damage times (the player's effectTimers[6] + skill 16's
                    // level) percent, reduced by the target's attributes[24] percent, and at least
                    // 1. 200 damage at 10% with 0 resistance returns 20, capped at the player's
                    // maximum.
                    int drain;
                    if ((drain = target.stats[2] * (world.player.effectTimers[6] + world.player.skillTable[16][1]) / 100 * (100 - target.attributes[24]) / 100) < 1) {
                        drain = 1;
                    }
                    ((Unit) world.player).stats[0] += drain;
                    if (((Unit) world.player).stats[0] > ((Unit) world.player).stats[1]) {
                        ((Unit) world.player).stats[0] = ((Unit) world.player).stats[1];
                    }
                }
                // Damage is clamped to 0..999999 before it is applied.
                if (target.stats[2] < 0) {
                    target.stats[2] = 0;
                }
                if (target.stats[2] > 999999) {
                    target.stats[2] = 999999;
                }
                if (target.state[39] == 1) {
                    target.state[39] = 2;
                }
                // Targets in combo steps 13, 14, 17, 18, 21 and 22 keep their action. Others turn
                // toward this attacker and enter action 8, with attackParam set to the opposite
                // direction (0 and 2 swap, 1 and 3 swap, so facing 3 gives 1), so the knockback
                // pushes them away.
                if (target.state[10] != 13 && target.state[10] != 14 && target.state[10] != 17 && target.state[10] != 18 && target.state[10] != 21 && target.state[10] != 22) {
                    target.chooseDirection(dirs, attributes[0], attributes[1]);
                    target.attackParam = dirs[4] % 4 + 2 > 3 ? (byte) ((dirs[4] % 4) - 2) : (byte) ((dirs[4] % 4) + 2);
                    target.setAction(dirs[4], dirs[4], 8);
                    // These procs apply only to the basic attack (action 3) and read this unit's
                    // effectTimers and skillTable. The durations of the first two come from
                    // world.statusDurations.
                    if ((effectTimers[2] > 0 || skillTable[13][1] > 0) && actionType == 3 && world.nextRandom(100) < (effectTimers[2] + skillTable[13][1]) * (100 - target.attributes[24]) / 100) {
                        target.effectTimers[9] = world.statusDurations[2];
                    }
                    // The enchant's buffTable column 5 adds to this chance for kind-1 attackers,
                    // and the sum is reduced by the target's attributes[24] percent.
                    if ((effectTimers[3] > 0 || skillTable[15][1] > 0 || world.player.itemSlots[0][4] > 0 && GameUtil.readCell(world.game.buffTable, world.player.itemSlots[0][4] + world.player.enchantIdBase - 1, 5, 0, null, false) > 0 && attackerAction == 1) && actionType == 3 && world.nextRandom(100) < (effectTimers[3] + skillTable[15][1] + (world.player.itemSlots[0][4] > 0 && GameUtil.readCell(world.game.buffTable, world.player.itemSlots[0][4] + world.player.enchantIdBase - 1, 5, 0, null, false) > 0 && attackerAction == 1 ? GameUtil.readCell(world.game.buffTable, world.player.itemSlots[0][4] + world.player.enchantIdBase - 1, 5, 0, null, false) : 0)) * (100 - target.attributes[24]) / 100) {
                        target.effectTimers[11] = world.statusDurations[0];
                    }
                    // Status [13] for 150 ticks: the chance is effectTimers[5] plus the enchant's
                    // column 8 (kind 1 only), minus the target's attributes[9].
                    if ((effectTimers[5] > 0 || world.player.itemSlots[0][4] > 0 && GameUtil.readCell(world.game.buffTable, world.player.itemSlots[0][4] + world.player.enchantIdBase - 1, 8, 0, null, false) > 0 && attackerAction == 1) && actionType == 3 && world.nextRandom(100) < effectTimers[5] - target.attributes[9] + (world.player.itemSlots[0][4] > 0 && GameUtil.readCell(world.game.buffTable, world.player.itemSlots[0][4] + world.player.enchantIdBase - 1, 8, 0, null, false) > 0 && attackerAction == 1 ? GameUtil.readCell(world.game.buffTable, world.player.itemSlots[0][4] + world.player.enchantIdBase - 1, 8, 0, null, false) : 0)) {
                        target.effectTimers[13] = 150;
                    }
                    // Zeroing state[42] ends any wait in action 9 for the target.
                    target.state[42] = 0;
                }
                target.stats[0] -= target.stats[2];
                // A depleted target is forced into action 8 even in the middle of a combo, so that
                // the end of action 8 sends it to action 5.
                if (target.stats[0] <= 0) {
                    target.stats[0] = 0;
                    target.state[42] = 0;
                    target.setAction(dirs[4], dirs[4], 8);
                }
                // For targets with state[13] above 1, the hit feeds the player's display. Kind 2
                // shows its name from unitData column 0 and starts its bar timer. Kind 3 shows the
                // name as a hint, sets skillActive and mirrors its stats into stats2[0..1]. Both
                // copy the level, state[13] and state[24] into stats2[2..4].
                if (target.state[13] > 1) {
                    String[] text = {""};
                    GameUtil.readCell(world.game.unitData, target.textId, 0, 0, text, false);
                    if (((target.stateBits >> 4) & 63) == 2) {
                        world.player.statusTimer = world.player.energyRegen;
                        target.cooldown = world.player.energyRegen;
                        world.player.statusText = text[0];
                    }
                    if (((target.stateBits >> 4) & 63) == 3) {
                        target.cooldown = world.player.energyMax;
                        world.player.skillActive = true;
                        world.player.stats2[0] = target.stats[1];
                        world.player.stats2[1] = target.stats[0];
                        world.player.hintText = text[0];
                    }
                    world.player.stats2[2] = target.attributes[25];
                    world.player.stats2[3] = target.state[13];
                    world.player.stats2[4] = target.state[24];
                }
                // Records this attacker's state[13] on the target; setAction clears it to -1.
                target.state[41] = state[13];
                // A damage text entry holds the amount, the remaining ticks (starting at the
                // font's frame count) and the scale. A scale above 10 uses critFont and the larger
                // hit effect.
                int[] entry = {target.stats[2], finalScale > 10 ? (short) ((short[]) world.game.critFont.elementAt(1)).length : (short) ((short[]) world.game.damageFont.elementAt(1)).length, finalScale};
                // The entry's tick count equals the chosen font's frame count, so the text lasts
                // one pass of its font animation.
                target.damageTexts.addElement(entry);
                // state[45] = 4 also makes update shake the scene when the large effect starts.
                if (finalScale > 10) {
                    target.state[43] = (byte) world.game.spriteFrames[world.animIndices[0][1]][0].length;
                    target.state[45] = 4;
                } else {
                    target.state[43] = (byte) world.game.spriteFrames[world.animIndices[0][0]][0].length;
                    target.state[45] = 0;
                }
                // Kind-1 hits wear down a kind-36 target's poisonStrength. At 0 the target faces
                // the player and enters action 5.
                if (attackerAction == 1 && ((target.stateBits >> 4) & 63) == 36) {
                    target.poisonStrength--;
                    if (target.poisonStrength <= 0) {
                        target.poisonTimer = 0;
                        target.poisonStrength = 0;
                        target.chooseDirection(dirs, ((Unit) world.player).attributes[0], ((Unit) world.player).attributes[1]);
                        target.setAction(dirs[4], dirs[4], 5);
                    }
                }
            }
        }
    }

    /**
     * Loads data for a frame from world.game.getFrameData and returns a status bit. The status is
     * 1 after mode 0 stores the pace multiplier (bits 19-22), 2 after mode 1 loads hitboxes, and 4
     * after mode 2 loads the collision box. It is 0 when the frame or its referenced words are
     * absent. offsets is zeroed first, so a frame without hitboxes never reuses the previous
     * boxes.
     */
    private int applyFrame(int set, int frame, int mode) {
        for (int k = 0; k < offsets.length; k++) {
            offsets[k] = 0;
        }
        int frameData;
        if ((frameData = world.game.getFrameData(frames[set][frame])) != -1) {
            int status = 0;
            switch (mode) {
                case 0:
                    speed = (byte) (frameData >> 19 & 15);
                    status = 1;
                    break;
                case 1: {
                    int id;
                    // Bits 8-18 index the hitbox words, with 2047 meaning none. The first word
                    // holds the box count in bits 27-31. Each box takes two words, one for
                    // left/top and one for right/bottom, as 10-bit fields biased by 512, so a
                    // field of 500 is -12 and one of 530 is 18.
                    if ((id = frameData >> 8 & 2047) == 2047) {
                        id = -1;
                    }
                    int word;
                    if ((word = world.game.readWord(id)) != 0) {
                        int count = word >> 27 & 31;
                        offsets = new short[count << 2];
                        int step = 1;
                        for (int k = 0; k < count; k++) {
                            offsets[k << 2] = (short) ((word >> 16 & 1023) - 512);
                            offsets[(k << 2) + 1] = (short) ((word & 1023) - 512);
                            int word2 = world.game.readWord(id + step++);
                            offsets[(k << 2) + 2] = (short) ((word2 >> 16 & 1023) - 512);
                            offsets[(k << 2) + 3] = (short) ((word2 & 1023) - 512);
                            // Reads the next box's first word; only the first word's count is
                            // used.
                            word = world.game.readWord(id + step++);
                        }
                        status = 2;
                    }
                    break;
                }
                case 2: {
                    int id;
                    // The low byte indexes the collision word, with 255 meaning none. Each byte is
                    // taken as signed, lowered by 128 and cast back, which equals its unsigned
                    // value minus 128: 0x8A (138) gives 10.
                    if ((id = frameData & 255) == 255) {
                        id = -1;
                    }
                    int word;
                    if ((word = world.game.readWord(id)) != 0) {
                        deltas[0] = (byte) ((byte) (word >>> 24) - 128);
                        deltas[1] = (byte) ((byte) (word >> 16) - 128);
                        deltas[2] = (byte) ((byte) (word >> 8) - 128);
                        deltas[3] = (byte) ((byte) word - 128);
                        status = 4;
                    }
                    break;
                }
            }
            return status;
        }
        return 0;
    }

    /**
     * Steps the unit by the first argument in the direction given by the second; these are the
     * same slots into which update passes state[22] and state[9] for world.resolvePosition. The
     * move happens only when findUnit reports no unit at the new point, and unlike a walk it does
     * not set world.dirtyFlags.
     */
    private void moveToward(int dx, int dy) {
        short[] pos;
        short nx = (pos = world.resolvePosition(attributes[0], attributes[1], dx, dy))[0];
        short ny = pos[1];
        Unit blocker;
        if ((blocker = world.findUnit(nx, ny, (stateBits >> 16) & 255, stateBits >>> 24, this, true, null, 3)) == null) {
            attributes[0] = nx;
            attributes[1] = ny;
            short[] tile = world.toTile(attributes[0], attributes[1], null, true);
            state[0] = (byte) tile[0];
            state[1] = (byte) tile[1];
        }
    }

    /**
     * Restores health and attributes[4], empties the queues and texts, ends effectTimers[8..14],
     * restores pacing and step size, and goes idle. It needs a full unit, since actionQueue exists
     * only there.
     */
    void reset() {
        stats[0] = stats[1];
        attributes[4] = attributes[6];
        moved = false;
        pathQueue.removeAllElements();
        actionQueue.removeAllElements();
        damageTexts.removeAllElements();
        for (int j = 0; j < 7; j++) {
            effectTimers[j + 8] = 0;
        }
        // state[43] = 0 ends any hit effect. The live pace and step return to their base copies
        // because the status timers that changed them were just cleared.
        state[43] = 0;
        state[75] = state[31];
        state[22] = state[32];
        setAction(state[9], state[11], 0);
        world.dirtyFlags |= 2;
    }

    /**
     * Returns the point one step along the line from (x0, y0) to (x1, y1). It moves the current
     * coordinate on the longer axis by step toward the end, and derives the other coordinate from
     * the line using fixed point with two decimal places. From (0, 0) to (10, 5) with xBase 4 and
     * step 2, x = 6 and y = ((6 - 10) * 100 * -5 / -10 + 500) / 100 = 3. The result is not stopped
     * at the end point.
     */
    public static short[] interpolatePoint(int x0, int y0, int x1, int y1, int xBase, int yBase, int step) {
        int outX;
        int outY;
        // The x-major branch is taken only when |dy| < |dx| and reads only xBase; ties take the
        // y-major branch, which reads only yBase.
        if (Math.abs(y1 - y0) < Math.abs(x1 - x0)) {
            if (x1 < x0) {
                step = -step;
            }
            outX = xBase + step;
            if (y0 != y1) {
                outY = ((((outX - x1) * 100) * (y0 - y1)) / (x0 - x1) + (y1 * 100)) / 100;
            } else {
                outY = y0;
            }
        } else {
            if (y1 < y0) {
                step = -step;
            }
            outY = yBase + step;
            if (x0 != x1) {
                outX = (((((outY - y1) * 100) * (x0 - x1)) / (y0 - y1)) / 100) + x1;
            } else {
                outX = x0;
            }
        }
        return new short[]{(short) outX, (short) outY};
    }
}
