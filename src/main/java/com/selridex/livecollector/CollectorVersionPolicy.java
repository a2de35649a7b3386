/*
 * Fetches an update manifest and maps the installed version code to a decision of current,
 * optional or required.
 */
package com.selridex.livecollector;

interface CollectorVersionPolicy {
    Manifest fetch() throws Exception;

    enum Decision { CURRENT, OPTIONAL, REQUIRED }

    final class Manifest {
        final long latestCode;
        final long minimumCode;
        final String apkHttpsUrl;
        final String apkSha256;
        final String signingCertificateSha256;

        Manifest(long latest, long minimum, String url, String sha, String signer) {
            // Enforces 1 <= minimum <= latest; the URL and hashes are stored without checks.
            if (minimum < 1 || latest < minimum) throw new IllegalArgumentException();
            latestCode = latest;
            minimumCode = minimum;
            apkHttpsUrl = url;
            apkSha256 = sha;
            signingCertificateSha256 = signer;
        }

        /**
         * With a minimum of 5 and a latest of 8, installed 4 is REQUIRED, 6 is OPTIONAL, and 8 or
         * 9 is CURRENT.
         */
        Decision compare(long installed) {
            if (installed < minimumCode) return Decision.REQUIRED;
            if (installed < latestCode) return Decision.OPTIONAL;
            return Decision.CURRENT;
        }
    }
}
