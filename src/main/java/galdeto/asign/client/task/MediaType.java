/*
 * Fixed Content-Type header values; getType returns the exact string that GenericRequestTask
 * sends.
 */
package galdeto.asign.client.task;

public enum MediaType {
    APPLICATION_JSON ("application/json"),
    APPLICATION_URLENC ("application/x-www-form-urlencoded"),
    APPLICATION_TEXT_HTML ("text/html; charset=UTF-8");

    String type;
    MediaType(String property) {
        type = property;
    }

    public String getType() {
        return type;
    }
}
