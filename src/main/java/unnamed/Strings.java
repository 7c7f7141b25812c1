package unnamed;

/**
 * The game's text. It is hidden behind its ids and not here, so get returns a placeholder that
 * names the id: every label stays distinct, and a toggle shows its state (99 on, 100 off).
 */
final class Strings {
    static String get(int id) {
        return "#" + id;
    }
}
