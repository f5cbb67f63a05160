/* Shows a number or text field's value in a cell of a published HTML site: a number formatted with
   the separator and followed by the unit of the page's language (formatter.js and the tables put
   before this script), a text as it is stored. */
if (typeof separators !== 'undefined') {
    var number = mtFormatNumber(value, separators[language] || '');
    element.textContent = number === '' ? '' : number + ' ' + (units[language] || '');
} else {
    element.textContent = value;
}
