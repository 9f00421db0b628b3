/*
 * Static integer helpers for division, remainder, turning a two-part position into a flat index,
 * and stepping back through a cyclic index.
 */
package com.zenveza.util;

public class MathUtils {
    public static int divide(int value, int d) {
        return (value / d);
    }

    public static int mod(int value, int m) {
        return (value % m);
    }

    public static int toLinearIndex(int absX, int absY, int partCols) {
        return (absX * partCols) + absY;
    }

    /**
     * Adding maxItemIndex before subtracting 1 keeps the sum non-negative, so 0 with 5 gives
     * (0+5-1)%5 = 4.
     */
    public static int previousIndex(int oldIndex, int maxItemIndex) {
        return (oldIndex + maxItemIndex - 1) % maxItemIndex;
    }
}
