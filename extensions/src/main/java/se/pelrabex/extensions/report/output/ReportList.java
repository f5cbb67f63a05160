package se.pelrabex.extensions.report.output;

import java.util.Collections;
import java.util.List;

/**
 * A bulleted list of texts in a report.
 */
public class ReportList implements ReportOutput {

    private final List<String> items;

    public ReportList(List<String> items) {
        this.items = Collections.unmodifiableList(items);
    }

    public List<String> getItems() {
        return items;
    }
}
