package unnamed;

/** The shape model a ShapeAppearanceReceiver takes. */
public interface ShapeAppearanceModel {}
