/*
 * Draws a pet's derived stats, a follow toggle, four point buttons and a paged 9×2 grid of pet
 * items with a description panel, and turns pointer taps and keys into changes of that state.
 * Focus lives in shared fields: ItemMenu.mode (0 until the item list is loaded, 1 after),
 * ItemMenu.state (0 = stat row chosen by tabIndex, 1 = item grid chosen by cursorRow) and
 * menuState (0 = normal, 1 = action popup listing cache entries, 2 = scrolling detail box).
 * Spending a point moves it from player.lootCount into a pet attribute and records it in
 * player.petSpentPoints, so the 10000-gold reset can take back exactly those points. Item names
 * and details come from one petItemTable string split on '/'. handleInput sets bit 0 of dirtyFlags
 * and paint clears the flags after drawing.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

import app.pet.DialogManager;
import app.pet.GameContext;
import app.pet.GameUtil;
import app.pet.ItemMenu;

/**
 * Relies on inherited ItemMenu state: gridSize holds columns, rows and cell pixel size; listItems
 * holds one row per item, where column 0 is the table id, column 2 the count shown and column 10
 * the icon frame; visited and cache hold the popup actions.
 */
public final class PetAttributeScreen extends ItemMenu {
    /**
     * Pixel offset subtracted from every description line. Paint's auto-scroll advances it, and it
     * goes back to 0 whenever the cursor, tab or mode changes.
     */
    private short descScrollY;
    /**
     * Frame counter for the auto-scroll cycle. It counts up once per paint and wraps after two
     * line heights.
     */
    private short descScrollTimer;
    /**
     * Wrapped lines of the current description, rebuilt on each paint in the grid state and in the
     * detail box. handleInput reads its length to bound dialogScroll, so it starts as a
     * one-element array rather than null.
     */
    private String[] descLines;
    /**
     * First visible line of the detail box (menuState 2). It is reset to 0 each time the box
     * opens.
     */
    private int dialogScroll;
    /**
     * Horizontal gap added to each stat label's x so the number clears its icon.
     */
    private int textIndent;

    public PetAttributeScreen(GameContext ctx) {
        super(ctx);
        this.descScrollY = (short) 0;
        this.descScrollTimer = (short) 0;
        this.descLines = new String[]{""};
        this.textIndent = 20;
        this.renderer = ctx.renderer;
        // gridSize is read by paint as [columns, rows, cell size]: 9 columns by 2 rows, with cells
        // 23 pixels apart.
        this.gridSize[2] = (byte) 23;
        this.gridSize[1] = (byte) 2;
        this.gridSize[0] = (byte) 9;
        // Before the list loads, the grid shows 9 × 2 = 18 empty cells; key -7 restores this same
        // count when leaving mode 1.
        this.itemCount = (short) (this.gridSize[0] * this.gridSize[1]);
    }

