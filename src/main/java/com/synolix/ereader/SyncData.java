/*
 * Runs as an AsyncTask. onPreExecute puts up a progress dialog on the main thread. doInBackground
 * then goes through the two product-type sets; for each one it either skips it or fetches its
 * library with the stored customer id. Each fetched answer is written Base64-encoded to the file
 * Utils.getLibraryFile names, which is the file Utils.readBooksList later decodes. The result is
 * always null, so subclasses learn that the work is done only through onPostExecute.
 */
package com.synolix.ereader;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.synolix.ereader.settings.AppSettings;
import com.synolix.ereader.settings.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Shows a progress dialog (the subclasses dismiss it) and saves the customer's library from the
 * API, one file per product-type set, when a sync is asked for or nothing is saved yet. Offline or
 * on a failed call, what is saved stays.
 */
public class SyncData extends AsyncTask<Void, Void, String> {

	/**
	 * Each string is sent unchanged as product_types and also names its file: "test_preparation,
	 * mock_test" maps to test_preparation_mock_test_by_categories.json.
	 */
	private static final String[] PRODUCT_TYPE_SETS = {"ebook", "test_preparation, mock_test"};

	protected ProgressDialog pDialog;
	private Context context;
	private String message;
	/**
	 * True refetches every set; false fetches only the sets that have no saved file yet.
	 */
	private boolean syncFromAPI;

	public SyncData(Context context, String message, boolean syncFromAPI) {
		this.context = context;
		this.message = message;
		this.syncFromAPI = syncFromAPI;
	}

	public Context getContext() {
		return context;
	}

	@Override
	protected void onPreExecute() {
		pDialog = new ProgressDialog(context);
		pDialog.setMessage(message);
		// The user can't dismiss the dialog, so it stays up until a subclass closes it.
		pDialog.setCancelable(false);
		pDialog.show();
	}

	@Override
	protected String doInBackground(Void... params) {
		// When offline, no set is fetched and no file changes.
		if (!Utils.isNetworkConnected(context)) return null;
		String customerId = AppSettings.getInstance(context).get("CUSTOMER_ID");
		for (String productTypes : PRODUCT_TYPE_SETS) {
			File jsonFile = Utils.getLibraryFile(context, productTypes);
			if (!syncFromAPI && jsonFile.exists()) continue;
			List<NameValuePair> apiParams = new ArrayList<NameValuePair>();
			apiParams.add(new BasicNameValuePair("customer_id", customerId));
			apiParams.add(new BasicNameValuePair("product_types", productTypes));
			String library = Utils.getFromAPI(context, "getLibraryByCategories", apiParams);
			try {
				// Parsing the answer and reading its "products" array checks its shape before the
				// file is opened, so a bad answer never truncates the saved file.
				new JSONObject(library).getJSONArray("products");
				FileOutputStream jsonFileOutputStream = new FileOutputStream(jsonFile);
				// The text is stored as Base64 with the DEFAULT flags, the same flags
				// readBooksList decodes with.
				jsonFileOutputStream.write(Base64.encode(library.getBytes("UTF-8"), Base64.DEFAULT));
				jsonFileOutputStream.close();
			} catch (Exception e) {
				// A failed call or an answer that is no library leaves the saved file as it is.
				e.printStackTrace();
			}
		}
		return null;
	}
}
