package uk.co.solvalia.scorehelper.measureinfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class for storing contents of a clef in a measure.
 */
public class ClefHelper {
	
	public static final String LOG_TAG = "ScoreHelper";
	
	// member variables
	private List<AttributeInfo> attrInfos = new ArrayList<AttributeInfo>();
	/**
	 * Keyed by voice number. HashMap iteration order is unspecified, so anything that needs voice
	 * order must sort the keys, as getVoiceHelpers does.
	 */
	private Map<Integer,VoiceHelper> voices = new HashMap<Integer,VoiceHelper>();
	
	// member variables that are used during rendering
	private int clefNumber;
	/**
	 * Set back to 0 by resetRenderVars and only ever advanced by incUnusedAttrIndex.
	 */
	private int unusedAttrIndex = 0;
	private VoiceHelper lowestTickVoiceHelper;
	
	/**
	 * @param clefNumber The clef's number
	 */
	public void setClefNumber(int clefNumber) {
		this.clefNumber = clefNumber;
	}
	
	/**
	 * @return The clef's number.
	 */
	public int getClefNumber() { return clefNumber; }
	
	/**
	 * Add a NodeInfo instance (a NoteInfo instance can be a chord or rest).
	 * @param tick The measure tick of the node
	 * @param node The NodeInfo instance to be added
	 */
	public void addNode(int tick, NodeInfo node) {
		// Nodes that are neither NoteInfo nor AttributeInfo are silently dropped.
		if (node instanceof NoteInfo) {
			NoteInfo noteInfo = (NoteInfo)node;
        	noteInfo.setMeasureTick(tick);
        	// notes are grouped by their voice number
        	int voice = noteInfo.getVoiceNum();
        	VoiceHelper voiceHelper = voices.get(voice);
        	// A VoiceHelper is created on the first note of a voice, so every entry in voices
        	// holds at least one note.
        	if (voiceHelper == null) {
        		voiceHelper = new VoiceHelper();
        		voices.put(voice, voiceHelper);
        	}
        	voiceHelper.addNode(tick, noteInfo);
		} else if (node instanceof AttributeInfo) {
			AttributeInfo attrInfo = (AttributeInfo)node;
			attrInfo.setMeasureTick(tick);
			attrInfos.add((AttributeInfo)node);
		}
	}
	
	/**
	 * @return The first attribute info, or null if none.
	 */
	public AttributeInfo getFirstAttributeInfo() {
		return (attrInfos.size() > 0) ? attrInfos.get(0) : null;
	}
	
	/**
	 * @return Attribute info for initial key signature, or null if none.
	 */
	public AttributeInfo getInitKeySignatureAttr() {
		AttributeInfo result = null;
		for (AttributeInfo info : attrInfos) {
			// Only attributes at tick 0 count, and the first one added wins when several match.
			if (info.getMeasureTick() == 0 && !info.getKeySignatures().isEmpty()) {
				result = info;
				break;
			}
		}
		return result;
	}
	
	/**
	 * @return Attribute info for initial time signature, or null if none.
	 */
	public AttributeInfo getInitTimeSignatureAttr() {
		AttributeInfo result = null;
		for (AttributeInfo info : attrInfos) {
			if (info.getMeasureTick() == 0 && !info.getTimeSignatures().isEmpty()) {
				result = info;
				break;
			}
		}
		return result;
	}
	
