/*
 * Holds a metronome mark's beat unit, dotted flag and per-minute value, all fixed at construction.
 */
package uk.co.solvalia.scorehelper.measureinfo;

/**
 * Encapsulates the contents of a metronome information element.
 */
public class MetronomeInfo {
	
	private int metronomeBeatUnit;
	private boolean metronomeDotted;
	/**
	 * This value is kept as text and not parsed, so any content from the source passes through
	 * unchanged and callers must convert it themselves.
	 */
	private String metronomePerMinute;
	
	public MetronomeInfo(int metronomeBeatUnit, boolean metronomeDotted, 
			String metronomePerMinute) {
		this.metronomeBeatUnit = metronomeBeatUnit;
		this.metronomeDotted = metronomeDotted;
		this.metronomePerMinute = metronomePerMinute;
	}
	
	public int getMetronomeBeatUnit() {
		return metronomeBeatUnit;
	}

	public boolean isMetronomeDotted() {
		return metronomeDotted;
	}

	public String getMetronomePerMinute() {
		return metronomePerMinute;
	}
}
