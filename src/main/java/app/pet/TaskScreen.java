/*
 * Shows the task panel in one of two layouts, chosen by the shared ItemMenu.state. A value of -1
 * lists every task whose taskData[id][0] is 1 or 2 in a two-row window, with the wrapped details
 * of the selected task. Any other value shows only that task. Key input switches ItemMenu.mode
 * between 0 (selector) and 1 (content), moves the selection or scrolls the details, and requests a
 * repaint through game.dirtyFlags, which paint clears. wrapLines builds the options lines that
 * both layouts draw from cursorRow onward.
 */
package app.pet;

import java.util.Vector;

import app.ui.NodeMapScreen;

import javax.microedition.lcdui.Graphics;

public final class TaskScreen extends ItemMenu {
	/**
	 * Holds scrollOffset - 1, or 0 at the top, so that the two visible rows always include the
	 * selection.
	 */
	private int scrollIndex; // 任务列表滚动索引
	private String[] taskNames; // 任务名称数组
	private byte[] taskIndices; // 任务索引数组

	public TaskScreen(GameContext context) {
		super(context);
		this.renderer = context.renderer;
		// Number of visible detail lines: the span from measureSpan minus 8, divided by
		// lineHeight; a span of 68 with lineHeight 15 gives 4.
		this.lastKey = (short) ((measureSpan(ItemMenu.selectedIndex, 4, ItemMenu.selectedIndex, 5, true) - 8) / this.renderer.lineHeight);
		short[] anchor = this.renderer.getAnchor((short[]) null, this.renderer.panelSprite, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 2);
		// Wrap width: the screen width minus twice anchor 2's x, minus 10; with a 240 screen and
		// an x of 20 it is 190.
		this.page = (short) (GameUtil.screenWidth - (anchor[0] << 1) - 10);
		// Adds one to dirty for each listed task, and dirty is later passed to moveSelection as
		// the entry count.
		for (int taskId = 0; taskId < this.game.taskData.length; taskId++) {
			if (this.game.taskData[taskId][0] == 1 || this.game.taskData[taskId][0] == 2) {
				this.dirty++;
			}
		}
		TaskScreen taskScreen = this;
		// state resolves to the static ItemMenu.state, so the active task id set elsewhere picks
		// the layout, and -1 selects the list.
		taskScreen.state = taskScreen.game.activeTask;
		if (ItemMenu.state == -1) {
			int count = 0;
			for (int taskId = 0; taskId < taskScreen.game.taskData.length; taskId++) {
				if (taskScreen.game.taskData[taskId][0] == 1 || taskScreen.game.taskData[taskId][0] == 2) {
					taskScreen.itemCount = (short) taskId;
					count++;
				}
			}
			if (count != 0) {
				taskScreen.taskNames = new String[count];
				taskScreen.taskIndices = new byte[count];
				int slot = 0;
				for (int taskId = 0; taskId < taskScreen.game.taskData.length; taskId++) {
					if (taskScreen.game.taskData[taskId][0] == 1 || taskScreen.game.taskData[taskId][0] == 2) {
						// A task's name is the first line of texts[id + 18], and wrapLines uses
						// the lines after it.
						taskScreen.taskNames[slot] = GameUtil.split(taskScreen.renderer.texts[taskId + 18], '\n')[0];
						taskScreen.taskIndices[slot] = (byte) taskId;
						slot++;
					}
				}
				taskScreen.wrapLines(taskScreen.taskIndices[taskScreen.scrollOffset], taskScreen.page);
			} else {
				taskScreen.taskNames = null;
				taskScreen.taskIndices = null;
			}
		} else {
			taskScreen.lastKey = (short) ((taskScreen.measureSpan(ItemMenu.selectedIndex, 4, ItemMenu.selectedIndex, 5, true) - 8) / taskScreen.renderer.lineHeight);
			short[] anchor2 = taskScreen.renderer.getAnchor((short[]) null, taskScreen.renderer.panelSprite, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 2);
			taskScreen.page = (short) (GameUtil.screenWidth - (anchor2[0] << 1) - 10);
			taskScreen.wrapLines(ItemMenu.state, taskScreen.page);
		}
	}

