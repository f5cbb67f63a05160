/* Shows a drop-down field's value in a cell of a published HTML site: the title of the stored option
   key in the page's language, from the refinement table put before this script; an unknown key
   shows nothing. */
var options = refinement[language] || {};
element.textContent = options.hasOwnProperty(value) ? options[value] : '';
