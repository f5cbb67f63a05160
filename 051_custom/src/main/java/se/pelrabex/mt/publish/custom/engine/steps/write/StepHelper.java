/*
 * Opens a buffered UTF-8 file writer, creating any missing parent directories first.
 */
package se.pelrabex.mt.publish.custom.engine.steps.write;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class StepHelper {
  public static Writer createWriter(File file) throws IOException {
    // mkdirs' result is ignored, so directories that already exist cause no error.
    file.getParentFile().mkdirs();
    return new BufferedWriter(
      new OutputStreamWriter(
        new FileOutputStream(file), "UTF-8"));
  }
}
