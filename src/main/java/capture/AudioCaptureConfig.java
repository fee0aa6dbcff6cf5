package capture;

import android.media.AudioPlaybackCaptureConfiguration;

import app.display.AudioStreamSink;

public final class AudioCaptureConfig {
	public final int  bufferSize;

	public AudioPlaybackCaptureConfiguration playbackCapture;

	public boolean saveToFile = false;
	public String outputDir = null;

	public AudioStreamSink encoderSink = null;

	public AudioRecordThread recordThread = null;

	public AudioCaptureConfig() {

		// 1920 bytes is 20 ms of 24 kHz 16-bit stereo PCM as AudioRecordThread records it.
		bufferSize = 1920;
	}
}
