/*
 * Keeps a 384x256 world as an 8x12 grid of 32-pixel tiles. Behind the grid is a bitmap with one
 * bit per 2x2 pixel block. The world is built step by step from a random arc of points, and the
 * class draws sky, tiles, clouds, waves, water and placed pieces. initLevel resets the grid, sets
 * every collision bit and fills random tiles; advanceBuild or advanceIntro is then called
 * repeatedly, each call running one phase keyed by buildPhase until it returns 500. Every
 * placement goes through tryAddPiece, which checks the bitmap and hands the piece to placeObject
 * to write bits and, when drawing live, paint the back buffer. Scroll, tiles, collision bits and
 * build phase are static, so all instances share them.
 */
package game2;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Side-scrolling terrain generator.
 *
 * Manages world geometry as pixel-level tile data with collision bitmaps,
 * handles procedural generation of obstacles using mountain profiles,
 * and renders backgrounds, tiles, pieces, and environmental effects.
 */
public final class Terrain {

    /** Reference to parent canvas. */
    private GameCanvas game;
    /** Reference to renderer. */
    private GameData screen;

    /**
     * Pieces of type 4 and up created by tryAddPiece; stamps of types 0-3 only change the bitmap
     * and are not stored here. initLevel recreates it empty, and tryAddPiece scans it for overlaps
     * before each ground piece.
     */
    public Vector objects;                 // placed pieces
    /**
     * Shared by every instance; setScroll clamps it, while tryAddPiece and renderBackground set it
     * to 0 for the call when interactive and restore it before returning.
     */
    private static int scrollX;            // horizontal scroll offset
    private static int scrollY;            // vertical scroll offset
    /**
     * 8 rows by 12 columns covering the 384x256 world: 0 draws nothing, a positive value draws
     * that frame of tileImages, and a negative value draws frame -value, plus sky stripes from
     * drawTileStripes when drawOverlay is set.
     */
    public static byte[][] tiles;          // tile type grid
    /**
     * Each loader fills it and sizes it first; placeObject and canPlace set it to null afterwards,
     * so it must be reallocated before every loadTileData call.
     */
    public byte[][] cellData;              // shared parse buffer

    /**
     * 40 weighted picks indexed by randomRange(0, 39): 32 entries are 1, four are 2, three are 3
     * and one is 4, so random tiles lean heavily towards frame 1.
     */
    private static final byte[] tileChoices = { 1, 1, 1, 1, 1, 1, 1, 2, 3, 1,
            1, 1, 2, 3, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 3, 1, 1,
            1, 1, 1, 1, 4 };

    /** Pixel mask used when stamping type 1 pieces (two 16-pixel rows per entry). */
    public static final int[] pixelMaskA = { 267387840, 1073496060, 2147385342, -1, -1,
            2147385342, 1073496060, 62918640 };
    /** Pixel mask used when stamping type 2 pieces (one 32-pixel row per entry). */
    public static final int[] pixelMaskB = { 516096, 4193280, 16776960, 67108800,
            134217696, 268435440, 536870904, 536870904, 1073741820, 1073741820,
            2147483646, 2147483646, 2147483646, -1, -1, -1, -1, -1, -1, 2147483646,
            2147483646, 2147483646, 1073741820, 1073741820, 536870904,
            536870904, 268435440, 134217696, 67108800, 16776960, 4193280,
            516096 };

    /** Shape used when stamping type 3 pieces. */
    public byte[][] shapeMap;

    /** X offset lookup table for the 18 piece types. */
    public static short[] offsetX = { 0, 16, 32, 48, 48, 48, 24, 54, 12, 12, 12, 12, 48, 48, 42, 34, 32, 30 };
    /** Y offset lookup table for the 18 piece types. */
    public static short[] offsetY = { 0, 16, 32, 48, 90, 84, 78, 74, 12, 12, 12, 12, 82, 60, 60, 54, 80, 70 };

    /** Bitmap collision data, one bit per 2x2 pixel block. */
    public static int[][] collisionBits = new int[128][6];

    public int levelNumber;                // current level id
    /**
     * When true, negative tiles get sky stripes over their clear cells, and drawVisible leaves
     * pieces out.
     */
    public boolean drawOverlay;            // sky overlay on damaged tiles
    /**
     * When true, placement and background rendering work in world coordinates on the back buffer:
     * scroll is zeroed for the call, stamped cells are tinted and object images are drawn into it.
     */
    public boolean interactive;            // draw into the back buffer while placing
    /**
     * Set by initLevel; while true, placeObject skips tinting and tryAddPiece runs eraseNear after
     * each ground piece it places.
     */
    public boolean dirty;                  // level set up, back buffer not yet rendered
    /**
     * Step counter shared by advanceBuild and advanceIntro; each call performs one step and
     * returns the new value, with 500 meaning finished. initState resets it, initLevel does not.
     */
    public static int buildPhase = 0;      // procedural build phase
    /**
     * Arc points from buildArc and smoothPeaks, with x in pixels and y a height measured up from
     * the 256-pixel bottom; set to null once the build finishes.
     */
    public Vector peaks;                   // mountain profile curve
    /**
     * Selects the tile sheet in initLevel, the tint row in placeObject and the piece set in
     * spawnTiles.
     */
    private int variant;                   // terrain variant
    /**
     * Ten rows of x, y and a signed per-frame x step; see initLevel.
     */
    private int[][] cloudPos;              // cloud x, y, velocity

    /** Wave overlay animation frame counter (0-5). */
    private byte waveFrame;
    /** Wave animation timer (milliseconds). */
    private int animTimer;

    /** Rise animation start time (0 = inactive). */
    private long riseTimer;
    /**
     * World y of the wave line; initLevel sets 240 and tickRise lowers the value by up to 20,
     * which moves the line up the screen.
     */
    public static int riseHeight;          // rising water height
    /**
     * riseHeight captured when a rise starts; tickRise interpolates away from it.
     */
    private static int riseBase;           // rise base height

    /**
     * Constructs a Terrain instance and pre-loads the default tile data.
     *
     * @param game   parent GameCanvas
     * @param screen renderer instance
     */
    public Terrain(final GameCanvas game, final GameData screen) {
        this.game = game;
        this.screen = screen;
        // Resets scroll, phase and flags before the arrays below are created.
        initState();

        cloudPos = new int[10][3];

        tiles = new byte[8][12];

        // Sized 48x48 to receive the shape used by type 3 stamps.
        this.cellData = new byte[48][48];

        // Load the shape used by type 3 pieces
        loadTileData("/96x96.dat", 48, getClass());
        // Keeps this array: later loads allocate fresh arrays into cellData, and placeObject nulls
        // the field, so shapeMap keeps the shape data.
        this.shapeMap = cellData;
    }

    /**
     * Resets all terrain state fields to defaults.
     */
    public final void initState() {
        scrollX = 0;
        scrollY = 0;
        // buildPhase is static, so this also resets a build started through any other instance.
        buildPhase = 0;
        variant = 0;
        waveFrame = 0;
        animTimer = 0;
        drawOverlay = true;
        interactive = true;
    }

