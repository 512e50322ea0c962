/*
 * Converts a float to an int using one of three rounding modes; roundValue does the work, and
 * apply calls it with this constant.
 */
package com.raldator.android.math;

public enum RoundType {
    FLOOR,
    CEIL,
    ROUND;
    
    public int apply(final float fval) {
        return roundValue(fval, this);
    }
    
    public static int roundValue(final float fval, final RoundType tpe) {
        // A null mode falls back to ROUND.
        RoundType tpeReal = (tpe != null) ? tpe : ROUND;
        
        int v = 0;
        switch (tpeReal) {
          case FLOOR:
              v = (int)Math.floor(fval);
              break;
          case CEIL:
              v = (int)Math.ceil(fval);
              break;
          case ROUND:
              // Math.round rounds halves up, so 2.5 gives 3 and -2.5 gives -2.
              v = Math.round(fval);
              break;
            default: //not possible
                break;
        }
        
        return v;
    }
}
