package com.brivino.app;

import java.net.URI;

/** Rewrites trusted legacy Decode tool pages to the Decode index. */
final class AppLiveRoutes {
    private AppLiveRoutes() { }

    /** Returns the /Decode/ index for trusted legacy tool paths, otherwise the given URL. */
    static String destination(String url) {
        if (!MigrationRoute.trusted(url)) return url;
        try {
            URI uri = new URI(url);
            String path = uri.getPath();
            if ("/Decode/live-tools.php".equals(path)
                    || "/Decode/game-data.php".equals(path)
                    || "/Decode/dispatch.php".equals(path)) {
                // The rebuilt URL keeps host and port, forces https and drops query and fragment.
                // Malformed URLs fall through unchanged.
                return new URI("https", null, uri.getHost(), uri.getPort(),
                        "/Decode/", null, null).toString();
            }
        } catch (Exception ignored) {
            return url;
        }
        return url;
    }
}