    /**
     * Prepares a level: chooses variant and sky colours, slices the tile sheet, fills random
     * tiles, sets every collision bit, scatters clouds and clears pieces. Passing -1 draws the
     * variant from randomRange(0, 1). It must run before advanceBuild or advanceIntro, which rely
     * on objects and the bitmap set up here.
     */
    public final void initLevel(byte newVariant, int level) {
        // Marks the layout as new and the back buffer as not yet rendered, which turns off tinting
        // in placeObject and turns on eraseNear after ground pieces.
        dirty = true;
        variant = newVariant;
        if (newVariant == -1) {
            variant = (byte) screen.randomRange(0, 1);
        }

        // These indices pick the two gradient end colours used by renderBackground and
        // drawTileStripes.
        GameData.skyIndexA = (byte) screen.randomRange(0, 2);
        GameData.skyIndexB = (byte) screen.randomRange(0, 2);

        Image tileSheet;
        // A variant other than 0 and 1 falls back to the first sheet; every branch sets the same
        // downward gravity.
        switch (variant) {
            case 0:
                tileSheet = screen.theme1Tiles;
                ObjectManager.gravity = new Vec2(FixedMath.fromInt(0), FixedMath.parse("198.1"));
                break;
            case 1:
                tileSheet = screen.theme2Tiles;
                ObjectManager.gravity = new Vec2(FixedMath.fromInt(0), FixedMath.parse("198.1"));
                break;
            default:
                tileSheet = screen.theme1Tiles;
                ObjectManager.gravity = new Vec2(FixedMath.fromInt(0), FixedMath.parse("198.1"));
                break;
        }

        // Slice the tile sheet into 32x32 frames
        screen.tileImages = GameData.sliceFrames(tileSheet, 0, 0,
                GameData.tileSheetColumns, GameData.tileSheetRows, 32, 32);

        // Fill visible map layout
        int col = 0;
        int row = 0;

        // Walks the grid row by row: col wraps at 12 and bumps row, ending after 8 rows, so all 96
        // tiles get a positive frame.
        while (row < 8) {
            tiles[row][col] = tileChoices[screen.randomRange(0, 39)];
            ++col;
            if (col == 12) {
                col = 0;
                ++row;
            }
        }

        // Fill collision map
        int word = 0;
        row = 0;
        // Sets all 6 words of all 128 rows, so the bitmap starts fully set, which isSolid reports
        // as not solid everywhere.
        while (row < 128) {
            collisionBits[row][word] = -1;
            ++word;
            if (word == 6) {
                word = 0;
                ++row;
            }
        }

        // Initialize cloud sprites
        for (int cloud = 0; cloud < cloudPos.length; ++cloud) {
            // x within the 384-pixel world, y near the top, and a step whose sign is picked by a
            // random coin.
            cloudPos[cloud][0] = screen.randomRange(0, 384);
            cloudPos[cloud][1] = screen.randomRange(0, 16);
            if (screen.randomRange(0, 1) == 1) {
                cloudPos[cloud][2] = screen.randomRange(1, 2);
            } else {
                cloudPos[cloud][2] = -screen.randomRange(1, 2);
            }
        }

        this.objects = new Vector();
        this.levelNumber = level;
        this.peaks = null;
        riseHeight = 240;
    }

    /**
     * Renders sky, tiles and pieces into the back buffer.
     */
    public final void renderBackground() {
        // With interactive set, scroll is forced to 0 so stripes and pieces land at world
        // positions in the back buffer; the real offsets are put back at the end.
        int savedX = scrollX;
        int savedY = scrollY;
        if (this.interactive) {
            scrollX = 0;
            scrollY = 0;
        }

        // Render sky gradient
        for (int y = 255; y > 0; y -= 2) {
            int[] rgb = ProgressBar.interpolateColor(GameData.skyPaletteA[GameData.skyIndexA],
                    GameData.skyPaletteB[GameData.skyIndexB],
                    256, y);
            this.screen.backBuffer.setColor(rgb[0], rgb[1], rgb[2]);
            this.screen.backBuffer.fillRect(0, y - 2, 384, 2);
        }

        // Render map tiles
        for (int row = 0; row < 8; ++row) {
            // Anchor 20 is TOP|LEFT, so each tile has its top-left corner at (col*32, row*32).
            for (int col = 0; col < 12; ++col) {
                if (tiles[row][col] != 0) {
                    if (tiles[row][col] < 0) {
                        this.screen.backBuffer.drawImage(this.screen.tileImages[-tiles[row][col]],
                                col * 32,
                                row * 32, 20);
                        if (this.drawOverlay) {
                            this.drawTileStripes(this.screen.backBuffer, row, col);
                        }
                    } else {
                        this.screen.backBuffer.drawImage(this.screen.tileImages[tiles[row][col]],
                                col * 32,
                                row * 32, 20);
                    }
                }
            }
        }

        // Pieces are drawn after the tiles so they appear on top of them.
        this.drawPieces(this.screen.backBuffer);
        scrollX = savedX;
        scrollY = savedY;
    }

    /**
     * Paints the sky gradient over the cells of a tile whose collision bits are clear.
     */
    private void drawTileStripes(final Graphics g, final int tileRow, final int tileCol) {
        // One collision word spans 64 pixels, two tiles wide, so odd tile columns use the high 16
        // bits and even ones the low 16; tile column 5 reads word 2, bits 16 to 31.
        int firstBit;
        if (tileCol % 2 == 1) {
            firstBit = 16;
        } else {
            firstBit = 0;
        }

        // Each bitmap row is 2 pixels tall; startX walks 2 pixels per bit while currentX marks
        // where the current run of clear bits began.
        for (int row = 0; row < 16; ++row) {
            int startX = tileCol * 32;
            int currentX = startX;
            for (int bitPos = firstBit; bitPos < 16 + firstBit; ++bitPos) {
                // A set bit ends the run: any pending clear run from currentX to startX is filled
                // with the sky colour for this row's screen y, then both markers move past this
                // bit.
                if ((collisionBits[tileRow * 16
                        + row][tileCol >> 1] & 1 << bitPos) == 1 << bitPos) {
                    if (currentX - startX != 0) {
                        int[] rgb = ProgressBar.interpolateColor(GameData.skyPaletteA[GameData.skyIndexA],
                                GameData.skyPaletteB[GameData.skyIndexB], 256, tileRow * 32 + (row
                                        << 1) - scrollY);
                        g.setColor(rgb[0], rgb[1], rgb[2]);
                        g.fillRect(currentX - scrollX, tileRow * 32 + (row << 1) - scrollY, startX - currentX, 2);
                    }
                    startX += 2;
                    currentX = startX;
                } else {
                    // A clear bit only extends the run; drawing waits until the run ends.
                    startX += 2;
                }
            }

            // Flushes a run that reaches the tile's right edge. Example: clear, clear, set, then
            // 13 clear bits fills 4 pixels at the left inside the loop, then 26 pixels from 6
            // pixels in here.
            if (currentX - startX != 0) {
                int[] rgb = ProgressBar.interpolateColor(GameData.skyPaletteA[GameData.skyIndexA],
                        GameData.skyPaletteB[GameData.skyIndexB],
                        256, tileRow * 32 + (row << 1) - scrollY);
                g.setColor(rgb[0], rgb[1], rgb[2]);
                g.fillRect(currentX - scrollX, tileRow * 32 + (row << 1) - scrollY, startX - currentX, 2);
            }
        }
    }

