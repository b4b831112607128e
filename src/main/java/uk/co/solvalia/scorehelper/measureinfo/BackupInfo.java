package uk.co.solvalia.scorehelper.measureinfo;

import org.w3c.dom.Node;

/**
 * A backup element: the number of divisions to move back within the measure.
 */
public class BackupInfo extends NodeInfo {
	
	private int duration;
	
	public BackupInfo(Node node, int duration) {
		super(node);
		this.duration = duration;
	}
	
	public int getDuration() { return duration; }

	@Override
	public void printInfo() {
		
	}
}
