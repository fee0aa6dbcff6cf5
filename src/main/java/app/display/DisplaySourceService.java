/*
 * Turns a sink's announced screen size into a screen capture streamed over the message channel. A
 * size message calls requestProjection, which either launches SourceActivity to obtain capture
 * consent or builds a MediaProjection and starts a WorkerThread, guarded by the idle flag.
 * startCapture wires the chain: virtual display, then Surface, then SurfaceTexture external
 * texture, then a GL draw onto the encoder's input surface. renderLoop repeats that draw until
 * idle is set again. createAudio optionally adds playback-audio capture and announces it to the
 * sink, and resetSink clears the sink state and raises idle, which ends renderLoop on its next
 * pass.
 */
package app.display;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Surface;

import androidx.core.content.ContextCompat;

import analytics.Analytics;
import capture.AudioCaptureConfig;
import capture.EglCore;
import capture.VideoEncoder;
import com.alvifen.source.ApplicationSource;
import com.alvifen.source.R;
import com.alvifen.source.SourceActivity;
import app.common.ConfigStore;
import app.common.ToastHelper;
import app.common.AppUtil;
import app.channel.Message;
import app.channel.MessageHandler;
import permission.Permissions;
import render.GlProgram;
import render.GlUtil;
import render.TextureTarget;
import render.VertexData;
import app.logging.WorkerThread;

import java.io.File;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton reached through getInstance; its public fields are shared between the message
 * callbacks and the threads started here, so the flags that cross threads are volatile or atomic.
 */
public final class DisplaySourceService extends MessageHandler {
    /**
     * Published through double-checked locking in getInstance; volatile so other threads see a
     * fully built object.
     */
    public static volatile DisplaySourceService instance;
    public AudioManager audioManager;
    public HandlerThread handlerThread;
    /**
     * Frames per second handed to VideoEncoder by startCapture.
     */
    public volatile int frameRate = 22;
    /**
     * Computed once at construction from the initial frameRate: 1000 / 22 = 45 ms. Later
     * changes to frameRate do not change it.
     */
    public final int frameIntervalMs = 1000 / this.frameRate;
    /**
     * hasNoProjection treats a zero resultCode or a null resultData as no consent yet; both values
     * feed getMediaProjection in requestProjection.
     */
    public volatile int resultCode = 0;
    public volatile Intent resultData = null;
    public MediaProjectionManager projectionManager;
    public volatile MediaProjection mediaProjection;
    /**
     * width and height hold the sink's size rounded down to multiples of 16, and are zero while no
     * sink is known.
     */
    public int width;
    public int height;
    public int densityDpi;
    /**
     * Bit 0 asks createAudio to capture playback audio.
     */
    public int audioFlags;
    public boolean sinkAvailable;
    /**
     * Set once the consent activity has been launched, so repeated sink messages start it only
     * once; resetSink clears it.
     */
    public final AtomicBoolean projectionStarting = new AtomicBoolean(false);
    /**
     * True while no capture worker should run: requestProjection flips it to false before starting
     * a WorkerThread, renderLoop exits once it reads true, and resetSink restores it.
     */
    public final AtomicBoolean idle = new AtomicBoolean(true);
    public AudioCaptureConfig audioCapture;
    public volatile VideoEncoder encoder;
    public VirtualDisplay virtualDisplay;
    public EglCore eglCore;
    public ConfigStore renderPair;
    public int textureId;
    public SurfaceTexture surfaceTexture;
    public Surface surface;
    public Handler handler;
    public volatile long lastFrameTime = 0;
    /**
     * When true, startCapture marks the encoder as recording into the cache's h264 directory.
     */
    public boolean saveH264 = false;
    /**
     * Guards frameAvailable together with the updateTexImage call that consumes it in renderLoop.
     */
    public final Object frameLock = new Object();
    public boolean frameAvailable = false;
    /**
     * Column-major 4x4 texture transform uploaded on each draw; startCapture sets it to identity.
     */
    public final float[] texMatrix = new float[16];

    public DisplaySourceService() {
        super(2);
    }

