/*
 * A thread with two jobs, chosen by which constructor was used. Mode 0 drains a FileLogger's queue
 * into rotating log files. Before opening each file it prunes the directory to 50 MiB and picks an
 * index above every existing one, and once stopped is set it flushes and closes the open writer.
 * Mode 1 runs a DisplaySourceService capture session, including its audio thread and render loop,
 * on this thread. Afterwards it releases the service's handler, virtual display, encoder,
 * surfaces, projection, GL state and audio in a fixed order, whether capture succeeded, was
 * skipped or threw.
 */
package app.logging;

import android.graphics.SurfaceTexture;
import android.hardware.display.VirtualDisplay;
import android.media.AudioManager;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;

import app.display.DisplaySourceService;

import render.GlProgram;

import capture.AudioCaptureConfig;
import capture.AudioRecordThread;
import capture.EglCore;
import capture.VideoEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Date;

import app.common.ConfigStore;

import app.common.AppUtil;

public final class WorkerThread extends Thread {
    /**
     * 0 selects the logger branch in run; any other value takes the capture branch.
     */
    public final int mode;
    /**
     * A FileLogger in mode 0 or a DisplaySourceService in mode 1; each branch casts it.
     */
    public final Object target;

    /**
     * Logger mode, keeping the default thread name.
     */
    public WorkerThread(FileLogger logger) {
        super();
        mode = 0;
        target = logger;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                Writer fileWriter = null;
                // Characters written to the current file since it was opened; it is reset when the
                // file rolls over.
                int writtenChars = 0;
                // stopped is checked only between lines, so a take that is blocked on an empty
                // queue keeps waiting until another line arrives.
                while (!((FileLogger) target).stopped) {
                    // Null on the first pass and after each rollover, so a new file is opened just
                    // before the next line is written.
                    if (fileWriter == null) {
                        FileLogger logger = (FileLogger) target;
                        File dir = new File(logger.directory);
                        // If the directory neither exists nor can be created, fileWriter stays
                        // null and the logger is stopped below.
                        if (dir.isDirectory() || dir.mkdirs()) {
                            File[] logFiles = dir.listFiles(new LogFileFilter());
                            int nextIndex = 0;
                            if (logFiles != null) {
                                int totalSize = 0;
                                // After sorting, the lowest indices come first, so the deletion
                                // loop below removes those files first.
                                Arrays.sort(logFiles, new LogFileComparator(logger));
                                for (int i = logFiles.length - 1; i >= 0; i--) {
                                    int index = FileLogger.parseIndex(logFiles[i].getName());
                                    // nextIndex ends one above the highest parsed index: files
                                    // with indices 0, 1 and 4 give 5. Names that parse to -1 leave
                                    // it at 0.
                                    if (nextIndex <= index) {
                                        nextIndex = index + 1;
                                    }
                                    totalSize += logFiles[i].length();
                                }
                                // delete the oldest logs until the total fits into 50 MiB
                                long remaining = 52428800L - totalSize;
                                for (File logFile : logFiles) {
                                    if (remaining >= 0) {
                                        break;
                                    }
                                    // The size is read before the file is overwritten, so the
                                    // freed amount counts the file's full length.
                                    long fileSize = logFile.length();
                                    boolean deleted;
                                    if (logFile.exists() && logFile.isFile()) {
                                        // truncate the file before deleting it
                                        FileOutputStream stream = null;
                                        try {
                                            stream = new FileOutputStream(logFile);
                                            stream.write(new byte[1]);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        } finally {
                                            if (stream != null) {
                                                try {
                                                    stream.close();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                        deleted = logFile.delete();
                                    } else {
                                        deleted = false;
                                    }
                                    // Only a successful delete reduces the deficit; after a failed
                                    // delete the loop moves on to the next file.
                                    if (deleted) {
                                        remaining += fileSize;
                                    }
                                }
                            }
                            try {
                                // Index 5 gives "log-5-<timestamp>.log". The timestamp pattern has
                                // no dashes, so this name passes the filter and parseIndex reads 5
                                // back.
                                fileWriter = new FileWriter(new File(logger.directory, "log-" + nextIndex + "-" + logger.dateFormat.format(new Date()) + ".log"));
                            } catch (IOException e) {
                                e.printStackTrace();
                                fileWriter = null;
                            }
                        }
                        // Whether creating the directory or opening the file failed, the logger is
                        // stopped, so later log calls drop their lines.
                        if (fileWriter == null) {
                            logger.stopped = true;
                            break;
                        }
                    }
                    try {
                        // Blocks until a line is queued.
                        String line = (String) ((FileLogger) target).queue.take();
                        try {
                            fileWriter.write(line + "\n");
                            // Each line is flushed at once, so the file on disk stays current at
                            // the cost of one write per line.
                            fileWriter.flush();
                            // Counts the line's characters without the newline. The check comes
                            // after the write, so a file can pass the limit by one line.
                            writtenChars += line.length();
                            // roll over to a new file after 5 MiB of characters
                            if (writtenChars > 5242880) {
                                try {
                                    fileWriter.flush();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    fileWriter.close();
                                    writtenChars = 0;
                                    fileWriter = null;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // Even when close fails, the writer is dropped so the next
                                    // iteration opens a new file.
                                    writtenChars = 0;
                                    fileWriter = null;
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            ((FileLogger) target).stopped = true;
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        ((FileLogger) target).stopped = true;
                        break;
                    }
                }
                // Reached after stopped is seen or after a break, and closes whichever file was
                // last open.
                if (fileWriter != null) {
                    try {
                        fileWriter.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        fileWriter.close();
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                return;
            default:
                ((DisplaySourceService) target).lastFrameTime = SystemClock.elapsedRealtime();
                AppUtil.logDebug("DisplaySourceService", "record work looper enter");
                try {
                    // Audio and the record loop run only when startCapture returns 0.
                    // The teardown below runs either way, including after an exception.
                    if (DisplaySourceService.startCapture((DisplaySourceService) target) == 0) {
                        DisplaySourceService.createAudio((DisplaySourceService) target);
                        AudioCaptureConfig audioCapture = ((DisplaySourceService) target).audioCapture;
                        if (audioCapture != null) {
                            AudioRecordThread previous = audioCapture.recordThread;
                            // Any earlier record thread is told to stop before a new one takes its
                            // place, under that thread's own lock.
                            if (previous != null) {
                                synchronized (previous) {
                                    previous.running.compareAndSet(true, false);
                                }
                            }
                            AudioRecordThread recordThread = new AudioRecordThread(audioCapture);
                            audioCapture.recordThread = recordThread;
                            synchronized (recordThread) {
                                // The thread starts only if this call changes running from false
                                // to true.
                                if (recordThread.running.compareAndSet(false, true)) {
                                    recordThread.start();
                                }
                            }
                        }
                        // The teardown below runs once this returns, after the catch.
                        DisplaySourceService.renderLoop((DisplaySourceService) target);
                    }
                } catch (Exception e) {
                    ((DisplaySourceService) target).resultCode = 0;
                    AppUtil.logError("DisplaySourceService", "record work error", e);
                }
                DisplaySourceService service = (DisplaySourceService) target;
                Handler handler = service.handler;
                if (handler != null) {
                    // Clearing every pending callback before quitSafely leaves nothing queued to
                    // run on the handler thread.
                    handler.removeCallbacksAndMessages(null);
                    service.handlerThread.quitSafely();
                    service.handler = null;
                    service.handlerThread = null;
                }
                VirtualDisplay display = service.virtualDisplay;
                if (display != null) {
                    display.release();
                    service.virtualDisplay = null;
                }
                if (service.encoder != null) {
                    VideoEncoder videoEncoder = service.encoder;
                    // The compare-and-set means the stop steps below run at most once for this
                    // encoder.
                    if (videoEncoder.stopped.compareAndSet(false, true)) {
                        VideoEncoder.log("stop");
                        MediaMuxer muxer = videoEncoder.muxer;
                        if (muxer != null) {
                            muxer.stop();
                            videoEncoder.muxer.release();
                            videoEncoder.muxer = null;
                            // After the muxer is stopped and released, the track index is reset to
                            // -1.
                            videoEncoder.trackIndex = -1;
                        }
                        videoEncoder.codec.stop();
                        videoEncoder.codec.release();
                        videoEncoder.handler.removeCallbacksAndMessages(null);
                    }
                    service.encoder = null;
                }
                Surface surface = service.surface;
                if (surface != null) {
                    surface.release();
                    service.surface = null;
                }
                // The projection is stopped, but the field keeps its reference.
                if (service.mediaProjection != null) {
                    service.mediaProjection.stop();
                }
                SurfaceTexture surfaceTexture = service.surfaceTexture;
                if (surfaceTexture != null) {
                    surfaceTexture.release();
                    service.surfaceTexture = null;
                }
                ConfigStore renderPair = service.renderPair;
                if (renderPair != null) {
                    if ((GlProgram) renderPair.victims != null) {
                        renderPair.victims = null;
                    }
                    service.renderPair = null;
                }
                EglCore eglCore = service.eglCore;
                if (eglCore != null) {
                    EGLDisplay eglDisplay = eglCore.display;
                    // GL objects are destroyed only for an initialized display; the surface
                    // release and field resets below happen in both cases.
                    if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
                        EGLSurface noSurface = EGL14.EGL_NO_SURFACE;
                        // Unbinds the current context and surfaces before the surface and context
                        // are destroyed.
                        EGL14.eglMakeCurrent(eglDisplay, noSurface, noSurface, EGL14.EGL_NO_CONTEXT);
                        EGL14.eglDestroySurface(eglCore.display, eglCore.eglSurface);
                        EGL14.eglDestroyContext(eglCore.display, eglCore.context);
                        EGL14.eglReleaseThread();
                        EGL14.eglTerminate(eglCore.display);
                    }
                    eglCore.surface.release();
                    eglCore.display = EGL14.EGL_NO_DISPLAY;
                    eglCore.context = EGL14.EGL_NO_CONTEXT;
                    eglCore.eglSurface = EGL14.EGL_NO_SURFACE;
                    eglCore.surface = null;
                    service.eglCore = null;
                }
                if (service.audioCapture != null) {
                    // Applies ADJUST_UNMUTE to the music stream only when audio capture was set
                    // up.
                    service.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                    AudioRecordThread recordThread = service.audioCapture.recordThread;
                    if (recordThread != null) {
                        synchronized (recordThread) {
                            // Signals the audio thread to stop in the same way as the earlier
                            // thread was signalled.
                            recordThread.running.compareAndSet(true, false);
                        }
                    }
                    service.audioCapture = null;
                }
                AppUtil.logDebug("DisplaySourceService", "record work looper exit");
        }
    }

    public WorkerThread(DisplaySourceService service) {
        // Names the thread "record-thread" and selects the capture branch.
        super("record-thread");
        mode = 1;
        target = service;
    }
}
