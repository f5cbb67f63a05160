/*
 * Builds image entities from the VertexImages section, then loads each image's pixels from a PNG
 * stored in the same zip archive. Each VertexImage element is complete from its attributes, so the
 * entity is created and registered in peek and read does nothing. After the base conversion
 * returns its map, readImageData fills in the image data on the same objects before the map is
 * returned.
 */
package se.pelrabex.mt.exp.converter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.xml.stream.XMLStreamException;

import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;

public class ImageConverter extends AbstractConverter<MTImage> {

  private ConverterDataTypes.Image image;

  public ImageConverter(MTStore store, ZipFile bmtFile, Map<String, MTLanguage> languages,
      ConverterLookup lookup) {
    super(store, bmtFile, "VertexImages", languages, lookup);
  }

  @Override
  public Map<String, MTImage> convertToEntities() throws XMLStreamException, IOException {
    Map<String, MTImage> map = super.convertToEntities();

    readImageData(map);
    return map;
  }

  @Override
  String getKey(MTImage entity) {
    return entity.getUUID();
  }

  @Override
  public void peek(String name, Map<String, String> attributes) {
    if ("VertexImage".equals(name)) {
      this.image = new ConverterDataTypes.Image();
      this.image.setUuid(attributes.get("uuid"));
      this.image.setName(attributes.get("name"));

      addToResult(this.image);
    }
  }

  @Override
  public void read(String name, Map<String, String> attributes, String value) {
  }

  private void readImageData(Map<String, MTImage> map) throws IOException {
    for (Map.Entry<String, MTImage> e : map.entrySet()) {
      String uuid = e.getKey();
      MTImage img = e.getValue();

      // The map key serves as the uuid in the entry name, so key "abc" looks up "images/abc.png";
      // an image without such an entry is left without image data.
      ZipEntry entry = getBmtFile().getEntry("images/" + uuid + ".png");

      if (entry != null) {
        InputStream in = getBmtFile().getInputStream(entry);

        try {
          // ImageIO.read returns null when no installed reader accepts the stream, and the finally
          // block closes the stream even if reading throws.
          img.setImageData(ImageIO.read(in));
        } finally {
          in.close();
        }
      }
    }
  }
}
