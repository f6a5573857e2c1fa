/*
 * Shows the paid offers as a scrolling list of five rows and carries out an offer when it is
 * confirmed. The constructor sizes the visible row count from the layout. paintItems draws the
 * rows around tabIndex with a blinking cursor and scroll markers, and handleKey moves tabIndex or
 * runs the offer under it. Each offer asks Purchase.confirm and records its code with
 * Purchase.record. It then sets a purchases flag on the renderer or grants items, levels or gold;
 * some of these flags are read elsewhere, such as the drop multiplier in ActionManager.dropLoot.
 */
package app.pet;

import javax.microedition.lcdui.Graphics;

import unnamed.Purchase;

public final class ShopMenu extends ItemMenu
{
    /**
     * Set only around each open() call and cleared right after.
     */
    private Dialog dialog;
    
    public ShopMenu(final GameContext game) {
        super(game);
        this.renderer = game.canvas;
        // n is the height between layout parts 2 and 3, less an 8-pixel margin. Rows are 36 pixels
        // tall, so n = 150 gives 4 rows, and the count is capped at itemCount.
        final int n = this.measureSpan(ItemMenu.selectedIndex, 2, ItemMenu.selectedIndex, 3, true) - 8;
        super.itemCount = 5;
        this.gridSize[2] = 36;
        this.gridSize[1] = (byte)(n / this.gridSize[2]);
        if (this.gridSize[1] > super.itemCount) {
            this.gridSize[1] = (byte)super.itemCount;
        }
    }
    
    final void paintItems(final Graphics graphics) {
        this.drawSelector(graphics, ItemMenu.selectedIndex, 0);
        final short[] measureLayout = this.renderer.measureLayout(null, this.renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 2);
        int n2 = -1;
        int n4 = -1;
        final short[] measureLayout2;
        final int n = (measureLayout2 = measureLayout)[1];
        final short[] measureLayout3 = this.renderer.measureLayout(null, this.renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 3);
        byte b = this.gridSize[1];
        int i = b;
        if (b > b) {
            i = b;
        }
        int n5;
        // The first row shown keeps tabIndex as the last visible row when it lies beyond the
        // window. Example: 3 rows and tabIndex 4 give n5 = 2, showing rows 2, 3 and 4. It never
        // goes below 0.
        if ((n5 = super.tabIndex - i + 1) < 0) {
            n5 = 0;
        }
        int y;
        int n6;
        for (y = measureLayout2[1] + 8, n6 = 0; n6 < i; ++n6, y += this.gridSize[2]) {
            // Modulo itemCount keeps the row index in range, and each row's label is sprite frame
            // n7 + 28.
            final int n7 = (n6 + n5) % super.itemCount;
            graphics.setColor(11909822);
            graphics.fillRect(GameUtil.screenWidth / 2 - 70, y, 140, 25);
            this.renderer.drawSprite(graphics, this.renderer.selectedSlot, GameUtil.screenWidth / 2, y + 6, n7 + 28, -1, null);
            // The cursor spot is recorded in the loop and drawn after it, so it lies over the row
            // fill.
            if (n7 == super.tabIndex) {
                n2 = GameUtil.screenWidth / 2 + 25;
                n4 = y + 10 + 2;
            }
        }
        if (n2 != -1 && n4 != -1) {
            // The cursor sways by 1 to 3 pixels: blinkFrames[0] = 7 gives 7 / 2 % 3 + 1 = 1.
            final int n8 = super.game.blinkFrames[0] / 2 % 3 + 1;
            this.renderer.drawSprite(graphics, this.renderer.selectedSlot, n2 + n8, n4 + n8, 5, 2, null);
        }
        // The up marker appears only when rows above are hidden, and the down marker while
        // the first row shown plus the visible rows is below itemCount.
        if (n5 > 0) {
            this.renderer.drawSprite(graphics, this.renderer.statusText, GameUtil.screenWidth / 2 - 4, n, 1, 6, null);
        }
        if (n5 + i < super.itemCount) {
            this.renderer.drawSprite(graphics, this.renderer.statusText, GameUtil.screenWidth / 2 - 4, measureLayout3[1], 1, 5, null);
        }
        final short[] measureLayout4 = this.renderer.measureLayout(null, this.renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 1);
        this.drawArrows(graphics, GameUtil.screenWidth - measureLayout4[0], measureLayout4[1], 3);
        // Clears every dirty flag once the frame is painted.
        super.game.dirtyFlags = 0;
    }
    
