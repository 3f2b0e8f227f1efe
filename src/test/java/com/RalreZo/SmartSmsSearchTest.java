package com.RalreZo;

import static com.RalreZo.SmartSmsSearchRun.row;
import static com.RalreZo.SmartSmsSearchRun.search;
import static com.RalreZo.SmartSmsSearchRun.start;
import static com.RalreZo.SmartSmsSearchRun.waitForLoader;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmartSmsSearchTest
{
	@Test
	public void opensOnTheMainScreenAndLoadsOffTheUiThread() throws InterruptedException
	{
		SmartSmsSearch app = start().get();
		TextView tips = app.findViewById(R.id.sugesstions);
		Spanned text = (Spanned)tips.getText();
		RelativeSizeSpan[] spans = text.getSpans(0, text.length(), RelativeSizeSpan.class);
		// Three size spans: the title, the first tip, and one that runs to the end of the text.
		assertEquals(3, spans.length);
		assertEquals("Smart SMS Search tips", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
		assertEquals("Find the messages holding all your words", text.subSequence(text.getSpanStart(spans[1]), text.getSpanEnd(spans[1])).toString());
		assertEquals(text.length(), text.getSpanEnd(spans[2]));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("ברוכים הבאים"));
		waitForLoader();
		// The sms query ran on a thread other than the test's.
		assertNotSame(Thread.currentThread(), SmartSmsSearchRun.Provider.loader);
		// smsList is filled only once the loader is done; 8 is what the default sample file
		// yields.
		assertEquals(8, app.smsList.size());
	}

	@Test
	public void loadsEveryMessageWithNamesTypesAndDates() throws Exception
	{
		// Fixing the default zone at UTC keeps the expected date text the same on any machine.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		SmartSmsSearch app = start().get();
		waitForLoader();
		// Received messages get a Hebrew prefix and sent ones "To: "; the name comes from a
		// contacts lookup, and the number follows in brackets.
		assertEquals("מתוך:Dana Levi [+972501111111]", app.smsList.get(0).getSenderName());
		assertEquals("Monday, 7 December 2026, 09:10 AM", app.smsList.get(0).getSentDate());
		// A message with no address shows N/A and a literal null in brackets.
		assertEquals("מתוך:N/A [null]", app.smsList.get(1).getSenderName());
		// A number with no contact shows the number itself as the name.
		assertEquals("מתוך:+972509999999 [+972509999999]", app.smsList.get(2).getSenderName());
		assertEquals("To: אמא [+972502222222]", app.smsList.get(3).getSenderName());
		assertEquals("To: Dana Levi [+972501111111]", app.smsList.get(5).getSenderName());
		// The count of contacts queries is pinned at 3, and the app must have closed every cursor
		// the provider gave it.
		assertEquals(3, SmartSmsSearchRun.Provider.lookups.size());
		for (Cursor lookup : SmartSmsSearchRun.Provider.lookups)
			assertTrue(lookup.isClosed());
		// A row that cannot be read is skipped; the rows after it still load.
		File data = File.createTempFile("sms", ".tsv");
		// Dates 3, 2, 1 keep the file order through the stub's newest-first sort; the app cannot
		// read the middle row's type x, so Last moves up to index 1.
		Files.write(data.toPath(), "sms\t1\t1\t3\tFirst\nsms\tx\t1\t2\tUnreadable\nsms\t1\t1\t1\tLast\n".getBytes());
		// PhoneProvider.onCreate reads this property, so it must be set before start and cleared
		// afterwards, or later tests would read this file.
		System.setProperty("sms.data", data.getPath());
		app = start().get();
		waitForLoader();
		System.clearProperty("sms.data");
		assertEquals("Last", app.smsList.get(1).getBody());
	}

	@Test
	public void searchListsWholePhraseHitsFirstWithTheWordsMarked() throws InterruptedException
	{
		SmartSmsSearch app = start().get();
		waitForLoader();
		// Extra spaces and mixed case in the query must not change the hits.
		search(app, "  Office   TOMORROW ");
		assertEquals("נמצאו 4 תוצאות", ShadowToast.getTextOfLatestToast());
		SMSData first = app.adapter.getItem(0);
		// Bodies holding the whole phrase "office tomorrow" come first, then those holding both
		// words apart.
		assertEquals("Meeting at the office tomorrow morning", first.getBody());
		assertEquals(first.getSenderName() + " | " + first.getBody() + " | " + first.getSentDate(), row(app.getListView(), 0));
		assertEquals("Skip the postoffice tomorrow, come to the office tomorrow", app.adapter.getItem(1).getBody());
		assertEquals("Office party tomorrow", app.adapter.getItem(2).getBody());
		assertEquals("Tomorrow I will not be at the office", app.adapter.getItem(3).getBody());
		TextView body = app.getListAdapter().getView(0, null, app.getListView()).findViewById(R.id.body);
		assertEquals(2, ((Spanned)body.getText()).getSpans(0, body.length(), StyleSpan.class).length);
		// The tips panel is hidden while results show.
		assertEquals(View.GONE, app.findViewById(R.id.sugesstions).getVisibility());
		// A word first seen inside a longer word ("Levi") still matches where it stands alone.
		search(app, "i");
		assertEquals("Tomorrow I will not be at the office", app.adapter.getItem(0).getBody());
	}

	@Test
	public void searchWhileLoadingWaitsThenRunsByItself() throws InterruptedException
	{
		// With the gate closed the loader waits inside the sms query, so the search below arrives
		// while loading is still under way.
		SmartSmsSearchRun.Provider.gate = new CountDownLatch(1);
		SmartSmsSearch app = start().get();
		search(app, "network");
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// The search waits behind a progress dialog, with no list yet.
		assertNull(app.getListAdapter());
		// Opening the gate lets loading finish; the waiting search then runs without being typed
		// again and closes the dialog.
		SmartSmsSearchRun.Provider.gate.countDown();
		waitForLoader();
		assertFalse(progress.isShowing());
		assertEquals("Welcome to the network", app.adapter.getItem(0).getBody());
	}

	@Test
	public void searchesThatFindNothing() throws InterruptedException
	{
		SmartSmsSearch app = start().get();
		waitForLoader();
		// A blank query shows no list and leaves the tips visible.
		search(app, "   ");
		assertNull(app.getListAdapter());
		assertEquals(View.VISIBLE, app.findViewById(R.id.sugesstions).getVisibility());
		app.searchText.setText("123");
		((ViewGroup)app.searchText.getParent()).getChildAt(1).performClick();
		// A miss gives one row with the message as sender and a blank body and date; "123" misses
		// although "123456" below is found.
		assertEquals("החיפוש שלך - \"123\" לא תאם אף תוצאות. |   |  ", row(app.getListView(), 0));
		search(app, "123456");
		assertEquals("Your login code is 123456", app.adapter.getItem(0).getBody());
		search(app, "office banana");
		// Every word must be found, so office banana gives one entry only, and its id is "0".
		assertEquals(1, app.getListAdapter().getCount());
		assertEquals("0", app.adapter.getItem(0).getId());
	}

	@Test
	public void tappingAResultSharesItsBody() throws InterruptedException
	{
		SmartSmsSearch app = start().get();
		waitForLoader();
		search(app, "login code");
		// Tapping a real result opens a share chooser with the body as EXTRA_TEXT.
		app.getListView().performItemClick(new View(app), 0, 0);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Your login code is 123456", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
		search(app, "banana");
		app.getListView().performItemClick(new View(app), 0, 0);
		// Tapping the row shown when nothing matches starts no activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void backLeavesResultsThenTheApp() throws InterruptedException
	{
		SmartSmsSearch app = start().get();
		waitForLoader();
		search(app, "office");
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		// The first back press only clears the results and brings back the tips.
		app.dispatchKeyEvent(down);
		app.dispatchKeyEvent(up);
		assertNull(app.getListAdapter());
		assertEquals(View.VISIBLE, app.findViewById(R.id.sugesstions).getVisibility());
		assertFalse(app.isFinishing());
		// A second press, with no results showing, shows the goodbye toast and finishes.
		app.dispatchKeyEvent(down);
		app.dispatchKeyEvent(up);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("שמחים שהשתמשת"));
		assertTrue(app.isFinishing());
	}

	@Test
	public void adBannerShowsOnlyWhileOnline() throws InterruptedException
	{
		ActivityController<SmartSmsSearch> controller = start();
		waitForLoader();
		assertEquals(View.VISIBLE, controller.get().adView.getVisibility());
		// With no active network, the pause and resume cycle must hide the banner.
		shadowOf((ConnectivityManager)controller.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		controller.pause().resume();
		assertEquals(View.GONE, controller.get().adView.getVisibility());
		// Runs the rest of the lifecycle, so the activity's pause, stop and destroy paths also
		// execute.
		controller.pause().stop().destroy();
	}
}
