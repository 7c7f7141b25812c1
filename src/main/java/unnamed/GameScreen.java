/*
 * Runs an action game's frame loop and its menu screens from one object. render increments tick,
 * then either runs renderGameplay or draws menus with renderMenus, depending on screenMode.
 * handleKey moves screenState between menus, while the static input flags feed handlePlayerInput
 * during play. Game objects live in two fixed pools, 120 entities and 80 projectile slots, and a
 * slot whose health is 0 is free; shots, particles and item pickups all share the projectile pool.
 * Assets load in a staged splash, dialog and loading sequence, which must call openPakIndex,
 * loadHudImages and loadGraphics in that order because sprite images are taken by a running
 * number. Each method first compares one guard field with Guard.values and returns a default (0,
 * null, false or nothing) when they differ.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import spacemarines.wwMain;

/**
 * Most state sits in public or static fields that methods read and write in place rather than pass
 * as arguments. The order of calls within a frame therefore matters more than any single method's
 * parameters.
 */
public final class GameScreen {
   
    /**
     * Frame counter, raised once per render call. Modulo tests on it pace friction (every 2nd
     * frame), trail shifts (every 2nd or 3rd), AI retargeting (every 10th) and several tile
     * effects.
     */
    public int tick;
    /**
     * Counts frames on the splash state 13 and the dialog state 12; each of those resets it when
     * it reaches 20.
     */
    public int fadeTicks;
   
    /**
     * Indexed [column][row] with tile ids from the level file. Gameplay rewrites cells at run time
     * (spawn markers, doors, animated tiles), so this is live state rather than a copy of the
     * file.
     */
    private byte[][] tileMap;
   
    /**
     * Maps a tile id to its 16-pixel column in mapStrip. Ids that loadGraphics never sets keep 0
     * and draw the strip's first column.
     */
    public byte[] tileFrames;
   
    /**
     * One horizontal strip of tile pictures; drawMap shows one column of it per cell by clipping.
     */
    public Image mapStrip;
    /**
     * Item icons at index item id minus 80, used for pickups and HUD slots; index 0 is drawn for
     * type 9 entities.
     */
    public Image[] effectImages;
    /**
     * [entity type][frame] body images; drawEntities decides the second index from facing,
     * animation frame and possession.
     */
    public Image[][] actorFrames;
    /**
     * [row][frame] images for shadows, particles, shots and markers. Many slots point at the same
     * Image object, so clearing one slot does not release that image.
     */
    public Image[][] spriteFrames;
   
    /**
     * Drawn by the splash and under most menus; the loading step replaces it with another image.
     */
    public Image logoImage;
    /**
     * dialogImage and msgBoxImage only exist while state 12 is showing: renderMenus loads them
     * when leaving the splash and sets both to null when loading starts.
     */
    public Image dialogImage;
    /**
     * Loaded in the loading step; drawMenu reads its height, so no menu can be drawn before
     * loading completes.
     */
    public Image titleHeading;
    /**
     * Drawn 8 px left of the selected menu row.
     */
    public Image cursorImage;
    public Image msgBoxImage;
   
    /**
     * Owner, used here to reach host.game.destroyApp when the player exits.
     */
    public GameRenderer host;
   
    /**
     * Map size in tiles, 1 by 1 until loadMap reads a level header. Both are static, so every
     * GameScreen shares them.
     */
    public static byte mapRows = 1;
    public static byte mapCols = 1;
    /**
     * Brightness step for the light strips in drawMap's overlay. It climbs from 0 to 13 and back
     * down, moving one step per drawMap call, which means two steps per frame.
     */
    public static int pulse = 0;
    /**
     * 0 while pulse climbs, 1 while it falls.
     */
    public static int pulseDirection = 0;

    /**
     * [entity][point 0..5][x, y, flag] recent positions. Point 0 is the newest, and
     * drawEntityTrails shifts older points toward 5.
     */
    public int[][][] entityTrail;
    /**
     * [projectile][point 0..5][x, y, third cell] positions for the trail behind type 12 shots;
     * only x and y are written.
     */
    public int[][][] projectileTrail;

    /**
     * Player inventory carried between levels as [slot][item id, second value]. saveInventory
     * fills it and restoreInventory writes it back to the player.
     */
    public byte[][] savedSlots;
   
    /**
     * World pixel at the screen's top-left corner. updateCamera eases and clamps it, and
     * toScreenX/toScreenY subtract it.
     */
    public int cameraX;
    public int cameraY;
   
    /**
     * [drop][x, y] for the menu rain. A drop whose y is 0 or below the screen is idle and waits to
     * respawn.
     */
    public int[][] rainDrops;
   
    /**
     * Number of on-screen living entities not on team 0, recounted by drawEntities.
     * chooseDirection runs earlier in the frame, so it sees the count from the previous frame's
     * draw.
     */
    public byte aggroCount = 0;
    /**
     * tileSize and tileShift must stay consistent (16 == 1 << 4). Pixels become tiles with >>
     * tileShift and tiles become pixels with * tileSize, and drawMap also tests % 16 directly.
     */
    public static byte tileSize = 16;
   
    public static int tileShift = 4;
   
    /**
     * Selected inventory slot of the player, 0 to 7, used for firing, dropping, markers and the
     * HUD.
     */
    public static byte activeSlot;
   
    /**
     * Entity slot the player controls. focusIndex is the slot the camera and the AI follow; every
     * place that changes one also changes the other.
     */
    public static byte playerIndex = 0;
    public static byte focusIndex;
    /**
     * Permutation of the 120 entity slots, kept between frames. drawEntities re-sorts it by depth,
     * so each frame starts from the previous frame's nearly sorted order.
     */
    public byte[] drawOrder;
   
    /**
     * Fixed pool of bodies. A slot whose health is 0 is free for spawnEntity and is skipped by
     * updates, drawing and collisions.
     */
    public Entity[] entities = new Entity[120];

    /**
     * Shared pool for shots, particles and item pickups (types 90 and up). spawnProjectile hands
     * out the first slot with health 0 and returns 80 when none is free.
     */
    public Entity[] projectiles = new Entity[80];
    /**
     * Level a continue restarts from. It is set when a level is finished and shown on the main
     * menu as checkpointLevel + 1.
     */
    public static int checkpointLevel;
    /**
     * Zero-based current level. Level files are numbered from 1, and any value above 6 means the
     * final level is done.
     */
    public static int levelIndex;
    /**
     * Score drawn on the previous frame; drawStatsPanel draws the score yellow on any frame where
     * it differs.
     */
    public static int shownScore;
    public static int score;
    /**
     * Extra points shown on the results screen. The player's shots killing a type 0 or 1 entity
     * add 2, a ramming kill adds 1, and the player's own death adds 2.
     */
    public static int bonus;
    /**
     * Counts shots the player fires this level (fireShot raises it); shown on the results screen.
     */
    public static int combo;
   
    /**
     * Held direction flags. handlePlayerInput reads them every frame and does not clear them;
     * startLevel clears them.
     */
    public static boolean upHeld, downHeld, leftHeld, rightHeld;
   
    /**
     * useItemPressed asks for a shot during play and confirms in menus. softKeyPressed opens the
     * pause menu during play, confirms in menus and starts a level from the briefing.
     */
    public static boolean key2Held, key4Held, key5Held, key6Held, key8Held, key9Held, useItemPressed, softKeyPressed;
    /**
     * Buffered flags are cleared at the end of each handlePlayerInput call, so each counts for one
     * frame. key0Released and poundReleased are one-shot events that handlePlayerInput clears when
     * it handles them.
     */
    public static boolean upBuffered, downBuffered, leftBuffered, rightBuffered, key0Released, poundReleased;
   
    public static boolean key2Buffered, key4Buffered, key5Buffered, key6Buffered, key8Buffered, key9Buffered;
   
    /**
     * Static loop counter shared by many methods. A loop over it must never call a method that
     * also loops over it, or the outer loop loses its place.
     */
    public static int scratchIndex;
   
    public static int screenWidth;
    public static int screenHeight;
   
    /**
     * Half the screen size. The camera keeps the focus entity at this point whenever the map
     * allows.
     */
    public static int centerX;
    public static int centerY;
   
    /**
     * Two lines of the sliding hint panel. hintTimer counts the panel's frames down from 50, and 0
     * hides it.
     */
    public String hintLine1;
    public String hintLine2;
    public int hintTimer;
   
    /**
     * True when the index came from /spakdata, whose entries are bare 16-bit values; /pakdata
     * entries carry 26 more bytes before each value.
     */
    public boolean usingSortedPak = false;
    /**
     * 2 KB scratch buffer for pak index reads, allocated by openPakIndex and released by
     * closePakStream.
     */
    public byte[] readBuffer;
   
    /**
     * Open from openPakIndex until closePakStream, which loadGraphics calls after its last
     * numbered image.
     */
    public DataInputStream pakStream;
    /**
     * One 16-bit value per file listed in the pak index.
     */
    public short[] pakOffsets;
    public short pakReadIndex = 0;
    /**
     * File count read from the first two bytes of the index.
     */
    public short pakFileCount = 0;
   
    public int fontStyle = 0;
    public int dimTextColor = 0x444444;
    /**
     * highlightColor marks the selected menu row and prompts; whiteColor draws plain rows.
     */
    public int highlightColor = 0xDDDDDD;
    public int whiteColor = 0xFFFFFF;
   
    /**
     * 1-based selected row of the current menu. isMenuConfirmed wraps it within the item count,
     * and the help screen uses it as a scroll position.
     */
    public int menuCursor = 1;
   
    /**
     * Current menu state. 13 runs drawSplash, 12 drawDialog, 0 follows loading, 4 drawMainMenu, 5
     * drawBriefing, 11 drawLevelResults, 2 drawGameOver, 1 drawPauseMenu, 8 drawHelpMenu, 15
     * drawSettingsMenu, 6 drawCredits and 9 drawScores.
     */
    public int screenState = 13;
   
    public byte energy;
   
    /**
     * 1 on, 0 off; toggled from the pause and settings menus.
     */
    public static int sfxEnabled = 1;
    /**
     * 1 to 3. It multiplies most enemy health and aggression in spawnEntity, shortens the AI fire
     * roll, and selects which best score updateBestScores writes.
     */
    public static int difficulty = 1;
   
    /**
     * Cycles 0 to 20 while menus show. Prompts are drawn only above 10, so they blink.
     */
    public static int blinkCounter;
   
    /**
     * 1 enables trails and most decorative particles. Switching it back on calls recordTrails,
     * because trails are not shifted while effects are off.
     */
    public static int effectsEnabled = 1;
    /**
     * 1 shows the sliding hint panel; at 0 drawStatsPanel neither shows hints nor counts hintTimer
     * down.
     */
    public static byte hintsEnabled = 1;
   
    /**
     * 1 while starting from the checkpoint, so the briefing's start also calls loadProgress; set
     * back to 0 once the level begins.
     */
    public int continueMode = 0;

    /**
     * 0 when idle. renderMenus sets it to 2 to start the loading screen, counts it up each frame,
     * loads assets once it passes 10, then sets it back to 0.
     */
    public int loadingFrames = 0;
   
    /**
     * Grows by 8 per gameplay frame; drawLevelResults reads 600 units as a minute and 10 as a
     * second.
     */
    public int playTime;
   
    public String textBuffer;
   
    /**
     * Image drawn at top centre on most menu states; renderMenus resets it to titleHeading on
     * every frame outside the briefing.
     */
    public Image titleBackdrop;
    /**
     * Pieces of the hint panel (hudLeft, hudMid, hudRight) and of the bottom bar (bottomLeft,
     * bottomMid, bottomRight), tiled across the screen width.
     */
    public Image hudLeft;
    public Image hudMid;
    public Image hudRight;
    public Image bottomLeft;
    public Image bottomMid;
    public Image bottomRight;
   
    /**
     * When equal to wwMain.modePlaying, render runs gameplay; any other value draws menus.
     */
    public int screenMode = 1;
   
    /**
     * bobPhase cycles 0 to 8 in drawProjectiles layer 1. bobOffset rises by one on phases 0–3 and
     * falls by one on 5–8, so pickup icons bob between 0 and 4 px.
     */
    public int bobPhase = 0;
    public int bobOffset = 0;
   
    /**
     * Spacing in pixels between repeated middle pieces of the hint panel (hudSegmentWidth) and the
     * bottom bar (bottomSegmentWidth).
     */
    private int hudSegmentWidth = 20;
    private int bottomSegmentWidth = 28;
   
    /**
     * Top edge of the hint panel. At -50 it is above the screen; drawStatsPanel slides it to 0 and
     * back.
     */
    private int hudY = -50;
   
    /**
     * Best score for difficulties 1, 2 and 3.
     */
    public int bestEasy;
    public int bestNormal;
    public int bestHard;
   
    /**
     * Storage for options and progress. updateBestScores saves options and reloads them after
     * changing best scores.
     */
    public OptionsStore saveManager;
    /**
     * Static, so static and instance code use one player; play takes a sound number.
     */
    public static SoundPlayer sound;
   
    /**
     * 1 while the briefing (state 5) is shown, which replaces the title image with a green
     * backdrop, rain and the panel strip.
     */
    public int titleMode = 0;
   
    /**
     * Cycles 0 to 15 in drawOffscreenMarkers; markers are drawn only on phases 1 and 2.
     */
    public int blinkPhase = 0;
   
    /**
     * System time in milliseconds before which handleKey ignores keys. Each handled key sets it
     * 300 ms ahead; a player death or a level exit sets it 1200 ms ahead.
     */
    public long transitionDeadline;
   
    /**
     * Single generator behind nextRandom for gameplay chance and effects.
     */
    public Random random = new Random();
   
    /**
     * Number of the next /spakdata_N.png image. nextSpriteImage post-increments it and nothing
     * resets it, so the order of image loads fixes which picture lands in which slot.
     */
    public int spriteSheetIndex = 0;
   
    /**
     * Shot spawn offset from the shooter's position for each octant 0 to 7 (direction / 2). Octant
     * 2 gives (8, -12), so a shooter at (100, 200) fires from (108, 188) before random jitter.
     */
    public int[][] muzzleOffsets = new int [][]
            { { 4, -20 }, { 0, -20 }, {  8, -12 }, {  6, -14 },
            { -4, -12 }, { 0, -12 }, { -5, -16 }, { -4, -14 } };

    /**
     * Raw code of the last key passed to handleKey. isMenuConfirmed and the help screen treat 50
     * and 56 (the MIDP codes for the 2 and 8 keys) like up and down.
     */
    public int lastKey = 0;

    // Integrity values; each method runs only while its value matches Guard.values.
    public static int guard0 = 61754;
    public static int guard1 = 18109;
    public static int guard2 = 45132;
    public static int guard3 = 47065;
    public static int guard4 = 30965;
    public static int guard5 = 24785;
    public static int guard6 = 4375;
    public static int guard7 = 3512;
   
    /**
     * Builds the pools and arrays, then loads options and progress. Every image except the logo is
     * loaded later by the loading step in renderMenus.
     */
    public GameScreen(GameRenderer host)
   
    {
        this.host = host;
       
        // saveManager must exist before loadOptions and loadProgress below.
        saveManager = new OptionsStore(this);
        sound = new SoundPlayer(this);
       
        // Screen size is read once here; the centre values derive from it and are not recomputed
        // later.
        screenWidth = GameRenderer.getScreenWidth();
        screenHeight = GameRenderer.getScreenHeight();
       
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
       
        // Six trail points per slot, sized to the 120 entity and 80 projectile slots that every
        // loop below assumes.
        entityTrail = new int[120][6][3];
        projectileTrail = new int[80][6][3];
       
        // mapCols and mapRows are still 1 here, so this is a 1 by 1 map until loadMap replaces it.
        tileMap = new byte[mapCols][mapRows];
       
        // Drops start at (0, 0), which drawRain treats as idle.
        rainDrops = new int[40][2];
       
        drawOrder = new byte[120];
        savedSlots = new byte[8][2];
       
        // Each entity slot gets its own 8-slot inventory now, so spawnEntity and convertEntity
        // copy into existing arrays. drawOrder starts in slot order.
        for (scratchIndex = 0; scratchIndex < 120; scratchIndex++)
        {
            entities[scratchIndex] = new Entity((byte) 0);
            drawOrder[scratchIndex] = (byte) scratchIndex;
            entities[scratchIndex].inventory = new byte[8][2];
        }
       
        // All 80 projectile slots exist from the start, so no code checks them for null.
        for (scratchIndex = 0; scratchIndex < 80; scratchIndex++)
        {
            projectiles[scratchIndex] = new Entity((byte)10);
        }
       
        // effectImages is indexed by item id minus 80, so item 98 uses index 18. tileFrames covers
        // tile ids 0 to 107.
        effectImages = new Image[20];
        tileFrames = new byte[108];
        actorFrames = new Image[10][17];
        spriteFrames = new Image[30][10];
       
        // Options load before progress, both through saveManager.
        loadOptions();
       
        loadProgress();
       
        // A missing logo is ignored and leaves logoImage null.
        try
        {
            logoImage = Image.createImage("/monternet.png");
        } catch (Exception ex)
        {
        }
       
    }
   
    /**
     * Returns the absolute value of a random int, so nextRandom() % n gives 0 to n-1 for every
     * draw except Integer.MIN_VALUE, whose absolute value stays negative.
     */
    private int nextRandom()
    {
        if (guard0 != Guard.values[0])
        {
            return 0;
        }
        return Math.abs(random.nextInt());
    }
   
    /**
     * Closes the pak stream and drops readBuffer so the memory can be reclaimed; failures are only
     * logged.
     */
    private void closePakStream()
    {
        if (guard1 != Guard.values[1])
        {
            return;
        }
        try
        {
            System.out.println("Free image index in.close");
           
            pakStream.close();
            pakStream = null;
           
            System.out.println("Free image index closed fine");
           
            readBuffer = null;
            System.gc();
        } catch (Exception e)
        {
            System.out.println("failed to close stream!");
        }
       
    }

    /**
     * Opens the pak index, preferring /spakdata and falling back to /pakdata, then reads a 16-bit
     * file count and one 16-bit value per file into pakOffsets. Every number is little-endian, low
     * byte first.
     */
    private void openPakIndex()
    {
        if (guard7 != Guard.values[7])
        {
            return;
        }
        // One buffer serves every single-byte read below.
        readBuffer = new byte[2048];
       
        try
        {
            InputStream result;
           
            if ((result = this.getClass().getResourceAsStream("/spakdata")) == null)
            {
                this.usingSortedPak = false;
                System.out.println("NOT USING SortedPakData");
                pakStream = new DataInputStream(this.getClass().getResourceAsStream("/pakdata"));
              
            } else
            {
                pakStream = new DataInputStream(result);
                this.usingSortedPak = true;
                System.out.println("USING SortedPakData");
            }
           
            // Bytes 0x2C then 0x01 give 0x012C, a count of 300 files.
            pakStream.read(readBuffer, 0, 1);
            byte low = readBuffer[0];
           
            pakStream.read(readBuffer, 0, 1);
            byte high = readBuffer[0];
           
            pakFileCount = (short)(((high & 0xFF) << 8) | (low & 0xFF));
           
            System.out.println("num files in (s)pakdata " + pakFileCount);
            pakOffsets = new short[pakFileCount];
           
            while (pakReadIndex < pakFileCount)
            {
                // Unsorted entries carry 26 bytes before their value: 24 skipped one at a time,
                // then two single reads that are discarded.
                if (!this.usingSortedPak)
                {
                    for (scratchIndex = 0; scratchIndex < 24; scratchIndex++)
                    {
                        pakStream.readByte();
                    }
               
                    pakStream.read(readBuffer, 0, 1);
                    pakStream.read(readBuffer, 0, 1);
                }
                pakStream.read(readBuffer, 0, 1);
                low = readBuffer[0];
                pakStream.read(readBuffer, 0, 1);
                high = readBuffer[0];
                // Entry value, rebuilt the same way as the count.
                pakOffsets[pakReadIndex] = (short)(((high & 0xFF) << 8) | (low & 0xFF));
                pakReadIndex++;
            }
            // Reset so the index starts at the first entry for any later reader.
            pakReadIndex = 0;
        } catch (Exception e)
        {
            // Failures are only logged, so pakOffsets may be missing or partly filled.
            System.out.println("failed to open stream in index?");
        }
       
    }

    /**
     * Loads /spakdata_N.png for the current N and advances N whether or not the load succeeds.
     */
    private Image nextSpriteImage()
    {
        if (guard3 != Guard.values[3])
        {
            return null;
        }
        return ImageLoader.load("/spakdata_" + spriteSheetIndex++ + ".png");
    }
   
    /**
     * Must run before loadGraphics. It takes images 0 to 7 (0 the menu cursor, 1 loaded and not
     * kept, 2 to 7 the panel and bar pieces), and loadGraphics continues from 8.
     */
    private void loadHudImages()
    {
        if (guard1 != Guard.values[1])
        {
            return;
        }
        try
        {
            cursorImage = nextSpriteImage();
            // Loaded only to advance the image number.
            nextSpriteImage();
            hudLeft = nextSpriteImage();
            hudMid = nextSpriteImage();
            hudRight = nextSpriteImage();
            bottomLeft = nextSpriteImage();
            bottomMid = nextSpriteImage();
            bottomRight = nextSpriteImage();
        } catch (Exception e)
        {
        }
       
    }
   
