/*
 * Holds the stateless checks an app update passes through: whether the network and settings allow
 * a run, whether the release is eligible, and whether installation must go through Android's
 * prompt. It also provides a bounded copy that hashes the downloaded body against an expected
 * SHA-256, and a final identity comparison between the downloaded package and the installed app.
 * Every fact is passed in as an argument. copyVerified signals any body problem with IOException,
 * and checkIdentity signals any mismatch with SecurityException.
 */
package com.brivino.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

/** The rules an update must pass before its APK reaches Android's installer. */
final class UpdateArtifact {
  private UpdateArtifact() {}

  /** Manual runs need a working connection; background runs also need an unmetered one. */
  static boolean networkAllowed(boolean manual, boolean validated, boolean metered) {
    // Examples: a validated, metered network allows a manual run but not a background one. An
    // unvalidated network allows neither.
    return validated && (manual || !metered);
  }

  /**
   * A manual run needs only install permission and a newer release. A background run also needs
   * automatic updates on, the app out of the foreground and a release code that was not rejected.
   */
  static boolean eligible(boolean manual, boolean enabled, boolean permitted, boolean foreground,
      long releaseCode, long installed, long blockedCode) {
    // A release code equal to the installed one is rejected as well, for manual runs too.
    if (!permitted || releaseCode <= installed) {
      return false;
    }
    // A manual run ignores the enabled flag, the foreground state and blockedCode.
    return manual || (enabled && !foreground && releaseCode != blockedCode);
  }

  /** Only background runs with automatic updates on install without Android's prompt. */
  static boolean requiresInstallApproval(boolean manual, boolean enabled) {
    // Returns false only when the run is in the background with automatic updates on; every other
    // combination needs approval.
    return manual || !enabled;
  }

  static void copyVerified(InputStream in, OutputStream out, long bytes, String sha256,
      BooleanSupplier cancelled) throws IOException {
    // Passes a no-op progress consumer.
    copyVerified(in, out, bytes, sha256, cancelled, copied -> {});
  }

  /**
   * Copies exactly bytes while hashing them. A short or long body, or a SHA-256 that differs from
   * sha256, throws IOException; cancelled is asked before each read and stops the copy with
   * InterruptedIOException.
   */
  static void copyVerified(InputStream in, OutputStream out, long bytes, String sha256,
      BooleanSupplier cancelled, LongConsumer progress) throws IOException {
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException missing) {
      throw new IOException(missing);
    }
    // Each read is capped at the remaining count, so the loop never consumes past bytes. For
    // example, with bytes = 100000 the first read asks for at most 65536 and the second for at
    // most 34464. The int cast is in range because the minimum never exceeds 65536.
    byte[] buffer = new byte[64 * 1024];
    long copied = 0;
    while (copied < bytes) {
      if (cancelled.getAsBoolean()) {
        throw new InterruptedIOException("Update copy cancelled");
      }
      int read = in.read(buffer, 0, (int) Math.min(buffer.length, bytes - copied));
      if (read == -1) {
        throw new IOException("Update body too short");
      }
      digest.update(buffer, 0, read);
      out.write(buffer, 0, read);
      copied += read;
      // Receives the running total after each write, ending at exactly bytes.
      progress.accept(copied);
    }
    // One extra read after the exact count detects trailing data. It returns only at end of stream
    // or once another byte is available.
    if (in.read() != -1) {
      throw new IOException("Update body too long");
    }
    // hex writes lowercase digits, so the ignore-case comparison also accepts an uppercase sha256.
    if (!hex(digest.digest()).equalsIgnoreCase(sha256)) {
      throw new IOException("Update digest mismatch");
    }
  }

  static String hex(byte[] bytes) {
    StringBuilder text = new StringBuilder(bytes.length * 2);
    for (byte value : bytes) {
      // Example: byte 0xAB is -85. Shifting right sign-extends it to 0xFA, and masking with 0xF
      // keeps 0xA; the low nibble is 0xB, so the pair is "ab".
      text.append(Character.forDigit((value >> 4) & 0xF, 16)).append(Character.forDigit(value & 0xF, 16));
    }
    return text.toString();
  }

  /**
   * The downloaded APK must be this app (same package and the same non-empty signer set), carry
   * the release's code and version name, be newer than the installed app, not be debuggable and
   * run on this device's SDK. Any mismatch throws SecurityException.
   */
  static void checkIdentity(String expectedPackage, String candidatePackage, long installedCode,
      long releaseCode, long candidateCode, String releaseVersion, String candidateVersion,
      Set<String> currentSigners, Set<String> candidateSigners, boolean debuggable, int minSdk,
      int deviceSdk) {
    // Checks run in this order, and the first failing one decides the message. An empty current
    // signer set is rejected even when the candidate's set is empty too.
    if (!expectedPackage.equals(candidatePackage)) {
      throw new SecurityException("Package name differs");
    } else if (candidateCode != releaseCode || !releaseVersion.equals(candidateVersion)) {
      throw new SecurityException("Version differs from the release");
    } else if (candidateCode <= installedCode) {
      throw new SecurityException("Not newer than the installed app");
    } else if (currentSigners.isEmpty() || !currentSigners.equals(candidateSigners)) {
      throw new SecurityException("Signing key differs");
    } else if (debuggable) {
      throw new SecurityException("Debuggable build");
    } else if (minSdk > deviceSdk) {
      throw new SecurityException("Requires a newer Android version");
    }
  }
}
