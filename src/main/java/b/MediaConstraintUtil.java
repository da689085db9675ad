package b;

import org.webrtc.MediaConstraints;

import java.util.List;

public final class MediaConstraintUtil {

    /**
     * Adds one key/value constraint to the list.
     */
    public static void addPair(String key, String value, List<MediaConstraints.KeyValuePair> list) {
        list.add(new MediaConstraints.KeyValuePair(key, value));
    }
}
