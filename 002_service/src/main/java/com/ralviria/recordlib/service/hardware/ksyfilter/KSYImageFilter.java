/*
 * Compiles a vertex and a fragment shader into a program and draws a texture with it over a
 * full-screen quad. Subclasses choose the fragment shader, as source or as a type looked up in
 * KSYFilterShaderWrapper. They hook onInitialized, onSizeChanged and onDrawArraysPre, and set
 * uniforms through the set* methods. Those setters only queue Runnables, which draw drains after
 * glUseProgram, so each value reaches this program and no other. init must run again in every new
 * GL context, and draw calls it whenever the filter is not initialized.
 */
package com.ralviria.recordlib.service.hardware.ksyfilter;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import com.ralviria.recordlib.service.streamer.preview.GLUtil;
import com.ralviria.recordlib.service.streamer.preview.VertexBufferConfig;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * Base image filter: draws one texture as a full-screen quad through a GLES 2.0 program. The
 * no-arg filter passes the camera's external OES texture through unchanged. Constructors make no
 * GL calls; the program is built by init() on the GL thread.
 */
public class KSYImageFilter {
    private static final String TAG = "KSYImageFilter";

    /**
     * Also the vertex shader of the camera-stage filters of this package.
     */
    static final String CAMERA_VERTEX =
            "uniform mat4 uMVPMatrix;\n" +
                    "uniform mat4 uTexMatrix;\n" +
                    "attribute vec4 aPosition;\n" +
                    "attribute vec4 aTextureCoord;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "void main() {\n" +
                    "    gl_Position = uMVPMatrix * aPosition;\n" +
                    "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
                    "}\n";

    private static final String CAMERA_FRAGMENT =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "uniform samplerExternalOES sTexture;\n" +
                    "void main() {\n" +
                    "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                    "}\n";

