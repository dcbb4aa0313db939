package game2;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Golf;

/**
 Loader for tile based maps.  This class enables the drawing of maps using images
 in the form of tiles.  The maps can be any fixed size and support scrolling
 within the viewable area.<br><br>

 The game viewable area always starts from the top of the screen in the current
 implementation.
 */
public final class TileMap {

    /**
     The horizontal scroll offset of the view, in Golf fixed units.  It is kept
     between minScrollX and zero.
     */
    public int scrollOffsetX;
    /**
     The vertical scroll offset of the view, in Golf fixed units.  It is kept
     between minScrollY and zero.
     */
    public int scrollY;
    /**
     The X velocity of the screen when scrolling.
     */
    public int velX;
    /**
     The Y velocity of the screen when scrolling.
     */
    public int velY;
    /**
     The size of the first dimension of the tile arrays.  This decides the height
     of the map in tiles.
     */
    public byte rowCount;
    /**
     The size of the second dimension of the tile arrays.  This decides the width
     of the map in tiles.
     */
    public byte colCount;
    /**
     The total width of the map in pixels.
     */
    public int widthPx;
    /**
     The total height of the map in pixels, at least 260.
     */
    public int heightPx;

    /**
     The total number of rows that should be drawn at any one time.  This value
     is calculated from the screen height plus two extra rows for scrolling
     off screen.
     */
    private final byte viewRows;
    /**
     The total number of cols that should be drawn at any one time.  This value
     is calculated from the screen width plus two extra cols for scrolling
     off screen.
     */
    private final byte viewCols;
    /**
     The minimum value that scrollOffsetX can scroll to, so that the last tile
     column of the map stays in view.
     */
    private int minScrollX;
    /**
     The minimum value that scrollY can scroll to, so that the last tile row of
     the map stays in view.
     */
    private int minScrollY;
    /**
     The first tile row that is drawn.
     */
    private byte startRow;
    /**
     The first tile column that is drawn.
     */
    private byte startCol;

    /**
     * Scroll limits 9 px inside minScrollX and minScrollY, used by scrollX and setScroll.
     */
    private int clampMinX;
    private int clampMinY;

    /**
     * Margins in fixed point: the unit is kept 20 px from the left and right edges and 48 px from
     * the top and bottom.
     */
    private final int limitLeft;
    private final int limitRight;
    private final int limitTop;
    private final int limitBottom;

    /**
     This two dimensional array stores the tile data used for drawing the map.
     This array is indexed by row first and the column second.
     */
    public byte[][] tileTypes;
    /**
     This two dimensional array stores the flags associated with the tiles. Each
     tile element has its own flag associated with it.  A flag of 7 marks the
     start position.  This array is indexed by row first and the column second.
     */
    public byte[][] tileFlags;
    /**
     This is the X value of the exit in the map, set when the map is loaded.
     */
    public int exitX;
    /**
     This is the Y value of the exit in the map, set when the map is loaded.
     */
    public int exitY;
    /**
     This is the start X value taken from the tile flagged with 7.
     */
    public int startX;
    /**
     This is the start Y value taken from the tile flagged with 7.
     */
    public int startY;

    /**
     * Shared by every TileMap and set by the last setBackdrop call.
     */
    private static byte tilesPerRow;

    /**
     This contains all the zone information regarding the screen.
     */
    public int zoneCount;
    /**
     * One row per zone: x, y, x2, y2, dx, dy, each 0..63.
     */
    public int[][] zones;

    //
    // Fields used by the map drawing.
    public Image bgImage;
    private short tileOffsetX[];
    private short tileOffsetY[];
    /**
     * Static, so it holds the last backdrop loaded by any TileMap.
     */
    public static byte bgIndex = -1;

    /**
     Creates a TileMap for use within the engine.  Call the method TileMap.load to
     actually load the map from a file with the set map.<br><br>

     This method requires a width and height in games pixels i.e. (240 x 320).<br><br>
     */
    public TileMap(int width, int height) {

        // Two spare rows and columns cover tiles cut by the screen edges. A 320 px height gives 22
        // rows, and a 240 px width gives 17 columns.
        viewRows = (byte)((height / 16) + 2);
        viewCols = (byte)((width / 16) + 2);
        
        limitLeft = FixedMath.fromInt(20);
        limitRight = FixedMath.fromInt(width - 20);
        limitTop = FixedMath.fromInt(48);
        limitBottom = FixedMath.fromInt(height - 48);

    }

