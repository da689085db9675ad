package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

/** Plain stand-in of org.webrtc: a video track; while enabled, its source's frames reach its sinks. */
public class VideoTrack extends MediaStreamTrack {
    private final VideoSource source;
    private final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();

    /** A remote track has no source. */
    VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
        if (source != null) source.tracks.add(this);
    }

    public void addSink(VideoSink sink) {
        sinks.addIfAbsent(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    void onFrame(VideoFrame frame) {
        if (!enabled()) return;
        for (VideoSink sink : sinks) sink.onFrame(frame);
    }

    @Override
    public void dispose() {
        if (source != null) source.tracks.remove(this);
        sinks.clear();
    }
}
