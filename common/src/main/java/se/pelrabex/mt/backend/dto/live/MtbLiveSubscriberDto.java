/*
 * Mutable bean for a subscriber: numeric id, e-mail address, and first and last name. The strings
 * are null until set, and nothing here ties them together, so any of them may be null.
 */
package se.pelrabex.mt.backend.dto.live;

/**
 * A subscriber of a model: an e-mail address, a user or a group.
 */
public class MtbLiveSubscriberDto {

  /**
   * The id defaults to 0 when never set.
   */
  private long id;
  private String email;
  private String firstName;
  private String lastName;

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }
}