    public final void setBackdrop(int index) {
        String filename;

        //
        // Release previous background and tileOffset!
        bgImage = null;
        // The old image is released and collected before the new one is created, so both are not
        // held at once.
        System.gc();

        //
        // Load new background and tileOffset!
        filename = "/bg" + index + ".png";
        
        // If the image cannot be created, bgImage stays null and getWidth below throws
        // NullPointerException.
        try { bgImage = Image.createImage(filename); } catch (Exception e) {}

        tilesPerRow = (byte)(bgImage.getWidth() / 16);

        // The offsets depend on tilesPerRow, so they are rebuilt after it changes.
        buildTileOffsets();
        bgIndex = (byte)index;
    }

    /**
     Loads a map from file.<br><br>
     
     @exception Exception Throws exception if the map cannot be read or cannot fit into memory.
     */
    public final void load(DataInputStream resource) throws Exception {

        // Set tile data to NULL memory.
        tileTypes = null;
        // The old arrays are dropped and collected before the new ones are allocated.
        tileFlags = null;
        System.gc();

        // Ignore the header information at the start of the file.
        resource.readShort();

        // The counts are signed bytes; a negative count makes the allocation throw.
        rowCount = resource.readByte();
        colCount = resource.readByte();
        int  tileType;
        tileTypes = new byte[rowCount][colCount];
        tileFlags = new byte[rowCount][colCount];

        for(int r = 0; r < rowCount; r++)   {
            for(int c = 0; c < colCount; c++)   {

                // Needs to mask of the upper 24 bits in the Java (32 bit) Int,
                //because Java will sign extend when promoting from a byte
                tileType = (resource.readByte() & 0xFF);

                // Shift right 3 as the upper five bits hold the tile index.
                tileTypes[r][c] = (byte)Math.abs(tileType >> 3);

                // Masking will extract the lower 3 bits of the byte i.e. the flag.
                tileFlags[r][c] = (byte)(tileType & 0x07);

                // The start is the tile's horizontal centre and top edge. With several tiles
                // flagged 7, the last in row order wins; with none, startX and startY keep their
                // previous values.
                if(tileFlags[r][c] == 7) {
                   startX = FixedMath.fromInt( ((c * 16) + 8) );
                   startY = FixedMath.fromInt( (r * 16) );
                }
                
            }
        }

        //
        // Now load data regarding the exit of the map.
        exitY = FixedMath.fromInt( ((resource.readByte() + 1) * 16) - 4 );
        // The exit row is read before the column. Y is 4 px above the bottom of the exit tile and
        // X is its centre, so row 3, column 5 gives 60 and 88 px.
        exitX = FixedMath.fromInt( (resource.readByte() * 16) + 8 );
        
        // Add action zones to map
        zoneCount = resource.readByte();
        int xywhi;
        short dxdy;
        // With no zones the previous zones array stays, but findZone never looks past zoneCount.
        if(zoneCount > 0) {
            zones = new int[zoneCount][6]; // x, y, x2, y2, dx, dy
            for(int i = 0; i < zoneCount; i++) {
                xywhi   = resource.readInt();
                // The int packs four 6-bit fields from bit 18 down; its top 8 bits are ignored.
                zones[i][0] = ((xywhi >> 18) & 0x3F); // x
                zones[i][1] = ((xywhi >> 12) & 0x3F); // y
                zones[i][2] = ((xywhi >> 6)  & 0x3F); // x2
                zones[i][3] = (xywhi & 0x3F);         // y2
                dxdy        = resource.readShort();
                // Two 6-bit fields, in bits 6-11 and bits 0-5.
                zones[i][4] = ((dxdy >> 6) & 0x3F); // dx
                zones[i][5] = (dxdy & 0x3F);        // dy
            }
        }
        
        //
        // Set other map dependant values.
        //Dependant on the type of cell used i.e. 16 (16 x 16)
        widthPx = colCount * 16; 
        
        // Maps shorter than 260 px are treated as 260 px tall for scrolling.
        if(rowCount * 16 < 260) {
            heightPx  = 260; 
        } else {
            heightPx  = rowCount * 16; 
        }
        
        // This keeps the right and bottom map edges on screen. 40 columns (640 px) on a 240 px
        // screen give -399 px.
        minScrollX  = FixedMath.fromInt(GolfCanvas.screenWidth + 1 - widthPx); 
        minScrollY  = FixedMath.fromInt(GolfCanvas.screenHeight + 1 - heightPx); 
        
        clampMinX = FixedMath.fromInt(GolfCanvas.screenWidth + 10 - widthPx); 
        clampMinY = FixedMath.fromInt(GolfCanvas.screenHeight + 10 - heightPx);

        // A new map starts unscrolled and still.
        velY = 0;
        velX = 0;
        scrollY = 0;
        scrollOffsetX = 0;
    }

