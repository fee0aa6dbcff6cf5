package render;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Vertex and texture coordinates for a shape, drawn as a GL_TRIANGLE_STRIP. Only FULL_RECTANGLE,
 * the whole viewport, is built.
 */
public final class VertexData {

    private static final int SIZEOF_FLOAT = 4;

    private static final float[] FULL_RECTANGLE_COORDS = {
            -1.0f, -1.0f,   // 0 bottom left
            1.0f, -1.0f,    // 1 bottom right
            -1.0f, 1.0f,    // 2 top left
            1.0f, 1.0f,     // 3 top right
    };
    private static final float[] FULL_RECTANGLE_TEX_COORDS = {
            0.0f, 0.0f,     // 0 bottom left
            1.0f, 0.0f,     // 1 bottom right
            0.0f, 1.0f,     // 2 top left
            1.0f, 1.0f      // 3 top right
    };

    public final FloatBuffer vertexArray;
    public final FloatBuffer texCoordArray;
    public final int vertexCount;
    public final int coordsPerVertex;
    public final int vertexStride;
    public final int texCoordStride;

    public VertexData(ShapeType shape) {
        if (shape != ShapeType.FULL_RECTANGLE) {
            throw new RuntimeException("Unknown shape " + shape);
        }
        vertexArray = createFloatBuffer(FULL_RECTANGLE_COORDS);
        texCoordArray = createFloatBuffer(FULL_RECTANGLE_TEX_COORDS);
        coordsPerVertex = 2;
        vertexStride = coordsPerVertex * SIZEOF_FLOAT;
        vertexCount = FULL_RECTANGLE_COORDS.length / coordsPerVertex;
        texCoordStride = 2 * SIZEOF_FLOAT;
    }

    /**
     * GL reads the data through a direct buffer in native byte order.
     */
    private static FloatBuffer createFloatBuffer(float[] coords) {
        FloatBuffer fb = ByteBuffer.allocateDirect(coords.length * SIZEOF_FLOAT)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(coords);
        fb.position(0);
        return fb;
    }
}
