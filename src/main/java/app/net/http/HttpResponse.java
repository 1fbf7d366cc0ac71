/*
 * Abstracts a closeable HTTP response that can be checked for success, read as a stream, and
 * described on error.
 */
package app.net.http;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * interface for http response
 */
public interface HttpResponse extends Closeable {
    String getErrorMessage();

    InputStream openStream() throws IOException;

    boolean isSuccessful();

    String getContentType();
}
