/*
 * Writes a model diagram to an image file, either SVG or PNG, and reports the displayed size for
 * placing it in the report. Each createPicture call first records the requested visible layers,
 * which the property helpers then read, so that value is shared state between the public method
 * and the exporters. The exporter is chosen by MIME type from the injected map. Report settings
 * decide shadows and whether one exporter decorator is disabled. Sizes come from the model bounds
 * measured from the origin and are scaled down to fit the given limits.
 */
package se.pelrabex.mt.publish.report.generator.template.view.impl;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerTypeHeader;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.measurement.Unit;
import se.pelrabex.mt.publish.report.generator.template.view.IPictureBlockView;
import se.pelrabex.mt.publish.report.generator.template.view.IViewRenderer;
import se.pelrabex.mt.publish.report.generator.template.view.Picture;
import se.pelrabex.mt.publish.report.settings.ReportSettings;
import se.pelrabex.mt.publish.report.settings.layout.LayoutsPart;
import se.pelrabex.mt.publish.report.theme.ThemePart;
import se.pelrabex.mt.tools.file.TempDirectory;

/**
 * View for model rendered out as an <i>image</i>. In the following documentation
 * the term <i>image</i> is used for a generic image content so any supported
 * {@link ModelImageExporter} should fit.
 */
public class ModelImageView implements IPictureBlockView {
  private final MTCompleteModel model;
  private final Map<String, ModelImageExporter> exportersByMime;
  private final Path dir;
  private final MTLanguage language;
  private final Collection<MTLayerTypeHeader> layers;
  private final ReportSettings settings;
  /**
   * Layer list for the current createPicture call, or null. It is overwritten on every call, so it
   * only applies to the picture being created.
   */
  private String visibleLayers;

  /**
   * Constructs the view
   *
   * @param exportersByMime image exporters that can be used to generate image
   * content
   * @param dir generator working directory
   * @param language layout language
   * @param model model
   * @param layers visible layers, if <code>null</code> (or empty) all layers are
   * visible
   * @param settings report settings
   */
  public ModelImageView(Map<String, ModelImageExporter> exportersByMime, Path dir,
    MTLanguage language, MTCompleteModel model,
    Collection<MTLayerTypeHeader> layers, ReportSettings settings) {
    this.language = language;
    this.dir = dir;
    this.exportersByMime = exportersByMime;
    this.model = model;
    this.layers = layers;
    this.settings = settings;
  }

  /**
   * The view has no child views, so rendering is only the enter and exit pair for this view.
   */
  @Override
  public void render(IViewRenderer renderer) throws Exception {
    renderer.enter(this);
    renderer.exit(this);
  }

  @Override
  public Picture createPicture(Path imgDir, String mimeType, Length maxWidth,
    Length maxHeight, String visibleLayers) throws IOException {
    this.visibleLayers = visibleLayers;
    // Any MIME type other than SVG, including unknown ones, produces a PNG.
    if ("image/svg+xml".equals(mimeType)) {
      return createModelSVG(imgDir, maxWidth, maxHeight);
    } else {
      return createModelPNG(imgDir, maxWidth, maxHeight);
    }
  }

  @Override
  public Picture createPicture(Path imgDir, String mimeType, Length maxWidth,
    Length maxHeight) throws IOException {
    // Passing null makes setLayerProperty fall back to the UUIDs of the constructor's layers.
    return createPicture(imgDir, mimeType, maxWidth, maxHeight, null);
  }

