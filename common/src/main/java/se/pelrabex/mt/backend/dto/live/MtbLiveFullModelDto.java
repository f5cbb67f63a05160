/*
 * Mutable bean that gathers everything the live view needs for one model: diagram contents, linked
 * documents, attribute maps, layer order, edge breakdown markers, workflow text, subscribers and
 * extension fields. Every collection field starts as an empty list or map. The getters return that
 * same collection, so a builder can fill it in place through the getter instead of calling a
 * setter. Setters replace the reference without copying, so a collection passed in stays shared
 * with the caller, and passing null makes the getter return null.
 */
package se.pelrabex.mt.backend.dto.live;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import se.pelrabex.mt.backend.dto.documents.MtbDocumentIdDto;
import se.pelrabex.mt.backend.dto.live.extensions.MtbLiveFieldDto;

/**
 * A model with everything the live view draws and shows of it: objects, vertices, edges,
 * documents, attributes, workflow, subscribers and extension fields.
 */
public class MtbLiveFullModelDto {

  /**
   * The primitive ids default to 0 when never set, so a 0 cannot be told apart from an unset id.
   */
  private long id;
  private long modelContextId;
  private UUID uuid;
  /**
   * MtbLiveEdgeBreakdownDto refers to target models by this kind of web id, not by id or uuid.
   */
  private String webId;
  private String type;
  /**
   * Holds one title per locale key. A HashMap keeps no order, so the locales come out in no fixed
   * order.
   */
  private Map<MtbLiveLocaleDto, String> titles = new HashMap<>();
  private String prefix;
  /**
   * The objects, vertices and edges are separate lists, and nothing in this class links an entry
   * of one list to an entry of another.
   */
  private List<MtbLiveModelObjectDto> objects = new ArrayList<>();
  private List<MtbLiveVertexDto> vertices = new ArrayList<>();
  private List<MtbLiveEdgeDto> edges = new ArrayList<>();
  /**
   * MtbDocumentIdDto equality covers source and id, so duplicates can be detected with equals. The
   * list itself still accepts them.
   */
  private List<MtbDocumentIdDto> documents = new ArrayList<>();
  /**
   * The descriptions and attributes maps share a key type and a value type but are separate, so
   * the same key can appear in both without clashing.
   */
  private Map<String, MtbLiveAttributeDto> descriptions = new HashMap<>();
  private Map<String, MtbLiveAttributeDto> attributes = new HashMap<>();
  /**
   * The drawing size in ints. Both values are 0 until set.
   */
  private int width;
  private int height;
  private String group;
  /**
   * The timestamps are kept as text that is already formatted, so nothing here parses or compares
   * them as dates.
   */
  private String created;
  private String lastModified;
  private String lastModifiedBy;
  private String owner;
  /**
   * Layer type ids in z-order; -1 stands for vertices without a layer.
   */
  private List<Long> layers = new ArrayList<>();
  /**
   * Keyed by edge id.
   */
  private Map<Long, MtbLiveEdgeBreakdownDto> edgeBreakdowns = new HashMap<>();
  /**
   * Unlike the collection fields, workflow has no default, so it stays null until set and readers
   * must check it.
   */
  private MtbLiveWorkflowDto workflow;
  /**
   * The subscribers and extension fields start empty, so a model with neither gives empty lists
   * rather than null.
   */
  private List<MtbLiveSubscriberDto> subscribers = new ArrayList<>();
  private List<MtbLiveFieldDto> extensionFields = new ArrayList<>();

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public long getModelContextId() {
    return modelContextId;
  }

  public void setModelContextId(long modelContextId) {
    this.modelContextId = modelContextId;
  }

  public UUID getUuid() {
    return uuid;
  }

  public void setUuid(UUID uuid) {
    this.uuid = uuid;
  }

  public String getWebId() {
    return webId;
  }

  public void setWebId(String webId) {
    this.webId = webId;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public Map<MtbLiveLocaleDto, String> getTitles() {
    return titles;
  }

  public void setTitles(Map<MtbLiveLocaleDto, String> titles) {
    this.titles = titles;
  }

  public String getPrefix() {
    return prefix;
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  public List<MtbLiveModelObjectDto> getObjects() {
    return objects;
  }

  public void setObjects(List<MtbLiveModelObjectDto> objects) {
    this.objects = objects;
  }

  public List<MtbLiveVertexDto> getVertices() {
    return vertices;
  }

  public void setVertices(List<MtbLiveVertexDto> vertices) {
    this.vertices = vertices;
  }

  public List<MtbLiveEdgeDto> getEdges() {
    return edges;
  }

  public void setEdges(List<MtbLiveEdgeDto> edges) {
    this.edges = edges;
  }

  public List<MtbDocumentIdDto> getDocuments() {
    return documents;
  }

  public void setDocuments(List<MtbDocumentIdDto> documents) {
    this.documents = documents;
  }

  public Map<String, MtbLiveAttributeDto> getDescriptions() {
    return descriptions;
  }

  public void setDescriptions(Map<String, MtbLiveAttributeDto> descriptions) {
    this.descriptions = descriptions;
  }

  public Map<String, MtbLiveAttributeDto> getAttributes() {
    return attributes;
  }

  public void setAttributes(Map<String, MtbLiveAttributeDto> attributes) {
    this.attributes = attributes;
  }

  public int getWidth() {
    return width;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public int getHeight() {
    return height;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public String getGroup() {
    return group;
  }

  public void setGroup(String group) {
    this.group = group;
  }

  public String getCreated() {
    return created;
  }

  public void setCreated(String created) {
    this.created = created;
  }

  public String getLastModified() {
    return lastModified;
  }

  public void setLastModified(String lastModified) {
    this.lastModified = lastModified;
  }

  public String getLastModifiedBy() {
    return lastModifiedBy;
  }

  public void setLastModifiedBy(String lastModifiedBy) {
    this.lastModifiedBy = lastModifiedBy;
  }

  public String getOwner() {
    return owner;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public List<Long> getLayers() {
    return layers;
  }

  public void setLayers(List<Long> layers) {
    this.layers = layers;
  }

  public Map<Long, MtbLiveEdgeBreakdownDto> getEdgeBreakdowns() {
    return edgeBreakdowns;
  }

  public void setEdgeBreakdowns(Map<Long, MtbLiveEdgeBreakdownDto> edgeBreakdowns) {
    this.edgeBreakdowns = edgeBreakdowns;
  }

  public MtbLiveWorkflowDto getWorkflow() {
    return workflow;
  }

  public void setWorkflow(MtbLiveWorkflowDto workflow) {
    this.workflow = workflow;
  }

  public List<MtbLiveSubscriberDto> getSubscribers() {
    return subscribers;
  }

  public void setSubscribers(List<MtbLiveSubscriberDto> subscribers) {
    this.subscribers = subscribers;
  }

  public List<MtbLiveFieldDto> getExtensionFields() {
    return extensionFields;
  }

  public void setExtensionFields(List<MtbLiveFieldDto> extensionFields) {
    this.extensionFields = extensionFields;
  }
}
