/*
 * Builds an immutable notice from a data map plus a title and body. parse rejects the notice
 * outright when kind, path or notice_id breaks its rules. Display text is never rejected: clean
 * strips control characters, bounds the length and substitutes a fallback when nothing is left.
 */
package com.brivino.app;

import java.util.Map;

/** A received website or app announcement, checked before it is shown or opened. */
final class UpdateNotice {
  final String kind;
  /** A path on the website, appended to MainActivity.SITE. Null for an app notice without one. */
  final String path;
  final String noticeId;
  final String title;
  final String body;

  private UpdateNotice(String kind, String path, String noticeId, String title, String body) {
    this.kind = kind;
    this.path = path;
    this.noticeId = noticeId;
    this.title = title;
    this.body = body;
  }

  /**
   * kind is "app" for a new release or "website" for a website notice. A website notice needs a
   * path; an app notice may carry one. Anything else throws IllegalArgumentException.
   */
  static UpdateNotice parse(Map<String, String> data, String title, String body) {
    String kind = data.get("kind");
    // The comparison is exact and case-sensitive, so "App" is rejected.
    if (!"app".equals(kind) && !"website".equals(kind)) {
      throw new IllegalArgumentException("kind");
    }
    String path = data.get("path");
    // One leading slash only, so SITE + path cannot name another host, and no spaces, backslashes
    // or control characters.
    if (path == null ? kind.equals("website")
        : !path.matches("/(?!/)[A-Za-z0-9._~!$&'()*+,;=:@%/?#-]{0,511}")) {
      throw new IllegalArgumentException("path");
    }
    String noticeId = data.get("notice_id");
    // The id must be 1 to 64 letters, digits, underscores or hyphens.
    if (noticeId == null || !noticeId.matches("[A-Za-z0-9_-]{1,64}")) {
      throw new IllegalArgumentException("notice_id");
    }
    return new UpdateNotice(
        kind,
        path,
        noticeId,
        clean(title, "Website and app updates", 120),
        clean(
            body,
            kind.equals("app") ? "A new Lastz-hub version is available." : "Open Lastz-hub to view.",
            1000));
  }

  /**
   * Trims value and drops its control characters; an empty result gives fallback. The result is
   * at most max characters long, never ending in half a surrogate pair.
   */
  static String clean(String value, String fallback, int max) {
    if (value == null) {
      return fallback;
    }
    StringBuilder kept = new StringBuilder();
    // Control characters, including line breaks and tabs, are removed before trimming, so a
    // multi-line body becomes a single line.
    value.codePoints().filter(c -> !Character.isISOControl(c)).forEach(kept::appendCodePoint);
    String text = kept.toString().trim();
    if (text.length() > max) {
      // Example: with max 120, if index 119 holds a high surrogate the cut is made at 119. This
      // drops the whole pair rather than keeping half of it.
      int end = Character.isHighSurrogate(text.charAt(max - 1)) ? max - 1 : max;
      text = text.substring(0, end).trim();
    }
    // The fallback also applies when the value held only control characters or spaces.
    return text.isEmpty() ? fallback : text;
  }
}
