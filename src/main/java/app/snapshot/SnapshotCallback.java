/*
 * Compresses the captured Bitmap to JPEG and wraps it, with the call id and the requester's id, in
 * a capture-response object. That object is sent as a CUSTOM_MESSAGE_SEND request to fromUser
 * through the call's client.
 */
package app.snapshot;

import android.graphics.Bitmap;
import android.util.Base64;

import com.milatro.call.MilatroCall2;
import com.milatro.messaging.listeners.CallbackListener;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import app.request.Request;
import app.upload.RequestCounter;
import protocol.RequestType;

/**
 * Answers another user's capture-request: the snapshot goes back to that user as a
 * capture-response custom message carrying the picture as base64 JPEG.
 */
public final class SnapshotCallback extends CallbackListener<Bitmap> {
    public final MilatroCall2 call;
    public final String requestId;
    public final String fromUser;

    public SnapshotCallback(MilatroCall2 call, String requestId, String fromUser) {
        this.call = call;
        this.requestId = requestId;
        this.fromUser = fromUser;
    }

    @Override
    public void onSuccess(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG quality 80 out of 100.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        JSONObject message = new JSONObject();
        try {
            message.put("type", "capture-response");
            message.put("call_id", call.callId);
            // The requester's own id, so it can match the picture to its request.
            message.put("requestId", requestId);
            // NO_WRAP leaves the base64 text without line breaks.
            message.put("image", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        int sendId;
        // Uses the same lock and counter as MilatroClient.newRequest, so this send id does not
        // repeat one of its ids; no callback listener is registered for it.
        synchronized (RequestCounter.lock) {
            RequestCounter.count = sendId = RequestCounter.count + 1;
        }
        Request request = new Request(RequestType.CUSTOM_MESSAGE_SEND);
        request.put("requestId", sendId);
        request.put("toUser", fromUser);
        request.put("message", message);
        call.client.requestSender.send(request);
    }
}
