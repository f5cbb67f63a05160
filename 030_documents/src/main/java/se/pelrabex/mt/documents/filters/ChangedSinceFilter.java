/*
 * Filters documents to those changed since a chosen day. The type creates filter instances that
 * each hold a Date, save it as epoch milliseconds and pass it to the query's withChangesSince in
 * apply. A custom Swing editor shows a date picker. When the editor hides, the picked date is set
 * to midnight in the default time zone, written back into the filter, and onChange is run so the
 * caller can apply the query again.
 */
package se.pelrabex.mt.documents.filters;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Optional;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jdesktop.swingx.HorizontalLayout;
import org.jdesktop.swingx.JXDatePicker;

import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.store.query.FilterEditorType;
import se.pelrabex.extensions.store.query.MTDocumentQuery;
import se.pelrabex.mt.documents.MTDocumentSource;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class ChangedSinceFilter
  extends AbstractFilterType {

  private static final ResourceBundle langBundle = 
      ResourceBundle.getBundle("/DocumentStrings");
  
  public ChangedSinceFilter(MTDocumentSource source) {
    super(source);
  }
  
  @Override
  public void init() {}

  @Override
  public void dispose() {}
  
  @Override
  public String getID() {
    return "mt.filter.changedSince";
  }

  @Override
  public String getTitle() {
    return langBundle.getString("ChangedSinceFilter.title");
  }

  @Override
  public Optional<Icon> getIcon() {
    return Optional.of(new HiDpiIcon(URLS.createURL("icon:t24/calendar_clock.png")));
  }

  @Override
  public AbstractFilterType.AbstractFilter createFilter() {
    return createFilter(null);
  }

  @Override
  public AbstractFilterType.AbstractFilter createFilter(String filterString) {
    return new ChangedSinceFilterImpl(filterString, this);
  }

  private class ChangedSinceFilterImpl
      extends AbstractFilterType.AbstractFilter {
    
    private final DateFormat dateFormat =
        DateFormat.getDateInstance(DateFormat.SHORT);
    private final ChangedSinceFilter filterType;
    /**
     * Defaults to now; null means no date is chosen, which turns the filter off and makes
     * getFilterString return null.
     */
    private Date date = new Date();
    private JXDatePicker datePicker;
    
    public ChangedSinceFilterImpl(String filter, ChangedSinceFilter filterType) {
      super(false);
      this.filterType = filterType;
      if (filter != null) {
        // The string is epoch milliseconds as written by getFilterString, e.g. "86400000" gives
        // one day after the epoch; a non-numeric string throws NumberFormatException.
        date = new Date(Long.parseLong(filter));
      }
    }

    @Override
    public MTDocumentQuery apply(MTDocumentQuery query) {
      return query.withChangesSince(date);
    }

    @Override
    public DocumentFilterType getFilterType() {
      return filterType;
    }

    @Override
    public String getFilterString() {
      return date == null ? null : Long.toString(date.getTime());
    }

    @Override
    public String getFilterRepresentation() {
      // Gives the title, then ": ", then the date in the locale's short format; with a null date
      // only the title and colon remain.
      String s = ChangedSinceFilter.this.getTitle() + ": ";
      if (date != null) {
        s += dateFormat.format(date);
      }
      return s;
    }

    @Override
    public boolean isFiltering() {
      return date != null;
    }

    @Override
    public FilterEditorType getEditorType() {
      return FilterEditorType.CUSTOM;
    }
    
    @Override
    public DocumentFilter.FilterEditor createCustomEditor(Font defaultFont, 
                                                          Runnable onChange,
                                                          Optional<Runnable> disposer) {
      return new DocumentFilter.FilterEditor() {
        @Override
        public JComponent getEditorComponent() {
          JPanel content = new JPanel(new HorizontalLayout());
          Calendar cal = Calendar.getInstance();
          // Each call builds a new picker and overwrites the field, so onHide reads the picker
          // created last; getEditorComponent has to run before onHide.
          datePicker = new JXDatePicker();
          datePicker.setDate(date);
          // The picker shows year-month-day text, which differs from the locale short format used
          // in getFilterRepresentation.
          datePicker.setFormats(new DateFormat[] {new SimpleDateFormat("yyyy-MM-dd")});
          datePicker.setFont(datePicker.getFont().deriveFont(14f));
          datePicker.getMonthView().setMonthStringBackground(UIColorScheme.PELRABEX_ORANGE_MEDIUM);
          datePicker.getMonthView().setSelectionBackground(Color.decode("#E4E4E4"));
          datePicker.getMonthView().setTodayBackground(Color.WHITE);
          datePicker.setBorder(null);
          // When the month view loses focus, the optional disposer runs if one was given, so the
          // caller can close the editor.
          datePicker.getMonthView().addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
              disposer.ifPresent(Runnable::run);
            }
          });
          content.add(datePicker);
         
          return content;
        }

        @Override
        public void onHide() {
          // The date is stored before onChange runs, so the callback sees the new value.
          setDate(datePicker.getDate());
          onChange.run();
        }
        
        private void setDate(Date date) {
          // A cleared picker yields null, which switches the filter off.
          if (date == null) {
            ChangedSinceFilterImpl.this.date = null;
            return;
          }
          // Hour, minute and second are zeroed in the default time zone so the filter starts at
          // the beginning of the chosen day, e.g. 14:35:20 becomes 00:00:00 on the same date.
          Calendar cal = Calendar.getInstance();
          cal.setTime(date);
          cal.set(Calendar.HOUR_OF_DAY, 0);
          cal.set(Calendar.MINUTE, 0);
          cal.set(Calendar.SECOND, 0);
          ChangedSinceFilterImpl.this.date = cal.getTime();
        }
      };
    }

  }
  
}
