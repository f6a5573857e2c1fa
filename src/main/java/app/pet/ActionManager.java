/*
 * Runs the in-world actions around the player: skill effects kept in a list sorted by y, ground
 * drops, taking off and landing, the choice of a skill's action, stack counting, NPC spawning and
 * overlay markers. dropLoot and the shop add drops, and landing from flight collects those near
 * the player. Several methods find a sprite slot the same way: they scan game.skillLists[1] for
 * the entry whose typeBits carry a given type id in bits 4..9, and fall back to slot 0. The static
 * flying flag is shared by all instances, and toggleFlight flips it.
 */
package app.pet;

import java.util.Vector;

/**
 * Holds the skill effects (bullets) and the item drops (drops). Each drop is a short[5] of id,
 * screen x, screen y, kind and count.
 */
public final class ActionManager
{
    /**
     * Taken from game.canvas in the constructor. It supplies the typeBits, spriteData and
     * purchases flags read here.
     */
    private GameUtil canvas;
    private GameContext game;
    /**
     * Ordered by ascending positions[1] through insertBullet. fireBullet reuses entries whose
     * state[3] is negative instead of growing the list.
     */
    protected Vector bullets;
    public Vector drops;
    /**
     * Five tile steps: the unit's own tile, then one step each way. dropLoot uses entry n for its
     * nth drop, so up to five drops land on distinct tiles; the shop uses entry 0.
     */
    public byte[][] offsets;
    static boolean flying;
    