    /**
     * Pass-through of a 2D texture, used for a group stage whose own shader cannot be had.
     */
    private static final String TEXTURE_FRAGMENT =
            "precision mediump float;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "uniform sampler2D sTexture;\n" +
                    "void main() {\n" +
                    "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                    "}\n";

    private static final float[] FULL_RECTANGLE_COORDS = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };
    private static final FloatBuffer FULL_RECTANGLE_BUF = GLUtil.createFloatBuffer(FULL_RECTANGLE_COORDS);

    private final String vertexShader;
    private final String fragmentShader;
    /**
     * True when the fragment samples samplerExternalOES, so draw binds the OES target.
     */
    private final boolean externalTexture;
    /**
     * Uniform writes queued by the setters, guarded by its own monitor so they can be queued from
     * threads other than the one drawing.
     */
    private final LinkedList<Runnable> runOnDraw = new LinkedList<Runnable>();

    protected int mGLProgId;
    protected boolean mIsInitialized;
    protected int positionLocation;
    /**
     * Mirrors positionLocation; init sets both members of each pair to the same value.
     */
    protected int mAttribPosition;
    protected int textureCoordLocation;
    protected int mAttribTextureCoord;
    protected int mvpMatrixLocation;
    private int texMatrixLocation;
    /**
     * Identity by default, so the quad fills the viewport exactly.
     */
    protected float[] mvpMatrix = {
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1};
    protected int firstVertex = 0;
    protected int mFirstVertex = 0;
    protected int mTexWidth;
    protected int mTexHeight;

    /**
     * Camera pass-through.
     */
    public KSYImageFilter() {
        this(CAMERA_VERTEX, CAMERA_FRAGMENT);
    }

    public KSYImageFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
        // Chosen by a text search: any fragment source that mentions samplerExternalOES makes draw
        // bind the OES target.
        this.externalTexture = fragmentShader.contains("samplerExternalOES");
    }

    /**
     * The fragment shader of the given type comes from KSYFilterShaderWrapper. When it hands back
     * none, the filter draws as a pass-through: of the camera texture when the vertex shader uses
     * uTexMatrix, else of a 2D texture (a group stage).
     */
    public KSYImageFilter(String vertexShader, int shaderType) {
        this(vertexShader, fragmentOf(vertexShader, shaderType));
    }

    private static String fragmentOf(String vertexShader, int shaderType) {
        String fragment = KSYFilterShaderWrapper.getInstance().getShader(shaderType);
        if (fragment != null) {
            return fragment;
        }
        Log.w(TAG, "no shader of type " + shaderType + ", the filter draws as pass-through");
        // GrayscaleFilter uses CAMERA_VERTEX, so without its shader it passes the camera texture
        // through.
        return vertexShader.contains("uTexMatrix") ? CAMERA_FRAGMENT : TEXTURE_FRAGMENT;
    }

    /**
     * Builds a fresh program for the current GL context. Ids of an earlier context are dropped,
     * never deleted.
     */
    public void init() {
        mGLProgId = createProgram(vertexShader, fragmentShader);
        positionLocation = GLES20.glGetAttribLocation(mGLProgId, "aPosition");
        mAttribPosition = positionLocation;
        textureCoordLocation = GLES20.glGetAttribLocation(mGLProgId, "aTextureCoord");
        mAttribTextureCoord = textureCoordLocation;
        mvpMatrixLocation = GLES20.glGetUniformLocation(mGLProgId, "uMVPMatrix");
        texMatrixLocation = GLES20.glGetUniformLocation(mGLProgId, "uTexMatrix");

        GLES20.glUseProgram(mGLProgId);
        // sTexture is tied to unit 0 once here, and draw activates GL_TEXTURE0 to match.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mGLProgId, "sTexture"), 0);
        GLES20.glUseProgram(0);

        // Blending is context-wide GL state, so this affects every later draw in the context, not
        // only this filter's.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        mIsInitialized = true;
        // The program is not in use here, so values that subclasses set in onInitialized go
        // through the draw-time queue.
        onInitialized();
    }

    protected void initialize() {
        init();
    }

    public void onInitialized() {
    }

    public void onDestroy() {
    }

    /**
     * Safe to call twice and before init. A program of a lost GL context is not deleted: its id
     * means nothing in the current one, and deleting it would leave a GL error behind.
     */
    public void release() {
        if (!mIsInitialized) {
            return;
        }
        onDestroy();
        if (GLES20.glIsProgram(mGLProgId)) {
            GLES20.glDeleteProgram(mGLProgId);
        }
        mGLProgId = 0;
        // With the flag cleared, the next draw rebuilds the program through init.
        mIsInitialized = false;
    }

    public void onSizeChanged(int texWidth, int texHeight) {
        mTexWidth = texWidth;
        mTexHeight = texHeight;
    }

    /**
     * Draws the texture over the bound framebuffer; texMatrix transforms the texture coordinates.
     */
    public void draw(int textureId, float[] texMatrix) {
        if (!mIsInitialized) {
            init();
        }
        GLES20.glUseProgram(mGLProgId);
        GLUtil.checkGlError("glUseProgram");
        // Drained right after glUseProgram so queued uniforms land in this program. It is drained
        // again below for tasks added by onDrawArraysPre or by other threads in between.
        runPendingOnDrawTasks();

        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);
        // When the vertex shader has no uTexMatrix the location is -1, and GL ignores uniform
        // writes to -1.
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix, 0);
        GLUtil.checkGlError("glUniformMatrix4fv");

        int target = externalTexture ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, textureId);

        GLES20.glEnableVertexAttribArray(positionLocation);
        // The quad buffer belongs to this class, but its layout and vertex count come from
        // VertexBufferConfig, so they must match FULL_RECTANGLE_COORDS: 2 floats per vertex, 4
        // vertices.
        GLES20.glVertexAttribPointer(positionLocation, VertexBufferConfig.getCoordsPerVertex(),
                GLES20.GL_FLOAT, false, VertexBufferConfig.getVertexStride(), getVertexBuffer());
        GLES20.glEnableVertexAttribArray(textureCoordLocation);
        GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, 2 * 4,
                VertexBufferConfig.textureCoordBuffer);
        GLUtil.checkGlError("glVertexAttribPointer");

        onDrawArraysPre();
        runPendingOnDrawTasks();
        // The strip over (-1,-1), (1,-1), (-1,1), (1,1) makes two triangles covering all of clip
        // space.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, firstVertex, VertexBufferConfig.getVertexCount());
        GLUtil.checkGlError("glDrawArrays");

        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordLocation);
        // Unbinds the same target that was bound, OES or 2D.
        GLES20.glBindTexture(target, 0);
        GLES20.glUseProgram(0);
    }

    protected void prepareDraw() {
        runPendingOnDrawTasks();
    }

    /**
     * Runs the uniform writes queued since the last draw; the program must be in use.
     */
    protected void runPendingOnDrawTasks() {
        // The monitor is held while tasks run, so a thread queuing during the drain waits until
        // the queue is empty.
        synchronized (runOnDraw) {
            while (!runOnDraw.isEmpty()) {
                runOnDraw.removeFirst().run();
            }
        }
    }

    protected void onDrawArraysPre() {
    }

    /**
     * Full-screen quad, bottom edge first.
     */
    protected FloatBuffer getVertexBuffer() {
        return FULL_RECTANGLE_BUF;
    }

    protected int getUniformLocation(String name) {
        // Needs the program that init built, so subclasses call it from onInitialized or later.
        return GLES20.glGetUniformLocation(mGLProgId, name);
    }

    /**
     * Queued: applied at the next draw, after this filter's program is in use.
     */
    protected void setFloat(final int location, final float floatValue) {
        // The value is captured now and written later; several calls before one draw run in order,
        // so the last one wins.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(location, floatValue);
            }
        });
    }

    /**
     * The array is captured by reference, so changing it before the next draw changes what gets
     * written.
     */
    protected void setFloatVec2(final int location, final float[] arrayValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform2fv(location, 1, arrayValue, 0);
            }
        });
    }

    protected void setFloatVec4(final int location, final float[] arrayValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform4fv(location, 1, arrayValue, 0);
            }
        });
    }

    private void runOnDraw(Runnable runnable) {
        synchronized (runOnDraw) {
            runOnDraw.addLast(runnable);
        }
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
        }
        // The program keeps the shaders it needs; these only mark them for deletion with it.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        // Returns the program id even when linking failed; the failure is only logged.
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(TAG, "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
        }
        // Returns the shader id even when compiling failed; the failure then shows up at link
        // time.
        return shader;
    }
}