    /**
     * Fills tileFrames, then assigns numbered images to effect, actor and sprite slots in a fixed
     * order, closes the pak stream and loads mapStrip. Returns spriteFrames[0][0], which is null
     * when any step throws.
     */
    private Image loadGraphics()
    {
        if (guard1 != Guard.values[1])
        {
            return null;
        }
        try
        {
            // Values are columns in mapStrip, and several ids share one column: ids 1, 9, 16, 18,
            // 56 and 101 all use column 1.
            tileFrames[0] = 0;
            tileFrames[1] = 1;
            tileFrames[2] = 2;
            tileFrames[3] = 3;
            tileFrames[4] = 4;
            tileFrames[6] = 5;
            tileFrames[7] = 6;
            tileFrames[8] = 2;
            tileFrames[9] = 1;
            tileFrames[10] = 7;
            tileFrames[11] = 8;
            tileFrames[12] = 9;
            tileFrames[13] = 10;
            tileFrames[14] = 11;
            tileFrames[15] = 12;
            tileFrames[16] = 1;
            tileFrames[17] = 2;
            tileFrames[18] = 1;
            tileFrames[19] = 2;
            tileFrames[20] = 5;
            tileFrames[21] = 6;
           
            tileFrames[23] = 18;
            tileFrames[24] = 19;
           
            tileFrames[25] = 13;
            tileFrames[26] = 14;
            tileFrames[27] = 15;
            tileFrames[28] = 15;
            tileFrames[29] = 16;
            tileFrames[30] = 17;
            tileFrames[31] = 18;
            tileFrames[32] = 19;
            tileFrames[33] = 20;
            tileFrames[34] = 21;
            tileFrames[35] = 22;
            tileFrames[36] = 23;
           
            tileFrames[37] = 24;
            tileFrames[38] = 25;
            tileFrames[39] = 26;
            tileFrames[40] = 27;
            tileFrames[41] = 28;
            tileFrames[42] = 29;
            tileFrames[43] = 30;
            tileFrames[44] = 31;
           
            tileFrames[45] = 13;
            tileFrames[46] = 18;
            tileFrames[47] = 19;
           
            tileFrames[48] = 28;
            tileFrames[49] = 29;
           
            tileFrames[52] = 14;
            tileFrames[53] = 15;
            tileFrames[54] = 15;
           
            tileFrames[55] = 2;
            tileFrames[56] = 1;
            tileFrames[57] = 2;
            tileFrames[58] = 2;
           
            tileFrames[60] = 18;
            tileFrames[61] = 19;
           
            tileFrames[62] = 32;
            tileFrames[63] = 33;
            tileFrames[64] = 34;
           
            tileFrames[67] = 35;
            tileFrames[68] = 36;
            tileFrames[69] = 37;
           
            tileFrames[101] = 1;
            tileFrames[102] = 2;
           
            // From here each call takes the next numbered image, so adding or removing a line
            // shifts every later assignment.
            effectImages[0] = nextSpriteImage();
            effectImages[10] = nextSpriteImage();
            effectImages[11] = nextSpriteImage();
            effectImages[12] = nextSpriteImage();
            // One image fills effectImages[13] and frame 0 of sprite rows 15 and 16.
            spriteFrames[16][0] = spriteFrames[15][0] = effectImages[13] = nextSpriteImage();
            effectImages[14] = nextSpriteImage();
            effectImages[15] = nextSpriteImage();
            effectImages[16] = nextSpriteImage();
            effectImages[17] = nextSpriteImage();
            effectImages[18] = nextSpriteImage();
            actorFrames[0][0] = nextSpriteImage();
            actorFrames[0][1] = nextSpriteImage();
            actorFrames[0][2] = nextSpriteImage();
            actorFrames[0][3] = nextSpriteImage();
            actorFrames[0][4] = nextSpriteImage();
           
            // Chained assignments put one image into several slots: actor 2 frames 0 and 2 share
            // an image, as do 4 and 6, 8 and 10, and 12 and 14.
            actorFrames[2][0] = actorFrames[2][2] = nextSpriteImage();
            actorFrames[2][1] = nextSpriteImage();
           
            actorFrames[2][3] = nextSpriteImage();
           
            actorFrames[2][4] = actorFrames[2][6] = nextSpriteImage();
            actorFrames[2][5] = nextSpriteImage();
           
            actorFrames[2][7] = nextSpriteImage();
           
            actorFrames[2][8] = actorFrames[2][10] = nextSpriteImage();
            actorFrames[2][9] = nextSpriteImage();
           
            actorFrames[2][11] = nextSpriteImage();
           
            actorFrames[2][12] = actorFrames[2][14] = nextSpriteImage();
            actorFrames[2][13] = nextSpriteImage();
           
            actorFrames[2][15] = nextSpriteImage();
           
            actorFrames[3][0] = nextSpriteImage();
            actorFrames[3][1] = nextSpriteImage();
            actorFrames[3][2] = nextSpriteImage();
            actorFrames[4][0] = nextSpriteImage();
            actorFrames[4][1] = nextSpriteImage();
            actorFrames[4][2] = nextSpriteImage();
            actorFrames[5][0] = nextSpriteImage();
            actorFrames[5][1] = nextSpriteImage();
            actorFrames[5][2] = nextSpriteImage();
            actorFrames[8][0] = nextSpriteImage();
            actorFrames[8][1] = nextSpriteImage();
            actorFrames[8][2] = nextSpriteImage();
           
            System.out.println("Heya 5");
            
            // Row 0 frames pair up around frame 4: 0 with 8, 1 with 7, 2 with 6, 3 with 5.
            spriteFrames[0][8] = spriteFrames[0][0] = nextSpriteImage();
            spriteFrames[0][7] = spriteFrames[0][1] = nextSpriteImage();
            spriteFrames[0][6] = spriteFrames[0][2] = nextSpriteImage();
            spriteFrames[0][5] = spriteFrames[0][3] = nextSpriteImage();
            spriteFrames[0][4] = nextSpriteImage();  
           
            spriteFrames[1][2] = spriteFrames[1][0] = nextSpriteImage();
            spriteFrames[1][1] = nextSpriteImage();
           
            System.out.println("Heya 6");
           
            spriteFrames[2][0] = nextSpriteImage();
            spriteFrames[2][1] = nextSpriteImage();
            spriteFrames[2][2] = nextSpriteImage();
           
            spriteFrames[3][0] = nextSpriteImage();
           
            spriteFrames[4][0] = nextSpriteImage();
            spriteFrames[4][1] = nextSpriteImage();
            spriteFrames[4][2] = nextSpriteImage();
           
            // Rows 10 to 12 share their first frame with rows 20 to 22.
            spriteFrames[10][0] = spriteFrames[20][0] = nextSpriteImage();
            spriteFrames[11][0] = spriteFrames[21][0] = nextSpriteImage();
            spriteFrames[12][0] = spriteFrames[22][0] = nextSpriteImage();
           
            spriteFrames[5][0] = nextSpriteImage();
            spriteFrames[5][1] = nextSpriteImage();
           
            spriteFrames[6][0] = spriteFrames[6][6] = nextSpriteImage();
            spriteFrames[6][1] = spriteFrames[6][5] = nextSpriteImage();
            spriteFrames[6][2] = spriteFrames[6][4] = nextSpriteImage();
            spriteFrames[6][3] = nextSpriteImage();
            // spriteFrames[23][0] shares the image used for frames 0 and 6 of row 7.
            spriteFrames[23][0] = spriteFrames[7][0] = spriteFrames[7][6] = nextSpriteImage();
            spriteFrames[7][1] = spriteFrames[7][5] = nextSpriteImage();
            spriteFrames[7][2] = spriteFrames[7][4] = nextSpriteImage();
            spriteFrames[7][3] = nextSpriteImage();
           
            spriteFrames[8][1] = nextSpriteImage();
            spriteFrames[8][2] = nextSpriteImage();
            spriteFrames[8][3] = nextSpriteImage();
           
            // Rows 9 and 13 receive the same images frame by frame.
            spriteFrames[9][0] = spriteFrames[13][0] = nextSpriteImage();
           
            spriteFrames[9][5] = spriteFrames[13][5] = spriteFrames[9][1] = spriteFrames[13][1] = nextSpriteImage();
            spriteFrames[9][3] = spriteFrames[13][3] = spriteFrames[9][2] = spriteFrames[13][2] = nextSpriteImage();
            spriteFrames[9][6] = spriteFrames[13][6] = spriteFrames[9][4] = spriteFrames[13][4] = nextSpriteImage();
            spriteFrames[10][2] = spriteFrames[10][0] = nextSpriteImage();
            spriteFrames[10][1] = nextSpriteImage();

            // All numbered images are read by this point, so the stream and buffer can be
            // released.
            closePakStream();
            System.gc();
           
            // mapStrip comes from its own file, outside the numbered sequence.
            mapStrip = ImageLoader.load("/mapstrip.png");
        }
       
        catch (Exception e)
        {
            // Signals the failure through the return value.
            spriteFrames[0][0] = null;
        }
       
        return spriteFrames[0][0];
       
    }
   
    /**
     * Collapses every trail onto its owner's current position (entities offset by 16 and 32),
     * resets the active slot and the player's rank, and snaps the camera without easing.
     * startLevel runs it after spawning, so trails start at the spawn points.
     */
    private void snapshotPositions()
   
    {
        if (guard5 != Guard.values[5])
        {
            return;
        }
        activeSlot = 0;
       
        for (byte index = 0; index < 120; index++)
        {
            for (byte trailPoint = 5; trailPoint >= 0; trailPoint--)
            {
                entityTrail[index][trailPoint][0] = entities[index].x + (16);
                entityTrail[index][trailPoint][1] = entities[index].y + (32);
            }
        }
       
        for (byte index = 0; index < 80; index++)
        {
            for (byte trailPoint = 5; trailPoint >= 0; trailPoint--)
            {
                projectileTrail[index][trailPoint][0] = projectiles[index].x;
                projectileTrail[index][trailPoint][1] = projectiles[index].y;
            }
        }
       
        entities[playerIndex].rank = 0;
       
        updateCamera(1);
    }

    /**
     * Clears combo, bonus and score; the continue option uses it so a restarted run scores from
     * zero.
     */
    private static void resetKillStats()
   
    {
        if (guard5 != Guard.values[5])
        {
            return;
        }
        combo = 0;
        bonus = 0;
       
        score = 0;
    }

    /**
     * Reads a level file: byte 1 is the column count, byte 2 the row count, then one tile byte per
     * cell. Sizes are read as signed bytes, and exceptions are swallowed.
     */
    private void loadMap(String path)
   
    {
        if (guard3 != Guard.values[3])
        {
            return;
        }
        System.out.println("Start of loadmapholeeeee");
        try
        {
            byte[] bb = new byte[4];
           
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
           
            in.read(bb, 0, 1);
            mapCols = bb[0];
           
            in.read(bb, 0, 1);
            mapRows = bb[0];
            // A new array replaces the old map only once both size bytes have been read.
            tileMap = new byte[mapCols][mapRows];
           
            for (int y = 0; y < mapRows; y++)
            {
                for (int x = 0; x < mapCols; x++)
                {
                    tileMap[x][y] = 0;
                }
            }
           
            // The file stores cells row by row, left to right within a row, so in a 3-column map
            // the fourth byte lands at tileMap[0][1].
            for (int y = 0; y < mapRows; y++)
            {
                for (int x = 0; x < mapCols; x++)
                {
                    in.read(bb, 0, 1);
                   
                    tileMap[x][y] = bb[0];
                }
            }
            System.out.println("Im at a in.close");
            in.close();
            System.out.println("Load Map in closed");
        } catch (Exception e)
        {
        }
       
    }

    /**
     * Resets input and counters, loads the map for levelIndex, frees every slot, spawns from the
     * map markers, then collapses trails and snaps the camera. loadMap must come first because
     * spawning scans tileMap.
     */
    private void startLevel()
   
    {
        if (guard4 != Guard.values[4])
        {
            return;
        }
        tick = 0;
       
        // Clearing the flags keeps a key held during the briefing from moving the player on the
        // first frame.
        useItemPressed = key9Held = key8Held = key6Held = key5Held = key4Held = key2Held = rightHeld = leftHeld = downHeld = upHeld = false;
        key9Buffered = key8Buffered = key6Buffered = key5Buffered = key4Buffered = key2Buffered = rightBuffered = leftBuffered = downBuffered = upBuffered = false;
       
        System.out.println("Level " + levelIndex);
        // Level index 0 loads /maps/level1.MAP.
        loadMap("/maps/level" + (levelIndex + 1) + ".MAP");
       
        // Health 0 frees every projectile and entity slot, so spawning starts again from slot 0.
        for (int i = 0; i < 80; i++)
        {
            projectiles[i].health = 0;
        }
        for (int i = 0; i < 120; i++)
        {
            entities[i].health = 0;
        }

        bonus = 0;
        combo = 0;
       
        activeSlot = 0;
       
        // snapshotPositions and recordTrails must follow spawning so trail points start where the
        // entities now stand.
        spawnLevelEntities();
       
        snapshotPositions();
        recordTrails();
    }

    /**
     * Scans tileMap for markers: 70 places the player, 71 to 74 and 80 to 85 spawn entities, and
     * 90 to 98 create item pickups. Each marker cell is overwritten with the tile above it, so
     * markers are never drawn.
     */
    private void spawnLevelEntities()
   
    {
        if (guard6 != Guard.values[6])
        {
            return;
        }
        // Holds the last slot used; the pickup placement after the switch reads it.
        byte slot = 0;
       
        for (int m = 0; m < 120; m++)
        {
            entities[m].health = 0;
        }
       
        // The player is spawned first, as a type 2 body on team 0, so it takes the first free
        // slot, which is slot 0 after the clear above.
        playerIndex = focusIndex = spawnEntity((byte) 2, 0);
       
        // Starting facing per level in the 16-step compass: 0 up, 4 right, 8 down.
        if (levelIndex == 0)
        {
            entities[focusIndex].direction = 4;
        }
        if (levelIndex == 1)
        {
            entities[focusIndex].direction = 8;
        }
        if (levelIndex == 2)
        {
            entities[focusIndex].direction = 0;
        }
        if (levelIndex == 3)
        {
            entities[focusIndex].direction = 4;
        }
        if (levelIndex == 4)
        {
            entities[focusIndex].direction = 4;
        }
        for (int row = 0; row < mapRows; row++)
        {
            for (int column = 0; column < mapCols; column++)
            {
                switch (tileMap[column][row])
                {
                    // Entities sit 4 px into their cell, so column 5, row 3 gives (84, 52).
                    case 70:
                        entities[focusIndex].x = (column * tileSize) + 4;
                        entities[focusIndex].y = (row * tileSize) + 4;
                       
                        tileMap[column][row] = tileMap[column][row - 1];
                        break;
                    // Team 0 for types 8, 1, 0 and 2; team 1 for types 3 to 7. Type 9 gets team 9,
                    // which checkEntityCollision lets any projectile hit.
                    case 71:
                        slot = spawnEntity((byte) 8, 0);
                       
                        entities[slot].x = (column * tileSize) + 4;
                        entities[slot].y = (row * tileSize) + 4;
                        tileMap[column][row] = tileMap[column][row - 1];
                       
                        System.out.println("spawned enemy 108 at " + column + " " + row);
                        break;
                    case 72:
                        slot = spawnEntity((byte) 1, 0);
                       
                        entities[slot].x = (column * tileSize) + 4;
                        entities[slot].y = (row * tileSize) + 4;
                        tileMap[column][row] = tileMap[column][row - 1];
                       
                        System.out.println("spawned enemy 72 at " + column + " " + row);
                        break;
                    case 73:
                        slot = spawnEntity((byte) 0, 0);
                       
                        entities[slot].x = (column * tileSize) + 4;
                        entities[slot].y = (row * tileSize) + 4;
                        tileMap[column][row] = tileMap[column][row - 1];
                       
                        System.out.println("spawned enemy 73 at " + column + " " + row);
                        break;
                    case 74:
                        slot = spawnEntity((byte) 2, 0);
                       
                        entities[slot].x = (column * tileSize) + 4;
                        entities[slot].y = (row * tileSize) + 4;
                        tileMap[column][row] = tileMap[column][row - 1];
                       
                        System.out.println("spawned enemy 73 at " + column + " " + row);
                        break;
                    case 80:
                        slot = spawnEntity((byte) 9, 9);
                       
                        entities[slot].x = (column * tileSize) + 4;
                        entities[slot].y = (row * tileSize) + 4;
                        tileMap[column][row] = tileMap[column][row - 1];
                        break;
                    case 81:
                        slot = spawnEntity((byte) 3, 1);
                       
                        entities[slot].x = (column * tileSize) + 4;
                        entities[slot].y = (row * tileSize) + 4;
                        tileMap[column][row] = tileMap[column][row - 1];
                       
                        System.out.println("spawned enemy 71 at " + column + " " + row);
                        break;
                    case 82:
                        slot = spawnEntity((byte) 4, 1);
                       
                        entities[slot].x = (column * tileSize) + 4;
                        entities[slot].y = (row * tileSize) + 4;
                        tileMap[column][row] = tileMap[column][row - 1];
                       
                        System.out.println("spawned enemy 105 at " + column + " " + row);
                        break;
                    case 83:
                        slot = spawnEntity((byte) 5, 1);
                       
                        entities[slot].x = (column * tileSize) + 4;
                        entities[slot].y = (row * tileSize) + 4;
                        tileMap[column][row] = tileMap[column][row - 1];
                       
                        System.out.println("spawned enemy 106 at " + column + " " + row);
                        break;
                    case 84:
                        slot = spawnEntity((byte) 6, 1);
                       
                        entities[slot].x = (column * tileSize) + 4;
                        entities[slot].y = (row * tileSize) + 4;
                        tileMap[column][row] = tileMap[column][row - 1];
                       
                        System.out.println("spawned enemy 107 at " + column + " " + row);
                        break;
                    case 85:
                        slot = spawnEntity((byte) 7, 1);
                       
                        entities[slot].x = (column * tileSize) + 4;
                        entities[slot].y = (row * tileSize) + 4;
                        tileMap[column][row] = tileMap[column][row - 1];
                       
                        System.out.println("spawned enemy 108 at " + column + " " + row);
                        break;
                    // Item markers become pickups whose type equals the tile id; they are
                    // positioned after the switch.
                    case 90:
                        slot = (byte) spawnProjectile(column, row, 0, (byte) 90, (byte) 0);
                        break;
                    case 91:
                        slot = (byte) spawnProjectile(column, row, 0, (byte) 91, (byte) 0);
                        break;
                    case 92:
                        slot = (byte) spawnProjectile(column, row, 0, (byte) 92, (byte) 0);
                        break;
                    case 93:
                        slot = (byte) spawnProjectile(column, row, 0, (byte) 93, (byte) 0);
                        break;
                    case 94:
                        slot = (byte) spawnProjectile(column, row, 0, (byte) 94, (byte) 0);
                        break;
                    case 95:
                        slot = (byte) spawnProjectile(column, row, 0, (byte) 95, (byte) 0);
                        break;
                    case 96:
                        slot = (byte) spawnProjectile(column, row, 0, (byte) 96, (byte) 0);
                        break;
                    case 97:
                        slot = (byte) spawnProjectile(column, row, 0, (byte) 97, (byte) 0);
                        break;
                    case 98:
                        slot = (byte) spawnProjectile(column, row, 0, (byte) 98, (byte) 0);
                        break;
                    default:
                        break;
                }
               
                // The test reads the cell after the switch, where marker cases have already copied
                // the tile above. Pickups sit at the cell centre, (col * 16 + 8, row * 16 + 8).
                if (tileMap[column][row] >= 90 && tileMap[column][row] <= 100)
                {
                    projectiles[slot].x = (column * tileSize) + (tileSize >> 1);
                    projectiles[slot].y = (row * tileSize) + (tileSize >> 1);
                   
                    tileMap[column][row] = tileMap[column][row - 1];
                }
            }
        }
        System.out.println("restarted creatures");
    }

    /**
     * Claims the first entity slot with health 0 and fills it with the stats for the given type
     * and team; returns the slot, or 120 when every slot is live. Position defaults to (160, 160)
     * and callers overwrite it.
     */
    private byte spawnEntity(byte type, int team)
   
    {
        if (guard3 != Guard.values[3])
        {
            return 0;
        }
        byte slot;
        for (slot = 0; slot < 120; slot++)
        {
            if (entities[slot].health == 0)
            {
                break;
            }
        }
       
        if (slot == 120)
        {
            return slot;
        }
       
        // 10 * 16 = 160 px on each axis.
        entities[slot].x = 10;
        entities[slot].y = 10;
        entities[slot].x *= 16;
        entities[slot].y *= 16;
        entities[slot].width = 20;
        entities[slot].height = 20;
       
        entities[slot].z = 0;
       
        entities[slot].vx = 0;
        entities[slot].vy = 0;
        entities[slot].thrust = 0;
        entities[slot].frame = 0;
       
        entities[slot].type = type;
        entities[slot].team = (byte) team;
       
        entities[slot].dirStep = 1;
        entities[slot].rank = 0;
        // Type 0: 100 health, quick (accel 3, speed cap 9), damage 15, 26 by 22 box.
        if (type == 0)
        {
            entities[slot].frameCount = 0;
            entities[slot].frameTicks = 1;
            entities[slot].maxHealth = entities[slot].health = 100;
           
            entities[slot].friction = 1;
           
            entities[slot].accel = 3;
            entities[slot].maxSpeed = 9;
            entities[slot].damage = 15;
           
            entities[slot].dirStep = 2;
           
            entities[slot].width = 26;
            entities[slot].height = 22;
        } else if (type == 1)
        {
            entities[slot].frameCount = 4;
            entities[slot].frameTicks = 2;
            entities[slot].maxHealth = entities[slot].health = 100;
            entities[slot].friction = 1;
           
            entities[slot].accel = 2;
            entities[slot].maxSpeed = 3;
            entities[slot].damage = 30;
            entities[slot].dirStep = 2;
            entities[slot].width = 40;
            entities[slot].height = 32;
        } else if (type == 2)
        {
            entities[slot].frameCount = 4;
            entities[slot].frameTicks = 2;
            entities[slot].maxHealth = entities[slot].health = 100;
            entities[slot].friction = 2;
           
            entities[slot].accel = 3;
            entities[slot].maxSpeed = 4;
            entities[slot].damage = 2;
            entities[slot].damage = 10;
            entities[slot].dirStep = 2;
            entities[slot].width = 18;
            entities[slot].height = 18;
           
            entities[slot].aggression = (byte) (4 + (nextRandom() % 8));
        } else if (type == 3)
        {
            entities[slot].frameCount = 3;
            entities[slot].frameTicks = 1;
            entities[slot].rank = (byte) (nextRandom() % (1 + levelIndex));
            entities[slot].maxHealth = 10 + (levelIndex * 3) + entities[slot].rank;
           
            entities[slot].health = 10 + (levelIndex * 3) + entities[slot].rank;
            entities[slot].maxHealth *= difficulty;
           
            entities[slot].health *= difficulty;
           
            entities[slot].friction = 1;
            entities[slot].accel = 2;
            entities[slot].maxSpeed = 3;
           
            entities[slot].damage = 5;
            entities[slot].aggression = (byte) ((6 + levelIndex + (nextRandom() % 3)) * difficulty);
           
            entities[slot].dirStep = 2;
           
            entities[slot].width = 15;
            entities[slot].height = 15;
        } else if (type == 4)
        {
            entities[slot].frameCount = 3;
            entities[slot].frameTicks = 1;
            entities[slot].rank = (byte) (nextRandom() % (1 + levelIndex));
            entities[slot].maxHealth = 30 + (levelIndex * 4) + entities[slot].rank;
            entities[slot].health = 30 + (levelIndex * 4) + entities[slot].rank;
           
            entities[slot].maxHealth *= difficulty;
           
            entities[slot].health *= difficulty;
            entities[slot].friction = 1;
            entities[slot].accel = 2;
            entities[slot].maxSpeed = 3;
           
            entities[slot].damage = 7;
            entities[slot].aggression = (byte) ((6 + levelIndex + (nextRandom() % 3)) * difficulty);
            entities[slot].dirStep = 2;
           
            entities[slot].width = 20;
            entities[slot].height = 22;
        } else if (type == 5)
        {
            entities[slot].frameCount = 3;
            entities[slot].frameTicks = 1;
            entities[slot].rank = (byte) (nextRandom() % (1 + levelIndex));
            entities[slot].maxHealth = 50 + (levelIndex * 5) + entities[slot].rank;
            entities[slot].health = 50 + (levelIndex * 5) + entities[slot].rank;
           
            entities[slot].maxHealth *= difficulty;
           
            entities[slot].health *= difficulty;
            entities[slot].friction = 1;
            entities[slot].accel = 2;
            entities[slot].maxSpeed = 3;
           
            entities[slot].damage = 10;
            entities[slot].aggression = (byte) ((6 + levelIndex + (nextRandom() % 3)) * difficulty);
           
            entities[slot].dirStep = 2;
           
            entities[slot].width = 28;
            entities[slot].height = 25;
        } else if (type == 6)
        {
            entities[slot].frameCount = 3;
            entities[slot].frameTicks = 1;
            entities[slot].rank = (byte) (nextRandom() % (1 + levelIndex));
            entities[slot].maxHealth = 30 + (levelIndex * 5) + entities[slot].rank;
            entities[slot].health = 30 + (levelIndex * 5) + entities[slot].rank;
           
            entities[slot].maxHealth *= difficulty;
           
            entities[slot].health *= difficulty;
           
            entities[slot].friction = 1;
            entities[slot].accel = 2;
            entities[slot].maxSpeed = 3;
           
            entities[slot].damage = 11;
            entities[slot].aggression = (byte) ((6 + levelIndex + (nextRandom() % 3)) * difficulty);
           
            entities[slot].dirStep = 2;
           
            entities[slot].width = 37;
            entities[slot].height = 39;
        } else if (type == 7)
        {
            entities[slot].frameCount = 3;
            entities[slot].frameTicks = 1;
            entities[slot].rank = (byte) (nextRandom() % (1 + levelIndex));
            entities[slot].maxHealth = 50 + (levelIndex * 5) + entities[slot].rank;
            entities[slot].health = 50 + (levelIndex * 5) + entities[slot].rank;
           
            entities[slot].maxHealth *= difficulty;
           
            entities[slot].health *= difficulty;
            entities[slot].friction = 1;
            entities[slot].accel = 2;
            entities[slot].maxSpeed = 3;
           
            entities[slot].damage = 15;
            entities[slot].aggression = (byte) ((6 + levelIndex + (nextRandom() % 3)) * difficulty);
            entities[slot].dirStep = 2;
            entities[slot].width = 62;
            entities[slot].height = 50;
        }
        else if (type == 8)
        {
            entities[slot].frameCount = 3;
            entities[slot].frameTicks = 1;
            entities[slot].rank = (byte) (nextRandom() % (1 + levelIndex));
            entities[slot].maxHealth = 30;
            entities[slot].health = 30;
            entities[slot].friction = 1;
            entities[slot].accel = 2;
            entities[slot].maxSpeed = 3;
           
            entities[slot].damage = 1;
            entities[slot].aggression = (byte) ((6 + levelIndex + (nextRandom() % 3)) * difficulty);
           
            entities[slot].damage = 5;
            entities[slot].dirStep = 2;
           
            entities[slot].width = 14;
            entities[slot].height = 15;
        }
        else
        {
            entities[slot].frameCount = 0;
            entities[slot].frameTicks = 1;
            entities[slot].maxHealth = entities[slot].health = 10;
            entities[slot].friction = 1;
            entities[slot].accel = 0;
            entities[slot].maxSpeed = 0;
            entities[slot].damage = 0;
            entities[slot].dirStep = 2;
            entities[slot].width = 22;
            entities[slot].height = 34;
        }
        // Reset because slots are reused and keep whatever the previous occupant left.
        entities[slot].possessed = 0;
        // Random initial facing, 0 to 14.
        entities[slot].direction = (byte) (nextRandom() % 15);
        entities[slot].gravity = 0;
       
        entities[slot].power = 8;
        // Clears the reused inventory so a new body starts empty.
        for (scratchIndex = 0; scratchIndex < 8; scratchIndex++)
        {
            entities[slot].inventory[scratchIndex][0] = 0;
            entities[slot].inventory[scratchIndex][1] = 0;
        }
       
        return slot;
    }

