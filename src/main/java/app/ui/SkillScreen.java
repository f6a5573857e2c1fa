/*
 * Draws and drives a skill-tree menu screen: 19 linked skill nodes with level counters, a point
 * total, a description strip, and three popups chosen by the inherited page field (quick-slot
 * picker, detail text, option list). handleInput turns key codes into cursor moves, page changes
 * and edits of the player's skill levels, slots, points and gold, and drawScreen reads that same
 * state on the next frame. Touches are first mapped onto the same key codes through the renderer's
 * hit boxes, so touch and keypad follow one path. The inherited mode separates tab selection (0)
 * from working inside the tree (1), and page 0 means no popup is open. handleInput sets bit 1 of
 * ctx.dirtyFlags after handling input, unless the screen closes, and drawScreen clears
 * ctx.dirtyFlags once it has painted.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

import app.pet.ActionManager;
import app.pet.DialogManager;
import app.pet.GameContext;
import app.pet.GameUtil;
import app.pet.ItemMenu;

/**
 * Owns the skill-tree tab of the ItemMenu family and reuses its selector, arrows, option flags
 * (visited) and option cache.
 */
public final class SkillScreen extends ItemMenu {

    /**
     * Pixel offset of the auto-scrolling description on page 0; scrollDelay counts frames to pace
     * it. Both return to 0 whenever the cursor moves or the mode changes, so new text starts at
     * its top.
     */
    private short scrollOffset;
    private short scrollDelay;
    /**
     * First visible line of the page 2 detail text. It is reset to 0 when that page opens.
     */
    private int descScroll;
    /**
     * Wrapped description lines from the last mode 1 draw; the array starts with one element so it
     * is never null before the first draw.
     */
    private String[] descLines;
    /** The skill under the cursor, the popup's option, and the quick slot being chosen. */
    private short selectedSkill;
    private short option;
    private short slot;
    /** ItemMenu's option flags (visited, which refresh clears) under this screen's name. */
    private byte[] enabled = visited;

    /**
     * The renderer is taken from the context here because every draw and hit-test below goes
     * through it.
     */
    public SkillScreen(GameContext ctx) {
        super(ctx);
        this.renderer = ctx.renderer;
        this.scrollDelay = 0;
        this.scrollOffset = 0;
        this.selectedSkill = 0;
        this.descLines = new String[]{""};
    }

