/*
 * Search node holding a grid position, a list state, f and g costs and a parent link. Only the
 * position comes from the constructor's arguments; the rest start at zero or null.
 */
package app.pet;

final class PathNode
{
    short posX;
    short posY;
    short listState;
    int fCost;
    int gCost;
    PathNode parent;
    
    public PathNode(final PathFinder pathFinder, final PathNode parent, final short posX, final short posY) {
        this.listState = 0;
        this.fCost = 0;
        this.gCost = 0;
        this.parent = null;
        this.posX = posX;
        this.posY = posY;
    }
}
