/*
 * Drives the library's book rows under Robolectric against the StoreApiServer in stub. A tap on an
 * e-book downloads it to the path Utils.getFileDownloadPath gives for its product_link and starts
 * an ACTION_VIEW intent. A tap on a test opens it in WebViewActivity. A long press offers options
 * that depend on whether that file exists. The helpers click rows through views the adapter
 * builds, then read back the started intents, dialogs, toasts, files and icons.
 */
package com.synolix.ereader;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.synolix.ereader.settings.Utils;

import java.io.File;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BooksTest extends AppTestSupport {

	private ShadowApplication application;

	@Before
	public void setUp() {
		application = shadowOf(RuntimeEnvironment.getApplication());
	}

	/** The grid or list of the library's first page, or of the all-books view. */
	private static AdapterView<?> books(String productType, boolean firstPage, int id) throws Exception {
		LibraryActivity library = launch(LibraryActivity.class, productType);
		waitForLibrary(library);
		// Both all_books_view and the pager's child 0 hold a books_grid and a books_list, so id
		// picks one of them.
		View parent = firstPage ? ((ViewPager) library.findViewById(R.id.library_pager)).getChildAt(0) : library.findViewById(R.id.all_books_view);
		return (AdapterView<?>) parent.findViewById(id);
	}

	private static View tap(AdapterView<?> books, int position) {
		// getView with no convertView builds a fresh row that is not attached to the AdapterView.
		// That same view goes to the click and is returned, so later icon checks read what the app
		// did to it.
		View bookView = books.getAdapter().getView(position, null, books);
		books.performItemClick(bookView, position, position);
		return bookView;
	}

	private static AlertDialog longPress(AdapterView<?> books, int position, View bookView) {
		books.getOnItemLongClickListener().onItemLongClick(books, bookView, position, position);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static File pdf(AdapterView<?> books, int position) {
		// Items are HashMaps. An e-book's product_link ends in pdf/<id>.pdf, and
		// Utils.getFileDownloadPath maps it to the file a download must create.
		return new File(Utils.getFileDownloadPath(books.getContext(), ((HashMap<?, ?>) books.getAdapter().getItem(position)).get("product_link").toString()));
	}

	private static int depiction(View bookView) {
		ImageView depiction = (ImageView) bookView.findViewById(R.id.book_grid_depiction);
		if (depiction == null) depiction = (ImageView) bookView.findViewById(R.id.book_list_depiction);
		return shadowOf(depiction.getDrawable()).getCreatedFromResId();
	}

	private static void assertNoNetworkAlert() {
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_network), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void tappingAnEbookDownloadsItOnceAndOpensItsPdf() throws Exception {
		AdapterView<?> books = books(null, true, R.id.books_grid);
		View bookView = tap(books, 0);
		assertEquals(R.drawable.cloud_icon, depiction(bookView));
		// The test waits for the started activity rather than reading it at once. Until then the
		// row shows cloud_icon, and it shows book_icon once the file is saved.
		waitUntil(() -> application.peekNextStartedActivity() != null);

		Intent view = application.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(pdf(books, 0).getPath(), view.getData().getPath());
		// The served PDF draws the name as a literal string in parentheses, so finding "(Strength
		// of Materials)" in the bytes shows the saved file is the served one.
		assertTrue(new String(java.nio.file.Files.readAllBytes(pdf(books, 0).toPath())).contains("(Strength of Materials)"));
		assertEquals(R.drawable.book_icon, depiction(bookView));

		// With the server stopped, a second tap still opens the file, so a book already on the
		// device needs no request.
		stub.stop();
		tap(books, 0);
		assertEquals(pdf(books, 0).getPath(), application.getNextStartedActivity().getData().getPath());

		goOffline();
		// Offline, a book not yet on the device must raise the no_network alert and leave no file
		// behind.
		tap(books, 1);
		assertNoNetworkAlert();
		assertFalse(pdf(books, 1).exists());
	}

	@Test
	public void aFailedDownloadLeavesNoFileAndSaysSo() throws Exception {
		AdapterView<?> books = books(null, false, R.id.books_list);
		// The first catalogue product is the row tapped next. Removing it after the library has
		// loaded keeps the row on screen, but the server no longer finds that id and answers the
		// request for pdf/<id>.pdf with a 404.
		stub.catalogue.getJSONArray("products").remove(0);
		tap(books, 0);
		waitUntil(() -> ShadowToast.getLatestToast() != null);

		assertTrue(ShadowToast.getTextOfLatestToast().contains("could not be downloaded"));
		assertFalse(pdf(books, 0).exists());
		// Neither the finished file nor a .part file may be left, and no viewer may start.
		assertFalse(new File(pdf(books, 0).getPath() + ".part").exists());
		assertNull(application.getNextStartedActivity());
	}

	@Test
	public void tappingATestOpensItsPageInTheWebView() throws Exception {
		// The server splits the types on commas with any spaces around them, so only test products
		// come back, each linked as test/<id>.
		AdapterView<?> tests = books("test_preparation, mock_test", false, R.id.books_list);
		tap(tests, 0);

		Intent started = application.getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("201", started.getStringExtra("product_id"));
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
		WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(stub.base() + "test/201", shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());

		goOffline();
		tap(tests, 0);
		assertNoNetworkAlert();
	}

	@Test
	public void longPressOffersTheBooksOptionsAndRemovesAnEbook() throws Exception {
		stub.catalogue.getJSONArray("products").getJSONObject(0).put("name", "Strength of Materials, a Complete Course for Engineers");
		AdapterView<?> books = books(null, true, R.id.books_list);
		View bookView = books.getAdapter().getView(0, null, books);
		AlertDialog options = longPress(books, 0, bookView);
		// The expected title keeps the first 47 characters of the 54-character name and adds
		// "...", 50 characters in all.
		assertEquals("Strength of Materials, a Complete Course for En...", shadowOf(options).getTitle().toString());
		assertEquals(asList("Download on device", "Cancel"), asList(shadowOf(options).getItems()));

		// An empty file is enough for the book to count as on the device. Item 1 of the new
		// options then deletes it and brings back cloud_icon.
		assertTrue(pdf(books, 0).createNewFile());
		options = longPress(books, 0, bookView);
		assertEquals(asList("Read", "Remove from device", "Cancel"), asList(shadowOf(options).getItems()));
		shadowOf(options).clickOnItem(1);
		assertFalse(pdf(books, 0).exists());
		assertEquals(R.drawable.cloud_icon, depiction(bookView));

		AdapterView<?> tests = books("test_preparation, mock_test", false, R.id.books_grid);
		assertEquals(asList("Start Test Now", "Cancel"), asList(shadowOf(longPress(tests, 0, tests.getAdapter().getView(0, null, tests))).getItems()));
	}

	@Test
	public void removingABookFromTheDownloadedLibraryDropsItFromGridAndList() throws Exception {
		AdapterView<?> ebooks = books(null, false, R.id.books_grid);
		// Books 0 and 1 of the all-books grid are Strength of Materials and Fluid Mechanics, so
		// the downloaded library holds those two.
		assertTrue(pdf(ebooks, 0).createNewFile());
		assertTrue(pdf(ebooks, 1).createNewFile());

		AdapterView<?> grid = books("downloaded_ebook", false, R.id.books_grid);
		// The list is the grid's sibling under the same parent, so a removal made through the grid
		// must update both adapters.
		AdapterView<?> list = (AdapterView<?>) ((View) grid.getParent()).findViewById(R.id.books_list);
		shadowOf(longPress(grid, 0, grid.getAdapter().getView(0, null, grid))).clickOnItem(1);
		assertEquals(asList("Fluid Mechanics"), bookNames(grid));
		assertEquals(asList("Fluid Mechanics"), bookNames(list));
	}
}
