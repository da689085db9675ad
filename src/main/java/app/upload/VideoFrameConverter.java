/*
 * Static helpers: one converts a WebRTC video frame to an Android Bitmap pixel by pixel, one tests
 * for an empty string, and one makes a blocking JSON POST of call stats.
 */
package app.upload;

import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.VideoFrame;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

public final class VideoFrameConverter {
    /**
     * Converts the frame's I420 pixels (BT.601, limited range) to an ARGB_8888 bitmap of the same
     * size.
     */
    public static Bitmap toBitmap(VideoFrame frame) {
        // toI420 yields a buffer that must be released, which happens after the pixels are copied
        // into argb.
        VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
        int width = i420.getWidth();
        int height = i420.getHeight();
        ByteBuffer dataY = i420.getDataY(), dataU = i420.getDataU(), dataV = i420.getDataV();
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Strides may exceed the width, so rows are addressed by stride. Limited-range
                // luma starts at 16, and chroma is centred on 128.
                int c = (dataY.get(row * i420.getStrideY() + col) & 0xff) - 16;
                // Chroma is subsampled 2x2, so the pixel at row 3, col 5 reads chroma sample (1,
                // 2).
                int d = (dataU.get(row / 2 * i420.getStrideU() + col / 2) & 0xff) - 128;
                int e = (dataV.get(row / 2 * i420.getStrideV() + col / 2) & 0xff) - 128;
                // The coefficients are scaled by 256, the +128 rounds before the >>8, and the
                // clamp absorbs overshoot. Example: Y 235 with U and V 128 gives (298*219+128)>>8
                // = 255, which is white.
                int r = Math.max(0, Math.min(255, (298 * c + 409 * e + 128) >> 8));
                int g = Math.max(0, Math.min(255, (298 * c - 100 * d - 208 * e + 128) >> 8));
                int b = Math.max(0, Math.min(255, (298 * c + 516 * d + 128) >> 8));
                // Alpha is forced to 0xff, fully opaque.
                argb[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        i420.release();
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Posts stats kept under key to statsUrl as JSON {"key": key, "stats": [...]}, authenticated by
     * the access token. Runs on the calling thread.
     */
    public static void sendStats(Context context, String token, String key, String statsUrl, JSONArray stats) {
        try {
            JSONObject body = new JSONObject();
            body.put("key", key);
            body.put("stats", stats);
            HttpURLConnection connection = (HttpURLConnection) new URL(statsUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-MILATRO-AUTH", token);
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Reading the response code makes the request complete; the code itself is not
            // checked, and errors are only printed.
            connection.getResponseCode();
            connection.disconnect();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }
}
