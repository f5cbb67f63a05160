/*
 * Defines a filter type that keeps only documents changed since a point in time. createFilter
 * builds an inner filter whose instant starts as the current time cut to whole seconds, or is
 * parsed from a filter string of epoch milliseconds. apply passes that instant to
 * DocumentFilterBuilder.withChangesSince. getFilterString writes the instant back as the same
 * millisecond count, so a saved string rebuilds the same filter.
 */
package se.pelrabex.mt.backend.ejb.beans.documents.filters;

import java.awt.Font;
import java.text.DateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.Optional;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.store.query.FilterEditorType;
import se.pelrabex.mt.backend.ejb.beans.documents.HiDpiIcon;
import se.pelrabex.mt.backend.ejb.beans.documents.MTDocumentSource;
import se.pelrabex.mt.tools.URLS;

public class ChangedSinceFilter extends AbstractFilterType
{
   private static final ResourceBundle langBundle =
         ResourceBundle.getBundle("DocumentStrings");

   public ChangedSinceFilter(MTDocumentSource source)
   {
      super(source);
   }

   @Override
   public void init()
   {
   }

   @Override
   public void dispose()
   {
   }

   @Override
   public String getID()
   {
      return "mt.filter.changedSince";
   }

   @Override
   public String getTitle()
   {
      return langBundle.getString("ChangedSinceFilter.title");
   }

   public Optional<Icon> getIcon()
   {
      return Optional.of(new HiDpiIcon(URLS.createURL("icon:t24/calendar_clock.png")));
   }

   @Override
   public AbstractFilterType.AbstractFilter createFilter()
   {
      // With a null string the filter keeps its default instant of now, so a new filter already
      // filters from the moment it is created.
      return createFilter(null);
   }

   @Override
   public AbstractFilterType.AbstractFilter createFilter(String filterString)
   {
      return new ChangedSinceFilterImpl(filterString, this);
   }

   private class ChangedSinceFilterImpl extends AbstractFilterType.AbstractFilter
   {
      /**
       * Short date style for the default locale; only getFilterRepresentation uses it.
       */
      private final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
      private final ChangedSinceFilter filterType;
      /**
       * Starts at creation time truncated to seconds, e.g. 12:34:56.789 becomes 12:34:56.000; the
       * constructor replaces it when a filter string is given.
       */
      private Instant instant = Instant.now().truncatedTo(ChronoUnit.SECONDS);

      public ChangedSinceFilterImpl(String filter, ChangedSinceFilter filterType)
      {
         // false marks this filter as not a quick filter.
         super(false);
         this.filterType = filterType;
         
         if(filter != null)
         {
            // The string holds epoch milliseconds, e.g. "60000" is one minute after the epoch; a
            // non-numeric string makes Long.parseLong throw NumberFormatException out of the
            // constructor.
            instant = Instant.ofEpochMilli(Long.parseLong(filter));
         }
      }

      @Override
      public DocumentFilterBuilder apply(DocumentFilterBuilder builder)
      {
         return builder.withChangesSince(instant);
      }

      @Override
      public DocumentFilterType getFilterType()
      {
         return filterType;
      }

      public String getFilterString()
      {
         // Reverses the constructor's parse, so createFilter(getFilterString()) restores the same
         // instant to the millisecond.
         return instant == null ? null : Long.toString(instant.toEpochMilli());
      }

      public String getFilterRepresentation()
      {
         // Shows the title followed by the instant as a short date, so the time of day does not
         // appear.
         String s = ChangedSinceFilter.this.getTitle() + ": ";
         if(instant != null) s+= dateFormat.format(Date.from(instant));
         return s;
      }

      @Override
      public boolean isFiltering()
      {
         return instant != null;
      }

      public FilterEditorType getEditorType()
      {
         return FilterEditorType.CUSTOM;
      }

      public DocumentFilter.FilterEditor createCustomEditor(Font defaultFont, Runnable onChange, Optional<Runnable> disposer)
      {
         return new DocumentFilter.FilterEditor()
         {
            public JComponent getEditorComponent()
            {
               throw new RuntimeException("Not yet implemented");
            }

            public void onHide()
            {
               throw new RuntimeException("Not yet implemented");
            }
            
            // Moves the chosen date to midnight in the default time zone and stores it as the
            // filter instant; the milliseconds of the given date are kept as they are.
            private void setDate(Date date)
            {
               Calendar cal = Calendar.getInstance();
               cal.setTime(date);
               cal.set(Calendar.HOUR_OF_DAY, 0);
               cal.set(Calendar.MINUTE, 0);
               cal.set(Calendar.SECOND, 0);
               instant = cal.toInstant();
            }

         };
      }
   }
}
