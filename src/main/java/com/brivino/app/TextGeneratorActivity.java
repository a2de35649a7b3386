/*
 * Re-renders typed text live into five letter styles, one button per style, and copies a button's
 * styled text to the clipboard when it is tapped. A TextWatcher on the input rebuilds every row
 * after each edit, so the rows stay empty until the first edit. style maps ASCII letters and
 * digits by offset from the base code points in STYLES. It has two exceptions: the italic small h,
 * and the last row, which takes small letters from SMALL_CAPS. The whole layout is built in code
 * from the selected AppTheme's colours and corner radius.
 */
package com.brivino.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The text generator: the typed text is shown in a few styled Unicode letter sets, and tapping a
 * row copies it, as the gift codes are copied.
 */
public final class TextGeneratorActivity extends Activity {
  /**
   * Each style's first capital, first small letter and first digit; 0 keeps that class as typed.
   * Bold, italic, bold script and monospace are the Mathematical Alphanumeric Symbols blocks.
   */
  private static final int[][] STYLES = {
    {0x1D400, 0x1D41A, 0x1D7CE},
    {0x1D434, 0x1D44E, 0},
    {0x1D4D0, 0x1D4EA, 0},
    {0x1D670, 0x1D68A, 0x1D7F6},
    {0, 0, 0}
  };
  /** The italic block has no small h; its letter is the Planck constant sign. */
  private static final int ITALIC_SMALL_H = 0x210E;
  /** Small capitals for a to z; the last row of STYLES uses them. */
  private static final String SMALL_CAPS = "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘǫʀꜱᴛᴜᴠᴡxʏᴢ";

  /**
   * Set at the start of onCreate, before rounded reads theme.radius. rounded must not run earlier.
   */
  private AppTheme theme;
  /**
   * Row i always shows style(text, i); the watcher relies on this index pairing with STYLES.
   */
  private final Button[] rows = new Button[STYLES.length];

  @Override
  protected void attachBaseContext(Context base) {
    // Resources come from the context AppLanguage.wrap returns, so every getString below follows
    // it.
    super.attachBaseContext(AppLanguage.wrap(base));
  }

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    theme = AppTheme.selected(this);
    getWindow().setStatusBarColor(theme.background);
    getWindow().setNavigationBarColor(theme.background);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(dp(20), dp(20), dp(20), dp(20));
    layout.addView(label(getString(R.string.app_text_generator), 26, theme.text));
    TextView detail = label(getString(R.string.app_text_generator_detail), 13, theme.muted);
    detail.setPadding(0, dp(8), 0, dp(16));
    layout.addView(detail);
    EditText input = new EditText(this);
    input.setTextColor(theme.text);
    input.setHintTextColor(theme.muted);
    input.setHint(getString(R.string.app_text_generator));
    input.setMinHeight(dp(48));
    input.setPadding(dp(12), dp(8), dp(12), dp(8));
    input.setBackground(rounded(theme.panel, theme.line));
    layout.addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    TextView hint = label(getString(R.string.app_gift_hint), 12, theme.muted);
    hint.setPadding(0, dp(16), 0, dp(8));
    layout.addView(hint);
    // Each button starts with no text and only receives a styled string from the watcher.
    for (int i = 0; i < rows.length; i++) {
      Button row = new Button(this);
      row.setAllCaps(false);
      row.setTextSize(16);
      row.setTextColor(theme.text);
      row.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
      // Both minimums, as in MainActivity.button, for a 48 dp touch height.
      row.setMinHeight(dp(48));
      row.setMinimumHeight(dp(48));
      row.setPadding(dp(12), dp(8), dp(12), dp(8));
      row.setBackground(rounded(theme.panel, theme.line));
      // Copies the button's current text, which is the styled string. While the input is empty
      // this is an empty string, and copy returns without touching the clipboard.
      row.setOnClickListener(view -> copy(((Button) view).getText().toString()));
      rows[i] = row;
      LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      params.topMargin = dp(8);
      layout.addView(row, params);
    }
    input.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

          @Override
          public void onTextChanged(CharSequence text, int start, int before, int count) {}

          @Override
          public void afterTextChanged(Editable text) {
            for (int i = 0; i < rows.length; i++) {
              // Every row is rebuilt from the whole text on each change, not just the edited part.
              rows[i].setText(style(text.toString(), i));
            }
          }
        });
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setBackgroundColor(theme.background);
    scroll.addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    setContentView(scroll);
  }

  /** Characters other than a-z, A-Z and 0-9 stay as typed, as does any class a style lacks. */
  private static String style(String text, int style) {
    // Example: 'B' in style 0 becomes 0x1D400 + 1 = 0x1D401, and '7' in style 3 becomes 0x1D7F6 +
    // 7 = 0x1D7FD. These lie outside the Basic Multilingual Plane, so appendCodePoint writes each
    // one as a surrogate pair.
    int[] bases = STYLES[style];
    StringBuilder out = new StringBuilder();
    // Iterates over chars rather than code points. Non-ASCII characters, including both halves of
    // an emoji's surrogate pair, fall through to the final branch and are copied unchanged and in
    // order.
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c >= 'a' && c <= 'z') {
        // A zero small-letter base is tested first, so the last row takes small letters from
        // SMALL_CAPS, indexed 0 for 'a' up to 25 for 'z'.
        if (bases[1] == 0) {
          out.append(SMALL_CAPS.charAt(c - 'a'));
        } else if (style == 1 && c == 'h') {
          out.append((char) ITALIC_SMALL_H);
        } else {
          out.appendCodePoint(bases[1] + c - 'a');
        }
      } else if (c >= 'A' && c <= 'Z' && bases[0] != 0) {
        out.appendCodePoint(bases[0] + c - 'A');
      } else if (c >= '0' && c <= '9' && bases[2] != 0) {
        out.appendCodePoint(bases[2] + c - '0');
      } else {
        out.append(c);
      }
    }
    return out.toString();
  }

  private void copy(String styled) {
    // Nothing has been typed, so there is nothing to copy and no toast is shown.
    if (styled.isEmpty()) {
      return;
    }
    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    clipboard.setPrimaryClip(
        ClipData.newPlainText(getString(R.string.app_text_generator), styled));
    Toast.makeText(this, getString(R.string.migration_copy_done), Toast.LENGTH_SHORT).show();
  }

  private TextView label(String value, int sp, int color) {
    TextView text = new TextView(this);
    text.setText(value);
    text.setTextSize(sp);
    text.setTextColor(color);
    // Only the 26 sp title gets the medium typeface; the 13 sp and 12 sp labels stay regular.
    if (sp > 20) {
      text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }
    return text;
  }

  private GradientDrawable rounded(int fill, int stroke) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fill);
    drawable.setCornerRadius(dp(theme.radius));
    drawable.setStroke(dp(1), stroke);
    return drawable;
  }

  private int dp(int value) {
    // Example: 20 dp at density 2.0 gives 40 px; fractional results are rounded to the nearest
    // pixel.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
