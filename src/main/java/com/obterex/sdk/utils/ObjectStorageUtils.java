/*
 * Writes and reads one Java-serialized object per app-private file, and try-with-resources closes
 * each stream.
 */
package com.obterex.sdk.utils;

import android.content.Context;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps a serializable object in an app-private file.
 */
public class ObjectStorageUtils {

    public static void writeState(Object state, Context context, String file) {
        if (context == null) {
            return;
        }
        // MODE_PRIVATE replaces any earlier content. Write failures are only printed, so callers
        // can't tell whether the state was saved.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(file, Context.MODE_PRIVATE))) {
            out.writeObject(state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null when the file is missing.
     */
    public static Object readState(Context context, String file) throws Exception {
        if (context == null || !context.getFileStreamPath(file).exists()) {
            return null;
        }
        // Unlike in writeState, a read failure such as a corrupt file reaches the caller.
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(file))) {
            return in.readObject();
        }
    }
}
