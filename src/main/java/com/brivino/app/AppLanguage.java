/*
 * Resolves the app's display language from a stored choice or the phone's locale list, and applies
 * it to contexts. A stored selection counts only if it matches an entry of TAGS. Otherwise the
 * system locales are scanned in order and mapped through supportedTag, with "en" as the last
 * resort. wrap turns the resolved tag into a new configuration context with that locale and its
 * layout direction. The selection helpers read, write and label the choice, where index 0 of TAGS
 * and AUTONYMS means the phone language is followed.
 */
package com.brivino.app;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import java.util.Locale;

/** In-app language selection stored in shared preferences. */
public final class AppLanguage {
    private static final String STORE = "app_language";
    private static final String SELECTION = "selection";
    /**
     * TAGS and AUTONYMS are parallel arrays: the same index gives a tag and its label, so an entry
     * added to one must be added to the other at the same position.
     */
    static final String[] TAGS = {
            "", "en", "es", "pt", "fr", "de", "tr", "ru", "ar", "ko", "ja",
            "zh-CN", "zh-TW", "it", "th", "id", "vi"
    };
    static final String[] AUTONYMS = {
            "", "English", "Español", "Português", "Français", "Deutsch", "Türkçe",
            "Русский", "العربية", "한국어", "日本語", "简体中文", "繁體中文", "Italiano",
            "ไทย", "Bahasa Indonesia", "Tiếng Việt"
    };

    private AppLanguage() { }

    public static Context wrap(Context base) {
        // The configuration is copied so the base context's own configuration is left unchanged.
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        // effectiveTag never returns an empty string, so a real locale is always built; for
        // example "zh-TW" gives Chinese with region TW.
        Locale locale = Locale.forLanguageTag(effectiveTag(base));
        configuration.setLocales(new LocaleList(locale));
        configuration.setLayoutDirection(locale);
        return base.createConfigurationContext(configuration);
    }

    public static Context localized(Context base) {
        return wrap(base);
    }

    public static String effectiveTag(Context context) {
        String selection = selection(context);
        if (!selection.isEmpty()) return selection;
        // The device locales come from Resources.getSystem, not from the app's possibly wrapped
        // context, so an earlier wrap cannot feed back into this choice.
        LocaleList locales = Resources.getSystem().getConfiguration().getLocales();
        for (int index = 0; index < locales.size(); index++) {
            String tag = supportedTag(locales.get(index).toLanguageTag());
            if (tag != null) return tag;
        }
        return "en";
    }

    public static String webLanguage(Context context) {
        return effectiveTag(context);
    }

    static String selection(Context context) {
        String value = context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getString(SELECTION, "");
        if (value == null || value.isEmpty()) return "";
        // A stored value not found in TAGS, such as "xx", is treated as empty, which means the
        // phone language is followed.
        for (String tag : TAGS) if (tag.equals(value)) return tag;
        return "";
    }

    static boolean select(Context context, String tag) {
        boolean known = false;
        for (String value : TAGS) if (value.equals(tag)) known = true;
        // An unknown tag, or the tag already stored, returns false without writing. The empty tag
        // is in TAGS, so selecting "" switches back to the phone language. commit writes
        // synchronously, and its success becomes the result.
        if (!known || selection(context).equals(tag)) return false;
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
                .edit().putString(SELECTION, tag).commit();
    }

    static int selectedIndex(Context context) {
        String selection = selection(context);
        for (int index = 0; index < TAGS.length; index++) {
            if (TAGS[index].equals(selection)) return index;
        }
        return 0;
    }

    /** Label of the current selection; index 0 means the phone language is followed. */
    static String selectionLabel(Context context) {
        int index = selectedIndex(context);
        return index == 0 ? context.getString(R.string.app_use_phone_language) : AUTONYMS[index];
    }

    static String supportedTag(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        Locale locale = Locale.forLanguageTag(raw);
        String language = locale.getLanguage();
        // Java can report Indonesian with the legacy code "in", so it is mapped to "id" to match
        // TAGS.
        if ("in".equals(language)) language = "id";
        // Chinese is split by script or region. For example "zh-Hant-HK" and "zh-TW" give "zh-TW",
        // while "zh-SG" and plain "zh" give "zh-CN".
        if ("zh".equals(language)) {
            String script = locale.getScript();
            String region = locale.getCountry();
            return "Hant".equals(script)
                    || "TW".equals(region)
                    || "HK".equals(region)
                    || "MO".equals(region)
                    ? "zh-TW" : "zh-CN";
        }
        for (String tag : TAGS) {
            // Only the language part is compared, so "pt-BR" maps to "pt". The empty TAGS entry is
            // skipped so that an empty language never matches it.
            if (!tag.isEmpty() && tag.equals(language)) return tag;
        }
        return null;
    }
}
