package uk.co.solvalia.scorehelper.measureinfo;

import java.util.List;

/**
 * Encapsulates the rendering items specified for a measure.
 */
public class MeasureInfo {
	
	// member variables
	private int measureNum;
	private int measuredWidth;
	private int requiredWidth;
	private int spacersWidth;
	private List<PartHelper> parts;
	
	public MeasureInfo(int measureNum, List<PartHelper> parts) {
		this.measureNum = measureNum;
		this.parts = parts;
	}
	
	public int getMeasureNum() { return this.measureNum; }
	
	public int getMeasuredWidth() {
		return measuredWidth;
	}
	
	public void setMeasuredWidth(int measuredWidth) {
		this.measuredWidth = measuredWidth;
	}
	
	public int getSpacersWidth() {
		return spacersWidth;
	}
	
	public void setSpacersWidth(int spacersWidth) {
		this.spacersWidth = spacersWidth;
	}
	
	/** @return The width required for the measure */
	public int getRequiredWidth() {
		return requiredWidth;
	}
	
	/**
	 * @param requiredWidth The required width 
	 */
	public void setRequiredWidth(int requiredWidth) {
		this.requiredWidth = requiredWidth;
	}
	
	/**
	 * Returns the scaling factor to be applied to spacers so that the measure
	 * can be made to match the required width.
	 */
	public float getSpacersScale() {
		// Spacers absorb all of the gap between required and measured width. With measured 300,
		// required 400 and spacers 50, the result is (50 + 100) / 50 = 3.0. A spacersWidth of 0
		// gives Infinity or NaN, not an exception.
		float extraSpace = (float)requiredWidth - (float)measuredWidth;
		return ((float)spacersWidth + extraSpace) / (float)spacersWidth;
	}
	
	public List<PartHelper> getParts() {
		return parts;
	}
	
	public void resetRenderVars() {
		for (PartHelper part : parts) {
			part.resetRenderVars();
		}
	}
	
	public int getEndOfMeasureTick() {
		// Longest part wins. With no parts the result is 0.
		int endOfMeasureTick = 0;
		for (PartHelper part : parts) {
			endOfMeasureTick = Math.max(endOfMeasureTick, part.getEndOfMeasureTick());
		}
		return endOfMeasureTick;
	}
}
