/*
 * Pairs a start index and an end index, each initially -1.
 */
package com.pribelio.function.ad;

public class AdCounter {

    public static class AdCounts {
        int startIndex = -1;
        int endIndex = -1;
    }

}
