package se.pelrabex.extensions.publish;

import java.util.Optional;
import java.util.Set;

/**
 * The style sheets that published web sites can use.
 */
public interface CSSStyleSheets {

    interface StyleSheetInfo {

        long getID();

        String getTitle();
    }

    Set<StyleSheetInfo> getStyleSheetInfo();

    /**
     * @return the CSS text of the style sheet, or empty if there is no such style sheet
     */
    Optional<String> getStyleSheet(long styleSheetID);
}
