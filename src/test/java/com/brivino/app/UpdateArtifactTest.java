/*
 * Tests three checks in UpdateArtifact with plain values: copying a download while verifying its
 * declared length and SHA-256, deciding whether an update may install, and comparing a package's
 * identity with the installed app. No real download or package manager is involved.
 */
package com.brivino.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateArtifactTest {
  private static final byte[] BODY = "signed release bytes".getBytes(StandardCharsets.UTF_8);

  /**
   * Copies into a throwaway stream with no progress callback; cancel is the fixed answer of the
   * cancellation supplier.
   */
  private static void copy(byte[] body, long bytes, String sha256, boolean cancel)
      throws IOException {
    UpdateArtifact.copyVerified(new ByteArrayInputStream(body), new ByteArrayOutputStream(),
        bytes, sha256, () -> cancel);
  }

  @Test
  public void copyVerifiedRefusesShortLongWrongAndCancelledCopies() throws Exception {
    // The expected digest is built with the same hex helper, so the first copy matches by
    // construction.
    String sha = UpdateArtifact.hex(MessageDigest.getInstance("SHA-256").digest(BODY));
    long[] reported = {0};
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    UpdateArtifact.copyVerified(new ByteArrayInputStream(BODY), out, BODY.length, sha,
        () -> false, copied -> reported[0] = copied);
    assertEquals(BODY.length, reported[0]);
    assertEquals(BODY.length, out.size());

    // Declaring one byte more than the body holds must fail as a plain IOException, not the
    // interrupted kind that the cancel case expects.
    IOException shortBody = assertThrows(IOException.class, () -> copy(BODY, BODY.length + 1, sha, false));
    assertFalse(shortBody instanceof InterruptedIOException);
    assertThrows(IOException.class, () -> copy(BODY, BODY.length - 1, sha, false));
    // Every occurrence of the hash's first character becomes 'a' or 'b', whichever differs, so the
    // digest string changes but keeps its length.
    assertThrows(IOException.class, () -> copy(BODY, BODY.length, sha.replace(sha.charAt(0),
        sha.charAt(0) == 'a' ? 'b' : 'a'), false));
    assertThrows(InterruptedIOException.class, () -> copy(BODY, BODY.length, sha, true));
  }

  @Test
  public void eligibleRefusesWhatAutomaticRunsMayNotInstall() {
    // Each refusal below changes one argument of this passing set; the last case shows the first
    // flag lifting three refusals, while the permission and version cases still refuse with it
    // set.
    assertTrue(UpdateArtifact.eligible(false, true, true, false, 5, 4, 0));
    assertFalse(UpdateArtifact.eligible(true, true, false, false, 5, 4, 0)); // no install permission
    assertFalse(UpdateArtifact.eligible(true, true, true, false, 4, 4, 0)); // not newer
    assertFalse(UpdateArtifact.eligible(false, false, true, false, 5, 4, 0)); // automatic off
    assertFalse(UpdateArtifact.eligible(false, true, true, true, 5, 4, 0)); // app in foreground
    assertFalse(UpdateArtifact.eligible(false, true, true, false, 5, 4, 5)); // rejected before
    assertTrue(UpdateArtifact.eligible(true, false, true, true, 5, 4, 5)); // the user asked
  }

  private static void identity(String pkg, long code, String version, Set<String> signers,
      boolean debuggable, int minSdk) {
    // Fixes everything except what each case varies, including an expected signer set of just aa
    // and a device level of 35.
    UpdateArtifact.checkIdentity("com.brivino.app", pkg, 4, 5, code, "1.1.0", version,
        Set.of("aa"), signers, debuggable, minSdk, 35);
  }

  @Test
  public void checkIdentityRefusesAnyMismatch() {
    // A minSdk equal to the device level 35 passes; 36 fails below.
    identity("com.brivino.app", 5, "1.1.0", Set.of("aa"), false, 35);
    assertThrows(SecurityException.class, () -> identity("com.other", 5, "1.1.0", Set.of("aa"), false, 26));
    assertThrows(SecurityException.class, () -> identity("com.brivino.app", 6, "1.1.0", Set.of("aa"), false, 26));
    assertThrows(SecurityException.class, () -> identity("com.brivino.app", 5, "1.1.1", Set.of("aa"), false, 26));
    assertThrows(SecurityException.class, () -> identity("com.brivino.app", 5, "1.1.0", Set.of("bb"), false, 26));
    // Signer sets must match exactly: an extra signer fails even though the expected one is
    // present.
    assertThrows(SecurityException.class, () -> identity("com.brivino.app", 5, "1.1.0", Set.of("aa", "bb"), false, 26));
    assertThrows(SecurityException.class, () -> identity("com.brivino.app", 5, "1.1.0", Set.of("aa"), true, 26));
    assertThrows(SecurityException.class, () -> identity("com.brivino.app", 5, "1.1.0", Set.of("aa"), false, 36));
    // Not newer than the installed app, and no signer on either side.
    assertThrows(SecurityException.class, () -> UpdateArtifact.checkIdentity("com.brivino.app",
        "com.brivino.app", 5, 5, 5, "1.1.0", "1.1.0", Set.of("aa"), Set.of("aa"), false, 26, 35));
    // Two empty signer sets are equal but are still refused.
    assertThrows(SecurityException.class, () -> UpdateArtifact.checkIdentity("com.brivino.app",
        "com.brivino.app", 4, 5, 5, "1.1.0", "1.1.0", Set.of(), Set.of(), false, 26, 35));
  }
}
