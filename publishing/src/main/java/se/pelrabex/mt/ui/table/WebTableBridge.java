/*
 * Turns a WebTableModel into one JSON string for a published page and supplies the script that
 * draws that JSON as an HTML table. Every classifier is rendered through WebTableRenderer at most
 * once for each call. Its PNG is kept in the "icons" object under a short generated name, and
 * heads and cells refer to icons only by that name. The script's showTable reads exactly the keys
 * getTableJSONData writes.
 */
package se.pelrabex.mt.ui.table;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Carries a web table to a published site: the table as JSON data, and the script that draws such
 * data as an HTML table in the page.
 */
public class WebTableBridge {

    /**
     * Holds only static methods, so no instances are made.
     */
    private WebTableBridge() {
    }

    /**
     * The data is an object with "columns" and "rows" (each with "title", "icon", "group",
     * "color" and, for grouped heads, "context": the IDs of the models it belongs to), "cells" (per row, per column, the icon names of the marks), "texts" (per row,
     * per column, the names of the marks) and "icons" (icon name to image data URL).
     */
    @SuppressWarnings("unchecked")
    public static String getTableJSONData(WebTableModel model, WebTableRenderer renderer) {
        // For one call, maps each classifier ID to its icon name, or to null when no PNG was made.
        // The map is shared by heads and cells, so the same classifier in a head and a cell reuses
        // one image.
        Map<String, String> iconNames = new HashMap<>();
        JSONObject icons = new JSONObject();

        JSONArray columns = new JSONArray();
        for (int c = 0; c < model.getColumnCount(); c++) {
            columns.add(head(model.getColumnTitle(c), iconName(model.getColumnClassifier(c), renderer, iconNames, icons),
                    model.isColumnGroup(c), model.getColumnColor(c).orElse(null), model.getColumnContext(c)));
        }
        JSONArray rows = new JSONArray();
        JSONArray cells = new JSONArray();
        JSONArray texts = new JSONArray();
        // For each row, it adds one head and one entry in both "cells" and "texts". Both arrays
        // are therefore rows by columns, with the same indexes the script uses.
        for (int r = 0; r < model.getRowCount(); r++) {
            rows.add(head(model.getRowTitle(r), iconName(model.getRowClassifier(r), renderer, iconNames, icons),
                    model.isRowGroup(r), model.getRowColor(r).orElse(null), model.getRowContext(r)));
            JSONArray rowCells = new JSONArray();
            JSONArray rowTexts = new JSONArray();
            for (int c = 0; c < model.getColumnCount(); c++) {
                JSONArray marks = new JSONArray();
                List<Classifier> classifiers = model.getCellClassifiers(r, c);
                // Marks without an image are left out, so a cell's name list can be shorter than
                // its classifier list.
                for (Classifier classifier : classifiers) {
                    String name = iconName(classifier, renderer, iconNames, icons);
                    if (name != null) {
                        marks.add(name);
                    }
                }
                rowCells.add(marks);
                // Cell text is asked for only when the cell has classifiers. Empty cells get "",
                // which gives the HTML cell a blank title.
                rowTexts.add(classifiers.isEmpty() ? "" : model.getCellText(r, c));
            }
            cells.add(rowCells);
            texts.add(rowTexts);
        }

        JSONObject data = new JSONObject();
        data.put("columns", columns);
        data.put("rows", rows);
        data.put("cells", cells);
        data.put("texts", texts);
        data.put("icons", icons);
        return data.toJSONString();
    }

    @SuppressWarnings("unchecked")
    private static JSONObject head(String title, String icon, boolean group, String color,
            Optional<Collection<String>> context) {
        JSONObject head = new JSONObject();
        // A null title becomes "", so the script's createTextNode gets a string. A null icon or
        // color is written as JSON null, which the script's checks treat as absent.
        head.put("title", title != null ? title : "");
        head.put("icon", icon);
        head.put("group", group);
        head.put("color", color);
        // The "context" key is written only when the Optional holds IDs, and otherwise it is left
        // out entirely.
        context.ifPresent(ids -> {
            JSONArray array = new JSONArray();
            array.addAll(ids);
            head.put("context", array);
        });
        return head;
    }

