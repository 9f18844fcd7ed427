/*
 * Makes an id from the time as yyyyMMddHHmmss plus len random digits, e.g. 18 digits for len 4.
 */
package com.velrelia.PayServer.util;

import java.util.Random;

public class HelperRandom {
    public static String randSecondId(long time, int len, int seed) {
        Random random = new Random(System.nanoTime() ^ seed);
        StringBuilder sb = new StringBuilder(String.format("%tY%<tm%<td%<tH%<tM%<tS", time));
        for (int i = 0; i < len; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }
}
