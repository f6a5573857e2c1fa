package app.pet;

/**
 * Costs start at zero and parent starts as null. Only the position comes from the arguments.
 */
final class PathNode
{
    short posX;
    short posY;
    short cost;
    int gCost;
    int hCost;
    PathNode parent;
    
    public PathNode(final PathFinder pathFinder, final PathNode parent, final short posX, final short posY) {
        this.cost = 0;
        this.gCost = 0;
        this.hCost = 0;
        this.parent = null;
        this.posX = posX;
        this.posY = posY;
    }
}
