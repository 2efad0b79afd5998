package unnamed;

import java.util.Objects;

public final class ChecksUtils {
    /** Throws the error Kotlin raises when a lateinit property is read before it is set. */
    public static void requireInitialized(String propertyName) {
        throw new kotlin.UninitializedPropertyAccessException(
                "lateinit property " + propertyName + " has not been initialized");
    }

    public static boolean objectsEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
