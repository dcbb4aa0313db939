/*
 * Checks FixedMath parsing, arithmetic, trigonometry and square roots, and Vec2 distance and
 * bearing. Expected values are scaled by MFLOAT_UNIT, and most checks allow a small tolerance for
 * rounding.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FixedMathTest {
    /**
     * Fixed-point 1.0; each expected value is a multiple or fraction of it.
     */
    private static final int ONE = FixedMath.MFLOAT_UNIT;

    /**
     * Passes when the two values differ by at most tolerance, and the failure message shows both.
     */
    private static void near(int expected, int actual, int tolerance) {
        assertTrue("expected " + expected + " got " + actual, Math.abs(expected - actual) <= tolerance);
    }

    @Test
    public void parseReadsSignsAndFractions() {
        assertEquals(24 * ONE, FixedMath.parse("24"));
        assertEquals(-3 * ONE, FixedMath.parse("-3"));
        near(ONE / 2, FixedMath.parse("0.5"), 1);
        near(-(ONE / 2), FixedMath.parse("-.5"), 1);
        near((int) (198.1 * ONE), FixedMath.parse("198.1"), 1);
        near((int) (-350.25 * ONE), FixedMath.parse("-350.25"), 1);
        // The expected value is 3.1415 scaled, so the extra input digits may move the result by at
        // most one unit.
        near((int) (3.1415 * ONE), FixedMath.parse("3.14159265"), 1);
    }

    @Test
    public void mulAndDivKeepTheFraction() {
        assertEquals(6 * ONE, FixedMath.mul(2 * ONE, 3 * ONE));
        assertEquals(-ONE, FixedMath.mul(-2 * ONE, ONE / 2));
        assertEquals(ONE / 4, FixedMath.div(ONE, 4 * ONE));
        assertEquals(-3 * ONE, FixedMath.div(6 * ONE, -2 * ONE));
        // Division by zero gives 0 here rather than throwing.
        assertEquals(0, FixedMath.div(5 * ONE, 0));
    }

    @Test
    public void sinAndCosAtQuarterTurns() {
        // π/2 in the same fixed-point form, so 2 and 3 times it are π and 3π/2.
        int halfPi = FixedMath.MFLOAT_HALF_PI;
        near(0, FixedMath.sin(0), 8);
        near(ONE, FixedMath.sin(halfPi), 8);
        near(0, FixedMath.sin(2 * halfPi), 8);
        near(-ONE, FixedMath.sin(3 * halfPi), 8);
        near(-ONE, FixedMath.sin(-halfPi), 8);
        near(ONE, FixedMath.cos(0), 8);
        near(0, FixedMath.cos(halfPi), 8);
        near(-ONE, FixedMath.cos(2 * halfPi), 8);
    }

    @Test
    public void sqrtOfSquaresAndNegatives() {
        near(3 * ONE, FixedMath.sqrt(9 * ONE), 2);
        near((int) (1.4142 * ONE), FixedMath.sqrt(2 * ONE), 2);
        assertEquals(0, FixedMath.sqrt(0));
        // A negative input gives 0, the same as an input of 0.
        assertEquals(0, FixedMath.sqrt(-4 * ONE));
    }

    @Test
    public void vectorDistanceAndBearing() {
        Vec2 origin = new Vec2(0, 0);
        near(5 * ONE, Vec2.distance(origin, new Vec2(3 * ONE, 4 * ONE)), 4);
        near(5 * ONE, new Vec2(-3 * ONE, 4 * ONE).length(), 4);
        // screen y grows downwards: up and right is 45 degrees, up and left 135, down and left 225, down and right 315
        near(45 * ONE, origin.bearingTo(new Vec2(10 * ONE, -10 * ONE)), ONE);
        near(135 * ONE, origin.bearingTo(new Vec2(-10 * ONE, -10 * ONE)), ONE);
        near(225 * ONE, origin.bearingTo(new Vec2(-10 * ONE, 10 * ONE)), ONE);
        near(315 * ONE, origin.bearingTo(new Vec2(10 * ONE, 10 * ONE)), ONE);
        // due left, on the same row, is 180
        near(180 * ONE, origin.bearingTo(new Vec2(-10 * ONE, 0)), ONE);
        // angleTo is compared with a plain 90, not 90 * ONE, within 1.
        near(90, new Vec2(ONE, 0).angleTo(new Vec2(0, ONE)), 1);
    }
}
