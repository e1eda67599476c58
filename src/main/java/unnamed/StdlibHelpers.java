/*
 * Two static helpers: closeFinally ends a resource's use the way try-with-resources does, and
 * contains searches an array from its start.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.util.Objects;

public final class StdlibHelpers {
    private StdlibHelpers() {
    }

    /**
     * Closes the closeable at the end of its use. With a cause (the use failed), a failure to close is
     * added to the cause as suppressed, and the caller rethrows the cause; without one, it is thrown.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            // addSuppressed throws IllegalArgumentException when closeFailure is the cause itself,
            // so a close that rethrows that same throwable escapes here.
            cause.addSuppressed(closeFailure);
        }
    }

    /** Whether the array holds an element equal to value. */
    public static <T> boolean contains(T[] array, T value) {
        // Objects.equals matches a null element to a null value; a null array throws
        // NullPointerException.
        for (T element : array) {
            if (Objects.equals(element, value)) return true;
        }
        return false;
    }
}
