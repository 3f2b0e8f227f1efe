/*
 * Renders each SMSData into the row layout and bolds every occurrence of each search word in the
 * body. The words are compiled once in the constructor, and getView reuses any row the list passes
 * back.
 */
package com.RalreZo;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows each search hit as sender, body and date, with the searched words in bold in the body.
 */
public class ListAdapter extends ArrayAdapter<SMSData>
{
	private final Pattern[] words;

	public ListAdapter(Context context, List<SMSData> items, String[] words)
	{
		super(context, R.layout.row, items);
		this.words = new Pattern[words.length];
		// Pattern.quote makes each word match literally, so a dot or bracket in a query is not
		// regex syntax; UNICODE_CASE extends the case folding to non-ASCII letters.
		for (int i = 0; i < words.length; i++)
			this.words[i] = Pattern.compile(Pattern.quote(words[i]), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}

	@Override
	public View getView(int position, View row, ViewGroup parent)
	{
		if (row == null)
			row = LayoutInflater.from(getContext()).inflate(R.layout.row, parent, false);
		SMSData sms = getItem(position);
		SpannableString body = new SpannableString(sms.getBody());
		// Each word is matched on its own with no word boundaries, so "office" is bolded even
		// inside "postoffice"; office and tomorrow in "Meeting at the office tomorrow morning"
		// give two spans.
		for (Pattern word : words)
		{
			Matcher m = word.matcher(body);
			while (m.find())
				body.setSpan(new StyleSpan(Typeface.BOLD), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		((TextView)row.findViewById(R.id.sender)).setText(sms.getSenderName());
		((TextView)row.findViewById(R.id.body)).setText(body);
		((TextView)row.findViewById(R.id.date)).setText(sms.getSentDate());
		return row;
	}
}
