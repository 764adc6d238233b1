/*
 * Stores one remembered login (user name, server host, port, SSL flag and last login time) as an
 * ORMModel entity, queried through LoginEntryDao. saveNoDuplicates looks up rows that match this
 * login on all four connection values, removes each match except this entity's own row, and then
 * saves this entity.
 */
package galdeto.asign.client.database.ormdata;

import android.util.Log;

import java.util.Date;

import org.greenrobot.greendao.query.LazyList;

/**
 * Entity holding a previously used login.
 */
public class LoginEntry extends ORMModel {

    private Long Id;

    private String userName;
    private String serverHost;
    private Integer port;
    private Boolean isSSLEnabled;
    /**
     * This value is not part of the duplicate match, so saving the same login again replaces the
     * older row and keeps only the newest lastLogin.
     */
    private Date lastLogin;

    public LoginEntry() {
    }
    public LoginEntry(Long Id, String userName, String serverHost, Integer port, Boolean isSSLEnabled,
            Date lastLogin) {
        this.Id = Id;
        this.userName = userName;
        this.serverHost = serverHost;
        this.port = port;
        this.isSSLEnabled = isSSLEnabled;
        this.lastLogin = lastLogin;
    }
    public LoginEntry(String userName, String serverHost, Integer port, Boolean isSSLEnabled, Date lastLogin) {
        this.userName = userName;
        this.serverHost = serverHost;
        this.port = port;
        this.isSSLEnabled = isSSLEnabled;
        this.lastLogin = lastLogin;
    }

    public String getUserName() {
        return userName;
    }
    public void setUserName(String userName) {
        this.userName = userName;
    }
    public String getServerHost() {
        return serverHost;
    }
    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }
    public Boolean getIsSSLEnabled() {
        return isSSLEnabled;
    }
    public Date getLastLogin() {
        return lastLogin;
    }
    public void setLastLogin(Date lastLogin) {
        this.lastLogin = lastLogin;
    }
    public void setPort(Integer port) {
        this.port = port;
    }
    public void setIsSSLEnabled(Boolean isSSLEnabled) {
        this.isSSLEnabled = isSSLEnabled;
    }
    public Integer getPort() {
        return port;
    }



	public Long getId() {
		return this.Id;
	}
	public void setId(Long Id) {
		this.Id = Id;
	}

    //delete any existing objects that match this one and then resave this as unique
    public void saveNoDuplicates(){
        // The four where clauses are combined with AND, so a row counts as a duplicate only if
        // userName, serverHost, port and isSSLEnabled are all equal.
        LazyList<LoginEntry> existing = ORMModel.Session().getLoginEntryDao().queryBuilder()
                .where(LoginEntryDao.Properties.UserName.eq(userName))
                .where(LoginEntryDao.Properties.ServerHost.eq(serverHost))
                .where(LoginEntryDao.Properties.Port.eq(port))
                .where(LoginEntryDao.Properties.IsSSLEnabled.eq(isSSLEnabled))
                .listLazy();

        for(LoginEntry toDelete : existing){
            // Skips this entity's own stored row so that it is not deleted before save() below
            // updates it.
            if(Id != null && Id.equals(toDelete.getId())) continue;
            toDelete.remove();
        }

        // The ternary unboxes isSSLEnabled, so it must be non-null when this runs.
        Log.d("LoginEntry", "Saved new login entry for "+userName+"@"+serverHost+":"+port+ (isSSLEnabled ? " SSL" : " No SSL") +"(removed "+ existing.size()+" duplicates)");

        // Saving after the deletions leaves this entity as the only row for this combination.
        save();

    }
    //override delete & save of ORMModel
    @Override
    public void remove(){
        super.remove();
    }
    @Override
    public boolean save(){
        return super.save();
    }

}
