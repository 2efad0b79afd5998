/*
 * Any Throwable from close is added to cause as suppressed and not rethrown, so the caller goes on
 * to throw cause itself.
 */
package unnamed;

import java.io.Closeable;

/** Closes a stream after a failure, keeping the failure as the exception that is thrown. */
public final class LangUtils {

    public static void closeFinally(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable closeError) {
            cause.addSuppressed(closeError);
        }
    }
}
