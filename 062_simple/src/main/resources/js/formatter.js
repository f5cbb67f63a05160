/* Formats a number field's value on a published HTML site as the client shows it: the whole part in
   groups of three digits parted by a space, then the first character of the separator ('.' when it
   is empty) and the fraction as stored. A value that is no number gives an empty text. */
function mtFormatNumber(value, separator) {
    var number = Number(value);
    if (String(value).trim() === '' || isNaN(number)) {
        return '';
    }
    var parts = String(Math.abs(number)).split('.');
    var whole = parts[0].replace(/\B(?=(\d{3})+(?!\d))/g, ' ');
    return (number < 0 ? '-' : '') + whole + (parts.length > 1 ? (separator.charAt(0) || '.') + parts[1] : '');
}
