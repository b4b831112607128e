/*
 * Holds the duration and the optional staff and voice numbers of one forward entry, and hands the
 * DOM node to NodeInfo. staffNum and voiceNum are boxed and may be null, unlike duration.
 */
package uk.co.solvalia.scorehelper.measureinfo;

import org.w3c.dom.Node;

public class ForwardInfo extends NodeInfo {
	
	private int duration;
	private Integer staffNum;
	private Integer voiceNum;
	
	public ForwardInfo(Node node, int duration, Integer staffNum, Integer voiceNum) {
		super(node);
		this.duration = duration;
		this.staffNum = staffNum;
		this.voiceNum = voiceNum;
	}
	
	public int getDuration() { return duration; }
	
	public Integer getStaffNum() { return staffNum; }
	
	public Integer getVoiceNum() { return voiceNum; }

	@Override
	public void printInfo() {
		
	}
}