    /**
     * World x to screen x; a point at cameraX lands on screen column 0.
     */
    private int toScreenX(int o)
   
    {
        if (guard7 != Guard.values[7])
        {
            return 0;
        }
        return (o - cameraX);
    }

    private int toScreenY(int o)
    {
        if (guard5 != Guard.values[5])
        {
            return 0;
        }
        return (o - cameraY);
    }

    /**
     * Moves the camera toward the focus entity, then clamps it to the map. snap 1 jumps straight
     * there; snap 0 eases.
     */
    private void updateCamera(int snap)
   
    {
        if (guard3 != Guard.values[3])
        {
            return;
        }
        // snap 0 moves halfway each frame: camera 100 with target 180 gives 140, then 160, then
        // 170.
        if (snap == 0)
        {
            cameraX += (entities[focusIndex].x - (centerX));
            cameraX /= 2;
           
            cameraY += (entities[focusIndex].y - (centerY));
            cameraY /= 2;
        } else
        {
            cameraX = (entities[focusIndex].x - (centerX));
            cameraY = (entities[focusIndex].y - (centerY));
        }
       
        // x is clamped to 0..mapCols * 16 - screenWidth. The y limit adds one tile, so the view
        // can pass the last row by 16 px. On a map smaller than the screen the upper clamp runs
        // last and leaves a negative value.
        if (cameraX < 0)
        {
            cameraX = 0;
        }
        if (cameraX > (mapCols * tileSize) - (screenWidth))
        {
            cameraX = (mapCols * tileSize) - (screenWidth);
        }
       
        if (cameraY < 0)
        {
            cameraY = 0;
        }
        if (cameraY > (mapRows * tileSize) - (screenHeight) + (1 * tileSize))
        {
            cameraY = (mapRows * tileSize) - (screenHeight) + (1 * tileSize);
        }
       
    }

    /**
     * Draws the visible tiles of one layer and runs per-tile effects. Layer 0 draws floor tiles
     * beneath the entities; layer 1 draws ids 0, 25 to 36, 45 to 47 and 52 to 54 above them. It
     * also rewrites cells and spawns particles and damaging bursts, so it changes game state and
     * must run every gameplay frame.
     */
    private void drawMap(Graphics obj, int layer)
   
    {
        if (guard2 != Guard.values[2])
        {
            return;
        }

        // Pulse steps on every call, whichever layer is drawn.
        if (pulseDirection == 0)
        {
            pulse++;

            if (pulse > 12)
            {
                pulseDirection = 1;
            }
        } else
        {
            pulse--;

            if (pulse < 1)
            {
                pulseDirection = 0;
            }
        }

        byte tileId;
       
        // With cameraX 40 and a 176 px screen: left 2, right 2 + 11 + 1 = 14, offsetX 8. The extra
        // column covers the partly visible tile at the right edge.
        int left = cameraX >> tileShift;
        int top = cameraY >> tileShift;

        int right = (left + (screenWidth >> tileShift)) + 1;
        int bottom = top + (screenHeight >> tileShift);

        // A screen size that is not a multiple of 16 shows one more partial tile.
        if (screenWidth % 16 != 0)
        {
            right++;
        }
        if (screenHeight % 16 != 0)
        {
            bottom++;
        }

        int offsetX = cameraX - (left * tileSize);
        int offsetY = cameraY - (top * tileSize);
       
        // Bounds are clamped to the map size here and again to the array lengths in the loops.
        if (right > mapCols)
        {
            right = mapCols;
        }

        if (bottom > mapRows)
        {
            bottom = mapRows;
        }
       
        for (int col = (left < 0 ? 0 : left); col < (right >= tileMap.length ? tileMap.length : right); col++)
        {
            for (int row = (top < 0 ? 0 : top); row < (bottom >= tileMap[col].length ? tileMap[col].length : bottom); row++)
            {
                tileId = tileMap[col][row];
               
                if (layer == 0)
                {
                    // Layer 0 skips exactly the ids that layer 1 draws, so each tile is drawn
                    // once.
                    if ((tileId < 25 || tileId > 36) && tileId != 0 && tileId != 46 && tileId != 47 && tileId != 45 && tileId != 52 && tileId != 53 && tileId != 54)
                    {
                        // Tiles 20 and 21 pick another picture when the cell above holds 48 or 49.
                        if (tileId == 20)
                        {
                            tileId = (byte) ((tileMap[col][(row - 1)] == ((byte) 48)) ? 62 : 12);
                        } else if (tileId == 21)
                        {
                            tileId = (byte) ((tileMap[col][(row - 1)] == ((byte) 49)) ? 63 : 13);
                        }
                       
                        // The clip confines drawing to one cell, and the whole strip is drawn
                        // shifted left by tileFrames[tileId] tiles so only that column shows. Tile
                        // 10 has column 7, so the strip starts 112 px left of the cell.
                        obj.setClip(((col - left) * tileSize) - offsetX, (row - top) * tileSize - offsetY, tileSize, tileSize);
                        drawImage(obj, mapStrip, ((col - left) * tileSize) - offsetX - (tileFrames[tileId] * tileSize), (row - top) * tileSize - offsetY, (20));
                        // Restore the full-screen clip for everything drawn later.
                        obj.setClip(0, 0, screenWidth, screenHeight);
                    }
                   
                    // Tiles 10, 11 and 68 emit smoke one frame in four, only while effects are on.
                    if (tileId == 10 || tileId == 11 || tileId == 68)
                    {
                        if (effectsEnabled == 1)
                        {
                            if (nextRandom() % 4 == 0)
                            {
                                spawnParticle(6, (col * tileSize) - (2) + (8) + (nextRandom() % 4), (row * tileSize) + (8) - (nextRandom() % 4), 0, -1, -1, 5, 1, 2, 6, 2);
                            }
                        }
                       
                    } else if (tileId == 23)
                    {
                        // Ids 23 and 24 are drawn once and then replaced by 14 and 15 in the map.
                        tileMap[col][row] = 14;
                    } else if (tileId == 24)
                    {
                        tileMap[col][row] = 15;
                    } else if (tileId == 42)
                    {
                        // Small coloured bars on tiles 42 and 49.
                        obj.setColor(0x00FF00);
                        obj.fillRect(((col - left) * tileSize) - offsetX - 4, (row - top) * tileSize - offsetY + 9, 8, 2);
                    } else if (tileId == 49)
                    {
                        obj.setColor(0xFF0000);
                        obj.fillRect(((col - left) * tileSize) - offsetX - 4, (row - top) * tileSize - offsetY + 9, 8, 2);
                    } else if (tileId == 55)
                    {
                        if (effectsEnabled == 1)
                        {
                            if (nextRandom() % 8 == 0)
                            {
                                spawnParticle(7, (col * tileSize) - (10) + (8) + (nextRandom() % 10), ((row - 2) * tileSize) + (2) - (nextRandom() % 4), -2 + (nextRandom() % 5), -2 + (nextRandom() % 5), 2, 7, 1, 4, 4, 3);
                            }
                        }
                    }
                    // Tiles 56 and 57 draw an extra sprite and emit particles even with effects
                    // off, on frames where tick + col + row is divisible by 3.
                    if (tileId == 56 || tileId == 57)
                    {
                        if ((tick + col + row) % 3 == 0)
                        {
                            spawnParticle(9, (col * tileSize) + 6 + (nextRandom() % 4), (row * tileSize) + (nextRandom() % 2), 0, -1, 1, 7, 1, 2, 6, 1);
                           
                            spawnParticle(6, (col * tileSize) + 6 + (nextRandom() % 4), (row * tileSize) - (8), 0, -1, -1, 5, 1, 2, 4, 2);
                        }
                       
                        drawImage(obj, spriteFrames[8][2], ((col - left) * tileSize) - offsetX - 2, (row - top) * tileSize - offsetY, (20));
                    }
                    // Tile 58 triggers a damaging burst every 20th frame, offset by its position,
                    // so entities near it take damage from this draw call.
                    if (tileId == 58)
                    {
                        if ((tick + col + row) % 20 == 0)
                        {
                            spawnBurst((col * tileSize), (row * tileSize) - (8), 24, 10);
                        }
                    }
                    // Tile 44 draws one red pixel whose position jitters at random.
                    if (tileId == 44)
                    {
                        obj.setColor(0xFF0000);
                        int toX = 3;
                       
                        int toY = 9;
                        if (nextRandom() % 10 == 0)
                        {
                            toY = 12;
                        }
                        if (nextRandom() % 10 == 0)
                        {
                            toX += 2;
                        }
                        if (nextRandom() % 5 == 0)
                        {
                            toX += 2;
                        }
                        if (nextRandom() % 2 == 0)
                        {
                            toX += 2;
                        }
                       
                        obj.fillRect(((col - left) * tileSize) - offsetX + toX, (row - top) * tileSize - offsetY + toY, 1, 1);
                    }
                } else
                {
                    // Layer 1 draws the tiles that overlap the entities.
                    if ((tileId >= 25 && tileId <= 36) || tileId == 0 || tileId == 46 || tileId == 47 || tileId == 45 || tileId == 52 || tileId == 53 || tileId == 54)
                    {
                        obj.setClip(((col - left) * tileSize) - offsetX, (row - top) * tileSize - offsetY, tileSize, tileSize);
                        drawImage(obj, mapStrip, ((col - left) * tileSize) - offsetX - (tileFrames[tileId] * tileSize), (row - top) * tileSize - offsetY, (20));
                        obj.setClip(0, 0, screenWidth, screenHeight);
                       
                        // Strips on tiles 28, 54 and 53 flicker at random when the tile to their
                        // left is 52; otherwise they follow pulse.
                        if (tileId == 28)
                        {
                            if (tileMap[col - 1][row] == 52)
                            {
                                if (nextRandom() % 2 == 1)
                                {
                                    obj.setColor(0x808080 + (nextRandom() % 4 * 0x080808));
                                    obj.fillRect(((col - left) * tileSize) - offsetX - 12, (row - top) * tileSize - offsetY + 2, 24, 3);
                                }
                            } else
                            {
                                // At pulse 13 the grey strip is 0x808080 + 13 * 0x080808 =
                                // 0xE8E8E8.
                                obj.setColor(0x808080 + (pulse * 0x080808));
                                obj.fillRect(((col - left) * tileSize) - offsetX - 12, (row - top) * tileSize - offsetY + 2, 24, 3);
                            }
                        } else if (tileId == 54)
                        {
                            if (tileMap[col - 1][row] == 52)
                            {
                                if (nextRandom() % 2 == 1)
                                {
                                    obj.setColor(0x800000 + (nextRandom() % 4 * 0x080000));
                                    obj.fillRect(((col - left) * tileSize) - offsetX - 12, (row - top) * tileSize - offsetY + 2, 24, 3);
                                }
                            } else
                            {
                                obj.setColor(0x800000 + (pulse * 0x080000));
                                obj.fillRect(((col - left) * tileSize) - offsetX - 12, (row - top) * tileSize - offsetY + 2, 24, 3);
                            }
                        } else if (tileId == 53)
                        {
                            if (tileMap[col - 1][row] == 52)
                            {
                                if (nextRandom() % 2 == 1)
                                {
                                    obj.setColor(0x008000 + (nextRandom() % 4 * 0x000800));
                                    obj.fillRect(((col - left) * tileSize) - offsetX - 12, (row - top) * tileSize - offsetY + 2, 24, 3);
                                }
                            } else
                            {
                                obj.setColor(0x008000 + (pulse * 0x000800));
                                obj.fillRect(((col - left) * tileSize) - offsetX - 12, (row - top) * tileSize - offsetY + 2, 24, 3);
                            }
                        } else if (tileId == 32)
                        {
                            obj.setColor(0x00FF00);
                            obj.fillRect(((col - left) * tileSize) - offsetX - 3, (row - top) * tileSize - offsetY + 8, 6, 3);
                        } else if (tileId == 47)
                        {
                            obj.setColor(0xFF0000);
                            obj.fillRect(((col - left) * tileSize) - offsetX - 3, (row - top) * tileSize - offsetY + 8, 6, 3);
                        }
                        else if (tileId == 36)
                        {
                            // Tile 36 sparkles with six random pixels in a 13 by 10 area, only
                            // while effects are on.
                            if (effectsEnabled == 1)
                            {
                                obj.setColor(0x1FF8C9);
                                int x = ((col - left) * tileSize) - offsetX - 7;
                                int y = ((row - top) * tileSize) - offsetY + 7;
                               
                                for (int i = 0; i < 6; i++)
                                {
                                    obj.fillRect(x + (nextRandom() % 13), y + (nextRandom() % 10), 1, 1);
                                }
                            }
                        }
                    }
                   
                    // Tiles 60 and 61 are replaced on the first layer 1 draw, together with the
                    // tile above each.
                    if (tileId == 60)
                    {
                        tileMap[col][row] = 41;
                        tileMap[col][row - 1] = 31;
                    }
                   
                    if (tileId == 61)
                    {
                        tileMap[col][row] = 42;
                        tileMap[col][row - 1] = 32;
                    }
                }
            }
        }
       
    }

    /**
     * Moves control between a small body (type 2 or 3) and a host (type 0 or 1). From a body it
     * takes over the first live, unpossessed host within 32 px on both axes; from a host it leaves
     * it and spawns a body in its place. Returns 1 when control moved, else 0.
     */
    private int convertEntity(int from)
   
    {
        if (guard0 != Guard.values[0])
        {
            return 0;
        }
        int converted = 0;
       
        if (entities[from].type == 2 || entities[from].type == 3)
        {
            for (byte e = 0; e < 120; e++)
            {
                // The first matching host in slot order wins.
                if (entities[e].health > 0 && Math.abs(entities[from].x - entities[e].x) < (32) && Math.abs(entities[from].y - entities[e].y) < (32) && entities[e].possessed == 0 && (entities[e].type == 0 || entities[e].type == 1))
                {
                    // The body's health is parked in the host until it is left; the body's slot is
                    // freed.
                    entities[e].storedHealth = entities[from].health;
                    entities[from].health = 0;
                   
                    // Camera and input follow the player into the host.
                    if (from == playerIndex)
                    {
                        focusIndex = e;
                        playerIndex = e;
                    }
                   
                    entities[e].possessed = 1;
                    entities[e].rank = entities[from].rank;
                    entities[e].team = entities[from].team;
                    entities[e].aggression = entities[from].aggression;
                   
                    for (int slot = 0; slot < 8; slot++)
                    {
                        entities[e].inventory[slot][0] = entities[from].inventory[slot][0];
                        entities[e].inventory[slot][1] = entities[from].inventory[slot][1];
                    }
                   
                    // Setting e to 120 ends the loop after the first takeover.
                    e = 120;
                   
                    converted = 1;
                }
            }
            return converted;
        }
        
        if (entities[from].type == 1 || entities[from].type == 0)
        {
            int hostX = entities[from].x;
            int hostY = entities[from].y;
            byte hostRank = entities[from].rank;
            int storedHealth = entities[from].storedHealth;
           
            // The host drops back to unpossessed and rank 0, but keeps its own health.
            entities[from].possessed = 0;
            entities[from].rank = 0;
           
            byte body;
           
            // Hosts the player does not control: team 0 leaves a type 2 body, other teams a type 3
            // body plus, half the time, another type 3 at the same spot.
            if (from != playerIndex)
            {
                if (entities[from].team == 0)
                {
                    body = spawnEntity((byte) 2, 0);
                } else
                {
                    if ((nextRandom() % 2) == 0)
                    {
                        byte dropped = spawnEntity((byte) 3, 0);
                       
                        entities[dropped].x = hostX;
                        entities[dropped].y = hostY;
                        entities[dropped].rank = hostRank;
                    }
                   
                    body = spawnEntity((byte) 3, 0);
                }
            } else
            {
                body = spawnEntity((byte) 2, 0);
                focusIndex = body;
                playerIndex = body;
            }
           
            // Inventory moves to the new body and the host's slots are cleared.
            for (int slot = 0; slot < 8; slot++)
            {
                entities[body].inventory[slot][0] = entities[from].inventory[slot][0];
                entities[body].inventory[slot][1] = entities[from].inventory[slot][1];
                entities[from].inventory[slot][0] = 0;
                entities[from].inventory[slot][1] = 0;
            }
           
            converted = 1;
           
            entities[body].x = hostX;
            entities[body].y = hostY;
            entities[body].rank = hostRank;
           
            // The parked health replaces spawnEntity's starting health.
            entities[body].health = storedHealth;
            return converted;
        }
       
        return converted;
    }

    /**
     * Anchors use the MIDP Graphics flags: 20 is TOP|LEFT, 3 centre, 33 BOTTOM|HCENTER, 36
     * BOTTOM|LEFT, 40 BOTTOM|RIGHT and 24 TOP|RIGHT.
     */
    private static void drawImage(Graphics obj, Image image, int x, int y, int anchor)
   
    {
        if (guard3 != Guard.values[3])
        {
            return;
        }
        obj.drawImage(image, x, y, anchor);
    }

    /**
     * Turns the input flags into the player's direction and thrust for this frame, and handles
     * pausing, switching bodies, dropping items and fire requests.
     */
    private void handlePlayerInput()
   
    {
        if (guard7 != Guard.values[7])
        {
            return;
        }
        // With no direction key the player coasts and friction slows it.
        entities[playerIndex].thrust = 0;
       
        // Opens the pause menu with the cursor on its first row.
        if (softKeyPressed)
        {
            setScreenState(1);
           
            menuCursor = 1;
            softKeyPressed = false;
        }
       
        // Key 0 first tries to switch bodies; only when that fails does it step the active slot,
        // wrapping 7 to 0.
        if (key0Released)
        {
            if (convertEntity(playerIndex) == 0)
            {
                activeSlot++;
               
                if (activeSlot >= 8)
                {
                    activeSlot = 0;
                }
                sound.play(4);
            }
            key0Released = false;
        }
       
        if (poundReleased)
        {
            poundReleased = false;
        }
       
        // Directions use a 16-step compass: 0 up, 4 right, 8 down, 12 left. Type 8 keeps its
        // facing on up and only thrusts.
        if (upHeld || key2Held || upBuffered || key2Buffered)
        {
            if (entities[playerIndex].type != 8)
            {
                entities[playerIndex].direction = 0;
            }
            entities[playerIndex].thrust = 1;
        }
       
        if (rightHeld || key6Held || rightBuffered || key6Buffered)
        {
            if (entities[playerIndex].type != 8)
            {
                entities[playerIndex].direction = 4;
                entities[playerIndex].thrust = 1;
            } else
            {
                // Type 8 turns one step per frame instead of moving, wrapping 15 to 0.
                entities[playerIndex].direction++;
               
                if (entities[playerIndex].direction > 15)
                {
                    entities[playerIndex].direction = 0;
                }
            }
        }
       
        if (downHeld || key8Held || downBuffered || key8Buffered)
        {
            if (entities[playerIndex].type != 8)
            {
                entities[playerIndex].direction = 8;
                entities[playerIndex].thrust = 1;
            } else
            {
                // Type 8 reverses along its facing.
                entities[playerIndex].thrust = -1;
            }
        }
       
        if (leftHeld || key4Held || leftBuffered || key4Buffered)
        {
            if (entities[playerIndex].type != 8)
            {
                entities[playerIndex].direction = 12;
                entities[playerIndex].thrust = 1;
            } else
            {
                // Type 8 turns the other way, wrapping 0 to 15.
                entities[playerIndex].direction--;
               
                if (entities[playerIndex].direction < 0)
                {
                    entities[playerIndex].direction = 15;
                }
            }
        }
       
        // drop the item in the active slot where the player stands
        if ((key9Held || key9Buffered) && entities[playerIndex].inventory[activeSlot][0] != 0)
        {
            spawnProjectile(entities[playerIndex].x, entities[playerIndex].y, 0, entities[playerIndex].inventory[activeSlot][0], (byte) 0);
            entities[playerIndex].inventory[activeSlot][0] = 0;
            entities[playerIndex].inventory[activeSlot][1] = 0;
        }
       
        // Diagonals are checked after the single directions so they override them; key 5 counts as
        // down here.
        if (entities[playerIndex].type != 8)
        {
            if ((key2Held && key6Held) || (upHeld && rightHeld) || (key2Buffered && key6Buffered) || (upBuffered && rightBuffered))
            {
                entities[playerIndex].direction = 2;
                entities[playerIndex].thrust = 1;
            }
            if (((key8Held || key5Held) && key6Held) || (downHeld && rightHeld) || ((key8Buffered || key5Buffered) && key6Buffered) || (downBuffered && rightBuffered))
            {
                entities[playerIndex].direction = 6;
                entities[playerIndex].thrust = 1;
            }
            if (((key8Held || key5Held) && key4Held) || (downHeld && leftHeld) || ((key8Buffered || key5Buffered) && key4Buffered) || (downBuffered && leftBuffered))
            {
                entities[playerIndex].direction = 10;
                entities[playerIndex].thrust = 1;
            }
            if ((key2Held && key4Held) || (upHeld && leftHeld) || (key2Buffered && key4Buffered) || (upBuffered && leftBuffered))
            {
                entities[playerIndex].direction = 14;
                entities[playerIndex].thrust = 1;
            }
        }
       
        // Cooldown 1 asks updateEntities to call fireShot on its next pass; a weapon still cooling
        // down ignores the request.
        if (useItemPressed)
        {
            if (entities[playerIndex].cooldown == 0)
            {
                entities[playerIndex].cooldown = 1;
            }
        }
       
        // Buffered flags are consumed each frame. Held flags are left for the key release to
        // clear.
        key9Buffered = key8Buffered = key6Buffered = key5Buffered = key4Buffered = key2Buffered = false;
        rightBuffered = leftBuffered = downBuffered = upBuffered = false;
    }

    /**
     * One physics step. accelX and accelY enable acceleration on x and y separately, which lets
     * updateEntity retry with one axis off.
     */
    private void updateEntityMotion(Entity e, byte accelX, byte accelY, int index)
   
