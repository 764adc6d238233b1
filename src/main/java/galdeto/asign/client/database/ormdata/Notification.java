/*
 * Holds one stored push notification and maps field for field onto the NOTIFICATION table handled
 * by NotificationDao. A null dateSeen marks a notification as unseen, and getUnseenNotifications
 * filters on exactly that. A null Id marks an entity not yet inserted; after insert,
 * NotificationDao.updateKeyAfterInsert fills it with the row id.
 */
package galdeto.asign.client.database.ormdata;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Entity holding a received push notification. dateSeen stays null until the user has looked at
 * it.
 */
public class Notification extends ORMModel implements Serializable {

    /**
     * Boxed so that null can mean "no row yet". The DAO's hasKey tests this, and insert leaves _id
     * to SQLite while it is null.
     */
    private Long Id;

    private String title;
    private String body;
    private String originalJson;
    private Date dateReceived;
    private Date dateSeen;
    /**
     * Primitive, so it never reads as null. Its column is NOT NULL and is always bound, and the
     * no-argument constructor leaves it 0.
     */
    private int pushNotificationType;
    private String userName;

    public Notification() {
    }

    /**
     * Arguments follow the table's column order, which is how NotificationDao.readEntity passes
     * the cursor values.
     */
    public Notification(Long Id, String title, String body, String originalJson, Date dateReceived,
            Date dateSeen, int pushNotificationType, String userName) {
        this.Id = Id;
        this.title = title;
        this.body = body;
        this.originalJson = originalJson;
        this.dateReceived = dateReceived;
        this.dateSeen = dateSeen;
        this.pushNotificationType = pushNotificationType;
        this.userName = userName;
    }

    /**
     * For a newly received notification; Id stays null until the row is inserted.
     */
    public Notification(String title, String body, String originalJson, Date dateReceived,
            int pushNotificationType, String userName) {
        this(null, title, body, originalJson, dateReceived, null, pushNotificationType, userName);
    }

    /**
     * All notifications not seen yet, as a new modifiable list.
     */
    public static List<Notification> getUnseenNotifications() {
        // Runs an IS NULL filter on the DATE_SEEN column, so a notification leaves this result
        // only once dateSeen is set and the row is updated.
        return Session().getNotificationDao().queryBuilder()
                .where(NotificationDao.Properties.DateSeen.isNull())
                .list();
    }

    public Long getId() {
        return this.Id;
    }

    public void setId(Long Id) {
        this.Id = Id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public void setOriginalJson(String originalJson) {
        this.originalJson = originalJson;
    }

    public Date getDateReceived() {
        return dateReceived;
    }

    public void setDateReceived(Date dateReceived) {
        this.dateReceived = dateReceived;
    }

    public Date getDateSeen() {
        return dateSeen;
    }

    public void setDateSeen(Date dateSeen) {
        this.dateSeen = dateSeen;
    }

    public int getPushNotificationType() {
        return pushNotificationType;
    }

    public void setPushNotificationType(int pushNotificationType) {
        this.pushNotificationType = pushNotificationType;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
