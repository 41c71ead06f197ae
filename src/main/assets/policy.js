// The app fills in the company and the app's name once a policy page has loaded.
function setCompany(name) {
  document.querySelectorAll('.company').forEach(function (e) { e.textContent = name; });
}
function textModify(appName) {
  document.querySelectorAll('.app-name').forEach(function (e) { e.textContent = appName; });
}
