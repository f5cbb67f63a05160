/*
 * Supplies CSS style sheets built from HTML publish profiles. getStyleSheetInfo lists each profile
 * in the current workspace that an HTML publish service accepts, and falls back to one default
 * entry with ID -2 when it finds none. getStyleSheet maps an ID back to its CSS. The CSS comes
 * from running a bundled XSLT over html-profile/html-profile.xml, which parseProfileXML extracts
 * from the profile's zipped data, and the default goes the same way using a bundled profile.
 * Services and the store come in through the add/remove and bind/unbind methods and sit in
 * concurrent containers, so they may change while sheets are being read.
 */
package se.pelrabex.mt.publish.html.css;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

import se.pelrabex.extensions.publish.CSSStyleSheets;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.publish.html.PublishHTMLService;
import se.pelrabex.mt.tools.file.FileUtil;

public class MTPublishCSSProvider implements CSSStyleSheets
{
  /**
   * Sentinel ID for the built-in sheet; getStyleSheet checks it before any store lookup, so the
   * default is served even when no service or store is bound.
   */
  private final long defaultStyleSheedID = -2;
  /**
   * Loaded when the object is constructed; the only string read from it is the default sheet's
   * title.
   */
  private final ResourceBundle langBundle = ResourceBundle.getBundle("/resources/HTMLProfileStrings");

  /**
   * Copy-on-write set: each stream below iterates over a snapshot that concurrent add or remove
   * calls never disturb, and a service added twice is held once.
   */
  private final Set<PublishService> pubServices = new CopyOnWriteArraySet<>();
  /**
   * Null while no store is bound; code that reaches store.get() expects a store whenever an HTML
   * service is present.
   */
  private final AtomicReference<MTStore> store = new AtomicReference<>();

  protected void addPublishService(PublishService service)
  {
    pubServices.add(service);
  }

  protected void removePublishService(PublishService ps)
  {
    pubServices.remove(ps);
  }

  protected void bindStore(MTStore store)
  {
    this.store.set(store);
  }

  protected void unbindStore(MTStore store)
  {
    // Clears the reference whatever store is passed in.
    this.store.set(null);
  }

  @Override
  public Set<StyleSheetInfo> getStyleSheetInfo()
  {
    // Only one HTML service is used, chosen by findAny. Without one, the Optional is empty and
    // orElse supplies an empty set; otherwise each compatible profile becomes an entry carrying
    // its ID and title.
    Set<StyleSheetInfo> result =
      pubServices.stream()
                 .filter(service -> service instanceof PublishHTMLService)
                 .findAny()
                 .map(PublishHTMLService.class::cast)
                 .map(
                   htmlService ->
                     store.get().getCurrentWorkspace().createQuery().publishProfiles().selectAll().execute()
                          .getIterator(MutablePublishProfile.class).stream()
                          .filter(htmlService::isCompatible)
                          .map(this::createStyleSheetInfo)
                          .collect(Collectors.toSet())
                 )
                 .orElse(new HashSet<>());
    
    // An empty result, whether from no HTML service or no compatible profile, gets the single
    // default entry, so callers receive at least one sheet.
    if(result.isEmpty())
    {
      result.add(new StyleSheetInfo() {
        @Override
        public String getTitle()
        {
          return langBundle.getString("default.stylesheet.title");
        }

        @Override
        public long getID()
        {
          return defaultStyleSheedID;
        }
      });
    }
    return result;
  }
  
