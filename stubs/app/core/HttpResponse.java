package app.core;

/**
 * Stand-in for the analytics SDK's HTTP result: the status code (negative for a failure before or
 * while sending) and the body the server answered.
 */
public class HttpResponse {
    private final int code;
    private final String body;

    public HttpResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }
}