    /**
     * Draws one frame: backdrop, drifting clouds, animated waves at riseHeight and a solid water
     * fill below them, all shifted by the scroll offsets. Cloud positions and the wave timer only
     * advance while the game is not paused.
     */
    public final void paint(final Graphics g) {
        g.drawImage(this.screen.backdrop, -scrollX, -scrollY, 0);

        if (GameData.cloudsOn) {
            for (int cloud = 0; cloud < cloudPos.length; ++cloud) {
                if (!GameCanvas.paused) {
                    cloudPos[cloud][0] += cloudPos[cloud][2];
                }

                // Clouds wrap between -50 and 394, past both ends of the 384-pixel world, so each
                // one leaves one side fully before reappearing on the other.
                if (cloudPos[cloud][0] > 394) {
                    cloudPos[cloud][0] = -50;
                }

                if (cloudPos[cloud][0] < -50) {
                    cloudPos[cloud][0] = 394;
                }

                int frame = 0;
                // Even-indexed clouds use frame 1, odd ones frame 0.
                if (cloud % 2 == 0) {
                    frame = 1;
                }

                int drawX = cloudPos[cloud][0] - scrollX;
                int drawY = cloudPos[cloud][1] - scrollY;

                // Only clouds overlapping the screen are drawn.
                if (drawX >= -GameData.cloudSheet.tileWidth && drawX <= GameCanvas.screenWidth &&
                        drawY >= -GameData.cloudSheet.tileHeight &&
                        drawY <= GameCanvas.screenHeight) {
                    GameData.cloudSheet.drawFrame(g, frame, drawX, drawY);
                }
            }
        }

        if (!GameCanvas.paused) {
            // Frame time accumulates until it passes 80, then the wave frame advances, cycling
            // through 0 to 5.
            animTimer = (int) (animTimer + game.frameDuration);
        }

        if (animTimer > 80) {
            animTimer = 0;
            ++waveFrame;
        }

        if (waveFrame > 5) {
            waveFrame = 0;
        }

        // Each drawn column uses one frame later than the one before, wrapping after 5, so
        // neighbouring wave tiles are out of step; waveFrame 4 gives frames 4, 5, 0, 1 and so on.
        int frame = waveFrame;

        for (int column = 0; column < 12; ++column) {
            int drawX = column * 32 - scrollX;
            int drawY = riseHeight - scrollY;

            if (drawX >= -GameData.cloudSheet.tileWidth && drawX <= GameCanvas.screenWidth &&
                    drawY >= -GameData.cloudSheet.tileHeight &&
                    drawY <= GameCanvas.screenHeight) {
                GameData.wavesSheet.drawFrame(g, frame, drawX, drawY);
                ++frame;
                if (frame > 5) {
                    frame = 0;
                }
            }
        }

        // Fill the water below the wave line
        if (scrollY + GameCanvas.screenHeight > riseHeight + 16) {
            // Fills the part of the view lower than 16 pixels below riseHeight. Example: scrollY
            // 100, screenHeight 208 and riseHeight 240 give 308 > 256 and a depth of 52, filled
            // from screen y 156 down.
            int depth = scrollY + GameCanvas.screenHeight - riseHeight - 16;
            g.setColor(8356065);
            g.fillRect(0, GameCanvas.screenHeight - depth, GameCanvas.screenWidth, depth);
        }
    }

    /**
     * Builds an up-and-down profile of count-1 points across start..end: heights rise by 2*slope
     * per step, capped at maxHeight, then fall back, and the middle index count/2 is skipped.
     * count must be at least 2, since maxHeight is divided by count/2.
     */
    private static Vector buildArc(final int start, final int end, final int maxHeight, final int count) {
        // With (64, 320, 224, 12): step is 256/12 = 21 and slope is 224/6 + 8 = 45, so the first
        // half gets heights 0, 90, 180, 224, 224, 224 at x 64 to 169.
        int step = (end - start) / count;
        int slope = maxHeight / (count >> 1);
        slope += 8;
        Vector points = new Vector<>();

        for (int index = 0; index < (count >> 1); ++index) {
            int pointX = start + step * index;
            int pointY = slope * index;
            pointY <<= 1;
            if (pointY > maxHeight) {
                pointY = maxHeight;
            }
            points.addElement(new Vec2(pointX, pointY));
        }

        // The second half is added from the far end inwards, so x descends: 295, 274, 253, 232,
        // 211 with heights 90, 180, 224, 224, 224 in the example above.
        for (int index = count - 1; index > (count >> 1); --index) {
            int pointX = start + step * index;
            int pointY = slope * (count - index);
            pointY <<= 1;
            if (pointY > maxHeight) {
                pointY = maxHeight;
            }
            points.addElement(new Vec2(pointX, pointY));
        }

        return points;
    }

    /**
     * Randomises and then smooths the arc heights in place; the Vec2 objects of the input are
     * changed and returned in the same order in a new Vector.
     */
    private Vector smoothPeaks(final Vector points) {
        Vec2 point;
        Vector jittered = new Vector<>();
        Vector output = new Vector<>();

        for (int index = 0; index < points.size(); ++index) {
            point = (Vec2) points.elementAt(index);
            // The new height is drawn between y - y/2 and y + y/4; a height of 224 becomes
            // something between 112 and 280.
            int high = point.y + (point.y >> 2);
            int low = point.y - (point.y >> 1);
            point.y = screen.randomRange(low, high);
            jittered.addElement(point);
        }

        for (int index = 0; index < jittered.size(); ++index) {
            point = (Vec2) jittered.elementAt(index);
            Vec2 next = point;
            int smoothed = point.y;
            Vec2 previous = point;
            // The index - 1 > 0 test means indices 0 and 1 both use the point itself as previous,
            // and the last point uses itself as next.
            if (index - 1 > 0) {
                previous = (Vec2) jittered.elementAt(index - 1);
            }

            if (index + 1 < jittered.size()) {
                next = (Vec2) jittered.elementAt(index + 1);
            }

            // Earlier points are already rewritten, so previous holds its smoothed height. Shift
            // binds looser than minus, so y += ((next - previous) - y) >> 1; previous 80, y 100,
            // next 120 gives (40 - 100) >> 1 = -30, so y becomes 70.
            int slope = next.y - previous.y;
            smoothed += slope - point.y >> 1;
            point.y = smoothed;
            output.addElement(point);
        }

        return output;
    }

    /**
     * Places type 3 stamps under every other arc point in [from, to): heights step up from 208 by
     * 32 while still below 256 - point.y, each stamp shifted left or right by up to 32. A point of
     * height 100 gives a limit of 156, so stamps go at 208 and 176. Bounds outside the list return
     * without placing anything.
     */
    private void spawnRange(final int from, final int to) {
        if (from < 0) {
            return;
        } else if (to > peaks.size()) {
            return;
        } else {
            for (int i = from; i < to; i += 2) {
                Vec2 point = (Vec2) peaks.elementAt(i);

                for (int height = 208; height > 256 - point.y; height -= 32) {
                    // A result of 1 shifts right; any other result shifts left.
                    if (screen.randomRange(0, 2) == 1) {
                        tryAddPiece((short) (point.x + screen.randomRange(0, 32)), (short) height,
                                (byte) 3,
                                true);
                    } else {
                        tryAddPiece((short) (point.x - screen.randomRange(0, 32)), (short) height,
                                (byte) 3,
                                true);
                    }
                }
            }

            return;
        }
    }