    /**
     * Dispatches on msg.type: 1 announces a sink and its size, 2 withdraws it, and 3 asks for the
     * encoder's codec configuration bytes; any other type is ignored.
     */
    @Override // app.channel.MessageHandler
    public final void onMessage(Message msg) {
        int msgType = msg.type;
        if (msgType == 1) {
            AppUtil.logDebug("DisplaySourceService", "Received MSG_SINK_AVAILABLE " + msg.dump());
            // Payloads below 12 bytes carry no size fields and are rejected. The audio flags field
            // is read only from a 16-byte payload; shorter ones get 0.
            if (msg.length >= 12) {
                // Skips the header, then reads width, height, densityDpi and the optional flags in
                // that order.
                msg.readHeader();
                int width = msg.readInt();
                int height = msg.readInt();
                int densityDpi = msg.readInt();
                int flags = msg.length >= 16 ? msg.readInt() : 0;
                // Width and height may be 0 to 4096 and density 60 to 640; any value outside these
                // ranges rejects the whole message and leaves the current sink untouched.
                if (width >= 0 && width <= 4096 && height >= 0 && height <= 4096 && densityDpi >= 60 && densityDpi <= 640) {
                    // the encoder needs sizes that are multiples of 16
                    int alignedWidth = width - (width % 16);
                    // Rounds down: for a width of 1080, 1080 % 16 = 8 gives 1072, while 1920 stays
                    // 1920.
                    int alignedHeight = height - (height % 16);
                    // A repeat of the same aligned size, density and flags while the sink is
                    // already available does nothing, so projection is requested only for a new or
                    // changed sink.
                    if (!this.sinkAvailable || this.width != alignedWidth || this.height != alignedHeight || this.densityDpi != densityDpi || this.audioFlags != flags) {
                        AppUtil.logDebug("DisplaySourceService", "Accessory display sink available: width=" + alignedWidth + ", height=" + alignedHeight + ", densityDpi=" + densityDpi);
                        this.sinkAvailable = true;
                        this.width = alignedWidth;
                        this.height = alignedHeight;
                        this.densityDpi = densityDpi;
                        this.audioFlags = flags;
                        requestProjection();
                        return;
                    }
                    return;
                }
                AppUtil.logDebug("DisplaySourceService", "Receive invalid MSG_SINK_AVAILABLE message.");
                return;
            }
            AppUtil.logDebug("DisplaySourceService", "Receive invalid MSG_SINK_AVAILABLE message.");
        } else if (msgType == 2) {
            AppUtil.logDebug("DisplaySourceService", "Received MSG_SINK_NOT_AVAILABLE");
            resetSink();
        } else if (msgType == 3) {
            AppUtil.logDebug("DisplaySourceService", "Received MSG_REQUEST_SPSPPS");
            if (this.encoder != null) {
                VideoEncoder videoEncoder = this.encoder;
                byte[] outData = null;
                // Copies under the encoder's lock; position(0) rewinds the buffer so it is copied
                // in full however far earlier reads advanced it. With no configuration yet, or an
                // empty one, nothing is sent.
                synchronized (videoEncoder.lock) {
                    if (videoEncoder.configBuffer != null) {
                        videoEncoder.configBuffer.position(0);
                        outData = new byte[videoEncoder.configBuffer.remaining()];
                        videoEncoder.configBuffer.get(outData);
                    }
                }
                if (outData != null && outData.length > 0) {
                    // If obtainMessage gives null, the reply is dropped.
                    Message newMsg = obtainMessage(outData.length);
                    if (newMsg != null) {
                        // The reply keeps type 3 and goes to dest 1 with the copied bytes as its
                        // payload.
                        newMsg.dest = 1;
                        newMsg.begin();
                        newMsg.type = 3;
                        newMsg.putBytes(outData);
                        sendMessage(newMsg);
                    }
                }
            }
        }
    }

    /**
     * Starts the base handler first, then issues command (1, 1) through sendCommand.
     */
    @Override // app.channel.MessageHandler
    public final void start() {
        super.start();
        AppUtil.logDebug("DisplaySourceService", "start");
        sendCommand(1, 1);
    }

