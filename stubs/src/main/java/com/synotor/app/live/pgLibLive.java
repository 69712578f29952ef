// Stand-in for the video intercom library's live-video client (com.synotor.app.live).
package com.synotor.app.live;

import android.content.Context;
import android.view.SurfaceView;

public class pgLibLive {

	public interface OnEventListener {
		void event(String act, String data, String peer);
	}

	public boolean Initialize(int mode, String user, String pass, String server, String relay,
			int p2pTry, String videoParam, Context context) {
		return false;
	}

	public void SetEventListener(OnEventListener listener) {
	}

	public SurfaceView WndCreate(int x, int y, int width, int height) {
		return null;
	}

	public void WndDestroy() {
	}

	public void Start(String devId) {
	}

	public void Stop() {
	}

	public void Clean() {
	}

	public void VideoStart() {
	}

	public void AudioStart() {
	}

	public void AudioStop() {
	}

	public void VideoStop() {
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
}
