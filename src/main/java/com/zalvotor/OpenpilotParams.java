/*
 * Reads and writes the device's params store: one file per key in PARAMS_PATH, its content the
 * value.
 */
package com.zalvotor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class OpenpilotParams {

    static final String PARAMS_PATH = "/data/params/d";

    /** Returns the value, or null when the key has no file or it can't be read. */
    public static String readParam(String paramName) {
        File param = new File(PARAMS_PATH, paramName);
        if (!param.exists()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(param.toPath()), StandardCharsets.UTF_8);
        } catch(IOException e) {
            CloudLog.exception("OpenpilotParams.readParam", e);
            return null;
        }
    }

    public static void writeParam(String paramName, String paramContent) {
        try {
            Files.write(new File(PARAMS_PATH, paramName).toPath(), paramContent.getBytes(StandardCharsets.UTF_8));
        } catch(IOException e) {
            CloudLog.exception("OpenpilotParams.writeParam", e);
        }
    }
}
