package unnamed;

public final class LegacyScrollHelper implements ScrollHelper {
    public LegacyScrollHelper(byte unused) {}
}
