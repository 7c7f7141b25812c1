package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import spacemarines.wwMain;

/**
 * The MIDlet as a user runs it: started once for all tests by the headless emulator, given keys
 * through the canvas, and read back from GameScreen's state and the record store.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    /** What the last start showed, in order: screen states, and "loading" for the loading screen. */
    static List<String> shown = new ArrayList<String>();

    static synchronized GameScreen game() {
        if (GameRenderer.gameState == null) {
            boot(() -> Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "spacemarines.wwMain" }));
        } else if (!(MIDletBridge.getCurrentMIDlet() instanceof wwMain)) {
            restart();
        }
        return GameRenderer.gameState;
    }

    /**
     * Starts the MIDlet again in the same emulator, so the record store stays. The classes stay
     * loaded too, so the statics that a new start reads from the store are set back first.
     */
    static synchronized void restart() {
        if (MIDletBridge.getCurrentMIDlet() instanceof wwMain) GameRenderer.gameState.host.game.destroyApp(false);
        GameScreen.checkpointLevel = GameScreen.levelIndex = GameScreen.score = 0;
        GameScreen.difficulty = GameScreen.sfxEnabled = GameScreen.effectsEnabled = 1;
        boot(() -> ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true));
    }

    private static void boot(Runnable start) {
        GameRenderer.gameState = null;
        shown.clear();
        start.run();
        waitFor("the title", 60000, () -> {
            GameScreen g = GameRenderer.gameState;
            if (g == null) return false;
            String now = g.loadingFrames > 1 ? "loading" : String.valueOf(g.screenState);
            if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(now)) shown.add(now);
            return g.screenState == 0 && g.loadingFrames == 0;
        });
    }

    static void waitFor(String what, BooleanSupplier done) {
        waitFor(what, 20000, done);
    }

    static void waitFor(String what, long millis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until the game has drawn n more frames. */
    static void frames(int n) {
        GameScreen g = game();
        int until = g.tick + n;
        waitFor(n + " frames", () -> g.tick >= until);
    }

    /** Presses a key once the game takes keys again (each handled key locks them for a while). */
    static void press(int key) {
        GameScreen g = game();
        waitFor("keys to be taken", () -> g.transitionDeadline < System.currentTimeMillis());
        ((GameCanvas) GameRenderer.canvas).keyPressed(key);
    }

    static void release(int key) {
        ((GameCanvas) GameRenderer.canvas).keyReleased(key);
    }

    static void key(int key) {
        press(key);
        release(key);
    }

    /** Puts the game on the main menu, first item, with the default options. */
    static GameScreen mainMenu() {
        GameScreen g = game();
        GameRenderer.clearKeys();
        GameScreen.difficulty = GameScreen.sfxEnabled = GameScreen.effectsEnabled = GameScreen.hintsEnabled = 1;
        g.screenMode = wwMain.modeMenu;
        g.screenState = 4;
        frames(2);
        g.screenState = 4;
        g.menuCursor = 1;
        return g;
    }

    /** Starts level n (0..6) through New game and its briefing, with empty saved slots. */
    static GameScreen play(int level) {
        GameScreen g = mainMenu();
        for (byte[] slot : g.savedSlots) slot[0] = slot[1] = 0;
        key(FIRE);
        waitFor("the briefing", () -> g.screenState == 5);
        GameScreen.levelIndex = level;
        key(SOFT1);
        waitFor("play", () -> g.screenMode == wwMain.modePlaying);
        return g;
    }

    static Entity player() {
        return game().entities[GameScreen.playerIndex];
    }

    /** The first living entity of a type. */
    static Entity entity(int type) {
        for (Entity e : game().entities) if (e.health > 0 && e.type == type) return e;
        throw new AssertionError("no entity of type " + type);
    }

    static byte[][] tiles() {
        return (byte[][]) field("tileMap");
    }

    /** Puts the player just above the level's exit and walks down into it, to the results. */
    static void walkIntoTheExit() {
        byte[][] map = tiles();
        for (int x = 0; x < map.length; x++)
            for (int y = 0; y < map[x].length; y++)
                if (map[x][y] == 102) {
                    moveTo(player(), x * 16 + 8, y * 16 - 4);
                    press(DOWN);
                    waitFor("the results", () -> game().screenState == 11);
                    release(DOWN);
                    return;
                }
        throw new AssertionError("no exit");
    }

    /** Moves a still entity, again if the frame that ran meanwhile put it back. */
    static void moveTo(Entity e, int x, int y) {
        waitFor("the move", () -> {
            e.x = x;
            e.y = y;
            frames(1);
            return e.x == x && e.y == y;
        });
    }

    static byte[] record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("SpaceMarines", false);
        try {
            return store.getRecord(id);
        } finally {
            store.closeRecordStore();
        }
    }

    static Object field(String name) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(game());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void call(String method) {
        try {
            Method m = GameScreen.class.getDeclaredMethod(method);
            m.setAccessible(true);
            m.invoke(game());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
