package com.brivino.app;

import java.net.URI;

final class LivePageAccess {
    private LivePageAccess() {}

    // A document under /Decode/ on a trusted host, except the subscribe page.
    static boolean isPrivateDocument(String url) {
        try {
            String path = new URI(url).getPath();
            return MigrationRoute.trusted(url) && path != null
                    && path.startsWith("/Decode/") && !path.equals("/Decode/subscribe.php");
        } catch (Exception ignored) {
            return false;
        }
    }

    // Requires a successful private document, three matching holder values and a
    // referrer that is the plain /Decode/ index page on the same host.
    static boolean canRetain(String currentUrl, String documentReferrer, int httpStatus,
                             String holderBefore, String holderFromPrivateReferrer,
                             String holderAfter) {
        // Non-200, null holderBefore, or any holder mismatch rejects before any parsing.
        if (httpStatus != 200 || holderBefore == null || !holderBefore.equals(holderFromPrivateReferrer)
                || !holderBefore.equals(holderAfter) || !isPrivateDocument(currentUrl)) return false;
        try {
            URI current = new URI(currentUrl);
            URI referrer = new URI(documentReferrer);
            String path = referrer.getPath();
            // A null host or path throws and is caught below, as is any parse error; both give
            // false. A referrer with a query or fragment is refused.
            return MigrationRoute.trusted(documentReferrer)
                    && current.getHost().equalsIgnoreCase(referrer.getHost())
                    && (path.equals("/Decode/") || path.equals("/Decode/index.php"))
                    && referrer.getRawQuery() == null && referrer.getRawFragment() == null;
        } catch (Exception ignored) {
            return false;
        }
    }
}
