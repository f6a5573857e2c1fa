/*
 * Runs the player's battle unit: it turns key presses and touches into movement, menu opening and
 * skill casts, keeps the experience and level curve, hands out gold and stock through one routine,
 * handles revival, and draws the HUD. Touch input goes through the same path as keys. updateBattle
 * first places twelve hotspots from layout points, then maps the touch to a key code so one switch
 * handles both. grantReward is the single entry for gold, stacked stock and single items;
 * resetBattle, applyBoxReward and pickRandomTarget all go through it. Several things are shared
 * between updateBattle and render: cooldowns, unitStats charge columns, the MP in stats[4], and
 * the message pairs queued by addMessage.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.Billing;

/**
 * Player-controlled actor: input handling, rewards, revive and HUD drawing.
 */
public final class BattleScene extends Actor {

    /**
     * World taken from the context at construction. Flags, record tables, hit testing, hotspots
     * and sprite drawing are all reached through it.
     */
    private GameUtil world;

    // cooldowns: 冷却
    protected int[] cooldowns = new int[6];

    /**
     * Unit id in each of the six skill slots, or -1 for an empty slot. Index i here lines up with
     * cooldowns[i], and with the HUD button drawn at layout point i + 3.
     */
    protected byte[] partySlots;
    /**
     * Only read in the combo branch of updateBattle, where a true value advances state[12] by one
     * step and is then cleared.
     */
    protected boolean pendingMove;
    protected boolean autoFight = false;

    // items
    protected Vector items = new Vector();
    protected short[][] itemTable = new short[8][11];
    /**
     * Rows are indexed by stock id. Column 0 is the id, 1 a kind tag (2 for item records, 1 for
     * goods), 2 the count capped at 99, and 3 and 4 values copied from the record tables. render
     * sums rows 0-3 and 4-7 as two counters.
     */
    protected short[][] inventory;
    /**
     * Same layout as inventory, with kind tag 3. It is filled only by kind 7 in grantReward, which
     * never consults the stock object.
     */
    protected short[][] equipment;

    protected short[][] skillTable;
    protected short skillLevel;

    protected short[][] statTable;
    protected short statLevel;

    protected short[][] buffTable;
    protected short buffLevel;

    protected short rageLevel;
    protected short comboCount;

    protected short maxPartySize = 8;
    protected short moveCost = 44;
    protected short escapeChance;
    protected short selectedSlot = 0;

    protected short[][] rewardTable;
    /**
     * {current experience, experience needed for the next level}. render uses the ratio for the
     * 63-pixel bar, and addExperience carries the surplus over on each level-up.
     */
    protected int[] expState = new int[]{0, 100};

    /**
     * Holds flat pairs: a message text followed by an int[]{y, colour}. Index size-2 is therefore
     * always the latest text and size/2 the pair count.
     */
    protected Vector messages = new Vector();
    protected int gold = 0;
    protected short battleTurn = 0;
    protected int[] damageDealt = new int[5];
    protected String cityName;
    protected String lastMessage;
    /**
     * Counts down once per updateBattle call. render shows cityName only while it is above zero.
     */
    protected byte toastTimer = 0;

    protected short enemyGold = 600;
    protected byte dropRate = 50;

    protected byte activeCharacter = -1;
    protected byte stanceIndex = 0;
    protected byte formationIndex = 0;

    protected short stageIndex = 0;

    protected short[] lootSlots = new short[4];
    protected short lootCount = 0;

    protected short[] reserveSlots = new short[4];

    protected boolean fleeing = false;
    protected boolean hidden = false;
    protected short alarmCount = 0;
    protected byte weatherType = 0;
    /**
     * The value 10 makes key 48 show the flight-not-opened notice instead of offering or using
     * flight.
     */
    protected short flightLevel = 10;
    protected boolean shieldOn = false;
    protected short shieldTimer = 0;
    protected boolean poisonOn = false;
    protected short poisonTimer = 0;
    protected boolean stunOn = false;
    protected short stunTimer = 0;
    protected boolean slowOn = false;
    protected short slowTimer = 0;
    protected boolean hasteOn = false;
    protected short hasteTimer = 0;
    protected boolean rageOn = false;
    protected short rageTimer = 0;
    protected boolean blessOn = false;
    protected short blessTimer = 0;
    protected boolean curseOn = false;
    protected short curseTimer = 0;

    protected byte difficulty;
    protected short encounterLevel;
    protected byte encounterType = 0;
    protected boolean bossFlag = false;

    /**
     * Rows are looked up by column 0 in selectCharacter, which sets column 3 of the matching row
     * to 1 and stores the row index in formationIndex.
     */
    protected byte[][] classTable = new byte[][]{
        {1, 5, 28, 2},
        {12, 18, 13, 0}
    };

    Actor targetUnit;
    protected byte defaultClass = 47;

    protected boolean victoryFlag = false;
    protected boolean defeatFlag = false;
    /**
     * Set only for the length of a synchronous run() call and cleared right after, so it is
     * non-null only while a purchase follow-up is executing.
     */
    private PurchaseTask reviveTask;

    // top-left corners of the on-screen touch buttons
    private static int[][] targetCoords = new int[12][2];

    public BattleScene(GameContext g) {
        super(g);
        this.world = g.world;
        // Starts near the top of the short range (32767 max).
        this.escapeChance = (short) 32000;
        // Runs the Actor setup after world is assigned, so world is already non-null for anything
        // the setup reaches through this object.
        initActor(true);
    }

    /**
     * Add experience to this unit.
     * @param amount 经验值
     * @param absolute 是否为绝对经验值
     */
    final void addExperience(int amount, boolean absolute) {
        // Relative gains are scaled by world flag 1 plus one. For example, 50 with the flag at 1
        // adds 100; startEndlessBattle sets that flag to 1, resetBattle back to 0.
        if (!absolute) {
            expState[0] += amount * (world.flags[1] + 1);
        } else {
            expState[0] += amount;
        }

        // A loop rather than an if, so one large gain can pass several thresholds. Example: 0/100
        // at stats[25]=1 plus 250 gives 150 left and a new threshold of 100+1*1+100=201, and the
        // loop stops because 150 < 201.
        while (expState[0] >= expState[1]) {
            // Level 255 is the ceiling. At the cap the surplus is dropped to 0, which also ends
            // the loop.
            if (stats[25] < 255) {
                expState[0] -= expState[1];
                // The threshold grows by the square of stats[25] as read before setStat runs, plus
                // 100, so each step costs more than the last.
                expState[1] += stats[25] * stats[25] + 100;
                setStat(stats[25] + 1, 1, true);
                // Refreshes state[47] from the length of the level table entry picked by
                // game.indexTable[0][1], so it follows the new level.
                state[47] = (byte) game.data.levelTable[game.indexTable[0][1]][1].length;
                game.player.level++;
                addMessage(game.strings[99] + stats[25] + game.strings[100]);
            } else {
                // Zeroing is what guarantees exit at the cap; without it the while condition would
                // stay true forever.
                expState[0] = 0;
            }
        }
    }

