/*
 * Renders decoded video frames into a video encoder through OpenGL ES 2. The constructor builds
 * everything in a fixed order: an EGL display, a recordable RGB888 config, an ES2 context, a
 * window surface over the encoder's input, and then the shader program and an external texture
 * wrapped by a SurfaceTexture and Surface. The decoder writes into getSurface. When a frame lands,
 * onFrameAvailable only forwards the notice, and the texture changes only when drawFrame latches
 * the frame. drawFrame and release need the thread that ran the constructor, because the context
 * is made current there and nowhere else.
 */
package com.raldator.android.data.impl;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Decoder output surface drawn into an encoder input surface. It makes an EGL context current on
 * the encoder's input Surface and gives the decoder a Surface backed by an external texture; each
 * decoded frame is reported to the listener on the handler's thread and then drawn with drawFrame.
 */
class OutputSurface implements SurfaceTexture.OnFrameAvailableListener {

    /**
     * Told on the SurfaceTexture's handler thread each time the decoder has put a new frame on the
     * surface; at that point the frame is not yet in the texture.
     */
    interface FrameListener {
        void onFrameAvailable(OutputSurface surface);
    }

    /**
     * Passes each corner's clip-space position through unchanged and maps its 0..1 texture
     * coordinate by the SurfaceTexture transform, which can flip or crop the decoder's image.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
            "}\n";

    /**
     * The extension line must come first for samplerExternalOES to compile; the sampler uniform is
     * never set, so it keeps its default unit 0, which is the unit drawFrame activates.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";

    // x, y, u, v for a full-screen triangle strip
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };

    /**
     * An EGL attribute that asks for a config whose surfaces a video encoder can take as input;
     * the value 1 in the attribute list requests it.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private final FrameListener listener;
    /**
     * Encoder frame size; drawFrame sets the viewport to it, so the whole decoded frame is scaled
     * to fill it.
     */
    private final int width;
    private final int height;
    /**
     * Column-major 4x4 texture transform, refilled from the SurfaceTexture for every frame.
     */
    private final float[] texMatrix = new float[16];
    /**
     * A direct, native-order copy of QUAD, because GL reads vertex data from it at draw time and
     * the vertex pointer calls need a direct buffer.
     */
    private final FloatBuffer quad;

    /**
     * These start as the EGL "none" values, so release can tell which of them were created.
     */
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    /**
     * The GL program and external texture name are both created in the constructor while the
     * context is current.
     */
    private int program;
    private int textureId;
    private SurfaceTexture surfaceTexture;
    private Surface surface;

    /**
     * Must be called on the thread that draws: the EGL context stays current on it.
     */
    OutputSurface(Surface encoderInput, int width, int height, FrameListener listener, Handler handler) {
        this.listener = listener;
        this.width = width;
        this.height = height;

        // The buffer holds 4 bytes per float for 16 floats; its position is reset to 0 after the
        // put so that readers start at the first vertex.
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);

        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        // eglInitialize writes the major version into version[0] and the minor version into
        // version[1].
        int[] version = new int[2];
        if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1))
            throw new RuntimeException("eglInitialize failed");

        // Requests 8-bit RGB with no alpha or depth, renderable by ES2 and recordable by the
        // encoder.
        int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Asks for at most one matching config; numConfigs reports how many were found, and zero
        // means none fits.
        if (!EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] <= 0)
            throw new RuntimeException("eglChooseConfig failed");

        // Client version 2 matches the ES2 renderable bit chosen above and the GLES20 calls below.
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        if (context == null || context == EGL14.EGL_NO_CONTEXT)
            throw new RuntimeException("eglCreateContext failed");

        // A window surface on the encoder's input Surface, so every buffer swap hands a frame to
        // the encoder.
        eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], encoderInput, new int[]{EGL14.EGL_NONE}, 0);
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE)
            throw new RuntimeException("eglCreateWindowSurface failed");

        // Draw and read both go to that surface; the shader and texture calls that follow need
        // this context to be current.
        if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context))
            throw new RuntimeException("eglMakeCurrent failed");

        program = createProgram();

        int[] textures = new int[1];
        // An external OES texture, the kind a SurfaceTexture fills from a decoder; linear
        // filtering smooths the scaling to the encoder size, and clamping keeps the edges from
        // wrapping.
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        surfaceTexture = new SurfaceTexture(textureId);
        // Frame notices run on the given handler's thread rather than on an internal one.
        surfaceTexture.setOnFrameAvailableListener(this, handler);
        // The decoder is configured with this Surface, which wraps the SurfaceTexture.
        surface = new Surface(surfaceTexture);
    }

    /** The surface the decoder renders into. */
    Surface getSurface() {
        return surface;
    }

    /**
     * Latches the newest decoded frame, draws it scaled to the encoder size and submits it to the
     * encoder with the given presentation time.
     */
    void drawFrame(long presentationTimeNs) {
        // Latches the newest queued frame into the texture; this has to run on the thread where
        // the context that owns the texture is current.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);

        // The viewport covers the full encoder frame, and the clear leaves opaque black under the
        // quad.
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glUseProgram(program);
        // Unit 0 is where the sampler reads, since its uniform keeps the default value.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

        // Attribute locations are looked up on every frame; the program never changes, so the
        // values stay the same.
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        quad.position(0);
        // A stride of 16 bytes is one vertex of four floats; starting at float 0 reads x,y and
        // starting at float 2 reads u,v from the same buffer.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoord);
        // Applies this frame's SurfaceTexture transform to the texture coordinates in the vertex
        // shader.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);

        // Four vertices as a strip make the two triangles of the full-screen quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);

        // The time is set before the swap because the swap submits the frame, and the encoder
        // takes its timestamp, in nanoseconds, from this value.
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, presentationTimeNs);
        if (!EGL14.eglSwapBuffers(display, eglSurface))
            throw new RuntimeException("eglSwapBuffers failed");
    }

    /**
     * Frees the decoder-facing surfaces first and then detaches and destroys the EGL objects; the
     * fields return to the none values, so a second call skips the EGL part.
     */
    void release() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (display != EGL14.EGL_NO_DISPLAY) {
            // The context is made non-current before its surface and the context itself are
            // destroyed.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (eglSurface != EGL14.EGL_NO_SURFACE)
                EGL14.eglDestroySurface(display, eglSurface);
            if (context != EGL14.EGL_NO_CONTEXT)
                EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        // Only forwards the notice; the texture is updated later, when drawFrame calls
        // updateTexImage.
        listener.onFrameAvailable(this);
    }

    /**
     * Needs a current context; a link failure throws with GL's log, and compile failures come from
     * loadShader.
     */
    private static int createProgram() {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE)
            throw new RuntimeException("glLinkProgram failed: " + GLES20.glGetProgramInfoLog(program));
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A status of zero means the compile failed, and the exception then carries the compiler
        // log.
        if (status[0] == 0)
            throw new RuntimeException("glCompileShader failed: " + GLES20.glGetShaderInfoLog(shader));
        return shader;
    }
}
