/*
 * Imports a titled list of text lines as a new mind map, using the radial map, topic and
 * connection types that the current MindMapLAF provides. setLAF must run first. createMindMap
 * reads the LAF on every call and does nothing when any of the three types is missing.
 */
package se.pelrabex.mt.mindmapping.services;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.mindmapping.actions.TextImporter;
import se.pelrabex.mt.mindmapping.laf.MindMapLAF;

public class MindMapCreator {

  /**
   * Held in an AtomicReference so that a LAF set on one thread is visible to callers on another.
   */
  private final AtomicReference<MindMapLAF> laf = new AtomicReference<>();
  
  public void createMindMap(String title, List<String> content) {
    
    Optional<? extends ModelType> mapType = laf.get().getRadialMapType();
    Optional<? extends SymbolType> topicType = laf.get().getTopicType();
    Optional<? extends EdgeType> connectionType = laf.get().getConnectionType();
    // All three types are required; if any is empty, the content is dropped without any error.
    if (mapType.isPresent() && topicType.isPresent() && connectionType.isPresent()) {
      TextImporter importer = new TextImporter(laf.get(), mapType.get(),
        topicType.get(), connectionType.get());
      importer.importModel(title, content);
    }
    
  }

  public void setLAF(MindMapLAF laf) {
    this.laf.set(laf);
  }
}