    /**
     * Reset battle state.
     */
    final void resetBattle() {
        // Clears column 1 of every unit's stats. The cooldown refill in updateBattle reads columns
        // 2 and 4, which are left as they are.
        for (int i = 0; i < game.player.unitStats.length; i++) {
            game.player.unitStats[i][1] = 0;
        }
        // Wipes every status flag, including the direction-reversal flag statusFlags[12] that
        // updateBattle consults.
        for (int i = 0; i < statusFlags.length; i++) {
            statusFlags[i] = 0;
        }
        stats[12] = 0;
        stats[23] = 0;

        // Fresh party with unit 0 in slot 0 and the other five slots empty (-1); the explicit
        // writes below store the same values again.
        partySlots = new byte[]{0, -1, -1, -1, -1, -1};
        damageDealt = new int[5];
        state[13] = 1;
        setStat(1, 0, false);
        selectedSlot = 0;

        partySlots[0] = 0;
        partySlots[1] = -1;
        partySlots[2] = -1;
        partySlots[3] = -1;
        partySlots[4] = -1;
        partySlots[5] = -1;
        formationIndex = 0;
        // Back to the starting curve: 0 experience toward a first threshold of 100.
        expState[0] = 0;
        expState[1] = 100;
        // World flags 0-3 go to 0. Flag 1 at 0 means relative experience in addExperience is not
        // multiplied.
        world.setFlag(0, 0);
        world.setFlag(1, 0);
        world.setFlag(2, 0);
        world.setFlag(3, 0);
        // Starting stock: 10 each of goods 0 and 4 through the kind 6 path, with no message. If a
        // count would pass 99 it is set to 99 instead.
        grantReward(0, 6, 10, false);
        grantReward(4, 6, 10, false);
        // Clears the four ready flags whose icons render draws in the row at the bottom of the
        // screen.
        potionReady = false;
        escapeReady = false;
        healReady = false;
        shieldReady = false;
    }

    /**
     * Reset to the preset slots 4-7.
     */
    final void startEndlessBattle() {
        // Preset party of units 4-7 in the first four slots, with slots 4 and 5 empty.
        partySlots = new byte[]{4, 5, 6, 7, -1, -1};
        damageDealt = new int[5];
        state[13] = 1;
        setStat(40, 2, false);
        stats[12] = 0;
        selectedSlot = 0;
        partySlots[0] = 4;
        partySlots[1] = 5;
        partySlots[2] = 6;
        partySlots[3] = 7;
        partySlots[4] = -1;
        partySlots[5] = -1;
        formationIndex = 0;
        expState[0] = 0;
        // With a first threshold of 10,000,000, addExperience needs that much before the first
        // level-up in this mode.
        expState[1] = 10000000;
        // Flags 0-3 all go to 1. Flag 1 doubles relative experience gains in addExperience.
        world.setFlag(0, 1);
        world.setFlag(1, 1);
        world.setFlag(2, 1);
        world.setFlag(3, 1);
        // Only goods 0 is granted here, unlike resetBattle, which also grants goods 4.
        grantReward(0, 6, 10, false);
    }

    /**
     * Linear search of classTable by column 0. Example: id 12 matches row 1, so row 1 column 3
     * becomes 1 and formationIndex 1. An id with no row changes nothing.
     */
    final void selectCharacter(int characterId) {
        for (int i = 0; i < classTable.length; i++) {
            if (characterId == classTable[i][0]) {
                classTable[i][3] = 1;
                formationIndex = (byte) i;
                return;
            }
        }
    }

    /**
     * Revives the unit where it fell. Entry is allowed when world flag 6 is 0, when revive charges
     * remain, or when the purchase call returns true. Because of the || short-circuit, the
     * purchase dialog only runs when the first two checks fail. Otherwise the game ends.
     */
    final void reviveInPlace() {
        // Raised before the checks and lowered once revival starts, so it stays true on the
        // game-over path.
        game.reviving = true;
        world.reviveFlag = false;
        if (world.flags[6] == 0 || world.reviveCharges > 0
                || Billing.purchase(MainMIDlet.app, world, "立即满血满魔原地复活，开启短时间无敌，共3次复活机会，只需2元。", "147", "10", "01", "01", 20)) {
            Billing.log("01", 0);
            world.reviveFlag = false;
            // Restarts the unit in movement state 0 at its current facing, before any dialog is
            // shown.
            startMove(state[9], state[11], 0);
            game.reviving = false;
            // Sets the player's revive timer to 200. The purchase text ties this to a short
            // invulnerable period.
            game.player.reviveTimer = 200;
            // With world flag 6 at 0 the revive is free and only announced. Charges are neither
            // checked nor spent.
            if (world.flags[6] == 0) {
                DialogHelper.of(game).show("不当心挂了？现在试玩大优惠，免费送你原地复活。", null, 2);
            } else {
                if (world.reviveCharges > 0) {
                    // Spends one charge only if the player confirms. Declining shows the failure
                    // dialog and sets gameOver, and the restore steps below still run after that.
                    if (DialogHelper.of(game).confirm("您还有" + world.reviveCharges + "次原地复活的机会，是否使用？", 0)) {
                        --world.reviveCharges;
                        this.reviveTask = new PurchaseTask(game);
                        reviveTask.run();
                        this.reviveTask = null;
                    } else {
                        DialogHelper.of(game).show("游戏失败", null, 2);
                        game.gameOver = true;
                    }
                } else {
                    // Reached only through a successful purchase: it grants 2 stored charges and
                    // runs the follow-up task.
                    world.reviveCharges = 2;
                    this.reviveTask = new PurchaseTask(game);
                    reviveTask.run();
                    this.reviveTask = null;
                }
            }

            // Drops queued events so nothing left over from before death is applied to the revived
            // unit.
            eventQueue.removeAllElements();

            // Clears status flags 8 through 14 (seven entries). Flags 0-7 and any above 14 are
            // kept.
            for (int i = 0; i < 7; i++) {
                statusFlags[i + 8] = 0;
            }

            state[43] = 0;
            state[75] = state[31];
            state[22] = state[32];
            // HP goes back to its maximum in vitals[1], and MP in stats[4] back to the maximum in
            // stats[6], matching the bars render draws from these pairs.
            vitals[0] = vitals[1];
            stats[4] = stats[6];
        } else {
            DialogHelper.of(game).show("游戏失败", null, 2);
            game.gameOver = true;

        }
    }

