/*
 * Finds the app's launcher by asking the package manager for a MAIN/LAUNCHER intent limited to the
 * app's package, then builds that class under Robolectric. It waits for the library and prints
 * what its views hold, following the same switcher, pager and all-books views the tests read. It
 * extends nothing, so it starts and stops its own server and calls AppTestSupport's helpers
 * statically.
 */
package com.synolix.ereader;

import static com.synolix.ereader.AppTestSupport.bookNames;
import static com.synolix.ereader.AppTestSupport.tabNames;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storeapi.StoreApiServer;

/**
 * The start (README): the launcher activity under Robolectric against the stub API, for a customer
 * who bought e-books in two categories; prints what the screen shows. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StoreApiServer stub = AppTestSupport.startStub(AppTestSupport.CUSTOMER);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcherActivity = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
		// The class is loaded by name from the first match. The cast means it must be
		// LibraryActivity, or the run fails here.
		LibraryActivity library = (LibraryActivity) Robolectric.buildActivity(Class.forName(launcherActivity.activityInfo.name).asSubclass(android.app.Activity.class)).setup().get();
		AppTestSupport.waitForLibrary(library);

		System.out.println("== " + library.getTitle() + " (customer " + AppTestSupport.CUSTOMER + ", API " + stub.base() + ")");
		ViewFlipper screens = (ViewFlipper) library.findViewById(R.id.main_library_switcher);
		// Child 2 of main_library_switcher is the view LibraryActivityTest expects when nothing is
		// bought or downloaded.
		if (screens.getDisplayedChild() == 2) {
			System.out.println(((TextView) library.findViewById(R.id.library_empty_title)).getText());
			System.out.println(((TextView) library.findViewById(R.id.library_empty_description)).getText());
		}
		System.out.println("Tabs: " + tabNames(library));
		ViewPager pager = (ViewPager) library.findViewById(R.id.library_pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			System.out.println("A tab's page: " + bookNames((AdapterView<?>) pager.getChildAt(i).findViewById(R.id.books_grid)));
		}
		System.out.println("All books: " + bookNames((AdapterView<?>) library.findViewById(R.id.all_books_view).findViewById(R.id.books_grid)));
		stub.stop();
	}
}
