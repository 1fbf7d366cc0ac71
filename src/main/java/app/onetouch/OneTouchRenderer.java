/*
 * Draws a full-screen effect on a GLSurfaceView: a quad shaded from a rainbow image and a
 * screenshot, with 275 instanced point particles blended additively on top. onSurfaceCreated loads
 * the shader sources and the rainbow bitmap, builds both programs, the textures and the particle
 * buffers, then notifies the listener. onDrawFrame advances its clocks in seconds, draws the quad,
 * then steps and uploads the particles before drawing them. startBoom starts the particle
 * simulation; startTrans starts a clock that switches the particles into a burst after 1.4 s and
 * starts fading the burst after 2.5 s. The screenshot and the shader choice are read only during
 * surface creation, so they have to be set before it.
 */
package app.onetouch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.security.SecureRandom;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.resources.drawable.DrawableIds;
import app.resources.drawable.ShaderSource;
import app.shader.ShaderUtils;

public class OneTouchRenderer implements GLSurfaceView.Renderer {

    private static final String TAG = "OneTouchRender";
    /**
     * Rotated for the display orientation and uploaded to attribute 2; the z slots are never
     * written, so they stay 0.
     */
    private final float[] positionVertices;  // 用于顶点着色器的位置坐标
    /**
     * Unrotated simulation space in clip-space units; the point (0, 1) is the target that ambient
     * particles are pulled toward and near which bursts spawn.
     */
    private final float[] particlePositions; // 粒子中心位置 (x,y,z)
    private final float[] particleColors; // 粒子颜色：r,g,b,不透明度
    private final float[] particleSizes;  // 粒子大小
    private final float[] particleStartTimes; // 粒子开始时间（模拟用）
    private final float[] particleLifetimes;  // 粒子存活时间（模拟用）
    private final float[] velocities;  // 粒子速度（模拟用）
    /**
     * Launch velocity of each burst particle, kept so damping scales it fresh every frame instead
     * of compounding.
     */
    private final float[] baseVelocities;
    /**
     * Acceleration pulling ambient particles toward (0, 1), added to velocities times dt.
     */
    private final float[] dragVelocities;
    /**
     * Full point size, 10 to 20; a zero here also marks a burst slot that has not spawned yet.
     */
    private final float[] maxSizes;
    private FloatBuffer positionData;
    private FloatBuffer colorData;
    private FloatBuffer sizeData;
    /**
     * Counts floats, not particles: 825 / 3 gives the 275 instances drawn, where indices below 200
     * are ambient particles and 200 to 274 form the burst.
     */
    private int particlesCount;
    private String vertexSource;
    private String fragmentSource;
    private String instancedVertexSource;
    private String instancedFragmentSource;
    private int positionBuffer;
    private int colorBuffer;
    private int sizeBuffer;
    private int instancedProgram;

    private Context context;
    private int program;
    private int positionAttrib;
    private int texCoordAttrib;
    private int sceneLoc;
    private int timeLoc;
    private int identifTimeLoc;
    private int transTimeLoc;
    private int rainbowTextureLoc;
    private int screenTextureLoc;
    private int rainbowTexture;
    private int screenTexture;
    /**
     * Seconds since surface creation, sent as uTime and used as the particle clock.
     */
    private float elapsedTime = 0.0f;
    /**
     * Wall-clock milliseconds of the previous frame; 0 means there is nothing yet to measure from.
     */
    private long lastFrameTime = 0;
    private Bitmap rainbowBitmap;
    private Bitmap screenshot;
    private FloatBuffer quadBuffer;
    /**
     * Two triangles covering clip space, five floats per vertex: x, y, z, then u, v, with v = 1 on
     * the top edge.
     */
    private float[] quadVertices = {
            1.0f, 1.0f, 0.0f,  1.0f, 1.0f,
            1.0f, -1.0f, 0.0f,  1.0f, 0.0f,
            -1.0f, -1.0f, 0.0f,    0.0f, 0.0f,

            1.0f, 1.0f, 0.0f,  1.0f, 1.0f,
            -1.0f, -1.0f, 0.0f,  0.0f, 0.0f,
            -1.0f, 1.0f, 0.0f,  0.0f, 1.0f
    };
    private float surfaceWidth = 0.0f;
    private float surfaceHeight = 0.0f;
    private boolean boomStarted = false;
    /**
     * Seconds since startBoom, sent as uIdentifTime.
     */
    private float boomTime = 0.0f;
    private boolean transStarted = false;
    private boolean boomPhase = false;
    /**
     * Seconds since startTrans unless overwritten by setTransProgress; past 1.4 the burst phase
     * runs and past 2.5 the burst fades.
     */
    private float transProgress = 0.0f;
    /**
     * Alpha removed from each burst particle per frame: 0 until transProgress passes 2.5, then
     * 0.07.
     */
    private float decay = 0.0f;
    /**
     * Alpha removed from each ambient particle per frame: 0 until the burst phase, then 0.07, and
     * nothing sets it back.
     */
    private float friction = 0.0f;
    private float alpha = 1.0f;
    /**
     * Eased 0-to-1 burst progress sent as uBoomTime; it stays put until transProgress passes 1.4.
     */
    private float boomProgress = 0.0f;
    /**
     * Read only in onSurfaceCreated: true picks the default scene fragment shader, false the
     * secondary one.
     */
    private boolean alternateShader = true;
    private Orientation orientation = Orientation.BOTTOM;
    private SurfaceCreatedListener readyListener;
    private Random random;
    private PathInterpolator interpolator;