    /**
     * Paints one frame in layers: tree links, then nodes and level counters, then footer,
     * description, cursor, and finally whichever popup page selects. The clip is reset to the
     * whole screen before the popups, so they are not cut by the tree or description clip.
     */
    public final void drawScreen(Graphics g) {
        drawSelector(g, selectedIndex, 0);
        short[] bounds = renderer.anchor(null, renderer.layoutSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 2);
        short x1 = bounds[0];
        short y1 = bounds[1];
        short[] anchor = renderer.anchor(null, renderer.layoutSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 3);
        short x2 = anchor[0];
        short y2 = anchor[1];
        String[] valueBuffer = new String[]{""};

        // Nodes 0 to 18 map to layout entries 4 to 22 of the current tab (entry = skill + 4),
        // which is why every node lookup below adds 4.
        byte skillCount = 19;
        renderer.draw(g, renderer.sprites, x1 + 52 + 16, y1 + 3, 0x16, 0xF, null);
        renderer.draw(g, renderer.sprites, x1 + 108 + 45, y1 + 3, 0x16, 0x10, null);
        renderer.draw(g, renderer.sprites, x1 + 108 + 45, y1 + 3, 0x16, 0x11, null);
        g.setClip(x1 + 4, y1 + 4, x2 - x1 - 7, y2 - y1 - 8);
        // The cursor sits 80 px left and 86 px up from the selected node's layout anchor. The same
        // 80 and 86 appear in the node offset below.
        short[] cursorBounds = renderer.anchor(null, renderer.layoutSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, selectedSkill + 4);
        int cursorX = cursorBounds[0] - 58 - 22;
        int cursorY = cursorBounds[1] - 58 - 28;
        short[] originBounds = renderer.anchor(null, renderer.layoutSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 4);
        // offset that places the skill tree relative to the screen centre, measured from node 0
        short offsetX = (short) (originBounds[0] - GameUtil.screenWidth / 2 + 58 + 22);
        short offsetY = (short) (originBounds[1] - GameUtil.screenHeight / 2 + 58 + 28);
        short currentX;
        short currentY;
        // The links are drawn in a separate pass before any icon, so the node icons of the second
        // pass cover the line ends.
        for (byte index = 0; index < skillCount; index++) {
            short[] nodeBounds = renderer.anchor(null, renderer.layoutSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, index + 4);
            currentX = nodeBounds[0];
            currentY = nodeBounds[1];
            // Field 5 holds the links as '/'-separated skill ids, and an empty field means the
            // node has none. The first id is always joined, while later ids of 0 are skipped, so
            // "2/0/5" draws links to skills 2 and 5.
            GameUtil.readField(renderer.skillTable, index, 5, 0, valueBuffer, false);
            if (!valueBuffer[0].equals("")) {
                g.setColor(0);
                valueBuffer = GameUtil.splitString(valueBuffer[0], '/');

                short[] linkBounds = renderer.anchor(null, renderer.layoutSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, Integer.parseInt(valueBuffer[0]) + 4);
                g.drawLine(currentX - offsetX, currentY - offsetY, linkBounds[0] - offsetX, linkBounds[1] - offsetY);
                for (int childIndex = 1; childIndex < valueBuffer.length; childIndex++) {
                    if (Integer.parseInt(valueBuffer[childIndex]) != 0) {

                        linkBounds = renderer.anchor(null, renderer.layoutSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, Integer.parseInt(valueBuffer[childIndex]) + 4);
                        g.drawLine(currentX - offsetX, currentY - offsetY, linkBounds[0] - offsetX, linkBounds[1] - offsetY);
                    }
                }
            }
        }
        for (byte index = 0; index < skillCount; index++) {
            short[] nodeBounds = renderer.anchor(null, renderer.layoutSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, index + 4);
            currentX = nodeBounds[0];
            currentY = nodeBounds[1];
            // Icons and counters are clipped to the inner panel rectangle, so nodes scrolled near
            // the edge are cut rather than drawn over the frame.
            short[] clipBounds = new short[]{(short) (x1 + 4), (short) (y1 + 4), (short) (x2 - 3), (short) (y2 - 4)};
            renderer.draw(g, renderer.sprites, currentX - offsetX, currentY - offsetY, 0x8, 0x1D, clipBounds);
            renderer.draw(g, renderer.sprites, currentX - offsetX, currentY - offsetY, 0x8, index, clipBounds);
            // The counter reads "current/max": the level from column 1 of the player's skill row
            // and the maximum from table field 9, for example "2/5".
            String levelText = new StringBuffer().append(ctx.player.skillTable[index][1]).append("/").append(GameUtil.readField(ctx.renderer.skillTable, index, 9, 0, null, false)).toString();

            ctx.renderer.drawText(g, currentX - offsetX - 8, currentY - offsetY - 14, levelText, false, clipBounds, 6, 5);
        }
        renderer.draw(g, renderer.sprites, GameUtil.screenWidth / 2 + 15, y2 - renderer.font.getHeight() - 2 + 20, 0x10, 0x15, null);
        // The player's lootCount is shown as the free point total, placed after the width of the
        // label string plus 10 px.
        ctx.renderer.drawText(g, GameUtil.screenWidth / 2 + 15 + renderer.font.stringWidth("\u5929\u8d4b:") + 10, y2 - renderer.font.getHeight() - 2 + 1 + 20 + 3, new StringBuffer().append(ctx.player.lootCount).toString(), false, null, 0xE, 5);
        renderer.draw(g, renderer.sprites, x1 + 15, y2 - renderer.font.getHeight() - 2 + 20, 0x10, 0x16, null);
        renderer.draw(g, renderer.sprites, x1 + 15, y2 - renderer.font.getHeight() - 2 + 20, 0x10, 0x17, null);
        short[] descBounds = renderer.anchor(null, renderer.layoutSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 0x17);
        short descX = descBounds[0];
        short descY = descBounds[1];
        short[] endBounds = renderer.anchor(null, renderer.layoutSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 0x18);

        renderer.draw(g, renderer.icons, GameUtil.screenWidth / 2, descY, 0x11, -1, null);

        g.setClip(descX + 2, descY + 2, endBounds[0] - descX - 4, endBounds[1] - descY - 8);

        // The description text is the skill name (field 0), a separator, and field 7. It is built
        // every frame but drawn only in mode 1.
        String descText = new StringBuffer().append("").append(getSkillName(selectedSkill)).append("\uff1a").toString();
        GameUtil.readField(renderer.skillTable, selectedSkill, 7, 0, valueBuffer, false);
        descText = new StringBuffer().append(descText).append(valueBuffer[0]).toString();
        renderer.font.stringWidth(descText);
        if (mode == 1) {
            descLines = renderer.wrapText(descText, (endBounds[0] - descX - 10), false, 0, true);
            int maxLines = (endBounds[1] - descY);
            // Places the two visible text rows in the middle of the description box. startY then
            // advances one lineHeight per line.
            int startY = (endBounds[1] - descY - (renderer.lineHeight << 1)) / 2 + 2;

            for (int lineIndex = 0; lineIndex < maxLines && lineIndex < descLines.length; lineIndex++) {
                GameUtil.drawString(descLines[lineIndex], GameUtil.screenWidth / 2 - (endBounds[0] - descX) / 2 + 5 + 1, descY + startY - scrollOffset - 15, g, 0x5A362C, 0xD09568, 20);
                startY += renderer.lineHeight;
            }
            // Auto-scroll runs only for text longer than three lines while no popup is open. With
            // lineHeight 12, frames 1 to 12 pause, frames 13 to 24 move the text up one pixel each
            // (one whole line), and frame 25 restarts the delay.
            if (descLines.length > 3 && page == 0) {
                scrollDelay++;
                if (scrollDelay > renderer.lineHeight) {
                    if (scrollDelay <= renderer.lineHeight << 1) {
                        scrollOffset++;
                    } else {
                        scrollDelay = 0;
                    }
                }
                // Once the last three lines have scrolled into view, both counters go back to 0
                // and the text restarts from its top.
                if (scrollOffset > (descLines.length - 3) * renderer.lineHeight) {
                    scrollDelay = 0;
                    scrollOffset = 0;
                }
            }
        }
        // The cursor appears only inside the tree. It bobs by 1 to 3 px only while no popup is
        // open: frameCounter values 0 to 5 give offsets 1,1,2,2,3,3, and the cycle then repeats.
        if (cursorX != -1 && cursorY != -1 && mode == 1) {
            byte cursorOffset = 1;
            if (page == 0) {
                cursorOffset = (byte) (1 + ((ctx.frameCounter[0] / 2) % 3));
            }
            renderer.draw(g, renderer.sprites, cursorX + cursorOffset, cursorY + cursorOffset, 0x5, 0x2, null);
        }
        g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        int linesPerPage;
        // Page 1 is the quick-slot picker. It shows five slots 24 px apart, each with its assigned
        // icon (a slot value of -1 leaves it empty) and its label ctx.strings[55 + index], with
        // the bobbing cursor on the slot being chosen.
        if (page == 1) {
            renderer.drawPanel(g, GameUtil.screenWidth / 2 - 72 - 5, GameUtil.screenHeight / 2 - 36, 72 + 72 + 10, 36 + 36, 0xE7DFB5, 16, 16, 1, 5, 3);
            for (byte index = 0; index < 5; index++) {
                short slotX = (short) (GameUtil.screenWidth / 2 - 72 + 24 + index * 24);
                short slotY = (short) (GameUtil.screenHeight / 2 - 36 + 8 + 10);
                renderer.draw(g, renderer.sprites, slotX, slotY, 8, 29, null);
                if (ctx.player.skillSlots[index] != -1) {
                    ctx.renderer.draw(g, ctx.renderer.iconSheet, slotX, slotY, 8, ctx.player.skillSlots[index], null);
                }
                GameUtil.drawString(ctx.strings[55 + index], slotX - renderer.font.stringWidth(ctx.strings[55 + index]) / 2, slotY + 15, g, 0x5A362C, 0xD09568, 20);
                if (index == slot) {
                    int cursorOffset = 1 + ((ctx.frameCounter[0] / 2) % 3);
                    renderer.draw(g, renderer.sprites, slotX + cursorOffset, slotY + cursorOffset, 5, 2, null);
                }
            }
            drawSoftKeys(g, GameUtil.screenWidth / 2 - 72, GameUtil.screenHeight / 2 + 36, 3);
        }
        // Page 2 wraps the same name-plus-description text at 142 px and shows it from line
        // descScroll. With lineHeight 14, 134/14 gives 9 lines per page. The up arrow appears when
        // lines are hidden above, and the down arrow when lines remain below.
        if (page == 2) {
            int panelWidth = 76 + 76 + 10;
            renderer.drawPanel(g, GameUtil.screenWidth / 2 - 76 - 5, GameUtil.screenHeight / 2 - 72, panelWidth, 72 + 72, 0xE7DFB5, 16, 16, 1, 5, 3);
            GameUtil.readField(renderer.skillTable, selectedSkill, 7, 0, valueBuffer, false);
            valueBuffer = renderer.wrapText(new StringBuffer().append(getSkillName(selectedSkill)).append("：\n").append(valueBuffer[0]).toString(), 142, false, 0, true);
            DialogManager.get(ctx).drawBox(g, GameUtil.screenWidth / 2 - 76 + 5, GameUtil.screenHeight / 2 - 72 + 5, panelWidth, 139, valueBuffer, descScroll, null, 0x5A362C, 0xD09568, false);
            linesPerPage = 134 / renderer.lineHeight;
            if (descScroll > 0) {
                renderer.draw(g, renderer.icons, GameUtil.screenWidth / 2 - 10, GameUtil.screenHeight / 2 + 72 - 5, 4, 2, null);
            }
            if (descScroll + linesPerPage < valueBuffer.length) {
                renderer.draw(g, renderer.icons, GameUtil.screenWidth / 2 + 2, GameUtil.screenHeight / 2 + 72 - 5, 4, 3, null);
            }
            drawSoftKeys(g, GameUtil.screenWidth / 2 - 76, GameUtil.screenHeight / 2 + 72, 2);
        }
        if (page == 3) {
            // Page 3 is the option list, one 24 px row per entry of cache plus one row for the
            // buttons. Three options give a 96 px panel centred on the screen.
            short panelHeight = (short) (24 * (cache.length + 1));
            renderer.drawPanel(g, GameUtil.screenWidth / 2 - 72 / 2 - 5, GameUtil.screenHeight / 2 - panelHeight / 2, 72 + 10, panelHeight, 0xE7DFB5, 16, 16, 1, 5, 3);
            drawSoftKeys(g, GameUtil.screenWidth / 2 - 72 / 2, GameUtil.screenHeight / 2 + panelHeight / 2, 3);
            // The first option row's rectangle is stored in the renderer's panel fields, which the
            // renderer keeps as shared state.
            renderer.panelX = GameUtil.screenWidth / 2 - 72 / 2;
            renderer.panelY = GameUtil.screenHeight / 2 - panelHeight / 2 + 24 + 5;
            renderer.panelW = 72;
            renderer.panelH = 20;
            for (byte index = 0; index < cache.length; index++) {
                // Each option is drawn as the iconSheet frame numbered by its option id (1, 3 or
                // 8), not by its row.
                renderer.draw(g, renderer.iconSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 - panelHeight / 2 + 5 + 3 + index * 24, 0x16, cache[index], null);
                if (index == option) {
                    int optionAnim = 1 + ((ctx.frameCounter[0] / 2) % 3);
                    renderer.draw(g, renderer.sprites, GameUtil.screenWidth / 2 + 6 + optionAnim, GameUtil.screenHeight / 2 - panelHeight / 2 + 5 + index * 24 + optionAnim + 10, 5, 2, null);
                }
            }
        }
        short[] keyBounds = renderer.anchor(null, renderer.layoutSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 1);
        drawSoftKeys(g, GameUtil.screenWidth - keyBounds[0], keyBounds[1], 3);
        // Clearing the dirty flags marks this frame as painted; handleInput sets bit 1 again after
        // the next input.
        ctx.dirtyFlags = 0;
    }

