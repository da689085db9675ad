package org.webrtc;

import java.util.Locale;

/** Plain stand-in of org.webrtc: an SDP text and its type. */
public class SessionDescription {
    public enum Type {
        OFFER, PRANSWER, ANSWER;

        /** "offer", "pranswer" or "answer". */
        public String canonicalForm() {
            return name().toLowerCase(Locale.US);
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
