package uk.co.solvalia.scorehelper.measureinfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Walks a clef's voices column by column through per-voice iterators. The clef's own voice map is
 * left untouched.
 */
public class ClefIterator {
	
	/** Map of VoiceIterators **/
	private Map<Integer,VoiceIterator> voiceIteratorsMap;

	public ClefIterator(Map<Integer,VoiceIterator> voiceIteratorsMap) {
		this.voiceIteratorsMap = voiceIteratorsMap;
	}

	/**
	 * Get all of the notes/rests from all voices that are at the same measure tick.
	 * The caller will create a column with the notes/rests.
	 * 
	 * @return List of notes/rests at a measure tick (or null if no notes/rests)
	 */
	public List<List<ChordInfo>> getNextChords() {
		int lowestTick = -1;
		VoiceIterator lowestVoice = null;
		List<List<ChordInfo>> lowestChords = null;
		for (Integer key : voiceIteratorsMap.keySet()) {
			VoiceIterator voice = voiceIteratorsMap.get(key);
			List<ChordInfo> chords = voice.getNextChords();
			if (chords != null && chords.size() > 0) {
				int tick = chords.get(0).getMeasureTick();
				// The first voice with chords always sets the baseline. Later voices replace it
				// only with a strictly lower tick, or join it on an equal tick.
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
		// Null, not an empty list, when every voice is exhausted.
		return lowestChords;
	}
	
	public void incUnusedChordIndex(int tick) {
		for (VoiceIterator voiceIterator : voiceIteratorsMap.values()) {
			voiceIterator.incUnusedChordIndex(tick);
		}
	}
	
	public void reset() {
		for (VoiceIterator voiceIterator : voiceIteratorsMap.values()) {
			voiceIterator.reset();
		}
	}
}
