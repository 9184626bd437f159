/*
 * Compiles GLES 2.0 shaders and holds a shared texture-coordinate table, logging failures under a
 * common tag.
 */
package app.codec;

import android.opengl.GLES20;
import android.util.Log;

public abstract class GlUtil {
    /**
     * Four (s, t) pairs, one per corner vertex.
     */
    public static final float[] TEXTURE_COORDS = {0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f};
    /**
     * Log lines use Renderer's simple name as their tag.
     */
    public static final String TAG = Renderer.class.getSimpleName();

    /**
     * Returns 0 when the shader cannot be created or fails to compile. On compile failure the info
     * log is written first and the shader object is deleted.
     */
    public static int loadShader(int type, String shaderCode) {
        int shader = GLES20.glCreateShader(type);
        if (shader != 0) {
            GLES20.glShaderSource(shader, shaderCode);
            GLES20.glCompileShader(shader);
            int[] compileStatus = new int[1];
            // 35713 = GL_COMPILE_STATUS
            GLES20.glGetShaderiv(shader, 35713, compileStatus, 0);
            if (compileStatus[0] == 0) {
                Log.e(TAG, "Could not compile shader " + type + ":");
                Log.e(TAG, GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                return 0;
            }
        }
        return shader;
    }
}
