package u8;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Passes each call unchanged to p_2 or q_2; the checked exceptions declared here are just those of
 * the target methods.
 */
public final class o_2 {
    public static final b0_2 f(InputStream inputStream) {
        return p_2.e(inputStream);
    }

    public static final b0_2 e(File file) throws FileNotFoundException {
        return p_2.d(file);
    }

    public static final b0_2 g(Socket socket) throws IOException {
        return p_2.f(socket);
    }

    public static final f_2 a(z_2 sink) {
        return q_2.a(sink);
    }

    public static final g_2 b(b0_2 source) {
        return q_2.b(source);
    }

    public static final boolean c(AssertionError assertionError) {
        return p_2.b(assertionError);
    }

    public static final z_2 d(Socket socket) throws IOException {
        return p_2.c(socket);
    }
}
