package capture;

import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import app.display.AudioStreamSink;

import app.channel.Message;

import app.common.AppUtil;

public final class AudioRecordThread extends Thread {

	/**
	 * Starts false, so it must be set before start(). It is checked between blocking reads, so
	 * stopping waits for the current read.
	 */
	public final AtomicBoolean running = new AtomicBoolean(false);

	public final AudioCaptureConfig config;

	public AudioRecordThread(AudioCaptureConfig config) {
		super("audioRecThread");
		this.config = config;
	}

	@Override
	public final void run() {
		AppUtil.logDebug("Record-SourceAudio", "audio record start");

		// 16-bit stereo at 24 kHz is 4 bytes per frame, so a 1920-byte buffer holds 480 frames,
		// i.e. 20 ms.
		AudioRecord.Builder builder = new AudioRecord.Builder()
				.setAudioFormat(new AudioFormat.Builder()
						.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
						.setSampleRate(24000)
						.setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
						.build())
				.setBufferSizeInBytes(config.bufferSize);
		// Playback capture needs API 29. Otherwise, or without a capture config, the microphone is
		// used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			AudioPlaybackCaptureConfiguration playbackCapture = config.playbackCapture;
			if (playbackCapture != null) {
				builder.setAudioPlaybackCaptureConfig(playbackCapture);
			} else {
				builder.setAudioSource(MediaRecorder.AudioSource.MIC);
			}
		} else {
			builder.setAudioSource(MediaRecorder.AudioSource.MIC);
		}
		AudioRecord audioRecord = builder.build();

		audioRecord.startRecording();

		AudioBuffer buff = null;
		// Used in place of the sink's buffer when there is no sink, so its array is kept.
		AudioBuffer localBuffer = new AudioBuffer();
		// Local PCM dump file
		FileOutputStream fout = null;
		while (running.get()) {
			// The sink's shared buffer object is fetched again on each pass because buff is
			// cleared after each read.
			if (buff == null) {
				if (config.encoderSink != null)
					buff = config.encoderSink.buffer;
				else
					buff = localBuffer;
			}

			int buffLen = config.bufferSize;
			// Grows the array when smaller than bufferSize; it never shrinks it.
			if (null == buff.data || buff.data.length < buffLen) {
				buff.data = new byte[buffLen];
			}
			// Read a buffer full of audio (blocking)
			int readSize = audioRecord.read(buff.data, 0, buffLen);
			// Zero or negative results (error codes) are neither saved nor sent.
			if (readSize > 0) {
				int writeSize = readSize;

				// write bytes
				if (config.saveToFile) {
					// Opens one file per saveToFile period. A failed open is retried on the next
					// read. Clearing saveToFile closes the file on the next successful read.
					if (fout == null) {
						try {
							String timeStamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
							File output = new File(config.outputDir, timeStamp + ".pcm");
							fout = new FileOutputStream(output);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					if (fout != null) {
						try {
							fout.write(buff.data, 0, writeSize);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} else if (fout != null) {
					try {
						// flush and close local file
						fout.flush();
						fout.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					fout = null;
				}

				buff.timestamp = SystemClock.elapsedRealtime();
				buff.size = writeSize;
				AudioStreamSink sink = config.encoderSink;
				if (sink != null) {
					// Allocation size is writeSize plus 8, plus 8 more with timestampHeader. For
					// example, 1920 bytes gives 1928 or 1936.
					int len = writeSize + 8;
					if (sink.timestampHeader) {
						len += 8;
					}
					Message msg = sink.session.obtainMessage(len);
					// A null allocation drops this chunk.
					if (null != msg) {
						msg.begin();
						msg.dest = 1;
						msg.type = 1;
						// flags: 1
						msg.putInt(1);
						// timestamp
						if (sink.timestampHeader) {
							// Milliseconds since the session start, both from elapsedRealtime.
							long deltaTimestamp = buff.timestamp - sink.session.lastFrameTime;
							msg.length += 8;
							msg.buffer.putLong(deltaTimestamp);
							msg.headerLength = 8;
						} else {
							msg.headerLength = 5;
						}
						// put audio chunk: buffer.size + buffer.data
						msg.putInt(buff.size);
						byte[] src = buff.data;
						int srcLen = buff.size;
						if (null != src && src.length > 0) {
							// ByteBuffer must be large enough...
							msg.buffer.put(src, 0, srcLen);
							msg.length += srcLen;
						}
						// send
						sink.session.sendMessage(msg);
					}
				}

				buff = null;
			}
		}

		if (fout != null) {
			try {
				// flush and close local file
				fout.flush();
				fout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		audioRecord.release();
		Log.d("Record-SourceAudio", "audio record release");
	}

}
