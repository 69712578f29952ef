// Stand-in for the social sharing service's one-tap share screen (cn.sharesdk.onekeyshare): it shares
// nothing; show() keeps and logs what would be shared to the chosen platform.
package cn.sharesdk.onekeyshare;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import cn.sharesdk.framework.Platform;

public class OnekeyShare {

	/** Everything that would have been shared, oldest first. */
	public static final List<Platform.ShareParams> SHARED = new ArrayList<Platform.ShareParams>();

	private String title;
	private String titleUrl;
	private String url;
	private String text;
	private String imagePath;
	private String platform;
	private ShareContentCustomizeCallback callback;

	public OnekeyShare() {
	}

	public void disableSSOWhenAuthorize() {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		this.callback = callback;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void show(Context context) {
		Platform.ShareParams params = new Platform.ShareParams(platform, text, title, titleUrl, url, imagePath);
		if (callback != null) {
			callback.onShare(new Platform(platform), params);
		}
		synchronized (SHARED) {
			SHARED.add(params);
		}
		System.out.println("share (stand-in, nothing sent): " + params);
	}
}
