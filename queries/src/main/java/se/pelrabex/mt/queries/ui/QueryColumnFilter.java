package se.pelrabex.mt.queries.ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.swingx.HorizontalLayout;
import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.mt.queries.ui.models.QueryResultModel;

/**
 * Check boxes for the columns of a result: the shown columns first, in their order, then the
 * others. Mandatory columns cannot be hidden. Every change is reported to the listener, which
 * reads the new column filter with getFilter.
 */
public class QueryColumnFilter extends JPanel {

    private final Map<String, JCheckBox> boxes = new LinkedHashMap<>();

    public QueryColumnFilter(QueryResultModel<?, ?> model, Consumer<QueryColumnFilter> listener) {
        super(new VerticalLayout(2));
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        Function<String, Optional<Integer>> current = model.getColumnFilter();
        List<String> columns = new ArrayList<>(model.getResultColumns());
        // A model without a filter shows all its columns; its filter places none of them.
        boolean unfiltered = columns.stream().noneMatch(id -> current.apply(id).isPresent());
        columns.sort(Comparator.comparing((String id) -> current.apply(id).orElse(Integer.MAX_VALUE)));
        JLabel title = new JLabel(Babel.getInstance().getString("QueryColumnFilter.title"));
        title.setFont(title.getFont().deriveFont(14f));
        title.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        add(title);
        for (String id : columns) {
            JPanel row = new JPanel(new HorizontalLayout(4));
            row.setOpaque(false);
            JCheckBox box = new JCheckBox(model.getResultColumnName(id),
                    unfiltered || current.apply(id).isPresent() || model.isColumnMandatory(id));
            box.setOpaque(false);
            box.setEnabled(!model.isColumnMandatory(id));
            box.addActionListener(evt -> listener.accept(this));
            row.add(new JLabel(model.getResultColumnIcon(id)));
            row.add(box);
            add(row);
            boxes.put(id, box);
        }
    }

    /**
     * @return the ticked columns, each mapped to its position among them
     */
    public Function<String, Optional<Integer>> getFilter() {
        List<String> shown = new ArrayList<>();
        boxes.forEach((id, box) -> {
            if (box.isSelected()) {
                shown.add(id);
            }
        });
        return id -> {
            int index = shown.indexOf(id);
            return index < 0 ? Optional.empty() : Optional.of(index);
        };
    }
}
