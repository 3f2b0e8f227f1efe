package com.RalreZo;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Telephony.Sms;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmartSmsSearch extends ListActivity
{
	ProgressDialog progressBar = null;
	protected EditText searchText; 
	private Map<String, String> contactsMap; 
	protected List<SMSData> smsList;
	  AdView adView;
	private static final String TEST_DEVICE_ID = "TEST_DEVICE_ID_PLACEHOLDER";
	protected ListAdapter adapter;
	protected int onMainPage;
	/**
	 * This is written by the loader thread and read on the UI thread, so it is volatile.
	 */
	private volatile int loadingComplete=0;
	ProgressDialog initialLoadPD;

	protected String getName(String in, Map<String, String> map)
	{
		// Messages with no address show "N/A" and are not cached.
		if (in == null)
			return "N/A";
		
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(in));
		ContentResolver contentResolver = getApplicationContext().getContentResolver();
		Cursor contactLookup = contentResolver.query(uri, new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
		String out;
			try
			{
				// When no contact matches, moveToFirst leaves the cursor with no row and getString
				// throws. The catch then falls back to the raw number.
				contactLookup.moveToFirst();
				map.put(in, contactLookup.getString(0));
				out = contactLookup.getString(0);
			}
			catch (Exception e)
			{
				map.put(in, in);   // For numbers for which the person does not have contact
				out = in;
			}

		if (contactLookup != null) contactLookup.close();
		return out;
	}
	
	
	protected void initializeData()
	{
		Cursor c = getContentResolver().query(Uri.parse("content://sms"), null, null, null, null);
		startManagingCursor(c);
		smsList = new ArrayList<SMSData>(c.getCount());
		SimpleDateFormat sdf = new SimpleDateFormat("EEEEEEEEE, d MMMMMMMMM yyyy, hh:mm aaa");
		// matches() needs the whole body to fit, so the surrounding .* lets three digits anywhere
		// count. For example, "code 1234" is flagged.
		Pattern p = Pattern.compile(".*\\d{3}.*");  // check if string contains any three digit number (possible phone number or security code)
		contactsMap = new HashMap<String,String> ();

						
		// Read the sms data and store it in the list
		Calendar cal = Calendar.getInstance();
		try
		{
			if (c.moveToFirst())
			{
				for (int i = 0; i < c.getCount(); i++)
				{
					// A row that cannot be read is skipped, and loading goes on with the next one.
					try
					{
					SMSData sms = new SMSData();
					sms.setId(c.getString(c.getColumnIndexOrThrow("_id")));
					String sender = c.getString(c.getColumnIndexOrThrow("ADDRESS")); // phone number
					sms.setNumber(sender);
					// contactsMap caches lookups so that each number is queried once. Numbers with
					// no contact are cached as themselves.
					sender =(contactsMap.get(sender) == null) ? getName(sender, contactsMap) : contactsMap.get(sender);
					sms.setSenderName(sender + " [" + sms.getNumber() + "]");
					sms.setBody(c.getString(c.getColumnIndexOrThrow("BODY")));
					Matcher m = p.matcher(sms.getBody());
					if (m.matches()) sms.setContainsNumber(1); // Add if the user searches for a number or code

					cal.setTimeInMillis(Long.parseLong(c.getString(c.getColumnIndexOrThrow("DATE"))));
					sms.setSentDate(sdf.format(cal.getTime()));
					switch (Integer.parseInt(c.getString(c.getColumnIndexOrThrow("TYPE"))))
					{
					case Sms.MESSAGE_TYPE_INBOX:
						sms.setType("Inbox: ");
						sms.setSenderName("מתוך:" + sms.getSenderName());
						break;
					case Sms.MESSAGE_TYPE_SENT:
						sms.setType("Sent: ");
						sms.setSenderName("To: " + sms.getSenderName());
						break;
					default:
						sms.setType("Unknown: ");
						break;
					}
					// The two leading spaces and the trailing space mean any match found in
					// search() has a character before and after it. This keeps the
					// charAt(foundatpos-1) and charAt(foundatpos+length) checks in range.
					sms.setCombinedContent("  " + sms.getSenderName() + sms.getBody() + " " + sms.getSentDate() + " " + sms.getType() + " ");
					smsList.add(sms);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					// The cursor is advanced by hand, once per pass, in step with i.
					c.moveToNext();
					// The maximum is the row count and progress is the number of rows processed.
					if (initialLoadPD != null) { initialLoadPD.setMax(c.getCount()); initialLoadPD.setProgress(i + 1);}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public boolean isOnline() {                
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		searchText = (EditText)findViewById(R.id.searchText);
		onMainPage=1;
		
		// Emphasize suggestion font
		TextView suggestionTV = (TextView)findViewById(R.id.sugesstions);
		Spannable WordtoSpan = new SpannableString(suggestionTV.getText());        
		// The fixed offsets 0-21, 23-63 and 64-end assume the suggestion text is at least 64
		// characters long. setSpan throws if it is shorter.
		WordtoSpan.setSpan(new RelativeSizeSpan(2.4f), 0, 21, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
		WordtoSpan.setSpan(new RelativeSizeSpan(1.5f), 23, 63, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
		WordtoSpan.setSpan(new RelativeSizeSpan(0.9f), 64, suggestionTV.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
		suggestionTV.setText(WordtoSpan);
		
		
		
  		// Messages load off the UI thread. Searches made before it finishes go through the
  		// loadingComplete check.
  		Thread t = new Thread(new Runnable() {
            public void run() {
            	initializeData();  // initialize sms data in a separate thread to avoid initial load delays
        		loadingComplete=1;
        		// The dialog is closed on the UI thread, after any search that opened it.
        		runOnUiThread(new Runnable() {
				     public void run() {
		        		if (initialLoadPD != null)
		        			initialLoadPD.dismiss();
					     search(getListView());					    	 
		        		}	        		
        		});
               
            	}
		});
  		t.start();

		searchText.setOnEditorActionListener(new EditText.OnEditorActionListener() {  // register handler to handle enter keys when using the software keyboard
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search(v);
					handled = true;	        
					}
		        return handled;
		      	}
		});
		
		// Welcome message
		Toast.makeText(this.getApplicationContext(), "  ברוכים הבאים לחיפוש בSMS! האפליקציה נערכה ותורגמה על ידי @ExampleUser מצוות מעבדת דוגמה בטלגרם! תהנו." , Toast.LENGTH_LONG).show();
	    
        
        adView = (AdView) this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)      // Emulator
        .addTestDevice(TEST_DEVICE_ID)
        .build();
        adView.loadAd(adRequest);
        // The ad view is hidden when there is no network. onResume checks again.
        if(!isOnline()){
        	adView.setVisibility(View.GONE);
        	} else {
        		adView.setVisibility(View.VISIBLE);
        	}
	}
	
	
	
	@Override
	public void onDestroy() {
     // The ad view is released before the activity is torn down. onPause pauses it before super,
     // and onResume resumes it after super.
     adView.destroy();
     super.onDestroy();
   	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// From a results page, Back clears the list and shows the suggestions again, and the
			// key press is consumed. From the main page it falls through to the default behaviour.
			if (onMainPage == 0) //return to main screen
				{
				TextView suggestionTV = (TextView)findViewById(R.id.sugesstions);				
			    suggestionTV.setVisibility(View.VISIBLE);
			    setListAdapter(null);
			    onMainPage=1;
			    return true;
			}
			else {
				// Farewell message when quitting
				Toast.makeText(this.getApplicationContext(), "שמחים שהשתמשת באפליקציה שלנו!\nתמיד בשבילך, צוות \"מעבדת דוגמה\" בטלגרם.",Toast.LENGTH_SHORT).show();				
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// Handle sharing the sms content
		if (Long.parseLong(adapter.getItem(position).getId()) > 0) {
			v.setBackgroundColor(Color.parseColor("#333333"));
			Toast.makeText(this.getApplicationContext(), "בסיום השיתוף, לחצו על מקש חזור כדי לחזור ליישום." , Toast.LENGTH_LONG).show();
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, adapter.getItem(position).getBody());
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent, "SMS Share Options"));
		}
	}
	
	
	@Override
	  public void onPause() {
	    adView.pause();
	    super.onPause();
	  }

	  @Override
	  public void onResume() 
	  {
	    super.onResume();
	    adView.resume();
	    if(!isOnline()){
        	adView.setVisibility(View.GONE);
        	} else {
        		adView.setVisibility(View.VISIBLE);
        	}
	  }

	public ListAdapter search(View v)
	{
		// Blank input returns null before the keyboard is hidden or the list is touched.
		if (searchText.getText().toString().trim().length() <= 0) return null;
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  // hide software keyboard when done searching
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

		// if list is still being loaded, alert user
		if (loadingComplete == 0){
			initialLoadPD = new ProgressDialog(this);
			initialLoadPD.setCancelable(false);
			initialLoadPD.setTitle("Smart SMS Search");
			initialLoadPD.setMessage("Initializing. Please Wait A Few Moments...");
			initialLoadPD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			initialLoadPD.setIndeterminate(false);
			initialLoadPD.show();
				return null;
		}
		
		
		onMainPage=0;
		TextView suggestionTV = (TextView)findViewById(R.id.sugesstions);				
	    suggestionTV.setVisibility(View.GONE);

	    List<SMSData> tempList;
		tempList = new ArrayList<SMSData>();
		int matchCount;
		// For example, "  Hello   World " becomes "hello world" and splits into ["hello",
		// "world"].
		String searchString = searchText.getText().toString().replaceAll("\\s+", " ").trim().toLowerCase(); // all user search input will be converted to lower case and will remove extra white space
		String[] splitString = searchString.split(" "); // separate consecutive words for key word searches
   	 	// These are the characters that count as part of a word. A hit counts only when the
   	 	// characters on both sides of it are outside this set, so a search for "12" does not match
   	 	// inside "123".
   	 	String wordCharacters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".toLowerCase(); // easier to parse this way //TODO - may need to add other unicode chars globally

   	 	// If searching to find matches, add them to the temp list if there are any
		 for (SMSData sd : smsList) {
			matchCount = 0;
			sd.setSortPriority(0);
			String smsCombLC = sd.getCombinedContent().toLowerCase();  // Store content in lower case and avoid multiple function calls
			
		   if (splitString.length > 1){  			
			   // Check to see if the whole string matches without delimiters
			   int foundatpos = smsCombLC.indexOf(searchString);
				   // The first occurrence of the whole phrase that is bounded on both sides by
				   // non-word characters is the one tested.
				   while (foundatpos > 0 && (wordCharacters.indexOf(smsCombLC.charAt(foundatpos-1)) != -1
					       || wordCharacters.indexOf(smsCombLC.charAt(foundatpos+searchString.length())) != -1))
					   foundatpos = smsCombLC.indexOf(searchString, foundatpos+1);
				   if (foundatpos > 0 //ensure there is a char before
					       && wordCharacters.indexOf(smsCombLC.charAt(foundatpos-1)) == -1
					       && wordCharacters.indexOf(smsCombLC.charAt(foundatpos+searchString.length())) == -1)
				   	{
					   // Exact-phrase hits get priority -1 instead of the 0 given to keyword hits.
					   // Their final order is decided by SMSData's comparison in Collections.sort.
					   sd.setSortPriority(-1);					   
					   tempList.add(sd);
					   // A phrase hit skips the per-word test, so a message is never added twice.
					   continue;
				   	}
		     }

		   // Every word must match, so this is an AND search. The loop stops at the first word
		   // with no whole-word occurrence.
		   for (int i = 0; i < splitString.length; i++){
		    	 smsCombLC = sd.getCombinedContent().toLowerCase();
			     int foundatpos = smsCombLC.indexOf(splitString[i]);
			     while (foundatpos > 0 && (wordCharacters.indexOf(smsCombLC.charAt(foundatpos-1)) != -1
				       || wordCharacters.indexOf(smsCombLC.charAt(foundatpos+splitString[i].length())) != -1))
			    	 foundatpos = smsCombLC.indexOf(splitString[i], foundatpos+1);

			     if (foundatpos > 0 //ensure there is a char before later
			       && wordCharacters.indexOf(smsCombLC.charAt(foundatpos-1)) == -1
			       && wordCharacters.indexOf(smsCombLC.charAt(foundatpos+splitString[i].length())) == -1)
			     {
				   matchCount++;
			      } else break;
			}
		    if (matchCount == splitString.length) tempList.add(sd);
		}

		// nothing was found in search, add a no-results message and return the list
		if (tempList.size() == 0) {
			// The placeholder has id "0". onListItemClick only shares items whose id is above 0,
			// so tapping this row does nothing.
			SMSData sd = new SMSData();
			sd.setId("0");
			sd.setType(" ");
	  		sd.setSenderName("החיפוש שלך - \"" + searchString + "\" לא תאם אף תוצאות.");
	  		sd.setBody(" ");
	  		sd.setSentDate(" ");
	  		tempList.add(sd);
		} else Toast.makeText(this.getApplicationContext(),"נמצאו " + tempList.size() + " תוצאות",Toast.LENGTH_SHORT).show();
		
		Collections.sort(tempList);
		adapter = new ListAdapter(this, tempList,splitString);
		setListAdapter(adapter);		
		return adapter;
		}
}
