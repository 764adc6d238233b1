/*
 * Receives transfer events: connection, progress counts, a typed error, and completion.
 */
package galdeto.asign.client.transfer;

public interface TransferMessageObserver {

    enum Error {
        FailedToConnect,
        NetworkError,
        CredentialsError,
        UserCancelledError
    }

    void onConnected();
    void onProgress(int current, int total);
    void onError(Error error);
    void onFinished();
}
