/*
 * Finds a route across a grid with an A*-style search that avoids cells whose bit 0 is set in
 * blocked. markWalls, setBlocked and clearBlocked keep that mask up to date. findPath resets the
 * pooled nodes, expands from the start using the move offsets, and leaves the steps in path.
 * openList and closedList are shared with insertOpen, and the grid size fixed by the constructor
 * bounds every later index.
 */
package app.pet;

import java.util.Vector;

public final class PathFinder {
	Vector openList;
	Vector closedList;
	/**
	 * Result of findPath: short[]{x, y} entries running from the first step after the start to the
	 * goal, and empty when no route was found.
	 */
	Vector path;
	private short goalX = 0;
	private short goalY = 0;
	private PathNode currentNode;
	private PathNode[][] nodes;
	private short[][] moves;
	/**
	 * Cell mask indexed [row][col]; bit 0 marks a wall, and setBlocked and clearBlocked leave the
	 * other bits as they are.
	 */
	private int[][] blocked;
	private GameContext map;

	public PathFinder(GameContext gameContext, short startX, short startY, short targetX, short targetY, short[][] moveSet, int columns, int rows) {
		this.map = gameContext;
		this.moves = moveSet;
		this.blocked = new int[rows][columns];
		this.openList = new Vector(10);
		this.closedList = new Vector(10);
		this.path = new Vector();
		// One node per cell, created once so that findPath can reset them rather than allocate a
		// grid for each search.
		this.nodes = new PathNode[this.blocked.length][this.blocked[0].length];
		for (short row = 0; row < this.blocked.length; row = (short) (row + 1)) {
			for (short col = 0; col < this.blocked[0].length; col = (short) (col + 1)) {
				this.nodes[row][col] = new PathNode(this, null, col, row);
			}
		}
		this.currentNode = new PathNode(this, null, (short) 0, (short) 0);
	}

	final void markWalls(int[][] tiles) {
		// The outer ring of rows and columns is skipped, so border cells keep their state, and
		// cells are only ever marked here, never cleared.
		for (int row = 1; row < tiles.length - 1; row++) {
			for (int col = 1; col < tiles[0].length - 1; col++) {
				int shifted = tiles[row][col] >> this.map.layerShifts[1];
				int tileId = shifted & this.map.layerMasks[0];
				// Tile ids 0 and below count as walls; otherwise tile id n reads tileFlags[2n - 1]
				// (id 3 reads tileFlags[5]), and any of its low four bits marks the cell.
				int flagIndex = tileId << 1;
				if (flagIndex < 2) {
					int[] blockedRow = this.blocked[row];
					blockedRow[col] = blockedRow[col] | 1;
				} else {
					int flags = this.map.tileFlags[flagIndex - 1] & 15;
					if (flags != 0) {
						int[] blockedRow = this.blocked[row];
						blockedRow[col] = blockedRow[col] | 1;
					}
				}
			}
		}
	}

	final void setBlocked(int col, int row) {
		int[] blockedRow = this.blocked[row];
		blockedRow[col] = blockedRow[col] | 1;
	}

	final void clearBlocked(int col, int row) {
		int[] blockedRow = this.blocked[row];
		// -2 has every bit set except bit 0, so only the wall bit is cleared.
		blockedRow[col] = blockedRow[col] & (-2);
	}

