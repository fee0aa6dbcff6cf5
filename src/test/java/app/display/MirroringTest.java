/*
 * Runs mirroring end to end: a dest 2 message announces the sink's display, SourceActivity
 * launches the capture dialog, the answer starts ServiceFg, and the worker thread builds the
 * encoder, whose output is read back from the held connection's queue. setUp rebuilds the
 * singletons, registers an AVC encoder and starts DisplaySourceService on that connection.
 * tearDown sets idle and joins the worker. The helpers chain as askCapture, answer and mirror,
 * after which encode pushes codec output through the encoder. The tests cover the size and flag
 * rules, codec-config replies, frame framing, audio, teardown after the sink leaves, and saving to
 * files.
 */
package app.display;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.IInterface;
import android.view.Surface;

import app.channel.ConnectionHolder;
import app.channel.HeldConnection;
import app.channel.Message;
import app.common.ConfigStore;
import capture.AudioCaptureConfig;
import capture.AudioRecordThread;
import capture.VideoEncoder;
import com.alvifen.source.R;
import com.alvifen.source.ServiceFg;
import com.alvifen.source.SourceActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 4, mirroring: SINK_AVAILABLE -> capture permission -> encoder -> frames and audio to the sink.
 * Sink messages enter as the channel's reader hands them on (link.dispatch); what the app sends is
 * read from the channel's outgoing queue (its writer thread is not started). Robolectric's shadows
 * run EGL/GLES as no-ops, MediaCodec in sync mode (so the test hands the codec's output buffers to
 * the encoder's callback, as a device codec does) and AudioRecord from the microphone only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MirroringTest.CodecSurface.class)
public class MirroringTest {
    /** Robolectric's MediaCodec gives no input surface; a device encoder does. */
    @Implements(MediaCodec.class)
    public static class CodecSurface extends ShadowMediaCodec {
        @Implementation
        protected Surface createInputSurface() {
            return new Surface(new SurfaceTexture(1));
        }

        /**
         * Static so the test can read it after the encoder has released its codec. setUp resets
         * it, because it would otherwise carry over between tests.
         */
        static boolean released;

        @Implementation
        protected void native_release() {
            // Records the release instead of running the shadow's own;
            // sinkGoneStopsWorkerAndDisconnectResets asserts that it was set.
            released = true;
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Names of the IMediaProjection methods called on the proxy made in answer(), in call order.
     */
    final List<String> projectionCalls = new ArrayList<>();
    final ConnectionHolder link = new HeldConnection();
    DisplaySourceService display;
    /**
     * Built by the first askCapture and reused afterwards, so later requests reach the same
     * activity through newIntent.
     */
    ActivityController<SourceActivity> screen;

    @Before
    public void setUp() {
        // Robolectric keeps statics between tests: fresh singletons, wired by the app's own start.
        DisplaySourceService.instance = null;
        UsbConnectionManager.instance = null;
        SyncMessageHandler.instance = null;
        SecurityHandler.instance = null;
        ConfigStore.instance = null;
        CodecSurface.released = false;
        // Runs after the instance fields are nulled, so the getInstance calls below return the
        // objects this start creates.
        app.onCreate();
        // Marks the privacy notice as shown and clears startApp before any activity is built.
        prefs().edit().putBoolean("showed_privacy", true).putString("startApp", "").commit();
        // One encoder named avc for video/avc at 16 x 16 with a single colour format, so the app
        // finds an AVC encoder to configure.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 16, 16))
                        .setColorFormats(new int[] {0x7F000789}).build()).build());
        display = DisplaySourceService.getInstance();
        display.connection = link; // as UsbHandler.startConnection joins it
        display.start();
        // Drops whatever start() queued, so the tests see only the messages their own steps cause.
        queue().clear();
    }

    @After
    public void tearDown() throws Exception {
        display.idle.set(true);
        // Waits for the worker to end, so a live thread cannot overlap the next test's reset of
        // the statics.
        joinWorker();
    }

    void joinWorker() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Matches by thread name and waits up to 10 s for each match.
            if (t.getName().equals("record-thread")) t.join(10000);
        }
    }

    SharedPreferences prefs() {
        return (SharedPreferences) ConfigStore.getInstance().prefs;
    }

    List<Message> queue() {
        // Unchecked cast: the queue's prefs list is read as the Messages waiting for the sink.
        return (List<Message>) link.sendQueue.prefs;
    }

    int state() {
        return UsbConnectionManager.getInstance().getState();
    }

    /** A message from the sink to dest 2, run to its end on the handler's thread. */
    void sink(int type, int... ints) throws Exception {
        // Four bytes for each int payload value.
        Message m = link.allocate(4 * ints.length);
        m.dest = 2;
        m.type = type;
        for (int i : ints) m.putInt(i);
        link.dispatch(m);
        // Blocks for up to 5 s on an empty task submitted after the dispatch, so the caller
        // asserts only after the handling queued before it has run.
        display.thread.submit(() -> { }).get(5, SECONDS);
    }

    /** Messages queued for the sink with this type. */
    List<Message> sent(int type) {
        List<Message> out = new ArrayList<>();
        // Locked because the encoder callbacks and record threads may add to the queue while the
        // test reads it.
        synchronized (queue()) {
            for (Message m : queue()) if (m.type == type) out.add(m);
        }
        return out;
    }

    ByteBuffer payload(Message m) {
        // Every message sent to the sink carries dest 1.
        assertEquals(1, m.dest);
        // A view over the payload only: position after the header, limit at header plus length.
        // duplicate() leaves the message's own buffer position untouched.
        return (ByteBuffer) m.buffer.duplicate().limit(Message.HEADER_SIZE + m.length).position(Message.HEADER_SIZE);
    }

    void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms up to 500 times (about 10 s), then asserts once more so a timeout
        // fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(done.getAsBoolean());
    }

    /** SINK_AVAILABLE 1080 x height at 320 dpi; the request reaches SourceActivity, which may launch capture. */
    IntentForResult askCapture(int height, int flags) throws Exception {
        // The four ints are width, height, dpi and flags.
        sink(1, 1080, height, 320, flags);
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals("com.alvifen.action.request_record_permission", request.getAction());
        if (screen == null) {
            screen = Robolectric.buildActivity(SourceActivity.class, request).setup();
        } else {
            screen.newIntent(request);
        }
        IntentForResult capture;
        do {
            capture = shadowOf(screen.get()).getNextStartedActivityForResult();
        } while (capture != null && capture.requestCode == -1);
        // Clears the recorded starts, so later getNextStartedActivity calls see only new ones.
        shadowOf(app).clearNextStartedActivities();
        return capture;
    }

    /** The user answers the capture dialog; OK carries a projection token as the system's does. */
    void answer(IntentForResult capture, int resultCode) {
        IInterface projection = (IInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {IMediaProjection.class}, (p, m, a) -> {
                    projectionCalls.add(m.getName());
                    // Answers any call: true for boolean returns, 0 for int returns, null
                    // otherwise.
                    return m.getReturnType() == boolean.class ? Boolean.TRUE : m.getReturnType() == int.class ? (Object) 0 : null;
                });
        Binder token = new Binder() {
            // Returns the proxy for any descriptor, so converting the token to an interface yields
            // it.
            public IInterface queryLocalInterface(String descriptor) { return projection; }
        };
        Intent data = new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        shadowOf(screen.get()).receiveResult(capture.intent, resultCode, data);
        // Runs the main-looper work that the result posted.
        ShadowLooper.idleMainLooper();
    }

    /** Capture allowed: ServiceFg gets key_start_projection and the worker starts the encoder. */
    ServiceFg mirror(int flags) throws Exception {
        answer(askCapture(1920, flags), Activity.RESULT_OK);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("action.key_start_projection", start.getAction());
        ServiceFg service = Robolectric.buildService(ServiceFg.class, start).create().startCommand(0, 1).get();
        // Returns only once the worker thread has created the encoder and it is not stopped.
        await(() -> display.encoder != null && !display.encoder.stopped.get());
        return service;
    }

    /** As a device codec: one output buffer with these flags goes to the encoder's callback. */
    void encode(int flags, int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < data.length; i++) data[i] = (byte) bytes[i];
        VideoEncoder encoder = display.encoder;
        MediaCodec codec = encoder.codec;
        int in = codec.dequeueInputBuffer(1_000_000);
        codec.getInputBuffer(in).put(data);
        // The input is queued with a 2 s presentation time and the given flags.
        codec.queueInputBuffer(in, 0, data.length, 2_000_000, flags);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int out = -1;
        // Up to 10 non-blocking attempts to dequeue the output. The index found is handed to the
        // callback, as a device codec would do.
        for (int i = 0; out < 0 && i < 10; i++) out = codec.dequeueOutputBuffer(info, 0);
        encoder.onOutputBufferAvailable(codec, out, info);
    }

    @Test
    public void sinkAvailableAsksForCaptureOnce() throws Exception {
        IntentForResult capture = askCapture(1920, 0);
        // State 5 while the request is pending. The width 1080 becomes 1072, the largest multiple
        // of 16 not above it.
        assertEquals(5, state());
        assertEquals(1072, display.width);
        assertEquals(display.projectionManager.createScreenCaptureIntent().getComponent(), capture.intent.getComponent());
        sink(1, 1080, 1920, 320, 0);
        // A repeat announcement while the dialog is pending starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        // the sink goes and comes back while the capture dialog is still up: no second dialog
        sink(2);
        // The request still reaches SourceActivity (askCapture asserts this), but the
        // gone-and-back sink does not launch a second dialog.
        assertNull(askCapture(1920, 0));
    }

    @Test
    public void sinkAvailableSizeAndFlagRules() throws Exception {
        // These five are all rejected: only two ints, width 4097, height -1, dpi 59 and dpi 641.
        sink(1, 1080, 1920);
        sink(1, 4097, 1920, 320, 0);
        sink(1, 1080, -1, 320, 0);
        sink(1, 1080, 1920, 59, 0);
        sink(1, 1080, 1920, 641, 0);
        assertFalse(display.sinkAvailable);
        assertNull(shadowOf(app).getNextStartedActivity());
        // The limits are inclusive: width 4096 and dpi 640 pass, and height 15 rounds down to 0.
        sink(1, 4096, 15, 640, 7);
        assertArrayEquals(new int[] {4096, 0, 640, 7}, new int[] {display.width, display.height, display.densityDpi, display.audioFlags});
        // Three ints are accepted with the flags taken as 0. Width 31 rounds down to 16.
        sink(1, 31, 4096, 60);
        assertArrayEquals(new int[] {16, 4096, 60, 0}, new int[] {display.width, display.height, display.densityDpi, display.audioFlags});
    }

    @Test
    public void captureCancelShowsReasonAndOkStartsMirroring() throws Exception {
        answer(askCapture(1280, 0), Activity.RESULT_CANCELED);
        // Cancelling gives state 6, shows the reason toast and starts no service.
        assertEquals(6, state());
        assertEquals(app.getString(R.string.record_permission_reason), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        ServiceFg service = mirror(0);
        assertEquals(3, state());
        assertEquals(app.getString(R.string.mirroring),
                shadowOf(service).getLastForegroundNotification().extras.getString("android.text"));
        // Once mirroring starts, the app asks for its task to move to the background.
        assertEquals("com.alvifen.action.move_task_bg", shadowOf(app).getNextStartedActivity().getAction());
        assertNotNull(display.virtualDisplay);
        assertEquals(1072, display.encoder.width);
    }

    @Test
    public void encoderOutputGoesToSinkAsConfigAndFrames() throws Exception {
        mirror(0);
        // A codec-config buffer goes out unchanged as type 3, and a key frame as type 2.
        encode(MediaCodec.BUFFER_FLAG_CODEC_CONFIG, 0, 0, 0, 1, 0x67);
        encode(MediaCodec.BUFFER_FLAG_KEY_FRAME, 0, 0, 0, 1, 0x65, 7);
        assertEquals(ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x67}), payload(sent(3).get(0)));
        assertEquals(ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x65, 7}), payload(sent(2).get(0)));
    }

    @Test
    public void spsPpsRequestAnsweredOnceEncoderHasConfig() throws Exception {
        // Asked before mirroring and again before any config output: both requests are expected to
        // go unanswered.
        sink(3);
        mirror(0);
        sink(3);
        assertTrue(sent(3).isEmpty());
        encode(MediaCodec.BUFFER_FLAG_CODEC_CONFIG, 0, 0, 0, 1, 0x68);
        // Clearing the queue first makes both counted replies answers to the two requests below,
        // the second carrying the same config bytes.
        queue().clear();
        sink(3);
        sink(3);
        assertEquals(2, sent(3).size());
        assertEquals(ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x68}), payload(sent(3).get(1)));
    }

    @Test
    public void frameWriterFraming() throws Exception {
        sink(1, 1080, 1920, 320, 4);
        // The frame's 2_000_000 µs is 2000 ms, minus this 1500 gives the 500 read below.
        display.lastFrameTime = 1500;
        FrameWriter writer = new FrameWriter(display);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Offset 2 and size 3 select the bytes 1, 2, 3 of the buffer. The payload is then 8 (time)
        // + 4 (size) + 3 = 15 bytes.
        info.set(2, 3, 2_000_000, 0);
        writer.writeFrame(ByteBuffer.wrap(new byte[] {9, 9, 1, 2, 3}), info);
        ByteBuffer frame = payload(sent(7).get(0));
        assertEquals(15, frame.remaining());
        assertEquals(500, frame.getLong());
        assertEquals(3, frame.getInt());
        assertEquals(ByteBuffer.wrap(new byte[] {1, 2, 3}), frame);
    }

    @Test
    public void audioCastAnnouncesFormatMutesAndSendsPcm() throws Exception {
        // The permission must be granted before mirroring, so audio capture can start with flags 1
        // | 2.
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        mirror(1 | 2);
        await(() -> display.audioCapture != null && display.audioCapture.recordThread != null);
        ByteBuffer format = payload(sent(4).get(0));
        // The type 4 message is expected to carry exactly these four ints.
        assertArrayEquals(new int[] {1, 24000, 2, 16}, new int[] {format.getInt(), format.getInt(), format.getInt(), format.getInt()});
        assertTrue(app.getSystemService(AudioManager.class).isStreamMute(AudioManager.STREAM_MUSIC));
        // Runs the posted toast before it is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.toast_mute_sound), ShadowToast.getTextOfLatestToast());
        // Robolectric cannot register the playback-capture policy, so that record thread ends at
        // once; the same thread code is run again on the microphone branch.
        AudioCaptureConfig audio = display.audioCapture;
        audio.recordThread.join(5000);
        // With no playback capture, the new record thread takes the microphone branch.
        audio.playbackCapture = null;
        AudioRecordThread record = new AudioRecordThread(audio);
        record.running.set(true);
        record.start();
        await(() -> !sent(1).isEmpty());
        record.running.set(false);
        record.join(5000);
        ByteBuffer pcm = payload(sent(1).get(0));
        // An int 1, a non-negative long and the length 1920, followed by the 1920 PCM bytes: 1936
        // bytes in all.
        assertEquals(4 + 8 + 4 + 1920, pcm.remaining());
        assertEquals(1, pcm.getInt());
        assertTrue(pcm.getLong() >= 0);
        assertEquals(1920, pcm.getInt());
        // With no sink the thread only saves to a file.
        audio.encoderSink = null;
        audio.saveToFile = true;
        audio.outputDir = app.getCacheDir().getPath();
        record = new AudioRecordThread(audio);
        record.running.set(true);
        record.start();
        // Waits until a .pcm file appears in the cache directory.
        await(() -> new File(audio.outputDir).list((d, n) -> n.endsWith(".pcm")).length > 0);
        record.running.set(false);
        record.join(5000);
        assertFalse(record.isAlive());
    }

    @Test
    public void sinkGoneStopsWorkerAndDisconnectResets() throws Exception {
        mirror(0);
        VideoEncoder encoder = display.encoder;
        Runnable queued = () -> { };
        // The delayed task must be removed when the sink goes; hasCallbacks checks this below.
        encoder.handler.postDelayed(queued, 60_000); // an encoder callback still queued
        sink(2);
        joinWorker();
        assertFalse(encoder.handler.hasCallbacks(queued));
        assertTrue(CodecSurface.released);
        assertNull(display.eglCore);
        assertNull(display.encoder);
        assertNull(display.virtualDisplay);
        assertNull(display.surface);
        assertNull(display.surfaceTexture);
        assertNull(display.renderPair);
        assertNull(display.handler);
        assertTrue(projectionCalls.contains("stop"));
        // Sink gone: the codec is released, every GL and display field is cleared, the projection
        // is stopped and the state is 2.
        assertEquals(2, state());
        UsbConnectionManager manager = UsbConnectionManager.getInstance();
        manager.connection = link;
        link.setListener(manager.sourceHandle);
        // A failed read on the manager's connection is expected to bring the state back to 0 and
        // close the display service.
        link.fail(new IOException("sink gone"));
        await(() -> state() == 0);
        assertTrue(display.isClosed());
    }

    @Test
    public void longPressOnCopyrightTogglesSaving() throws Exception {
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        screen = Robolectric.buildActivity(SourceActivity.class).setup();
        screen.get().findViewById(R.id.copyright).performLongClick();
        // The first long press turns saving on before mirroring starts.
        assertEquals("Save h264 on", ShadowToast.getTextOfLatestToast());
        mirror(1);
        await(() -> display.audioCapture != null);
        VideoEncoder encoder = display.encoder;
        AudioCaptureConfig audio = display.audioCapture;
        assertTrue(encoder.recording);
        // With saving on, the encoder records into an h264 folder in the cache directory.
        assertTrue(new File(app.getCacheDir(), "h264").isDirectory());
        screen.get().findViewById(R.id.copyright).performLongClick();
        // The second press turns all three flags off, and the third turns them on again, with
        // audio going to the pcm folder.
        assertFalse(display.saveH264 || encoder.recording || audio.saveToFile);
        screen.get().findViewById(R.id.copyright).performLongClick();
        assertTrue(encoder.recording && audio.saveToFile);
        assertEquals(new File(app.getCacheDir(), "pcm").getPath(), audio.outputDir);
        assertTrue(new File(audio.outputDir).isDirectory());
    }
}