  @Override
  public Optional<String> getStyleSheet(long styleSheetID)
  {
    // For example, ID -2 returns CSS rendered from the bundled default profile, while any other ID
    // goes to the workspace query below.
    if(styleSheetID == defaultStyleSheedID)
    {
      return Optional.of(readDefaultCSS());
    }
    else
    {
      // Queries only the requested ID; the result is empty when no HTML service is bound or when
      // the profile is absent or not accepted by that service.
      return pubServices.stream()
                        .filter(service -> service instanceof PublishHTMLService)
                        .findAny()
                        .map(PublishHTMLService.class::cast)
                        .flatMap(htmlService ->
                                 store.get().getCurrentWorkspace().createQuery().publishProfiles().select(Arrays.asList(styleSheetID)).execute()
                                      .getIterator(MutablePublishProfile.class).stream()
                                      .filter(htmlService::isCompatible)
                                      .map(this::getCSSFrom)
                                      .findAny()
                                      .map(foo -> foo));
    }
  }
  private StyleSheetInfo createStyleSheetInfo(MutablePublishProfile profile)
  {
    return new StyleSheetInfo() {
      @Override
      public String getTitle()
      {
        return profile.getTitle();
      }

      @Override
      public long getID()
      {
        return profile.getID();
      }
    };
  }
  /**
   * Failures in reading, parsing or transforming are logged and rethrown unchecked, so
   * getStyleSheet passes them on instead of returning an empty result.
   */
  private String getCSSFrom(PublishProfile profile)
  {
    try
    {
      final Document profileXML = parseProfileXML(profile.getProfileData());
      if(profileXML.getElementsByTagName("description-theme").getLength() == 0)
        return readDefaultCSS(); //old style profile data without theme information
      return transformCSS(profileXML);
    }
    catch (Exception ex)
    {
      Logger.getLogger(MTPublishCSSProvider.class.getName()).log(Level.SEVERE, "failed to create css for editor", ex);
      throw new RuntimeException(ex);
    }
  }

  private String transformCSS(Document profileXML)
    throws Exception
  {
    StringWriter output = new StringWriter();

    // The XSL is read from the class path and a new Transformer is compiled on every call, so no
    // transformer is shared between calls; the stream is closed once the transform is done.
    try (InputStream xsltStream = getClass().getResourceAsStream(CONTENT_CSS_XSL))
    {
      Source xsltSource = new StreamSource(xsltStream);
      Transformer tf = TransformerFactory.newInstance().newTransformer(xsltSource);
      tf.transform(new DOMSource(profileXML), new StreamResult(output));
    }
    return output.toString();
  }

  private final static String HTML_PROFILE_XML = "html-profile/html-profile.xml";
  private final static String CONTENT_CSS_XSL  = "/resources/meta-xslt/mt.description.content.css.xsl";
  private final static String CONTENT_CSS = "pages/css/mt.description.content.css";

  private Document parseProfileXML(byte[] data)
    throws Exception
  {
    // The data must be a zip archive. Entries are scanned in order, and the first one named
    // exactly html-profile/html-profile.xml is parsed straight from the zip stream, which at that
    // point reads only that entry's content.
    try (ZipInputStream zipInput = new ZipInputStream(new ByteArrayInputStream(data)))
    {
      ZipEntry entry;
      // while entries
      while ((entry = zipInput.getNextEntry()) != null)
      {
        if (HTML_PROFILE_XML.equals(entry.getName()))
        {
          DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
          // profile data may come from imported files, so external entities are not resolved
          dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
          dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
          dbf.setExpandEntityReferences(false);
          return dbf.newDocumentBuilder().parse(zipInput);
        }
        // Skipped entries are closed so that getNextEntry moves on to the next entry header.
        zipInput.closeEntry();
      }
    }
    // Reached when no entry has the expected name, including an archive with no entries at all.
    throw new IllegalStateException("Could not find profile xml in publish profile.");
  }

  private String readDefaultCSS()
  {
    try
    {
      // Generated anew on each call, from bundled default-profile.zip, by the same parse and
      // transform path that stored profiles take.
      return transformCSS(parseProfileXML(FileUtil.readBytes(getClass().getResourceAsStream("/resources/default-profile.zip"))));
    }
    catch(Exception ex)
    {
      throw new RuntimeException("failed to create css (for editor) from default profile", ex);
    }
  }

  interface Foo
  {
    void transform(Reader source, String xsltResource, Writer out);
  }
}
