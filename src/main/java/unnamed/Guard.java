package unnamed;

/**
 * GameScreen's name for the integrity table: the same array as CheckTable.values.
 */
final class Guard {
    static final int[] values = CheckTable.values;
}
