package se.pelrabex.mt.store;

import se.pelrabex.extensions.store.MTNotificationModel;
import se.pelrabex.mt.server.ValueMap;

/**
 * One revision of a model within a publication, to which notification receipts point. It is kept
 * in a "NotificationModelEntity" ValueMap.
 */
public class MTNotificationModelImpl extends AbstractMTImpl implements MTNotificationModel {

    private final ValueMap valueMap;

    /**
     * Rejects other entity types.
     */
    public MTNotificationModelImpl(MTStoreImpl store, ValueMap valueMap) {
        super(store);
        if (!"NotificationModelEntity".equals(valueMap.getEntityTypeName())) {
            throw new IllegalArgumentException("Wrong entity type name: " + valueMap.getEntityTypeName()
                    + ": Expected \"NotificationModelEntity\"");
        }
        this.valueMap = valueMap;
    }

    @Override
    public String toString() {
        return "MTNotificationModel[" + valueMap.getLong("id") + "]";
    }
}
