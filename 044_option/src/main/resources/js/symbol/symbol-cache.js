/* Titles of the symbols that symbol fields name on a published HTML site, by symbol UUID, as the
   pages give them. */
var mtSymbolCache = {
    titles: {},
    put: function (uuid, title) {
        mtSymbolCache.titles[uuid] = title;
    },
    get: function (uuid) {
        return mtSymbolCache.titles.hasOwnProperty(uuid) ? mtSymbolCache.titles[uuid] : uuid;
    }
};
