package com.talratra.tab03;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/*
 * The app's start, not a test: Robolectric is the Android host here. It starts the manifest's
 * launcher activity as Android would, prints what the first screen holds and writes that screen
 * to target/start.png. The test run leaves it out; it runs only when named (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.talratra.tab03");
		Class<Activity> launcher = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		StringBuilder tabs = new StringBuilder();
		int[] labels = { R.id.tvTextBookIcon, R.id.tvRefBookIcon, R.id.tvMathMindIcon, R.id.tvABCIcon };
		for (int id : labels) {
			TextView label = activity.findViewById(id);
			tabs.append(label.isSelected() ? " [" + label.getText() + "]" : " " + label.getText());
		}
		ViewPager pager = activity.findViewById(R.id.NoScrollViewPager);
		System.out.println(launcher.getSimpleName() + " started; tabs ([current]):" + tabs
				+ "; page " + pager.getCurrentItem() + " of " + pager.getAdapter().getCount());

		View screen = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		FileOutputStream png = new FileOutputStream("target/start.png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		System.out.println("first screen: target/start.png");
	}
}