    /**
     * Runs one step of the full level build per call and returns the new phase. Phase 0 lays the
     * arc and base row, 1 the peak stamps, 2-42 the stamps under arc points, 43 tile
     * classification and bitmap inversion, 44 the tile remap, 45 a centre fill. Then come one
     * phase per peak, an idle step, two edge scans and a cleanup that sets 500.
     */
    public final int advanceBuild() {
        if (buildPhase == 0) {
            // Gives 11 points across x 64 to 295 (see buildArc), whose heights are then jittered
            // and smoothed.
            this.peaks = buildArc(64, 320, 224, 12);
            this.peaks = smoothPeaks(this.peaks);

            // Seven type 3 stamps along y 208 at x 96 to 288.
            for (int x = 96; x < 320; x += 32) {
                tryAddPiece((short) x, (short) 208, (byte) 3, true);
            }
            buildPhase++;
            return buildPhase;
        }

        Vec2 peak;
        if (buildPhase == 1) {
            for (int index = 0; index < this.peaks.size(); ++index) {
                peak = (Vec2) this.peaks.elementAt(index);
                // The height is raised to at least 32 in the shared point, so later phases see the
                // clamped value, and the stamp sits at 256 - height, y 224 or higher.
                if (peak.y < 32) {
                    peak.y = 32;
                }
                tryAddPiece((short) peak.x, (short) (256 - peak.y), (byte) 2, true);
            }
            buildPhase++;
            return buildPhase;
        }


        // Phases 2, 4, …, 42 each cover two arc indices; stepping on from 42 gives 44, which the
        // clamp turns into 43.
        if (buildPhase > 1 && buildPhase < 43) {
            spawnRange(buildPhase - 2, buildPhase - 2 + 2);
            buildPhase += 2;

            if (buildPhase > 43) {
                buildPhase = 43;
            }
            return buildPhase;
        }


        if (buildPhase == 43) {
            int col = 0;

            int row = 0;

            // Visits every other tile in both directions; eraseNear reaches three tiles around
            // each centre, so these 24 centres cover the whole 8x12 grid. This runs before the
            // inversion, so tiles are classified on the pre-inversion bits.
            while (col < 12) {
                while (row < 8) {
                    eraseNear((short) (col * 32), (short) (row * 32));
                    row += 2;
                }
                row = 0;
                col += 2;
            }

            // Invert every collision bit
            for (int bitRow = 0; bitRow < 128; ++bitRow) {
                // After the flip, stamped areas are set and untouched areas are clear, which
                // isSolid reports as solid.
                for (int word = 0; word < 6; ++word) {
                    for (int bit = 0; bit < 32; ++bit) {
                        if ((collisionBits[bitRow][word] & 1 << bit) == 1 << bit) {
                            collisionBits[bitRow][word] &= ~(1 << bit);
                        } else {
                            collisionBits[bitRow][word] |= 1 << bit;
                        }
                    }
                }
            }
            buildPhase++;
            return buildPhase;
        }


        if (buildPhase == 44) {
            int row = 0;
            int col = 0;
            while (row < 8) {
                // Tiles emptied by eraseNear (fully stamped) get a random negative frame,
                // untouched positive tiles become empty, and partly stamped negative tiles keep
                // their frame.
                if (tiles[row][col] == 0) {
                    tiles[row][col] = (byte) -tileChoices[screen.randomRange(0, 39)];
                } else if (tiles[row][col] > 0) {
                    tiles[row][col] = 0;
                }
                ++col;
                if (col == 12) {
                    col = 0;
                    ++row;
                }
            }
            buildPhase++;
            return buildPhase;
        }


        if (buildPhase == 45) {
            // Scans columns every 8 pixels around x 192; the upper bound draws a new random value
            // each time it is checked. In each column the first non-solid point at y below 160,
            // scanning down from the top in steps of 8, gets a type 2 stamp.
            for (int x = 192 - screen.randomRange(48, 64); x < 192 + screen.randomRange(48, 64); x += 8) {
                int y = 0;
                while (y < 160) {
                    if (isSolid((short) x, (short) y)) {
                        y += 8;
                    } else {
                        tryAddPiece((short) x, (short) y, (byte) 2, true);
                        break;
                    }
                }
            }
            buildPhase++;
            return buildPhase;
        }


        // Handles one peak per phase: phase 46 takes index 0 and 46 + size - 1 the last one. Phase
        // 46 + size matches no branch and only increments.
        if (buildPhase < 46 + this.peaks.size()) {
            for (int index = buildPhase - 46;
                 index < buildPhase - 46 + 1; ++index) {
                peak = (Vec2) this.peaks.elementAt(index);
                if (peak.y < 32) {
                    peak.y = 32;
                }

                int y = 0;

                // Steps down 4 pixels at a time to the first non-solid point under the peak's x
                // and stamps type 1 there. When randomRange(0, 3) returns 2, three more stamps
                // zig-zag 4, 8 and 12 pixels lower. No stamp is placed if the column stays solid
                // to 256.
                while (y < 256) {
                    if (isSolid((short) peak.x, (short) y)) {
                        y += 4;
                    } else {
                        tryAddPiece((short) peak.x, (short) y, (byte) 1, true);

                        if (screen.randomRange(0, 3) == 2) {
                            tryAddPiece((short) (peak.x - 2), (short) (y + 4), (byte) 1, true);
                            tryAddPiece((short) (peak.x + 2), (short) (y + 8), (byte) 1, true);
                            tryAddPiece((short) peak.x, (short) (y + 12), (byte) 1, true);
                        }

                        break;
                    }
                }
            }
            buildPhase++;
            return buildPhase;
        }


        if (buildPhase == 47 + this.peaks.size()) {
            // For each 32-pixel row from y 0 to 192, scans right from x 32 to the first non-solid
            // point. When randomRange(0, 3) returns 2, five type 2 stamps trail rightwards 4
            // pixels apart, each one randomRange(0, 4) higher than the last, and y += 64 skips the
            // next two rows.
            for (int y = 0; y < 224; y += 32) {
                int x = 32;

                while (x < 352) {
                    if (isSolid((short) x, (short) y)) {
                        x += 4;
                    } else {
                        if (screen.randomRange(0, 3) == 2) {
                            int dripY = y;
                            for (int step = 0; step < 5; ++step) {
                                dripY -= screen.randomRange(0, 4);
                                tryAddPiece((short) (x + step * 4), (short) dripY, (byte) 2, true);
                            }

                            y += 64;
                        }
                        break;
                    }
                }
            }

            buildPhase++;
            return buildPhase;
        }


        if (buildPhase == 48 + this.peaks.size()) {

            // Mirrors the previous phase, scanning left from x 352 and trailing the stamps
            // leftwards.
            for (int y = 0; y < 224; y += 32) {
                int x = 352;

                while (x > 32) {
                    if (isSolid((short) x, (short) y)) {
                        x -= 4;
                    } else {
                        if (screen.randomRange(0, 3) == 2) {
                            int dripY = y;
                            for (int step = 0; step < 5; ++step) {
                                dripY -= screen.randomRange(0, 4);
                                tryAddPiece((short) (x - step * 4), (short) dripY, (byte) 2, true);
                            }

                            y += 64;
                        }
                        break;
                    }
                }
            }

            buildPhase++;
            return buildPhase;
        }


        if (buildPhase == 49 + this.peaks.size()) {
            // Releases the arc and jumps to the finished value 500.
            this.peaks = null;
            buildPhase = 500;
            return buildPhase;
        }


        // Any phase not matched above just advances.
        buildPhase++;
        return buildPhase;
    }

