package com.ellefen.install;

import java.util.logging.Logger;

//
// Helpers shared by the installer custom code: logging, limit parsing and padding
//
public class LicenseHelper {

    private final Logger logger = Logger.getLogger("com.ellefen.install");

    public LicenseHelper() {
    }

    // Write a message to the installer log
    public void log(String message) {
        logger.info(message);
    }

    // A limit given as text, e.g. the cpu specification "8"
    public long parseLimit(String limit) {
        return Long.parseLong(limit.trim());
    }

    // Pad the text on the right with spaces to the given width; longer text is left as it is
    public String pad(String text, int width) {
        StringBuilder sb = new StringBuilder(text);
        while (sb.length() < width) {
            sb.append(' ');
        }
        return sb.toString();
    }
}
