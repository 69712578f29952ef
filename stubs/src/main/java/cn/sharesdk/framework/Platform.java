// Stand-in for the social sharing service's library (cn.sharesdk.framework).
package cn.sharesdk.framework;

public class Platform {

	public static class ShareParams {

		public void setText(String text) {
		}

		public void setTitle(String title) {
		}

		public void setTitleUrl(String titleUrl) {
		}
	}
}
