// Stand-in for the social sharing service's library (cn.sharesdk.framework).
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context) {
	}
}
