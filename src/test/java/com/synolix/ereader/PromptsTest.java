/*
 * Checks two dialogs the library shows. The first is a rate prompt that Back shows instead of
 * leaving; the RateApp setting controls it, stored as a choice and a time joined by "|". The
 * second is an update prompt driven by the server's latest_version. Counts cover every dialog
 * shown during the test, so they only grow.
 */
package com.synolix.ereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.synolix.ereader.components.AppRater;
import com.synolix.ereader.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PromptsTest extends AppTestSupport {

	private AppSettings settings;

	@Before
	public void setUp() {
		settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
	}

	private static int dialogsTitled(String title) {
		int count = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) count++;
		}
		return count;
	}

	/** Back shows the rate dialog (and stays) or leaves. */
	private static boolean backShowsRateDialog(LibraryActivity library) {
		// Exactly one outcome is allowed: either the activity finishes and no new rate dialog
		// appears, or it stays and one does. The return value says which happened.
		int before = dialogsTitled("Rate this app");
		library.onBackPressed();
		assertEquals(library.isFinishing(), dialogsTitled("Rate this app") == before);
		return !library.isFinishing();
	}

	@Test
	public void backOffersTheRateDialogUntilAChoiceIsStoredAndAgainWhenItsWindowPasses() throws Exception {
		LibraryActivity library = openLibrary(null);
		assertTrue(backShowsRateDialog(library));

		settings.set("RateApp", "SOMETHING_ELSE|" + System.currentTimeMillis());
		assertTrue(backShowsRateDialog(library));
		// Eight days is 691,200,000 ms. That is old enough for the prompt to come back after
		// REMIND_LATER, while NO_THANKS still keeps it away.
		long eightDaysAgo = System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000;
		settings.set("RateApp", AppRater.REMIND_LATER + "|" + eightDaysAgo);
		assertTrue(backShowsRateDialog(library));
		settings.set("RateApp", AppRater.NO_THANKS + "|" + eightDaysAgo);
		assertFalse(backShowsRateDialog(openLibrary(null)));

		settings.set("RateApp", null);
		library = openLibrary(null);
		assertTrue(backShowsRateDialog(library));
		// The neutral button stores REMIND_LATER with the current time, and within that window
		// Back leaves.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		settle();
		assertTrue(settings.get("RateApp").startsWith(AppRater.REMIND_LATER + "|"));
		assertFalse(backShowsRateDialog(library));

		settings.set("RateApp", null);
		goOffline();
		assertFalse(backShowsRateDialog(openLibrary(null)));
	}

	@Test
	public void aNewerVersionShowsTheUpdateDialogOnceAndTheSameVersionNever() throws Exception {
		openLibrary(null);
		settle();
		assertEquals(0, dialogsTitled("Update available"));

		// Raising version_code to 11 makes the served version newer. The dialog sets
		// version_popup_expiry_time in the future, and a third launch before that time shows no
		// second dialog.
		stub.catalogue.getJSONObject("latest_version").put("version_code", 11).put("version_name", "1.1");
		openLibrary(null);
		waitUntil(() -> dialogsTitled("Update available") == 1);
		assertTrue(Long.parseLong(settings.get("version_popup_expiry_time")) > System.currentTimeMillis());

		openLibrary(null);
		settle();
		assertEquals(1, dialogsTitled("Update available"));
	}
}