    {
        if (guard6 != Guard.values[6])
        {
            return;
        }
        // Acceleration and animation only run while thrusting; without thrust the entity only
        // coasts.
        if (e.thrust != 0)
        {
            // Frame wraps at frameCount * frameTicks: with 4 frames shown for 2 ticks each it runs
            // 0 to 7, drawn as image frame / 2.
            e.frame++;
            if (e.frame >= (e.frameCount * e.frameTicks))
            {
                e.frame = 0;
            }
           
            // direction / dirStep gives an octant: 0 up, 1 up-right, 2 right, 3 down-right, 4
            // down, 5 down-left, 6 left, 7 up-left. Direction 6 with dirStep 2 is octant 3, adding
            // accel to both vx and vy.
            switch ((e.direction / e.dirStep))
            {
                case 0:
                    if (accelY == 1)
                    {
                        e.vy -= (e.accel * e.thrust);
                    }
                    break;
                case 1:
                    if (accelX == 1)
                    {
                        e.vx += (e.accel * e.thrust);
                    }
                   
                    if (accelY == 1)
                    {
                        e.vy -= (e.accel * e.thrust);
                    }
                    break;
                case 2:
                    if (accelX == 1)
                    {
                        e.vx += (e.accel * e.thrust);
                    }
                    break;
                case 3:
                    if (accelX == 1)
                    {
                        e.vx += (e.accel * e.thrust);
                    }
                    if (accelY == 1)
                    {
                        e.vy += (e.accel * e.thrust);
                    }
                    break;
                case 4:
                    if (accelY == 1)
                    {
                        e.vy += (e.accel * e.thrust);
                    }
                    break;
                case 5:
                    if (accelX == 1)
                    {
                        e.vx -= (e.accel * e.thrust);
                    }
                    if (accelY == 1)
                    {
                        e.vy += (e.accel * e.thrust);
                    }
                    break;
                case 6:
                    if (accelX == 1)
                    {
                        e.vx -= (e.accel * e.thrust);
                    }
                    break;
                case 7:
                    if (accelX == 1)
                    {
                        e.vx -= (e.accel * e.thrust);
                    }
                    if (accelY == 1)
                    {
                        e.vy -= (e.accel * e.thrust);
                    }
                    break;
                default:
                    break;
            }
           
            // Each axis is capped separately, so a diagonal can reach maxSpeed on both axes at
            // once.
            byte maxSpeed = e.maxSpeed;
           
            if (e.vx > maxSpeed)
            {
                e.vx = maxSpeed;
            }
            if (e.vy > maxSpeed)
            {
                e.vy = maxSpeed;
            }
           
            if (e.vx < -(maxSpeed))
            {
                e.vx = (byte) (-maxSpeed);
            }
            if (e.vy < -(maxSpeed))
            {
                e.vy = (byte) (-maxSpeed);
            }
        }
       
        // Friction applies on even frames only and stops at zero: vx 3 with friction 2 becomes 1,
        // then 0.
        if (tick % 2 == 0)
        {
            if (e.vx > 0)
            {
                e.vx -= e.friction;
                if (e.vx < 0)
                {
                    e.vx = 0;
                }
            }
           
            if (e.vx < 0)
            {
                e.vx += e.friction;
                if (e.vx > 0)
                {
                    e.vx = 0;
                }
            }
           
            if (e.vy > 0)
            {
                e.vy -= e.friction;
                if (e.vy < 0)
                {
                    e.vy = 0;
                }
            }
           
            if (e.vy < 0)
            {
                e.vy += e.friction;
                if (e.vy > 0)
                {
                    e.vy = 0;
                }
            }
        }
       
        // Gravity here adds to vy, a push toward the bottom of the screen.
        e.vy += e.gravity;
       
        // Airborne thrusting entities hold their frame, undoing the increment above.
        if (e.z > 0 && e.type < 10 && e.thrust != 0)
        {
            e.frame--;
            if (e.frame < 0)
            {
                e.frame = 0;
            }
        }
       
        // Height velocity drops by one per frame; type 2 bodies only on two frames in four, so
        // they fall more slowly.
        if ((tick % 4 <= 1 || e.type != 2))
        {
            e.vz--;
        }
       
        if (e.vx == 0 && e.vy == 0 && index == playerIndex)
        {
            e.frame = 0;
        }
       
        e.x += e.vx;
        e.y += e.vy;
        e.z += e.vz;
       
        // Landing: type 15 bounces with its downward speed minus 2 (vz -5 gives 3); everything
        // else stops.
        if (e.z < 0)
        {
            e.vz = (e.type == 15 && e.vz < 0) ? (byte) Math.max((-e.vz) - 2, (0)) : 0;
           
            e.z = 0;
        }
       
        // A bouncy entity that is moving on the ground hops again with vz 3.
        if (e.z == 0 && e.vz == 0 && e.bouncy)
        {
            if (e.vx != 0 || e.vy != 0)
            {
                e.vz = 3;
            }
        }
       
    }

    /**
     * Spawns a shot for entity u and sets its cooldown. Team 0 type 2 bodies fire the weapon in
     * slot activeSlot of their own inventory; team 1 entities fire one fixed shot type. The shot
     * then records its shooter and team and gets default damage and lifetime where none were set.
     */
    private void fireShot(byte u)
   
    {
        if (guard5 != Guard.values[5])
        {
            return;
        }
        // The player cannot fire with item 90 selected or outside a type 2 body; clearing the
        // cooldown drops the request.
        if (u == playerIndex)
        {
            if (entities[u].inventory[activeSlot][0] == 90 || entities[u].type != 2)
            {
                entities[u].cooldown = 0;
               
                return;
            }
            combo++;
        }

        int rankBonus = entities[u].rank;

        // The player's rank counts for half.
        if (u == playerIndex)
        {
            rankBonus = entities[u].rank / 2;
        }
       
        // 80 means no slot was taken, and every use of p below checks for it.
        int p = 80;
       
        if (entities[u].team == 0)
        {
            if (entities[u].type == 2)
            {
                int octant = entities[u].direction / 2;
               
                // Item 95: shot type 10 at speed 9, cooldown 9, 20 damage. Lifetime is 8 + power +
                // 5 * rankBonus; power starts at 8 in spawnEntity, so a player of rank 4 (bonus 2)
                // gets 26 frames.
                if (entities[u].inventory[activeSlot][0] == 95)
                {
                    p = spawnProjectile(entities[u].x + muzzleOffsets[octant][0] + nextRandom() % 2 - 1, entities[u].y + muzzleOffsets[octant][1] - nextRandom() % 2, octant, (byte) 10, (byte) 9);
                    entities[u].cooldown = 9;
                   
                    if (p < 80)
                    {
                        projectiles[p].damage = 20;
                        projectiles[p].health = 8 + entities[u].power + (rankBonus * 5);
                        sound.play(5);
                    }
                }
               
                // Item 96: type 11, cooldown 2, 2 damage, wide jitter.
                if (entities[u].inventory[activeSlot][0] == 96)
                {
                    p = spawnProjectile(entities[u].x + muzzleOffsets[octant][0] + nextRandom() % 7 - 3, entities[u].y + muzzleOffsets[octant][1] - nextRandom() % 7, octant, (byte) 11, (byte) 9);
                    entities[u].cooldown = 2;
                   
                    if (p < 80)
                    {
                        projectiles[p].damage = 2;
                        projectiles[p].health = 8 + entities[u].power + (rankBonus * 5);
                        sound.play(12);
                    }
                }
                // Item 97: type 12 at speed 8, cooldown 19, 30 damage; updateProjectiles gives
                // type 12 a smoke trail and a burst on impact.
                if (entities[u].inventory[activeSlot][0] == 97)
                {
                    p = spawnProjectile(entities[u].x + muzzleOffsets[octant][0] + nextRandom() % 2 - 1, entities[u].y + muzzleOffsets[octant][1] - nextRandom() % 2, octant, (byte) 12, (byte) 8);
                    entities[u].cooldown = 19;
                   
                    if (p < 80)
                    {
                        projectiles[p].damage = 30;
                        projectiles[p].health = 8 + entities[u].power + (rankBonus * 5);
                        sound.play(3);
                    }
                }
                // Item 91: type 13 spread 4 px each way, a fixed 8-frame life and 6 animation
                // frames. Frame -1 makes the first motion step show frame 0.
                if (entities[u].inventory[activeSlot][0] == 91)
                {
                    p = spawnProjectile(entities[u].x + muzzleOffsets[octant][0] + nextRandom() % 8 - 4, entities[u].y + muzzleOffsets[octant][1] + nextRandom() % 8 - 4, octant, (byte) 13, (byte) 9);
                    entities[u].cooldown = 2;
                   
                    if (p < 80)
                    {
                        projectiles[p].damage = 3;
                        projectiles[p].frameCount = 6;
                        projectiles[p].frameTicks = 1;
                        projectiles[p].health = 8;
                        projectiles[p].frame = -1;
                        sound.play(2);
                    }
                }
                // Item 92: type 14 at speed 6, cooldown 4, 4 damage, 2-frame animation.
                if (entities[u].inventory[activeSlot][0] == 92)
                {
                    p = spawnProjectile(entities[u].x + muzzleOffsets[octant][0] + nextRandom() % 2 - 1, entities[u].y + muzzleOffsets[octant][1] - nextRandom() % 2, octant, (byte) 14, (byte) 6);
                   
                    entities[u].cooldown = 4;
                   
                    if (p < 80)
                    {
                        projectiles[p].frameCount = 2;
                        projectiles[p].frameTicks = 2;
                        projectiles[p].damage = 4;
                        projectiles[p].health = 8 + entities[u].power + (rankBonus * 5);
                        sound.play(5);
                    }
                }
               
                // Item 93: type 15 gets its velocity from spawnProjectile, vz 5 lifts it, and
                // thrust 0 stops further acceleration, so it arcs, bounces and slides to a stop
                // under friction 1 within 50 frames.
                if (entities[u].inventory[activeSlot][0] == 93)
                {
                    p = spawnProjectile(entities[u].x + muzzleOffsets[octant][0] + nextRandom() % 2 - 1, entities[u].y + muzzleOffsets[octant][1] - nextRandom() % 2, octant, (byte) 15, (byte) 8);
                   
                    entities[u].cooldown = 19;
                   
                    if (p < 80)
                    {
                        projectiles[p].vz = 5;
                        projectiles[p].damage = 15;
                        projectiles[p].health = 50;
                       
                        projectiles[p].friction = 1;
                        projectiles[p].thrust = 0;
                        sound.play(3);
                    }
                }
               
                // Item 94: type 16, cooldown 29, 40 damage; on impact updateProjectiles bursts it
                // with radius 80.
                if (entities[u].inventory[activeSlot][0] == 94)
                {
                    p = spawnProjectile(entities[u].x + muzzleOffsets[octant][0] + nextRandom() % 2 - 1, entities[u].y + muzzleOffsets[octant][1] - nextRandom() % 2, octant, (byte) 16, (byte) 4);
                    entities[u].cooldown = 29;
                   
                    if (p < 80)
                    {
                        projectiles[p].damage = 40;
                        projectiles[p].health = 8 + entities[u].power + (rankBonus * 5);
                    }
                }
            }
        } else if (entities[u].team == 1)
        {
            // Team 1 fires type 24 at speed 7 along its octant with cooldown 24; damage is 5, or
            // 10 from type 4 and 15 from type 5.
            p = spawnProjectile(entities[u].x + nextRandom() % 2 + 1, entities[u].y - 3 - (nextRandom() % 2), entities[u].direction / 2, (byte) 24, (byte) 7);
            entities[u].cooldown = 24;
           
            if (p < 80)
            {
                projectiles[p].frameCount = 3;
                projectiles[p].frameTicks = 1;
                projectiles[p].damage = 5;
               
                if (entities[u].type == 4)
                {
                    projectiles[p].damage = 10;
                }
                if (entities[u].type == 5)
                {
                    projectiles[p].damage = 15;
                }
               
                projectiles[p].health = 8 + entities[u].power + (rankBonus * 5);
                sound.play(11);
            }
        }
       
        if (p < 80)
        {
            projectiles[p].team = entities[u].team;
           
            // The shot's rank field holds the shooter's slot; scoring and trail colours read it
            // back.
            projectiles[p].rank = u;
           
            // Defaults for shots from bodies, applied only to fields the weapon code left at their
            // spawn values.
            if (entities[u].type == 2 || entities[u].type == 3)
            {
                if (projectiles[p].friction != 1)
                {
                    projectiles[p].friction = 0;
                }
               
                if (projectiles[p].damage == 0)
                {
                    projectiles[p].damage = entities[u].damage + (rankBonus * 5);
                }
                projectiles[p].team = entities[u].team;
               
                if (projectiles[p].health == 0)
                {
                    projectiles[p].health = 8 + entities[u].power + (rankBonus * 5);
                }
               
                projectiles[p].width = 4;
                projectiles[p].height = 4;
               
                projectiles[p].gravity = 1;
            }
           
            projectiles[p].gravity = 0;
        }
       
    }

    /**
     * AI for a non-player entity u: it may steer toward a point near the focus entity, wander,
     * stop, or request a shot. Directions are worked out as octants 0 to 7 and doubled into the
     * 16-step compass.
     */
    private void chooseDirection(byte u)
   
    {
        if (guard5 != Guard.values[5])
        {
            return;
        }
        // Below 5 health an entity keeps its last direction and thrust.
        if (entities[u].health < 5)
        {
            return;
        }
       
        if (entities[u].type == 3 || entities[u].type == 2 || entities[u].type == 4 || entities[u].type == 5 || entities[u].type == 6 || entities[u].type == 7 || entities[u].type == 8 || entities[u].possessed != 0)
        {
            // Steers with chance aggression / 25 per frame, so aggression 16 steers 16 frames in
            // 25.
            if ((nextRandom() % 25) < entities[u].aggression)
            {
                entities[u].direction = 0;
               
                // Type 8 aims straight at the focus entity every time it steers.
                if (entities[u].type == 8)
                {
                     entities[u].targetX = entities[focusIndex].x;
                     entities[u].targetY = entities[focusIndex].y;
                }
                else
                {
                    // Others refresh the target on every tenth frame, scattered -24 to 23 px on
                    // each axis.
                    if (tick % 10 == 0)
                    {
                        entities[u].targetX = entities[focusIndex].x;
                        entities[u].targetY = entities[focusIndex].y;
                       
                        entities[u].targetY += (-1 * 24) + nextRandom() % (24 * 2);
                        entities[u].targetX += (-1 * 24) + nextRandom() % (24 * 2);
                    }
                }
               
                // Diagonals first: an entity at (100, 100) with target (150, 60) gets octant 1,
                // up-right.
                if (entities[u].x < entities[u].targetX && entities[u].y < entities[u].targetY)
                {
                    entities[u].direction = 3;
                }
                if (entities[u].x > entities[u].targetX && entities[u].y < entities[u].targetY)
                {
                    entities[u].direction = 5;
                }
                if (entities[u].x < entities[u].targetX && entities[u].y > entities[u].targetY)
                {
                    entities[u].direction = 1;
                }
                if (entities[u].x > entities[u].targetX && entities[u].y > entities[u].targetY)
                {
                    entities[u].direction = 7;
                }
               
                // Still 0 means aligned on one axis; then a single axis picks right, left, down or
                // up, with the vertical checks run last.
                if (entities[u].direction == 0)
                {
                    if (entities[u].x < entities[u].targetX)
                    {
                        entities[u].direction = 2;
                    }
                   
                    if (entities[u].x > entities[u].targetX)
                    {
                        entities[u].direction = 6;
                    }
                   
                    if (entities[u].y < entities[u].targetY)
                    {
                        entities[u].direction = 4;
                    }
                   
                    if (entities[u].y > entities[u].targetY)
                    {
                        entities[u].direction = 0;
                    }
                }
               
                // Octant 1 becomes direction 2; the clamps keep the result within 0 to 15.
                entities[u].direction *= 2;
                if ((entities[u].direction) > 15)
                {
                    entities[u].direction = 15;
                }
                if ((entities[u].direction) < 0)
                {
                    entities[u].direction = 0;
                }
               
                entities[u].thrust = 1;
            }
           
            // One frame in 20 picks a random octant and moves.
            if ((nextRandom() % 20) == 1)
            {
                entities[u].direction = (byte) (nextRandom() % 8 * 2);
                entities[u].thrust = 1;
            }

            // Type 2 entities sometimes stop while the player stands still and no enemies are on
            // screen.
            if (entities[u].type == 2)
            {
                if (entities[playerIndex].thrust == 0 && aggroCount == 0)
                {
                    if ((nextRandom() % 5) == 1)
                    {
                        entities[u].thrust = 0;
                    }
                }
            }
           
            if ((nextRandom() % 40) == 1)
            {
                entities[u].thrust = 0;
            }
            // Fire request: at difficulty 2 it needs nextRandom() % 60 < aggression and at least
            // one entity not on team 0 visible last frame. updateEntities fires it on the next
            // frame, because chooseDirection runs after that frame's cooldown check.
            if ((nextRandom() % (80 - (difficulty * 10)))
                    < entities[u].aggression && entities[u].cooldown == 0 && aggroCount > 0)
            {
                entities[u].cooldown = 1;
            }
        }
       
    }

    /**
     * Takes a projectile slot for a short effect and overrides its motion and animation fields.
     * life becomes its health, which updateProjectiles counts down each frame. Returns the slot,
     * or 80 when the pool is full.
     */
    private int spawnParticle(int type, int x, int y, int dx, int dy, int gravity, int life, int speed, int maxSpeed, int frameCount, int frameTicks)
   
    {
        if (guard5 != Guard.values[5])
        {
            return 0;
        }
        int slot;
       
        if ((slot = spawnProjectile(x, y, 0, (byte) type, (byte) speed)) < 80)
        {
            projectiles[slot].type = (byte) type;
           
            projectiles[slot].vx = (byte) dx;
           
            projectiles[slot].vy = (byte) dy;
           
            projectiles[slot].gravity = (byte) gravity;
           
            projectiles[slot].health = (byte) life;
           
            projectiles[slot].accel = (byte) speed;
            projectiles[slot].maxSpeed = (byte) maxSpeed;
           
            projectiles[slot].frameCount = (byte) frameCount;
            projectiles[slot].frameTicks = (byte) frameTicks;
        }
       
        return slot;
    }

    /**
     * Moves entity u one step with tile collision, applies tile triggers under it and, for a team
     * 0 player, contact with other entities. Collision is found by trial moves: the full move,
     * then with x acceleration off, then with y off; the outcome sets canMoveX and canMoveY for
     * the real move.
     */
    private void updateEntity(byte u)
   
    {
        if (guard4 != Guard.values[4])
        {
            return;
        }
        Hitbox hb = new Hitbox();

        byte tile;
        
        int oldX, oldY, oldZ;
        byte oldVx, oldVy, oldVz;
        int oldFrame;
        
        // Saved so each trial can be undone exactly.
        oldX = entities[u].x;
        oldY = entities[u].y;
        oldZ = entities[u].z;
        oldVx = entities[u].vx;
        oldVy = entities[u].vy;
        oldVz = entities[u].vz;
        oldFrame = entities[u].frame;
       
        entities[u].canMoveX = 1;
        entities[u].canMoveY = 1;
       
        // First trial with both axes free.
        updateEntityMotion(entities[u], (byte) 1, (byte) 1, u);
        
        // Trial speeds are kept for the hop height below.
        byte trialVx = entities[u].vx;
        byte trialVy = entities[u].vy;
        
        hb.width = entities[u].width;
        hb.height = entities[u].height;
        
        hb.x = entities[u].x;
        hb.y = entities[u].y;
        
        // -1 from probeTiles means no solid tile was hit.
        if ((tile = probeTiles(hb, u, 0, 0)) != -1)
        {
            // Tiles 101 and 102 end the level: the results screen opens with 1.2 s of ignored
            // keys.
            if (u == playerIndex && (tile == 101 || tile == 102))
            {
                transitionDeadline = System.currentTimeMillis() + (1200);
                sound.play(14);
                setScreenState(11);
            }
            // Retry with x acceleration off and x speed cleared.
            entities[u].x = oldX;
            entities[u].y = oldY;
            entities[u].vx = 0;
            entities[u].vy = oldVy;
            entities[u].frame = oldFrame;
            updateEntityMotion(entities[u], (byte) 0, (byte) 1, u);
            hb.width = entities[u].width;
            hb.height = entities[u].height;
            hb.x = entities[u].x;
            hb.y = entities[u].y;
            
            // Still blocked, so y is blocked; retry with y off instead.
            if ((tile = probeTiles(hb, u, 0, 0)) != -1)
            {
                if (u == playerIndex && (tile == 101 || tile == 102))
                {
                    setScreenState(11);
                }
                entities[u].canMoveY = 0;
                entities[u].x = oldX;
                entities[u].y = oldY;
                entities[u].vx = oldVx;
                entities[u].vy = 0;
                entities[u].frame = oldFrame;
                updateEntityMotion(entities[u], (byte) 1, (byte) 0, u);
                hb.width = entities[u].width;
                hb.height = entities[u].height;
                hb.x = entities[u].x;
                hb.y = entities[u].y;
                
                // Blocked both ways, so neither axis may move.
                if ((tile = probeTiles(hb, u, 0, 0)) != -1)
                {
                    entities[u].canMoveX = 0;
                }
               
                if (u == playerIndex && (tile == 101 || tile == 102))
                {
                    setScreenState(11);
                }
            } else
            {
                // Moving without x succeeded, so only x was blocked.
                entities[u].canMoveX = 0;
            }
        }
       
        // Undo the trials; only the real move below changes the entity.
        entities[u].x = oldX;
        entities[u].y = oldY;
        entities[u].z = oldZ;
        entities[u].vx = oldVx;
        entities[u].vy = oldVy;
        entities[u].vz = oldVz;
        entities[u].frame = oldFrame;
       
        if (entities[u].canMoveX == 0)
        {
            entities[u].vx = 0;
           
            if ((entities[u].z == 0 && entities[u].type == 0))
            {
                // Type 0 hops when it bumps a wall. The shift binds after the addition, so a trial
                // speed of 9 gives (2 + 9) >> 2 = 2 and a speed of 1 gives 0.
                entities[u].vz = (byte) (2 + Math.abs((Math.abs(oldVx) > Math.abs(oldVy)) ? trialVx : trialVy) >> 2);
            }
        }
       
        if (entities[u].canMoveY == 0)
        {
            entities[u].vy = 0;
           
            if ((entities[u].z == 0 && entities[u].type == 0))
            {
                entities[u].vz = (byte) (2 + Math.abs((Math.abs(oldVx) > Math.abs(oldVy)) ? trialVx : trialVy) >> 2);
            }
        }
       
        // Type 3 hops at random on the ground, about one frame in 44 on levelIndex 2.
        if (entities[u].type == 3 && nextRandom() % (50 - (levelIndex * 3)) == 0 && entities[u].z == 0)
        {
            entities[u].vz = (byte) (2 + nextRandom() % 3);
        }
       
        // The real move, with acceleration on the free axes only.
        updateEntityMotion(entities[u], entities[u].canMoveX, entities[u].canMoveY, u);
       
        // Triggers use the cell 4 px above the entity's position: (100, 70) reads cell (6, 4).
        int xs = entities[u].x >> tileShift;
        int ys = (entities[u].y - (4)) >> tileShift;
       
        // Tiles 46 and 47 change only when the player touches them while holding item 98;
        // otherwise the player hears sound 19.
        if (46 == tileMap[xs][ys])
        {
            if (1 == hasItem(98, playerIndex) && u == playerIndex)
            {
                tileMap[xs][ys] = 31;
                tileMap[xs + 1][ys] = 32;
               
                tileMap[xs][ys + 1] = 41;
                tileMap[xs + 1][ys + 1] = 42;
            } else { if (u == playerIndex) { sound.play(19); } }
        } else if (47 == tileMap[xs][ys])
        {
            if (1 == hasItem(98, playerIndex) && u == playerIndex)
            {
                tileMap[xs - 1][ys] = 31;
                tileMap[xs][ys] = 32;
               
                tileMap[xs - 1][ys + 1] = 41;
                tileMap[xs][ys + 1] = 42;
            } else { if (u == playerIndex) { sound.play(19); } }
        } else if (20 == tileMap[xs][ys])
        {
            // Tile 20 with 48 above needs item 98 as well; without 48 above, any entity stepping
            // on it rewrites the five rows around it.
            if (48 == tileMap[xs][ys - 1])
            {
                if (1 == hasItem(98, playerIndex) && u == playerIndex)
                {
                    tileMap[xs][ys - 1] = 41;
                    tileMap[xs + 1][ys - 1] = 42;
                   
                    tileMap[xs][ys - 2] = 31;
                    tileMap[xs + 1][ys - 2] = 32;
                } else { if (u == playerIndex) { sound.play(19); } }
            } else
            {
                sound.play(1);
               
                tileMap[xs][ys + 1] = 16;
                tileMap[xs + 1][ys + 1] = 17;
                tileMap[xs][ys] = 6;
                tileMap[xs + 1][ys] = 7;
                tileMap[xs][ys - 1] = 23;
                tileMap[xs + 1][ys - 1] = 24;
                tileMap[xs][ys - 2] = 9;
                tileMap[xs + 1][ys - 2] = 8;
                tileMap[xs][ys - 3] = 18;
                tileMap[xs + 1][ys - 3] = 19;
            }
        } else if (21 == tileMap[xs][ys])
        {
            // Tile 21 mirrors tile 20, with the pair's other half one column to the left.
            if (49 == tileMap[xs][ys - 1])
            {
                if (1 == hasItem(98, playerIndex) && u == playerIndex)
                {
                    tileMap[xs - 1][ys - 1] = 41;
                    tileMap[xs][ys - 1] = 42;
                   
                    tileMap[xs - 1][ys - 2] = 31;
                    tileMap[xs][ys - 2] = 32;
                } else { if (u == playerIndex) { sound.play(19); } }
            } else
            {
                sound.play(1);
               
                tileMap[xs - 1][ys + 1] = 16;
                tileMap[xs][ys + 1] = 17;
                tileMap[xs - 1][ys] = 6;
                tileMap[xs][ys] = 7;
                tileMap[xs - 1][ys - 1] = 23;
                tileMap[xs][ys - 1] = 24;
                tileMap[xs - 1][ys - 2] = 9;
                tileMap[xs][ys - 2] = 8;
                tileMap[xs - 1][ys - 3] = 18;
                tileMap[xs][ys - 3] = 19;
            }
        } else if (18 == tileMap[xs][ys] && isOccupied(xs + 1, ys + 2) == 0)
        {
            sound.play(0);
           
            tileMap[xs][ys] = 9;
            tileMap[xs + 1][ys] = 8;
            tileMap[xs][ys + 1] = 9;
            tileMap[xs + 1][ys + 1] = 8;
            tileMap[xs][ys + 2] = 60;
            tileMap[xs + 1][ys + 2] = 61;
            tileMap[xs][ys + 3] = 20;
            tileMap[xs + 1][ys + 3] = 21;
            tileMap[xs][ys + 4] = 1;
            tileMap[xs + 1][ys + 4] = 2;
        } else if (19 == tileMap[xs][ys] && isOccupied(xs, ys + 2) == 0)
        {
            sound.play(0);
           
            tileMap[xs - 1][ys] = 9;
            tileMap[xs][ys] = 8;
            tileMap[xs - 1][ys + 1] = 9;
            tileMap[xs][ys + 1] = 8;
            tileMap[xs - 1][ys + 2] = 60;
            tileMap[xs][ys + 2] = 61;
            tileMap[xs - 1][ys + 3] = 20;
            tileMap[xs][ys + 3] = 21;
            tileMap[xs - 1][ys + 4] = 1;
            tileMap[xs][ys + 4] = 2;
        } else if (31 == tileMap[xs][ys])
        {
            sound.play(1);
            tileMap[xs][ys - 1] = 18;
            tileMap[xs + 1][ys - 1] = 19;
            tileMap[xs][ys] = 9;
            tileMap[xs + 1][ys] = 8;
            tileMap[xs][ys + 1] = 23;
            tileMap[xs + 1][ys + 1] = 24;
            tileMap[xs][ys + 2] = 6;
            tileMap[xs + 1][ys + 2] = 7;
            tileMap[xs][ys + 3] = 16;
            tileMap[xs + 1][ys + 3] = 17;
        } else if (32 == tileMap[xs][ys])
        {
            sound.play(1);
            tileMap[xs - 1][ys - 1] = 18;
            tileMap[xs][ys - 1] = 19;
            tileMap[xs - 1][ys] = 9;
            tileMap[xs][ys] = 8;
            tileMap[xs - 1][ys + 1] = 23;
            tileMap[xs][ys + 1] = 24;
            tileMap[xs - 1][ys + 2] = 6;
            tileMap[xs][ys + 2] = 7;
            tileMap[xs - 1][ys + 3] = 16;
            tileMap[xs][ys + 3] = 17;
        } else if (16 == tileMap[xs][ys] && isOccupied(xs + 1, ys - 2) == 0)
        {
            sound.play(0);
           
            tileMap[xs][ys] = 1;
            tileMap[xs + 1][ys] = 2;
            tileMap[xs][ys - 1] = 20;
            tileMap[xs + 1][ys - 1] = 21;
            tileMap[xs][ys - 2] = 60;
            tileMap[xs + 1][ys - 2] = 61;
            tileMap[xs][ys - 3] = 9;
            tileMap[xs + 1][ys - 3] = 8;
            tileMap[xs][ys - 4] = 9;
            tileMap[xs + 1][ys - 4] = 8;
        } else if (17 == tileMap[xs][ys] && isOccupied(xs, ys - 2) == 0)
        {
            sound.play(0);
           
            tileMap[xs - 1][ys] = 1;
            tileMap[xs][ys] = 2;
            tileMap[xs - 1][ys - 1] = 20;
            tileMap[xs][ys - 1] = 21;
            tileMap[xs - 1][ys - 2] = 60;
            tileMap[xs][ys - 2] = 61;
            tileMap[xs - 1][ys - 3] = 9;
            tileMap[xs][ys - 3] = 8;
            tileMap[xs - 1][ys - 4] = 9;
            tileMap[xs][ys - 4] = 8;
        }

        // Contact damage, ramming and healing apply only to the player while on team 0.
        if (u == playerIndex && entities[u].team == 0)
        {
            checkPlayerContact(hb, u);
        }
    }

