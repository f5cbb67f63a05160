/*
 * Context panel for symbol searches with no controls of its own; getContext always returns null,
 * so SymbolSearchModel gets a null context.
 */
package se.pelrabex.mt.selectors.single;

import se.pelrabex.extensions.store.MTRepository;

public class SymbolSearchPanel extends SearchPanel<Object>  {

    private final MTRepository repository;
    
    public SymbolSearchPanel(MTRepository repository) {
        this.repository = repository;
        reload();
    }
    
    @Override
    public void clearContext() {
        reload();
    }
    
    @Override
    public Object getContext() {
        return null;
    }
    
    private void reload() {
    }

}
