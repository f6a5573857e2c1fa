/*
 * Runs the pet page of the game menu: paint draws the pet model, derived and raw attributes, the
 * follow toggle, four point buttons, the item grid with its scroll bar and the selected item's
 * text, and handleKey changes the shared cursor fields that paint reads on the next frame. mode 0
 * means only the tab header has focus, and mode 1 means the pet page has it. Inside the pet page,
 * state 0 is the attribute row and state 1 is the item grid. menuState 1 opens an action popup
 * built from visited flags, and menuState 2 opens a scrollable detail window. handleKey sets bit 1
 * of game.dirtyFlags, and paint clears the flags when it finishes.
 */
package app.pet;

import javax.microedition.lcdui.Graphics;

/**
 * 宠物菜单
 * 提供查看宠物属性、加点、使用物品功能
 */
public final class PetScreen extends ItemMenu {
    /** 文本滚动像素 */
    private short scrollPixel = 0;
    /** 滚动计时器 */
    private short scrollTick = 0;
    /** 属性详情窗口行偏移 */
    private int textOffset;
    /** 文本换行结果数组 */
    private String[] lines = {""};

    /**
     * 构造函数
     * @param game 游戏上下文
     */
    public PetScreen(GameContext game) {
        // The superclass gets the context first, so the grid setup below writes into arrays and
        // fields that ItemMenu already holds.
        super(game);

        // 物品网格：10 列，每页 2 行，格宽 15
        renderer = game.renderer;
        // gridSize keeps 0 for columns, 1 for rows shown per page and 2 for the cell pitch in
        // pixels; the paging arithmetic in paint and handleKey reads all three.
        gridSize[2] = 15;
        gridSize[1] = 2;
        gridSize[0] = 10;
        // Before any list is loaded, itemCount is 10 * 2 = 20, so the grid paints one full page of
        // empty slots; backing out of the pet page restores this same value.
        itemCount = (short) (gridSize[0] * gridSize[1]);
    }

