/*
 * Reads a whole asset into a string through a 4 KB buffer, decoding it as UTF-8;
 * try-with-resources closes the stream even when reading throws.
 */
package com.garvavo.kievanrus.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetToJson {

    /**
     * Reads a UTF-8 text file from the assets, e.g. "json/rulers.json".
     */
    public static String loadJson(String path, Context context) throws IOException {
        try (InputStream inputStream = context.getAssets().open(path)) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Only the bytes actually read are written, so a short last chunk adds nothing stale.
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            return outputStream.toString("UTF-8");
        }
    }
}
