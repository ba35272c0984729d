/*
 * Names each foreground-service notification kind and the fixed notification id under which it is
 * posted and cancelled.
 */
package app.util;

public enum ServiceNotificationType {

    LOCATION(2),
    ONGOING_CALL(201),
    INCOMING_CALL(202),
    MUSIC(5),
    ONGOING_IXLEZA(203),
    INCOMING_IXLEZA(204),
    VIDEO_ENCODING(1002349),
    ;

    private final int notificationId;

    ServiceNotificationType(int notificationId) {
        this.notificationId = notificationId;
    }

    public int getNotificationId() {
        return notificationId;
    }

}