	/**
	 * Draws the selector and then either the list with its details or the single active task,
	 * taking positions from anchors 1 to 5 of ItemMenu.selectedIndex. It ends by clearing
	 * dirtyFlags, which consumes the repaint request set by handleKey.
	 */
	final void paint(Graphics graphics) {
		drawSelector(graphics, ItemMenu.selectedIndex, 0);
		int cursorX = -1;
		int cursorY = -1;
		short[] listAnchor = this.renderer.getAnchor((short[]) null, this.renderer.panelSprite, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 2);
		int listX = listAnchor[0];
		int listY = listAnchor[1];
		short[] arrowAnchor = this.renderer.getAnchor((short[]) null, this.renderer.panelSprite, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 3);
		int arrowX = arrowAnchor[0];
		int arrowY = arrowAnchor[1];
		short[] textAnchor = this.renderer.getAnchor((short[]) null, this.renderer.panelSprite, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 4);
		int textX = textAnchor[0];
		int textY = textAnchor[1];
		short[] scrollAnchor = this.renderer.getAnchor((short[]) null, this.renderer.panelSprite, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 5);
		int scrollX = scrollAnchor[0];
		int scrollY = scrollAnchor[1];
		this.renderer.drawFrame(graphics, this.renderer.iconSprite, GameUtil.screenWidth / 2, textY, 17, -1, null);
		if (ItemMenu.state == -1) {
			if (this.taskNames != null) {
				for (int row = 0; row < this.taskNames.length; row++) {
					// Only two rows fit, starting at scrollIndex; with 4 tasks and selection 3,
					// scrollIndex is 2, so tasks 2 and 3 are shown with the cursor on the second
					// row.
					if (row <= 1) {
						this.renderer.drawFrame(graphics, this.renderer.panelSprite, listX + 5 + 6, listY + 4 + (row * this.renderer.lineHeight) + 9, 11, 0, null);
						GameUtil.drawOutlinedString(this.taskNames[row + this.scrollIndex], listX + 20, listY + 4 + (row * this.renderer.lineHeight), graphics, 5912108, 13669736, 20);
						if (row + this.scrollIndex == this.scrollOffset) {
							cursorX = (GameUtil.screenWidth / 2) - 20;
							cursorY = listY + (row * this.renderer.lineHeight) + 10 + 2;
						}
					}
				}
				// The list arrows appear only when there are more than two tasks: up while the
				// selection is past the first task, down while it is before the last.
				if (this.taskNames.length > 2) {
					if (this.scrollOffset > 0) {
						this.renderer.drawFrame(graphics, this.renderer.iconSprite, arrowX - 18, arrowY - 8, 4, 2, null);
					}
					if (1 + this.scrollOffset < this.taskNames.length) {
						this.renderer.drawFrame(graphics, this.renderer.iconSprite, arrowX - 10, arrowY - 8, 4, 3, null);
					}
				}
			} else {
				GameUtil.drawOutlinedString("无任务", (GameUtil.screenWidth / 2) - (this.renderer.font.stringWidth("无任务") / 2), listY + 4 + ((arrowY - listY) / 2) - (this.renderer.font.getHeight() / 2), graphics, 5912108, 13669736, 20);
			}
			int line = 0;
			byte rowHeight = this.renderer.lineHeight;
			short visibleLines = this.lastKey;
			int lineY = textY + 4;
			if (this.options != null) {
				// Draws at most lastKey detail lines starting at cursorRow, and stops early at the
				// end of options.
				while (true) {
					if (line >= visibleLines) {
						break;
					}
					int optionIndex = line + this.cursorRow;
					if (optionIndex >= this.options.length) {
						break;
					}
					GameUtil.drawOutlinedString(this.options[optionIndex], textX + 5, lineY, graphics, 5912108, 13669736, 20);
					lineY += rowHeight;
					line++;
				}
			}
			if (ItemMenu.mode == 1) {
				if (cursorX != -1 && cursorY != -1) {
					// bob alternates between 0 and 1 every 4 ticks and nudges the cursor
					// diagonally; bounce cycles 1, 2, 3 every 2 ticks and pulses the scroll
					// arrows.
					int bob = (this.game.ticks[0] / 4) % 2;
					this.renderer.drawFrame(graphics, this.renderer.iconSheet, cursorX + bob, cursorY + bob, 5, 2, null);
				}
				int phase = (this.game.ticks[0] / 2) % 3;
				int bounce = phase + 1;
				if (this.cursorRow > 0) {
					this.renderer.drawFrame(graphics, this.renderer.iconSprite, (scrollX - 24) - bounce, scrollY - 7, 4, 0, null);
				}
				if (this.options != null && this.cursorRow + visibleLines < this.options.length) {
					this.renderer.drawFrame(graphics, this.renderer.iconSprite, (scrollX - 28) + bounce, scrollY - 7, 4, 1, null);
				}
			}
			short[] softKeyAnchor = this.renderer.getAnchor((short[]) null, this.renderer.panelSprite, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 1);
			drawArrows(graphics, GameUtil.screenWidth - softKeyAnchor[0], softKeyAnchor[1], 3);
		} else {
			// In the single-task layout, the title comes from the first line of the task text, and
			// the scroll arrows show in either mode.
			String title = GameUtil.split(this.renderer.texts[18 + ItemMenu.state], '\n')[0];
			GameUtil.drawOutlinedString(title, listX + 5, listY + 4, graphics, 5912108, 13669736, 20);
			int line = 0;
			byte rowHeight = this.renderer.lineHeight;
			short visibleLines = this.lastKey;
			int lineY = textY + 4;
			if (this.options != null) {
				while (true) {
					if (line >= visibleLines) {
						break;
					}
					int optionIndex = line + this.cursorRow;
					if (optionIndex >= this.options.length) {
						break;
					}
					GameUtil.drawOutlinedString(this.options[optionIndex], textX + 5, lineY, graphics, 5912108, 13669736, 20);
					lineY += rowHeight;
					line++;
				}
			}
			int phase = (this.game.ticks[0] / 2) % 3;
			int bounce = phase + 1;
			if (this.cursorRow > 0) {
				this.renderer.drawFrame(graphics, this.renderer.iconSprite, (scrollX - 24) - bounce, scrollY - 7, 4, 0, null);
			}
			if (this.options != null && this.cursorRow + visibleLines < this.options.length) {
				this.renderer.drawFrame(graphics, this.renderer.iconSprite, (scrollX - 28) + bounce, scrollY - 7, 4, 1, null);
			}
			short[] softKeyAnchor = this.renderer.getAnchor((short[]) null, this.renderer.panelSprite, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.selectedIndex, 1);
			drawArrows(graphics, GameUtil.screenWidth - softKeyAnchor[0], softKeyAnchor[1], 1);
		}
		this.game.dirtyFlags = 0;
	}

