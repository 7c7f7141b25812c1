/*
 * Runs each job a user can reach, through Phone: keys go into the canvas, then the test waits on
 * or checks GameScreen's screenState, screenMode, cursor and statics, or a record of the store.
 * Keys 50 and 56 are the keypad characters 2 and 8. All tests share one running MIDlet, so each
 * begins with mainMenu or play, which put the screen and the options back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

import spacemarines.wwMain;

/** One test for each job that the game offers, run as a user runs it. */
public class JobsTest {

    @Test
    public void startGoesFromSplashThroughDialogAndLoadingToTheTitle() {
        GameScreen g = game();
        // shown records each distinct state the boot passed through; this order is the splash, the
        // dialog, the loading screen and the title.
        assertEquals(Arrays.asList("13", "12", "loading", "0"), shown);
        assertNotNull(g.titleHeading);
        assertNotNull(g.cursorImage);
        assertEquals(83, g.spriteSheetIndex);
        assertNotNull(g.spriteFrames[10][1]);
        // The map strip is 38 tiles of 16 pixels, 608 pixels wide.
        assertEquals(38 * 16, g.mapStrip.getWidth());
    }

    @Test
    public void titleSoftKeyOpensTheMainMenu() {
        GameScreen g = mainMenu();
        g.screenState = 0;
        key(SOFT1);
        assertEquals(4, g.screenState);
    }

    @Test
    public void mainMenuCursorMovesWithKeypadTwoAndEightAndWraps() {
        GameScreen g = mainMenu();
        // Up from the first item wraps to the seventh, so the main menu has seven items; down from
        // 7 wraps to 1, and two more downs reach item 3, which opens help (state 8).
        key(50);
        assertEquals(7, g.menuCursor);
        key(56);
        assertEquals(1, g.menuCursor);
        key(56);
        key(56);
        assertEquals(3, g.menuCursor);
        key(SOFT1);
        assertEquals(8, g.screenState);
    }

    @Test
    public void newGameClearsScoreAndLevelThenBriefingStartsLevelOne() {
        GameScreen g = mainMenu();
        GameScreen.score = 500;
        GameScreen.levelIndex = 3;
        key(FIRE);
        assertEquals(5, g.screenState);
        assertEquals(0, GameScreen.score);
        assertEquals(0, GameScreen.levelIndex);
        key(SOFT1);
        waitFor("play", () -> g.screenMode == wwMain.modePlaying);
        assertEquals(wwMain.screenInGame, g.screenState);
        // The new player is an entity of type 2 with 100 health.
        assertEquals(2, player().type);
        assertEquals(100, player().health);
    }

    @Test
    public void playerWalksOntoTheWeaponAndFiresIt() {
        GameScreen g = play(0);
        int y = player().y;
        // On level 0 the weapon lies below the start point, so walking down picks it up into the
        // first slot as item 95.
        press(DOWN);
        waitFor("the weapon in slot 1", () -> player().inventory[0][0] == 95);
        release(DOWN);
        assertTrue(player().y > y);
        press(FIRE);
        waitFor("a shot", () -> Arrays.stream(g.projectiles).anyMatch(p -> p.health > 0 && p.type == 10 && p.team == 0));
        release(FIRE);
    }

    @Test
    public void softKeyInPlayPausesAndItsOptionsAreSaved() throws Exception {
        GameScreen g = play(0);
        press(SOFT1);
        waitFor("the pause menu", () -> g.screenState == 1);
        release(SOFT1);
        // Two downs reach the third pause item, which turns effects off; two ups return to the
        // first item, which resumes play.
        key(56);
        key(56);
        key(SOFT1);
        assertEquals(0, GameScreen.effectsEnabled);
        key(50);
        key(50);
        key(SOFT1);
        assertEquals(wwMain.modePlaying, g.screenMode);
        // Byte 2 of record 1 holds effectsEnabled, so the toggle was stored at once.
        assertEquals(0, record(1)[2]);
        press(SOFT1);
        waitFor("the pause menu", () -> g.screenState == 1);
        release(SOFT1);
        // One up from the first item wraps to the last, which leaves to the main menu.
        key(50);
        key(SOFT1);
        assertEquals(4, g.screenState);
    }

    @Test
    public void exitShowsResultsThenSavesProgressAndBriefsTheNextLevel() throws Exception {
        GameScreen g = play(0);
        GameScreen.score = 300;
        walkIntoTheExit();
        key(SOFT1);
        assertEquals(5, g.screenState);
        assertEquals(1, GameScreen.levelIndex);
        assertEquals(1, GameScreen.checkpointLevel);
        // Record 2 starts with the level, then the score as four big-endian bytes: 300 = 1 * 256 +
        // 44.
        assertArrayEquals(new byte[] { 1, 0, 0, 1, 44 }, Arrays.copyOf(record(2), 5));
    }

