/*
 * Shows an equipment screen with derived player stats and crafts items from recipes. paint draws
 * the stat column, nine equipment slots, a paged grid built from listItems, the selected row's
 * recipe with owned and required counts, and then the overlay chosen by menuState. handleKey moves
 * through the levels: mode 0 for tab switching, then mode 1 with state 0 (slot column) or state 1
 * (grid), with menuState 1 (option popup) or 2 (description box) above the grid. Each key path
 * clears the ten stat deltas, and paint recomputes them through recalcStats for the highlighted
 * row. craftItem checks and consumes the ingredients, then either adds the result to the inventory
 * or swaps it into the equipped slot that held the base ingredient.
 */
package app.pet;

import javax.microedition.lcdui.Graphics;

/** Menu that shows the player's stats and equipment and crafts items from recipes. */
public final class ItemMenu2 extends ItemMenu {
  private short pendingLuck = 0;
  /**
   * Index of the first wrapped description line shown in the menuState 2 box. It is set to 0 when
   * that box opens, and the direction keys move it within the bound computed in handleKey.
   */
  private int listScroll;
  /**
   * Wrapped description lines, rebuilt on every paint while menuState is 2. It starts as one empty
   * line so that the scroll bound in handleKey has a length to work with before the box is first
   * drawn.
   */
  private String[] lines = {""};

  /**
   * Sets the grid to 10 columns by 2 rows of 15-pixel cells, so itemCount starts at 20. handleKey
   * restores this 10*2 value each time the list is left.
   */
  public ItemMenu2(GameContext g) {
    super(g);
    this.renderer = g.game;
    gridSize[2] = 15;
    gridSize[1] = 2;
    gridSize[0] = 10;
    itemCount = (short) (gridSize[0] * gridSize[1]);
  }

