/*
 * Checks the rules under the jobs: the byte layout of both records, the pak order, the map layout
 * and its spawns, key directions, pickups, shots, possession, the last level, doors and where help
 * draws its text. Each test reaches into GameScreen's fields directly or by reflection through
 * Phone, and runs in the one MIDlet that all tests share.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import spacemarines.wwMain;

/** The rules that the jobs rest on. */
public class RulesTest {

    @Test
    public void optionsStoreWritesBothRecordsAndReadsThemBack() throws Exception {
        GameScreen g = mainMenu();
        GameScreen.difficulty = 3;
        GameScreen.sfxEnabled = 0;
        g.bestEasy = 1;
        g.bestNormal = 2;
        g.bestHard = 70000;
        g.saveManager.saveOptions();
        // Record 1: difficulty 3, sfx 0, effects 1, then bestEasy, bestNormal and bestHard as four
        // big-endian bytes each; 70000 = 0x00011170 gives 0, 1, 17, 112.
        assertArrayEquals(new byte[] { 3, 0, 1, 0, 0, 0, 1, 0, 0, 0, 2, 0, 1, 17, 112 }, record(1));
        GameScreen.levelIndex = 4;
        GameScreen.score = 300;
        g.savedSlots[1][0] = 95;
        g.savedSlots[1][1] = 20;
        g.saveManager.saveProgress(0);
        // Record 2: level 4, score 300 as 0, 0, 1, 44, then two bytes per saved slot; slot 1 holds
        // 95 and 20.
        assertArrayEquals(new byte[] { 4, 0, 0, 1, 44, 0, 0, 95, 20 }, Arrays.copyOf(record(2), 9));
        g.saveManager.saveProgress(1);
        // With an argument of 1 only the level byte changes, to 0, so the load below reads
        // checkpoint 0 but still the score and slots saved before.
        assertEquals(0, record(2)[0]);
        GameScreen.difficulty = GameScreen.sfxEnabled = 1;
        g.bestHard = GameScreen.score = 0;
        g.savedSlots[1][0] = 0;
        g.saveManager.loadOptions();
        g.saveManager.loadProgress();
        assertEquals(3, GameScreen.difficulty);
        assertEquals(0, GameScreen.sfxEnabled);
        assertEquals(70000, g.bestHard);
        assertEquals(300, GameScreen.score);
        assertEquals(0, GameScreen.checkpointLevel);
        assertEquals(95, g.savedSlots[1][0]);
        // Puts the option statics changed here back to their defaults for the tests that follow.
        mainMenu();
    }

    @Test
    public void pakFilesLoadInRisingOrderAndAFailedLoadGivesNull() {
        // Files are read only forward from pakReadIndex, so it is set to 0 before the index is
        // opened again.
        game().pakReadIndex = 0;
        call("openPakIndex");
        Image hudLeft = ImageLoader.load("/spakdata_2.png");
        assertEquals(67, hudLeft.getWidth());
        // Loading file 5 skips files 3 and 4 in the stream.
        Image bottomLeft = ImageLoader.load("/spakdata_5.png");
        assertEquals(32, bottomLeft.getWidth());
        assertEquals(34, bottomLeft.getHeight());
        // File 82 is read up to the end of the stream, as it has no next offset.
        Image last = ImageLoader.load("/spakdata_82.png");
        assertEquals(4, last.getWidth());
        // File 2 now lies behind the stream, so it gives null, as does a resource that is not
        // there.
        assertNull(ImageLoader.load("/spakdata_2.png"));
        assertNull(ImageLoader.load("/missing.png"));
        call("closePakStream");
    }

    @Test
    public void mapIsReadColumnFirstAndMarkersSpawnTheirKinds() {
        GameScreen g = play(0);
        byte[][] map = tiles();
        // The map is indexed [column][row]: 16 columns of 20 rows, with the exit tile 102 at
        // column 13, row 18.
        assertEquals(16, map.length);
        assertEquals(20, map[0].length);
        assertEquals(37, map[0][5]);
        assertEquals(1, map[5][1]);
        assertEquals(102, map[13][18]);
        // The start marker at column 3, row 3 holds the tile above it once spawned.
        assertEquals(1, map[3][3]);
        assertEquals(0, GameScreen.playerIndex);
        // The spawn point is column 3, row 3: 3 * 16 + 4 = 52 for both x and y.
        assertEquals(3 * 16 + 4, player().x);
        assertEquals(3 * 16 + 4, player().y);
        int[] count = new int[10];
        for (Entity e : g.entities) if (e.health > 0) count[e.type]++;
        // Living entities by type: one each of 0, 2, 4 and 8, and two of 3.
        assertArrayEquals(new int[] { 1, 0, 1, 2, 1, 0, 0, 0, 1, 0 }, count);
        assertEquals(1, entity(3).team);
        assertEquals(0, entity(0).team);
        Entity weapon = Arrays.stream(g.projectiles).filter(p -> p.health > 0 && p.type == 95).findFirst().get();
        assertEquals(3 * 16 + 8, weapon.x);
        // The weapon sits at the centre of column 3 with its bottom edge at 5 * 16 + 8 = 88.
        assertEquals(5 * 16 + 8, weapon.y);
    }

