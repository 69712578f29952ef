package com.synotor.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.synotor.cloud.CloudServer;

import java.io.FileOutputStream;

/**
 * The start (README): starts the server replacement on a free port of 127.0.0.1, points the
 * server-address setting at it, runs the launcher activity that the manifest declares, through the
 * real MyApplication, prints each activity that opens and saves a picture of the last screen as
 * target/start.png. Left out of `mvn -B test`; run it with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		CloudServer server = CloudServer.start(0);
		// Set before anything runs, so every request goes to this server.
		MyApplication.getInstance().setServerUrl(server.url());
		AppRunner.bindServices();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Follows each activity that opens, waiting up to 3 s for the next one.
		Activity last = AppRunner.follow(launcher, 3000);
		View root = last.getWindow().getDecorView();
		// NATIVE graphics mode makes the draw produce real pixels. ARGB_8888 keeps full colour and
		// alpha.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture of the last screen: target/start.png");
		server.stop();
	}
}
