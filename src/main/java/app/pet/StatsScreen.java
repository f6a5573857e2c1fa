/*
 * Draws a character stats page and handles its keys. paint reads playerData, the pet and the goods
 * table to show HP and MP bars, four point-buyable attributes and several derived totals, placing
 * each at a layout anchor that renderer.getAnchor returns for a part index. Two modes live in the
 * static ItemMenu.mode: in mode 0 the page is only browsed, and in mode 1 a bobbing cursor marks
 * one of four attribute buttons (tabIndex) while that tab's description auto-scrolls in a clipped
 * box. handleKey switches modes and tabs, spends free points on the selected attribute and, for
 * gold, refunds every spent point. paint clears game.dirtyFlags, and most keys set bit 0x1 again.
 */
package app.pet;

import javax.microedition.lcdui.Graphics;

public final class StatsScreen extends ItemMenu {

    /**
     * Pixels the description text has scrolled up; it is reset to 0 whenever the mode or tab
     * changes, so a new description starts at its top.
     */
    private short scrollOffset5;
    /**
     * Frame counter for the description scroll cycle: while it is at most lineHeight the text
     * pauses, up to 2*lineHeight the text moves one pixel per frame, and after that the counter
     * wraps to 0.
     */
    private short scrollTimer;
    /**
     * Unwrapped description per tab, indexed by tabIndex.
     */
    private String[] lines;
    /**
     * Lines of the current description as last wrapped to the box width; paint rebuilds it each
     * frame in mode 1 and reads its length to decide whether to scroll.
     */
    private String[] wrappedLines;

    public StatsScreen(GameContext context) {
        super(context);
        this.scrollOffset5 = 0;
        this.scrollTimer = 0;
        // Starts as a single empty line, so a length check made before the first wrap sees 1 line
        // and does not scroll.
        this.wrappedLines = new String[]{""};
        // renderer must be set before the next statement reads renderer.texts.
        this.renderer = context.canvas;
        // There is one description per tab, taken from texts[17] and split on newlines.
        // paint indexes this by tabIndex 0..3, so it needs at least four entries.
        this.lines = GameUtil.splitLines(renderer.texts[17], '\n');
    }