    /**
     * Add or remove an amount of something.
     * Kind 4 is gold, 5, 6 and 7 are stacked stock entries, any other kind a single item.
     */
    final boolean grantReward(int id, int kind, int amount, boolean notify) {

        // One-element array used as an out-parameter by GameUtil.readField to return a record's
        // name text.
        String[] nameOut = new String[]{""};
        //增加金钱的方法
        if (kind == 4) {
            // For gold the id argument is the signed amount and the amount argument is ignored.
            // For example, id -50 removes 50 and, with notify, shows the loss message.
            gold += id;
            // Capped at 999999 above; there is no lower bound applied here.
            if (gold > 999999) {
                gold = 999999;
            }
            if (id < 0) {
                if (notify) {
                    addMessage("失去 " + game.strings[41] + (-id));
                }
            } else if (notify) {
                addMessage("获得 " + game.strings[41] + (id));
            }
            // Marks views 2 and 3 dirty so displays of the new balance redraw.
            game.markDirty(2, true);
            game.markDirty(3, true);
        } else if (kind == 5) {
            // Kind 5 rows sit at id + slotOffset; hasEnoughResource uses the same offset for its
            // default kind. If the count would pass 99 the row is set to 99, stock.addItem is
            // skipped, and the method still returns true.
            if (inventory[id + game.player.slotOffset][2] + amount > 99) {
                inventory[id + game.player.slotOffset][2] = 99;
                if (notify) {
                    addMessage(game.strings[40]);
                }
            } else if (game.stock.addItem(id + game.player.slotOffset, GameUtil.readField(world.itemRecords, id, 2, 0, null, false), amount, false)) {
                // The row is filled only after stock.addItem accepts the change. Column 2
                // accumulates, so a negative amount lowers the stored count.
                inventory[id + game.player.slotOffset][0] = (short) (id + game.player.slotOffset);
                inventory[id + game.player.slotOffset][1] = (short) (2);
                inventory[id + game.player.slotOffset][2] += amount;
                inventory[id + game.player.slotOffset][3] = (short) (GameUtil.readField(world.itemRecords, id, 2, 0, null, false));
                inventory[id + game.player.slotOffset][4] = (short) (GameUtil.readField(world.itemRecords, id, 6, 0, null, false));

                // Takes the part of the display name before the first '/', e.g. "Potion/desc"
                // gives "Potion".
                GameUtil.readField(game.data.itemRecords, id, 0, 0, nameOut, false);
                nameOut[0] = GameUtil.split(nameOut[0], '/')[0];
                if (amount < 0) {
                    if (notify) {
                        addMessage("失去 " + nameOut[0] + " X" + -amount);
                    }
                } else if (notify) {
                    addMessage("获得 " + nameOut[0] + " X" + amount);
                }
            } else {
                // Rejected by the stock object: shows strings[39] when asked and returns false
                // without touching the row.
                if (notify) {
                    addMessage(game.strings[39]);
                }
                return false;
            }
        } else if (kind == 6) {
            // Goods are indexed by id directly with no offset. Otherwise this follows the kind 5
            // rules, with the goods table supplying columns 3 and 4.
            if (inventory[id][2] + amount > 99) {
                inventory[id][2] = 99;
                if (notify) {
                    addMessage(game.strings[40]);
                }
            } else if (game.stock.addItem(id, GameUtil.readField(world.goodsTable, id, 1, 0, null, false), amount, false)) {
                inventory[id][0] = (short) id;
                inventory[id][1] = (short) (1);
                inventory[id][2] += amount;
                inventory[id][3] = (short) (GameUtil.readField(world.goodsTable, id, 1, 0, null, false));
                inventory[id][4] = (short) (GameUtil.readField(world.goodsTable, id, 14, 0, null, false));

                GameUtil.readField(game.data.goodsTable, id, 0, 0, nameOut, false);
                nameOut[0] = GameUtil.split(nameOut[0], '/')[0];
                if (amount < 0) {
                    if (notify) {
                        addMessage("失去 " + nameOut[0] + " X" + -amount);
                    }
                } else if (notify) {
                    addMessage("获得 " + nameOut[0] + " X" + amount);
                }
            } else {
                if (notify) {
                    addMessage(game.strings[39]);
                }
                return false;
            }
        } else if (kind == 7) {
            // Gear never goes through stock.addItem, so apart from the 99 cap this branch always
            // succeeds.
            if (equipment[id][2] + amount > 99) {
                equipment[id][2] = 99;
                if (notify) {
                    addMessage(game.strings[40]);
                }
            } else {
                equipment[id][0] = (short) id;
                equipment[id][1] = (short) (3);
                equipment[id][2] += amount;
                equipment[id][3] = (short) (GameUtil.readField(world.gearTable, id, 1, 0, null, false));
                equipment[id][4] = (short) (GameUtil.readField(world.gearTable, id, 10, 0, null, false));

                GameUtil.readField(game.data.gearTable, id, 0, 0, nameOut, false);
                nameOut[0] = GameUtil.split(nameOut[0], '/')[0];
                if (amount < 0) {
                    if (notify) {
                        addMessage("失去 " + nameOut[0] + " X" + -amount);
                    }
                } else if (notify) {
                    addMessage("获得 " + nameOut[0] + " X" + amount);
                }
            }
        } //物品的增加
        else if (game.stock.addItem(id, 1, amount, false)) {
            // Any other kind is a single item. stock.addItem has already accepted the change, and
            // here only the displayed name is fetched.
            GameUtil.readField(game.data.nameTable, id, 0, 0, nameOut, false);
            nameOut[0] = GameUtil.split(nameOut[0], '/')[0];
            if (amount < 0) {
                // Removes the first entry of items whose id and kind both match the call. Entries
                // added below store 0 as their kind, so only a kind 0 call matches them.
                for (int index = 0; index < items.size(); ++index) {
                    short[] entry = (short[]) items.elementAt(index);
                    if (id == entry[0] && kind == entry[1]) {
                        items.removeElementAt(index);
                        break;
                    }
                }

                if (notify) {
                    addMessage("失去 " + nameOut[0] + " X" + -amount);
                }
            } else {
                // Each gain appends one 11-short entry regardless of amount. Column 2 is fixed at
                // 1 and columns 3 and 10 come from the name table.
                short[] entry;
                (entry = new short[11])[0] = (short) id;
                entry[1] = (short) (0);
                entry[2] = (short) (1);
                entry[3] = (short) (GameUtil.readField(world.nameTable, id, 1, 0, null, false));
                entry[4] = 0;
                entry[5] = 0;
                entry[6] = 0;
                entry[7] = 0;
                entry[8] = 0;
                entry[9] = 0;
                entry[10] = (short) (GameUtil.readField(world.nameTable, id, 14, 0, null, false));
                items.addElement(entry);
                if (notify) {
                    addMessage("获得 " + nameOut[0] + " X" + amount);
                }

                // Items 40 and 41 also mark views 23 and 31 dirty.
                if (id == 40) {
                    game.markDirty(23, true);
                }

                if (id == 41) {
                    game.markDirty(31, true);
                }

                // Eight fixed item ids each set one entry of game.unlocks, in order 0-7: 13, 175,
                // 176, 177, 178, 208, 223 and 227.
                if (id == 13) {
                    game.unlocks[0] = 1;
                }

                if (id == 175) {
                    game.unlocks[1] = 1;
                }

                if (id == 176) {
                    game.unlocks[2] = 1;
                }

                if (id == 177) {
                    game.unlocks[3] = 1;
                }

                if (id == 178) {
                    game.unlocks[4] = 1;
                }

                if (id == 208) {
                    game.unlocks[5] = 1;
                }

                if (id == 223) {
                    game.unlocks[6] = 1;
                }

                if (id == 227) {
                    game.unlocks[7] = 1;
                }

                // Marks view 32 dirty for every single-item gain.
                game.markDirty(32, true);
            }
        } else {
            // The stock rejected a single item: shows strings[39] if asked and reports failure. It
            // is the only failing case besides the kind 5 and 6 rejections.
            if (notify) {
                addMessage(game.strings[39]);
            }
            return false;
        }
        return true;
    }