    /**
     * Draws back to front: stat panel, follow toggle and point buttons, tab cursor, item grid,
     * grid cursor, scroll bar and description, then the popup or detail box on top, and last the
     * soft-key arrows. Every position comes from renderer.measure on spriteLayout around the
     * screen centre, with pos[0] as x and pos[1] as y.
     */
    final void paint(Graphics g) {
        drawSelector(g, ItemMenu.selectedIndex, 0);
        Object buffer = null;
        int firstCellX = 0;
        int firstCellY = 0;
        this.renderer.measure(null, this.renderer.spriteLayout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 2);
        int contentPadX = 0;
        int contentPadY = 0;
        this.renderer.measure(null, this.renderer.spriteLayout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 3);
        short[] pos = this.renderer.measure(null, this.renderer.spriteLayout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 4);
        int lineWidth = pos[1];
        pos = this.renderer.measure(null, this.renderer.spriteLayout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 5);
        this.renderer.drawSprite(g, this.renderer.iconSprites, GameUtil.screenWidth / 2, lineWidth, 17, -1, null);
        pos = this.renderer.measure(null, this.renderer.spriteLayout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 10);
        int portraitLeft = pos[0];
        pos = this.renderer.measure(null, this.renderer.spriteLayout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 11);
        // The pet portrait is centred between layout points 10 and 11, shifted 4 pixels right, and
        // animates at half the animTicks rate.
        this.renderer.drawSprite(g, this.achievements.pet.frames[0], pos[0] - (pos[0] - portraitLeft) / 2 + 4, pos[1] + 10, this.achievements.animTicks[0] / 2, -1, this.achievements.screenClip);
        pos = this.renderer.measure(null, this.renderer.spriteLayout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 12);
        this.renderer.drawSprite(g, this.renderer.uiSprites, pos[0], pos[1], 16, 0, null);
        // Each stat row draws an icon frame and then a number to its right, offset by the icon
        // width plus textIndent.
        this.drawLabel(g, pos[0] + 37 + this.textIndent, pos[1] + 2, "" + this.achievements.player.attributes[25], 14);
        pos = this.renderer.measure(null, this.renderer.spriteLayout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 13);
        this.renderer.drawSprite(g, this.renderer.uiSprites, pos[0], pos[1], 16, 8, null);
        // Shows attributes[10] plus twice attributes[7]; for example, 30 and 5 give 40.
        this.drawLabel(g, pos[0] + 30 + this.textIndent, pos[1] + 2, "" + (this.achievements.pet.attributes[10] + (this.achievements.pet.attributes[7] * 2)), 14);
        pos = this.renderer.measure(null, this.renderer.spriteLayout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 14);
        this.renderer.drawSprite(g, this.renderer.uiSprites, pos[0], pos[1], 16, 9, null);
        this.drawLabel(g, pos[0] + 30 + this.textIndent, pos[1] + 2, "" + (this.achievements.pet.attributes[12] + this.achievements.pet.attributes[8] + this.achievements.pet.attributes[9]), 14);
        pos = this.renderer.measure(null, this.renderer.spriteLayout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 15);
        this.renderer.drawSprite(g, this.renderer.uiSprites, pos[0], pos[1], 16, 10, null);
        // Percentage built from rank + attributes[8]/28 + attributes[24]/14 + effectTimers[0],
        // using integer division: rank 2, attributes[8] 60 and attributes[24] 30 with timer 0 give
        // 2+2+2+0 = 6%.
        this.drawLabel(g, pos[0] + 30 + this.textIndent, pos[1] + 2, ((this.achievements.pet.rank + (this.achievements.pet.attributes[8] / 28)) + (this.achievements.pet.attributes[24] / 14) + this.achievements.pet.effectTimers[0]) + "%", 14);
        pos = this.renderer.measure(null, this.renderer.spriteLayout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 16);
        this.renderer.drawSprite(g, this.renderer.uiSprites, pos[0], pos[1], 16, 11, null);
        // attributes[8]/28 appears here too, so each 28 points of attributes[8] adds 1 to both
        // percentages.
        this.drawLabel(g, pos[0] + 30 + this.textIndent, pos[1] + 2, (this.achievements.pet.effectTimers[1] + (this.achievements.pet.attributes[8] / 28)) + "%", 14);
        pos = this.renderer.measure(null, this.renderer.spriteLayout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 17);
        this.renderer.drawSprite(g, this.renderer.uiSprites, pos[0], pos[1], 16, 2, null);
        // Slots 17 to 21 show the raw values the point buttons change: stats[1], then attributes
        // 7, 8, 9 and 24.
        this.drawLabel(g, pos[0] + 20 + this.textIndent, pos[1] + 2, "" + this.achievements.pet.stats[1], 14);
        pos = this.renderer.measure(null, this.renderer.spriteLayout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 18);
        this.renderer.drawSprite(g, this.renderer.uiSprites, pos[0], pos[1], 16, 4, null);
        this.drawLabel(g, pos[0] + 35 + this.textIndent, pos[1] + 2, "" + this.achievements.pet.attributes[7], 14);
        pos = this.renderer.measure(null, this.renderer.spriteLayout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 19);
        this.renderer.drawSprite(g, this.renderer.uiSprites, pos[0], pos[1], 16, 5, null);
        this.drawLabel(g, pos[0] + 35 + this.textIndent, pos[1] + 2, "" + this.achievements.pet.attributes[8], 14);
        pos = this.renderer.measure(null, this.renderer.spriteLayout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 20);
        this.renderer.drawSprite(g, this.renderer.uiSprites, pos[0], pos[1], 16, 6, null);
        this.drawLabel(g, pos[0] + 35 + this.textIndent, pos[1] + 2, "" + this.achievements.pet.attributes[9], 14);
        pos = this.renderer.measure(null, this.renderer.spriteLayout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 21);
        this.renderer.drawSprite(g, this.renderer.uiSprites, pos[0], pos[1], 16, 7, null);
        this.drawLabel(g, pos[0] + 35 + this.textIndent, pos[1] + 2, "" + this.achievements.pet.attributes[24], 14);
        pos = this.renderer.measure(null, this.renderer.spriteLayout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 22);
        g.setColor(0);
        // Slot 22 holds the follow toggle, frame 28 when the pet follows and 27 when not; it is
        // tab 0 of the stat row.
        if (!this.achievements.player.petFollows) {
            this.renderer.drawSprite(g, this.renderer.uiSprites, pos[0] - 15, pos[1], 16, 27, null);
        } else {
            this.renderer.drawSprite(g, this.renderer.uiSprites, pos[0] - 15, pos[1], 16, 28, null);
        }
        // Slots 23 to 26 are the buttons for tabs 1 to 4. They use frame 13 while points remain
        // and frame 14 once lootCount reaches 0, and handleInput ignores them at 0 as well.
        for (int bi = 0; bi < 4; bi++) {
            pos = this.renderer.measure(null, this.renderer.spriteLayout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, bi + 23);
            if (this.achievements.player.lootCount > 0) {
                this.renderer.drawSprite(g, this.renderer.uiSprites, pos[0], pos[1], 16, 13, null);
            } else {
                this.renderer.drawSprite(g, this.renderer.uiSprites, pos[0], pos[1], 16, 14, null);
            }
        }
        pos = this.renderer.measure(null, this.renderer.spriteLayout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 27);
        this.renderer.drawSprite(g, this.renderer.uiSprites, pos[0], pos[1], 16, 22, null);
        this.renderer.drawSprite(g, this.renderer.uiSprites, pos[0], pos[1], 16, 23, null);
        pos = this.renderer.measure(null, this.renderer.spriteLayout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 28);
        this.renderer.drawSprite(g, this.renderer.uiSprites, pos[0], pos[1], 16, 19, null);
        this.renderer.drawSprite(g, this.renderer.uiSprites, pos[0], pos[1], 16, 20, null);
        // Remaining unspent points, the same lootCount the buttons draw from.
        this.drawLabel(g, pos[0] + 25 + this.textIndent, pos[1] + 2, "" + this.achievements.player.lootCount, 14);
        // The tab cursor sits on slot tabIndex + 22, so tab 0 marks the toggle and tabs 1–4 mark
        // the buttons; it is drawn only while the stat row has focus.
        pos = this.renderer.measure(null, this.renderer.spriteLayout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, this.tabIndex + 22);
        int cursorX = pos[0];
        int cursorY = pos[1];
        if (cursorX != -1 && cursorY != -1 && ItemMenu.mode == 1 && ItemMenu.state == 0) {
            // (animTicks/2) % 3 gives offsets 0, 1 and 2, so the arrow bobs diagonally; at 10
            // ticks, 5 % 3 = 2 and the arrow is drawn 3 pixels off.
            int blink = (this.achievements.animTicks[0] / 2) % 3;
            this.renderer.drawSprite(g, this.renderer.uiSprites, cursorX + blink + 1, cursorY + blink + 1, 5, 2, null);
        }
        pos = this.renderer.measure(null, this.renderer.spriteLayout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 6);
        int gridX = pos[0];
        int gridY = pos[1];
        pos = this.renderer.measure(null, this.renderer.spriteLayout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 7);
        int rightX = 0;
        int bottomY = 0;
        int cellSize = this.gridSize[2];
        int gridCols = this.gridSize[0];
        // Margin that places the grid between layout points 6 and 7. With a 220-pixel span, 220 -
        // 23·8 = 36, minus 16 is 20, halved to 10, minus 2 gives 8.
        int offsetX = ((((pos[0] - gridX) - (cellSize * (gridCols - 1))) - 16) / 2) - 2;
        int offsetY = (((pos[1] - gridY) - (cellSize * (this.gridSize[1] - 1))) - 16) / 2;
        // Ceiling of itemCount / columns: 18 items give 2 + 8/9 = 2 rows, and 20 items give 2 +
        // 10/9 = 3 rows.
        int totalRows = (this.itemCount / gridCols) + (((this.itemCount % gridCols) + (gridCols - 1)) / gridCols);
        int visibleRows = totalRows;
        // At most gridSize[1] rows show at once; the rest are reached by paging.
        if (totalRows > this.gridSize[1]) {
            visibleRows = this.gridSize[1];
        }
        // The page holding cursorRow starts at a multiple of rows × columns; cursorRow 20 with 18
        // cells per page gives pageStart 18, so cells 18 to 35 are drawn.
        int pageStart = (this.cursorRow / (visibleRows * gridCols)) * (visibleRows * gridCols);
        int slotX = gridX + offsetX;
        int slotY = gridY + offsetY;
        int idx = 0;
        int cell = 0;
        for (int row = 0; row < visibleRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                cell = (row * gridCols) + col + pageStart;
                int drawX = slotX + (cellSize * col);
                // Drawing stops at the padded item count; the matching check after each row ends
                // the outer loop too.
                if (cell >= this.itemCount) {
                    break;
                }
                // Every cell, filled or padded, gets the frame-4 background first so an item icon
                // draws over it.
                this.renderer.drawSprite(g, this.renderer.iconSprites, drawX + 8, slotY + 8, 4, 4, null);
                // Padded cells beyond listItems stay empty; only real items get an icon and a
                // count.
                if (this.listItems != null && cell < this.listItems.length) {
                    this.renderer.drawSprite(g, this.renderer.uiSprites, drawX + 1, slotY + 1, 9, this.listItems[cell][10], null);
                    // Two-digit counts start 5 pixels further left than one-digit counts.
                    if (this.listItems[cell][2] > 9) {
                        this.achievements.renderer.drawText(g, drawX + 6, slotY + 7, "" + this.listItems[cell][2], false, null, 6, 5);
                    } else {
                        this.achievements.renderer.drawText(g, drawX + 11, slotY + 7, "" + this.listItems[cell][2], false, null, 6, 5);
                    }
                }
                // Records the selected cell's centre so the grid cursor drawn after the loop lands
                // on it. If that cell is not on this page, the tab-slot position measured above is
                // kept.
                if (cell == this.cursorRow) {
                    cursorX = drawX + 8;
                    cursorY = slotY + 8;
                }
            }
            if (cell >= this.itemCount) {
                break;
            }
            slotY += cellSize;
        }
        // While the grid has focus, the grid cursor alternates between frames 11 and 12 every 4
        // ticks.
        if (cursorX != -1 && cursorY != -1 && ItemMenu.mode == 1 && ItemMenu.state == 1) {
            int spark = (this.achievements.animTicks[0] / 4) % 2;
            this.renderer.drawSprite(g, this.renderer.iconSprites, cursorX, cursorY, spark + 11, -1, null);
        }
        // The scroll bar appears only when the padded item count exceeds one 18-cell page.
        if (this.itemCount > this.gridSize[0] * this.gridSize[1]) {
            int scrollBarLen = 0;
            int pageSize = this.gridSize[0] * this.gridSize[1];
            int pageCount = (this.itemCount + pageSize - 1) / pageSize;
            // The thumb offset is 0 on the first page, 11 on the last, and 11/(pageCount-1) times
            // the page index in between, with the division done first: 54 items give 3 pages, and
            // page 1 gets 11/2·1 = 5.
            if (pageStart / (visibleRows * gridCols) == 0) {
                scrollBarLen = 0;
            } else if (pageStart / (visibleRows * gridCols) == pageCount - 1) {
                scrollBarLen = 11;
            } else {
                scrollBarLen = 11 / (pageCount - 1) * (pageStart / (visibleRows * gridCols));
            }
            // The track ends sit 33 and 4 pixels above layout point 7; the thumb starts 28 above
            // it and moves down by the computed offset.
            this.renderer.drawSprite(g, this.renderer.iconSprites, pos[0] - 6, pos[1] - 33, 4, 2, null);
            this.renderer.drawSprite(g, this.renderer.iconSprites, pos[0] - 6, pos[1] - 4, 4, 3, null);
            this.renderer.drawSprite(g, this.renderer.spriteLayout, pos[0] - 5, pos[1] - 28, 11, 0, null);
            this.renderer.drawSprite(g, this.renderer.spriteLayout, pos[0] - 4, pos[1] - 28 + scrollBarLen, 11, 1, null);
        }
        pos = this.renderer.measure(null, this.renderer.spriteLayout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 8);
        int descX = pos[0];
        int descY = pos[1];
        pos = this.renderer.measure(null, this.renderer.spriteLayout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 9);
        int rarityColor = 0;
        // Column 4 of petItemTable for the selected item picks the colour tier of the name; with
        // no item under the cursor the tier stays 0.
        if (this.listItems != null && this.cursorRow < this.listItems.length) {
            rarityColor = GameUtil.lookup(this.renderer.petItemTable, this.listItems[this.cursorRow][0], 4, 0, null, false);
        }
        // Tiers 0 and 1 share black; a value outside 0–6 leaves whatever colour g already holds.
        switch (rarityColor) {
            case 0:
            case 1:
                g.setColor(0);
                break;
            case 2:
                g.setColor(444697);
                break;
            case 3:
                g.setColor(5679871);
                break;
            case 4:
                g.setColor(12648664);
                break;
            case 5:
                g.setColor(16339479);
                break;
            case 6:
                g.setColor(16711680);
                break;
        }
        // The name and scrolling description are drawn only while the grid has focus in mode 1.
        if (ItemMenu.mode == 1 && ItemMenu.state == 1) {
            g.drawString(getItemName(this.cursorRow), GameUtil.screenWidth / 2, descY + 2, 17);
            this.descLines = this.renderer.wrapText(getItemDetail(this.cursorRow), pos[0] - descX, false, 0, true);
            // Clips to the area under the name line so scrolled lines are cut at its edges; the
            // clip goes back to the full screen before the popups are drawn.
            g.setClip((GameUtil.screenWidth / 2) - ((pos[0] - descX) / 2), descY + this.renderer.lineHeight + 4, pos[0] - descX, (pos[1] - descY) - this.renderer.lineHeight - 4);
            int drawHeight = pos[1] - descY;
            int lineOffsetY = 0;
            // Each line sits lineHeight below the previous one and is shifted up by descScrollY.
            for (int j = 0; j < drawHeight && j < this.descLines.length; j++) {
                GameUtil.drawColoredText(this.descLines[j], ((GameUtil.screenWidth / 2) - ((pos[0] - descX) / 2)) + 1, ((this.renderer.lineHeight + descY) + 4) + lineOffsetY - this.descScrollY, g, 5912108, 13669736, 20);
                lineOffsetY += this.renderer.lineHeight;
            }
            // auto-scroll the description: wait one line height, then scroll for one line height
            if (this.descLines.length > 1 && this.menuState == 0) {
                // The timer runs only while no popup is open (menuState 0), so the text freezes
                // behind a popup.
                this.descScrollTimer = (short) (this.descScrollTimer + 1);
                // Example with lineHeight 12 and 3 lines: ticks 1–12 hold, ticks 13–24 move
                // descScrollY by 12, and tick 25 zeroes the timer. On the third cycle descScrollY
                // passes 24, both values reset, and the text restarts from the top.
                if (this.descScrollTimer > this.renderer.lineHeight && this.descScrollTimer <= this.renderer.lineHeight * 2) {
                    this.descScrollY = (short) (this.descScrollY + 1);
                } else if (this.descScrollTimer > this.renderer.lineHeight * 2) {
                    this.descScrollTimer = (short) 0;
                }
                if (this.descScrollY > (this.descLines.length - 1) * this.renderer.lineHeight) {
                    this.descScrollTimer = (short) 0;
                    this.descScrollY = (short) 0;
                }
            }
        }
        // Restores the full-screen clip set for the description, so the popups and arrows are not
        // cut off.
        g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        if (this.menuState == 1) {
            // The popup has one 24-pixel row per cache entry plus one row for its arrows, centred
            // vertically; 2 entries give 72 pixels. handleInput computes the same height for its
            // tap areas.
            short popupHeight = (short) ((this.cache.length + 1) * 24);
            int popupY = 0;
            this.renderer.drawPanel(g, (GameUtil.screenWidth / 2) - 36 - 5, (GameUtil.screenHeight / 2) - (popupHeight / 2), 82, popupHeight, 15196085, 16, 16, 1, 5, 3);
            drawArrows(g, (GameUtil.screenWidth / 2) - 36, (GameUtil.screenHeight / 2) + (popupHeight / 2), 3);
            for (int k = 0; k < this.cache.length; k++) {
                // Each row shows the uiSprites frame numbered by the cache entry, and the
                // highlighted row gets the bobbing arrow.
                this.renderer.drawSprite(g, this.renderer.uiSprites, GameUtil.screenWidth / 2, (((GameUtil.screenHeight / 2) - (popupHeight / 2)) + 5 + 3) + k * 24, 22, this.cache[k], null);
                if (k == this.tabIndex) {
                    int blink = (this.achievements.animTicks[0] / 2) % 3 + 1;
                    this.renderer.drawSprite(g, this.renderer.uiSprites, (GameUtil.screenWidth / 2) + 6 + blink, (((GameUtil.screenHeight / 2) - (popupHeight / 2)) + 5) + (k * 24) + blink + 10, 5, 2, null);
                }
            }
        }
        if (this.menuState == 2) {
            this.renderer.drawPanel(g, (GameUtil.screenWidth / 2) - 76 - 5, (GameUtil.screenHeight / 2) - 72, 162, 144, 15196085, 16, 16, 1, 5, 3);
            // The detail text joins name and detail with a full-width colon and a newline, wrapped
            // to 142 pixels.
            this.descLines = this.renderer.wrapText(getItemName(this.cursorRow) + "：\n" + getItemDetail(this.cursorRow), 142, false, 0, true);
            DialogManager.of(this.achievements).drawBox(g, (GameUtil.screenWidth / 2) - 76 + 5, (GameUtil.screenHeight / 2) - 72 + 5, 162, 139, this.descLines, this.dialogScroll, null, 5912108, 13669736, false);
            // Number of lines that fit in the 134-pixel text area; lineHeight 14 gives 9. The up
            // and down markers appear when lines lie above or below that window.
            int visLines = 134 / this.renderer.lineHeight;
            if (this.dialogScroll > 0) {
                this.renderer.drawSprite(g, this.renderer.iconSprites, (GameUtil.screenWidth / 2) - 10, (GameUtil.screenHeight / 2) + 72 - 15, 4, 2, null);
            }
            if (this.dialogScroll + visLines < this.descLines.length) {
                this.renderer.drawSprite(g, this.renderer.iconSprites, (GameUtil.screenWidth / 2) + 2, (GameUtil.screenHeight / 2) + 72 - 15, 4, 3, null);
            }
            drawArrows(g, (GameUtil.screenWidth / 2) - 76, (GameUtil.screenHeight / 2) + 72, 2);
        }
        pos = this.renderer.measure(null, this.renderer.spriteLayout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 1);
        // Soft-key arrows at layout point 1, measured in from the right screen edge.
        drawArrows(g, GameUtil.screenWidth - pos[0], pos[1], 3);
        // Clears the flags handleInput sets, once everything is drawn.
        this.achievements.dirtyFlags = 0;
    }

    /**
     * Pointer input is first turned into a key code through hitboxes, then one switch handles keys
     * and taps alike. Handled keys end with endFrame then beginFrame. After the switch,
     * selectedIndex becomes 6 and bit 0 of dirtyFlags is set, except when -7 closes the screen,
     * which returns first.
     */
    final void handleInput(int keyCode, int pointerPos) {
        // Taps are ignored while player.locked is set; the keyCode argument is still handled
        // below.
        if (!this.achievements.player.locked) {
            this.renderer.clearHitboxes();
            // A pointerPos of 0 means no tap, so a tap exactly at (0,0) cannot be told apart from
            // no tap.
            if (pointerPos != 0) {
                // pointer position is packed as (x << 16) | y
                int x = pointerPos >> 16;
                // For example, (200 << 16) | 300 decodes to x 200 and y 300; y keeps only the low
                // 16 bits.
                int y = pointerPos & 0xffff;
                int[] closeBtnRect = new int[]{157, 287, 176, 306};
                // A tap inside this fixed rectangle only clears the hitbox frame; the boxes are
                // rebuilt right after.
                if (GameUtil.isInside(closeBtnRect, x, y)) {
                    this.renderer.beginFrame();
                }
                short[] tempPos = null;
                // Tap areas over the stat icons carry key codes 53, 56, 54, 50 and 52, which the
                // switch below also takes from the keypad; the hitTest result replaces keyCode.
                tempPos = this.renderer.measure(null, this.renderer.uiSprites, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 12);
                this.renderer.addHitbox(7, tempPos[0] - 16, tempPos[1] - 16, 54, 54, 53);
                tempPos = this.renderer.measure(null, this.renderer.uiSprites, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 18);
                this.renderer.addHitbox(8, tempPos[0] - 27, tempPos[1] - 27, 54, 54, 56);
                tempPos = this.renderer.measure(null, this.renderer.uiSprites, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 15);
                this.renderer.addHitbox(9, tempPos[0] - 27, tempPos[1] - 27, 54, 54, 54);
                tempPos = this.renderer.measure(null, this.renderer.uiSprites, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 16);
                this.renderer.addHitbox(10, tempPos[0] - 27, tempPos[1] - 27, 54, 54, 50);
                tempPos = this.renderer.measure(null, this.renderer.uiSprites, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 17);
                this.renderer.addHitbox(11, tempPos[0] - 27, tempPos[1] - 27, 54, 54, 52);
                keyCode = this.renderer.hitTest(x, y);
                // Each menu state then clears the boxes with beginFrame and registers only its own
                // soft-key areas for -6 and -7, and that hitTest result replaces keyCode again.
                if (this.menuState == 0) {
                    this.renderer.beginFrame();
                    this.renderer.addHitbox(0, 195, 333, 36, 39, -6);
                    this.renderer.addHitbox(1, 413, 333, 36, 39, -7);
                    keyCode = this.renderer.hitTest(x, y);
                } else if (this.menuState == 1) {
                    this.renderer.beginFrame();
                    short popupHeight = (short) ((this.cache.length + 1) * 24);
                    // Left and right 18-pixel boxes on the popup's bottom row, where paint draws
                    // its arrows.
                    this.renderer.addHitbox(0, (GameUtil.screenWidth / 2) - 35, ((GameUtil.screenHeight / 2) - (popupHeight / 2)) + (popupHeight - 19), 18, 18, -6);
                    this.renderer.addHitbox(1, (GameUtil.screenWidth / 2) + 17, ((GameUtil.screenHeight / 2) - (popupHeight / 2)) + (popupHeight - 19), 18, 18, -7);
                    keyCode = this.renderer.hitTest(x, y);
                } else if (this.menuState == 2) {
                    this.renderer.beginFrame();
                    this.renderer.addHitbox(2, 376, 233, 26, 26, -7);
                    keyCode = this.renderer.hitTest(x, y);
                }
            }
        }
        switch (keyCode) {
            // -7 backs out one level: it closes the detail box or the popup, leaves the item grid
            // for mode 0, or closes the screen.
            case -7:
                // Leaving mode 1 drops the loaded list and restores the 18 empty cells, so the
                // next entry reloads it.
                if (ItemMenu.mode == 1 && this.menuState == 0) {
                    this.descScrollY = (short) 0;
                    this.descScrollTimer = (short) 0;
                    ItemMenu.mode = 0;
                    this.cursorCol = 0;
                    this.tabIndex = (short) 0;
                    this.cursorRow = (short) 0;
                    ItemMenu.state = 0;
                    this.listItems = null;
                    this.itemCount = (short) (this.gridSize[0] * this.gridSize[1]);
                } else {
                    switch (this.menuState) {
                        // Returns before the frame calls and the selectedIndex and dirty-flag
                        // updates at the end.
                        case 0:
                            this.achievements.menuOpen = false;
                            this.cursorRow = (short) 0;
                            reset();
                            return;
                        case 1:
                            this.tabIndex = (short) 0;
                            clearFlags();
                            this.menuState = 0;
                            break;
                        case 2:
                            this.menuState = 0;
                            break;
                    }
                }
                this.renderer.endFrame();
                this.renderer.beginFrame();
                break;
            // -6, -5 and 53 (KEY_NUM5 in MIDP) confirm whatever has focus.
            case -6:
            case -5:
            case 53:
                // While featureUnlocked is false, only the message saying the feature is not open
                // yet appears, and no state changes.
                if (!this.achievements.player.featureUnlocked) {
                    DialogManager.of(this.achievements).show("该功能尚未开启", null, 2);
                } else if (ItemMenu.mode == 0) {
                    this.descScrollY = (short) 0;
                    this.descScrollTimer = (short) 0;
                    ItemMenu.mode = 1;
                    this.cursorRow = (short) 0;
                    // loadList fills listItems, and paddedCount(0) sets the count the grid draws
                    // and the cursor wraps within.
                    loadList(4, this.scrollOffset);
                    this.itemCount = paddedCount(0);
                } else if (this.menuState == 0) {
                    if (ItemMenu.state == 0) {
                        // Tab 0 toggles following. Tabs 1–4 each spend one lootCount point on
                        // attributes 7, 8, 9 or 24, the order paint uses for slots 18–21.
                        if (this.tabIndex == 0) {
                            this.achievements.player.petFollows = !this.achievements.player.petFollows;
                            if (this.achievements.player.petFollows) {
                                // When following starts, the pet takes the player's first two
                                // state values and passes them to tileToPixel with the pet's
                                // attributes.
                                this.achievements.pet.state[0] = this.achievements.player.state[0];
                                this.achievements.pet.state[1] = this.achievements.player.state[1];
                                this.achievements.tileToPixel(this.achievements.pet.state[0], this.achievements.pet.state[1], this.achievements.pet.attributes);
                            }
                        } else if (this.achievements.player.lootCount > 0) {
                            switch (this.tabIndex) {
                                case 1:
                                    this.achievements.pet.attributes[7] = (short) (this.achievements.pet.attributes[7] + 1);
                                    // petSpentPoints[n] counts every point put in through these
                                    // buttons, so key 48 can take exactly those back.
                                    this.achievements.player.petSpentPoints[0] = (short) (this.achievements.player.petSpentPoints[0] + 1);
                                    GameContext gameContext = this.achievements;
                                    gameContext.player.lootCount--;
                                    break;
                                case 2:
                                    this.achievements.pet.attributes[8] = (short) (this.achievements.pet.attributes[8] + 1);
                                    this.achievements.player.petSpentPoints[1] = (short) (this.achievements.player.petSpentPoints[1] + 1);
                                    GameContext gameContext2 = this.achievements;
                                    gameContext2.player.lootCount--;
                                    break;
                                case 3:
                                    this.achievements.pet.attributes[9] = (short) (this.achievements.pet.attributes[9] + 1);
                                    this.achievements.player.petSpentPoints[2] = (short) (this.achievements.player.petSpentPoints[2] + 1);
                                    GameContext gameContext3 = this.achievements;
                                    gameContext3.player.lootCount--;
                                    // Tab 3 also raises stats[1] by 5 per point; the reset removes
                                    // 5 per recorded point to match.
                                    int[] iArr7 = this.achievements.pet.stats;
                                    iArr7[1] = iArr7[1] + 5;
                                    break;
                                case 4:
                                    this.achievements.pet.attributes[24] = (short) (this.achievements.pet.attributes[24] + 1);
                                    this.achievements.player.petSpentPoints[3] = (short) (this.achievements.player.petSpentPoints[3] + 1);
                                    GameContext gameContext4 = this.achievements;
                                    gameContext4.player.lootCount--;
                                    break;
                            }
                        }
                    }
                    // In the grid, confirming a real item opens the action popup; padded empty
                    // cells beyond listItems do nothing.
                    if (ItemMenu.state == 1 && this.listItems != null && this.cursorRow < this.listItems.length) {
                        short itemIndex = this.cursorRow;
                        byte entryCount = 0;
                        if (ItemMenu.state == 1 && this.listItems != null && itemIndex < this.listItems.length) {
                            // Marks actions 2 and 8 as available; any other visited entries
                            // already set to 1 are listed as well.
                            this.visited[2] = 1;
                            this.visited[8] = 1;
                        }
                        // Two passes: first count the set flags, then store their indices in
                        // ascending order, so with only 2 and 8 set, cache becomes {2, 8}.
                        for (int oi = 0; oi < this.visited.length; oi++) {
                            if (this.visited[oi] == 1) {
                                entryCount++;
                            }
                        }
                        this.cache = new byte[entryCount];
                        byte entryPos = 0;
                        for (int oi = 0; oi < this.visited.length; oi++) {
                            if (this.visited[oi] == 1) {
                                this.cache[entryPos] = (byte) oi;
                                entryPos++;
                            }
                        }
                        // From here tabIndex indexes cache for the popup's selection.
                        this.menuState = 1;
                    }
                } else if (this.menuState == 1) {
                    // Acts on the chosen entry: 2 applies the item, and 8 opens the detail box.
                    switch (this.cache[this.tabIndex]) {
                        case 2:
                            // Columns 5 to 9 of the item's petItemTable row hold bonuses. Columns
                            // 6–9 add to attributes 7, 8, 9 and 24; column 5 has no case and is
                            // only read. A column-8 value of 2 adds 2 to attributes[9] and 10 to
                            // stats[1].
                            for (int si = 0; si < 5; si++) {
                                int val = GameUtil.lookup(this.achievements.renderer.petItemTable, this.listItems[this.cursorRow][0], si + 5, 0, null, false);
                                if (val > 0) {
                                    switch (si) {
                                        case 1:
                                            this.achievements.pet.attributes[7] = (short) (this.achievements.pet.attributes[7] + val);
                                            break;
                                        case 2:
                                            this.achievements.pet.attributes[8] = (short) (this.achievements.pet.attributes[8] + val);
                                            break;
                                        case 3:
                                            this.achievements.pet.attributes[9] = (short) (this.achievements.pet.attributes[9] + val);
                                            int[] iArr13 = this.achievements.pet.stats;
                                            iArr13[1] = iArr13[1] + (val * 5);
                                            break;
                                        case 4:
                                            this.achievements.pet.attributes[24] = (short) (this.achievements.pet.attributes[24] + val);
                                            break;
                                    }
                                }
                            }
                            // Item bonuses are not added to petSpentPoints, so a reset keeps them.
                            // removeItem gets the item's columns 0, 3 and 1, and the list is then
                            // reloaded so the grid reflects the change.
                            removeItem(this.listItems[this.cursorRow][0], this.listItems[this.cursorRow][3], -1, this.listItems[this.cursorRow][1], 0, 0, 0, 0, 0, 0);
                            loadList(4, this.scrollOffset);
                            this.menuState = 0;
                            this.tabIndex = (short) 0;
                            clearFlags();
                            break;
                        case 8:
                            // Opens the detail box at its first line and closes the popup.
                            this.dialogScroll = 0;
                            this.menuState = 2;
                            this.tabIndex = (short) 0;
                            clearFlags();
                            break;
                    }
                }
                this.renderer.endFrame();
                this.renderer.beginFrame();
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                // In mode 0, -4, -3, 52 and 54 go to resetToTab with the current selectedIndex,
                // while -2 and 56 enter the item grid just as the confirm keys do.
                if (ItemMenu.mode == 0) {
                    if (keyCode == -4 || keyCode == -3 || keyCode == 52 || keyCode == 54) {
                        resetToTab(keyCode, ItemMenu.selectedIndex);
                    }
                    if (keyCode == -2 || keyCode == 56) {
                        if (!this.achievements.player.featureUnlocked) {
                            DialogManager.of(this.achievements).show("该功能尚未开启", null, 2);
                        } else {
                            this.descScrollY = (short) 0;
                            this.descScrollTimer = (short) 0;
                            ItemMenu.mode = 1;
                            this.cursorRow = (short) 0;
                            loadList(4, this.scrollOffset);
                            this.itemCount = paddedCount(0);
                        }
                    }
                } else if (this.menuState == 0) {
                    // Any move restarts the description scroll from the top.
                    this.descScrollY = (short) 0;
                    this.descScrollTimer = (short) 0;
                    switch (ItemMenu.state) {
                        case 0:
                            // From tab 4, the -2/56 keys drop into the grid instead of wrapping
                            // over the five tabs.
                            if (this.tabIndex == 4 && (keyCode == -2 || keyCode == 56)) {
                                ItemMenu.state = 1;
                                this.tabIndex = (short) 0;
                                break;
                            }
                            this.tabIndex = (short) GameUtil.wrapIndex(this.tabIndex, 5, keyCode, 2);
                            break;
                        case 1:
                            // From the first grid row (cursorRow below 9), the -1/50 keys return
                            // to the stat row at tab 4, reversing the step above.
                            if (this.cursorRow < this.gridSize[0] && (keyCode == -1 || keyCode == 50)) {
                                ItemMenu.state = 0;
                                this.cursorRow = (short) 0;
                                this.tabIndex = (short) 4;
                                break;
                            }
                            // Moves within a grid of ceil(itemCount / 9) rows by 9 columns, capped
                            // at itemCount - 1.
                            this.cursorRow = (short) ItemMenu.wrapIndex(this.cursorRow, (this.itemCount / this.gridSize[0]) + (((this.itemCount % this.gridSize[0]) + (this.gridSize[0] - 1)) / this.gridSize[0]), this.gridSize[0], this.itemCount - 1, keyCode);
                            break;
                    }
                } else if (this.menuState == 1) {
                    // Popup moves wrap over the cache entries.
                    this.tabIndex = (byte) GameUtil.wrapIndex(this.tabIndex, this.cache.length, keyCode, 2);
                } else if (this.menuState == 2) {
                    // Scrolling works only when lines overflow the window; with 9 visible out of
                    // 12 lines, dialogScroll wraps over 4 positions, 0 to 3.
                    int visLines = 134 / this.renderer.lineHeight;
                    if (this.descLines.length > visLines) {
                        this.dialogScroll = GameUtil.wrapIndex(this.dialogScroll, (this.descLines.length - visLines) + 1, keyCode, 2);
                    }
                }
                this.renderer.endFrame();
                this.renderer.beginFrame();
                break;
            // 48 is KEY_NUM0 in MIDP. Because of the short-circuit, the confirm prompt is asked
            // only in mode 1 with no popup open.
            case 48:
                if (ItemMenu.mode != 0 && this.menuState == 0 && DialogManager.of(this.achievements).confirm("是否花费10000金重置宠物属性点数？", 0)) {
                    // The prompt asks whether to spend 10000 gold resetting pet points. With too
                    // little gold, only the not-enough-money message appears and nothing changes.
                    if (this.achievements.player.gold >= 10000) {
                        GameContext gameContext5 = this.achievements;
                        gameContext5.player.gold -= 10000;
                        int totalRefunded = 0;
                        // Undoes each recorded point: spent {3, 0, 2, 1} subtracts 3 from
                        // attributes[7], 2 from attributes[9], 10 from stats[1] and 1 from
                        // attributes[24], then refunds 6 to lootCount.
                        for (int i = 0; i < this.achievements.player.petSpentPoints.length; i++) {
                            switch (i) {
                                case 0:
                                    this.achievements.pet.attributes[7] = (short) (this.achievements.pet.attributes[7] - this.achievements.player.petSpentPoints[i]);
                                    break;
                                case 1:
                                    this.achievements.pet.attributes[8] = (short) (this.achievements.pet.attributes[8] - this.achievements.player.petSpentPoints[i]);
                                    break;
                                case 2:
                                    this.achievements.pet.attributes[9] = (short) (this.achievements.pet.attributes[9] - this.achievements.player.petSpentPoints[i]);
                                    this.achievements.pet.stats[1] = this.achievements.pet.stats[1] - (this.achievements.player.petSpentPoints[i] * 5);
                                    break;
                                case 3:
                                    this.achievements.pet.attributes[24] = (short) (this.achievements.pet.attributes[24] - this.achievements.player.petSpentPoints[i]);
                                    break;
                            }
                            // Entries past index 3 only add to the refund.
                            totalRefunded += this.achievements.player.petSpentPoints[i];
                        }
                        GameContext gameContext6 = this.achievements;
                        GameContext gameContext7 = this.achievements;
                        // The refund is added as an int and stored back as a short.
                        gameContext6.player.lootCount = (short) (totalRefunded + gameContext7.player.lootCount);
                        // Clearing the counts stops a second reset from taking the same points
                        // again.
                        for (int i2 = 0; i2 < this.achievements.player.petSpentPoints.length; i2++) {
                            this.achievements.player.petSpentPoints[i2] = 0;
                        }
                        DialogManager.of(this.achievements).show("属性点已全部归还，请重新分配属性", null, 2);
                    } else {
                        DialogManager.of(this.achievements).show("金钱不足", null, 2);
                    }
                }
                this.renderer.endFrame();
                this.renderer.beginFrame();
                break;
        }
        // selectedIndex, which measure uses as its layout index, becomes 6 after any input that
        // reaches here. The dirty bit set next is what paint clears.
        ItemMenu.selectedIndex = 6;
        this.achievements.dirtyFlags |= 1;
    }

    /**
     * Reads column 0 of the item's petItemTable row into result[0] and keeps part [0] of splitting
     * it on '/'. Returns an empty string when no item is at itemIndex.
     */
    private String getItemName(int itemIndex) {
        String[] result = new String[]{""};
        if (this.listItems != null && itemIndex < this.listItems.length) {
            GameUtil.lookup(this.renderer.petItemTable, this.listItems[itemIndex][0], 0, 0, result, false);
            result[0] = GameUtil.split(result[0], '/')[0];
        }
        return result[0];
    }

    /**
     * Does the same lookup as getItemName but keeps part [1], so one table string holds name and
     * detail side by side: "Name/Detail" gives "Detail".
     */
    private String getItemDetail(int itemIndex) {
        String[] result = new String[]{""};
        if (this.listItems != null && itemIndex < this.listItems.length) {
            GameUtil.lookup(this.renderer.petItemTable, this.listItems[itemIndex][0], 0, 0, result, false);
            result[0] = GameUtil.split(result[0], '/')[1];
        }
        return result[0];
    }
}