    /**
     * Field 0 of the skill table row is the skill's display name.
     */
    private String getSkillName(int skillId) {
        String[] out = new String[]{""};
        GameUtil.readField(renderer.skillTable, skillId, 0, 0, out, false);
        return out[0];
    }

    /** ItemMenu's soft-key arrows under this screen's name. */
    private void drawSoftKeys(Graphics g, int x, int y, int mask) {
        drawArrows(g, x, y, mask);
    }

    /** Closes the screen: ItemMenu.reset under this screen's name. */
    private void close() {
        reset();
    }

    /** Clears the option flags: ItemMenu.clearFlags under this screen's name. */
    private void refresh() {
        clearFlags();
    }

    /**
     * Handles one key code, or a touch packed as x in the high 16 bits and y in the low 16. While
     * the player is locked, touches are ignored, but pressedKey is still handled.
     */
    public final void handleInput(int pressedKey, int touchPos) {
        int keyTop;
        int resolvedKey = pressedKey;
        if (!ctx.player.locked) {
            renderer.reset();
            if (touchPos != 0) {
                // Example: touchPos (200 << 16) | 300 gives px 200 and py 300.
                final int px = touchPos >> 16;
                final int py = touchPos & 0xFFFF;
                if (GameUtil.inRange(new int[]{157, 287, 176, 306}, px, py)) {
                    renderer.clear();
                }

                // The on-screen direction pad is registered as hit boxes around five sprite
                // anchors. They return 53, 56, 54, 50 and 52, the character codes of keypad 5, 8,
                // 6, 2 and 4, so a touch on the pad reaches the same switch cases as the keypad.
                short[] axesAnchor = renderer.anchor(null, renderer.sprites, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 0xC);
                renderer.hitBox(7, axesAnchor[0] - 8 * 2, axesAnchor[1] - 8 * 2, 9 * 6, 9 * 6, 0x35);
                axesAnchor = renderer.anchor(null, renderer.sprites, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 0x12);
                renderer.hitBox(8, axesAnchor[0] - 9 * 3, axesAnchor[1] - 9 * 3, 9 * 6, 9 * 6, 0x38);
                axesAnchor = renderer.anchor(null, renderer.sprites, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 0xF);
                renderer.hitBox(9, axesAnchor[0] - 9 * 3, axesAnchor[1] - 9 * 3, 9 * 6, 9 * 6, 0x36);
                axesAnchor = renderer.anchor(null, renderer.sprites, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 0x10);
                renderer.hitBox(10, axesAnchor[0] - 9 * 3, axesAnchor[1] - 9 * 3, 9 * 6, 9 * 6, 0x32);
                axesAnchor = renderer.anchor(null, renderer.sprites, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 0x11);
                renderer.hitBox(11, axesAnchor[0] - 9 * 3, axesAnchor[1] - 9 * 3, 9 * 6, 9 * 6, 0x34);
                resolvedKey = renderer.hitTest(px, py);

                // With no popup open, the pad boxes are cleared and replaced by the two soft keys
                // and a reset button. This second hitTest replaces the pad result.
                if (page == 0) {
                    renderer.clear();
                    renderer.hitBox(0, 195, 333, 36, 39, -6);
                    renderer.hitBox(1, 413, 333, 36, 39, -7);
                    renderer.hitBox(2, 212, 223, 82, 29, 48);
                    resolvedKey = renderer.hitTest(px, py);
                } else if (page == 3) { //option
                    final int rowHeightPx = 24;
                    final int totalHeight = rowHeightPx * (cache.length + 1); // panel height
                    final int topOpt = GameUtil.screenHeight / 2 - totalHeight / 2;      // panel top Y

                    // Bottom button row
                    final int btnSize = 18;
                    final int btnY = topOpt + totalHeight - (btnSize + 1);

                    renderer.hitBox(0, GameUtil.screenWidth / 2 - 35, btnY, btnSize, btnSize, -6);
                    renderer.hitBox(1, GameUtil.screenWidth / 2 + 17, btnY, btnSize, btnSize, -7);
                    resolvedKey = renderer.hitTest(px, py);
                } else if (page == 1) {
                    renderer.clear();
                    renderer.hitBox(0, 241, 195, 27, 27, -6);
                    renderer.hitBox(1, 372, 197, 27, 27, -7);
                    resolvedKey = renderer.hitTest(px, py);
                } else if (page == 2) {
                    renderer.clear();
                    renderer.hitBox(2, 378, 232, 26, 27, -7);
                    resolvedKey = renderer.hitTest(px, py);
                }
            }
        }
        // All touch paths end here as ordinary key codes: -7 backs out, -6/-5/53 confirm, the
        // arrow codes and keypad 2/4/6/8 move, and 48 resets.
        switch (resolvedKey) {
            case -7: // back
                // Back works one level at a time: from the tree to tab selection, then from a
                // popup to the tree, and from tab selection it closes the menu.
                if (mode == 1 && page == 0) {
                    mode = 0;
                    scrollOffset = 0;
                    scrollDelay = 0;
                    this.selectedSkill = 0;
                } else {
                    switch (page) {
                        case 0:
                            ctx.menuOpen = false;
                            scrollOffset = 0;
                            scrollDelay = 0;
                            this.selectedSkill = 0;
                            close();
                            // This return skips the selectedIndex and dirtyFlags updates at the
                            // end, so nothing further is marked after the screen closes.
                            return;
                        case 1:
                            slot = 0;
                            page = 0;
                            break;
                        case 2:
                            page = 0;
                            break;
                        case 3:
                            this.option = 0;
                            // The option flags are cleared when the option popup closes, so the
                            // next popup is built only from flags set at that time.
                            refresh();
                            page = 0;
                            break;
                        default:
                            break;
                    }
                }
                renderer.flush();
                renderer.clear();
                break;
            case -6: // confirm
            case -5:
            case 53:  // 5 key
                // In tab selection, confirm only enters the tree. Inside the tree it opens the
                // option popup, confirms a slot choice, or runs the highlighted option, depending
                // on page.
                if (mode == 0) {
                    scrollOffset = 0;
                    scrollDelay = 0;
                    mode = 1;
                } else if (page == 0) {
                    keyTop = this.selectedSkill;
                    SkillScreen menuScreen = this;
                    byte optionCount = 0;
                    // Upgrade (1) and details (8) are always offered. Replace (3) is offered only
                    // when ActionManager.isPetSkill does not return 1 for this skill.
                    menuScreen.enabled[1] = 1;
                    if (ActionManager.isPetSkill((byte) keyTop) != 1) {
                        menuScreen.enabled[3] = 1;
                    }
                    menuScreen.enabled[8] = 1;

                    // cache lists the set flag indexes in ascending order, counted first so the
                    // array is exact. A skill that passes the check gets {1, 3, 8} and three rows;
                    // otherwise it gets {1, 8}.
                    for (int enabledIndex = 0; enabledIndex < menuScreen.enabled.length; enabledIndex++) {
                        if (menuScreen.enabled[enabledIndex] == 1) {
                            optionCount++;
                        }
                    }
                    menuScreen.cache = new byte[optionCount];
                    byte optionIndex = 0;
                    for (int enabledIndex = 0; enabledIndex < menuScreen.enabled.length; enabledIndex++) {
                        if (menuScreen.enabled[enabledIndex] == 1) {
                            menuScreen.cache[optionIndex] = (byte) enabledIndex;
                            optionIndex++;
                        }
                    }
                    this.page = 3;
                } else if (page == 1) {
                    // Assigning a skill to a slot clears the same skill from the other slots among
                    // indexes 0 to 5, so it occupies one of those slots at most.
                    ctx.player.skillSlots[slot] = (byte) this.selectedSkill;
                    for (int slotIndex = 0; slotIndex < 6; slotIndex++) {
                        if (slotIndex != slot && this.selectedSkill == ctx.player.skillSlots[slotIndex]) {
                            ctx.player.skillSlots[slotIndex] = -1;
                        }
                    }
                    slot = 0;
                    page = 0;
                } else if (page == 3) {
                    keyTop = this.option;
                    SkillScreen skillMenuRef = this;
                    // The chosen row is turned back into its option id through cache, so row 1 can
                    // mean replace or details depending on the list.
                    switch (cache[keyTop]) {
                        case 1: {//升级
                            // keyTop is reused as a pass flag. It stays 1 only if every checked
                            // prerequisite is met.
                            keyTop = 1;
                            String[] preBuffer = new String[]{""};

                            GameUtil.readField(skillMenuRef.renderer.skillTable, skillMenuRef.selectedSkill, 10, 0, preBuffer, false);
                            byte maxLevel = (byte) GameUtil.readField(skillMenuRef.ctx.renderer.skillTable, skillMenuRef.selectedSkill, 9, 0, null, false);

                            // prerequisites: entries split by '%', each "skill/level", skill -1 meaning none
                            String[] requirements = GameUtil.splitString(preBuffer[0], '%');

                            String[] requirement = GameUtil.splitString(requirements[0], '/');
                            // Field 10 example: "3/2%-1/0" requires skill 3 at level 2 or more,
                            // and the -1 entry is skipped. Only the first three '%' entries are
                            // examined.
                            if (Integer.parseInt(requirement[0]) != -1 && skillMenuRef.ctx.player.skillTable[Integer.parseInt(requirement[0])][1] < Integer.parseInt(requirement[1])) {
                                keyTop = 0;
                            }
                            if (requirements.length > 1) {
                                requirement = GameUtil.splitString(requirements[1], '/');
                                if (Integer.parseInt(requirement[0]) != -1 && skillMenuRef.ctx.player.skillTable[Integer.parseInt(requirement[0])][1] < Integer.parseInt(requirement[1])) {
                                    keyTop = 0;
                                }
                            }
                            if (requirements.length > 2) {
                                requirement = GameUtil.splitString(requirements[2], '/');
                                if (Integer.parseInt(requirement[0]) != -1 && skillMenuRef.ctx.player.skillTable[Integer.parseInt(requirement[0])][1] < Integer.parseInt(requirement[1])) {
                                    keyTop = 0;
                                }
                            }

                            if (keyTop != 0) {
                                // A skill at or above its field 9 maximum is not raised. Otherwise
                                // a raise costs one point from lootCount and copies fields 1 and 8
                                // into columns 3 and 5 of the player's row, and field 4 into both
                                // columns 2 and 4.
                                if (skillMenuRef.ctx.player.skillTable[skillMenuRef.selectedSkill][1] >= maxLevel) {
                                    DialogManager.get(skillMenuRef.ctx).show(skillMenuRef.ctx.strings[94], null, 2);
                                } else if (skillMenuRef.ctx.player.lootCount >= 1) {
                                    skillMenuRef.ctx.player.skillTable[skillMenuRef.selectedSkill][1]++;
                                    skillMenuRef.ctx.player.lootCount--;
                                    skillMenuRef.ctx.player.skillTable[skillMenuRef.selectedSkill][3] = (byte) GameUtil.readField(skillMenuRef.ctx.renderer.skillTable, skillMenuRef.selectedSkill, 1, 0, null, false);
                                    skillMenuRef.ctx.player.skillTable[skillMenuRef.selectedSkill][5] = (byte) GameUtil.readField(skillMenuRef.ctx.renderer.skillTable, skillMenuRef.selectedSkill, 8, 0, null, false);
                                    byte cooldown = (byte) GameUtil.readField(skillMenuRef.ctx.renderer.skillTable, skillMenuRef.selectedSkill, 4, 0, null, false);
                                    skillMenuRef.ctx.player.skillTable[skillMenuRef.selectedSkill][2] = cooldown;
                                    skillMenuRef.ctx.player.skillTable[skillMenuRef.selectedSkill][4] = cooldown;

                                } else {
                                    DialogManager.get(skillMenuRef.ctx).show(new StringBuffer().append(skillMenuRef.ctx.strings[93]).append("1").toString(), null, 2);
                                }
                            } else {
                                DialogManager.get(skillMenuRef.ctx).show("需加满上一级技能", null, 2);
                            }
                            // Every upgrade outcome, success or message, returns to the tree and
                            // clears the option flags.
                            skillMenuRef.page = 0;
                            skillMenuRef.refresh();
                            break;
                        }
                        case 8://详细说明
                            skillMenuRef.descScroll = 0;
                            skillMenuRef.option = 0;
                            skillMenuRef.page = 2;
                            skillMenuRef.refresh();
                            break;
                        case 3://替换
                            // A skill can be placed in a quick slot only after it has at least one
                            // level; otherwise a message from ctx.strings[96] is shown.
                            if (skillMenuRef.ctx.player.skillTable[skillMenuRef.selectedSkill][1] > 0) {
                                skillMenuRef.option = 0;
                                skillMenuRef.page = 1;
                            } else {
                                DialogManager.get(skillMenuRef.ctx).show(skillMenuRef.ctx.strings[96], null, 2);
                            }
                            skillMenuRef.refresh();
                            break;
                        default:
                            break;
                    }
                }
                renderer.flush();
                renderer.clear();
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case 52:
            case 54:
            case 50:
            case 56:
                // In tab selection, the left/right pairs (-3/52 and -4/54) switch tabs through
                // resetToTab, and -2/56 enters the tree.
                if (mode == 0) {
                    if (resolvedKey == -4 || resolvedKey == -3 || resolvedKey == 52 || resolvedKey == 54) {
                        resetToTab(resolvedKey, selectedIndex);
                    }
                    if (resolvedKey == -2 || resolvedKey == 56) {
                        scrollOffset = 0;
                        scrollDelay = 0;
                        mode = 1;
                    }
                } else if (page == 0) {
                    scrollOffset = 0;
                    scrollDelay = 0;

                    // neighbouring skills in the tree, one per direction
                    String[] linkBuffer = new String[]{""};
                    // Field 6 holds up to four neighbour ids, "a/b/c/d". -2/56 takes a, -4/54
                    // takes b, -1/50 takes c, and -3/52 takes d. For "4/2/0/1", pressing 56 moves
                    // to skill 4. An empty field leaves the cursor where it is.
                    GameUtil.readField(renderer.skillTable, this.selectedSkill, 6, 0, linkBuffer, false);
                    if (!linkBuffer[0].equals("")) {
                        linkBuffer = GameUtil.splitString(linkBuffer[0], '/');
                        if (resolvedKey == -2 || resolvedKey == 56) {
                            this.selectedSkill = (short) Integer.parseInt(linkBuffer[0]);
                        } else if (resolvedKey == -4 || resolvedKey == 54) {
                            this.selectedSkill = (short) Integer.parseInt(linkBuffer[1]);
                        } else if (resolvedKey == -1 || resolvedKey == 50) {
                            this.selectedSkill = (short) Integer.parseInt(linkBuffer[2]);
                        } else {
                            this.selectedSkill = (short) Integer.parseInt(linkBuffer[3]);
                        }
                    }
                } else if (page == 1) {
                    // Moves the slot cursor and wraps it within 0 to 4.
                    slot = (byte) GameUtil.wrap(slot, 5, resolvedKey, 1);
                } else if (page == 2) {
                    String[] txtPool = new String[]{""};
                    GameUtil.readField(renderer.skillTable, selectedSkill, 7, 0, txtPool, false);
                    // The detail text is wrapped exactly as page 2 draws it, so the scroll range
                    // here matches the lines shown there.
                    txtPool = renderer.wrapText(new StringBuffer().append(getSkillName(selectedSkill)).append("：\n").append(txtPool[0]).toString(), 142, false, 0, true);
                    int linesPerPage = 134 / renderer.lineHeight;
                    if (txtPool.length > linesPerPage) {
                        // Scrolling is possible only when the text overflows one page. With 12
                        // lines and 9 per page, there are 4 start positions, 0 to 3.
                        descScroll = GameUtil.wrap(descScroll, (txtPool.length - linesPerPage) + 1, resolvedKey, 2);
                    }
                } else if (page == 3) {
                    this.option = (byte) GameUtil.wrap(this.option, cache.length, resolvedKey, 2);
                }

                renderer.flush();
                renderer.clear();
                break;
            case 48://重置
                // Reset works only in the tree with no popup open, and only after the
                // confirmation. It charges 10000 gold and refunds every spent level as points:
                // levels 3, 2 and 1 return 6 points.
                if (mode != 0 && page == 0) {
                    if (DialogManager.get(ctx).confirm("是否花费10000金重置技能点数？", 0)) {
                        if (ctx.player.gold >= 10000) {
                            ctx.player.gold -= 10000;
                            keyTop = 0;
                            for (int skillIndex = 0; skillIndex < ctx.player.skillTable.length; skillIndex++) {
                                keyTop += ctx.player.skillTable[skillIndex][1];
                            }
                            ctx.player.lootCount += keyTop;
                            for (int skillIndex = 0; skillIndex < ctx.player.skillTable.length; skillIndex++) {
                                ctx.player.skillTable[skillIndex][1] = 0;
                            }
                            // All six quick slots are emptied, and four player state flags are
                            // cleared along with the levels.
                            for (keyTop = 0; keyTop < 6; keyTop++) {
                                ctx.player.skillSlots[keyTop] = -1;
                            }
                            ctx.player.isRaging = false;
                            ctx.player.isArmored = false;
                            ctx.player.isFrenzied = false;
                            ctx.player.companionLinked = false;
                            DialogManager.get(ctx).show(ctx.strings[90], null, 2);
                        } else {
                            DialogManager.get(ctx).show("金钱不足", null, 2);
                        }
                    }
                }
                renderer.flush();
                renderer.clear();
                break;
            default:
                break;
        }
        // selectedIndex is set back to 2, the layout index this screen draws with, and the dirty
        // bit asks for a redraw.
        selectedIndex = 2;
        ctx.dirtyFlags |= 1;
    }

}
