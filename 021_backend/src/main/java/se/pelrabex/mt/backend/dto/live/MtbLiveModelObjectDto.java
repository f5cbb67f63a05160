/*
 * Carries one model object as the live backend exposes it, built as a plain bean. It holds
 * identity fields, locale-keyed titles, classification strings, linked models and documents,
 * incoming and outgoing relations, attribute and description maps, layout, audit strings, and
 * web-component, BPMN and info-entity settings. Callers fill it through setters and read it
 * through getters, and no method checks or converts a value. Most collections start empty rather
 * than null, so a fresh instance can be filled through its getters.
 */
package se.pelrabex.mt.backend.dto.live;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import se.pelrabex.mt.backend.dto.documents.MtbDocumentIdDto;
import se.pelrabex.mt.backend.dto.live.extensions.MtbLiveFieldDto;

public class MtbLiveModelObjectDto {
  /**
   * A primitive long, so an unset id reads as 0, not null, while uuid and webId stay null until
   * they are set.
   */
  private long id;
  private UUID uuid;
  private String webId;
  /**
   * Titles are keyed by MtbLiveLocaleDto, so each locale holds at most one title, and putting a
   * second title for the same locale replaces the first.
   */
  private Map<MtbLiveLocaleDto, String> titles = new HashMap<>();
  private String prefix;
  private String type;
  private String variant;
  /**
   * This field and the other initialized collections begin empty. The getters return the stored
   * instance itself, so a caller that adds entries changes this DTO directly.
   */
  private List<String> breaksDownTo = new ArrayList<>();

  private List<MtbLiveModelDto> usedIn = new ArrayList<>();
  /**
   * Holds the same element type as responsibleFor, but the two are separate lists and nothing here
   * keeps them in step.
   */
  private List<MtbDocumentIdDto> documents = new ArrayList<>();
  /**
   * Keyed by a plain String and separate from attributes, although both maps hold
   * MtbLiveAttributeDto values.
   */
  private Map<String, MtbLiveAttributeDto> descriptions = new HashMap<>();
  private MtbLiveSelectedLayoutDto layout;
  private String group;
  /**
   * The created time and both modification fields are kept as raw strings, and this class neither
   * parses nor validates them.
   */
  private String created;
  private String lastModified;
  private String lastModifiedBy;
  private String owner;
  private List<MtbDocumentIdDto> responsibleFor = new ArrayList<>();
  /**
   * Outgoing and incoming relations are two independent lists of MtbLiveRelationDto, and the class
   * does not check that they agree.
   */
  private List<MtbLiveRelationDto> fromRelations = new ArrayList<>();
  private List<MtbLiveRelationDto> toRelations = new ArrayList<>();
  private Map<String, MtbLiveAttributeDto> attributes = new HashMap<>();
  /**
   * Both icon flags default to false, so a new instance shows the icons until one of these flags
   * is set.
   */
  private boolean hideBreakdownIcon;
  private boolean hideInformationIcon;

  /**
   * Starts as the string "NONE" rather than null, so a reader gets that value whenever the setter
   * is never called.
   */
  private String followLinks = "NONE";

  private String webComponentContentType;
  private String webComponentOnClickUrl;
  private String webComponentUrl;

  private String bpmnExecutionBehaviour;
  private String bpmnActivityType;

  /**
   * Unlike the other lists, this one has no initializer, so getInfoProperties returns null until
   * setInfoProperties is called.
   */
  private List<MtbLiveInfoPropertyDto> infoProperties;
  private boolean infoParentEntity;

  private Map<MtbLiveLocaleDto, String> infoEntityDefinitions = new HashMap<>();
  private List<MtbLiveFieldDto> extensionFields = new ArrayList<>();

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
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

  public Map<MtbLiveLocaleDto, String> getTitles() {
    return titles;
  }

  /**
   * Replaces the map reference as given and does not copy or merge it. Passing null makes
   * getTitles return null instead of an empty map. The other collection setters behave the same
   * way.
   */
  public void setTitles(Map<MtbLiveLocaleDto, String> titles) {
    this.titles = titles;
  }

