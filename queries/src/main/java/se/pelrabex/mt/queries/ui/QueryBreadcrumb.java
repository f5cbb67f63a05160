package se.pelrabex.mt.queries.ui;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.swingx.HorizontalLayout;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * Shows where a query viewer is: at its queries, or at the result of one of them. From a result
 * the root can be clicked to go back to the queries.
 */
public class QueryBreadcrumb extends JPanel {

    private final QueryViewer viewer;
    private final JLabel root;
    private final JLabel separator;
    private final JLabel current;

    public QueryBreadcrumb(QueryViewer viewer, String rootTitle) {
        super(new HorizontalLayout(4));
        this.viewer = viewer;
        setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
        root = new JLabel(rootTitle);
        root.setFont(root.getFont().deriveFont(14f));
        root.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (!viewer.isShowingQueries()) {
                    viewer.showQueries();
                }
            }
        });
        separator = new JLabel("\u203a");
        separator.setFont(separator.getFont().deriveFont(14f));
        current = new JLabel();
        current.setFont(current.getFont().deriveFont(14f));
        add(root);
        add(separator);
        add(current);
        viewer.addPropertyChangeListener("showingQueries", evt -> update());
        viewer.addPropertyChangeListener("resultQuery", evt -> update());
        update();
    }

    private void update() {
        boolean atQueries = viewer.isShowingQueries();
        // The root looks and acts like a link only while a result is shown.
        root.setForeground(atQueries ? UIColorScheme.TABLE_FOREGROUND : UIColorScheme.PELRABEX_ORANGE_MEDIUM);
        root.setCursor(Cursor.getPredefinedCursor(atQueries ? Cursor.DEFAULT_CURSOR : Cursor.HAND_CURSOR));
        separator.setVisible(!atQueries);
        current.setVisible(!atQueries);
        current.setText(viewer.getResultQuery().map(q -> Objects.toString(q.getTitle(), "")).orElse(""));
        revalidate();
        repaint();
    }
}