    /**
     * Queues a text plus its {y, colour} record. It also clears game.dialogOpen, which lets
     * render's message banner draw again.
     */
    private void addMessage(String msg) {
        game.dialogOpen = false;
        // Index size-2 is the latest text. If that text is strings[39], new messages are dropped
        // until it changes, so a run of rejections cannot flood the queue.
        if (messages.size() > 1 && game.strings[39].equals(messages.elementAt(messages.size() - 2).toString())) {
            return;
        }
        // The y grows by one line height per queued pair. Example: with one pair queued and
        // lineHeight 16 the new one sits at screenH-14; render only shows a pair at or above
        // screenH-30.
        int[] rect = new int[]{GameUtil.screenH - 30 + messages.size() / 2 * world.lineHeight, 0xFFFFFF};
        messages.addElement(msg);
        messages.addElement(rect);
    }

    /**
     * Use a goods item: type 9 refills HP, type 10 refills MP, type 14 opens a lucky bag.
     */
    final void applyBoxReward(int boxIndex) {
        // Field 1 of the goods record picks the effect; any other type does nothing but still
        // marks views 28 and 29 dirty at the end.
        int rewardType = GameUtil.readField(game.data.goodsTable, boxIndex, 1, 0, null, false);
        if (rewardType == 9) {
            int minAmount = GameUtil.readField(game.data.goodsTable, boxIndex, 3, 0, null, false);
            // Heals ten times field 3 and clamps to maximum HP. Example: field 3 = 5 restores 50,
            // so 95/120 becomes 120, not 145.
            int heal = minAmount * 10;
            vitals[0] += heal;
            if (vitals[0] > vitals[1]) {
                vitals[0] = vitals[1];
            }
            ++game.healCount;
        } else if (rewardType == 10) {
            int minAmount = GameUtil.readField(game.data.goodsTable, boxIndex, 3, 0, null, false);
            int restore = minAmount * 10;
            stats[4] += restore;
            if (stats[4] > stats[6]) {
                stats[4] = stats[6];
            }
            ++game.restoreCount;
        } else if (rewardType == 14) {
            Vector rewards = new Vector();
            String[] nameOut = new String[]{""};

            // A lucky bag has three reward slots. Slot s keeps its type in field 3s+2, its item or
            // base value in 3s+3 and its chance in 3s+4.
            for (int slot = 0; slot < 3; ++slot) {
                int type = GameUtil.readField(game.data.goodsTable, boxIndex, slot * 3 + 2, 0, null, false);
                int prob = GameUtil.readField(game.data.goodsTable, boxIndex, slot * 3 + 4, 0, null, false);
                int roll = game.randomInt(100);
                // A slot pays out only when its type is non-zero and the roll comes in under its
                // chance. Example: chance 30 means roll values 0-29 grant it.
                if (type != 0 && roll < prob) {
                    int itemId = GameUtil.readField(game.data.goodsTable, boxIndex, slot * 3 + 3, 0, null, false);
                    // Quantity is drawn once per slot and used by the item-record, goods and gear
                    // cases. Case 1 always gives 1 and case 4 ignores it.
                    int count = game.randomInt(3) + 1;
                    switch (type) {
                        case 1:
                            // Type 1 goes through the single-item path of grantReward with kind 0,
                            // so removing it later with kind 0 would match.
                            grantReward(itemId, 0, 1, false);
                            GameUtil.readField(game.data.nameTable, itemId, 0, 0, nameOut, false);
                            nameOut[0] = GameUtil.split(nameOut[0], '/')[0];
                            rewards.addElement(nameOut[0] + " X" + 1);
                            break;
                        case 2:
                            Vector matches = new Vector();

                            // Picks among item records whose field 4 shares itemId's tens group.
                            // The loop stops at index size/2 - 2 inclusive.
                            for (int i = 0; i <= world.itemRecords.size() / 2 - 2; ++i)
                                if (GameUtil.readField(world.itemRecords, i, 4, 0, null, false) / 10 == itemId / 10) {
                                    // A units digit of 0 accepts the whole group, so 30 matches
                                    // field 4 values 30-39, while 32 matches only records with
                                    // field 4 = 32.
                                    if (itemId % 10 == 0) {
                                        matches.addElement(i + "");
                                    } else if (GameUtil.readField(world.itemRecords, i, 4, 0, null, false) % 10 == itemId % 10) {
                                        matches.addElement(i + "");
                                    }
                                }

                            if (matches.size() > 0) {
                                // The chosen record index is cast to byte before use, so it fits
                                // the byte range only for indexes up to 127.
                                itemId = (byte) Integer.parseInt(matches.elementAt((byte) game.randomInt(matches.size())).toString());
                                grantReward(itemId, 5, count, false);
                                GameUtil.readField(game.data.itemRecords, itemId, 0, 0, nameOut, false);
                                nameOut[0] = GameUtil.split(nameOut[0], '/')[0];
                                rewards.addElement(nameOut[0] + " X" + count);
                            }
                            break;
                        case 3:
                            grantReward(itemId, 6, count, false);
                            GameUtil.readField(game.data.goodsTable, itemId, 0, 0, nameOut, false);
                            nameOut[0] = GameUtil.split(nameOut[0], '/')[0];
                            rewards.addElement(nameOut[0] + " X" + count);
                            break;
                        case 4:
                            // Local gold is a percent offset in -20..20 and shadows the field.
                            // Example: base 200 at -20 gives 200 + 200*-20/100 = 160.
                            int gold = game.randomInt(41) - 20;
                            // Passes the value as the id, because the kind 4 branch of grantReward
                            // treats id as the gold amount.
                            grantReward(itemId + itemId * gold / 100, 4, 0, false);
                            rewards.addElement("金钱" + (itemId + itemId * gold / 100));
                            break;
                        case 5:
                            grantReward(itemId, 7, count, false);
                            GameUtil.readField(game.data.gearTable, itemId, 0, 0, nameOut, false);
                            nameOut[0] = GameUtil.split(nameOut[0], '/')[0];
                            rewards.addElement(nameOut[0] + " X" + count);
                    }
                }
            }

            // Joins up to three reward names with commas into one dialog line; an empty list gets
            // the nothing-inside message instead.
            if (rewards.size() > 0) {
                String second = "";
                String third = "";
                String first = rewards.elementAt(0).toString();
                if (rewards.size() > 1) {
                    second = "," + rewards.elementAt(1).toString();
                }

                if (rewards.size() > 2) {
                    third = "," + rewards.elementAt(2).toString();
                }

                DialogHelper.of(game).show("恭喜你获得了" + first + second + third, null, 2);
            } else {
                DialogHelper.of(game).show("福袋里什么都没，谢谢参与", null, 2);
            }
        }

        // Marks views 28 and 29 dirty after every use, whatever the type.
        game.markDirty(28, true);
        game.markDirty(29, true);
    }

    /**
     * Check if player can afford a resource cost.
     */
    final boolean hasEnoughResource(int kind, int id, int amount) {
        // Kind 0 compares the player's coins against 100 per unit. Example: amount 3 needs at
        // least 300.
        if (kind == 0) {
            if (game.player.coins >= amount * 100) return true;
        } else if (kind == 1) {
            if (game.countOwned(id, true, true) >= amount) return true;
        } else if (kind == 2) {
            if (game.countOwned(id, false, false) >= amount) return true;
        } else {
            // The default kind applies the slotOffset used for kind 5 rows in grantReward, so the
            // count is checked on the same index that grant writes.
            if (game.countOwned(id + game.player.slotOffset, false, false) >= amount) return true;
        }
        return false;
    }

