package unnamed;

/**
 * A collision box: x is its centre and y its bottom edge.
 */
final class Hitbox {
    int x;
    int y;
    int width;
    int height;
}