	/**
	 * @return Attribute info for initial transposition, or null if none.
	 */
	public AttributeInfo getInitTransposeAttr() {
		AttributeInfo result = null;
		for (AttributeInfo info : attrInfos) {
			if (info.getMeasureTick() == 0 && info.getTransposeInfo() != null) {
				result = info;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Get all of the attributes at a measure tick, so multiple instances
	 * of AttributeInfo could be returned.
	 * @param tick The measure tick
	 * @return List of attribute infos at a tick, or empty list if no attributes
	 */
	public Collection<AttributeInfo> getNextAttr(int tick) {
		// Returns a new list on each call, in insertion order, and an empty list rather than null
		// when nothing is at the tick.
		Collection<AttributeInfo> results = new ArrayList<AttributeInfo>();
		for (AttributeInfo attr : attrInfos) {
			if (attr.getMeasureTick() == tick) {
				results.add(attr);
			}
		}
		return results;
	}
	
	/**
	 * Get all of the notes/rests from all voices that are at the same measure tick.
	 * The caller will create a column with the notes/rests.
	 * @return List of notes/rests at a measure tick (or null if no notes/rests)
	 */
	public List<List<ChordInfo>> getNextChords() {
		// The -1 is never compared, because the first voice with chords is taken through the
		// lowestVoice == null test. Voices tied at the lowest tick are all collected, in HashMap
		// order rather than voice order. For example, voice 1 at tick 0 and voice 2 at tick 480
		// give only voice 1's list.
		int lowestTick = -1;
		VoiceHelper lowestVoice = null;
		List<List<ChordInfo>> lowestChords = null;
		for (Integer key : voices.keySet()) {
			VoiceHelper voice = voices.get(key);
			List<ChordInfo> chords = voice.getNextChords();
			if (chords != null && chords.size() > 0) {
				int tick = chords.get(0).getMeasureTick();
				if (lowestVoice == null || tick < lowestTick) {
					lowestVoice = voice;
					lowestTick = tick;
					lowestChords = new ArrayList<List<ChordInfo>>();
					lowestChords.add(chords);
				} else if (tick == lowestTick) {
					lowestChords.add(chords);
				}
			}
		}
		
		// Among tied voices this keeps the first one met in map iteration. It is left null when no
		// voice has chords.
		lowestTickVoiceHelper = lowestVoice;
		return lowestChords;
	}
	
	/**
	 * Increments the unused attribute index.
	 */
	public void incUnusedAttrIndex() {
		unusedAttrIndex++;
	}
	
	/**
	 * Increments the unused chord index for all voices.
	 * @param tick The measure tick of the elements to skip
	 */
	public void incUnusedIndex(int tick) {
		for (VoiceHelper voiceHelper : voices.values()) {
			voiceHelper.incUnusedIndex(tick);
		}
	}
	
	/**
	 * Resets render variables (call before rendering)
	 */
	public void resetRenderVars() {
		lowestTickVoiceHelper = null;
		unusedAttrIndex = 0;
		for (Integer key : voices.keySet()) {
			VoiceHelper voice = voices.get(key);
			voice.resetRenderVars();
		}
	}
	
	/**
	 * @return List of the clef's voice helpers, sorted by voice number
	 */
	public List<VoiceHelper> getVoiceHelpers() {
		Set<Integer> keysSet = voices.keySet();
		List<Integer> keysList = new ArrayList<Integer>(keysSet);
		Collections.sort(keysList);
		List<VoiceHelper> voicesList = new ArrayList<VoiceHelper>(keysList.size());
		for (Integer key : keysList) {
			voicesList.add(voices.get(key));
		}
		return voicesList;
	}
	
	/**
	 * Sets whether rests should be rendered in treble or bass portion of the clef.
	 */
	public void setRestVoiceFlags() {
		int voiceFlag = 0;
		List<VoiceHelper> voices = this.getVoiceHelpers();	// in order of voice number
		// One voice gets flag 0. Otherwise the lowest voice number gets 1 and every later voice
		// gets 2, so voices 1, 2 and 5 get 1, 2 and 2. With no voices nothing is set.
		if (voices.size() == 1) {
			// just use the only voice
			voices.get(0).setRestVoiceFlags(voiceFlag);
		} else {
			// first voice gets flag 1, all following voices get flag 2
			voiceFlag = 1;
			for (VoiceHelper voice : voices) {
				voice.setRestVoiceFlags(voiceFlag);
				voiceFlag = 2;
			}
		}
	}
	
	/**
	 * @return The number of voices
	 */
	public int getNumVoices() {
		return voices.size();
	}
	
	/**
	 * Print the clef info: attributes first, then voices in order of voice number.
	 */
	public void printClefInfo() {
		for (AttributeInfo attrInfo : attrInfos) {
			attrInfo.printInfo();
		}
		Set<Integer> keys = voices.keySet();
		List<Integer> sortedKeys = new ArrayList<Integer>();
		sortedKeys.addAll(keys);
		Collections.sort(sortedKeys);
		for (Integer i : sortedKeys) {
			VoiceHelper voiceHelper = voices.get(i);
			voiceHelper.printInfo();
		}
	}
	
	/**
	 * Each call builds fresh VoiceIterators, so separate ClefIterators do not share position.
	 */
	public ClefIterator iterator() {
		Map<Integer,VoiceIterator> voiceIterators = new HashMap<Integer,VoiceIterator>();
		
		Set<Integer> voiceKeys = voices.keySet();
		for (Integer voiceNum : voiceKeys) {
			voiceIterators.put(voiceNum, voices.get(voiceNum).iterator());
		}
		
		return new ClefIterator(voiceIterators);
	}
}
