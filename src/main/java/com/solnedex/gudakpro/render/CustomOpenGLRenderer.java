package com.solnedex.gudakpro.render;

import android.content.Context;
import android.graphics.Bitmap;

import com.solnedex.gudakpro.R;

import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES20.*;

/**
 * Renderer whose chromatic fragment shader shifts each colour channel by its own power uniform.
 */
public final class CustomOpenGLRenderer extends OpenGLRenderer {

    private static final int vertexShaderRawId = R.raw.vertex_shader;
    private static final int fragmentShaderRawId = R.raw.fragment_shader_chrom;
    private int rPowerU;
    private int gPowerU;
    private int bPowerU;
    /**
     * Indexed by Channel ordinal, so this array's order must match the enum order RED, GREEN,
     * BLUE.
     */
    private float[] powers = {-0.005f, 0.005f, 0.01f};
    private volatile boolean bindingOffsetsIsRequired = true;

    public enum Channel {
        RED, GREEN, BLUE
    }

    public CustomOpenGLRenderer(Context context, int imageId) {
        super(context, imageId, vertexShaderRawId, fragmentShaderRawId);
    }

    public CustomOpenGLRenderer(Context context, Bitmap mBitmap) {
        super(context, mBitmap, vertexShaderRawId, fragmentShaderRawId);
    }

    @Override
    protected void getLocations() {
        super.getLocations();

        rPowerU = glGetUniformLocation(getProgramId(), "r_Power");
        gPowerU = glGetUniformLocation(getProgramId(), "g_Power");
        bPowerU = glGetUniformLocation(getProgramId(), "b_Power");
        // A new program starts with default uniforms, so the powers are uploaded again.
        bindingOffsetsIsRequired = true;
    }

    /**
     * Only marks the uniforms dirty. They are uploaded on the GL thread in the next onDrawFrame,
     * because GL calls are not valid on other threads.
     */
    public void setOffsetValue(Channel targetChannel, float value) {
        powers[targetChannel.ordinal()] = value;

        bindingOffsetsIsRequired = true;
    }

    private void bindUniforms() {
        glUniform1f(rPowerU, powers[Channel.RED.ordinal()]);
        glUniform1f(gPowerU, powers[Channel.GREEN.ordinal()]);
        glUniform1f(bPowerU, powers[Channel.BLUE.ordinal()]);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Uniforms are uploaded only after a change, and the program must already be in use. The
        // flag is cleared first, so a change made during the upload is uploaded on the next frame.
        if (bindingOffsetsIsRequired) {
            bindingOffsetsIsRequired = false;
            bindUniforms();
        }

        super.onDrawFrame(gl);
    }
}
