package se.pelrabex.extensions.store;

/**
 * Thrown when an object was changed or locked by another user. The change
 * cause is 0 when the local copy is out of date and 1 when the object is
 * locked by another user.
 */
public class MTRemoteChangeException extends Exception {

    private final int changeCause;

    private final String userName;
    private final String userFullName;

    private final String dataObjectName;
    private final long dataObjectID;

    private final boolean model;

    public MTRemoteChangeException(int changeCause, String userName, String userFullName,
            String dataObjectName, long dataObjectID, boolean model) {
        super((changeCause == 1 ? "Locked by " : "Changed by ") + userName + ": " + dataObjectName);
        this.changeCause = changeCause;
        this.userName = userName;
        this.userFullName = userFullName;
        this.dataObjectName = dataObjectName;
        this.dataObjectID = dataObjectID;
        this.model = model;
    }

    public int getChangeCause() {
        return changeCause;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserFullName() {
        return userFullName;
    }

    public String getDataObjectName() {
        return dataObjectName;
    }
}
