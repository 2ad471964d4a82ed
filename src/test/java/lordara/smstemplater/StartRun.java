/*
 * Brings up the screen that the launcher intent names, with the stored templates, and shows it in
 * two ways. Phone.storeTemplate fills the database before the activity exists, so the first query
 * of the list already finds both rows. The activity is built visible, and the looper is idled so
 * that the decor view has a size. Then the view is drawn into a bitmap.
 */
package lordara.smstemplater;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as the phone does (README: the start command), not one of the suite's tests:
 * with two templates stored, it starts the launcher activity that the manifest names, prints the
 * start screen's rows and saves a screenshot as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

	@Test
	public void start() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		Phone.storeTemplate(c, "Where are you?", "Call me back, please", "+37369123456", null);
		Phone.storeTemplate(c, "Lock the phone", "", "", null);
		// The package manager answers from the manifest's launcher entry; with no such entry this
		// gives null and the next line fails.
		Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
		// visible() attaches the window, which the decor view needs before it gets a size;
		// asSubclass throws if the named class is not an Activity.
		Activity a = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().visible().get();
		ListView lv = a.findViewById(R.id.lvMain);
		System.out.println(a.getTitle() + ": " + lv.getCount() + " templates");
		for (int i = 0; i < lv.getCount(); i++) {
			// A null convertView makes the adapter build each row anew, so rows outside the screen
			// are printed too.
			View row = lv.getAdapter().getView(i, null, lv);
			System.out.println(((TextView) row.findViewById(R.id.title)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.body)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.number)).getText());
		}
		// Runs the pending layout; without it the width or height may still be 0, and createBitmap
		// throws on a zero size.
		shadowOf(Looper.getMainLooper()).idle();
		View d = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
		d.draw(new Canvas(b));
		// The path is relative to the working directory, and the folder target must already exist
		// there or the stream cannot be opened.
		FileOutputStream out = new FileOutputStream("target/start-screen.png");
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/start-screen.png");
	}
}
