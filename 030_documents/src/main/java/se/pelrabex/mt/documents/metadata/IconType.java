/*
 * Image metadata for a document's icon, shown in the TITLE column at 16 pixels. extract rewrites
 * the stored icon URL to its 16-pixel variant before returning it. store saves the given URL
 * unchanged, so the stored size is kept.
 */
package se.pelrabex.mt.documents.metadata;

import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.pelrabex.extensions.documents.InputDescriptor;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.mt.documents.MTDocumentSource;
import se.pelrabex.mt.tools.URLS;

public class IconType extends AbstractMetaDataType<MetaData.ImageValue>
    implements MetaDataType.ImageMetaDataType {

  private static final ResourceBundle langBundle = ResourceBundle.getBundle("/DocumentStrings");

  public IconType(MTDocumentSource documentSource) {
    super(documentSource, MetaData.ImageValue.class, langBundle.getString("Icon.title"));
  }

  @Override
  public String getID() {
    return "mt.icon";
  }

  @Override
  public ColumnType getColumnType() {
    return ColumnType.TITLE;
  }

  @Override
  public Optional<InputDescriptor.ImageDescriptor> getInputDescriptor() {
    return Optional.of(InputDescriptor.image(this).imageSize(16).build());
  }

  @Override
  public MetaData.ImageValue extract(MTDocument source) {
    return new MetaData.ImageValue(this, resizeIcon(source.getIcon(), 16));
  }

  @Override
  public void store(MTDocument source, MetaData.ImageValue data) {
    source.setIcon(data.getData());
  }

  // Replaces the size segment (e.g. t24, o32) of an "icon:" URL with the given size.
  private static URL resizeIcon(URL iconUrl, int size) {
    String url = iconUrl.toExternalForm();
    // Each pattern needs a t or o followed by exactly two digits and must match the whole URL. For
    // size 16, icon:t24/tag.png becomes icon:t16/tag.png and icon:o32/x.png becomes
    // icon:o16/x.png.
    String regexT = "(icon:)(t\\d\\d)(/.*)";
    String regexO = "(icon:)(o\\d\\d)(/.*)";
    Matcher matcherT = Pattern.compile(regexT).matcher(url);
    Matcher matcherO = Pattern.compile(regexO).matcher(url);
    String resultURL;
    // Any other URL, such as one with a one-digit or three-digit size, is passed through
    // unchanged.
    if (matcherT.matches())
      resultURL = matcherT.replaceFirst("$1t" + size + "$3");
    else if (matcherO.matches())
      resultURL = matcherO.replaceFirst("$1o" + size + "$3");
    else
      resultURL = url;
    return URLS.createURL(resultURL);
  }
}
