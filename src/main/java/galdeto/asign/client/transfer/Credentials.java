package galdeto.asign.client.transfer;

import galdeto.asign.client.util.Hash;

/**
 * A user name and the plain password it was typed or stored with. The server is sent the hashed
 * form: the MD5 of the password as 32 lowercase hex characters (util.Hash).
 */
public class Credentials {

    private final String mUsername;
    private final String mPassword;

    public Credentials(String username, String password) {
        mUsername = username;
        mPassword = password;
    }

    public String getUsername() {
        return mUsername;
    }

    /**
     * @param hashed true for the hashed form (see getHashedPassword), false for the plain password.
     */
    public String getPassword(boolean hashed) {
        return hashed ? getHashedPassword() : mPassword;
    }

    public String getHashedPassword() {
        return Hash.hashString(mPassword);
    }
}
