/*
 * Runs a five-entry shop list screen on top of ItemMenu, with two modes: mode 0, where side keys
 * switch tabs through resetToTab, and mode 1, where a pulsing cursor moves over the entries and a
 * select key asks the renderer to confirm the chosen entry. The constructor sizes the rows from
 * the measured list area. drawItems paints the scrolled window of rows, and handleInput turns
 * touches into key codes through renderer hotspots before acting on them. drawItems clears
 * achievementData.dirtyFlags, and handleInput sets bit 1 of it after each handled key that does
 * not close the screen.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

import app.pet.GameContext;
import app.pet.GameUtil;
import app.pet.ItemMenu;

public final class ShopMenu
  extends ItemMenu
{
  /** ItemMenu's grid size: [1] the visible rows, [2] the row height. */
  private byte[] layout = gridSize;
  
  public ShopMenu(GameContext context)
  {
    super(context);
    this.renderer = context.renderer;
    // The list height is the span between measure points 2 and 3 for the current selection, less 8
    // pixels of top padding that drawItems also adds above the first row.
    int i = this.measureSpan(this.selectedIndex, 2, this.selectedIndex, 3, true);
    i -= 8;
    this.itemCount = 5;
    // Rows share the height evenly among five entries but never shrink below 26 pixels. For
    // example, a span of 208 gives i = 200 and 40-pixel rows, while a span of 108 gives 100 / 5 =
    // 20, which is raised to 26.
    this.layout[2] = ((byte)(i / this.itemCount));
    if (this.layout[2] < 26) {
      this.layout[2] = 26;
    }
    // Visible rows are as many full rows as fit, capped at the entry count: 200 / 40 = 5 rows, but
    // 100 / 26 = 3 rows, which makes the list scroll.
    this.layout[1] = ((byte)(i / this.layout[2]));
    if (this.layout[1] > this.itemCount) {
      this.layout[1] = ((byte)this.itemCount);
    }
  }
  
  public final void drawItems(Graphics g)
  {
    short[] tmp = null;
    // The selector is drawn first, so rows, cursor and arrows paint over it.
    this.drawSelector(g, this.selectedIndex, 0);
    int contentWidth = 0;
    int contentHeight = 0;
    // The y of measure point 2 is the list top and the y of point 3 the list bottom; both anchor
    // the scroll arrows.
    tmp = this.renderer.measure(tmp, this.renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, this.selectedIndex, 2);
    int listTop = tmp[1];
    
    tmp = this.renderer.measure(null, this.renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, this.selectedIndex, 3);
    int listBottom = tmp[1];
    int visibleRows = this.layout[1];
    int start = 0;
    int y = 0;
    int iconX = -1;
    int iconY = -1;
    int visible = visibleRows;
    if (visibleRows > visibleRows) {
      visible = visibleRows;
    }
    // Once the selection passes the visible count, the window ends at the selected entry. With
    // tabIndex 4 and 3 visible rows, start is 2 and entries 2, 3 and 4 are drawn; while tabIndex
    // is below the row count, start clamps to 0.
    start = this.tabIndex - visible + 1;
    if (start < 0) {
      start = 0;
    }
    y = listTop + 8;
    int itemHeight = this.layout[2];
    for (int i = 0; i < visible; i++)
    {
      // The modulo keeps the index inside the five entries, and each entry uses button sprite
      // frame drawIndex + 23, so entries 0 to 4 use frames 23 to 27.
      int drawIndex = (i + start) % this.itemCount;
      g.setColor(11909822);
      g.fillRect(GameUtil.screenWidth / 2 - 70, y, 140, 25);
      
      this.renderer.drawSprite(g, this.renderer.buttonSprites, GameUtil.screenWidth / 2, y + 6, drawIndex + 23, -1, null);
      // Only the selected row records a cursor position, 25 pixels right of centre; the -1
      // defaults mean no cursor is drawn when the selection is off screen.
      if (drawIndex == this.tabIndex)
      {
        iconX = GameUtil.screenWidth / 2 + 25;
        iconY = y + 10 + 2;
      }
      y += itemHeight;
    }
    if ((iconX != -1) && (iconY != -1) && (this.mode == 1))
    {
      // In mode 1 the cursor shifts diagonally by 1, 2 or 3 pixels, each offset held for two
      // ticks: ticks 0–1 give 1, ticks 2–3 give 2, ticks 4–5 give 3, and then it repeats.
      int cycle = this.achievementData.ticks[0] / 2 % 3 + 1;
      this.renderer.drawSprite(g, this.renderer.buttonSprites, iconX + cycle, iconY + cycle, 5, 2, null);
    }
    if (start > 0) {
      this.renderer.drawSprite(g, this.renderer.arrowSprites, GameUtil.screenWidth / 2 - 4, listTop, 1, 6, null);
    }
    // A down arrow appears while entries remain past the window: start 0 with 3 rows of 5 shows
    // it, start 2 does not.
    if (start + visibleRows < this.itemCount) {
      this.renderer.drawSprite(g, this.renderer.arrowSprites, GameUtil.screenWidth / 2 - 4, listBottom, 1, 5, null);
    }
    tmp = this.renderer.measure(null, this.renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, this.selectedIndex, 1);
    contentWidth = tmp[0];
    contentHeight = tmp[1];
    // The soft-key arrows are placed from measure point 1, with its x taken as an offset from the
    // right screen edge.
    this.drawPanel(g, GameUtil.screenWidth - contentWidth, contentHeight, 3);
    this.achievementData.dirtyFlags = 0;
    
    return;
  }
  
  /** The soft-key arrows: ItemMenu.drawArrows under this screen's name. */
  private void drawPanel(Graphics g, int x, int y, int mask)
  {
    drawArrows(g, x, y, mask);
  }
  
  /** Closes the screen: ItemMenu.reset under this screen's name. */
  private void close()
  {
    reset();
  }
  
  public final void handleInput(int keyCode, int pointerX)
  {
    // Hotspots are rebuilt on every call, so touch areas always match the current menuState.
    this.renderer.resetHotspots();
    if (0 != pointerX)
    {
      // pointer position is packed as (x << 16) | y
      int px = pointerX >> 16;
      int py = pointerX & 0xFFFF;
      // A touch inside this fixed rectangle only flushes the renderer; it produces no key code of
      // its own.
      int[] pos = { 157, 287, 176, 306 };
      if (GameUtil.contains(pos, px, py)) {
        this.renderer.flush();
      }
      short[] tmp = null;
      tmp = this.renderer.measure(tmp, this.renderer.buttonSprites, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 12);
      // Touch areas around button sprite points 12, 18, 15, 16 and 17 map to key codes 53, 56, 54,
      // 50 and 52 (the digit keys 5, 8, 6, 2 and 4), so a tap is handled exactly like the matching
      // key press.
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
        // In menuState 0 the list hotspots are flushed and replaced by two fixed soft-key areas
        // returning -6 and -7, and the result of the second pollTouch replaces the first.
        this.renderer.flush();
        this.renderer.addHotspot(0, 195, 333, 36, 39, -6);
        this.renderer.addHotspot(1, 420 - 7, 333, 36, 39, -7);
        keyCode = this.renderer.pollTouch(px, py);
      }
    }
    switch (keyCode)
    {
    case -7: 
      // -7 backs out in two steps: from mode 1 it returns to tab mode with the cursor reset to
      // entry 0, and only from mode 0 does it clear menuOpen and close the screen.
      if (this.mode == 1)
      {
        this.mode = 0;
        this.tabIndex = 0;
        this.renderer.clearHotspots();
        this.renderer.flush();
        break;
      }
      this.achievementData.menuOpen = false;
      close();
      return;
    case -5: 
    case -6: 
    case 53: 
      // In mode 0 a select key only enters cursor mode. In mode 1 it passes the cursor to
      // confirmSelection and closes the screen when that returns true.
      if (this.mode == 0)
      {
        this.mode = 1;
      }
      else
      {
        this.renderer.clearHotspots();
        this.renderer.flush();
        
        boolean flag = this.renderer.confirmSelection(this.tabIndex, 1);
        if (flag)
        {
          close();
          return;
        }
      }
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
      if (this.mode == 0)
      {
        // Keys -4, -3, 52 and 54 switch tab through resetToTab, keys -2 and 56 enter cursor mode,
        // and -1 and 50 only clear the hotspots.
        if ((keyCode == -4) || (keyCode == -3) || (keyCode == 52) || (keyCode == 54)) {
          this.resetToTab(keyCode, this.selectedIndex);
        }
        if ((keyCode == -2) || (keyCode == 56)) {
          this.mode = 1;
        }
      }
      else
      {
        // In cursor mode, wrap moves tabIndex within the five entries according to the key.
        this.tabIndex = ((byte)GameUtil.wrap(this.tabIndex, 5, keyCode, 6));
      }
      this.renderer.clearHotspots();
      this.renderer.flush();
      break;
    default: 
      break;
    }
    // selectedIndex is set back to 8 after every handled key that does not close the screen, and
    // drawItems then passes it to the renderer's measure calls.
    this.selectedIndex = 8;
    
    this.achievementData.dirtyFlags |= 1;
  }
}
