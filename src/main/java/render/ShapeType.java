package render;

/**
 * Adding or reordering constants changes ordinal() and the order of values().
 */
public enum ShapeType {
    TRIANGLE,
    RECTANGLE,
    FULL_RECTANGLE;
}
