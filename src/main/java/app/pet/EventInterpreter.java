/*
 * Runs packed int event scripts for the game and drives the per-tick behaviour of non-player
 * units. executeCommands reads words of game.scripts[scriptIndex] from commandPos and runs each
 * word whose kind and event filter match the script record. It then moves on, or stops with a
 * nextState code and commandPos left on the stopping word, or returns early after clearing the
 * queue, or drops the record from game.scriptQueue once the list is exhausted or missing.
 * updateActor moves each unit between the AI modes in state[29] through chase, retreat,
 * performQueuedAction and resetAi, with checkStuck as a separate reset. moveToward, actorsSettled
 * and waitForArrival are polled waits that redraw through resetAndRedraw until their condition
 * holds.
 */
package app.pet;

import java.util.Vector;
import unnamed.Purchase;

public final class EventInterpreter {
    /**
     * Game state that every command reads and writes. Only the one-argument constructor sets it,
     * so a record built by the four-argument constructor must be passed to executeCommands of an
     * instance built with a game rather than used on its own.
     */
    private GameContext game;
    /**
     * Screen object taken from game.screen at construction; input reset, counters, cooldowns and
     * HUD flags go through it, and a later change to game.screen is not seen here.
     */
    private GameUtil display;
    /**
     * Row of game.scripts this record runs; startScript always uses 0.
     */
    int scriptIndex;
    /**
     * Matched against the event filter in bits 24-27 of each word. Opcode 12 overwrites it with
     * the chosen option plus one, and the value 16 makes executeCommands drop the record before
     * reading any word.
     */
    int eventType;
    /**
     * Index of the next word to read, kept between calls so a script stopped by a waiting command
     * resumes at that word; it equals the script length only once every word has been passed.
     */
    int commandPos;
    /**
     * Must equal bits 28-31 of a word for the word to run. Kind 4 also makes each matching word
     * settle the player first and makes executeCommands report true.
     */
    private int commandKind;
    /**
     * Written by opcode 1 sub-op 0 and read by sub-op 1 as the map argument. It lives on the
     * worker, not on the script record, so the two words may come from different scripts, and a
     * sub-op 1 with no earlier sub-op 0 uses 0.
     */
    private int storedValue;
    /**
     * Holds a Dialog only while its open() call runs and is set back to null right after.
     */
    private Dialog pendingScene;
    /**
     * Unit the script acts on. Opcode 5 resets it, opcode 14 reads its position and needs it
     * non-null, and when it is set the result tail stores into its attributes[2] instead of
     * calling accessState.
     */
    Unit target;
    /**
     * Code left for the caller when a word stops the script. Here 1 and 2 report the two outcomes
     * of a test, 3 a failed requirement, 5 a menu choice and 8 a warp, while 6, 7, 9, 10, 11, 12,
     * 14 and 15 come from the other waiting commands.
     */
    int nextState;
    /**
     * Bit mask filled by markKey from opcode 10 sub-ops 10, 11 and 12; sub-op 12 marks and then
     * clears it to 0 before sending its key.
     */
    private int pressedKeys = 0;

    /**
     * Builds the worker that runs scripts and unit AI against one game; its own script fields keep
     * their defaults.
     */
    public EventInterpreter(GameContext game) {
        this.game = game;
        this.display = game.screen;
    }

    /**
     * Builds a script record. The second argument becomes commandKind, not an opcode; commandPos
     * starts at 0 and game stays null.
     */
    public EventInterpreter(final int scriptIndex, final int eventCommandKind, final int eventType, final Unit target) {
        this.scriptIndex = scriptIndex;
        this.commandKind = eventCommandKind;
        this.eventType = eventType;
        this.target = target;
    }

