package se.pelrabex.mt.exp.ui;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.selectors.ContentSelector;
import se.pelrabex.mt.exp.Babel;
import se.pelrabex.mt.exp.ExportContent;
import se.pelrabex.mt.exp.ExportContent.ContentType;

/**
 * Delegates to a content selector.
 * 
 */
public class ExportContentSelector<T extends MTQuery> {
    private Class                       contentClass;
    private ContentSelector<? extends MTQuery> delegate;
    
    public ExportContentSelector(Class contentClass,
                                 ContentSelector<? extends MTQuery> delegate){
        this.contentClass = contentClass;
        this.delegate = delegate;
        delegate.setSelectionContext(Babel.getInstance()
            .getString("ExportContentSelector.context"));
    }
    
    public ContentSelector<? extends MTQuery> getDelegate(){
        return delegate;
    }
    
    @SuppressWarnings("unchecked")
    public void updateExportContent(ExportContent content){
        content.setQuery(contentClass, (MTQuery)delegate.getSelectedContent());
    }
    
    /**
     * Should this selector be shown to the user for the given content type?
     * @param contentType the type of content
     * @return true if it should be shown for the given content type
     */
    public boolean isShownToUser(ContentType contentType){
        return contentType == ContentType.CUSTOM;
    }

    public boolean hasOwnLeftBorder() {
        return contentClass.equals(MTLanguage.class);
    }
}
