/* Shows a checklist field's value in a cell of a published HTML site: the titles of the checked keys
   ("|key|key|") in the page's language, from the refinement table put before this script, parted by
   commas; unknown keys and blank titles are left out. */
var options = refinement[language] || {};
element.textContent = String(value).split('|').filter(function (key) {
    return options.hasOwnProperty(key) && options[key].trim() !== '';
}).map(function (key) {
    return options[key];
}).join(', ');
