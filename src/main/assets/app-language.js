// Applies the app language (window.__LZH_APP_LANGUAGE) to the page: lang/dir, the app's language
// stylesheet and the translator.
(function () {
  var language = (window.__LZH_APP_LANGUAGE || {}).language || 'en';
  var root = document.documentElement;
  root.lang = language;
  root.dir = language === 'ar' ? 'rtl' : 'ltr';
  var parent = document.head || root;
  if (!document.getElementById('lzh-app-language')) {
    var link = document.createElement('link');
    link.id = 'lzh-app-language';
    link.rel = 'stylesheet';
    link.href = '/__brivino_app_language.css';
    parent.appendChild(link);
  }
  if (!document.getElementById('lzh-app-translator')) {
    var script = document.createElement('script');
    script.id = 'lzh-app-translator';
    script.src = '/__brivino_app_translator.js';
    parent.appendChild(script);
  }
})();
