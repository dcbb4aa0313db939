/*
 * Draws a loading screen: a vertical blue gradient, the logo, and an orange-to-yellow bar with a
 * percentage label. Progress lives in the static value counter: reset stores the total and zeroes
 * the counter, and advance raises it by one but never past the total. paint reads both, so reset
 * must run with a non-zero total before paint, which divides by maxValue.
 */
package game2;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar {
    /**
     * Current step; it is static, so every instance shares it and other code can read it without
     * an instance.
     */
    public static int value;
    private int maxValue;

    public ProgressBar(GameCanvas game) {
        new Random();
    }

    public final void reset(int totalSteps) {
        this.maxValue = totalSteps;
        value = 0;
    }

    public final void advance() {
        value++;
        if (value > this.maxValue) {
            value = this.maxValue;
        }
    }
    
    public final void paint(Graphics graphics) {
        int width = GameCanvas.screenWidth;
        int height = GameCanvas.screenHeight;
        int barWidth = width - 20;
        int left = (width - barWidth) / 2;
        int y = height - 20;
        int maxWidth = barWidth;
       
        // Fill width in 8-bit fixed point; e.g. bar width 156, total 10 and value 3 give
        // 156*256/10 = 3993, then 3993*3>>8 = 46 pixels.
        int fillWidth = maxWidth * 256 / this.maxValue;
        fillWidth = fillWidth * value >> 8;
        if (fillWidth > maxWidth) {
            fillWidth = maxWidth;
        }

        // Forces a full bar at the last step so rounding down never leaves a gap at the right end.
        if (value >= this.maxValue) {
            fillWidth = maxWidth;
        }
        // 25600/total is 100 percent per step scaled by 256; total 10 and value 3 give 2560*3>>8 =
        // 30.
        int progress = 25600 / this.maxValue * value >> 8;

        String percentText = new StringBuffer().append(progress).append("%").toString();
        int textWidth = GameData.fontTiny.stringWidth(percentText);

        int[] blueColor = new int[]{20, 10, 100};
        int[] paleBlueColor = new int[]{102, 91, 196};
        int[] patternColor = null;
        // One-pixel rows blended from dark to pale blue, from the top of the screen to the bottom.
        for (int i = 0; i <= height; i++) {
            patternColor = interpolateColor(blueColor, paleBlueColor, height, i);
            graphics.setColor(patternColor[0], patternColor[1], patternColor[2]);
            graphics.fillRect(0, i - 1, width, 1);
        }

        graphics.drawImage(GameData.logoImage, width >> 1, 20, 17);
        graphics.setColor(16777215);
        System.gc();

        Runtime runtime = Runtime.getRuntime();
        long freeMemory = runtime.freeMemory();

        GameData.drawBox(graphics, (width >> 1) - (textWidth >> 1) - 3, y, textWidth + 4, 9);
        graphics.setColor(0);
        graphics.fillRect(8, y + 3, maxWidth + 4, 3);
        graphics.setColor(16777215);
        GameData.drawBox(graphics, 8, y + 2, maxWidth + 4, 4);
        graphics.setColor(0);
        graphics.fillRect((width >> 1) - (textWidth >> 1) - 2, y + 1, textWidth + 3, 8);
        graphics.setColor(16777215);
        graphics.fillRect((width >> 1) - (textWidth >> 1), y, textWidth, 8);

        int[] orangeColor = new int[]{255, 100, 0};
        int[] yellowishColor = new int[]{246, 215, 4};
        int[] barColor = null;

        // Each column's colour is blended over the full bar width, so a column keeps the same
        // colour whatever the progress.
        for (int x = 0; x < fillWidth; x++) {
            barColor = interpolateColor(orangeColor, yellowishColor, maxWidth, x);
            graphics.setColor(barColor[0], barColor[1], barColor[2]);

            // Columns under the percentage label are drawn full height, the rest as a thin line
            if (left + x >= (width >> 1) - (textWidth >> 1) && left + x < (width >> 1) + (textWidth >> 1)) {
                graphics.drawLine(left + x, y + 1, left + x, y + 7);
            } else {
                graphics.drawLine(left + x, y + 4, left + x, y + 4);
            }

            // While progress is 41 to 59 the label is redrawn after every column.
            if (progress > 40 && progress < 60) {
                GameData.fontTiny.drawString(graphics, percentText, (width >> 1) - (textWidth >> 1), y + 1);
            }
        }

        GameData.fontTiny.drawString(graphics, percentText, (width >> 1) - (textWidth >> 1), y + 1);
        graphics.setColor(0);
        graphics.drawLine((width >> 1) - (textWidth >> 1) - 1, y + 1, (width >> 1) - (textWidth >> 1) - 1, y + 7);
        graphics.setColor(16777215);
        graphics.drawLine((width >> 1) - (textWidth >> 1) - 1, y + 9, (width >> 1) + (textWidth >> 1), y + 9);
    }
    
    /**
     * Blends each channel linearly in 8-bit fixed point: (difference << 8) / stepCount * step >>
     * 8; e.g. 20 to 102 over 100 steps at step 50 gives 8192/100 = 81... more exactly (82<<8)/100
     * = 209, 209*50>>8 = 40, so 60. A stepCount of zero throws ArithmeticException.
     */
    static int[] interpolateColor(int[] startColor, int[] endColor, int stepCount, int step) {
        int[] result = new int[3];
        int ratio = 0;
       
        for (int i = 0; i < 3; i++) {
            ratio = endColor[i] - startColor[i] << 8;
            ratio /= stepCount;
            result[i] = startColor[i] + (ratio * step >> 8);
        }

        return result;
    }
}
