/*
 * Checks how LibraryActivity shows a customer's bought products fetched from the StoreApiServer in
 * stub. There is one pager page per category that has books, an all-books view in catalogue order,
 * and a main_library_switcher that must show child 2 when nothing is bought or downloaded. The
 * helpers read the book names of each pager page and of the all-books view, and a flipper's
 * displayed child. The tests drive tabs, recreation, a cached library file, downloaded files, the
 * view toggle, search and refresh, editing stub.catalogue where they need other data.
 */
package com.synolix.ereader;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.synolix.ereader.settings.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest extends AppTestSupport {


	/**
	 * Callers check the result with contains, so the order of the pager's children does not
	 * matter.
	 */
	private static List<List<String>> pages(LibraryActivity library, int id) {
		ViewPager pager = (ViewPager) library.findViewById(R.id.library_pager);
		List<List<String>> pages = new ArrayList<List<String>>();
		for (int i = 0; i < pager.getChildCount(); i++) pages.add(bookNames((AdapterView<?>) pager.getChildAt(i).findViewById(id)));
		return pages;
	}

	private static AdapterView<?> allBooks(LibraryActivity library, int id) {
		return (AdapterView<?>) library.findViewById(R.id.all_books_view).findViewById(id);
	}

	private static int displayed(LibraryActivity library, int flipperId) {
		return ((ViewFlipper) library.findViewById(flipperId)).getDisplayedChild();
	}

	@Test
	public void libraryShowsATabPerCategoryWithItsBooksAndAllBooks() throws Exception {
		LibraryActivity library = openLibrary(null);

		assertEquals(asList("Engineering", "Medical"), tabNames(library));
		for (int id : new int[]{R.id.books_grid, R.id.books_list}) {
			List<List<String>> pages = pages(library, id);
			assertEquals(2, pages.size());
			// Banking, where this customer has bought nothing, gets no page because the server
			// leaves out categories with no products, so exactly two pages exist.
			assertTrue(pages.contains(asList("Strength of Materials", "Fluid Mechanics")));
			assertTrue(pages.contains(asList("Human Anatomy Atlas")));
		}
		// The all-books order follows the server's answer: categories in catalogue order, and
		// products in catalogue order within each.
		assertEquals(asList("Strength of Materials", "Fluid Mechanics", "Human Anatomy Atlas"), bookNames(allBooks(library, R.id.books_grid)));

		// Child 0 of library_tabs holds one view per tab. Clicking tab 1 must move both the pager
		// and the selection.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) library.findViewById(R.id.library_tabs)).getChildAt(0);
		assertTrue(tabs.getChildAt(0).isSelected());
		tabs.getChildAt(1).performClick();
		assertEquals(1, ((ViewPager) library.findViewById(R.id.library_pager)).getCurrentItem());
		assertTrue(tabs.getChildAt(1).isSelected());
		assertFalse(tabs.getChildAt(0).isSelected());
	}

	@Test
	public void aLibraryWithNoCategoriesShowsTheEmptyDetails() throws Exception {
		stub.stop();
		// A customer id absent from the catalogue's customers gives a null bought list. The server
		// then returns no categories but still sends empty_details.
		stub = startStub("no-such-customer");
		LibraryActivity library = openLibrary("ebook");

		assertEquals(2, displayed(library, R.id.main_library_switcher));
		assertEquals("Your library is empty", ((TextView) library.findViewById(R.id.library_empty_title)).getText().toString());
		TextView description = (TextView) library.findViewById(R.id.library_empty_description);
		// The description arrives as HTML. No raw "<a" may remain, the link must become a URLSpan
		// to base plus store, and LinkMovementMethod makes it clickable.
		assertFalse(description.getText().toString().contains("<a"));
		URLSpan[] links = ((Spanned) description.getText()).getSpans(0, description.length(), URLSpan.class);
		assertEquals(stub.base() + "store", links[0].getURL());
		assertTrue(description.getMovementMethod() instanceof LinkMovementMethod);
	}

	@Test
	public void pagesStopLoadingWhenRecreatedOrWhenTheirCategoryIsEmpty() throws Exception {
		ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class).setup();
		waitForLibrary(controller.get());
		// recreate() destroys the activity and builds a new one, which must load again and fill
		// its pages.
		final LibraryActivity recreated = controller.recreate().get();
		waitForLibrary(recreated);
		assertTrue(pages(recreated, R.id.books_grid).contains(asList("Human Anatomy Atlas")));

		FileOutputStream cached = new FileOutputStream(Utils.getLibraryFile(recreated, "ebook"));
		// The cached library is written Base64-encoded and holds one category whose product list
		// is empty. Its page must end with the progress indicator GONE instead of loading forever.
		cached.write(Base64.encode("{\"products\":[{\"name\":\"Empty\",\"products\":[]}]}".getBytes("UTF-8"), Base64.DEFAULT));
		cached.close();
		final ViewPager pager = (ViewPager) launch(LibraryActivity.class, "ebook").findViewById(R.id.library_pager);
		waitUntil(() -> pager.getChildCount() == 1 && pager.getChildAt(0).findViewById(R.id.books_loading_progress).getVisibility() == View.GONE);
	}

	@Test
	public void theDownloadedLibraryListsTheEbooksOnTheDevice() throws Exception {
		LibraryActivity library = openLibrary("ebook");
		List<File> pdfs = new ArrayList<File>();
		for (int i = 0; i < 2; i++) {
			// Items 0 and 2 (i * 2) are Strength of Materials and Human Anatomy Atlas. Empty files
			// at their download paths are enough for them to count as downloaded.
			HashMap<?, ?> book = (HashMap<?, ?>) allBooks(library, R.id.books_grid).getAdapter().getItem(i * 2);
			pdfs.add(new File(Utils.getFileDownloadPath(library, (String) book.get("product_link"))));
			assertTrue(pdfs.get(i).createNewFile());
		}

		LibraryActivity downloaded = openLibrary("downloaded_ebook");
		// While the files exist the switcher shows child 1. After they are deleted it shows child
		// 2, with a title counting zero books.
		assertEquals(1, displayed(downloaded, R.id.main_library_switcher));
		assertEquals(asList("Strength of Materials", "Human Anatomy Atlas"), bookNames(allBooks(downloaded, R.id.books_list)));

		for (File pdf : pdfs) pdf.delete();
		LibraryActivity none = openLibrary("downloaded_ebook");
		assertEquals(2, displayed(none, R.id.main_library_switcher));
		assertEquals("0 Downloaded Books", ((TextView) none.findViewById(R.id.library_empty_title)).getText().toString());
	}

	@Test
	public void theViewToggleSwitchesEveryPageAndTheIcons() throws Exception {
		LibraryActivity library = openLibrary(null);
		ImageView toggle = (ImageView) library.findViewById(R.id.library_view_change);
		ImageView allBooksToggle = (ImageView) library.findViewById(R.id.all_books_library_view_change);
		ViewPager pager = (ViewPager) library.findViewById(R.id.library_pager);

		// listShown is the flipper child expected after each click. The first pass clicks the
		// pager toggle and expects child 1 with grid_view_icon on both toggles. The second clicks
		// the all-books toggle and expects child 0 with list_view_icon. Either toggle must
		// therefore switch every page and both icons.
		for (int listShown : new int[]{1, 0}) {
			(listShown == 1 ? toggle : allBooksToggle).performClick();
			int icon = listShown == 1 ? R.drawable.grid_view_icon : R.drawable.list_view_icon;
			for (ImageView view : new ImageView[]{toggle, allBooksToggle}) {
				assertEquals(icon, shadowOf(view.getDrawable()).getCreatedFromResId());
			}
			assertEquals(listShown, ((ViewFlipper) library.findViewById(R.id.all_books_view).findViewById(R.id.my_library_switcher)).getDisplayedChild());
			for (int i = 0; i < pager.getChildCount(); i++) {
				assertEquals(listShown, ((ViewFlipper) pager.getChildAt(i).findViewById(R.id.my_library_switcher)).getDisplayedChild());
			}
		}
	}

	@Test
	public void searchFiltersTheBooksByNameInAnyCaseAndBackClearsIt() throws Exception {
		final LibraryActivity library = openLibrary(null);
		library.onOptionsItemSelected(new RoboMenuItem(R.id.search_icon));
		assertEquals(1, displayed(library, R.id.dashboardToolbarSwitcher));
		assertEquals(1, displayed(library, R.id.main_library_switcher));

		((EditText) library.findViewById(R.id.search_view_search_text)).setText("MECH");
		// "MECH" matches only Fluid Mechanics, so the filter must ignore case. The test waits
		// until the grid and the list are both filtered.
		waitUntil(() -> bookNames(allBooks(library, R.id.books_grid)).equals(asList("Fluid Mechanics"))
				&& bookNames(allBooks(library, R.id.books_list)).equals(asList("Fluid Mechanics")));

		// Child 0 of the search bar leaves search. It must clear the text, bring back all three
		// books and return both switchers to child 0.
		View searchBar = ((ViewGroup) library.findViewById(R.id.dashboardToolbarSwitcher)).getChildAt(1);
		((ViewGroup) searchBar).getChildAt(0).performClick();
		assertEquals("", ((EditText) library.findViewById(R.id.search_view_search_text)).getText().toString());
		waitUntil(() -> bookNames(allBooks(library, R.id.books_list)).size() == 3);
		assertEquals(0, displayed(library, R.id.main_library_switcher));
		assertEquals(0, displayed(library, R.id.dashboardToolbarSwitcher));
	}

	@Test
	public void refreshFetchesTheChangedLibraryAndOfflineShowsTheAlert() throws Exception {
		LibraryActivity library = openLibrary(null);
		// Adding product 104 to the customer's bought ids takes effect on the next request,
		// because the server rebuilds every answer from catalogue.
		JSONArray bought = stub.catalogue.getJSONObject("customers").getJSONArray(CUSTOMER);
		bought.put("104");

		library.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		waitForLibrary(library);
		assertEquals(asList("Engineering", "Medical", "Banking"), tabNames(library));
		assertTrue(pages(library, R.id.books_grid).contains(asList("Banking Awareness")));

		goOffline();
		library.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		assertEquals(library.getString(R.string.no_network), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
