/*
 * Checked exception whose four constructors pass an optional message and optional cause straight
 * to Exception, so callers must catch or declare it.
 */
package uk.co.solvalia.scorehelper.musicxml;

public class MusicXMLFormatException extends Exception
{
	
	public MusicXMLFormatException()
	{
		super();
	}
	
	public MusicXMLFormatException(String detailMessage)
	{
		super(detailMessage);
	}
	
	/**
	 * With only a cause, Exception uses the cause's toString as the message, or null when the
	 * cause is null.
	 */
	public MusicXMLFormatException(Throwable throwable)
	{
		super(throwable);
	}
	
	public MusicXMLFormatException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}	
	
}
