/*
 * Models a named message with string header fields and an optional byte body. Typed insert helpers
 * turn every value to a string, and setAuth and setBody write the reserved "_auth" and "_body"
 * headers.
 */
package galdeto.asign.client.transfer;

import java.util.HashMap;
import java.util.Set;

/**
 * Describes a message exchanged between the client and the server
 */
public class TransferMessage {

    private String name;
    private HashMap<String, String> header;
    private byte[] body;

    public TransferMessage() {
        name = "";
        header = new HashMap<>();
        body = null;
    }

    public TransferMessage(String name) {
        this.name = name;
        header = new HashMap<>();
        body = null;
    }

    /**
     * True only when the name is empty, as after the no-argument constructor.
     */
    public boolean isNull() {
        return name.length() == 0;
    }
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Writes both parts joined by a semicolon under "_auth"; for example "u" and "p" give "u;p".
     */
    public void setAuth(String username, String password) {
        String value = String.format("%s;%s", username, password);
        insert("_auth", value);
    }

    public void insert(String key, String value) {
        header.put(key, value);
    }

    /**
     * Numbers are stored as their String.valueOf text, so insertDouble with 2.5 stores "2.5".
     */
    public void insertInt(String key, int value) {
        header.put(key, String.valueOf(value));
    }

    public void insertLong(String key, long value) {
        header.put(key, String.valueOf(value));
    }

    public void insertDouble(String key, double value) {
        header.put(key, String.valueOf(value));
    }

    public boolean has(String key) {
        return header.containsKey(key);
    }

    public String get(String key) {
        return header.get(key);
    }

    public Set<String> headers() {
        return header.keySet();
    }

    /**
     * Needs both a body array and the "_body" header that setBody writes.
     */
    boolean hasBody() {
        return body != null && has("_body");
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * A null body stores no length and leaves any earlier "_body" header in place, but hasBody
     * still returns false.
     */
    public void setBody(byte[] body) {
        this.body = body;
        if (body != null) insertInt("_body", body.length);
    }
}
