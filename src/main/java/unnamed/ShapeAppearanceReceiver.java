/*
 * Lets an implementer receive a new shape appearance model.
 */
package unnamed;

public interface ShapeAppearanceReceiver {
    void setShapeAppearanceModel(ShapeAppearanceModel shapeAppearanceModel);
}
