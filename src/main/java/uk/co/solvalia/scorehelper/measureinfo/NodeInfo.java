package uk.co.solvalia.scorehelper.measureinfo;

import org.w3c.dom.Node;

/**
 * Base of the items made from the child nodes of a measure (and of credits, parts and
 * transpositions). x, y and the measure tick are runtime fields: they stay 0 until layout or the
 * part helpers set them.
 */
public abstract class NodeInfo {
	
	private Node node;
	
	// Runtime fields
	private int x;
	private int y;
	private int measureTick;
	
	public NodeInfo(Node node) {
		this.node = node;
	}
	
	public Node getNode() { return node; }
	
	public int getX() { return x; }
	
	public void setX(int x) { this.x = x; }
	
	public int getY() { return y; }
	
	public void setY(int y) { this.y = y; }
	
	public int getMeasureTick() { return measureTick; }
	
	public void setMeasureTick(int measureTick) { this.measureTick = measureTick; }
	
	public abstract void printInfo();
}
