/* Looks up symbol titles off the page's thread: a message holds symbol UUIDs and the known titles,
   the answer the titles in the same order. Loaded on a page, it only defines the handler. */
var mtSymbolWorker = function (event) {
    var titles = event.data.titles || {};
    postMessage(event.data.uuids.map(function (uuid) {
        return titles[uuid] || uuid;
    }));
};
if (typeof window === 'undefined') {
    onmessage = mtSymbolWorker;
}