  private Picture createModelSVG(Path imgDir, Length maxWidth,
    Length maxHeight) throws IOException {
    ModelImageExporter exp = exportersByMime.get("image/svg+xml");
    // With no SVG exporter registered, the error is logged and null is returned, so no file is
    // written.
    if (exp == null) {
      Logger.getLogger(ModelImageView.class.getName()).log(Level.SEVERE,
        "No image exporter for SVG registered");
      return null;
    }

    // Five pixels are added to each bound dimension, and width and height then include the x and y
    // offsets, so the image covers everything from the origin to the far edge.
    Rectangle modelBounds = model.getBounds(layers);
    modelBounds.width += 5;
    modelBounds.height += 5;
    Length realWidth = new Length(modelBounds.x + modelBounds.width, Unit.PX);
    Length width;
    Length height;
    if (maxWidth == null) {
      width = realWidth;
      height = new Length(modelBounds.y + modelBounds.height, Unit.PX);
    } else {
      // If the model is strictly narrower than maxWidth, it keeps its natural size. For example,
      // with bounds x = 10, width 195, y = 0, height 100, the padded size is 210 by 105; with
      // maxWidth 100 px, the width becomes 100 and the ratio 105 / 210 = 0.5 is multiplied onto
      // maxWidth to give the height.
      if (realWidth.get(Unit.PX) < maxWidth.get(Unit.PX)) {
        width = new Length(modelBounds.x + modelBounds.width, Unit.PX);
        height = new Length(modelBounds.y + modelBounds.height, Unit.PX);
      } else {
        double ratio = (double) (modelBounds.y + modelBounds.height)
          / (modelBounds.x + modelBounds.width);
        width = maxWidth;
        height = maxWidth.multiply(new Length(ratio, Unit.PX));
      }
    }
    // The file name combines the model UUID with maxWidth's string form, so one model exported at
    // different widths goes to separate files, while a repeated request overwrites the same file.
    Path file = imgDir.resolve(String.format("%s-%s.svg", model.getUUID(), maxWidth));
    // The directory for fill images exists only for this export, and try-with-resources closes it
    // once the SVG is written.
    try (TempDirectory fillImgDir = new TempDirectory(dir, "svg-fill-")) {
      Properties props = new Properties();
      props.setProperty("fillImgDirectory", fillImgDir.getPath().toString());
      // Sizes are computed in pixels but passed to the SVG exporter as canonical millimetre
      // strings.
      props.setProperty("width", width.toCanonicalString(Unit.MM));
      props.setProperty("height", height.toCanonicalString(Unit.MM));
      props.setProperty("useShadow",
        Boolean.toString(settings.getPart(ThemePart.class).isDrawShadows()));
      setLayerProperty(props);
      setDecoratorProperty(props);

      try (OutputStream out = Files.newOutputStream(file)) {
        exp.write(model, language, out, props);
      }
    }

    return new Picture(file, "image/svg+xml", width, height);
  }

  private Picture createModelPNG(Path imgDir, Length maxWidth,
    Length maxHeight) throws IOException {
    ModelImageExporter exp = exportersByMime.get("image/png");
    if (exp == null) {
      Logger.getLogger(ModelImageView.class.getName()).log(Level.SEVERE,
        "No image exporter for PNG registered");
      return null;
    }

    Properties properties = new Properties();
    // The PNG exporter receives only the shadow, layer and decorator properties, with no size. The
    // size computed below only sets the Picture's declared dimensions.
    properties.setProperty("use.shadows",
      Boolean.toString(settings.getPart(ThemePart.class).isDrawShadows()));
    
    setLayerProperty(properties);
    setDecoratorProperty(properties);
    Path file = imgDir.resolve(String.format("%s-%s.png", model.getUUID(), maxWidth));

    try (OutputStream out = Files.newOutputStream(file)) {
      exp.write(model, language, out, properties);
    }

    // Bounds are measured from the origin as in the SVG case, but without the five-pixel padding.
    Rectangle modelBounds = model.getBounds(layers);
    double modelWidth = modelBounds.x + modelBounds.width;
    double modelHeight = modelBounds.y + modelBounds.height;

    double width = modelWidth;
    double height = modelHeight;

    // adjust size if the image is too big:
    if (maxWidth != null && width > maxWidth.get(Unit.PX)) {
      width = maxWidth.get(Unit.PX);
      double ratio = modelHeight / modelWidth;
      height = ratio * width;
    }

    if (maxHeight != null && height > maxHeight.get(Unit.PX)) {
      height = maxHeight.get(Unit.PX);
      double ratio = modelWidth / modelHeight;
      width = ratio * height;
    }

    return new Picture(file, "image/png", new Length(width, Unit.PX),
      new Length(height, Unit.PX));
  }

  private void setLayerProperty(Properties props) {
    // Without configured layers, no layer filter is sent, even when the caller passed
    // visibleLayers. Otherwise the caller's value is used, or the layer UUIDs joined with colons,
    // for example "a:b".
    if (layers == null || layers.isEmpty()) {
      props.remove("visibleLayers");
    } else {
      if (visibleLayers != null) {
        props.setProperty("visibleLayers", visibleLayers);
      } else {
        props.setProperty("visibleLayers", layers.stream()
          .map(MTNamedObject::getUUID)
          .collect(Collectors.joining(":")));
      }
    }
  }

  private void setDecoratorProperty(Properties props) {
    // When the functions layout turns off object prefixes, the exporter is given the id of one
    // decorator to disable.
    if (!settings.getPart(LayoutsPart.class).
      getFunctionsLayout().isUseObjectPrefix()) {
      props.setProperty("disabledDecorators", "5fedf160-1eda-11e3-8224-0800200c9a66");
    }
  }
}
