package androidx.transition;

import android.media.AudioAttributes;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;

/**
 * Playback-capture calls (API 29) kept apart from their callers, which check the SDK level first.
 */
public final class a_2 {

    public static void j() {
    }

    public static AudioPlaybackCaptureConfiguration.Builder d(MediaProjection mediaProjection) {
        return new AudioPlaybackCaptureConfiguration.Builder(mediaProjection);
    }

    public static void k(AudioPlaybackCaptureConfiguration.Builder builder) {
        builder.addMatchingUsage(AudioAttributes.USAGE_MEDIA);
    }

    public static void u(AudioPlaybackCaptureConfiguration.Builder builder) {
        builder.addMatchingUsage(AudioAttributes.USAGE_GAME);
    }

    public static void v(AudioPlaybackCaptureConfiguration.Builder builder) {
        builder.addMatchingUsage(AudioAttributes.USAGE_UNKNOWN);
    }

    public static void l(AudioRecord.Builder builder, AudioPlaybackCaptureConfiguration config) {
        builder.setAudioPlaybackCaptureConfig(config);
    }
}
