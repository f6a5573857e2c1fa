/*
 * An achievement list screen built on ItemMenu, with a scrolling three-row list of titles and
 * their status, a points line, and a wrapped description box. The screen has two modes held in
 * mode: 0 is browsing and 1 shows the list cursor and the description of the row at tabIndex.
 * handleInput changes mode, tabIndex and selectedIndex, then sets bit 1 of localData.dirtyFlags.
 * paint draws from that state and clears dirtyFlags again, so each input leads to one redraw.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

import app.pet.GameContext;
import app.pet.GameUtil;
import app.pet.ItemMenu;

public final class AchievementScreen extends ItemMenu {
    public AchievementScreen(GameContext ctx) {
        super(ctx);
        // The renderer comes from the shared context, so paint and handleInput draw with the same
        // sheets and hit regions as the rest of the game.
        this.renderer = ctx.renderer;
    }

    public final void paint(Graphics g) {
        drawSelector(g, this.selectedIndex, 0);
        int outlineColor = 13669736;
        int textColor = 5912108;
        // Anchor points 2 and 3 of the overlay sheet are the list's top-left and bottom-right
        // corners; points 4 and 5 bound the description box below.
        short[] area = this.renderer.getAnchor(
                null,
                this.renderer.overlaySheet,
                GameUtil.screenWidth / 2,
                GameUtil.screenHeight / 2,
                this.selectedIndex,
                2);
        int listLeft = area[0];
        int listTop = area[1];
        area = this.renderer.getAnchor(
                null,
                this.renderer.overlaySheet,
                GameUtil.screenWidth / 2,
                GameUtil.screenHeight / 2,
                this.selectedIndex,
                3);
        int listRight = area[0];
        int listBottom = area[1];

        // three rows are visible; scroll so the selected one stays on screen
        for (int i = 0, first = this.tabIndex >= 3 ? this.tabIndex - 3 + 1 : 0;
             i < 3;
             i++) {
            // The first visible row keeps the selection on the bottom row once it passes row 2.
            // With tabIndex 5, first is 3, rows 3 to 5 show, and the selection is the third row.
            // Rows are 22 pixels apart. The anchors 20 and 24 match Graphics TOP|LEFT and
            // TOP|RIGHT, so titles hug the left edge and status hugs the right.
            GameUtil.drawText(
                    localData.titles[i + first],
                    listLeft + 5,
                    listTop + 10 + i * 22,
                    g,
                    textColor,
                    outlineColor,
                    20);
            // Each row's status text depends on whether its achieved entry equals 1.
            GameUtil.drawText(
                    localData.achieved[i + first] == 1 ? "已达成" : "未达成",
                    listRight - 5,
                    listTop + 10 + i * 22,
                    g,
                    textColor,
                    outlineColor,
                    24);
        }

        int cursorX = listLeft + 25;
        // The cursor row matches the scroll rule above: the bottom slot (index 2) once tabIndex is
        // 3 or more, otherwise tabIndex itself.
        int cursorY = listTop + 15 + 22 * (this.tabIndex >= 3 ? (short) 2 : this.tabIndex);
        if (cursorX != -1 && cursorY != -1 && this.mode == 1) {
            int bounce = 1;
            if (this.menuState == 0) {
                // The offset cycles 1, 2, 3 every two frames, so the cursor bobs. A frame counter
                // of 7 gives 7/2 = 3, 3 % 3 = 0, and an offset of 1.
                bounce = localData.frameCounter[0] / 2 % 3 + 1;
            }

            this.renderer.drawSprite(
                    g,
                    this.renderer.iconSheet,
                    cursorX + bounce,
                    cursorY + bounce,
                    5,
                    2,
                    null);
        }

        int left;
        // An up arrow shows only while earlier rows are scrolled out of view.
        if (this.tabIndex >= 3) {
            this.renderer.drawSprite(g, this.renderer.arrowSprite, (GameUtil.screenWidth >> 1) - 4, listTop + 2, 4, 2, null);
        }

        // A down arrow shows unless the last title is selected.
        if (this.tabIndex != localData.titles.length - 1) {
            this.renderer.drawSprite(
                    g,
                    this.renderer.arrowSprite,
                    (GameUtil.screenWidth >> 1) - 4,
                    listBottom - 6,
                    4,
                    3,
                    null);
        }

        area = this.renderer.getAnchor(
                null,
                this.renderer.overlaySheet,
                GameUtil.screenWidth / 2,
                GameUtil.screenHeight / 2,
                this.selectedIndex,
                4);
        left = area[0];
        int top = area[1];
        area = this.renderer.getAnchor(
                null,
                this.renderer.overlaySheet,
                GameUtil.screenWidth / 2,
                GameUtil.screenHeight / 2,
                this.selectedIndex,
                5);
        int right = area[0];
        int bottom = area[1];
        // The points line sits on the bottom edge of the description box, one line height above it
        // plus 3.
        GameUtil.drawText(
                new StringBuffer().append("成就点数：").append(localData.points).toString(),
                left + 5,
                bottom - this.renderer.lineHeight + 3,
                g,
                0,
                outlineColor,
                20);
        this.renderer.drawSprite(
                g,
                this.renderer.arrowSprite,
                GameUtil.screenWidth / 2,
                top,
                17,
                -1,
                null);
        if (this.mode == 1) {
            int descHeight = bottom - top;
            int descOffset = top + 5;
            String desc = localData.descriptions[this.tabIndex];
            // The wrap width leaves a 5-pixel margin past the box's left anchor on both sides,
            // because the shift binds after the addition. With screenWidth 240 and left 20, the
            // width is 240 - 50 = 190.
            String[] lines = this.renderer.wrapText(desc, GameUtil.screenWidth - (left + 5 << 1), false, 0, true);

            for (int i = 0; i < descHeight && i < lines.length; i++) {
                int index = i;
                GameUtil.drawText(
                        lines[index],
                        GameUtil.screenWidth / 2 - (right - left) / 2 + 5 + 1,
                        descOffset,
                        g,
                        textColor,
                        outlineColor,
                        20);
                // Lines step by lineHeight - 2, so the wrapped description is packed slightly
                // tighter than the normal line height.
                descOffset += this.renderer.lineHeight - 2;
            }
        }

        area = this.renderer.getAnchor(
                null,
                this.renderer.overlaySheet,
                GameUtil.screenWidth / 2,
                GameUtil.screenHeight / 2,
                this.selectedIndex,
                1);
        // Anchor 1 is mirrored from the right screen edge to place the soft-key arrows.
        this.drawCloseButton(g, GameUtil.screenWidth - area[0], area[1], 2);
        // Clearing the flags here pairs with the bit that handleInput sets.
        localData.dirtyFlags = 0;
    }

    /** The soft-key arrows: ItemMenu.drawArrows under this screen's name. */
    private void drawCloseButton(Graphics g, int x, int y, int mask) {
        drawArrows(g, x, y, mask);
    }

    /** Closes the screen: ItemMenu.reset under this screen's name. */
    private void close() {
        reset();
    }

    public final void handleInput(int idx, int x) {
        this.renderer.clearBuffer();
        if (x != 0) {
            // pointer position is packed into one int: high 16 bits and low 16 bits
            int y = x >> 16;
            x &= 65535;
            if (GameUtil.isInRect(new int[]{157, 287, 176, 306}, y, x)) {
                this.renderer.flush();
            }

            // Five on-screen buttons are registered, each with the key code it stands for (53, 56,
            // 54, 50, 52). hitRegion then turns the touch point into that code, and the code
            // replaces idx so touches follow the same switch as keys.
            short[] anchor = this.renderer.getAnchor(
                    null,
                    this.renderer.spriteSheet,
                    GameUtil.screenWidth / 2,
                    GameUtil.screenHeight / 2,
                    0,
                    12);
            this.renderer.drawButton(7, anchor[0] - 16, anchor[1] - 16, 54, 54, 53);
            anchor = this.renderer.getAnchor(
                    null,
                    this.renderer.spriteSheet,
                    GameUtil.screenWidth / 2,
                    GameUtil.screenHeight / 2,
                    0,
                    18);
            this.renderer.drawButton(8, anchor[0] - 27, anchor[1] - 27, 54, 54, 56);
            anchor = this.renderer.getAnchor(
                    null,
                    this.renderer.spriteSheet,
                    GameUtil.screenWidth / 2,
                    GameUtil.screenHeight / 2,
                    0,
                    15);
            this.renderer.drawButton(9, anchor[0] - 27, anchor[1] - 27, 54, 54, 54);
            anchor = this.renderer.getAnchor(
                    null,
                    this.renderer.spriteSheet,
                    GameUtil.screenWidth / 2,
                    GameUtil.screenHeight / 2,
                    0,
                    16);
            this.renderer.drawButton(10, anchor[0] - 27, anchor[1] - 27, 54, 54, 50);
            anchor = this.renderer.getAnchor(
                    null,
                    this.renderer.spriteSheet,
                    GameUtil.screenWidth / 2,
                    GameUtil.screenHeight / 2,
                    0,
                    17);
            this.renderer.drawButton(11, anchor[0] - 27, anchor[1] - 27, 54, 54, 52);
            idx = this.renderer.hitRegion(y, x);
            if (this.menuState == 0) {
                // While menuState is 0, the hit test is redone after flushing, with one region
                // mapped to -7, the close code handled below.
                this.renderer.flush();
                this.renderer.drawButton(1, 413, 333, 36, 39, -7);
                idx = this.renderer.hitRegion(y, x);
            }
        }

        switch (idx) {
            case -7:
                // Close first leaves the list mode. Only from browsing mode does it shut the
                // screen, returning before selectedIndex and the dirty flag are touched.
                if (this.mode == 1) {
                    this.mode = 0;
                    this.renderer.restoreClip();
                    this.renderer.flush();
                } else {
                    localData.menuOpen = false;
                    this.tabIndex = 0;
                    this.close();
                    return;
                }
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                if (this.mode == 0) {
                    // In browsing mode, -4, -3, 52 and 54 change the tab through resetToTab. -2
                    // and 56 enter the list at its first row. In list mode, every one of these
                    // codes moves tabIndex through GameUtil.wrap over the title count.
                    if (idx == -4 || idx == -3 || idx == 52 || idx == 54) {
                        this.resetToTab(idx, this.selectedIndex);
                    }

                    if (idx == -2 || idx == 56) {
                        this.mode = 1;
                        this.tabIndex = 0;
                    }
                } else {
                    this.tabIndex = (byte) GameUtil.wrap(
                            this.tabIndex,
                            localData.titles.length,
                            idx,
                            2);
                }

                this.renderer.restoreClip();
                this.renderer.flush();
                break;
            case -6:
            case -5:
            case 53:
                // These codes enter list mode at the first row. When the list is already shown
                // they only refresh the screen.
                if (this.mode == 0) {
                    this.mode = 1;
                    this.tabIndex = 0;
                }

                this.renderer.restoreClip();
                this.renderer.flush();
        }

        // Every path that does not close the screen ends here, resetting selectedIndex to 7 and
        // flagging a redraw.
        this.selectedIndex = 7;
        localData.dirtyFlags |= 1;
    }
}
