/*
 * Shows a five-entry list of paid offers and, on select, runs the chosen offer through
 * Purchase.request, applying its reward only when the request returns true. Layout and drawing
 * follow the same pattern as the other shop list, but with a fixed 46-pixel row height and a
 * cursor drawn whenever the selected row is on screen. handleInput maps touches to key codes
 * through renderer hotspots, moves the cursor with wrap and leaves through reset on -7.
 * renderer.purchased slots 0 and 7 mark one-time offers as owned, slots 1 and 2 mark
 * first-purchase bonus dialogs, and each handled key except -7 sets bit 1 of
 * achievementData.dirtyFlags, which drawItems clears.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import unnamed.Purchase;

import app.pet.Dialog;
import app.pet.DialogManager;
import app.pet.GameContext;
import app.pet.GameUtil;
import app.pet.ItemMenu;
import app.pet.MainMIDlet;

public final class ShopPromoMenu
  extends ItemMenu
{
  /**
   * Holds a confirmation dialog only while its open() runs; each successful purchase creates a
   * fresh one and then sets the field back to null.
   */
  private Dialog purchaseTask;
  
  public ShopPromoMenu(GameContext context)
  {
    super(context);
    this.renderer = context.renderer;
    int i = this.measureSpan(this.selectedIndex, 2, this.selectedIndex, 3, true);
    i -= 8;
    this.itemCount = 5;
    // The row height here is fixed at 46 pixels whatever the span. The row count is i / 46 capped
    // at five, so i = 200 gives 4 visible rows and a scrolling list.
    this.gridSize[2] = 46;
    this.gridSize[1] = ((byte)(i / this.gridSize[2]));
    if (this.gridSize[1] > this.itemCount) {
      this.gridSize[1] = ((byte)this.itemCount);
    }
  }
  
  final void drawItems(Graphics g)
  {
    short[] tmp = null;
    int iconX = -1;
    int iconY = -1;
    this.drawSelector(g, this.selectedIndex, 0);
    // Measure point 2 gives the list top and point 3 the list bottom, used for the first row and
    // the down arrow.
    short[] menuPos = this.renderer.measure(tmp, this.renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, this.selectedIndex, 2);
    int listTop = menuPos[1];
    menuPos = this.renderer.measure(tmp, this.renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, this.selectedIndex, 3);
    int listBottom = menuPos[1];
    int visible = this.gridSize[1];
    int contentHeight = 0;
    int contentWidth = 0;
    if (visible > visible) {
      visible = visible;
    }
    // Scrolling keeps the selected entry as the last visible row: tabIndex 4 with 4 rows gives
    // start 1, so entries 1 to 4 are drawn.
    int start = this.tabIndex - visible + 1;
    if (start < 0) {
      start = 0;
    }
    int y = listTop + 8;
    int itemHeight = this.gridSize[2];
    for (int i = 0; i < visible; i++)
    {
      int drawIndex = (i + start) % this.itemCount;
      g.setColor(11909822);
      g.fillRect(GameUtil.screenWidth / 2 - 70, y, 140, 25);
      
      // Offer labels use button sprite frames 28 to 32, one per entry.
      this.renderer.drawSprite(g, this.renderer.buttonSprites, GameUtil.screenWidth / 2, y + 6, drawIndex + 28, -1, null);
      if (drawIndex == this.tabIndex)
      {
        iconX = GameUtil.screenWidth / 2 + 25;
        iconY = y + 10 + 2;
      }
      y += itemHeight;
    }
    if ((iconX != -1) && (iconY != -1))
    {
      // The cursor shifts 1 to 3 pixels diagonally as ticks[0] advances, each step lasting two
      // ticks.
      int cycle = this.achievementData.ticks[0] / 2 % 3 + 1;
      this.renderer.drawSprite(g, this.renderer.buttonSprites, iconX + cycle, iconY + cycle, 5, 2, null);
    }
    // The up arrow shows only when rows above are scrolled off. The down arrow shows while
    // start + visible is below the item count.
    if (start > 0) {
      this.renderer.drawSprite(g, this.renderer.arrowSprites, GameUtil.screenWidth / 2 - 4, listTop, 1, 6, null);
    }
    if (start + visible < this.itemCount) {
      this.renderer.drawSprite(g, this.renderer.arrowSprites, GameUtil.screenWidth / 2 - 4, listBottom, 1, 5, null);
    }
    menuPos = this.renderer.measure(tmp, this.renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, this.selectedIndex, 1);
    contentWidth = menuPos[0];
    contentHeight = menuPos[1];
    // The soft-key arrows sit at measure point 1, with its x taken as an offset from the right
    // edge.
    this.drawArrows(g, GameUtil.screenWidth - contentWidth, contentHeight, 3);
    this.achievementData.dirtyFlags = 0;
    
    return;
  }
  
  final void handleInput(int keyCode, int pointerX)
  {
    if (0 != pointerX)
    {
      // pointer position is packed as (x << 16) | y
      int px = pointerX >> 16;
      int py = pointerX & 0xFFFF;
      int[] backRect = { 157, 287, 176, 306 };
      if (GameUtil.contains(backRect, px, py)) {
        this.renderer.flush();
      }
      short[] tmp = null;
      
      // Touch areas around button sprite points 12, 18, 15, 16 and 17 yield key codes 53, 56, 54,
      // 50 and 52, so taps reuse the key handling below.
      tmp = this.renderer.measure(tmp, this.renderer.buttonSprites, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 12);
      this.renderer.addHotspot(7, tmp[0] - 16, tmp[1] - 16, 54, 54, 53);
      
      tmp = this.renderer.measure(null, this.renderer.buttonSprites, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 18);
      this.renderer.addHotspot(8, tmp[0] - 27, tmp[1] - 27, 54, 54, 56);
      
      tmp = this.renderer.measure(null, this.renderer.buttonSprites, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 15);
      this.renderer.addHotspot(9, tmp[0] - 27, tmp[1] - 27, 54, 54, 54);
      
      tmp = this.renderer.measure(null, this.renderer.buttonSprites, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 16);
      this.renderer.addHotspot(10, tmp[0] - 27, tmp[1] - 27, 54, 54, 50);
      
      tmp = this.renderer.measure(null, this.renderer.buttonSprites, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 17);
      this.renderer.addHotspot(11, tmp[0] - 27, tmp[1] - 27, 54, 54, 52);
      
      keyCode = this.renderer.pollTouch(px, py);
      if (this.menuState == 0)
      {
        // With menuState 0 the list hotspots are dropped, two soft-key areas returning -6 and -7
        // take their place, and the second poll decides the key.
        this.renderer.flush();
        this.renderer.addHotspot(0, 195, 333, 36, 39, -6);
        this.renderer.addHotspot(1, 420 - 7, 333, 36, 39, -7);
        keyCode = this.renderer.pollTouch(px, py);
      }
    }
    switch (keyCode)
    {
    case -7: 
      // -7 leaves straight through reset, so selectedIndex and dirtyFlags are not touched on this
      // path.
      reset();
      
      return;
    case -6: 
    case -5: 
    case 53: 
      // each entry is a paid SMS offer
      switch (this.tabIndex)
      {
      case 0: 
        short[] levels = this.achievementData.player.attributes;
        // Offer 0 is refused without a request once attributes[25] reaches 255. The message
        // appears only when it equals exactly 255, so a failed or cancelled request shows nothing.
        if ((levels[25] >= 255) || 
          (!Purchase.request(MainMIDlet.instance, this.renderer, "立即连升5级，首次点播赠送双倍经验，让你的等级飙升，获得更多的天赋属性点，只需2元。", "147", "10", "03", "01", 20)))
        {
          short[] currentLevels = this.achievementData.player.attributes;
          if (currentLevels[25] == 255) {
            DialogManager.get(this.achievementData).show("等级已经最高", null, 2);
          }
        }
        else
        {
          Purchase.record("03", 0);
          // The bonus dialog opens only on the first successful purchase of this offer; after that
          // purchased[1] stays 1.
          if (this.renderer.purchased[1] < 1)
          {
            this.renderer.purchased[1] = 1;
            
            this.purchaseTask = new Dialog(this.achievementData);
            this.purchaseTask.open();
            this.purchaseTask = null;
          }
          // Each of the five passes adds the gap progress[1] - progress[0], read again on every
          // pass, so it follows whatever addProgress leaves in progress.
          for (int i = 0; i < 5; i++) {
            this.achievementData.player.addProgress(this.achievementData.player.progress[1] - this.achievementData.player.progress[0], true);
          }
        }
        break;
      case 1: 
        if (Purchase.request(MainMIDlet.instance, this.renderer, "立即获得3万金钱，首次点播赠送双倍金钱，让你获取金钱更轻松，只需2元。", "147", "10", "04", "01", 20))
        {
          Purchase.record("04", 0);
          if (this.renderer.purchased[2] < 1)
          {
            this.renderer.purchased[2] = 1;
            
            this.purchaseTask = new Dialog(this.achievementData);
            this.purchaseTask.open();
            this.purchaseTask = null;
          }
          // Gold rises by 30000 and is capped at 999999 afterwards: 980000 becomes 1010000, then
          // 999999. Flags 2 and 3 are set on every successful purchase.
          this.achievementData.player.gold += 30000;
          this.achievementData.setFlag(2, true);
          this.achievementData.setFlag(3, true);
          if (this.achievementData.player.gold > 999999) {
            this.achievementData.player.gold = 999999;
          }
        }
        break;
      case 2: 
        // The checks run in order: already owned, then flightStage 10, and only then the paid
        // request. purchased[7] marks ownership for later calls.
        if (this.renderer.purchased[7] == 1)
        {
          DialogManager.get(this.achievementData).show("已经购买飞行", null, 2);
        }
        else if (this.achievementData.player.flightStage == 10)
        {
          DialogManager.get(this.achievementData).show("未开启飞行剧情", null, 2);
        }
        else if (Purchase.request(MainMIDlet.instance, this.renderer, "立即开启飞行功能，无视地形限制，躲避怪物，拾取宝箱，只需2元。", "147", "10", "02", "01", 20))
        {
          Purchase.record("02", 0);
          this.renderer.purchased[7] = 1;
          
          this.purchaseTask = new Dialog(this.achievementData);
          this.purchaseTask.open();
          this.purchaseTask = null;
          
          DialogManager.get(this.achievementData).show(this.achievementData.texts[104], null, 2);
        }
        break;
      case 3: 
        // purchased[0] makes this a one-time offer; a second attempt shows a message instead of a
        // request.
        if (this.renderer.purchased[0] == 1)
        {
          DialogManager.get(this.achievementData).show("已经购买打折卡", null, 2);
        }
        else if (Purchase.request(MainMIDlet.instance, this.renderer, "立即获得打折卡，让你半价购买装备，附魔，药水，精炼石，仅需信息费2元。", "147", "10", "07", "01", 20))
        {
          Purchase.record("07", 0);
          this.renderer.purchased[0] = 1;
          
          this.purchaseTask = new Dialog(this.achievementData);
          this.purchaseTask.open();
          this.purchaseTask = null;
        }
        break;
      case 4: 
        if (Purchase.request(MainMIDlet.instance, this.renderer, "超值大甩卖，立即获得限量版真雷神4件套套装，拉风外形强力能力，仅需信息费2元。", "147", "10", "08", "01", 20))
        {
          Purchase.record("08", 0);
          // The set is items 179 to 182, each granted once through grantReward.
          for (int i = 0; i < 4; i++) {
            // items that don't fit in the inventory are dropped at the player's position
            if (!this.achievementData.player.grantReward(i + 4 + 175, 0, 1, true))
            {
              // A drop record holds the item id at [0], the converted position at [1] and [2], 0
              // at [3] and 1 at [4], matching the 0 and 1 passed to grantReward.
              short[] tmpData = new short[5];
              short[] tmpPos = new short[2];
              // The position is the player's state[0] and state[1] plus the first action offset,
              // mapped through convertPos before it is stored.
              int px = (short)this.achievementData.player.state[0] + this.achievementData.actionManager.offsets[0][0];
              int py = (short)this.achievementData.player.state[1] + this.achievementData.actionManager.offsets[0][1];
              tmpData[0] = ((short)(i + 4 + 175));
              tmpData[3] = 0;
              tmpData[4] = 1;
              this.achievementData.convertPos(px, py, tmpPos);
              tmpData[1] = tmpPos[0];
              tmpData[2] = tmpPos[1];
              this.achievementData.actionManager.drops.addElement(tmpData);
            }
          }
        }
        break;
      default: 
        break;
      }
      // Every select, whether paid or refused, clears and flushes the hotspots, so the next call
      // starts fresh.
      this.renderer.clearHotspots();
      this.renderer.flush();
      break;
    case -4: 
    case -3: 
    case -2: 
    case -1: 
    case 50: 
    case 52: 
    case 54: 
    case 56: 
      // All direction keys move the cursor through wrap over the five offers; this screen has no
      // tab mode.
      this.tabIndex = ((byte)GameUtil.wrap(this.tabIndex, 5, keyCode, 6));
      this.renderer.clearHotspots();
      this.renderer.flush();
      break;
    default: 
      break;
    }
    // selectedIndex is set to 9 after every key except -7, and drawItems passes it to the
    // renderer's measure calls.
    this.selectedIndex = 9;
    
    this.achievementData.dirtyFlags |= 1;
  }
}