    /**
     * True for slot values 0-4. The cooldown and arc formulas divide by 1 whichever way this goes.
     */
    private static boolean isValidSlot(int slot) {
        return slot >= 0 && slot <= 4;
    }

    /**
     * Main battle update - processes input, movement, combat.
     */
    final void updateBattle(int key, boolean keyReleased, int touch) {
        // Decrements once per call; render keeps the city name visible until it reaches 0.
        if (toastTimer > 0) {
            toastTimer--;
        }

        // A slot's charge in column 4 refills to its full value in column 2 only once that slot's
        // cooldown entry is 0. Casting below zeroes the charge and sets the cooldown.
        for (int cd = 0; cd < 6; cd++) {
            if (partySlots[cd] >= 0 && unitStats[partySlots[cd]][4] < unitStats[partySlots[cd]][2] &&
                    cooldowns[cd] == 0) {
                unitStats[partySlots[cd]][4] = unitStats[partySlots[cd]][2];
            }
        }

        // With no key and no touch the unit idles: a released key drops any state other than 0 or
        // 12 back to 12 when flying or 0 on the ground. In state 11 it sets pendingReturn for
        // tryMove and returns early.
        if (key == 0 && touch == 0) {
            game.dirtyFlags |= 1;
            if (keyReleased && state[10] != 0 && state[10] != 12) {
                if (Game.flying) {
                    this.startMove(state[9], state[11], 12);
                } else {
                    this.startMove(state[9], state[11], 0);
                }
            }
            if (state[10] == 11) {
                pendingReturn = true;
                return;
            }
        } else if (state[10] != 8 && state[10] != 5) {
            int px = -1;
            boolean hit = false;
            if (touch != 0) {
                // touch position is packed as (x << 16) | y
                int x = touch >> 16;
                // The low 16 bits of the packed value are the y coordinate; the mask is the char
                // constant 0xFFFF.
                int y = touch & '\uffff';
                // A touch inside this fixed area also rebuilds the world view before normal hit
                // handling.
                int[] toggleArea = new int[]{157, 287, 176, 306};
                if (GameUtil.contains(toggleArea, x, y)) {
                    world.rebuildView();
                }

                short[] slot;
                // Each layout point is moved up and left by 27 to centre a 54x54 hotspot, which is
                // tied to the key code this switch handles. The corners are kept in targetCoords.
                slot = world.hitTest(null, world.camera, GameUtil.screenW / 2, GameUtil.screenH / 2, 0, 3);
                targetCoords[0][0] = slot[0] - 27;
                targetCoords[0][1] = slot[1] - 27;
                world.setHotspot(0, slot[0] - 27, slot[1] - 27, 54, 54, 49);
                slot = world.hitTest(null, world.camera, GameUtil.screenW / 2, GameUtil.screenH / 2, 0, 4);
                targetCoords[1][0] = slot[0] - 27;
                targetCoords[1][1] = slot[1] - 27;
                world.setHotspot(1, slot[0] - 27, slot[1] - 27, 54, 54, 51);
                slot = world.hitTest(null, world.camera, GameUtil.screenW / 2, GameUtil.screenH / 2, 0, 5);
                targetCoords[2][0] = slot[0] - 27;
                targetCoords[2][1] = slot[1] - 27;
                world.setHotspot(2, slot[0] - 27, slot[1] - 27, 54, 54, 55);
                slot = world.hitTest(null, world.camera, GameUtil.screenW / 2, GameUtil.screenH / 2, 0, 6);
                targetCoords[3][0] = slot[0] - 27;
                targetCoords[3][1] = slot[1] - 27;
                world.setHotspot(3, slot[0] - 27, slot[1] - 27, 54, 54, 57);
                slot = world.hitTest(null, world.camera, GameUtil.screenW / 2, GameUtil.screenH / 2, 0, 11);
                targetCoords[4][0] = slot[0] - 27;
                targetCoords[4][1] = slot[1] - 27;
                world.setHotspot(4, slot[0] - 27, slot[1] - 27, 54, 54, 48);
                slot = world.hitTest(null, world.camera, GameUtil.screenW / 2, GameUtil.screenH / 2, 0, 7);
                targetCoords[5][0] = slot[0] - 27;
                targetCoords[5][1] = slot[1] - 27;
                world.setHotspot(5, slot[0] - 27, slot[1] - 27, 54, 54, 42);
                slot = world.hitTest(null, world.camera, GameUtil.screenW / 2, GameUtil.screenH / 2, 0, 8);
                targetCoords[6][0] = slot[0] - 27;
                targetCoords[6][1] = slot[1] - 27;
                world.setHotspot(6, slot[0] - 16, slot[1] - 16, 54, 54, 35);
                slot = world.hitTest(null, world.camera, GameUtil.screenW / 2, GameUtil.screenH / 2, 0, 12);
                targetCoords[7][0] = slot[0] - 27;
                targetCoords[7][1] = slot[1] - 27;
                world.setHotspot(7, slot[0] - 16, slot[1] - 16, 54, 54, 53);
                slot = world.hitTest(null, world.camera, GameUtil.screenW / 2, GameUtil.screenH / 2, 0, 18);
                targetCoords[8][0] = slot[0] - 27;
                targetCoords[8][1] = slot[1] - 27;
                world.setHotspot(8, slot[0] - 27, slot[1] - 27, 54, 54, 56);
                slot = world.hitTest(null, world.camera, GameUtil.screenW / 2, GameUtil.screenH / 2, 0, 15);
                targetCoords[9][0] = slot[0] - 27;
                targetCoords[9][1] = slot[1] - 27;
                world.setHotspot(9, slot[0] - 27, slot[1] - 27, 54, 54, 54);
                slot = world.hitTest(null, world.camera, GameUtil.screenW / 2, GameUtil.screenH / 2, 0, 16);
                targetCoords[10][0] = slot[0] - 27;
                targetCoords[10][1] = slot[1] - 27;
                world.setHotspot(10, slot[0] - 27, slot[1] - 27, 54, 54, 50);
                slot = world.hitTest(null, world.camera, GameUtil.screenW / 2, GameUtil.screenH / 2, 0, 17);
                targetCoords[11][0] = slot[0] - 27;
                targetCoords[11][1] = slot[1] - 27;
                world.setHotspot(11, slot[0] - 27, slot[1] - 27, 54, 54, 52);
                // The touch becomes whichever hotspot key it lands in, so the switch below serves
                // touch and keys alike.
                key = world.hitTestKey(x, y);
            }

            // Direction keys come in pairs sharing one direction: 54/-4 give 1, 52/-3 give 3,
            // 56/-2 give 0 and 50/-1 give 2. They act only in idle states.
            switch (key) {
                case -4:
                case 54:
                    if (isIdleState(state[10])) {
                        // A positive statusFlags[12] reverses the controls, swapping 1 with 3 and
                        // 0 with 2.
                        if (statusFlags[12] <= 0) {
                            px = 1;
                        } else {
                            px = 3;
                        }
                    }
                    break;
                case -3:
                case 52:
                    if (isIdleState(state[10])) {
                        if (statusFlags[12] <= 0) {
                            px = 3;
                        } else {
                            px = 1;
                        }
                    }
                    break;
                case -2:
                case 56:
                    if (isIdleState(state[10])) {
                        if (statusFlags[12] <= 0) {
                            px = 0;
                        } else {
                            px = 2;
                        }
                    }
                    break;
                case -1:
                case 50:
                    if (isIdleState(state[10])) {
                        if (statusFlags[12] <= 0) {
                            px = 2;
                        } else {
                            px = 0;
                        }
                    }
                    break;
                case -5:
                case 53:
                    // Looks at the tile ahead along the state[22] heading. A unit there with
                    // frames and ability 7 triggers its effect and opens panel 18; otherwise the
                    // menu opens and hit drives the combo logic below.
                    short[] r = game.findPath(stats[0], stats[1], state[22], state[9]);
                    short tx = r[0];
                    short ty = r[1];
                    Actor target;
                    if ((target = game.findUnitAt(tx, ty, selectedTile >> 16 & 255, selectedTile >>> 24, this, true, null, 3)) != null && target != this
                            && target.frames != null && target.hasAbility(7)) {
                        Effect effect = new Effect(target.state[8], 7, game.makeAnimation(-1, target.state[8], 0, false), target);
                        game.effects.addElement(effect);
                        game.data.nextScene = 4;
                        game.openPanel(0, 18, true);
                    } else {
                        this.openMenu();
                        hit = true;
                    }
                    break;
                case 48:
                    // Key 48 does nothing useful until flightLevel leaves its initial 10.
                    if (this.flightLevel == 10) {
                        DialogHelper.of(game).show("未开启飞行剧情", null, 2);
                        game.dirtyFlags |= 1;
                        world.refreshView();
                        world.rebuildView();
                    } else {
                        // Flight must be bought when world flag 7 is not 1, flag 6 is non-zero and
                        // the unit is not flying. Success sets flag 7 so later presses go to
                        // useSlot. Otherwise the press calls stock.useSlot with the facing.
                        if (world.flags[7] != 1 && world.flags[6] != 0 && !Game.flying) {
                            if (Billing.purchase(MainMIDlet.app, world, "立即开启飞行功能，无视地形限制，躲避怪物，拾取宝箱，只需2元。", "147", "10", "02", "01", 20)) {
                                Billing.log("02", 0);
                                world.flags[7] = 1;
                                this.reviveTask = new PurchaseTask(game);
                                reviveTask.run();
                                this.reviveTask = null;
                                DialogHelper.of(game).show(game.strings[104], null, 2);
                            }
                        } else {
                            game.stock.useSlot(state[9]);
                        }

                        game.dirtyFlags |= 1;
                        world.refreshView();
                        world.rebuildView();
                    }
                    break;
                case 49:
                    // A skill cast needs four things: the slot holds a unit, that unit's charge is
                    // full, MP covers getCost, and the stock allows the use. Then state[44]
                    // records the unit and MP is paid.
                    if (partySlots[0] >= 0 && unitStats[partySlots[0]][4] >= unitStats[partySlots[0]][2]
                            && stats[4] >= this.getCost(partySlots[0]) && game.stock.canUse(this, unitStats[partySlots[0]], state[9])) {
                        state[44] = partySlots[0];
                        stats[4] -= this.getCost(partySlots[0]);
                        // The cooldown is the duration in column 2 times 1000/50. Example: 3 gives
                        // 60, and render sweeps the arc as a share of that value.
                        cooldowns[0] = unitStats[partySlots[0]][2] * 1000 / 50 / (isValidSlot(partySlots[0]) ? 1 : 1);
                        // Zeroing the charge keeps the slot unusable until the refill loop at the
                        // top sees its cooldown back at 0.
                        unitStats[partySlots[0]][4] = 0;
                    }

                    game.dirtyFlags |= 1;
                    world.refreshView();
                    world.rebuildView();
                    break;
                case 57:
                    if (partySlots[3] >= 0 && unitStats[partySlots[3]][4] >= unitStats[partySlots[3]][2]
                            && stats[4] >= this.getCost(partySlots[3]) && game.stock.canUse(this, unitStats[partySlots[3]], state[9])) {
                        state[44] = partySlots[3];
                        stats[4] -= this.getCost(partySlots[3]);
                        cooldowns[3] = unitStats[partySlots[3]][2] * 1000 / 50 / (isValidSlot(partySlots[3]) ? 1 : 1);
                        unitStats[partySlots[3]][4] = 0;
                    }

                    game.dirtyFlags |= 1;
                    world.refreshView();
                    world.rebuildView();
                    break;
                case 51:
                    if (partySlots[1] >= 0 && unitStats[partySlots[1]][4] >= unitStats[partySlots[1]][2]
                            && stats[4] >= this.getCost(partySlots[1]) && game.stock.canUse(this, unitStats[partySlots[1]], state[9])) {
                        state[44] = partySlots[1];
                        stats[4] -= this.getCost(partySlots[1]);
                        cooldowns[1] = unitStats[partySlots[1]][2] * 1000 / 50 / (isValidSlot(partySlots[1]) ? 1 : 1);
                        unitStats[partySlots[1]][4] = 0;
                    }

                    game.dirtyFlags |= 1;
                    world.refreshView();
                    world.rebuildView();
                    break;
                case 55:
                    if (partySlots[2] >= 0 && unitStats[partySlots[2]][4] >= unitStats[partySlots[2]][2]
                            && stats[4] >= this.getCost(partySlots[2]) && game.stock.canUse(this, unitStats[partySlots[2]], state[9])) {
                        state[44] = partySlots[2];
                        stats[4] -= this.getCost(partySlots[2]);
                        cooldowns[2] = unitStats[partySlots[2]][2] * 1000 / 50 / (isValidSlot(partySlots[2]) ? 1 : 1);
                        unitStats[partySlots[2]][4] = 0;
                    }

                    game.dirtyFlags |= 1;
                    world.refreshView();
                    world.rebuildView();
                    break;
                case 35:
                    // Cycles the view mode 0, 1, 2 and back to 0.
                    ++game.viewMode;
                    if (game.viewMode > 2) {
                        game.viewMode = 0;
                    }

                    game.refreshView();
                    game.dirtyFlags |= 1;
                    world.refreshView();
                    world.rebuildView();
                    break;
                case 42:
                    if (partySlots[4] >= 0 && unitStats[partySlots[4]][4] >= unitStats[partySlots[4]][2]
                            && stats[4] >= this.getCost(partySlots[4]) && game.stock.canUse(this, unitStats[partySlots[4]], state[9])) {
                        state[44] = partySlots[4];
                        stats[4] -= this.getCost(partySlots[4]);
                        cooldowns[4] = unitStats[partySlots[4]][2] * 1000 / 50 / (isValidSlot(partySlots[4]) ? 1 : 1);
                        unitStats[partySlots[4]][4] = 0;
                    }

                    game.dirtyFlags |= 1;
                    world.refreshView();
                    world.rebuildView();
            }

            // Combo handling after the menu key. From state 0 or 1 it starts attack state 3 with
            // the combo step and state[42] cleared.
            if (hit) {
                switch (state[10]) {
                    case 0:
                    case 1:
                        state[12] = 0;
                        state[42] = 0;
                        this.startMove(state[9], state[11], 3);
                        break;
                    case 3:
                        // Near the end of the current animation (last four frames), a pending
                        // press advances the combo step. Past 4 it wraps to 0.
                        if (state[6] > this.frames[state[7]].length - 4) {
                            if (pendingMove) {
                                ++state[12];
                                pendingMove = false;
                            }

                            if (state[12] > 4) {
                                state[12] = 0;
                            }
                        }
                        break;
                    case 13:
                    case 14:
                    case 15:
                    case 17:
                    case 18:
                    case 19:
                    case 21:
                    case 22:
                    case 23:
                        // In this group of states, reaching the last four frames resets the combo
                        // step to 0 and discards any pending press.
                        if (state[6] > this.frames[state[7]].length - 4) {
                            if (pendingMove) {
                                pendingMove = false;
                            }

                            state[12] = 0;
                        }
                        break;
                }
                game.dirtyFlags |= 1;
            }

            // A turn or step applies only when a direction was chosen. It also cancels any
            // pendingReturn set while idle.
            if (px >= 0) {
                pendingReturn = false;
                // Facing a new direction only turns the unit and keeps its current state; a second
                // press in the same direction starts walking.
                if (state[9] != px) {
                    this.startMove(px, px, state[10]);
                } else if (state[10] != 1 && state[10] != 11) {
                    if (Game.flying) {
                        this.startMove(px, px, 11);
                    } else {
                        this.startMove(px, px, 1);
                    }

                    state[6] = 1;
                    game.dirtyFlags |= 1;
                }
            }

        }
    }

