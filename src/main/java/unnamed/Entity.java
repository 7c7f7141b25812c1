package unnamed;

/**
 * One pool slot of GameScreen: an entity or a projectile, pickup or particle. The slot is free
 * while health is 0. x is the centre, y the bottom edge and z the height above the ground.
 */
final class Entity {
    byte type;
    byte team;
    int x;
    int y;
    int z;
    byte vx;
    byte vy;
    byte vz;
    int width;
    int height;
    int health;
    int maxHealth;
    int storedHealth;
    int damage;
    int power;
    byte rank;
    byte direction;
    byte dirStep;
    byte thrust;
    byte accel;
    byte maxSpeed;
    byte friction;
    byte gravity;
    int frame;
    byte frameCount;
    byte frameTicks;
    byte cooldown;
    int timer;
    byte aggression;
    byte possessed;
    byte canMoveX;
    byte canMoveY;
    boolean bouncy;
    int targetX;
    int targetY;
    int state;
    byte[][] inventory;

    Entity(byte type) {
        this.type = type;
    }
}
