package app.upload;

import com.milatro.MilatroClient;
import com.milatro.messaging.Message;

import app.request.Request;
import protocol.RequestType;

/**
 * Sends a message to the server once its files are uploaded. The reply comes back as MESSAGE_SEND
 * with the same requestId.
 */
public final class MessageNotifier {
    public static void send(MilatroClient client, int listenerId, Message message) {
        Request request = new Request(RequestType.MESSAGE_SEND);
        request.put("requestId", listenerId);
        request.put("convId", message.getConversationId());
        request.put("localId", message.getLocalId());
        request.put("type", message.getType().name());
        request.put("text", message.getText());
        request.put("fileUrl", message.getFileUrl());
        request.put("thumbnailUrl", message.getThumbnailUrl());
        client.requestSender.send(request);
    }
}
