package se.pelrabex.extensions.live;

/**
 * A link that a LiveViewLinkProvider adds to a model or an object of a Live publication.
 *
 * @param icon an "icon:" path, an absolute path or URL, or the name of an icon of the provider
 */
public record LiveViewLink(String title, String url, String icon, boolean openInNewWindow, boolean openInTop) {
}
