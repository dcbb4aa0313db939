/*
 * 2D vector whose components are handled through FixedMath. It provides length, distance between
 * two points, the unsigned angle between two vectors and a bearing, all worked in FixedMath
 * operations. angleTo converts its result to a plain int of degrees; the others return FixedMath
 * values.
 */
package game2;

public final class Vec2 {
    public int x;
    public int y;

    /**
     * Both components start at FixedMath zero.
     */
    public Vec2() {
        this.x = FixedMath.fromInt(0);
        this.y = FixedMath.fromInt(0);
    }

    public Vec2(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void copyFrom(Vec2 other) {
        this.x = other.x;
        this.y = other.y;
    }

    public final int length() {
        int lenSq = FixedMath.add(FixedMath.mul(this.x, this.x), FixedMath.mul(this.y, this.y));
        return FixedMath.sqrt(lenSq);
    }

    public static int distance(Vec2 a, Vec2 b) {
        int distSq = FixedMath.add(
                FixedMath.mul(FixedMath.sub(b.x, a.x), FixedMath.sub(b.x, a.x)),
                FixedMath.mul(FixedMath.sub(b.y, a.y), FixedMath.sub(b.y, a.y))
        );
        // A negative squared sum is returned as 0 instead of being passed to sqrt.
        return distSq < 0 ? 0 : FixedMath.sqrt(distSq);
    }

    /**
     * The cosine is the dot product over the product of the lengths, and acos of it times 180/pi
     * gives degrees, truncated to int. e.g. (1,0) and (0,1) give acos(0) = pi/2, so 90.
     */
    public final int angleTo(Vec2 other) {
        int cosInput = FixedMath.div(
                FixedMath.add(FixedMath.mul(this.x, other.x), FixedMath.mul(this.y, other.y)),
                FixedMath.mul(
                        FixedMath.sqrt(FixedMath.add(FixedMath.mul(this.x, this.x), FixedMath.mul(this.y, this.y))),
                        FixedMath.sqrt(FixedMath.add(FixedMath.mul(other.x, other.x), FixedMath.mul(other.y, other.y)))
                )
        );
        return FixedMath.toInt(FixedMath.mul(FixedMath.fromInt(180), FixedMath.div(FixedMath.acos(cosInput), FixedMath.parse("3.14159265"))));
    }

    /**
     * The base angle is -atan(dy/dx) in degrees, then corrected by quadrant: a target with smaller
     * y and larger x is returned as is, any target with smaller x adds 180, and the rest add 360.
     * e.g. dx 1, dy -1 gives 45; dx -1, dy -1 gives -45+180 = 135; dx 1, dy 1 gives -45+360 = 315.
     */
    public final int bearingTo(Vec2 other) {
        int angle = FixedMath.mul(
                -FixedMath.atan(FixedMath.div(FixedMath.sub(other.y, this.y), FixedMath.sub(other.x, this.x))),
                FixedMath.parse("57.29577951")
        );
        if (other.y < this.y && other.x > this.x) {
            return angle;
        } else if (other.y <= this.y && other.x < this.x || other.y > this.y && other.x < this.x) {
            return FixedMath.add(angle, FixedMath.fromInt(180));
        } else {
            return FixedMath.add(angle, FixedMath.fromInt(360));
        }
    }
}
