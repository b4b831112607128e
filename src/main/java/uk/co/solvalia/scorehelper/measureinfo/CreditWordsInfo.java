/*
 * Stores one credit text item with its category code and font size, and passes the DOM node to
 * NodeInfo. The category is one of the Integer constants below and is held boxed, so it can also
 * be null.
 */
package uk.co.solvalia.scorehelper.measureinfo;

import org.w3c.dom.Node;

/**
 * Encapsulates the contents of a credit-words element.
 */
public class CreditWordsInfo extends NodeInfo {
	
	public static final Integer PAGE_NUMBER = 1;
	public static final Integer TITLE = 2;
	public static final Integer SUBTITLE = 3;
	public static final Integer COMPOSER = 4;
	public static final Integer ARRANGER = 5;
	public static final Integer LYRICIST = 6;
	public static final Integer RIGHTS = 7;
	
	/**
	 * Both this field and the constants are Integer objects, so comparing their values goes
	 * through equals.
	 */
	private Integer type;
	private String text;
	private int fontSize;
	
	public CreditWordsInfo(Node node, Integer type, String text, int fontSize) {
		super(node);
		this.type = type;
		this.text = text;
		this.fontSize = fontSize;
	}
	
	@Override
	public void printInfo() {
		
	}
	
	public int getFontSize() { return fontSize; }
	
	public String getText() { return text; }
	
	public Integer getType() { return type; }
}
