/*
 * Holds one day and applies it to date-filter queries through withChangesSince, passing other
 * queries through unchanged. The day is read back from a query with changes-since on, or set in a
 * date picker popup. The picked day is taken when the popup hides, and a change fires only if it
 * differs from the current day.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Optional;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jdesktop.swingx.HorizontalLayout;
import org.jdesktop.swingx.JXDatePicker;

import se.pelrabex.extensions.store.query.MTDateFilterQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.filters.editors.DefaultFilterEditor;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * Narrows a query to what was changed on or after a chosen day. The day starts as today.
 */
public class ChangedSinceFilter extends AbstractQueryFilter {

    /**
     * Short date style in the default locale, used for the editor label; the picker itself shows
     * yyyy-MM-dd.
     */
    private final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    private final DefaultFilterEditor editor;
    /**
     * Held at midnight so that two picks on the same day compare equal.
     */
    private Date date = startOfDay(new Date());

    public ChangedSinceFilter(Context context) {
        super(context);
        editor = DefaultFilterEditor.fromEditorSupplier(this::createEditor);
        // Fills the label before the editor is first shown.
        updateEditor();
    }

    @Override
    public String getName() {
        return Babel.getInstance().getString("ChangedSinceFilter.name");
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.of(Babel.getInstance().getString("ChangedSinceFilter.description"));
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/calendar_clock.png"));
    }

    @Override
    public boolean isApplicable(MTQuery query) {
        return query instanceof MTDateFilterQuery;
    }

    @Override
    public boolean isApplied(MTQuery query) {
        return query.getState().isWithChangesSince();
    }

    @Override
    public void loadFromQuery(MTQuery query) {
        // A query without a changes date keeps the current day, and the label is refreshed either
        // way.
        if (isApplied(query) && query.getState().getChangesDate() != null) {
            date = query.getState().getChangesDate();
        }
        updateEditor();
    }

    @Override
    public MTQuery apply(MTQuery query) {
        return query instanceof MTDateFilterQuery ? ((MTDateFilterQuery) query).withChangesSince(date) : query;
    }

    @Override
    public JComponent getFilterComponent() {
        return editor;
    }

    private DefaultFilterEditor.EditorPopup createEditor() {
        // One picker serves both the popup component and onHide, so onHide reads the day the user
        // chose there.
        JXDatePicker datePicker = new JXDatePicker();
        return new DefaultFilterEditor.EditorPopup() {
            @Override
            public JComponent getPopupComponent(Optional<Runnable> closeCallback) {
                JPanel content = new JPanel(new HorizontalLayout());
                // Reset to the current day each time the popup component is built.
                datePicker.setDate(date);
                datePicker.setFormats(new DateFormat[] {new SimpleDateFormat("yyyy-MM-dd")});
                datePicker.setFont(datePicker.getFont().deriveFont(14f));
                datePicker.getMonthView().setMonthStringBackground(UIColorScheme.PELRABEX_ORANGE_MEDIUM);
                datePicker.getMonthView().setSelectionBackground(Color.decode("#E4E4E4"));
                datePicker.getMonthView().setTodayBackground(Color.WHITE);
                datePicker.setBorder(null);
                // Losing focus on the month view closes the popup through the callback, if one was
                // given.
                datePicker.getMonthView().addFocusListener(new FocusAdapter() {
                    @Override
                    public void focusLost(FocusEvent e) {
                        closeCallback.ifPresent(Runnable::run);
                    }
                });
                content.add(datePicker);
                return content;
            }

            @Override
            public void onHide() {
                // The day the picker shows when the popup closes is taken, if it differs.
                if (datePicker.getDate() != null) {
                    Date picked = startOfDay(datePicker.getDate());
                    // picked is truncated to midnight before Date.equals compares the exact
                    // milliseconds.
                    if (!picked.equals(date)) {
                        date = picked;
                        updateEditor();
                        fireChange();
                    }
                }
            }
        };
    }

    private void updateEditor() {
        editor.setText(getName() + ": " + dateFormat.format(date));
        // Always marked active, since apply narrows every date-filter query by the day.
        editor.setActive(true);
    }

    /**
     * Truncates to midnight in the default time zone: 14:30 on some day becomes 00:00:00.000 of
     * that same day.
     */
    private static Date startOfDay(Date d) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