	/**
	 * Except for the two early returns, every branch falls through to set selectedIndex to 5 and
	 * request a repaint.
	 */
	final void handleKey(int key) {
		// Codes 50, 52, 53, 54 and 56 are the MIDP keypad digits 2, 4, 5, 6 and 8, so each branch
		// also responds to the number pad.
		switch (key) {
			// In content mode on the list, this steps back to the selector and resets selection
			// and scroll; on the selector with the list, it closes the menu, clears the active
			// task and returns before the repaint request.
			case -7:
				if (ItemMenu.mode == 1) {
					if (ItemMenu.state == -1) {
						ItemMenu.mode = 0;
						this.cursorRow = (byte) 0;
						super.tabIndex = 0;
						this.scrollOffset = (byte) 0;
						this.scrollIndex = 0;
					}
				} else if (ItemMenu.state == -1) {
					this.game.menuOpen = false;
					this.cursorRow = (byte) 0;
					this.game.activeTask = -1;
					reset();
					return;
				}
				this.renderer.refresh();
				break;
			case -6:
			case -5:
			case 53:
				if (ItemMenu.mode == 0) {
					this.scrollOffset = (byte) 0;
					if (this.taskNames != null) {
						wrapLines(this.taskIndices[this.scrollOffset], this.page);
					}
					ItemMenu.mode = 1;
				} else {
					// Confirming a single task sets its taskData[id][0] to 1, stores it as
					// selectedTask and pushes a NodeMapScreen, then returns before the repaint
					// request; confirming on the list changes the scene and clears the screen
					// stack instead.
					if (ItemMenu.state != -1) {
						this.game.taskData[ItemMenu.state][0] = 1;
						this.game.activeTask = -1;
						reset();
						this.game.selectedTask = ItemMenu.state;
						ItemMenu.selectedIndex = 4;
						NodeMapScreen panel = new NodeMapScreen(this.game);
						this.game.screens.addElement(panel);
						return;
					}
					this.game.changeScene(0, 10, true);
					this.game.screens.removeAllElements();
					this.game.screens.trimToSize();
					this.game.menuOpen = true;
				}
				this.renderer.refresh();
				break;
			case -4:
			case -3:
			case 52:
			case 54:
				if (ItemMenu.mode == 0) {
					if (key == -4 || key == -3 || key == 52 || key == 54) {
						resetToTab(key, ItemMenu.selectedIndex);
					}
				} else if (this.options != null) {
					// Pages the detail lines, passing options.length - lastKey + 1 as the count;
					// 10 lines with 4 visible gives 7.
					this.cursorRow = (byte) GameUtil.scrollPage(this.cursorRow, (this.options.length - this.lastKey) + 1, key, 1, this.lastKey);
				}
				this.renderer.refresh();
				break;
			case -2:
			case -1:
			case 50:
			case 56:
				if (ItemMenu.mode == 0) {
					// On the selector, only -2 or keypad 8 enter content mode, and -1 and keypad 2
					// do nothing there.
					if (key == -2 || key == 56) {
						this.scrollOffset = (byte) 0;
						if (this.taskNames != null) {
							wrapLines(this.taskIndices[this.scrollOffset], this.page);
						}
						ItemMenu.mode = 1;
					}
				} else if (ItemMenu.state == -1) {
					this.cursorRow = (byte) 0;
					if (this.taskNames != null) {
						// Moving the list selection resets the detail scroll, keeps the window
						// start at selection - 1 so both rows stay filled, and rewraps the newly
						// selected task.
						this.scrollOffset = (byte) GameUtil.moveSelection(this.scrollOffset, this.dirty, key, 2);
						if (this.scrollOffset > 0) {
							this.scrollIndex = (short) (this.scrollOffset - 1);
						} else {
							this.scrollIndex = 0;
						}
						wrapLines(this.taskIndices[this.scrollOffset], this.page);
					}
				}
				this.renderer.refresh();
				break;
		}
		ItemMenu.selectedIndex = 5;
		this.game.dirtyFlags |= 1;
	}

