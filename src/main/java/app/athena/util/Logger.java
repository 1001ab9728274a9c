/*
 * Sends error messages to the shared AthenaUtil.logger.
 */
package app.athena.util;

public class Logger {

    public static void e(String msg) {
        AthenaUtil.logger.e(msg);
    }
}
