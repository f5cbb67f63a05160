/*
 * Resolves references made during an XSLT transformation, such as imports and document() calls, to
 * files under the output directory set beforehand. The base URI is ignored; with no directory set,
 * href is used as a path on its own.
 */
package se.pelrabex.mt.publish.custom.engine;

import java.io.File;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

public class ExportResolver implements URIResolver
{

  private File outputDirectory;

  public void setOutputDirectory(File file)
  {
    outputDirectory = file;
  }

  @Override
  public Source resolve(String href, String base)
          throws TransformerException
  {
    if (href.startsWith("xml://")) {
      // Let the default resolver handle xml:// URIs
      return null;
    }
    File file = new File(outputDirectory, href);
    return new StreamSource(file);
  }

}
