/*
 * Turns SFU JSON text into typed objects and hands each one to a single OnPojoListener method.
 * Each frame is parsed twice: first into WebSocketType to read its type field, then into the class
 * that type names. Malformed JSON and unknown types are logged and the frame is dropped.
 */
package in.appear.client.backend.sfu.incoming;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import in.appear.client.util.LogUtil;

import java.io.IOException;

public class SfuJsonToPojo {
    public interface OnPojoListener {
        void onReceivedOffer(SfuOffer offer);
        void onReceivedCandidate(SfuCandidate candidate);
        void onReceivedChallenge(SfuChallenge challenge);
    }

    private final OnPojoListener onPojoListener;

    public SfuJsonToPojo(OnPojoListener onPojoListener){
        this.onPojoListener = onPojoListener;
    }

    public void convert(String incomingMessage) {
        try {
            convertToPojo(incomingMessage);
        } catch (IOException ex) {
            LogUtil.error(getClass(), ex.toString());
        }
    }

    private void convertToPojo(String jsonString) throws IOException {
        LogUtil.print(getClass(), "Incoming WS event. " + jsonString);

        // Gson skips fields that WebSocketType lacks, so only type is read here; for example
        // {"type":"offer","sdp":"..."} yields get() equal to "offer".
        WebSocketType webSocketType = getWebSocketMessageFromJson(jsonString);

        // Null here means the text was not valid JSON, so the frame is dropped after logging.
        if (webSocketType == null) {
            LogUtil.error(getClass(), "Websocket frame unhandled");
            return;
        }

        // String cases match exactly, so a frame whose type is "Offer" falls to default and is
        // only logged.
        switch (webSocketType.get()) {
            case "offer":
                SfuOffer sfuOffer = new Gson().fromJson(jsonString, SfuOffer.class);
                onPojoListener.onReceivedOffer(sfuOffer);
                break;
            case "candidate":
                SfuCandidate sfuCandidate = new Gson().fromJson(jsonString, SfuCandidate.class);
                onPojoListener.onReceivedCandidate(sfuCandidate);
                break;
            case "challenge":
                SfuChallenge sfuChallenge = new Gson().fromJson(jsonString, SfuChallenge.class);
                onPojoListener.onReceivedChallenge(sfuChallenge);
                break;
            default:
                LogUtil.error(getClass(), "Unrecognised websocket event - " + webSocketType.get());
                break;
        }
    }

    /**
     * Only JsonSyntaxException, which Gson throws for malformed text, is caught, and it becomes
     * null for the caller.
     */
    private WebSocketType getWebSocketMessageFromJson(String jsonString) {
        WebSocketType webSocketType;
        try {
            Gson gson = new Gson();
            webSocketType = gson.fromJson(jsonString, WebSocketType.class);
        } catch (JsonSyntaxException e) {
            LogUtil.error(getClass(), "Invalid JSON input. " + e);
            return null;
        }
        return webSocketType;
    }
}
