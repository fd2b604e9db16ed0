package com.adventnet.me.opmanager.service.tpiservice.constants;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TPIConstants {

    /**
     * Labels of the CI sync report's status and action fields.
     */
    public static final Map<String, String> TPI_CISYNC_REPORT = Map.of("success", "Success", "error", "Error", "add", "Add", "update", "Update", "delete", "Delete");

    public enum SupportedProducts { OpManager }

    private static final DebugLogger DEBUG_LOGGER = new DebugLogger();

    public static DebugLogger getDebugLogger() {
        return DEBUG_LOGGER;
    }

    /**
     * Trace messages of the TPI services, written at FINE by log and at FINER by debugLog.
     */
    public static class DebugLogger {
        private static final Logger TPIDEBUG = Logger.getLogger("com.adventnet.opmanager.tpidebug");

        public void log(String message) {
            TPIDEBUG.log(Level.FINE, message);
        }

        public void debugLog(String message) {
            TPIDEBUG.log(Level.FINER, message);
        }
    }
}