    /**
     * The states in which direction keys are accepted: 0, 1, 11 and 12.
     */
    private static boolean isIdleState(byte state) {
        return state == 0 || state == 1 || state == 11 || state == 12;
    }

    /**
     * Try to move in the current direction.
     */
    final boolean tryMove(int cost) {
        // The step direction is twice the heading in state[22]. A pending return overrides it with
        // 0 and puts the unit in state 12 first.
        byte dir = (byte) (state[22] << 1);
        if (pendingReturn) {
            dir = 0;
            this.startMove(state[9], state[11], 12);
            pendingReturn = false;
        }

        // Asks for the target tile of one step, then checks that tile for another unit.
        short[] check = game.findPath(stats[0], stats[1], dir, state[9]);
        short x = check[0];
        short y = check[1];
        Actor blocker;
        if ((blocker = game.findUnitAt(x, y, selectedTile >> 16 & 255,
                selectedTile >>> 24, this, true, null, 3)) != null && blocker != this) {
            // cost 1 lets an occupying unit stop the move. A frameless occupant returns true; one
            // with ability 4 fires its effect, opens panel 18 and returns true.
            if (cost == 1) {
                if (blocker.frames == null) {
                    return true;
                }
                if (blocker.hasAbility(4)) {
                    Effect effect = new Effect(blocker.state[8], 4, game.makeAnimation(-1, blocker.state[8], 0, false), blocker);
                    game.effects.addElement(effect);
                    game.data.nextScene = 4;
                    game.openPanel(0, 18, true);
                    return true;
                }
            }

            // Frameless occupants never block, so with any other cost only units that have frames
            // stop the step.
            if (blocker.frames == null) {
                blocker = null;
            }
        }

        if (blocker == null) {
            stats[0] = x;
            stats[1] = y;
            // After moving, the coarse position in state[0] and state[1] comes from resolveTile,
            // and dirty bit 2 is raised.
            short[] resolved = game.resolveTile(stats[0], stats[1], null, true);
            state[0] = (byte) resolved[0];
            state[1] = (byte) resolved[1];
            game.dirtyFlags |= 2;
        }

        // False covers both a completed step and one blocked by a framed unit; true only reports
        // the two cost-1 cases above.
        return false;
    }