    @SuppressWarnings("unchecked")
    private static String iconName(Classifier classifier, WebTableRenderer renderer,
            Map<String, String> iconNames, JSONObject icons) {
        if (classifier == null) {
            return null;
        }
        // containsKey is used instead of a null check on get, so an ID whose PNG could not be made
        // is remembered as null and not encoded again.
        if (iconNames.containsKey(classifier.getID())) {
            return iconNames.get(classifier.getID());
        }
        String png = WebTableSVG.encodePNG(renderer.render(classifier));
        // The name uses the size of icons before the put, so names run i0, i1 and so on in order
        // of first appearance. For example, IDs A (encoded), B (no PNG) and C (encoded) give i0,
        // null and i1.
        String name = png != null ? "i" + icons.size() : null;
        if (name != null) {
            icons.put(name, "data:image/png;base64," + png);
        }
        iconNames.put(classifier.getID(), name);
        return name;
    }

    /**
     * The script adds window.matrices.showTable(container, data), which replaces the content of a
     * DOM element with the table. With "hideEmptyCells" set in the data, rows and columns without
     * marks are left out.
     */
    public static String getTableViewScript() {
        // showTable first empties the container and stops if there are no rows. With a true
        // "hideEmptyCells", it keeps only rows and columns that have a mark in some cell or are
        // groups. getTableJSONData does not write that key, so the data must get it before the
        // call. All images are drawn 16 by 16, and window.matrices is reused if it already exists.
        return """
                (function(ns, undefined) {
                    function head(cell, item, data) {
                        if (item.icon && data.icons[item.icon]) {
                            var img = document.createElement('img');
                            img.src = data.icons[item.icon];
                            img.width = 16;
                            img.height = 16;
                            cell.appendChild(img);
                        }
                        var span = document.createElement('span');
                        span.appendChild(document.createTextNode(item.title));
                        if (item.group) { span.style.fontWeight = 'bold'; }
                        cell.appendChild(span);
                        if (item.color) { cell.style.backgroundColor = item.color; }
                    }
                    ns.showTable = function(container, data) {
                        while (container.firstChild) { container.removeChild(container.firstChild); }
                        if (!data || !data.rows) { return; }
                        var rows = [], cols = [], r, c;
                        for (r = 0; r < data.rows.length; r++) {
                            var rowUsed = false;
                            for (c = 0; c < data.columns.length; c++) { if (data.cells[r][c].length) { rowUsed = true; } }
                            if (!data.hideEmptyCells || rowUsed || data.rows[r].group) { rows.push(r); }
                        }
                        for (c = 0; c < data.columns.length; c++) {
                            var colUsed = false;
                            for (r = 0; r < data.rows.length; r++) { if (data.cells[r][c].length) { colUsed = true; } }
                            if (!data.hideEmptyCells || colUsed || data.columns[c].group) { cols.push(c); }
                        }
                        var table = document.createElement('table');
                        table.className = 'matrix-table';
                        var tr = document.createElement('tr');
                        tr.appendChild(document.createElement('th'));
                        for (var i = 0; i < cols.length; i++) {
                            var th = document.createElement('th');
                            th.className = 'matrix-column';
                            head(th, data.columns[cols[i]], data);
                            tr.appendChild(th);
                        }
                        table.appendChild(tr);
                        for (var j = 0; j < rows.length; j++) {
                            r = rows[j];
                            tr = document.createElement('tr');
                            var rh = document.createElement('th');
                            rh.className = 'matrix-row';
                            head(rh, data.rows[r], data);
                            tr.appendChild(rh);
                            for (var k = 0; k < cols.length; k++) {
                                c = cols[k];
                                var td = document.createElement('td');
                                td.title = data.texts[r][c];
                                var marks = data.cells[r][c];
                                for (var m = 0; m < marks.length; m++) {
                                    var img = document.createElement('img');
                                    img.src = data.icons[marks[m]];
                                    img.width = 16;
                                    img.height = 16;
                                    td.appendChild(img);
                                }
                                tr.appendChild(td);
                            }
                            table.appendChild(tr);
                        }
                        container.appendChild(table);
                    };
                })(window.matrices = window.matrices || {});
                """;
    }
}
