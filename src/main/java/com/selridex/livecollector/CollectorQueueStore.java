/*
 * Keeps a folder of saved upload queues tied to one binding. prepare reads the stored binding from
 * a marker file and compares it with the current one. When they differ, it wipes the folder
 * through clear, recreates it and writes the new marker. binding hashes endpoint and scope with
 * SHA-256 into lowercase hex. delete recurses depth-first so that each directory is emptied before
 * it is removed itself.
 */
package com.selridex.livecollector;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

/** The folder of saved upload queues, bound to one destination and identity. */
final class CollectorQueueStore {
    private static final String BINDING_FILE = "binding";

    private CollectorQueueStore() { }

    /** Deletes the folder and everything in it; throws if anything is left. */
    static void clear(File root) throws IOException {
        delete(root);
        if (root.exists()) throw new IOException("Saved uploads could not be deleted");
    }

    private static void delete(File file) {
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) delete(child);
        }
        // The result is ignored here; clear judges success only by whether root still exists
        // afterwards.
        file.delete();
    }

    /** A SHA-256 digest of endpoint and scope, so neither key nor account is written in clear. */
    static String binding(String endpoint, String scope) {
        try {
            // The newline between the parts makes endpoint "ab" with scope "c" hash differently
            // from "a" with "bc".
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (endpoint + "\n" + scope).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // b & 0xff turns a negative byte such as -1 into 255, printed as ff, so the 32 digest
            // bytes give 64 characters.
            for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A root that holds another binding's queues is emptied before it is bound to this one. */
    static void prepare(File root, String binding) throws IOException {
        File marker = new File(root, BINDING_FILE);
        if (root.exists()) {
            // A missing marker never matches a 64-character digest, so an existing folder without
            // one is cleared.
            String saved = marker.isFile()
                    ? new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8) : "";
            if (saved.equals(binding)) return;
            clear(root);
        }
        // mkdirs returns false when the folder already exists, so isDirectory separates that case
        // from a real failure.
        if (!root.mkdirs() && !root.isDirectory()) throw new IOException("No queue folder");
        Files.write(marker.toPath(), binding.getBytes(StandardCharsets.UTF_8));
    }
}
