/* Shows a symbol field's value in a cell of a published HTML site: the title of the symbol whose
   UUID is stored, as the site's symbol cache (symbol-cache.js) holds it; without the cache, nothing. */
element.textContent = typeof mtSymbolCache === 'undefined' || value === '' ? '' : mtSymbolCache.get(value);
