/*
 * Uploads a message's file as a multipart HTTP POST in the background, then records the outcome
 * locally. doInBackground posts the file to the upload endpoint, and for photos and videos the
 * thumbnail as well. It folds the JSON replies into a string array: the "r" code first, then a
 * filename or an error message, then an optional thumbnail filename. onPostExecute gets that array
 * on the UI thread. A code of 0 stores the URLs on the message and its database row and sends a
 * notice; anything else, an empty array included, deletes the local message and reports a DELETE
 * change.
 */
package app.upload;

import android.os.AsyncTask;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import util.StringUtils;
import app.store.ConversationStore;

public final class UploadTask extends AsyncTask<Message, Integer, String[]> {
    public DefaultHttpClient httpClient;
    public HttpPost request;
    /**
     * Set from the entity before the request runs, so the value is already in place while the
     * upload streams.
     */
    public long contentLength = 0;
    public Message message;
    public int listenerId;
    public MilatroClient client;

    public UploadTask(MilatroClient client, int listenerId, final Message message) {
        this.client = client;
        this.listenerId = listenerId;
        this.message = message;
    }

    @Override
    public final void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public final void onProgressUpdate(Integer... progress) {
    }

    @Override
    public final void onPostExecute(String[] result) {
        // A null or empty array means no upload reply could be read or parsed, so the message is
        // treated as failed.
        if (result != null && result.length > 0) {
            // Index 0 is the server's "r" code, so 0 here means the upload succeeded and index 1
            // holds the file URL.
            int statusCode = Integer.parseInt(result[0]);
            if (statusCode == 0) {
                message.setFileUrl(result[1]);
                // Index 2 exists only when a photo or video thumbnail upload also returned r = 0.
                if (result.length > 2) {
                    message.setThumbnailUrl(result[2]);
                }
                ConversationStore store = ConversationStore.getInstance(client.context);
                String[] args = new String[]{
                        message.getFilePath(),
                        message.getThumbnail(),
                        message.getFileUrl(),
                        message.getLocalId(),
                        message.getClientId()
                };
                // The bound values follow the placeholder order: three column values, then the
                // local id and client id for the WHERE clause.
                store.writableDb.execSQL("UPDATE messages SET file_path = ?,thumbnail = ?,file_url = ? WHERE local_id = ? AND user_id = ?",
                        args);
                MessageNotifier.send(client, listenerId, message);
            } else {
                deleteLocalMessage();
            }
        } else {
            deleteLocalMessage();
        }
    }

