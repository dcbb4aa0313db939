/*
 * Draws regions of one image loaded from the resource path. The image is used either as a grid of
 * equal tiles set by setTileSize or as variable-width frames packed in rows by setFrames, and
 * whichever of the two ran last decides how drawFrame reads a frame index. drawFrame clips to the
 * frame's rectangle, draws the whole image shifted so that only that region shows, and then
 * restores a full-screen clip. drawString and stringWidth treat the row-packed frames as a font
 * whose frame index is the character code minus 32.
 */
package game2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
   public SpriteSheet() {
   }

   public SpriteSheet(GameCanvas canvas, String fileName) {
      try {
         this.image = Image.createImage("/" + fileName);
      } catch (Exception e) {
      }

      this.tiled = false;
   }

   // Each frame entry stores x, y and width, shifted by -128 so they fit in a byte.
   public final void setFrames(byte[] widths, int rowHeight) {
      // Frames are laid out left to right, and all rows share rowHeight. A frame that would end
      // past the image width moves whole to the next row and is stored at x 0. For example, with
      // image width 20 and widths {8, 8, 8}, the first two frames sit at x 0 and x 8 and the third
      // at x 0 one row down. Stored values must lie between 0 and 255 to survive the shift.
      this.frameTable = new byte[widths.length][3];
      int x = 0;
      int y = 0;
      this.tileHeight = rowHeight;

      for(int index = 0; index < widths.length; ++index) {
         this.frameTable[index][0] = (byte)(x - 128);
         this.frameTable[index][1] = (byte)(y - 128);
         this.frameTable[index][2] = (byte)(widths[index] - 128);
         x += widths[index];
         if (x > this.image.getWidth()) {
            y += rowHeight;
            this.frameTable[index][1] = (byte)(y - 128);
            this.frameTable[index][0] = Byte.MIN_VALUE;
            x = 0 + widths[index];
         }
      }

      this.tiled = false;
   }

   public final void setTileSize(int columns, int rows) {
      this.tileWidth = this.image.getWidth() / columns;
      this.tileHeight = this.image.getHeight() / rows;
      this.tileColumns = columns;
      this.tileRows = rows;
      this.tiled = true;
   }

   public final void drawFrame(Graphics graphics, int tile, int x, int y) {
      if (this.tiled) {
         // Tile indexes run row by row; tile 7 in 3 columns is row 2, column 1. Anchor 20 is
         // TOP|LEFT.
         int row = tile / this.tileColumns;
         int column = tile - row * this.tileColumns;
         int srcY = row * this.tileHeight;
         int srcX = column * this.tileWidth;
         graphics.setClip(x, y, this.tileWidth, this.tileHeight);
         graphics.drawImage(this.image, x - srcX, y - srcY, 20);
      } else {
         int srcX = this.frameTable[tile][0] + 128;
         int srcY = this.frameTable[tile][1] + 128;
         graphics.setClip(x, y, this.frameTable[tile][2] + 128, this.tileHeight);
         graphics.drawImage(this.image, x - srcX, y - srcY, 20);
      }

      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
   }

   public final void draw(Graphics graphics, int x, int y) {
      graphics.drawImage(this.image, x, y, 20);
   }

   public final void drawString(Graphics graphics, String text, int x, int y) {
      int length = text.length();
      int yOffset = 0;
      int advance = 0;

      for(int index = 0; index < length; ++index) {
         text.charAt(index);
         int glyph;
         // A '|' is skipped and takes no space. Every other character advances by its frame width
         // plus charSpacing.
         if ((glyph = text.charAt(index)) != '|') {
            glyph -= 32;
            int glyphX = x + advance;
            this.drawFrame(graphics, glyph, glyphX, y + yOffset);
            advance += this.frameTable[glyph][2] + 128 + this.charSpacing;
         }
      }

   }

   /**
    * Sums the same advances as drawString, so the result includes a trailing charSpacing after the
    * last glyph.
    */
   public final int stringWidth(String text) {
      int length = text.length();
      int x = 0;
      int width = 0;

      for(int index = 0; index < length; ++index) {
         int glyph;
         if ((glyph = text.charAt(index)) != '|') {
            glyph -= 32;
            width += this.frameTable[glyph][2] + 128 + this.charSpacing;
         }
      }

      return width;
   }

   private Image image;
   private byte[][] frameTable;
   private boolean tiled;
   public int tileWidth;
   public int tileHeight;
   public int tileColumns;
   public int tileRows;
   public int charSpacing;
}