    /**
     Unloads a map.  The loaded data is now cleared and the only thing left for
     the GC to release will be the actual variables themselves.<br><br>
     */
    public final void unload() {
        
        tileTypes = null;
        tileFlags = null;
        tileOffsetX = null;
        tileOffsetY = null;

    }

    /**
     * Work out if coord is inside a zone
     */
    public final int findZone(int y, int x) {
        for(int i = 0; i < zoneCount; i++) {
            // Bounds are inclusive and the first matching zone wins. Note that y comes before x in
            // the arguments.
            if(x >= zones[i][0] && x <= zones[i][2] && y >= zones[i][1] && y <= zones[i][3])
                return i;
        }
        
        return -1;
    }
    
    /**
     *  Make sure view is contained between the minimum scroll and zero
     */
    private final void clampScroll() {
        if(scrollOffsetX > 0)
            scrollOffsetX = 0;
        else if(scrollOffsetX < minScrollX)
            scrollOffsetX = minScrollX;

        // Unlike X, the Y bound also zeroes the velocity.
        if(scrollY >= 0) {
            scrollY = 0;
            velY    = 0;
        } else if(scrollY < minScrollY) {
            scrollY = minScrollY;
            velY    = 0;
        }

        // This is the first tile at or just before the view edge. A scroll of -100 px gives -100
        // >> 4 = -7, so column 6.
        startCol = (byte)(Math.abs(FixedMath.toInt(scrollOffsetX) >> 4) - 1);
        startRow = (byte)(Math.abs(FixedMath.toInt(scrollY) >> 4) - 1);
        //
        // Make sure startCol and startRow are never below zero.
        if(startCol < 0) startCol = 0;
        if(startRow < 0) startRow = 0;
    }
    /**
     Update the map scrolling movement (if required).
     */
    public final void update() {        
        // An axis no larger than the screen does not scroll, though clampScroll still runs.
        if(widthPx > GolfCanvas.screenWidth) scrollOffsetX += velX;
        if(heightPx > GolfCanvas.screenHeight) scrollY += velY;
        clampScroll();
    }
    /**
     Scrolls the drawing area of the map horizontally by 10 units towards the
     target offset worked out from the unit's position.<br><br>

     @param unitX The X location of the unit.
     @param unitWidth The size value of the unit used to work out the target offset.
     @param scrollBack The boolean describing if the scrolling is backwards.
     @return Returns true if the target offset has been reached, else false.
     */
    public final boolean scrollX(int unitX, int unitWidth, boolean scrollBack) {

        boolean hitEdge  = false;

        //
        // The screen scrolls by 10 px each call.
        if(scrollBack) {

            // This works out to unitX - (unitWidth - 20) px. With unitWidth 30 the target is unitX
            // - 10 px, floored at clampMinX.
            int min = unitX - (FixedMath.fromInt(GolfCanvas.screenWidth - 40) - FixedMath.fromInt(GolfCanvas.screenWidth - 20 - unitWidth));

            if(min < clampMinX) min = clampMinX;

            // Each call moves 10 px, and true is returned on the call that reaches the target.
            scrollOffsetX -= FixedMath.fromInt(10);

            if(scrollOffsetX <= min) {
                scrollOffsetX = min;
                hitEdge = true;
            }

        } else {
            
            // This works out to unitX + (screenWidth - 20 - unitWidth) px. On a 240 px screen with
            // unitWidth 30 that is unitX + 190 px, capped at 0.
            int max = unitX + (FixedMath.fromInt(GolfCanvas.screenWidth - 40) - FixedMath.fromInt(unitWidth - 20));
            
            if(max > 0) max = 0;

            scrollOffsetX += FixedMath.fromInt(10);

            if(scrollOffsetX >= max) {
                scrollOffsetX = max;
                hitEdge = true;
            }

        }

        // This final clamp can still move the offset after the target is reached.
        clampScroll();
        
        return hitEdge;

    }