    /**
     * Returns 1 when a living entity is near tile (xf, yf), else 0. The tile becomes its centre
     * pixel, and each entity gets a margin from x - width - 24 to x + width + 16 and from y - 2 *
     * height to y + height. Tile (5, 3) is (88, 56); an entity at x 100 and width 20 covers 56 to
     * 136, so it counts.
     */
    private int isOccupied(int xf, int yf)
    {
        if (guard2 != Guard.values[2])
        {
            return 0;
        }
       
        xf = xf * tileSize;
        yf = yf * tileSize;

        xf += (8);
        yf += (8);
       
        for (int index = 0; index < 120; index++)
        {
            if (entities[index].health > 0)
            {
                if (xf > (entities[index].x - entities[index].width - (tileSize + tileSize / 2)) && xf < (entities[index].x + entities[index].width + tileSize))
                {
                    if (yf > (entities[index].y - (entities[index].height * 2)) && yf < (entities[index].y + entities[index].height))
                    {
                        return 1;
                    }
                }
            }
        }
       
        return 0;
    }

    /**
     * Returns 1 when entity u holds the given item in any of its 8 slots.
     */
    private int hasItem(int item, int u)
   
    {
        if (guard5 != Guard.values[5])
        {
            return 0;
        }
       
        for (byte slot = 0; slot < 8; slot++)
        {
            if (item == entities[u].inventory[slot][0])
            {
                return 1;
            }
        }
       
        return 0;
    }

    /**
     * Runs player input, then updates every living entity near the player: cooldowns and firing,
     * movement, AI, and damage smoke.
     */
    private void updateEntities(Graphics obj)
   
    {
        if (guard6 != Guard.values[6])
        {
            return;
        }
       
        handlePlayerInput();
        
        for (byte u = 0; u < 120; u++)
        {
            // Only entities within half a screen plus 32 px of the player update. With centerX 88
            // and the player at x 500, that is 380 < x < 620; others stay frozen.
            if (entities[u].x > entities[playerIndex].x - centerX - (tileSize * 2) && entities[u].x < entities[playerIndex].x + centerX + (tileSize * 2)
                    && entities[u].y > entities[playerIndex].y - centerY - (tileSize * 2) && entities[u].y < entities[playerIndex].y + centerY + (tileSize * 2)
                    && entities[u].health > 0)
            {
                // General countdown timer, lowered by one per frame to 0.
                if (entities[u].timer > 0)
                {
                    entities[u].timer--;
                }
               
                // Cooldown 1 is a pending shot request.
                if (entities[u].cooldown == 1)
                {
                    fireShot(u);
                }
               
                // Cooldown counts down one per frame and jumps from 2 straight to 0, so it never
                // returns to 1 on its own.
                if (entities[u].cooldown > 1)
                {
                    entities[u].cooldown = (byte) ((entities[u].cooldown == (2)) ? 0 : (entities[u].cooldown - (1)));
                }
               
                updateEntity(u);
                
                // The player has already steered in handlePlayerInput.
                if (u != playerIndex)
                {
                    chooseDirection(u);
                }
                
                // Damage smoke only for types 0, 1 and 8: type 0 smokes below half health and also
                // sparks below a quarter, type 8 smokes below half, type 1 does both below a
                // quarter.
                if (entities[u].type != 2 && (entities[u].type < 3 || entities[u].type == 8))
                {
                    if (entities[u].type == 0)
                    {
                        if (entities[u].health < (entities[u].maxHealth / 2))
                        {
                            spawnParticle(6, entities[u].x - 2 + (nextRandom() % 4), entities[u].y - (nextRandom() % 4) - 13, 0, -1, -1, 7, 1, 2, 7, 1);
                        }
                        
                        if (entities[u].health < (entities[u].maxHealth / 4))
                        {
                            spawnParticle(7, entities[u].x - 2 + (nextRandom() % 4), entities[u].y + (nextRandom() % 4) - 13, 0, -1, -1, 4, 1, 1, 4, 1);
                        }
                    } else if (entities[u].type == 8)
                    {
                        if (entities[u].health < (entities[u].maxHealth / 2))
                        {
                            spawnParticle(6, entities[u].x - 2 + (nextRandom() % 4), entities[u].y - (nextRandom() % 4) - 6, 0, -1, -1, 6, 1, 2, 7, 1);
                        }
                    } else if (entities[u].health < (entities[u].maxHealth / 4))
                    {
                        int fromx = entities[u].x - 4 + (nextRandom() % 9);
                        int fromy = entities[u].y - 6 + (nextRandom() % 12);
                        
                        spawnParticle(6, fromx, fromy - 2 - (nextRandom() % 2), 0, -1, -1, 12, 1, 2, 6, 2);
                        spawnParticle(7, fromx - 1 + (nextRandom() % 3), fromy, 0, -1, -1, 4, 1, 1, 4, 1);
                    }
                }
            }
        }
    }

    /**
     * Applies damage from projectile source and handles death, scoring and hit effects.
     * ramming is 1 for a host ramming an enemy.
     */
    private void applyDamageToKind(byte u, int damage, int source, int ramming)
   
    {
        if (guard3 != Guard.values[3])
        {
            return;
        }
        // Health may go negative here; a death sets it back to 0.
        entities[u].health -= damage;
       
        if (entities[u].health <= 0)
        {
            // Scoring on a kill: a type 0 or 1 killed by the player's shot gives 50 points and 2
            // bonus. Other types give type * 10, so a type 5 kill is worth 50; type 9 scores
            // nothing.
            if (entities[u].type < 2)
            {
                if (projectiles[source].rank == playerIndex)
                {
                    bonus += 2;
                    score += 50;
                }
            } else
            {
                if (ramming == 1)
                {
                    bonus++;
                    if (entities[u].type != 9)
                    {
                        score += (entities[u].type * 10);
                    }
                } else
                {
                    // Shot kills score only when the shot is on the player's team.
                    if (projectiles[source].team == entities[playerIndex].team && entities[u].type != 9)
                    {
                        score += (entities[u].type * 10);
                    }
                }
            }
           
            if (u == playerIndex)
            {
                bonus += 2;
            }
           
            // Six death particles for team 1 victims; the flame shot (type 13) uses particle 6,
            // others particle 4.
            if (entities[u].type != 9)
            {
                if (entities[u].team == 1)
                {
                    if (projectiles[source].type == 13)
                    {
                        for (scratchIndex = 0; scratchIndex < 6; scratchIndex++)
                        {
                            spawnParticle(6, entities[u].x, entities[u].y, (nextRandom() % 8 - 4), (-4 - (nextRandom() % 4)), 2, 6 + (nextRandom() % 6), 1, 14, 3, 3);
                        }
                    } else
                    {
                        for (scratchIndex = 0; scratchIndex < 6; scratchIndex++)
                        {
                            spawnParticle(4, entities[u].x, entities[u].y, (nextRandom() % 8 - 4), (-4 - (nextRandom() % 4)), 2, 6 + (nextRandom() % 6), 1, 14, 3, 3);
                        }
                    }
                }
            }
           
            entities[u].health = 0;
           
            // Stops the current sound so the death sound plays: 20 for the player, 10 otherwise.
            sound.stop();
            if (entities[u].type != 9)
            {
                sound.play(u == playerIndex ? 20 : 10);
            }
           
            entities[u].health = 0;
        }
       
        // A type 9 entity bursts every time it is hit. The burst damages neighbours, so nearby
        // type 9 entities set each other off in a chain.
        if (entities[u].type == 9)
        {
            spawnBurst(entities[u].x, entities[u].y, 48, 15);
        } else
        {
            if (entities[u].team == 1)
            {
                if (projectiles[source].type == 13)
                {
                    for (scratchIndex = 0; scratchIndex < 1; scratchIndex++)
                    {
                        spawnParticle(6, entities[u].x, entities[u].y, (nextRandom() % 8 - 4), (-4 - (nextRandom() % 4)), 2, 6 + (nextRandom() % 6), 1, 14, 3, 3);
                    }
                } else
                {
                    for (scratchIndex = 0; scratchIndex < 1; scratchIndex++)
                    {
                        spawnParticle(4, entities[u].x, entities[u].y, (nextRandom() % 8 - 4), (-4 - (nextRandom() % 4)), 2, 6 + (nextRandom() % 6), 1, 14, 3, 3);
                    }
                }
               
                sound.play(7);
            } else
            {
                sound.play(16);
            }
        }
       
        // A player in a host below 20 health is thrown out into a new body.
        if (u == playerIndex && entities[u].health < 20 && entities[u].type != 2)
        {
            convertEntity(playerIndex);
        }
       
        // The player dying as a type 2 body ends the game: state 2, with 1.2 s of ignored keys.
        if (u == playerIndex && entities[u].health <= 0)
        {
            if (entities[u].health <= 0)
            {
                if (entities[u].type == 2)
                {
                    transitionDeadline = System.currentTimeMillis() + (1200);
                    setScreenState(2);
                }
            }
        }
    }

    /**
     * Same handling as applyDamageToKind without scoring or death sounds; spawnBurst and hazard
     * tiles use it.
     */
    private void applyDamage(byte u, int damage)
   
    {
        if (guard6 != Guard.values[6])
        {
            return;
        }
        entities[u].health -= damage;

        if (entities[u].health <= 0)
        {
            if (entities[u].type != 9)
            {
                if (entities[u].team == 1)
                {
                    for (scratchIndex = 0; scratchIndex < 6; scratchIndex++)
                    {
                        spawnParticle(4, entities[u].x, entities[u].y, nextRandom() % 8 - 4, -4 - (nextRandom() % 4), 2, 6 + (nextRandom() % 6), 1, 14, 3, 3);
                    }
                }
            }
           
            entities[u].health = 0;
        }
       
        if (entities[u].type == 9)
        {
            spawnBurst(entities[u].x, entities[u].y, 48, 15);
        } else if (entities[u].team == 1)
        {
            for (scratchIndex = 0; scratchIndex < 1; scratchIndex++)
            {
                spawnParticle(4, entities[u].x, entities[u].y, nextRandom() % 8 - 4, -4 - (nextRandom() % 4), 2, 6 + (nextRandom() % 6), 1, 14, 3, 3);
            }
            sound.play(7);
        }
       
        if (u == playerIndex && entities[u].health < 20 && entities[u].type != 2)
        {
            convertEntity(playerIndex);
        }
       
        if (u == playerIndex && entities[u].health <= 0)
        {
            if (entities[u].health <= 0)
            {
                if (entities[u].type == 2)
                {
                    setScreenState(2);
                    transitionDeadline = System.currentTimeMillis() + (1200);
                }
            }
        }
    }

    /**
     * x and y are the centre, radius is the half-width of the square hit, and damage is the
     * damage dealt. spawnBurst(x, y, 48, 15) hits each living entity within 48 px on both axes for
     * 15.
     */
    private void spawnBurst(int x, int y, int radius, int damage)
   
    {
        if (guard5 != Guard.values[5])
        {
            return;
        }
       
        // Three large and six smaller particles rise from the centre.
        for (int i = 0; i < 3; i++)
        {
            spawnParticle(0, x + (nextRandom() % 4) - 2, y + 4 + (nextRandom() % 4), (nextRandom() % 4 - 3), (-6 - (nextRandom() % 6)), 2, 6 + (nextRandom() % 4), 1, 16, 9, 1);
        }
       
        for (int i = 0; i < 6; i++)
        {
            spawnParticle(7, x + (nextRandom() % 4) - 2, y + 4 + (nextRandom() % 4), (nextRandom() % 4 - 3), (-6 - (nextRandom() % 6)), 2, 10 + (nextRandom() % 4), 1, 16, 4, 3);
        }
       
        // Only living entities are hit, so one already killed does not trigger a second burst.
        for (int u = 0; u < 120; u++)
        {
            if (entities[u].health > 0 && entities[u].x > x - radius && entities[u].x < x + radius && entities[u].y > y - radius && entities[u].y < y + radius)
            {
                applyDamage((byte) u, damage);
            }
        }
       
        sound.play(8);
    }

    /**
     * Advances every live projectile slot: trails, lifetime, motion, pickup collection, and hits
     * on entities and tiles.
     */
    private void updateProjectiles()
   
    {
        if (guard7 != Guard.values[7])
        {
            return;
        }
        int x;
        int y;
       
        // One hitbox is reused for every projectile.
        Hitbox hb = new Hitbox();
       
        for (byte e = 0; e < 80; e++)
        {
            if (projectiles[e].health == 0)
            {
                continue;
            }
           
            // Type 12 shots leave three smoke and three spark particles each frame.
            if (projectiles[e].type == 12)
            {
                for (int i = 0; i < 3; i++)
                {
                    spawnParticle(6, projectiles[e].x - 2 + (nextRandom() % 5), projectiles[e].y - 2 + (nextRandom() % 5), 0, 0, 0, 4, 0, 0, 4, 1);
                }
               
                for (int i = 0; i < 3; i++)
                {
                    spawnParticle(7, projectiles[e].x - 2 + (nextRandom() % 5), projectiles[e].y - 2 + (nextRandom() % 5), 0, 0, 0, 5, 0, 0, 6, 2);
                }
            } else {
                // Type 23 shots leave one spark per frame.
                if (projectiles[e].type == 12 || projectiles[e].type == 23)
                {
                    spawnParticle(7, projectiles[e].x + (nextRandom() % 2), projectiles[e].y + (nextRandom() % 2), 0, 0, 0, 4, 0, 0, 4, 1);
                }
            }

            // Lifetime counts down for shots and particles; pickups (90 and up) and type 80 do not
            // expire.
            if (projectiles[e].type < 90 && projectiles[e].type != 80)
            {
                projectiles[e].health--;
            }
           
            // The hit test uses the position before this frame's move.
            x = projectiles[e].x;
            y = projectiles[e].y;
           
            updateEntityMotion(projectiles[e], (byte) 1, (byte) 1, e);
           
            if (projectiles[e].frame >= (projectiles[e].frameCount * projectiles[e].frameTicks))
            {
                projectiles[e].frame = 0;
            }
           
            // The box is 6 px wider than the projectile.
            hb.width = projectiles[e].width + (6);
            hb.height = projectiles[e].height;
           
            hb.x = x;
            hb.y = y;
           
            // Pickups test for collection by the player.
            if (projectiles[e].type >= 90)
            {
                checkEntityCollision(hb, e, 0);
            }

            // Only types 10 to 28 can hit anything; particles below 10 just fly until their life
            // runs out.
            if (projectiles[e].type >= 10 && projectiles[e].type <= 28)
            {
                if (checkEntityCollision(hb, e, 0) != 0 || projectiles[e].health == 0)
                {
                    // Health 1 keeps this slot out of the free list while the burst below spawns
                    // particles into the same pool; it is freed afterwards.
                    projectiles[e].health = 1;
                   
                    // Impact bursts: type 12 radius 16 for 10, type 15 radius 32 for 10, type 16
                    // radius 80 for 30; other types just spark.
                    if (projectiles[e].type == 12)
                    {
                        spawnBurst(projectiles[e].x, projectiles[e].y, 16, 10);
                    } else if (projectiles[e].type == 15)
                    {
                        spawnBurst(projectiles[e].x, projectiles[e].y, 32, 10);
                    } else if (projectiles[e].type == 16)
                    {
                        spawnBurst(projectiles[e].x, projectiles[e].y, 80, 30);
                    } else
                    {
                        for (int i = 0; i < (1 + (nextRandom() % 2)); i++)
                        {
                            spawnParticle(7, projectiles[e].x, projectiles[e].y, (nextRandom() % 8 - 4), (-4 - (nextRandom() % 4)), 2, 6 + (nextRandom() % 6), 1, 16, 4, 3);
                        }
                    }
                    projectiles[e].health = 0;
                }
               
                // The second test runs with mode 1, which only probes tiles once health is 0, and
                // also drives the conveyor switching in probeTiles.
                if (checkEntityCollision(hb, e, 1) == 2)
                {
                    projectiles[e].health = 0;
                }
            }
        }
       
    }

    private void drawProjectiles(Graphics obj, int layer)
   
