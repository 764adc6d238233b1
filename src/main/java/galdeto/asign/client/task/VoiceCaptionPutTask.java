package galdeto.asign.client.task;

import android.content.Context;
import android.util.Log;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.media.FileManager;
import galdeto.asign.client.util.LoggingInterceptor;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/*
 * This class sends voice caption to server
 */
public class VoiceCaptionPutTask {

    private static final String TAG = "VoiceCaptionPutTask";
    /**
     * The observer. This is used to populate with callbacks where the host class implements the listener,
     * and then the host class sets it here. Host class then can decide on reaction depending on callback.
     */
    public GenericAPIManager.Listener listener;
    private Entity mEntity;
    private Context mContext;
    private final String mTempFileName = "/temp_voice_caption3_" + UUID.randomUUID() + ".m4a";

    /**
     * The entity must supply a voice caption file name, a server host and a signature. The context
     * is used only to reach the file manager when the task runs.
     */
    public VoiceCaptionPutTask(Entity entity, Context appContext) {
        mEntity = entity;
        mContext = appContext;
    }

    /**
     * This is the our temp file that is used to write the decrypted bytes
     * when we decrypt
     */
    private String getTemporaryDecryptedPath() {
        // The path is unique to this instance, which decrypts into, uploads from and deletes its
        // own file.
        return FileManager.getHiddenTempPath() + mTempFileName;
    }

    private String provideUrl() {
        String path = "/api/observations/";
        int port = UserPreferences.sharedPrefs().httpsPort();
        // A port of 8443 appends ":8443" to the host. A port of zero or below leaves the port out,
        // so the protocol's default port applies.
        String url = UserPreferences.sharedPrefs().transferProtocol() + "://" +
                mEntity.serverHost() + (port > 0 ? String.format(Locale.US,":%d", port) : "") +
                path +
                mEntity.getSignature() +
                "/filesBySignature/audioCaption.json";
        final String ext = ".m4a";
        if (ext.equals(".3gp")) {
            url += "?mime_type=audio%2F3gpp";
        }
        return url;
    }

    public void execute() {

        // have entity in mEntity, then get its signature
        // from that, get its audio
        // then do a PUT to the URL from provideUrl()

        // dbl check there is an audo caption
        String fileName = mEntity.getVoiceCaptionFile();
        // With no caption the task ends before any decryption or request, and the listener is told
        // of the failure.
        if (fileName == null) {
            Log.e(TAG,"ERROR - can't send voice caption, there's none attached to entity "+mEntity.getSignature());
            if (listener != null) {
                listener.onRequestFinished(false, 0, "No voice caption attached");
            }
            return;
        }

        // decrypt to our temproary file
        FileManager.EncryptedFile encryptedCaptionFile = FileManager.getInstance(mContext).getEncryptedFile(fileName);
        // The decrypted copy must be on disk before the request body is built, because the body
        // reads from that file when the call runs.
        FileManager.decryptToTempFile(encryptedCaptionFile, getTemporaryDecryptedPath());

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new LoggingInterceptor())
                .build();

        MediaType MEDIA_TYPE_MARKDOWN = MediaType.parse("audio/m4a");

        RequestBody requestBody = RequestBody.create(MEDIA_TYPE_MARKDOWN, new File(getTemporaryDecryptedPath()));

        UserPreferences prefs = UserPreferences.sharedPrefs();
        Request request = new Request.Builder()
                .url(provideUrl())
                .header("Authorization", GenericRequestTask.basicAuthString(prefs.userName(), prefs.password()))
                .put(requestBody)
                .build();

        Log.e(TAG, "Sending request: "+request);
        // The call is queued, so execute returns at once and both callbacks run later on OkHttp's
        // own thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (listener != null) {
                    // A network failure has no HTTP response, so status 0 is reported.
                    listener.onRequestFinished(false, 0,"Failed network? "+e.getLocalizedMessage());
                } else {
                    Log.e(TAG, "Default callback: Failure: "+e.getLocalizedMessage());
                }
                // remove the tmp file
                new File(getTemporaryDecryptedPath()).delete();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (listener != null) {
                    // Replies that are not 2xx also arrive here, with isSuccessful false and the
                    // server's code. The temporary file is deleted after either outcome.
                    listener.onRequestFinished(response.isSuccessful(), response.code(),response.message());
                } else {
                    Log.e(TAG, "Default callback: Response: "+response.code() + ": " + response.message());
                }
                response.close();
                // remove the tmp file
                new File(getTemporaryDecryptedPath()).delete();
            }
        });
    }
}
