/*
 * Draws one bitmap as a textured quad that fills the viewport, using OpenGL ES 2.0 on the
 * GLSurfaceView render thread. onSurfaceCreated compiles and activates the shader program, looks
 * up locations, builds the vertex buffer, uploads the texture and wires them together.
 * onSurfaceChanged sets the viewport and uploads the projection-view matrix, and onDrawFrame
 * clears and draws four vertices. Subclasses extend getLocations to fetch extra uniforms, and they
 * can set them while drawing because the program stays in use.
 */
package com.solnedex.gudakpro.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES20.*;

public class OpenGLRenderer implements GLSurfaceView.Renderer{

    private static final int POSITION_COUNT = 3;
    private static final int TEXTURE_COUNT = 2;
    /**
     * Each vertex holds x, y, z, then u, v: five 4-byte floats, which gives a 20-byte stride.
     */
    private static final int STRIDE = (POSITION_COUNT + TEXTURE_COUNT) * Float.BYTES;

    private int programId;

    private int aPositionLocation;
    private int aTextureLocation;

    private FloatBuffer vertexData;
    private int uTextureUnitLocation;


    private int uMatrixLocation;
    private float[] mProjectionMatrix = new float[16];
    private float[] mViewMatrix = new float[16];
    private float[] mMatrix = new float[16];
    private int texture;
    private Context context;
    private final int vertexShaderRawId;
    private final int fragmentShaderRawId;
    private Bitmap bitmap;

    public int getProgramId() {
        return programId;
    }

    public OpenGLRenderer(Context context, Bitmap bitmap, int vertexShaderRawId, int fragmentShaderRawId ) {
        this.context = context;
        this.bitmap = bitmap;
        this.vertexShaderRawId = vertexShaderRawId;
        this.fragmentShaderRawId = fragmentShaderRawId;
    }

    public OpenGLRenderer(Context context, int imageId, int vertexShaderRawId, int fragmentShaderRawId) {
        this(context, TextureUtils.loadBitmapFromResource(context, imageId), vertexShaderRawId, fragmentShaderRawId);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        glClearColor(0f, 0f, 0f, 1f);

        glEnable(GL_DEPTH_TEST);

        createAndUseProgram();

        // Locations are read after glUseProgram and before bindData, which needs them.
        getLocations();

        prepareData();
        bindData();

        createViewMatrix();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        glViewport(0, 0, width, height);

        createProjectionMatrix(width, height);

        bindMatrix();
    }

    private void createAndUseProgram() {
        int vertexShaderId = ShaderUtils.createShader(context, GL_VERTEX_SHADER, vertexShaderRawId);
        int fragmentShaderId = ShaderUtils.createShader(context, GL_FRAGMENT_SHADER, fragmentShaderRawId);
        programId = ShaderUtils.createProgram(vertexShaderId, fragmentShaderId);
        glUseProgram(programId);
    }

    protected void getLocations() {
        aPositionLocation = glGetAttribLocation(programId, "a_Position");
        aTextureLocation = glGetAttribLocation(programId, "a_Texture");

        uTextureUnitLocation = glGetUniformLocation(programId, "u_TextureUnit");

        uMatrixLocation = glGetUniformLocation(programId, "u_Matrix");
    }

    private void prepareData() {

        // Corners run in triangle-strip order: top-left, bottom-left, top-right, bottom-right. v
        // runs from 0 at the top to 1 at the bottom, so bitmap rows, which are stored top first,
        // are not drawn upside down.
        float[] VERTEX_DATA = {
                -1, 1, 0, 0f, 0f,
                -1, -1, 0, 0f, 1f,
                 1, 1, 0, 1f, 0f,
                 1, -1, 0, 1f, 1f,
        };

        // A direct buffer in native byte order lets GL read the floats straight from client
        // memory.
        vertexData = ByteBuffer.allocateDirect(VERTEX_DATA.length * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexData.put(VERTEX_DATA);

        texture = TextureUtils.loadTexture(bitmap);
    }

    private void bindData() {
        vertexData.position(0);
        glVertexAttribPointer(
                aPositionLocation,
                POSITION_COUNT,
                GL_FLOAT,
                false,
                STRIDE,
                vertexData
        );
        glEnableVertexAttribArray(aPositionLocation);

        // glVertexAttribPointer reads from the buffer's current position, so moving it to float 3
        // makes the texture attribute start at the first u.
        vertexData.position(POSITION_COUNT);
        glVertexAttribPointer(
                aTextureLocation,
                TEXTURE_COUNT,
                GL_FLOAT,
                false,
                STRIDE,
                vertexData
        );
        glEnableVertexAttribArray(aTextureLocation);

        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, texture);
        // Sampler value 0 matches the GL_TEXTURE0 unit activated above, and the uniform can be set
        // because the program is already in use.
        glUniform1i(uTextureUnitLocation, 0);
    }

    private void createViewMatrix() {
        float eyeX = 0f;
        float eyeY = 0f;
        // The eye sits 2.8 units in front of the quad at z = 0 and looks at the origin.
        float eyeZ = 2.8f;
        float cenX = 0.0f;
        float cenY = 0.0f;
        float cenZ = 0.0f;
        float upX = 0f;
        float upY = 0.1f;
        float upZ = 0f;

        Matrix.setLookAtM(mViewMatrix, 0, eyeX, eyeY, eyeZ, cenX, cenY, cenZ, upX, upY, upZ);
    }

    private void createProjectionMatrix(int width, int height) {
        float ratio = 1f;
        float left = -1f;
        float right = 1f;
        float bottom = -1f;
        float top = 1f;
        // Near and far planes at 2.7 and 2.9 bracket the quad's distance of 2.8, and the ±1 bounds
        // match its corners, so the quad fills the viewport on both axes.
        float near = 2.7f;
        float far = 2.9f;

        if (width > height) {
            ratio = (float) width / height;
        } else {
            ratio = (float) height / width;
        }

        Matrix.orthoM(mProjectionMatrix, 0, left, right, bottom, top, near, far);
    }

    private void bindMatrix() {
        // Projection times view. The view matrix is already in place because onSurfaceCreated runs
        // before onSurfaceChanged.
        Matrix.multiplyMM(mMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0);
        glUniformMatrix4fv(uMatrixLocation, 1, false, mMatrix, 0);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Depth is cleared along with colour because depth testing is on; otherwise the quad at
        // its fixed depth would fail the default less-than test on later frames.
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
    }
}
