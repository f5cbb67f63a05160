/*
 * Maps each style option to a stylesheet file name and classpath path; DEFAULT resolves to
 * /style/default-style.css.
 */
package se.pelrabex.reportgenerator.api;

public enum StyleProfile {
    DEFAULT("default-style.css"),
    OTHER("other-style.css");

    final String styleName;

    StyleProfile(String styleName){
        this.styleName = styleName;
    }

    public String getStyleName() {
        return styleName;
    }

    public String getCssPath() {
        return "/style/" + styleName;
    }
}
