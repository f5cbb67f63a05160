/*
 * Mutable bean for a repository language: numeric id, UUID, display name, the MtbLiveLocaleDto it
 * is shown with, and whether it is the default language.
 */
package se.pelrabex.mt.backend.dto.live;

import java.util.UUID;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A language of a repository and the locale it is shown with.
 */
public class MtbLiveLanguageDto {

  private long id;
  private UUID uuid;
  private String name;
  private MtbLiveLocaleDto locale;
  @JsonProperty("default")
  private boolean defaultLanguage;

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

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public MtbLiveLocaleDto getLocale() {
    return locale;
  }

  public void setLocale(MtbLiveLocaleDto locale) {
    this.locale = locale;
  }

  @JsonProperty("default")
  public boolean isDefaultLanguage() {
    return defaultLanguage;
  }

  @JsonProperty("default")
  public void setDefaultLanguage(boolean defaultLanguage) {
    this.defaultLanguage = defaultLanguage;
  }
}
