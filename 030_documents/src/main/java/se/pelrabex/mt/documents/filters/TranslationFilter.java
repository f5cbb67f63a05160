/*
 * Defines a document filter type whose filters restrict a query to documents that have missing
 * translations. It keeps no state of its own, so init and dispose do nothing, and every filter it
 * creates behaves the same: no editor, an empty filter string, and the type's localized title as
 * its display text. Title and icon come from the shared strings bundle and the icon URL scheme.
 */
package se.pelrabex.mt.documents.filters;

import java.util.Optional;
import java.util.ResourceBundle;

import javax.swing.Icon;

import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.store.query.FilterEditorType;
import se.pelrabex.extensions.store.query.MTDocumentQuery;
import se.pelrabex.mt.documents.MTDocumentSource;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class TranslationFilter
    extends AbstractFilterType
{
    /**
     * Loaded once when the class is initialised; if the bundle cannot be found, ResourceBundle
     * throws MissingResourceException at that point.
     */
    private static final ResourceBundle langBundle = ResourceBundle.getBundle("/DocumentStrings");

    public TranslationFilter (final MTDocumentSource source)
    {
        super (source);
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
        return "mt.filter.translation";
    }

    @Override
    public String getTitle()
    {
        return langBundle.getString ("TranslationFilter.title");
    }

    @Override
    public Optional<Icon> getIcon()
    {
        return Optional.of (new HiDpiIcon (URLS.createURL ("icon:t24/environment.png")));
    }

    @Override
    public AbstractFilter createFilter()
    {
        return createFilter (null);
    }

    /**
     * The filter string is ignored because the filter carries no parameters; createFilter() passes
     * null and gets the same kind of filter.
     */
    @Override
    public AbstractFilter createFilter (final String filterString)
    {
        return new TranslationFilterImpl (this);
    }

    private class TranslationFilterImpl
        extends AbstractFilter
    {
        private final TranslationFilter filterType;

        public TranslationFilterImpl (final TranslationFilter filterType)
        {
            super (false);

            this.filterType = filterType;
        }

        @Override
        public MTDocumentQuery apply (final MTDocumentQuery query)
        {
            return query.withMissingTranslations();
        }

        @Override
        public DocumentFilterType getFilterType()
        {
            return filterType;
        }

        @Override
        public String getFilterString()
        {
            return "";
        }

        @Override
        public String getFilterRepresentation()
        {
            return TranslationFilter.this.getTitle();
        }

        @Override
        public boolean isFiltering()
        {
            // Always active, since adding the missing-translations condition is the only thing
            // this filter does.
            return true;
        }

        @Override
        public FilterEditorType getEditorType()
        {
            return FilterEditorType.NONE;
        }
    }
}
