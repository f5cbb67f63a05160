/*
 * Describes what an index covers: a set of language UUIDs, flags for including model, object and
 * document prefixes and model and object documents, and the document UUIDs used in menus, list
 * UUIDs and matrix keys in use. Null sets are left out of the JSON, while the boolean flags are
 * always written.
 */
package se.pelrabex.mt.backend.dto.live;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Set;
import java.util.UUID;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MtbLiveIndexScope {

  /**
   * Sets start null and stay out of the JSON until set; no empty default is given, so readers must
   * check for null before iterating them.
   */
  private Set<UUID> languages;
  /**
   * Flags are primitive, so a new scope has every one false and they are written as false rather
   * than omitted.
   */
  private boolean includeModelPrefix;
  private boolean includeObjectPrefix;
  private boolean includeDocumentPrefix;
  private boolean includeModelDocuments;
  private boolean includeObjectDocuments;
  private Set<UUID> documentUuidsUsedInMenus;
  private Set<UUID> usedListUuids;
  private Set<String> usedMatrixKeys;

  public Set<UUID> getLanguages() {
    return languages;
  }

  public void setLanguages(Set<UUID> languages) {
    this.languages = languages;
  }

  public boolean isIncludeModelPrefix() {
    return includeModelPrefix;
  }

  public void setIncludeModelPrefix(boolean includeModelPrefix) {
    this.includeModelPrefix = includeModelPrefix;
  }

  public boolean isIncludeObjectPrefix() {
    return includeObjectPrefix;
  }

  public void setIncludeObjectPrefix(boolean includeObjectPrefix) {
    this.includeObjectPrefix = includeObjectPrefix;
  }

  public boolean isIncludeDocumentPrefix() {
    return includeDocumentPrefix;
  }

  public void setIncludeDocumentPrefix(boolean includeDocumentPrefix) {
    this.includeDocumentPrefix = includeDocumentPrefix;
  }

  public boolean isIncludeModelDocuments() {
    return includeModelDocuments;
  }

  public void setIncludeModelDocuments(boolean includeModelDocuments) {
    this.includeModelDocuments = includeModelDocuments;
  }

  public boolean isIncludeObjectDocuments() {
    return includeObjectDocuments;
  }

  public void setIncludeObjectDocuments(boolean includeObjectDocuments) {
    this.includeObjectDocuments = includeObjectDocuments;
  }

  public Set<UUID> getDocumentUuidsUsedInMenus() {
    return documentUuidsUsedInMenus;
  }

  public void setDocumentUuidsUsedInMenus(Set<UUID> documentUuidsUsedInMenus) {
    this.documentUuidsUsedInMenus = documentUuidsUsedInMenus;
  }

  public Set<UUID> getUsedListUuids() {
    return usedListUuids;
  }

  public void setUsedListUuids(Set<UUID> usedListUuids) {
    this.usedListUuids = usedListUuids;
  }

  /**
   * Matrix keys are plain strings, unlike the other sets, which hold UUIDs.
   */
  public Set<String> getUsedMatrixKeys() {
    return usedMatrixKeys;
  }

  public void setUsedMatrixKeys(Set<String> usedMatrixKeys) {
    this.usedMatrixKeys = usedMatrixKeys;
  }
}
