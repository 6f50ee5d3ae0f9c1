package com.solnedex.gudakpro.render;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Helpers for loading raw text resources.
 */
public class FileUtils {

    /**
     * Reads text from a text file stored in the res/raw directory.
     *
     * @param context Context for the application.
     * @param resourceId Raw identifier for the text file.
     *
     * @return String containing the contents of the file.
     */
    public static String readTextFromRaw(Context context, int resourceId) {
        StringBuilder body = new StringBuilder();

        BufferedReader bufferedReader = null;
        try {
            try {
                // Failure to open or read is only logged, so a missing resource gives an empty or
                // partial string instead of an exception.
                InputStream inputStream = context.getResources().openRawResource(resourceId);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                bufferedReader = new BufferedReader(inputStreamReader);

                String nextLine;
                while ((nextLine = bufferedReader.readLine()) != null) {
                    body.append(nextLine);
                    // Lines are re-joined with CRLF. Without a separator, consecutive shader lines
                    // would merge and break compilation.
                    body.append("\r\n");
                }
            } finally {
                if(bufferedReader != null) {
                    bufferedReader.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return body.toString();
    }
}
