/*
 * Base for the filter types: each type keeps the document source it was built with and creates
 * filters that rewrite a document query in apply. Here init and dispose do nothing, so a subclass
 * overrides them only when it must load or release something.
 */
package se.pelrabex.mt.documents.filters;

import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.store.query.MTDocumentQuery;
import se.pelrabex.mt.documents.MTDocumentSource;

public abstract class AbstractFilterType
  implements DocumentFilterType {
  
  public abstract static class AbstractFilter
    implements DocumentFilter {
    
    /**
     * Fixed when the subclass constructor calls super; the date, root and group filters pass
     * false, and the type filter passes true.
     */
    private final boolean isQuickFilter;
    
    public AbstractFilter(boolean isQuickFilter) {
      this.isQuickFilter = isQuickFilter;
    }
    
    public abstract MTDocumentQuery apply(MTDocumentQuery query);
    
    public boolean isQuickFilter() {
      return isQuickFilter;
    }
    
  }
  
  private final MTDocumentSource documentSource;
  
  public AbstractFilterType(MTDocumentSource documentSource) {
    this.documentSource = documentSource;
  }
  
  @Override
  public MTDocumentSource getDocumentSource() {
    return documentSource;
  }
  
  public void init() {}

  public void dispose() {}
  
  @Override
  public abstract AbstractFilter createFilter();
  
  @Override
  public abstract AbstractFilter createFilter(String filterStr);
  
}
