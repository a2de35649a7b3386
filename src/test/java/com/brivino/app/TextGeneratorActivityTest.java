/*
 * Opens the text generator from the More tab, types into its input, and checks that the text
 * appears in several letter sets and that tapping one copies it.
 */
package com.brivino.app;

import static com.brivino.app.AppJobsTest.find;
import static com.brivino.app.AppJobsTest.launch;
import static com.brivino.app.AppJobsTest.launcher;
import static com.brivino.app.AppJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** More → Text generator: typed text in styled letter sets, one copied on tap. */
@RunWith(RobolectricTestRunner.class)
public class TextGeneratorActivityTest extends SiteTest {
  @Test public void typedTextIsStyledAndCopied() {
    MainActivity main = launch(launcher());
    main.selectTab(MainActivity.MORE);
    tap(main.getWindow().getDecorView(), "Text generator");
    // Tapping the entry only queues an intent under Robolectric, so the test reads that intent and
    // builds the activity from it.
    Intent started = shadowOf(main).getNextStartedActivity();
    assertEquals(TextGeneratorActivity.class.getName(), started.getComponent().getClassName());

    TextGeneratorActivity generator =
        Robolectric.buildActivity(TextGeneratorActivity.class, started).setup().get();
    View root = generator.getWindow().getDecorView();
    // The layout is reached through the title view's parent, and every EditText child gets the
    // same text, so the test does not depend on the field's position.
    ViewGroup layout = (ViewGroup) find(root, "Text generator").getParent();
    for (int i = 0; i < layout.getChildCount(); i++) {
      if (layout.getChildAt(i) instanceof EditText) ((EditText) layout.getChildAt(i)).setText("Zoe h9!");
    }
    // Each expected string is the typed text in one letter set; assertNotNull fails when find
    // reports no view with that exact text.
    assertNotNull(find(root, "𝐙𝐨𝐞 𝐡𝟗!"));
    assertNotNull(find(root, "𝑍𝑜𝑒 ℎ9!"));
    assertNotNull(find(root, "𝓩𝓸𝓮 𝓱9!"));
    assertNotNull(find(root, "𝚉𝚘𝚎 𝚑𝟿!"));
    tap(root, "Zᴏᴇ ʜ9!");
    ClipboardManager clipboard =
        (ClipboardManager) generator.getSystemService(Context.CLIPBOARD_SERVICE);
    // The tapped style must reach the clipboard as plain text, confirmed by the same toast string
    // the migration copy uses.
    assertEquals("Zᴏᴇ ʜ9!", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    assertEquals(generator.getString(R.string.migration_copy_done), ShadowToast.getTextOfLatestToast());
  }
}
