/*
 * Seeds and maintains data for radial mind maps. When an empty RADIAL_MIND_MAP model is loaded, it
 * creates a central TOPIC vertex. When vertices or edges change in an open map, it records each
 * child's side and order and asks the injected MindMapLAF to redo the layout. Text and binary data
 * pass through language replacement unchanged. The extension and LAF are read by the callbacks
 * without null checks, so both setters must run before the store calls in.
 */
package se.pelrabex.mt.mindmapping.data;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.mindmapping.laf.MindMapLAF;
import se.pelrabex.mt.mindmapping.type.MindMapExtension;

public class MindMapDataProvider implements MTDataProvider {
  private final AtomicReference<MindMapExtension> extension = new AtomicReference<>();
  private final AtomicReference<MindMapLAF> laf = new AtomicReference<>();

  protected void setExtension(MindMapExtension extension) {
    this.extension.set(extension);
  }

  public MindMapLAF getLAF() {
    return laf.get();
  }

  public void setLAF(MindMapLAF laf) {
    this.laf.set(laf);
  }

  @Override
  public UUID getProviderUUID() {
    return UUID.fromString("cec1233b-cbb3-474c-b533-e66967e8e773");
  }

  @Override
  public void imported() {
  }

  @Override
  public byte[] replaceBinaryData(MTPluginDataOperations.Data data, String fromLangUUID, String toLangUUID) {
    return data.getBinaryContent();
  }

  @Override
  public String replaceTextData(MTPluginDataOperations.Data data, String fromLangUUID, String toLangUUID) {
    return data.getTextContent();
  }

  @Override
  public boolean hasData(MTCompleteModel model) {
    return "RADIAL_MIND_MAP".equals(model.getTypeID());
  }

  @Override
  public Object createOrLoadData(MTStore store, MTCompleteModel model,
      Collection<MTPluginData> existing) {
    // Seeding happens only for a model with no vertices, so reopening a filled map adds no second
    // central topic; if the extension has no TOPIC type, nothing is created.
    if (model.getVertices().isEmpty()) {
      getTopicType().ifPresent(type -> {
        try {
          // The new symbol uses the first variant of the TOPIC type and a random UUID string. It
          // is titled "Central Topic" in each current language and saved before it is added to the
          // model.
          MTCompleteSymbol symbol = store.getCurrentWorkspace().createSymbol(
              type.getVariants().get(0), UUID.randomUUID().toString());
          store.getCurrentLanguages().forEach(lang -> symbol.setTitle(lang, "Central Topic"));
          symbol.save();
          MTCompleteVertex vertex = model.addSymbol(symbol, new Point(400, 300));
          // The box is 160 by 50 with its top-left at (270, 275), so its centre is (350, 300). The
          // label is then enlarged to 18 points, and the LAF's place action runs before the vertex
          // is saved.
          vertex.setBounds(new Rectangle(270, 275, 160, 50));
          vertex.setLabelFont(vertex.getLabelFont().deriveFont(18f));
          laf.get().getPlaceAction(vertex).run();
          vertex.save();
        } catch (Exception ex) {
          // Any failure while creating the central topic is logged as a warning and not rethrown;
          // the method still returns null.
          Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
        }
      });
    }
    return null;
  }

  @Override
  public boolean hasData(MTCompleteSymbol symbol) {
    return false;
  }

  @Override
  public Object createOrLoadData(MTStore store, MTCompleteSymbol symbol,
      Collection<MTPluginData> existing) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public boolean hasData(MTDocument document) {
    return false;
  }

  @Override
  public Object createOrLoadData(MTStore store, MTDocument document,
      Collection<MTPluginData> existing) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void vertexAdded(MTCompleteVertex vertex) {
  }

  @Override
  public void vertexRemoved(MTCompleteVertex vertex) {
    // The layout is redone only when the LAF reports the removed vertex's model as open and the
    // model is a radial map.
    if (laf.get().isOpen(vertex.getModel()) && "RADIAL_MIND_MAP".equals(vertex.getModel().getTypeID()))
      laf.get().updateLayout(vertex.getModel());
  }

  @Override
  public void edgeAdded(MTCompleteEdge edge) {
    if ("RADIAL_MIND_MAP".equals(edge.getModel().getTypeID()) && laf.get().isOpen(edge.getModel())) {
      MindMapLAF.LayoutDirection direction = getPlacedDirection(edge.getFrom());
      // The child's index is one more than the highest index among the parent's other children on
      // the same side. For example, siblings at 1 and 3 give 4; with no such siblings, max is 0
      // and the child gets 1.
      int max = edge.getTo().getInEdges().stream().map(MTCompleteEdge::getFrom)
          .filter(v -> v != edge.getFrom())
          .filter(v -> direction == MindMapLAF.getDirection(v))
          .mapToInt(v -> Integer.parseInt(v.getProperty("radial-map", "index")))
          .max().orElse(0);
      // Direction and index are stored on the child before updateLayout, so the layout already
      // sees the child's slot.
      edge.getFrom().setProperty("radial-map", "direction", direction.id());
      edge.getFrom().setProperty("radial-map", "index", Integer.toString(max + 1));
      laf.get().updateLayout(edge.getModel());
    }
  }

  @Override
  public void edgeRemoved(MTCompleteEdge edge) {
  }

  private Optional<? extends SymbolType> getTopicType() {
    return extension.get().getSymbolTypes().stream()
        .filter(type -> "TOPIC".equals(type.getID())).findAny();
  }

  private MindMapLAF.LayoutDirection getPlacedDirection(MTCompleteVertex vertex) {
    // Any other vertex with no outgoing edges is taken as the central topic. A vertex whose centre
    // is right of that topic's centre goes RIGHT; otherwise it goes LEFT, and equal x also counts
    // as LEFT. With no such vertex, the direction is BOTH.
    return vertex.getModel().getVertices().stream()
        .filter(v -> v != vertex && v.getOutEdges().isEmpty()).findAny()
        .map(central -> central.getBounds().getCenterX() < vertex.getBounds().getCenterX() ?
            MindMapLAF.LayoutDirection.RIGHT : MindMapLAF.LayoutDirection.LEFT)
        .orElse(MindMapLAF.LayoutDirection.BOTH);
  }
}
