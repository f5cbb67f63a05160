/*
 * Matrix items of the menu of published pages. A menu item carries the key
 * "<matrix UUID>:<title>", followed by "&filter" when the matrix is shown for the current model
 * only. The page calls matrices.menuHandler(container, key, context) to show the matrix, with
 * context holding "language" and "model" as for the matrix field.
 */
(function(ns, undefined) {

    ns.parseMenuKey = function(key) {
        var filter = key.indexOf("&filter") >= 0;
        var content = filter ? key.substring(0, key.indexOf("&filter")) : key;
        var colon = content.indexOf(":");
        return {
            uuid: colon >= 0 ? content.substring(0, colon) : content,
            title: colon >= 0 ? content.substring(colon + 1) : "",
            filter: filter
        };
    };

    ns.menuHandler = function(container, key, context) {
        var item = ns.parseMenuKey(key);
        var language = context && context.language;
        var title = ns.lang && ns.lang[language] ? ns.lang[language][item.uuid] : item.title;
        while (container.firstChild) { container.removeChild(container.firstChild); }
        var heading = document.createElement("h1");
        heading.appendChild(document.createTextNode(title || item.title));
        container.appendChild(heading);
        var table = document.createElement("div");
        container.appendChild(table);
        ns.domManipulator(table, {
            "chosen-matrix": item.uuid,
            "filter-context": item.filter ? "true" : "false"
        }, context);
    };

})(window.matrices = window.matrices || {});
