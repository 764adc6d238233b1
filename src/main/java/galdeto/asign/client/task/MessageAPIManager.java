/*
 * Gives callers one shared entry point for direct-message requests against the server's JSON API.
 * Each public method builds a fresh GetMessagesTask or SendMessageTask, attaches the caller's
 * listener and starts it, so results arrive through GenericRequestTask.Listener on the main
 * thread. The two task classes differ only in HTTP method and body: fetching uses a GET with no
 * body, and sending uses a POST with the message as JSON.
 */
package galdeto.asign.client.task;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.entity.message.Message;
import galdeto.asign.client.entity.message.MessageJSONFactory;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;

public class MessageAPIManager {

    private static final String kMessageURL = "/api/direct_messages";
    /**
     * Created on the first getInstance call.
     */
    private static MessageAPIManager messageAPIManager;

    public static MessageAPIManager getInstance() {
        if (messageAPIManager == null) {
            messageAPIManager = new MessageAPIManager();
        }
        return messageAPIManager;
    }

    /**
     * Gets all messages
     * @param listener
     */
    public void getAllMessages(GenericRequestTask.Listener listener) {
        // A null hash fetches from the unthreaded address ending in "/api/direct_messages.json".
        GetMessagesTask getMessagesTask = new GetMessagesTask(null);
        getMessagesTask.listener = listener;
        getMessagesTask.execute();
    }

    /**
     * Get messages by thread
     * @param messageHash
     * @param listener
     */
    public void getMessagesByThread(@NonNull String messageHash, GenericRequestTask.Listener listener) {
        GetMessagesTask getMessagesTask = new GetMessagesTask(messageHash);
        getMessagesTask.listener = listener;
        getMessagesTask.execute();
    }

    /**
     * Send message, this is only for NEW messages, not replies
     * @param message
     * @param listener
     */
    public void sendNewMessage(@NonNull Message message, GenericRequestTask.Listener listener) {
        SendMessageTask sendMessageTask = new SendMessageTask(message, null);
        sendMessageTask.listener = listener;
        sendMessageTask.execute();
    }

    /**
     * Reply to a specific message
     * @param message
     * @param listener
     */
    public void sendResponseMessage(@NonNull Message message, @NonNull String replyToMessageId, GenericRequestTask.Listener listener) {
        // The reply id is passed as the thread hash, so it becomes part of the URL path.
        SendMessageTask sendMessageTask = new SendMessageTask(message, replyToMessageId);
        sendMessageTask.listener = listener;
        sendMessageTask.execute();
    }

    /**
     * Declared as an inner class, so each task keeps a reference to the manager instance.
     */
    public class SendMessageTask extends GenericRequestTask {

        private Message mMessage;
        private String mThreadHash;

        public SendMessageTask(@NonNull Message message, @Nullable String threadHash) {
            mMessage = message;
            mThreadHash = threadHash;
        }

        @Override
        protected URL provideUrl(String hostName) throws MalformedURLException {
            // The hash is appended directly before ".json", so it must carry its own separator:
            // "/abc" gives "<protocol>://<host>/api/direct_messages/abc.json". The protocol comes
            // from preferences and the host from the argument.
            String apiUrl = (mThreadHash != null && mThreadHash != "") ? kMessageURL + mThreadHash : kMessageURL;
            String urlString = UserPreferences.sharedPrefs().transferProtocol() + "://" + hostName + apiUrl + ".json";
            return new URL(urlString);
        }

        @Override
        protected String provideRequestMethod() {
            return "POST";
        }

        @Override
        protected MediaType provideContentType() {
            return MediaType.APPLICATION_JSON;
        }

        @Override
        protected String provideRequestBody() throws JSONException {
            // A JSONException here makes GenericRequestTask fail before anything is written.
            return MessageJSONFactory.messageToJSON(mMessage).toString();
        }
    }

    public class GetMessagesTask extends GenericRequestTask {

        private String mThreadHash;

        public GetMessagesTask(@Nullable String threadHash) {
            mThreadHash = threadHash;
        }

        @Override
        protected URL provideUrl(String hostName) throws MalformedURLException {
            String apiUrl = (mThreadHash != null && mThreadHash != "") ? kMessageURL + mThreadHash : kMessageURL;
            String urlString = UserPreferences.sharedPrefs().transferProtocol() + "://" + hostName + apiUrl + ".json";
            return new URL(urlString);
        }

        @Override
        protected String provideRequestMethod() {
            return "GET";
        }

        @Override
        protected MediaType provideContentType() {
            // With a null content type and body, output stays disabled and nothing is written,
            // which keeps the request a plain GET.
            return null;
        }

        @Override
        protected String provideRequestBody() throws JSONException {
            return null;
        }
    }
}
