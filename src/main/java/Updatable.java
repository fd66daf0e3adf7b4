/**
 * Something the game thread advances once per tick: the ship, enemies, shots and stage bosses.
 */
public interface Updatable {
    void update();
}