    /**
     * Lighter build driven by the same buildPhase counter. Phases 0-11 each put two type 2 stamps
     * into one 32-pixel column, then phase 12 classifies tiles, renders the back buffer and
     * returns 500. Unlike advanceBuild, it does not invert the bitmap.
     */
    public final int advanceIntro() {
        short base = (short) screen.randomRange(62, 82);
        int[] jitter = {0, 16, -16};
        if (buildPhase < 12) {
            for (int column = buildPhase; column < buildPhase + 1;
                 ++column) {
                // Column c is stamped at x 15 + 32c, once around base and once around twice base,
                // each moved 16 up, 16 down or not at all; base is redrawn every call, so with
                // base 70 one column gets stamps near 70 and 140.
                tryAddPiece((short) (15 + column * 32),
                        (short) (base + jitter[screen.randomRange(0, 2)]), (byte) 2, true);
                tryAddPiece((short) (15 + column * 32),
                        (short) ((base << 1) + jitter[screen.randomRange(0, 2)]), (byte) 2, true);
            }

            ++buildPhase;
            return buildPhase;
        }
        // Same coverage as phase 43 of advanceBuild: 24 centres, each reaching three tiles around
        // it.
        for (int col = 0; col < 12; col += 2) {
            for (int row = 0; row < 8; row += 2) {
                eraseNear((short) (col * 32), (short) (row * 32));
            }
        }
        // Draws the finished layout into the back buffer before reporting completion.
        renderBackground();
        buildPhase = 500;

        return buildPhase;
    }

    /**
     * Places two of each of the variant's two piece types at random spots; a variant outside 0-4
     * adds nothing.
     */
    public final void spawnTiles() {
        switch (variant) {
            case 0:
                placeRandomTile((byte) 4);
                placeRandomTile((byte) 4);
                placeRandomTile((byte) 13);
                placeRandomTile((byte) 13);
                break;
            case 1:
                placeRandomTile((byte) 5);
                placeRandomTile((byte) 5);
                placeRandomTile((byte) 14);
                placeRandomTile((byte) 14);
                break;
            case 2:
                placeRandomTile((byte) 6);
                placeRandomTile((byte) 6);
                placeRandomTile((byte) 15);
                placeRandomTile((byte) 15);
                break;
            case 3:
                placeRandomTile((byte) 7);
                placeRandomTile((byte) 7);
                placeRandomTile((byte) 16);
                placeRandomTile((byte) 16);
                break;
            case 4:
                placeRandomTile((byte) 12);
                placeRandomTile((byte) 12);
                placeRandomTile((byte) 17);
                placeRandomTile((byte) 17);
        }
    }

    /**
     * Tries random anchors in x 96-252, y 132-160 without forcing, and stops on success or after
     * 101 attempts, so the piece may not appear at all.
     */
    private void placeRandomTile(final byte type) {
        byte attempts = 0;
        boolean placed = false;
        while (!placed) {
            ++attempts;
            placed = tryAddPiece((short) screen.randomRange(96, 252),
                    (short) screen.randomRange(132, 160), type, false);
            if (attempts > 100) {
                placed = true;
            }
        }
    }

    /**
     * Draws only tiles that can be on screen: the rows and columns under the view are widened by
     * one on each side and clamped to the grid. Example: scrollX 100 with a 176-wide screen gives
     * columns 2 up to but not including 9. Pieces are drawn here only when drawOverlay is off.
     */
    public final void drawVisible(final Graphics g) {
        int firstCol = scrollX / 32 - 1;
        int firstRow = scrollY / 32 - 1;
        int lastCol = Math.abs(scrollX + GameCanvas.screenWidth) / 32 + 1;
        int lastRow = Math.abs(scrollY + GameCanvas.screenHeight) / 32 + 1;
        if (lastCol > 12) {
            lastCol = 12;
        }

        if (lastRow > 8) {
            lastRow = 8;
        }

        if (firstCol < 0) {
            firstCol = 0;
        }

        if (firstRow < 0) {
            firstRow = 0;
        }

        for (int row = firstRow; row < lastRow; ++row) {
            for (int col = firstCol; col < lastCol; ++col) {
                if (tiles[row][col] != 0) {
                    if (tiles[row][col] < 0) {
                        g.drawImage(this.screen.tileImages[-tiles[row][col]],
                                col * 32 - scrollX,
                                row * 32 - scrollY, 20);
                        if (this.drawOverlay) {
                            this.drawTileStripes(g, row, col);
                        }
                    } else {
                        g.drawImage(this.screen.tileImages[tiles[row][col]],
                                col * 32 - scrollX,
                                row * 32 - scrollY, 20);
                    }
                }
            }
        }

        if (!this.drawOverlay) {
            this.drawPieces(g);
        }
    }

    /**
     * Updates the world scroll offset to follow the focus point.
     *
     * @param focusX focus actor x position
     * @param focusY focus actor y position
     */
    public static void setScroll(final int focusX, final int focusY) {
        // Centres the focus horizontally; vertically it subtracts screenWidth/2 + 16 from focusY.
        // Both offsets are clamped so the view stays inside a 384-wide, 320-tall area. Example:
        // screen width 176 and focusX 50 give -38, which is clamped to 0.
        scrollX = focusX - GameCanvas.screenWidth / 2;
        scrollY = focusY - (GameCanvas.screenWidth / 2 + 16);

        if (scrollX < 0) {
            scrollX = 0;
        }

        if (scrollX > 384 - GameCanvas.screenWidth) {
            scrollX = 384 - GameCanvas.screenWidth;
        }

        if (scrollY < 0) {
            scrollY = 0;
        }

        if (scrollY > 320 - GameCanvas.screenHeight) {
            scrollY = 320 - GameCanvas.screenHeight;
        }
    }

    public static int getScrollX() {
        return scrollX;
    }

    public static int getScrollY() {
        return scrollY;
    }

