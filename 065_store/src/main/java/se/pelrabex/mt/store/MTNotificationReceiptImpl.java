/*
 * Represents one notification receipt, either new for a notification model and subscriber or read
 * from a loaded "NotificationReceiptEntity" map. A new receipt gets a map holding only a "new"
 * flag and a fresh seven-character random token; its other values live in fields. A loaded receipt
 * copies its values from the map once. Getters return only the fields, and none of them writes
 * back to the map.
 */
package se.pelrabex.mt.store;

import java.security.SecureRandom;
import java.util.Date;

import se.pelrabex.extensions.store.MTNotificationReceipt;
import se.pelrabex.mt.server.ValueMap;

/**
 * This class represents a notification receipt.
 */
public class MTNotificationReceiptImpl extends AbstractMTImpl implements MTNotificationReceipt {

  private static final SecureRandom TOKEN_RANDOM = new SecureRandom();

  /**
   * 62 letters and digits from which token characters are drawn.
   */
  private static final String TOKEN_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

  private final ValueMap valueMap;

  private Long notificationModelId;

  private Long subscriberId;

  private boolean confirmed;

  private String token;

  private String bulkToken;

  private Date confirmedTime;

  /**
   * Confirmation time and bulk token stay null, and the IDs and token are kept in fields, not in
   * the map.
   */
  MTNotificationReceiptImpl(MTStoreImpl store, Long notificationModelId, Long subscriberId) {
    super(store);
    this.valueMap = new ValueMap(ValueMap.Type.FULL, "NotificationReceiptEntity");
    valueMap.putBoolean("new", true);
    this.notificationModelId = notificationModelId;
    this.subscriberId = subscriberId;
    this.confirmed = false;
    this.token = randomAlphanumericToken(7);
  }

  /**
   * Each character is drawn uniformly by SecureRandom from the 62 choices, so seven characters
   * give 62^7 possible tokens.
   */
  private static String randomAlphanumericToken(int length) {
    StringBuilder sb = new StringBuilder(length);
    for (int i = 0; i < length; i++) {
      sb.append(TOKEN_CHARS.charAt(TOKEN_RANDOM.nextInt(TOKEN_CHARS.length())));
    }
    return sb.toString();
  }

  /**
   * Values are copied once at construction; later changes to the map are not seen by the getters.
   */
  public MTNotificationReceiptImpl(MTStoreImpl store, ValueMap valueMap) {
    super(store);
    this.valueMap = valueMap;
    if (!"NotificationReceiptEntity".equals(valueMap.getEntityTypeName())) {
      throw new IllegalArgumentException(
          "Wrong entity type name: " + valueMap.getEntityTypeName() + ": Expected \"NotificationReceiptEntity\"");
    }
    this.notificationModelId = valueMap.getLong("notificationModelID");
    this.subscriberId = valueMap.getLong("subscriberID");
    this.confirmed = valueMap.getBoolean("confirmed");
    this.token = valueMap.getString("token");
    this.bulkToken = valueMap.getString("bulkToken");
    this.confirmedTime = valueMap.getDate("confirmedTime");
  }

  @Override
  public Long getNotificationModelId() {
    return notificationModelId;
  }

  @Override
  public Long getSubscriberId() {
    return subscriberId;
  }

  @Override
  public boolean isConfirmed() {
    return confirmed;
  }

  @Override
  public Date getConfirmedTime() {
    return confirmedTime;
  }

  @Override
  public String getToken() {
    return token;
  }

  @Override
  public String getBulkToken() {
    return bulkToken;
  }
}
