/*
 * Handles long presses in one of two modes fixed at construction. A nonzero mode flips the log
 * switch stored in preferences through the activity. Mode 0 toggles raw dumping on the shared
 * DisplaySourceService: it turns the encoder's recording and the audio capture's saveToFile on or
 * off together with saveH264, then shows a toast. When dumping is switched on, output goes to h264
 * and pcm folders under the cache path, which are created if missing.
 */
package app.display;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import app.common.ConfigStore;

import capture.AudioCaptureConfig;
import capture.VideoEncoder;

import com.alvifen.source.SourceActivity;

import java.io.File;

public final class LongClickHandler implements View.OnLongClickListener {

    public final int mode;

    public LongClickHandler(SourceActivity act, int mode) {
        this.mode = mode;
        activity = act;
    }

    public final SourceActivity activity;

    @Override
    public final boolean onLongClick(View v) {
        if (mode != 0) {
            // Toggle the log switch
            boolean logEnabled = ((SharedPreferences) ConfigStore.getInstance().prefs).getBoolean("log_switch", false);
            SourceActivity act = activity;
            if (logEnabled) {
                act.setLogEnabled(false);
            } else {
                act.setLogEnabled(true);
            }
            // Returning false leaves the long press unconsumed, so a click may still follow on the
            // view.
            return false;
        }
        if (DisplaySourceService.getInstance().saveH264) {
            DisplaySourceService svc = DisplaySourceService.getInstance();
            // The encoder and audio capture may be null, so each is checked, while saveH264 flips
            // regardless.
            if (svc.encoder != null) {
                svc.encoder.recording = false;
            }
            AudioCaptureConfig ac = svc.audioCapture;
            if (ac != null) {
                ac.saveToFile = false;
            }
            svc.saveH264 = false;
            Toast.makeText(activity, "Save h264 off", Toast.LENGTH_LONG).show();
        } else {
            DisplaySourceService svc = DisplaySourceService.getInstance();
            svc.saveH264 = true;
            if (svc.encoder != null) {
                String outputDir = DisplaySourceService.getCachePath() + "h264";
                VideoEncoder enc = svc.encoder;
                enc.recording = true;
                enc.outputDir = outputDir;
                File dir = new File(enc.outputDir);
                // mkdirs runs only when the folder is missing, and its result is ignored.
                if (!dir.isDirectory()) {
                    dir.mkdirs();
                }
            }
            if (svc.audioCapture != null) {
                String outputDir = DisplaySourceService.getCachePath() + "pcm";
                AudioCaptureConfig ac = svc.audioCapture;
                ac.saveToFile = true;
                ac.outputDir = outputDir;
                File dir = new File(ac.outputDir);
                if (!dir.isDirectory()) {
                    dir.mkdirs();
                }
            }
            Toast.makeText(activity, "Save h264 on", Toast.LENGTH_LONG).show();
        }
        return false;
    }
}
