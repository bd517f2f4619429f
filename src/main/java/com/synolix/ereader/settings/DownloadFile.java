/*
 * An AsyncTask that shows a blocking progress dialog, fetches params[0] with an HTTP GET in the
 * background, and writes the body to a temporary file. It then moves that file to the path
 * Utils.getFileDownloadPath gives for the link. getBookFile builds its path from the book's
 * product_link the same way, so the row icon and openPDFFile find the file only when params[0] is
 * that link. Back on the main thread, success swaps the row's cloud icon for the book icon and
 * opens the PDF; failure shows a toast.
 */
package com.synolix.ereader.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.synolix.ereader.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads a book's PDF (execute(pdfUrl, productId)), marks the book as on the device and opens it.
 */
public class DownloadFile extends AsyncTask<String, Void, Boolean> {

	private Context context;
	private HashMap<String, String> book;
	private View bookView;
	private ProgressDialog pDialog;

	public DownloadFile(Context context, HashMap<String, String> book, View bookView) {
		this.context = context;
		this.book = book;
		this.bookView = bookView;
	}

	@Override
	protected void onPreExecute() {
		// The dialog is indeterminate and not cancelable, so the user waits until the download
		// ends.
		pDialog = ProgressDialog.show(context, null, "Downloading, Please wait...", true, false);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		File pdfFile = new File(Utils.getFileDownloadPath(context, params[0]));
		// The file is written beside its place and moved there only when it is whole.
		File partFile = new File(pdfFile.getPath() + ".part");
		try {
			HttpResponse httpResponse = new DefaultHttpClient().execute(new HttpGet(params[0]));
			// Any status other than 200 skips writing and falls through to the delete and false
			// below.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				FileOutputStream partOutputStream = new FileOutputStream(partFile);
				httpResponse.getEntity().writeTo(partOutputStream);
				partOutputStream.close();
				// The result is whether the move worked, so a failed rename also gives false.
				return partFile.renameTo(pdfFile);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// This removes whatever part was written before a failure; deleting a file that does not
		// exist does nothing.
		partFile.delete();
		return false;
	}

	@Override
	protected void onPostExecute(Boolean downloaded) {
		if (pDialog.isShowing()) pDialog.dismiss();
		if (downloaded) {
			// The row may come from either the grid or the list layout, so both depiction ids are
			// tried and the missing one is skipped.
			for (int depictionId : new int[]{R.id.book_grid_depiction, R.id.book_list_depiction}) {
				ImageView depiction = (ImageView) bookView.findViewById(depictionId);
				if (depiction != null) depiction.setImageResource(R.drawable.book_icon);
			}
			Utils.openPDFFile(context, book);
		} else {
			Toast.makeText(context, "The book could not be downloaded. Please try again.", Toast.LENGTH_LONG).show();
		}
	}
}