    /**
     * Stops the base handler and then clears the sink, which also raises idle so a running
     * renderLoop exits.
     */
    @Override // app.channel.MessageHandler
    public final void stop() {
        super.stop();
        AppUtil.logDebug("DisplaySourceService", "stop");
        resetSink();
    }

    /**
     * Clears the sink so that the next type 1 message counts as new, even when it carries the same
     * size.
     */
    public final void resetSink() {
        AppUtil.logDebug("DisplaySourceService", "display sink not available");
        this.sinkAvailable = false;
        this.width = 0;
        this.height = 0;
        this.densityDpi = 0;
        this.audioFlags = 0;
        // Clearing projectionStarting lets a later sink launch the consent activity again.
        this.projectionStarting.set(false);
        // compareAndSet leaves idle untouched if it is already true; when it flips, renderLoop
        // returns at its next check.
        this.idle.compareAndSet(false, true);
        UsbConnectionManager.getInstance().setState(2);
    }

    /**
     * Consent counts as present only when resultCode is nonzero and resultData is non-null.
     */
    public final boolean hasNoProjection() {
        return this.resultCode == 0 || this.resultData == null;
    }

    /**
     * Without consent, it launches SourceActivity at most once until projectionStarting is
     * cleared. With consent, and while the handler is open, it replaces any previous projection
     * and starts a WorkerThread only when idle is true. Being synchronized, two concurrent sink
     * messages cannot interleave these steps.
     */
    public final synchronized void requestProjection() {
        if (getInstance().hasNoProjection()) {
            if (this.projectionStarting.compareAndSet(false, true)) {
                Context context = this.context;
                Intent intent = new Intent();
                intent.setClass(context, SourceActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity
                // context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("com.alvifen.action.request_record_permission");
                context.startActivity(intent);
            }
        } else if (!isClosed()) {
            UsbConnectionManager.getInstance().setState(3);
            // The old projection is stopped before getMediaProjection, so only the new one stays
            // live.
            if (this.mediaProjection != null) {
                this.mediaProjection.stop();
            }
            this.mediaProjection = this.projectionManager.getMediaProjection(this.resultCode, this.resultData);
            AppUtil.logDebug("DisplaySourceService", "projection=" + this.mediaProjection);
            // Only the caller that flips idle from true to false starts a worker; while one runs,
            // a changed sink gets a new projection but no second thread.
            if (this.idle.compareAndSet(true, false)) {
                new WorkerThread(this).start();
            }
        }
    }

    /**
     * Lazily creates the single instance; the second null check inside the lock stops two threads
     * from each creating one.
     */
    public static DisplaySourceService getInstance() {
        if (instance == null) {
            synchronized (DisplaySourceService.class) {
                if (instance == null) {
                    instance = new DisplaySourceService();
                }
            }
        }
        return instance;
    }

    /**
     * Runs on the calling thread until idle reads true. Each pass latches the newest captured
     * frame if one arrived, draws the external texture into the encoder's EGL surface, stamps and
     * swaps it, then sleeps. With no new frame, the last texture content is drawn again, so the
     * encoder still receives a frame on every pass.
     */
    public static void renderLoop(DisplaySourceService displaySourceService) {
        while (true) {
            if (!displaySourceService.idle.get()) {
                synchronized (displaySourceService.frameLock) {
                    // The flag is cleared and the frame latched under the same lock, so the two
                    // cannot go out of step.
                    if (displaySourceService.frameAvailable) {
                        displaySourceService.frameAvailable = false;
                        displaySourceService.surfaceTexture.updateTexImage();
                    }
                }
                EglCore eglCore = displaySourceService.eglCore;
                EGLSurface eglSurface = eglCore.eglSurface;
                // The EGL context is made current on this thread on every pass, since GL calls act
                // on the calling thread's current context.
                EGL14.eglMakeCurrent(eglCore.display, eglSurface, eglSurface, eglCore.context);
                EglCore.checkGlError("eglMakeCurrent");

                // draw the external texture into the encoder surface
                ConfigStore renderPair = displaySourceService.renderPair;
                int textureId = displaySourceService.textureId;
                float[] texMatrix = displaySourceService.texMatrix;
                // renderPair.victims holds the GlProgram created in startCapture; renderPair.prefs
                // is read as the VertexData.
                GlProgram program = (GlProgram) renderPair.victims;
                // No geometry transform is applied: the MVP uniform is the identity.
                float[] mvpMatrix = GlUtil.IDENTITY_MATRIX;
                VertexData vertexData = (VertexData) renderPair.prefs;
                FloatBuffer vertexArray = vertexData.vertexArray;
                int vertexCount = vertexData.vertexCount;
                int coordsPerVertex = vertexData.coordsPerVertex;
                int vertexStride = vertexData.vertexStride;
                FloatBuffer texCoordArray = vertexData.texCoordArray;
                int texCoordStride = vertexData.texCoordStride;
                GlUtil.checkGlError("draw start");
                GLES20.glUseProgram(program.programHandle);
                GlUtil.checkGlError("glUseProgram");
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                // Binding uses the program's textureTarget, the same target startCapture used when
                // creating the texture.
                int textureTarget = program.textureTarget;
                GLES20.glBindTexture(textureTarget, textureId);
                GLES20.glUniformMatrix4fv(program.mvpMatrixLoc, 1, false, mvpMatrix, 0);
                GlUtil.checkGlError("glUniformMatrix4fv");
                GLES20.glUniformMatrix4fv(program.texMatrixLoc, 1, false, texMatrix, 0);
                GlUtil.checkGlError("glUniformMatrix4fv");
                int positionLoc = program.positionLoc;
                GLES20.glEnableVertexAttribArray(positionLoc);
                GlUtil.checkGlError("glEnableVertexAttribArray");
                GLES20.glVertexAttribPointer(program.positionLoc, coordsPerVertex, GLES20.GL_FLOAT, false, vertexStride, vertexArray);
                GlUtil.checkGlError("glVertexAttribPointer");
                int textureCoordLoc = program.textureCoordLoc;
                GLES20.glEnableVertexAttribArray(textureCoordLoc);
                GlUtil.checkGlError("glEnableVertexAttribArray");
                // Texture coordinates are fixed at two floats per vertex, while positions use
                // coordsPerVertex.
                GLES20.glVertexAttribPointer(program.textureCoordLoc, 2, GLES20.GL_FLOAT, false, texCoordStride, texCoordArray);
                GlUtil.checkGlError("glVertexAttribPointer");
                int kernelLoc = program.kernelLoc;
                // A negative location means the program has no kernel uniforms. The 3x3 kernel
                // (nine weights and nine offsets) and the color adjustment are uploaded only when
                // the location is present.
                if (kernelLoc >= 0) {
                    GLES20.glUniform1fv(kernelLoc, 9, program.kernel, 0);
                    GLES20.glUniform2fv(program.texOffsetLoc, 9, program.texOffset, 0);
                    GLES20.glUniform1f(program.colorAdjustLoc, program.colorAdjust);
                }
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
                GlUtil.checkGlError("glDrawArrays");
                // Attributes, texture and program are released after the draw, so each pass starts
                // from the same GL state.
                GLES20.glDisableVertexAttribArray(positionLoc);
                GLES20.glDisableVertexAttribArray(textureCoordLoc);
                GLES20.glBindTexture(textureTarget, 0);
                GLES20.glUseProgram(0);

                // elapsedRealtime is in milliseconds, and multiplying by 1,000,000 gives
                // nanoseconds: 5,000 ms becomes 5,000,000,000 ns, which eglPresentationTimeANDROID
                // attaches to the frame about to be swapped.
                long presentationTimeNs = SystemClock.elapsedRealtime() * 1000000;
                EGLExt.eglPresentationTimeANDROID(eglCore.display, eglCore.eglSurface, presentationTimeNs);
                EglCore.checkGlError("eglPresentationTimeANDROID");
                // Swapping submits the drawn frame to the encoder's input surface.
                EGL14.eglSwapBuffers(eglCore.display, eglCore.eglSurface);
                EglCore.checkGlError("eglSwapBuffers");
                try {
                    // A fixed 45 ms pause follows the drawing, so the real rate stays a little
                    // below frameRate. An interrupt is only logged; only idle ends the loop.
                    Thread.sleep(displaySourceService.frameIntervalMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
    }

    /**
     * Builds the capture chain and starts the codec. It returns 0 once the chain is in place, or
     * -1 on an IOException after logging it and sending an analytics event. The order matters: the
     * encoder's input surface must exist before EglCore wraps it, and the context must be current
     * before any GL call. The SurfaceTexture and its listener must exist before the virtual
     * display produces frames. It reads mediaProjection, which requestProjection sets.
     */
    public static int startCapture(DisplaySourceService displaySourceService) {
        displaySourceService.encoder = new VideoEncoder(displaySourceService.width, displaySourceService.height, displaySourceService.frameRate);
        if (displaySourceService.saveH264) {
            VideoEncoder videoEncoder = displaySourceService.encoder;
            // The recording directory is the cache path plus h264, and it is created if missing.
            String cachePath = getCachePath();
            videoEncoder.recording = true;
            videoEncoder.outputDir = cachePath + "h264";
            File file = new File(videoEncoder.outputDir);
            if (!file.isDirectory()) {
                file.mkdirs();
            }
        }
        try {
            displaySourceService.encoder.setupCodec();
            displaySourceService.encoder.listener = new FrameWriter(displaySourceService);
            // EglCore wraps the encoder's input surface, so every swap in renderLoop feeds the
            // encoder.
            displaySourceService.eglCore = new EglCore(displaySourceService.encoder.inputSurface);
            EglCore eglCore = displaySourceService.eglCore;
            EGLSurface eglSurface = eglCore.eglSurface;
            EGL14.eglMakeCurrent(eglCore.display, eglSurface, eglSurface, eglCore.context);
            EglCore.checkGlError("eglMakeCurrent");
            Matrix.setIdentityM(displaySourceService.texMatrix, 0);
            displaySourceService.renderPair = new ConfigStore(new GlProgram(TextureTarget.TEXTURE_EXT));
            ConfigStore renderPair = displaySourceService.renderPair;
            GlProgram program = (GlProgram) renderPair.victims;
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            GlUtil.checkGlError("glGenTextures");
            int textureId = textures[0];
            // The new texture is bound before its parameters are set; those parameter calls name
            // GL_TEXTURE_EXTERNAL_OES directly.
            GLES20.glBindTexture(program.textureTarget, textureId);
            GlUtil.checkGlError("glBindTexture " + textureId);
            // Nearest filtering when shrinking, linear when enlarging, and clamp-to-edge on both
            // axes.
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GlUtil.checkGlError("glTexParameter");
            displaySourceService.textureId = textureId;
            displaySourceService.surfaceTexture = new SurfaceTexture(displaySourceService.textureId);
            // Producer buffers are sized to the aligned sink size, matching the virtual display
            // and the encoder.
            displaySourceService.surfaceTexture.setDefaultBufferSize(displaySourceService.width, displaySourceService.height);
            displaySourceService.surface = new Surface(displaySourceService.surfaceTexture);
            // Frame-available callbacks are delivered on this separate looper thread, not on the
            // thread running startCapture.
            displaySourceService.handlerThread = new HandlerThread("new_frame-thread");
            displaySourceService.handlerThread.start();
            displaySourceService.handler = new Handler(displaySourceService.handlerThread.getLooper());
            displaySourceService.surfaceTexture.setOnFrameAvailableListener(new FrameAvailableListener(displaySourceService), displaySourceService.handler);
            // Android 14's projection (as the host enforces it) refuses a virtual display until a
            // callback is registered.
            displaySourceService.mediaProjection.registerCallback(new MediaProjection.Callback() { }, displaySourceService.handler);
            // Created last, after the listener is attached.
            displaySourceService.virtualDisplay = displaySourceService.mediaProjection.createVirtualDisplay("Remote Display", displaySourceService.width, displaySourceService.height, displaySourceService.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, displaySourceService.surface, null, null);
            VideoEncoder videoEncoder = displaySourceService.encoder;
            // The codec is started only if the encoder's stopped flag flips from true to false, so
            // a second call does not start it twice; both paths return 0.
            if (videoEncoder.stopped.compareAndSet(true, false)) {
                VideoEncoder.log("start");
                videoEncoder.codec.start();
                return 0;
            }
            return 0;
        } catch (IOException e) {
            AppUtil.logError("DisplaySourceService", "EncoderVideoError", e);
            HashMap hashMap = new HashMap();
            hashMap.put("abnormal", "EncoderVideoError");
            Analytics.logEvent("system", hashMap);
            return -1;
        }
    }

    /**
     * Sets up playback-audio capture only when bit 0 of audioFlags is set, castAudioEnable
     * (default true) allows it, and the device runs API level Q or later, which
     * AudioPlaybackCaptureConfiguration requires. It returns early while an A2DP device is
     * connected or when audio permissions are missing. Otherwise it may mute music, builds the
     * capture configuration from mediaProjection, announces the stream and attaches an
     * AudioStreamSink.
     */
    public static void createAudio(DisplaySourceService displaySourceService) {
        boolean audioEnabled = false;
        if ((displaySourceService.audioFlags & 1) > 0 && ((SharedPreferences) ConfigStore.getInstance().prefs).getBoolean("castAudioEnable", true)) {
            audioEnabled = true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && audioEnabled) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // no playback capture while a Bluetooth A2DP device is connected
            if (bluetoothAdapter != null && ContextCompat.checkSelfPermission(displaySourceService.context, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED && bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED) {
                return;
            }
            if (!AppUtil.hasPermissions(displaySourceService.context, Permissions.audioPermissions)) {
                AppUtil.logError("DisplaySourceService", "createAudio but no audio permission");
                return;
            }
            if (((SharedPreferences) ConfigStore.getInstance().prefs).getBoolean("muteSound", true)) {
                // Muted with no UI flags (0). muteSound defaults to true.
                displaySourceService.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                if (ToastHelper.instance == null) {
                    // ToastHelper is created lazily with the same double-checked pattern as
                    // getInstance.
                    synchronized (ToastHelper.class) {
                        if (ToastHelper.instance == null) {
                            ToastHelper.instance = new ToastHelper();
                        }
                    }
                }
                ToastHelper toastHelper = ToastHelper.instance;
                Context context = displaySourceService.context;
                toastHelper.showToast(context, context.getString(R.string.toast_mute_sound));
            }
            AudioPlaybackCaptureConfiguration.Builder builder = new AudioPlaybackCaptureConfiguration.Builder(displaySourceService.mediaProjection);
            // Only playback tagged with media, game or unknown usage is captured.
            builder.addMatchingUsage(AudioAttributes.USAGE_MEDIA);
            builder.addMatchingUsage(AudioAttributes.USAGE_GAME);
            builder.addMatchingUsage(AudioAttributes.USAGE_UNKNOWN);
            AudioPlaybackCaptureConfiguration captureConfiguration = builder.build();
            displaySourceService.audioCapture = new AudioCaptureConfig();
            displaySourceService.audioCapture.playbackCapture = captureConfiguration;
            // announce the audio stream format to the sink
            Message audioFormatMsg = displaySourceService.obtainMessage(0x10);
            if (audioFormatMsg != null) {
                audioFormatMsg.begin();
                audioFormatMsg.putInt(1);
                audioFormatMsg.putInt(24000);
                audioFormatMsg.putInt(2);
                audioFormatMsg.putInt(16);
                // Sent to dest 1 as type 4; if obtainMessage returns null, the announcement is
                // skipped but setup continues.
                audioFormatMsg.dest = 1;
                audioFormatMsg.type = 4;
                displaySourceService.sendMessage(audioFormatMsg);
            }
            displaySourceService.audioCapture.encoderSink = new AudioStreamSink(displaySourceService);
        }
    }

    /**
     * Ends in the separator so callers can append a name; startCapture appends h264.
     */
    public static String getCachePath() {
        return ApplicationSource.instance.getCacheDir() + File.separator;
    }
}
