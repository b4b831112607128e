package uk.co.solvalia.scorehelper.measureinfo;

import org.w3c.dom.Node;

import uk.co.solvalia.util.SafeParser;

/**
 * Encapsulates the contents of a barline element, with its strings turned into codes:
 * location -1 left, 0 middle, 1 right (the default); bar style 0 none, 1 regular, 2 dotted,
 * 3 dashed, 4 heavy, 5 light-light, 6 light-heavy, 7 heavy-light, 8 heavy-heavy (any other
 * style counts as 1); repeat -1 backward, 1 forward, 0 none; ending type 1 start, 2 stop,
 * 3 discontinue, 0 none.
 */
public class BarlineInfo extends NodeInfo {
	
	private int location;
	private int barStyle;
	private boolean segno;
	private boolean coda;
	private boolean fermata;
	private int repeat;
	private int endingType;
	private String endingText;
	private String endingNumberText;
	
	public BarlineInfo(Node node, String location, String barStyle, boolean segno, boolean coda,
			boolean fermata, String repeat, String endingType, String endingText, String endingNumberText) {
		super(node);
		if ("left".equals(location)) {
			this.location = -1;
		} else if ("middle".equals(location)) {
			this.location = 0;
		} else {
			this.location = 1;
		}
		
		if ("none".equals(barStyle)) {
			this.barStyle = 0;
		} else if ("dotted".equals(barStyle)) {
			this.barStyle = 2;
		} else if ("dashed".equals(barStyle)) {
			this.barStyle = 3;
		} else if ("heavy".equals(barStyle)) {
			this.barStyle = 4;
		} else if ("light-light".equals(barStyle)) {
			this.barStyle = 5;
		} else if ("light-heavy".equals(barStyle)) {
			this.barStyle = 6;
		} else if ("heavy-light".equals(barStyle)) {
			this.barStyle = 7;
		} else if ("heavy-heavy".equals(barStyle)) {
			this.barStyle = 8;
		} else {
			this.barStyle = 1;
		}
		
		this.segno = segno;
		this.coda = coda;
		this.fermata = fermata;
		
		if ("backward".equals(repeat)) {
			this.repeat = -1;
		} else if ("forward".equals(repeat)) {
			this.repeat = 1;
		}
		
		if ("start".equals(endingType)) {
			this.endingType = 1;
		} else if ("stop".equals(endingType)) {
			this.endingType = 2;
		} else if ("discontinue".equals(endingType)) {
			this.endingType = 3;
		}
		
		this.endingText = endingText;
		this.endingNumberText = endingNumberText;
	}
	
	public int getLocation() { return location; }
	
	public int getBarStyle() { return barStyle; }
	
	public boolean isSegno() { return segno; }
	
	public boolean isCoda() { return coda; }
	
	public boolean isFermata() { return fermata; }
	
	public int getRepeat() { return repeat; }
	
	public int getEndingType() { return endingType; }
	
	public String getEndingText() { return endingText; }
	
	/**
	 * The lowest of the ending numbers, which are separated by commas or spaces: "1, 2" gives 1.
	 * Returns 0 when the barline has no ending.
	 */
	public int getLowestVolta() {
		int lowestVolta = 0;
		if (endingNumberText != null) {
			boolean first = true;
			for (String number : endingNumberText.trim().split("[,\\s]+")) {
				int volta = SafeParser.parseInt(number);
				if (first || volta < lowestVolta) {
					lowestVolta = volta;
					first = false;
				}
			}
		}
		return lowestVolta;
	}

	@Override
	public void printInfo() {
		
	}
}