    public ActionManager(final GameContext game) {
        this.drops = new Vector();
        this.offsets = new byte[][] { { 0, 0 }, { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };
        this.game = game;
        this.canvas = game.canvas;
    }
    
    /**
     * Starts a skill effect for action at (x, y). It reconfigures the first finished effect or
     * makes a new one, then inserts it by y. Example: a typeBits value of 0x2A5 carries type id
     * (0x2A5 >> 4) & 0x3F = 42, so it matches action 42.
     */
    protected final void fireBullet(final int x, final int y, final int direction, final int action, final int skillIndex, final Unit unit) {
        int n6 = 0;
        // Picks the skill list slot whose type id matches action. If none matches, slot 0 is used.
        for (int i = 0; i < this.game.skillLists[1].length; ++i) {
            final short n7 = this.game.skillLists[1][i];
            final int n8 = this.canvas.typeBits[n7];
            // bits 4..9 hold the type id
            if ((n8 >> 4 & 0x3F) == action) {
                n6 = i;
                break;
            }
        }
        int j = 0;
        int n9 = 0;
        // reuse a finished effect if there is one
        while (j < this.bullets.size()) {
            final SkillEffect skillEffect = (SkillEffect)this.bullets.elementAt(j);
            // A negative state[3] marks a finished effect. It is removed and reinserted so
            // the list stays sorted by y.
            if (skillEffect.state[3] < 0) {
                this.bullets.removeElementAt(j);
                // This flag stops the fallback below from also creating a new effect.
                n9 = 1;
                final short n11 = this.game.skillLists[1][n6];
                final int n12 = this.canvas.typeBits[n11];
                skillEffect.setup(x, y, this.canvas.spriteData[n11], n12, action, direction, skillIndex, unit, j);
                this.insertBullet(skillEffect, true);
                break;
            }
            ++j;
        }
        // No finished effect was found, so the list grows by one.
        if (n9 == 0) {
            final SkillEffect skillEffect2 = new SkillEffect(this.game);
            final short n14 = this.game.skillLists[1][n6];
            final int n15 = this.canvas.typeBits[n14];
            skillEffect2.setup(x, y, this.canvas.spriteData[n14], n15, action, direction, skillIndex, unit, this.bullets.size() + 1);
            this.insertBullet(skillEffect2, true);
        }
    }
    
    /**
     * Takes off when on the ground and lands when flying. The flag flips only when every check
     * passes and, on landing, when the move to a free tile goes through.
     */
    public final void toggleFlight(final byte b) {
        final int state = this.game.getState(2, 0, false);
        // Take-off is refused while getState(2, 0, false) is one of these values. Landing is still
        // allowed in them.
        if ((state == 0 || state == 8 || state == 15 || state == 18 || state == 19 || state == 24 || state == 31 || state == 32 || state == 40 || state == 42 || state == 43 || state == 44 || state == 48 || state == 51 || state == 54 || state == 55 || state == 56 || state == 57 || state == 58 || state == 59) && !ActionManager.flying) {
            return;
        }
        // The player's state[10] must be 0, 1, 11 or 12; otherwise nothing changes.
        final byte b2 = ((Unit)this.game.player).state[10];
        if (b2 != 0) {
            final byte b3 = ((Unit)this.game.player).state[10];
            if (b3 != 1) {
                final byte b4 = ((Unit)this.game.player).state[10];
                if (b4 != 11) {
                    final byte b5 = ((Unit)this.game.player).state[10];
                    if (b5 != 12) {
                        return;
                    }
                }
            }
        }
        final byte b6 = ((Unit)this.game.player).state[10];
        if (b6 == 6) {
            return;
        }
        final byte b7 = ((Unit)this.game.player).state[10];
        if (b7 == 9) {
            return;
        }
        ((Unit)this.game.player).state[6] = 0;
        if (ActionManager.flying) {
            // Landing looks up the nearest free tile from the player's attributes[0] and
            // attributes[1] and moves the player there.
            final short[] nearestFree = this.game.getNearestFree(((Unit)this.game.player).attributes[0], ((Unit)this.game.player).attributes[1], ((Unit)this.game.player).state[22], ((Unit)this.game.player).state[9]);
            final short n = nearestFree[0];
            final short n2 = nearestFree[1];
            // When moveUnit returns non-null, the method exits with flying still true, so the
            // next call runs this branch again.
            this.game.busy = true;
            final Unit moveUnit = this.game.moveUnit(n, n2, this.game.player.stateBits >> 16 & 0xFF, this.game.player.stateBits >>> 24, this.game.player, true, null, 3);
            if (moveUnit != null) {
                this.game.busy = false;
                return;
            }
            this.game.busy = false;
            ((Unit)this.game.player).state[22] = ((Unit)this.game.player).state[32];
            final Unit player = this.game.player;
            // Action 0 is used on landing; take-off uses action 12.
            player.setAction(b, b, 0);
            short[] array = null;
            // pick up drops lying within 7 pixels of the player
            for (int i = 0; i < this.drops.size(); ++i) {
                array = (short[])this.drops.elementAt(i);
                // The pickup box spans 7 pixels on each side: a drop at (100, 50) gives a box from
                // (93, 43) to (107, 57).
                final short[] array2 = { (short)(array[1] - 7), (short)(array[2] - 7), (short)(array[1] + 7), (short)(array[2] + 7) };
                if (this.game.player.collidesWith(array2)) {
                    if (this.game.player.grantReward(array[0], array[3], array[4], true)) {
                        // i-- makes the next pass read the entry that shifted into slot i. A drop
                        // that grantReward refuses stays on the ground.
                        this.drops.removeElementAt(i--);
                    }
                }
            }
        }
        else {
            final Unit player2 = this.game.player;
            player2.setAction(b, b, 12);
        }
        ActionManager.flying = !ActionManager.flying;
    }
    
    /**
     * Puts the unit into the action for skill kind array[3], but only from state[10] of 0, 1, 4 or
     * 7. Kinds 9 to 20 map to actions 13 to 24 (kind 15 gives 19), and kind 21 maps to 31. Any
     * other kind leaves the action unchanged yet still returns true. The player's movement is
     * reset even when unit is another unit or the call returns false.
     */
    public final boolean trySkill(final Unit unit, final byte[] array, final byte b) {
        this.game.player.resetMovement();
        if (unit.state[10] != 0 && unit.state[10] != 1 && unit.state[10] != 4 && unit.state[10] != 7) {
            return false;
        }
        switch (array[3]) {
            case 9: {
                unit.setAction(b, b, 13);
                break;
            }
            case 10: {
                unit.setAction(b, b, 14);
                break;
            }
            case 11: {
                unit.setAction(b, b, 15);
                break;
            }
            case 12: {
                unit.setAction(b, b, 16);
                break;
            }
            case 13: {
                unit.setAction(b, b, 17);
                break;
            }
            case 14: {
                unit.setAction(b, b, 18);
                break;
            }
            case 15: {
                unit.setAction(b, b, 19);
                break;
            }
            case 16: {
                unit.setAction(b, b, 20);
                break;
            }
            case 17: {
                unit.setAction(b, b, 21);
                break;
            }
            case 18: {
                unit.setAction(b, b, 22);
                break;
            }
            case 19: {
                unit.setAction(b, b, 23);
                break;
            }
            case 20: {
                unit.setAction(b, b, 24);
                break;
            }
            case 21: {
                unit.setAction(b, b, 31);
                break;
            }
        }
        return true;
    }
    
    // keeps the list sorted by y so effects are drawn back to front
    private boolean insertBullet(final SkillEffect skillEffect, final boolean b) {
        // A finished effect is not inserted, and false reports that nothing was added.
        if (skillEffect.state[3] < 0) {
            return false;
        }
        if (this.bullets.size() == 0) {
            this.bullets.addElement(skillEffect);
        }
        else {
            final short n = skillEffect.positions[1];
            int n2 = 0;
            int size = this.bullets.size() - 1;
            // After the two end checks below, the element at n2 has a smaller y than the new one
            // and the element at size has a larger one. The loop keeps that true while narrowing
            // them to neighbours.
            int n3 = (size + n2) / 2;
            // A tie with the first element goes in front of it, and a tie with the last goes
            // behind it.
            if (n <= ((SkillEffect)this.bullets.elementAt(n2)).positions[1]) {
                this.bullets.insertElementAt(skillEffect, n2);
            }
            else if (n >= ((SkillEffect)this.bullets.elementAt(size)).positions[1]) {
                this.bullets.insertElementAt(skillEffect, size + 1);
            }
            else {
                while (size - n2 > 1) {
                    final short n4 = ((SkillEffect)this.bullets.elementAt(n3)).positions[1];
                    // An equal y in the middle puts the new effect just after that match.
                    if (n == n4) {
                        n2 = n3;
                        break;
                    }
                    if (n > n4) {
                        n2 = n3;
                    }
                    else {
                        size = n3;
                    }
                    n3 = (n2 + size) / 2;
                }
                // Example: with ys 10, 20, 30, 40 and a new y of 25, mid 1 (20) moves n2 to 1 and
                // mid 2 (30) moves size to 2. The gap is then 1, so the effect goes in at index 2,
                // giving 10, 20, 25, 30, 40.
                this.bullets.insertElementAt(skillEffect, n2 + 1);
            }
        }
        return true;
    }
    
    /**
     * Returns 1 for action values 12 to 17 and 0 for all others, as a byte rather than a boolean.
     */
    public static byte isPetSkill(final byte b) {
        switch (b) {
            default: {
                return 0;
            }
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17: {
                return 1;
            }
        }
    }
    
    /**
     * Rolls up to five loot slots of the unit and stops after five drops. Slot n2 reads its kind
     * from state[49 + n2] and its item id or amount from attributes[15 + n2]. Its chance is
     * state[14 + n2] plus the player's effectTimers[7], compared with random(100).
     */
    final void dropLoot(final Unit unit) {
        int n = 0;
        int n2 = 0;
        // n2 walks the slots and n counts placed drops. continue still advances n2 but not n, so a
        // failed slot uses no tile offset. src is reused as the mapToScreen output for each drop.
        for (short[] src = new short[2]; n2 < 5 && n < 5; ++n2) {
            final int random = this.game.random(100);
            // The drop position is the unit's map tile plus offsets[n], so the first drop sits on
            // the unit's own tile.
            final int n3 = (short)unit.state[0] + this.offsets[n][0];
            final int n4 = (short)unit.state[1] + this.offsets[n][1];
            final short[] entry = new short[5];
            byte b = 1;
            switch (unit.state[n2 + 49]) {
                case 0: {
                    // A slot drops when random(100) is below the chance. Kind 0 also needs a
                    // positive amount, while the other kinds accept zero.
                    if (random >= unit.state[n2 + 14] + this.game.player.effectTimers[7] || unit.attributes[n2 + 15] <= 0) {
                        continue;
                    }
                    entry[3] = 4;
                    // The amount varies by n5 percent and doubles once purchases[2] is 1. Example:
                    // base 100 with n5 = -15 gives 100 + 100 * -15 / 100 = 85, and times 2 that is
                    // 170.
                    final int n5 = this.game.random(31) - 15;
                    entry[0] = (short)((unit.attributes[n2 + 15] + unit.attributes[n2 + 15] * n5 / 100) * (this.canvas.purchases[2] + 1));
                    break;
                }
                case 1: {
                    if (random >= unit.state[n2 + 14] + this.game.player.effectTimers[7] || unit.attributes[n2 + 15] < 0) {
                        continue;
                    }
                    // Slot kind 1 becomes drop kind 0 with a count of 1.
                    entry[3] = 0;
                    entry[0] = unit.attributes[n2 + 15];
                    break;
                }
                case 2: {
                    if (random >= unit.state[n2 + 14] + this.game.player.effectTimers[7] || unit.attributes[n2 + 15] < 0) {
                        continue;
                    }
                    entry[3] = 5;
                    // Slot kinds 2, 3 and 4 drop as kinds 5, 6 and 7 with a count of random(3) +
                    // 1.
                    b = (byte)(this.game.random(3) + 1);
                    entry[0] = unit.attributes[n2 + 15];
                    break;
                }
                case 3: {
                    if (random >= unit.state[n2 + 14] + this.game.player.effectTimers[7] || unit.attributes[n2 + 15] < 0) {
                        continue;
                    }
                    entry[3] = 6;
                    b = (byte)(this.game.random(3) + 1);
                    entry[0] = unit.attributes[n2 + 15];
                    break;
                }
                case 4: {
                    if (random >= unit.state[n2 + 14] + this.game.player.effectTimers[7] || unit.attributes[n2 + 15] < 0) {
                        continue;
                    }
                    entry[3] = 7;
                    b = (byte)(this.game.random(3) + 1);
                    entry[0] = unit.attributes[n2 + 15];
                    break;
                }
                case 9: {
                    // Slot kind 9 never drops.
                    continue;
                }
                default: {
                    break;
                }
            }
            ++n;
            this.game.mapToScreen(n3, n4, src);
            entry[1] = src[0];
            entry[2] = src[1];
            entry[4] = b;
            this.drops.addElement(entry);
        }
    }
    
    /**
     * Updates the stacks count. For n2 above 8 it changes only when bagItems[n][2] goes from
     * empty to filled or back to empty. Otherwise every change counts. Going over stackLimit
     * without b clamps the count and returns false.
     */
    final boolean adjustStat(final int n, final int n2, final int n3, final boolean b) {
        // The bag count is read before any change, so this must run before bagItems[n][2] is
        // updated. Example: with bagItems[n][2] = 3 and n3 = -3, 3 - 3 = 0 and stacks falls by
        // one. For n2 of 8 or less, an n3 of zero takes the else branch and lowers stacks.
        if (n2 > 8) {
            if (n3 > 0) {
                if (this.game.player.bagItems[n][2] <= 0) {
                    ++this.game.player.stacks;
                }
            }
            else if (n3 < 0 && this.game.player.bagItems[n][2] + n3 <= 0) {
                --this.game.player.stacks;
            }
        }
        else if (n3 > 0) {
            ++this.game.player.stacks;
        }
        else {
            --this.game.player.stacks;
        }
        // With b true, the count may pass stackLimit and the method returns true.
        if (this.game.player.stacks > this.game.player.stackLimit && !b) {
            this.game.player.stacks = this.game.player.stackLimit;
            return false;
        }
        return true;
    }
    
    /**
     * Creates a unit at (n4, n5) from the sprite slot with type id 36 and adds it to game.units.
     * It stores marker key n2 in state[8] and n3 in state[13], loads data set n6, and starts the
     * unit on the action in state[11].
     */
    final void spawnNpc(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        final Unit unit = new Unit(this.game);
        int j = 0;
        int n7 = 0;
        short[][] array = null;
        while (j < this.game.skillLists[1].length) {
            final short n8 = this.game.skillLists[1][j];
            final int n9 = this.game.canvas.typeBits[n8];
            if ((n9 >> 4 & 0x3F) == 36) {
                n7 = j;
                break;
            }
            ++j;
        }
        final short n10 = this.game.skillLists[1][n7];
        final int n11 = this.canvas.typeBits[n10];
        array = this.canvas.spriteData[n10];
        // A slot without sprite data still gets a unit, allocated with false.
        if (array == null) {
            unit.allocateArrays(false);
        }
        else {
            unit.allocateArrays(true);
        }
        unit.placeOnMap(n4, n5, array, n11, 0, n10);
        this.game.units.addElement(unit);
        // Sets state[8] and state[13] before loadFromData. setMarkers later finds units by
        // state[8].
        unit.state[8] = (byte)n2;
        unit.state[13] = (byte)n3;
        unit.loadFromData(1, n6, false);
        unit.setAction(unit.state[11], unit.state[11], 0);
        // Sets the two lowest dirty bits.
        this.game.dirtyFlags |= 0x3;
    }
    
    /**
     * Only mode n = 0 does anything. It changes the overlay on each unit with frames whose
     * state[8] equals n2. Marker n3 = 5 clears the overlay, and any other n3 picks frame n3 from
     * the sprite slot with type id 53.
     */
    final void setMarkers(final int n, final int n2, final int n3) {
        switch (n) {
            case 0: {
                for (int i = 0; i < this.game.units.size(); ++i) {
                    final Unit unit = (Unit)this.game.units.elementAt(i);
                    if (unit.frames != null && unit.state[8] == n2) {
                        switch (n3) {
                            default: {
                                int j = 0;
                                int n4 = 0;
                                while (j < this.game.skillLists[1].length) {
                                    final short n5 = this.game.skillLists[1][j];
                                    final int n6 = this.game.canvas.typeBits[n5];
                                    if ((n6 >> 4 & 0x3F) == 53) {
                                        n4 = j;
                                        break;
                                    }
                                    ++j;
                                }
                                unit.overlay = this.game.canvas.spriteData[this.game.skillLists[1][n4]][n3];
                                break;
                            }
                            case 5: {
                                unit.overlay = null;
                                break;
                            }
                        }
                    }
                }
                break;
            }
        }
    }
    
    static {
        ActionManager.flying = false;
    }
}
