/*
 * Static helpers shared across the app: network checks, file locations under the app's files
 * folder, calls to the store API, reading the saved library back into book maps, and opening PDFs
 * or the store page. File naming ties the parts together: SyncData writes libraries to
 * getLibraryFile, DownloadFile writes PDFs to getFileDownloadPath, and readBooksList and the
 * adapters read from those same names. getFromAPI builds every API URL from the stored API
 * address, so changing that setting redirects all calls.
 */
package com.synolix.ereader.settings;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.synolix.ereader.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo gives null, which counts as not connected.
		return networkInfo != null && networkInfo.isConnected();
	}

	public static void networkNotAvailableAlertBox(Context context) {
		new AlertDialog.Builder(context)
			.setTitle("No Network")
			.setMessage(R.string.no_network)
			.setPositiveButton("OK", null)
			.show();
	}

	/** The app's files folder, ending with a separator. */
	public static String getDirectory(Context context) {
		return context.getFilesDir().getAbsolutePath() + File.separator;
	}

	/** Where the file at this link is kept on the device: the link with its odd characters replaced. */
	public static String getFileDownloadPath(Context context, String link) {
		// Each run of characters other than letters, digits, dot, underscore and hyphen becomes
		// one "_": "books/Book One.pdf" becomes "books_Book_One.pdf".
		return getDirectory(context) + link.replaceAll("[^A-Za-z0-9._-]+", "_");
	}

	/** Where the book's PDF is kept on the device. */
	public static File getBookFile(Context context, HashMap<String, String> book) {
		// The path depends only on the book's product_link, passed through getFileDownloadPath.
		return new File(getFileDownloadPath(context, book.get("product_link")));
	}

	/** The saved library of these product types (Base64 text of the API's JSON). */
	public static File getLibraryFile(Context context, String productTypes) {
		// Each run of spaces and commas becomes one "_": "test_preparation, mock_test" gives
		// test_preparation_mock_test_by_categories.json.
		return new File(getDirectory(context) + productTypes.replaceAll("(\\s|,)+", "_") + "_by_categories.json");
	}

	/** Stand-in for Google Analytics: the event is only logged. */
	public static void triggerGAEvent(Context context, String category, String action, String label) {
		Log.i("GAEvent", category + " / " + action + " / " + label);
	}

	/** Calls the store API; gives the answer's body, or null when the call fails. */
	public static String getFromAPI(Context context, String call, List<NameValuePair> params) {
		try {
			// The URL is the API address, then the route with the call name, then "&" and the
			// form-encoded parameters, for example ending in
			// getLibraryByCategories&customer_id=1001&product_types=ebook.
			HttpResponse httpResponse = new DefaultHttpClient().execute(new HttpGet(AppSettings.getInstance(context).get(AppSettings.API_URL)
					+ "index.php?route=account/applogin/" + call + "&" + URLEncodedUtils.format(params, "utf-8")));
			// Only a 200 answer returns a body; any other status, or any network or read error,
			// gives null.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				return EntityUtils.toString(httpResponse.getEntity(), "utf-8");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/** Every book of the saved library; for "downloaded_X", the books of X whose PDF is on the device. */
	public static List<HashMap<String, String>> readBooksList(Context context, String productTypes) {
		return readBooksList(context, productTypes, -1);
	}

	/** The books of the category at categoryPosition, or of all categories when it is -1. */
	public static List<HashMap<String, String>> readBooksList(Context context, String productTypes, int categoryPosition) {
		List<HashMap<String, String>> booksList = new ArrayList<HashMap<String, String>>();
		Set<String> productIds = new HashSet<String>();
		boolean downloaded = productTypes.startsWith("downloaded_");
		// The "downloaded_" prefix is removed only to find the file, so "downloaded_ebook" reads
		// the ebook library.
		File jsonFile = getLibraryFile(context, productTypes.replaceFirst("^downloaded_", ""));
		// When no library has been saved yet, the result is an empty list, not null.
		if (!jsonFile.exists()) return booksList;
		try {
			// The buffer is sized to the whole file, and readFully either fills it completely or
			// throws.
			byte[] fileRead = new byte[(int) jsonFile.length()];
			DataInputStream jsonFileInputStream = new DataInputStream(new FileInputStream(jsonFile));
			jsonFileInputStream.readFully(fileRead);
			jsonFileInputStream.close();
			// The decoded JSON holds a top "products" array of categories, and each category has
			// its own "products" array of books.
			JSONArray categoriesJsonArray = new JSONObject(new String(Base64.decode(fileRead, Base64.DEFAULT))).getJSONArray("products");
			for (int category = 0; category < categoriesJsonArray.length(); category++) {
				// A categoryPosition of 2 skips every category except the third; -1 keeps them
				// all.
				if (categoryPosition >= 0 && category != categoryPosition) continue;
				JSONArray productsJsonArray = categoriesJsonArray.getJSONObject(category).getJSONArray("products");
				for (int product = 0; product < productsJsonArray.length(); product++) {
					JSONObject productJsonObject = productsJsonArray.getJSONObject(product);
					HashMap<String, String> book = new HashMap<String, String>();
					for (Iterator<String> keys = productJsonObject.keys(); keys.hasNext();) {
						String key = keys.next();
						// getString turns any value, such as a number, into text, so every field
						// ends up as a String.
						book.put(key, productJsonObject.getString(key));
					}
					// A book in several categories is listed once.
					if (productIds.add(book.get("product_id"))
							&& (!downloaded || getBookFile(context, book).exists())) {
						// productIds.add runs first, so an id counts as seen even when its book is
						// left out for having no file.
						booksList.add(book);
					}
				}
			}
		} catch (Exception e) {
			// A read or JSON error stops the walk, and the books gathered so far are still
			// returned.
			e.printStackTrace();
		}
		return booksList;
	}

	/** Opens the book's downloaded PDF in the phone's PDF viewer. */
	public static void openPDFFile(Context context, HashMap<String, String> book) {
		// This passes a file URI with the PDF MIME type; viewUri covers the case where no viewer
		// is installed.
		viewUri(context, Uri.fromFile(getBookFile(context, book)), "application/pdf");
	}

	/** Opens the app's page in the app store. */
	public static void openStorePage(Context context) {
		// This passes a market URI built from the app's package name, with no MIME type.
		viewUri(context, Uri.parse("market://details?id=" + context.getPackageName()), null);
	}

	private static void viewUri(Context context, Uri uri, String type) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, type);
		// NEW_TASK lets startActivity work from a Context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			// When no app matches, startActivity throws, and a toast is shown instead.
			Toast.makeText(context, "No app on this phone can open it.", Toast.LENGTH_LONG).show();
		}
	}
}
