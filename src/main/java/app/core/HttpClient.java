/*
 * Sends a byte body over HTTP or HTTPS in one blocking call and turns every outcome into an
 * HttpResponse holding a code and text. sendRequest drives the flow: createConnection opens the
 * URL, runs configureSsl and sets method, timeouts and headers; sendRequest then writes the body,
 * reads the status code and has readResponse read the body. Failures are mapped to negative codes
 * instead of being thrown. Once a connection exists, the finally block closes the streams and
 * disconnects on every path. post is the POST shortcut.
 */
package app.core;

import android.text.TextUtils;

import com.hihonor.secure.android.common.ssl.SSFCompatiableSystemCA;
import com.hihonor.secure.android.common.ssl.hostname.StrictHostnameVerifier;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import m4.IoUtils;

import app.elnedor.utils.ElneDorLog;

public abstract class HttpClient {
    private static final String TAG = "HttpClient";

    /**
     * HttpClient Post bytes to server
     *
     * @param urlString url of server
     * @param content content to post
     * @param method post content method
     * @param headers map of header
     * @return the server responded content
     */
    public static HttpResponse sendRequest(String urlString, byte[] content, String method,
                                           Map<String, String> headers) {
        // An empty or null URL is rejected with -100 before any connection is made. The same code
        // is used when createConnection returns null.
        if (TextUtils.isEmpty(urlString)) {
            return new HttpResponse(-100, "");
        }
        HttpURLConnection connHttp = null;
        OutputStream out = null;
        BufferedOutputStream bufferedOutputStream = null;
        // keeps the default error unless a response code was read before the failure
        int errorCode = -103;
        try {
            connHttp = createConnection(urlString, content.length, method, headers);
            if (connHttp == null) {
                return new HttpResponse(-100, "");
            }
            out = connHttp.getOutputStream();
            bufferedOutputStream = new BufferedOutputStream(out);
            bufferedOutputStream.write(content);
            bufferedOutputStream.flush();
            // Reading the status code sends the request, so the body has to be written and flushed
            // before this call.
            errorCode = connHttp.getResponseCode();
            String response = readResponse(connHttp);
            return new HttpResponse(errorCode, response);
        } catch (SslSetupException e) {
            ElneDorLog.warn(TAG, "PostRequest(byte[]): No ssl socket factory set!");
            return new HttpResponse(-105, "");
        } catch (IOException e) {
            if (e instanceof SSLPeerUnverifiedException) {
                ElneDorLog.warn(TAG, "Certificate has not been verified,Request is restricted!");
                errorCode = -106;
            } else if (e instanceof SSLHandshakeException) {
                ElneDorLog.warn(TAG, "Chain validation failed,Certificate expired");
                errorCode = -106;
            } else if (e instanceof ConnectException) {
                ElneDorLog.warn(TAG, "Network is unreachable or Connection refused");
                errorCode = -103;
            } else if (e instanceof UnknownHostException) {
                ElneDorLog.warn(TAG, "No address associated with hostname");
                errorCode = -104;
            } else if (e instanceof SocketTimeoutException) {
                ElneDorLog.warn(TAG, "failed to connect to this address,pls check url: time out");
                errorCode = -102;
            } else if (e instanceof MalformedURLException) {
                ElneDorLog.warn(TAG, "Unknown protocol,pls check url");
                errorCode = -102;
            } else {
                ElneDorLog.warn(TAG, "events PostRequest(byte[]): Exception or something");
            }
        } catch (SecurityException se) {
            ElneDorLog.warn(TAG, "SecurityException with HttpClient. Please check INTERNET permission.");
            errorCode = -101;
            return new HttpResponse(errorCode, "");
        } finally {
            IoUtils.closeStream(3, bufferedOutputStream);
            IoUtils.closeStream(6, out);
            if (connHttp != null) {
                try {
                    connHttp.getInputStream().close();
                } catch (Exception ioex) {
                    ElneDorLog.warn(TAG, "PostRequest(String): connHttp.getInputStream() close exception !");
                }
                connHttp.disconnect();
                ElneDorLog.debug(TAG, " connHttp disconnect");
            }
        }
        return new HttpResponse(errorCode, "");
    }

