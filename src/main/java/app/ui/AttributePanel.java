/*
 * Draws the character attribute screen and handles its input, including spending and refunding
 * free stat points. drawPanel places each icon and value at points returned by renderer.layout,
 * combining player, linked pet and equipped weapon data into the shown numbers, and scrolls the
 * description of the selected stat. handleCommand first turns a packed pointer position into a key
 * code through renderer hotspots, then switches on that key. Both share the static ItemMenu.mode
 * (0 moves between panels, 1 picks one of four stats held in tabIndex), the scroll fields and
 * context.dirtyFlags, which drawPanel clears and handleCommand sets again. Each point put into a
 * stat is counted in player.spentPoints so the gold-priced reset can give it back.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

import app.pet.DialogManager;
import app.pet.GameContext;
import app.pet.GameUtil;
import app.pet.ItemMenu;

public final class AttributePanel
extends ItemMenu {
    /**
     * Pixel offset by which the description text is shifted up; it grows one pixel per frame while
     * scrolling and goes back to 0 on any tab, mode or panel change.
     */
    private short scrollY = 0;
    /**
     * Frame counter for the description scroll: frames 1 to lineHeight pause, frames lineHeight+1
     * to 2*lineHeight each move scrollY by one pixel, and the next frame sets it back to 0.
     */
    private short scrollTimer = 0;
    /**
     * One description per stat, indexed by tabIndex 0 to 3 when drawn in mode 1.
     */
    private String[] descLines;
    /**
     * Current description wrapped to the box width; rebuilt every frame in mode 1, and its length
     * decides whether scrolling runs and when it wraps around.
     */
    private String[] visibleLines = new String[]{""};
    /**
     * Horizontal shift added to the x of every value label, moving all the numbers right of their
     * icons together.
     */
    private int textOffset = 20;

    /**
     * Keeps the context's renderer and splits renderer.texts[17] on newlines, giving one
     * description entry per stat tab.
     */
    public AttributePanel(GameContext battleScene) {
        super(battleScene);
        this.renderer = battleScene.renderer;
        this.descLines = GameUtil.split(this.renderer.texts[17], '\n');
    }

    /**
     * Draws every row in a fixed order: icon at a layout point, then a value label built with
     * StringBuffer; layout slot numbers pick positions from layoutTable, centred on the screen
     * middle and keyed by lastKey. The four raise markers, the selection cursor, the description
     * box and the arrows are drawn last, after which dirtyFlags is cleared.
     */
    final void drawPanel(Graphics g) {
        this.drawSelector(g, lastKey, 0);
        int sMax;
        int sMin;
        this.renderer.layout(null, this.renderer.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastKey, 2);
        this.renderer.layout(null, this.renderer.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastKey, 3);
        short[] point = this.renderer.layout(null, this.renderer.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastKey, 4);
        short headerY = point[1];
        this.renderer.layout(null, this.renderer.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastKey, 5);
        this.renderer.drawImage(g, this.renderer.frameImage, GameUtil.screenWidth / 2, headerY, 17, -1, null);
        point = this.renderer.layout(null, this.renderer.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastKey, 6);
        // Saved because sMax is overwritten by later rows, while icons 22 and 23 near the
        // free-points row still line up with this first column.
        short columnX = point[0];
        sMax = point[0];
        sMin = point[1];
        this.renderer.drawImage(g, this.renderer.iconSheet, sMax + 5, sMin, 16, 0, null);
        this.drawLabel(g, sMax + 37 + this.textOffset, sMin + 2 + 3, new StringBuffer().append(this.context.player.attributes[25]).toString(), 14);
        point = this.renderer.layout(null, this.renderer.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastKey, 9);
        sMax = point[0];
        sMin = point[1];
        this.renderer.drawImage(g, this.renderer.iconSheet, sMax + 5, sMin, 16, 1, null);
        // Percentage by integer division, e.g. progress 45 of 180 gives 45*100/180 = 25%;
        // progress[1] must be nonzero or the division throws.
        this.drawLabel(g, sMax + 37 + this.textOffset, sMin + 2 + 3, new StringBuffer().append(this.context.player.progress[0] * 100 / this.context.player.progress[1]).append("%").toString(), 14);
        point = this.renderer.layout(null, this.renderer.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastKey, 7);
        sMax = point[0];
        sMin = point[1];
        this.renderer.drawImage(g, this.renderer.iconSheet, sMax + 5, sMin, 16, 2, null);
        // Bar fill scaled to 35 pixels, e.g. 50 of 100 gives 17, drawn as 27 wide inside the
        // 46-wide outline; the filled width is worked out before the clamp below.
        int barWidth = 35 * this.context.player.stats[0] / this.context.player.stats[1];
        g.setColor(0);
        g.drawRect(point[0] + 17 + 3, point[1] + 2, 46, 4);
        g.setColor(16711680);
        g.fillRect(point[0] + 17 + 1 + 3, point[1] + 3, barWidth + 10, 3);
        // Clamps current to maximum after the bar is drawn, so the label below and later frames
        // never show current above maximum; this writes back into player.stats.
        if (this.context.player.stats[0] > this.context.player.stats[1]) {
            this.context.player.stats[0] = this.context.player.stats[1];
        }
        this.drawLabel(g, sMax + 55 + this.textOffset, sMin + 2, new StringBuffer().append(this.context.player.stats[0]).append("/").append(" ").append(this.context.player.stats[1]).toString(), 14);
        point = this.renderer.layout(null, this.renderer.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastKey, 8);
        sMax = point[0];
        sMin = point[1];
        this.renderer.drawImage(g, this.renderer.iconSheet, sMax + 5, sMin, 16, 3, null);
        // Same 35-pixel scaling as the first bar, using attributes[4] as current and attributes[6]
        // as maximum.
        barWidth = 35 * this.context.player.attributes[4] / this.context.player.attributes[6];
        g.setColor(0);
        g.drawRect(point[0] + 17 + 3, point[1] + 2, 46, 4);
        g.setColor(255);
        g.fillRect(point[0] + 17 + 1 + 3, point[1] + 3, barWidth + 10, 3);
        // Clamps attributes[4] to attributes[6] for the label and later frames, as with stats
        // above.
        if (this.context.player.attributes[4] > this.context.player.attributes[6]) {
            this.context.player.attributes[4] = this.context.player.attributes[6];
        }
        this.drawLabel(g, sMax + 55 + this.textOffset, sMin + 2, new StringBuffer().append(this.context.player.attributes[4]).append("/").append(" ").append(this.context.player.attributes[6]).toString(), 14);
        point = this.renderer.layout(null, this.renderer.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastKey, 10);
        sMax = point[0];
        sMin = point[1];
        this.renderer.drawImage(g, this.renderer.iconSheet, sMax, sMin, 16, 4, null);
        this.drawLabel(g, sMax + 25 + this.textOffset, sMin + 2 + 3, new StringBuffer().append(this.context.player.attributes[7]).toString(), 14);
        point = this.renderer.layout(null, this.renderer.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastKey, 11);
        sMax = point[0];
        sMin = point[1];
        this.renderer.drawImage(g, this.renderer.iconSheet, sMax, sMin, 16, 5, null);
        this.drawLabel(g, sMax + 25 + this.textOffset, sMin + 2 + 3, new StringBuffer().append(this.context.player.attributes[8]).toString(), 14);
        point = this.renderer.layout(null, this.renderer.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastKey, 12);
        sMax = point[0];
        sMin = point[1];
        this.renderer.drawImage(g, this.renderer.iconSheet, sMax, sMin, 16, 6, null);
        this.drawLabel(g, sMax + 25 + this.textOffset, sMin + 2 + 3, new StringBuffer().append(this.context.player.attributes[9]).toString(), 14);
        point = this.renderer.layout(null, this.renderer.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastKey, 13);
        sMax = point[0];
        sMin = point[1];
        this.renderer.drawImage(g, this.renderer.iconSheet, sMax, sMin, 16, 7, null);
        this.drawLabel(g, sMax + 25 + this.textOffset, sMin + 2 + 3, new StringBuffer().append(this.context.player.attributes[24]).toString(), 14);
        point = this.renderer.layout(null, this.renderer.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastKey, 19);
        sMax = point[0];
        sMin = point[1];
        this.renderer.drawImage(g, this.renderer.iconSheet, sMax, sMin, 16, 8, null);
        // Base value attributes[23] plus twice attributes[7]; when companionLinked, the pet's
        // (attributes[10] + 2*attributes[7]) is added scaled by skillTable[18][1]/10. E.g. 10 +
        // 2*5 = 20, pet 4 + 2*3 = 10 at skill level 5 adds 10*5/10 = 5, giving 25.
        this.drawLabel(g, sMax + 25 + this.textOffset, sMin + 2, new StringBuffer().append(this.context.player.attributes[23] + (this.context.player.attributes[7] << 1) + (this.context.player.companionLinked ? (this.context.pet.attributes[10] + (this.context.pet.attributes[7] << 1)) * this.context.player.skillTable[18][1] / 10 : 0)).toString(), 14);
        point = this.renderer.layout(null, this.renderer.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastKey, 20);
        sMax = point[0];
        sMin = point[1];
        this.renderer.drawImage(g, this.renderer.iconSheet, sMax, sMin, 16, 9, null);
        // Sum of attributes 12, 8 and 9 raised 15% while isRaging, plus the pet's same sum scaled
        // by skillTable[18][1]/10 when linked. E.g. 20+10+10 = 40 while raging gives 40*115/100 =
        // 46, with integer truncation.
        this.drawLabel(g, sMax + 25 + this.textOffset, sMin + 2, new StringBuffer().append((this.context.player.attributes[12] + this.context.player.attributes[8] + this.context.player.attributes[9]) * (100 + (this.context.player.isRaging ? 15 : 0)) / 100 + (this.context.player.companionLinked ? (this.context.pet.attributes[12] + this.context.pet.attributes[8] + this.context.pet.attributes[9]) * this.context.player.skillTable[18][1] / 10 : 0)).toString(), 14);
        point = this.renderer.layout(null, this.renderer.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastKey, 21);
        sMax = point[0];
        sMin = point[1];
        this.renderer.drawImage(g, this.renderer.iconSheet, sMax, sMin, 16, 2, null);
        // The maxima shown here are the same values the two bars divide by, and they grow by 5 per
        // point spent in stats 2 and 3.
        this.drawLabel(g, sMax + 25 + this.textOffset, sMin + 2, new StringBuffer().append(this.context.player.stats[1]).toString(), 14);
        point = this.renderer.layout(null, this.renderer.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastKey, 22);
        sMax = point[0];
        sMin = point[1];
        this.renderer.drawImage(g, this.renderer.iconSheet, sMax, sMin, 16, 3, null);
        this.drawLabel(g, sMax + 25 + this.textOffset, sMin + 2, new StringBuffer().append(this.context.player.attributes[6]).toString(), 14);
        point = this.renderer.layout(null, this.renderer.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastKey, 23);
        sMax = point[0];
        sMin = point[1];
        this.renderer.drawImage(g, this.renderer.iconSheet, sMax, sMin, 16, 10, null);
        // Equipped weapon's bonus from goodsTable column 6, found at id itemSlots[0][4] +
        // enchantIdBase - 1; it stays 0 when the slot is empty or the lookup is not positive. The
        // same variable is reused for columns 9, 8, 7 and 5 below.
        int weaponEffect = 0;
        if (this.context.player.itemSlots[0][4] > 0 && GameUtil.lookup(this.context.renderer.goodsTable, this.context.player.itemSlots[0][4] + this.context.player.enchantIdBase - 1, 6, 0, null, false) > 0) {
            weaponEffect = GameUtil.lookup(this.context.renderer.goodsTable, this.context.player.itemSlots[0][4] + this.context.player.enchantIdBase - 1, 6, 0, null, false);
        }
        // Percentage from rank, attributes[8]/28, attributes[24]/14, effectTimers[0], the weapon
        // bonus, the linked pet's matching terms scaled by skillTable[18][1]/10, and
        // skillTable[12][1]. E.g. rank 3, attributes[8] 56 (adds 2), attributes[24] 28 (adds 2)
        // and nothing else gives 7%.
        this.drawLabel(g, sMax + 25 + this.textOffset, sMin + 2, new StringBuffer().append(String.valueOf(this.context.player.rank + this.context.player.attributes[8] / 28 + this.context.player.attributes[24] / 14 + this.context.player.effectTimers[0] + weaponEffect + (this.context.player.companionLinked ? (this.context.pet.rank + this.context.pet.attributes[8] / 28 + this.context.pet.attributes[24] / 14 + this.context.pet.effectTimers[0]) * this.context.player.skillTable[18][1] / 10 : 0) + this.context.player.skillTable[12][1])).append("%").toString(), 14);
        point = this.renderer.layout(null, this.renderer.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastKey, 24);
        sMax = point[0];
        sMin = point[1];
        this.renderer.drawImage(g, this.renderer.iconSheet, sMax, sMin, 16, 16, null);
        // Starts at 85%, adds twice skillTable[14][1] and 15 while raging; e.g. skill level 3
        // without rage shows 91%.
        this.drawLabel(g, sMax + 25 + this.textOffset, sMin + 2, new StringBuffer().append(85 + (this.context.player.skillTable[14][1] << 1) + (this.context.player.isRaging ? 15 : 0)).append("%").toString(), 14);
        // Weapon bonus from column 9, used by the label two steps below; it is worked out before
        // that row's layout and icon are drawn.
        weaponEffect = 0;
        if (this.context.player.itemSlots[0][4] > 0 && GameUtil.lookup(this.context.renderer.goodsTable, this.context.player.itemSlots[0][4] + this.context.player.enchantIdBase - 1, 9, 0, null, false) > 0) {
            weaponEffect = GameUtil.lookup(this.context.renderer.goodsTable, this.context.player.itemSlots[0][4] + this.context.player.enchantIdBase - 1, 9, 0, null, false);
        }
        point = this.renderer.layout(null, this.renderer.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastKey, 25);
        sMax = point[0];
        sMin = point[1];
        this.renderer.drawImage(g, this.renderer.iconSheet, sMax, sMin, 16, 11, null);
        // effectTimers[1] plus the column 9 weapon bonus plus attributes[8]/28.
        this.drawLabel(g, sMax + 25 + this.textOffset, sMin + 2, new StringBuffer().append(this.context.player.effectTimers[1] + weaponEffect + this.context.player.attributes[8] / 28).append("%").toString(), 14);
        // Weapon bonus from column 8, shown with effectTimers[5] in the next row.
        weaponEffect = 0;
        if (this.context.player.itemSlots[0][4] > 0 && GameUtil.lookup(this.context.renderer.goodsTable, this.context.player.itemSlots[0][4] + this.context.player.enchantIdBase - 1, 8, 0, null, false) > 0) {
            weaponEffect = GameUtil.lookup(this.context.renderer.goodsTable, this.context.player.itemSlots[0][4] + this.context.player.enchantIdBase - 1, 8, 0, null, false);
        }
        point = this.renderer.layout(null, this.renderer.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastKey, 26);
        sMax = point[0];
        sMin = point[1];
        this.renderer.drawImage(g, this.renderer.iconSheet, sMax, sMin, 16, 24, null);
        this.drawLabel(g, sMax + 25 + this.textOffset, sMin + 2, new StringBuffer().append(this.context.player.effectTimers[5] + weaponEffect).append("%").toString(), 14);
        // Weapon bonus from column 7, shown with effectTimers[4] in the next row.
        weaponEffect = 0;
        if (this.context.player.itemSlots[0][4] > 0 && GameUtil.lookup(this.context.renderer.goodsTable, this.context.player.itemSlots[0][4] + this.context.player.enchantIdBase - 1, 7, 0, null, false) > 0) {
            weaponEffect = GameUtil.lookup(this.context.renderer.goodsTable, this.context.player.itemSlots[0][4] + this.context.player.enchantIdBase - 1, 7, 0, null, false);
        }
        point = this.renderer.layout(null, this.renderer.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastKey, 27);
        sMax = point[0];
        sMin = point[1];
        this.renderer.drawImage(g, this.renderer.iconSheet, sMax, sMin, 16, 15, null);
        this.drawLabel(g, sMax + 25 + this.textOffset, sMin + 2, new StringBuffer().append(this.context.player.effectTimers[4] + weaponEffect).append("%").toString(), 14);
        point = this.renderer.layout(null, this.renderer.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastKey, 28);
        sMax = point[0];
        sMin = point[1];
        this.renderer.drawImage(g, this.renderer.iconSheet, sMax, sMin, 16, 17, null);
        // effectTimers[2] plus skillTable[13][1], with no weapon term.
        this.drawLabel(g, sMax + 25 + this.textOffset, sMin + 2, new StringBuffer().append(this.context.player.effectTimers[2] + this.context.player.skillTable[13][1]).append("%").toString(), 14);
        point = this.renderer.layout(null, this.renderer.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastKey, 29);
        sMax = point[0];
        sMin = point[1];
        this.renderer.drawImage(g, this.renderer.iconSheet, sMax, sMin, 16, 18, null);
        // Weapon bonus from column 5, added to effectTimers[3] and skillTable[15][1] in the label
        // below.
        weaponEffect = 0;
        if (this.context.player.itemSlots[0][4] > 0 && GameUtil.lookup(this.context.renderer.goodsTable, this.context.player.itemSlots[0][4] + this.context.player.enchantIdBase - 1, 5, 0, null, false) > 0) {
            weaponEffect = GameUtil.lookup(this.context.renderer.goodsTable, this.context.player.itemSlots[0][4] + this.context.player.enchantIdBase - 1, 5, 0, null, false);
        }
        this.drawLabel(g, sMax + 25 + this.textOffset, sMin + 2, new StringBuffer().append(this.context.player.effectTimers[3] + this.context.player.skillTable[15][1] + weaponEffect).append("%").toString(), 14);
        point = this.renderer.layout(null, this.renderer.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastKey, 14);
        sMax = point[0];
        sMin = point[1];
        // Icons 19 and 20 are drawn at the same point, layered in this order.
        this.renderer.drawImage(g, this.renderer.iconSheet, sMax, sMin, 16, 19, null);
        this.renderer.drawImage(g, this.renderer.iconSheet, sMax, sMin, 16, 20, null);
        this.drawLabel(g, sMax + 25 + this.textOffset, sMin + 2 + 3, new StringBuffer().append(this.context.player.freePoints).toString(), 14);
        this.renderer.drawImage(g, this.renderer.iconSheet, columnX + 5, point[1], 16, 22, null);
        this.renderer.drawImage(g, this.renderer.iconSheet, columnX + 5, point[1], 16, 23, null);
        // The four raise markers sit at layout slots 15 to 18, one per stat tab; icon 13 shows
        // while free points remain, icon 14 otherwise.
        for (int idx = 0; idx < 4; ++idx) {
            point = this.renderer.layout(null, this.renderer.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastKey, idx + 15);
            if (this.context.player.freePoints > 0) {
                this.renderer.drawImage(g, this.renderer.iconSheet, point[0], point[1], 16, 13, null);
                continue;
            }
            this.renderer.drawImage(g, this.renderer.iconSheet, point[0], point[1], 16, 14, null);
        }
        // Slot tabIndex + 15 is the marker of the selected stat; a layout point of -1 in either
        // axis disables the cursor.
        point = this.renderer.layout(null, this.renderer.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastKey, this.tabIndex + 15);
        short statX = point[0];
        short statY = point[1];
        if (statX != -1 && statY != -1 && ItemMenu.mode == 1) {
            // Bobbing offset from 0 to 2 reusing weaponEffect, e.g. selectedSlot[0] = 5 gives 5/2
            // = 2, 2 % 3 = 2, so the cursor moves 3 pixels right and down.
            weaponEffect = this.context.selectedSlot[0] / 2 % 3;
            this.renderer.drawImage(g, this.renderer.iconSheet, statX + weaponEffect + 1, statY + weaponEffect + 1, 5, 2, null);
        }
        point = this.renderer.layout(null, this.renderer.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastKey, 31);
        short descStartX = point[0];
        short descStartY = point[1];
        // Slots 31 and 32 give the top-left and bottom-right corners of the description box; every
        // later width and clip comes from their difference.
        point = this.renderer.layout(null, this.renderer.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastKey, 32);
        short descEndX = point[0];
        short descEndY = point[1];
        this.renderer.drawImage(g, this.renderer.frameImage, GameUtil.screenWidth / 2, descStartY, 17, -1, null);
        // Clips to the box inset by 2 pixels, so lines scrolled above the top or below the bottom
        // are cut off.
        g.setClip(descStartX + 2, descStartY + 2, descEndX - descStartX - 4, descEndY - descStartY - 2);
        if (ItemMenu.mode == 1) {
            // Wraps to the box width minus 10 pixels; done every frame, so a tab change shows the
            // new text right away.
            this.visibleLines = this.renderer.wrapText(this.descLines[this.tabIndex], descEndX - descStartX - 10, false, 0, true);
            int maxLines = descEndY - descStartY;
            // Starting offset that centres two lines in the box, e.g. box height 40 and lineHeight
            // 12 give (40 - 24)/2 + 2 = 10.
            int lineY = (descEndY - descStartY - (this.renderer.lineHeight << 1)) / 2 + 2;
            for (int i = 0; i < maxLines && i < this.visibleLines.length; ++i) {
                GameUtil.drawText(this.visibleLines[i], GameUtil.screenWidth / 2 - (descEndX - descStartX) / 2 + 5 + 1, descStartY + lineY - this.scrollY, g, 5912108, 13669736, 20);
                lineY += this.renderer.lineHeight;
            }
            // Long descriptions scroll slowly upward, pausing between lines
            if (this.visibleLines.length > 2 && this.menuState == 0) {
                // With lineHeight 12: frames 1-12 pause, frames 13-24 raise the text 12 pixels
                // (one line), frame 25 resets the timer, so each line holds for a moment before
                // the next rolls in.
                ++this.scrollTimer;
                if (this.scrollTimer > this.renderer.lineHeight) {
                    if (this.scrollTimer <= this.renderer.lineHeight << 1) {
                        ++this.scrollY;
                    } else {
                        this.scrollTimer = 0;
                    }
                }
                // Once the text has moved past its last two lines, e.g. 4 lines at lineHeight 12
                // beyond 24 pixels, both counters reset and it starts again from the top.
                if (this.scrollY > (this.visibleLines.length - 2) * this.renderer.lineHeight) {
                    this.scrollTimer = 0;
                    this.scrollY = 0;
                }
            }
        }
        point = this.renderer.layout(null, this.renderer.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastKey, 1);
        // Arrow x is mirrored from the right screen edge using slot 1's x.
        this.drawArrows(g, GameUtil.screenWidth - point[0], point[1], 3);
        // Marks the screen as drawn; handleCommand sets bit 0 again after each command it handles.
        this.context.dirtyFlags = 0;
    }

    /**
     * key is a key code; mp, when nonzero, is a packed pointer position that replaces key with the
     * code of the hotspot it hits. player.locked only skips the pointer mapping and refresh: the
     * given key is still handled by the switch.
     */
    final void handleCommand(int key, int mp) {
        if (!this.context.player.locked) {
            this.renderer.refresh();
            if (mp != 0) {
                // Pointer position is packed as (x << 16) | y
                int screenX = mp >> 16;
                int screenY = mp & 65535;
                // A fixed screen rectangle; a tap inside it only clears the renderer cache before
                // hotspot matching.
                int[] rect = new int[]{157, 287, 176, 306};
                if (GameUtil.inRange(rect, screenX, screenY)) {
                    this.renderer.clearCache();
                }
                // Registers hotspots over iconSheet layout points 12, 18, 15, 16 and 17 that map
                // taps to the key codes 53, 56, 54, 50 and 52, so touch input goes through the
                // same switch as number keys; the first box is offset 16 pixels, the others 27.
                short[] point = this.renderer.layout(null, this.renderer.iconSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 12);
                this.renderer.addHotspot(7, point[0] - 16, point[1] - 16, 54, 54, 53);
                point = this.renderer.layout(null, this.renderer.iconSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 18);
                this.renderer.addHotspot(8, point[0] - 27, point[1] - 27, 54, 54, 56);
                point = this.renderer.layout(null, this.renderer.iconSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 15);
                this.renderer.addHotspot(9, point[0] - 27, point[1] - 27, 54, 54, 54);
                point = this.renderer.layout(null, this.renderer.iconSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 16);
                this.renderer.addHotspot(10, point[0] - 27, point[1] - 27, 54, 54, 50);
                point = this.renderer.layout(null, this.renderer.iconSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 17);
                this.renderer.addHotspot(11, point[0] - 27, point[1] - 27, 54, 54, 52);
                key = this.renderer.findSlot(screenX, screenY);
                // In menuState 0 the lookup is repeated after clearCache against two fixed
                // soft-key boxes mapped to -6 and -7, and this result replaces the one found
                // above.
                if (this.menuState == 0) {
                    this.renderer.clearCache();
                    this.renderer.addHotspot(0, 195, 333, 36, 39, -6);
                    this.renderer.addHotspot(1, 413, 333, 36, 39, -7);
                    key = this.renderer.findSlot(screenX, screenY);
                }
            }
        }
        switch (key) {
            // Back: in mode 1 it returns to mode 0 at tab 0; in mode 0 it closes the menu and
            // returns early, skipping the lastKey and dirtyFlags updates at the end.
            case -7: {
                if (ItemMenu.mode == 1) {
                    this.scrollY = 0;
                    this.scrollTimer = 0;
                    ItemMenu.mode = 0;
                    this.tabIndex = 0;
                    this.renderer.reset();
                    this.renderer.clearCache();
                    break;
                }
                this.scrollY = 0;
                this.scrollTimer = 0;
                this.context.menuOpen = false;
                this.reset();
                return;
            }
            case -6: 
            case -5: 
            // Confirm keys, including KEY_NUM5 (53): mode 0 enters stat selection; in mode 1 one
            // free point goes into the selected stat, if any remain.
            case 53: {
                if (ItemMenu.mode == 0) {
                    this.scrollY = 0;
                    this.scrollTimer = 0;
                    ItemMenu.mode = 1;
                } else if (this.context.player.freePoints > 0) {
                    // Each branch raises one attribute and its spentPoints entry together; the
                    // reset below depends on that pairing to undo exactly what was added.
                    switch (this.tabIndex) {
                        case 0: {
                            ++this.context.player.attributes[7];
                            ++this.context.player.spentPoints[0];
                            --this.context.player.freePoints;
                            break;
                        }
                        case 1: {
                            ++this.context.player.attributes[8];
                            ++this.context.player.spentPoints[1];
                            --this.context.player.freePoints;
                            break;
                        }
                        case 2: {
                            ++this.context.player.attributes[9];
                            ++this.context.player.spentPoints[2];
                            --this.context.player.freePoints;
                            // Stat 2 also raises the first bar's maximum by 5, and stat 3 raises
                            // the second bar's maximum by 5; the reset takes away 5 per spent
                            // point to match.
                            this.context.player.stats[1] += 5;
                            break;
                        }
                        case 3: {
                            ++this.context.player.attributes[24];
                            ++this.context.player.spentPoints[3];
                            --this.context.player.freePoints;
                            this.context.player.attributes[6] += 5;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                this.renderer.reset();
                this.renderer.clearCache();
                break;
            }
            case -4: 
            case -3: 
            case -2: 
            case -1: 
            case 50: 
            case 52: 
            case 54: 
            case 56: {
                // In mode 0, -4, -3, 52 and 54 go to resetToTab, while -2 and 56 enter stat
                // selection; -1 and 50 change nothing here beyond the refresh below.
                if (ItemMenu.mode == 0) {
                    if (key == -4 || key == -3 || key == 52 || key == 54) {
                        this.resetToTab(key, lastKey);
                    }
                    if (key == -2 || key == 56) {
                        this.scrollY = 0;
                        this.scrollTimer = 0;
                        ItemMenu.mode = 1;
                    }
                } else {
                    this.scrollY = 0;
                    this.scrollTimer = 0;
                    // In mode 1 every direction key moves tabIndex through GameUtil.wrap over the
                    // 4 stats, and the scroll resets so the new description starts at the top.
                    this.tabIndex = (byte)GameUtil.wrap(this.tabIndex, 4, key, 2);
                }
                this.renderer.reset();
                this.renderer.clearCache();
                break;
            }
            case 48: {
                // KEY_NUM0 works only in mode 1 and only after the confirm dialog, which asks
                // whether to spend 10000 gold to reset the attribute points.
                if (ItemMenu.mode != 0 && DialogManager.of(this.context).confirm("是否花费10000金重置属性点数？", 0)) {
                    if (this.context.player.gold >= 10000) {
                        this.context.player.gold -= 10000;
                        // Takes each stat's spentPoints back out of its attribute, and 5 per point
                        // from the two raised maxima. E.g. spent {3, 0, 2, 1} lowers attributes[9]
                        // by 2 and stats[1] by 10, attributes[24] by 1 and attributes[6] by 5, and
                        // returns 6 free points.
                        int totalFreePoints = 0;
                        for (int idx = 0; idx < this.context.player.spentPoints.length; ++idx) {
                            switch (idx) {
                                case 0: {
                                    this.context.player.attributes[7] -= this.context.player.spentPoints[idx];
                                    break;
                                }
                                case 1: {
                                    this.context.player.attributes[8] -= this.context.player.spentPoints[idx];
                                    break;
                                }
                                case 2: {
                                    this.context.player.attributes[9] -= this.context.player.spentPoints[idx];
                                    this.context.player.stats[1] -= 5 * this.context.player.spentPoints[idx];
                                    break;
                                }
                                case 3: {
                                    this.context.player.attributes[24] -= this.context.player.spentPoints[idx];
                                    this.context.player.attributes[6] -= 5 * this.context.player.spentPoints[idx];
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            totalFreePoints += this.context.player.spentPoints[idx];
                        }
                        this.context.player.freePoints += totalFreePoints;
                        // Cleared only after the refund loop has read every entry, so each point
                        // is refunded once.
                        for (int idx = 0; idx < this.context.player.spentPoints.length; ++idx) {
                            this.context.player.spentPoints[idx] = 0;
                        }
                        DialogManager.of(this.context).show("属性点已全部归还，请重新分配属性", null, 2);
                    } else {
                        DialogManager.of(this.context).show("金钱不足", null, 2);
                    }
                }
                this.renderer.reset();
                this.renderer.clearCache();
                break;
            }
            default: {
                break;
            }
        }
        // Clears the key remembered for layout and marks the screen for redrawing after any
        // handled key.
        lastKey = 0;
        this.context.dirtyFlags |= 1;
    }
}
