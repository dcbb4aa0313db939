package game2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
   A linear animation sequence.<br><br>
   
   The animation class aims to provide general functionality for generating
   animated characters easily given a set explaining length of each state.
   The example below demonstrates the use of a Animation class for a three
   state animation sequence.
   
   Animation monkeyWalk = new Animation( x, y, w, h, 3, false );
   monkeyWalk.setSequenceEntry( 0, 0, 1, 250 );
   monkeyWalk.setSequenceEntry( 1, 1, 2, 200 );
   monkeyWalk.setSequenceEntry( 2, 2, 1, 100 );
   monkeyWalk.setStateAndTime(monkeyWalk.selectSequence( 0, 1, 1, true, true ), time);
   
   monkeyWalk.advance(); // Advance whenever the monkey has moved
   monkeyWalk.draw(g, monkeyX, monkeyY, true);
   
*/
public final class Animation {

    /**
     * Packed as frame in bits 8-15, sequence index in bits 2-7, play flag in bit 1 and loop flag
     * in bit 0.
     */
    public int state;
    /**
     * Time of the last frame step in milliseconds; advance measures elapsed time from here.
     */
    public long lastTick;
    /**
       The seqeunce of the animation object.
    */
    private int[] sequences;
    /**
     * The cell size for the current animation set
     */
    public int cellSize;
    
    /**
     * How much to bump the graphics by
     */
    private int origin;
    private boolean clearAtEnd;
    public boolean mirrored;
    private boolean forward = true;
    private boolean pingPong = false;

    private int offsetX = 0;
    private int offsetY = 0;
    private Image sheet;
    private int columns=0;
    /**
       Creates an animation object that can have the animation location drawn upon
       the given actual location.<br><br>
       
       @param xDrawOffset The X offset of the drawing origin within a cell.
       @param yDrawOffset The Y offset of the drawing origin within a cell.
       @param sequenceSize The number of possible sequence in the animation object.
    */
    public Animation( int xDrawOffset, int yDrawOffset, int cellWidth, int cellHeight, int sequenceSize, boolean mirrored ) {
        // Both offsets share one int, so yDrawOffset must stay within 0..65535 or it spills into
        // the X half.
        this.origin = xDrawOffset << 16 | yDrawOffset;
        this.sequences = new int[ sequenceSize ];
        // Same packing as origin: width in the upper 16 bits, height in the lower 16.
        this.cellSize = cellWidth << 16 | cellHeight;
        this.mirrored = mirrored;
    }

    public final void setSequenceEntry(int sequence, int frame, int frequency, int delay) {
        // Packed as delay in bits 16-31, first frame in bits 8-15 and end frame in bits 0-7.
        // Advance treats the low byte as one past the last frame. A delay of zero makes advance
        // divide by zero.
        this.sequences[ sequence ] = (delay & 0xFFFF) << 16 | (((frame & 0xFF) << 8) | (frequency & 0xFF));
    }
    
    /**
       Sets the current state of an animation.
    */
    public final void setStateAndTime(int state, long time) {
        this.state = state;
        this.lastTick = time;
    }

    /**
       Gets the current frame of an animation.
    */
    public final int getFrame() {
        return (this.state >> 8) & 0xFF;
    }

    public final int getSequenceIndex() {
        return (this.state & 0xFC) >> 2;
    }
    
    public final int getPlayState() {
        return (this.state & 0x2) >> 1;
    }
    
    public final int getEntryFrame(int index) {
        // Indexes past the table give 0 instead of throwing; negative indexes still throw.
        if(index >= sequences.length) return 0;
        return sequences[index] & 0xFF;
    }
    
    /**
       Selects a sequence of the animation.  The state only changes if the sequence
       or the play flag differs from the current one.
       <br><br>
       
       @param newSequence The sequence to select.
       @param play 1 to play the sequence.
       @param flags The lowest state bit; 1 loops the sequence.
       @return Returns the resulting state.
    */
    public final int selectSequence( int newSequence, int play, int flags, boolean clearAtEnd,boolean pingPong) {
        final int oldSequence = (this.state & 0xFC) >> 2;
        final int oldPlay = (this.state & 2) >> 1;
        
        this.pingPong = pingPong;
        // Selecting the running sequence again with the same play flag keeps the current frame and
        // timing. Only pingPong is refreshed.
        if((oldSequence != newSequence) || (oldPlay != play)) {
            // Restarting the clock gives the first frame its full delay.
            if( play == 1 ) this.lastTick = System.currentTimeMillis();
            // Save all the other details, including the new state
            this.state = ((sequences[ newSequence ] >> 8) & 0xFF) << 8 | (newSequence << 2) | (play << 1) | flags;
            this.clearAtEnd = clearAtEnd;
            forward = true;
        }

        return state;
    }
    