    /**
     * 绘制宠物信息界面
     * @param g 图形上下文
     */
    final void paint(Graphics g) {
        drawSelector(g, selectedIndex, 0);

        //=============================================================================================
        short[] pos = {0, 0};
        int cx = 0;
        int cy = 0;
        //=============================================================================================
        pos = renderer.getLayout(null, renderer.layoutSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 2);
        pos = renderer.getLayout(null, renderer.layoutSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 3);
        //=============================================================================================
        // 宠物信息
        pos = renderer.getLayout(null, renderer.layoutSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 4);
        short titleY = pos[1];
        pos = renderer.getLayout(null, renderer.layoutSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 5);
        // Draws the title sprite centred on the screen at the y that layout slot 4 gives.
        renderer.drawSprite(g, renderer.cursorSprite, GameUtil.screenWidth / 2, titleY, 17, -1, null);
        //=============================================================================================
        // 宠物模型
        pos = renderer.getLayout(null, renderer.layoutSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 10);
        // Slot 10 gives the left x of the model area and slot 11 its right and bottom, so the
        // model x is about the midpoint plus 4: left 40 and right 100 give 100 - 30 + 4 = 74.
        short ex = pos[0];
        pos = renderer.getLayout(null, renderer.layoutSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 11);
        // Dividing frameCounter[0] by 2 advances the pet animation every second frame, and
        // screenClip bounds the drawing.
        renderer.drawSprite(g, game.pet.frames[0], pos[0] - (pos[0] - ex) / 2 + 4, pos[1] + 10, game.frameCounter[0] / 2, -1, game.screenClip);
        //=============================================================================================
        // 属性数值
        pos = renderer.getLayout(null, renderer.layoutSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 12);
        // Each stat row draws an icon from cursorSheet group 16 at its layout slot, then the
        // number a fixed distance to the right; slot 12 shows the player's attributes[25].
        renderer.drawSprite(g, renderer.cursorSheet, pos[0], pos[1], 16, 0, null);
        drawLabel(g, pos[0] + 37, pos[1] + 2, String.valueOf(game.player.attributes[25]), 0xE);

        pos = renderer.getLayout(null, renderer.layoutSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 13);
        renderer.drawSprite(g, renderer.cursorSheet, pos[0], pos[1], 16, 8, null);
        // Shown value is attributes[10] plus twice attributes[7], so a point added to
        // attributes[7] raises it by 2: 30 + 2 * 12 = 54.
        drawLabel(g, pos[0] + 30, pos[1] + 2, String.valueOf(game.pet.attributes[10] + (game.pet.attributes[7] << 1)), 0xE);

        pos = renderer.getLayout(null, renderer.layoutSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 14);
        renderer.drawSprite(g, renderer.cursorSheet, pos[0], pos[1], 16, 9, null);
        // Sum of attributes 12, 8 and 9, so points added to attributes 8 or 9 show up here as
        // well.
        drawLabel(g, pos[0] + 30, pos[1] + 2, String.valueOf(game.pet.attributes[12] + game.pet.attributes[8] + game.pet.attributes[9]), 0xE);

        pos = renderer.getLayout(null, renderer.layoutSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 15);
        renderer.drawSprite(g, renderer.cursorSheet, pos[0], pos[1], 16, 10, null);
        // Integer division drops remainders: rank 5, attributes[8] = 60 (60/28 = 2),
        // attributes[24] = 30 (30/14 = 2) and effectTimers[0] = 0 give "9%".
        drawLabel(g, pos[0] + 30, pos[1] + 2, String.valueOf(game.pet.rank + game.pet.attributes[8] / 28 + game.pet.attributes[24] / 14 + game.pet.effectTimers[0]) + "%", 0xE);

        pos = renderer.getLayout(null, renderer.layoutSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 16);
        renderer.drawSprite(g, renderer.cursorSheet, pos[0], pos[1], 16, 11, null);
        // Uses the same attributes[8]/28 term as the row above, added to effectTimers[1].
        drawLabel(g, pos[0] + 30, pos[1] + 2, String.valueOf(game.pet.effectTimers[1] + game.pet.attributes[8] / 28) + "%", 0xE);

        pos = renderer.getLayout(null, renderer.layoutSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 17);
        renderer.drawSprite(g, renderer.cursorSheet, pos[0], pos[1], 16, 2, null);
        // stats[1] rises by 5 for each point put into attributes[9], and the refund on key 0 takes
        // the same amount back.
        drawLabel(g, pos[0] + 20, pos[1] + 2, String.valueOf(game.pet.stats[1]), 0xE);

        pos = renderer.getLayout(null, renderer.layoutSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 18);
        renderer.drawSprite(g, renderer.cursorSheet, pos[0], pos[1], 16, 4, null);
        // Rows for slots 18 to 21 show the raw values of attributes 7, 8, 9 and 24, the four
        // values that the point buttons, items and the refund change.
        drawLabel(g, pos[0] + 35, pos[1] + 2, String.valueOf(game.pet.attributes[7]), 0xE);

        pos = renderer.getLayout(null, renderer.layoutSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 19);
        renderer.drawSprite(g, renderer.cursorSheet, pos[0], pos[1], 16, 5, null);
        drawLabel(g, pos[0] + 35, pos[1] + 2, String.valueOf(game.pet.attributes[8]), 0xE);

        pos = renderer.getLayout(null, renderer.layoutSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 20);
        renderer.drawSprite(g, renderer.cursorSheet, pos[0], pos[1], 16, 6, null);
        drawLabel(g, pos[0] + 35, pos[1] + 2, String.valueOf(game.pet.attributes[9]), 0xE);

        pos = renderer.getLayout(null, renderer.layoutSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 21);
        renderer.drawSprite(g, renderer.cursorSheet, pos[0], pos[1], 16, 7, null);
        drawLabel(g, pos[0] + 35, pos[1] + 2, String.valueOf(game.pet.attributes[24]), 0xE);

        // 宠物跟随状态
        pos = renderer.getLayout(null, renderer.layoutSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 22);
        g.setColor(0);
        // Frame 27 is drawn when the pet does not follow and 28 when it does, 15 px left of slot
        // 22.
        if (!game.player.petFollows) {
            renderer.drawSprite(g, renderer.cursorSheet, pos[0] - 15, pos[1], 16, 27, null);
        } else {
            renderer.drawSprite(g, renderer.cursorSheet, pos[0] - 15, pos[1], 16, 28, null);
        }
        // 四维属性加点
        for (int i = 0; i < 4; i++) {
            // Slots 23 to 26 hold the four point buttons, which use frame 13 while unspent points
            // remain and frame 14 when lootCount is zero.
            pos = renderer.getLayout(null, renderer.layoutSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, i + 23);
            if (game.player.lootCount > 0) {
                renderer.drawSprite(g, renderer.cursorSheet, pos[0], pos[1], 16, 13, null);
            } else {
                renderer.drawSprite(g, renderer.cursorSheet, pos[0], pos[1], 16, 14, null);
            }
        }
        pos = renderer.getLayout(null, renderer.layoutSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 27);
        // Two frames are drawn at the same spot and layered.
        renderer.drawSprite(g, renderer.cursorSheet, pos[0], pos[1], 16, 22, null);
        renderer.drawSprite(g, renderer.cursorSheet, pos[0], pos[1], 16, 23, null);
        // 剩余点数
        pos = renderer.getLayout(null, renderer.layoutSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 28);
        renderer.drawSprite(g, renderer.cursorSheet, pos[0], pos[1], 16, 19, null);
        renderer.drawSprite(g, renderer.cursorSheet, pos[0], pos[1], 16, 20, null);
        // The count shown here is the pool that the point buttons spend and the refund fills.
        drawLabel(g, pos[0] + 25, pos[1] + 2, String.valueOf(game.player.lootCount), 0xE);
        //============================================================
        // 属性区光标
        pos = renderer.getLayout(null, renderer.layoutSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, tabIndex + 22);
        cx = pos[0];
        cy = pos[1];
        // A -1 coordinate from the layout hides the cursor, and the cursor is drawn only while the
        // attribute row has focus.
        if (cx != -1 && cy != -1 && mode == 1 && state == 0) {
            // on0 cycles 1, 2, 3, changing every two frames, so the cursor bobs diagonally.
            int on0 = game.frameCounter[0] / 2 % 3 + 1;
            renderer.drawSprite(g, renderer.cursorSheet, cx + on0, cy + on0, 5, 2, null);
        }
        //=============================================================================================
        // 物品栏
        // 左上角点
        pos = renderer.getLayout(null, renderer.layoutSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 6);
        // Slots 6 and 7 give the top-left and bottom-right corners of the grid area; pos keeps the
        // corner from slot 7, and the scroll bar below is anchored to it.
        short sx = pos[0];
        short sy = pos[1];

        // 右下角点
        pos = renderer.getLayout(null, renderer.layoutSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 7);
        int ex1 = 0;
        int ey2 = 0;

        // 物品居中
        int dx1 = (pos[0] - sx - gridSize[2] * (gridSize[0] - 1) - 16) / 2;
        int dy1 = (pos[1] - sy - gridSize[2] * (gridSize[1] - 1) - 16) / 2;

        dx1 = dx1 - 2;

        // 总行数，每页最多 gridSize[1] 行
        int pageCount = itemCount / gridSize[0]
                + (itemCount % gridSize[0] + (gridSize[0] - 1))
                / gridSize[0];

        int tpageCount = pageCount;
        // Rows drawn are capped at one page (gridSize[1] = 2), so pageCount * gridSize[0] is the
        // number of items per page.
        if (pageCount > gridSize[1]) {
            pageCount = gridSize[1];
        }

        // 此页第一个
        int firstIndex = cursorRow / (pageCount * gridSize[0])
                * (pageCount * gridSize[0]);

        int startX = sx;
        int startY = sy + dy1;

        int i = 0;
        int ii = 0;
        for (int row = 0; row < pageCount; row++) {
            for (int col = 0; col < gridSize[0]; col++) {
                // i is the flat index of this cell; the inner break stops at the last item and
                // leaves i >= itemCount, so the outer break ends the rows as well.
                i = row * gridSize[0] + col + firstIndex;
                int xx = startX + col * gridSize[2] + dx1;
                if (i >= itemCount) {
                    break;
                }
                // The empty slot background is drawn for every cell, and an icon is drawn over it
                // only when the loaded list has an entry at that index.
                renderer.drawSprite(g, renderer.cursorSprite, xx + 8, startY + 8, 4, 4, null);

                if (listItems != null && i < listItems.length) {
                    renderer.drawSprite(g, renderer.cursorSheet, xx + 1, startY + 1, 9, listItems[i][10], null);
                    // Two-digit counts start 5 px further left, so the digits end at the same
                    // right edge as a single digit.
                    if (listItems[i][2] > 9) {
                        game.renderer.drawText(g, xx + 6, startY + 7, listItems[i][2] + "", false, null, 6, 5);
                    } else {
                        game.renderer.drawText(g, xx + 11, startY + 7, listItems[i][2] + "", false, null, 6, 5);
                    }

                }
                // Records the centre of the selected cell; because firstIndex holds the cursor's
                // own page, the cell is found on this pass.
                if (i == cursorRow) {
                    cx = xx + 8;
                    cy = startY + 8;
                }
            }
            if (i >= itemCount) {
                break;
            }
            startY += gridSize[2];

        }
        int on = 0;
        if (cx != -1 && cy != -1 && mode == 1 && state == 1) {
            // on toggles 0/1 every four frames and switches between sprite frames 11 and 12, so
            // the grid cursor blinks while the grid has focus.
            on = game.frameCounter[0] / 4 % 2;
            renderer.drawSprite(g, renderer.cursorSprite, cx, cy, on + 11, -1, null);
        }

        //=============================================================================================
        //屏幕右边的上下页箭头
        if ((ii = itemCount) > gridSize[0] * gridSize[1]) {
            int barOffset = 0;
            // 最大页数
            int pageTotal = ii / (gridSize[0] * gridSize[1]);
            if (firstIndex / (pageCount * gridSize[0]) == 0) {
                barOffset = 0;
            } else if (firstIndex / (pageCount * gridSize[0]) == pageTotal - 1) {
                barOffset = 11;
            } else {
                // The thumb moves in steps of 11 / (pageTotal - 1); with 3 pages, page 1 gets 5 *
                // 1 = 5 px, while the first and last pages pin it to 0 and 11.
                barOffset = 11 / (pageTotal - 1) * (firstIndex / (pageCount * gridSize[0]));
            }
            renderer.drawSprite(g, renderer.cursorSprite, pos[0] - 6, pos[1] - 33, 4, 2, null);// 上箭头
            renderer.drawSprite(g, renderer.cursorSprite, pos[0] - 6, pos[1] - 4, 4, 3, null);// 下箭头
            renderer.drawSprite(g, renderer.layoutSheet, pos[0] - 5, pos[1] - 28, 11, 0, null);// 滚动条
            renderer.drawSprite(g, renderer.layoutSheet, pos[0] - 4, pos[1] - 28 + barOffset, 11, 1, null);// 滑块

        }

        //=============================================================================================
        //道具描述
        // 左上角点
        pos = renderer.getLayout(null, renderer.layoutSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 8);
        // Slots 8 and 9 give the corners of the description area; pos keeps slot 9 for the width
        // and height below.
        short stx = pos[0];
        short sty = pos[1];

        // 右下角点
        pos = renderer.getLayout(null, renderer.layoutSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 9);

        int qxz = 0;
        if (listItems != null && cursorRow < listItems.length) {
            // Field 4 of the item's row in petItemTable gives its quality; with no item under the
            // cursor the quality stays 0.
            qxz = GameUtil.readField(renderer.petItemTable, listItems[cursorRow][0], 4, 0, null, false);
        }
        // 按物品品质设置名称颜色
        switch (qxz) {
            case 0:
            case 1:
                g.setColor(0);
                break;
            case 2:
                g.setColor(0x06C919);
                break;
            case 3:
                g.setColor(0x56AAFF);
                break;
            case 4:
                g.setColor(0xC100D8);
                break;
            case 5:
                g.setColor(0xF95217);
                break;
            case 6:
                g.setColor(0xFF0000);
                break;
        }
        // Name and description show only while the grid has focus; the wrapped lines go into the
        // lines field, and the clip keeps them below the name line.
        if (mode == 1 && state == 1) {
            g.drawString(getItemName(cursorRow), GameUtil.screenWidth / 2, sty + 2, Graphics.TOP | Graphics.HCENTER);
            lines = renderer.wrapText(getItemDescription(cursorRow), pos[0] - stx, false, 0, true);
            g.setClip(GameUtil.screenWidth / 2 - (pos[0] - stx) / 2, sty + renderer.lineHeight + 4, pos[0] - stx, pos[1] - sty - renderer.lineHeight - 4);
            int ei = pos[1] - sty;
            // The loop bound is the area height in pixels, but it always stops once lines runs
            // out, and each line is raised by scrollPixel.
            for (int ei2 = 0, ty2 = 0; ei2 < ei; ty2 += renderer.lineHeight, ei2++) {
                if (ei2 >= lines.length) break;
                GameUtil.drawTextBlock(lines[ei2], GameUtil.screenWidth / 2 - (pos[0] - stx) / 2 + 1, sty + renderer.lineHeight + 4 + ty2 - scrollPixel, g, 0x5A362C, 0xD09568, 20);
            }
            // Auto-scroll runs only for text longer than one line and only while no popup is open;
            // each paint call is one tick.
            if (lines.length > 1 && menuState == 0) {
                scrollTick++;
                // Ticks 1 to lineHeight hold still, and ticks lineHeight+1 to 2*lineHeight move 1
                // px each, so one full line scrolls per cycle: with lineHeight 12, ticks 13 to 24
                // move 12 px and tick 25 resets.
                if (scrollTick > renderer.lineHeight) {
                    if (scrollTick <= renderer.lineHeight << 1) {
                        scrollPixel++;
                    } else {
                        scrollTick = 0;
                    }
                }
                // After scrolling past the start of the last line, both counters reset and the
                // text jumps back to the top.
                if (scrollPixel > (lines.length - 1) * renderer.lineHeight) {
                    scrollTick = 0;
                    scrollPixel = 0;
                }
            }
        }
        // The full-screen clip is restored so that the popups and arrows below are not cut by the
        // description clip.
        g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);

