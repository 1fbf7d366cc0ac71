package m4;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the stream helpers the analytics SDK's HTTP client uses: closing a stream (the number
 * names which one, for the log line when closing fails) and reading a stream whole as UTF-8 text.
 */
public final class IoUtils {
    private IoUtils() {
    }

    public static void closeStream(int which, Closeable stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            Log.w("IoUtils", "closing stream " + which + " failed");
        }
    }

    public static String readToString(InputStream in, int bufferSize) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[bufferSize];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