	final void findPath(short startX, short startY, short targetX, short targetY, short[][] moveSet) {
		this.path.removeAllElements();
		this.openList.removeAllElements();
		this.closedList.removeAllElements();
		this.goalX = targetX;
		this.goalY = targetY;
		this.moves = moveSet;
		for (short row = 0; row < this.blocked.length; row = (short) (row + 1)) {
			for (short col = 0; col < this.blocked[0].length; col = (short) (col + 1)) {
				this.nodes[row][col].parent = null;
				this.nodes[row][col].posX = col;
				this.nodes[row][col].posY = row;
				this.nodes[row][col].listState = 0;
			}
		}
		// The start is a fresh node rather than the pooled cell, so its null parent ends the path
		// walk and the start stays out of path; if start equals goal, the pooled goal cell never
		// closes and path stays empty.
		this.currentNode = new PathNode(this, null, startX, startY);
		this.currentNode.fCost = Integer.MAX_VALUE;
		insertOpen(this.currentNode);
		// A* search; a node's listState marks 0 = unvisited, 1 = open, 2 = closed
		while (true) {
			if (this.currentNode.posX == this.goalX && this.currentNode.posY == this.goalY) {
				if (this.currentNode.listState != 2) {
					this.currentNode.listState = 2;
					this.closedList.addElement(this.currentNode);
				}
				break;
			}
			for (int move = 0; move < this.moves.length; move++) {
				short nextX = (short) (this.moves[move][0] + this.currentNode.posX);
				short nextY = (short) (this.moves[move][1] + this.currentNode.posY);
				if (nextX >= 0 && nextX < this.blocked[0].length && nextY >= 0 && nextY < this.blocked.length && (nextX != this.currentNode.posX || nextY != this.currentNode.posY)) {
					int cell = this.blocked[nextY][nextX];
					int wall = cell & 1;
					if (wall != 1) {
						PathNode pathNode = this.nodes[nextY][nextX];
						if (pathNode.listState != 2) {
							if (pathNode.listState == 0) {
								pathNode.listState = 1;
								pathNode.parent = this.currentNode;
								updateCost(pathNode);
								insertOpen(pathNode);
							} else {
								PathNode previousParent = pathNode.parent;
								pathNode.parent = this.currentNode;
								int previousCost = pathNode.fCost;
								updateCost(pathNode);
								// The node keeps the new parent only if its fCost does not rise;
								// otherwise the old parent and cost are restored, and on success
								// it is re-inserted so its place at the head is reconsidered.
								if (pathNode.fCost > previousCost) {
									pathNode.parent = previousParent;
									updateCost(pathNode);
								} else {
									this.openList.removeElement(pathNode);
									insertOpen(pathNode);
								}
							}
						}
					}
				}
			}
			this.openList.removeElement(this.currentNode);
			// If the open list runs empty, the search ends with the current node still unclosed,
			// so an unreachable goal leaves path empty.
			if (this.openList.size() == 0) {
				break;
			}
			this.closedList.addElement(this.currentNode);
			this.currentNode.listState = 2;
			this.currentNode = this.openList.size() == 0 ? null : (PathNode) this.openList.elementAt(0);
		}
		PathNode goalNode = this.nodes[this.goalY][this.goalX];
		// Only a closed goal cell counts as reached; goalX and goalY must lie inside the grid, or
		// this indexing throws.
		if (this.nodes[this.goalY][this.goalX].listState != 2) {
			return;
		}
		while (goalNode.parent != null) {
			// Prepending while walking parents gives start-to-goal order; start (0,0) and goal
			// (2,0) with four-way moves and no walls give [(1,0), (2,0)].
			this.path.insertElementAt(new short[]{goalNode.posX, goalNode.posY}, 0);
			goalNode = goalNode.parent;
		}
	}

	/**
	 * Only the head is compared, so the open list is not fully ordered. A node goes first when its
	 * fCost is not above the head's, and last otherwise; the head is always expanded next.
	 */
	private void insertOpen(PathNode pathNode) {
		pathNode.listState = 1;
		if (this.openList.size() == 0) {
			this.openList.addElement(pathNode);
		} else if (pathNode.fCost <= ((PathNode) this.openList.elementAt(0)).fCost) {
			this.openList.insertElementAt(pathNode, 0);
		} else {
			this.openList.addElement(pathNode);
		}
	}

	/**
	 * gCost counts steps from the start, and fCost adds the Manhattan distance to the goal. A node
	 * at (3,4) with parent gCost 2 and goal (7,1) gets gCost 3 and fCost 3 + 4 + 3 = 10.
	 */
	private void updateCost(PathNode pathNode) {
		int abs = Math.abs(Math.abs(pathNode.posX - this.goalX) + Math.abs(pathNode.posY - this.goalY));
		pathNode.gCost = pathNode.parent.gCost + 1;
		pathNode.fCost = pathNode.gCost + abs;
	}
}