    /**
     Adjusts the scrolling of the screen view so that the unit stays within the
     view limits.
     */
    public final void setScroll(int unitX, int unitY, int aimAngle, boolean scrollBack) {

        if(scrollBack) {

            int unused = 0;
            int screenSwitch;

            // Should the units 'trail' to the right edge of the screen?
            if(aimAngle <= FixedMath.fromInt(90)) {
                // An aim angle up to 90 degrees puts the unit 20 px from the left edge; otherwise
                // it goes 20 px from the right.
                screenSwitch = FixedMath.fromInt(20);
            } else {
                screenSwitch = FixedMath.fromInt(GolfCanvas.screenWidth - 20);
            }

            this.scrollOffsetX = screenSwitch - unitX;

            if(scrollOffsetX < clampMinX) { // clamp left
                scrollOffsetX = clampMinX;
            } else if(scrollOffsetX > 0) { // clamp right
                scrollOffsetX = 0;
            }

        } else {

            // The view only moves when the unit's screen position passes a limit, and it then puts
            // the unit exactly on that limit.
            if(scrollOffsetX + unitX > limitRight) {
                scrollOffsetX = limitRight - unitX;
                if(scrollOffsetX < clampMinX) { // clamp left
                    scrollOffsetX = clampMinX;
                }
            } else if(scrollOffsetX + unitX < limitLeft) {
                scrollOffsetX = limitLeft - unitX;
                if(scrollOffsetX > 0)  { // clamp right
                    scrollOffsetX = 0;
                }
            }

        }

        // The same applies to Y, with the 48 px top and bottom margins.
        if((scrollY + unitY) > limitBottom) {
            scrollY = limitBottom - unitY;
            if(scrollY < clampMinY) { // clamp top
                scrollY = clampMinY;
            }
        } else if((scrollY + unitY) < limitTop) {
            scrollY = limitTop - unitY;
            if(scrollY > 0) { // clamp bottom
                scrollY = 0;
            }
        }

        clampScroll();

    }

    /**
     Draws the map and translates depending on the current view of the screen.
     */
    public final void render(Graphics g) {
        
        int scrollX = FixedMath.toInt(scrollOffsetX);
        int scrollY = FixedMath.toInt(this.scrollY);

        //
        // Max and min columns and rows when drawing.  Ensure that the number of
        //map columns/rows does not exceed the width of the total map at any time.
        int maxRows = startRow + viewRows;
        int maxCols = startCol + viewCols;
        if(maxRows > rowCount) maxRows = rowCount;
        if(maxCols > colCount) maxCols = colCount;
        
        int screenHeight = GolfCanvas.screenHeight;
        int pixelX;

        pixelX = scrollX + (startCol * 16);
        int pixelY = 0;

        //
        // Draw background across entire screen.
        g.drawImage(bgImage, 0, 0, Graphics.TOP|Graphics.LEFT);

        //
        // Now blit the tiles themselves, using the tile type as the index into
        //the offset arrays.  The offset gives the position of the tile in the
        //background image, below the screen sized top part of it.
        System.currentTimeMillis();
        // Tiles are drawn column by column, with rows in the inner loop.
        for(int c = startCol; c < maxCols; c++) {

            pixelY = scrollY + (startRow * 16);

            for(int r = startRow; r < maxRows; r++) {

                // Tiles starting beyond the right or bottom edge are skipped but still advance
                // pixelY.
                if( pixelX > GolfCanvas.screenWidth || pixelY > GolfCanvas.screenHeight) {
                    pixelY += 16;
                    continue;
                }

                // Type 0 is empty and draws nothing.
                if(tileTypes[r][c] == 0) {

                } else {
                    
                    short offsetX = tileOffsetX[tileTypes[r][c]];
                    short offsetY = tileOffsetY[tileTypes[r][c]];

                    // Each tile sets its own clip, and the last one is left in place for the
                    // caller.
                    g.setClip(pixelX, pixelY, 16, 16);
                    // The upper screen-high part of bgImage is the backdrop and the tiles lie
                    // below it, so screenHeight is subtracted.
                    g.drawImage(bgImage, pixelX - offsetX, pixelY - offsetY - screenHeight, Graphics.TOP|Graphics.LEFT);

                }

                pixelY += 16;

            }

            pixelX  += 16;

        }
        System.currentTimeMillis();

    }

    /**
     Builds the arrays which hold the offset of each tile type in the background
     image.
     */
    private void buildTileOffsets() {
        // There is one entry per 16 px tile below the screen-high backdrop. A 240 x 384 image
        // gives 4 rows of 15, so 60 entries. Every tile type in the map must be below this count.
        int offsetSize = (bgImage.getHeight() - GolfCanvas.screenHeight) / 16 * tilesPerRow;
        tileOffsetX  = new short[offsetSize];
        tileOffsetY  = new short[offsetSize];
        for(int i = 0; i < offsetSize; i++) {
            // Type 17 with 15 tiles per row sits at 32, 16 within the tile area.
            tileOffsetX[i] = (short) ((i % tilesPerRow) << 4);
            tileOffsetY[i] = (short) ((i / tilesPerRow) << 4);
        }

    }


}
