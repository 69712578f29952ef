// Stand-in for the social sharing service's library (cn.sharesdk.framework).
package cn.sharesdk.framework;

/** A sharing platform by its name ("Wechat", "QQ"). */
public class Platform {

	public Platform(String name) {
	}

	/** What one share sends to a platform. */
	public static class ShareParams {

		private String platform;
		private String text;
		private String title;
		private String titleUrl;
		private String url;
		private String imagePath;

		public ShareParams(String platform, String text, String title, String titleUrl, String url,
				String imagePath) {
			this.platform = platform;
			this.text = text;
			this.title = title;
			this.titleUrl = titleUrl;
			this.url = url;
			this.imagePath = imagePath;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setTitleUrl(String titleUrl) {
			this.titleUrl = titleUrl;
		}

		public String getPlatform() {
			return platform;
		}

		public String getImagePath() {
			return imagePath;
		}

		@Override
		public String toString() {
			return "platform=" + platform + " text=" + text + " title=" + title + " titleUrl=" + titleUrl + " url="
					+ url + " image=" + imagePath;
		}
	}
}
