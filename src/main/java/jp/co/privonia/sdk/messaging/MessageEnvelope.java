package jp.co.privonia.sdk.messaging;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Carries a scheduled message's JSON through an alarm intent as text.
 */
class MessageEnvelope implements Serializable {
    private final String original;

    MessageEnvelope(JSONObject values) {
        original = values.toString();
    }

    String getOriginal() {
        return original;
    }
}