    @Override
    public final String[] doInBackground(Message... params) {
        // Both replies stay null until a body is read, and later steps use null to mean that no
        // reply arrived.
        String uploadResponse = null;
        String thumbnailResponse = null;
        // May be null when no listener is registered under this id, so every later call on it is
        // guarded.
        StatusListener listener = RequestCounter.statusListeners.get(listenerId);
        try {
            httpClient = new DefaultHttpClient();
            ApiConfig config = ApiConfig.getInstance();
            request = new HttpPost(config.baseUrl + "/v1/file/upload?uploadType=multipart");
            request.addHeader("X-MILATRO-AUTH", client.token);

            // The progress entity is given this task along with the listener, so upload progress
            // can be tied back to it.
            MultipartEntity reqEntity = new ProgressMultipartEntity(new UploadProgressListener(this, listener));

            File fileUpload = new File(message.getFilePath());
            reqEntity.addPart("file", new FileBody(fileUpload));
            request.setEntity(reqEntity);

            contentLength = reqEntity.getContentLength();
            HttpResponse response = httpClient.execute(request);
            HttpEntity responseEntity = response.getEntity();
            int statusCode = response.getStatusLine().getStatusCode();
            uploadResponse = EntityUtils.toString(responseEntity);
            // On a non-200 status the body is still parsed as JSON and its "message" is replaced
            // with the status text, keeping the server's "r". If the body is not JSON, the
            // JSONException handler leaves the raw text, which then fails to parse below and gives
            // an empty result.
            if (statusCode != HttpStatus.SC_OK) {
                JSONObject errorObj = new JSONObject(uploadResponse);
                errorObj.put("message", "Error occurred! Http Status Code: " + statusCode);
                uploadResponse = errorObj.toString();
            }

            // Videos and photos also upload their thumbnail
            Message.Type type = message.getType();
            if (type == Message.Type.VIDEO || type == Message.Type.PHOTO) {
                File fileThumb = new File(message.getThumbnail());
                // A plain entity without progress reporting; the same request object is reused, so
                // the thumbnail goes to the same URL with the same auth header.
                reqEntity = new MultipartEntity();
                reqEntity.addPart("file", new FileBody(fileThumb));
                request.setEntity(reqEntity);

                HttpResponse thumbResponse = httpClient.execute(request);
                HttpEntity thumbEntity = thumbResponse.getEntity();
                int tmpStatusCode = thumbResponse.getStatusLine().getStatusCode();
                thumbnailResponse = EntityUtils.toString(thumbEntity);
                if (tmpStatusCode != HttpStatus.SC_OK) {
                    JSONObject errorObj = new JSONObject(thumbnailResponse);
                    errorObj.put("message", "Error occurred! Http Status Code: " + tmpStatusCode);
                    thumbnailResponse = errorObj.toString();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Without an upload response the message is deleted, so the listener is told why.
            if (uploadResponse == null && listener != null) {
                listener.onError(new MilatroError(1, e.getMessage()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Each task has its own client, so its connections are closed with it.
        httpClient.getConnectionManager().shutdown();

        // Result layout example: a reply {"r":0,"filename":"a"} plus a thumbnail reply
        // {"r":0,"filename":"b"} gives ["0","a","b"].
        ArrayList<String> result = new ArrayList<String>();
        if (uploadResponse != null) {
            try {
                JSONObject responseObj = new JSONObject(uploadResponse);
                result.add(String.valueOf(responseObj.getInt("r")));
                if (responseObj.getInt("r") == 0) {
                    result.add(responseObj.getString("filename"));
                } else {
                    // On a non-zero code, index 1 holds the error text instead of a filename, and
                    // onPostExecute does not read it.
                    result.add(responseObj.getString("message"));
                    if (listener != null) {
                        listener.onError(new MilatroError(responseObj.getInt("r"), responseObj.optString("message")));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (thumbnailResponse != null) {
            try {
                JSONObject responseObj = new JSONObject(thumbnailResponse);
                // A thumbnail reply with a non-zero code adds nothing, so the message keeps no
                // thumbnail URL but the upload still counts as a success.
                if (responseObj.getInt("r") == 0) {
                    result.add(responseObj.getString("filename"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Removes the failed message's row for this conversation and user, then reports the removal as
     * a change event.
     */
    public final void deleteLocalMessage() {
        ConversationStore store = ConversationStore.getInstance(client.context);
        String conversationId = message.getConversationId();
        String userId = client.getUserId();
        String[] localIds = new String[]{message.getLocalId()};
        // One placeholder per local id
        String sql = "DELETE FROM messages WHERE conversation_id = ? AND user_id =? AND local_id IN (";
        for (int i = 0; i < localIds.length; i++) {
            sql = StringUtils.concat(sql, "?,");
        }
        // With one local id, the loop leaves "...IN (?,"; dropping the last character and
        // appending ")" gives "...IN (?)".
        String query = StringUtils.concat(sql.substring(0, sql.length() - 1), ")");
        ArrayList<String> args = new ArrayList<String>();
        args.add(conversationId);
        args.add(userId);
        // The local ids are added after the conversation and user ids, matching the order of the
        // placeholders in the query.
        Collections.addAll(args, localIds);
        store.writableDb.execSQL(query, args.toArray(new String[args.size()]));
        ChangeEventListener eventListener = client.changeEventListener;
        if (eventListener != null) {
            // This event is sent only after the row has been deleted, and only when a change
            // listener is set on the client.
            eventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.DELETE, message));
        }
    }
}