    public OneTouchRenderer(Context context) {
        this.context = context;
        this.random = new SecureRandom();
        particlesCount = 825;
        // Three position floats per particle, so 825 / 3 = 275 particles; the other arrays hold
        // four colour floats, two velocity floats or one value per particle.
        int halfCount = particlesCount / 3;
        positionVertices = new float[particlesCount];
        particlePositions = new float[particlesCount];
        particleColors = new float[halfCount*4];
        particleSizes = new float[halfCount];
        particleStartTimes = new float[halfCount];
        particleLifetimes = new float[halfCount];
        velocities = new float[halfCount*2];
        baseVelocities = new float[halfCount*2];
        dragVelocities = new float[halfCount*2];
        maxSizes = new float[halfCount];
        // Cubic Bezier with control points (0, 0) and (0.5, 1): it rises steeply and flattens as
        // it nears 1.
        interpolator = new PathInterpolator(0.0f,0.0f,0.5f,1.0f);
    }

    /**
     * Returns π/2 minus the slope angle of the line to the second point, so tan of the result is
     * dx / dy; callers multiply a vertical speed by it to get the matching horizontal speed along
     * that line.
     */
    private double angleBetween(float x1, float y1, float x2, float y2) {
        return Math.PI/2 - Math.atan((y2 - y1) / (x2 - x1));
    }

    private double distanceBetween(float x1, float y1, float x2, float y2) {
        return Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
    }    

