// Migration hub on a phone: fits the page to the screen and routes copy buttons through the app.
(function () {
  if (location.pathname.indexOf('/migration-hub') !== 0) return;
  if (!document.querySelector('meta[name=viewport]') && document.head) {
    var meta = document.createElement('meta');
    meta.name = 'viewport';
    meta.content = 'width=device-width, initial-scale=1';
    document.head.appendChild(meta);
  }
  if (navigator.clipboard) {
    navigator.clipboard.writeText = function (text) {
      return prompt('__lzh_copy_v1__', String(text)) === 'ok'
        ? Promise.resolve() : Promise.reject(new Error('Copy failed'));
    };
  }
})();
