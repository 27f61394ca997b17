/*
 * Writes a message at INFO level to the java.util.logging logger named by logName.
 */
package com.lanvebex.lean_rest_services.services;

import java.util.logging.Logger;

public class LoggerService {
    public static void log (String message, String logName) {
        Logger.getLogger(logName).info(message);
    }
}