    @Test
    public void eachArrowAndKeypadKeyMovesItsOwnWay() {
        play(0);
        // Each key pairs with the direction it must set: up 0, right 4, down 8, left 12, and
        // keypad 2, 6, 8, 4 the same.
        int[][] keys = { { UP, 0 }, { RIGHT, 4 }, { DOWN, 8 }, { LEFT, 12 }, { 50, 0 }, { 54, 4 }, { 56, 8 }, { 52, 12 } };
        for (int[] k : keys) {
            int x = player().x, y = player().y;
            press(k[0]);
            waitFor("a move for key " + k[0], () -> player().direction == k[1] && (player().x != x || player().y != y));
            release(k[0]);
            frames(3);
            assertEquals("stopped after key " + k[0], 0, player().thrust);
        }
        press(RIGHT);
        press(DOWN);
        // Right and down held together give 6, between right's 4 and down's 8.
        waitFor("a diagonal move", () -> player().direction == 6);
        release(RIGHT);
        release(DOWN);
    }

    @Test
    public void downArrowMovesTheMenuCursorDownAndLeftDoesNot() {
        GameScreen g = mainMenu();
        key(DOWN);
        assertEquals(2, g.menuCursor);
        key(LEFT);
        key(RIGHT);
        assertEquals(2, g.menuCursor);
        key(UP);
        assertEquals(1, g.menuCursor);
    }

    @Test
    public void pickupFillsTheFirstEmptySlotAndWaitsWhenAllAreFull() {
        GameScreen g = play(0);
        Entity weapon = Arrays.stream(g.projectiles).filter(p -> p.health > 0 && p.type == 95).findFirst().get();
        // Item 92 fills every slot, so the weapon must stay on the ground with its health of 20.
        for (byte[] slot : player().inventory) slot[0] = 92;
        weapon.x = player().x;
        weapon.y = player().y - 5;
        frames(3);
        assertEquals(20, weapon.health);
        player().inventory[4][0] = 0;
        waitFor("the pickup", () -> weapon.health == 0);
        assertEquals(95, player().inventory[4][0]);
        // The hint shows string 136, which Strings turns into "#136".
        assertEquals("#136", g.hintLine2);
        GameScreen.activeSlot = 4;
        // Key 9 drops the active slot's item back onto the ground at the player's x.
        key(57);
        waitFor("the drop", () -> player().inventory[4][0] == 0);
        assertTrue(Arrays.stream(g.projectiles).anyMatch(p -> p.health > 0 && p.type == 95 && p.x == player().x));
    }

    @Test
    public void theActiveSlotDecidesTheShotAndKeyZeroCyclesIt() {
        GameScreen g = play(0);
        player().inventory[0][0] = 90;
        player().inventory[1][0] = 97;
        press(FIRE);
        frames(3);
        release(FIRE);
        // Item 90 in the active slot fires no shot of a type from 10 to 89.
        assertTrue(Arrays.stream(g.projectiles).noneMatch(p -> p.health > 0 && p.type >= 10 && p.type < 90));
        key(48);
        waitFor("the next slot", () -> GameScreen.activeSlot == 1);
        press(FIRE);
        // Item 97 fires type 12 with 30 damage.
        waitFor("a rocket", () -> Arrays.stream(g.projectiles).anyMatch(p -> p.health > 0 && p.type == 12 && p.damage == 30));
        release(FIRE);
    }

