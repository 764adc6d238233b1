/*
 * Replacement for the user table of the ASIGN server, which can't be had here.
 *
 * Passwords are kept only as the client's hash of them: the MD5 of the password's UTF-8 bytes as
 * 32 lowercase hex digits (galdeto.asign.client.util.Hash.hashString, which the client's
 * Credentials.getHashedPassword() uses). REST requests and /register/verify carry the plain
 * password; the TCP transfer protocol and the forms page carry the hash.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Users implements Gr4Server.Accounts {

    /** One user: the password hash, the expiry mark and the profile the REST API serves. */
    static class Account {
        final String name;
        final String hash;
        boolean expired;
        String phone = "";
        String email = "";
        String activeMission;
        int flightStatus = -1;

        Account(String name, String hash) {
            this.name = name;
            this.hash = hash;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();

    /** Adds a user; false when the name is empty or taken. */
    public synchronized boolean add(String user, String password) {
        if (user == null || user.isEmpty() || password == null || accounts.containsKey(user)) {
            return false;
        }
        accounts.put(user, new Account(user, md5Hex(password)));
        return true;
    }

    public synchronized boolean exists(String user) {
        return user != null && accounts.containsKey(user);
    }

    /** Checks a plain password. */
    public synchronized boolean passwordMatches(String user, String password) {
        Account account = user == null ? null : accounts.get(user);
        return account != null && password != null && account.hash.equals(md5Hex(password));
    }

    /** Checks a password already hashed the client's way. */
    public synchronized boolean hashedPasswordMatches(String user, String hashedPassword) {
        Account account = user == null ? null : accounts.get(user);
        return account != null && account.hash.equals(hashedPassword);
    }

    public synchronized boolean isExpired(String user) {
        Account account = user == null ? null : accounts.get(user);
        return account != null && account.expired;
    }

    /** Marks a user expired (or not); false for an unknown user. */
    public synchronized boolean setExpired(String user, boolean expired) {
        Account account = user == null ? null : accounts.get(user);
        if (account == null) {
            return false;
        }
        account.expired = expired;
        return true;
    }

    synchronized Account account(String user) {
        return user == null ? null : accounts.get(user);
    }

    synchronized List<Account> all() {
        return new ArrayList<>(accounts.values());
    }

    /** MD5 of the UTF-8 bytes as 32 lowercase hex digits, the client's Hash.hashString. */
    public static String md5Hex(String text) {
        return md5Hex(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String md5Hex(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder hex = new StringBuilder(32);
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
