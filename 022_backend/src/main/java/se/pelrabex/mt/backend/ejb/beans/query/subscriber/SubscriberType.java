package se.pelrabex.mt.backend.ejb.beans.query.subscriber;

/**
 * Specify the way the subscriber should be treated
 */
public enum SubscriberType
{
    /**
     * Each constant carries the file name of the icon shown for that kind of subscriber.
     */
    USER("user.png"),
    EXTERNAL("user_earth.png"),
    GROUP("users_relation.png");

    private final String iconName;

    SubscriberType(String iconName)
    {
        this.iconName = iconName;
    }

    public String getIconName()
    {
        return iconName;
    }
}
