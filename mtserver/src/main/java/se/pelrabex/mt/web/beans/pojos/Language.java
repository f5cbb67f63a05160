package se.pelrabex.mt.web.beans.pojos;

import java.io.Serializable;

import se.pelrabex.mt.web.beans.entities.LanguageEntity;

/**
 * A language of a repository as the REST API shows it. The locale is the language's flag name,
 * for example "FLAG_SWEDEN", or an ISO code such as "sv_SE" when a repository is created.
 */
public class Language implements Serializable {

    private Long id;
    private String name;
    private String locale;
    private Boolean defaultLanguage;

    public Language() {
    }

    public Language(LanguageEntity entity) {
        this.id = entity.getId();
        this.name = entity.getName();
        this.locale = entity.getLocale();
        this.defaultLanguage = entity.isDefaultLanguage();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public Boolean isDefaultLanguage() {
        return defaultLanguage;
    }

    public void setDefaultLanguage(Boolean defaultLanguage) {
        this.defaultLanguage = defaultLanguage;
    }
}
