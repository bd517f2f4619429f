/*
 * JUnit base class and static helpers for Robolectric tests of the app. Before each test a
 * StoreApiServer stub starts, and its base address and CUSTOMER are written into AppSettings, so
 * every Utils.getFromAPI call in the app reaches the stub; the stub stops after the test. The
 * app's AsyncTasks work on background threads, and their main-thread callbacks run only when the
 * main looper is idled. waitUntil and settle therefore idle it repeatedly with short sleeps. The
 * other helpers launch screens and read tab and book names from the view tree.
 */
package com.synolix.ereader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synolix.ereader.components.LibrarySlidingTabStrip;
import com.synolix.ereader.settings.AppSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import storeapi.StoreApiServer;

/**
 * What the tests and the start share: the stub API (started for each test), the signed-in customer,
 * launching and waiting.
 */
public abstract class AppTestSupport {

	/** A customer with e-books in two categories and one test. */
	public static final String CUSTOMER = "1001";

	/**
	 * Each test gets a fresh stub, set in startStubForCustomer.
	 */
	protected StoreApiServer stub;

	@Before
	public void startStubForCustomer() throws Exception {
		stub = startStub(CUSTOMER);
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	/** Starts the stub API, points the app at it and stores the customer id as a sign-in would. */
	public static StoreApiServer startStub(String customerId) throws Exception {
		StoreApiServer stub = new StoreApiServer();
		AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
		// This points API_URL at the stub, replacing the default address AppSettings would give.
		settings.set(AppSettings.API_URL, stub.base());
		settings.set("CUSTOMER_ID", customerId);
		return stub;
	}

	public static <T extends Activity> T launch(Class<T> activityClass, String productType) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), activityClass).putExtra("product_type", productType);
		// setup() takes the activity through create, start, resume and visible.
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	public static LibraryActivity openLibrary(String productType) throws Exception {
		LibraryActivity library = launch(LibraryActivity.class, productType);
		// Launching only starts loading; waitForLibrary waits until the dialogs close and the
		// pages fill.
		waitForLibrary(library);
		return library;
	}

	/** Runs the main looper until the condition holds, while the background tasks work. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		// The loop runs at most 400 rounds of about 20 ms, roughly 8 seconds, before the final
		// check.
		for (int i = 0; i < 400 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// The condition is checked once more, so a timeout fails the test with this message.
		assertTrue("timed out waiting", condition.call());
	}

	/** Lets the background tasks and the main looper run for a while, for what must not happen. */
	public static void settle() throws Exception {
		// 25 rounds of 20 ms, about half a second, with no condition to stop early.
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Waits until no progress dialog shows and each page of the library holds its books. */
	public static void waitForLibrary(LibraryActivity library) throws Exception {
		waitUntil(() -> {
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				// A progress dialog that is still showing means a sync or download has not
				// finished.
				if (dialog instanceof ProgressDialog && dialog.isShowing()) return false;
			}
			ViewPager pager = (ViewPager) library.findViewById(R.id.library_pager);
			// Fewer page views than adapter pages means the pager has not built every page yet.
			if (pager.getAdapter() != null && pager.getChildCount() < pager.getAdapter().getCount()) return false;
			for (int i = 0; i < pager.getChildCount(); i++) {
				// Each built page must have its books_grid adapter set.
				if (((AdapterView<?>) pager.getChildAt(i).findViewById(R.id.books_grid)).getAdapter() == null) return false;
			}
			return true;
		});
	}

	public static void goOffline() {
		// With a null active network, Utils.isNetworkConnected returns false.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	public static List<String> tabNames(Activity activity) {
		// The strip's child 0 is the LinearLayout of tabs it adds in its constructor.
		LinearLayout tabs = (LinearLayout) ((LibrarySlidingTabStrip) activity.findViewById(R.id.library_tabs)).getChildAt(0);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < tabs.getChildCount(); i++) names.add(((TextView) tabs.getChildAt(i)).getText().toString());
		return names;
	}

	/** The names of the books an adapter view shows. */
	@SuppressWarnings("unchecked")
	public static List<String> bookNames(AdapterView<?> books) {
		List<String> names = new ArrayList<String>();
		// An adapter view with no adapter gives an empty list.
		for (int i = 0; books.getAdapter() != null && i < books.getAdapter().getCount(); i++) {
			// Items are cast to book maps, so this fits adapters such as BooksAdapter whose items
			// are HashMaps.
			names.add(((HashMap<String, String>) books.getAdapter().getItem(i)).get("name"));
		}
		return names;
	}
}
