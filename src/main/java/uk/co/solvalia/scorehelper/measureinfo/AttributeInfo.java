package uk.co.solvalia.scorehelper.measureinfo;

import android.util.Log;

import java.util.List;

import org.w3c.dom.Node;

/**
 * Encapsulates the contents of an attributes element. The lists are stored as passed and may be
 * null, as in the divisions-only entries that PartHelper makes.
 */
public class AttributeInfo extends NodeInfo {
	
	public static final String LOG_TAG = "ScoreHelper";
	
	private int partNum;
	private Integer divisions;
	private List<ClefInfo> clefs;
	private List<KeyInfo> keySignatures;
	private List<TimeInfo> timeSignatures;
	private TransposeInfo transposeInfo;
	
	public AttributeInfo(Node node, int partNum, Integer divisions, List<ClefInfo> clefs,
			List<KeyInfo> keySignatures, List<TimeInfo> timeSignatures, TransposeInfo transposeInfo) {
		super(node);
		this.partNum = partNum;
		this.divisions = divisions;
		this.clefs = clefs;
		this.keySignatures = keySignatures;
		this.timeSignatures = timeSignatures;
		this.transposeInfo = transposeInfo;
	}
	
	public int getPartNum() { return partNum; }
	
	public Integer getDivisions() { return divisions; }
	
	public List<ClefInfo> getClefs() { return clefs; }
	
	public List<KeyInfo> getKeySignatures() { return keySignatures; }
	
	public List<TimeInfo> getTimeSignatures() { return timeSignatures; }
	
	public TransposeInfo getTransposeInfo() { return transposeInfo; }

	@Override
	public void printInfo() {
		Log.d(LOG_TAG, "AttributeInfo part[" + partNum + "] tick[" + getMeasureTick() + "] divisions["
				+ divisions + "] clefs" + clefs + " keys" + keySignatures + " times" + timeSignatures
				+ " " + transposeInfo);
	}
}
