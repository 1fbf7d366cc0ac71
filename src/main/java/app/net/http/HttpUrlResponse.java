/*
 * Adapts an HttpURLConnection to HttpResponse. Success is judged from the status class, the body
 * stream and content type come straight from the connection, and close disconnects it. Error
 * messages combine the URL, the status code and the error body.
 */
package app.net.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import app.log.Logger;

/**
 * class for http response
 */
public class HttpUrlResponse implements HttpResponse {
    private final HttpURLConnection connection;

    /**
     * default Constructor
     * @param connection httpurlconnection
     */
    public HttpUrlResponse(HttpURLConnection connection) {
        this.connection = connection;
    }

    /**
     * Returns an empty string when the connection has no error stream; otherwise it returns every
     * line of the error body with a newline after each, closing the reader even if reading fails.
     */
    private String readErrorStream(HttpURLConnection connection) throws IOException {
        InputStream errorStream = connection.getErrorStream();
        if (errorStream == null) {
            return "";
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));
        StringBuilder builder = new StringBuilder();

        try {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
        } finally {
            try {
                reader.close();
            } catch (Exception ignored) {
            }
        }

        return builder.toString();
    }

    @Override
    public String getErrorMessage() {
        try {
            // Null on success; otherwise the URL, status code and error body, or the exception's
            // message if an IOException occurs.
            return isSuccessful() ? null : "Unable to fetch "
                    + connection.getURL() + ". Failed with " + connection.getResponseCode()
                    + '\n' + readErrorStream(connection);
        } catch (IOException ex) {
            Logger.logError("get error failed ", ex);
            return ex.getMessage();
        }
    }

    @Override
    public void close() {
        connection.disconnect();
    }

    @Override
    public InputStream openStream() throws IOException {
        return connection.getInputStream();
    }

    @Override
    public boolean isSuccessful() {
        try {
            // Integer division keeps only the status class: 204 / 100 = 2 is success, while 404 /
            // 100 = 4 is not; an IOException also counts as failure.
            return (connection.getResponseCode() / 100) == 2;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public String getContentType() {
        return connection.getContentType();
    }
}
