/*
 * Normalises Content-Type headers to a bare lowercase type/subtype, maps that type to a file
 * extension, and builds a file name for a saved export. Response types are checked only to refuse
 * HTML pages.
 */
package com.brivino.app;

import java.util.Locale;

/** Helpers for checking export response types and naming the saved files. */
final class ExportPolicy {
  /**
   * 32 × 1024 × 1024 = 33,554,432 bytes.
   */
  static final int MAX_BYTES = 32 * 1024 * 1024;

  private ExportPolicy() {
  }

  static String mime(String header) {
    // Drops parameters after the first ';'. For example, "Text/CSV; charset=UTF-8" becomes
    // "text/csv".
    String value = header == null ? "" : header.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
    if (value.matches("[a-z0-9.+-]+/[a-z0-9.+-]+")) {
      return value;
    }
    return "application/octet-stream";
  }

  static String extension(String mime) {
    // The value is normalised again, so a raw header can be passed in. Unknown types, including
    // octet-stream, get ".txt".
    switch (mime(mime)) {
      case "application/pdf":
        return ".pdf";
      case "text/csv":
      case "application/csv":
        return ".csv";
      case "application/json":
        return ".json";
      case "image/png":
        return ".png";
      case "image/jpeg":
        return ".jpg";
      case "image/webp":
        return ".webp";
      case "application/msword":
        return ".doc";
      case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
        return ".docx";
      case "application/vnd.ms-excel":
        return ".xls";
      case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
        return ".xlsx";
      default:
        return ".txt";
    }
  }

  static String filename(String requested, String declaredMime) {
    // Control characters and / \ : * ? " < > | are each replaced with '_'.
    String name = requested == null ? "" : requested.replaceAll("[\\p{Cntrl}/\\\\:*?\"<>|]", "_").trim();
    // Strips every leading dot, so a name like "..x" becomes "x".
    while (name.startsWith(".")) {
      name = name.substring(1);
    }
    if (name.isEmpty()) {
      name = "Lastz-hub-roster" + extension(declaredMime);
    }
    // Example: a 200-character name ending ".csv" has its last dot at index 196. Since 200 − 196 =
    // 4 < 12, it is cut to 140 characters plus ".csv", giving 144 characters.
    if (name.length() > 160) {
      int dot = name.lastIndexOf('.');
      String suffix = dot >= 0 && name.length() - dot < 12 ? name.substring(dot) : extension(declaredMime);
      name = name.substring(0, 140) + suffix;
    }
    // The declared extension is added only when no dot appears anywhere in the name.
    if (!name.contains(".")) {
      name += extension(declaredMime);
    }
    return name;
  }

  /**
   * Only HTML and XHTML are refused. Everything else, including an unparseable header that becomes
   * octet-stream, is allowed.
   */
  static boolean allowedResponse(String header) {
    String value = mime(header);
    return !value.equals("text/html") && !value.equals("application/xhtml+xml");
  }

  static boolean imageType(String value) {
    return "image/png".equals(value) || "image/jpeg".equals(value) || "image/webp".equals(value);
  }
}
