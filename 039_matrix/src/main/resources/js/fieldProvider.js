/*
 * Matrix field of published pages. The page calls matrices.domManipulator(container, settings,
 * context) for each matrix field: settings hold "chosen-matrix" (the matrix UUID) and
 * "filter-context" ("true" to show only what belongs to the current model); context holds
 * "language" (language UUID) and "model" (UUID of the current model).
 */
(function(ns, undefined) {

    function filterByModel(data, modelUUID) {
        if (!data || !modelUUID || !data.rows) {
            return data;
        }
        var inModel = function(head) {
            return !head.context || head.context.indexOf(modelUUID) >= 0;
        };
        var rows = [], cols = [], r, c;
        for (r = 0; r < data.rows.length; r++) { if (inModel(data.rows[r])) { rows.push(r); } }
        for (c = 0; c < data.columns.length; c++) { if (inModel(data.columns[c])) { cols.push(c); } }
        var result = { hideEmptyCells: data.hideEmptyCells, icons: data.icons, rows: [], columns: [], cells: [], texts: [] };
        for (c = 0; c < cols.length; c++) { result.columns.push(data.columns[cols[c]]); }
        for (r = 0; r < rows.length; r++) {
            result.rows.push(data.rows[rows[r]]);
            var cells = [], texts = [];
            for (c = 0; c < cols.length; c++) {
                cells.push(data.cells[rows[r]][cols[c]]);
                texts.push(data.texts[rows[r]][cols[c]]);
            }
            result.cells.push(cells);
            result.texts.push(texts);
        }
        return result;
    }

    ns.domManipulator = function(container, settings, context) {
        var language = context && context.language;
        var uuid = settings && settings["chosen-matrix"];
        var data = ns.data && ns.data[language] ? ns.data[language][uuid] : undefined;
        if (!data) {
            return;
        }
        if (settings["filter-context"] === "true" && context) {
            data = filterByModel(data, context.model);
        }
        ns.showTable(container, data);
    };

})(window.matrices = window.matrices || {});
