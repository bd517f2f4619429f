/*
 * Checks StoreActivity's category list, reached through the library's store menu item. The groups
 * are the server's categories and only one stays expanded at a time. A subcategory click opens its
 * page in WebViewActivity, offline shows another flipper child, and refresh reloads the list.
 * groups() waits for the latest dialog to close before reading the adapter.
 */
package com.synolix.ereader;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest extends AppTestSupport {

	private StoreActivity store;
	private ExpandableListView categories;

	/** Opens the store the way the menu does, from the library. */
	private void openStore() throws Exception {
		LibraryActivity library = launch(LibraryActivity.class, null);
		waitForLibrary(library);
		library.onOptionsItemSelected(new RoboMenuItem(R.id.store));
		// The menu item only starts an intent. The test builds StoreActivity from that intent, so
		// the store receives whatever extras the library sent.
		Intent storeIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		store = Robolectric.buildActivity(StoreActivity.class, storeIntent).setup().get();
		categories = (ExpandableListView) store.findViewById(R.id.categories_list_view);
	}

	private List<String> groups() throws Exception {
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		ExpandableListAdapter adapter = categories.getExpandableListAdapter();
		List<String> names = new ArrayList<String>();
		// A missing adapter gives an empty list instead of an exception, so a failed assertion
		// shows what was on screen.
		for (int i = 0; adapter != null && i < adapter.getGroupCount(); i++) names.add(adapter.getGroup(i).toString());
		return names;
	}

	@Test
	public void theStoreListsCategoriesOneOpenAtATimeAndOpensASubcategory() throws Exception {
		openStore();
		assertEquals(asList("Engineering", "Medical", "Banking"), groups());

		categories.expandGroup(0);
		categories.expandGroup(2);
		// Expanding group 2 must collapse group 0, and collapsing then re-expanding the same group
		// must still work.
		assertFalse(categories.isGroupExpanded(0));
		assertTrue(categories.isGroupExpanded(2));
		categories.collapseGroup(2);
		categories.expandGroup(2);
		assertTrue(categories.isGroupExpanded(2));

		// Flat positions: Engineering, Medical, Banking, then Banking's Clerk Exams and PO Exams.
		categories.performItemClick(null, 4, 4);
		Intent page = shadowOf(store).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		// The server builds each subcategory's href as base plus category/<id>, and the click must
		// pass it on unchanged as web_url.
		assertEquals(stub.base() + "category/32", page.getStringExtra("web_url"));
	}

	@Test
	public void offlineTheStoreShowsTheNoNetworkView() throws Exception {
		goOffline();
		store = Robolectric.buildActivity(StoreActivity.class).setup().get();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Child 1 of store_flip is what the store shows when it cannot fetch while offline.
		assertEquals(1, ((ViewFlipper) store.findViewById(R.id.store_flip)).getDisplayedChild());
	}

	@Test
	public void refreshFetchesTheChangedCategoriesAndOfflineShowsTheAlert() throws Exception {
		openStore();
		// Waiting for the first load here keeps it from picking up the rename, so only the refresh
		// can bring "Medicine".
		groups();
		stub.catalogue.getJSONArray("categories").getJSONObject(1).put("name", "Medicine");
		store.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		assertEquals(asList("Engineering", "Medicine", "Banking"), groups());

		goOffline();
		store.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		assertEquals(store.getString(R.string.no_network), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
