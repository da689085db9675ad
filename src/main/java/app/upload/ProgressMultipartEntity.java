/*
 * Wraps the stream the entity writes to, so each write also reports the running byte total to an
 * UploadProgressListener, which turns it into a percentage.
 */
package app.upload;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A multipart entity that reports the bytes written so far after each write.
 */
public final class ProgressMultipartEntity extends MultipartEntity {
    public final UploadProgressListener listener;

    public ProgressMultipartEntity(UploadProgressListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(new FilterOutputStream(out) {
            private long transferred = 0;

            // FilterOutputStream's own version forwards byte by byte; this override makes a chunk
            // cost one write and one report. Example: 512 bytes written of a 2048-byte content
            // length reports 25 percent.
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                transferred += len;
                listener.transferred(transferred);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                transferred++;
                listener.transferred(transferred);
            }
        });
    }
}
