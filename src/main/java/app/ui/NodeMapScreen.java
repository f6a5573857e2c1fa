/*
 * Shows a map of numbered nodes and lets the player step a cursor between them with keys or touch.
 * The constructor puts the cursor on the saved node (achievementData.nodeIndex) and copies the
 * selected task into state. onInput switches between a tab mode (mode 0) and a cursor mode (mode
 * 1) and walks the branches table. drawScreen paints the map, the saved node, task markers, the
 * blinking cursor and the soft keys. Input sets bit 1 of achievementData.dirtyFlags and each draw
 * clears it.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

import app.pet.GameContext;
import app.pet.GameUtil;
import app.pet.ItemMenu;

public final class NodeMapScreen extends ItemMenu {

    // Map node drawn for each slot index
    private short[] slotNodes = {
        4, 5, 9, 11, 13, 11, 17, 15, 11, 17,
        11, 0, 16, 27, 28, 27, 33, 35, 35, 40,
        35, 47, 44, 48, 51, 19, 24, 35, 35, 24,
        20, 11, 35, 12, 11, 12, 26, 31, 28, 28,
        30, 31, 32, 39, 54, 41, 38, 45, 54, 28,
        11, 26, 35, 35, 42, 28, 28, 35, 11, 35
    };

    // Node positions on the map, relative to the map origin
    private short[][] entries = {
        {42, 138}, {54, 138}, {78, 138}, {90, 138}, {90, 150},
        {102, 66}, {102, 54}, {114, 66}, {114, 78}, {114, 90},
        {114, 102}, {102, 102}, {102, 114}, {90, 102}, {90, 114},
        {78, 126}, {90, 90}, {90, 78}, {90, 66}, {90, 54},
        {102, 126}, {114, 126}, {126, 126}, {126, 114}, {126, 102},
        {90, 126}, {54, 126}, {54, 114}, {66, 114}, {54, 102},
        {54, 90}, {54, 78}, {66, 78}, {54, 66}, {42, 66},
        {31, 66}, {7, 54}, {19, 54}, {19, 42}, {31, 54},
        {19, 30}, {42, 54}, {43, 42}, {43, 30}, {43, 18},
        {54, 54}, {54, 42}, {66, 42}, {66, 30}, {66, 18},
        {78, 18}, {78, 6}, {31, 90}, {19, 90}, {7, 90},
        {126, 18}, {138, 18}, {150, 18}, {126, 6}, {138, 6},
        {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}
    };

    // Neighbouring node for each of the four cursor directions
    private byte[][] branches = {
        {0, 1, 34, 0}, {1, 2, 26, 0}, {2, 3, 15, 1}, {4, 3, 25, 2},
        {4, 4, 3, 4}, {11, 7, 6, 18}, {5, 6, 6, 19}, {8, 7, 7, 5},
        {9, 8, 7, 17}, {10, 9, 8, 16}, {21, 24, 9, 11}, {12, 10, 5, 13},
        {20, 23, 11, 14}, {14, 11, 16, 29}, {25, 12, 13, 28}, {2, 25, 50, 26},
        {13, 9, 17, 30}, {16, 8, 18, 32}, {17, 5, 19, 33}, {18, 6, 19, 45},
        {20, 21, 12, 25}, {21, 22, 10, 20}, {22, 22, 23, 21}, {22, 23, 24, 12},
        {23, 24, 55, 10}, {3, 20, 14, 15}, {1, 15, 27, 26}, {26, 28, 29, 27},
        {28, 14, 32, 27}, {27, 13, 30, 29}, {29, 16, 31, 52}, {30, 32, 33, 31},
        {28, 17, 47, 31}, {31, 18, 45, 34}, {0, 33, 41, 35}, {52, 34, 39, 35},
        {54, 37, 36, 36}, {53, 39, 38, 36}, {37, 42, 40, 38}, {35, 41, 39, 37},
        {38, 43, 40, 40}, {34, 45, 42, 39}, {41, 46, 43, 38}, {42, 48, 44, 40},
        {43, 49, 44, 44}, {33, 19, 46, 41}, {45, 47, 46, 42}, {32, 47, 48, 46},
        {47, 48, 49, 43}, {48, 50, 49, 44}, {15, 55, 51, 49}, {50, 58, 51, 51},
        {52, 30, 35, 53}, {53, 52, 37, 54}, {54, 53, 36, 54}, {24, 56, 58, 50},
        {56, 57, 59, 55}, {57, 57, 57, 56}, {55, 59, 58, 51}, {56, 59, 59, 58},
        {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}
    };

    /**
     * Set only from entries[currentNode], in the constructor and moveCursor, so cursorX, cursorY
     * and currentNode stay in step.
     */
    private short cursorX;
    private short cursorY;
    /**
     * Node under the cursor; the label shows this one, while the marker drawn with frame 15,
     * variant 0 shows the saved nodeIndex.
     */
    private byte currentNode;

    public NodeMapScreen(GameContext ctx) {
        super(ctx);
        this.renderer = ctx.renderer;
        this.cursorX = entries[this.achievementData.nodeIndex][0];
        this.cursorY = entries[this.achievementData.nodeIndex][1];
        this.currentNode = this.achievementData.nodeIndex;
        // state is the selected task, -1 meaning none; it sets the soft-key mask and decides what
        // back and select do.
        state = (byte) this.achievementData.selectedTask;
    }

    public final void drawScreen(Graphics g) {
        GameUtil r = this.renderer;
        drawSelector(g, selectedIndex, 0);

        int midX = GameUtil.screenWidth / 2;
        int midY = GameUtil.screenHeight / 2;
        r.layout(null, r.layoutImage, midX, midY, selectedIndex, 2);
        r.layout(null, r.layoutImage, midX, midY, selectedIndex, 3);
        // Layout points 2 and 3 are the panel's top-left and bottom-right; the clip runs from 4 px
        // inside the top-left to 3 px inside the right and 4 px inside the bottom edge.
        short[] topLeft = r.layout(null, r.layoutImage, midX, midY, selectedIndex, 2);
        short[] bottomRight = r.layout(null, r.layoutImage, midX, midY, selectedIndex, 3);
        g.setClip(topLeft[0] + 4, topLeft[1] + 4, bottomRight[0] - topLeft[0] - 7, bottomRight[1] - topLeft[1] - 8);
        short[] nodeClip = {(short)(topLeft[0] + 3), topLeft[1], (short)(bottomRight[0] - 2), (short)(bottomRight[1] - 4)};
        r.drawSprite(g, r.spriteSheet, midX, midY, 20, 0, nodeClip);

        // Map coordinates are offset by the clip origin: with topLeft at (10, 20), node 0 at (42,
        // 138) lands at (56, 162).
        int offsetX = topLeft[0] + 4;
        int offsetY = topLeft[1] + 4;
        r.drawSprite(g, r.spriteSheet, offsetX + entries[this.achievementData.nodeIndex][0], offsetY + entries[this.achievementData.nodeIndex][1], 15, 0, null);

        // Alternates 0 and 1 every four ticks, giving cursor frames 11 and 12; tick 5 gives 5 / 4
        // = 1, so frame 12.
        int blink = (this.achievementData.tickCounters[0] / 4) % 2;
        if (mode == 1) {
            r.drawSprite(g, r.cursorSprite, offsetX + this.cursorX, offsetY + this.cursorY, 11 + blink, -1, null);
        }

        g.setColor(0);
        // The label shows the number of the node under the cursor, centred horizontally at the y
        // of layout point 3.
        String nodeLabel = GameUtil.formatLabel(r.labels[7], this.currentNode);
        short[] labelPos = r.layout(null, r.layoutImage, midX, midY, selectedIndex, 3);
        g.drawString(nodeLabel, midX - r.font.stringWidth(nodeLabel) / 2, labelPos[1], Graphics.TOP | Graphics.LEFT);

        for (int i = 0; i < this.achievementData.taskData.length; i++) {
            if ((this.achievementData.taskData[i][0] == 1 || this.achievementData.taskData[i][0] == 2) && this.slotNodes[i] != -1) {
                int ex = this.entries[this.slotNodes[i]][0];
                int ey = this.entries[this.slotNodes[i]][1];
                r.drawSprite(g, r.spriteSheet, offsetX + ex, offsetY + ey, 15, 1, nodeClip);
            }
        }

        if (mode == 1) {
            // Offset of 1 to 3 px cycling every two ticks; tick 7 gives 7 / 2 = 3, 3 % 3 = 0, plus
            // 1 = 1. The four arrows use variants 3, 2, 1, 0 for bottom, top, right and left.
            int bounce = (this.achievementData.tickCounters[0] / 2 % 3) + 1;
            r.drawSprite(g, r.cursorSprite, midX - 4, bottomRight[1] - 7 + bounce, 4, 3, null);
            r.drawSprite(g, r.cursorSprite, midX - 4, topLeft[1] - bounce, 4, 2, null);
            r.drawSprite(g, r.cursorSprite, bottomRight[0] - 7 + bounce, (bottomRight[1] + topLeft[1]) / 2, 4, 1, null);
            r.drawSprite(g, r.cursorSprite, topLeft[0] + 7 - bounce, (bottomRight[1] + topLeft[1]) / 2, 4, 0, null);
        }

        // Mask 1 when a task is selected, 3 when state is -1.
        if (state != -1) {
            short[] resPos = r.layout(null, r.layoutImage, midX, midY, selectedIndex, 1);
            drawSoftKeys(g, GameUtil.screenWidth - resPos[0], resPos[1], 1);
        } else {
            short[] resPos = r.layout(null, r.layoutImage, midX, midY, selectedIndex, 1);
            drawSoftKeys(g, GameUtil.screenWidth - resPos[0], resPos[1], 3);
        }
        // Clears the redraw request that onInput raises.
        this.achievementData.dirtyFlags = 0;
    }

    /**
     * From node 0, direction 1 reads branches[0][1] = 1, so the cursor moves to entries[1] = (54,
     * 138).
     */
    private void moveCursor(int dir) {
        this.currentNode = this.branches[this.currentNode][dir];
        this.cursorX = this.entries[this.currentNode][0];
        this.cursorY = this.entries[this.currentNode][1];
    }

    /** The soft-key arrows: ItemMenu.drawArrows under this screen's name. */
    private void drawSoftKeys(Graphics g, int x, int y, int mask) {
        drawArrows(g, x, y, mask);
    }

    /** Closes the screen: ItemMenu.reset under this screen's name. */
    private void exit() {
        reset();
    }

    public final void onInput(int keyCode, int touchPoint) {
        this.renderer.beginFrame();

        if (touchPoint != 0) {
            // touchPoint packs x in the upper 16 bits and y in the lower 16; (100 << 16) | 200
            // gives tx 100, ty 200.
            int tx = touchPoint >> 16;
            int ty = touchPoint & 65535;
            int[] exitRect = {157, 287, 176, 306};
            if (GameUtil.contains(exitRect, tx, ty)) {
                this.renderer.flush();
            }
            // Each 54 by 54 area is centred on a layout point, and the last arguments work out to
            // 53, 56, 54, 50 and 52, the key codes the switch below handles.
            short[] slotPos;
            slotPos = this.renderer.layout(null, this.renderer.spriteSheet, GameUtil.screenWidth/2, GameUtil.screenHeight/2, 0, 12);
            this.renderer.drawTile(7, slotPos[0] - 27, slotPos[1] - 27, 54, 54, 7+46);
            slotPos = this.renderer.layout(null, this.renderer.spriteSheet, GameUtil.screenWidth/2, GameUtil.screenHeight/2, 0, 18);
            this.renderer.drawTile(8, (int)(slotPos[0] - 27), (int)(slotPos[1] - 27), 54, 54, 8+48);
            slotPos = this.renderer.layout(null, this.renderer.spriteSheet, GameUtil.screenWidth/2, GameUtil.screenHeight/2, 0, 15);
            this.renderer.drawTile(9, (int)(slotPos[0] - 27), (int)(slotPos[1] - 27), 54, 54, 9+45);
            slotPos = this.renderer.layout(null, this.renderer.spriteSheet, GameUtil.screenWidth/2, GameUtil.screenHeight/2, 0, 16);
            this.renderer.drawTile(10, (int)(slotPos[0] - 27), (int)(slotPos[1] - 27), 54, 54, 10+40);
            slotPos = this.renderer.layout(null, this.renderer.spriteSheet, GameUtil.screenWidth/2, GameUtil.screenHeight/2, 0, 17);
            this.renderer.drawTile(11, (int)(slotPos[0] - 27), (int)(slotPos[1] - 27), 54, 54, 11+41);
            // The hit result replaces keyCode, so a touch then follows the same path as a key
            // press.
            keyCode = this.renderer.hitTest(tx, ty);
            // With menuState 0, two 36 by 39 areas tagged -6 and -7 are added and the hit test
            // runs again.
            if (menuState == 0) {
                this.renderer.flush();
                this.renderer.drawTile(0, 195, 333, 36, 39, -6);
                this.renderer.drawTile(1, 413, 333, 36, 39, -7);
                keyCode = this.renderer.hitTest(tx, ty);
            }
        }

        switch (keyCode) {
            // Back key: in cursor mode with no task it drops to tab mode; in tab mode with no task
            // it closes the menu and returns before the redraw flag is set. With a task selected
            // it only ends the frame.
            case -7:
                if (mode == 1) {
                    if (state == -1) {
                        mode = 0;
                    }
                } else if (state == -1) {
                    this.achievementData.menuOpen = false;
                    exit();
                    return;
                }
                this.renderer.endFrame();
                this.renderer.flush();
                break;
            // Select keys: tab mode enters cursor mode. In cursor mode with a task, it clears the
            // selection and exits. Without a task, it adds an entry, empties the screens Vector
            // and marks the menu open.
            case -6:
            case -5:
            case 53:
                if (mode == 0) {
                    mode = 1;
                } else if (state != -1) {
                    this.achievementData.selectedTask = -1;
                    mode = 0;
                    exit();
                    return;
                } else {
                    this.achievementData.addEntry(0, 11, true);
                    this.achievementData.screens.removeAllElements();
                    this.achievementData.screens.trimToSize();
                    this.achievementData.menuOpen = true;
                }
                this.renderer.endFrame();
                this.renderer.flush();
                break;
            // Direction keys: keypad 8 or -2 is direction 0, 6 or -4 is 1, 2 or -1 is 2, 4 or -3
            // is 3.
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56: {
                if (mode != 0) {
                    if (keyCode == -2 || keyCode == 56) {
                        this.moveCursor(0);
                    }
                    if (keyCode == -1 || keyCode == 50) {
                        this.moveCursor(2);
                    }
                    if (keyCode == -4 || keyCode == 54) {
                        this.moveCursor(1);
                    }
                    if (keyCode == -3 || keyCode == 52) {
                        this.moveCursor(3);
                    }
                    this.renderer.endFrame();
                    this.renderer.flush();
                    break;
                }
                // In tab mode the sideways keys change tab through resetToTab, the direction-0
                // keys enter cursor mode, and the others do nothing.
                if (keyCode == -4 || keyCode == -3 || keyCode == 52 || keyCode == 54) {
                    this.resetToTab(keyCode, selectedIndex);
                }
                if (keyCode == -2 || keyCode == 56) {
                    mode = 1;
                }
                this.renderer.endFrame();
                this.renderer.flush();
                break;
            }
            default:
                break;
        }
        // Reached by every path except the two early returns, default included, so the next draw
        // runs with selectedIndex 4.
        selectedIndex = 4;
        this.achievementData.dirtyFlags |= 1;
    }
}
