/*
 * Defines three fixed color themes, stores the user's choice in the "appearance" shared
 * preferences, and builds a stylesheet for that choice. css and cssBytes look up the selected
 * theme, then renderCss does the work. It reads the app-theme.css asset once and swaps the
 * template's fixed hex colors for the theme's colors. It then appends scoped overrides for corner
 * radius, controls and a hero header, and caches the string and its UTF-8 bytes on the theme
 * object. Both entry points are synchronized on the class, which guards the shared template and
 * the per-theme caches.
 */
package com.brivino.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class AppTheme {
    final String id;
    final String name;
    final String detail;
    final int background;
    final int panel;
    final int line;
    final int text;
    final int muted;
    final int accent;
    final int good;
    /**
     * Drawable resource id for the theme's artwork.
     */
    final int art;
    /**
     * Corner radius in CSS pixels, applied to cards and to the migration header; form controls get
     * it capped at 10.
     */
    final int radius;

    private AppTheme(String id,String name,String detail,int background,int panel,int line,int text,int muted,int accent,int good,int art,int radius){
        this.id=id; this.name=name; this.detail=detail; this.background=background; this.panel=panel; this.line=line; this.text=text;
        this.muted=muted; this.accent=accent; this.good=good; this.art=art; this.radius=radius;
    }

    /**
     * Order matters: index 0 is the fallback when the stored id matches no theme.
     */
    static final AppTheme[] ALL=new AppTheme[]{
        new AppTheme("command","Field Command","Olive steel · amber signals · fortified base",0xff101510,0xff1d251d,0xff414b3a,0xfff1eddf,0xffb6bdad,0xffff992e,0xff88c695,R.drawable.theme_command,8),
        new AppTheme("outpost","Wasteland Outpost","Weathered bronze · desert sunset · warm orange",0xff18130f,0xff2a211a,0xff64503d,0xffffeddb,0xffcbb49e,0xffffa34d,0xffa8d3b4,R.drawable.theme_outpost,16),
        new AppTheme("quarantine","Quarantine Ops","Gunmetal · hazard yellow · bunker lights",0xff0d1012,0xff1c2023,0xff454b4d,0xfff4f1df,0xffb6bbb7,0xffffd331,0xff8bcfa9,R.drawable.theme_quarantine,6)
    };
    /**
     * Lazily filled by renderCss and never cleared, so each theme renders at most once per
     * process.
     */
    private String cachedCss;
    private byte[] cachedCssBytes;
    /**
     * Raw asset text shared by all themes; only the copy produced by replace is recolored, so this
     * stays pristine.
     */
    private static String cssTemplate;

    /**
     * Unknown or stale ids fall back to ALL[0] rather than failing.
     */
    static AppTheme selected(Context context){
        String id=context.getSharedPreferences("appearance",Context.MODE_PRIVATE).getString("theme","command");
        for(AppTheme theme:ALL) if(theme.id.equals(id)) return theme;
        return ALL[0];
    }

    static void save(Context context,AppTheme theme){
        context.getSharedPreferences("appearance",Context.MODE_PRIVATE).edit().putString("theme",theme.id).apply();
    }

    /**
     * Masks off the alpha byte, so 0xffff992e becomes "#ff992e"; the template's colors are written
     * as lowercase six-digit hex to match.
     */
    static String hex(int color){ return String.format(Locale.ROOT,"#%06x",color&0xffffff); }

    static synchronized String css(Context context)throws IOException{
        return renderCss(context,selected(context));
    }

    private static String renderCss(Context context,AppTheme theme)throws IOException{
        // A cached theme skips reading the asset and recoloring.
        String css=theme.cachedCss; if(css!=null) return css;
        if(cssTemplate==null)try(InputStream input=context.getAssets().open("app-theme.css");ByteArrayOutputStream output=new ByteArrayOutputStream()){
            byte[] buffer=new byte[8192]; for(int n;(n=input.read(buffer))!=-1;) output.write(buffer,0,n);
            cssTemplate=new String(output.toByteArray(),StandardCharsets.UTF_8);
        }
        css=cssTemplate;
        // Pairs by index with newColors; three template shades collapse onto panel, so both arrays
        // must stay the same length and order.
        String[] oldColors=new String[]{"#080e16","#111d2a","#18202b","#1c2a39","#263647","#f3f6fa","#a5b5c7","#ff882e","#55dbc7"};
        int[] newColors=new int[]{theme.background,theme.panel,theme.panel,theme.panel,theme.line,theme.text,theme.muted,theme.accent,theme.good};
        // Plain text replacement of every occurrence; only exact lowercase matches of these
        // strings change.
        for(int i=0;i<oldColors.length;i++) css=css.replace(oldColors[i],hex(newColors[i]));
        // Scoped style overrides appended after the recolored template; they only restyle, not replace page content.
        css+="\nhtml.lzh-android[data-lzh-view] :is(.card,.panel,.summary-card,.live-card,.plan-card,.roster-card){border-radius:"+theme.radius+"px!important;box-shadow:0 4px 16px #0002!important}"
            +"html.lzh-android[data-lzh-view] :is(button,.button,input,select,textarea){border-radius:"+Math.min(theme.radius,10)+"px!important}"
            +"html.lzh-android[data-lzh-view=migration] main>h1{padding:46px 18px 18px!important;margin:12px 0!important;border-radius:"+theme.radius+"px;background:linear-gradient(0deg,"+hex(theme.background)+"ee,#0003),url('/__brivino_theme_hero.png') center 45%/cover!important;color:"+hex(theme.text)+"!important;font-size:28px!important}"
            +"html.lzh-android[data-lzh-view=migration] #organizer-reminder{border-inline-start:4px solid "+hex(theme.accent)+"!important}"
            +"html.lzh-android[data-lzh-view] :is(h1,h2,h3){font-family:Roboto,'Segoe UI',system-ui,sans-serif!important;font-weight:800;letter-spacing:.01em}"
            +"html.lzh-android[data-lzh-view] :is(button,.button){min-height:48px}"
            +"html.lzh-android[data-lzh-view] :is(button,.button,input,select,textarea){border-style:solid!important;border-width:1px!important;box-shadow:none!important}";
        // Both caches are set together, so cssBytes can rely on cachedCssBytes once renderCss has
        // run.
        theme.cachedCss=css;
        theme.cachedCssBytes=css.getBytes(StandardCharsets.UTF_8);
        return css;
    }

    /**
     * Renders on first use, then returns the cached array directly, without copying it.
     */
    static synchronized byte[] cssBytes(Context context)throws IOException{AppTheme theme=selected(context); if(theme.cachedCssBytes==null) renderCss(context,theme); return theme.cachedCssBytes;}
}
