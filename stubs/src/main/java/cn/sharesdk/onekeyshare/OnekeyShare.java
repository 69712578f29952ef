// Stand-in for the social sharing service's one-tap share screen (cn.sharesdk.onekeyshare).
package cn.sharesdk.onekeyshare;

import android.content.Context;

public class OnekeyShare {

	public OnekeyShare() {
	}

	public void disableSSOWhenAuthorize() {
	}

	public void setTitle(String title) {
	}

	public void setTitleUrl(String titleUrl) {
	}

	public void setUrl(String url) {
	}

	public void setText(String text) {
	}

	public void setImagePath(String imagePath) {
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
	}

	public void setPlatform(String platform) {
	}

	public void show(Context context) {
	}
}
