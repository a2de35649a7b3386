package com.brivino.app;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Keeps the Collector installation identity encrypted with a Keystore key under `no_backup`.
 * A file without its key reports the same error as an unreadable file. */
final class InstallationIdentity {
  private static final String FILE = "collector-installation-v1.bin";
  private static final String ALIAS = "brivino_collector_installation_v1";

  static String loadOrCreate(Context context) throws Exception {
    AtomicFile file = new AtomicFile(new File(context.getNoBackupFilesDir(), FILE));
    KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
    keys.load(null);
    // A file without its key throws instead of creating a new identity over it. A key without a
    // file holds no identity (a first run stopped before writing it), so it is generated anew.
    boolean hasKey = keys.containsAlias(ALIAS);
    // A ".bak" left by an interrupted AtomicFile write counts as existing data.
    boolean hasData = file.getBaseFile().exists() || new File(file.getBaseFile() + ".bak").exists();
    if (hasData && !hasKey) {
      throw new IllegalStateException("Installation storage unavailable");
    }
    if (hasData) {
      // A valid file is 1 + 12 IV + 64 identity + 16 tag = 93 bytes. Under 30 bytes cannot hold
      // any ciphertext, over 256 is refused, and the first byte must be version 1.
      if (file.getBaseFile().length() > 256) throw new IllegalStateException("Installation storage unavailable");
      byte[] sealed = file.readFully();
      if (sealed.length < 30 || sealed.length > 256 || sealed[0] != 1) {
        throw new IllegalStateException("Installation storage unavailable");
      }
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, (SecretKey) keys.getKey(ALIAS, null),
          new GCMParameterSpec(128, Arrays.copyOfRange(sealed, 1, 13)));
      String identity = new String(cipher.doFinal(sealed, 13, sealed.length - 13),
          StandardCharsets.US_ASCII);
      if (valid(identity)) return identity;
      throw new IllegalStateException("Installation storage unavailable");
    }
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build());
    SecretKey key = generator.generateKey();
    String identity = generate(new SecureRandom());
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is supplied; the cipher chooses one, and it is written back from getIV().
    cipher.init(Cipher.ENCRYPT_MODE, key);
    byte[] encrypted = cipher.doFinal(identity.getBytes(StandardCharsets.US_ASCII));
    FileOutputStream out = null;
    try {
      // File layout: version byte, 12-byte IV, then ciphertext with tag.
      out = file.startWrite();
      out.write(1);
      out.write(cipher.getIV());
      out.write(encrypted);
      // failWrite below leaves any previous file untouched if writing throws.
      file.finishWrite(out);
    } catch (Exception error) {
      if (out != null) file.failWrite(out);
      throw error;
    }
    return identity;
  }

  /**
   * 32 random bytes become 64 lowercase hex characters, which is the form valid() accepts. The raw
   * bytes are zeroed afterwards.
   */
  static String generate(SecureRandom random) {
    byte[] bytes = new byte[32];
    random.nextBytes(bytes);
    StringBuilder builder = new StringBuilder(64);
    for (byte value : bytes) {
      builder.append(Character.forDigit((value >>> 4) & 0xF, 16))
          .append(Character.forDigit(value & 0xF, 16));
    }
    Arrays.fill(bytes, (byte) 0);
    return builder.toString();
  }

  static boolean valid(String value) {
    return value != null && value.matches("[a-f0-9]{64}");
  }

  static String suffix(String value) {
    // Shows the last 4 characters uppercased, e.g. "…9f3a" becomes "9F3A". An invalid value shows
    // "—".
    return valid(value) ? value.substring(60).toUpperCase(Locale.ROOT) : "—";
  }

  /** Keeps only letters, digits, spaces and `._()-`, capped at 40 characters, with a default name. */
  static String nickname(String value) {
    String clean = value == null ? "" : value.replaceAll("[^A-Za-z0-9 ._()-]", "").trim();
    if (clean.length() > 40) clean = clean.substring(0, 40);
    return clean.isEmpty() ? "Lastz-hub Collector" : clean;
  }
}
