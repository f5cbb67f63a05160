package se.pelrabex.extensions.publish.custom.settings;

import java.util.List;

/**
 * The settings part of a custom publish configuration: what content is published.
 */
public interface ConfigSettings {

    ConfigContentSelection getModelSelection();

    ConfigContentSelection getSymbolSelection();

    ConfigContentSelection getDocumentSelection();

    List<ConfigContentFilter> getContentFilters();

    ConfigContentAlwaysInclude getAlwaysInclude();

    ConfigContentLayers getLayers();

    boolean isShowModelPrefix();

    boolean isShowObjectPrefix();

    boolean isShowDocumentPrefix();
}
