// Stand-in for the phone's SMS store (content://sms) and the contacts' phone lookup
// (content://com.android.contacts/phone_lookup/<number>), which a device provides and Robolectric
// does not. Its rows come from the tab-separated file named by -Dsms.data (default
// stubs/stub/sample.tsv): "sms, type, address, date in ms, body" and "contact, name, number" lines;
// an empty address is none.
package stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class PhoneProvider extends ContentProvider
{
	private List<String> lines;

	@Override
	public boolean onCreate()
	{
		try
		{
			lines = Files.readAllLines(Paths.get(System.getProperty("sms.data", "stubs/stub/sample.tsv")));
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		return true;
	}

	/**
	 * Ignores projection, selection and sortOrder, unlike a device's SMS provider, which applies
	 * them; a contact's number must match exactly, while the device's phone lookup also accepts
	 * other formats of the same number.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		List<Object[]> rows = new ArrayList<Object[]>();
		boolean sms = "sms".equals(uri.getAuthority());
		for (int i = 0; i < lines.size(); i++)
		{
			String[] f = lines.get(i).split("\t", -1);
			if (sms && f[0].equals("sms"))
				rows.add(new Object[] {i + 1, f[2].isEmpty() ? null : f[2], f[4], Long.parseLong(f[3]), f[1]});
			else if (!sms && f[0].equals("contact") && f[2].equals(uri.getLastPathSegment()))
				rows.add(new Object[] {f[1]});
		}
		MatrixCursor c = new MatrixCursor(sms ? new String[] {"_id", "address", "body", "date", "type"} : new String[] {PhoneLookup.DISPLAY_NAME});
		if (sms)
			rows.sort((a, b) -> Long.compare((Long)b[3], (Long)a[3]));  // newest first, as a device gives them
		for (Object[] row : rows)
			c.addRow(row);
		return c;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