    /**
     * Key -7 resets the menu and returns at once. Codes -1 to -4 and digit keys 2, 4, 6 and 8 (50,
     * 52, 54, 56) move tabIndex through GameUtil.cycle. Codes -6 and -5 and digit 5 (53) confirm
     * the current offer.
     */
    final void handleKey(final int n) {
        switch (n) {
            default: {
                break;
            }
            case -7: {
                this.reset();
                return;
            }
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56: {
                super.tabIndex = (byte)GameUtil.cycle(super.tabIndex, super.itemCount, n, 6);
                this.renderer.restartLevel();
                break;
            }
            case -6:
            case -5:
            case 53: {
                switch (super.tabIndex) {
                    // Discount card: refused with a message when purchases[0] is already 1. A
                    // confirmed purchase sets the flag and opens a dialog.
                    case 3: {
                        if (this.renderer.purchases[0] == 1) {
                            DialogManager.get(super.game).show("已经购买打折卡", null, 2);
                            break;
                        }
                        if (Purchase.confirm(MainMIDlet.instance, this.renderer, "立即获得打折卡，让你半价购买装备，附魔，药水，精炼石，仅需信息费2元。", "147", "10", "07", "01", 20)) {
                            Purchase.record("07", 0);
                            this.renderer.purchases[0] = 1;
                            this.dialog = new Dialog(super.game);
                            this.dialog.open();
                            this.dialog = null;
                            break;
                        }
                        break;
                    }
                    // Flight: refused when it is already bought or while flightStage is 10. A
                    // confirmed purchase sets purchases[7], opens a dialog, then shows message
                    // 104.
                    case 2: {
                        if (this.renderer.purchases[7] == 1) {
                            DialogManager.get(super.game).show("已经购买飞行", null, 2);
                            break;
                        }
                        if (super.game.player.flightStage == 10) {
                            DialogManager.get(super.game).show("未开启飞行剧情", null, 2);
                            break;
                        }
                        if (Purchase.confirm(MainMIDlet.instance, this.renderer, "立即开启飞行功能，无视地形限制，躲避怪物，拾取宝箱，只需2元。", "147", "10", "02", "01", 20)) {
                            Purchase.record("02", 0);
                            this.renderer.purchases[7] = 1;
                            this.dialog = new Dialog(super.game);
                            this.dialog.open();
                            this.dialog = null;
                            DialogManager.get(super.game).show(super.game.messages[104], null, 2);
                            break;
                        }
                        break;
                    }
                    case 4: {
                        // Item set: grants items 179 to 182 one at a time. No bought flag is kept,
                        // so the offer stays open.
                        if (Purchase.confirm(MainMIDlet.instance, this.renderer, "超值大甩卖，立即获得限量版真雷神4件套套装，拉风外形强力能力。仅需信息费2元。", "147", "10", "08", "01", 20)) {
                            Purchase.record("08", 0);
                            for (int i = 0; i < 4; ++i) {
                                // items that do not fit in the bag are dropped next to the player
                                if (!super.game.player.grantReward(179 + i, 0, 1, true)) {
                                    // A drop entry is laid out as item id, screen x, screen y, 0
                                    // and count 1. This is the same shape toggleFlight reads when
                                    // picking items up.
                                    final short[] array = new short[5];
                                    final short[] array2 = new short[2];
                                    final int n2 = (short)((Unit)super.game.player).state[0] + super.game.actionManager.offsets[0][0];
                                    final int n3 = (short)((Unit)super.game.player).state[1] + super.game.actionManager.offsets[0][1];
                                    array[0] = (short)(179 + i);
                                    array[3] = 0;
                                    array[4] = 1;
                                    super.game.mapToScreen(n2, n3, array2);
                                    array[1] = array2[0];
                                    array[2] = array2[1];
                                    super.game.actionManager.drops.addElement(array);
                                }
                            }
                            break;
                        }
                        break;
                    }
                    case 0: {
                        // The level offer runs only while attributes[25] is below 255. Each of the
                        // five addProgress calls adds progress[1] - progress[0], read again on
                        // every pass. At 255, a message is shown instead.
                        if (((Unit)super.game.player).attributes[25] < 255 && Purchase.confirm(MainMIDlet.instance, this.renderer, "立即连升5级，首次点播赠送双倍经验，让你的等级飙升，获得更多的天赋属性点，只需2元。", "147", "10", "03", "01", 20)) {
                            Purchase.record("03", 0);
                            // purchases[1] marks the first purchase, so this dialog opens only
                            // once.
                            if (this.renderer.purchases[1] < 1) {
                                this.renderer.purchases[1] = 1;
                                (this.dialog = new Dialog(super.game)).open();
                                this.dialog = null;
                            }
                            for (int j = 0; j < 5; ++j) {
                                super.game.player.addProgress(super.game.player.progress[1] - super.game.player.progress[0], true);
                            }
                            break;
                        }
                        if (((Unit)super.game.player).attributes[25] == 255) {
                            DialogManager.get(super.game).show("等级已经最高", null, 2);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (Purchase.confirm(MainMIDlet.instance, this.renderer, "立即获得3万金钱，首次点播赠送双倍金钱，让你获取金钱更轻松，只需2元。", "147", "10", "04", "01", 20)) {
                            Purchase.record("04", 0);
                            if (this.renderer.purchases[2] < 1) {
                                // Once purchases[2] is set to 1, ActionManager.dropLoot also
                                // doubles kind-0 drop amounts.
                                this.renderer.purchases[2] = 1;
                                (this.dialog = new Dialog(super.game)).open();
                                this.dialog = null;
                            }
                            // Flags 2 and 3 are set on every gold purchase, and the total is
                            // capped at 999999 after adding 30000.
                            super.game.player.gold += 30000;
                            super.game.setFlag(2, true);
                            super.game.setFlag(3, true);
                            if (super.game.player.gold > 999999) {
                                super.game.player.gold = 999999;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                }
                // Runs after any confirm key, whether or not a purchase went through.
                this.renderer.restartLevel();
                break;
            }
        }
        // Every key except -7 ends here, setting selectedIndex to 9 and dirty bit 1.
        super.selectedIndex = 9;
        final GameContext game = super.game;
        game.dirtyFlags |= 1;
    }
}