  /**
   * Draws in a fixed order: stat column, equipment slots, item grid, header with recipe, then any
   * overlay. Every position comes from renderer.getAnchor with selectedIndex, so moving an element
   * means changing its anchor index here. It also writes to game state: it clamps two player
   * values and clears game.dirtyFlags at the end.
   */
  final void paint(Graphics g) {
    drawSelector(g, selectedIndex, 0);
    short[] p = null;
    short atkAnchorY;
    short weaponAnchorX, weaponAnchorY;
    short armorAnchorX, armorAnchorY;
    int tilePickupX = -1, tilePickupY = -1;

    renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 2);
    renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 3);
    p = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 4);
    // Only the y of this anchor is kept; the status image is centred horizontally on the screen at
    // that height.
    atkAnchorY = p[1];
    renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 5);

    // Draw the player status
    renderer.drawImage(g, renderer.statusText, GameUtil.screenWidth / 2, atkAnchorY, 17, -1, null);

    // The deltas are recomputed from a row only when the grid has focus, the cursor is on a real
    // row rather than a padding cell past listItems.length, and that row's category is below 9.
    // Every other case leaves them at the zero that handleKey set.
    if (state == 1 && listItems != null && cursorRow < listItems.length) {
      if (listItems[cursorRow][3] < 9)
        recalcStats(listItems[cursorRow]);
    }
    p = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 22);
    renderer.drawImage(g, renderer.selectedSlot, p[0], p[1], 16, 2, null);
    // Keeps stats[0] no greater than stats[1]. This write to playerData happens on every repaint;
    // attributes[4] is held to attributes[6] the same way below.
    if (game.playerData.stats[0] > game.playerData.stats[1])
      game.playerData.stats[0] = game.playerData.stats[1];
    // Each stat below follows the same three-way pattern. A positive delta draws base plus delta
    // followed by '@' in style 0x11. A negative delta draws the same sum in style 0x12. A zero
    // delta draws the bare base in style 0xE.
    if (attackDelta > 0) {
      game.font.drawText(g, p[0] + 25, p[1] + 2, "" + (game.playerData.stats[1] + attackDelta) + "@", false, null, 0x11, 5);
    } else if (attackDelta < 0) {
      game.font.drawText(g, p[0] + 25, p[1] + 2, "" + (game.playerData.stats[1] + attackDelta) + "@", false, null, 0x12, 5);
    } else {
      game.font.drawText(g, p[0] + 25, p[1] + 2, "" + (game.playerData.stats[1]), false, null, 0xE, 5);
    }
    p = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 23);
    renderer.drawImage(g, renderer.selectedSlot, p[0], p[1], 16, 3, null);
    if (game.playerData.attributes[4] > game.playerData.attributes[6])
      game.playerData.attributes[4] = game.playerData.attributes[6];
    if (magicDelta > 0) {
      game.font.drawText(g, p[0] + 25, p[1] + 2, "" + (game.playerData.attributes[6] + magicDelta) + "@", false, null, 0x11, 5);
    } else if (magicDelta < 0) {
      game.font.drawText(g, p[0] + 25, p[1] + 2, "" + (game.playerData.attributes[6] + magicDelta) + "@", false, null, 0x12, 5);
    } else {
      game.font.drawText(g, p[0] + 25, p[1] + 2, "" + (game.playerData.attributes[6]), false, null, 0xE, 5);
    }
    p = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 20);
    renderer.drawImage(g, renderer.selectedSlot, p[0], p[1], 16, 8, null);
    // The value is attributes[23] plus twice attributes[7] plus the delta. When a companion is
    // linked, its attributes[10] plus twice its attributes[7] is added, scaled by
    // skillTable[18][1] tenths. Example: 50 + 2*10 = 70 for the player; a companion with 20 + 2*5
    // = 30 at skill 3 adds 30*3/10 = 9, so 79 is drawn.
    if (hpDelta > 0) {
      game.font.drawText(g, p[0] + 25, p[1] + 2,
          "" + (game.playerData.attributes[23] + (game.playerData.attributes[7] << 1) + hpDelta
              + (game.playerData.companionLinked
                  ? (game.companion.attributes[10] + (game.companion.attributes[7] << 1)) * game.playerData.skillTable[18][1] / 10
                  : 0))
              + "@",
          false, null, 0x11, 5);
    } else if (hpDelta < 0) {
      game.font.drawText(g, p[0] + 25, p[1] + 2,
          "" + (game.playerData.attributes[23] + (game.playerData.attributes[7] << 1) + hpDelta
              + (game.playerData.companionLinked
                  ? (game.companion.attributes[10] + (game.companion.attributes[7] << 1)) * game.playerData.skillTable[18][1] / 10
                  : 0))
              + "@",
          false, null, 0x12, 5);
    } else {
      game.font.drawText(g, p[0] + 25, p[1] + 2,
          "" + (game.playerData.attributes[23] + (game.playerData.attributes[7] << 1)
              + (game.playerData.companionLinked
                  ? (game.companion.attributes[10] + (game.companion.attributes[7] << 1)) * game.playerData.skillTable[18][1] / 10
                  : 0)),
          false, null, 0xE, 5);
    }
    p = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 21);
    renderer.drawImage(g, renderer.selectedSlot, p[0], p[1], 16, 9, null);
    // The player's part is attributes[12]+[8]+[9] plus the delta, raised by 15% while isRaging,
    // using integer division. The companion share is its own three attributes times
    // skillTable[18][1]/10 and is not raised. Example: 40 while raging gives 40*115/100 = 46.
    if (mpDelta > 0) {
      game.font.drawText(g, p[0] + 25, p[1] + 2,
          "" + ((game.playerData.attributes[12] + game.playerData.attributes[8] + game.playerData.attributes[9] + mpDelta)
              * (100 + (game.playerData.isRaging ? 15 : 0)) / 100
              + (game.playerData.companionLinked
                  ? (game.companion.attributes[12] + game.companion.attributes[8] + game.companion.attributes[9])
                      * game.playerData.skillTable[18][1] / 10
                  : 0))
              + "@",
          false, null, 0x11, 5);
    } else if (mpDelta < 0) {
      game.font.drawText(g, p[0] + 25, p[1] + 2,
          "" + ((game.playerData.attributes[12] + game.playerData.attributes[8] + game.playerData.attributes[9] + mpDelta)
              * (100 + (game.playerData.isRaging ? 15 : 0)) / 100
              + (game.playerData.companionLinked
                  ? (game.companion.attributes[12] + game.companion.attributes[8] + game.companion.attributes[9])
                      * game.playerData.skillTable[18][1] / 10
                  : 0))
              + "@",
          false, null, 0x12, 5);
    } else {
      game.font.drawText(g, p[0] + 25, p[1] + 2,
          "" + ((game.playerData.attributes[12] + game.playerData.attributes[8] + game.playerData.attributes[9])
              * (100 + (game.playerData.isRaging ? 15 : 0)) / 100
              + (game.playerData.companionLinked
                  ? (game.companion.attributes[12] + game.companion.attributes[8] + game.companion.attributes[9])
                      * game.playerData.skillTable[18][1] / 10
                  : 0)),
          false, null, 0xE, 5);
    }

    p = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 26);
    renderer.drawImage(g, renderer.selectedSlot, p[0], p[1], 16, 11, null);
    // Weapon enchantment bonus. itemSlots[0][4] holds the enchant number counted from 1, so the
    // armorNames row is that number plus enchantIdBase minus 1. Column 9 of that row is read
    // twice, and only a positive value is used, so zero or negative entries add nothing.
    int avoidBonus = 0;
    short armorClass;
    // bonus from the weapon's enchantment
    if ((game.playerData.itemSlots[0][4] > 0) && GameUtil.lookup(game.font.armorNames, (game.playerData.itemSlots[0][4] + game.playerData.enchantIdBase - 1), 9, 0, null, false) > 0) {
      avoidBonus = GameUtil.lookup(game.font.armorNames, (game.playerData.itemSlots[0][4] + game.playerData.enchantIdBase - 1), 9, 0, null, false);
    }
    // Signed deltas are drawn in two passes at the same spot. The first pass draws one to three
    // '$' characters plus '%' in the neutral style, the count matching the digits of armorClass.
    // The second pass draws the coloured value followed by '$@'. Example: 45 gives 45/100 = 0 and
    // 45/10 = 4, so '$$%' is drawn. A negative sum fails both tests and gets a single '$'. The
    // short cast wraps sums above 32767.
    if (dodgeDelta > 0) {
      armorClass = (short) ((game.playerData.effectTimers[1] + (game.playerData.attributes[8] / 28)) + avoidBonus + dodgeDelta);
      if ((armorClass / 100) > 0) {
        game.font.drawText(g, p[0] + 25, p[1] + 2, "$$$" + "%", false, null, 0xE, 5);
      } else if ((armorClass / 10) > 0) {
        game.font.drawText(g, p[0] + 25, p[1] + 2, "$$" + "%", false, null, 0xE, 5);
      } else {
        game.font.drawText(g, p[0] + 25, p[1] + 2, "$" + "%", false, null, 0xE, 5);
      }
      game.font.drawText(g, p[0] + 25, p[1] + 2, "" + (armorClass) + "$@", false, null, 0x11, 5);
    } else if (dodgeDelta < 0) {
      armorClass = (short) ((game.playerData.effectTimers[1] + (game.playerData.attributes[8] / 28)) + avoidBonus + dodgeDelta);
      if ((armorClass / 100) > 0) {
        game.font.drawText(g, p[0] + 25, p[1] + 2, "$$$" + "%", false, null, 0xE, 5);
      } else if ((armorClass / 10) > 0) {
        game.font.drawText(g, p[0] + 25, p[1] + 2, "$$" + "%", false, null, 0xE, 5);
      } else {
        game.font.drawText(g, p[0] + 25, p[1] + 2, "$" + "%", false, null, 0xE, 5);
      }
      game.font.drawText(g, p[0] + 25, p[1] + 2, "" + (armorClass) + "$@", false, null, 0x12, 5);
    } else {
      // With no delta, the sum is drawn in a single pass ending in '%', with no '$' string
      // underneath.
      game.font.drawText(g, p[0] + 25, p[1] + 2, "" + (game.playerData.effectTimers[1] + avoidBonus + (game.playerData.attributes[8] / 28)) + "%", false, null, 0xE, 5);
    }

    p = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 25);
    renderer.drawImage(g, renderer.selectedSlot, p[0], p[1], 16, 16, null);
    // This rate has no delta and no enchantment term: 85 plus twice skillTable[14][1], plus 15
    // while raging. Example: skill 5 gives 95, or 110 while raging.
    game.font.drawText(g, p[0] + 25, p[1] + 2, "" + (85 + (game.playerData.skillTable[14][1] << 1) + (game.playerData.isRaging ? 15 : 0)) + "%", false, null, 0xE, 5);

    p = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 24);
    renderer.drawImage(g, renderer.selectedSlot, p[0], p[1], 16, 10, null);
    // Same enchantment lookup as above, but reading column 6 of the row.
    int rouse = 0;
    // bonus from the weapon's enchantment
    if ((game.playerData.itemSlots[0][4] > 0) && GameUtil.lookup(game.font.armorNames, (game.playerData.itemSlots[0][4] + game.playerData.enchantIdBase - 1), 6, 0, null, false) > 0) {
      rouse = GameUtil.lookup(game.font.armorNames, (game.playerData.itemSlots[0][4] + game.playerData.enchantIdBase - 1), 6, 0, null, false);
    }

    /* Attack speed */
    if (speedDelta > 0) {
      // Sum of rank, attributes[8]/28, attributes[24]/14, effectTimers[0], the column-6 bonus, the
      // delta and skillTable[12][1]. The companion's matching four terms are added in tenths of
      // skillTable[18][1]. Example with no companion: rank 3, attributes[8] 56 giving 2,
      // attributes[24] 28 giving 2, timer 1 and skill 2 make 10.
      armorClass = (short) (game.playerData.rank + (game.playerData.attributes[8] / 28) + (game.playerData.attributes[24] / 14)
          + game.playerData.effectTimers[0] + rouse + speedDelta
          + (game.playerData.companionLinked ? (game.companion.rank + (game.companion.attributes[8] / 28)
              + (game.companion.attributes[24] / 14) + game.companion.effectTimers[0]) * game.playerData.skillTable[18][1] / 10 : 0)
          + game.playerData.skillTable[12][1]);
      if ((armorClass / 100) > 0) {
        game.font.drawText(g, p[0] + 25, p[1] + 2, "$$$" + "%", false, null, 0xE, 5);
      } else if ((armorClass / 10) > 0) {
        game.font.drawText(g, p[0] + 25, p[1] + 2, "$$" + "%", false, null, 0xE, 5);
      } else {
        game.font.drawText(g, p[0] + 25, p[1] + 2, "$" + "%", false, null, 0xE, 5);
      }
      game.font.drawText(g, p[0] + 25, p[1] + 2, "" + (armorClass) + "$@", false, null, 0x11, 5);
    } else if (speedDelta < 0) {
      armorClass = (short) (game.playerData.rank + (game.playerData.attributes[8] / 28) + (game.playerData.attributes[24] / 14)
          + game.playerData.effectTimers[0] + rouse + speedDelta
          + (game.playerData.companionLinked ? (game.companion.rank + (game.companion.attributes[8] / 28)
              + (game.companion.attributes[24] / 14) + game.companion.effectTimers[0]) * game.playerData.skillTable[18][1] / 10 : 0)
          + game.playerData.skillTable[12][1]);
      if ((armorClass / 100) > 0) {
        game.font.drawText(g, p[0] + 25, p[1] + 2, "$$$" + "%", false, null, 0xE, 5);
      } else if ((armorClass / 10) > 0) {
        game.font.drawText(g, p[0] + 25, p[1] + 2, "$$" + "%", false, null, 0xE, 5);
      } else {
        game.font.drawText(g, p[0] + 25, p[1] + 2, "$" + "%", false, null, 0xE, 5);
      }
      game.font.drawText(g, p[0] + 25, p[1] + 2, "" + (armorClass) + "$@", false, null, 0x12, 5);
    } else {
      game.font.drawText(g, p[0] + 25, p[1] + 2,
          "" + (game.playerData.rank + (game.playerData.attributes[8] / 28) + (game.playerData.attributes[24] / 14)
              + game.playerData.effectTimers[0] + rouse
              + (game.playerData.companionLinked ? (game.companion.rank + (game.companion.attributes[8] / 28)
                  + (game.companion.attributes[24] / 14) + game.companion.effectTimers[0]) * game.playerData.skillTable[18][1] / 10 : 0)
              + game.playerData.skillTable[12][1]) + "%",
          false, null, 0xE, 5);
    }

    p = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 28);
    renderer.drawImage(g, renderer.selectedSlot, p[0], p[1], 16, 15, null);
    // Enchantment bonus from column 7; it is added to effectTimers[4] and the delta.
    int critBonus = 0;
    // bonus from the weapon's enchantment
    if ((game.playerData.itemSlots[0][4] > 0) && GameUtil.lookup(game.font.armorNames, (game.playerData.itemSlots[0][4] + game.playerData.enchantIdBase - 1), 7, 0, null, false) > 0) {
      critBonus = GameUtil.lookup(game.font.armorNames, (game.playerData.itemSlots[0][4] + game.playerData.enchantIdBase - 1), 7, 0, null, false);
    }
    if (critDelta > 0) {
      armorClass = (short) (game.playerData.effectTimers[4] + critDelta + critBonus);
      if ((armorClass / 100) > 0) {
        game.font.drawText(g, p[0] + 25, p[1] + 2, "$$$" + "%", false, null, 0xE, 5);
      } else if ((armorClass / 10) > 0) {
        game.font.drawText(g, p[0] + 25, p[1] + 2, "$$" + "%", false, null, 0xE, 5);
      } else {
        game.font.drawText(g, p[0] + 25, p[1] + 2, "$" + "%", false, null, 0xE, 5);
      }
      game.font.drawText(g, p[0] + 25, p[1] + 2, "" + (armorClass) + "$@", false, null, 0x11, 5);
    } else if (critDelta < 0) {
      armorClass = (short) (game.playerData.effectTimers[4] + critDelta + critBonus);
      if ((armorClass / 100) > 0) {
        game.font.drawText(g, p[0] + 25, p[1] + 2, "$$$" + "%", false, null, 0xE, 5);
      } else if ((armorClass / 10) > 0) {
        game.font.drawText(g, p[0] + 25, p[1] + 2, "$$" + "%", false, null, 0xE, 5);
      } else {
        game.font.drawText(g, p[0] + 25, p[1] + 2, "$" + "%", false, null, 0xE, 5);
      }
      game.font.drawText(g, p[0] + 25, p[1] + 2, "" + (armorClass) + "$@", false, null, 0x12, 5);
    } else {
      game.font.drawText(g, p[0] + 25, p[1] + 2, "" + (game.playerData.effectTimers[4] + critBonus) + "%", false, null, 0xE, 5);
    }

    p = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 29);
    renderer.drawImage(g, renderer.selectedSlot, p[0], p[1], 16, 17, null);
    if (luckDelta > 0) {
      // effectTimers[2] plus skillTable[13][1] plus the delta. This stat has no enchantment term.
      armorClass = (short) (game.playerData.effectTimers[2] + game.playerData.skillTable[13][1] + luckDelta);
      if ((armorClass / 100) > 0) {
        game.font.drawText(g, p[0] + 25, p[1] + 2, "$$$" + "%", false, null, 0xE, 5);
      } else if ((armorClass / 10) > 0) {
        game.font.drawText(g, p[0] + 25, p[1] + 2, "$$" + "%", false, null, 0xE, 5);
      } else {
        game.font.drawText(g, p[0] + 25, p[1] + 2, "$" + "%", false, null, 0xE, 5);
      }
      game.font.drawText(g, p[0] + 25, p[1] + 2, "" + (armorClass) + "$@", false, null, 0x11, 5);
    } else if (luckDelta < 0) {
      armorClass = (short) (game.playerData.effectTimers[2] + game.playerData.skillTable[13][1] + luckDelta);
      if ((armorClass / 100) > 0) {
        game.font.drawText(g, p[0] + 25, p[1] + 2, "$$$" + "%", false, null, 0xE, 5);
      } else if ((armorClass / 10) > 0) {
        game.font.drawText(g, p[0] + 25, p[1] + 2, "$$" + "%", false, null, 0xE, 5);
      } else {
        game.font.drawText(g, p[0] + 25, p[1] + 2, "$" + "%", false, null, 0xE, 5);
      }
      game.font.drawText(g, p[0] + 25, p[1] + 2, "" + (armorClass) + "$@", false, null, 0x12, 5);
    } else {
      game.font.drawText(g, p[0] + 25, p[1] + 2, "" + (game.playerData.effectTimers[2] + game.playerData.skillTable[13][1]) + "%", false, null, 0xE, 5);
    }

    p = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 30);
    renderer.drawImage(g, renderer.selectedSlot, p[0], p[1], 16, 18, null);

    // Enchantment bonus from column 5; it is added to effectTimers[3], skillTable[15][1] and the
    // delta.
    int reducedAcc = 0;
    // bonus from the weapon's enchantment
    if ((game.playerData.itemSlots[0][4] > 0) && GameUtil.lookup(game.font.armorNames, (game.playerData.itemSlots[0][4] + game.playerData.enchantIdBase - 1), 5, 0, null, false) > 0) {
      reducedAcc = GameUtil.lookup(game.font.armorNames, (game.playerData.itemSlots[0][4] + game.playerData.enchantIdBase - 1), 5, 0, null, false);
    }
    if (accuracyDelta > 0) {
      armorClass = (short) ((game.playerData.effectTimers[3] + game.playerData.skillTable[15][1]) + accuracyDelta + reducedAcc);
      if ((armorClass / 100) > 0) {
        game.font.drawText(g, p[0] + 25, p[1] + 2, "$$$" + "%", false, null, 0xE, 5);
      } else if ((armorClass / 10) > 0) {
        game.font.drawText(g, p[0] + 25, p[1] + 2, "$$" + "%", false, null, 0xE, 5);
      } else {
        game.font.drawText(g, p[0] + 25, p[1] + 2, "$" + "%", false, null, 0xE, 5);
      }
      game.font.drawText(g, p[0] + 25, p[1] + 2, "" + (armorClass) + "$@", false, null, 0x11, 5);
    } else if (accuracyDelta < 0) {
      armorClass = (short) ((game.playerData.effectTimers[3] + game.playerData.skillTable[15][1]) + accuracyDelta + reducedAcc);
      if ((armorClass / 100) > 0) {
        game.font.drawText(g, p[0] + 25, p[1] + 2, "$$$" + "%", false, null, 0xE, 5);
      } else if ((armorClass / 10) > 0) {
        game.font.drawText(g, p[0] + 25, p[1] + 2, "$$" + "%", false, null, 0xE, 5);
      } else {
        game.font.drawText(g, p[0] + 25, p[1] + 2, "$" + "%", false, null, 0xE, 5);
      }
      game.font.drawText(g, p[0] + 25, p[1] + 2, "" + (armorClass) + "$@", false, null, 0x12, 5);
    } else {
      game.font.drawText(g, p[0] + 25, p[1] + 2, "" + ((game.playerData.effectTimers[3] + game.playerData.skillTable[15][1]) + reducedAcc) + "%", false, null, 0xE, 5);
    }

    p = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 27);
    renderer.drawImage(g, renderer.selectedSlot, p[0], p[1], 16, 24, null);
    // Enchantment bonus from column 8; it is added to effectTimers[5] and the delta. Across these
    // stats the enchantment row supplies columns 5 to 9.
    int barrier = 0;
    // bonus from the weapon's enchantment
    if ((game.playerData.itemSlots[0][4] > 0) && GameUtil.lookup(game.font.armorNames, (game.playerData.itemSlots[0][4] + game.playerData.enchantIdBase - 1), 8, 0, null, false) > 0) {
      barrier = GameUtil.lookup(game.font.armorNames, (game.playerData.itemSlots[0][4] + game.playerData.enchantIdBase - 1), 8, 0, null, false);
    }
    if (evadeDelta > 0) {
      armorClass = (short) (game.playerData.effectTimers[5] + evadeDelta + barrier);
      if ((armorClass / 100) > 0) {
        game.font.drawText(g, p[0] + 25, p[1] + 2, "$$$" + "%", false, null, 0xE, 5);
      } else if ((armorClass / 10) > 0) {
        game.font.drawText(g, p[0] + 25, p[1] + 2, "$$" + "%", false, null, 0xE, 5);
      } else {
        game.font.drawText(g, p[0] + 25, p[1] + 2, "$" + "%", false, null, 0xE, 5);
      }
      game.font.drawText(g, p[0] + 25, p[1] + 2, "" + (armorClass) + "$@", false, null, 0x11, 5);
    } else if (evadeDelta < 0) {
      armorClass = (short) (game.playerData.effectTimers[5] + evadeDelta + barrier);
      if ((armorClass / 100) > 0) {
        game.font.drawText(g, p[0] + 25, p[1] + 2, "$$$" + "%", false, null, 0xE, 5);
      } else if ((armorClass / 10) > 0) {
        game.font.drawText(g, p[0] + 25, p[1] + 2, "$$" + "%", false, null, 0xE, 5);
      } else {
        game.font.drawText(g, p[0] + 25, p[1] + 2, "$" + "%", false, null, 0xE, 5);
      }
      game.font.drawText(g, p[0] + 25, p[1] + 2, "" + (armorClass) + "$@", false, null, 0x12, 5);
    } else {
      game.font.drawText(g, p[0] + 25, p[1] + 2, "" + (game.playerData.effectTimers[5] + barrier) + "%", false, null, 0xE, 5);
    }

    // Draw the equipment slots
    for (int idx = 0; idx < 9; idx++) {
      // The nine slots sit at anchors 6 to 14. Slot 0 and slot 8 each get one extra image beside
      // them. The slot equal to scrollOffset records its centre so the cursor can be drawn there.
      p = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, idx + 6);
      renderer.drawImage(g, renderer.statusText, p[0], p[1], 4, 4, null);
      if (idx == 0)
        renderer.drawImage(g, renderer.selectedSlot, p[0] - 23, p[1] - 7, 5, 3, null);
      if (idx == 8)
        renderer.drawImage(g, renderer.selectedSlot, p[0] + 8, p[1] - 7, 5, 4, null);
      if (idx == scrollOffset) {
        tilePickupX = p[0];
        tilePickupY = p[1];
      }
      // The icon frame is the loop index, so each position always shows the same icon whatever is
      // equipped.
      renderer.drawImage(g, renderer.selectedSlot, p[0] - 7, p[1] - 7, 9, idx, null);
    }
    // Blinking cursor on the focused slot, drawn only in mode 1 while the slot column has focus.
    // frameCounter[0]/4%2 alternates between frames 11 and 12 every four ticks.
    if (tilePickupX != -1 && tilePickupY != -1 && state == 0 && mode == 1) {
      int frm = game.frameCounter[0] / 4 % 2;
      renderer.drawImage(g, renderer.statusText, tilePickupX, tilePickupY, frm + 11, -1, null);
    }

    // Anchors 18 and 19 are used as opposite corners of the grid area, and the grid is centred
    // between them.
    p = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 18);
    weaponAnchorX = p[0];
    weaponAnchorY = p[1];
    p = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 19);
    armorAnchorX = p[0];
    armorAnchorY = p[1];

    // draw slots
    byte cellSize = gridSize[2];
    byte columns = gridSize[0];
    // Centring offset: the distance between the anchors minus the grid's own extent (columns-1
    // steps of cellSize plus one 16-pixel cell), halved; x is also moved 2 pixels left. Example:
    // anchors 200 apart with 10 columns of 15 give (200-135-16)/2 - 2 = 22.
    int offX = (armorAnchorX - weaponAnchorX - cellSize * (columns - 1) - 16) / 2 - 2;
    int offY = (armorAnchorY - weaponAnchorY - cellSize * (gridSize[1] - 1) - 16) / 2;
    // Integer ceiling of itemCount / columns. Example: 20 slots give 2 + (0+9)/10 = 2 rows, and 23
    // slots give 2 + (3+9)/10 = 3 rows.
    int totalRows = itemCount / columns + (itemCount % columns + (columns - 1)) / columns;
    int visibleRows = totalRows;
    if (totalRows > gridSize[1]) {
      visibleRows = gridSize[1];
    }
    // Rounds cursorRow down to the start of its page, so the page holding the cursor is always the
    // one drawn. With 20 cells per page, cursorRow 25 gives 20, and cells 20 to 39 are drawn.
    int firstIdx = cursorRow / (visibleRows * columns) * (visibleRows * columns);
    int rowY = weaponAnchorY + offY;
    int slotIdx = 0;
    for (int j1 = 0; j1 < visibleRows; j1++) {
      for (int k1 = 0; k1 < columns; k1++) {
        slotIdx = j1 * columns + k1 + firstIdx;
        int cellX = weaponAnchorX + k1 * cellSize + offX;
        // Stops at the last slot. slotIdx keeps that value after the inner loop, so the check
        // after it also ends the row loop.
        if (slotIdx >= itemCount)
          break;
        renderer.drawImage(g, renderer.statusText, cellX + 8, rowY + 8, 4, 4, null);
        // Padding cells past listItems.length get only a frame. Real rows also draw the icon frame
        // stored in their column 10.
        if (listItems != null && slotIdx < listItems.length)
          renderer.drawImage(g, renderer.selectedSlot, cellX + 1, rowY + 1, 9, listItems[slotIdx][10], null);
        // Overwrites the slot position recorded earlier. The two cursor draws are told apart by
        // state, not by separate variables.
        if (slotIdx == cursorRow) {
          tilePickupX = cellX + 8;
          tilePickupY = rowY + 8;
        }
      }
      if (slotIdx >= itemCount)
        break;
      rowY += cellSize;
    }

    // Draw cursor on item "pick up" mode
    if (tilePickupX != -1 && tilePickupY != -1 && state == 1 && mode == 1) {
      int frm = game.frameCounter[0] / 4 % 2;
      renderer.drawImage(g, renderer.statusText, tilePickupX, tilePickupY, frm + 11, -1, null);
    }

    // page arrows of the inventory grid
    if (cursorRow >= visibleRows * columns)
      renderer.drawImage(g, renderer.statusText, armorAnchorX - 6, armorAnchorY - 28, 4, 2, null);
    // The down arrow shows while the cursor is before the start of the last page. Example: with 40
    // slots and 20 per page, (40-1)/20*20 = 20, so rows 0 to 19 show it. The up arrow above
    // appears from the second page on.
    if (cursorRow < (itemCount - 1) / (visibleRows * columns) * (visibleRows * columns))
      renderer.drawImage(g, renderer.statusText, armorAnchorX - 6, armorAnchorY - 8, 4, 3, null);

    // top heading list ----------------
    p = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 16);
    // Anchors 16 and 17 give the top-left and bottom-right corners of the header box, which is
    // used for the recipe layout and the clip.
    short headerLeft = p[0];
    short headerTop = p[1];
    short[] headerEnd = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 17);

    renderer.drawImage(g, renderer.statusText, GameUtil.screenWidth / 2, headerTop, 17, -1, null);

    // In the grid the label names the row under cursorRow. On the slot column it names the slot at
    // scrollOffset.
    String label = getItemLabel((state == 1 ? cursorRow : scrollOffset), false);

    // Rarity is 0 on the slot column. In the grid it is column 13 of the item table for categories
    // below 9, or of the armor table for 9 to 14; category 15 and above keep 0. Values 0 and 1
    // draw black, 2 to 6 each pick a colour, and any other value keeps the current colour.
    int rarity = 0;
    if (state == 0) {
      rarity = 0;
    } else if (state == 1 && listItems != null && cursorRow < listItems.length) {
      if (listItems[cursorRow][3] < 15) {
        rarity = GameUtil.lookup(listItems[cursorRow][3] < 9 ? renderer.itemNames : renderer.armorNames, listItems[cursorRow][0], 13, 0, null, false);
      }
    }
    switch (rarity) {
    case 0:
    case 1:
      g.setColor(0x000000);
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
    default:
      break;
    }

    // With the slot column focused the header shows only the slot name. With the grid focused it
    // shows the label followed by up to three ingredient lines.
    if (mode == 1) {
      if (state == 0) {
        g.drawString(label, GameUtil.screenWidth / 2, headerTop + 1, 17);
      }

      // Draw the recipe of the selected item
      if (state == 1 && listItems != null && cursorRow < listItems.length) {
        // Each of the three recipe rows, as read here and in craftItem, holds kind (0 means an
        // empty row), id, required count, category and icon frame. Row 0 is always drawn; rows 1
        // and 2 are drawn only when their kind is non-zero.
        short[][] i_5 = readRecipe(typeIndices[cursorRow]);
        int lineY = headerTop + 1;
        // Left, top, right and bottom of the header box, inset 5 pixels horizontally. This
        // rectangle is passed to the icon and count drawing.
        short[] p_tmp = new short[] {
            (short) (GameUtil.screenWidth / 2 - (headerEnd[0] - headerLeft) / 2 + 5), headerTop,
            (short) (GameUtil.screenWidth / 2 + (headerEnd[0] - headerLeft) / 2 - 5), headerEnd[1] };
        renderer.drawImage(g, renderer.selectedSlot, headerEnd[0] - 45, lineY + 2, 16, 22, null);
        renderer.drawImage(g, renderer.selectedSlot, headerEnd[0] - 45, lineY + 2, 16, 25, null);
        // The clip stays in force until the full-screen clip is restored after the header, so long
        // names are cut at the box edge.
        g.setClip(GameUtil.screenWidth / 2 - (headerEnd[0] - headerLeft) / 2, headerTop, headerEnd[0] - headerLeft, headerEnd[1] - headerTop);
        g.drawString(label, headerLeft + 5, lineY, 20);

        // Ingredient lines are spaced lineHeight - 3 pixels apart.
        lineY += renderer.lineHeight - 3;
        renderer.drawImage(g, renderer.selectedSlot, headerLeft + 11, lineY + 1, 9, i_5[0][4], p_tmp);
        byte smithChance;
        // Here the category ([3]) chooses the count call: below 9, below 16, or otherwise shifted
        // by rankOffset. craftItem makes the same choice from the kind ([0]).
        if (i_5[0][3] < 9)
          smithChance = game.countItem(i_5[0][1], true, true);
        else if (i_5[0][3] < 16)
          smithChance = game.countItem(i_5[0][1], false, false);
        else
          smithChance = game.countItem(i_5[0][1] + game.playerData.goodsCount, false, false);
        // Owned count over required count, for example "2/5".
        label = "" + smithChance + "/" + i_5[0][2];
        game.font.drawText(g, headerLeft + 11 + 15, lineY + 4, label, false, p_tmp, 14, 5);
        // The name lookup takes the recipe's own category and raw id.
        label = getItemName(i_5[0][3], i_5[0][1]);

        // draw item name of ingredient 1
        GameUtil.drawText(label, headerLeft + 11 + 40, lineY - 2, g, 0x5A362C, 0xD09568, 20);

        if (i_5[1][0] != 0) {
          lineY += renderer.lineHeight - 3;
          renderer.drawImage(g, renderer.selectedSlot, headerLeft + 11, lineY + 1, 9, i_5[1][4], p_tmp);
          if (i_5[1][3] < 9)
            smithChance = game.countItem(i_5[1][1], true, true);
          else if (i_5[1][3] < 16)
            smithChance = game.countItem(i_5[1][1], false, false);
          else
            smithChance = game.countItem(i_5[1][1] + game.playerData.goodsCount, false, false);
          label = "" + smithChance + "/" + i_5[1][2];
          game.font.drawText(g, headerLeft + 11 + 15, lineY + 4, label, false, p_tmp, 14, 5);
          label = getItemName(i_5[1][3], i_5[1][1]);
          // draw item name of ingredient 2
          GameUtil.drawText(label, headerLeft + 11 + 40, lineY - 2, g, 0x5A362C, 0xD09568, 20);
        }

        if (i_5[2][0] != 0) {
          lineY += renderer.lineHeight - 3;
          renderer.drawImage(g, renderer.selectedSlot, headerLeft + 11, lineY + 1, 9, i_5[2][4], p_tmp);
          if (i_5[2][3] < 9)
            smithChance = game.countItem(i_5[2][1], true, true);
          else if (i_5[2][3] < 16)
            smithChance = game.countItem(i_5[2][1], false, false);
          else
            smithChance = game.countItem(i_5[2][1] + game.playerData.goodsCount, false, false);
          label = "" + smithChance + "/" + i_5[2][2];
          game.font.drawText(g, headerLeft + 11 + 15, lineY + 4, label, false, p_tmp, 14, 5);
          label = getItemName(i_5[2][3], i_5[2][1]);
          // draw item name of ingredient 3
          GameUtil.drawText(label, headerLeft + 11 + 40, lineY - 2, g, 0x5A362C, 0xD09568, 20);
        }
      }
    }

    // Restores the full-screen clip. Without it, the popup and description box would be cut to the
    // header box.
    g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);

    // Draw menu options
    if (menuState == 1) {
      // The popup is one 24-pixel band taller than its options. Example: 2 options give 24*3 = 72
      // pixels, centred vertically.
      short tabHeight = (short) (24 * (cache.length + 1));
      renderer.drawBox(g, GameUtil.screenWidth / 2 - 36 - 5, GameUtil.screenHeight / 2 - tabHeight / 2, 82, tabHeight, 0xE7DFB5, 16, 16, 1, 5, 3); // background
      drawArrows(g, GameUtil.screenWidth / 2 - 36, GameUtil.screenHeight / 2 + tabHeight / 2, 3);
      // The renderer is given the option panel bounds, 72 by 20 at the first option, on every
      // frame the popup is shown.
      renderer.panelX = GameUtil.screenWidth / 2 - 36;
      renderer.panelY = GameUtil.screenHeight / 2 - tabHeight / 2 + 5;
      renderer.panelW = 72;
      renderer.panelH = 20;
      for (int k = 0; k < cache.length; k++) {
        // Option k uses cache[k] as its image frame and sits 24 pixels below option k-1.
        renderer.drawImage(g, renderer.selectedSlot, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 - tabHeight / 2 + 5 + 3 + k * 24, 22, cache[k], null);
        if (k == tabIndex) {
          // The cursor offset cycles through 1, 2 and 3, changing every two ticks, so the pointer
          // drifts diagonally.
          int tab1_cursor_transparency = game.frameCounter[0] / 2 % 3 + 1;
          renderer.drawImage(g, renderer.selectedSlot, GameUtil.screenWidth / 2 + 6 + tab1_cursor_transparency,
              GameUtil.screenHeight / 2 - tabHeight / 2 + 5 + k * 24 + tab1_cursor_transparency + 10, 5, 2, null);
        }
      }
    }

    // Draw explanation of the selected item / page
    if (menuState == 2) {
      renderer.drawBox(g, GameUtil.screenWidth / 2 - (76) - 5, GameUtil.screenHeight / 2 - 72, 162, 144, 0xE7DFB5, 16, 16, 1, 5, 3); // background
      String desc = "";
      // The enchant line appears only for slot 0 on the slot column, or for grid rows of category
      // 1. The text after '/' in the armor-table entry is used. An enchant number of 0 uses a
      // fixed string.
      if ((state == 0 && scrollOffset == 0) || (state == 1 && listItems[cursorRow][3] == 1)) {
        String[] one = new String[] { "" };
        // Get current enchant
        short enchantIndex = state == 0 ? game.playerData.itemSlots[0][4] : listItems[cursorRow][4];
        if (enchantIndex > 0) {
          GameUtil.lookup(renderer.armorNames, (enchantIndex + game.playerData.enchantIdBase - 1), 0, 0, one, false);
          one[0] = GameUtil.split(one[0], '/')[1];
        } else {
          one[0] = "无";
        }
        // Enchant
        desc = desc + "\n附魔：" + one[0];
      }

      // check if has socket
      byte numberSocket = getSlotCount(state == 1 ? listItems[cursorRow][0] : game.playerData.attributes[15 + scrollOffset] - 1);
      // getSlotCount receives the row's id in the grid, or attributes[15+slot] - 1 on the slot
      // column, because those attributes hold the equipped id plus one, as craftItem writes them.
      // Socket lines are added on the slot column, or for grid rows below category 9.
      if ((numberSocket > 0 && state == 0) || (numberSocket > 0 && state == 1 && listItems[cursorRow][3] < 9)) {
        for (int a = 0; a < numberSocket; a++) {
          String[] sock_pt = new String[] { "" };
          // Get current gem
          short gemIndex = state == 0 ? game.playerData.itemSlots[scrollOffset][a + 5] : listItems[cursorRow][a + 5];
          if (gemIndex > 0) {
            GameUtil.lookup(renderer.armorNames, (gemIndex + game.playerData.gemIdBase - 1), 0, 0, sock_pt, false);
            sock_pt[0] = GameUtil.split(sock_pt[0], '/')[1];
          } else {
            sock_pt[0] = "无";
          }
          // Gem info
          desc = desc + "\n" + "孔" + (a + 1) + "：" + sock_pt[0];
        }
      }
      // Wrapped to 142 pixels so the text fits inside the 162-pixel box with its margins.
      lines = renderer.wrapText(getItemLabel((state == 1 ? cursorRow : scrollOffset), false) + "：\n" + getItemDesc((state == 1 ? cursorRow : scrollOffset)) + desc, 142, false,
          0, true);
      Dialog.forGame(game).paintText(g, GameUtil.screenWidth / 2 - (76) + 5, GameUtil.screenHeight / 2 - 72 + 5,
          162, 139, lines, listScroll, null, 0x5A362C, 0xD09568, false);
      // Item Desc Scrolling
      int visibleLines = 134 / renderer.lineHeight;
      // visibleLines is 134/lineHeight; for example, lineHeight 16 gives 8 lines. The up arrow
      // shows once the box is scrolled, and the down arrow while lines remain below the view.
      if (listScroll > 0)
        renderer.drawImage(g, renderer.statusText, GameUtil.screenWidth / 2 - 10, GameUtil.screenHeight / 2 + 72 - 15, 4, 2, null);
      if (listScroll + visibleLines < lines.length)
        renderer.drawImage(g, renderer.statusText, GameUtil.screenWidth / 2 + 2, GameUtil.screenHeight / 2 + 72 - 15, 4, 3, null);
      drawArrows(g, GameUtil.screenWidth / 2 - (76), GameUtil.screenHeight / 2 + 72, 2);
    }
    // The last arrows mirror this anchor's x across the screen width.
    p = renderer.getAnchor(null, renderer.progress, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, selectedIndex, 1);
    drawArrows(g, GameUtil.screenWidth - p[0], p[1], 3);
    // Clears every dirty bit after drawing. handleKey sets bit 0 again after each handled key.
    game.dirtyFlags = 0;
  }

  /**
   * The key is routed by level. Overlay state is checked before the grid, and mode 0 before both.
   * Nearly every path zeroes the ten deltas first, so paint shows plain values until recalcStats
   * runs again. The method ends by setting selectedIndex and marking bit 0 of dirtyFlags; only the
   * close-menu path returns before that.
   */
  final void handleKey(int key) {
    switch (key) {
    // Backs out one level. From mode 1 with no overlay, it returns to mode 0, drops the list and
    // resets itemCount to 20. From mode 0 it closes the menu. From either overlay it returns to
    // the grid.
    case -7:
      evadeDelta = 0;
      accuracyDelta = 0;
      luckDelta = 0;
      critDelta = 0;
      dodgeDelta = 0;
      speedDelta = 0;
      mpDelta = 0;
      hpDelta = 0;
      magicDelta = 0;
      attackDelta = 0;
      if (mode == 1 && menuState == 0) {
        // leave the item list
        pendingLuck = 0;
        mode = 0;
        cursorCol = 0;
        tabIndex = 0;
        cursorRow = 0;
        scrollOffset = 0;
        state = 0;
        // listItems becomes null. paint checks for null before indexing rows.
        listItems = null;
        itemCount = (short) (gridSize[0] * gridSize[1]);
      } else if (menuState == 0) {
        game.menuOpen = false;
        cursorRow = 0;
        scrollOffset = 0;
        // Returns early, so selectedIndex and the dirty bit are not touched when the menu closes.
        reset();
        return;
      } else if (menuState == 1) {
        tabIndex = 0;
        // The popup always closes with tabIndex at 0 and clearFlags called, so the next open
        // starts on its first option.
        clearFlags();
        menuState = 0;
      } else if (menuState == 2) {
        menuState = 0;
      }
      renderer.refresh();
      break;
    case -6:
    case -5:
    case 53:
      evadeDelta = 0;
      accuracyDelta = 0;
      luckDelta = 0;
      critDelta = 0;
      dodgeDelta = 0;
      speedDelta = 0;
      mpDelta = 0;
      hpDelta = 0;
      magicDelta = 0;
      attackDelta = 0;
      if (mode == 0) {
        pendingLuck = 0;
        mode = 1;
        // Every list reload is paired with paddedCount(0) so that itemCount matches the new list.
        // Both the grid drawing and the cursor wrapping read itemCount.
        loadList(3, scrollOffset);
        itemCount = paddedCount(0);
      } else if (menuState == 0) {
        if (state == 0) {
          state = 1;
          cursorRow = 0;
        } else if (state == 1 && listItems != null && cursorRow < listItems.length) {
          // build the option list for the selected item
          byte count = 0;
          if (state == 1 && listItems != null && cursorRow < listItems.length) {
            // Options 7 and 8 are marked in visited. cache then receives the indices of every
            // entry equal to 1, in ascending order, using one counting pass and one fill pass. Any
            // other entry already at 1 is listed too, and tabIndex indexes cache.
            visited[7] = 1;
            visited[8] = 1;
          }
          for (int l_16 = 0; l_16 < (visited).length; l_16++) {
            if ((visited)[l_16] == 1)
              count++;
          }
          cache = new byte[count];
          byte c = 0;
          for (int l_16 = 0; l_16 < (visited).length; l_16++) {
            if ((visited)[l_16] == 1) {
              cache[c] = (byte) l_16;
              c++;
            }
          }
          menuState = 1;
        }
      } else if (menuState == 1) {
        // Option 7 crafts and returns to the grid. Option 8 opens the description box at its top
        // line. Any other value does nothing and leaves the popup open.
        switch (cache[tabIndex]) {
        case 7:
          craftItem();
          menuState = 0;
          tabIndex = 0;
          clearFlags();
          break;
        case 8:
          listScroll = 0;
          menuState = 2;
          tabIndex = 0;
          clearFlags();
          break;
        default:
          break;
        }
        evadeDelta = 0;
        accuracyDelta = 0;
        luckDelta = 0;
        critDelta = 0;
        dodgeDelta = 0;
        speedDelta = 0;
        mpDelta = 0;
        hpDelta = 0;
        magicDelta = 0;
        attackDelta = 0;
      }
      renderer.refresh();
      break;
    case -4:
    case -3:
    case -2:
    case -1:
    case 50:
    case 52:
    case 54:
    case 56:
      evadeDelta = 0;
      accuracyDelta = 0;
      luckDelta = 0;
      critDelta = 0;
      dodgeDelta = 0;
      speedDelta = 0;
      mpDelta = 0;
      hpDelta = 0;
      magicDelta = 0;
      attackDelta = 0;
      if (mode == 0) {
        // In mode 0, keys -4, -3, 52 and 54 switch tabs through resetToTab, and -2 or 56 open the
        // list. -1 and 50 only clear the deltas.
        if (key == -4 || key == -3 || key == 52 || key == 54) {
          resetToTab(key, selectedIndex);
        }
        if (key == -2 || key == 56) {
          pendingLuck = 0;
          mode = 1;
          loadList(3, scrollOffset);
          itemCount = paddedCount(0);
        }
      } else if (menuState == 0) {
        pendingLuck = 0;
        switch (state) {
        case 0: // equipment slot column has the focus
          if (key != -2 && key != 56) {
            // Cycles scrollOffset through the nine slots and reloads that slot's list. Keys -2 and
            // 56 instead move focus into the grid at row 0.
            scrollOffset = (short) GameUtil.wrapIndex(scrollOffset, 9, key, 5);
            loadList(3, scrollOffset);
            itemCount = paddedCount(0);
            break;
          }
          state = 1;
          cursorRow = 0;
          break;
        case 1:
          // cursorRow below gridSize[0] is the top row. Pressing -1 or 50 there returns focus to
          // the slot column and reloads its list.
          boolean inFirstRow = (cursorRow < gridSize[0]);
          if (inFirstRow && (key == -1 || key == 50)) {
            state = 0;
            cursorRow = 0;
            loadList(3, scrollOffset);
            itemCount = paddedCount(0);
            break;
          }
          // Same row-count ceiling as in paint. ItemMenu.wrapIndex keeps the cursor within 0 to
          // itemCount-1.
          int h_13 = itemCount / gridSize[0] + (itemCount % gridSize[0] + (gridSize[0] - 1)) / gridSize[0];
          cursorRow = (short) ItemMenu.wrapIndex(cursorRow, h_13, gridSize[0], itemCount - 1, key);
          break;
        default:
          break;
        }
      } else if (menuState == 1) {
        // Moves between popup options, wrapping at cache.length.
        tabIndex = (byte) GameUtil.wrapIndex(tabIndex, cache.length, key, 2);
      } else if (menuState == 2) { // using the explanation dialog
        int visibleLines = 134 / renderer.lineHeight;
        if (lines.length > visibleLines)
          listScroll = GameUtil.wrapIndex(listScroll, lines.length - visibleLines + 1, key, 2);
      }
      renderer.refresh();
      break;
    case 48:
      // craft the selected item
      if (mode == 1 && state == 1 && menuState == 0 && listItems != null && cursorRow < listItems.length) {
        craftItem();
      }
      break;
    case 49:
      // Steps to the previous slot, wrapping from 0 to 8, reloads the list and puts the cursor on
      // row 0. It works only in mode 1 with no overlay.
      if (mode == 1 && menuState == 0) {
        pendingLuck = 0;
        if (scrollOffset == 0) {
          scrollOffset = 8;
        } else {
          scrollOffset--;
        }
        loadList(3, scrollOffset);
        itemCount = paddedCount(0);
        cursorRow = 0;
        renderer.refresh();
      }
      break;
    case 51:
      // Steps to the next slot, wrapping from 8 to 0. Otherwise it behaves like the previous case.
      if (mode == 1 && menuState == 0) {
        pendingLuck = 0;
        if (scrollOffset == 8) {
          scrollOffset = 0;
        } else {
          scrollOffset++;
        }
        loadList(3, scrollOffset);
        itemCount = paddedCount(0);
        cursorRow = 0;
        renderer.refresh();
      }
      break;
    default:
      break;
    }
    // paint passes this value to every getAnchor call.
    selectedIndex = 3;
    game.dirtyFlags |= 1;
  }

  /*
   * get item name of a recipe ingredient
   */
  private String getItemName(int category, int index) {
    // Category picks the table: 16 and up uses the weapon table, 9 to 15 the armor table, and
    // below 9 the item table. The name is the text before '/'. The id is used as given, whereas
    // getItemLabel subtracts goodsCount from list ids before the weapon-table lookup.
    String[] str = new String[] {
        ""
    };
    if (category >= 16) {
      GameUtil.lookup(renderer.weaponNames, index, 0, 0, str, false);
      str[0] = GameUtil.split(str[0], '/')[0];
    } else if (category >= 9) {
      GameUtil.lookup(renderer.armorNames, index, 0, 0, str, false);
      str[0] = GameUtil.split(str[0], '/')[0];
    } else {
      GameUtil.lookup(renderer.itemNames, index, 0, 0, str, false);
      str[0] = GameUtil.split(str[0], '/')[0];
    }
    return str[0];
  }

  /**
   * In state 0 it returns the fixed name of the slot at scrollOffset and ignores itemIndex. In
   * state 1 it looks up the list row. Rows of category 16 or more store their id offset by
   * goodsCount, so that offset is removed first. forceSteal adds a prefix only below category 9.
   * Out-of-range slots or rows return the empty string.
   */
  private String getItemLabel(int itemIndex, boolean forceSteal) {
    String[] str = new String[] {
        ""
    };
    // Equipment slot names on the left
    if (state == 0) {
      switch (scrollOffset) {
      case 0:
        str[0] = "武器";
        break;
      case 1:
        str[0] = "头盔";
        break;
      case 2:
        str[0] = "胸甲";
        break;
      case 3:
        str[0] = "靴子";
        break;
      case 4:
        str[0] = "盾牌";
        break;
      case 5:
        str[0] = "戒指";
        break;
      case 6:
        str[0] = "项链";
        break;
      case 7:
        str[0] = "翅膀";
        break;
      case 8:
        str[0] = "道具";
        break;
      default:
        break;
      }
      // List of inventory items
    } else if (state == 1) {
      if (listItems != null && itemIndex < listItems.length) {
        if (listItems[itemIndex][3] >= 16) {
          GameUtil.lookup(renderer.weaponNames, listItems[itemIndex][0] - game.playerData.goodsCount, 0, 0, str, false);
          str[0] = GameUtil.split(str[0], '/')[0];
        } else if (listItems[itemIndex][3] >= 9) {
          GameUtil.lookup(renderer.armorNames, listItems[itemIndex][0], 0, 0, str, false);
          str[0] = GameUtil.split(str[0], '/')[0];
        } else {
          GameUtil.lookup(renderer.itemNames, listItems[itemIndex][0], 0, 0, str, false);
          str[0] = GameUtil.split(str[0], '/')[0];

          // prefix for the excellent variant
          if (forceSteal) {
            str[0] = "卓越的" + str[0];
          }
        }
      }
    }
    return str[0];
  }

  /**
   * Same table choice as getItemLabel, but it returns the text after '/'. Outside state 1 or past
   * listItems it returns the empty string.
   */
  private String getItemDesc(int itemIndex) {
    String[] str = new String[] {
        ""
    };
    // Inventory items
    if (state == 1) {
      if (listItems != null && itemIndex < listItems.length) {
        if (listItems[itemIndex][3] >= 16) {
          GameUtil.lookup(renderer.weaponNames, listItems[itemIndex][0] - game.playerData.goodsCount, 0, 0, str, false);
          str[0] = GameUtil.split(str[0], '/')[1];
        } else if (listItems[itemIndex][3] >= 9) {
          GameUtil.lookup(renderer.armorNames, listItems[itemIndex][0], 0, 0, str, false);
          str[0] = GameUtil.split(str[0], '/')[1];
        } else {
          GameUtil.lookup(renderer.itemNames, listItems[itemIndex][0], 0, 0, str, false);
          str[0] = GameUtil.split(str[0], '/')[1];
        }
      }
    }
    return str[0];
  }

  /**
   * Crafts the recipe of the row under cursorRow. Callers guarantee listItems is set and cursorRow
   * is within it. After the cap check it verifies every ingredient before consuming anything.
   * Success reloads the list, increments craftCount, sets flag 34 and shows a message. A shortage
   * shows texts[87] and changes nothing.
   */
  private void craftItem() {
    // Rows above category 8 are capped: when bagItems for the row's id already has 99 or more in
    // column 2, a message is shown and nothing is consumed.
    if (listItems[cursorRow][3] > 8) {
      // already at the level cap
      if (game.playerData.bagItems[listItems[cursorRow][0]][2] >= 99) {
        Dialog.forGame(game).show(game.texts[40], null, 2);
        return;
      }
    }

    short[][] recipe = readRecipe(typeIndices[cursorRow]);
    boolean haveIngredients = true;
    // All three rows are checked even after one fails, and kind 0 rows are skipped. Kind 1 counts
    // with both flags true, kind 2 adds goodsCount to the id, and kind 3 uses the raw id with both
    // flags false.
    for (int i = 0; i < 3; i++) {
      if (recipe[i][0] == 1) {
        if (game.countItem((recipe[i][1]), true, true) < recipe[i][2])
          haveIngredients = false;
      } else if (recipe[i][0] == 2) {
        if (game.countItem((recipe[i][1]) + game.playerData.goodsCount, false, false) < recipe[i][2])
          haveIngredients = false;
      } else if (recipe[i][0] == 3) {
        if (game.countItem((recipe[i][1]), false, false) < recipe[i][2])
          haveIngredients = false;
      }
    }

    if (haveIngredients == true) {
      // Get item rarity
      int v = 0;
      // Rarity is read only for categories below 9. Other categories keep 0, which leaves
      // stealChance at 0, so they never roll excellent.
      if (listItems[cursorRow][3] < 9)
        v = GameUtil.lookup(renderer.itemNames, listItems[cursorRow][0], 13, 0, null, false);

      short currentScroll = scrollOffset;
      int rarity = v, bonus;
      boolean found = false;
      boolean socket = false;
      boolean excellent = false;
      final short[][] recipe_2 = recipe;
      final ItemMenu2 slf = this;
      int stealChance = 0;
      // chance of an excellent result depends on the rarity
      switch (rarity) {
      case 1:
        stealChance = 60;
        break;
      case 2:
        stealChance = 60;
        break;
      case 3:
        stealChance = 60;
        break;
      case 4:
        stealChance = 10;
        break;
      case 5:
        stealChance = 5;
        break;
      case 6:
        stealChance = 1;
        break;
      default:
        break;
      }

      // check if the base item is in the inventory
      for (int gg = 0; gg < slf.game.playerData.inventory.size(); gg++) {
        short[] item = (short[]) slf.game.playerData.inventory.elementAt(gg);
        if (recipe_2[0][0] == 1 && recipe_2[0][1] == item[0]) {
          found = true;
          break;
        }
      }
      // check if the base item is equipped
      for (int profile = 0; profile < 8; profile++) {
        if (recipe_2[0][0] == 1 && recipe_2[0][1] == slf.game.playerData.itemSlots[profile][0] - 1) {
          socket = true;
          break;
        }
      }
      // Kind 2 and kind 3 rows are removed by passing their negated required count. A kind-1 row 0
      // below category 9 is taken from the inventory if found, or else replaced inside its
      // equipped slot.
      for (int i = 0; i < 3; i++) {
        if (recipe_2[i][0] == 1) {
          if (i == 0 && recipe_2[i][3] < 9) {
            if (found == true) {
              // consume the base item from the inventory
              for (int item = 0; item < slf.game.playerData.inventory.size(); item++) {
                short[] p_itmp_2 = (short[]) slf.game.playerData.inventory.elementAt(item);
                if (recipe_2[0][0] == 1 && recipe_2[0][1] == p_itmp_2[0]) {
                  // Passes this entry's columns 1 and 4 to 9, so the removal matches this
                  // particular instance, including its enchant and gems. The loop then stops at
                  // the first match.
                  slf.removeItem(recipe_2[i][1], recipe_2[i][3], -recipe_2[i][2], p_itmp_2[1], p_itmp_2[4], p_itmp_2[5], p_itmp_2[6], p_itmp_2[7], p_itmp_2[8], p_itmp_2[9]); // remove
                  break;
                }
              }

              // Skips the equipped-slot path, so the slot is left untouched when the base item was
              // in the bag.
              continue;
            }
            if (socket == true) {
              for (int reflect = 0; reflect < 8; reflect++) {
                // Works on the first equipped slot holding the base item. The old item's effects
                // are removed before any slot field changes.
                if (recipe_2[0][1] == slf.game.playerData.itemSlots[reflect][0] - 1) {
                  // remove the effects of the equipped base item
                  slf.applyEquipEffects(slf.game.playerData.itemSlots[reflect][0] - 1, -1);

                  // Slot kinds 1, 2, 3 and 5 map to setSlotValue indices 0, 1, 3 and 2, each given
                  // column 15 of the crafted item. Other kinds set nothing.
                  if (slf.game.playerData.itemSlots[reflect][3] == 1)
                    slf.renderer.setSlotValue(0, GameUtil.lookup(slf.game.font.itemNames, slf.listItems[slf.cursorRow][0], 15, 0, null, false));
                  else if (slf.game.playerData.itemSlots[reflect][3] == 2)
                    slf.renderer.setSlotValue(1, GameUtil.lookup(slf.game.font.itemNames, slf.listItems[slf.cursorRow][0], 15, 0, null, false));
                  else if (slf.game.playerData.itemSlots[reflect][3] == 3)
                    slf.renderer.setSlotValue(3, GameUtil.lookup(slf.game.font.itemNames, slf.listItems[slf.cursorRow][0], 15, 0, null, false));
                  else if (slf.game.playerData.itemSlots[reflect][3] == 5)
                    slf.renderer.setSlotValue(2, GameUtil.lookup(slf.game.font.itemNames, slf.listItems[slf.cursorRow][0], 15, 0, null, false));
                  // Category 1 results go through slot 0; every other category uses slot category
                  // minus 1.
                  if (slf.listItems[slf.cursorRow][3] == 1) {
                    slf.applyItem(slf.game.playerData.itemSlots[0], 1, 0, true);
                  } else {
                    slf.applyItem(slf.game.playerData.itemSlots[slf.listItems[slf.cursorRow][3] - 1], 1, slf.listItems[slf.cursorRow][3] - 1, true);
                  }
                  // Apply new equip
                  slf.game.playerData.itemSlots[reflect][0] = (short) (slf.listItems[slf.cursorRow][0] + 1); // ID
                  slf.game.playerData.itemSlots[reflect][1] = 0;
                  slf.game.playerData.itemSlots[reflect][2] = 1; // number
                  slf.game.playerData.itemSlots[reflect][3] = slf.listItems[slf.cursorRow][3];
                  slf.game.playerData.itemSlots[reflect][4] = 0;
                  slf.game.playerData.itemSlots[reflect][5] = 0;
                  slf.game.playerData.itemSlots[reflect][6] = 0;
                  slf.game.playerData.itemSlots[reflect][7] = 0;
                  slf.game.playerData.itemSlots[reflect][8] = 0;
                  slf.game.playerData.itemSlots[reflect][10] = slf.listItems[slf.cursorRow][10];

                  // Keeps attributes[15+slot] equal to the slot's stored id, which paint reads
                  // back as an item id.
                  slf.game.playerData.attributes[reflect + 15] = slf.game.playerData.itemSlots[reflect][0];

                  // An excellent roll is possible only in slot 0. Any other slot always gets
                  // column 9 set to 0.
                  if (reflect == 0 && slf.game.rollPercent(100) < stealChance) {
                    excellent = true;
                    slf.game.playerData.itemSlots[reflect][9] = 1;

                    // Column 6 adds a tenth of its value to attributes[23]; for example, 35 adds
                    // 3.
                    bonus = GameUtil.lookup(slf.renderer.itemNames, slf.game.playerData.itemSlots[reflect][0] - 1, 6, 0, null, false);
                    slf.game.playerData.attributes[23] += bonus / 10;
                    // bit mask of the bonus stats
                    bonus = (short) GameUtil.lookup(slf.renderer.itemNames, slf.game.playerData.itemSlots[reflect][0] - 1, 8, 0, null, false);
                    // A negative value is raised by 0x100 to recover its 8 bits. Example: -127
                    // becomes 129, which sets bits 0 and 7, so effectTimers[0] and effectTimers[7]
                    // each gain 5.
                    if (bonus < 0)
                      bonus += 0x100;
                    if (bonus > 0) {
                      for (int i3 = 0; i3 < 8; i3++) {
                        if (((bonus >> i3) & 0x1) == 1) {
                          slf.game.playerData.effectTimers[i3] += 5;
                        }
                      }
                    }
                  } else {
                    slf.game.playerData.itemSlots[reflect][9] = 0;
                  }
                  // apply the effects of the new item
                  slf.applyEquipEffects(slf.game.playerData.itemSlots[reflect][0] - 1, 1);
                  // Crafting the item with id 13 also sets autoMode[0] and flags 24 and 32.
                  if (slf.listItems[slf.cursorRow][0] == 13) {
                    slf.game.autoMode[0] = 1;
                    slf.game.setFlag(24, true);
                    slf.game.setFlag(32, true);
                  }
                  break;
                }
              }
            }
          }
        } else if (recipe_2[i][0] == 2) {
          slf.removeItem(recipe_2[i][1] + slf.game.playerData.goodsCount, recipe_2[i][3], -recipe_2[i][2], 0, 0, 0, 0, 0, 0, 0);
        } else if (recipe_2[i][0] == 3) {
          slf.removeItem(recipe_2[i][1], recipe_2[i][3], -recipe_2[i][2], 0, 0, 0, 0, 0, 0, 0);
        }
      }

      // The result goes to the inventory unless the base was only equipped. In that case the
      // crafted item already sits in the slot.
      if (found || !socket) {
        // On the inventory path only category 1 results can roll excellent. The flag is written
        // into the list row before addItem receives that row.
        if (slf.listItems[slf.cursorRow][3] == 1 && slf.game.rollPercent(100) < stealChance) {
          excellent = true;
          slf.listItems[slf.cursorRow][9] = 1;
        }
        slf.addItem(slf.listItems[slf.cursorRow], 1);
      }
      // Reloads the same slot's list using the scrollOffset saved before crafting.
      slf.loadList(3, currentScroll);
      slf.game.craftCount++;
      slf.game.setFlag(34, true);
      // show message
      Dialog.forGame(slf.game).show(new StringBuffer(String.valueOf(slf.game.texts[88])).append("获得").append(slf.getItemLabel(slf.cursorRow, excellent)).append("X1").toString(), null,
          2);
      return;
    }
    Dialog.forGame(game).show(game.texts[87], null, 2);
  }

}
