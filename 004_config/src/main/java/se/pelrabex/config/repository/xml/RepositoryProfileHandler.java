/*
 * Ties the handling of a whole repository profile document to one RepositoryConfigurationImpl
 * fixed at construction. The constructor registers a child handler for each profile section:
 * allowed models, objects and relations, recommendations, font and color rules, symbol and frame
 * sizes, alternative symbols, swimlanes, grid, paper layouts, quickdraw, pattern and export data.
 * It also registers one OnOffHandler for each on/off setting. Copies made by newInstance share
 * that same profile, so every copy works on one configuration object.
 */
package se.pelrabex.config.repository.xml;

import se.pelrabex.config.Preference;
import se.pelrabex.config.repository.RepositoryConfigurationImpl;
import se.pelrabex.config.xml.ContainerContentHandler;
import se.pelrabex.config.xml.StackContentHandler;
import se.pelrabex.config.xml.StackContentHandlerHelper;

/**
 * ContentHandler connected to a RepositoryConfigurationImpl object. 
 */
public class RepositoryProfileHandler extends ContainerContentHandler {
    
    /**
     * The profile is fixed for this handler and every copy of it; getRepositoryProfile returns
     * this same object.
     */
    private final RepositoryConfigurationImpl profile;
    
    /**
     * Operating Constructor
     * 
     * @param stackHelper StackContentHandlerHelper
     * @param profile RepositoryConfigurationImpl connected to
     */
    public RepositoryProfileHandler(StackContentHandlerHelper stackHelper, 
            RepositoryConfigurationImpl profile) {
        super(stackHelper, RepositorySetting.REPOSITORY_PROFILE);
        this.profile = profile;

        addHandler(new AllowedModelsHandler(stackHelper));
        addHandler(new AllowedObjectsHandler(stackHelper));
        addHandler(new AllowedRelationsHandler(stackHelper));
        // This is the only child given the profile directly, because it writes recommendations
        // into it while parsing instead of in createImpl.
        addHandler(new RecommendationsHandler(stackHelper, profile));
        addHandler(new FontEditHandler(stackHelper));
        addHandler(new ColorProfileHandler(stackHelper));
        addHandler(new SymbolSizesHandler(stackHelper));
        addHandler(new FrameSizesHandler(stackHelper));
        addHandler(new DefaultAltSymbolsHandler(stackHelper));
        addHandler(new DisabledAltSymbolsHandler(stackHelper));
        addHandler(new SwimlanesHandler(stackHelper));
        addHandler(new GridSizeHandler(stackHelper));
        addHandler(new PaperLayoutsHandler(stackHelper));
        addHandler(new QuickdrawHandler(stackHelper));
        addHandler(new PatternHandler(stackHelper));
        addHandler(new ExportDataHandler(stackHelper));
        // The OnOffHandlers differ only in the setting key they are registered under, one per
        // on/off setting listed here.
        addHandler(new OnOffHandler(
                stackHelper, RepositorySetting.REFERENCE_ID));
        addHandler(new OnOffHandler(
                stackHelper, RepositorySetting.FORCE_REF_ID_ON_MODELS));
        addHandler(new OnOffHandler(
                stackHelper, RepositorySetting.FORCE_REF_ID_ON_SYMBOLS));
        addHandler(new OnOffHandler(
                stackHelper, RepositorySetting.PERMISSIONS));
        addHandler(new OnOffHandler(
                stackHelper, RepositorySetting.LANGUAGE));
        addHandler(new OnOffHandler(
                stackHelper, RepositorySetting.REVISIONS));
        addHandler(new OnOffHandler(
                stackHelper, RepositorySetting.EDIT_LOCKED_REVISIONS));
        addHandler(new OnOffHandler(
                stackHelper, RepositorySetting.CENTER_CENTER_EDGES));
        addHandler(new OnOffHandler(
                stackHelper, RepositorySetting.DOCUMENT_RESPONSIBLE));
        addHandler(new OnOffHandler(
                stackHelper, RepositorySetting.FORCEGRID));
        addHandler(new OnOffHandler(
                stackHelper, RepositorySetting.LAYERS));
        addHandler(new OnOffHandler(
                stackHelper, RepositorySetting.LISTS));
        addHandler(new OnOffHandler(
                stackHelper, RepositorySetting.BREAKDOWN_SYMBOLS));
        addHandler(new OnOffHandler(
                stackHelper, RepositorySetting.COPY_BREAKDOWN_ATTRIBUTES));
    }
     
    /**
     * Fills the connected profile instead of the given parent.
     * 
     * @param parent ignored
     */
    @Override
    public void createImpl(Preference parent) {
        fillImpl(profile);
    }
    
    /**
     * @return the associated RepositoryConfigurationImpl
     */
    public RepositoryConfigurationImpl getRepositoryProfile() {
        return profile;
    }

    /** 
     * Returns a new RepositoryProfileHandler
     * 
     * @return a RepositoryProfileHandler
     */
    @Override
    public StackContentHandler newInstance() {
        // The copy reuses the same stackHelper and the same profile, so no new configuration
        // object is created.
        return new RepositoryProfileHandler(stackHelper, profile);
    }
}
