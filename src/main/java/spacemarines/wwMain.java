package spacemarines;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameRenderer;

/**
 * The MIDlet. It makes the canvas and the renderer once and shows the canvas; the renderer's
 * thread runs the game from then on.
 */
public class wwMain extends MIDlet {
    public static Display display = null;

    /** The in-game menu command, labelled like the play screen's soft-key label. */
    public static Command menuCommand = new Command("\u83dc\u5355", Command.SCREEN, 1);

    // GameScreen.screenMode values; it starts at 1, in menu mode.
    public static int modeMenu = 1;
    public static int modePlaying = 2;

    /** The screenState of play. No menu uses 3. */
    public static int screenInGame = 3;

    private GameRenderer renderer = null;

    protected void startApp() {
        // A resumed MIDlet keeps its loop and starts no second one.
        if (renderer != null) return;
        display = Display.getDisplay(this);
        GameCanvas canvas = new GameCanvas();
        renderer = new GameRenderer();
        renderer.start(this, canvas);
        display.setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    /** Public because GameScreen calls it for Exit. */
    public void destroyApp(boolean unconditional) {
        if (renderer != null) renderer.stop();
        notifyDestroyed();
    }
}