    @Test
    public void keyZeroEntersANearbyHostAndLeavesItAgain() {
        play(0);
        Entity body = player();
        Entity host = entity(0);
        body.health = 80;
        // The body stands 10 pixels left of the type 0 host so that key 0 can reach it.
        moveTo(body, host.x - 10, host.y);
        key(48);
        waitFor("the host", () -> player() == host);
        assertEquals(1, host.possessed);
        // The host keeps the body's 80 health, and the body's slot is freed.
        assertEquals(80, host.storedHealth);
        assertEquals(0, body.health);
        key(48);
        waitFor("a new body", () -> player() != host);
        assertEquals(2, player().type);
        // Leaving makes a new type 2 body with the stored 80 health.
        assertEquals(80, player().health);
        assertEquals(0, host.possessed);
    }

    @Test
    public void thePlayersShotKillsAnEnemyForItsScore() {
        play(0);
        player().inventory[0][0] = 95;
        player().direction = 4;
        Entity enemy = entity(3);
        enemy.aggression = 0;
        enemy.health = 1;
        press(FIRE);
        waitFor("the kill", () -> {
            // The enemy, with aggression 0, is put 40 pixels right of the player on every poll, in
            // the path of the shot fired right (direction 4).
            enemy.x = player().x + 40;
            enemy.y = player().y;
            return enemy.health == 0;
        });
        release(FIRE);
        // The score started at 0, so 30 is exactly what this kill gave.
        assertEquals(30, GameScreen.score);
    }

    @Test
    public void afterTheLastLevelComesTheEndScreenAndNoEighthBriefing() throws Exception {
        GameScreen g = play(6);
        walkIntoTheExit();
        key(SOFT1);
        // After level 6 the soft key shows state 2, not briefing 5, and level 7 is stored.
        assertEquals(2, g.screenState);
        assertEquals(7, record(2)[0]);
        // A start after closing the game on the end screen reads checkpoint 7.
        mainMenu();
        g.saveManager.loadProgress();
        assertEquals(7, GameScreen.checkpointLevel);
        key(56);
        // Continue from checkpoint 7 reaches a briefing, but its soft key leads to state 2 in menu
        // mode, not to play.
        key(SOFT1);
        assertEquals(5, g.screenState);
        key(SOFT1);
        assertEquals(2, g.screenState);
        assertEquals(wwMain.modeMenu, g.screenMode);
    }

    @Test
    public void aDoorOpensOnlyForAPlayerHoldingItemNinetyEight() {
        play(0);
        byte[][] map = tiles();
        // The player's tile: x >> 4 is its column, and 4 pixels above the bottom edge, >> 4, its
        // row.
        int x = player().x >> 4, y = (player().y - 4) >> 4;
        map[x][y] = 46;
        map[x + 1][y] = 47;
        frames(3);
        // Three frames without item 98 leave the door closed.
        assertEquals(46, map[x][y]);
        player().inventory[2][0] = 98;
        waitFor("the door to open", () -> map[x][y] != 46 && map[x + 1][y] != 47);
    }

    @Test
    public void helpDrawsTheMenuKeyRowBelowTheRowOfStringsSixteenAndSeventeen() {
        GameScreen g = mainMenu();
        g.screenState = 8;
        // A Form hides the canvas so that the game stops painting it; otherwise a paint could run
        // during the direct call below.
        wwMain.display.setCurrent(new Form(""));
        try {
            // Painting counts as stopped once the tick holds still for 400 ms.
            waitFor("painting to stop", () -> {
                int tick = g.tick;
                frames(0);
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                }
                return g.tick == tick;
            });
            List<Object[]> drawn = new ArrayList<Object[]>();
            // The recording Graphics keeps the text and y of each drawString and ignores all other
            // drawing.
            GameRenderer.renderFrame(new Graphics() {
                public void drawString(String s, int x, int y, int anchor) {
                    drawn.add(new Object[] { s, y });
                }

                public void setColor(int rgb) {
                }

                public void fillRect(int x, int y, int width, int height) {
                }

                public void drawImage(Image img, int x, int y, int anchor) {
                }

                public void setFont(javax.microedition.lcdui.Font font) {
                }
            });
            // The topmost "#16" gives the row of strings 16 and 17; the menu label must be drawn
            // exactly one font height below it.
            int row16 = drawn.stream().filter(d -> d[0].equals("#16")).mapToInt(d -> (Integer) d[1]).min().getAsInt();
            int menuRow = drawn.stream().filter(d -> d[0].equals("\u83dc\u5355")).mapToInt(d -> (Integer) d[1]).min().getAsInt();
            assertEquals(row16 + GameRenderer.fontHeight, menuRow);
        } finally {
            // The canvas is shown again so that the tests that follow get painting and keys.
            wwMain.display.setCurrent(GameRenderer.canvas);
        }
    }
}
