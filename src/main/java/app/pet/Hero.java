/*
 * A Unit whose arrays are allocated at construction and whose reset loads data set 1 for the
 * player's petUnitId.
 */
package app.pet;

public final class Hero extends Unit
{
    public Hero(final GameContext gameContext) {
        super(gameContext);
        super.allocateArrays(true);
    }
    
    @Override
    final void reset() {
        super.state[13] = super.world.player.petUnitId;
        super.loadFromData(1, 1, false);
    }
}
