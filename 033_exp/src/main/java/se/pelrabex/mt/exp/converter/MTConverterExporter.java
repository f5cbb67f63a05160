/*
 * Exports a store through MTExporter to a new file, taking the config from a source zip archive
 * instead of building it from the store. writeConfig copies that archive's config.xml entry into
 * the output archive as UTF-8 text.
 */
package se.pelrabex.mt.exp.converter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.xml.XMLSerializerFactory;
import se.pelrabex.mt.exp.MTExporter;

public class MTConverterExporter extends MTExporter {
  private ZipFile bmtFile;

  public MTConverterExporter(File newFile, ConverterExportContent content, MTStore store, XMLSerializerFactory xmlFactory) {
    super(store, content, xmlFactory);
    setExportFile(newFile);
    bmtFile = content.getBMTFile();
  }

  @Override
  protected void writeConfig() throws IOException {
    ZipEntry entry = bmtFile.getEntry("config.xml");
    // Without a config.xml entry in the source archive, this method writes no config entry at all.
    if (entry != null) {
      BufferedReader r = new BufferedReader(new InputStreamReader(bmtFile.getInputStream(entry), "utf-8"));
      try {
      BufferedWriter w = new BufferedWriter(new OutputStreamWriter(getArchive().nextEntry("config.xml"), "utf-8"));
      String line = null;
      // Copying line by line re-ends every line with the platform line separator, including the
      // last one.
      while ((line = r.readLine()) != null) {
        w.write(line);
        w.newLine();
      }
      // Flushing before closeEntry makes sure buffered text reaches the entry before it is closed.
      w.flush();
      getArchive().closeEntry();
      } finally {
        r.close();
      }
    }
  }

}
