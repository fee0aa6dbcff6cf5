package capture;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import app.common.HexUtil;

import app.display.FrameWriter;

import app.common.AppUtil;

/**
 * An H.264 encoder fed through an input {@link Surface}, using a {@link MediaCodec}.
 * Encoded output is passed to a listener and can be recorded to an MP4 file.
 */
public final class VideoEncoder extends MediaCodec.Callback {

	public static void log(String msg) {
		AppUtil.logDebug("Record-EncBase", "Record-EncVSurface " +msg);
	}

	/**
	 * Starts true. Once cleared, output callbacks return before touching or releasing the buffer.
	 */
	public final AtomicBoolean running = new AtomicBoolean(true);

	/**
	 * Starts true. The codec is started on the true to false switch and stopped on the switch back,
	 * so each runs once.
	 */
	public final AtomicBoolean stopped = new AtomicBoolean(true);

	public final Handler handler;
	/* A surface for rendering content into */
	public Surface inputSurface;
	/* An encoder for compressing the content */
	public MediaCodec codec;
	public final int width;
	public final int height;
	public final int frameRate;
	/* The last emitted output format */
	public MediaFormat format;
	/* A listener for notifications from the encoder */
	public FrameWriter listener;

	// H264 stream configuration  sps/pps
	public final Object lock = new Object();
	public ByteBuffer configBuffer = null;

	public boolean recording = false;

	/**
	 * Codec callbacks run on this thread's looper once setupCodec registers the handler.
	 */
	public VideoEncoder(int width, int height, int frameRate) {
		HandlerThread handlerThread = new HandlerThread("Record-EncVSurface");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
		this.width  = width;
		this.height = height;
		this.frameRate = frameRate;
	}

	/**
	 * Only CODEC_CONFIG buffers are copied, and the copy is exactly info.size bytes. The copy is
	 * left with position equal to limit, so readers must rewind and should hold lock.
	 */
	public final void storeConfig(ByteBuffer out, MediaCodec.BufferInfo info) {
		if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
			// keep a copy of the codec configuration
			synchronized (lock) {
				configBuffer = ByteBuffer.allocate(info.size);
				out.position(info.offset);
				out.limit(info.offset + info.size);
				configBuffer.put(out);
				configBuffer.limit(configBuffer.position());
				AppUtil.logDebug("Record-EncVSurface", "config size=" + info.size + " info.offset="
						+ info.offset + " "
						+ info +" " + HexUtil.toHex(configBuffer.array()));
			}
		}
	}

	public MediaMuxer muxer = null;
	public int trackIndex = -1;
	public String outputDir = null;

	/**
	 * Creates the muxer at most once, writing <width>x<height>-<yyyyMMdd-HHmmss>.mp4 under
	 * outputDir. The track is added only if a format is already known; otherwise
	 * onOutputFormatChanged adds it. On IOException muxer stays null, so the next output buffer
	 * retries.
	 */
	public final void startMuxer() {
		if (null == muxer) {
			String timeStamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
			try {
				muxer = new MediaMuxer(
						outputDir + File.separator + width + "x" + height + "-" + timeStamp + ".mp4",
						MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

				if (null != format) {
					trackIndex = muxer.addTrack(format);
					muxer.start();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public final void onInputBufferAvailable(MediaCodec codec, int index) {
		// Input comes from the input surface
	}

	@Override
	public final void onOutputBufferAvailable(MediaCodec codec, int index,
	                                    MediaCodec.BufferInfo info) {
		try {
			if (!running.get())
				return;

			// Get a valid output buffer from the codec
			ByteBuffer out = codec.getOutputBuffer(index);
			// Store the codec configuration if this buffer carries it
			storeConfig(out, info);
			// When recording turns false, the muxer is stopped and released on the next output
			// buffer, not immediately.
			if (recording) {
				// send output buffer to muxer
				startMuxer();
				// Samples are dropped until a track exists, i.e. until the output format has
				// arrived.
				if (null != muxer && -1 != trackIndex) {
					// storeConfig's put moves position to the limit, so the buffer window is reset
					// before writing.
					out.position(info.offset);
					out.limit(info.offset + info.size);
					muxer.writeSampleData(trackIndex, out, info);
				}
			} else if (null != muxer) {
				// destroy muxer
				muxer.stop();
				muxer.release();
				muxer = null;
				trackIndex = -1;
			}

			if (null != listener) {
				// The buffer is valid only until releaseOutputBuffer below, so the listener must
				// not keep it.
				listener.writeFrame(out, info);
			}

			// Release the buffer back to the codec (i.e. we've finished with it)
			codec.releaseOutputBuffer(index, false);
		} catch (Exception e) {
			log("ERROR: onOutputBufferAvailable: " + e);
		}
	}

	@Override
	public final void onError(MediaCodec codec, MediaCodec.CodecException e) {
		handleError(codec, e);
	}

	@Override
	public final void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
		this.handleFormatChanged(codec, format);

		// This covers a muxer started before any output format was known.
		if (recording && -1 == trackIndex) {
			if (null != muxer) {
				trackIndex = muxer.addTrack(format);
				muxer.start();
			}
		}
	}

	/**
	 * The stored format is what startMuxer uses to add the track later.
	 */
	public final void handleFormatChanged(MediaCodec codec, MediaFormat format) {
		this.format = format;
		log("onOutputFormatChanged: " + format);

		if (null != this.listener) {
			Log.d("DisplaySourceService", "encoderVideo onReady");
		}
	}

	public final void handleError(MediaCodec codec, MediaCodec.CodecException e) {
		log("onError: " + e);

		if (null != this.listener){
			Log.d("DisplaySourceService", "encoderVideo onError");
		}
	}

	/**
	 * The scan only checks that some AVC encoder exists. createEncoderByType picks the encoder
	 * actually used.
	 */
	public final void setupCodec() throws IOException {
		MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
		MediaCodecInfo[] codecInfos = list.getCodecInfos();
		MediaCodecInfo codecInfo = null;
		outer:
		for (MediaCodecInfo info : codecInfos) {
			if (!info.isEncoder())
				continue;
			for (String type : info.getSupportedTypes())
				if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
					codecInfo = info;
					break outer;
				}
		}
		if (codecInfo == null) {
			AppUtil.logError("Record-EncVSurface", "Unable to find an appropriate codec for " +
					MediaFormat.MIMETYPE_VIDEO_AVC);
		} else {
			/* Set up a format for the type of video to generate */
			MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
					width, height);
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
					MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
			// Bits per second = frameRate × 0.1 × pixels. For example, 30 fps at 1280×720 gives 30
			// × 0.1 × 921600 = 2764800.
			format.setInteger(MediaFormat.KEY_BIT_RATE, (int) (frameRate * 0.1 * width * height));
			format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
			// Requests one key frame per second.
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
			format.setInteger(MediaFormat.KEY_BITRATE_MODE,
					MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
			format.setInteger(MediaFormat.KEY_CAPTURE_RATE, frameRate);
			// The value is in microseconds, e.g. 30 fps gives 33333. A static surface still yields
			// frames, and frameRate must be nonzero.
			format.setInteger(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1000000 / frameRate);
			// Create and configure the encoder
			codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
			// createInputSurface is valid only after configure and before start.
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			this.inputSurface = codec.createInputSurface();
		}

		codec.setCallback(this, handler);
	}
}