	private void wrapLines(int index, int width) {
		Vector vector = new Vector();
		this.hints = GameUtil.split(this.renderer.texts[index + 18], '\n');
		for (int lineIndex = 1; lineIndex < this.hints.length; lineIndex++) {
			// the third line of a task text gets its progress appended
			if (lineIndex == 2 && this.game.taskData[index][1] != 0) {
				// Kind 1 counts items with countItem on player.goodsCount + taskData[index][2],
				// capped at the target taskData[index][3]. Kind 3 counts taskData[index][2]
				// without a cap. Any other kind shows taskData[index][4], so values 3 and 5 append
				// "   3/5".
				if (this.game.taskData[index][1] == 1) {
					String[] lines = this.hints;
					String line = lines[lineIndex];
					StringBuffer prefix = new StringBuffer(String.valueOf(line)).append("   ");
					GameContext gameContext = this.game;
					StringBuffer progress = prefix.append(Math.min(gameContext.countItem(gameContext.player.goodsCount + this.game.taskData[index][2], false, false), this.game.taskData[index][3])).append("/");
					lines[lineIndex] = progress.append(this.game.taskData[index][3]).toString();
				} else if (this.game.taskData[index][1] == 3) {
					String[] lines = this.hints;
					String line = lines[lineIndex];
					StringBuffer prefix = new StringBuffer(String.valueOf(line)).append("   ");
					GameContext gameContext = this.game;
					StringBuffer progress = prefix.append(gameContext.countItem(gameContext.taskData[index][2], true, true)).append("/");
					lines[lineIndex] = progress.append(this.game.taskData[index][3]).toString();
				} else {
					String[] lines = this.hints;
					String line = lines[lineIndex];
					StringBuffer prefix = new StringBuffer(String.valueOf(line)).append("   ");
					GameContext gameContext = this.game;
					StringBuffer progress = prefix.append(gameContext.taskData[index][4]).append("/");
					lines[lineIndex] = progress.append(this.game.taskData[index][3]).toString();
				}
			}
			for (String wrapped : this.game.renderer.wrapText(this.hints[lineIndex], width, false, 0, true)) {
				vector.addElement(wrapped);
			}
		}
		this.options = new String[vector.size()];
		for (int optionIndex = 0; optionIndex < vector.size(); optionIndex++) {
			this.options[optionIndex] = (String) vector.elementAt(optionIndex);
		}
		vector.removeAllElements();
	}
}
