/*
 * Holds one sample document record: id, title, icon, type and two timestamps. The created and
 * modified setters take text and store a parsed ZonedDateTime, so those getters return a different
 * type than the setters accept. A JSON mapper can therefore fill the record directly from string
 * fields.
 */
package se.pelrabex.mt.backend.ejb.beans.documents.exampledocumentsource;

import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Document wrapper.
 */
public class ExampleDocument {

  private static final Logger LOG = Logger.getLogger(ExampleDocument.class.getName());

  private String id;
  private String title;
  private String icon;
  private String type;
  private ZonedDateTime created;
  private ZonedDateTime modified;

  public ExampleDocument() {
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public ZonedDateTime getCreated() {
    return created;
  }

  public void setCreated(String createdStr) {
    this.created = parseZonedDateTime(createdStr);
  }

  public ZonedDateTime getModified() {
    return modified;
  }

  public void setModified(String modifiedStr) {
    this.modified = parseZonedDateTime(modifiedStr);
  }

  /**
   * Null input gives null. Text that ZonedDateTime.parse rejects is logged at SEVERE and also
   * gives null. Because of this a malformed timestamp never makes a setter throw; the field is
   * simply left empty.
   */
  private ZonedDateTime parseZonedDateTime(String dateTimeStr) {
    if (dateTimeStr == null) {
      return null;
    }
    try {
      return ZonedDateTime.parse(dateTimeStr);
    } catch (DateTimeParseException e) {
      LOG.log(Level.SEVERE, "Error parsing date: " + dateTimeStr + ": " + e.getMessage());
      return null;
    }
  }

  @Override
  public String toString() {
    return "ExampleDocument{"
            + "id='" + id + '\''
            + ", title='" + title + '\''
            + ", icon='" + icon + '\''
            + ", type='" + type + '\''
            + ", created=" + created
            + ", modified=" + modified
            + '}';
  }

}