    /**
     * Render the HUD: bars, skill buttons, timer and messages.
     */
    final void render(Graphics g) {
        // Nothing is drawn without frames or while hidden.
        if (this.frames == null) {
            return;
        }

        if (this.hidden) {
            return;
        }

        world.drawSprite(g, world.camera, GameUtil.screenW / 2, GameUtil.screenH / 2, 0, -1, null);
        short[] p1 = null;

        short[] p3 = world.hitTest(null, world.camera, GameUtil.screenW / 2, GameUtil.screenH / 2, 0, 0);
        // Bar lengths scale current over max. Example: HP 30/120 gives 66*30/120 = 16 pixels out
        // of 66; MP uses the same 66 and experience 63.
        int hpWidth = 66 * this.vitals[0] / this.vitals[1];
        p1 = new short[]{p3[0], p3[1], (short) (hpWidth + p3[0]), (short) (p3[1] + 7)};
        world.drawSprite(g, world.camera, p3[0], p3[1], 1, 0, p1);
        p3 = world.hitTest(null, world.camera, GameUtil.screenW / 2, GameUtil.screenH / 2, 0, 1);
        int mpWidth = 66 * this.stats[4] / this.stats[6];
        p1 = new short[]{p3[0], p3[1], (short) (mpWidth + p3[0]), (short) (p3[1] + 7)};
        world.drawSprite(g, world.camera, p3[0], p3[1], 1, 1, p1);
        p3 = world.hitTest(null, world.camera, GameUtil.screenW / 2, GameUtil.screenH / 2, 0, 2);
        int expWidth = 63 * this.expState[0] / this.expState[1];
        p1 = new short[]{p3[0], p3[1], (short) (expWidth + p3[0]), (short) (p3[1] + 3)};
        world.drawSprite(g, world.camera, p3[0], p3[1], 1, 2, p1);
        // The row of ready icons starts a third of the way down plus 15, 20 pixels above the
        // bottom edge, with one icon every 15 pixels.
        short px = (short) (GameUtil.screenH / 3 + 15);
        short py = (short) (GameUtil.screenH - 20);
        g.setColor(1827328);
        if (this.potionReady) {
            world.drawSprite(g, world.camera, px + 10, py, 8, 3, null);
        }

        if (this.escapeReady) {
            world.drawSprite(g, world.camera, px + 25, py, 8, 7, null);
        }

        if (this.healReady) {
            world.drawSprite(g, world.camera, px + 40, py, 8, 11, null);
        }

        if (this.shieldReady) {
            world.drawSprite(g, world.camera, px + 55, py, 8, 18, null);
        }

        if (game.timerShown) {
            int timeValue;
            // elapsedTicks counts 1200 per minute and 20 per second. Example: 2500 ticks shows
            // 02:05, and single digits get a leading 0.
            if ((timeValue = game.elapsedTicks / 1200) < 10) {
                game.data.drawImageText(g, GameUtil.screenW - 75, 35, "0" + timeValue, false, null, 7, 15);
            } else {
                game.data.drawImageText(g, GameUtil.screenW - 75, 35, timeValue + "", false, null, 7, 15);
            }

            game.data.drawImageText(g, GameUtil.screenW - 44, 35, ":", false, null, 7, 15);
            if ((timeValue = game.elapsedTicks % 1200 / 20) < 10) {
                game.data.drawImageText(g, GameUtil.screenW - 75 + 40, 35, "0" + timeValue, false, null, 7, 15);
            } else {
                game.data.drawImageText(g, GameUtil.screenW - 75 + 40, 35, timeValue + "", false, null, 7, 15);
            }
        }

        int fontHeight = this.world.font.getHeight();
        int rightX = GameUtil.screenW - 66;
        if (this.toastTimer > 0) {
            g.setFont(this.world.font);
            GameUtil.drawString(this.cityName, rightX + 63, 48, g, 16777215, 0, 24);
        }

        // The alarm count is right-aligned to the @ mark by shifting left 25 pixels per digit;
        // four or more digits all use the 100-pixel shift.
        if (this.alarmCount > 0) {
            game.data.drawImageText(g, GameUtil.screenW - 45, fontHeight + 60, "@", false, null, 7, 13);
            if (this.alarmCount < 10) {
                game.data.drawImageText(g, GameUtil.screenW - 45 - 25, fontHeight + 60, this.alarmCount + "", false, null, 12, 25);
            } else if (this.alarmCount < 100) {
                game.data.drawImageText(g, GameUtil.screenW - 45 - 50, fontHeight + 60, this.alarmCount + "", false, null, 12, 25);
            } else if (this.alarmCount < 1000) {
                game.data.drawImageText(g, GameUtil.screenW - 45 - 75, fontHeight + 60, this.alarmCount + "", false, null, 12, 25);
            } else {
                game.data.drawImageText(g, GameUtil.screenW - 45 - 100, fontHeight + 60, this.alarmCount + "", false, null, 12, 25);
            }
        }

        short index;
        // Two counters, each summing column 2 of four inventory rows: rows 0-3 for the first and
        // rows 4-7 for the second (index<<2 plus 0-3).
        for (index = 0; index < 2; ++index) {
            short[] pos = world.hitTest(null, world.camera, GameUtil.screenW / 2, GameUtil.screenH / 2, 0, index + 9);
            world.drawSprite(g, world.camera, pos[0] - 6, pos[1] - 6, 9, index + 8, null);
            short total = 0;

            for (int j = 0; j < 4; ++j) {
                total = (short) (total + inventory[(index << 2) + j][2]);
            }

            // The number is nudged left as it gains digits so it stays centred on the icon.
            if (total > 99) {
                game.data.drawImageText(g, pos[0] - 4, pos[1] + 2, total + "", false, null, 6, 5);
            } else if (total > 9) {
                game.data.drawImageText(g, pos[0], pos[1] + 2, total + "", false, null, 6, 5);
            } else {
                game.data.drawImageText(g, pos[0] + 4, pos[1] + 2, total + "", false, null, 6, 5);
            }
        }

        for (index = 0; index < 6; ++index) {
            short[] pos = world.hitTest(null, world.camera, GameUtil.screenW / 2, GameUtil.screenH / 2, 0, index + 3);
            px = pos[0];
            py = pos[1];
            if (partySlots[index] >= 0) {
                game.data.drawSprite(g, game.data.camera, px, py, 8, partySlots[index], null);
                // A unit whose cost exceeds current MP gets frame 28 drawn over its slot icon.
                if (stats[4] < this.getCost(partySlots[index])) {
                    game.data.drawSprite(g, game.data.camera, px, py, 8, 28, null);
                }

                if (unitStats[partySlots[index]][4] < unitStats[partySlots[index]][2]) {
                    // The arc sweep is the share of the full cooldown still remaining. Example: 30
                    // of 60 gives 180 degrees, drawn from 95 degrees under a 15x15 clip.
                    int sweep = cooldowns[index] * 360 / (unitStats[partySlots[index]][2] * 1000 / 50)
                            / (isValidSlot(partySlots[index]) ? 1 : 1);
                    g.setClip(px - 7, py - 8, 15, 15);
                    g.setColor(1973790);
                    g.fillArc(px - 9 - 4, py - 11 - 4, 28, 28, 95, sweep);
                }
            }

            // Frame for the slot label: indexes 0-5 map to frames 1, 3, 7, 9, 14 and 15.
            world.drawSprite(g, world.camera, px - 7, py - 11, 6, index < 2 ? index * 2 + 1 : (index < 4 ? 2 * (index + 1) + 1 : index + 10), null);
        }

        short[] pos = world.hitTest(null, world.camera, GameUtil.screenW / 2, GameUtil.screenH / 2, 0, 11);
        px = pos[0];
        py = pos[1];
        world.drawSprite(g, world.camera, px - 7, py - 11, 6, 0, null);
        pos = world.hitTest(null, world.camera, GameUtil.screenW / 2, GameUtil.screenH / 2, 0, 12);
        px = pos[0];
        py = pos[1];
        world.drawSprite(g, world.camera, px - 2, py - 3, 6, 5, null);
        int[] line;
        // Skipped while a dialog is open. addMessage clears that flag so the banner comes back.
        if (!game.dialogOpen) {
            for (index = 0; index < this.messages.size() / 2; ++index) {
                if (index == 0) {
                    this.world.fillRect(g, -20, 250, GameUtil.screenW + 40, 30, 1248525, 12, 12, 1, 8, 0);
                }

                // Only the first queued pair is ever drawn; the loop stops after index 0.
                if (index > 0) {
                    break;
                }

                line = (int[]) this.messages.elementAt(1);
                // The text shows only while the pair's stored y is at or above screenH-30, which
                // holds for a message queued when the list was empty.
                if (line[0] <= GameUtil.screenH - 30) {
                    GameUtil.drawText(this.messages.elementAt(0).toString(), GameUtil.screenW / 2,
                            250 + (30 - this.world.font.getHeight()) / 2, g, 16777215, 0, 17);
                }
            }
        }

        // Restores the full-screen clip that the cooldown arcs narrowed, so later drawing is not
        // cut off.
        g.setClip(0, 0, GameUtil.screenW, GameUtil.screenH);
    }

