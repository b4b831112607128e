/*
 * Holds a part's name, abbreviation and MIDI instruments keyed by string, with the DOM node passed
 * on to NodeInfo.
 */
package uk.co.solvalia.scorehelper.measureinfo;

import java.util.Map;

import org.w3c.dom.Node;

public class PartInfo extends NodeInfo {
    private String partName;
    private String partAbbreviation;
    private Map<String, MidiInstrumentInfo> instrumentMap;

    public PartInfo(Node node, String partName, String partAbbreviation, Map<String, MidiInstrumentInfo> instrumentMap) {
        super(node);
        this.partName = partName;
        this.partAbbreviation = partAbbreviation;
        this.instrumentMap = instrumentMap;
    }

    public String getPartName() {
        return partName;
    }

    public String getPartAbbreviation() {
        return partAbbreviation;
    }

    public Map<String, MidiInstrumentInfo> getInstrumentMap() {
        return instrumentMap;
    }

    /**
     * printInfo has an empty body, so a part prints nothing.
     */
    @Override
    public void printInfo() {

    }
}