    /**
     * Reads run-length encoded data into cellData; a negative byte repeats
     * the previous value that many times.
     */
    private void loadTileData(final String resource, final int width, final Class owner) {
        // last holds the most recent literal and starts at 0, so a run at the very start writes
        // zeros.
        byte last = 0;
        int row = 0;
        int col = 0;

        try {
            InputStream is = owner.getResourceAsStream(resource);
            DataInputStream dis = new DataInputStream(is);

            // Reaching the end of the stream closes it and ends the load; any other read error
            // returns with whatever has been filled so far.
            while (true) {
                byte value;
                try {
                    value = dis.readByte();
                } catch (EOFException eof) {
                    dis.close();
                    return;
                }

                // Non-negative bytes are literals. Example with width 4: 5, -3, 7 fills a row with
                // 5, 5, 5, 5 and puts 7 at the start of the next row.
                if (value > -1) {
                    last = value;
                    this.cellData[row][col] = value;
                    ++col;
                } else {
                    for (int run = value; run < 0; ++run) {
                        this.cellData[row][col] = last;
                        ++col;
                        // Wraps inside the run so long runs can span rows; cellData must have
                        // enough rows for the whole file, or the writes run past its end.
                        if (col == width) {
                            col = 0;
                            ++row;
                        }
                    }
                }

                if (col == width) {
                    col = 0;
                    ++row;
                }
            }
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Reclassifies the 7x7 block of tiles around the tile holding (x, y), clipped to the grid. A
     * count of 0 set bits empties any non-empty tile. A count strictly between 0 and 256 negates a
     * positive tile. Otherwise nothing changes.
     */
    private static void eraseNear(final short x, final short y) {
        int centerCol = x / 32;
        int centerRow = y / 32;

        for (int row = centerRow - 3; row < centerRow + 4; ++row) {
            for (int col = centerCol - 3; col < centerCol + 4; ++col) {
                if (row >= 0 && col >= 0 && row < 8 && col < 12 &&
                        tiles[row][col] != 0) {
                    int count;
                    if ((count = countBits(col, row)) == 0) {
                        tiles[row][col] = 0;
                    } else if (count != 256 && tiles[row][col] > 0) {
                        tiles[row][col] = (byte) -tiles[row][col];
                    }
                }
            }
        }
    }

    /**
     * Counts set bits in a tile's 16x16 block of the bitmap, giving 0 to 256, using the same word
     * and half-word choice as drawTileStripes.
     */
    private static int countBits(final int tileCol, final int tileRow) {
        int count = 0;
        int firstBit;
        if (tileCol % 2 == 1) {
            firstBit = 16;
        } else {
            firstBit = 0;
        }

        for (int row = 0; row < 16; ++row) {
            for (int bit = firstBit; bit < 16 + firstBit; ++bit) {
                if ((collisionBits[tileRow * 16
                        + row][tileCol >> 1] & 1 << bit) == 1 << bit) {
                    ++count;
                }
            }
        }

        return count;
    }

    /**
     * Tries to place a piece of the given type anchored at (x, y) and reports whether it was
     * placed. Types 0-3 are stamps written into the bitmap. Types 4-7 and 12 up need a ledge and
     * no overlap with other pieces. Types 8-11 need a clear target bit. Scroll is zeroed while
     * interactive and restored on every return path.
     */
    public final boolean tryAddPiece(short x, short y, final byte type, final boolean force) {
        int savedX = scrollX;
        int savedY = scrollY;
        if (this.interactive) {
            scrollX = 0;
            scrollY = 0;
        }

        // Width and height per piece type for the overlap test; only types 4 and up take part in
        // it.
        int[] pieceWidths = new int[]{0, 0, 0, 0, 96, 96, 88, 104, 24, 24, 24, 24, 88, 96, 80, 72,
                80, 88};
        int[] pieceHeights = new int[]{0, 0, 0, 0, 96, 96, 88, 88, 24, 24, 24, 24, 96, 72, 80, 64,
                88, 80};
        // Positive odd coordinates are rounded up to even so they fall on a 2x2 block; x 97
        // becomes 98, bit column 49, which is word 1, bit 17.
        if (x % 2 == 1) {
            ++x;
        }

        if (y % 2 == 1) {
            ++y;
        }

        int row = y >> 1;
        int word = (x >> 1) / 32;
        int bit = (x >> 1) - 32 * word;
        // Stamps are placed when the target bit is set or force is true, and no Piece is stored.
        // For types 0-3 offsetX equals offsetY, so passing offsetX for both centres the stamp:
        // type 2 with offset 32 covers 64x64 pixels around (x, y).
        if (type < 4) {
            if ((collisionBits[row][word] & 1 << bit) == 1 << bit || force) {
                this.placeObject(
                        (short) (x - offsetX[type]),
                        (short) (y - offsetX[type]), type);
                scrollX = savedX;
                scrollY = savedY;
                return true;
            }
        } else if (type <= 7 || type >= 12) {
            // The ledge test reads row + 1, so the bottom bitmap row cannot hold a ground piece.
            if (row + 1 >= 128) {
                scrollX = savedX;
                scrollY = savedY;
                return false;
            }

            // Needs solid ground under the first four cells and none under the next four
            int fits = 1;
            for (int step = 0; step < 4; ++step) {
                if ((collisionBits[row + 1][word] & 1 << bit) != 1 << bit) {
                    fits = 0;
                    break;
                }

                ++bit;
                if (bit >= 32) {
                    bit = 0;
                    ++word;
                    if (word >= 12) {
                        fits = 0;
                        break;
                    }
                }
            }

            // word and bit carry on from the first loop, so this checks the next four blocks, 8
            // pixels further right.
            for (int step = 0; step < 4; ++step) {
                if ((collisionBits[row + 1][word] & 1 << bit) == 1 << bit) {
                    fits = 0;
                    break;
                }

                ++bit;
                if (bit >= 32) {
                    bit = 0;
                    ++word;
                    if (word >= 12) {
                        fits = 0;
                        break;
                    }
                }
            }

            // Compares anchors: other.x + offsetX recovers the other piece's anchor, and boxes
            // that touch or overlap, sized from the tables, reject the spot.
            if (fits != 0) {
                for (int index = 0; index < this.objects.size(); ++index) {
                    Piece other;
                    if ((other = (Piece) this.objects.elementAt(index)).type > 3) {
                        int otherX = other.x + offsetX[other.type];
                        int otherY = other.y + offsetY[other.type];
                        if (x <= otherX + pieceWidths[other.type] && otherX <= x + pieceWidths[type] &&
                                y <= otherY + pieceHeights[other.type] &&
                                otherY <= y + pieceHeights[type]) {
                            fits = 0;
                        }

                    }
                }
            }

            if (fits != 0) {
                // Piece converts the anchor to a top-left corner, which is what placeObject
                // expects.
                Piece piece = new Piece(this, x, y, type);
                this.objects.addElement(piece);
                this.placeObject(piece.x, piece.y, piece.type);
                // During the build (dirty) or when not drawing live, nearby tiles are reclassified
                // straight away.
                if (this.dirty || !this.interactive) {
                    eraseNear(x, y);
                }

                scrollX = savedX;
                scrollY = savedY;
                return true;
            }
        } else if (inBounds(word, row, bit) && (collisionBits[row][word] & 1 << bit) != 1 << bit) {
            Piece piece = new Piece(this, x, y, type);
            this.objects.addElement(piece);
            this.placeObject(piece.x, piece.y, piece.type);
            scrollX = savedX;
            scrollY = savedY;
            return true;
        }

        scrollX = savedX;
        scrollY = savedY;
        return false;
    }

    /**
     * Writes a piece into the bitmap with its top-left at (x, y). Types 1-3 clear bits under a
     * mask; while the level is built and drawn live, each cell that was set first gets a randomly
     * tinted 2x2 block in the back buffer. The other handled types load a data file through
     * loadPieceData and, when interactive, draw their image. cellData is released at the end.
     */
    private void placeObject(final short x, final short y, final byte type) {
        int row = y >> 1;
        int word = (x >> 1) / 32;
        int bit = (x >> 1) - 32 * word;
        switch (type) {
            case 1:
                // pixelMaskA packs two 16-bit rows per int. The shift dx + dy*16 wraps modulo 32
                // in Java, so even rows read the low half and odd rows the high half of entry
                // dy/2; row 3, column 5 reads bit 21 of entry 1.
                for (int dy = 0; dy < 16; ++dy) {
                    for (int dx = 0; dx < 16; ++dx) {
                        if (inBounds(word, row + dy, bit) &&
                                (pixelMaskA[dy / 2] & 1 << dx + dy * 16) == 1 << dx + dy * 16) {
                            if (!this.dirty && this.interactive &&
                                    (collisionBits[row + dy][word] & 1 << bit) == 1 << bit) {
                                int red;
                                // Each channel is the variant's tint plus randomRange(0, 15),
                                // capped at 255.
                                if ((red = GameData.tintTable[variant][0] + screen.randomRange(0, 15)) > 255) {
                                    red = 255;
                                }

                                int green;
                                if ((green = GameData.tintTable[variant][1] + screen.randomRange(0, 15)) > 255) {
                                    green = 255;
                                }

                                int blue;
                                if ((blue = GameData.tintTable[variant][2] + screen.randomRange(0, 15)) > 255) {
                                    blue = 255;
                                }

                                this.screen.backBuffer.setColor(red, green, blue);
                                // Back buffer coordinates are world coordinates here, matching the
                                // zeroed scroll used for interactive drawing.
                                this.screen.backBuffer.fillRect(x + dx * 2, y + dy * 2, 2, 2);
                            }

                            collisionBits[row + dy][word] &= ~(1 << bit);
                        }

                        // Bits advance left to right across word boundaries; after each row, word
                        // and bit go back to the left edge.
                        ++bit;
                        if (bit >= 32) {
                            bit = 0;
                            ++word;
                            if (word >= 12) {
                                break;
                            }
                        }
                    }
                    word = (x >> 1) / 32;
                    bit = (x >> 1) - 32 * word;
                }
                break;
            case 2:
                for (int dy = 0; dy < 32; ++dy) {
                    for (int dx = 0; dx < 32; ++dx) {
                        // pixelMaskB holds one 32-bit row per int, with bit dx for pixel column
                        // dx.
                        if (inBounds(word, row + dy, bit) &&
                                (pixelMaskB[dy] & 1 << dx) == 1 << dx) {
                            if (!this.dirty && this.interactive &&
                                    (collisionBits[row + dy][word] & 1 << bit) == 1 << bit) {
                                int red;
                                if ((red = GameData.tintTable[variant][0] + screen.randomRange(0, 15)) > 255) {
                                    red = 255;
                                }

                                int green;
                                if ((green = GameData.tintTable[variant][1] + screen.randomRange(0, 15)) > 255) {
                                    green = 255;
                                }

                                int blue;
                                if ((blue = GameData.tintTable[variant][2] + screen.randomRange(0, 15)) > 255) {
                                    blue = 255;
                                }

                                this.screen.backBuffer.setColor(red, green, blue);
                                this.screen.backBuffer.fillRect(x + dx * 2, y + dy * 2, 2, 2);
                            }

                            collisionBits[row + dy][word] &= ~(1 << bit);
                        }

                        ++bit;
                        if (bit >= 32) {
                            bit = 0;
                            ++word;
                            if (word >= 12) {
                                break;
                            }
                        }
                    }
                    word = (x >> 1) / 32;
                    bit = (x >> 1) - 32 * word;
                }
                break;
            case 3:
                for (int dy = 0; dy < 48; ++dy) {
                    for (int dx = 0; dx < 48; ++dx) {
                        // The 48x48 shapeMap marks stamped cells with 1 and covers 96x96 pixels.
                        if (inBounds(word, row + dy, bit) &&
                                this.shapeMap[dy][dx] == 1) {
                            if (!this.dirty && this.interactive &&
                                    (collisionBits[row + dy][word] & 1 << bit) == 1 << bit) {
                                int red;
                                if ((red = GameData.tintTable[variant][0] + screen.randomRange(0, 15)) > 255) {
                                    red = 255;
                                }

                                int green;
                                if ((green = GameData.tintTable[variant][1] + screen.randomRange(0, 15)) > 255) {
                                    green = 255;
                                }

                                int blue;
                                if ((blue = GameData.tintTable[variant][2] + screen.randomRange(0, 15)) > 255) {
                                    blue = 255;
                                }

                                this.screen.backBuffer.setColor(red, green, blue);
                                this.screen.backBuffer.fillRect(x + dx * 2, y + dy * 2, 2, 2);
                            }

                            collisionBits[row + dy][word] &= ~(1 << bit);
                        }

                        ++bit;
                        if (bit >= 32) {
                            bit = 0;
                            ++word;
                            if (word >= 12) {
                                break;
                            }
                        }
                    }
                    word = (x >> 1) / 32;
                    bit = (x >> 1) - 32 * word;
                }
                break;
            case 4:
                // Loads a 48x48 cell map at the top-left and, when interactive, draws the object
                // image there.
                this.loadPieceData("/theme1_obj1.dat", 48,
                        48, x, y);
                if (this.interactive) {
                    this.screen.backBuffer.drawImage(this.screen.theme1Objects,
                            x,
                            y, 20);
                }
                break;
            case 5:
                this.loadPieceData("/theme2_obj1.dat", 48,
                        48, x, y);
                if (this.interactive) {
                    this.screen.backBuffer.drawImage(this.screen.theme2Objects,
                            x,
                            y, 20);
                }
                break;
            case 7:
                // This piece's map is 44 rows by 52 columns.
                this.loadPieceData("/theme4_obj1.dat", 44,
                        52, x, y);
                if (this.interactive) {
                }
                break;
            case 8:
                this.loadPieceData("/theme_girderh.dat", 12, 12,
                        x, y);
                if (this.interactive) {
                    // The clip is reset to the full 384x256 back buffer after each girder frame.
                    GameData.girderSheet.drawFrame(this.screen.backBuffer, 0, x, y);
                    this.screen.backBuffer.setClip(0, 0, 384, 256);
                }
                break;
            case 9:
                this.loadPieceData("/theme_girderd.dat", 12, 12,
                        x, y);
                if (this.interactive) {
                    GameData.girderSheet.drawFrame(this.screen.backBuffer, 1, x, y);
                    this.screen.backBuffer.setClip(0, 0, 384, 256);
                }
                break;
            case 10:
                this.loadPieceData("/theme_girderv.dat", 12, 12,
                        x, y);
                if (this.interactive) {
                    GameData.girderSheet.drawFrame(this.screen.backBuffer, 2, x, y);
                    this.screen.backBuffer.setClip(0, 0, 384, 256);
                }
                break;
            case 11:
                this.loadPieceData("/theme_girderd2.dat", 12,
                        12, x, y);
                if (this.interactive) {
                    GameData.girderSheet.drawFrame(screen.backBuffer, 3, x, y);
                    this.screen.backBuffer.setClip(0, 0, 384, 256);
                }
        }

        // Drops the scratch buffer after every placement; shapeMap keeps its own reference to the
        // type 3 shape.
        this.cellData = null;
        System.gc();
    }

    /**
     * Reports whether a girder of type 8-11 with its top-left at (x, y) avoids set bits: a cell
     * marked 2 in its 12x12 map fails when its bit is set. The loop runs to the end even after a
     * failure. Other types return true without testing.
     */
    public final boolean canPlace(final short x, final short y, final byte type) {
        int row = y >> 1;
        int word = (x >> 1) / 32;
        int bit = (x >> 1) - 32 * word;
        boolean free = true;
        switch (type) {
            case 8:
                this.cellData = new byte[12][12];
                this.loadTileData("/theme_girderh.dat", 12,
                        this.getClass());

                for (int dy = 0; dy < 12; ++dy) {
                    for (int dx = 0; dx < 12; ++dx) {
                        if (inBounds(word, row + dy, bit) &&
                                this.cellData[dy][dx] == 2 &&
                                (collisionBits[row + dy][word] & 1 << bit) == 1 << bit) {
                            free = false;
                        }

                        ++bit;
                        if (bit >= 32) {
                            bit = 0;
                            ++word;
                            if (word >= 12) {
                                break;
                            }
                        }
                    }

                    word = (x >> 1) / 32;
                    bit = (x >> 1) - 32 * word;
                }
                break;
            case 9:
                this.cellData = new byte[12][12];
                this.loadTileData("/theme_girderd.dat", 12, this.getClass());

                for (int dy = 0; dy < 12; ++dy) {
                    for (int dx = 0; dx < 12; ++dx) {
                        if (inBounds(word, row + dy, bit) &&
                                this.cellData[dy][dx] == 2 &&
                                (collisionBits[row + dy][word] & 1 << bit) == 1 << bit) {
                            free = false;
                        }

                        ++bit;
                        if (bit >= 32) {
                            bit = 0;
                            ++word;
                            if (word >= 12) {
                                break;
                            }
                        }
                    }

                    word = (x >> 1) / 32;
                    bit = (x >> 1) - 32 * word;
                }
                break;
            case 10:
                this.cellData = new byte[12][12];
                this.loadTileData("/theme_girderv.dat", 12,
                        this.getClass());

                for (int dy = 0; dy < 12; ++dy) {
                    for (int dx = 0; dx < 12; ++dx) {
                        if (inBounds(word, row + dy, bit) &&
                                this.cellData[dy][dx] == 2 &&
                                (collisionBits[row + dy][word] & 1 << bit) == 1 << bit) {
                            free = false;
                        }

                        ++bit;
                        if (bit >= 32) {
                            bit = 0;
                            ++word;
                            if (word >= 12) {
                                break;
                            }
                        }
                    }

                    word = (x >> 1) / 32;
                    bit = (x >> 1) - 32 * word;
                }
                break;
            case 11:
                this.cellData = new byte[12][12];
                this.loadTileData("/theme_girderd2.dat", 12, this.getClass());

                for (int dy = 0; dy < 12; ++dy) {
                    for (int dx = 0; dx < 12; ++dx) {
                        if (inBounds(word, row + dy, bit) &&
                                this.cellData[dy][dx] == 2 &&
                                (collisionBits[row + dy][word] & 1 << bit) == 1 << bit) {
                            free = false;
                        }

                        ++bit;
                        if (bit >= 32) {
                            bit = 0;
                            ++word;
                            if (word >= 12) {
                                break;
                            }
                        }
                    }

                    word = (x >> 1) / 32;
                    bit = (x >> 1) - 32 * word;
                }
        }

        this.cellData = null;
        System.gc();
        return free;
    }

    /**
     * Loads a rows x columns cell map into a fresh cellData, then writes it into the bitmap from
     * the top-left (x, y). Cells outside the bitmap are skipped, and values other than 1 and 2
     * leave bits alone. The caller nulls cellData afterwards.
     */
    private void loadPieceData(final String resource, final int rows, final int columns, final short x, final short y) {
        int row = y >> 1;
        int word = (x >> 1) / 32;
        int bit = (x >> 1) - 32 * word;
        this.cellData = new byte[rows][columns];
        this.loadTileData(resource, columns, this.getClass());

        // 1 clears a collision bit, 2 sets it
        for (int dy = 0; dy < rows; ++dy) {
            for (int dx = 0; dx < columns; ++dx) {
                if (inBounds(word, row + dy, bit)) {
                    if (this.cellData[dy][dx] == 1) {
                        collisionBits[row + dy][word] &= ~(1 << bit);
                    } else if (this.cellData[dy][dx] == 2) {
                        collisionBits[row + dy][word] |= 1 << bit;
                    }
                }

                ++bit;
                if (bit >= 32) {
                    bit = 0;
                    ++word;
                    if (word >= 12) {
                        break;
                    }
                }
            }

            word = (x >> 1) / 32;
            bit = (x >> 1) - 32 * word;
        }
    }

    /**
     * True only for an in-bounds block whose bit is clear; points outside the bitmap count as not
     * solid. Odd coordinates are not rounded, so x 97 reads the same block as 96.
     */
    public static boolean isSolid(final short x, final short y) {
        int row = y >> 1;
        int word = (x >> 1) / 32;
        int bit = (x >> 1) - 32 * word;
        boolean solid = false;
        if (inBounds(word, row, bit) &&
                (collisionBits[row][word] & 1 << bit) != 1 << bit) {
            solid = true;
        }
        return solid;
    }

    /**
     * Draws each stored piece offset by the current scroll, which callers zero when drawing into
     * the back buffer.
     */
    private void drawPieces(final Graphics g) {
        for (int index = 0; index < this.objects.size();
             ++index) {
            ((Piece) this.objects.elementAt(index)).render(g, (short) scrollX,
                    (short) scrollY);
        }
    }

    /**
     * Valid ranges are 128 rows and 6 words of 32 bits.
     */
    public static boolean inBounds(final int word, final int row, final int bit) {
        if (row >= 0 && row < 128 && word >= 0 && word < 6 &&
                bit >= 0 && bit < 32) {
            return true;
        }
        return false;
    }

    /**
     * Advances a 2-second rise of the wave line, once per call. The first call records the start,
     * creates a focus actor at x 192 on the wave line and remembers the base height. Later calls
     * move riseHeight from the base toward 20 pixels less; after 2000 ms the timer resets and true
     * is returned.
     */
    public final boolean tickRise() {
        if (riseTimer == 0L) {
            riseTimer = System.currentTimeMillis();
            GameScreen2.focusActor = new Actor(this.game, this.screen, 6, 192, riseHeight, 100, (byte) 0);
            GameScreen2.focusActor.sheet = null;
            riseBase = riseHeight;
        } else {
            // With the timer back at 0, the next call starts a new rise from the current height.
            if (riseTimer + 2000L -
                    System.currentTimeMillis() <= 0L) {
                riseTimer = 0L;
                return true;
            }
            riseHeight = GameData.interpolateTime(System.currentTimeMillis(), riseTimer, 2000, riseBase, riseBase - 20);
        }

        return false;
    }

    /**
     * Static accessor through which the inner Piece reaches its owner's renderer.
     */
    public static GameData getRenderer(final Terrain terrain) {
        return terrain.screen;
    }

    /**
     * A placed piece, stored by its top-left corner, which is the anchor minus the per-type
     * offsets.
     */
    private final class Piece {
        private final Terrain owner;
        public short x;
        public short y;
        public byte type;


        Piece(final Terrain owner, final short x, final short y, final byte type) {
            this.owner = owner;
            // Example: a type 4 piece anchored at (192, 200) is stored at (144, 110).
            this.x = (short) (x - Terrain.offsetX[type]);
            this.y = (short) (y - Terrain.offsetY[type]);
            this.type = type;
        }


        /**
         * Draws types 4, 5 and 8-11 at their top-left minus the camera; other types draw nothing
         * here.
         */
        public final void render(final Graphics g, final short camX, final short camY) {
            int drawX = this.x - camX;
            int drawY = this.y - camY;
            switch (this.type) {
                case 4:
                    g.drawImage(Terrain.getRenderer(this.owner).theme1Objects, drawX, drawY, 20);
                    break;
                case 5:
                    g.drawImage(Terrain.getRenderer(this.owner).theme2Objects,
                            drawX, drawY, 20);
                    break;
                case 8:
                    GameData.girderSheet.drawFrame(g, 0, drawX, drawY);
                    break;
                case 9:
                    GameData.girderSheet.drawFrame(g, 1, drawX, drawY);
                    break;
                case 10:
                    GameData.girderSheet.drawFrame(g, 2, drawX, drawY);
                    break;
                case 11:
                    GameData.girderSheet.drawFrame(g, 3, drawX, drawY);
            }

        }
    }
}
