package uk.co.solvalia.scorehelper.musicxml;

public class MusicXMLParseException extends Exception
{
	/**
	 * Predefined detail messages to pass to the constructor.
	 */
	public static final String NOT_MUSICXML = "Not MusicXML";
	public static final String FAILED_XSLT = "Failed XSLT";
	
	/**
	 * @param message the detail message for this exception
	 */
	public MusicXMLParseException(String message)
	{
		super(message);
	}
}
