/*
 * Holds a MIDI channel and program plus an optional unpitched value, all fixed at construction.
 */
package uk.co.solvalia.scorehelper.measureinfo;

/**
 * Encapsulates the contents of a midi instrument information element.
 */
public class MidiInstrumentInfo {
	
	private int midiChannel;
	private int midiProgram;
	/**
	 * This field is boxed so that null can mean no unpitched value was given. Channel and program
	 * are always present as plain ints.
	 */
	private Integer midiUnpitched;
	
	public MidiInstrumentInfo(int midiChannel, int midiProgram, Integer midiUnpitched) {
		this.midiChannel = midiChannel;
		this.midiProgram = midiProgram;
		this.midiUnpitched = midiUnpitched;
	}
	
	public int getMidiChannel() {
		return midiChannel;
	}
	
	public int getMidiProgram() {
		return midiProgram;
	}
	
	public Integer getMidiUnpitched() {
		return midiUnpitched;
	}
}