    @Test
    public void deathShowsGameOverAndItsSoftKeyKeepsTheBestScore() throws Exception {
        GameScreen g = play(0);
        g.bestEasy = 10;
        GameScreen.score = 120;
        player().health = 1;
        Entity enemy = entity(3);
        enemy.rank = 9;
        // The enemy is moved onto the player on every poll, since it would walk away; a high rank
        // makes its hit kill the player at 1 health.
        waitFor("game over", () -> {
            enemy.x = player().x;
            enemy.y = player().y;
            return g.screenState == 2;
        });
        // The score may still rise while waiting, so it is read after the game ends.
        int score = GameScreen.score;
        assertTrue(score >= 120);
        key(SOFT1);
        assertEquals(4, g.screenState);
        assertEquals(score, g.bestEasy);
        assertArrayEquals(new byte[] { 0, 0, 0, (byte) score }, Arrays.copyOfRange(record(1), 3, 7));
    }

    @Test
    public void continueAfterARestartResumesTheSavedLevelScoreAndInventory() {
        GameScreen g = play(0);
        GameScreen.score = 340;
        player().inventory[0][0] = 96;
        walkIntoTheExit();
        key(SOFT1);
        // The first soft key leaves the results for the briefing and the second starts level 1;
        // mainMenu then takes the game back to the menu.
        key(SOFT1);
        mainMenu();
        // Up from item 1 wraps to item 7, which ends the MIDlet.
        key(50);
        key(SOFT1);
        waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof wwMain));
        // restart zeroes the statics, so the score, level and inventory checked below can come
        // only from the record store.
        restart();
        GameScreen again = mainMenu();
        assertEquals(340, again.bestEasy);
        key(56);
        key(SOFT1);
        assertEquals(1, GameScreen.levelIndex);
        key(SOFT1);
        waitFor("play", () -> again.screenMode == wwMain.modePlaying);
        assertEquals(340, GameScreen.score);
        assertEquals(96, player().inventory[0][0]);
    }

    @Test
    public void helpScrollsWithKeypadEightAndTwoAndSoftKeyTwoGoesBack() {
        GameScreen g = mainMenu();
        g.menuCursor = 3;
        key(FIRE);
        assertEquals(8, g.screenState);
        key(56);
        // In help menuCursor serves as the scroll position, which key 8 moves off 1 and key 2
        // brings back.
        assertTrue(g.menuCursor != 1);
        key(50);
        assertEquals(1, g.menuCursor);
        key(SOFT2);
        assertEquals(4, g.screenState);
    }

    @Test
    public void settingsChangeDifficultyAndOptionsAndSaveThem() throws Exception {
        GameScreen g = mainMenu();
        GameScreen.levelIndex = 3;
        g.menuCursor = 4;
        key(FIRE);
        assertEquals(15, g.screenState);
        key(FIRE);
        assertEquals(2, GameScreen.difficulty);
        assertEquals(0, GameScreen.levelIndex);
        // Changing difficulty drops the progress: levelIndex goes to 0 and so does the first byte
        // of record 2.
        assertEquals(0, record(2)[0]);
        key(56);
        key(FIRE);
        assertEquals(0, GameScreen.sfxEnabled);
        key(56);
        key(56);
        key(FIRE);
        assertEquals(0, GameScreen.hintsEnabled);
        key(56);
        key(FIRE);
        assertEquals(4, g.screenState);
        // Record 1 begins difficulty, sfx, effects; hintsEnabled is not among these three bytes.
        assertArrayEquals(new byte[] { 2, 0, 1 }, Arrays.copyOf(record(1), 3));
    }

    @Test
    public void creditsAndScoresGoBackWithSoftKeyTwo() {
        GameScreen g = mainMenu();
        g.menuCursor = 5;
        key(FIRE);
        assertEquals(6, g.screenState);
        key(SOFT2);
        assertEquals(4, g.screenState);
        g.menuCursor = 6;
        key(FIRE);
        assertEquals(9, g.screenState);
        key(SOFT2);
        assertEquals(4, g.screenState);
    }

    @Test
    public void softKeyTwoOnTheMainMenuEndsTheMidlet() {
        GameScreen g = mainMenu();
        key(SOFT2);
        waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof wwMain));
        int tick = g.tick;
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
        // An unchanged tick after half a second shows that ending the MIDlet stopped the
        // renderer's loop too.
        assertEquals(tick, g.tick);
    }

    @Test
    public void soundPlaysWhileOnAndStopsWhenTurnedOff() {
        GameScreen g = mainMenu();
        waitFor("the music", () -> FakeAudio.running() > 0);
        int starts = FakeAudio.starts;
        frames(3);
        // SoundPlayer does not restart a sound that plays, so no further start is counted.
        assertEquals(starts, FakeAudio.starts);
        g.menuCursor = 4;
        key(FIRE);
        // The second settings item toggles sound: off stops every clip, and on lets the menu music
        // start again.
        key(56);
        key(FIRE);
        assertEquals(0, FakeAudio.running());
        frames(3);
        assertEquals(0, FakeAudio.running());
        key(FIRE);
        waitFor("the music again", () -> FakeAudio.running() > 0);
    }
}
