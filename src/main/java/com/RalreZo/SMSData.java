/*
 * Plain holder of one message's fields, filled through setters, whose only logic is compareTo.
 * Nothing here checks or derives a value, so a field stays null until it is set.
 */
package com.RalreZo;

/**
 * One message as the activity lists it. Search hits sort by priority, lower first: exact-phrase
 * hits (-1) before keyword hits (0); equal priorities keep their load order.
 */
public class SMSData implements Comparable<SMSData>
{
	private String id;
	private String number;
	private String senderName;
	private String body;
	private String sentDate;
	private String type;
	private String combinedContent;
	private int containsNumber;
	/**
	 * Stays 0, the keyword-hit value, unless setSortPriority is called.
	 */
	private int sortPriority;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getNumber()
	{
		return number;
	}

	public void setNumber(String number)
	{
		this.number = number;
	}

	public String getSenderName()
	{
		return senderName;
	}

	public void setSenderName(String senderName)
	{
		this.senderName = senderName;
	}

	public String getBody()
	{
		return body;
	}

	public void setBody(String body)
	{
		this.body = body;
	}

	public String getSentDate()
	{
		return sentDate;
	}

	public void setSentDate(String sentDate)
	{
		this.sentDate = sentDate;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getCombinedContent()
	{
		return combinedContent;
	}

	public void setCombinedContent(String combinedContent)
	{
		this.combinedContent = combinedContent;
	}

	public void setContainsNumber(int containsNumber)
	{
		this.containsNumber = containsNumber;
	}

	public void setSortPriority(int sortPriority)
	{
		this.sortPriority = sortPriority;
	}

	@Override
	public int compareTo(SMSData other)
	{
		// Integer.compare avoids the overflow that subtracting extreme priorities could cause;
		// only sortPriority counts, so two messages of priority 0 compare as equal whatever their
		// text.
		return Integer.compare(sortPriority, other.sortPriority);
	}
}
