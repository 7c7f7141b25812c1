package unnamed;

/**
 * The integrity table. Entry n is the value declared beside the checks: guard0..guard7 in
 * GameScreen, checkValue8..checkValue17 in GameRenderer and OptionsStore. A method returns early
 * unless its entry matches.
 */
final class CheckTable {
    static final int[] values = {
            61754, 18109, 45132, 47065, 30965, 24785, 4375, 3512,
            9813, 12923, 62736, 62736, 47520, 57823, 63794, 7729, 63261, 62349 };
}
