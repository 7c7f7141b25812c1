/*
 * Receives the platform's key events and paint calls and passes them to GameRenderer. Five raw key
 * codes also set or clear direction and soft-key flags on GameScreen directly.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas {

    /**
     * GameRenderer.releaseKey runs first. The raw-code flags below are then cleared even while
     * paused, which releaseKey's game-action path does not do.
     */
    public void keyReleased( int keyCode ) {
        GameRenderer.releaseKey(keyCode);
        switch (keyCode) {
            case -6: GameScreen.softKeyPressed = false; break;
            case -1: GameScreen.upHeld = false; break;
            case -4: GameScreen.rightHeld = false; break;
            case -2: GameScreen.downHeld = false; break;
            case -3: GameScreen.leftHeld = false; break;
        }
    }

    public void keyPressed( int keyCode ) {
        switch (keyCode) {
            case -6:  GameScreen.softKeyPressed = true; break;
            case -1: GameScreen.upHeld = true; GameScreen.upBuffered = true; break;
            case -4: GameScreen.rightHeld = true; GameScreen.rightBuffered = true; break;
            case -2: GameScreen.downHeld = true; GameScreen.downBuffered = true; break;
            case -3: GameScreen.leftHeld = true; GameScreen.leftBuffered = true; break;
        }
        GameRenderer.pressKey(keyCode);
    }

    public void keyRepeated( int keyCode ) {
        // A repeat counts as a fresh press, so the buffered flags are set again and handleKey runs
        // once for each repeat.
        keyPressed(keyCode);
    }



    public void paint( Graphics g ) {
        // A RuntimeException while drawing is printed and dropped, so it never leaves paint.
        try {
            GameRenderer.renderFrame(g);
        } catch (RuntimeException x) { x.printStackTrace(); }
    }
}
