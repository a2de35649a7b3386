// Reports the Commander page's Last Z UID link state to the app (read as window.__lzhUidStatus).
// The page marks it with data-uid-state (active, unlinked or reauthorize); a sign-in form means
// signed_out.
(function () {
  function state() {
    var marked = document.querySelector('[data-uid-state]');
    if (marked) return marked.getAttribute('data-uid-state');
    if (document.querySelector('form[action$="/login"]')) return 'signed_out';
    return document.readyState === 'loading' ? 'checking' : 'unknown';
  }
  window.__lzhUidUi = {
    refresh: function () {
      window.__lzhUidStatus = {state: state()};
    }
  };
  if (document.readyState === 'loading') {
    document.addEventListener('DOMContentLoaded', window.__lzhUidUi.refresh);
  }
})();
