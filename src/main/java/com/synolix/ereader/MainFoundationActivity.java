/*
 * Sets up the shared frame every screen subclass builds on. onCreate inflates main_foundation,
 * finds the toolbar flipper and the content frame, and reads the stored customer id, so subclasses
 * must call super.onCreate before using those fields. The options menu either asks the subclass to
 * re-sync through syncDataFromAPI or opens LibraryActivity with a product_type string, or the
 * store. GetLatestVersion fetches in the background, then on the main thread compares the API's
 * version code with the installed one to decide whether to show the update dialog.
 */
package com.synolix.ereader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import com.synolix.ereader.settings.AppSettings;
import com.synolix.ereader.settings.Utils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * The base of the app's screens: a toolbar flipper (child 0 the title bar), a content frame each
 * screen inflates its layout into, and the options menu that leads to the other screens.
 */
public abstract class MainFoundationActivity extends FragmentActivity {

	/** The update dialog is not shown again for this long once it has shown. */
	private static final long VERSION_POPUP_INTERVAL = 24L * 60 * 60 * 1000;

	protected ViewFlipper dashboardToolbarSwitcher;
	protected FrameLayout contentFrame;
	protected String customerId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_foundation);
		dashboardToolbarSwitcher = (ViewFlipper) findViewById(R.id.dashboardToolbarSwitcher);
		contentFrame = (FrameLayout) findViewById(R.id.contentFrame);
		// This is null when no customer id has been stored yet.
		customerId = AppSettings.getInstance(this).get("CUSTOMER_ID");
	}

	/** Fetches the screen's data from the API again and shows it. */
	protected abstract void syncDataFromAPI();

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.foundation_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				// Each subclass decides what refreshing means for its own screen.
				syncDataFromAPI();
				return true;
			case R.id.ebook_library:
				openLibrary("ebook");
				return true;
			case R.id.tests_library:
				// This string is the same as one of SyncData's product-type sets, so a saved
				// library file exists under it after a sync.
				openLibrary("test_preparation, mock_test");
				return true;
			case R.id.downloaded_library:
				// Utils.readBooksList treats the "downloaded_" prefix as "read the e-book library,
				// but keep only books whose PDF is on the device".
				openLibrary("downloaded_ebook");
				return true;
			case R.id.store:
				startActivity(new Intent(this, StoreActivity.class));
				return true;
		}
		// Items not handled here fall back to the platform's default handling.
		return super.onOptionsItemSelected(item);
	}

	private void openLibrary(String productTypes) {
		startActivity(new Intent(this, LibraryActivity.class).putExtra("product_type", productTypes));
	}

	/**
	 * Asks the API for the latest version; a newer one than this app's shows the update dialog.
	 */
	protected class GetLatestVersion extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			// getFromAPI always appends "&" before the parameters, so an empty list leaves the URL
			// ending in "&".
			return Utils.getFromAPI(MainFoundationActivity.this, "getLatestVersion", new ArrayList<NameValuePair>());
		}

		@Override
		protected void onPostExecute(String result) {
			// A failed call gives null, and an activity that is finishing can no longer show a
			// dialog.
			if (result == null || isFinishing()) return;
			try {
				JSONObject latestVersion = new JSONObject(result);
				// Nothing is shown unless the API's version_code is strictly greater: 12 against
				// an installed 11 shows the dialog, while 11 against 11 does not.
				if (latestVersion.getInt("version_code") <= getPackageManager().getPackageInfo(getPackageName(), 0).versionCode) return;
				// The expiry, now plus 86,400,000 ms (one day), is stored only when a newer
				// version has been found.
				AppSettings.getInstance(MainFoundationActivity.this).set("version_popup_expiry_time",
						String.valueOf(System.currentTimeMillis() + VERSION_POPUP_INTERVAL));
				new AlertDialog.Builder(MainFoundationActivity.this)
					.setTitle("Update available")
					.setMessage("Version " + latestVersion.getString("version_name") + " is available. Update now for the latest features.")
					.setPositiveButton("Update", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Utils.openStorePage(MainFoundationActivity.this);
						}
					})
					.setNegativeButton("Later", null)
					.show();
			} catch (Exception e) {
				// If the body is not JSON, lacks version_code or version_name, or the package
				// lookup fails, the check ends with no dialog.
				e.printStackTrace();
			}
		}
	}
}
