/*
 * Bundles every setting parsed from one direction element (coda and segno marks, dynamics, wedges,
 * words, octave shifts, pedals, metronome, rehearsal and tempo) into one object. The constructor
 * sets every field in a single call, the class offers getters only, and the DOM node goes to
 * NodeInfo.
 */
package uk.co.solvalia.scorehelper.measureinfo;

import java.math.BigDecimal;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Encapsulates the contents of a direction information element.
 */
public class DirectionInfo extends NodeInfo {
	
	/**
	 * Each magnitude matches the interval in its name. The upward 15ma and 8va forms are negative,
	 * the downward 8vb and 15mb forms are positive, and zero ends the shift.
	 */
	public static final int OCTAVE_SHIFT_15MA = -15;
	public static final int OCTAVE_SHIFT_8VA = -8;
	public static final int OCTAVE_SHIFT_STOP = 0;
	public static final int OCTAVE_SHIFT_8VB = 8;
	public static final int OCTAVE_SHIFT_15MB = 15;
	
	/**
	 * These follow the same sign pattern as the octave codes: diminuendo is -1, crescendo is 1,
	 * and 0 ends the wedge.
	 */
	public static final int WEDGE_DIM = -1;
	public static final int WEDGE_STOP = 0;
	public static final int WEDGE_CRESC = 1;
	
	public static final int PEDAL_STOP = 0;
	public static final int PEDAL_START = 1;
	public static final int PEDAL_CHANGE = 2;
	public static final int PEDAL_CONTINUE = 3;
	
	private boolean coda;
	private boolean segno;
	private List<String> dynamics;
	private boolean eyeglasses;
	/**
	 * wedgeType, octaveShift and pedalType are boxed so that null can mark a setting that is
	 * absent. Unboxing one of them without a null check throws NullPointerException.
	 */
	private Integer wedgeType;
	private List<String> words;
	private Integer octaveShift;
	private Integer pedalType;
	private boolean pedalLine;
	private int staffNum = 1;
	private MetronomeInfo metronomeInfo;
	private String rehearsal;
	private BigDecimal tempo;
	
	public DirectionInfo(Node node, boolean coda, boolean segno, List<String> dynamics,
			boolean eyeglasses, Integer wedgeType, List<String> words, Integer octaveShift,
			Integer pedalType, boolean pedalLine, int staffNum, MetronomeInfo metronomeInfo,
			String rehearsal, BigDecimal tempo) {
		
		super(node);
		this.coda = coda;
		this.segno = segno;
		// The dynamics and words lists are kept as the references passed in, so later changes made
		// by the caller show through the getters.
		this.dynamics = dynamics;
		this.eyeglasses = eyeglasses;
		this.wedgeType = wedgeType;
		this.words = words;
		this.octaveShift = octaveShift;
		this.pedalType = pedalType;
		this.pedalLine = pedalLine;
		this.staffNum = staffNum;
		this.metronomeInfo = metronomeInfo;
		this.rehearsal = rehearsal;
		this.tempo = tempo;
	}
	
	public void printInfo() {
		
	}
	
	public boolean isCoda() { return coda; }
	
	public boolean isSegno() { return segno; }
	
	public List<String> getDynamics() { return dynamics; }
	
	public boolean isEyeglasses() { return eyeglasses; }
	
	public Integer getWedgeType() { return wedgeType; }
	
	public List<String> getWords() { return words; }
	
	public Integer getOctaveShift() { return octaveShift; }
	
	public Integer getPedalType() { return pedalType; }
	
	public boolean isPedalLine() { return pedalLine; }
	
	public int getStaffNum() { return staffNum; }
	
	public MetronomeInfo getMetronomeInfo() { return metronomeInfo; }
	
	public String getRehearsal() { return rehearsal; }
	
	public BigDecimal getTempo() { return tempo; }
}
