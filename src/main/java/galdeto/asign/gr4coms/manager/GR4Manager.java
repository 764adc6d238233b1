/*
 * Lets each manager report whether a packet or event concerned it and whether its work is
 * finished.
 */
package galdeto.asign.gr4coms.manager;

public interface GR4Manager {
    enum ManagerResponse {
        NotAffected,
        AffectedAndFinished,
        AffectedAndContinuing,
    }

    int kDefaultTimeout = 30000; // 30 secs.

    ManagerResponse receiveResponse(int family, int type, int status, String responseData);
    ManagerResponse receiveEvent(int eventID);
}
