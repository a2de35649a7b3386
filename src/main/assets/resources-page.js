// Game data page (/Decode/game-data.js): a finder that filters [data-finder-item] entries, with
// its texts from /Decode/game-data/finder-i18n.json in the app language.
(function () {
  var language = (window.__LZH_APP_LANGUAGE || {}).language || 'en';
  function start(texts) {
    var items = document.querySelectorAll('[data-finder-item]');
    if (!items.length || document.querySelector('.lzh-finder')) return;
    var input = document.createElement('input');
    input.type = 'search';
    input.className = 'lzh-finder';
    input.placeholder = texts.search;
    var empty = document.createElement('p');
    empty.className = 'lzh-finder-empty';
    empty.textContent = texts.none;
    empty.hidden = true;
    input.oninput = function () {
      var query = input.value.trim().toLowerCase(), shown = 0;
      items.forEach(function (item) {
        item.hidden = query !== '' && item.textContent.toLowerCase().indexOf(query) < 0;
        if (!item.hidden) shown++;
      });
      empty.hidden = shown > 0;
    };
    items[0].parentNode.insertBefore(input, items[0]);
    input.insertAdjacentElement('afterend', empty);
  }
  fetch('/Decode/game-data/finder-i18n.json')
    .then(function (response) { return response.json(); })
    .then(function (all) {
      var texts = all[language] || all.en;
      if (document.readyState === 'loading') {
        document.addEventListener('DOMContentLoaded', function () { start(texts); });
      } else {
        start(texts);
      }
    })
    .catch(function () {});
})();