    /**
     * Open the in-battle menu.
     */
    final boolean openMenu() {
        // Always succeeds; updateBattle uses the true result by setting hit after calling it.
        game.openPanel(2, 0, false);
        return true;
    }

    /**
     * Grant a random kind-5 item whose class matches encounterLevel.
     */
    final void pickRandomTarget() {
        // Uses the same tens-group match as lucky bag type 2, keyed on encounterLevel: a units
        // digit of 0 accepts the whole group, otherwise an exact match is needed.
        Vector matches = new Vector();

        // Scans record indexes 0 through size/2 - 2 inclusive.
        for (int i = 0; i <= this.world.itemRecords.size() / 2 - 2; ++i) {
            if (GameUtil.readField(this.world.itemRecords, i, 4, 0, null, false) / 10 == this.encounterLevel / 10) {
                if (this.encounterLevel % 10 == 0) {
                    matches.addElement(i + "");
                } else if (GameUtil.readField(this.world.itemRecords, i, 4, 0, null, false) % 10 == this.encounterLevel % 10) {
                    matches.addElement(i + "");
                }
            }
        }

        if (matches.size() > 0) {
            // The quantity comes from player.selectedIndex, the pick goes through the kind 5 path
            // with a message shown, and nothing is granted when no record matches.
            this.grantReward((byte) Integer.parseInt(matches.elementAt((byte) game.randomInt(matches.size())).toString()), 5, game.player.selectedIndex, true);
        }
    }

    /**
     * MP cost of a unit, read from field 3 of its costTable record. Casting compares it with
     * stats[4], and render greys the slot when MP is short.
     */
    private short getCost(int slot) {
        short cost = (short) GameUtil.readField(game.data.costTable, slot, 3, 0, null, false);
        return cost;
    }
}
