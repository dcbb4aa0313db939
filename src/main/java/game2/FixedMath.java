package game2;

/**
   A simple implementation of fixed point math.<br><br>
   
   The fixed point math allows the use of fractions and decimals to some regard
   of accuracy within a full integer.  The lower MFLOAT_OFFSET bits hold the
   fraction and the upper bits hold the integer part.<br><br>
   
   This aims to provide float point math and still use integer operations
   at the underlying level.
 */
public final class FixedMath {

    /**
     * There are 12 fraction bits: 4096 is 1.0, so 1.5 is 6144.
     */
    public static final int MFLOAT_OFFSET   = 12;
    public static final int MFLOAT_UNIT     = (1 << MFLOAT_OFFSET);
    
    public final static int MFLOAT_HALF_PI  = 6434;

    static {
        // Powers of e (e^0 to e^4) in fixed point; not used.
        int expValues[] = {4096, 11134, 30266, 82270, 223636};
    }


    /**
     * The arithmetic shift rounds toward minus infinity, so -2048 (-0.5) gives -1.
     */
    public static final int toInt(int fixedPoint)   { return fixedPoint >> MFLOAT_OFFSET; }
    
    // Promote an int to a fixedPoint by multiplying by the 1.
    public static final int fromInt(int intPoint)  { return intPoint << MFLOAT_OFFSET; }
    
    /**
        Parses a String to a fixed point.<br><br>
        
        This can be used to convert a decimal place representation to a float point
      representation.
        
        @param number The String representation of the number.  If it has no decimal
        point, it will just be converted to a float point number i.e. 24 will become 24.0000
        @return Returns the converted float point value.
     */
     public static final int parse(String number) {
         
         // Check for a leading minus sign.
         int neg = 0;
         // An empty string throws here.
         if(number.charAt(0) == '-') {
             neg = 1;
         }
         
         // Find the position of the decimal point.
         int point = number.indexOf('.');
         // "-1" plus the 1 added below gives a fraction of zero when there is no point.
         String noPointF = "-1"; // if no point f == -1
         if(point >= 0) {
            noPointF = number.substring(point + 1, number.length());
            // add zeros
            while(noPointF.length() < 4) {
                noPointF += '0';
            }
            // if there is too much precision, clamp it
            if(noPointF.length() > 4) {
                // Digits past the fourth are dropped, not rounded.
                noPointF = noPointF.substring(0, 4);
            }
         } else {
             point = number.length();
         }

        // Work with the integers.
        int noPoint = 0;
        // neg equals point when nothing comes before the point, as in ".5" or "-.5".
        if(neg != point) {
            noPoint = Integer.parseInt(number.substring(neg, point));
        }
        
        // now for the decbit
        int dec = ( 1 + Integer.parseInt(noPointF)) << MFLOAT_OFFSET;
        // Example "2.5": (1 + 5000) << 12 is 20484096, and dividing by 10000 gives 2048, so the
        // result is 8192 + 2048 = 10240.
        dec /= 10000;

        // the final parsing of the number
        int result = (noPoint << MFLOAT_OFFSET) + dec;
        
        if(neg == 1)
            result = -result;
        
        return result;
     }
     
    /**
     * The long product avoids overflow before the shift. mul(6144, 8192) is 1.5 * 2.0 = 12288.
     */
    public final static int mul(int a, int b){ return (int) ((((long)a) * b) >> MFLOAT_OFFSET);}
    /**
     * Dividing by zero gives 0. div(4096, 8192) is ((4096 << 24) / 8192) >> 12 = 2048, which is
     * 0.5.
     */
    public final static int div(int a, int b){ return ((b) == 0 ? 0 : (int) (((((long)a) << (MFLOAT_OFFSET*2))  / b) >> MFLOAT_OFFSET)); }        
    public final static int add(int a, int b){ return a + b; }        
    public final static int sub(int a, int b){ return a - b; }

    /**       
	@param a fixed point number
	@return abs of given fixed point
	*/
    public final static int abs(int a){return (a<0)?-a:a;}

    /*
     * square root (using newton's method)
     */
    private final static int sqrtStep(final int a, int steps){
            if( a < 0 )
                    return 0;
            if( a == 0 )
                    return 0;
            // Starts at (a + 1.0) / 2 and repeats the Newton step guess = (guess + a / guess) / 2.
            int lastGuess = (a + MFLOAT_UNIT)>>1, nextGuess = 0;
            for(;steps-- > 0;){
                nextGuess = lastGuess + div(a, lastGuess);
                nextGuess >>= 1;
                lastGuess = nextGuess;
            }
            return ((lastGuess < 0) ? 0 : lastGuess);
    }

    public final static int sqrt(int a){
            return sqrtStep(a, 16);
    }

    /**
     Gets the Sine of a value.
     @param radianAngle The angle in radians (fixed point).
     @return Returns the Sine of the angle.
     */
    public final static int sin(int radianAngle){
    	
        // Convert the radian angle to fixed point degrees and wrap it to 0..360.
        int r = mul(radianAngle, div(737280, 12868)) % 1474560;
        
        // 1474560 and 737280 are 360.0 and 180.0 in this format, so this wraps the angle into
        // 0..360 degrees.
        if(r < 0) r += 1474560;
    
        int q = r;
    
        // Folds the angle into -90..90 degrees using the symmetry of sine; 368640 is 90.0 and
        // 1105920 is 270.0.
        if(r >= 368640 && r < 1105920) q = 737280 - r;
        else if(r >= 1105920 && r < 1474560) q = -(1474560 - r);
    
        // qq is the fraction of a quarter turn, from -1.0 to 1.0.
        int qq = q / 90;
    
        int qq2 = mul(qq, qq);
        int ans = mul(mul(mul(mul(-18, qq2) + 326, qq2) - 2646, qq2) + 6434, qq);
        
        return ans;
    }
    
    public final static int cos(int radianAngle){
    	
    	// cos(x) = sin(pi/2 - x).
    	return sin(MFLOAT_HALF_PI-radianAngle);
    	
    }
    
    private final static int asinCore(int a){
		
        // Inputs outside -1.0..1.0 return 0.
        if (abs(a) > 1*MFLOAT_UNIT)
                return 0;
        
        boolean sign = false;
		if (a < 0) {
			a = -a;
			sign = true;
		}

		int t = mul(mul(mul(mul(35, a) - 146, a) + 347, a) - 877, a) + 6434;
		// asin(a) = pi/2 - sqrt(1 - a) * t, worked out for a >= 0 and mirrored by sign below.
		int alt = mul(sqrt(1*MFLOAT_UNIT - a), t);
		
		int result = MFLOAT_HALF_PI - alt;
		
		if (sign) result = -result;

		return result;
    }

    /**       
	@param a a fixed point number
	@return aCos 
	*/
    final static public int acos(final int a){
            return MFLOAT_HALF_PI-asinCore(a);
    }

    /**
	 * Arc tangent
	 * @param a a fixed point number
	 * @return the arc tangent of a
	 */
    public final static int atan(int a){
    	
            // atan(a) = asin(a / sqrt(1 + a * a)).
            a = div(a, sqrt(MFLOAT_UNIT + mul(a,a)));
            return asinCore(a);  
    	
    }
}
