// Migration hub images: labels from the app (window.__lzhImageLabels) and a save button that hands
// the image to the app as a data URL (window.__lzhExport, announced with __lzh_export_ready_v1__).
(function () {
  var labels = window.__lzhImageLabels || {};
  if (location.pathname.indexOf('/migration-hub') !== 0) return;
  function apply() {
    ['recruit', 'findState', 'applications'].forEach(function (key) {
      document.querySelectorAll('[data-lzh-image-label="' + key + '"]').forEach(function (node) {
        if (labels[key]) node.textContent = labels[key];
      });
    });
    document.querySelectorAll('input[type=file][accept*=image]').forEach(function (input) {
      if (labels.select) input.title = labels.select;
    });
    document.querySelectorAll('img[data-lzh-save]:not([data-lzh-saving])').forEach(function (img) {
      img.setAttribute('data-lzh-saving', '');
      var button = document.createElement('button');
      button.type = 'button';
      button.textContent = labels.save || 'Save';
      button.onclick = function () {
        if (window.__lzhExportBusy) return;
        var canvas = document.createElement('canvas');
        canvas.width = img.naturalWidth;
        canvas.height = img.naturalHeight;
        canvas.getContext('2d').drawImage(img, 0, 0);
        window.__lzhExportBusy = true;
        window.__lzhExport = canvas.toDataURL('image/png');
        prompt('__lzh_export_ready_v1__', img.getAttribute('data-lzh-save') || 'recruit.png');
      };
      img.insertAdjacentElement('afterend', button);
    });
  }
  if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', apply);
  else apply();
})();
