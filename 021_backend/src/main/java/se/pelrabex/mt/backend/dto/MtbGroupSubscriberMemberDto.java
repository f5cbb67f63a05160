/*
 * Describes one member of a subscriber group: the group subscriber plus a user subscriber and an
 * email subscriber, each as an MtbSubscriberDto. Only the user and email members are InputField
 * wrappers defaulting to notProvided, so input can show which of them was sent. uuid and
 * groupSubscriber are plain and stay null when omitted. Output drops nulls and goes through the
 * inputFieldFilter filter.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.UUID;

import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.input.InputFieldDeserializer;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbGroupSubscriberMemberDto {
  private UUID uuid;
  /**
   * Bound by Jackson's default handling with no InputFieldDeserializer, so an absent key and an
   * explicit JSON null both leave null here.
   */
  private MtbSubscriberDto groupSubscriber;
  /**
   * The notProvided default stays until a userSubscriber key arrives, keeping an omitted user
   * apart from a sent one.
   */
  private InputField<MtbSubscriberDto> userSubscriber = InputField.notProvided();
  private InputField<MtbSubscriberDto> emailSubscriber = InputField.notProvided();

  public UUID getUuid() {
    return uuid;
  }

  public void setUuid(UUID uuid) {
    this.uuid = uuid;
  }

  public MtbSubscriberDto getGroupSubscriber() {
    return groupSubscriber;
  }

  public void setGroupSubscriber(MtbSubscriberDto groupSubscriber) {
    this.groupSubscriber = groupSubscriber;
  }

  public InputField<MtbSubscriberDto> getUserSubscriber() {
    return userSubscriber;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setUserSubscriber(InputField<MtbSubscriberDto> userSubscriber) {
    this.userSubscriber = userSubscriber;
  }

  public InputField<MtbSubscriberDto> getEmailSubscriber() {
    return emailSubscriber;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setEmailSubscriber(InputField<MtbSubscriberDto> emailSubscriber) {
    this.emailSubscriber = emailSubscriber;
  }
}
