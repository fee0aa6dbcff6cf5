package render;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * A GL program drawing a texture with a model-view-projection and a texture matrix. Only
 * TEXTURE_EXT (an external OES texture, as a SurfaceTexture fills it) is built; it has no
 * convolution kernel, so kernelLoc stays -1.
 */
public final class GlProgram {

    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER_EXT =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    public final int programHandle;
    public final int textureTarget;
    public final int mvpMatrixLoc;
    public final int texMatrixLoc;
    public final int positionLoc;
    public final int textureCoordLoc;
    public int kernelLoc = -1;
    public int texOffsetLoc = -1;
    public int colorAdjustLoc = -1;
    public final float[] kernel = new float[9];
    public final float[] texOffset = new float[18];
    public float colorAdjust;

    /**
     * Needs a current GL context.
     */
    public GlProgram(TextureTarget target) {
        if (target != TextureTarget.TEXTURE_EXT) {
            throw new RuntimeException("Unhandled type " + target);
        }
        textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        programHandle = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER_EXT);
        if (programHandle == 0) {
            throw new RuntimeException("Unable to create program");
        }
        positionLoc = GLES20.glGetAttribLocation(programHandle, "aPosition");
        textureCoordLoc = GLES20.glGetAttribLocation(programHandle, "aTextureCoord");
        mvpMatrixLoc = GLES20.glGetUniformLocation(programHandle, "uMVPMatrix");
        texMatrixLoc = GLES20.glGetUniformLocation(programHandle, "uTexMatrix");
        GlUtil.checkGlError("glGetLocation");
    }
}
