/*
 * Holds one DAO per entity for a single session and registers each under its entity class so the
 * base session can route generic calls to it. Each DAO config is cloned from the master's map and
 * given its own identity scope, so cached entities stay local to this session. clear empties only
 * this session's caches.
 */
package galdeto.asign.client.database.ormdata;

import galdeto.asign.client.database.ormdata.metadataSync.EMSyncJob;
import galdeto.asign.client.database.ormdata.metadataSync.EMSyncJobDao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Session holding the DAOs of all entities.
*/
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig notificationDaoConfig;
    private final DaoConfig formModelDaoConfig;
    private final DaoConfig loginEntryDaoConfig;
    private final DaoConfig eMSyncJobDaoConfig;

    private final NotificationDao notificationDao;
    private final FormModelDao formModelDao;
    private final LoginEntryDao loginEntryDao;
    private final EMSyncJobDao eMSyncJobDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps identity scopes from being shared between sessions built from the same
        // DaoMaster.
        notificationDaoConfig = daoConfigMap.get(NotificationDao.class).clone();
        notificationDaoConfig.initIdentityScope(type);

        formModelDaoConfig = daoConfigMap.get(FormModelDao.class).clone();
        formModelDaoConfig.initIdentityScope(type);

        loginEntryDaoConfig = daoConfigMap.get(LoginEntryDao.class).clone();
        loginEntryDaoConfig.initIdentityScope(type);

        eMSyncJobDaoConfig = daoConfigMap.get(EMSyncJobDao.class).clone();
        eMSyncJobDaoConfig.initIdentityScope(type);

        // DAOs are built after their configs have scopes, since each DAO takes its scope from its
        // config.
        notificationDao = new NotificationDao(notificationDaoConfig, this);
        formModelDao = new FormModelDao(formModelDaoConfig, this);
        loginEntryDao = new LoginEntryDao(loginEntryDaoConfig, this);
        eMSyncJobDao = new EMSyncJobDao(eMSyncJobDaoConfig, this);

        registerDao(Notification.class, notificationDao);
        registerDao(FormModel.class, formModelDao);
        registerDao(LoginEntry.class, loginEntryDao);
        registerDao(EMSyncJob.class, eMSyncJobDao);
    }

    
    /**
     * Empties each entity's identity cache so later loads read fresh rows from the database;
     * stored data is untouched.
     */
    public void clear() {
        notificationDaoConfig.clearIdentityScope();
        formModelDaoConfig.clearIdentityScope();
        loginEntryDaoConfig.clearIdentityScope();
        eMSyncJobDaoConfig.clearIdentityScope();
    }

    public NotificationDao getNotificationDao() {
        return notificationDao;
    }

    public FormModelDao getFormModelDao() {
        return formModelDao;
    }

    public LoginEntryDao getLoginEntryDao() {
        return loginEntryDao;
    }

    public EMSyncJobDao getEMSyncJobDao() {
        return eMSyncJobDao;
    }

}
