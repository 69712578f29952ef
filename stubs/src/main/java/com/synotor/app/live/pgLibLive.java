// Stand-in for the video intercom library's live-video client (com.synotor.app.live): it connects
// nowhere and carries no picture or sound. Start, VideoStart, VideoStop and Stop report Login,
// Connect, VideoStatus and Disconnect through the listener on the main thread; what the app does
// with them is the app's own.
package com.synotor.app.live;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

public class pgLibLive {

	public interface OnEventListener {
		void event(String act, String data, String peer);
	}

	private Context context;
	private Handler handler;
	private OnEventListener listener;
	/** The device the session was started on; empty once it is stopped. */
	public String peer = "";

	public boolean Initialize(int mode, String user, String pass, String server, String relay,
			int p2pTry, String videoParam, Context context) {
		this.context = context;
		handler = new Handler(Looper.getMainLooper());
		return true;
	}

	public void SetEventListener(OnEventListener listener) {
		this.listener = listener;
	}

	public SurfaceView WndCreate(int x, int y, int width, int height) {
		return new SurfaceView(context);
	}

	public void WndDestroy() {
	}

	public void Start(String devId) {
		peer = devId;
		report("Login", "ok", "");
		report("Connect", devId, devId);
	}

	public void Stop() {
		report("Disconnect", peer, peer);
		peer = "";
	}

	public void Clean() {
		listener = null;
	}

	public void VideoStart() {
		report("VideoStatus", "started", peer);
	}

	public void AudioStart() {
	}

	public void AudioStop() {
	}

	public void VideoStop() {
		report("VideoStatus", "stopped", peer);
	}

	public void VideoCamera(String path) {
	}

	public void FileCancel(String peer) {
	}

	public int FileReject(String peer) {
		return 0;
	}

	public void LanScanStart() {
	}

	public void ServerNetMode(int mode) {
	}

	private void report(final String act, final String data, final String peer) {
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.event(act, data, peer);
				}
			}
		});
	}
}