    {
        if (guard4 != Guard.values[4])
        {
            return;
        }
        int x;
        int y;
       
        // Pickup bobbing advances once per frame, on the layer 1 pass.
        if (layer == 1)
        {
            if (bobPhase > 8)
            {
                bobPhase = 0;
            }
           
            if (bobPhase < 4)
            {
                bobOffset++;
            } else if (bobPhase > 4)
            {
                bobOffset--;
            }
           
            bobPhase++;
        }
       
        for (byte i = 0; i < 80; i++)
        {
            if (layer == 0)
            {
                // Type 0 particles are drawn beneath the entities.
                if (projectiles[i].type == 0 && layer == 0 && projectiles[i].health > 0)
                {
                    x = toScreenX(projectiles[i].x);
                    y = toScreenY(projectiles[i].y);
                   
                    // Projectiles more than one tile off screen are skipped.
                    if ((x > -tileSize && y > -tileSize && x < screenWidth + tileSize && y < screenHeight + tileSize))
                    {
                        if (projectiles[i].health > 0)
                        {
                            drawImage(obj, spriteFrames[projectiles[i].type][projectiles[i].frame / projectiles[i].frameTicks], x, y, (2 | 1));
                        }
                    }
                }
            } else
            {
                // Pickups draw a shadow and then the bobbing item icon, whose index is the item id
                // minus 80; item 90 uses effectImages[10].
                if (projectiles[i].health > 0 && projectiles[i].type >= 90)
                {
                    x = toScreenX(projectiles[i].x);
                    y = toScreenY(projectiles[i].y);
                    
                    drawImage(obj, spriteFrames[8][3], x, (y + 5), (2 | 1));
                    
                    drawImage(obj, effectImages[projectiles[i].type - 80], x, (y - 2) - bobOffset, (2 | 1));
                } else if (projectiles[i].health > 0 && projectiles[i].type != 0)
                {
                    x = toScreenX(projectiles[i].x);
                    y = toScreenY(projectiles[i].y);
                   
                    if ((x > -tileSize && y > -tileSize && x < screenWidth + tileSize && y < screenHeight + tileSize))
                    {
                        if (projectiles[i].health > 0)
                        {
                            // Sprite rows: enemy shots (24) use row 1, types 13 and 23 row 13,
                            // types 14 and 10 row 10 with a shadow, and anything else the row
                            // equal to its type, raised by z.
                            if (projectiles[i].type == 24)
                            {
                                drawImage(obj, spriteFrames[1][projectiles[i].frame / projectiles[i].frameTicks], x, y, (2 | 1));
                            } else
                            {
                                if (projectiles[i].type == 13 || projectiles[i].type == 23)
                                {
                                    drawImage(obj, spriteFrames[13][projectiles[i].frame / projectiles[i].frameTicks], x, y - projectiles[i].z, (2 | 1));
                                } else
                                {
                                    if (projectiles[i].type == 14 || projectiles[i].type == 10)
                                    {
                                        drawImage(obj, spriteFrames[6][1], x, (y + 9), (2 | 1));
                                        
                                        drawImage(obj, spriteFrames[10][projectiles[i].frame / projectiles[i].frameTicks], x, y - projectiles[i].z, (2 | 1));
                                    } else
                                    {
                                        if (projectiles[i].type == 15)
                                        {
                                            drawImage(obj, spriteFrames[8][3], x, (y + 3), (2 | 1));
                                        }
                                        
                                        drawImage(obj, spriteFrames[projectiles[i].type][projectiles[i].frame / projectiles[i].frameTicks], x, y - projectiles[i].z, (2 | 1));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
       
    }

    /**
     * Draws blinking markers. A living entity on screen, other than a possessed host, gets no
     * marker. Every other living entity, including possessed hosts well inside the view, is
     * clamped to the screen edges and marked only while the player's active slot holds item 90,
     * with type 9 never marked.
     */
    private void drawOffscreenMarkers(Graphics obj)
   
    {
        if (guard7 != Guard.values[7])
        {
            return;
        }
        int x;
        int y;

        if (blinkPhase > 15)
        {
            blinkPhase = 0;
        }

        // Walks the slots from highest to lowest.
        for (scratchIndex = 119; scratchIndex >= 0; scratchIndex--)
        {
            if (entities[scratchIndex].health <= 0)
            {
                continue;
            }
           
            x = entities[scratchIndex].x;
            y = entities[scratchIndex].y;
           
            int xs = toScreenX(x);
            int ys = toScreenY(y);
           
            if (xs >= 0 && ys >= 0 && xs <= screenWidth && ys <= screenHeight - 12
                    && (xs <= 0 || ys <= 0 || xs >= screenWidth || ys >= screenHeight || entities[scratchIndex].type >= 2 || entities[scratchIndex].possessed <= 0))
            {
                // In the first branch, a host is marked only when it is possessed and lies exactly
                // on the screen edge, drawn 18 px right and 12 px down.
                if (entities[scratchIndex].type < 2 && entities[scratchIndex].possessed > 0)
                {
                    xs += (18);
                    ys += (12);
                   
                    if (blinkPhase == 1)
                    {
                        drawImage(obj, spriteFrames[5][0], xs, ys, (2 | 1));
                    }
                    if (blinkPhase == 2)
                    {
                        drawImage(obj, spriteFrames[5][1], xs, ys, (2 | 1));
                    }
                }
            } else
            {
                // Clamp to the screen; an entity below the bottom edge is lifted 28 px so the
                // marker clears the bottom bar.
                if (xs < 0)
                {
                    xs = 0;
                }
                if (xs > screenWidth)
                {
                    xs = screenWidth;
                }
                if (ys < 0)
                {
                    ys = 0;
                }
                if (ys > screenHeight)
                {
                    ys = screenHeight - 12 - 16;
                }
               
                // Hosts are marked 5 px higher.
                if (entities[scratchIndex].type < 2)
                {
                    ys = ys - 5;
                }
                   
                if (entities[playerIndex].inventory[activeSlot][0] == 90 && entities[scratchIndex].type != 9)
                {
                    if (blinkPhase == 1)
                    {
                        drawImage(obj, spriteFrames[5][0], xs, ys, (2 | 1));
                    }
                    if (blinkPhase == 2)
                    {
                        drawImage(obj, spriteFrames[5][1], xs, ys, (2 | 1));
                    }
                }
            }
        }
        blinkPhase++;
    }

    /**
     * Collapses the trail of every type 0 and 1 entity onto its current position, so no stale
     * segments are drawn.
     */
    private void recordTrails()
   
    {
        if (guard3 != Guard.values[3])
        {
            return;
        }
       
        for (scratchIndex = 0; scratchIndex < 120; scratchIndex++)
        {
            if (entities[scratchIndex].type < 2)
            {
                for (byte trailPoint = 5; trailPoint >= 0; trailPoint--)
                {
                    int x = entities[scratchIndex].x;
                    int y = entities[scratchIndex].y;
                   
                    entityTrail[scratchIndex][trailPoint][0] = x;
                    entityTrail[scratchIndex][trailPoint][1] = y;
                }
            }
        }
       
    }

    /**
     * Draws a fading six-point trail behind each living type 0 entity, then shifts the trail every
     * other frame while it moves faster than 1.
     */
    private void drawEntityTrails(Graphics obj)
   
    {
        if (guard4 != Guard.values[4])
        {
            return;
        }
        int colorStep = 0x101010;
       
        for (int u = 0; u < 120; u++)
        {
            if (entities[u].type != 0 || entities[u].health <= 0)
            {
                continue;
            }
           
            int color = 0x606060;
           
            // Segment i joins point i to point i - 1, and point 0 joins to the current position.
            for (int i = 5; i >= 0; i--)
            {
                int x2 = toScreenX(entityTrail[u][i][0]);
                int y2 = toScreenY(entityTrail[u][i][1]);
               
                int x1;
                int y1;
               
                if (i == 0)
                {
                    x1 = entities[u].x;
                    y1 = entities[u].y;
                } else
                {
                    x1 = entityTrail[u][i - 1][0];
                    y1 = entityTrail[u][i - 1][1];
                }
               
                x1 = toScreenX(x1);
                y1 = toScreenY(y1);
               
                // Colour starts at 0x606060 and darkens by 0x101010 before each segment: 0x505050
                // for the oldest, down to black for the newest.
                obj.setColor(color -= colorStep);
               
                if (x1 > -(20) && x1 < screenWidth + (20) && y1 > -(20) && y1 < screenHeight + (20))
                {
                    // Three offset lines make the trail about two pixels thick.
                    obj.drawLine(11 + x1 - 12, 6 + y1 - 12, 11 + x2 - 12, 6 + y2 - 12);
                    obj.drawLine(11 + x1 - 12 + 1, 6 + y1 - 12, 11 + x2 - 12 + 1, 6 + y2 - 12);
                    obj.drawLine(11 + x1 - 12, 6 + y1 - 12 + 1, 11 + x2 - 12, 6 + y2 - 12 + 1);
                }
            }
           
            // Points move back before point 0 takes the new position; running the loop from 5 down
            // to 0 is what keeps older points from being overwritten first.
            for (int i = 5; i >= 0; i--)
            {
                if ((Math.abs(entities[u].vx) > 1 || Math.abs(entities[u].vy) > 1) && tick % 2 == 0)
                {
                    if (i == 0)
                    {
                        int c = 0;
                       
                        int x = entities[u].x;
                        int y = entities[u].y;

                        // The third cell stores 1 when the facing quarter is 1 or 3.
                        int facing = entities[u].direction / (entities[u].dirStep * 2);
                       
                        if (facing == 1 || facing == 3)
                        {
                            c = 1;
                        }
                       
                        entityTrail[u][i][0] = x;
                        entityTrail[u][i][1] = y;
                       
                        entityTrail[u][i][2] = c;
                    } else
                    {
                        entityTrail[u][i][0] = entityTrail[u][i - 1][0];
                        entityTrail[u][i][1] = entityTrail[u][i - 1][1];
                       
                        entityTrail[u][i][2] = entityTrail[u][i - 1][2];
                    }
                }
            }
        }
       
    }

    /**
     * Draws trails behind type 12 shots, coloured by the shooter's rank, then shifts them every
     * third frame with up to 2 px of jitter.
     */
    private void drawProjectileTrails(Graphics obj)
   
    {
        if (guard4 != Guard.values[4])
        {
            return;
        }
        int colorStep = 0x101010;
       
        for (int e = 0; e < 80; e++)
        {
            if (projectiles[e].type != 12 || projectiles[e].health <= 0)
            {
                continue;
            }
           
            int color = 0xA0A0A0;
           
            // projectiles[e].rank holds the shooter's slot. Rank above 1 is yellow, above 3
            // orange, above 5 red, above 7 purple and above 9 blue.
            if (entities[projectiles[e].rank].rank > 1)
            {
                color = 0xA0A000;
            }
            if (entities[projectiles[e].rank].rank > 3)
            {
                color = 0xB04000;
            }
            if (entities[projectiles[e].rank].rank > 5)
            {
                color = 0xB00000;
            }
            if (entities[projectiles[e].rank].rank > 7)
            {
                color = 0xB000B0;
            }
            if (entities[projectiles[e].rank].rank > 9)
            {
                color = 0xB0;
            }
           
            for (int i = 5; i >= 0; i--)
            {
                int x2 = toScreenX(projectileTrail[e][i][0]);
                int y2 = toScreenY(projectileTrail[e][i][1]);
               
                int x1;
                int y1;
               
                if (i == 0)
                {
                    x1 = projectiles[e].x;
                    y1 = projectiles[e].y;
                } else
                {
                    x1 = projectileTrail[e][i - 1][0];
                    y1 = projectileTrail[e][i - 1][1];
                }
               
                x1 = toScreenX(x1);
                y1 = toScreenY(y1);
               
                // Each segment brightens by 0x101010, so rank 4 starts at 0xB04000 and draws its
                // first segment in 0xC05010.
                obj.setColor(color += colorStep);
               
                if (x1 > -(20) && x1 < screenWidth + (20) && y1 > -(20) && y1 < screenHeight + (20))
                {
                    obj.drawLine(x1, y1, x2, y2);
                }
            }
           
            for (int i = 5; i >= 0; i--)
            {
                if ((Math.abs(projectiles[e].vx) > 1 || Math.abs(projectiles[e].vy) > 1) && tick % 3 == 0)
                {
                    if (i == 0)
                    {
                        int x = projectiles[e].x + (byte) ((nextRandom() % 5) - 2);
                        int y = projectiles[e].y + (byte) ((nextRandom() % 5) - 2);
                       
                        projectileTrail[e][i][0] = x;
                        projectileTrail[e][i][1] = y;
                    } else
                    {
                        projectileTrail[e][i][0] = projectileTrail[e][i - 1][0];
                        projectileTrail[e][i][1] = projectileTrail[e][i - 1][1];
                    }
                }
            }
        }
       
    }

    /**
     * Sorts entities by depth, then draws shadows and bodies for those near the screen and
     * recounts aggroCount.
     */
    private void drawEntities(Graphics obj)
   
    {
        if (guard0 != Guard.values[0])
        {
            return;
        }
       
        boolean complete = false;
        byte start = 0;
       
        // Recounted here every frame; chooseDirection reads it on the following frame.
        aggroCount = 0;
       
        // sort by screen depth; each pass resumes one before the previous pass's first swap
        while (!complete)
        {
            complete = true;
            for (byte u = start; u < 119; u++)
            {
                // Depth is y - z, so an airborne entity sorts as if it stood higher on the screen.
                if (entities[drawOrder[u]].y - entities[drawOrder[u]].z > entities[drawOrder[u + 1]].y - entities[drawOrder[u + 1]].z)
                {
                    byte tu = drawOrder[u];
                   
                    drawOrder[u] = drawOrder[u + 1];
                    drawOrder[u + 1] = tu;
                   
                    if (complete && u > 0) start = (byte) (u - 1);
                    complete = false;
                }
            }
        }
        // Drawing in sorted order puts entities lower on the screen in front.
        for (byte u = 0; u < 120; u++)
        {
            if (entities[drawOrder[u]].health > 0)
            {
                int x = entities[drawOrder[u]].x;
                int y = entities[drawOrder[u]].y;
               
                int x2 = toScreenX(x);
               
                int y2 = toScreenY(y);
               
                // Entities within one body size of the screen edges are drawn.
                if (x2 > -entities[drawOrder[u]].width && y2 > -entities[drawOrder[u]].height && x2 < screenWidth + entities[drawOrder[u]].width && y2 < screenHeight + entities[drawOrder[u]].height)
                {
                    // Shadows come first, from row 8, so bodies draw over them.
                    if (entities[drawOrder[u]].type == 1)
                    {
                        drawImage(obj, spriteFrames[8][1], x2, (y2 + 5), 33);
                    }
                    if (entities[drawOrder[u]].type == 2)
                    {
                        drawImage(obj, spriteFrames[8][2], x2, (y2 + 4), 33);
                    }
                    if (entities[drawOrder[u]].type == 3)
                    {
                        drawImage(obj, spriteFrames[8][3], x2, y2, 33);
                    }
                    if (entities[drawOrder[u]].type == 4)
                    {
                        drawImage(obj, spriteFrames[8][2], x2, y2, 33);
                    }
                    if (entities[drawOrder[u]].type == 5)
                    {
                        drawImage(obj, spriteFrames[8][2], x2, y2, 33);
                    }
                    if (entities[drawOrder[u]].type == 6)
                    {
                        drawImage(obj, spriteFrames[8][1], x2, y2, 33);
                    }
                    if (entities[drawOrder[u]].type == 9)
                    {
                        drawImage(obj, spriteFrames[8][1], x2, (y2 + 4), 33);
                    }
                    if (entities[drawOrder[u]].type == 7 || entities[drawOrder[u]].type == 9)
                    {
                        drawImage(obj, spriteFrames[8][1], x2, y2, 33);
                    }
                    if (entities[drawOrder[u]].type == 8)
                    {
                        drawImage(obj, spriteFrames[8][3], x2, (y2 - 1), 33);
                    }
                   
                    if (!(entities[drawOrder[u]].type == 1 || entities[drawOrder[u]].type == 2))
                    {
                        if (entities[drawOrder[u]].type == 0)
                        {
                            // An unpossessed type 0 uses frame 4; a possessed one faces one of
                            // four quarters, direction / (dirStep * 2).
                            if ((entities[drawOrder[u]].possessed == 0))
                            {
                                drawImage(obj, actorFrames[entities[drawOrder[u]].type][4], x2, y2 - entities[drawOrder[u]].z, 33);
                            } else
                            {
                                drawImage(obj, actorFrames[entities[drawOrder[u]].type][entities[drawOrder[u]].direction / (entities[drawOrder[u]].dirStep * 2)], x2, y2 - entities[drawOrder[u]].z, 33);
                            }
                        } else if (entities[drawOrder[u]].type == 9)
                        {
                            drawImage(obj, effectImages[0], x2, y2 - entities[drawOrder[u]].z, 33);
                        } else
                        {
                            drawImage(obj, actorFrames[entities[drawOrder[u]].type][entities[drawOrder[u]].frame / entities[drawOrder[u]].frameTicks], x2, y2 - entities[drawOrder[u]].z, 33);
                        }
                    } else
                    {
                        int type = entities[drawOrder[u]].type;
                       
                        if (entities[drawOrder[u]].type == 1 && entities[drawOrder[u]].possessed == 0)
                        {
                            drawImage(obj, actorFrames[type][16], x2, y2 - entities[drawOrder[u]].z, 33);
                        } else
                        {
                            // Types 1 and 2 use facing * frameCount + frame / frameTicks. A type 2
                            // with direction 6, dirStep 2, frame 5 and frameTicks 2 gets 1 * 4 + 2
                            // = 6; an unpossessed type 1 uses frame 16.
                            drawImage(obj, actorFrames[type][(entities[drawOrder[u]].direction / entities[drawOrder[u]].dirStep / 2 * entities[drawOrder[u]].frameCount) + entities[drawOrder[u]].frame / entities[drawOrder[u]].frameTicks], x2, y2 - entities[drawOrder[u]].z, 33);
                        }
                    }
                   
                    // Any drawn entity not on team 0, including team 9, counts toward aggroCount.
                    if (entities[drawOrder[u]].team != 0)
                    {
                        aggroCount++;
                    }
                }
            }
        }
       
    }

    /**
     * Tests projectile e against every living entity, then against the map. A point inside an
     * entity's box (x within half its width, y between y - height and y) applies the projectile's
     * effect. Returns 2 for a hit or a solid tile, 0 otherwise; a collected pickup returns 0 and
     * its health of 0 ends it.
     */
    private byte checkEntityCollision(Hitbox box, byte e, int mode)
   
    {
        if (guard2 != Guard.values[2])
        {
            return 0;
        }
        for (int u = 0; u < 120; u++)
        {
            if (entities[u].health > 0 && projectiles[e].health > 0
                    && box.x > (entities[u].x - (entities[u].width / 2)) && box.x < (entities[u].x + (entities[u].width / 2))
                    && box.y > (entities[u].y - (entities[u].height)) && box.y < (entities[u].y))
            {
                // Pickups are only collected by the player.
                if (projectiles[e].type >= 90)
                {
                    if (u == playerIndex)
                    {
                        for (byte slot = 0; slot < 8; slot++)
                        {
                            // The first empty slot receives the item id and the pickup's health;
                            // with no empty slot the pickup stays.
                            if (entities[u].inventory[slot][0] == 0)
                            {
                                entities[u].inventory[slot][0] = projectiles[e].type;
                                entities[u].inventory[slot][1] = (byte) (projectiles[e].health);
                               
                                projectiles[e].health = 0;
                               
                                sound.play(21);
                                
                                hintLine1 = Strings.get(130);
                               
                                // A hint already showing is not restarted unless it is sliding
                                // out.
                                if (hintTimer <= 10)
                                {
                                    hintTimer = 50;
                                }
                               
                                switch (projectiles[e].type)
                                {
                                    case 90:
                                        hintLine2 = Strings.get(131);
                                        break;
                                    case 91:
                                        hintLine2 = Strings.get(132);
                                        break;
                                    case 92:
                                        hintLine2 = Strings.get(133);
                                        break;
                                    case 93:
                                        hintLine2 = Strings.get(134);
                                        break;
                                    case 94:
                                        hintLine2 = Strings.get(135);
                                        break;
                                    case 95:
                                        hintLine2 = Strings.get(136);
                                        break;
                                    case 96:
                                        hintLine2 = Strings.get(137);
                                        break;
                                    case 97:
                                        hintLine2 = Strings.get(138);
                                        break;
                                    case 98:
                                        hintLine2 = Strings.get(139);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                        }
                    }
                } else if (projectiles[e].type == 15 && entities[u].team != projectiles[e].team)
                {
                    // Type 15 hits anyone not on its team.
                    applyDamageToKind((byte) u, projectiles[e].damage, e, 0);
                   
                    return 2;
                }
                else if (entities[u].team == 1 && projectiles[e].type >= 10 && projectiles[e].type <= 16)
                {
                    // Team 1 is hit by types 10 to 16; a team 1 type 0 host takes damage only from
                    // types 10 and 12, but still absorbs the shot.
                    if (entities[u].type == 0 && (projectiles[e].type == 12 || projectiles[e].type == 10))
                    {
                        applyDamageToKind((byte) u, projectiles[e].damage, e, 0);
                    } else if (entities[u].type != 0)
                    {
                        applyDamageToKind((byte) u, projectiles[e].damage, e, 0);
                    }
                   
                    // Each hit makes the target 1 or 2 points more aggressive.
                    entities[u].aggression += (byte) (1 + nextRandom() % 2);
                   
                    return 2;
                }
                else if (entities[u].team == 0 && projectiles[e].type >= 20 && projectiles[e].type <= 27)
                {
                    // Team 0 is hit by shot types 20 to 27.
                    applyDamageToKind((byte) u, projectiles[e].damage, e, 0);
                   
                    return 2;
                }
                else if (entities[u].team == 9)
                {
                    // Team 9 takes 100 damage from any projectile.
                    applyDamageToKind((byte) u, 100, e, 0);
                    return 2;
                }
            }
        }
       
        // probeTiles returns -1 only when nothing solid is found, and 40 when the box leaves the
        // map, so projectiles stop at the map edge.
        if (probeTiles(box, e, 1, mode) == -1)
        {
            return 0;
        }
        
        return 2;
    }

    /**
     * Handles the player touching other living entities: team 0 type 8 may heal, and team 1
     * entities deal and take contact damage. Returns the first team 1 entity touched as index + 1,
     * or 0 for none.
     */
    private byte checkPlayerContact(Hitbox box, byte u)
   
    {
        if (guard7 != Guard.values[7])
        {
            return 0;
        }
       
        // Tests the box's mid-height point; this also changes the caller's hitbox.
        box.y -= (box.height / 2);
       
        for (byte e = 0; e < 120; e++)
        {
            if (e != u && entities[e].health > 0)
            {
                if (entities[e].team != 1)
                {
                    // touching a type 8 ally may heal
                    if (entities[e].team == 0 && entities[e].type == 8)
                    {
                        if (box.x > (entities[e].x - (entities[e].width / 2)) && box.x < (entities[e].x + (entities[e].width / 2)))
                        {
                            if (box.y > (entities[e].y - (entities[e].height)) && box.y < (entities[e].y))
                            {
                                // Healing: one frame in 20, plus 4 health, capped at maxHealth.
                                if (nextRandom() % 20 == 0 && entities[u].health < entities[u].maxHealth)
                                {
                                    entities[u].health += (4);
                                   
                                    sound.play(17);
                                   
                                    if (entities[u].health > entities[u].maxHealth)
                                    {
                                        entities[u].health = entities[u].maxHealth;
                                    }
                                }
                            }
                        }
                    }
                    continue;
                }
               
                if (box.x > (entities[e].x - (entities[e].width / 2)) && box.x < (entities[e].x + (entities[e].width / 2)))
                {
                    if (box.y > (entities[e].y - (entities[e].height)) && box.y < (entities[e].y))
                    {
                        if (entities[e].damage != 0)
                        {
                            // A host (type 0 or 1) ramming an enemy deals its own damage plus 10.
                            // It passes ramming = 1, so applyDamageToKind scores the kill.
                            if (entities[u].type < 2 && entities[e].type > 1)
                            {
                                applyDamageToKind(e, entities[u].damage + 10, 0, 1);
                            }
                           
                            // An enemy hurts the player when its rank is at least nextRandom() %
                            // 10: rank 0 hits one frame in 10, rank 9 every frame.
                            if (entities[e].rank >= (nextRandom() % 10))
                            {
                                applyDamageToKind(u, entities[e].damage, 0, 0);
                            }
                        }
                       
                        return (byte) (e + 1);
                    }
                }
            }
        }
       
        return 0;
    }

    /**
     * Reports whether a tile blocks movement, and for entity probes records whether the tile is
     * bouncy.
     */
    private boolean isSolidTile(int tile, int u, int mode)
    {
        if (guard2 != Guard.values[2])
        {
            return false;
        }
       
        // Each call overwrites the bouncy flag while mode is 0. After probeTiles the flag
        // reflects the last tile probed, not whether any probe touched a bouncy tile. mode is
        // nonzero on projectile probes, whose index must not be applied to entities. u of 120 is
        // skipped the same way.
        if (tile == 64 || tile == 67 || tile == 68 || tile == 69)
        {
            if (u != 120)
            {
                if (mode == 0)
                {
                    entities[u].bouncy = true;
                }
            }
        } else
        {
            if (u != 120)
            {
                if (mode == 0)
                {
                    entities[u].bouncy = false;
                }
            }
        }
        
        // Solid: 0, 26 to 61 except 31, 32, 46, 47 and 55 to 58, plus 101 and 102. So 40 blocks
        // while 31 and 62 do not.
        if ((tile >= 26 && tile < 62 && tile != 31 && tile != 32 && tile != 46 && tile != 47 && tile != 55 && tile != 56 && tile != 57 && tile != 58) || tile == 0
                || tile == 101 || tile == 102
        )
        {
            return true;
        }
       
        return false;
    }
   
    /**
     * Tests nine points of the box against the map. The points are the centre, mid-height and top
     * rows at the centre and both sides. mode is 0 for entities and 1 for projectiles;
     * switchConveyors enables conveyor switching.
     */
    private byte probeTiles(Hitbox box, byte u, int mode, int switchConveyors)
   
    {
        if (guard6 != Guard.values[6])
        {
            return 0;
        }
       
        // box.x is the box centre and box.y its bottom edge. Example with x 100, y 64, width 20,
        // height 20: cx 6, cy 4, left 5, right 6, middle 3, top 2.
        int cx = box.x >> tileShift;
        int cy = box.y >> tileShift;
       
        int x = 0;
        int y = 0;
       
        int left = box.x - (box.width / 2) >> tileShift;
        int middle = box.y - (box.height / 2) >> tileShift;
        int right = box.x + (box.width / 2) >> tileShift;
        int top = box.y - box.height >> tileShift;
       
        // The probe only runs when every probe row and column lies inside the map; otherwise it
        // reports 40.
        if (cx >= 0 && cy >= 0 && left >= 0 && top >= 0 && top <= mapRows - 1 && right <= mapCols - 1 && cy <= mapRows - 1 && cx <= mapCols - 1 && middle <= mapRows - 1 && left <= mapCols - 1)
        {
            // Later solid points overwrite earlier ones, so the last solid point in this order
            // decides the returned tile.
            if (isSolidTile(tileMap[cx][cy], u, mode))
            {
                x = box.x;
                y = box.y;
            }

            byte midTile = tileMap[cx][middle];
            if (isSolidTile(midTile, u, mode))
            {
                x = cx << tileShift;
                y = middle << tileShift;
            }
           
            // Tiles 56 and 57 at mid-height hurt types 0, 2 and 8 by 2 per probe, and updateEntity
            // may probe up to three times a frame.
            if ((midTile == 56 || midTile == 57) && mode == 0 && (entities[u].type == 2 || entities[u].type == 0 || entities[u].type == 8))
            {
                applyDamage(u, 2);
            }
           
            if (isSolidTile(tileMap[left][cy], u, mode))
            {
                x = left << tileShift;
                y = cy << tileShift;
            }
            if (isSolidTile(tileMap[right][cy], u, mode))
            {
                x = right << tileShift;
                y = cy << tileShift;
            }
            if (isSolidTile(tileMap[right][middle], u, mode))
            {
                x = right << tileShift;
                y = middle << tileShift;
            }
            if (isSolidTile(tileMap[left][middle], u, mode))
            {
                x = left << tileShift;
                y = middle << tileShift;
            }
            if (isSolidTile(tileMap[cx][top], u, mode))
            {
                x = cx << tileShift;
                y = top << tileShift;
            }
            if (isSolidTile(tileMap[left][top], u, mode))
            {
                x = left << tileShift;
                y = top << tileShift;
            }
            if (isSolidTile(tileMap[right][top], u, mode))
            {
                x = right << tileShift;
                y = top << tileShift;
            }
           
            // (0, 0) means no solid point was recorded.
            if (x == 0 && y == 0)
            {
                return -1;
            }
           
            // Converts the chosen point back to a cell; point coordinates are tile-aligned except
            // for the centre hit, which uses the raw box position.
            int hx = x >> tileShift;
            int hy = y >> tileShift;
            byte hitTile = tileMap[hx][hy];
           
            // conveyor tiles switch the strip above them
            if (mode == 1 && switchConveyors == 1)
            {
                if (hitTile == 40)
                {
                    if (tick % 10 == 0 && (tileMap[hx][hy - 1] == 28 || tileMap[hx][hy - 1] == 53 || tileMap[hx][hy - 1] == 54))
                    {
                        if (tileMap[hx - 1][hy - 1] == 52)
                        {
                            tileMap[hx - 1][hy - 1] = 26;
                            tileMap[hx][hy - 1] = 27;
                        } else if (tileMap[hx][hy - 1] == 26)
                        {
                            tileMap[hx - 1][hy - 1] = 52;
                        }
                    }
                } else if (hitTile == 39 && tick % 10 == 0)
                {
                    if (tileMap[hx][hy - 1] == 52)
                    {
                        tileMap[hx][hy - 1] = 26;
                        tileMap[hx + 1][hy - 1] = 27;
                    } else if (tileMap[hx][hy - 1] == 26)
                    {
                        tileMap[hx][hy - 1] = 52;
                    }
                }
            }
            // Returns the solid tile's id, read after any switching, so callers can detect 101 and
            // 102.
            return tileMap[hx][hy];
        }
        return 40;
    }

    /**
     * Takes the first free projectile slot, resets every motion and animation field, and collapses
     * its trail. Returns the slot, or 80 when the pool is full, in which case nothing changes.
     */
    private int spawnProjectile(int x, int y, int direction, byte type, byte speed)
   
    {
        if (guard1 != Guard.values[1])
        {
            return 0;
        }
        int i;
        for (i = 0; i < 80; i++)
        {
            if (projectiles[i].health == 0)
            {
                // 20 frames is the default lifetime; fireShot and spawnParticle overwrite it.
                projectiles[i].health = 20;
                projectiles[i].width = 8;
                projectiles[i].height = 8;
                projectiles[i].x = x;
                projectiles[i].y = y;
                projectiles[i].frame = 0;
                projectiles[i].vy = 0;
                projectiles[i].vx = 0;
               
                // Only type 15 starts with velocity, set from its octant; every other type builds
                // speed through thrust in updateEntityMotion.
                if (type == 15)
                {
                    if (direction == 0 || direction == 7 || direction == 1)
                    {
                        projectiles[i].vy = (byte) -speed;
                    } else if (direction == 4 || direction == 3 || direction == 5)
                    {
                        projectiles[i].vy = speed;
                    }
                   
                    if (direction == 2 || direction == 1 || direction == 3)
                    {
                        projectiles[i].vx = speed;
                    } else if (direction == 6 || direction == 7 || direction == 5)
                    {
                        projectiles[i].vx = (byte) -speed;
                    }
                } else
                {
                    projectiles[i].vx = 0;
                    projectiles[i].vy = 0;
                }
               
                // Speed serves as both acceleration and cap, so a thrusting shot reaches full
                // speed on its first step.
                projectiles[i].accel = speed;
                projectiles[i].maxSpeed = speed;
                projectiles[i].type = type;
                projectiles[i].direction = (byte) direction;
                projectiles[i].dirStep = 1;
                projectiles[i].thrust = 1;
                projectiles[i].damage = 1;
                projectiles[i].friction = 0;
                projectiles[i].gravity = 0;
                projectiles[i].frameCount = 0;
                projectiles[i].frameTicks = 1;
                projectiles[i].cooldown = 0;
                projectiles[i].state = 0;
               
                for (int trailPoint = 5; trailPoint >= 0; trailPoint--)
                {
                    projectileTrail[i][trailPoint][0] = projectiles[i].x;
                    projectileTrail[i][trailPoint][1] = projectiles[i].y;
                }
                return i;
            }
        }
        return i;
    }

    /**
     * Draws the score, the sliding hint panel, the bottom bar with the health bar, and the
     * inventory slots starting at the active one. It also times out hints and randomly starts
     * level hints.
     */
    private void drawStatsPanel(Graphics obj)
    {
        if (guard2 != Guard.values[2])
        {
            return;
        }
        
        // Black copy one pixel lower and right, then the score on top.
        obj.setColor(0x000000);
        obj.drawString(score + "", (centerX - 5) + 1, (3), 20);
        
        if (shownScore != score) obj.setColor(0xFFFF00);
        else obj.setColor(0xFFFFFF);

        obj.drawString(score + "", (centerX - 5), (2), 20);
        shownScore = score;

        if (hintsEnabled == 1)
        {
            if (hintTimer > 0)
            {
                int x = 67;

                // Slide: timer 50 resets to -50, 49 to 41 move down 5 each (reaching -5), 40 to 10
                // hold at 0, and 9 to 1 move back up.
                if (hintTimer == 50)
                {
                    hudY = -50;
                } else if (hintTimer > 40)
                {
                    hudY += 5;
                } else if (hintTimer < 10)
                {
                    hudY -= 5;
                } else
                {
                    hudY = 0;
                }

                drawImage(obj, hudLeft, 0, hudY, 20);

                // Middle pieces repeat from x 67 until 19 px short of the right edge.
                for (; x < screenWidth - 19; x += hudSegmentWidth)
                {
                    drawImage(obj, hudMid, x, hudY, 20);
                }

                drawImage(obj, hudRight, screenWidth, hudY, 24);
                obj.setColor(0x000000);
                obj.drawString(hintLine1, 58, hudY + 10, 20);
                obj.setColor(0x00FF00);
                obj.drawString(hintLine1, 58 + 1, (hudY + 10) - 1, 20);

                obj.setColor(0x000000);
                obj.drawString(hintLine2, 58, hudY + GameRenderer.fontHeight + 10, 20);
                obj.setColor(0x00FF00);
                obj.drawString(hintLine2, 58 + 1, (hudY + GameRenderer.fontHeight + 10) - 1, 20);

                hintTimer--;
            } else
            {
                // With no hint showing, each check has a 1 in 150 chance per frame of starting a
                // hint on levels 0 to 2; a later check can replace an earlier one on the same
                // frame.
                if (levelIndex == 0)
                {
                    if (nextRandom() % (150) == 1)
                    {
                        hintLine1 = Strings.get(113);
                        hintLine2 = Strings.get(114);
                        sound.play(21);
                        hintTimer = (50);
                    }
                    if (nextRandom() % (150) == 1)
                    {
                        hintLine1 = Strings.get(115);
                        hintLine2 = Strings.get(116);
                        sound.play(21);
                        hintTimer = (50);
                    }
                }
               
                if (levelIndex == 1)
                {
                    if (nextRandom() % (150) == 1)
                    {
                        hintLine1 = Strings.get(117);
                        hintLine2 = Strings.get(118);
                        sound.play(21);
                        hintTimer = (50);
                    }
                    if (nextRandom() % (150) == 1)
                    {
                        hintLine1 = Strings.get(128);
                        hintLine2 = Strings.get(129);
                        sound.play(21);
                        hintTimer = (50);
                    }
                }
               
                if (levelIndex == 2)
                {
                    if (nextRandom() % (150) == 1)
                    {
                        hintLine1 = Strings.get(119);
                        hintLine2 = Strings.get(120);
                        sound.play(21);
                        hintTimer = (50);
                    }
                }
            }
        }

        int x = 32;

        // slotCount ends as the number of bottom segments plus one. It sets how many inventory
        // slots are shown.
        int slotCount = 1;
        
        // With a 176 px screen, middle pieces sit at 32, 60, 88, 116 and 144, so slotCount ends at
        // 6.
        drawImage(obj, bottomLeft, 0, screenHeight, 36);

        while (x < screenWidth - (20))
        {
            drawImage(obj, bottomMid, x, screenHeight, 36);
            x += bottomSegmentWidth;
            slotCount++;
        }

        drawImage(obj, bottomRight, screenWidth, screenHeight, 40);
        
        int dark = 0x018A01;
        int bright = 0x00FF00;
        int mid = 0x01C701;
        
        // Green at 75 health and above, then yellow, orange and red below 75, 50 and 25.
        if (entities[playerIndex].health < 75)
        {
            dark = 0xBD9701;
            bright = 0xFFCC00;
            mid = 0xE3B602;
        }
        if (entities[playerIndex].health < 50)
        {
            dark = 0xBA4C02;
            bright = 0xFF6600;
            mid = 0xE25B01;
        }
        if (entities[playerIndex].health < 25)
        {
            dark = 0x670101;
            bright = 0xFE0000;
            mid = 0xAA0000;
        }
        
        GameRenderer.drawProgressBar(18, screenHeight - 31, screenWidth - 11 - 16, entities[playerIndex].health, 105, dark, bright, mid);
        
        int slotNo = 1;
        
        // Shows slotCount slots starting at the active one and wraps past 7. With activeSlot 6 and
        // slotCount 4 it shows slots 6, 7, 0, 1. Slot n after the first is drawn at 28 * n - 10:
        // 46, 74 and so on.
        for (scratchIndex = activeSlot; scratchIndex < activeSlot + slotCount; scratchIndex++)
        {
            // Wraps slot numbers past 7 back to 0.
            int slot = scratchIndex;
            
            if (scratchIndex > 7)
            {
                slot = scratchIndex - 8;
            }
             
            if (scratchIndex < 0)
            {
                slot = 7 + scratchIndex + 1;
            }
            
            if (entities[playerIndex].inventory[slot][0] != 0)
            {
                if (slotNo == 1)
                {
                    // The first, active slot is drawn at x 18.
                    drawImage(obj, effectImages[entities[playerIndex].inventory[slot][0] - 80], 18, screenHeight - 12, 3);
                } else
                {
                    drawImage(obj, effectImages[entities[playerIndex].inventory[slot][0] - 80], -10 + (slotNo * 28), screenHeight - 12, 3);
                }
            }
            
            slotNo++;
        }
    }

    /**
     * Switches to menu drawing with the given state and removes the menu command unless
     * GameRenderer reports paused.
     */
    public final void setScreenState(int state)
    {
        if (guard3 != Guard.values[3])
        {
            return;
        }
        if (!GameRenderer.paused)
        {
            ((Displayable) GameRenderer.canvas).removeCommand(wwMain.menuCommand);
        }
        
        screenMode = wwMain.modeMenu;
        this.screenState = state;
    }

    /**
     * Per-frame mode check. In menu mode it advances the prompt blink and switches to gameplay
     * once screenState reaches the in-game state; during play it opens the pause menu if the
     * canvas is no longer shown.
     */
    public final void updateScreen()
    {
        if (guard1 != Guard.values[1])
        {
            return;
        }
       
        if (screenMode != wwMain.modePlaying)
        {
            blinkCounter++;
           
            if (blinkCounter > 20)
            {
                blinkCounter = 0;
            }
            
            if (screenState == wwMain.screenInGame)
            {
                screenMode = wwMain.modePlaying;
                return;
            }
        } else if (!((Displayable) GameRenderer.canvas).isShown())
        {
            screenMode = wwMain.modeMenu;
            screenState = 1;
        }
    }

    /**
     * Counts the frame, then draws either gameplay with its soft key label or the menus.
     */
    public final void render(Graphics obj)
    {
        if (guard4 != Guard.values[4])
        {
            return;
        }
       
        tick++;
       
        if (screenMode == wwMain.modePlaying)
        {
            renderGameplay(obj);

            obj.setColor(0xFFFFFF);
            obj.drawString("\u83dc\u5355", (0), screenHeight - 35, 36);
            return;
        }
        renderMenus(obj);
    }

    /**
     * One gameplay frame: clear, update entities and projectiles, ease the camera, then draw
     * floor, trails, lower particles, sorted entities, upper projectiles, overlay tiles, markers
     * and HUD. Updates come before the camera so the view follows this frame's positions.
     */
    private void renderGameplay(Graphics obj)
    {
        if (guard2 != Guard.values[2])
        {
            return;
        }

        obj.setColor(0x000000);
        obj.fillRect(0, 0, screenWidth, screenHeight);
       
        playTime += (8);
       
        updateEntities(obj);
        updateProjectiles();
       
        updateCamera(0);
       
        drawMap(obj, 0);
       
        if (effectsEnabled == 1)
        {
            drawEntityTrails(obj);
            drawProjectileTrails(obj);
        }
       
        drawProjectiles(obj, 0);
        drawEntities(obj);
       
        drawProjectiles(obj, 1);
       
        drawMap(obj, 1);
       
        drawOffscreenMarkers(obj);
       
        drawStatsPanel(obj);
    }

    /**
     * Draws the current menu state with its soft key labels and blinking prompt, and drives the
     * splash, dialog and loading sequence.
     */
    private void renderMenus(Graphics obj)
    {
        if (guard3 != Guard.values[3])
        {
            return;
        }

        obj.setColor(0x000000);
        obj.fillRect(0, 0, screenWidth, screenHeight + (16));

        // Rain and logo appear on every menu state except the splash, dialog, briefing and in-game
        // states.
        if (screenState != 12 && screenState != 13 && screenState != 5 && screenState != wwMain.screenInGame)
        {
            drawRain(obj, 0);
        }
       
        if (screenState != 12 && screenState != 13 && screenState != 5 && screenState != wwMain.screenInGame && logoImage != null)
        {
            obj.drawImage(logoImage, (screenWidth / 2), (screenHeight), 33);
        }
       
        if (screenState == 5)
        {
            titleMode = 1;
        }
        if (screenState != 5)
        {
            // Outside the briefing the backdrop is reset to titleHeading on each frame.
            titleBackdrop = titleHeading;
            titleMode = 0;
        }

        if (screenState != 12 && screenState != 13 && screenState != 8 && titleMode != 1)
        {
            obj.drawImage(titleBackdrop, (screenWidth / 2), 0, 17);
        }
       
        if (titleMode == 1)
        {
            obj.setColor(0x003300);
            obj.fillRect(0, 0, screenWidth, screenHeight + (16));

            drawRain(obj, 1);

            int x = 67;

            drawImage(obj, hudLeft, 0, 0, 20);
            for (; x < screenWidth - 19; x += hudSegmentWidth)
            {
                drawImage(obj, hudMid, x, 0, 20);
            }
            drawImage(obj, hudRight, screenWidth, 0, 24);
        } else if (screenState == 0)
        {
            obj.setColor(0xEEEEEE);
            obj.setColor(0xFFFFFF);
            obj.drawString("\u786e\u8ba4", (0), (screenHeight), 36);
        }

        switch (screenState)
        {
            case 1:
                drawPauseMenu();
                obj.setColor(0xFFFFFF);
                obj.drawString("\u786e\u8ba4", (0), (screenHeight), 36);
                break;
            case 2:
                drawGameOver();
                obj.setColor(0xFFFFFF);
                obj.drawString("\u786e\u8ba4", (0), (screenHeight), 36);
                break;
            case 4:
                drawMainMenu();
                obj.setColor(0xFFFFFF);
                obj.drawString("\u786e\u8ba4", (0), (screenHeight), 36);
                obj.drawString("\u9000\u51fa", (screenWidth), (screenHeight), 40);
                break;
            case 5:
                drawBriefing();
                obj.drawString("\u786e\u8ba4", (0), (screenHeight), 36);
                break;
            case 6:
                drawCredits();
                obj.setColor(0xFFFFFF);
                obj.drawString("\u8fd4\u56de", (screenWidth), (screenHeight), 40);
                break;
            case 8:
                drawHelpMenu();
                obj.setColor(0xFFFFFF);
                obj.drawString("\u8fd4\u56de", (screenWidth), (screenHeight), 40);
                break;
            case 9:
                drawScores();
                obj.setColor(0xFFFFFF);
                obj.drawString("\u8fd4\u56de", (screenWidth), (screenHeight), 40);
                break;
            case 11:
                drawLevelResults(obj);
                obj.setColor(0xFFFFFF);
                obj.drawString("\u786e\u8ba4", (0), (screenHeight), 36);
                break;
            case 12:
                // Dialog: after 20 frames the dialog images are dropped and loadingFrames 2 starts
                // the loading screen; the dialog stops drawing from then on.
                fadeTicks++;

                if (fadeTicks == (20))
                {
                    fadeTicks = 0;
                    loadingFrames = 2;
                    msgBoxImage = null;
                    dialogImage = null;
                    energy -= 120;
                    sound.play(6);
                }

                if (loadingFrames <= 1)
                {
                    drawDialog(obj);
                }
                break;
            case 13:
                fadeTicks++;
                // Splash: after 20 frames the dialog images load and state 12 begins.
                drawSplash(obj);
                
                if (fadeTicks == (20))
                {
                    fadeTicks = 0;
                    
                    try
                    {
                        dialogImage = Image.createImage("/aaa.png");
                        msgBoxImage = Image.createImage("/Mbox.png");
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                   
                    screenState = 12;
                }
                break;
            case 15:
                drawSettingsMenu();
                obj.drawString("\u786e\u8ba4", (0), (screenHeight), 36);
                break;
            default:
                break;
        }

        // Blinking prompt on every state except the main menu, pause and settings; green on the
        // briefing.
        if (screenState != 4 && screenState != 1 && screenState != 15 && blinkCounter > (10))
        {
            textBuffer = Strings.get(93);
           
            if (screenState == 5)
            {
                GameRenderer.drawShadowedText(textBuffer, centerX, screenHeight - GameRenderer.fontHeight * 1, 0x00FF00, fontStyle, 17);
            } else
            {
                GameRenderer.drawShadowedText(textBuffer, centerX, screenHeight - GameRenderer.fontHeight * 1, highlightColor, fontStyle, 17);
            }
        }
       
        if (screenState == 8 && blinkCounter > (10))
        {
            textBuffer = Strings.get(94);
           
            GameRenderer.drawShadowedText(textBuffer, centerX, screenHeight - GameRenderer.fontHeight * 1, highlightColor, fontStyle, 17);
        }
       
        // The black loading screen is drawn for several frames before the blocking loads below, so
        // it is already visible while they run.
        if (loadingFrames > 1)
        {
            loadingFrames++;

            obj.setColor(0x000000);
            obj.fillRect(0, 0, screenWidth, screenHeight + (16));
            
            textBuffer = Strings.get(95);
            GameRenderer.drawShadowedText(textBuffer, centerX, centerY - GameRenderer.fontHeight * 2, highlightColor, fontStyle, 17);

            if (loadingFrames > 10)
            {
                try
                {
                    // The logo is released before the title images load, and the garbage collector
                    // is asked to run in between.
                    logoImage = null;
                    System.gc();
                    logoImage = ImageLoader.load("/titlechar2.png");
                   
                    titleHeading = ImageLoader.load("/titleheading.png");
                } catch (Exception e)
                {
                }
               
                titleBackdrop = titleHeading;
                // Must run in this order: index, HUD images, then game graphics, which continue
                // the same image numbering.
                openPakIndex();
                loadHudImages();
                loadGraphics();
               
                // Loading ends on state 0.
                screenState = 0;
                loadingFrames = 0;
            }
        }
    }
    
    /**
     * Animates 40 rain drops; layer 0 draws grey drops and layer 1 green ones.
     */
    private void drawRain(Graphics obj, int layer)
    {
        if (guard6 != Guard.values[6])
        {
            return;
        }
        
        int shade = 1;
        
        for (int i = 0; i < 40; i++)
        {
            // Idle drops respawn with a 1 in 20 chance per frame at a random x from 1 to
            // screenWidth - 2, near the top.
            if (rainDrops[i][1] > screenHeight || rainDrops[i][1] == 0)
            {
                if (nextRandom() % (20) == 1)
                {
                    rainDrops[i][0] = 1 + nextRandom() % (screenWidth - 2);
                    rainDrops[i][1] = (2);
                }
            } else
            {
                if (rainDrops[i][0] >= 1)
                {
                    // Speed and shade come from x: shade = x * 40 % 9, 0..8. x 10 gives 4,
                    // so the drop falls 5 px per frame in 0xAAAAAA. Values above 5 draw 2x2 drops.
                    shade = (rainDrops[i][0] * 40 % 9);
                    rainDrops[i][1] += 1 + (shade);
                   
                    if (layer == 0)
                    {
                        obj.setColor(0x666666 + (0x111111 * (shade)));
                    } else
                    {
                        obj.setColor(0x006600 + (0x001100 * (shade)));
                    }
                }
            }
            if (rainDrops[i][0] >= 1)
            {
                if (shade > 5)
                {
                    obj.fillRect(rainDrops[i][0], rainDrops[i][1], 2, 2);
                } else
                {
                    obj.fillRect(rainDrops[i][0], rainDrops[i][1], 1, 1);
                }
            }
        }
    }

    /**
     * Returns true and clears both flags when soft key or fire was pressed. Otherwise up or down
     * moves menuCursor with wrapping (above 1 goes to itemCount, past itemCount to 1) and returns
     * false.
     */
    private boolean isMenuConfirmed(int itemCount)
    {
        if (guard5 != Guard.values[5])
        {
            return false;
        }
        if (!softKeyPressed && !useItemPressed)
        {
            if (!upHeld && lastKey != 50)
            {
                if (!downHeld && lastKey != 56)
                {
                    return false;
                }
                menuCursor++;
                if (menuCursor <= itemCount)
                {
                    return false;
                }
                menuCursor = 1;
            } else
            {
                menuCursor--;
                if (menuCursor >= 1)
                {
                    return false;
                }
                menuCursor = itemCount;
            }
            return false;
        }
        softKeyPressed = false;
        useItemPressed = false;
        return true;
    }

    /**
     * Copies the player's inventory into savedSlots, leaving out item 98 so it does not carry into
     * the next level.
     */
    private void saveInventory()
    {
        if (guard4 != Guard.values[4])
        {
            return;
        }
        for (int slot = 0; slot < 8; slot++)
        {
            if (entities[playerIndex].inventory[slot][0] == 98)
            {
                savedSlots[slot][0] = 0;
                savedSlots[slot][1] = 0;
            } else
            {
                savedSlots[slot][0] = entities[playerIndex].inventory[slot][0];
                savedSlots[slot][1] = entities[playerIndex].inventory[slot][1];
            }
        }
    }

    /**
     * Writes savedSlots back onto the current player entity, so it must run after that entity
     * exists.
     */
    private void restoreInventory()
    {
        if (guard0 != Guard.values[0])
        {
            return;
        }
        for (int slot = 0; slot < 8; slot++)
        {
            entities[playerIndex].inventory[slot][0] = savedSlots[slot][0];
            entities[playerIndex].inventory[slot][1] = savedSlots[slot][1];
        }
    }

    /**
     * Snapshots the inventory first so the saved progress includes it.
     */
    private void saveProgress(int finished)
    {
        if (guard3 != Guard.values[3])
        {
            return;
        }
        saveInventory();
        saveManager.saveProgress(finished);
    }

    private void saveOptions()
    {
        if (guard2 != Guard.values[2])
        {
            return;
        }
        saveManager.saveOptions();
    }

    /**
     * Raises the best score for the current difficulty, then saves options and reads them back.
     */
    private void updateBestScores()
    {
        if (guard5 != Guard.values[5])
        {
            return;
        }
       
        if (score > bestEasy && difficulty == 1)
        {
            bestEasy = score;
        }
        if (score > bestNormal && difficulty == 2)
        {
            bestNormal = score;
        }
        if (score > bestHard && difficulty == 3)
        {
            bestHard = score;
        }
       
        saveManager.saveOptions();
        saveManager.loadOptions();
    }

    private void loadProgress()
    {
        if (guard6 != Guard.values[6])
        {
            return;
        }
        saveManager.loadProgress();
    }

    private void loadOptions()
    {
        if (guard6 != Guard.values[6])
        {
            return;
        }
        saveManager.loadOptions();
    }

    /**
     * Handles one key press for the current menu state. Keys are ignored until transitionDeadline
     * has passed, and each handled key sets a 300 ms lockout.
     */
    public final void handleKey(int key)
    {
        if (guard0 != Guard.values[0])
        {
            return;
        }
       
        lastKey = key;

        if (transitionDeadline < System.currentTimeMillis())
        {
            switch (screenState)
            {
                case 0:
                    // State 0 leaves for the main menu only on key -6.
                    if (key == -6)
                    {
                        screenState = 4;
                        energy -= 5;
                    }
                    break;
                case 1:
                    // Pause menu: resume, sound, effects, hints, main menu.
                    if (isMenuConfirmed(5))
                    {
                        switch (menuCursor)
                        {
                            // Resuming restores the menu command, switches back to gameplay and
                            // clears the key state so the confirming press does not carry into
                            // play.
                            case 1:
                                saveOptions();
                                if (!GameRenderer.paused)
                                {
                                    ((Displayable) GameRenderer.canvas).addCommand(wwMain.menuCommand);
                                }
                                screenState = wwMain.screenInGame;
                                screenMode = wwMain.modePlaying;
                                energy -= 2;
                                GameRenderer.clearKeys();
                                break;
                            case 2:
                                if (sfxEnabled == 0)
                                {
                                    sfxEnabled = 1;
                                    break;
                                }
                                sfxEnabled = 0;
                                sound.stop();
                                break;
                            case 3:
                                if (effectsEnabled == 0)
                                {
                                    // Trails are collapsed before effects turn back on because
                                    // they were not updated while off.
                                    recordTrails();
                                    effectsEnabled = 1;
                                    break;
                                }
                                effectsEnabled = 0;
                                break;
                            case 4:
                                if (hintsEnabled == 0)
                                {
                                    hintsEnabled = 1;
                                    break;
                                }
                                hintsEnabled = 0;
                                break;
                            case 5:
                                saveOptions();
                                screenState = 4;
                                energy -= 5;
                                menuCursor = 1;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 2:
                    if (key == -6)
                    {
                        // Leaving the end screen records the best score; a finished run also saves
                        // progress marked as finished.
                        updateBestScores();
                        if (levelIndex > 6)
                        {
                            saveProgress(1);
                            loadProgress();
                        }
                        energy -= 2;
                        screenState = 4;
                    }
                    break;
                case 4:
                    // Main menu: new game, continue, help, settings, credits, scores, exit. Key -7
                    // exits from here as well.
                    if (isMenuConfirmed(7))
                    {
                        switch (menuCursor)
                        {
                            case 1:
                                // New game starts at level 0 with score 0 and shows the briefing.
                                continueMode = 0;
                                score = 0;
                                levelIndex = 0;
                                energy -= 5;
                                playTime = 0;
                                screenState = 5;
                                sound.play(21);
                                break;
                            case 2:
                                // Continue starts at the checkpoint with scores cleared;
                                // continueMode makes the briefing load progress.
                                continueMode = 1;
                                levelIndex = checkpointLevel;
                                resetKillStats();
                                energy -= 5;
                                playTime = 0;
                                screenState = 5;
                                sound.play(21);
                                break;
                            case 3:
                                screenState = 8;
                                menuCursor = 1;
                                energy -= 5;
                                break;
                            case 4:
                                screenState = 15;
                                menuCursor = 1;
                                energy -= 5;
                                break;
                            case 5:
                                screenState = 6;
                                energy -= 5;
                                break;
                            case 6:
                                screenState = 9;
                                energy -= 5;
                                break;
                            case 7:
                                this.host.game.destroyApp(false);
                                break;
                            default:
                                break;
                        }
                    }

                    if (key == -7)
                    {
                        this.host.game.destroyApp(false);
                    }
                    break;
                case 5:
                    if (softKeyPressed)
                    {
                        softKeyPressed = false;
                        energy -= 5;
                        updateBestScores();

                        // Past the last level the briefing goes straight to the end screen instead
                        // of starting a level.
                        if (levelIndex > 6)
                        {
                            updateBestScores();
                            System.out.println("UpdatedScore");
                            screenState = 2;
                            transitionDeadline = System.currentTimeMillis() + (300);
                            return;
                        }
                       
                        // startLevel builds the level first; loadProgress and restoreInventory
                        // then act on the new player entity.
                        startLevel();
                        if (continueMode == 1)
                        {
                            loadProgress();
                        }
                        if (levelIndex > 0)
                        {
                            restoreInventory();
                        }
                        continueMode = 0;
                        if (!GameRenderer.paused)
                        {
                            ((Displayable) GameRenderer.canvas).addCommand(wwMain.menuCommand);
                        }
                        screenState = wwMain.screenInGame;
                        screenMode = wwMain.modePlaying;
                    }
                    break;
                case 6:
                    if (key == -7)
                    {
                        energy -= 5;
                        screenState = 4;
                    }
                    break;
                case 8:
                    if (key == -7)
                    {
                        menuCursor = 1;
                        energy -= 5;
                        screenState = 4;
                    }

                    // Help scrolling: the cursor is the first visible line, clamped between 1 and
                    // 17 minus (lines per screen - 1). With screenHeight 208 and fontHeight 16
                    // that is 13 lines, so the cursor stops at 5.
                    if (upHeld || key == 50)
                    {
                        menuCursor--;

                        if (menuCursor < 1)
                        {
                            menuCursor = 1;
                        }
                    } else if (downHeld || key == 56)
                    {
                        menuCursor++;

                        if (menuCursor > 17 - ((screenHeight / GameRenderer.fontHeight) - 1))
                        {
                            menuCursor = 17 - ((screenHeight / GameRenderer.fontHeight) - 1);
                        }
                    }
                    break;
                case 9:
                    if (key == -7)
                    {
                        energy -= 5;
                        screenState = 4;
                    }
                    break;
                case 11:
                    if (key == -6)
                    {
                        // Finishing a level saves the inventory, moves to the next level, saves
                        // progress and sets the checkpoint there before the next briefing.
                        energy -= 4;
                        saveInventory();
                        levelIndex++;
                        saveProgress(0);
                        checkpointLevel = levelIndex;
                        
                        if (levelIndex > 6)
                        {
                            System.out.println("UpdatedScore");
                            screenState = 2;
                            transitionDeadline = System.currentTimeMillis() + (300);
                            return;
                        }
                       
                        if (levelIndex > 6)
                        {
                            screenState = 2;
                            break;
                        }
                        screenState = 5;
                        sound.play(21);
                    }
                    break;
                case 15:
                    if (isMenuConfirmed(5))
                    {
                        switch (menuCursor)
                        {
                            // Cycling difficulty 1, 2, 3, 1 also resets the run to level 0 with no
                            // score and saves that.
                            case 1:
                                difficulty++;
                                if (difficulty > 3)
                                {
                                    difficulty = 1;
                                }
                                levelIndex = 0;
                                combo = 0;
                                bonus = 0;
                                score = 0;
                                saveProgress(0);
                                break;
                            case 2:
                                if (sfxEnabled == 0)
                                {
                                    sfxEnabled = 1;
                                    break;
                                }
                                sfxEnabled = 0;
                                sound.stop();
                                break;
                            case 3:
                                if (effectsEnabled == 0)
                                {
                                    effectsEnabled = 1;
                                    recordTrails();
                                    break;
                                }
                                effectsEnabled = 0;
                                break;
                            case 4:
                                if (hintsEnabled == 0)
                                {
                                    hintsEnabled = 1;
                                    break;
                                }
                                hintsEnabled = 0;
                                break;
                            case 5:
                                saveOptions();
                                loadProgress();
                                screenState = 4;
                                menuCursor = 1;
                                energy -= 5;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
           
            // Lockout set for every handled key, including presses that changed nothing.
            transitionDeadline = System.currentTimeMillis() + (300);
        }
    }

    /**
     * Eight centred text lines and a contact line from three lines above the centre down to five
     * below it.
     */
    private void drawCredits()
    {
        if (guard5 != Guard.values[5])
        {
            return;
        }

        textBuffer = Strings.get(86);
        GameRenderer.drawShadowedText(textBuffer, centerX, centerY - GameRenderer.fontHeight * 3, highlightColor, fontStyle, 17);
        textBuffer = Strings.get(101);
        GameRenderer.drawShadowedText(textBuffer, centerX, centerY - GameRenderer.fontHeight * 2, highlightColor, fontStyle, 17);
        textBuffer = Strings.get(87);
        GameRenderer.drawShadowedText(textBuffer, centerX, centerY - GameRenderer.fontHeight * 1, highlightColor, fontStyle, 17);
        textBuffer = Strings.get(88);
        GameRenderer.drawShadowedText(textBuffer, centerX, centerY - GameRenderer.fontHeight * 0, highlightColor, fontStyle, 17);
        textBuffer = Strings.get(89);
        GameRenderer.drawShadowedText(textBuffer, centerX, centerY + GameRenderer.fontHeight * 1, highlightColor, fontStyle, 17);
        textBuffer = Strings.get(90);
        GameRenderer.drawShadowedText(textBuffer, centerX, centerY + GameRenderer.fontHeight * 2, highlightColor, fontStyle, 17);
        textBuffer = Strings.get(91);
        GameRenderer.drawShadowedText(textBuffer, centerX, centerY + GameRenderer.fontHeight * 3, highlightColor, fontStyle, 17);
        textBuffer = Strings.get(92);
        GameRenderer.drawShadowedText(textBuffer, centerX, centerY + GameRenderer.fontHeight * 4, highlightColor, fontStyle, 17);
        textBuffer = "support@studio.example";
        GameRenderer.drawShadowedText(textBuffer, centerX, centerY + GameRenderer.fontHeight * 5, highlightColor, fontStyle, 17);
    }

    /**
     * Help text scrolled by menuCursor: the first line sits at (1 - menuCursor) * fontHeight.
     * Paired key rows stop once the next row would leave less than two lines at the bottom.
     */
    private void drawHelpMenu()
    {
        if (guard6 != Guard.values[6])
        {
            return;
        }

        int rightX = (screenWidth - 5);
        int line = -menuCursor + 1;
        int fh = GameRenderer.fontHeight;

        textBuffer = Strings.get(141);
        GameRenderer.drawShadowedText(textBuffer, centerX, fh * line, whiteColor, fontStyle, 17);
        line++;
       
        textBuffer = Strings.get(142);
        GameRenderer.drawShadowedText(textBuffer, centerX, fh * line, whiteColor, fontStyle, 17);
        line++;
       
        textBuffer = Strings.get(143);
        GameRenderer.drawShadowedText(textBuffer, centerX, fh * line, whiteColor, fontStyle, 17);
        line++;
       
        textBuffer = Strings.get(144);
        GameRenderer.drawShadowedText(textBuffer, centerX, fh * line, whiteColor, fontStyle, 17);
        line++;
       
        textBuffer = Strings.get(145);
        GameRenderer.drawShadowedText(textBuffer, centerX, fh * line, whiteColor, fontStyle, 17);
        line++;
       
        textBuffer = Strings.get(146);
        GameRenderer.drawShadowedText(textBuffer, centerX, fh * line, whiteColor, fontStyle, 17);
        line++;
        
        textBuffer = Strings.get(147);
        GameRenderer.drawShadowedText(textBuffer, centerX, fh * line, whiteColor, fontStyle, 17);
        line++;
       
        textBuffer = Strings.get(1);
        GameRenderer.drawShadowedText(textBuffer, centerX, fh * line, whiteColor, fontStyle, 17);
        line++;
        
        // Paired rows: action text at the left, key name right-aligned at rightX.
        textBuffer = Strings.get(2);
        GameRenderer.drawShadowedTextTop(textBuffer, 7, fh * line, highlightColor, fontStyle);
        textBuffer = Strings.get(3);
        GameRenderer.drawShadowedText(textBuffer, rightX, fh * line, highlightColor, fontStyle, 24);
        line++;

        if ((line + 2) * fh > screenHeight)
        {
            return;
        }
       
        textBuffer = Strings.get(12);
        GameRenderer.drawShadowedTextTop(textBuffer, 7, fh * line, highlightColor, fontStyle);
        textBuffer = Strings.get(13);
        GameRenderer.drawShadowedText(textBuffer, rightX, fh * line, highlightColor, fontStyle, 24);
        line++;

        if ((line + 2) * fh > screenHeight)
        {
            return;
        }
       
        textBuffer = Strings.get(14);
        GameRenderer.drawShadowedTextTop(textBuffer, 7, fh * line, highlightColor, fontStyle);
        textBuffer = Strings.get(15);
        GameRenderer.drawShadowedText(textBuffer, rightX, fh * line, highlightColor, fontStyle, 24);
        line++;

        if ((line + 2) * fh > screenHeight)
        {
            return;
        }
       
        textBuffer = Strings.get(10);
        GameRenderer.drawShadowedTextTop(textBuffer, 7, fh * line, highlightColor, fontStyle);
        textBuffer = Strings.get(11);
        GameRenderer.drawShadowedText(textBuffer, rightX, fh * line, highlightColor, fontStyle, 24);
        line++;
        
        if ((line + 2) * fh > screenHeight)
        {
            return;
        }
       
        textBuffer = Strings.get(16);
        GameRenderer.drawShadowedTextTop(textBuffer, 7, fh * line, highlightColor, fontStyle);
        textBuffer = Strings.get(17);
        GameRenderer.drawShadowedText(textBuffer, rightX, fh * line, highlightColor, fontStyle, 24);
        line++;
       
        if ((line + 2) * fh > screenHeight)
        {
            return;
        }
       
        textBuffer = "\u83dc\u5355";
        GameRenderer.drawShadowedTextTop(textBuffer, 7, fh * line, highlightColor, fontStyle);
        textBuffer = "\u5de6\u8f6f\u952e";
        GameRenderer.drawShadowedText(textBuffer, rightX, fh * line, highlightColor, fontStyle, 24);
        line++;
        
        if ((line + 2) * fh > screenHeight)
        {
            return;
        }
       
        textBuffer = "\u786e\u5b9a";
        GameRenderer.drawShadowedTextTop(textBuffer, 7, fh * line, highlightColor, fontStyle);
        textBuffer = "\u5de6\u8f6f\u952e";
        GameRenderer.drawShadowedText(textBuffer, rightX, fh * line, highlightColor, fontStyle, 24);
        line++;
        
        if ((line + 2) * fh > screenHeight)
        {
            return;
        }
       
        textBuffer = "\u8fd4\u56de";
        GameRenderer.drawShadowedTextTop(textBuffer, 7, fh * line, highlightColor, fontStyle);
        textBuffer = "\u53f3\u8f6f\u952e";
        GameRenderer.drawShadowedText(textBuffer, rightX, fh * line, highlightColor, fontStyle, 24);
    }

    /**
     * Settings rows show the current difficulty and on or off states, then a return row.
     */
    private void drawSettingsMenu()
    {
        if (guard1 != Guard.values[1])
        {
            return;
        }
        String[] items = new String[5];
        String level = Strings.get(difficulty == 1 ? 96 : difficulty == 2 ? 97 : 98);
        items[0] = Strings.get(18) + " " + level;
        String sfx = Strings.get(sfxEnabled == 1 ? 99 : 100);
        items[1] = Strings.get(19) + " " + sfx;
        String effects = Strings.get(effectsEnabled == 1 ? 99 : 100);
        items[2] = Strings.get(20) + " " + effects;
        String hints = Strings.get(hintsEnabled == 1 ? 99 : 100);
        items[3] = Strings.get(140) + " " + hints;
        items[4] = Strings.get(21);
        drawMenu("", items, 5, menuCursor);
    }

    /**
     * Main menu with the continue row showing the checkpoint level counted from 1.
     */
    private void drawMainMenu()
    {
        if (guard6 != Guard.values[6])
        {
            return;
        }
        drawMenu("", new String[]{Strings.get(22), Strings.get(23) + " " + (checkpointLevel + 1),
                Strings.get(24), Strings.get(25), Strings.get(4), Strings.get(26), Strings.get(27)}, 7, menuCursor);
    }

    /**
     * Briefing for the current level: a title at (60, 20) and centred lines. The switch covers
     * levels 0 to 6 only, and the code after it needs lines to be set.
     */
    private void drawBriefing()
    {
        if (guard1 != Guard.values[1])
        {
            return;
        }
        String[] lines = null;
        String title = null;
        switch (levelIndex)
        {
            case 0:
                lines = new String[]{Strings.get(28), Strings.get(29), Strings.get(30), Strings.get(31), Strings.get(32), Strings.get(33)};
                title = Strings.get(121);
                break;
            case 1:
                lines = new String[]{Strings.get(28), Strings.get(34), Strings.get(35), Strings.get(36), Strings.get(37), Strings.get(38), Strings.get(39)};
                title = Strings.get(122);
                break;
            case 2:
                lines = new String[]{Strings.get(28), Strings.get(40), Strings.get(41), Strings.get(42), Strings.get(43), Strings.get(44), Strings.get(45)};
                title = Strings.get(123);
                break;
            case 3:
                lines = new String[]{Strings.get(28), Strings.get(46), Strings.get(47), Strings.get(48), Strings.get(49), Strings.get(50), Strings.get(51)};
                title = Strings.get(124);
                break;
            case 4:
                lines = new String[]{Strings.get(28), Strings.get(52), Strings.get(53), Strings.get(54)};
                title = Strings.get(125);
                break;
            case 5:
                lines = new String[]{Strings.get(28), Strings.get(55), Strings.get(56), Strings.get(57), Strings.get(58), Strings.get(59)};
                title = Strings.get(126);
                break;
            case 6:
                lines = new String[]{Strings.get(28), Strings.get(60), Strings.get(61), Strings.get(62), Strings.get(63)};
                title = Strings.get(127);
                break;
            default:
                break;
        }
        GameRenderer.drawShadowedText(title, 60, 20, 0x00FF00, fontStyle, 20);
        // Lines are centred vertically: with screenHeight 208, 6 lines and fontHeight 16, top is
        // 56 and the first line is drawn at 72.
        int top = screenHeight / 2 - lines.length * GameRenderer.fontHeight / 2;
        int y = top + GameRenderer.fontHeight;
        for (int i = 0; i < lines.length; i++)
        {
            GameRenderer.drawCenteredText(lines[i], y, 0x00FF00, fontStyle);
            y += GameRenderer.fontHeight;
        }
    }

    /**
     * Best scores for the three difficulties under a heading.
     */
    private void drawScores()
    {
        if (guard4 != Guard.values[4])
        {
            return;
        }
        textBuffer = Strings.get(64);
        GameRenderer.drawCenteredText(textBuffer, centerY - GameRenderer.fontHeight * 2, whiteColor, fontStyle);
        textBuffer = Strings.get(65) + " " + bestEasy;
        GameRenderer.drawCenteredText(textBuffer, centerY + GameRenderer.fontHeight * 0, whiteColor, fontStyle);
        textBuffer = Strings.get(66) + " " + bestNormal;
        GameRenderer.drawCenteredText(textBuffer, centerY + GameRenderer.fontHeight * 1, whiteColor, fontStyle);
        textBuffer = Strings.get(67) + " " + bestHard;
        GameRenderer.drawCenteredText(textBuffer, centerY + GameRenderer.fontHeight * 2, whiteColor, fontStyle);
    }

    /**
     * Pause menu: five rows; the array's sixth element is never filled or drawn.
     */
    private void drawPauseMenu()
    {
        if (guard1 != Guard.values[1])
        {
            return;
        }
        String[] items = new String[6];
        items[0] = Strings.get(69);
        String sfx = Strings.get(sfxEnabled == 1 ? 99 : 100);
        items[1] = Strings.get(70) + " " + sfx;
        String effects = Strings.get(effectsEnabled == 1 ? 99 : 100);
        items[2] = Strings.get(20) + " " + effects;
        String hints = Strings.get(hintsEnabled == 1 ? 99 : 100);
        items[3] = Strings.get(140) + " " + hints;
        items[4] = Strings.get(72);
        drawMenu(Strings.get(68), items, 5, menuCursor);
    }

    /**
     * Win text when levelIndex is past 6, which also resets the checkpoint on every frame drawn;
     * loss text otherwise.
     */
    private void drawGameOver()
    {
        if (guard0 != Guard.values[0])
        {
            return;
        }
        if (levelIndex > 6)
        {
            checkpointLevel = 0;
            textBuffer = Strings.get(73);
            GameRenderer.drawCenteredText(textBuffer, centerY - GameRenderer.fontHeight * 2, whiteColor, fontStyle);
            textBuffer = Strings.get(74);
            GameRenderer.drawCenteredText(textBuffer, centerY + GameRenderer.fontHeight * 0, highlightColor, fontStyle);
            textBuffer = Strings.get(75);
            GameRenderer.drawCenteredText(textBuffer, centerY + GameRenderer.fontHeight * 1, highlightColor, fontStyle);
        } else
        {
            textBuffer = Strings.get(76);
            GameRenderer.drawCenteredText(textBuffer, centerY - GameRenderer.fontHeight * 2, whiteColor, fontStyle);
            textBuffer = Strings.get(77);
            GameRenderer.drawCenteredText(textBuffer, centerY + GameRenderer.fontHeight * 0, highlightColor, fontStyle);
            textBuffer = Strings.get(78);
            GameRenderer.drawCenteredText(textBuffer, centerY + GameRenderer.fontHeight * 2, highlightColor, fontStyle);
        }
    }

    /**
     * Level results: combo, bonus, play time and the next level number.
     */
    private void drawLevelResults(Graphics g)
    {
        if (guard3 != Guard.values[3])
        {
            return;
        }
        g.setColor(highlightColor);
        textBuffer = Strings.get(79);
        GameRenderer.drawCenteredText(textBuffer, centerY - GameRenderer.fontHeight * 2, whiteColor, fontStyle);
        textBuffer = Strings.get(80) + combo;
        GameRenderer.drawCenteredText(textBuffer, centerY - GameRenderer.fontHeight * 1, highlightColor, fontStyle);
        textBuffer = Strings.get(81) + bonus;
        GameRenderer.drawCenteredText(textBuffer, centerY + GameRenderer.fontHeight * 0, highlightColor, fontStyle);
        // playTime 7560 gives 12 minutes and (7560 - 7200) / 10 = 36 seconds, shown as 12:36;
        // single-digit seconds get a leading zero.
        int minutes = playTime / 600;
        int seconds = (playTime - minutes * 600) / 10;
        if (seconds < 10)
        {
            textBuffer = Strings.get(82) + minutes + ":0" + seconds;
        } else
        {
            textBuffer = Strings.get(83) + minutes + ":" + seconds;
        }
        GameRenderer.drawCenteredText(textBuffer, centerY + GameRenderer.fontHeight * 1, highlightColor, fontStyle);
        // The next level line shows only while levelIndex + 2 is below 8, so not after level index
        // 6.
        if (levelIndex + 1 + 1 < 8)
        {
            textBuffer = Strings.get(85) + (levelIndex + 1 + 1);
            GameRenderer.drawCenteredText(textBuffer, centerY + GameRenderer.fontHeight * 2, highlightColor, fontStyle);
        }
    }

    /**
     * White screen with the logo centred.
     */
    private void drawSplash(Graphics g)
    {
        if (guard3 != Guard.values[3])
        {
            return;
        }
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(logoImage, screenWidth / 2, screenHeight / 2, 3);
    }

    /**
     * White screen with dialogImage centred and msgBoxImage at the top right; both must be loaded,
     * which the splash step does.
     */
    private void drawDialog(Graphics g)
    {
        if (guard6 != Guard.values[6])
        {
            return;
        }
        
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
        
        g.drawImage(dialogImage, (screenWidth / 2), (screenHeight / 2), 3);

        g.drawImage(msgBoxImage, (screenWidth), 0, 24);
    }

    /**
     * Draws count items as a vertical list centred on the screen, marking the selected 1-based row
     * with the highlight colour and cursor. count must be at least 1 because the average width
     * divides by it.
     */
    private void drawMenu(String title, String[] items, int count, int selected)
    {
        if (guard4 != Guard.values[4])
        {
            return;
        }
        // First row y: with count 5, fontHeight 16 and centerY 104, that is 16 + 104 - 40 = 80.
        int y = GameRenderer.fontHeight + (centerY - (count * GameRenderer.fontHeight >> 1));
        int widest = 0;
        int total = 0;
        for (int i = 0; i < count; i++)
        {
            textBuffer = items[i];
            int width = GameRenderer.font.stringWidth(textBuffer);
            total += width;
            if (width > widest)
            {
                widest = width;
            }
        }
        // Rows share one left edge based on the average item width.
        int average = total / count;
        // fall back to the widest entry when the average would overflow the screen
        int left = centerX - (centerX + average / 2 > screenWidth ? widest : average) / 2;
        // The title is drawn two lines above the list only when it clears the title heading.
        if (y - 2 * GameRenderer.fontHeight > 24 + titleHeading.getHeight() / 2)
        {
            GameRenderer.drawCenteredText(title, y - 2 * GameRenderer.fontHeight, highlightColor, dimTextColor);
        }
        for (int i = 0; i < count; i++)
        {
            textBuffer = items[i];
            if (selected == i + 1)
            {
                GameRenderer.drawShadowedTextTop(textBuffer, left, y, highlightColor, dimTextColor);
                GameRenderer.drawImageAt(cursorImage, left - 8, y + GameRenderer.fontHeight / 2, 3);
            } else
            {
                GameRenderer.drawShadowedTextTop(textBuffer, left, y, whiteColor, dimTextColor);
            }
            y += GameRenderer.fontHeight;
        }
    }
}
