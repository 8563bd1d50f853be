/*
 * Runs the game on its own thread. It loads a tile map and a picture set for the chosen city, then
 * steps the world every 50 ms while gameState is 1: it reads keys, moves the player, the roaming
 * cars, the bouncing enemies and the bug flocks, and asks CMidlet.Menu to refresh the screen.
 * render draws the camera's window of the map row by row, placing the player, the target car, the
 * cars and the bugs between rows in order of their bottom y, then adds the HUD, arrows and edge
 * markers for things off screen. Much of the state is static and shared with MainCanvas and
 * CMidlet, including key flags, camera, score text, picture table and gameState, which goes from 1
 * (play) to 10 (caught animation) to 11 (caught screen), or to 100 when the menu opens. startLevel
 * must run before pickNextItem and the update methods, because they read mapTiles, the spawn
 * points and the map size that readMapData sets.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameThread extends Thread {
    /**
     * Side of one square map cell in pixels. A pixel coordinate divided by it gives the cell, and
     * x / TILE_SIZE * TILE_SIZE snaps x to that cell's left edge, e.g. 100 -> 88.
     */
    private static final int TILE_SIZE = 44;
    /**
     * Size of the visible window. The camera keeps a VIEW_WIDTH by VIEW_HEIGHT rectangle inside
     * the map, and these values also bound every on-screen test used for spawning, markers and
     * arrows.
     */
    private static final int VIEW_WIDTH = 240;
    private static final int VIEW_HEIGHT = 320;
    /**
     * Player box: player.x is its left edge and player.y its bottom, so the box covers x..x+22
     * across and y-15..y down, as the movement and collision tests assume.
     */
    private static final int PLAYER_WIDTH = 22;
    private static final int PLAYER_HEIGHT = 15;

    /**
     * Keeps the inner play loop of mainLoop going; enterMenu and a restart clear it, which drops
     * control back to the outer loop.
     */
    public static boolean running;
    /**
     * Set elsewhere to ask mainLoop to build or resume a level; mainLoop clears it only after
     * pickNextItem has placed the first target.
     */
    public static boolean startRequested;
    public static long frameTime;
    public static int frameCount;
    /**
     * Direction flags that handleInput sets on a fresh key press and movePlayer reads each step;
     * moveDiagonal and moveSpare are only saved and restored by movePlayer.
     */
    public static boolean moveLeft;
    public static boolean moveDiagonal;
    public static boolean moveRight;
    public static boolean moveSpare;
    public static boolean moveUp;
    public static boolean moveDown;
    public static boolean actionPressed;
    /**
     * Length in pixels of a roaming car along its direction of travel; used for horizontal
     * extents, off-screen tests and for snapping x when a car turns.
     */
    public static int spriteWidth = 84;
    /**
     * Footprint of the target car: the box runs from pickupX to pickupX + itemWidth across and
     * from pickupY - itemHeight to pickupY down, and the player cannot walk into it.
     */
    public int itemWidth = 85;
    public int itemHeight = 10;
    /**
     * Map size in cells. readMapData overwrites both from the data file, and getTile, getTileMeta
     * and setTileMeta use them to bound pixel coordinates and to index mapTiles.
     */
    public static int mapCols = 20;
    public static int mapRows = 21;
    /**
     * Top-left corner of the visible window in map pixels; followCamera moves it toward the player
     * and keeps it inside the map.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Time startLevel began the level; isStartPending compares the clock with it and loadLevel
     * copies it into bonusStart.
     */
    public static long sessionStart;
    /**
     * Time the player was caught. It drives the 300 ms frame steps in state 10, the 5 s band
     * reveal in drawTransition and the 5 s wait before a restart key is accepted.
     */
    public static long hitTime;
    /**
     * Horizontal centre of the caught picture: checkCollisions sets it to -120 and state 11 raises
     * it by 20 per step until it reaches 120.
     */
    public static int shakeOffset;
    /**
     * Set in state 11 once 5 s have passed since hitTime; only then does mainLoop read keys, and
     * drawTransition swaps the caught caption for the continue prompt.
     */
    public static boolean continueHint;
    public static boolean restartRequested;
    public static int spareInt;
    public static int loadStep;
    // The pictures loadLevelImages loads: 43 of the city's own and 82 common ones.
    public static int totalLoading = 125;
    /**
     * Shared picture table of 150 slots addressed by fixed indexes throughout. loadLevelImages
     * fills slots 0-42 from the city folder and 43-124 from the common folder; state 11 empties
     * every slot before loading the caught picture.
     */
    public static Image[] images;
    /**
     * Flag array handed to CMidlet.loadImageRes. loadLevelImages replaces it with fresh arrays of
     * 43 and then 82 entries, so its length changes during a run and clearLoadFlags only rebuilds
     * it when it is null.
     */
    public static boolean[] imageLoaded;
    /**
     * Chosen city. readMapData picks its data file by level % 2 and loadLevelImages its picture
     * folder by difficulty % 2, so cities 0 and 2 share both; city 2 also doubles car and enemy
     * capacity, spawns four extra cars at start and triples rewards.
     */
    public static int difficulty = 0;
    /**
     * Count of unlocked cities; pickNextItem raises it from 1, or from 2 when in city 1, once the
     * score reaches targetScore.
     */
    public static int stage = 1;
    /**
     * Score needed to unlock the next city: 4000 in cities 0 and 1, and 0 in city 2, whose score
     * line shows no goal.
     */
    public static int targetScore;
    /**
     * While set, drawMessages scrolls the unlock message left from newCityMsgX, one pixel per
     * draw, until it passes -120.
     */
    public static boolean showNewCity = false;
    public static int newCityMsgX;
    public int tempValue;
    /**
     * Map resource names; readMapData picks one by level % 2.
     */
    public final String[] dataResources = { "data1", "data2" };
    /**
     * One short per map cell, row-major. The low byte (value % 256) is the tile kind and the high
     * byte (value / 256) is the number, index + 1, of the car standing on the cell, or 0 when none
     * does.
     */
    public short[] mapTiles;
    /**
     * Scratch random value used by moveSprites: a direction index 0-3 while a car searches for a
     * heading, and a 0-99 roll when it decides whether to turn at a cell boundary.
     */
    public int dirChoice;
    /**
     * Cars in play, never more than spriteCapacity; only entries 0..spriteCount-1 of the car and
     * marker arrays are live.
     */
    public int spriteCount;
    /**
     * Car position: spriteX is the left edge and spriteY the bottom row, the body covering 40 rows
     * from spriteY - 39 to spriteY, as the spawn and movement code assume.
     */
    public int[] spriteX;
    public int[] spriteY;
    /**
     * Current car speed in pixels per step; reset to 0 when a car picks a new heading and raised
     * by speedStep each step up to maxSpeed.
     */
    public int[] spriteSpeed;
    /**
     * Top car speed in pixels per step; it is also the look-ahead distance when a car tests a
     * possible new heading.
     */
    public static int maxSpeed = 5;
    public static int speedStep = 1;
    /**
     * Cleared when a car must pick a heading at a cell boundary; moveSprites sets it again once a
     * direction passes canMoveTo.
     */
    public boolean[] spriteArrived;
    /**
     * Set right after a car picks a heading and cleared at the next cell boundary, so a car cannot
     * take the optional random turn at the first boundary after turning.
     */
    public boolean[] spriteBlocked;
    /**
     * Car heading: 1 left, 2 up, 3 right, 4 down, so odd values are horizontal. spriteLastDir
     * keeps the heading held before the current search and is used to refuse reversing.
     */
    public int[] spriteDir;
    public int[] spriteLastDir;
    /**
     * Cell column (horizontal heading) or row (vertical heading) of the car's leading edge; a
     * change of the leading edge's cell against this value marks a boundary crossing.
     */
    public int[] spriteTile;
    /**
     * Marker colour phase 0-5, computed in moveSprites from the distance band plus the current
     * blink half.
     */
    public int[] spriteBlinkPhase;
    /**
     * Picture index for each car, set in moveSprites from the heading and a three-frame cycle.
     */
    public int[] spriteFrame;
    /**
     * Inside moveSprites these first hold how far the car lies outside the view across
     * (indicatorSize) and down (indicatorOffset); indicatorSize is then overwritten with the
     * marker diameter.
     */
    public int[] indicatorSize;
    public int[] indicatorOffset;
    public int[] indicatorX;
    public int[] indicatorY;
    public int[] indicatorColor;
    /**
     * Car limit: 4, or 8 in city 2; enemyCapacity is 1, or 2 in city 2, both set by readMapData.
     */
    public int spriteCapacity;
    public boolean[] dirUntried;
    /**
     * Score line drawn at the top right; it is rebuilt as score + scoreSuffix whenever the score
     * changes.
     */
    public static String scoreText;
    public static String scoreSuffix;
    /**
     * Time of the latest car or enemy spawn; drawHud reads it to blink the newest icon.
     */
    public long lastSpawnTime;
    /**
     * Enemies are 120 by 79 boxes with enemyX/enemyY as the top-left corner, moving diagonally by
     * enemyDx/enemyDy each step; enemyState 1-4 picks how the body and its second picture are
     * mirrored and placed.
     */
    public int[] enemyX;
    public int[] enemyY;
    public int[] enemyDx;
    public int[] enemyDy;
    public int[] enemyState;
    public int[] enemyFrame;
    public int enemyCapacity;
    public int enemyCount;
    public int[] enemyIndicatorX;
    public int[] enemyIndicatorY;
    public int[] enemyIndicatorSize;
    public int[] enemyIndicatorOffset;
    public int[] enemyIndicatorColor;
    /**
     * True once pickNextItem has found an off-screen spot for the target; it gates the arrow and
     * the action key.
     */
    public boolean itemPlaced;
    /**
     * Set for 3 s after a task finishes; meanwhile the reward text rises and the target blinks,
     * then updateTimerArrow pays the points and picks the next target.
     */
    public boolean bonusActive;
    public long bonusStart;
    public long messageStart;
    public String placeName;
    public int roundCount;
    public int itemImage;
    /**
     * Serves two phases: while attacking it is the progress bar width, which must reach 25 to
     * finish the task; while bonusActive it counts up, lifting the reward text and timing the
     * target's blinking.
     */
    public int bonusTimer;
    /**
     * Reward for the current target, computed in pickNextItem and paid when the bonus ends.
     */
    public int itemPoints;
    /**
     * Target position: itemX is the left edge and itemY the bottom edge of its 85 by 10 footprint;
     * pickupX/pickupY start equal and move with the car when it is driven away.
     */
    public int itemX;
    public int itemY;
    /**
     * Target orientation, 1 or 3, from the parity of the spawn index; 1 draws it mirrored and
     * moves it left when stolen, 3 draws it plain and moves it right. movePlayer also copies it
     * into player.facing.
     */
    public int itemKind;
    public int pickupX;
    public int pickupY;
    /**
     * Cell 0-8 of a 3 by 3 grid, row-major, telling where the target lies against the screen; 4
     * means on screen, and drawArrow has no case for it.
     */
    public int arrowIndex;
    /**
     * Number of spawn cells read from the map file; spawnCol/spawnRow hold their cell coordinates.
     */
    public int spawnCount;
    public byte[] spawnCol;
    public byte[] spawnRow;
    /**
     * Target names shown after the task hint; the same random index also selects the target
     * picture 57 + index.
     */
    public String[] placeNames = { "Андромеду", "Пэрис-мобиль", "Язык", "Золотого льва", "Центавра",
            "Депутатскую карету", "Z-3000", "Бэтвумен", "Небесного жеребца", "Гнома", "Нинзю",
            "Зеленого дракона" };
    public static PlayerState player;
    /**
     * Entries in drawKind/drawY, filled by sortDrawOrder: kind 10 is the player, 9 the target,
     * 11-13 the bug flocks and 1..8 a car at index kind - 1; drawY is the sort key.
     */
    public int drawCount;
    public int[] drawKind;
    public int[] drawY;
    /**
     * Per hiding-tile kind 1-3: drawAnimatedTile starts the animation once animDelay ms have
     * passed since animLastTime. Both start at 0, so all three animate right away.
     */
    public int[] animDelay;
    public long[] animLastTime;
    /**
     * Map size in pixels, set by readMapData as TILE_SIZE times the column and row counts.
     */
    public static int mapWidth;
    public static int mapHeight;
    /**
     * gameState as it was before enterMenu switched it to 100.
     */
    public int savedMode;
    /**
     * Play state read across classes: 1 playing, 10 caught animation, 11 caught screen, 100 menu.
     */
    public static int gameState;
    /**
     * Play time in ms, grown by each pass of the play loop unless isStartPending holds.
     */
    public static long playTime;
    public static long lastFrameTime;
    /**
     * Steps run in the current one-second window. A step runs when fpsCounter * 50 falls behind
     * the ms elapsed in the window, giving about 20 steps a second, and the window restarts each
     * second.
     */
    public int fpsCounter = 0;
    public long fpsWindowStart;
    /**
     * Clock origin for all looping animations: a frame index is (now - animBase) % (period * n) /
     * period.
     */
    public long animBase;
    /**
     * Set after startLevel builds the level; checkCollisions clears it so the next start builds a
     * fresh one.
     */
    public boolean sceneLoaded = false;
    /**
     * Three flocks of three bugs each: bugX, bugY and bugFrames are indexed [flock][bug], and
     * bugDir is -1 or 1 for sideways drift. A flock rests until something comes near, flies up,
     * and is placed again once it leaves the top of the view.
     */
    public static int[][] bugX;
    public static int[][] bugY;
    public static int[][] bugFrames;
    public static int[] bugDir;
    public static boolean[] bugFlying;
    public static boolean[] bugSpawned;

    /**
     * Allocates the fixed-size tables: 8 cars, 2 enemies, 13 draw entries (player, target, 3
     * flocks, 8 cars), 3 animated tile kinds and 3 bug flocks; mapTiles and the spawn tables come
     * later from readMapData.
     */
    public GameThread() {
        player = new PlayerState();
        images = new Image[150];
        imageLoaded = new boolean[150];
        spriteX = new int[8];
        spriteY = new int[8];
        spriteSpeed = new int[8];
        spriteArrived = new boolean[8];
        spriteBlocked = new boolean[8];
        spriteDir = new int[8];
        spriteLastDir = new int[8];
        spriteTile = new int[8];
        spriteBlinkPhase = new int[8];
        dirUntried = new boolean[8];
        spriteFrame = new int[8];
        indicatorX = new int[8];
        indicatorY = new int[8];
        indicatorSize = new int[8];
        indicatorOffset = new int[8];
        indicatorColor = new int[8];
        enemyX = new int[2];
        enemyY = new int[2];
        enemyDx = new int[2];
        enemyDy = new int[2];
        enemyState = new int[2];
        enemyFrame = new int[2];
        enemyIndicatorX = new int[2];
        enemyIndicatorY = new int[2];
        enemyIndicatorSize = new int[2];
        enemyIndicatorOffset = new int[2];
        enemyIndicatorColor = new int[2];
        drawKind = new int[13];
        drawY = new int[13];
        animDelay = new int[3];
        animLastTime = new long[3];
        bugX = new int[3][];
        bugY = new int[3][];
        bugFrames = new int[3][];
        bugDir = new int[3];
        bugSpawned = new boolean[3];
        bugFlying = new boolean[3];
        for (int i = 0; i < 3; i++) {
            bugX[i] = new int[3];
            bugY[i] = new int[3];
            bugFrames[i] = new int[3];
            bugSpawned[i] = false;
            bugFlying[i] = false;
        }
    }

    /**
     * Adds one car while below spriteCapacity, otherwise one enemy while below enemyCapacity,
     * otherwise nothing. Each branch keeps rolling random positions until one passes its tests,
     * then stamps lastSpawnTime for the HUD blink.
     */
    private void spawnEntities() {
        boolean valid = false;
        if (spriteCount < spriteCapacity) {
            while (!valid) {
                // Cars start only at the first 8 spawn points, with the bottom row 39 pixels below
                // the cell top so the 40-row body fits inside the cell, e.g. row 2 gives y = 127
                // and rows 88-127.
                int col = CMidlet.nextInt() % 8;
                spriteX[spriteCount] = spawnCol[col] * TILE_SIZE;
                spriteY[spriteCount] = spawnRow[col] * TILE_SIZE + 40 - 1;
                valid = true;
                // keep new cars off screen and off occupied tiles
                if (spriteX[spriteCount] <= cameraX + VIEW_WIDTH && spriteX[spriteCount] + spriteWidth - 1 >= cameraX && spriteY[spriteCount] - 40 <= cameraY + VIEW_HEIGHT && spriteY[spriteCount] >= cameraY) {
                    valid = false;
                }
                // getTileMeta is checked at both ends of the 84-pixel body; a cell holding a car,
                // or -1 beyond the map, makes the roll fail.
                if (this.getTileMeta(spriteX[spriteCount], spriteY[spriteCount]) != 0 || this.getTileMeta(spriteX[spriteCount] + spriteWidth - 1, spriteY[spriteCount]) != 0) {
                    valid = false;
                }
            }
            ++spriteCount;
            lastSpawnTime = System.currentTimeMillis();
        } else if (enemyCount < enemyCapacity) {
            while (!valid) {
                // The map must be wider than 120 and taller than 79 pixels, or the modulus is
                // zero. A new enemy starts in state 4 with velocity (3, 1), moving right and down.
                enemyX[enemyCount] = CMidlet.nextInt() % (GameThread.getMapWidth() - 120);
                enemyY[enemyCount] = CMidlet.nextInt() % (GameThread.getMapHeight() - 79);
                enemyState[enemyCount] = 4;
                enemyDx[enemyCount] = 3;
                enemyDy[enemyCount] = 1;
                enemyFrame[enemyCount] = 0;
                valid = true;
                if (enemyX[enemyCount] <= cameraX + VIEW_WIDTH && enemyX[enemyCount] + 120 - 1 >= cameraX && enemyY[enemyCount] - 79 <= cameraY + VIEW_HEIGHT && enemyY[enemyCount] >= cameraY) {
                    valid = false;
                }
            }
            ++enemyCount;
            lastSpawnTime = System.currentTimeMillis();
        }
    }

    /**
     * Chooses the next target and its task. It may spawn a car or enemy, rolls task type 1-4,
     * takes a spawn point whose target box lies off screen, then sets the reward, name, picture,
     * hint clock and player.armed, and unlocks the next city when the score goal is met.
     */
    private void pickNextItem() {
        int spawn;
        // Spawns on the first target of a level (roundCount 0) and on rounds 2, 6, 10 and so on,
        // where (roundCount - 2) % 4 is 0.
        if (roundCount == 0 || (roundCount - 2) % 4 == 0) {
            spawnEntities();
        }
        itemPlaced = false;
        PlayerState.itemType = CMidlet.nextInt() % 4 + 1;
        while (!itemPlaced) {
            switch (PlayerState.itemType) {
                case 4:
                    spawn = CMidlet.nextInt() % 10;
                    break;
                default:
                    spawn = CMidlet.nextInt() % spawnCount;
            }
            // Even spawn indexes give kind 3 and odd ones kind 1, so the side the target faces
            // follows its spawn point.
            itemKind = spawn % 2 == 0 ? 3 : 1;
            itemX = spawnCol[spawn] * TILE_SIZE;
            // itemY is the footprint's bottom edge, itemHeight below the cell top, e.g. row 3
            // gives 132 + 10 = 142.
            itemY = spawnRow[spawn] * TILE_SIZE + itemHeight;
            itemPlaced = true;
            if (itemX <= cameraX + VIEW_WIDTH && itemX + itemWidth >= cameraX && itemY - itemHeight <= cameraY + VIEW_HEIGHT && itemY >= cameraY) {
                itemPlaced = false;
            }
        }
        // difficulty / 2 * 2 + 1 is 1 in cities 0 and 1 and 3 in city 2, so with two cars in city
        // 2 the reward is (100 + 50) * 3 = 450.
        itemPoints = (50 * spriteCount + 50) * (difficulty / 2 * 2 + 1);
        int nameIdx = CMidlet.nextInt() % 12;
        // Target pictures sit at 57-68, one per name.
        itemImage = nameIdx + 57;
        pickupX = itemX;
        pickupY = itemY;
        this.placeName = placeNames[nameIdx];
        messageStart = System.currentTimeMillis();
        // armed gives the next attack three frames per cycle instead of two; tasks 2-4 clear it
        // once the third frame shows.
        player.armed = true;
        // Called from updateTimerArrow after the reward was added, so the goal is tested against
        // the new score; stage rises at most one step per call.
        if (player.score >= targetScore && (stage == 1 || difficulty == 1 && stage == 2)) {
            ++stage;
            showNewCity = true;
            newCityMsgX = 240;
        }
    }

    /**
     * Draws img at (x, y) with the given anchor, doing nothing for a null image.
     */
    public static void drawImageIfPresent(Graphics graphics, Image img, int x, int y, int anchor) {
        if (img == null) {
            return;
        }
        graphics.drawImage(img, x, y, anchor);
    }

    /**
     * Draws the view row by row from the top, each row right to left and one cell beyond the view
     * so partly visible cells are covered. Cells are drawn with their picture's bottom-left on the
     * cell's bottom-left (anchor 36), so a picture taller than a cell overlaps the row above.
     * After each row, objects from the sorted draw list whose drawY falls in that row are drawn,
     * so they cover rows above and are covered by rows below.
     */
    private void drawMap(Graphics graphics) {
        int drawOffsetX = 0;
        short tile = 0;
        for (int y = cameraY; y <= cameraY + VIEW_HEIGHT + TILE_SIZE; y += TILE_SIZE) {
            for (int x = cameraX + VIEW_WIDTH - 1; x >= cameraX - TILE_SIZE; x -= TILE_SIZE) {
                // getTile returns -1 for cells right of the map, which falls through to the last
                // case below.
                if (x < 0 || y >= GameThread.getMapHeight()) {
                    continue;
                }
                // Tiles 1-3 are hiding tiles: ground picture 0 first, then the overlay from
                // drawAnimatedTile.
                if ((tile = this.getTile(x, y)) >= 1 && tile <= 3) {
                    graphics.drawImage(images[0], x / TILE_SIZE * TILE_SIZE - cameraX, y / TILE_SIZE * TILE_SIZE - cameraY + TILE_SIZE, 36);
                    this.drawAnimatedTile(graphics, tile, x, y);
                    continue;
                }
                // Tiles 4-18 and 21 map straight to pictures tile + 6, i.e. 10-24 and 27.
                if (tile >= 4 && tile <= 18 || tile == 21) {
                    graphics.drawImage(images[tile + 6], x / TILE_SIZE * TILE_SIZE - cameraX, y / TILE_SIZE * TILE_SIZE - cameraY + TILE_SIZE, 36);
                    continue;
                }
                // Tiles 19 and 20 draw a base picture tile - 9 (10 or 11) and a second picture
                // tile + 6 (25 or 26); for tile 20 it is centred 22 pixels in and sits 7 pixels
                // higher in city 1.
                if (tile == 19 || tile == 20) {
                    graphics.drawImage(images[tile - 9], x / TILE_SIZE * TILE_SIZE - cameraX, y / TILE_SIZE * TILE_SIZE - cameraY + TILE_SIZE, 36);
                    if (tile == 19) {
                        graphics.drawImage(images[tile + 6], x / TILE_SIZE * TILE_SIZE - cameraX, y / TILE_SIZE * TILE_SIZE - cameraY + TILE_SIZE - 22, 6);
                        continue;
                    }
                    if (GameThread.difficulty == 1) {
                        graphics.drawImage(images[tile + 6], x / TILE_SIZE * TILE_SIZE - cameraX + 22, y / TILE_SIZE * TILE_SIZE - cameraY + TILE_SIZE - 7, 33);
                        continue;
                    }
                    graphics.drawImage(images[tile + 6], x / TILE_SIZE * TILE_SIZE - cameraX + 22, y / TILE_SIZE * TILE_SIZE - cameraY + TILE_SIZE, 33);
                    continue;
                }
                // Tile 22 uses picture 28; odd cities cycle pictures 28-30 every 300 ms, the
                // others add three random black dots each draw.
                if (tile == 22) {
                    if (GameThread.difficulty % 2 == 1) {
                        int frameOff = (int) (System.currentTimeMillis() - animBase) % 900 / 300;
                        graphics.drawImage(images[22 + 6 + frameOff], x / TILE_SIZE * TILE_SIZE - cameraX, y / TILE_SIZE * TILE_SIZE - cameraY + TILE_SIZE, 36);
                        continue;
                    }
                    graphics.drawImage(images[22 + 6], x / TILE_SIZE * TILE_SIZE - cameraX, y / TILE_SIZE * TILE_SIZE - cameraY + TILE_SIZE, 36);
                    GameThread.drawSparkles(graphics, x / TILE_SIZE * TILE_SIZE - cameraX, y / TILE_SIZE * TILE_SIZE - cameraY, TILE_SIZE, 22, 3);
                    continue;
                }
                // Tiles 23-34 use pictures tile + 8, i.e. 31-42.
                if (tile >= 23 && tile <= 34) {
                    graphics.drawImage(images[tile + 8], x / TILE_SIZE * TILE_SIZE - cameraX, y / TILE_SIZE * TILE_SIZE - cameraY + TILE_SIZE, 36);
                    continue;
                }
                // Tile 35 draws ground picture 0 plus picture 43 shifted 11 pixels left with its
                // bottom 33 pixels below the cell top.
                if (tile == 35) {
                    graphics.drawImage(images[0], x / TILE_SIZE * TILE_SIZE - cameraX, y / TILE_SIZE * TILE_SIZE - cameraY + TILE_SIZE, 36);
                    graphics.drawImage(images[tile + 8], x / TILE_SIZE * TILE_SIZE - 11 - cameraX, y / TILE_SIZE * TILE_SIZE - cameraY + 33, 36);
                    continue;
                }
                // Tile 36 draws a three-frame picture chosen from the kind of the cell to its
                // left, placed over that left cell.
                if (tile == 36) {
                    graphics.drawImage(images[this.getTile(x - TILE_SIZE, y) + 6 + (int) (System.currentTimeMillis() - animBase) % 900 / 300], (x / TILE_SIZE - 1) * TILE_SIZE - cameraX, y / TILE_SIZE * TILE_SIZE - cameraY + TILE_SIZE, 36);
                    continue;
                }
                // Every other value, including 0 and -1, draws the picture of the cell below (its
                // kind + 8) at that lower cell.
                graphics.drawImage(images[this.getTile(x, y + TILE_SIZE) + 8], x / TILE_SIZE * TILE_SIZE - cameraX, (y / TILE_SIZE + 1) * TILE_SIZE - cameraY + TILE_SIZE, 36);
            }
            // draw the depth-sorted objects that stand on this row
            if (drawOffsetX == drawCount) continue;
            // drawY is sorted ascending, so the walk stops at the first entry of a later row;
            // entries from rows above the first drawn row are passed over without drawing.
            // drawOffsetX survives across rows, so each entry is visited once per frame.
            while (drawY[drawOffsetX] / TILE_SIZE <= y / TILE_SIZE && drawOffsetX < drawCount) {
                if (drawY[drawOffsetX] / TILE_SIZE >= y / TILE_SIZE) {
                    switch (drawKind[drawOffsetX]) {
                        case 10: {
                            // The player is drawn only when horizontally in view. When a hiding
                            // tile lies 4 pixels below its feet at either side, that tile's
                            // overlay is drawn again on top so the player looks covered.
                            if (player.x <= cameraX + VIEW_WIDTH && player.x + PLAYER_WIDTH - 1 >= cameraX) {
                                if (this.isHidingTile(player.x, player.y + 4) || this.isHidingTile(player.x + PLAYER_WIDTH - 1, player.y + 4)) {
                                    GameThread.drawPlayer(graphics);
                                    if (this.isHidingTile(player.x, player.y + 4)) {
                                        this.drawAnimatedTile(graphics, this.getTile(player.x, player.y + 4), player.x, player.y + 4);
                                    }
                                    if (this.isHidingTile(player.x + PLAYER_WIDTH - 1, player.y + 4)) {
                                        this.drawAnimatedTile(graphics, this.getTile(player.x + PLAYER_WIDTH - 1, player.y + 4), player.x + PLAYER_WIDTH - 1, player.y + 4);
                                        break;
                                    }
                                    break;
                                }
                                GameThread.drawPlayer(graphics);
                                break;
                            }
                            break;
                        }
                        case 9: {
                            if (itemX <= cameraX + VIEW_WIDTH && itemX + itemWidth - 1 >= cameraX) {
                                this.drawItem(graphics);
                                break;
                            }
                            break;
                        }
                        default: {
                            // Kinds below 11 or from 14 are cars at index kind - 1; 11-13 are bug
                            // flocks at kind - 11. The catch ends the case quietly if a car index
                            // falls outside the arrays.
                            if (drawKind[drawOffsetX] < 11 || drawKind[drawOffsetX] >= 14) {
                                try {
                                    if (spriteX[drawKind[drawOffsetX] - 1] <= cameraX + VIEW_WIDTH && spriteX[drawKind[drawOffsetX] - 1] + spriteWidth - 1 >= cameraX) {
                                        this.drawSpriteAt(graphics, drawKind[drawOffsetX] - 1);
                                    }
                                    break;
                                }
                                catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
                                    break;
                                }
                            }
                            // A flock is skipped when its bug 0 starts right of the view or its
                            // bug 1 ends left of it.
                            if (bugX[drawKind[drawOffsetX] - 11][0] > cameraX + VIEW_WIDTH || bugX[drawKind[drawOffsetX] - 11][1] + 15 - 1 < cameraX) break;
                            this.drawBugs(graphics, drawKind[drawOffsetX] - 11);
                            break;
                        }
                    }
                    if (++drawOffsetX == drawCount) break;
                    continue;
                }
                if (++drawOffsetX == drawCount) break;
            }
        }
    }

    /**
     * Draws count one-pixel black rounded rectangles at random spots inside the rw by rh box at
     * (rx, ry); rw and rh must not be zero. New spots every call make them flicker.
     */
    private static void drawSparkles(Graphics graphics, int rx, int ry, int rw, int rh, int count) {
        int sx;
        int sy;
        for (int k = 0; k < count; ++k) {
            sx = CMidlet.nextInt() % rw + rx;
            sy = CMidlet.nextInt() % rh + ry;
            graphics.setColor(0);
            graphics.drawRoundRect(sx, sy, 1, 1, 1, 1);
        }
    }

    /**
     * tileId 1-3 selects a three-frame group at pictures 1-3, 4-6 or 7-9 ((tileId - 1) * 3 + 1).
     * While the tile's animation runs the frame changes every 200 ms; otherwise the group's first
     * frame is shown.
     */
    private void drawAnimatedTile(Graphics graphics, int tileId, int x, int y) {
        if (System.currentTimeMillis() - animLastTime[tileId - 1] > animDelay[tileId - 1]) {
            int frameBase = (tileId - 1) * 3 + 1;
            graphics.drawImage(images[frameBase + (int) (System.currentTimeMillis() - animBase) % 600 / 200], x / TILE_SIZE * TILE_SIZE - cameraX, y / TILE_SIZE * TILE_SIZE - cameraY + TILE_SIZE, 36);
            // After about 1.5 s of animation the clock restarts with a random wait of 500-999 ms,
            // so each tile kind rests and then plays again.
            if (System.currentTimeMillis() - animLastTime[tileId - 1] > animDelay[tileId - 1] + 1500) {
                animLastTime[tileId - 1] = System.currentTimeMillis();
                animDelay[tileId - 1] = 500 + CMidlet.nextInt() % 500;
            }
        } else {
            graphics.drawImage(images[(tileId - 1) * 3 + 1], x / TILE_SIZE * TILE_SIZE - cameraX, y / TILE_SIZE * TILE_SIZE - cameraY + TILE_SIZE, 36);
        }
    }

    /**
     * Facing 1 draws the current frame mirrored, facing 2, 3 and 4 draw it plain; facing 0, set
     * while a stolen car drives off, draws nothing.
     */
    private static void drawPlayer(Graphics graphics) {
        switch (player.facing) {
            case 1: {
                GameThread.drawImageFlipped(graphics, images[player.frame], player.x - cameraX, player.y - cameraY, 36);
                break;
            }
            case 2: {
                GameThread.drawImageRegion(graphics, images[player.frame], 0, player.x - cameraX, player.y - cameraY, 36);
                break;
            }
            case 3:
            case 4: {
                GameThread.drawImageRegion(graphics, images[player.frame], 0, player.x - cameraX, player.y - cameraY, 36);
            }
        }
    }

    /**
     * Flying bugs are drawn again after the map so they stay above the terrain; enemies, texts,
     * arrow, HUD, markers and messages follow so each covers what came before.
     */
    private void drawScene(Graphics graphics) {
        this.drawMap(graphics);
        for (int k = 0; k < 3; ++k) {
            if (!bugFlying[k]) continue;
            this.drawBugs(graphics, k);
        }
        this.drawEnemies(graphics);
        this.drawBonusText(graphics);
        this.drawArrow(graphics);
        this.drawHud(graphics);
        this.drawSpriteIndicators(graphics);
        this.drawMessages(graphics);
    }

    /**
     * Horizontal cars (1 mirrored, 3 plain) are drawn 13 pixels higher than vertical ones,
     * matching the 13 taken from their sort key in sortDrawOrder.
     */
    private void drawSpriteAt(Graphics graphics, int idx) {
        switch (spriteDir[idx]) {
            case 1: {
                GameThread.drawImageFlipped(graphics, images[spriteFrame[idx]], spriteX[idx] - cameraX, spriteY[idx] - 13 - cameraY, 36);
                break;
            }
            case 3: {
                GameThread.drawImageRegion(graphics, images[spriteFrame[idx]], 0, spriteX[idx] - cameraX, spriteY[idx] - 13 - cameraY, 36);
                break;
            }
            case 2:
            case 4: {
                GameThread.drawImageRegion(graphics, images[spriteFrame[idx]], 0, spriteX[idx] - cameraX, spriteY[idx] - cameraY, 36);
            }
        }
    }

    /**
     * Draws a filled circle marker for each car outside the view, at the position, diameter and
     * colour moveSprites last computed; cars in view get none.
     */
    private void drawSpriteIndicators(Graphics graphics) {
        for (int k = 0; k < spriteCount; ++k) {
            if (spriteX[k] <= cameraX + VIEW_WIDTH && spriteX[k] + spriteWidth - 1 >= cameraX && spriteY[k] <= cameraY + VIEW_HEIGHT && spriteY[k] + 40 - 1 >= cameraY) {
                continue;
            }
            graphics.setColor(indicatorColor[k]);
            graphics.fillRoundRect(indicatorX[k], indicatorY[k], indicatorSize[k], indicatorSize[k], indicatorSize[k] - 1, indicatorSize[k] - 1);
        }
    }

    /**
     * A visible enemy draws a body picture (52 or 53) with its top-left at the enemy position and
     * an animated picture 54-56 centred 48 pixels from one side; enemyState picks which body,
     * which side and the mirroring. An enemy out of view gets a cross marker instead.
     */
    private void drawEnemies(Graphics graphics) {
        for (int i = 0; i < enemyCount; ++i) {
            if (enemyX[i] + 120 > cameraX && enemyX[i] < cameraX + VIEW_WIDTH && enemyY[i] + 79 > cameraY && enemyY[i] < cameraY + VIEW_HEIGHT) {
                switch (enemyState[i]) {
                    case 1: {
                        GameThread.drawImageFlipped(graphics, images[53], enemyX[i] - cameraX, enemyY[i] - cameraY, 20);
                        GameThread.drawImageFlipped(graphics, images[enemyFrame[i]], enemyX[i] + 48 - cameraX, enemyY[i] + 79 - 34 - cameraY, 3);
                        break;
                    }
                    case 2: {
                        GameThread.drawImageFlipped(graphics, images[52], enemyX[i] - cameraX, enemyY[i] - cameraY, 20);
                        GameThread.drawImageFlipped(graphics, images[enemyFrame[i]], enemyX[i] + 48 - cameraX, enemyY[i] + 34 - cameraY, 3);
                        break;
                    }
                    case 3: {
                        GameThread.drawImageRegion(graphics, images[52], 0, enemyX[i] - cameraX, enemyY[i] - cameraY, 20);
                        GameThread.drawImageRegion(graphics, images[enemyFrame[i]], 0, enemyX[i] + 120 - 48 - cameraX, enemyY[i] + 34 - cameraY, 3);
                        break;
                    }
                    case 4: {
                        GameThread.drawImageRegion(graphics, images[53], 0, enemyX[i] - cameraX, enemyY[i] - cameraY, 20);
                        GameThread.drawImageFlipped(graphics, images[enemyFrame[i]], enemyX[i] + 120 - 48 - cameraX, enemyY[i] + 79 - 34 - cameraY, 3);
                    }
                }
                continue;
            }
            graphics.setColor(enemyIndicatorColor[i]);
            GameThread.drawCross(graphics, enemyIndicatorX[i], enemyIndicatorY[i], enemyIndicatorSize[i], enemyIndicatorSize[i]);
        }
    }

    /**
     * Draws one icon (picture 81) per car and enemy from x = 5, 6 pixels apart, the progress bar
     * over the player while attacking, and the score text anchored top-right at x = 235.
     */
    private void drawHud(Graphics graphics) {
        long now = System.currentTimeMillis();
        for (int k = 0; k < spriteCount + enemyCount; ++k) {
            int blink = (int) ((now - lastSpawnTime) % 200L / 100L);
            // the newest marker blinks for two seconds
            if (k + 1 == spriteCount + enemyCount && blink == 0 && now - lastSpawnTime < 2000L) continue;
            graphics.drawImage(images[81], 5 + k * 6, 5, 20);
        }
        if (player.attacking) {
            // The bar shows the leftmost bonusTimer pixels (0-25) of picture 82, centred 11 pixels
            // right of the player's left edge and raised by the height of the task's first attack
            // frame.
            Image barImage = images[82];
            GameThread.drawRegionRaw(graphics, barImage, 0, 0, bonusTimer, barImage.getHeight(), 0, player.x + 11 - cameraX, player.y - images[player.attackFrames[PlayerState.itemType - 1]].getHeight() - cameraY, 3);
        }
        CMidlet.drawStringImage(graphics, scoreText, 235, 5, 24);
    }

    /**
     * During the bonus the target is drawn only on even bonusTimer values, which makes it blink;
     * kind 1 is mirrored, 3 plain, any other kind draws nothing.
     */
    private void drawItem(Graphics graphics) {
        if (bonusActive && bonusTimer % 2 == 0 || !bonusActive) {
            switch (itemKind) {
                case 1: {
                    GameThread.drawImageFlipped(graphics, images[itemImage], pickupX - cameraX, pickupY - cameraY, 36);
                    break;
                }
                case 3: {
                    graphics.drawImage(images[itemImage], pickupX - cameraX, pickupY - cameraY, 36);
                }
            }
        }
    }

    /**
     * Draws the arrow for arrowIndex at the matching corner or edge middle of the 240 by 320
     * screen, with an anchor that keeps it inside; nothing shows for index 4 or during the bonus.
     */
    private void drawArrow(Graphics graphics) {
        if (!itemPlaced || bonusActive) {
            return;
        }
        switch (arrowIndex) {
            case 0: {
                graphics.drawImage(images[45], 0, 0, 20);
                break;
            }
            case 1: {
                graphics.drawImage(images[46], 120, 0, 17);
                break;
            }
            case 2: {
                graphics.drawImage(images[47], 240, 0, 24);
                break;
            }
            case 3: {
                graphics.drawImage(images[44], 0, 160, 6);
                break;
            }
            case 5: {
                graphics.drawImage(images[48], 240, 160, 10);
                break;
            }
            case 6: {
                graphics.drawImage(images[51], 0, 320, 36);
                break;
            }
            case 7: {
                graphics.drawImage(images[50], 120, 320, 33);
                break;
            }
            case 8: {
                graphics.drawImage(images[49], 240, 320, 40);
            }
        }
    }

    /**
     * For 5 s after a target is chosen, shows the task hint followed by the target name, centred
     * near the top. The unlock message moves one pixel left per call, so its speed follows the
     * draw rate, and showNewCity is cleared once it passes -120.
     */
    private void drawMessages(Graphics graphics) {
        if (System.currentTimeMillis() - messageStart < 5000L) {
            CMidlet.drawStringImage(graphics, player.hintTexts[PlayerState.itemType - 1] + this.placeName, 120, 80, 3);
        }
        if (GameThread.showNewCity && newCityMsgX > -120) {
            TextRenderer.drawText(graphics, "Доступен новый город", newCityMsgX--, 300, 36);
        } else {
            GameThread.showNewCity = false;
        }
    }

    /**
     * The reward text starts 15 pixels above the player's feet and rises one pixel per bonusTimer
     * count.
     */
    private void drawBonusText(Graphics graphics) {
        if (bonusActive) {
            CMidlet.drawStringImage(graphics, "+" + itemPoints + "$", player.x - cameraX, player.y - PLAYER_HEIGHT - cameraY - bonusTimer, 17);
        }
    }

    /**
     * Caught screen. For 5 s after hitTime it draws the caught picture through 2-pixel bands:
     * bands at y = 0, 4, 8... are clipped from the left edge and bands at 2, 6, 10... from x = 120
     * - shakeOffset, each shakeOffset + 120 wide, capped at 240. As shakeOffset rises from -120 to
     * 120 the two band sets widen from opposite sides until the picture is whole. The caught
     * caption, or the continue prompt on a black screen, is drawn last.
     */
    public static void drawTransition(Graphics graphics) {
        int clipW;
        int clipX;
        int clipR;
        if (System.currentTimeMillis() - hitTime < 5000L && MainCanvas.caughtImage != null) {
            // Example: shakeOffset 0 gives bands at 0, 4, 8... covering x 0-119 and bands at 2, 6,
            // 10... covering x 120-239, so each half shows every other band pair.
            for (int row = 0; row < 160; row += 2) {
                clipW = shakeOffset + VIEW_WIDTH / 2;
                if (clipW > VIEW_WIDTH) {
                    clipW = VIEW_WIDTH;
                }
                graphics.setClip(0, row * 2, clipW, 2);
                graphics.setColor(0);
                graphics.fillRect(graphics.getClipX(), graphics.getClipY(), shakeOffset + VIEW_WIDTH / 2, graphics.getClipHeight());
                graphics.drawImage(MainCanvas.caughtImage, shakeOffset, 320 - MainCanvas.caughtImage.getHeight(), 17);
                clipX = 120 - shakeOffset;
                clipR = shakeOffset + VIEW_WIDTH / 2;
                if (clipX < 0) {
                    clipX = 0;
                }
                if (clipR > VIEW_WIDTH) {
                    clipR = VIEW_WIDTH;
                }
                graphics.setClip(clipX, (row + 1) * 2, clipR, 2);
                graphics.setColor(0);
                graphics.fillRect(graphics.getClipX(), graphics.getClipY(), shakeOffset + VIEW_WIDTH / 2, graphics.getClipHeight());
                graphics.drawImage(MainCanvas.caughtImage, shakeOffset, 320 - MainCanvas.caughtImage.getHeight(), 17);
            }
            // The last band's clip would hide the text above the picture.
            graphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        }
        if (continueHint) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
            graphics.drawImage(MainCanvas.caughtImage, shakeOffset, 320 - MainCanvas.caughtImage.getHeight(), 17);
            CMidlet.drawStringImage(graphics, "Для продолжения нажмите 5", 120, 10, 3);
        } else {
            CMidlet.drawStringImage(graphics, "ПОВЯЗАЛИ!", 120, 10, 3);
        }
    }

    /**
     * Clears to black and draws the play scene through drawScene; the caught screen is drawn by
     * drawTransition instead.
     */
    public final void render(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        MainCanvas.fillScreen(graphics);
        this.drawScene(graphics);
    }

    /**
     * True only while the clock reads earlier than sessionStart; while true, tickGame skips input
     * and updates and mainLoop does not add to playTime.
     */
    private static boolean isStartPending() {
        if (System.currentTimeMillis() - GameThread.sessionStart < 0L) {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds imageLoaded at 150 entries when it is null, then clears every entry of whatever
     * array is there, which after loadLevelImages is the 82-entry one.
     */
    private static void clearLoadFlags() {
        loadStep = 0;
        if (GameThread.imageLoaded == null) {
            imageLoaded = new boolean[150];
        }
        for (int i = 0; i < imageLoaded.length; ++i) {
            imageLoaded[i] = false;
        }
    }

    /**
     * Resets the player for a level: idle frame 83, score 0 and its text, the first attack frame
     * of each task (105, 111, 108, 108) and the four hint phrases, indexed by task type - 1.
     * scoreSuffix must already be set by loadLevel, or the score text ends in "null".
     */
    private static void initLevelData() {
        int i;
        // Every entry is set to true, even though clearLoadFlags has just set them all to
        // false.
        for (i = 0; i < imageLoaded.length; ++i) {
            imageLoaded[i] = true;
        }
        player.frame = 83;
        player.score = 0;
        scoreText = player.score + scoreSuffix;
        player.attackFrames[0] = 105;
        player.attackFrames[1] = 111;
        player.attackFrames[2] = 108;
        player.attackFrames[3] = 108;
        player.hintTexts[0] = "Разбей ";
        player.hintTexts[1] = "Оставь без колес ";
        player.hintTexts[2] = "Оставь без магнитолы ";
        player.hintTexts[3] = "Угони ";
    }

    /**
     * Clears load flags and player data without reloading the map, cars or bugs.
     */
    public final void resetGame() {
        loadStep = 0;
        GameThread.clearLoadFlags();
        GameThread.initLevelData();
    }

    /**
     * Drops every picture, then loads the city set into slots from 0 and the common set into slots
     * from 43, each time with a fresh all-true flag array of 43 and then 82 entries. The city
     * folder is "/240/" + difficulty % 2.
     */
    private static void loadLevelImages() {
        loadStep = 0;
        for (int i = 0; i < images.length; ++i) {
            images[i] = null;
        }
        imageLoaded = null;
        imageLoaded = new boolean[43];
        for (int i = 0; i < imageLoaded.length; ++i) {
            imageLoaded[i] = true;
        }
        CMidlet.loadImageRes(images, 0, imageLoaded, "/240/" + difficulty % 2, true);
        imageLoaded = null;
        imageLoaded = new boolean[82];
        for (int i = 0; i < imageLoaded.length; ++i) {
            imageLoaded[i] = true;
        }
        CMidlet.loadImageRes(images, 43, imageLoaded, "/240/common", true);
    }

    /**
     * Returns the tile kind (low byte) of the cell holding a pixel, or -1 outside the map.
     * Example: x = 100, y = 50 with 20 columns reads cell 1 * 20 + 2 = 22.
     */
    private short getTile(int x, int y) {
        if (x < 0 || x >= mapCols * TILE_SIZE || y < 0 || y >= mapRows * TILE_SIZE) {
            return -1;
        }
        return (short) (mapTiles[y / TILE_SIZE * GameThread.mapCols + x / TILE_SIZE] % 256);
    }

    /**
     * Repeats followCamera until the camera stops moving, so the per-call step limit no longer
     * applies and the camera lands on its target at once; startLevel uses it.
     */
    private void updateCamera() {
        int prevCameraX = 0;
        int prevCameraY = 0;
        do {
            prevCameraX = cameraX;
            prevCameraY = cameraY;
            GameThread.followCamera();
        } while (prevCameraX != cameraX || prevCameraY != cameraY);
    }

    /**
     * Aims the view so the player point sits at (120, 160), led 37 pixels in the facing direction,
     * clamps it to the map, then limits the change to 7 pixels across and 14 down per call.
     * Example: player x 300 facing 3 aims at 300 - 120 + 37 = 217; from a camera at 200 the step
     * is capped at 207.
     */
    private static void followCamera() {
        int prevX = cameraX;
        int prevY = cameraY;
        int offsetX = 0;
        if (player.facing == 3) {
            offsetX = 37;
        }
        if (player.facing == 1) {
            offsetX = -37;
        }
        int offsetY = 0;
        if (player.facing == 2) {
            offsetY = 37;
        }
        if (player.facing == 4) {
            offsetY = -37;
        }
        cameraX = player.x - 120 + offsetX;
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX + VIEW_WIDTH >= GameThread.getMapWidth()) {
            cameraX = GameThread.getMapWidth() - VIEW_WIDTH;
        }
        cameraY = player.y - 160 + offsetY;
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY + VIEW_HEIGHT >= GameThread.getMapHeight()) {
            cameraY = GameThread.getMapHeight() - VIEW_HEIGHT;
        }
        // limit the scroll speed per frame
        if (CMidlet.abs(prevX - cameraX) > 7) {
            if (prevX - cameraX < 0) {
                cameraX = prevX + 7;
            } else {
                cameraX = prevX - 7;
            }
        }
        if (CMidlet.abs(prevY - cameraY) > 14) {
            if (prevY - cameraY < 0) {
                cameraY = prevY + 14;
            } else {
                cameraY = prevY - 14;
            }
        }
    }

    private static int getMapWidth() {
        return GameThread.mapWidth;
    }

    private static int getMapHeight() {
        return GameThread.mapHeight;
    }

    /**
     * True when any of the points (x, y), (x + 22, y), (x + 22, y + 15), (x, y + 15) lies on a
     * hiding tile; checkCollisions ignores all contacts then.
     */
    private boolean isPlayerHidden() {
        if (this.isHidingTile(player.x, player.y) || this.isHidingTile(player.x + PLAYER_WIDTH, player.y) || this.isHidingTile(player.x + PLAYER_WIDTH, player.y + PLAYER_HEIGHT) || this.isHidingTile(player.x, player.y + PLAYER_HEIGHT)) {
            return true;
        }
        return false;
    }

    /**
     * A car may enter a point only when it is not a hiding tile, not blocked, holds no car or car
     * idx itself, and lies inside 0..mapWidth and 0..mapHeight. Off-map points already fail the
     * occupancy test, since getTileMeta returns -1 there.
     */
    private boolean canMoveTo(int x, int y, int idx) {
        if (!this.isHidingTile(x, y) && !this.isBlocked(x, y) && (this.getTileMeta(x, y) == 0 || this.getTileMeta(x, y) == idx + 1)) {
            if (x >= 0 && x <= GameThread.getMapWidth() && y >= 0 && y <= GameThread.getMapHeight()) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * False on tiles 4, 5 and 19-21 and true elsewhere, including off the map; moveSprites needs
     * it true under a car before an optional turn.
     */
    private boolean isFreeTile(int x, int y) {
        if (this.getTile(x, y) != 4 && this.getTile(x, y) != 5 && (this.getTile(x, y) < 19 || this.getTile(x, y) > 21)) {
            return true;
        }
        return false;
    }

    /**
     * Tiles 4-21; spawnBug only places flocks on these.
     */
    private boolean isObstacle(int x, int y) {
        int tile = this.getTile(x, y);
        if (tile >= 4 && tile <= 21) {
            return true;
        }
        return false;
    }

    /**
     * Tiles 0 and 22-36 stop the player and cars. An off-map point reads -1 and does not block, so
     * movePlayer's final clamps are what keep the player on the map.
     */
    private boolean isBlocked(int x, int y) {
        int tile = this.getTile(x, y);
        if (tile >= 22 && tile <= 36 || tile == 0) {
            return true;
        }
        return false;
    }

    /**
     * Tiles 1-3, drawn with animated overlays: cars may not enter them, and a player on one is not
     * caught.
     */
    private boolean isHidingTile(int x, int y) {
        int tile = this.getTile(x, y);
        if (tile >= 1 && tile <= 3) {
            return true;
        }
        return false;
    }

    // the high byte of a map cell holds the number of the car standing on it
    private int getTileMeta(int x, int y) {
        // Returns -1 off the map; inside, values come from setTileMeta, e.g. 3 * 256 + 7 = 775
        // reads as car 3 on tile 7.
        if (x < 0 || x >= mapCols * TILE_SIZE || y < 0 || y >= mapRows * TILE_SIZE) {
            return -1;
        }
        return mapTiles[y / TILE_SIZE * GameThread.mapCols + x / TILE_SIZE] / 256;
    }

    /**
     * Keeps the tile kind in the low byte and replaces the high byte: value 0 frees the cell and i
     * + 1 marks car i, e.g. tile 7 with car 2 becomes 7 + 512 = 519. Points off the map are
     * ignored.
     */
    private void setTileMeta(int x, int y, int value) {
        if (x < 0 || x >= mapCols * TILE_SIZE || y < 0 || y >= mapRows * TILE_SIZE) {
            return;
        }
        mapTiles[y / TILE_SIZE * GameThread.mapCols + x / TILE_SIZE] = (short) (mapTiles[y / TILE_SIZE * GameThread.mapCols + x / TILE_SIZE] % 256 + value * 256);
    }

    /**
     * Order matters: movePlayer tests collisions against the cars' previous positions, moveSprites
     * moves cars and places markers against the old camera, followCamera then moves the camera,
     * and sortDrawOrder rebuilds the list that drawMap and the next updateBugs read.
     */
    private void updateGame() {
        this.movePlayer();
        this.moveSprites();
        this.updateTimerArrow();
        this.updateBugs();
        GameThread.followCamera();
        this.sortDrawOrder();
    }

    /**
     * Moves every car one step. A car needing a heading tries random untried directions, refuses
     * to reverse while other choices remain, and accepts the first whose point one maxSpeed step
     * ahead passes canMoveTo, reversing if all four fail. A moving car accelerates; on reaching a
     * new cell it may stop to turn, and must stop when that cell cannot be entered. Occupancy
     * bytes in mapTiles are set and cleared as it goes, then the off-screen marker is computed and
     * the enemies are moved.
     */
    private void moveSprites() {
        int j;
        int k;
        for (int i = 0; i < spriteCount; ++i) {
            if (!spriteArrived[i]) {
                // Speed restarts at 0 so a car that picks a heading accelerates from rest.
                this.spriteSpeed[i] = 0;
                spriteLastDir[i] = spriteDir[i];
                // dirUntried[k] true means direction k+1 has not been tried yet in this search.
                // The loop below clears each entry as it tests that direction.
                for (j = 0; j < 4; ++j) {
                    this.dirUntried[j] = true;
                }
                while (!spriteArrived[i]) {
                    boolean allTried = true;
                    boolean onlyChoiceLeft = true;
                    for (k = 0; k < 4; ++k) {
                        if (!this.dirUntried[k]) continue;
                        allTried = false;
                    }
                    if (allTried) {
                        // no way out: turn around
                        if (spriteDir[i] == 1) {
                            spriteDir[i] = 3;
                        } else if (spriteDir[i] == 3) {
                            spriteDir[i] = 1;
                        } else if (spriteDir[i] == 2) {
                            spriteDir[i] = 4;
                        } else if (spriteDir[i] == 4) {
                            spriteDir[i] = 2;
                        }
                        break;
                    }
                    this.dirChoice = CMidlet.nextInt() % 4;
                    // turning back is only allowed when nothing else is left
                    if (this.dirChoice + 1 - spriteLastDir[i] == 2 || spriteLastDir[i] - (this.dirChoice + 1) == 2) {
                        for (k = 0; k < 4; ++k) {
                            if (this.dirChoice == k || !this.dirUntried[k]) continue;
                            onlyChoiceLeft = false;
                        }
                        if (!onlyChoiceLeft) continue;
                    }
                    // Marked as tried before its test, so a failed direction is not rolled again
                    // in this search.
                    this.dirUntried[this.dirChoice] = false;
                    switch (this.dirChoice + 1) {
                        case 1: {
                            // A vertical car turning left moves x back by spriteWidth - TILE_SIZE
                            // = 40 pixels and marks the cell at its new left edge.
                            if (this.canMoveTo(spriteX[i] - maxSpeed, spriteY[i], i)) {
                                if (spriteDir[i] % 2 == 0) {
                                    spriteX[i] = spriteX[i] - (GameThread.spriteWidth - TILE_SIZE);
                                    this.setTileMeta(spriteX[i], spriteY[i], i + 1);
                                }
                                spriteDir[i] = 1;
                                spriteArrived[i] = true;
                                spriteTile[i] = spriteX[i] / TILE_SIZE;
                            }
                            break;
                        }
                        case 2: {
                            // Up and down tests use the car's front corner: for a right-facing car
                            // its right end, otherwise its left edge, with y at the top row minus
                            // the step. Leaving a horizontal heading frees the cell behind, and a
                            // right-facing car snaps x to the cell of its right end.
                            if (spriteDir[i] != 3 && this.canMoveTo(spriteX[i], spriteY[i] - 40 + 1 - maxSpeed, i) || spriteDir[i] == 3 && this.canMoveTo(spriteX[i] + GameThread.spriteWidth - 1, spriteY[i] - 40 + 1 - maxSpeed, i)) {
                                if (spriteDir[i] == 1) {
                                    this.setTileMeta(spriteX[i] + GameThread.spriteWidth, spriteY[i] - 1, 0);
                                }
                                if (spriteDir[i] == 3) {
                                    this.setTileMeta(spriteX[i], spriteY[i] - 1, 0);
                                    spriteX[i] = (spriteX[i] + GameThread.spriteWidth - 1) / TILE_SIZE * TILE_SIZE;
                                }
                                spriteDir[i] = 2;
                                spriteArrived[i] = true;
                                spriteTile[i] = spriteY[i] / TILE_SIZE;
                            }
                            break;
                        }
                        case 3: {
                            // A horizontal car tests the point past its right end; a vertical car
                            // tests the point 41 pixels in plus the step. The cell of the right
                            // end is then marked.
                            if (this.canMoveTo(spriteX[i] + GameThread.spriteWidth - 1 + maxSpeed, spriteY[i], i) && spriteDir[i] % 2 == 1 || this.canMoveTo(spriteX[i] + GameThread.spriteWidth / 2 - 1 + maxSpeed, spriteY[i], i) && spriteDir[i] % 2 == 0) {
                                this.setTileMeta(spriteX[i] + GameThread.spriteWidth - 1, spriteY[i], i + 1);
                                spriteDir[i] = 3;
                                spriteArrived[i] = true;
                                spriteTile[i] = (spriteX[i] + GameThread.spriteWidth - 1) / TILE_SIZE;
                            }
                            break;
                        }
                        case 4: {
                            if (spriteDir[i] != 3 && this.canMoveTo(spriteX[i], spriteY[i] + maxSpeed, i) || spriteDir[i] == 3 && this.canMoveTo(spriteX[i] + GameThread.spriteWidth - 1, spriteY[i] + maxSpeed, i)) {
                                if (spriteDir[i] == 1) {
                                    this.setTileMeta(spriteX[i] + GameThread.spriteWidth, spriteY[i] - 1, 0);
                                }
                                if (spriteDir[i] == 3) {
                                    this.setTileMeta(spriteX[i], spriteY[i] - 1, 0);
                                    spriteX[i] = (spriteX[i] + GameThread.spriteWidth - 1) / TILE_SIZE * TILE_SIZE;
                                }
                                spriteDir[i] = 4;
                                spriteArrived[i] = true;
                                spriteTile[i] = spriteY[i] / TILE_SIZE;
                            }
                            break;
                        }
                    }
                    // Runs after every try, so the car's current cell stays marked as it searches.
                    this.setTileMeta(spriteX[i], spriteY[i], i + 1);
                }
                // Blocks the optional random turn until the car reaches its next cell boundary.
                this.spriteBlocked[i] = true;
            } else {
                // Example with speedStep 1 and maxSpeed 5: speeds run 1, 2, 3, 4, 5, 5 over
                // successive steps.
                if (this.spriteSpeed[i] + speedStep > GameThread.maxSpeed) {
                    this.spriteSpeed[i] = maxSpeed;
                } else {
                    this.spriteSpeed[i] = this.spriteSpeed[i] + speedStep;
                }
                switch (spriteDir[i]) {
                    case 1: {
                        // When the right end is about to leave its cell, the cell just past it (x
                        // + 84) is freed.
                        if ((spriteX[i] + GameThread.spriteWidth - 1) / TILE_SIZE != (spriteX[i] + GameThread.spriteWidth - 1 - this.spriteSpeed[i]) / TILE_SIZE) {
                            this.setTileMeta(spriteX[i] + GameThread.spriteWidth, spriteY[i], 0);
                        }
                        // A boundary is reached when the next left edge enters a cell other than
                        // spriteTile or would leave the map. There a roll of 50-99 turns the car
                        // if the cell under it passes isFreeTile and it did not just turn, and a
                        // path failing canMoveTo forces a turn; a turn snaps x to its cell's left
                        // edge, otherwise the new cell is marked and the car moves on.
                        if (spriteTile[i] != (spriteX[i] - this.spriteSpeed[i]) / TILE_SIZE || spriteX[i] - this.spriteSpeed[i] < 0) {
                            this.dirChoice = CMidlet.nextInt() % 100;
                            if (this.dirChoice >= 50 && this.isFreeTile(spriteX[i], spriteY[i] - 1) && !this.spriteBlocked[i] || !this.canMoveTo(spriteX[i] - this.spriteSpeed[i], spriteY[i], i)) {
                                spriteX[i] = spriteX[i] / TILE_SIZE * TILE_SIZE;
                                spriteArrived[i] = false;
                            } else {
                                this.setTileMeta(spriteX[i] - this.spriteSpeed[i], spriteY[i], i + 1);
                                spriteTile[i] = (spriteX[i] - this.spriteSpeed[i]) / TILE_SIZE;
                                spriteX[i] = spriteX[i] - this.spriteSpeed[i];
                            }
                            if (this.spriteBlocked[i]) {
                                this.spriteBlocked[i] = false;
                            }
                        } else {
                            spriteX[i] = spriteX[i] - this.spriteSpeed[i];
                        }
                        // Horizontal cars cycle pictures 69-71, up 75-77 and down 78-80, each
                        // frame shown for PlayerState.animPeriod ms.
                        this.tempValue = (int) ((System.currentTimeMillis() - animBase) % (PlayerState.animPeriod * 3) / PlayerState.animPeriod);
                        spriteFrame[i] = 69 + this.tempValue;
                        break;
                    }
                    case 3: {
                        if (spriteX[i] / TILE_SIZE != (spriteX[i] + this.spriteSpeed[i]) / TILE_SIZE) {
                            this.setTileMeta(spriteX[i], spriteY[i], 0);
                        }
                        if (spriteTile[i] != (spriteX[i] + GameThread.spriteWidth - 1 + this.spriteSpeed[i]) / TILE_SIZE) {
                            this.dirChoice = CMidlet.nextInt() % 100;
                            if (this.dirChoice >= 50 && this.isFreeTile(spriteX[i] + GameThread.spriteWidth, spriteY[i] - 1) && !this.spriteBlocked[i] || !this.canMoveTo(spriteX[i] + GameThread.spriteWidth + this.spriteSpeed[i], spriteY[i] - 1, i)) {
                                // Snaps the right end to the last pixel of its cell. Example: x =
                                // 90, speed 5: the leading cell changes from 3 to 4, and x becomes
                                // (90 + 84 + 5) / 44 * 44 - 84 = 92, right end 175.
                                spriteX[i] = (spriteX[i] + GameThread.spriteWidth + this.spriteSpeed[i]) / TILE_SIZE * TILE_SIZE - GameThread.spriteWidth;
                                spriteArrived[i] = false;
                            } else {
                                this.setTileMeta(spriteX[i] + GameThread.spriteWidth + this.spriteSpeed[i], spriteY[i], i + 1);
                                spriteTile[i] = (spriteX[i] + GameThread.spriteWidth + this.spriteSpeed[i]) / TILE_SIZE;
                                spriteX[i] = spriteX[i] + this.spriteSpeed[i];
                            }
                            if (this.spriteBlocked[i]) {
                                this.spriteBlocked[i] = false;
                            }
                        } else {
                            spriteX[i] = spriteX[i] + this.spriteSpeed[i];
                        }
                        this.tempValue = (int) ((System.currentTimeMillis() - animBase) % (PlayerState.animPeriod * 3) / PlayerState.animPeriod);
                        spriteFrame[i] = 69 + this.tempValue;
                        break;
                    }
                    case 2: {
                        if (spriteY[i] / TILE_SIZE != (spriteY[i] - this.spriteSpeed[i]) / TILE_SIZE) {
                            this.setTileMeta(spriteX[i], spriteY[i], 0);
                        }
                        if (spriteTile[i] != (spriteY[i] - 40 + 1 - this.spriteSpeed[i]) / TILE_SIZE || spriteY[i] - 40 - this.spriteSpeed[i] < 0) {
                            this.dirChoice = CMidlet.nextInt() % 100;
                            if (this.dirChoice >= 50 && this.isFreeTile(spriteX[i] + 1, spriteY[i] - 1) && !this.spriteBlocked[i] || !this.canMoveTo(spriteX[i] + 1, spriteY[i] - 40 - this.spriteSpeed[i], i)) {
                                // spriteTile holds the top row's cell, so the bottom row is placed
                                // on that cell's last pixel row, e.g. tile 2 gives y = 131.
                                spriteY[i] = (spriteTile[i] + 1) * TILE_SIZE - 1;
                                spriteArrived[i] = false;
                            } else {
                                this.setTileMeta(spriteX[i], spriteY[i] - 40 - this.spriteSpeed[i], i + 1);
                                spriteTile[i] = (spriteY[i] - 40 - this.spriteSpeed[i]) / TILE_SIZE;
                                spriteY[i] = spriteY[i] - this.spriteSpeed[i];
                            }
                            if (this.spriteBlocked[i]) {
                                this.spriteBlocked[i] = false;
                            }
                        } else {
                            spriteY[i] = spriteY[i] - this.spriteSpeed[i];
                        }
                        this.tempValue = (int) ((System.currentTimeMillis() - animBase) % (PlayerState.animPeriod * 3) / PlayerState.animPeriod);
                        spriteFrame[i] = 75 + this.tempValue;
                        break;
                    }
                    case 4: {
                        if ((spriteY[i] - 40 + 1) / TILE_SIZE != (spriteY[i] - 40 + 1 + this.spriteSpeed[i]) / TILE_SIZE) {
                            this.setTileMeta(spriteX[i], spriteY[i] - 40 + 1, 0);
                        }
                        if (spriteTile[i] != (spriteY[i] + this.spriteSpeed[i]) / TILE_SIZE) {
                            this.dirChoice = CMidlet.nextInt() % 100;
                            if (this.dirChoice >= 50 && this.isFreeTile(spriteX[i] + 1, spriteY[i] - 1) && !this.spriteBlocked[i] || !this.canMoveTo(spriteX[i], spriteY[i] + this.spriteSpeed[i], i)) {
                                // Stops one pixel above the boundary the car was about to cross,
                                // e.g. y = 130 at speed 5: (135) / 44 * 44 - 1 = 131.
                                spriteY[i] = (spriteY[i] + this.spriteSpeed[i]) / TILE_SIZE * TILE_SIZE - 1;
                                spriteArrived[i] = false;
                            } else {
                                this.setTileMeta(spriteX[i], spriteY[i] + this.spriteSpeed[i], i + 1);
                                spriteTile[i] = (spriteY[i] + this.spriteSpeed[i]) / TILE_SIZE;
                                spriteY[i] = spriteY[i] + this.spriteSpeed[i];
                            }
                            if (this.spriteBlocked[i]) {
                                this.spriteBlocked[i] = false;
                            }
                        } else {
                            spriteY[i] = spriteY[i] + this.spriteSpeed[i];
                        }
                        this.tempValue = (int) ((System.currentTimeMillis() - animBase) % (PlayerState.animPeriod * 3) / PlayerState.animPeriod);
                        spriteFrame[i] = 78 + this.tempValue;
                    }
                }
            }
            // off-screen cars get a blinking marker at the screen edge
            if (spriteX[i] <= cameraX + VIEW_WIDTH && spriteX[i] + spriteWidth - 1 >= cameraX && spriteY[i] <= cameraY + VIEW_HEIGHT && spriteY[i] + 40 - 1 >= cameraY) continue;
            // The distances outside the view are measured across and down; the larger one picks
            // the side or top/bottom edge for the marker.
            if (spriteY[i] < cameraY) {
                indicatorOffset[i] = cameraY - spriteY[i] - 40;
            } else if (spriteY[i] > cameraY + VIEW_HEIGHT) {
                indicatorOffset[i] = spriteY[i] - cameraY - VIEW_HEIGHT;
            } else {
                indicatorOffset[i] = 0;
            }
            if (spriteX[i] < cameraX) {
                indicatorSize[i] = cameraX - spriteX[i] - GameThread.spriteWidth;
            } else if (spriteX[i] > cameraX + VIEW_WIDTH) {
                indicatorSize[i] = spriteX[i] - cameraX - VIEW_WIDTH;
            } else {
                indicatorSize[i] = 0;
            }
            int distance = 0;
            if (indicatorSize[i] > indicatorOffset[i]) {
                if (spriteX[i] < cameraX) {
                    indicatorX[i] = 5;
                } else if (spriteX[i] > cameraX + VIEW_WIDTH) {
                    indicatorX[i] = 225;
                }
                // Maps y from a window widened by the distance on each side onto the screen
                // height, so farther cars sit nearer the middle. Example: distance 100, car at
                // cameraY + 160: 260 * 320 / 520 = 160.
                indicatorY[i] = (spriteY[i] - (cameraY - indicatorSize[i])) * VIEW_HEIGHT / (VIEW_HEIGHT + 2 * indicatorSize[i]);
                distance = indicatorSize[i];
            } else {
                if (spriteY[i] < cameraY) {
                    indicatorY[i] = 5;
                } else if (spriteY[i] > cameraY + VIEW_HEIGHT) {
                    indicatorY[i] = 305;
                }
                indicatorX[i] = (spriteX[i] - (cameraX - indicatorOffset[i])) * VIEW_WIDTH / (VIEW_WIDTH + 2 * indicatorOffset[i]);
                distance = indicatorOffset[i];
            }
            // Distance bands: under 66 pixels the marker is 10 across and blinks red/blue every
            // 100 ms; under 198 it is 5 across, blue/green, every 250 ms; farther it is 5 across,
            // green/yellow, every 500 ms.
            int period = distance < 66 ? 100 : (distance < 198 ? 250 : 500);
            int phase = (int) ((System.currentTimeMillis() - animBase) % (period * 2) / period);
            if (period <= 100) {
                spriteBlinkPhase[i] = phase;
                indicatorSize[i] = 10;
            } else if (period <= 250) {
                spriteBlinkPhase[i] = phase + 2;
                indicatorSize[i] = 5;
            } else {
                spriteBlinkPhase[i] = phase + 4;
                indicatorSize[i] = 5;
            }
            switch (spriteBlinkPhase[i]) {
                case 0: {
                    indicatorColor[i] = 0xFF0000;
                    break;
                }
                case 1: {
                    indicatorColor[i] = 0xFF;
                    break;
                }
                case 2: {
                    indicatorColor[i] = 0xFF;
                    break;
                }
                case 3: {
                    indicatorColor[i] = 0xFF00;
                    break;
                }
                case 4: {
                    indicatorColor[i] = 0xFF00;
                    break;
                }
                case 5: {
                    indicatorColor[i] = 0xFFFF00;
                }
            }
            // Clamps into 5..225 and 5..305 so the marker stays visible; a 5-pixel marker on the
            // right or bottom edge is pushed 5 pixels further out, to 230 or 310.
            if (indicatorX[i] < 5) {
                indicatorX[i] = 5;
            } else if (indicatorX[i] > 225) {
                indicatorX[i] = 225;
            }
            if (indicatorY[i] < 5) {
                indicatorY[i] = 5;
            } else if (indicatorY[i] > 305) {
                indicatorY[i] = 305;
            }
            if (indicatorY[i] == 305 && indicatorSize[i] == 5) {
                indicatorY[i] = 310;
            }
            if (indicatorX[i] != 225 || indicatorSize[i] != 5) continue;
            indicatorX[i] = 230;
        }
        // Enemies move only after all cars, within the same step.
        if (enemyCount > 0) {
            this.updateEnemies();
        }
    }

    /**
     * Moves each enemy diagonally, flipping a velocity component before the box would leave the
     * map and setting enemyState to the new direction: 1 left-down, 2 left-up, 3 right-up, 4
     * right-down. It then animates the second picture and computes a cross marker as moveSprites
     * does for cars, using the 120 by 79 size.
     */
    private void updateEnemies() {
        for (int i = 0; i < enemyCount; ++i) {
            // bounce off the map borders
            if (enemyX[i] + 120 + enemyDx[i] > GameThread.getMapWidth()) {
                enemyDx[i] = -enemyDx[i];
                if (enemyDy[i] < 0) {
                    enemyState[i] = 2;
                } else {
                    enemyState[i] = 1;
                }
            }
            if (enemyX[i] + enemyDx[i] < 0) {
                enemyDx[i] = -enemyDx[i];
                if (enemyDy[i] < 0) {
                    enemyState[i] = 3;
                } else {
                    enemyState[i] = 4;
                }
            }
            if (enemyY[i] + 79 + enemyDy[i] > GameThread.getMapHeight()) {
                enemyDy[i] = -enemyDy[i];
                if (enemyDx[i] < 0) {
                    enemyState[i] = 2;
                } else {
                    enemyState[i] = 3;
                }
            }
            if (enemyY[i] + enemyDy[i] < 0) {
                enemyDy[i] = -enemyDy[i];
                if (enemyDx[i] < 0) {
                    enemyState[i] = 1;
                } else {
                    enemyState[i] = 4;
                }
            }
            enemyX[i] = enemyX[i] + enemyDx[i];
            enemyY[i] = enemyY[i] + enemyDy[i];
            // Four-phase cycle with phase 3 mapped back to 1, giving pictures 54, 55, 56, 55.
            this.tempValue = (int) ((System.currentTimeMillis() - animBase) % (PlayerState.animPeriod * 4) / PlayerState.animPeriod);
            if (this.tempValue == 3) {
                this.tempValue = 1;
            }
            enemyFrame[i] = 54 + this.tempValue;
            if (enemyY[i] < cameraY) {
                enemyIndicatorOffset[i] = cameraY - enemyY[i] - 79;
            } else if (enemyY[i] > cameraY + VIEW_HEIGHT) {
                enemyIndicatorOffset[i] = enemyY[i] - cameraY - VIEW_HEIGHT;
            } else {
                enemyIndicatorOffset[i] = 0;
            }
            if (enemyX[i] < cameraX) {
                enemyIndicatorSize[i] = cameraX - enemyX[i] - 120;
            } else if (enemyX[i] > cameraX + VIEW_WIDTH) {
                enemyIndicatorSize[i] = enemyX[i] - cameraX - VIEW_WIDTH;
            } else {
                enemyIndicatorSize[i] = 0;
            }
            int distance = 0;
            if (enemyIndicatorSize[i] > enemyIndicatorOffset[i]) {
                if (enemyX[i] < cameraX) {
                    enemyIndicatorX[i] = 5;
                } else if (enemyX[i] > cameraX + VIEW_WIDTH) {
                    enemyIndicatorX[i] = 225;
                }
                enemyIndicatorY[i] = (enemyY[i] - (cameraY - enemyIndicatorSize[i])) * VIEW_HEIGHT / (VIEW_HEIGHT + 2 * enemyIndicatorSize[i]);
                distance = enemyIndicatorSize[i];
            } else {
                if (enemyY[i] < cameraY) {
                    enemyIndicatorY[i] = 5;
                } else if (enemyY[i] > cameraY + VIEW_HEIGHT) {
                    enemyIndicatorY[i] = 305;
                }
                enemyIndicatorX[i] = (enemyX[i] - (cameraX - enemyIndicatorOffset[i])) * VIEW_WIDTH / (VIEW_WIDTH + 2 * enemyIndicatorOffset[i]);
                distance = enemyIndicatorOffset[i];
            }
            int period = distance < 66 ? 100 : (distance < 198 ? 250 : 500);
            int phase = (int) ((System.currentTimeMillis() - animBase) % (period * 2) / period);
            int colorPhase;
            if (period <= 100) {
                colorPhase = phase;
                enemyIndicatorSize[i] = 10;
            } else if (period <= 250) {
                colorPhase = phase + 2;
                enemyIndicatorSize[i] = 5;
            } else {
                colorPhase = phase + 4;
                enemyIndicatorSize[i] = 5;
            }
            switch (colorPhase) {
                case 0: {
                    enemyIndicatorColor[i] = 0xFF0000;
                    break;
                }
                case 1: {
                    enemyIndicatorColor[i] = 0xFF;
                    break;
                }
                case 2: {
                    enemyIndicatorColor[i] = 0xFF;
                    break;
                }
                case 3: {
                    enemyIndicatorColor[i] = 0xFF00;
                    break;
                }
                case 4: {
                    enemyIndicatorColor[i] = 0xFF00;
                    break;
                }
                case 5: {
                    enemyIndicatorColor[i] = 0xFFFF00;
                }
            }
            if (enemyIndicatorX[i] < 5) {
                enemyIndicatorX[i] = 5;
            } else if (enemyIndicatorX[i] > 225) {
                enemyIndicatorX[i] = 225;
            }
            if (enemyIndicatorY[i] < 5) {
                enemyIndicatorY[i] = 5;
            } else if (enemyIndicatorY[i] > 305) {
                enemyIndicatorY[i] = 305;
            }
            if (enemyIndicatorY[i] == 305 && enemyIndicatorSize[i] == 5) {
                enemyIndicatorY[i] = 310;
            }
            if (enemyIndicatorX[i] != 225 || enemyIndicatorSize[i] != 5) continue;
            enemyIndicatorX[i] = 230;
        }
    }

    /**
     * During the bonus, bonusTimer grows on steps where the time since bonusStart modulo 200 ms is
     * at least 50; after 3 s the reward is paid, the round counted and the next target chosen.
     * Then arrowIndex is set from where the target lies against the view.
     */
    private void updateTimerArrow() {
        if (bonusActive) {
            this.tempValue = (int) ((System.currentTimeMillis() - bonusStart) % 200L / 10L);
            if (this.tempValue >= 5) {
                ++bonusTimer;
            }
            if (System.currentTimeMillis() - bonusStart > 3000L) {
                bonusActive = false;
                bonusTimer = 0;
                player.score = player.score + itemPoints;
                scoreText = player.score + scoreSuffix;
                ++roundCount;
                this.pickNextItem();
            }
        }
        // Row from y (0 above, 3 level, 6 below) plus column from x (0, 1, 2). Example: target
        // above and right of the view gives 0 + 2 = 2, the top-right arrow.
        if (itemPlaced) {
            if (itemY < cameraY) {
                arrowIndex = 0;
            } else if (itemY < cameraY + VIEW_HEIGHT) {
                arrowIndex = 3;
            } else {
                arrowIndex = 6;
            }
            if (itemX < cameraX) {
                arrowIndex += 0;
            } else if (itemX < cameraX + VIEW_WIDTH) {
                arrowIndex += 1;
            } else {
                arrowIndex += 2;
            }
        }
    }

    /**
     * Moves the player by moveStep for each held direction unless attacking. A blocked step snaps
     * the player against the blocking cell and slides sideways when one corner is free, and a step
     * into the target's box stops at its edge. The action key runs the task when the player
     * touches the target. Then the position is clamped to the map, the idle loop plays if nothing
     * moved, and collisions are checked.
     */
    private void movePlayer() {
        boolean leftMoving = GameThread.moveLeft;
        boolean diagonalMoving = GameThread.moveDiagonal;
        boolean rightMoving = GameThread.moveRight;
        boolean spareMoving = GameThread.moveSpare;
        boolean downMoving = GameThread.moveDown;
        boolean upMoving = GameThread.moveUp;
        boolean actionMoving = actionPressed;
        int prevPlayerX = player.x;
        int prevPlayerY = player.y;
        if (leftMoving && !player.attacking) {
            // A left step needs both the foot point and the head point (y - 15) one step to the
            // left to pass isBlocked.
            if (!this.isBlocked(player.x - PlayerState.moveStep, player.y) && !this.isBlocked(player.x - PlayerState.moveStep, player.y - PLAYER_HEIGHT)) {
                // Coming from the target's right side, the player stops on its right edge instead
                // of entering the box.
                if (player.x - PlayerState.moveStep < pickupX + itemWidth && player.x + PLAYER_WIDTH > pickupX + itemWidth && player.y - PLAYER_HEIGHT < pickupY && player.y > pickupY - itemHeight) {
                    player.x = pickupX + itemWidth;
                } else {
                    player.x = player.x - PlayerState.moveStep;
                }
            } else {
                // Snaps x to the right boundary of the blocking cell, e.g. x = 90, step 5: (85 /
                // 44 + 1) * 44 = 88. The player then slides down if the foot side is open, else up
                // if the head side is, easing around corners.
                player.x = ((player.x - PlayerState.moveStep) / TILE_SIZE + 1) * TILE_SIZE;
                if (!this.isBlocked(player.x - PlayerState.moveStep, player.y)) {
                    player.y = player.y + PlayerState.moveStep;
                } else if (!this.isBlocked(player.x - PlayerState.moveStep, player.y - PLAYER_HEIGHT)) {
                    player.y = player.y - PlayerState.moveStep;
                }
            }
            player.facing = 1;
            this.tempValue = (int) ((System.currentTimeMillis() - animBase) % (PlayerState.animPeriod * 4) / PlayerState.animPeriod);
            player.frame = 89 + this.tempValue;
        }
        if (rightMoving && !player.attacking) {
            if (!this.isBlocked(player.x + PLAYER_WIDTH + PlayerState.moveStep, player.y) && !this.isBlocked(player.x + PLAYER_WIDTH + PlayerState.moveStep, player.y - PLAYER_HEIGHT)) {
                if (player.x + PLAYER_WIDTH + PlayerState.moveStep >= pickupX && player.x < pickupX && player.y - PLAYER_HEIGHT < pickupY && player.y > pickupY - itemHeight) {
                    player.x = pickupX - PLAYER_WIDTH;
                } else {
                    player.x = player.x + PlayerState.moveStep;
                }
            } else {
                // Snaps the right edge one pixel short of the blocking cell, e.g. x = 60, step 5:
                // 87 / 44 * 44 - 23 = 21, right edge 43.
                player.x = (player.x + PLAYER_WIDTH + PlayerState.moveStep) / TILE_SIZE * TILE_SIZE - PLAYER_WIDTH - 1;
                if (!this.isBlocked(player.x + PLAYER_WIDTH + PlayerState.moveStep, player.y)) {
                    player.y = player.y + PlayerState.moveStep;
                } else if (!this.isBlocked(player.x + PLAYER_WIDTH + PlayerState.moveStep, player.y - PLAYER_HEIGHT)) {
                    player.y = player.y - PlayerState.moveStep;
                }
            }
            player.facing = 3;
            this.tempValue = (int) ((System.currentTimeMillis() - animBase) % (PlayerState.animPeriod * 4) / PlayerState.animPeriod);
            player.frame = 89 + this.tempValue;
        }
        if (downMoving && !player.attacking) {
            if (!this.isBlocked(player.x, player.y + PlayerState.moveStep) && !this.isBlocked(player.x + PLAYER_WIDTH, player.y + PlayerState.moveStep)) {
                if (player.y + PlayerState.moveStep >= pickupY - itemHeight && player.y - PLAYER_HEIGHT < pickupY - itemHeight && player.x < pickupX + itemWidth && player.x + PLAYER_WIDTH > pickupX) {
                    player.y = pickupY - itemHeight;
                } else {
                    player.y = player.y + PlayerState.moveStep;
                }
            } else {
                // Snaps the feet onto the last pixel row of the current cell, e.g. y = 130, step
                // 5: 132 - 1 = 131, then slides left or right if one side is open.
                player.y = (player.y + PlayerState.moveStep) / TILE_SIZE * TILE_SIZE - 1;
                if (!this.isBlocked(player.x, player.y + PlayerState.moveStep)) {
                    player.x = player.x - PlayerState.moveStep;
                } else if (!this.isBlocked(player.x + PLAYER_WIDTH, player.y + PlayerState.moveStep)) {
                    player.x = player.x + PlayerState.moveStep;
                }
            }
            player.facing = 2;
            this.tempValue = (int) ((System.currentTimeMillis() - animBase) % (PlayerState.animPeriod * 4) / PlayerState.animPeriod);
            player.frame = 101 + this.tempValue;
        }
        if (upMoving && !player.attacking) {
            if (!this.isBlocked(player.x, player.y - PLAYER_HEIGHT - PlayerState.moveStep) && !this.isBlocked(player.x + PLAYER_WIDTH, player.y - PLAYER_HEIGHT - PlayerState.moveStep)) {
                if (player.y - PLAYER_HEIGHT - PlayerState.moveStep <= pickupY && player.y > pickupY && player.x < pickupX + itemWidth && player.x + PLAYER_WIDTH > pickupX) {
                    player.y = pickupY + PLAYER_HEIGHT;
                } else {
                    player.y = player.y - PlayerState.moveStep;
                }
            } else {
                // Snaps the head row onto the top of the cell below the blocking one, e.g. y = 60,
                // step 5: 44 + 15 = 59.
                player.y = ((player.y - PLAYER_HEIGHT - PlayerState.moveStep) / TILE_SIZE + 1) * TILE_SIZE + PLAYER_HEIGHT;
                if (!this.isBlocked(player.x, player.y - PLAYER_HEIGHT - PlayerState.moveStep)) {
                    player.x = player.x - PlayerState.moveStep;
                } else if (!this.isBlocked(player.x + PLAYER_WIDTH, player.y - PLAYER_HEIGHT - PlayerState.moveStep)) {
                    player.x = player.x + PlayerState.moveStep;
                }
            }
            player.facing = 4;
            this.tempValue = (int) ((System.currentTimeMillis() - animBase) % (PlayerState.animPeriod * 4) / PlayerState.animPeriod);
            player.frame = 97 + this.tempValue;
        }
        if (actionMoving) {
            if (this.itemPlaced && !this.bonusActive) {
                // The player box must touch the target box, edges inclusive; otherwise the bar is
                // reset below.
                if (player.x <= pickupX + itemWidth && player.x + PLAYER_WIDTH >= pickupX && player.y - PLAYER_HEIGHT <= pickupY && player.y >= pickupY - itemHeight) {
                    player.attacking = true;
                    // The player is placed beside the target at a fixed offset from its near end,
                    // chosen by task and side, with the feet 5 pixels below the target's bottom
                    // edge.
                    player.facing = itemKind;
                    switch (PlayerState.itemType) {
                        case 1:
                        case 3:
                        case 4: {
                            if (itemKind == 1) {
                                player.x = itemX + 25;
                                break;
                            }
                            player.x = itemX + itemWidth - 35 - 25;
                            break;
                        }
                        case 2: {
                            if (itemKind == 1) {
                                player.x = itemX + 17;
                                break;
                            }
                            player.x = itemX + itemWidth - 35 - 17;
                        }
                    }
                    player.y = itemY + 5;
                    // armed gives three frames per cycle, otherwise two; this local hides the
                    // static frameCount.
                    int frameCount = player.armed ? 3 : 2;
                    if (PlayerState.itemType != 4) {
                        if (this.bonusTimer != 25) {
                            switch (PlayerState.itemType) {
                                case 1: {
                                    // Task 1: frames advance every 600 / frameCount ms from the
                                    // key press, and the bar gains 2 on each step spent on frame
                                    // index 2, capped at 25.
                                    this.tempValue = (int) ((System.currentTimeMillis() - player.attackStart) % 600L / (600 / frameCount));
                                    player.frame = this.tempValue + player.attackFrames[PlayerState.itemType - 1];
                                    if (this.tempValue == 2) {
                                        this.bonusTimer += 2;
                                    }
                                    if (this.bonusTimer > 25) {
                                        this.bonusTimer = 25;
                                        break;
                                    }
                                    break;
                                }
                                case 2: {
                                    this.tempValue = (int) ((System.currentTimeMillis() - player.attackStart) % 600L / (600 / frameCount));
                                    // With two frames the added abs(2 - 3) = 1 skips the first
                                    // picture, so armed shows attackFrames + 0..2 and unarmed +
                                    // 1..2; the bar grows on the last frame, and frame index 2
                                    // clears armed.
                                    player.frame = this.tempValue + CMidlet.abs(frameCount - 3) + player.attackFrames[PlayerState.itemType - 1];
                                    if (this.tempValue == frameCount - 1) {
                                        this.bonusTimer += 2;
                                    }
                                    if (this.bonusTimer > 25) {
                                        this.bonusTimer = 25;
                                    }
                                    if (this.tempValue != 2) break;
                                    player.armed = false;
                                    break;
                                }
                                case 3: {
                                    this.tempValue = (int) ((System.currentTimeMillis() - player.attackStart) % 600L / (600 / frameCount));
                                    player.frame = this.tempValue + CMidlet.abs(frameCount - 3) + player.attackFrames[PlayerState.itemType - 1];
                                    if (this.tempValue == frameCount - 1) {
                                        this.bonusTimer += 2;
                                    }
                                    if (this.bonusTimer > 25) {
                                        this.bonusTimer = 25;
                                    }
                                    if (this.tempValue != 2) break;
                                    player.armed = false;
                                }
                            }
                        } else {
                            // A bar of exactly 25 ends the task: the player returns to idle and
                            // the bonus starts.
                            player.attacking = false;
                            player.frame = 83;
                            this.bonusActive = true;
                            this.bonusStart = System.currentTimeMillis();
                            this.bonusTimer = 0;
                        }
                    } else if (this.bonusTimer != 25) {
                        // Task 4 cycles its frames every 200 ms; when the bar is full the target
                        // is driven away instead.
                        this.tempValue = (int) ((System.currentTimeMillis() - player.attackStart) % (200 * frameCount) / 200L);
                        player.frame = this.tempValue + CMidlet.abs(frameCount - 3) + player.attackFrames[PlayerState.itemType - 1];
                        if (this.tempValue == frameCount - 1) {
                            this.bonusTimer += 2;
                        }
                        if (this.bonusTimer > 25) {
                            this.bonusTimer = 25;
                        }
                        if (this.tempValue == 2) {
                            player.armed = false;
                        }
                    } else {
                        // stolen car drives off until it leaves the map
                        player.facing = 0;
                        // Target, pickup box and player all move 14 pixels per step in the
                        // target's direction; once the box lies wholly off the map the bonus
                        // starts.
                        switch (itemKind) {
                            case 1: {
                                itemX = itemX - 14;
                                pickupX = pickupX - 14;
                                player.x = player.x - 14;
                                break;
                            }
                            case 3: {
                                itemX = itemX + 14;
                                pickupX = pickupX + 14;
                                player.x = player.x + 14;
                            }
                        }
                        if (pickupX + itemWidth < 0 || pickupX > GameThread.getMapWidth()) {
                            player.attacking = false;
                            player.frame = 83;
                            player.facing = 3;
                            this.bonusActive = true;
                            this.bonusStart = System.currentTimeMillis();
                            this.bonusTimer = 0;
                        }
                    }
                } else {
                    // Pressing action away from the target empties the bar, so a task needs
                    // continuous contact.
                    this.bonusTimer = 0;
                    player.attacking = false;
                }
            } else {
                player.attacking = false;
            }
        }
        // Keeps the box inside the map: x in 0..mapWidth - 22 and the feet in 15..mapHeight - 1.
        if (player.x + PLAYER_WIDTH >= GameThread.getMapWidth()) {
            player.x = GameThread.getMapWidth() - PLAYER_WIDTH;
        }
        if (player.y >= GameThread.getMapHeight()) {
            player.y = GameThread.getMapHeight() - 1;
        }
        if (player.x < 0) {
            player.x = 0;
        }
        if (player.y - PLAYER_HEIGHT < 0) {
            player.y = PLAYER_HEIGHT;
        }
        // Idle cycle over pictures 83-85, each shown for two animPeriods.
        if (player.x == prevPlayerX && player.y == prevPlayerY && !player.attacking) {
            this.tempValue = (int) ((System.currentTimeMillis() - animBase) % (PlayerState.animPeriod * 6) / (PlayerState.animPeriod * 2));
            player.frame = 83 + this.tempValue;
        }
        // The flags are saved at entry, cleared around checkCollisions and put back afterwards, so
        // on return they hold their entry values.
        GameThread.moveLeft = false;
        GameThread.moveDiagonal = false;
        GameThread.moveRight = false;
        GameThread.moveSpare = false;
        GameThread.moveDown = false;
        GameThread.moveUp = false;
        actionPressed = false;
        this.checkCollisions();
        GameThread.moveLeft = leftMoving;
        GameThread.moveDiagonal = diagonalMoving;
        GameThread.moveRight = rightMoving;
        GameThread.moveSpare = spareMoving;
        GameThread.moveDown = downMoving;
        GameThread.moveUp = upMoving;
        actionPressed = actionMoving;
    }

    /**
     * Builds the depth list: player (10) by its feet, target (9) by itemY, flocks (11-13) by bug
     * 0's y, and cars (1..n) by their bottom, horizontal ones 13 pixels higher to match
     * drawSpriteAt. It then sorts ascending by drawY, moving drawKind along; 2 + 3 + 8 = 13
     * entries at most fit the arrays.
     */
    private void sortDrawOrder() {
        drawCount = 0;
        drawKind[drawCount] = 10;
        drawY[drawCount++] = player.y;
        drawKind[drawCount] = 9;
        drawY[drawCount++] = itemY;
        for (int i = 0; i < 3; i++) {
            drawKind[drawCount] = 11 + i;
            drawY[drawCount++] = bugY[i][0];
        }
        for (int i = 0; i < spriteCount; i++) {
            drawKind[drawCount] = i + 1;
            if (spriteDir[i] % 2 == 1) {
                drawY[drawCount++] = spriteY[i] - 13;
            } else {
                drawY[drawCount++] = spriteY[i];
            }
        }
        // Each pass swaps whenever a later entry is smaller, leaving the smallest remaining y at
        // position i.
        for (int i = 0; i < drawCount; i++) {
            for (int j = i; j < drawCount; j++) {
                if (drawY[i] <= drawY[j]) continue;
                int t = drawY[i];
                drawY[i] = drawY[j];
                drawY[j] = t;
                t = drawKind[i];
                drawKind[i] = drawKind[j];
                drawKind[j] = t;
            }
        }
    }

    /**
     * Catches the player when its box overlaps a car, or the inner part of an enemy, while not on
     * a hiding tile: it sets the caught frame, time and state 10, submits the score, marks the
     * level for rebuilding and puts the caught picture off screen at -120.
     */
    private void checkCollisions() {
        int i;
        for (i = 0; i < spriteCount; ++i) {
            int width;
            if (spriteDir[i] % 2 == 1) {
                width = 80;
            } else {
                width = 40;
            }
            // Horizontal cars count 80 pixels wide and vertical ones 40, both 40 rows tall above
            // spriteY.
            if (!(player.x < spriteX[i] + width) || !(player.x + PLAYER_WIDTH > spriteX[i]) || !(player.y - PLAYER_HEIGHT < spriteY[i]) || !(player.y > spriteY[i] - 40) || this.isPlayerHidden()) continue;
            player.frame = 114;
            hitTime = System.currentTimeMillis();
            gameState = 10;
            MainCanvas.addScore(player.score);
            this.sceneLoaded = false;
            shakeOffset = -(VIEW_WIDTH / 2);
        }
        for (i = 0; i < enemyCount; ++i) {
            // Only the enemy's inner area catches: x from enemyX + 30 to + 90 and y from enemyY +
            // 19 to + 57.
            if (!(player.x < enemyX[i] + 90) || !(player.x + PLAYER_WIDTH > enemyX[i] + 30) || !(player.y > enemyY[i] + 19) || !(player.y - PLAYER_HEIGHT < enemyY[i] + 57) || this.isPlayerHidden()) continue;
            player.frame = 114;
            hitTime = System.currentTimeMillis();
            gameState = 10;
            MainCanvas.addScore(player.score);
            this.sceneLoaded = false;
            shakeOffset = -(VIEW_WIDTH / 2);
        }
    }

    /**
     * Redraws even while the start is pending, so the screen keeps updating.
     */
    private void tickGame() {
        if (!GameThread.isStartPending()) {
            this.handleInput();
            this.updateGame();
        }
        GameThread.refreshScreen();
    }

    /**
     * Saves the play state, switches to 100, pauses through the menu, submits the score and hands
     * control to MainCanvas by clearing running, which ends the inner play loop.
     */
    public final void enterMenu() {
        savedMode = gameState;
        gameState = 100;
        CMidlet.Menu.pauseGame();
        MainCanvas.addScore(player.score);
        MainCanvas.running = true;
        GameThread.running = false;
        CMidlet.ReplayMusic();
    }

    public final void run() {
        CMidlet.Menu.startGame();
        this.mainLoop();
    }

    /**
     * Never returns. Each outer pass serves music and picture-load requests, starts a level when
     * asked, runs the play loop while running is set, and otherwise refreshes the screen at up to
     * 20 frames a second while MainCanvas.running holds, running the collector once a second. A
     * pending picture load delays a start request until the top of the loop has loaded the
     * pictures.
     */
    private void mainLoop() {
        this.fpsCounter = 0;
        this.fpsWindowStart = System.currentTimeMillis();
        this.animBase = System.currentTimeMillis();
        while (true) {
            Thread.yield();
            if (MainCanvas.musicRequested) {
                CMidlet.ReplayMusic();
                MainCanvas.musicRequested = false;
            }
            if (CMidlet.bLoadImage) {
                GameThread.loadLevelImages();
                CMidlet.bLoadImage = false;
            }
            if (GameThread.startRequested) {
                Thread.yield();
                // The level is rebuilt only when sceneLoaded is false, on the first start or after
                // a catch; otherwise map, cars and score carry over.
                if (!this.sceneLoaded && !CMidlet.bLoadImage) {
                    this.startLevel();
                    this.sceneLoaded = true;
                }
                if (CMidlet.bLoadImage) continue;
                // After a fresh build in city 2, four cars spawn here and pickNextItem adds a
                // fifth for round 0.
                if (difficulty == 2) {
                    int k = 0;
                    while (k < 4) {
                        this.spawnEntities();
                        ++k;
                    }
                }
                this.pickNextItem();
                GameThread.running = true;
                GameThread.startRequested = false;
            }
            GameThread.lastFrameTime = System.currentTimeMillis();
            while (GameThread.running) {
                GameThread.frameTime = System.currentTimeMillis();
                if (GameThread.frameTime - this.fpsWindowStart > 1000L) {
                    this.fpsCounter = 0;
                    this.fpsWindowStart = GameThread.frameTime;
                }
                Thread.yield();
                // one step every 50 ms
                if (this.fpsCounter * 50 < GameThread.frameTime - this.fpsWindowStart) {
                    ++this.fpsCounter;
                    ++GameThread.frameCount;
                    // An exception thrown during a step is printed and the loop goes on.
                    if (GameThread.gameState == 1) {
                        try {
                            this.tickGame();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (GameThread.gameState == 10) {
                        // Caught animation: pictures 114, 115 and 116 for 300 ms each, then state
                        // 11.
                        if (GameThread.frameTime - GameThread.hitTime < 300L) {
                            GameThread.player.frame = 114;
                        } else if (GameThread.frameTime - GameThread.hitTime < 600L) {
                            GameThread.player.frame = 115;
                        } else if (GameThread.frameTime - GameThread.hitTime < 900L) {
                            GameThread.player.frame = 116;
                        } else {
                            GameThread.gameState = 11;
                        }
                        GameThread.refreshScreen();
                    } else if (GameThread.gameState == 11) {
                        // All game pictures are dropped and the collector run before loading the
                        // caught picture; the table stays empty until loadLevelImages fills it
                        // again.
                        if (MainCanvas.caughtImage == null) {
                            int i = 0;
                            while (i < images.length) {
                                if (images[i] != null) {
                                    images[i] = null;
                                }
                                ++i;
                            }
                            System.gc();
                            try {
                                MainCanvas.caughtImage = Image.createImage("/240/l240");
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // From 600 ms after the catch the picture slides in 20 pixels per step:
                        // -120 to 120 takes 12 steps, about 0.6 s at 20 steps a second.
                        if (GameThread.frameTime - GameThread.hitTime > 600L && GameThread.shakeOffset < VIEW_WIDTH / 2) {
                            GameThread.shakeOffset += 20;
                        } else if (GameThread.shakeOffset > VIEW_WIDTH / 2) {
                            GameThread.shakeOffset = VIEW_WIDTH / 2;
                        }
                        if (GameThread.frameTime - GameThread.hitTime > 5000L && !GameThread.continueHint) {
                            GameThread.continueHint = true;
                        }
                        if (GameThread.continueHint) {
                            this.handleInput();
                        }
                        // Restart goes back to the menu: it drops the caught picture, zeroes
                        // counts and score, and leaves sceneLoaded false so the next start builds
                        // a fresh level.
                        if (GameThread.restartRequested) {
                            if (MainCanvas.caughtImage != null) {
                                MainCanvas.caughtImage = null;
                            }
                            System.gc();
                            GameThread.continueHint = false;
                            GameThread.restartRequested = false;
                            GameThread.running = false;
                            this.spriteCount = 0;
                            this.roundCount = 0;
                            this.enemyCount = 0;
                            player.score = 0;
                            GameThread.scoreText = player.score + GameThread.scoreSuffix;
                            MainCanvas.running = true;
                            CMidlet.ReplayMusic();
                            CMidlet.Menu.reset();
                            CMidlet.Menu.showMenu();
                        }
                        GameThread.refreshScreen();
                    }
                }
                // Play time counts the whole pass, including passes that ran no step.
                if (!GameThread.isStartPending()) {
                    GameThread.playTime += System.currentTimeMillis() - GameThread.lastFrameTime;
                }
                GameThread.lastFrameTime = System.currentTimeMillis();
                // When CMidlet.Menu.isShown() returns false, enterMenu stops play.
                if (CMidlet.Menu.isShown()) continue;
                this.enterMenu();
            }
            // Screen refresh outside play, paced by the same 50 ms rule as the play loop.
            if (MainCanvas.running) {
                GameThread.frameTime = System.currentTimeMillis();
                if (GameThread.frameTime - this.fpsWindowStart > 1000L) {
                    this.fpsCounter = 0;
                    this.fpsWindowStart = GameThread.frameTime;
                    System.gc();
                }
                Thread.yield();
                if (this.fpsCounter * 50 >= GameThread.frameTime - this.fpsWindowStart) continue;
                ++this.fpsCounter;
                GameThread.frameTime = System.currentTimeMillis();
                GameThread.refreshScreen();
            }
        }
    }

    /**
     * Reads the map for the level, swallowing any IOException, sets the score goal and suffix,
     * places three bug flocks and builds the draw list. Example: level 0 or 1 gives the suffix
     * "$/4000$".
     */
    private void loadLevel(int level) {
        try {
            this.readMapData(level);
        }
        catch (IOException iOException) {
        }
        if (level < 2) {
            GameThread.targetScore = 4000;
            GameThread.scoreSuffix = "$/" + GameThread.targetScore + "$";
        } else {
            GameThread.targetScore = 0;
            GameThread.scoreSuffix = "$/~$";
        }
        int i = 0;
        while (i < 3) {
            bugSpawned[i] = false;
            this.spawnBug(i);
            ++i;
        }
        this.bonusStart = GameThread.sessionStart;
        this.sortDrawOrder();
    }

    /**
     * File layout: a column byte, a row byte, one byte per cell row-major, a spawn-count byte,
     * then column/row byte pairs. Reading stops quietly at end of file, keeping what was read.
     * Afterwards it resets the camera, puts the player at (88, 73) facing left, and sets the car
     * and enemy limits.
     */
    private void readMapData(int level) throws IOException {
        DataInputStream dis = new DataInputStream(CMidlet.Instance.getClass().getResourceAsStream(this.dataResources[level % 2]));
        try {
            byte cols = dis.readByte();
            byte rows = dis.readByte();
            // Example: 20 columns by 21 rows give 420 cells and a map of 880 by 924 pixels.
            this.mapTiles = new short[cols * rows];
            GameThread.mapCols = cols;
            GameThread.mapRows = rows;
            for (int i = 0; i < cols * rows; ++i) {
                this.mapTiles[i] = dis.readByte();
            }
            this.spawnCount = dis.readByte();
            this.spawnCol = new byte[this.spawnCount];
            this.spawnRow = new byte[this.spawnCount];
            for (int i = 0; i < this.spawnCount; ++i) {
                this.spawnCol[i] = dis.readByte();
                this.spawnRow[i] = dis.readByte();
            }
        }
        catch (EOFException eOFException) {
        }
        finally {
            dis.close();
        }
        GameThread.mapWidth = TILE_SIZE * GameThread.mapCols;
        GameThread.mapHeight = TILE_SIZE * GameThread.mapRows;
        GameThread.cameraX = 0;
        GameThread.cameraY = 0;
        player.x = 88;
        player.y = 73;
        player.facing = 1;
        if (difficulty == 2) {
            this.spriteCapacity = 8;
            this.enemyCapacity = 2;
            return;
        }
        this.spriteCapacity = 4;
        this.enemyCapacity = 1;
    }

    private static void drawRegionRaw(Graphics g, Image img, int srcX, int srcY, int width, int height, int transform, int destX, int destY, int anchor) {
        g.drawRegion(img, srcX, srcY, width, height, transform, destX, destY, anchor);
    }

    /**
     * Draws the whole image through drawRegion with the given transform; 0 means no transform.
     */
    private static void drawImageRegion(Graphics g, Image img, int transform, int destX, int destY, int anchor) {
        GameThread.drawRegionRaw(g, img, 0, 0, img.getWidth(), img.getHeight(), transform, destX, destY, anchor);
    }

    /**
     * Transform 2 is MIDP's Sprite.TRANS_MIRROR, a left-right flip.
     */
    public static void drawImageFlipped(Graphics g, Image img, int x, int y, int anchor) {
        GameThread.drawImageRegion(g, img, 2, x, y, anchor);
    }

    /**
     * Draws an X of size w by h, each stroke three lines thick: the diagonal plus one line shifted
     * a pixel to each side.
     */
    private static void drawCross(Graphics g, int x, int y, int w, int h) {
        g.drawLine(x, y, x + w, y + h);
        g.drawLine(x + 1, y, x + w, y + h - 1);
        g.drawLine(x, y + 1, x + w - 1, y + h);
        g.drawLine(x, y + h, x + w, y);
        g.drawLine(x, y + h - 1, x + w - 1, y);
        g.drawLine(x + 1, y + h, x + w, y + 1);
    }

    /**
     * Order: counters reset, load flags cleared, scores saved, map and bugs loaded, player data
     * reset (needing the suffix loadLevel set), state 1 and running set, timers restarted, music
     * stopped, and the camera jumped to the player.
     */
    private void startLevel() {
        this.spriteCount = 0;
        this.enemyCount = 0;
        this.roundCount = 0;
        GameThread.clearLoadFlags();
        GameThread.saveScores();
        this.loadLevel(difficulty);
        GameThread.initLevelData();
        GameThread.showNewCity = false;
        GameThread.gameState = 1;
        GameThread.running = true;
        GameThread.hitTime = 0L;
        GameThread.sessionStart = System.currentTimeMillis();
        CMidlet.StopMusic();
        this.updateCamera();
    }

    // true only on the frame the key goes down
    private static boolean isKeyPressed(int mask) {
        // prevKeyMask holds the keys seen on the last pass. A key counts as pressed only when it
        // is down now and was not down then.
        if ((MainCanvas.prevKeyMask & mask) == 0 && (MainCanvas.keyMask & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * On the sound prompt, key 4096 turns sound on and 8192 turns it off; either copies keyMask
     * into prevKeyMask so the press is used once, and sets screenState 0.
     */
    private void handleSoundPromptKeys() {
        if (GameThread.isKeyPressed(4096)) {
            MainCanvas.prevKeyMask = MainCanvas.keyMask;
            MainCanvas.soundOn();
            MainCanvas.screenState = 0;
        } else if (GameThread.isKeyPressed(8192)) {
            MainCanvas.prevKeyMask = MainCanvas.keyMask;
            MainCanvas.soundOff();
            MainCanvas.screenState = 0;
        }
    }

    /**
     * In play, a fresh press sets its direction flag and moveStep 5, and a released key clears its
     * flag; a key still held from an earlier pass leaves the flag as it was. Releasing the action
     * key also ends an attack. In state 11 the action key asks for a restart once 5 s have passed
     * since the catch.
     */
    void handleInput() {
        if (MainCanvas.screenState == 6) {
            this.handleSoundPromptKeys();
            return;
        }
        if (GameThread.gameState == 1) {
            if (GameThread.isKeyPressed(32)) {
                GameThread.moveDown = true;
                PlayerState.moveStep = 5;
            } else if ((MainCanvas.keyMask & 0x20) == 0) {
                GameThread.moveDown = false;
            }
            if (GameThread.isKeyPressed(2)) {
                GameThread.moveUp = true;
                PlayerState.moveStep = 5;
            } else if ((MainCanvas.keyMask & 2) == 0) {
                GameThread.moveUp = false;
            }
            if (GameThread.isKeyPressed(128)) {
                GameThread.moveLeft = true;
                PlayerState.moveStep = 5;
            } else if ((MainCanvas.keyMask & 0x80) == 0) {
                GameThread.moveLeft = false;
            }
            if (GameThread.isKeyPressed(8)) {
                GameThread.moveRight = true;
                PlayerState.moveStep = 5;
            } else if ((MainCanvas.keyMask & 8) == 0) {
                GameThread.moveRight = false;
            }
            if (GameThread.isKeyPressed(2048)) {
                GameThread.actionPressed = true;
                // Attack frame timing in movePlayer counts from this press.
                player.attackStart = System.currentTimeMillis();
            } else if ((MainCanvas.keyMask & 0x800) == 0) {
                GameThread.actionPressed = false;
                player.attacking = false;
            }
        }
        if (GameThread.gameState == 11) {
            if (System.currentTimeMillis() - GameThread.hitTime > 5000L && GameThread.isKeyPressed(2048)) {
                GameThread.restartRequested = true;
            }
        }
        // Key 4096 opens the menu from any state, copying the mask first so the press is not seen
        // again.
        if (GameThread.isKeyPressed(4096)) {
            MainCanvas.prevKeyMask = MainCanvas.keyMask;
            this.enterMenu();
            return;
        }
        // When key 256 is newly down, the early return leaves prevKeyMask unchanged, so it still
        // reads as newly pressed on the next pass.
        if (GameThread.isKeyPressed(256)) {
            return;
        }
        MainCanvas.prevKeyMask = MainCanvas.keyMask;
    }

    /**
     * Black screen with the menu picture anchored at the top-left.
     */
    public static void drawBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        g.drawImage(MainCanvas.menuImage, 0, 0, 20);
    }

    private static void saveScores() {
        MainCanvas.saveScores();
    }

    private static void refreshScreen() {
        CMidlet.Menu.refresh();
    }

    /**
     * Rolls random cells until one is an obstacle tile (4-21), then places three bugs around its
     * centre at offsets (-15, 0), (+2, -5) and (-5, +5), resting, with drift -1 or 1; bugs 0 and 1
     * use picture 117 and bug 2 picture 121.
     */
    private void spawnBug(int idx) {
        while (!bugSpawned[idx]) {
            int tx = CMidlet.nextInt() % mapCols;
            int ty = CMidlet.nextInt() % mapRows;
            if (!this.isObstacle(tx * TILE_SIZE, ty * TILE_SIZE)) continue;
            bugDir[idx] = CMidlet.nextInt() % 2;
            if (bugDir[idx] == 0) {
                bugDir[idx] = -1;
            }
            // Example: cell (3, 4) has its centre at (154, 198), so bug 0 sits at (139, 198).
            int cx = tx * TILE_SIZE + TILE_SIZE / 2;
            int cy = ty * TILE_SIZE + TILE_SIZE / 2;
            bugX[idx][0] = cx - 15;
            bugX[idx][1] = cx + 2;
            bugX[idx][2] = cx - 5;
            bugY[idx][0] = cy;
            bugY[idx][1] = cy - 5;
            bugY[idx][2] = cy + 5;
            bugFrames[idx][0] = 117;
            bugFrames[idx][1] = 117;
            bugFrames[idx][2] = 121;
            bugFlying[idx] = false;
            bugSpawned[idx] = true;
        }
    }

    /**
     * Tests a box against the cell holding bug 0. Across: x1 lies in the cell's x range, or the
     * box spans bug 0's x. Down: y1 lies in the cell's y range, or the box, with y2 as its top and
     * y1 its bottom, spans the cell's top edge.
     */
    private static boolean isBugOverlapping(int idx, int x1, int y1, int x2, int y2) {
        if ((bugX[idx][0] / TILE_SIZE * TILE_SIZE <= x1 && x1 <= bugX[idx][0] / TILE_SIZE * TILE_SIZE + TILE_SIZE || x1 <= bugX[idx][0] && bugX[idx][0] / TILE_SIZE * TILE_SIZE <= x2) && (bugY[idx][0] / TILE_SIZE * TILE_SIZE <= y1 && y1 <= bugY[idx][0] / TILE_SIZE * TILE_SIZE + TILE_SIZE || y2 <= bugY[idx][0] / TILE_SIZE * TILE_SIZE && bugY[idx][0] / TILE_SIZE * TILE_SIZE <= y1)) {
            return true;
        }
        return false;
    }

    /**
     * For each flock: place it if it is not placed; if resting, start flying when a nearby
     * draw-list entry overlaps its cell; if flying, drift sideways by 2, 3 and 1 times bugDir and
     * rise 4 or 5 pixels per step, and free the flock once bug 0 is above the view so it is placed
     * again next step.
     */
    private void updateBugs() {
        bugLoop: for (int i = 0; i < 3; ++i) {
            if (bugSpawned[i]) {
                if (!bugFlying[i]) {
                    // the bugs take off when something comes close
                    for (int j = 0; j < drawCount; ++j) {
                        // Only the player, the target and cars within one cell up or down of bug 0
                        // are tested; the flock entries 11-13 are skipped. The first overlap jumps
                        // to the next flock, leaving bugFlying true.
                        if (drawY[j] <= bugY[i][0] + TILE_SIZE && drawY[j] >= bugY[i][0] - TILE_SIZE && (drawKind[j] < 11 || drawKind[j] >= 14)) {
                            switch (drawKind[j]) {
                                case 10: {
                                    bugFlying[i] = GameThread.isBugOverlapping(i, player.x, player.y, player.x + PLAYER_WIDTH, player.y - PLAYER_HEIGHT);
                                    break;
                                }
                                case 9: {
                                    bugFlying[i] = GameThread.isBugOverlapping(i, itemX, itemY, itemX + itemWidth, itemY - itemHeight);
                                    break;
                                }
                                default: {
                                    bugFlying[i] = GameThread.isBugOverlapping(i, spriteX[drawKind[j] - 1], spriteY[drawKind[j] - 1], spriteX[drawKind[j] - 1] + spriteWidth, spriteY[drawKind[j] - 1] - 40);
                                }
                            }
                        }
                        if (bugFlying[i]) continue bugLoop;
                    }
                    continue;
                }
                // bugDir is -1 or 1, so the bugs spread sideways at different speeds as they
                // climb.
                bugX[i][0] = bugX[i][0] + bugDir[i] * 2;
                bugY[i][0] = bugY[i][0] - 4;
                bugX[i][1] = bugX[i][1] + bugDir[i] * 3;
                bugY[i][1] = bugY[i][1] - 5;
                bugX[i][2] = bugX[i][2] + bugDir[i] * 1;
                bugY[i][2] = bugY[i][2] - 5;
                if (!(bugY[i][0] < cameraY)) continue;
                bugFlying[i] = false;
                bugSpawned[i] = false;
                continue;
            }
            this.spawnBug(i);
        }
    }

    /**
     * Resting bugs show their base picture; flying ones cycle the three pictures after it every
     * 100 ms, e.g. 118-120 for base 117. Direction 1 draws plain and -1 mirrored.
     */
    private void drawBugs(Graphics g, int idx) {
        for (int i = 0; i < 3; ++i) {
            if (!bugFlying[idx]) {
                this.tempValue = bugFrames[idx][i];
            } else {
                this.tempValue = (int) ((System.currentTimeMillis() - animBase) % 300L / 100L);
                this.tempValue = this.tempValue + bugFrames[idx][i] + 1;
            }
            if (bugDir[idx] == 1) {
                GameThread.drawImageRegion(g, images[this.tempValue], 0, bugX[idx][i] - cameraX, bugY[idx][i] - cameraY, 36);
                continue;
            }
            GameThread.drawImageRegion(g, images[this.tempValue], 2, bugX[idx][i] - cameraX, bugY[idx][i] - cameraY, 36);
        }
    }
}