  public String getPrefix() {
    return prefix;
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getVariant() {
    return variant;
  }

  public void setVariant(String variant) {
    this.variant = variant;
  }

  public List<String> getBreaksDownTo() {
    return breaksDownTo;
  }

  public void setBreaksDownTo(List<String> breaksDownTo) {
    this.breaksDownTo = breaksDownTo;
  }

  public List<MtbLiveModelDto> getUsedIn() {
    return usedIn;
  }

  public void setUsedIn(List<MtbLiveModelDto> usedIn) {
    this.usedIn = usedIn;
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

  public void setDescriptions(
      Map<String, MtbLiveAttributeDto> descriptions) {
    this.descriptions = descriptions;
  }

  public MtbLiveSelectedLayoutDto getLayout() {
    return layout;
  }

  public void setLayout(MtbLiveSelectedLayoutDto layout) {
    this.layout = layout;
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

  public List<MtbDocumentIdDto> getResponsibleFor() {
    return responsibleFor;
  }

  public void setResponsibleFor(List<MtbDocumentIdDto> responsibleFor) {
    this.responsibleFor = responsibleFor;
  }

  public List<MtbLiveRelationDto> getFromRelations() {
    return fromRelations;
  }

  public void setFromRelations(List<MtbLiveRelationDto> fromRelations) {
    this.fromRelations = fromRelations;
  }

  public List<MtbLiveRelationDto> getToRelations() {
    return toRelations;
  }

  public void setToRelations(List<MtbLiveRelationDto> toRelations) {
    this.toRelations = toRelations;
  }

  public Map<String, MtbLiveAttributeDto> getAttributes() {
    return attributes;
  }

  public void setAttributes(Map<String, MtbLiveAttributeDto> attributes) {
    this.attributes = attributes;
  }

  public boolean isHideBreakdownIcon() {
    return hideBreakdownIcon;
  }

  public void setHideBreakdownIcon(boolean hideBreakdownIcon) {
    this.hideBreakdownIcon = hideBreakdownIcon;
  }

  public boolean isHideInformationIcon() {
    return hideInformationIcon;
  }

  public void setHideInformationIcon(boolean hideInformationIcon) {
    this.hideInformationIcon = hideInformationIcon;
  }

  public String getFollowLinks() {
    return followLinks;
  }

  public void setFollowLinks(String followLinks) {
    this.followLinks = followLinks;
  }

  public String getWebComponentContentType() {
    return webComponentContentType;
  }

  public void setWebComponentContentType(String webComponentContentType) {
    this.webComponentContentType = webComponentContentType;
  }

  public String getWebComponentOnClickUrl() {
    return webComponentOnClickUrl;
  }

  public void setWebComponentOnClickUrl(String webComponentOnClickUrl) {
    this.webComponentOnClickUrl = webComponentOnClickUrl;
  }

  public String getWebComponentUrl() {
    return webComponentUrl;
  }

  public void setWebComponentUrl(String webComponentUrl) {
    this.webComponentUrl = webComponentUrl;
  }

  public String getBpmnExecutionBehaviour() {
    return bpmnExecutionBehaviour;
  }

  public void setBpmnExecutionBehaviour(String bpmnExecutionBehaviour) {
    this.bpmnExecutionBehaviour = bpmnExecutionBehaviour;
  }

  public String getBpmnActivityType() {
    return bpmnActivityType;
  }

  public void setBpmnActivityType(String bpmnActivityType) {
    this.bpmnActivityType = bpmnActivityType;
  }

  public List<MtbLiveInfoPropertyDto> getInfoProperties() {
    return infoProperties;
  }

  public void setInfoProperties(
      List<MtbLiveInfoPropertyDto> infoProperties) {
    this.infoProperties = infoProperties;
  }

  public boolean isInfoParentEntity() {
    return infoParentEntity;
  }

  public void setInfoParentEntity(boolean infoParentEntity) {
    this.infoParentEntity = infoParentEntity;
  }

  public Map<MtbLiveLocaleDto, String> getInfoEntityDefinitions() {
    return infoEntityDefinitions;
  }

  public void setInfoEntityDefinitions(
      Map<MtbLiveLocaleDto, String> infoEntityDefinitions) {
    this.infoEntityDefinitions = infoEntityDefinitions;
  }

  public List<MtbLiveFieldDto> getExtensionFields() {
    return extensionFields;
  }

  public void setExtensionFields(List<MtbLiveFieldDto> extensionFields) {
    this.extensionFields = extensionFields;
  }

}