    /**
     * Each block fetches one anchor by part index and uses [0] and [1] as x and y; an icon is
     * drawn there, with a text label usually 25 px to the right and 2 px down.
     */
    final void paint(Graphics g) {
        drawSelector(g, ItemMenu.selectedIndex, 0);
        Object animDef = null;
        int animId = 0;
        int frameIndex = 0;
        renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 2);
        animId = 0;
        frameIndex = 0;
        renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 3);
        short[] bounds5 = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 4);
        short dstY = bounds5[1];
        renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 5);
        renderer.drawIcon(g, renderer.statusText, GameUtil.screenWidth / 2, dstY, 17, -1, null);
        short[] bounds6 = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 6);
        // The x of part 6 is kept so the icons drawn on the free-points row can line up with this
        // row.
        short dstX = bounds6[0];
        renderer.drawIcon(g, renderer.selectedSlot, bounds6[0] + 5, bounds6[1], 16, 0, null);
        drawLabel(g, bounds6[0] + 37, bounds6[1] + 2,
                (game.playerData.attributes[25]) + "", 14);
        short[] bounds9 = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 9);
        renderer.drawIcon(g, renderer.selectedSlot, bounds9[0] + 5, bounds9[1], 16, 1, null);
        // Shows progress[0] as a whole percentage of progress[1] by integer division; for example
        // 3 of 8 gives 300/8 = 37%.
        drawLabel(g, bounds9[0] + 37, bounds9[1] + 2,
                game.playerData.progress[0] * 100 / game.playerData.progress[1] + "%", 14);
        // Draw HP bar
        short[] bounds7 = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 7);
        renderer.drawIcon(g, renderer.selectedSlot, bounds7[0] + 5, bounds7[1], 16, 2, null);
        // Scales current over maximum HP to at most 35 px, the inner width of the 36 px frame
        // drawn next; for example 60 of 120 gives 2100/120 = 17 px of red (0xFF0000) fill.
        int hpRatio = 35 * game.playerData.stats[0] / game.playerData.stats[1];
        g.setColor(0);
        g.drawRect(bounds7[0] + 17, bounds7[1] + 2, 36, 4);
        g.setColor(16711680);
        g.fillRect(bounds7[0] + 18, bounds7[1] + 3, hpRatio, 3);
        // Writes back into playerData, so the current HP is capped at the maximum from this frame
        // on; this also pulls HP down after a refund lowers the maximum. The bar above is sized
        // before this cap.
        if (game.playerData.stats[0] > game.playerData.stats[1]) {
            game.playerData.stats[0] = game.playerData.stats[1];
        }
        drawLabel(g, bounds7[0] + 55, bounds7[1] + 2,
                game.playerData.stats[0] + "/" + game.playerData.stats[1], 14);
        // Draw MP bar
        short[] bounds8 = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 8);
        renderer.drawIcon(g, renderer.selectedSlot, bounds8[0] + 5, bounds8[1], 16, 3, null);
        // Same 35 px scaling as the HP bar, using attributes[4] over attributes[6], filled blue
        // (0x0000FF).
        int mpRatio = 35 * game.playerData.attributes[4] / game.playerData.attributes[6];
        g.setColor(0);
        g.drawRect(bounds8[0] + 17, bounds8[1] + 2, 36, 4);
        g.setColor(255);
        g.fillRect(bounds8[0] + 18, bounds8[1] + 3, mpRatio, 3);
        // Caps attributes[4] at attributes[6] in playerData, the same way the HP cap works.
        if (game.playerData.attributes[4] > game.playerData.attributes[6]) {
            game.playerData.attributes[4] = game.playerData.attributes[6];
        }
        drawLabel(g, bounds8[0] + 55, bounds8[1] + 2,
                game.playerData.attributes[4] + "/" + game.playerData.attributes[6], 14);
        short[] bounds = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 10);
        renderer.drawIcon(g, renderer.selectedSlot, bounds[0], bounds[1], 16, 4, null);
        drawLabel(g, bounds[0] + 25, bounds[1] + 2,
                game.playerData.attributes[7] + "", 14);
        short[] bounds1 = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 11);
        renderer.drawIcon(g, renderer.selectedSlot, bounds1[0], bounds1[1], 16, 5, null);
        drawLabel(g, bounds1[0] + 25, bounds1[1] + 2,
                game.playerData.attributes[8] + "", 14);
        short[] bounds2 = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 12);
        renderer.drawIcon(g, renderer.selectedSlot, bounds2[0], bounds2[1], 16, 6, null);
        drawLabel(g, bounds2[0] + 25, bounds2[1] + 2,
                game.playerData.attributes[9] + "", 14);
        short[] bounds3 = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 13);
        renderer.drawIcon(g, renderer.selectedSlot, bounds3[0], bounds3[1], 16, 7, null);
        drawLabel(g, bounds3[0] + 25, bounds3[1] + 2,
                game.playerData.attributes[24] + "", 14);
        short[] bounds23 = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 19);
        renderer.drawIcon(g, renderer.selectedSlot, bounds23[0], bounds23[1], 16, 8, null);
        // attributes[23] plus twice attributes[7]; when companionLinked, the pet's attributes[10]
        // plus twice its attributes[7] is added, scaled in tenths by skillTable[18][1]. For
        // example 20 + 2*5 = 30, and a pet part of 10 + 2*4 = 18 at skill level 3 adds 54/10 = 5,
        // giving 35.
        int total3 = game.playerData.attributes[23] + (game.playerData.attributes[7] << 1) + (game.playerData.companionLinked
                ? (game.pet.attributes[10] + (game.pet.attributes[7] << 1)) * game.playerData.skillTable[18][1] / 10
                : 0);
        drawLabel(g, bounds23[0] + 25, bounds23[1] + 2,
                total3 + "", 14);
        short[] bounds24 = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 20);
        renderer.drawIcon(g, renderer.selectedSlot, bounds24[0], bounds24[1], 16, 9, null);
        // The sum of attributes 12, 8 and 9 is raised 15% while isRaging (40 becomes 40*115/100 =
        // 46), and a linked pet's same three attributes are added at skillTable[18][1] tenths.
        int total4 = (game.playerData.attributes[12] + game.playerData.attributes[8] + game.playerData.attributes[9])
                * (100 + (game.playerData.isRaging ? 15 : 0)) / 100
                + (game.playerData.companionLinked
                ? (game.pet.attributes[12] + game.pet.attributes[8] + game.pet.attributes[9])
                * game.playerData.skillTable[18][1] / 10
                : 0);
        drawLabel(g, bounds24[0] + 25, bounds24[1] + 2,
                total4 + "", 14);
        short[] bounds25 = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 21);
        renderer.drawIcon(g, renderer.selectedSlot, bounds25[0], bounds25[1], 16, 2, null);
        drawLabel(g, bounds25[0] + 25, bounds25[1] + 2,
                game.playerData.stats[1] + "", 14);
        short[] bounds26 = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 22);
        renderer.drawIcon(g, renderer.selectedSlot, bounds26[0], bounds26[1], 16, 3, null);
        drawLabel(g, bounds26[0] + 25, bounds26[1] + 2,
                game.playerData.attributes[6] + "", 14);
        short[] bounds27 = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 23);
        renderer.drawIcon(g, renderer.selectedSlot, bounds27[0], bounds27[1], 16, 10, null);
        // Filled only when the item in itemSlots[0][4] is non-empty and its goodsTable lookup with
        // selector 6 is positive; the lookup is made again to read the value. The blocks below
        // repeat this pattern with selectors 9, 8, 7 and 5.
        int extraCrit = 0;
        if (game.playerData.itemSlots[0][4] > 0 && GameUtil.lookup(game.canvas.goodsTable, game.playerData.itemSlots[0][4] + game.playerData.enchantIdBase - 1, 6, 0, null, false) > 0) {
            extraCrit = GameUtil.lookup(game.canvas.goodsTable, game.playerData.itemSlots[0][4] + game.playerData.enchantIdBase - 1, 6, 0, null, false);
        }
        // Adds rank, attributes[8]/28, attributes[24]/14, effectTimers[0], the item value and
        // skillTable[12][1]; a linked pet adds its own rank and divided attributes at
        // skillTable[18][1] tenths. The integer divisions drop remainders, so for example 55/28
        // adds only 1.
        drawLabel(g, bounds27[0] + 25, bounds27[1] + 2,
                "" + (game.playerData.rank + game.playerData.attributes[8] / 28 + game.playerData.attributes[24] / 14
                + game.playerData.effectTimers[0]
                + extraCrit + (game.playerData.companionLinked
                ? (game.pet.rank + game.pet.attributes[8] / 28 + game.pet.attributes[24] / 14 + game.pet.effectTimers[0])
                * game.playerData.skillTable[18][1] / 10
                : 0) + game.playerData.skillTable[12][1]) + "%", 14);
        short[] bounds28 = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 24);
        renderer.drawIcon(g, renderer.selectedSlot, bounds28[0], bounds28[1], 16, 16, null);
        // A base of 85% plus twice skillTable[14][1], plus 15 while raging; skill level 3 shows
        // 91%, or 106% when raging.
        drawLabel(g, bounds28[0] + 25, bounds28[1] + 2,
                85 + (game.playerData.skillTable[14][1] << 1)
                + (game.playerData.isRaging ? 15 : 0) + "%", 14);
        int extraHPBP = 0;
        if (game.playerData.itemSlots[0][4] > 0 && GameUtil.lookup(game.canvas.goodsTable, game.playerData.itemSlots[0][4] + game.playerData.enchantIdBase - 1, 9, 0, null, false) > 0) {
            extraHPBP = GameUtil.lookup(game.canvas.goodsTable, game.playerData.itemSlots[0][4] + game.playerData.enchantIdBase - 1, 9, 0, null, false);
        }
        short[] bounds29 = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 25);
        renderer.drawIcon(g, renderer.selectedSlot, bounds29[0], bounds29[1], 16, 11, null);
        drawLabel(g, bounds29[0] + 25, bounds29[1] + 2,
                game.playerData.effectTimers[1] + extraHPBP + game.playerData.attributes[8] / 28 + "%", 14);
        int extraMpHp = 0;
        if (game.playerData.itemSlots[0][4] > 0 && GameUtil.lookup(game.canvas.goodsTable, game.playerData.itemSlots[0][4] + game.playerData.enchantIdBase - 1, 8, 0, null, false) > 0) {
            extraMpHp = GameUtil.lookup(game.canvas.goodsTable, game.playerData.itemSlots[0][4] + game.playerData.enchantIdBase - 1, 8, 0, null, false);
        }
        short[] bounds30 = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 26);
        renderer.drawIcon(g, renderer.selectedSlot, bounds30[0], bounds30[1], 16, 24, null);
        drawLabel(g, bounds30[0] + 25, bounds30[1] + 2,
                game.playerData.effectTimers[5] + extraMpHp + "%", 14);
        int extraMpCost = 0;
        if (game.playerData.itemSlots[0][4] > 0 && GameUtil.lookup(game.canvas.goodsTable, game.playerData.itemSlots[0][4] + game.playerData.enchantIdBase - 1, 7, 0, null, false) > 0) {
            extraMpCost = GameUtil.lookup(game.canvas.goodsTable, game.playerData.itemSlots[0][4] + game.playerData.enchantIdBase - 1, 7, 0, null, false);
        }
        short[] bounds31 = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 27);
        renderer.drawIcon(g, renderer.selectedSlot, bounds31[0], bounds31[1], 16, 15, null);
        drawLabel(g, bounds31[0] + 25, bounds31[1] + 2,
                game.playerData.effectTimers[4] + extraMpCost + "%", 14);
        short[] bounds32 = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 28);
        renderer.drawIcon(g, renderer.selectedSlot, bounds32[0], bounds32[1], 16, 17, null);
        drawLabel(g, bounds32[0] + 25, bounds32[1] + 2,
                game.playerData.effectTimers[2] + game.playerData.skillTable[13][1] + "%", 14);
        short[] bounds33 = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 29);
        renderer.drawIcon(g, renderer.selectedSlot, bounds33[0], bounds33[1], 16, 18, null);
        int extraMpGain = 0;
        if (game.playerData.itemSlots[0][4] > 0 && GameUtil.lookup(game.canvas.goodsTable, game.playerData.itemSlots[0][4] + game.playerData.enchantIdBase - 1, 5, 0, null, false) > 0) {
            extraMpGain = GameUtil.lookup(game.canvas.goodsTable, game.playerData.itemSlots[0][4] + game.playerData.enchantIdBase - 1, 5, 0, null, false);
        }
        drawLabel(g, bounds33[0] + 25, bounds33[1] + 2,
                game.playerData.effectTimers[3] + game.playerData.skillTable[15][1] + extraMpGain + "%", 14);
        short[] bounds18 = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 14);
        renderer.drawIcon(g, renderer.selectedSlot, bounds18[0], bounds18[1], 16, 19, null);
        renderer.drawIcon(g, renderer.selectedSlot, bounds18[0], bounds18[1], 16, 20, null);
        drawLabel(g, bounds18[0] + 25, bounds18[1] + 2,
                game.playerData.freePoints + "", 14);
        // Icons 22 and 23 are drawn at the x saved from part 6, on the free-points row.
        renderer.drawIcon(g, renderer.selectedSlot, dstX + 5, bounds18[1], 16, 22, null);
        renderer.drawIcon(g, renderer.selectedSlot, dstX + 5, bounds18[1], 16, 23, null);
        // Anchors 15 to 18 are the four attribute buttons, in tabIndex order; each shows icon 13
        // while free points remain and icon 14 when none are left.
        for (byte s = 0; s < 4; s++) {
            short[] buttonBounds = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, s + 15);
            if (game.playerData.freePoints > 0) {
                renderer.drawIcon(g, renderer.selectedSlot, buttonBounds[0], buttonBounds[1], 16, 13, null);
            } else {
                renderer.drawIcon(g, renderer.selectedSlot, buttonBounds[0], buttonBounds[1], 16, 14, null);
            }
        }
        // The anchor of the selected button is tabIndex + 15; a coordinate of -1 means no cursor
        // is drawn.
        short[] selectedBounds = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, tabIndex + 15);
        short selectedX = selectedBounds[0];
        short selectedY = selectedBounds[1];
        if (selectedX != -1 && selectedY != -1 && ItemMenu.mode == 1) {
            // Cycles the cursor offset through 1, 2 and 3, changing every two ticks: ticks 0 to 1
            // give 1, 2 to 3 give 2, 4 to 5 give 3, and tick 6 gives 1 again.
            byte stepSize = (byte) ((game.animTick[0] / 2) % 3 + 1);
            renderer.drawIcon(g, renderer.selectedSlot, selectedX + stepSize, selectedY + stepSize, 5, 2, null);
        }
        // Parts 31 and 32 are the top-left and bottom-right corners of the description box, so [1]
        // of part 31 is the box's top y and not a right edge.
        short[] boundsTop = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 31);
        short boundsLeft = boundsTop[0];
        short boundsRight = boundsTop[1];
        short[] boundsBottom = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 32);
        renderer.drawIcon(g, renderer.statusText, GameUtil.screenWidth / 2, boundsRight, 17, -1, null);
        // Clips to the box inset by 2 px, so lines that scroll past its top or bottom are cut off.
        g.setClip(boundsLeft + 2, boundsRight + 2, boundsBottom[0] - boundsLeft - 4, boundsBottom[1] - boundsRight - 2);
        if (ItemMenu.mode == 1) {
            // Wraps to the box width minus 10 px, which leaves room for the 6 px left inset used
            // when drawing.
            this.wrappedLines = renderer.wrapText(this.lines[tabIndex], boundsBottom[0] - boundsLeft - 10, false, 0, true);
            // Bounds the loop by the box's pixel height as well as by the wrapped line count.
            int maxLines = boundsBottom[1] - boundsRight;
            // Vertically centres a two-line block in the box, then adds 2 px; the scroll offset is
            // subtracted from this start.
            int startY = (boundsBottom[1] - boundsRight - (renderer.lineHeight << 1)) / 2 + 2;
            for (int i = 0; i < maxLines && i < this.wrappedLines.length; ++i) {
                GameUtil.drawText(this.wrappedLines[i], GameUtil.screenWidth / 2 - (boundsBottom[0] - boundsLeft) / 2 + 5 + 1, boundsRight + startY - this.scrollOffset5, g, 5912108, 13669736, 20);
                startY += renderer.lineHeight;
            }
            // Scrolls only when there are more than two lines and menuState is 0. With lineHeight
            // 12 and 4 lines, the text pauses for 12 frames and then moves 12 px, twice; on the
            // third move the offset reaches 25, which exceeds (4-2)*12, so it jumps back to the
            // top.
            if (this.wrappedLines.length > 2 && super.menuState == 0) {
                ++this.scrollTimer;
                if (this.scrollTimer > renderer.lineHeight) {
                    if (this.scrollTimer <= renderer.lineHeight << 1) {
                        ++this.scrollOffset5;
                    } else {
                        this.scrollTimer = 0;
                    }
                }
                if (this.scrollOffset5 > (this.wrappedLines.length - 2) * renderer.lineHeight) {
                    this.scrollTimer = 0;
                    this.scrollOffset5 = 0;
                }
            }
        }
        // Part 1 places the arrows, with its x measured in from the right edge of the screen.
        short[] lastButtonBounds = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 1);
        drawArrows(g, GameUtil.screenWidth - lastButtonBounds[0], lastButtonBounds[1], 3);
        // Clears every dirty flag once the frame is drawn; handleKey sets bit 0x1 again.
        game.dirtyFlags = 0;
    }

    /**
     * Up, down, left and right come as negative codes and also as digit keys 2, 8, 4 and 6 (50,
     * 56, 52, 54); confirm comes as -5, -6 or digit 5, back as -7, and digit 0 (48) triggers the
     * refund.
     */
    final void handleKey(int keyCode) {
        switch (keyCode) {
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                // In mode 0, left and right go to resetToTab, down enters mode 1, and up only
                // refreshes the page.
                if (ItemMenu.mode == 0) {
                    if (keyCode == -4 || keyCode == -3 || keyCode == 52 || keyCode == 54) {
                        this.resetToTab(keyCode, ItemMenu.selectedIndex);
                    }
                    if (keyCode == -2 || keyCode == 56) {
                        this.scrollOffset5 = 0;
                        this.scrollTimer = 0;
                        ItemMenu.mode = 1;
                    }
                } else {
                    // In mode 1, every direction key steps tabIndex through the four tabs with
                    // updateIndex, restarting the scroll so the new description starts at its top.
                    this.scrollOffset5 = 0;
                    this.scrollTimer = 0;
                    super.tabIndex = (byte) GameUtil.updateIndex(super.tabIndex, 4, keyCode, 2);
                }
                renderer.restartLevel();
                break;
            case -7:
                // Back first leaves mode 1 for tab 0; only a back press in mode 0 closes the menu.
                if (ItemMenu.mode == 1) {
                    this.scrollOffset5 = 0;
                    this.scrollTimer = 0;
                    ItemMenu.mode = 0;
                    super.tabIndex = 0;
                    renderer.restartLevel();
                    break;
                }
                this.scrollOffset5 = 0;
                this.scrollTimer = 0;
                game.menuOpen = false;
                this.reset();
                // Returns early, so closing the menu skips the selectedIndex reset and the dirty
                // flag set at the end of this method.
                return;
            case -6:
            case -5:
            case 53:
                if (ItemMenu.mode == 0) {
                    this.scrollOffset5 = 0;
                    this.scrollTimer = 0;
                    ItemMenu.mode = 1;
                } else {
                    // Each spend moves one free point into the tab's attribute and records it in
                    // spentPoints[tabIndex]; tabs 2 and 3 also add 5 to a maximum (stats[1] or
                    // attributes[6]). The refund relies on this pairing to undo each spend
                    // exactly.
                    if (game.playerData.freePoints > 0) {
                        switch (super.tabIndex) {
                            case 0:
                                ++game.playerData.attributes[7];
                                ++game.playerData.spentPoints[0];
                                --game.playerData.freePoints;
                                break;
                            case 1:
                                ++game.playerData.attributes[8];
                                ++game.playerData.spentPoints[1];
                                --game.playerData.freePoints;
                                break;
                            case 2:
                                ++game.playerData.attributes[9];
                                ++game.playerData.spentPoints[2];
                                --game.playerData.freePoints;
                                game.playerData.stats[1] += 5;
                                break;
                            case 3:
                                ++game.playerData.attributes[24];
                                ++game.playerData.spentPoints[3];
                                --game.playerData.freePoints;
                                game.playerData.attributes[6] += 5;
                                break;
                        }
                    }
                }
                renderer.restartLevel();
                break;
            case 48:
                // Works only in mode 1 and only after the player accepts the confirm dialog; the
                // gold check comes after that acceptance.
                if (ItemMenu.mode != 0 && Dialog.of(game).confirm("\u662f\u5426\u82b1\u8d3910000\u91d1\u91cd\u7f6e\u5c5e\u6027\u70b9\u6570\uff1f", 0)) {
                    if (game.playerData.gold >= 10000) {
                        game.playerData.gold -= 10000;
                        int allocated = 0;
                        // Undoes each tab's spending, including the 5-per-point maximum bonus of
                        // tabs 2 and 3, and sums the points. For example spentPoints {2,0,3,1}
                        // lowers attributes[7] by 2, attributes[9] by 3 and stats[1] by 15, lowers
                        // attributes[24] by 1 and attributes[6] by 5, and returns 6 free points.
                        for (int k = 0; k < game.playerData.spentPoints.length; ++k) {
                            switch (k) {
                                case 0:
                                    game.playerData.attributes[7] -= game.playerData.spentPoints[k];
                                    break;
                                case 1:
                                    game.playerData.attributes[8] -= game.playerData.spentPoints[k];
                                    break;
                                case 2:
                                    game.playerData.attributes[9] -= game.playerData.spentPoints[k];
                                    game.playerData.stats[1] -= 5 * game.playerData.spentPoints[k];
                                    break;
                                case 3:
                                    game.playerData.attributes[24] -= game.playerData.spentPoints[k];
                                    game.playerData.attributes[6] -= 5 * game.playerData.spentPoints[k];
                                    break;
                            }
                            allocated += game.playerData.spentPoints[k];
                        }
                        game.playerData.freePoints += allocated;
                        // Cleared only after the sum is taken, so a second refund returns nothing
                        // more.
                        for (int k = 0; k < game.playerData.spentPoints.length; ++k) {
                            game.playerData.spentPoints[k] = 0;
                        }
                        Dialog.of(game).show("\u5c5e\u6027\u70b9\u5df2\u5168\u90e8\u5f52\u8fd8\uff0c\u8bf7\u91cd\u65b0\u5206\u914d\u5c5e\u6027", null, 2);
                    } else {
                        Dialog.of(game).show("\u91d1\u94b1\u4e0d\u8db3", null, 2);
                    }
                }
                renderer.restartLevel();
                break;
        }
        // Every handled key except closing the menu resets the static selectedIndex that paint
        // passes to getAnchor, and marks the page dirty.
        ItemMenu.selectedIndex = 0;
        game.dirtyFlags |= 0x1;
    }
}
