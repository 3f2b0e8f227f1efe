/*
 * Shared helpers for the Robolectric tests: start registers Provider and builds the activity,
 * waitForLoader blocks until the loading thread is done, search fires a query, and row renders one
 * position as text. Provider's static fields outlive each test, so start resets loader and lookups
 * but leaves gate as the last test set it.
 */
package com.RalreZo;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stub.PhoneProvider;

/**
 * The start: does the host's part. It registers the stand-in providers, opens the app, waits for
 * its loader, searches for -Dquery with the keyboard's search key and prints what the screen shows.
 * mvn test -Dtest=SmartSmsSearchRun -Dsms.data=stubs/stub/sample.tsv -Dquery="office tomorrow"
 */
@RunWith(RobolectricTestRunner.class)
public class SmartSmsSearchRun
{
	/** The stand-in providers; they note the loader's thread, hold it while the gate is closed and keep the lookups' cursors. */
	public static class Provider extends PhoneProvider
	{
		/**
		 * Volatile because the test thread polls it while the loader thread writes it.
		 */
		static volatile Thread loader;
		/**
		 * A count of 0 lets every SMS query pass at once; a latch of 1 holds the loader inside
		 * query until the test counts it down.
		 */
		static CountDownLatch gate = new CountDownLatch(0);
		static List<Cursor> lookups = new ArrayList<Cursor>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			// The cursor is built before waiting, so a closed gate delays only its return; any
			// authority other than sms counts as a contacts lookup.
			Cursor c = super.query(uri, projection, selection, selectionArgs, sortOrder);
			if (!"sms".equals(uri.getAuthority()))
				lookups.add(c);
			else try
			{
				// Set before await, so waitForLoader finds the thread even while it is blocked.
				loader = Thread.currentThread();
				gate.await();
			}
			catch (InterruptedException e)
			{
				throw new IllegalStateException(e);
			}
			return c;
		}
	}

	static ActivityController<SmartSmsSearch> start()
	{
		Provider.loader = null;
		Provider.lookups.clear();
		ProviderInfo info = new ProviderInfo();
		// One provider instance serves both authorities, split at the semicolon.
		info.authority = "sms;com.android.contacts";
		Robolectric.buildContentProvider(Provider.class).create(info);
		return Robolectric.buildActivity(SmartSmsSearch.class).setup();
	}

	static void waitForLoader() throws InterruptedException
	{
		// Polls because the loader may not have reached the provider yet; the app must query the
		// sms authority, or this keeps waiting.
		while (Provider.loader == null)
			Thread.sleep(10);
		// join waits out the rest of loading; idling the main looper then runs what the loader
		// posted back to the UI thread.
		Provider.loader.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void search(SmartSmsSearch app, String query)
	{
		app.searchText.setText(query);
		app.searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String row(ListView list, int position)
	{
		// A null row forces a fresh inflate, so the text read back is exactly what getView
		// produced.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView)row.findViewById(R.id.sender)).getText() + " | " + ((TextView)row.findViewById(R.id.body)).getText() + " | " + ((TextView)row.findViewById(R.id.date)).getText();
	}

	@Test
	public void run() throws InterruptedException
	{
		SmartSmsSearch app = start().get();
		waitForLoader();
		search(app, System.getProperty("query", ""));
		System.out.println(ShadowToast.getTextOfLatestToast());
		// A null adapter means no list is shown, so nothing is printed.
		for (int i = 0; app.getListAdapter() != null && i < app.getListAdapter().getCount(); i++)
			System.out.println(row(app.getListView(), i));
	}
}
