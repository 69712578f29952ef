package com.synotor.app.codescan;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.synotor.app.activity.MainActivity;
import com.synotor.utils.MyLog;
import com.sydelix.mobile.R;

/**
 * Scans a QR code with the camera: preview frames are decoded on a worker thread until one holds a
 * code, which is returned as RESULT_OK with the extra "result" after a beep. Back returns
 * MainActivity.ACTIVITY_BACK; a camera that cannot be opened returns RESULT_CANCELED.
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera;
	private Camera.Size previewSize;
	private boolean hasSurface = false;
	// a frame is being decoded; later frames are skipped until it is done
	private boolean decoding = false;
	private HandlerThread decodeThread;
	private Handler decodeHandler;

	/**
	 * Created on the UI thread, so decode replies run there too.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// decoding stays true after a hit, so no later frame is sent to the decoder before
			// finish.
			case R.id.decode_succeeded:
				playBeep();
				Intent intent = new Intent();
				intent.putExtra("result", (String) msg.obj);
				setResult(RESULT_OK, intent);
				finish();
				break;
			case R.id.decode_failed:
				decoding = false;
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode_view);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new thread on every resume, because onPause quits the previous one.
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			public void handleMessage(Message msg) {
				String text = decode((byte[]) msg.obj, msg.arg1, msg.arg2);
				handler.obtainMessage(text != null ? R.id.decode_succeeded : R.id.decode_failed, text)
						.sendToTarget();
			}
		};
		SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		// The camera shows its preview on the surface, so it is opened once the surface exists.
		if (hasSurface) {
			initCamera(holder);
		} else {
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is cleared before release so no frame is delivered for a released
			// camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		// Frames still queued are dropped with the thread.
		decodeThread.quit();
		// Reset so the first frame after the next resume is decoded.
		decoding = false;
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back returns ACTIVITY_BACK, so the caller can tell it apart from a camera failure, which
		// returns RESULT_CANCELED.
		setResult(MainActivity.ACTIVITY_BACK);
		finish();
	}

	private void initCamera(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			previewSize = camera.getParameters().getPreviewSize();
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			// no back camera (open returns null), camera in use or refused
			MyLog.debug("camera: " + e);
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (!decoding) {
			decoding = true;
			// The preview size from initCamera is passed with the frame, as the decoder needs it
			// to read the luminance plane.
			decodeHandler.obtainMessage(R.id.decode, previewSize.width, previewSize.height, data).sendToTarget();
		}
	}

	/** Decodes a QR code from the luminance plane of a preview frame (NV21); null when none is found. */
	private String decode(byte[] data, int width, int height) {
		// The crop covers the whole frame, starting at 0,0.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width,
				height, false);
		try {
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			return null;
		}
	}

	private void playBeep() {
		MediaPlayer beep = MediaPlayer.create(this, R.raw.beep);
		if (beep != null) {
			beep.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					// Each beep releases its own player when done, so repeated scans do not hold
					// players.
					mp.release();
				}
			});
			beep.start();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Guarded so a second callback for the same surface does not open the camera twice.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The next onResume then waits for a new surface before opening the camera.
		hasSurface = false;
	}
}
