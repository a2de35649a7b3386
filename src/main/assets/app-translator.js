// Translates the page's marked text (data-i18n="key") from /assets/i18n/<language>.json.
(function () {
  var language = (window.__LZH_APP_LANGUAGE || {}).language || 'en';
  function apply(table) {
    document.querySelectorAll('[data-i18n]').forEach(function (node) {
      var text = table[node.getAttribute('data-i18n')];
      if (typeof text === 'string') node.textContent = text;
    });
  }
  fetch('/assets/i18n/' + encodeURIComponent(language) + '.json', {credentials: 'same-origin'})
    .then(function (response) { return response.ok ? response.json() : {}; })
    .then(function (table) {
      if (document.readyState === 'loading') {
        document.addEventListener('DOMContentLoaded', function () { apply(table); });
      } else {
        apply(table);
      }
    })
    .catch(function () {});
})();
