/*
 * Wall-clock milliseconds since startTime: started at 1000, now 1250, returns 250.
 */
package mc.chronantivpn.hu.utils;

public class MillisecondsUtils {

    public static long getMilliseconds(long startTime) {
        return System.currentTimeMillis() - startTime;
    }
}