    /**
     * HttpClient Post bytes to server
     *
     * @param urlString url of server
     * @param content bytes to send
     * @param headers map of header
     * @return the server responded content
     */
    public static HttpResponse post(String urlString, byte[] content, Map<String, String> headers) {
        return sendRequest(urlString, content, "POST", headers);
    }

    /**
     * Returns null only for an empty path. A malformed URL surfaces as MalformedURLException from
     * new URL, and the caller maps it to -102.
     */
    private static HttpURLConnection createConnection(String urlPath, int contentLength, String method,
                                                      Map<String, String> headers) throws SslSetupException,
                                                          IOException {
        if (TextUtils.isEmpty(urlPath)) {
            ElneDorLog.error(TAG, "CreateConnection: invalid urlPath.");
            return null;
        }
        URL url = new URL(urlPath);
        HttpURLConnection connHttp = (HttpURLConnection) url.openConnection();
        // SSL setup has to happen before the connection is used, because the socket factory and
        // hostname verifier take effect when it connects.
        configureSsl(connHttp);
        connHttp.setRequestMethod(method);
        // The connect and read timeouts are each 16000 ms. A stalled server therefore ends the
        // call with SocketTimeoutException, which becomes code -102.
        connHttp.setConnectTimeout(16000);
        connHttp.setReadTimeout(16000);
        connHttp.setDoOutput(true);
        connHttp.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connHttp.setRequestProperty("Content-Length", String.valueOf(contentLength));
        connHttp.setRequestProperty("App-Ver", "1.0.0.314");
        connHttp.setRequestProperty("Connection", "close");
        // Caller headers are applied after the defaults, so a caller entry with the same name
        // replaces the default value. Entries with a null or empty key are skipped.
        if (headers != null && headers.size() >= 1) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                String key = entry.getKey();
                if (key == null || TextUtils.isEmpty(key)) {
                    continue;
                }
                connHttp.setRequestProperty(key, entry.getValue());
            }
        }
        return connHttp;
    }

    /**
     * Plain HTTP connections pass through untouched. For HTTPS, any of the four errors from
     * building the factory leaves it null. That becomes SslSetupException, so the request fails
     * with -105 instead of going ahead without the factory and strict hostname check.
     */
    private static void configureSsl(HttpURLConnection conn) throws SslSetupException {
        if (conn instanceof HttpsURLConnection) {
            HttpsURLConnection connHttps = (HttpsURLConnection) conn;
            SSFCompatiableSystemCA factory = null;
            try {
                factory = SSFCompatiableSystemCA.getInstance(ConfigAccess.getContext());
            } catch (NoSuchAlgorithmException e) {
                ElneDorLog.warn(TAG, "getSocketFactory(): Algorithm Exception!");
            } catch (KeyStoreException e) {
                ElneDorLog.warn(TAG, "getSocketFactory(): Key Store exception");
            } catch (GeneralSecurityException e) {
                ElneDorLog.warn(TAG, "getSocketFactory(): General Security Exception");
            } catch (IOException e) {
                ElneDorLog.warn(TAG, "getSocketFactory(): IO Exception!");
            }

            if (factory == null) {
                throw new SslSetupException("No ssl socket factory set");
            }
            connHttps.setSSLSocketFactory(factory);
            connHttps.setHostnameVerifier(new StrictHostnameVerifier()); // NOSONAR
        }
    }

    /**
     * If reading the body fails, the failure is logged with the response code and the method
     * returns an empty string instead of throwing, so the caller still returns the status code.
     * The stream is closed in every case.
     */
    private static String readResponse(final HttpURLConnection conn) throws IOException {
        String response = null;
        InputStream in = null;
        try {
            in = conn.getInputStream();
            response = IoUtils.readToString(in, 2048);
        } catch (IOException ioe) {
            ElneDorLog.warnWithCode(TAG, "When Response Content From Connection inputStream operation exception!",
                conn.getResponseCode());
            response = "";
        } finally {
            IoUtils.closeStream(7, in);
        }
        return response;
    }

    /**
     * A private checked exception that lets configureSsl report a missing socket factory apart
     * from ordinary IOExceptions.
     */
    private static class SslSetupException extends Exception {
        SslSetupException(String message) {
            super(message);
        }
    }
}
