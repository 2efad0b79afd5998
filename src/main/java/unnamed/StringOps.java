package unnamed;

/** Case-sensitive prefix test. */
public final class StringOps {

    public static boolean startsWith(String text, String prefix) {
        return text.startsWith(prefix);
    }
}
