package com.on;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * README's start command (not part of the test suite): with the backend replacement and the chat server
 * up, starts the launcher activity as Android would and writes a PNG of the screen to the path of the
 * system property "screenshot" (default target/start.png).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends TestBase {

	@Test
	public void start() throws Exception {
		Intent start = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.on.android");
		Class<? extends Activity> main = Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class);
		Activity launcher = Robolectric.buildActivity(main, start).setup().get();
		waitFor(() -> false == launcher.isFinishing());
		View screen = launcher.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File(System.getProperty("screenshot", "target/start.png")).getAbsoluteFile();
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot of the started app: " + file);
	}
}
