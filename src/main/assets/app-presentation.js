// Marks the page as shown inside the app and links the app's theme stylesheet.
(function () {
  function view() {
    var path = location.pathname;
    if (path.indexOf('/migration-hub') === 0) return 'migration';
    if (path.indexOf('/Decode/') === 0) return 'live';
    if (path.indexOf('/svs-planner') === 0) return 'svs';
    if (path === '/commander-profile' || path === '/link-last-z') return 'commander';
    if (new URLSearchParams(location.search).get('view') === 'artemis') return 'artemis';
    return 'page';
  }
  window.__lzhUpdatePresentation = function () {
    var root = document.documentElement;
    root.classList.add('lzh-android');
    root.setAttribute('data-lzh-view', view());
    if (!document.getElementById('lzh-android-theme')) {
      var link = document.createElement('link');
      link.id = 'lzh-android-theme';
      link.rel = 'stylesheet';
      link.href = '/__brivino_android_theme.css';
      (document.head || root).appendChild(link);
    }
  };
  window.__lzhUpdatePresentation();
})();