    /**
     * Runs words of currentScript until one stops it or the list ends. Words ending in break
     * command advance commandPos and continue; those ending in break outer leave commandPos on the
     * current word. Returns true when a kind-4 word matched or opcode 1 sub-op 1 reloaded the map,
     * and false from opcode 9 mode 6 after it opens the menu.
     */
    final boolean executeCommands(final EventInterpreter currentScript) {
        boolean handled = false;

        // A missing script row or eventType 16 removes the record at once. Vector.removeElement
        // does nothing for a record that was never queued, such as those built by startScript.
        if (this.game.scripts[currentScript.scriptIndex] == null || currentScript.eventType == 16) {
            this.game.scriptQueue.removeElement(currentScript);
            return handled;
        }

        // Resumes at the saved position; a new record starts at 0.
        int i = currentScript.commandPos;
        // Command word: kind in bits 28-31, event filter in bits 24-27 (0 matches any), opcode in bits 20-23.
        outer:
        while (i < this.game.scripts[currentScript.scriptIndex].length) {
            command: {
                int eventFilter;
                // Example: with commandKind 2 and eventType 3, a word whose top byte is 0x23 or
                // 0x20 runs, while 0x21 or 0x13 is skipped but still advances commandPos.
                if ((this.game.scripts[currentScript.scriptIndex][i] >> 28 & 15) == currentScript.commandKind
                        && ((eventFilter = this.game.scripts[currentScript.scriptIndex][i] >> 24 & 15) == 0
                                || eventFilter == currentScript.eventType)) {
                    // Before a kind-4 word the player is settled, but only when no path step is
                    // queued and state[10] is not 2. While flying the player takes action 12 in
                    // place; otherwise state[75] and state[22] are reset from state[31] and
                    // state[32] and the player idles.
                    if (currentScript.commandKind == 4) {
                        if (this.game.player.pathQueue.size() == 0 && this.game.player.state[10] != 2) {
                            if (ActionManager.flying) {
                                this.game.player.setAction(this.game.player.state[9], this.game.player.state[11], 12);
                            } else {
                                this.game.player.state[75] = this.game.player.state[31];
                                this.game.player.state[22] = this.game.player.state[32];
                                this.game.player.setAction(this.game.player.state[9], this.game.player.state[11], 0);
                            }
                        }
                        // resetInput runs once per matching kind-4 word, before the opcode itself.
                        this.display.resetInput();
                        handled = true;
                    }
                    // Bits 20-23 select the opcode. Only opcode 2, and opcode 1 with sub-op 2 or
                    // 3, leave this switch normally and reach the result tail; every other case
                    // ends with break command, break outer or return.
                    switch (this.game.scripts[currentScript.scriptIndex][i] >> 20 & 15) {
                        // Opcode 5 resets the target. Bits 14-19 go to state[13], bit 13 and bits
                        // 2-12 go to loadFromData, and bits 0-1 become the facing of an idle
                        // action. Without a target the word does nothing.
                        case 5: {
                            if (currentScript.target != null) {
                                final int set10Dir = this.game.scripts[currentScript.scriptIndex][i] >> 14 & 63;
                                final int immobile = this.game.scripts[currentScript.scriptIndex][i] >> 13 & 1;
                                final int setDuration = this.game.scripts[currentScript.scriptIndex][i] >> 2 & 2047;
                                final int unfreeze = this.game.scripts[currentScript.scriptIndex][i] & 3;
                                currentScript.target.state[13] = (byte) set10Dir;
                                currentScript.target.loadFromData(immobile, setDuration, false);
                                currentScript.target.setAction(unfreeze, unfreeze, 0);
                            }
                            break command;
                        }
                        case 6: {
                            final int causeAlter = this.game.scripts[currentScript.scriptIndex][i] >> 18 & 3;
                            int causeDir = this.game.scripts[currentScript.scriptIndex][i] >> 10 & 255;
                            // The low ten bits carry an offset of 500, so 0-1023 becomes -500 to
                            // 523; low bits 520 give 20. Selector bits 18-19 choose the action
                            // code passed on: 0 gives 4, 1 gives 0, 2 gives 6, 3 gives 5.
                            final int sendDir = (this.game.scripts[currentScript.scriptIndex][i] & 1023) - 500;
                            int arrivalAction = 0;

                            switch (causeAlter) {
                                case 0: {
                                    arrivalAction = 4;
                                    break;
                                }
                                case 1: {
                                    arrivalAction = 0;
                                    break;
                                }
                                case 2: {
                                    arrivalAction = 6;
                                    break;
                                }
                                case 3: {
                                    arrivalAction = 5;
                                    break;
                                }
                                case 4: {
                                    arrivalAction = 7;
                                    break;
                                }
                                default:
                                    break;
                            }
                            // For selector 0 the value in bits 10-17 is replaced by ten times the
                            // signed amount, so low bits 520 send 200.
                            if (causeAlter == 0) {
                                causeDir = sendDir * 10;
                            }
                            // If grantReward refuses, a record {value, pixelX, pixelY, action, amount}
                            // is queued in effects.drops. It is placed at the tile offset from
                            // the player by effects.offsets[0].
                            if (!this.game.player.grantReward(causeDir, arrivalAction, sendDir, true)) {
                                final short[] dirInfo = new short[5];
                                final short[] coords = new short[2];
                                final int tx = (short) this.game.player.state[0] + this.game.effects.offsets[0][0];
                                final int ty = (short) this.game.player.state[1] + this.game.effects.offsets[0][1];
                                dirInfo[0] = (short) causeDir;
                                dirInfo[3] = (short) arrivalAction;
                                dirInfo[4] = (short) sendDir;
                                this.game.tileToPixel(tx, ty, coords);
                                dirInfo[1] = coords[0];
                                dirInfo[2] = coords[1];
                                this.game.effects.drops.addElement(dirInfo);
                            }
                            break command;
                        }
                        // Opcode 0 starts a warp: bits 14-19 pick the map, bits 10-13 the entry
                        // and bits 4-9 the facing. The warp timer restarts at 0 and the script
                        // stops with nextState 8.
                        case 0: {
                            final int map = this.game.scripts[currentScript.scriptIndex][i] >> 14 & 63;
                            final int entry = this.game.scripts[currentScript.scriptIndex][i] >> 10 & 15;
                            final int facing = this.game.scripts[currentScript.scriptIndex][i] >> 4 & 63;
                            this.game.warpMap = map;
                            this.game.warpEntry = entry;
                            this.game.warpTimer = 0;
                            this.game.warpFacing = facing;
                            currentScript.nextState = 8;
                            break outer;
                        }
                        // Opcode 7 adds the low 17 bits (0-131071) to progress, gold or experience
                        // for selector 0, 1 or 2 in bits 17-19; selectors 3-7 do nothing. Example:
                        // selector 2 with low bits 500 adds 500 experience.
                        case 7: {
                            final int equipFacing = this.game.scripts[currentScript.scriptIndex][i] >> 17 & 7;
                            final int ap = this.game.scripts[currentScript.scriptIndex][i] & 131071;
                            switch (equipFacing) {
                                case 0: {
                                    this.game.player.addProgress(ap, true);
                                    break;
                                }
                                case 1: {
                                    final GameScreen player = this.game.player;
                                    player.gold += ap;
                                    break;
                                }
                                case 2: {
                                    final GameScreen player2 = this.game.player;
                                    player2.experience += ap;
                                    break;
                                }
                                default:
                                    break;
                            }
                            break command;
                        }
                        // Opcode 1 works across two words. Sub-op 0 in bits 18-19 stores bits
                        // 10-17 in storedValue. A later sub-op 1 loads map storedValue with bits
                        // 10-17 and 2-9 as a tile x and y and bits 0-1 as the fourth argument.
                        // Sub-ops 2 and 3 only reach the result tail.
                        case 1: {
                            final int spawnTargetType = this.game.scripts[currentScript.scriptIndex][i] >> 18 & 3;
                            final int spawnDir = this.game.scripts[currentScript.scriptIndex][i] >> 10 & 255;
                            final int causeType = this.game.scripts[currentScript.scriptIndex][i] >> 2 & 255;
                            final int valueLoc = this.game.scripts[currentScript.scriptIndex][i] & 3;
                            if (spawnTargetType == 0) {
                                this.storedValue = spawnDir;
                                break command;
                            }
                            if (spawnTargetType == 1) {
                                final int valueDir = this.storedValue;
                                final int locAlter = valueLoc;
                                final int causeRadius = causeType;
                                final int causeDuration = spawnDir;
                                final int valueType = valueDir;
                                final EventInterpreter currentEvent = this;
                                // teleporting is raised before loadMap, so the load runs with it
                                // set.
                                this.game.teleporting = true;
                                currentEvent.game.loadMap(valueType, causeDuration, causeRadius, locAlter, false);
                                final short[] mapCoords = new short[2];
                                // The camera target is the pixel position of the tile one step
                                // from that tile, in the direction GameContext.DIRS gives for the
                                // player's state[9].
                                currentEvent.game.tileToPixel(causeDuration + GameContext.DIRS[currentEvent.game.player.state[9]][0], causeRadius + GameContext.DIRS[currentEvent.game.player.state[9]][1], mapCoords);
                                currentEvent.game.cameraX = mapCoords[0];
                                currentEvent.game.cameraY = mapCoords[1];
                                currentEvent.game.setCamera(currentEvent.game.cameraX, currentEvent.game.cameraY, false, false);
                                // The sprite list is rebuilt with the player alone, and the fade
                                // value is set to 127 for the new map.
                                currentEvent.game.sprites.removeAllElements();
                                currentEvent.game.addSprite(currentEvent.game.player);
                                currentEvent.game.fadeAlpha = 127;
                                // Clearing scriptQueue drops every pending script, this record
                                // included, and true is returned without updating commandPos.
                                this.game.scriptQueue.removeAllElements();
                                return true;
                            }
                            break;
                        }
                        // Opcode 2 has no action of its own; it only passes its low 20 bits to the
                        // result tail.
                        case 2: {
                            break;
                        }
                        // Opcode 3 passes bits 12-19, 5-11 and 0-4 to game.grantReward, unlike
                        // opcode 6, which calls the player's grantReward.
                        case 3: {
                            final int reqType = this.game.scripts[currentScript.scriptIndex][i] >> 12 & 255;
                            final int reqId = this.game.scripts[currentScript.scriptIndex][i] >> 5 & 127;
                            final int reqAmount = this.game.scripts[currentScript.scriptIndex][i] & 31;
                            this.game.grantReward(reqType, reqId, reqAmount, true);
                            break command;
                        }
                        // Opcode 4 handles game flags and counters: operator in bits 17-19,
                        // comparedTo in bits 10-16, comparator in bits 5-9 and a signed amount in
                        // bits 0-4. Each operator reads these fields in its own way.
                        case 4: {
                            final int operator = this.game.scripts[currentScript.scriptIndex][i] >> 17 & 7;
                            final int comparedTo = this.game.scripts[currentScript.scriptIndex][i] >> 10 & 127;
                            final int comparator = this.game.scripts[currentScript.scriptIndex][i] >> 5 & 31;
                            // The five low bits carry an offset of 15, giving -15 to 16; low bits
                            // 20 give 5 and low bits 3 give -12.
                            final int result = (this.game.scripts[currentScript.scriptIndex][i] & 31) - 15;
                            switch (operator) {
                                case 0: {
                                    // Operator 0 works by comparator: 1 sets the timer, 2 turns
                                    // auto-run on for comparedTo 0 and off for 1, 3 branches on
                                    // the timer, 4 clears it, and other values do nothing.
                                    switch (comparator) {
                                        case 1: {
                                            // The timer is set in units of 600, so comparedTo 2
                                            // gives 1200.
                                            this.game.timer = 600 * comparedTo;
                                            break;
                                        }
                                        case 2: {
                                            if (comparedTo == 0) {
                                                this.game.autoRun = true;
                                                break;
                                            }
                                            if (comparedTo == 1) {
                                                this.game.autoRun = false;
                                            }
                                            break;
                                        }
                                        case 3: {
                                            // A running timer gives nextState 1 and an expired one
                                            // gives 2; both stop the script.
                                            if (this.game.timer > 0) {
                                                this.game.accessState(0, 18, true);
                                                currentScript.nextState = 1;
                                                break outer;
                                            }
                                            this.game.accessState(0, 18, true);
                                            currentScript.nextState = 2;
                                            break outer;
                                        }
                                        case 4: {
                                            this.game.timer = 0;
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                    break;
                                }
                                // Operator 1 calls accessState(0, 17, true), stores comparator and
                                // comparedTo as bitIndex and menuMode, empties the task list and
                                // sets a command cooldown of 4.
                                case 1: {
                                    this.game.accessState(0, 17, true);
                                    this.game.bitIndex = (byte) comparator;
                                    this.game.menuMode = (byte) comparedTo;
                                    this.game.tasks.removeAllElements();
                                    this.game.tasks.trimToSize();
                                    this.display.commandCooldown = 4;
                                    break;
                                }
                                // Operator 2 picks one action by comparedTo from 1 to 15. Values 1
                                // to 3 are purchase gates, 4 to 9 set a player menu flag and
                                // switch to a menu state, and 10 to 15 each set a single flag or
                                // advance the stage.
                                case 2: {
                                    // comparedTo 1 skips the purchase once counters[6] is
                                    // positive, clearing flying when counters[7] is 0, and stops
                                    // with nextState 1. Otherwise Purchase.buy is asked. Only on
                                    // success is the result saved, counters[6] set, a Dialog
                                    // opened and nextState 1 set. A refused purchase ends the word
                                    // without stopping the script.
                                    if (comparedTo == 1) {
                                        if (this.display.counters[6] > 0) {
                                            if (this.display.counters[7] == 0) {
                                                ActionManager.flying = false;
                                            }
                                            this.game.accessState(0, 18, true);
                                            currentScript.nextState = 1;
                                            break outer;
                                        }
                                        // Purchase.buy receives the MIDlet, the display, a prompt
                                        // text and fixed code arguments; only its boolean result
                                        // is used.
                                        if (Purchase.buy(MainMIDlet.instance, this.display, "\u795e\u79d8\u5973\u4e3b\u89d2\u5373\u5c06\u767b\u573a\uff0c\u4e0e\u96c5\u513f\u7684\u7231\u60c5\u5c06\u8d70\u5411\u4f55\u65b9\uff0c\u96f7\u4fee\u80fd\u5426\u4e0e\u5c0f\u78a7\u59ec\u5b8c\u5a5a\uff0c\u60f3\u77e5\u9053\u5973\u738b\u548c\u6b7b\u795e\u7a76\u7adf\u85cf\u7740\u4f55\u7b49\u79d8\u5bc6\u5417\uff0c\u7acb\u5373\u5f00\u542f\u5168\u90e8\u5267\u60c5\uff0c\u4eab\u53d7\u672c\u5e74\u5ea6\u89d2\u8272\u6e38\u620f\u7684\u8bf8\u795e\u76db\u5bb4\uff0c\u4ec5\u97004\u5143\u3002", "147", "10", "00", "01", 40)) {
                                            Purchase.save("00", 0);
                                            ActionManager.flying = false;
                                            this.display.counters[6] = 1;
                                            (this.pendingScene = new Dialog(this.game)).open();
                                            // The Dialog is opened and released in one step, so
                                            // pendingScene is null again before the script stops.
                                            this.pendingScene = null;
                                            this.game.accessState(0, 18, true);
                                            currentScript.nextState = 1;
                                            break outer;
                                        }
                                    } else if (comparedTo == 2) {
                                        // comparedTo 2 and 3 differ from 1. When their counter is
                                        // already 1 the purchase call is skipped, but the save,
                                        // the counter write, the Dialog and nextState 1 all still
                                        // run. A refused purchase leaves with break, so the script
                                        // continues.
                                        if (this.display.counters[3] != 1 && !Purchase.buy(MainMIDlet.instance, this.display, "\u7acb\u5373\u4e0e\u5951\u7ea6\u6b66\u5668\u5b9a\u4e0b\u8a93\u8a00\uff0c\u89e3\u9664\u6240\u6709\u5951\u7ea6\u6b66\u5668\u7684\u5c01\u5370\uff0c\u5404\u79cd\u5730\u56fe\u6b66\u5668\u4f60\u6765\u62ff\uff0c\u4ec5\u97002\u5143\u3002", "147", "10", "04", "01", 20)) {
                                            break;
                                        }
                                        Purchase.save("04", 0);
                                        this.display.counters[3] = 1;
                                        (this.pendingScene = new Dialog(this.game)).open();
                                        this.pendingScene = null;
                                        this.game.accessState(0, 18, true);
                                        currentScript.nextState = 1;
                                        break outer;
                                    } else if (comparedTo == 3) {
                                        // With counters[4] at 0 a DialogManager message is shown
                                        // before the purchase is offered; a value other than 0 or
                                        // 1 skips the message and still asks.
                                        if (this.display.counters[4] == 0) {
                                            DialogManager.get(this.game).show("\u5b9d\u7bb1\u5df2\u9501", null, 2);
                                        }
                                        if (this.display.counters[4] != 1 && !Purchase.buy(MainMIDlet.instance, this.display, "\u7acb\u5373\u83b7\u5f97\u96f7\u795e\u4e4b\u89e6\u6280\u80fd\uff0c\u89e3\u9664\u6240\u6709\u9ad8\u7ea7\u5b9d\u7bb1\u7684\u5c01\u5370\uff0c\u5404\u79cd\u9ad8\u7ea7\u5b9d\u7269\u968f\u4f60\u62ff\uff0c\u4ec5\u97002\u5143\u3002", "147", "10", "06", "01", 20)) {
                                            break;
                                        }
                                        Purchase.save("06", 0);
                                        this.display.counters[4] = 1;
                                        (this.pendingScene = new Dialog(this.game)).open();
                                        this.pendingScene = null;
                                        this.game.accessState(0, 18, true);
                                        currentScript.nextState = 1;
                                        break outer;
                                    } else if (comparedTo == 4) {
                                        // comparedTo 4 to 9 each set one player menu flag, switch
                                        // accessState(0, n, true) to a fixed n, empty the task
                                        // list and set cooldown 4. Values 5, 7 and 8 share n = 7.
                                        this.game.player.skillMenuFlag = true;
                                        this.game.accessState(0, 9, true);
                                        this.game.tasks.removeAllElements();
                                        this.game.tasks.trimToSize();
                                        this.display.commandCooldown = 4;
                                    } else if (comparedTo == 5) {
                                        this.game.player.itemMenuFlag = true;
                                        this.game.accessState(0, 7, true);
                                        this.game.tasks.removeAllElements();
                                        this.game.tasks.trimToSize();
                                        this.display.commandCooldown = 4;
                                    } else if (comparedTo == 6) {
                                        this.game.player.equipMenuFlag = true;
                                        this.game.accessState(0, 8, true);
                                        this.game.tasks.removeAllElements();
                                        this.game.tasks.trimToSize();
                                        this.display.commandCooldown = 4;
                                    } else if (comparedTo == 7) {
                                        this.game.player.statusMenuFlag = true;
                                        this.game.accessState(0, 7, true);
                                        this.game.tasks.removeAllElements();
                                        this.game.tasks.trimToSize();
                                        this.display.commandCooldown = 4;
                                    } else if (comparedTo == 8) {
                                        this.game.player.questMenuFlag = true;
                                        this.game.accessState(0, 7, true);
                                        this.game.tasks.removeAllElements();
                                        this.game.tasks.trimToSize();
                                        this.display.commandCooldown = 4;
                                    } else if (comparedTo == 9) {
                                        this.game.player.systemMenuFlag = true;
                                        this.game.accessState(0, 6, true);
                                        this.game.tasks.removeAllElements();
                                        this.game.tasks.trimToSize();
                                        this.display.commandCooldown = 4;
                                    } else if (comparedTo == 10) {
                                        this.game.player.hitCount = 0;
                                    } else if (comparedTo == 11) {
                                        this.game.player.eventLocked = true;
                                    } else if (comparedTo == 12) {
                                        this.game.player.skillsUnlocked = true;
                                    } else if (comparedTo == 13) {
                                        // comparedTo 13 turns stage 0 into 1 before calling
                                        // advanceStage, so advanceStage never sees stage 0 from
                                        // here.
                                        if (this.game.stage == 0) {
                                            this.game.stage = 1;
                                        }
                                        this.game.advanceStage();
                                    } else if (comparedTo == 14) {
                                        // comparedTo 14 grants with player.grantReward(0, 7, 10,
                                        // false) before switching to state 12 and setting
                                        // featureUnlocked.
                                        this.game.player.grantReward(0, 7, 10, false);
                                        this.game.accessState(0, 12, true);
                                        this.game.tasks.removeAllElements();
                                        this.game.tasks.trimToSize();
                                        this.display.commandCooldown = 4;
                                        this.game.player.featureUnlocked = true;
                                    } else if (comparedTo == 15) {
                                        this.display.storyComplete = true;
                                    }
                                    break;
                                }
                                // Operator 3: comparedTo 0 sets bossDefeated, 1 clears flying, and
                                // other values do nothing.
                                case 3: {
                                    if (comparedTo == 0) {
                                        this.game.player.bossDefeated = true;
                                        break;
                                    }
                                    if (comparedTo == 1) {
                                        ActionManager.flying = false;
                                    }
                                    break;
                                }
                                // Operator 4 adds the signed amount to
                                // counters[comparedTo][comparator] with byte wrap-around. Example:
                                // 10 with low bits 12 becomes 7, and 127 plus 1 becomes -128.
                                case 4: {
                                    this.game.counters[comparedTo][comparator] = (byte) (this.game.counters[comparedTo][comparator] + result);
                                    break;
                                }
                                // Operator 5 uses comparator as a one-based quest index, so
                                // comparator must be at least 1. comparedTo 0 sets the quest state
                                // to the signed amount and 1 adds it; low bits 17 set 2.
                                case 5: {
                                    if (comparedTo == 0) {
                                        this.game.questStates[comparator - 1] = (byte) result;
                                        break;
                                    }
                                    if (comparedTo == 1) {
                                        this.game.questStates[comparator - 1] += result;
                                    }
                                    break;
                                }
                                // Operator 6 builds a test across words. comparedTo 1-31 may only
                                // set branchFlag. A final word with comparedTo 0 reads the flag,
                                // clears it and stops with nextState 2 if it was set or 1 if not.
                                // Nothing in between clears it, so several condition words combine
                                // as an OR.
                                case 6: {
                                    if (comparedTo == 0) {
                                        if (this.game.branchFlag) {
                                            this.game.accessState(0, 18, true);
                                            currentScript.nextState = 2;
                                        } else {
                                            this.game.accessState(0, 18, true);
                                            currentScript.nextState = 1;
                                        }
                                        this.game.branchFlag = false;
                                        break outer;
                                    }
                                    if (comparedTo >= 1 && comparedTo <= 31) {
                                        if (comparator == 0) {
                                            // comparator 0 sets the flag when quest comparedTo is
                                            // below the signed amount, and comparator 1 when it is
                                            // at least that amount. Example: quest state 3 with
                                            // amount 5 sets it only under comparator 0.
                                            if (this.game.questStates[comparedTo - 1] < result) {
                                                this.game.branchFlag = true;
                                            }
                                        } else if (comparator == 1 && this.game.questStates[comparedTo - 1] >= result) {
                                            this.game.branchFlag = true;
                                        }
                                    }
                                    break;
                                }
                                // Operator 7 works by comparator. 0 refills stats[0] from stats[1]
                                // and attributes[4] from attributes[6], then offers to save. 1
                                // fires event comparedTo. 2 stops with nextState 2 when
                                // progressLevel is below comparedTo and 1 otherwise.
                                case 7: {
                                    if (comparator == 0) {
                                        this.game.player.stats[0] = this.game.player.stats[1];
                                        this.game.player.attributes[4] = this.game.player.attributes[6];
                                        // A confirmed save only stores a Dialog and the previous
                                        // scene, switches GameUtil.state to SCENE_SAVING and
                                        // raises sceneChanging; the script itself continues either
                                        // way.
                                        if (DialogManager.get(this.game).confirm(this.display.getMessage(4, 9), 0)) {
                                            this.display.pendingSave = new Dialog(this.game);
                                            this.display.previousScene = GameUtil.state;
                                            GameUtil.state = GameUtil.SCENE_SAVING;
                                            this.display.sceneChanging = true;
                                        }
                                        break;
                                    }
                                    if (comparator == 1) {
                                        this.game.triggerEvent(comparedTo, true);
                                        break;
                                    }
                                    if (comparator == 2) {
                                        if (this.game.progressLevel < comparedTo) {
                                            this.game.accessState(0, 18, true);
                                            currentScript.nextState = 2;
                                            break outer;
                                        }
                                        this.game.accessState(0, 18, true);
                                        currentScript.nextState = 1;
                                        break outer;
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            break command;
                        }
                        case 8: {
                            // Only when skillId equals the current value from accessState(2, 0,
                            // false) does the change reach live units. Matching units get state[7]
                            // = -1, and updateActor skips any unit with state[7] below 0.
                            final int slot = this.game.accessState(2, 0, false);
                            // Fields: skillId in bits 12-19, unitId in bits 5-11 and the new value
                            // in bits 0-4.
                            final int skillId = this.game.scripts[currentScript.scriptIndex][i] >> 12 & 255;
                            final int unitId = this.game.scripts[currentScript.scriptIndex][i] >> 5 & 127;
                            final int newState = this.game.scripts[currentScript.scriptIndex][i] & 31;
                            if (this.game.counters[skillId] != null) {
                                // A new value of 0 leaves counters[skillId][unitId] unchanged
                                // while the unit disabling below still runs; a null row for
                                // skillId skips both.
                                if (newState > 0) {
                                    this.game.counters[skillId][unitId] = (byte) newState;
                                }
                                if (skillId == slot) {
                                    for (int k = 0; k < this.game.units.size(); ++k) {
                                        final Unit unit = (Unit) this.game.units.elementAt(k);
                                        if (unit.state[8] == unitId) {
                                            unit.state[7] = -1;
                                        }
                                    }
                                }
                            }
                            break command;
                        }
                        // Opcode 9 moves or directs a unit: mode in bits 17-19, unit id in bits
                        // 12-16, X in bits 6-11 and Y in bits 0-5. Modes 5 and 6 reuse the unit id
                        // field as a sub-command and X and Y as its arguments.
                        case 9: {
                            final int movementType = this.game.scripts[currentScript.scriptIndex][i] >> 17 & 7;
                            final int moveUnitId = this.game.scripts[currentScript.scriptIndex][i] >> 12 & 31;
                            final int moveTargetX = this.game.scripts[currentScript.scriptIndex][i] >> 6 & 63;
                            final int moveTargetY = this.game.scripts[currentScript.scriptIndex][i] & 63;
                            // id 1 is the player, higher ids are looked up among the visible units
                            Unit moveSubject = null;
                            // Units are matched on state[13] and must have frames loaded; the
                            // first match in list order wins. Id 0 leaves no subject.
                            if (moveUnitId > 1) {
                                for (int k = 0; k < this.game.units.size(); ++k) {
                                    if (((Unit) this.game.units.elementAt(k)).frames != null
                                            && ((Unit) this.game.units.elementAt(k)).state[13] == moveUnitId) {
                                        moveSubject = (Unit) this.game.units.elementAt(k);
                                        break;
                                    }
                                }
                            } else if (moveUnitId == 1) {
                                moveSubject = this.game.player;
                            }
                            switch (movementType) {
                                case 0: {
                                    if (moveSubject == null) {
                                        break;
                                    }
                                    // A subject with state[13] 1 in action 12 puts the player into
                                    // cutscene mode before the move.
                                    if (moveSubject.state[13] == 1 && moveSubject.state[10] == 12) {
                                        this.game.player.inCutscene = true;
                                    }
                                    this.game.busy = true;
                                    final EventInterpreter interpreter = this.game.interpreter;
                                    final byte yDest = (byte) moveTargetY;
                                    final byte xDest = (byte) moveTargetX;
                                    final Unit unit2 = moveSubject;
                                    final EventInterpreter interpreter2 = interpreter;
                                    // Mode 0 path-finds the subject to tile (X, Y); with no
                                    // pathFinder only the busy flag changes. Tiles are blocked
                                    // only for the search: the tiles of other visible units when
                                    // the player moves, and the player's tile when another unit
                                    // moves.
                                    if (interpreter.game.pathFinder != null) {
                                        if (unit2 == interpreter2.game.player) {
                                            for (int n4 = 0; n4 < interpreter2.game.units.size(); ++n4) {
                                                final Unit u = (Unit) interpreter2.game.units.elementAt(n4);
                                                if (u.frames != null) {
                                                    interpreter2.game.pathFinder.setBlocked(u.state[0], u.state[1]);
                                                }
                                            }
                                        } else {
                                            interpreter2.game.pathFinder.setBlocked(interpreter2.game.player.state[0], interpreter2.game.player.state[1]);
                                        }
                                        // The found path is copied step by step into a new
                                        // pathQueue, so the finder's lists can be emptied
                                        // afterwards without losing it.
                                        interpreter2.game.pathFinder.findPath(unit2.state[0], unit2.state[1], xDest, yDest, GameContext.DIRS);
                                        unit2.pathQueue = new Vector();
                                        for (int n5 = 0; n5 < interpreter2.game.pathFinder.path.size(); ++n5) {
                                            unit2.pathQueue.addElement(interpreter2.game.pathFinder.path.elementAt(n5));
                                        }
                                        final PathFinder pathFinder = interpreter2.game.pathFinder;
                                        final PathFinder finder = pathFinder;
                                        pathFinder.openList.removeAllElements();
                                        finder.openList.trimToSize();
                                        finder.closedList.removeAllElements();
                                        finder.closedList.trimToSize();
                                        finder.path.removeAllElements();
                                        finder.path.trimToSize();
                                        // Unblocks the same tiles that were blocked before the
                                        // search.
                                        if (unit2 == interpreter2.game.player) {
                                            for (int n6 = 0; n6 < interpreter2.game.units.size(); ++n6) {
                                                final Unit u = (Unit) interpreter2.game.units.elementAt(n6);
                                                if (u.frames != null) {
                                                    interpreter2.game.pathFinder.clearBlocked(u.state[0], u.state[1]);
                                                }
                                            }
                                        } else {
                                            interpreter2.game.pathFinder.clearBlocked(interpreter2.game.player.state[0], interpreter2.game.player.state[1]);
                                        }
                                        // The first step starts the walk at once; an empty path
                                        // leaves the subject idle in its current facing.
                                        if (unit2.pathQueue.size() != 0) {
                                            interpreter2.walkTowards(unit2, ((short[]) unit2.pathQueue.firstElement())[0], ((short[]) unit2.pathQueue.firstElement())[1]);
                                        } else {
                                            unit2.setAction(unit2.state[9], unit2.state[11], 0);
                                        }
                                    }
                                    break;
                                }
                                // Mode 1 stops the script with nextState 10. For a subject other
                                // than the player it also sets npcFocus and marks the unit moved;
                                // npcFocus makes resetAndRedraw skip following the player when it
                                // is not animating.
                                case 1: {
                                    this.game.busy = true;
                                    if (moveUnitId > 1 && moveSubject != null) {
                                        this.game.npcFocus = true;
                                        moveSubject.moved = true;
                                    }
                                    currentScript.nextState = 10;
                                    break outer;
                                }
                                // Mode 2 plays action Y facing X on the subject and stops with
                                // nextState 11. It records actor and actorAction and clears
                                // actionChecked, all of which waitForArrival reads. Without a
                                // subject the word is skipped.
                                case 2: {
                                    if (moveSubject != null) {
                                        this.game.busy = true;
                                        this.game.waitingAction = true;
                                        moveSubject.turnDone = false;
                                        moveSubject.setAction(moveTargetX, moveTargetX, moveTargetY);
                                        this.game.actionChecked = false;
                                        this.game.actor = moveSubject;
                                        this.game.actorAction = moveTargetY;
                                        currentScript.nextState = 11;
                                        break outer;
                                    }
                                    break;
                                }
                                // Mode 3 fires a bullet at the pixel of tile (X, Y), passing the
                                // unit id field through as the fourth argument.
                                case 3: {
                                    final short[] targetPos = new short[2];
                                    this.game.tileToPixel(moveTargetX, moveTargetY, targetPos);
                                    this.game.effects.fireBullet(targetPos[0], targetPos[1], 0, moveUnitId, 80, null);
                                    break;
                                }
                                // Mode 4 plays action Y facing X without waiting. Action 11 turns
                                // flying on. If the subject's action is 5 afterwards, its
                                // state[46] becomes 7 and Unit.isGameOver is raised.
                                case 4: {
                                    if (moveSubject != null) {
                                        moveSubject.setAction(moveTargetX, moveTargetX, moveTargetY);
                                        if (moveTargetY == 11) {
                                            ActionManager.flying = true;
                                        }
                                        moveSubject.turnDone = false;
                                        if (moveSubject.state[10] == 5) {
                                            moveSubject.state[46] = 7;
                                            Unit.isGameOver = true;
                                        }
                                    }
                                    break;
                                }
                                // Mode 5 is a group of screen commands chosen by the unit id
                                // field; sub-commands 2, 3 and 5 stop the script and the others
                                // continue.
                                case 5: {
                                    if (moveUnitId == 0) {
                                        this.game.stats.effectTime = (byte) moveTargetX;
                                        this.game.stats.effectType = (byte) moveTargetY;
                                        break;
                                    }
                                    if (moveUnitId == 1) {
                                        if (moveTargetX == 1) {
                                            this.game.stats.effectEnabled = true;
                                            break;
                                        }
                                        this.game.stats.effectEnabled = false;
                                        break;
                                    }
                                    // Sub-command 2 with X 1 freezes the player, resets state[75]
                                    // from state[31] and starts the stats overlay with letterbox
                                    // 0; any other X unfreezes and stops it. Both stop with
                                    // nextState 6.
                                    if (moveUnitId == 2) {
                                        if (moveTargetX == 1) {
                                            this.game.player.state[75] = this.game.player.state[31];
                                            this.game.player.frozen = true;
                                            this.game.stats.active = true;
                                            this.game.stats.letterbox = 0;
                                            this.game.stats.finished = false;
                                            currentScript.nextState = 6;
                                            break outer;
                                        }
                                        this.game.player.frozen = false;
                                        this.game.stats.active = false;
                                        currentScript.nextState = 6;
                                        break outer;
                                    }
                                    if (moveUnitId == 3) {
                                        this.game.waitTicks = 0;
                                        // waitDuration is X times ten, so X 5 gives 50; Y 1 makes
                                        // the wait skippable.
                                        this.game.waitDuration = moveTargetX * 10;
                                        if (moveTargetY == 1) {
                                            this.game.waitSkippable = true;
                                        } else {
                                            this.game.waitSkippable = false;
                                        }
                                        currentScript.nextState = 9;
                                        break outer;
                                    }
                                    if (moveUnitId == 4) {
                                        if (moveTargetX == 1) {
                                            this.display.showHud = true;
                                            break;
                                        }
                                        this.display.showHud = false;
                                        break;
                                    }
                                    // Sub-command 5 sets the pan target to the pixel of tile (X,
                                    // Y) and stops with nextState 7.
                                    if (moveUnitId == 5) {
                                        final short[] tilePos = new short[2];
                                        this.game.tileToPixel(moveTargetX, moveTargetY, tilePos);
                                        this.game.panTargetX = tilePos[0];
                                        this.game.panTargetY = tilePos[1];
                                        this.game.busy = true;
                                        currentScript.nextState = 7;
                                        break outer;
                                    }
                                    // Sub-command 6 sets effectTime to 30000 for X 1 and to 0
                                    // otherwise, with effect type Y in both cases.
                                    if (moveUnitId == 6) {
                                        if (moveTargetX == 1) {
                                            this.game.stats.effectTime = 30000;
                                            this.game.stats.effectType = (byte) moveTargetY;
                                            break;
                                        }
                                        this.game.stats.effectTime = 0;
                                        this.game.stats.effectType = (byte) moveTargetY;
                                        break;
                                    }
                                    // Sub-command 7 puts item Y into slot X and copies it into
                                    // attributes[X + 15]; the slot's entry 10 is looked up in
                                    // display.itemData with Y - 1 and 14.
                                    if (moveUnitId == 7) {
                                        this.game.player.itemSlots[moveTargetX][0] = (short) moveTargetY;
                                        this.game.player.itemSlots[moveTargetX][10] = (short) GameUtil.lookupValue(this.display.itemData, moveTargetY - 1, 14, 0, null, false);
                                        this.game.player.attributes[moveTargetX + 15] = (short) moveTargetY;
                                    }
                                    break;
                                }
                                // In mode 6, sub-command 0 sets petHidden from X and frozen from
                                // Y, each on for 1. Sub-command 1 opens the menu, empties
                                // scriptQueue and returns false without updating commandPos.
                                case 6: {
                                    if (moveUnitId == 0) {
                                        if (moveTargetX == 1) {
                                            this.game.player.petHidden = true;
                                        } else {
                                            this.game.player.petHidden = false;
                                        }
                                        if (moveTargetY == 1) {
                                            this.game.player.frozen = true;
                                            break;
                                        }
                                        this.game.player.frozen = false;
                                        break;
                                    }
                                    if (moveUnitId == 1) {
                                        this.game.menuOpen = true;
                                        this.game.scriptQueue.removeAllElements();
                                        return false;
                                    }
                                    break;
                                }
                                // Mode 7 moves the display cursor; X and Y are one-based here.
                                case 7: {
                                    this.display.setCursor(moveTargetX - 1, moveTargetY - 1);
                                    break;
                                }
                                default:
                                    break;
                            }
                            break command;
                        }
                        // Opcode 10: sub-op in bits 16-19, slot in bits 10-15, scope in bits 2-9
                        // and a two-bit subtype. Sub-ops that leave the inner switch with plain
                        // break reach break outer and stop the script; those using break command
                        // continue.
                        case 10: {
                            final int selectEquipFaction = this.game.scripts[currentScript.scriptIndex][i] >> 16 & 15;
                            final int selectEquipSlot = this.game.scripts[currentScript.scriptIndex][i] >> 10 & 63;
                            final int selectEquipScope = this.game.scripts[currentScript.scriptIndex][i] >> 2 & 255;
                            final int selectEquipSubType = this.game.scripts[currentScript.scriptIndex][i] & 3;
                            // Sub-ops 11, 12, 2, 4 and 1 with scope 1 stop the script. Sub-ops 10,
                            // 3 and 5, sub-op 1 with another scope, and the default continue.
                            switch (selectEquipFaction) {
                                // Sub-ops 10 and 11 only mark the key bit; 10 continues, and 11
                                // stops with nextState 14 without calling accessState.
                                case 10: {
                                    if (selectEquipSlot != -1) {
                                        markKey(selectEquipSlot, selectEquipScope, selectEquipSubType);
                                    }
                                    break command;
                                }
                                case 11: {
                                    if (selectEquipSlot != -1) {
                                        markKey(selectEquipSlot, selectEquipScope, selectEquipSubType);
                                    }
                                    currentScript.nextState = 14;
                                    break;
                                }
                                // Sub-op 12 clears pressedKeys and sends a press and release of
                                // this slot's key through the display. It then writes the current
                                // accessState(0, 0, false) value back with true and stops with
                                // nextState 15.
                                case 12: {
                                    if (selectEquipSlot != -1) {
                                        markKey(selectEquipSlot, selectEquipScope, selectEquipSubType);
                                    }
                                    this.pressedKeys = 0;
                                    this.display.keyPressed(toKeyCode(selectEquipSlot));
                                    this.display.keyReleased(toKeyCode(selectEquipSlot));
                                    this.game.accessState(0, this.game.accessState(0, 0, false), true);
                                    currentScript.nextState = 15;
                                    break;
                                }
                                // Sub-op 1 with scope 1 makes the slot the active task, adds a
                                // TaskScreen when the task list is empty, sets cooldown 18 and
                                // stops with nextState 12. Any other scope is stored as the slot's
                                // status in taskData[slot][0].
                                case 1: {
                                    if (selectEquipScope == 1) {
                                        this.game.activeTask = (byte) selectEquipSlot;
                                        this.game.selectedTask = -1;
                                        this.display.commandCooldown = 18;
                                        if (this.game.tasks.size() == 0) {
                                            ItemMenu.state = 5;
                                            ItemMenu.mode = 1;
                                            final TaskScreen screen = new TaskScreen(this.game);
                                            this.game.tasks.addElement(screen);
                                        }
                                        this.game.activeTaskId = selectEquipSlot;
                                        currentScript.nextState = 12;
                                        break;
                                    }
                                    this.game.taskData[selectEquipSlot][0] = (byte) selectEquipScope;
                                    break command;
                                }
                                // Sub-op 2 tests the status byte. Scope 1 passes (nextState 1) for
                                // status 1 or 2; other scopes pass only on equality; failure gives
                                // nextState 2. Example: status 2 passes with scope 1 and fails
                                // with scope 3.
                                case 2: {
                                    if (selectEquipScope == 1) {
                                        if (this.game.taskData[selectEquipSlot][0] != selectEquipScope && this.game.taskData[selectEquipSlot][0] != 2) {
                                            this.game.accessState(0, 18, true);
                                            currentScript.nextState = 2;
                                            break;
                                        }
                                        this.game.accessState(0, 18, true);
                                        currentScript.nextState = 1;
                                        break;
                                    }
                                    if (this.game.taskData[selectEquipSlot][0] == selectEquipScope) {
                                        this.game.accessState(0, 18, true);
                                        currentScript.nextState = 1;
                                        break;
                                    }
                                    this.game.accessState(0, 18, true);
                                    currentScript.nextState = 2;
                                    break;
                                }
                                // Sub-op 3 adds scope to the progress byte taskData[slot][4], only
                                // while the status is 1 or 2; the byte wraps past 127.
                                case 3: {
                                    if (this.game.taskData[selectEquipSlot][0] == 1 || this.game.taskData[selectEquipSlot][0] == 2) {
                                        final byte[] task = this.game.taskData[selectEquipSlot];
                                        task[4] = (byte) (task[4] + selectEquipScope);
                                    }
                                    break command;
                                }
                                // Sub-op 4 checks completion. Tasks whose byte [1] is 1 or 3 ask
                                // checkRequirement with subtype, scope and the target byte [3];
                                // others compare progress [4] with target [3]. Example: progress 3
                                // against target 5 gives nextState 2, and progress 5 gives 1.
                                case 4: {
                                    if (this.game.taskData[selectEquipSlot][1] == 1 || this.game.taskData[selectEquipSlot][1] == 3) {
                                        if (this.game.player.checkRequirement(selectEquipSubType, selectEquipScope, this.game.taskData[selectEquipSlot][3])) {
                                            this.game.accessState(0, 18, true);
                                            currentScript.nextState = 1;
                                        } else {
                                            this.game.accessState(0, 18, true);
                                            currentScript.nextState = 2;
                                        }
                                    } else if (this.game.taskData[selectEquipSlot][4] >= this.game.taskData[selectEquipSlot][3]) {
                                        this.game.accessState(0, 18, true);
                                        currentScript.nextState = 1;
                                    } else {
                                        this.game.accessState(0, 18, true);
                                        currentScript.nextState = 2;
                                    }
                                    break;
                                }
                                // Sub-op 5 sets move speed for the player when slot is 1, or else
                                // for the first visible unit whose state[8] equals the slot; scope
                                // 0 leaves the speed unchanged.
                                case 5: {
                                    if (selectEquipSlot == 1) {
                                        if (selectEquipScope > 0) {
                                            this.game.player.moveSpeed = (byte) selectEquipScope;
                                        }
                                        break command;
                                    }
                                    for (int n7 = 0; n7 < this.game.units.size(); ++n7) {
                                        final Unit unit3 = (Unit) this.game.units.elementAt(n7);
                                        if (unit3.frames != null && unit3.state[8] == selectEquipSlot) {
                                            if (selectEquipScope > 0) {
                                                unit3.moveSpeed = (byte) selectEquipScope;
                                            }
                                            break;
                                        }
                                    }
                                    break command;
                                }
                                // Any other sub-op number goes to effects.setMarkers with sub-op,
                                // slot and scope, and the script continues.
                                default: {
                                    this.game.effects.setMarkers(selectEquipFaction, selectEquipSlot, selectEquipScope);
                                    break command;
                                }
                            }
                            // Reached only by sub-ops that used plain break; commandPos stays on
                            // this word.
                            break outer;
                        }
                        // Opcode 13 places units: unit id in bits 16-19, placement in bits 14-15,
                        // X in bits 7-13 and Y in bits 0-6. Placements 2 and 3 need an existing
                        // subject and are skipped without one; placements 0 and 1 do not use the
                        // subject.
                        case 13: {
                            final int unitFaction = this.game.scripts[currentScript.scriptIndex][i] >> 16 & 15;
                            final int placement = this.game.scripts[currentScript.scriptIndex][i] >> 14 & 3;
                            final int unitScopeX = this.game.scripts[currentScript.scriptIndex][i] >> 7 & 127;
                            final int unitScopeY = this.game.scripts[currentScript.scriptIndex][i] & 127;
                            Unit unitType = null;
                            if (unitFaction > 1) {
                                for (int k = 0; k < this.game.units.size(); ++k) {
                                    if (((Unit) this.game.units.elementAt(k)).frames != null
                                            && ((Unit) this.game.units.elementAt(k)).state[13] == unitFaction) {
                                        unitType = (Unit) this.game.units.elementAt(k);
                                        break;
                                    }
                                }
                            } else if (unitFaction == 1) {
                                unitType = this.game.player;
                            }
                            if (placement > 1 && unitType == null) {
                                break command;
                            }
                            switch (placement) {
                                case 0: {
                                    // Placement 0 moves the player's tile directly, without
                                    // walking, and tileToPixel writes the matching pixel position
                                    // into attributes[0] and [1]; the unit id field is ignored.
                                    this.game.player.state[0] = (byte) unitScopeX;
                                    this.game.player.state[1] = (byte) unitScopeY;
                                    this.game.tileToPixel(unitScopeX, unitScopeY, this.game.player.attributes);
                                    break;
                                }
                                // Placement 1 creates a unit of sprite type spriteIds[1][id] at
                                // tile 0, 0 and adds it to the unit list. Its arrays are allocated
                                // with true only when it has text ids and bits 4-9 of its
                                // scriptTable entry are not 50. X becomes its state[13] id,
                                // matched by opcodes 9 and 13, and Y its state[8] id, matched by
                                // opcode 8 and opcode 10 sub-op 5.
                                case 1: {
                                    final Unit u2 = new Unit(this.game);
                                    final short unitTypeId = this.game.spriteIds[1][unitFaction];
                                    final int spriteVisible = this.display.scriptTable[unitTypeId];
                                    short[][] dlgLines;
                                    if ((dlgLines = this.display.textIdsAll[unitTypeId]) != null && (spriteVisible >> 4 & 63) != 50) {
                                        u2.allocateArrays(true);
                                    } else {
                                        u2.allocateArrays(false);
                                    }
                                    u2.placeOnMap(0, 0, dlgLines, spriteVisible, 0, unitTypeId);
                                    this.game.units.addElement(u2);
                                    u2.state[8] = (byte) unitScopeY;
                                    u2.state[13] = (byte) unitScopeX;
                                    break;
                                }
                                case 2: {
                                    // Placement 2 sets both the current tile (state[0], state[1])
                                    // and state[2], state[3], which updateActor uses as the centre
                                    // for wander targets.
                                    unitType.state[0] = (unitType.state[2] = (byte) unitScopeX);
                                    unitType.state[1] = (unitType.state[3] = (byte) unitScopeY);
                                    this.game.tileToPixel(unitScopeX, unitScopeY, unitType.attributes);
                                    break;
                                }
                                // Placement 3 reloads the subject with loadFromData(1, Y) and
                                // makes it idle facing X.
                                case 3: {
                                    unitType.loadFromData(1, unitScopeY, false);
                                    unitType.setAction(unitScopeX, unitScopeX, 0);
                                    break;
                                }
                                default:
                                    break;
                            }
                            break command;
                        }
                        // Opcode 11 is a yes/no prompt: text index in bits 17-19 and requirement
                        // arguments in bits 15-16, 7-14 and 0-6. A non-zero last field that
                        // checkRequirement rejects stops with nextState 3 without asking;
                        // otherwise the answer gives 1 or 2.
                        case 11: {
                            final int pickEquipConfirm = this.game.scripts[currentScript.scriptIndex][i] >> 17 & 7;
                            final int pickEquipFaction = this.game.scripts[currentScript.scriptIndex][i] >> 15 & 3;
                            final int pickEquipSlot2 = this.game.scripts[currentScript.scriptIndex][i] >> 7 & 255;
                            final int pickEquipScope2 = this.game.scripts[currentScript.scriptIndex][i] & 127;
                            if (pickEquipScope2 > 0 && !this.game.player.checkRequirement(pickEquipFaction, pickEquipSlot2, pickEquipScope2)) {
                                this.game.accessState(0, 18, true);
                                currentScript.nextState = 3;
                                break outer;
                            }
                            if (DialogManager.get(this.game).confirm(this.game.scriptTexts[currentScript.scriptIndex][pickEquipConfirm], 0)) {
                                this.game.accessState(0, 18, true);
                                currentScript.nextState = 1;
                                break outer;
                            }
                            this.game.accessState(0, 18, true);
                            currentScript.nextState = 2;
                            break outer;
                        }
                        // Opcode 14 stores the drop count, bits 5-16 as drop kind and the target
                        // as drop source, then makes the player take action 2 facing the target.
                        // The target must be non-null.
                        case 14: {
                            final int dropCount = this.game.scripts[currentScript.scriptIndex][i] >> 17 & 7;
                            final int dropKind = this.game.scripts[currentScript.scriptIndex][i] >> 5 & 4095;
                            final byte[] array2 = new byte[5];
                            // chooseDirection fills array2 from the target's pixel position, and
                            // entry 0 is used for both facing arguments below.
                            this.game.player.chooseDirection(array2, currentScript.target.attributes[0], currentScript.target.attributes[1]);
                            if (dropCount == 0) {
                                // Selector 0 picks the drop count at random with game.random(3) +
                                // 1. Any other value, 1-7, is used as given.
                                this.game.player.dropCount = (byte) (this.game.random(3) + 1);
                            } else {
                                this.game.player.dropCount = (byte) dropCount;
                            }
                            this.game.player.dropKind = (short) dropKind;
                            this.game.player.dropSource = currentScript.target;
                            final Unit player7 = this.game.player;
                            final byte b = array2[0];
                            final byte b2 = array2[0];
                            player7.setAction(b, b2, 2);
                            break command;
                        }
                        case 12: {
                            // Opcode 12 shows a choice: bits 14-19 index this script's texts, and
                            // bits 8-13, when non-zero, pass true to choose.
                            final int promptDialogType = this.game.scripts[currentScript.scriptIndex][i] >> 14 & 63;
                            final int playerName = this.game.scripts[currentScript.scriptIndex][i] >> 8 & 63;
                            String[] message;
                            // first line is the prompt, the remaining lines are the choices
                            if ((message = GameUtil.split(this.game.scriptTexts[currentScript.scriptIndex][promptDialogType], '\n')).length > 1) {
                                final String title = message[0];
                                final String[] options = new String[message.length - 1];
                                for (int n8 = 0; n8 < options.length; ++n8) {
                                    options[n8] = message[n8 + 1];
                                }
                                int response;
                                if (playerName == 0) {
                                    response = DialogManager.get(this.game).choose(title, options, false);
                                } else {
                                    response = DialogManager.get(this.game).choose(title, options, true);
                                }
                                // The chosen index plus one becomes eventType, so later words in
                                // this script run only if their filter is 0 or that number;
                                // picking the second option (index 1) gives 2. A text with no
                                // newline leaves eventType unchanged. Either way the script stops
                                // with nextState 5.
                                currentScript.eventType = response + 1;
                            }
                            this.game.accessState(0, 18, true);
                            currentScript.nextState = 5;
                            break outer;
                        }
                        default:
                            break command;
                    }
                    // Result tail for opcodes that fall through. The low 20 bits go to
                    // target.attributes[2] when the script has a target; otherwise to
                    // accessState(5, …) when this row is the same array as scripts[0], and
                    // accessState(4, …) for any other row. Example: a word ending in 0x00123
                    // stores 291.
                    final int execSkillId = this.game.scripts[currentScript.scriptIndex][i] & 1048575;
                    if (currentScript.target != null) {
                        currentScript.target.attributes[2] = (short) execSkillId;
                    } else if (this.game.scripts[currentScript.scriptIndex] == this.game.scripts[0]) {
                        this.game.accessState(5, execSkillId, true);
                    } else {
                        this.game.accessState(4, execSkillId, true);
                    }
                }
            }
            ++i;
            currentScript.commandPos = i;
        }
        // Only a run that passed the last word removes the record; a stop leaves commandPos below
        // the length and the record stays queued.
        if (currentScript.commandPos == this.game.scripts[currentScript.scriptIndex].length) {
            this.game.scriptQueue.removeElement(currentScript);
            this.game.scriptQueue.size();
        }
        return handled;
    }

    /**
     * Runs the words of script row 0 whose kind equals index, with the current accessState(1, 0,
     * false) value as event type. With event set it uses the loaded scripts and does nothing when
     * none are loaded. Otherwise it first replaces game.scripts. The record is not added to
     * scriptQueue.
     */
    public final void startScript(final int index, final boolean event) {
        final int commandType = this.game.accessState(1, 0, false);
        if (event) {
            if (this.game.scripts != null) {
                final EventInterpreter script = new EventInterpreter(0, index, commandType, null);
                // accessState(0, 18, true) is applied before the first word in both paths.
                this.game.accessState(0, 18, true);
                this.executeCommands(script);
            }
        }
        else {
            // The new array has the single row display.mainScript, so scriptIndex 0 points at it
            // and the result tail here always uses accessState(5, …).
            this.game.scripts = new int[1][];
            this.game.scripts[0] = this.display.mainScript;
            final EventInterpreter script2 = new EventInterpreter(0, index, commandType, null);
            this.game.accessState(0, 18, true);
            this.executeCommands(script2);
        }
    }

    /**
     * Resets the player's walk animation and rebuilds the sprite list, player first and then units
     * in list order. With keepState false it also rebuilds the layer and resets the companion
     * pose, the pet only while it follows and is not hidden. animate keeps the camera where it is.
     * Otherwise the camera follows the player unless npcFocus is set. Each call blocks in
     * GameUtil.delay.
     */
    final void resetAndRedraw(final boolean animate, final boolean keepState) {
        this.game.player.moveCounter = 0;
        this.game.player.animFrame = 0;
        this.game.player.dashing = false;
        this.game.player.setPose(0);
        if (!keepState) {
            if (this.game.player.petFollows && !this.game.player.petHidden) {
                this.game.pet.setPose(0);
            }
            this.game.updateLayer(0);
            this.game.rebuild();
        }
        if (animate) {
            this.game.setCamera(this.game.cameraX, this.game.cameraY, false, false);
        }
        else if (!this.game.npcFocus) {
            this.game.stats.follow(this.game.player);
        }
        this.game.sprites.removeAllElements();
        this.game.addSprite(this.game.player);
        for (int n = 0; n < this.game.units.size(); ++n) {
            this.game.addSprite((Unit) this.game.units.elementAt(n));
        }
        // frameCounters[0] goes up by one for each redraw made here.
        final int[] counters = this.game.frameCounters;
        ++counters[0];
        GameUtil.delay(GameUtil.TICK);
    }

    /**
     * Steps the camera up to 8 pixels per axis from (fromX, fromY) toward (toX, toY) and redraws,
     * returning false. It returns true once each axis is equal or within 8 of its target, without
     * a last step. An axis within 8 while the other is not snaps to its target.
     */
    final boolean moveToward(final short fromX, final short fromY, final short toX, final short toY, final int tileSize) {
        int dx = 0;
        if (Math.abs(toX - fromX) > 0) {
            // The step is the sign of the difference times 8: from 100 toward 117 gives 8, toward
            // 96 gives -8, and equal values give 0.
            dx = (toX - fromX) / Math.abs(toX - fromX) << 3;
        }
        int dy = 0;
        if (Math.abs(toY - fromY) > 0) {
            dy = (toY - fromY) / Math.abs(toY - fromY) << 3;
        }
        short cx = fromX;
        short cy = fromY;
        // Example from (100, 50) toward (117, 53): x is 17 away, so it steps to 108 while y, only
        // 3 away, snaps to 53. From (116, 53) x is 1 away and y is equal, so true is returned and
        // the camera stays at 116.
        if ((Math.abs(cx - toX) < Math.abs(dx) || dx == 0) && (Math.abs(cy - toY) < Math.abs(dy) || dy == 0)) {
            return true;
        }
        final int n = (Math.abs(cx - toX) >= Math.abs(dx)) ? (cx + dx) : toX;
        final int n2 = (Math.abs(cy - toY) >= Math.abs(dy)) ? (cy + dy) : toY;
        game.cameraX = (short) n;
        game.cameraY = (short) n2;
        // The redraw keeps the camera where it was just set and skips the layer rebuild.
        this.resetAndRedraw(true, true);
        return false;
    }

    /**
     * Returns true when no visible unit has path steps left or action 1 and the player has
     * neither; otherwise it redraws with a full rebuild and returns false. Action 1 is the walking
     * action set by walkTowards and chase.
     */
    final boolean actorsSettled() {
        boolean moving = false;
        for (int unitIdx = 0; unitIdx < game.units.size(); ++unitIdx) {
            final Unit unit = (Unit) game.units.elementAt(unitIdx);
            // Units without frames are ignored, so units that are not loaded never hold the wait
            // open.
            if (unit.frames != null && (unit.pathQueue.size() != 0 || unit.state[10] == 1)) {
                moving = true;
                break;
            }
        }
        // The player is tested apart from the unit list, with the same two conditions and no
        // frames check.
        if (this.game.player.pathQueue.size() == 0) {
            if (this.game.player.state[10] == 1) {
                moving = true;
            }
        }
        else {
            moving = true;
        }
        if (moving) {
            this.resetAndRedraw(false, false);
            return false;
        }
        return true;
    }

    /**
     * Returns true once actionChecked is set and the actor has left actorAction or ended its cycle.
     * Until then it redraws and returns false.
     */
    final boolean waitForArrival() {
        if ((this.game.actor.state[10] != this.game.actorAction || this.game.actor.turnDone) && this.game.actionChecked) {
            return true;
        }
        // The first poll after opcode 9 mode 2 cleared actionChecked always lands here, so at
        // least one redraw happens before the actor's action is tested.
        this.game.actionChecked = true;
        this.game.interpreter.resetAndRedraw(true, false);
        return false;
    }

    /**
     * Decides one AI step for a unit. Units without frames, of subtype 48, 49 or 50, or with
     * state[7] below 0 are left alone. Subtype 0 idles, subtype 47 stays within reach of the
     * player and may attack other units, and every other subtype runs the mode machine in
     * state[29]. While game.busy is set, subtypes other than 0 stay put and drop their path when
     * flags bit 0 is set.
     */
    public final void updateActor(final Unit unit, final int motion, final int flags, final int subType) {
        if (unit.frames == null || subType == 50 || subType == 49 || subType == 48 || unit.state[7] < 0) {
            return;
        }
        final byte[] dir = new byte[5];
        switch (subType) {
            case 0: {
                unit.setAction(unit.state[9], unit.state[11], 0);
                return;
            }
            case 47: {
                if (this.game.busy) {
                    if ((flags & 0x1) != 0x0) {
                        unit.state[27] = -1;
                        unit.state[28] = -1;
                        unit.pathQueue.removeAllElements();
                        unit.setAction(unit.state[9], unit.state[11], 0);
                    }
                    return;
                }
                // Manhattan distance in tiles; a unit at (3, 4) and the player at (5, 1) are 5
                // apart.
                final int playerDist = Math.abs(Math.abs(unit.state[0] - this.game.player.state[0]) + Math.abs(unit.state[1] - this.game.player.state[1]));
                final boolean isClose = playerDist <= 6;
                if (isClose) {
                    // state[38] is a cooldown taken down by one per call; while it runs the unit
                    // idles facing state[11] 6 times in 10 and chases the player otherwise.
                    if (unit.state[38] > 0) {
                        --unit.state[38];
                        if (this.game.random(10) >= 4) {
                            unit.setAction(unit.state[11], unit.state[11], 0);
                            return;
                        }
                        this.chase(unit, playerDist, 0);
                        return;
                    }
                    // With no cooldown the unit looks for another active unit within 8 tiles, only
                    // while the player is not in action 11 or 12. When the skill check passes it
                    // plays action + 25 toward that unit, records it as attackTarget and sets
                    // cooldown 20.
                    boolean attacking = false;
                    for (int m = 0; m < this.game.units.size(); ++m) {
                        final Unit u = (Unit) this.game.units.elementAt(m);
                        final int distan = Math.abs(Math.abs(unit.state[0] - u.state[0]) + Math.abs(unit.state[1] - u.state[1]));
                        // The loop does not stop at the first candidate. A later qualifying unit
                        // replaces attackTarget. Slot index 12 + action of the player's skillTable
                        // must be non-zero for the attack to start.
                        if (this.game.player.state[10] != 11 && this.game.player.state[10] != 12 && distan < 8 && u != unit && !u.isInactive(true)) {
                            attacking = true;
                            final int action = this.game.random(6);
                            if (this.game.player.skillTable[action + 12][1] > 0) {
                                unit.chooseDirection(dir, u.attributes[0], u.attributes[1]);
                                unit.setAction(dir[4], dir[4], action + 25);
                                this.game.attackTarget = u;
                                unit.state[38] = 20;
                            }
                        }
                    }
                    // The 3-in-10 chase roll happens only when no candidate was in range, even if
                    // a candidate's skill check failed; otherwise nothing happens this call. A
                    // unit more than 6 tiles away always chases.
                    if (!attacking && this.game.random(10) < 3) {
                        this.chase(unit, playerDist, 0);
                        return;
                    }
                    break;
                }
                this.chase(unit, playerDist, 0);
                return;
            }
            default: {
                if (this.game.busy) {
                    if ((flags & 0x1) != 0x0) {
                        unit.state[27] = -1;
                        unit.state[28] = -1;
                        unit.pathQueue.removeAllElements();
                        unit.setAction(unit.state[9], unit.state[11], 0);
                    }
                    return;
                }
                // The mode machine runs only for units with inRange set and effect timers 9 and 11
                // both at or below 0.
                if (unit.inRange && unit.effectTimers[9] <= 0 && unit.effectTimers[11] <= 0) {
                    int playerDist = Math.abs(Math.abs(unit.state[0] - this.game.player.state[0]) + Math.abs(unit.state[1] - this.game.player.state[1]));
                    // the player cannot be noticed in states 11 and 12 or while stealthed
                    if (this.game.player.state[10] != 11) {
                        if (this.game.player.state[10] == 12 || this.game.player.graceTicks > 0) {
                            playerDist = 50;
                        }
                    }
                    else {
                        playerDist = 50;
                    }
                    // A cooldown left by performQueuedAction pauses the mode machine. Each call
                    // takes it down by one, idles 4 times in 10, and otherwise chases only while
                    // the player is within state[74] tiles.
                    if (unit.state[38] > 0) {
                        --unit.state[38];
                        if (this.game.random(10) >= 6) {
                            unit.setAction(unit.state[11], unit.state[11], 0);
                            return;
                        }
                        if (playerDist < unit.state[74] + 1) {
                            this.chase(unit, playerDist, 0);
                        }
                        return;
                    }
                    // state[29] holds the mode: 0 and 1 wait for the player to come near, 2 faces
                    // the player and counts down, 3 runs queued actions and chases. state[74] is
                    // the detection range in tiles, and state[39] must be at least 2 for modes 0
                    // and 1 to react.
                    switch (unit.state[29]) {
                        case 0: {
                            // Inside the range the unit goes straight to mode 3. The next test
                            // passes only where this one failed, so mode 2 is entered only at
                            // exactly state[74] tiles. With range 4, distance 3 gives mode 3, 4
                            // gives mode 2 and 5 neither.
                            if (playerDist < unit.state[74] && unit.state[39] >= 2) {
                                unit.state[29] = 3;
                                clearPath(unit);
                                return;
                            }
                            // Entering mode 2 loads the countdown state[4] from state[30] and
                            // turns the unit to face the player with action 4.
                            if (playerDist < unit.state[74] + 1 && unit.state[39] >= 2) {
                                unit.state[29] = 2;
                                unit.state[4] = unit.state[30];
                                unit.chooseDirection(dir, this.game.player.attributes[0], this.game.player.attributes[1]);
                                unit.setAction(dir[4], dir[4], 4);
                                clearPath(unit);
                                return;
                            }
                            // In mode 0 a unit with state[4] below 1 and motion 0 or 7 picks a
                            // wander target around its home tile (state[2], state[3]); state[75]
                            // and state[22] are nudged first unless state[23] is 3.
                            if (unit.state[4] < 1 && (motion == 0 || motion == 7)) {
                                if (unit.state[23] != 3) {
                                    unit.state[75] = (byte) (unit.state[31] + 1);
                                    unit.state[22] = (byte) (unit.state[32] - 1);
                                }
                                // random(2r) + home - r spans home - r to home + r - 1, so with r
                                // 3 and home x 10 the target x is 7 to 12.
                                unit.state[27] = (byte) (this.game.random(unit.state[74] << 1) + unit.state[2] - unit.state[74]);
                                unit.state[28] = (byte) (this.game.random(unit.state[74] << 1) + unit.state[3] - unit.state[74]);
                                // Targets outside the map or on its last row or column are
                                // rejected; the unit then idles and gets a new state[4] of 5 to 9.
                                if (unit.state[27] >= 0 && unit.state[27] < this.game.map[0].length - 1 && unit.state[28] >= 0 && unit.state[28] < this.game.map.length - 1) {
                                    // Only the longer axis is kept so the unit walks in a straight
                                    // line; from (10, 10) a target of (12, 7) becomes (10, 7).
                                    if (Math.abs(unit.state[27] - unit.state[0]) > Math.abs(unit.state[28] - unit.state[1])) {
                                        unit.state[28] = unit.state[1];
                                    }
                                    else {
                                        unit.state[27] = unit.state[0];
                                    }
                                    this.walkTowards(unit, unit.state[27], unit.state[28]);
                                    return;
                                }
                                unit.state[4] = (byte) (this.game.random(5) + 5);
                                unit.setAction(unit.state[9], unit.state[11], 0);
                                return;
                            }
                            // Otherwise an idle unit turns 3 times in 10. state[11] goes up one,
                            // or half of those times ends one lower than it started, with -1
                            // wrapped to 3; the facing used is state[11] modulo 4. Example: 0
                            // becomes 1 or 3.
                            if (motion == 0) {
                                if (this.game.random(10) <= 2 && unit.state[23] != 3) {
                                    ++unit.state[11];
                                    if (this.game.random(10) >= 5) {
                                        unit.state[11] -= 2;
                                        if (unit.state[11] == -1) {
                                            unit.state[11] = 3;
                                        }
                                    }
                                    unit.setAction(unit.state[11] % 4, unit.state[11] % 4, 7);
                                    return;
                                }
                                break;
                            }
                            // A walking unit that reports flags bit 0 or 1 drops its target, sets
                            // state[4] to 5-14 and idles.
                            if (motion == 1 && (flags & 0x3) != 0x0) {
                                unit.state[27] = -1;
                                unit.state[28] = -1;
                                unit.state[4] = (byte) (this.game.random(10) + 5);
                                unit.setAction(unit.state[11], unit.state[11], 0);
                                return;
                            }
                            break;
                        }
                        // Mode 1 reacts to the player like mode 0 but never picks a wander target;
                        // state[4] below 1 with motion 0 or 7 just returns.
                        case 1: {
                            if (playerDist < unit.state[74] && unit.state[39] >= 2) {
                                unit.state[29] = 3;
                                clearPath(unit);
                                return;
                            }
                            if (playerDist < unit.state[74] + 1 && unit.state[39] >= 2) {
                                unit.state[29] = 2;
                                unit.state[4] = unit.state[30];
                                unit.chooseDirection(dir, this.game.player.attributes[0], this.game.player.attributes[1]);
                                unit.setAction(dir[4], dir[4], 4);
                                clearPath(unit);
                                return;
                            }
                            if (unit.state[4] < 1 && (motion == 0 || motion == 7)) {
                                return;
                            }
                            if (motion == 0) {
                                if (this.game.random(10) <= 2 && unit.state[23] != 3) {
                                    ++unit.state[11];
                                    if (this.game.random(10) >= 5) {
                                        unit.state[11] -= 2;
                                        if (unit.state[11] == -1) {
                                            unit.state[11] = 3;
                                        }
                                    }
                                    unit.setAction(unit.state[11] % 4, unit.state[11] % 4, 7);
                                    return;
                                }
                                break;
                            }
                            if (motion == 1 && (flags & 0x3) != 0x0) {
                                unit.pathQueue.removeAllElements();
                                unit.state[4] = (byte) (this.game.random(10) + 5);
                                unit.setAction(unit.state[9], unit.state[11], 0);
                                return;
                            }
                            break;
                        }
                        // Mode 2 restores state[75] and state[22] from state[31] and state[32].
                        // The player moving inside range switches to mode 3, staying at exactly
                        // range counts state[4] down to below 0, and leaving range resets the
                        // unit.
                        case 2: {
                            unit.state[75] = unit.state[31];
                            unit.state[22] = unit.state[32];
                            if (playerDist < unit.state[74]) {
                                unit.state[29] = 3;
                                clearPath(unit);
                                return;
                            }
                            // Example: state[30] 3 gives state[4] 3 on entry; at the edge it reads
                            // 2, 1, 0 and then -1 on the fourth call, which switches to mode 3.
                            if (playerDist < unit.state[74] + 1) {
                                --unit.state[4];
                                if (unit.state[4] < 0) {
                                    unit.state[29] = 3;
                                    clearPath(unit);
                                    return;
                                }
                                break;
                            }
                            resetAi(unit);
                            return;
                        }
                        // Mode 3 first runs any queued action. Within range it may choose a new
                        // one only when the queue exists and is empty and state[40] is not 1;
                        // otherwise, and when nothing is chosen, it chases. Outside range the unit
                        // is reset.
                        case 3: {
                            this.performQueuedAction(unit);
                            if (playerDist < unit.state[74] + 1) {
                                // flags bit 0 or 1 clear state[40], so a unit that backed off may
                                // choose actions again.
                                if ((flags & 0x3) != 0x0) {
                                    unit.state[40] = 0;
                                }
                                if (unit.actionQueue != null && unit.actionQueue.size() == 0) {
                                    int action2 = -1;
                                    int maxScore = 0;
                                    if (unit.state[40] != 1) {
                                        // pick the highest scoring skill whose conditions and chance roll pass
                                        if (unit.state[38] <= 0) {
                                            // itemTable rows hold kind [0], maximum distance [1],
                                            // chance percent [3] and score [4]. Each row rolls its
                                            // own random(100) and is chosen only if the roll is
                                            // below the chance, its kind's condition holds and its
                                            // score beats the best so far. Rows with score 0 or
                                            // less never win, ties keep the earlier row, and the
                                            // scan is skipped while state[38] is above 0.
                                            for (int z = 0; z < unit.itemTable.length; ++z) {
                                                switch (unit.itemTable[z][0]) {
                                                    case 1: {
                                                        final int appChance = this.game.random(100);
                                                        int maxsc;
                                                        // Kind 1 with [2] equal to 0 needs only range; with
                                                        // [2] above 0 the player must also be within 20
                                                        // pixels on either axis.
                                                        if ((unit.itemTable[z][2] == 0 && playerDist <= unit.itemTable[z][1]
                                                                || unit.itemTable[z][2] > 0 && (Math.abs(unit.attributes[0] - this.game.player.attributes[0]) <= 20
                                                                || Math.abs(unit.attributes[1] - this.game.player.attributes[1]) <= 20) && playerDist <= unit.itemTable[z][1])
                                                                && appChance < unit.itemTable[z][3]
                                                                && (maxsc = unit.itemTable[z][4]) > maxScore) {
                                                            action2 = z;
                                                            maxScore = maxsc;
                                                        }
                                                        break;
                                                    }
                                                    case 2: {
                                                        final int appChance = this.game.random(100);
                                                        int maxsc;
                                                        // Kinds 2, 5, 6 and 9 also need the unit's matching
                                                        // timer at 0, and kind 3 needs both poison fields at
                                                        // 0; kind 4 needs only range and the chance.
                                                        if (playerDist <= unit.itemTable[z][1] && unit.cooldownA == 0
                                                                && appChance < unit.itemTable[z][3]
                                                                && (maxsc = unit.itemTable[z][4]) > maxScore) {
                                                            action2 = z;
                                                            maxScore = maxsc;
                                                        }
                                                        break;
                                                    }
                                                    case 3: {
                                                        final int appChance = this.game.random(100);
                                                        int maxsc;
                                                        if (playerDist <= unit.itemTable[z][1] && unit.poisonTimer == 0 && unit.poisonStrength == 0
                                                                && appChance < unit.itemTable[z][3]
                                                                && (maxsc = unit.itemTable[z][4]) > maxScore) {
                                                            action2 = z;
                                                            maxScore = maxsc;
                                                        }
                                                        break;
                                                    }
                                                    case 4: {
                                                        final int appChance = this.game.random(100);
                                                        int maxsc;
                                                        if (playerDist <= unit.itemTable[z][1] && appChance < unit.itemTable[z][3]
                                                                && (maxsc = unit.itemTable[z][4]) > maxScore) {
                                                            action2 = z;
                                                            maxScore = maxsc;
                                                        }
                                                        break;
                                                    }
                                                    case 5: {
                                                        final int appChance = this.game.random(100);
                                                        int maxsc;
                                                        if (playerDist <= unit.itemTable[z][1] && unit.silenceTimer == 0
                                                                && appChance < unit.itemTable[z][3]
                                                                && (maxsc = unit.itemTable[z][4]) > maxScore) {
                                                            action2 = z;
                                                            maxScore = maxsc;
                                                        }
                                                        break;
                                                    }
                                                    case 6: {
                                                        final int appChance = this.game.random(100);
                                                        int maxsc;
                                                        if (playerDist <= unit.itemTable[z][1] && unit.debuffTimer == 0
                                                                && appChance < unit.itemTable[z][3]
                                                                && (maxsc = unit.itemTable[z][4]) > maxScore) {
                                                            action2 = z;
                                                            maxScore = maxsc;
                                                        }
                                                        break;
                                                    }
                                                    case 7: {
                                                        final int appChance = this.game.random(100);
                                                        int maxsc;
                                                        // Kinds 7 and 8 need the buff timer at 0 and health
                                                        // below 25 or 70 percent of stats[1]; 20 of 100
                                                        // passes both and 50 of 100 only kind 8. stats[1]
                                                        // must be non-zero when this is reached.
                                                        if (playerDist <= unit.itemTable[z][1] && unit.buffTimer == 0
                                                                && unit.stats[0] * 100 / unit.stats[1] < 25
                                                                && appChance < unit.itemTable[z][3]
                                                                && (maxsc = unit.itemTable[z][4]) > maxScore) {
                                                            action2 = z;
                                                            maxScore = maxsc;
                                                        }
                                                        break;
                                                    }
                                                    case 8: {
                                                        final int appChance = this.game.random(100);
                                                        int maxsc;
                                                        if (playerDist <= unit.itemTable[z][1] && unit.buffTimer == 0
                                                                && unit.stats[0] * 100 / unit.stats[1] < 70
                                                                && appChance < unit.itemTable[z][3]
                                                                && (maxsc = unit.itemTable[z][4]) > maxScore) {
                                                            action2 = z;
                                                            maxScore = maxsc;
                                                        }
                                                        break;
                                                    }
                                                    case 9: {
                                                        final int appChance = this.game.random(100);
                                                        int maxsc;
                                                        if (playerDist <= unit.itemTable[z][1] && unit.buffTimer == 0
                                                                && appChance < unit.itemTable[z][3]
                                                                && (maxsc = unit.itemTable[z][4]) > maxScore) {
                                                            action2 = z;
                                                            maxScore = maxsc;
                                                        }
                                                        break;
                                                    }
                                                    case 10: {
                                                        final int appChance = this.game.random(100);
                                                        int maxsc;
                                                        // Kinds 10 to 12 need the player within 64 pixels on
                                                        // one axis and on a given side on the other: 10 a
                                                        // larger y, 11 a smaller x, 12 a larger x.
                                                        if (playerDist <= unit.itemTable[z][1] && Math.abs(unit.attributes[0] - this.game.player.attributes[0]) <= 64
                                                                && this.game.player.attributes[1] > unit.attributes[1]
                                                                && appChance < unit.itemTable[z][3]
                                                                && (maxsc = unit.itemTable[z][4]) > maxScore) {
                                                            action2 = z;
                                                            maxScore = maxsc;
                                                        }
                                                        break;
                                                    }
                                                    case 11: {
                                                        final int appChance = this.game.random(100);
                                                        int maxsc;
                                                        if (playerDist <= unit.itemTable[z][1] && Math.abs(unit.attributes[1] - this.game.player.attributes[1]) <= 64
                                                                && this.game.player.attributes[0] < unit.attributes[0]
                                                                && appChance < unit.itemTable[z][3]
                                                                && (maxsc = unit.itemTable[z][4]) > maxScore) {
                                                            action2 = z;
                                                            maxScore = maxsc;
                                                        }
                                                        break;
                                                    }
                                                    case 12: {
                                                        final int appChance = this.game.random(100);
                                                        int maxsc;
                                                        if (playerDist <= unit.itemTable[z][1] && Math.abs(unit.attributes[1] - this.game.player.attributes[1]) <= 64
                                                                && this.game.player.attributes[0] > unit.attributes[0]
                                                                && appChance < unit.itemTable[z][3]
                                                                && (maxsc = unit.itemTable[z][4]) > maxScore) {
                                                            action2 = z;
                                                            maxScore = maxsc;
                                                        }
                                                        break;
                                                    }
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                        // The chosen action still needs random(10) at most this
                                        // threshold, and 9 always passes. Motion 8 clears
                                        // state[40] and, for state[25] 2, uses 5 when state[26] is
                                        // 1, the distance itself up to 2, and 7 beyond. Other
                                        // motions with state[25] 2 use 9 when state[26] is 1, 3 at
                                        // distance 1 or less, and 8 beyond. Threshold 3 passes 4
                                        // times in 10.
                                        int enemyWinRate;
                                        switch (motion) {
                                            case 8: {
                                                enemyWinRate = 9;
                                                unit.state[40] = 0;
                                                if (unit.state[25] == 2) {
                                                    if (unit.state[26] == 1) {
                                                        enemyWinRate = 5;
                                                        break;
                                                    }
                                                    if (playerDist <= 2) {
                                                        enemyWinRate = playerDist;
                                                        break;
                                                    }
                                                    enemyWinRate = 7;
                                                }
                                                break;
                                            }
                                            default: {
                                                enemyWinRate = 9;
                                                if (unit.state[25] == 2) {
                                                    if (unit.state[26] == 1) {
                                                        enemyWinRate = 9;
                                                        break;
                                                    }
                                                    if (playerDist <= 1) {
                                                        enemyWinRate = 3;
                                                        break;
                                                    }
                                                    enemyWinRate = 8;
                                                }
                                                break;
                                            }
                                        }
                                        if (action2 >= 0) {
                                            if (this.game.random(10) <= enemyWinRate) {
                                                // The queued record holds the kind, the cooldown
                                                // from row [5], rows [6]-[11], row [2] and rows
                                                // [12]-[17]; performQueuedAction copies entries 2-14
                                                // into state[61]-state[73] and runs it at once.
                                                final byte[] actData = new byte[15];
                                                actData[0] = unit.itemTable[action2][0];
                                                actData[1] = unit.itemTable[action2][5];
                                                actData[2] = unit.itemTable[action2][6];
                                                actData[3] = unit.itemTable[action2][7];
                                                actData[4] = unit.itemTable[action2][8];
                                                actData[5] = unit.itemTable[action2][9];
                                                actData[6] = unit.itemTable[action2][10];
                                                actData[7] = unit.itemTable[action2][11];
                                                actData[8] = unit.itemTable[action2][2];
                                                actData[9] = unit.itemTable[action2][12];
                                                actData[10] = unit.itemTable[action2][13];
                                                actData[11] = unit.itemTable[action2][14];
                                                actData[12] = unit.itemTable[action2][15];
                                                actData[13] = unit.itemTable[action2][16];
                                                actData[14] = unit.itemTable[action2][17];
                                                unit.actionQueue.addElement(actData);
                                                this.performQueuedAction(unit);
                                                break;
                                            }
                                            // A failed roll chases with i 1, which turns off
                                            // chase's random retreats.
                                            this.chase(unit, playerDist, 1);
                                            break;
                                        }
                                    }
                                    this.chase(unit, playerDist, 0);
                                    return;
                                }
                                break;
                            }
                            // Outside range mode 3 ends, and resetAi returns the unit to mode 0.
                            resetAi(unit);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Drops the queued path and marks the walk target (state[27], state[28]) as unset with -1.
     */
    private static void clearPath(final Unit unit) {
        unit.pathQueue.removeAllElements();
        unit.state[27] = -1;
        unit.state[28] = -1;
    }

    /**
     * Sets a walk target for the unit near or away from the player and marks it walking with
     * state[10] 1. Units with state[25] 2 and state[26] 2 may back off or retreat; other state[25]
     * 2 units may retreat or close in while they have no path; all others head for the player. i 1
     * suppresses the random retreats, and units with state[23] 4 never move.
     */
    private void chase(final Unit unit, final int playerDist, final int i) {
        final byte[] dir = new byte[5];
        if (unit.state[23] == 4) {
            return;
        }
        if (unit.state[25] == 2) {
            if (unit.state[26] == 2) {
                if (unit.state[40] == 0) {
                    boolean backOff = false;
                    // A unit within 2 tiles backs off 9 times in 10 and sets state[40] to 1, which
                    // blocks further back-offs and mode 3 action choice until state[40] is
                    // cleared.
                    if (playerDist <= 2 && this.game.random(10) <= 8) {
                        backOff = true;
                    }
                    if (backOff) {
                        unit.state[40] = 1;
                        final Unit unit2 = unit;
                        final EventInterpreter ev1 = this;
                        byte direction = 0;
                        final byte[] dirArray = new byte[5];
                        unit2.chooseDirection(dirArray, ev1.game.player.attributes[0], ev1.game.player.attributes[1]);
                        direction = dirArray[0];
                        // step away from the player: opposite of the facing direction
                        if (direction % 4 + 2 > 3) {
                            direction = (byte) (direction % 4 - 2);
                        }
                        else {
                            direction = (byte) (direction % 4 + 2);
                        }
                        // The target is one or two tiles in the opposite direction, clamped to the
                        // map; stepping -2 on x from tile 0 clamps to 0.
                        unit2.state[27] = (byte) (unit2.state[0] + GameContext.DIRS[direction][0] * (ev1.game.random(2) + 1));
                        unit2.state[28] = (byte) (unit2.state[1] + GameContext.DIRS[direction][1] * (ev1.game.random(2) + 1));
                        if (unit2.state[27] < 0) {
                            unit2.state[27] = 0;
                        }
                        else if (unit2.state[27] > ev1.game.map[0].length - 1) {
                            unit2.state[27] = (byte) (ev1.game.map[0].length - 1);
                        }
                        if (unit2.state[28] < 0) {
                            unit2.state[28] = 0;
                        }
                        else if (unit2.state[28] > ev1.game.map.length - 1) {
                            unit2.state[28] = (byte) (ev1.game.map.length - 1);
                        }
                        // The unit starts action 1 facing the opposite direction unless it is
                        // already in action 1.
                        if (unit2.state[10] != 1) {
                            unit2.setAction(direction, direction, 1);
                        }
                    }
                    else if (i == 0 && this.game.random(10) < 3) {
                        unit.state[40] = 1;
                        this.retreat(unit, 2, true);
                    }
                    else if (playerDist >= 2 && this.game.random(10) < 7) {
                        unit.state[27] = this.game.player.state[0];
                        unit.state[28] = this.game.player.state[1];
                        if (unit.state[10] != 1) {
                            unit.chooseDirection(dir, this.game.player.attributes[0], this.game.player.attributes[1]);
                            unit.setAction(dir[0], dir[4], 1);
                            unit.state[7] = (byte) (dir[4] + 4);
                        }
                    }
                }
            }
            else if (unit.pathQueue.size() == 0 && unit.state[40] == 0) {
                if (i == 0 && this.game.random(10) < 2) {
                    unit.state[40] = 1;
                    this.retreat(unit, 1, true);
                }
                else if (this.game.random(10) < 7) {
                    unit.state[27] = this.game.player.state[0];
                    unit.state[28] = this.game.player.state[1];
                    if (unit.state[10] != 1) {
                        unit.chooseDirection(dir, this.game.player.attributes[0], this.game.player.attributes[1]);
                        unit.setAction(dir[0], dir[4], 1);
                        unit.state[7] = (byte) (dir[4] + 4);
                    }
                }
            }
        }
        else {
            // state[25] 3 switches to 2 once state[3] falls below a third of attributes[25].
            if (unit.state[25] == 3 && unit.state[3] < unit.attributes[25] / 3) {
                unit.state[25] = 2;
            }
            unit.state[27] = this.game.player.state[0];
            unit.state[28] = this.game.player.state[1];
            if (unit.state[10] != 1) {
                unit.chooseDirection(dir, this.game.player.attributes[0], this.game.player.attributes[1]);
                unit.setAction(dir[0], dir[4], 1);
                unit.state[7] = (byte) (dir[4] + 4);
            }
        }
        // Only the longer axis of the target is kept, as in the wander code, and a tie keeps the y
        // move; from (5, 5) a target of (9, 7) becomes (9, 5).
        if (Math.abs(unit.state[27] - unit.state[0]) > Math.abs(unit.state[28] - unit.state[1])) {
            unit.state[28] = unit.state[1];
        }
        else {
            unit.state[27] = unit.state[0];
        }
        if (unit.state[10] != 1) {
            unit.state[10] = 1;
        }
    }

    /**
     * Picks a tile near the player for the unit to run to and marks it walking; dis is the minimum
     * push along the axis chosen by the unit's direction to the player.
     */
    private void retreat(final Unit unit, final int dis, final boolean flash) {
        // Offsets start at -1 to 1 and then move 1 or 2 further in the same random direction on
        // both axes, giving -3 to 3.
        int x = this.game.random(3) - 1;
        int y = this.game.random(3) - 1;
        if (this.game.random(2) == 1) {
            x += this.game.random(2) + 1;
            y += this.game.random(2) + 1;
        }
        else {
            x -= this.game.random(2) + 1;
            y -= this.game.random(2) + 1;
        }
        final byte[] dir = new byte[5];
        unit.chooseDirection(dir, this.game.player.attributes[0], this.game.player.attributes[1]);
        // dir[0] is the direction from the unit to the player. Direction 0 forces y negative, 1
        // forces x negative, 2 forces y positive and any other forces x positive, each at dis to
        // dis + 1 tiles and only when the offset has the other sign. Example: dis 2, dir[0] 0 and
        // y 1 make y -2 or -3.
        if (dir[0] == 0) {
            if (y >= 0) {
                y = -(this.game.random(2) + dis);
            }
        }
        else if (dir[0] == 1) {
            if (x >= 0) {
                x = -(this.game.random(2) + dis);
            }
        }
        else if (dir[0] == 2) {
            if (y <= 0) {
                y = this.game.random(2) + dis;
            }
        }
        else if (x <= 0) {
            x = this.game.random(2) + dis;
        }
        // The offset is applied to the player's tile, not the unit's, and the result is clamped to
        // the map.
        byte newX = (byte) (x + this.game.player.state[0]);
        byte newY = (byte) (y + this.game.player.state[1]);
        if (newX < 0) {
            newX = 0;
        }
        else if (newX > this.game.map[0].length - 1) {
            newX = (byte) (this.game.map[0].length - 1);
        }
        if (newY < 0) {
            newY = 0;
        }
        else if (newY > this.game.map.length - 1) {
            newY = (byte) (this.game.map.length - 1);
        }
        unit.state[27] = newX;
        unit.state[28] = newY;
        if (unit.state[10] != 1) {
            unit.state[10] = 1;
        }
    }

    /**
     * Runs the first queued action record and removes it. Entries 2-14 fill state[61]-state[73].
     * Kind 0 idles; kind 3 sets the unit's own poison timer to 150 with strength 10; kinds 1 and 2
     * face the player and play actions 32 and 33, and kinds 4-12 play 34-42. Every kind except 3
     * sets cooldown state[38] from entry 1.
     */
    private void performQueuedAction(final Unit unit) {
        if (unit.actionQueue == null || unit.actionQueue.size() <= 0) {
            return;
        }
        final byte[] dir = new byte[5];
        final byte[] actData = (byte[]) unit.actionQueue.firstElement();
        unit.state[61] = actData[2];
        unit.state[62] = actData[3];
        unit.state[63] = actData[4];
        unit.state[64] = actData[5];
        unit.state[65] = actData[6];
        unit.state[66] = actData[7];
        unit.state[67] = actData[8];
        unit.state[68] = actData[9];
        unit.state[69] = actData[10];
        unit.state[70] = actData[11];
        unit.state[71] = actData[12];
        unit.state[72] = actData[13];
        unit.state[73] = actData[14];
        switch (actData[0]) {
            case 0: {
                unit.setAction(unit.state[9], unit.state[11], 0);
                unit.state[38] = actData[1];
                break;
            }
            case 10: {
                unit.chooseDirection(dir, this.game.player.attributes[0], this.game.player.attributes[1]);
                unit.setAction(dir[4], dir[4], 40);
                unit.state[38] = actData[1];
                break;
            }
            case 11: {
                unit.chooseDirection(dir, this.game.player.attributes[0], this.game.player.attributes[1]);
                unit.setAction(dir[4], dir[4], 41);
                unit.state[38] = actData[1];
                break;
            }
            case 12: {
                unit.chooseDirection(dir, this.game.player.attributes[0], this.game.player.attributes[1]);
                unit.setAction(dir[4], dir[4], 42);
                unit.state[38] = actData[1];
                break;
            }
            case 1: {
                unit.chooseDirection(dir, this.game.player.attributes[0], this.game.player.attributes[1]);
                unit.setAction(dir[4], dir[4], 32);
                unit.state[38] = actData[1];
                break;
            }
            case 2: {
                unit.chooseDirection(dir, this.game.player.attributes[0], this.game.player.attributes[1]);
                unit.setAction(dir[4], dir[4], 33);
                unit.state[38] = actData[1];
                break;
            }
            case 3: {
                unit.poisonTimer = 150;
                unit.poisonStrength = 10;
                break;
            }
            case 4: {
                unit.chooseDirection(dir, this.game.player.attributes[0], this.game.player.attributes[1]);
                unit.setAction(dir[4], dir[4], 34);
                unit.state[38] = actData[1];
                break;
            }
            case 5: {
                unit.chooseDirection(dir, this.game.player.attributes[0], this.game.player.attributes[1]);
                unit.setAction(dir[4], dir[4], 35);
                unit.state[38] = actData[1];
                break;
            }
            case 6: {
                unit.chooseDirection(dir, this.game.player.attributes[0], this.game.player.attributes[1]);
                unit.setAction(dir[4], dir[4], 36);
                unit.state[38] = actData[1];
                break;
            }
            case 7: {
                unit.chooseDirection(dir, this.game.player.attributes[0], this.game.player.attributes[1]);
                unit.setAction(dir[4], dir[4], 37);
                unit.state[38] = actData[1];
                break;
            }
            case 8: {
                unit.chooseDirection(dir, this.game.player.attributes[0], this.game.player.attributes[1]);
                unit.setAction(dir[4], dir[4], 38);
                unit.state[38] = actData[1];
                break;
            }
            case 9: {
                unit.chooseDirection(dir, this.game.player.attributes[0], this.game.player.attributes[1]);
                unit.setAction(dir[4], dir[4], 39);
                unit.state[38] = actData[1];
                break;
            }
            default:
                break;
        }
        // The record is removed even for an unknown kind, so such an entry cannot stay at the head
        // of the queue.
        unit.actionQueue.removeElementAt(0);
    }

    /**
     * Returns the unit to mode 0 with no cooldown, queue, path or target, reloads state[39] from
     * state[24], clears state[40], nudges state[75] and state[22] unless state[23] is 3, and idles
     * facing state[11]. The unit's actionQueue must not be null.
     */
    private static void resetAi(final Unit unit) {
        unit.state[38] = 0;
        unit.actionQueue.removeAllElements();
        unit.pathQueue.removeAllElements();
        unit.state[27] = -1;
        unit.state[28] = -1;
        unit.state[39] = unit.state[24];
        unit.state[40] = 0;
        unit.state[29] = 0;
        if (unit.state[23] != 3) {
            unit.state[75] = (byte) (unit.state[31] + 1);
            unit.state[22] = (byte) (unit.state[32] - 1);
        }
        unit.setAction(unit.state[11], unit.state[11], 0);
    }

    /**
     * Counts in state[33] the consecutive calls in which the unit's tile equals the one recorded
     * in state[34] and state[35] by the previous call.
     */
    final void checkStuck(final Unit unit) {
        if (unit.state[34] == unit.state[0] && unit.state[35] == unit.state[1]) {
            ++unit.state[33];
        }
        else {
            unit.state[33] = 0;
        }
        // a unit that has not moved for ten checks drops its current plan
        if (unit.state[33] >= 10) {
            resetAi(unit);
            unit.state[40] = 0;
            unit.state[33] = 0;
        }
        // Recording after the test makes each call compare with the previous one; the reset at ten
        // also restarts the count.
        unit.state[34] = unit.state[0];
        unit.state[35] = unit.state[1];
    }

    /**
     * Turns the unit toward the pixel of tile (mapX, mapY) and starts action 1 with state[7] set
     * to dir[4] plus 4. It sets no state[27] or state[28] target and does nothing for state[23] 4.
     */
    private void walkTowards(final Unit unit, final short mapX, final short mapY) {
        if (unit.state[23] == 4) {
            return;
        }
        final byte[] dir = new byte[5];
        final short[] coords = new short[2];
        this.game.tileToPixel(mapX, mapY, coords);
        unit.chooseDirection(dir, coords[0], coords[1]);
        unit.setAction(dir[0], dir[4], 1);
        unit.state[7] = (byte) (dir[4] + 4);
    }

    /**
     * Sets bit keyCode of pressedKeys; slot 3 adds 8. Java uses only the low five bits of an int
     * shift count, so slots 32-63 set the same bits as slots 0-31.
     */
    private void markKey(final int keyCode, final int a, final int b) {
        this.pressedKeys |= 1 << keyCode;
    }

    /**
     * Maps a slot to a MIDP key code. Slots 0-9 give 48-57, the codes of KEY_NUM0 to KEY_NUM9; 10
     * gives 42 (KEY_STAR) and 11 gives 35 (KEY_POUND). Slots 12-20 give negative device key codes,
     * 21-25 repeat the codes of slots 5, 2, 8, 4 and 6, and anything else gives -1, the same as
     * slot 13.
     */
    private static int toKeyCode(final int param) {
        switch (param) {
            case 0: {
                return 48;
            }
            case 1: {
                return 49;
            }
            case 2: {
                return 50;
            }
            case 3: {
                return 51;
            }
            case 4: {
                return 52;
            }
            case 5: {
                return 53;
            }
            case 6: {
                return 54;
            }
            case 7: {
                return 55;
            }
            case 8: {
                return 56;
            }
            case 9: {
                return 57;
            }
            case 10: {
                return 42;
            }
            case 11: {
                return 35;
            }
            case 12: {
                return -5;
            }
            case 13: {
                return -1;
            }
            case 14: {
                return -2;
            }
            case 15: {
                return -3;
            }
            case 16: {
                return -4;
            }
            case 17: {
                return -8;
            }
            case 18: {
                return -9;
            }
            case 19: {
                return -6;
            }
            case 20: {
                return -7;
            }
            case 21: {
                return 53;
            }
            case 22: {
                return 50;
            }
            case 23: {
                return 56;
            }
            case 24: {
                return 52;
            }
            case 25: {
                return 54;
            }
            default: {
                return -1;
            }
        }
    }
}
