package se.pelrabex.extensions.report.output;

import java.util.Collections;
import java.util.List;

import se.pelrabex.extensions.content.RestData;

/**
 * A configured part of a report profile that produces report output. The output may hold other
 * fields, which are expanded in place.
 */
public interface ReportField extends ReportOutput {

    String getId();

    /**
     * @return the output for the given item of the report's content
     */
    List<ReportOutput> getOutput(RestData data);

    /**
     * @return the output of a field that does not depend on an item, such as one on the title
     *         page
     */
    default List<ReportOutput> getOutput() {
        return Collections.emptyList();
    }

    /**
     * Frees what the field holds once the report is written.
     */
    default void dispose() {
    }
}
