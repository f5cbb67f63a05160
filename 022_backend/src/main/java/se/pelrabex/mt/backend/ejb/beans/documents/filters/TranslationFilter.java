/*
 * Offers a filter type with no options: each filter it creates asks the builder for documents with
 * missing translations. It keeps no state, so init and dispose do nothing, and createFilter
 * ignores any filter string it is given.
 */
package se.pelrabex.mt.backend.ejb.beans.documents.filters;

import java.util.Optional;
import java.util.ResourceBundle;

import javax.swing.Icon;

import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.store.query.FilterEditorType;
import se.pelrabex.mt.backend.ejb.beans.documents.HiDpiIcon;
import se.pelrabex.mt.backend.ejb.beans.documents.MTDocumentSource;
import se.pelrabex.mt.tools.URLS;

public class TranslationFilter extends AbstractFilterType {

  private static final ResourceBundle langBundle =
      ResourceBundle.getBundle("DocumentStrings");

  public TranslationFilter(MTDocumentSource source) {
    super(source);
  }

  @Override
  public void init() {
    // No initialization required
  }

  @Override
  public void dispose() {
    // No cleanup required
  }

  @Override
  public String getID() {
    return "mt.filter.translation";
  }

  @Override
  public String getTitle() {
    return langBundle.getString("TranslationFilter.title");
  }

  public Optional<Icon> getIcon() {
    return Optional.of(new HiDpiIcon(URLS.createURL("icon:t24/environment.png")));
  }

  @Override
  public AbstractFilter createFilter() {
    return createFilter(null);
  }

  @Override
  public AbstractFilter createFilter(String filterString) {
    // The string is ignored because there is nothing to restore; getFilterString returns "", so a
    // saved filter is rebuilt the same way.
    return new TranslationFilterImpl(this);
  }

  private class TranslationFilterImpl extends AbstractFilter {

    /**
     * Kept only so getFilterType can report the creating type.
     */
    private final TranslationFilter filterType;

    public TranslationFilterImpl(TranslationFilter filterType) {
      super(false);
      this.filterType = filterType;
    }

    @Override
    public DocumentFilterBuilder apply(DocumentFilterBuilder builder) {
      return builder.withMissingTranslations();
    }

    @Override
    public DocumentFilterType getFilterType() {
      return filterType;
    }

    public String getFilterString() {
      return "";
    }

    public String getFilterRepresentation() {
      // Just the title, since the filter carries no selected values to list.
      return TranslationFilter.this.getTitle();
    }

    @Override
    public boolean isFiltering() {
      // Always true, so whenever this filter is present the builder is asked for missing
      // translations.
      return true;
    }

    public FilterEditorType getEditorType() {
      // NONE because there are no keys or values to edit.
      return FilterEditorType.NONE;
    }

  }

}
