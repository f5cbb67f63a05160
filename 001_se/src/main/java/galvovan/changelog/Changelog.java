package galvovan.changelog;

import galvovan.Application;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

import se.pelrabex.mt.tools.Version;

/**
 * The releases read from the changelog XML.
 * <p>
 * The changelog XML is fetched from the web server for the major and minor version of the application.
 */
public class Changelog implements ChangelogSAXHandler.ReleaseCallback {
   private final List<Release> releases = new ArrayList<>();

   public Changelog() throws ParserConfigurationException, SAXException, IOException {
      SAXParserFactory parserFactor = SAXParserFactory.newInstance();
      // The changelog is fetched remotely, so external entities and DTDs are not resolved
      parserFactor.setFeature("http://xml.org/sax/features/external-general-entities", false);
      parserFactor.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      parserFactor.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      SAXParser parser = parserFactor.newSAXParser();
      ChangelogSAXHandler handler = new ChangelogSAXHandler(this);
      Version version = Application.getVersion();
      // Only major and minor go into the file name, so every patch release of one minor version
      // reads the same changelog. Network and parse failures are thrown from this constructor.
      URL url = new URL(String.format("https://changelog.example/changelog-%d.%d.xml", version.getMajor(), version.getMinor()));
      parser.parse(url.openStream(), handler);
      // Sorts by revision, highest first, which getReleases() promises. Releases with equal
      // revisions keep their parse order because Collections.sort is stable.
      Collections.sort(releases, (o1, o2) -> o1.getRevision() < o2.getRevision() ? 1 : o1.getRevision() == o2.getRevision() ? 0 : -1);
   }

   @Override
   public void addRelease(Release release) {
      releases.add(release);
   }

   /**
    * Gets all releases of the changelog, the newest revision first.
    * <p>
    * To get from a specific release revision to the newest use {@link #getReleases(int)}.
    *
    * @return A list of releases
    * @see #getReleases(int, int)
    */
   public List<Release> getReleases() {
      // Returns the backing list, not a copy.
      return releases;
   }

   /**
    * Get the releases from a specific release revision.
    *
    * @param fromRev revision of the application
    * @return a List of {@link Release}
    */
   public List<Release> getReleases(int fromRev) {
      return getReleases(fromRev, Integer.MAX_VALUE);
   }

   /**
    * Gets the releases from specific release revision until a specific application revision.
    *
    * @param fromRev revision of the application from
    * @param toRev   revision of the application until
    * @return a List of {@link Release}
    */
   public List<Release> getReleases(int fromRev, int toRev) {
      List<Release> ret = new ArrayList<>();
      // fromRev is exclusive and toRev inclusive. With fromRev 10 and toRev 12, the result holds
      // 12 and 11 but not 10, still newest first.
      releases.stream().filter(release -> release.getRevision() > fromRev && release.getRevision() <= toRev).forEach(ret::add);
      return ret;
   }

}