    /**
       Advances the frame for the current animation.
       The current system time is used to determine how many frames to step.
     */
    public final void advance() {
        int sequence = (state & 0xFC) >> 2;
        // A state of 0, as left by clearAtEnd, has the play bit clear and so stops here.
        if (sequence >= sequences.length || ((state & 2) != 2)) return;
        
        long systemTime = System.currentTimeMillis();
        int delay =  ((sequences[sequence] >> 16) & 0xFFFF);
        int steps;
        if ((systemTime - lastTick) > delay){
            // This counts whole delays, and the remainder is dropped when lastTick jumps to now.
            // With a 100 ms delay and 250 ms elapsed, this steps 2 frames and loses 50 ms.
            steps = (int)((systemTime - lastTick) / delay);
            lastTick = systemTime;

            int newFrame = (state >> 8) & 0xFF;
            if(forward)
                newFrame += steps-0;
            else
                newFrame -= steps-0;
            
            if (newFrame >= (sequences[sequence] & 0xFF))  // Are we higher than the sequence frame count
            {
                // A non-looping sequence that runs past its end keeps its last frame. Without
                // clearAtEnd the play bit stays set, and every later call returns here.
                if((state & 1) != 1) {
                    // Clear the state and sequence if the animation has ended
                    if (clearAtEnd)
                        state = 0;
                    return;
                }
                // loop!
                if(pingPong) {
                    forward = false;
                    // Ping-pong turns round on the last frame and walks back until it drops below
                    // the first frame.
                    newFrame = (sequences[sequence] & 0xFF) - 1;
                }
                else
                    newFrame = (sequences[sequence] >> 8) & 0xFF;
            } else if ( newFrame < ((sequences[sequence] >> 8) & 0xFF)) {
                // Only reached while walking backwards; forward play resumes from the first frame.
                forward = true;
                newFrame = (sequences[sequence] >> 8) & 0xFF;
            }
            
            // Replace the frame bits of the state
            state = newFrame << 8 | (state & 0xFF);
        
            // Calculate the cell offsets for the given animation frame
            int row = newFrame / columns;
            // The row division needs columns from setImage before any frame is stepped. Example:
            // with 4 columns of 32 x 24 cells, frame 5 is row 1, column 1, so the offsets are 32
            // and 24. The offsets only change here, so draw shows the last stepped cell.
            offsetX = (newFrame - (row * columns))*(cellSize >> 16);
            offsetY = (row*(cellSize & 0xFFFF));
        }
    }

    /** 
     * This should be called whenever an image is changed.
     * The number of columns is taken from the image width.
     */
    public final void setImage(Image image) {
        // Setting the same sheet again is skipped, so columns is only recomputed for a new image.
        if(image == sheet || image == null) return;
        sheet = image;
        // A 128 px wide sheet with 32 px cells gives 4 columns.
        columns = sheet.getWidth() / (cellSize >> 16);
    }
    /**
       Draws the animation at the current state using the given Graphics object.
     */        
    public final void draw(final Graphics g, int x,int y,boolean mirror) {
        // Nothing is drawn until setImage has supplied a sheet.
        if(sheet == null)
            return;

        final int cellWidth = cellSize >> 16;
        final int cellHeight= cellSize & 0xFFFF;

        int sheetWidth = sheet.getWidth();

        // No need to try draw if it's out of bounds
        if(!(x > -cellWidth && y > -cellHeight ))
            return;
        if(!(x < GolfCanvas.screenWidth && y < GolfCanvas.screenHeight ))
            return;
                            
        // The clip is trimmed at the top and left screen edges, so a cell that is partly off
        // screen shows only its visible part.
        if(x < 0 && y < 0)
            g.setClip(0, 0, cellWidth+x, cellHeight+y);
        else if(x < 0)
            g.setClip(0, y, cellWidth+x, cellHeight);
        else if(y < 0)
            g.setClip(x, 0, cellWidth, cellHeight+y);
        else
            g.setClip(x, y, cellWidth, cellHeight);

        int newX;
        // When flipped, the cell's left edge sits at sheetWidth - (offsetX + cellWidth) in the
        // mirrored sheet, and the X origin shifts the other way.
        if((mirrored != mirror)) {
            newX = x - ((sheetWidth - (origin>>16)) - (offsetX + cellWidth));
        } else {
            newX = x - ((offsetX + (origin>>16)));
        }
        int newY =  y - (offsetY + (origin&0xFFFF));

        // The sheet is flipped (transform 2, mirror) exactly when the requested mirror differs
        // from the sheet's mirrored flag, matching the choice of newX.
        if(mirror) {
            if(!mirrored) {
                g.drawRegion(sheet, 0, 0, sheetWidth, sheet.getHeight(), 2, newX, newY, Graphics.TOP|Graphics.LEFT);
            } else {
                g.drawImage(sheet, newX, newY, Graphics.TOP|Graphics.LEFT);
            }
        } else {
            if(mirrored) {
                g.drawRegion(sheet, 0, 0, sheetWidth, sheet.getHeight(), 2, newX, newY, Graphics.TOP|Graphics.LEFT);
            } else {
                g.drawImage(sheet, newX, newY, Graphics.TOP|Graphics.LEFT);
            }
        }        
    }
}