    private float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * Returns 0 if either compile or the link fails, so callers test one value; a failed vertex
     * compile skips the fragment stage entirely.
     */
    private int createProgram(String vertexSource0, String fragmentSource0) {
        int vertexShader = ShaderUtils.compileShader(GLES20.GL_VERTEX_SHADER, vertexSource0);
        Log.i(TAG, "vertexShader = " + vertexShader);
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = ShaderUtils.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource0);
        Log.i(TAG, "fragmentShader = " + fragmentShader);
        if (fragmentShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] != GLES20.GL_TRUE) {
                Log.d(TAG,"link program error");
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        // Deleting attached shaders only flags them; a linked program keeps working and they are
        // freed along with it.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    /**
     * Reuses the uniform locations from fetchLocations and the client-side quad pointers from
     * bindQuadAttributes, so both must have run first.
     */
    private void drawScene() {
        GLES20.glUseProgram(program);
        GLES20.glUniform2f(sceneLoc, surfaceWidth, surfaceHeight);
        GLES20.glUniform1f(timeLoc, elapsedTime);
        GLES20.glUniform1f(identifTimeLoc, boomTime);
        GLES20.glUniform1f(transTimeLoc, transProgress);
        // Looked up every frame rather than cached; a name absent from the shader yields -1, which
        // glUniform ignores.
        int topAlpha = GLES20.glGetUniformLocation(program, "uTopAlpha");
        int time = GLES20.glGetUniformLocation(program, "uBoomTime");
        int dis = GLES20.glGetUniformLocation(program, "uDisplayOrientation");
        GLES20.glUniform1f(topAlpha, alpha);
        GLES20.glUniform1f(time, boomProgress);
        // Sent as a float by enum order: BOTTOM 0, LEFT 1, UP 2, RIGHT 3.
        GLES20.glUniform1f(dis, orientation.ordinal());
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rainbowTexture);
        // Sampler uniforms take the texture unit index, not the texture id: rainbow on unit 0,
        // screenshot on unit 1.
        GLES20.glUniform1i(rainbowTextureLoc, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, screenTexture);
        GLES20.glUniform1i(screenTextureLoc, 1);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
    }

    /**
     * Steps and uploads before drawing so the frame shows this step's state.
     */
    private void drawParticles(float lastTime, float currentTime) {
        uploadParticles(lastTime, currentTime);
        GLES20.glUseProgram(instancedProgram);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Additive blending: each point adds its colour weighted by its alpha, so overlapping
        // particles brighten.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
        // One point per instance; the per-instance attributes give each copy its own centre,
        // colour and size.
        GLES30.glDrawArraysInstanced(GLES20.GL_POINTS, 0, 1, particlesCount/3);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Re-seeds one particle for the current phase, which it reads itself: burst spawns sit in x
     * [-0.3, 0.3), y [0.7, 1.0) and fly away from (0, 1), while ambient spawns spread over the
     * screen with a delayed start.
     */
    private void respawnParticle(int index, float currentTime) {
        if (boomPhase) {
            particlePositions[index * 3 + 0] = (random.nextFloat() * 2.0f - 1.0f) * 0.3f;
            particlePositions[index * 3 + 1] = random.nextFloat() * 0.3f + 0.7f;
            maxSizes[index] = 10.0f + random.nextFloat() * 10.0f;
            particleColors[index * 4 + 0] = 1.0f;
            particleColors[index * 4 + 1] = 1.0f;
            particleColors[index * 4 + 2] = 1.0f;
            particleColors[index * 4 + 3] = random.nextFloat();
            double angle = angleBetween(particlePositions[index * 3 + 0], particlePositions[index * 3 + 1], 0.0f, 1.0f);
            // Downward speed of 1 to 1.7 times the random alpha times |cos(angle)| times 1.5, so
            // fainter particles fly slower.
            velocities[index * 2 + 1] = (float) (-(random.nextFloat() * 0.7f + 1.0f) * particleColors[index * 4 + 3] * Math.abs(Math.cos(angle)) * 1.5);
            // Follows the line to (0, 1), scaled by 1.4; since vy is negative it points away from
            // the target. Example: spawn at (0.1, 0.8) gives dx / dy = -0.1 / 0.2 = -0.5, so vx =
            // vy · -0.5 · 1.4 = 0.7 · |vy|, moving right.
            velocities[index * 2] = (float) (velocities[index * 2 + 1] * Math.tan(angle) * 1.4f);
            baseVelocities[index * 2 + 1] = velocities[index * 2 + 1];
            baseVelocities[index * 2] = velocities[index * 2];
            particleStartTimes[index] = currentTime;
            // Three seconds here only shapes the damping curve in updateParticles.
            particleLifetimes[index] = 3.0f;
            // Starts at zero; updateParticles sets the real size from maxSizes on the next step.
            particleSizes[index] = 0.0f;
        } else {
            particlePositions[index * 3 + 0] = randomSpread();
            // Gives y in [-0.3, 1.0).
            particlePositions[index * 3 + 1] = random.nextFloat() * 1.3f - 0.3f;
            maxSizes[index] = 10.0f + random.nextFloat() * 10.0f;
            particleColors[index * 4 + 0] = 1.0f;
            particleColors[index * 4 + 1] = 1.0f;
            particleColors[index * 4 + 2] = 1.0f;
            particleColors[index * 4 + 3] = random.nextFloat();
            velocities[index * 2] = (float) (Math.sin(currentTime + random.nextFloat() * 5.0f) * 0.2f);
            velocities[index * 2 + 1] = 0.2f + random.nextFloat() * 0.1f;
            // Up to 4 s in the future; updateParticles skips a particle while its age is negative,
            // which staggers the ambient stream.
            particleStartTimes[index] = currentTime + random.nextFloat() * 4.0f;
            particleLifetimes[index] = 2.0f + random.nextFloat() * 2.0f;
            particleSizes[index] = 0.0f;            
            float posToOneTouch = (float) distanceBetween(particlePositions[index * 3 + 0], particlePositions[index * 3 + 1], 0.0f, 1.0f);
            if (particlePositions[index * 3 + 1] > 0.0f) {                
                double angle = angleBetween(particlePositions[index * 3 + 0], particlePositions[index * 3 + 1], 0.0f, 1.0f);
                // Pull strength shrinks with distance to (0, 1). Example: at (0.5, 0.5) the
                // distance is about 0.707, so vertical drag is 0.293 and tan(angle) = -0.5 / 0.5 =
                // -1, giving horizontal drag -0.352, toward x = 0.
                dragVelocities[index * 2 + 1] = 1 * (1 - clamp(posToOneTouch, 0.0f, 1.0f));
                dragVelocities[index * 2] = (float) (dragVelocities[index * 2 + 1] * Math.tan(angle) * 1.2f);
            } else {
                // A particle spawned at or below y = 0 gets no drag until it is seen above 0.
                dragVelocities[index * 2] = 0;
                dragVelocities[index * 2 + 1] = 0;
            }
            // Distance is never negative, so the factor runs from 0.5 at the target up to 1.0 at
            // 0.1 or farther; e.g. distance 0.05 gives (0.05 + 0.1) · 5 = 0.75.
            particleColors[index * 4 + 3] *= (clamp(posToOneTouch, -0.1f, 0.1f) + 0.1f) * 5.0f;
        }
    }

    /**
     * Returns x in [-1, 1): 70% of calls pick one of the outer bands [-1, -0.5) or [0.5, 1) with
     * even odds, the rest the middle [-0.5, 0.5), weighting spawns toward the sides.
     */
    private float randomSpread() {
        if (random.nextFloat() < 0.7) {
            if (random.nextBoolean()) {
                return random.nextFloat() * 0.5f + -1.0f;
            } else {
                return random.nextFloat() * 0.5f + 0.5f;
            }
        } else {
            return random.nextFloat() * 1.0f + -0.5f;
        }
    }

    /**
     * Must run on the GL thread after the sources and rainbowBitmap are loaded. loadTexture
     * recycles rainbowBitmap and a copy of the screenshot, and a null screenshot yields texture 0,
     * so setScreenshot has to come before surface creation.
     */
    private void fetchLocations() {
        program = createProgram(vertexSource, fragmentSource);
        positionAttrib = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordAttrib = GLES20.glGetAttribLocation(program, "aTexCoord");
        sceneLoc = GLES20.glGetUniformLocation(program, "uScene");
        timeLoc = GLES20.glGetUniformLocation(program, "uTime");
        identifTimeLoc = GLES20.glGetUniformLocation(program, "uIdentifTime");
        transTimeLoc = GLES20.glGetUniformLocation(program, "uTransTime");
        rainbowTextureLoc = GLES20.glGetUniformLocation(program, "sRainbowTexture");
        screenTextureLoc = GLES20.glGetUniformLocation(program, "sScreenTexture");
        rainbowTexture = loadTexture(rainbowBitmap, false, 1, GLES20.GL_CLAMP_TO_EDGE);
        // Uploads a copy because loadTexture recycles what it is given, leaving the caller's
        // screenshot usable.
        screenTexture = loadTexture(screenshot != null && !screenshot.isRecycled()
                ? screenshot.copy(screenshot.getConfig(), false) : null, false, 1, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Five floats per vertex make a 20-byte stride. This runs before any GL_ARRAY_BUFFER is bound,
     * since with a buffer object bound the pointer would be read as an offset; quadBuffer stays in
     * a field because GL reads that memory at each draw.
     */
    private void bindQuadAttributes() {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(quadVertices.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        quadBuffer = byteBuffer.asFloatBuffer();
        quadBuffer.put(quadVertices);
        quadBuffer.position(0);
        GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, 5 * 4, quadBuffer);
        GLES20.glEnableVertexAttribArray(positionAttrib);
        // Moving to float 3 makes the same buffer start at the first u.
        quadBuffer.position(3);
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 5 * 4, quadBuffer);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);
    }

    /**
     * Builds the particle program and three dynamic buffers sized to the CPU arrays but left
     * unfilled; uploadParticles writes them every frame through the direct FloatBuffers made here.
     */
    private void setupParticleBuffers() {
        instancedProgram = createProgram(instancedVertexSource, instancedFragmentSource);
        int[] buffers = new int[3];
        GLES20.glGenBuffers(3, buffers, 0);
        positionBuffer = buffers[0];
        colorBuffer = buffers[1];
        sizeBuffer = buffers[2];
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(positionVertices.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        positionData = byteBuffer.asFloatBuffer();
        positionData.put(positionVertices);
        positionData.position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, positionBuffer);
        // A null data pointer only reserves the bytes.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, positionVertices.length * 4, null, GLES20.GL_DYNAMIC_DRAW);
        ByteBuffer cbb = ByteBuffer.allocateDirect(particleColors.length * 4);
        cbb.order(ByteOrder.nativeOrder());
        colorData = cbb.asFloatBuffer();
        colorData.put(particleColors);
        colorData.position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, colorBuffer);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, particleColors.length * 4, null, GLES20.GL_DYNAMIC_DRAW);
        ByteBuffer sbb = ByteBuffer.allocateDirect(particleSizes.length * 4);
        sbb.order(ByteOrder.nativeOrder());
        sizeData = sbb.asFloatBuffer();
        sizeData.put(particleSizes);
        sizeData.position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, sizeBuffer);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, particleSizes.length * 4, null, GLES20.GL_DYNAMIC_DRAW);
        // Fixed indices 2, 3 and 4 carry position (3 floats), colour (4) and size (1), so the
        // particle vertex shader's inputs have to be at those locations.
        GLES20.glEnableVertexAttribArray(2);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, positionBuffer);
        GLES20.glVertexAttribPointer(2, 3, GLES20.GL_FLOAT, false, 3 * 4, 0);
        GLES20.glEnableVertexAttribArray(3);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, colorBuffer);
        GLES20.glVertexAttribPointer(3, 4, GLES20.GL_FLOAT, false, 4 * 4, 0);
        GLES20.glEnableVertexAttribArray(4);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, sizeBuffer);
        GLES20.glVertexAttribPointer(4, 1, GLES20.GL_FLOAT, false, 4, 0);
        // Divisor 1 advances these attributes once per instance instead of per vertex.
        GLES30.glVertexAttribDivisor(2, 1);
        GLES30.glVertexAttribDivisor(3, 1);
        GLES30.glVertexAttribDivisor(4, 1);
        // Each pointer call above already recorded its buffer, so unbinding does not detach them.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * fetchLocations supplies the attribute locations that bindQuadAttributes uses, and the quad
     * pointers are set before any array buffer is bound.
     */
    private void initGlResources() {
        fetchLocations();
        bindQuadAttributes();
        setupParticleBuffers();
    }

    /**
     * Returns a new texture id, or 0 when no id can be made or the bitmap is null, freeing the
     * generated id in that case.
     */
    private int loadTexture(Bitmap bitmap, boolean generateMipmaps, final int mipLevel, final int wrapMode) {
        final int[] textureIds = new int[1];
        GLES20.glGenTextures(1, textureIds, 0);
        if (textureIds[0] == 0) {
            Log.e(TAG, "Could not generate a new OpenGL texture");
            return 0;
        }
        if (bitmap == null) {
            GLES20.glDeleteTextures(1, textureIds, 0);
            return 0;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrapMode);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrapMode);
        // Trilinear minification samples mipmaps, which the upload branch creates with
        // glGenerateMipmap.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        if (generateMipmaps) {
            // Reserves one level of RGBA32F storage, width and height times mipLevel, uploads no
            // pixels and leaves the bitmap unrecycled.
            GLES30.glTexStorage2D(GLES20.GL_TEXTURE_2D, 1, GLES30.GL_RGBA32F, bitmap.getWidth() * mipLevel, bitmap.getHeight() * mipLevel);
        } else {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
            // The pixels now live in GL memory, so the bitmap is freed and must not be reused.
            bitmap.recycle();
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return textureIds[0];
    }

    /**
     * Steps particles in [start, end) by dt = currentTime - lastTime seconds and writes their
     * rotated positions.
     */
    private void updateParticles(int start, int end, float lastTime, float currentTime) {
        for (int i = start; i < end; i++) {
            // 爆发阶段之前只更新前 200 个粒子
            if (!(boomPhase || i < 200)) {
                continue;
            }
            float dt = currentTime - lastTime;
            float age = currentTime - particleStartTimes[i];
            // Ambient particles with a future start time wait here.
            if (age < 0) continue;

            if (boomPhase && i >= 200) {
                // Slots 200 and up begin with zero lifetime and zero maxSizes, so each spawns on
                // its first burst-phase step; respawn sets maxSizes to at least 10 and nothing
                // zeroes it, so each spawns once.
                if (age >= particleLifetimes[i] && maxSizes[i]== 0) {
                    respawnParticle(i, currentTime);
                    continue;
                }
                // 指数阻尼
                velocities[i * 2 + 0] = (float) (baseVelocities[i * 2 + 0] * Math.pow(1.0f - Math.min(0.99f, age / (particleLifetimes[i] * 2)), 5)); // 应用阻尼影响
                // With lifetime 3 s the factor is (1 - age / 6)^5, floored at 0.01^5 from age 5.94
                // s; at age 1.5 s it is 0.75^5, about 0.24 of the launch speed.
                velocities[i * 2 + 1] = (float) (baseVelocities[i * 2 + 1] * Math.pow(1.0f - Math.min(0.99f, age / (particleLifetimes[i] * 2)), 5)); // 应用阻尼影响
                // Burst particles show at full size at once.
                particleSizes[i] = maxSizes[i];
                particlePositions[i * 3] += velocities[i * 2] * dt;
                particlePositions[i * 3 + 1] += velocities[i * 2 + 1] * dt;
                particleColors[i * 4 + 3] = Math.max(0.0f, particleColors[i * 4 + 3] - decay);
            }
            else {
                // Ambient particles that have faded to zero during the burst are frozen and never
                // respawned, so they stay hidden.
                if (boomPhase && particleColors[i * 4 + 3] == 0) {
                    continue;
                }
                if (age >= particleLifetimes[i] && !boomPhase) {
                    respawnParticle(i, currentTime);
                    continue;
                }
                float x, y;
                // A particle past y = 1 is measured as if it sat at (0, 1), giving distance 0.
                if (particlePositions[i * 3 + 1] > 1.0f) {
                    x = 0.0f;
                    y = 1.0f;
                } else {
                    x = particlePositions[i * 3 + 0];
                    y = particlePositions[i * 3 + 1];
                }
                float posToOneTouch = (float) distanceBetween(x, y, 0.0f, 1.0f);
                // At or below y = 0 the previous drag is kept.
                if (particlePositions[i * 3 + 1] > 0) {
                    double angle = angleBetween(x, y, 0.0f, 1.0f);
                    dragVelocities[i * 2 + 1] = 1 * (1 - clamp(posToOneTouch, 0.0f, 1.0f));
                    dragVelocities[i * 2] = (float) ((dragVelocities[i * 2 + 1] * Math.tan(angle)) * 1.2f);
                }
                // Drag is integrated into velocity, so speed keeps building while the pull lasts.
                velocities[i * 2 + 0] += dragVelocities[i * 2 + 0] * dt;
                velocities[i * 2 + 1] += dragVelocities[i * 2 + 1] * dt;
                // Grows linearly over the first 30% of life; e.g. lifetime 3 s and age 0.45 s give
                // 0.45 / 0.9, half size.
                particleSizes[i] = maxSizes[i] * (float) Math.min(1.0f, age / (particleLifetimes[i] * 0.3f));
                particlePositions[i * 3 + 0] += velocities[i * 2 + 0] * dt;
                particlePositions[i * 3 + 1] += velocities[i * 2 + 1] * dt;
                if (boomPhase) {
                    friction = 0.07f;
                }
                // Applied every frame, so it compounds: at distance 0 alpha halves each frame,
                // while 0.1 or farther leaves it unchanged.
                particleColors[i * 4 + 3] *= (clamp(posToOneTouch, -0.1f, 0.1f) + 0.1f) * 5.0f;
                // At 0.07 per frame an alpha of 1 reaches 0 within 15 frames.
                particleColors[i * 4 + 3] = Math.max(0.0f, particleColors[i * 4 + 3] -= friction);                
            }
            
            // Maps simulation space to screen space: LEFT turns (x, y) into (y, -x), UP into (-x,
            // -y), RIGHT into (-y, x).
            switch(orientation){
                case BOTTOM:
                    positionVertices[i * 3 + 0] = particlePositions[i * 3 + 0];
                    positionVertices[i * 3 + 1] = particlePositions[i * 3 + 1];
                    break;
                case LEFT:
                    positionVertices[i * 3 + 0] = particlePositions[i * 3 + 1];
                    positionVertices[i * 3 + 1] = -particlePositions[i * 3 + 0];
                    break;
                case UP:
                    positionVertices[i * 3 + 0] = -particlePositions[i * 3 + 0];
                    positionVertices[i * 3 + 1] = -particlePositions[i * 3 + 1];
                    break;
                case RIGHT:
                    positionVertices[i * 3 + 0] = -particlePositions[i * 3 + 1];
                    positionVertices[i * 3 + 1] = particlePositions[i * 3 + 0];
                    break;
            }            
        }
    }

    /**
     * Rotation 90 maps to RIGHT and 270 to LEFT; any other value logs and falls back to BOTTOM.
     */
    private void setOrientation(int displayOrientation){
        switch (displayOrientation) {
            case Surface.ROTATION_0:
                orientation = Orientation.BOTTOM;
                break;
            case Surface.ROTATION_90:
                orientation = Orientation.RIGHT;
                break;
            case Surface.ROTATION_180:
                orientation = Orientation.UP;
                break;
            case Surface.ROTATION_270:
                orientation = Orientation.LEFT;
                break;
            default:
                Log.e(TAG, "setDisplayOrientation failed: invaild displayOrientation input");
                orientation = Orientation.BOTTOM;
                break;
        }
        Log.i(TAG, "setDisplayOrientation: " + orientation);
    }

    /**
     * Before startBoom the zero-filled arrays are uploaded unchanged, so every particle has size 0
     * and alpha 0.
     */
    private void uploadParticles(float lastTime, float currentTime) {
        if (boomStarted) {
            updateParticles(0,particlesCount/3,lastTime, currentTime);
        }        
        // Rewinding after each put serves both glBufferSubData, which reads from the buffer's
        // position, and the next frame's put.
        positionData.put(positionVertices);
        positionData.position(0);
        colorData.put(particleColors);
        colorData.position(0);
        sizeData.put(particleSizes);
        sizeData.position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, positionBuffer);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, positionVertices.length * 4, positionData);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, colorBuffer);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, particleColors.length * 4, colorData);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, sizeBuffer);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, particleSizes.length * 4, sizeData);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Zeroes each handle after freeing it, so a second call skips it; the GL deletes need this
     * renderer's context current on the calling thread.
     */
    public void release() {
        if (rainbowBitmap != null && !rainbowBitmap.isRecycled()) {
            rainbowBitmap.recycle();
            rainbowBitmap = null;
        }
        if (screenshot != null && !screenshot.isRecycled()) {
            screenshot.recycle();
            screenshot = null;
        }
        if (positionBuffer != 0) {
            GLES20.glDeleteBuffers(1, new int[]{positionBuffer}, 0);
            positionBuffer = 0;
        }
        if (colorBuffer != 0) {
            GLES20.glDeleteBuffers(1, new int[]{colorBuffer}, 0);
            colorBuffer = 0;
        }
        if (sizeBuffer != 0) {
            GLES20.glDeleteBuffers(1, new int[]{sizeBuffer}, 0);
            sizeBuffer = 0;
        }
        if (rainbowTexture != 0) {
            GLES20.glDeleteTextures(1, new int[]{rainbowTexture}, 0);
            rainbowTexture = 0;
        }
        if (screenTexture != 0) {
            GLES20.glDeleteTextures(1, new int[]{screenTexture}, 0);
            screenTexture = 0;
        }
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        if (instancedProgram != 0) {
            GLES20.glDeleteProgram(instancedProgram);
            instancedProgram = 0;
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        long currentTime = System.currentTimeMillis();
        // Captured before advancing so drawParticles gets this frame's step; frames 16 ms apart
        // give dt = 0.016 s.
        float lastTime = elapsedTime;
        if (lastFrameTime != 0) {
            elapsedTime += (currentTime - lastFrameTime) * 0.001f;
            if (boomStarted) {
                boomTime += (currentTime - lastFrameTime) * 0.001f;
            }
            if (transStarted) {
                transProgress += (currentTime - lastFrameTime) * 0.001f;
                // Recomputed every frame from transProgress, so it turns on once progress passes
                // 1.4.
                boomPhase = transProgress > 1.4f ? true : false;
                if (transProgress > 2.5f) {
                    decay = 0.07f;
                }
                if (transProgress > 1.4f) {
                    // Maps 1.4 to 2.75 s onto 0 to 1 before easing; e.g. 2.075 feeds 0.5, and
                    // PathInterpolator returns 1 for inputs of 1 or more.
                    boomProgress = interpolator.getInterpolation((transProgress - 1.4f) / 1.35f);
                }
            }
        }
        lastFrameTime = (long) currentTime;
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Scene first, so the particles land on top of it.
        drawScene();
        drawParticles(lastTime, elapsedTime);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Size feeds uScene, and the display rotation is re-read so orientation follows each
        // surface change.
        GLES20.glViewport(0, 0, width, height);
        surfaceWidth = width;
        surfaceHeight = height;
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        setOrientation(display.getRotation());
        Log.i(TAG, "onSurfaceChanged height: " + surfaceHeight + "width: " + surfaceWidth);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.i(TAG, "onSurfaceCreated");
        // Fully transparent clear colour.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        // Seeds the frame clock so the first frame measures from here.
        lastFrameTime = System.currentTimeMillis();
        if (alternateShader) {
            fragmentSource = ShaderUtils.loadShaderSource(context, ShaderSource.sceneFragmentDefault);
        } else {
            fragmentSource = ShaderUtils.loadShaderSource(context, ShaderSource.sceneFragmentSecondary);
        }
        vertexSource = ShaderUtils.loadShaderSource(context, ShaderSource.sceneVertex);
        instancedVertexSource = ShaderUtils.loadShaderSource(context, ShaderSource.particleVertex);
        instancedFragmentSource = ShaderUtils.loadShaderSource(context, ShaderSource.particleFragment);
        rainbowBitmap = BitmapFactory.decodeResource(context.getResources(), DrawableIds.drawableId);
        // Needs the sources and rainbowBitmap loaded just above.
        initGlResources();
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
        // Runs on the GL thread once every GL resource exists.
        if (readyListener != null) {
            readyListener.onSurfaceCreated();
        }        
    }

    public void setAlternateShader(boolean enable) {
        alternateShader = enable;
    }

    /**
     * Sent as uTopAlpha on every frame.
     */
    public void setTopAlpha(float alpha) {
        Log.i(TAG, "OneTouch setProportion");
        this.alpha = alpha;
    }

    /**
     * Keeps a reference only; the texture is made from a copy during surface creation, so a later
     * screenshot shows only after the surface is recreated. A null or recycled bitmap leaves the
     * previous one in place.
     */
    public void setScreenshot(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            screenshot = bitmap;
        } else {
            Log.e(TAG, "Screenshot is null or recycled");
        }
    }

    public void setListener(SurfaceCreatedListener listener) {
        readyListener = listener;
    }

    /**
     * Sets the transition position and, past 1.4, recomputes boomProgress at once; boomPhase and
     * decay change only in onDrawFrame, and only after startTrans.
     */
    public void setTransProgress(float progress) {
        Log.i(TAG, "OneTouch Trans = " + progress);
        transProgress = progress;
        if (progress > 1.4f) {
            boomProgress = interpolator.getInterpolation((progress - 1.4f) / 1.35f);
        }
    }

    /**
     * Later calls do nothing, so boomTime is never reset.
     */
    public void startBoom() {
        if (boomStarted) {
            return;
        }
        boomStarted = true;
        boomTime = 0.0f;
    }

    /**
     * Later calls do nothing, so the transition clock starts from 0 only once.
     */
    public void startTrans() {
        if (transStarted) {
            return;
        }
        transStarted = true;
        transProgress = 0.0f;
    }

    /**
     * drawScene sends ordinal() to the shader, so the order of these constants matters.
     */
    private enum Orientation {
        BOTTOM, LEFT, UP,RIGHT
    }
}