        //=============================================================================================
        if (menuState == 1) {
            // cache lists the action ids in the popup, and each one gets 24 px plus one extra row
            // of 24, so two actions give a 72 px panel.
            short listHeight = (short) (24 * (cache.length + 1));
            int petFeatureIndex = 0;

            renderer.drawPanel(g, GameUtil.screenWidth / 2 - 36 - 5, GameUtil.screenHeight / 2 - listHeight / 2, 82, listHeight, 0xE7DFB5, 16, 16, 1, 5, 3);
            drawArrows(g, GameUtil.screenWidth / 2 - 36, GameUtil.screenHeight / 2 + listHeight / 2, 3);
            for (int ii2 = 0; ii2 < cache.length; ii2++) {
                // Each action is drawn with sprite frame cache[ii] from group 22; tabIndex doubles
                // as the popup cursor here.
                renderer.drawSprite(g, renderer.cursorSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 - listHeight / 2 + 5 + 3 + ii2 * 24, 22, cache[ii2], null);
                if (ii2 == tabIndex) {
                    int on2 = game.frameCounter[0] / 2 % 3 + 1;
                    renderer.drawSprite(g, renderer.cursorSheet, GameUtil.screenWidth / 2 + 6 + on2, GameUtil.screenHeight / 2 - listHeight / 2 + 5 + ii2 * 24 + on2 + 10, 5, 2, null);
                }
            }
        }
        if (menuState == 2) {
            renderer.drawPanel(g, GameUtil.screenWidth / 2 - 76 - 5, GameUtil.screenHeight / 2 - 72, 162, 144, 0xE7DFB5, 16, 16, 1, 5, 3);
            // The detail text joins name and description and wraps them to 142 px; it is stored in
            // lines, and handleKey reads lines.length to limit scrolling, so paint must have run
            // in this state first.
            lines = renderer.wrapText(getItemName(cursorRow) + "：\n" + getItemDescription(cursorRow), 142, false, 0, true);
            DialogManager dm = DialogManager.forGame(game);
            dm.drawBox(g, GameUtil.screenWidth / 2 - 76 + 5, GameUtil.screenHeight / 2 - 72 + 5, 162, 139, lines, textOffset, null, 0x5A362C, 0xD09568, false);
            // With lineHeight 13 the window fits 10 lines; 14 lines at offset 4 give 4 + 10 = 14,
            // which is not less than 14, so the down arrow is hidden.
            int linesPerView = 134 / renderer.lineHeight;
            if (textOffset > 0) {
                renderer.drawSprite(g, renderer.cursorSprite, GameUtil.screenWidth / 2 - 10, GameUtil.screenHeight / 2 + 72 - 15, 4, 2, null);
            }
            if (textOffset + linesPerView < lines.length) {
                renderer.drawSprite(g, renderer.cursorSprite, GameUtil.screenWidth / 2 + 2, GameUtil.screenHeight / 2 + 72 - 15, 4, 3, null);
            }
            drawArrows(g, GameUtil.screenWidth / 2 - 76, GameUtil.screenHeight / 2 + 72, 2);
        }
        //=============================================================================================
        pos = renderer.getLayout(null, renderer.layoutSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 1);
        // Slot 1's x is mirrored from the right edge of the screen.
        drawArrows(g, GameUtil.screenWidth - pos[0], pos[1], 3);
        // Clearing dirtyFlags marks the frame as drawn, and handleKey sets bit 1 again after each
        // key.
        game.dirtyFlags = 0;
    }

    /**
     * 菜单按键处理
     * @param key 键值
     */
    final void handleKey(int key) {
        // Negative codes are device keys and 48 to 56 are keypad digits; -2 and 8 act as down, -1
        // and 2 as up, and -3, -4, 4 and 6 as left or right.
        switch (key) {
            case -7:
                // Back from the pet page with no popup returns focus to the tab header, drops the
                // loaded list and restores 20 blank slots.
                if (mode == 1 && menuState == 0) {
                    // 如果在宠物的物品界面则退回到宠物菜单
                    scrollPixel = 0;
                    scrollTick = 0;
                    mode = 0;
                    cursorCol = 0;
                    tabIndex = 0;
                    cursorRow = 0;
                    state = 0;
                    listItems = null;
                    itemCount = (short) (gridSize[0] * gridSize[1]);
                } else {
                    switch (menuState) {
                        // With the header focused, back closes the whole menu and returns at once,
                        // so flush and the selectedIndex and dirty update at the end do not run.
                        case 0:
                            game.menuOpen = false;
                            cursorRow = 0;
                            reset();
                            return;
                        case 1:
                            tabIndex = 0;
                            clearFlags();
                            menuState = 0;
                            break;
                        case 2: // 从详情窗口返回
                            menuState = 0;
                            break;
                    }
                }
                renderer.flush();
                break;
            case -6: // 确认/弹窗
            case -5:
            case 53: // 5键确认
                // Confirm does nothing but show a notice until featureUnlocked is set.
                if (!game.player.featureUnlocked) {
                    DialogManager.forGame(game).show("该功能尚未开启", null, 2);
                } else if (mode == 0) {
                    scrollPixel = 0;
                    scrollTick = 0;
                    mode = 1;
                    cursorRow = 0;
                    // Entering the pet page loads list 4 at the inherited scrollOffset and sizes
                    // the grid from paddedCount(0).
                    loadList(4, scrollOffset);
                    itemCount = paddedCount(0);
                } else if (menuState == 0) {
                    if (state == 0) {
                        if (tabIndex == 0) {
                            // 切换宠物跟随
                            game.player.petFollows = !game.player.petFollows;
                            // Only switching follow on moves the pet: it takes the player's tile
                            // in state[0..1] and passes it to tileToPixel together with
                            // pet.attributes.
                            if (game.player.petFollows) {
                                game.pet.state[0] = game.player.state[0];
                                game.pet.state[1] = game.player.state[1];
                                game.tileToPixel(game.pet.state[0], game.pet.state[1], game.pet.attributes);
                            }
                        } else {
                            // 四维加点
                            if (game.player.lootCount > 0) {
                                switch (tabIndex) {
                                    case 1:
                                        game.pet.attributes[7]++;
                                        game.player.petSpentPoints[0]++;
                                        game.player.lootCount--;
                                        break;
                                    case 2:
                                        game.pet.attributes[8]++;
                                        game.player.petSpentPoints[1]++;
                                        game.player.lootCount--;
                                        break;
                                    case 3:
                                        game.pet.attributes[9]++;
                                        game.player.petSpentPoints[2]++;
                                        game.player.lootCount--;
                                        // The button for attributes[9] also adds 5 to stats[1],
                                        // and the refund subtracts 5 for each point spent here.
                                        game.pet.stats[1] += 5;
                                        break;
                                    case 4:
                                        game.pet.attributes[24]++;
                                        game.player.petSpentPoints[3]++;
                                        game.player.lootCount--;
                                        break;
                                }
                            }

                        }
                    }
                    if (state == 1) {
                        // The popup opens only on a cell that holds an item; an empty padded slot
                        // ignores confirm.
                        if (listItems != null && cursorRow < listItems.length) {
                            // Use (2) and details (8) are always flagged; cache then gets every
                            // flagged index in ascending order, counted first so the array has the
                            // exact length.
                            this.visited[2] = 1;
                            this.visited[8] = 1;
                            int count = 0;
                            for (int ii = 0; ii < this.visited.length; ii++) {
                                if (this.visited[ii] == 1) {
                                    count++;
                                }
                            }
                            cache = new byte[count];
                            int e = 0;
                            for (int ii = 0; ii < this.visited.length; ii++) {
                                if (this.visited[ii] == 1) {
                                    cache[e] = (byte) ii;
                                    e++;
                                }
                            }
                            menuState = 1;
                        }
                    }
                } else if (menuState == 1) {
                    // The popup cursor picks an action id out of cache, not a fixed position.
                    switch (cache[tabIndex]) {
                        case 2: // 使用物品，加成宠物属性
                            for (int ii = 0; ii < 5; ii++) {
                                // Item fields 6 to 9 map to attributes 7, 8, 9 and 24, and only
                                // positive values are applied; these gains are not recorded in
                                // petSpentPoints, so the key 0 refund leaves them in place.
                                int value = GameUtil.readField(game.renderer.petItemTable, listItems[cursorRow][0], ii + 5, 0, null, false);
                                if (value > 0) {
                                    switch (ii) {
                                        case 1:
                                            game.pet.attributes[7] += value;
                                            break;
                                        case 2:
                                            game.pet.attributes[8] += value;
                                            break;
                                        case 3:
                                            game.pet.attributes[9] += value;
                                            game.pet.stats[1] += value * 5;
                                            break;
                                        case 4:
                                            game.pet.attributes[24] += value;
                                            break;
                                    }
                                }
                            }
                            // The used item is removed by its id and other fields of its entry,
                            // then list 4 is reloaded so the grid shows the new stock.
                            removeItem(listItems[cursorRow][0], listItems[cursorRow][3], -1, listItems[cursorRow][1], 0, 0, 0, 0, 0, 0);
                            loadList(4, scrollOffset);
                            menuState = 0;
                            tabIndex = 0;
                            clearFlags();
                            break;
                        case 8: // 详情
                            // Detail view always opens at the first line.
                            textOffset = 0;
                            menuState = 2;
                            tabIndex = 0;
                            clearFlags();
                            break;
                    }
                }
                renderer.flush();
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case 50: // 2键：上
            case 52: // 4键：左
            case 54: // 6键：右
            case 56: // 8键：下
                if (mode == 0) {
                    // In the header, left and right switch tabs; down enters the pet page like
                    // confirm and has the same unlock check, and up does nothing.
                    if (key == -4 || key == -3 || key == 52 || key == 54) {
                        resetToTab(key, selectedIndex);
                    }
                    if (key == -2 || key == 56) {
                        if (!game.player.featureUnlocked) {
                            DialogManager.forGame(game).show("该功能尚未开启", null, 2);
                        } else {
                            scrollPixel = 0;
                            scrollTick = 0;
                            mode = 1;
                            cursorRow = 0;
                            loadList(4, this.scrollOffset);
                            itemCount = this.paddedCount(0);
                        }
                    }
                } else if (menuState == 0) {
                    // Any cursor move restarts the description at its top.
                    scrollPixel = 0;
                    scrollTick = 0;
                    switch (state) {
                        case 0:
                            // Down from the last point button (tabIndex 4) moves into the grid;
                            // any other move cycles tabIndex over the 5 positions of the attribute
                            // row.
                            if (tabIndex == 4 && (key == -2 || key == 56)) {
                                state = 1;
                                tabIndex = 0;

                            } else {
                                tabIndex = (short) GameUtil.moveIndex(tabIndex, 5, key, 2);
                            }
                            break;
                        case 1:
                            // Up from the first row of the grid (index below 10) goes back to the
                            // attribute row with the cursor on the last point button.
                            if ((cursorRow < gridSize[0]) && (key == -1 || key == 50)) {
                                state = 0;
                                cursorRow = 0;
                                tabIndex = 4;
                                break;
                            }
                            // Uses the same ceiling row count as paint, so wrapIndex moves the
                            // cursor over rows of 10 and stops at itemCount - 1.
                            int pageCount = itemCount / gridSize[0] + (itemCount % gridSize[0] + (gridSize[0] - 1)) / gridSize[0];
                            cursorRow = (short) ItemMenu.wrapIndex(cursorRow, pageCount, gridSize[0], itemCount - 1, key);
                            break;
                    }

                } else if (menuState == 1) {
                    tabIndex = (byte) GameUtil.moveIndex(tabIndex, cache.length, key, 2);

                } else if (menuState == 2) {
                    int linesPerView = 134 / renderer.lineHeight;
                    if (lines.length > linesPerView) {
                        // textOffset ranges from 0 to lines.length - linesPerView: 14 lines with
                        // 10 per view allow offsets 0 to 4.
                        textOffset = GameUtil.moveIndex(textOffset, lines.length - linesPerView + 1, key, 2);
                    }
                }
                renderer.flush();
                break;
            case 48: // 0键：重置属性点 10000
                // Key 0 works only on the pet page with no popup, and only after the player
                // confirms the 10000 gold cost.
                if (mode != 0 && menuState == 0 && DialogManager.forGame(game).confirm("是否花费10000金重置宠物属性点数？", 0)) {
                    if (game.player.gold >= 10000) {
                        game.player.gold -= 10000;
                        int total = 0;
                        // Each spent point is taken back from its attribute, using the same
                        // mapping as the buttons: spent [3,0,2,1] lowers attribute 7 by 3,
                        // attribute 9 by 2, stats[1] by 10 and attribute 24 by 1, then returns 6
                        // to lootCount.
                        for (int ii = 0; ii < game.player.petSpentPoints.length; ii++) {
                            switch (ii) {
                                case 0:
                                    game.pet.attributes[7] -= game.player.petSpentPoints[ii];
                                    break;
                                case 1:
                                    game.pet.attributes[8] -= game.player.petSpentPoints[ii];
                                    break;
                                case 2:
                                    game.pet.attributes[9] -= game.player.petSpentPoints[ii];
                                    game.pet.stats[1] -= 5 * game.player.petSpentPoints[ii];
                                    break;
                                case 3:
                                    game.pet.attributes[24] -= game.player.petSpentPoints[ii];
                                    break;
                            }
                            total += game.player.petSpentPoints[ii];
                        }
                        game.player.lootCount += total;
                        // Counters are zeroed only after the totals are returned, so a second
                        // reset refunds nothing.
                        for (int ii = 0; ii < game.player.petSpentPoints.length; ii++) {
                            game.player.petSpentPoints[ii] = 0;
                        }
                        DialogManager.forGame(game).show("属性点已全部归还，请重新分配属性", null, 2);
                    } else {
                        // With too little gold nothing changes except the notice.
                        DialogManager.forGame(game).show("金钱不足", null, 2);
                    }
                }
                renderer.flush();
                break;
        }
        // Every key that does not close the menu puts layout index 6 back into selectedIndex,
        // which paint passes to every getLayout call, and requests a repaint.
        selectedIndex = 6;
        game.dirtyFlags |= 1;
    }

    /** 获取物品名称 */
    private String getItemName(int index) {
        // Field 0 of the item's row holds the name and the description joined by '/'; this returns
        // the part before it, or an empty string when no item is at the index.
        String[] temp = {""};
        if (listItems != null && index < listItems.length) {
            GameUtil.readField(renderer.petItemTable, listItems[index][0], 0, 0, temp, false);
            String[] parts = GameUtil.splitText(temp[0], '/');
            temp[0] = parts[0];
        }
        return temp[0];
    }

    /** 获取物品描述 */
    private String getItemDescription(int index) {
        String[] temp = {""};
        if (listItems != null && index < listItems.length) {
            GameUtil.readField(renderer.petItemTable, listItems[index][0], 0, 0, temp, false);
            String[] parts = GameUtil.splitText(temp[0], '/');
            // Returns the part after '/', with the same empty-string result when no item is at the
            // index.
            temp[0] = parts[1];
        }
        return temp[0];
    }
}
