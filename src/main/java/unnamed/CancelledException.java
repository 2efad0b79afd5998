package unnamed;

/** Ends a download the user cancelled; its file and notification are dropped silently. */
public final class CancelledException extends Exception {
}
