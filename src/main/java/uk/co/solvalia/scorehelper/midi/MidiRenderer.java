/*
 * Turns a score held as lines of measures, each with per-part chords, barlines and directions,
 * into a MIDI Sequence with one track per part. createMidiSequence fixes the tick resolution and
 * opening tempo, has createTracks write each track's setup events, then runs processMeasureLines
 * once per pass. Each pass plays from a start point until a repeat, D.C., D.S., To Coda or Fine
 * mark stops it, and the returned PlayState chooses the next pass and carries the running tick on.
 * Note-ons go straight into the tracks, while sounding notes wait in currentNotesMap until
 * processNoteEnds writes their note-offs.
 */
package uk.co.solvalia.scorehelper.midi;

import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

import uk.co.solvalia.scorehelper.measureinfo.BarlineInfo;
import uk.co.solvalia.scorehelper.measureinfo.ChordInfo;
import uk.co.solvalia.scorehelper.measureinfo.DirectionInfo;
import uk.co.solvalia.scorehelper.measureinfo.MeasureInfo;
import uk.co.solvalia.scorehelper.measureinfo.MidiInstrumentInfo;
import uk.co.solvalia.scorehelper.measureinfo.NoteInfo;
import uk.co.solvalia.scorehelper.measureinfo.PartHelper;
import uk.co.solvalia.scorehelper.measureinfo.PartInfo;
import uk.co.solvalia.scorehelper.measureinfo.PartIterator;
import uk.co.solvalia.scorehelper.measureinfo.TimeInfo;
import uk.co.solvalia.scorehelper.measureinfo.TransposeHelper;
import uk.co.solvalia.scorehelper.measureinfo.TransposeInfo;
import uk.co.solvalia.scorehelper.musicxml.MusicXMLFormatException;
import uk.co.solvalia.sound.midi.InvalidMidiDataException;
import uk.co.solvalia.sound.midi.MetaMessage;
import uk.co.solvalia.sound.midi.MidiEvent;
import uk.co.solvalia.sound.midi.Sequence;
import uk.co.solvalia.sound.midi.ShortMessage;
import uk.co.solvalia.sound.midi.Track;

/**
 * A renderer keeps currentNotesMap between processMeasureLines passes, so a note still held at the
 * end of one pass is ended in the next; entries leave the map only when createNoteEndEvents writes
 * their note-off.
 */
public class MidiRenderer {

    public static final String LOG_TAG = "ScoreHelper";

    /**
     * Notes now sounding, keyed by getCurrentNotesMapKey as part number, underscore, MIDI note
     * number (part 1 middle C is "1_60"). Each holder keeps its channel, tie state and an end tick
     * already multiplied by the tick multiplier, so at most one note per pitch per part is open at
     * a time.
     */
    private Map<String,MidiNoteHolder> currentNotesMap = new HashMap<String,MidiNoteHolder>();

    /**
     * Used only when speedFactor is not 1 and the score's first measure has no tempo; with
     * speedFactor 1 and no score tempo, no opening tempo event is written at all.
     */
    public static final int DEFAULT_TEMPO_BPM = 120;
    public static final int CROTCHETS = 4;

    /**
     * Caps the passes in createMidiSequence. Every repeat, D.C., D.S. or To Coda jump costs one
     * pass, so a cycle of stop reasons ends after 30 passes with whatever has been written so far.
     */
    public static final int MAX_LOOP_COUNT = 30;
    /**
     * Scores with fewer divisions per crotchet than this get a tick multiplier. Without it the
     * staccato and grace-note lengths, a sixteenth of a crotchet in integer ticks, would round to
     * nothing: at 4 divisions 4/16 is 0, while the multiplier 12 gives 48 ticks and 48/16 = 3.
     */
    public static final int MIN_MIDI_TICKS_PER_CROTCHET = 48;


    // MIDI
    public static final int MIDI_NOTES_PER_OCTAVE = 12;
    /**
     * MIDI note numbers of the naturals in octave 0. C0 is 12, so C4 is 12 + 4 * 12 = 60, and the
     * other steps sit the usual whole or half steps above C.
     */
    public static final int MIDI_C0 = 12;
    public static final int MIDI_D0 = 14;
    public static final int MIDI_E0 = 16;
    public static final int MIDI_F0 = 17;
    public static final int MIDI_G0 = 19;
    public static final int MIDI_A0 = 21;
    public static final int MIDI_B0 = 23;

    /**
     * Upper-case step letter, A to G, to its octave-0 note number; getMidiNoteNumber adds the
     * octave and the alteration.
     */
    private static final Map<String, Integer> MIDI_NOTE_MAP;
    /**
     * Dynamic marking text to note-on velocity, rising by 16 per step from ppp = 16 to ff = 112,
     * with fff at the MIDI maximum 127. A marking not in the map leaves the part's velocity
     * unchanged.
     */
    private static final Map<String, Integer> MIDI_VELOCITY_MAP;

    /**
     * Value for General MIDI controller 10 (pan); 64 is the middle of the 0 to 127 range.
     */
    public static final int PAN_CENTRE = 64;
    /**
     * Send levels for controllers 91 (reverb) and 93 (chorus), written once per track by
     * createTracks.
     */
    public static final int REVERB_LEVEL = 30;
    public static final int CHORUS_LEVEL = 30;

    /**
     * Values of createMidiSequence's repeats argument. REPEAT_ALL takes backward repeats and picks
     * voltas by pass; REPEAT_FIRST never repeats and skips volta 2 material; REPEAT_SECOND never
     * repeats and skips volta 1 material. Every D.C. or D.S. jump turns REPEAT_ALL into
     * REPEAT_SECOND.
     */
    public static final int REPEAT_ALL = 0;
    public static final int REPEAT_FIRST = 1;
    public static final int REPEAT_SECOND = 2;

    static {
        Map<String, Integer> noteMap = new HashMap<String, Integer>();
        noteMap.put("A", MIDI_A0);
        noteMap.put("B", MIDI_B0);
        noteMap.put("C", MIDI_C0);
        noteMap.put("D", MIDI_D0);
        noteMap.put("E", MIDI_E0);
        noteMap.put("F", MIDI_F0);
        noteMap.put("G", MIDI_G0);
        MIDI_NOTE_MAP = Collections.unmodifiableMap(noteMap);

        Map<String, Integer> velocityMap = new HashMap<String, Integer>();
        velocityMap.put("ppp", 16);
        velocityMap.put("pp", 32);
        velocityMap.put("p", 48);
        velocityMap.put("mp", 64);
        velocityMap.put("mf", 80);
        velocityMap.put("f", 96);
        velocityMap.put("ff", 112);
        velocityMap.put("fff", 127);
        MIDI_VELOCITY_MAP = Collections.unmodifiableMap(velocityMap);
    }

    /**
     * partInfos and initTranspositions are read by part index, in the order measure.getParts()
     * lists the parts. transposeSemitones is added after each part's own transposition,
     * speedFactor scales the opening tempo and every later tempo mark, and repeats is one of the
     * REPEAT_ constants. Throws MusicXMLFormatException when a D.S. or To Coda jump finds no segno
     * or coda in the score.
     */
    public Sequence createMidiSequence(
            List<PartInfo> partInfos,
            List<TransposeInfo> initTranspositions,
            List<List<TimeInfo>> initTimeSignatures,
            List<List<MeasureInfo>> measureLines,
            boolean swung,
            boolean playCueNotes,
            int transposeSemitones,
            float speedFactor,
            int repeats) throws InvalidMidiDataException, MusicXMLFormatException {

        ///////////////////////////////////////////////////////////////////////////////////////////
        // Get global divisions and tempo
        ///////////////////////////////////////////////////////////////////////////////////////////
        Integer globalDivisionsPerCrotchet = null;
        // numParts is the part count of the measure where the division value was found, and sets
        // how many tracks are created.
        int numParts = 0;
        // The first part, in line, measure, part order, that has an initial divisions value ends
        // the whole search; this one value serves the whole score.
        find_crotchet:
        for (List<MeasureInfo> line : measureLines) {
            for (MeasureInfo measure : line) {
                List<PartHelper> partHelpers = measure.getParts();
                numParts = partHelpers.size();

                for (PartHelper ph : partHelpers) {
                    globalDivisionsPerCrotchet = ph.getInitDivisions();
                    if (globalDivisionsPerCrotchet != null) {
                        break find_crotchet;
                    }
                }
            }
        }

        // Only the directions at tick 0 of the first measure are searched for the opening tempo;
        // tempo marks later in the score become tempo events in processMeasureLines through
        // getNewTempo.
        BigDecimal tempo = null;
        find_tempo:
        for (PartHelper part : measureLines.get(0).get(0).getParts()) {
            List<DirectionInfo> directions = part.getDirections(0);
            // A part with no directions at that tick is passed over rather than iterated.
            if (directions == null) {
                continue;
            }
            for (DirectionInfo direction : directions) {
                BigDecimal t = direction.getTempo();
                if (t != null) {
                    tempo = t;
                    break find_tempo;
                }
            }
        }

        Log.d(LOG_TAG, "MidiRenderer.createMidiSequence(List<List<MeasureInfo>>) : GlobalDivisions[" + globalDivisionsPerCrotchet + "] numParts[" + numParts + "] lines[" + measureLines.size() + "] tempo[" + tempo + "].");

        // Example: speedFactor 0.5 with no score tempo gives 120 * 0.5 = 60 BPM; with a score
        // tempo of 100 it gives 50. At speedFactor 1 the tempo is left as found, possibly null.
        if (speedFactor != 1.0f) {
            if (tempo == null) {
                tempo = new BigDecimal(MidiRenderer.DEFAULT_TEMPO_BPM*speedFactor);
            } else {
                // A BigDecimal made from a float holds the float's exact binary value, so a factor
                // such as 1.1 yields a tempo with a long fraction; createTracks truncates it with
                // intValue.
                tempo = tempo.multiply(new BigDecimal(speedFactor));
            }
        }

        ///////////////////////////////////////////////////////////////////////////////////////////
        // Adjust tick size if necessary
        ///////////////////////////////////////////////////////////////////////////////////////////
        boolean adjustTick = false;
        int tickMultiplier = 1;
        // Example: 480 divisions needs no change (multiplier 1). 10 divisions gives 48 / 10 = 4,
        // so 40 MIDI ticks per crotchet, still under the minimum because of integer division. 30
        // divisions gives 48 / 30 = 1, raised to 2 below, so 60 ticks.
        if (globalDivisionsPerCrotchet < MIN_MIDI_TICKS_PER_CROTCHET) {
            adjustTick = true;
            tickMultiplier = MIN_MIDI_TICKS_PER_CROTCHET/globalDivisionsPerCrotchet;
            // Any adjustment at least doubles the resolution, since a quotient of 1 would change
            // nothing.
            if (tickMultiplier < 2) {
                tickMultiplier = 2;
            }
        }
        Log.d(LOG_TAG, "MidiRenderer.createMidiSequence(List<List<MeasureInfo>>) : AdjustTick[" + adjustTick + "] tickMultiplier[" + tickMultiplier + "].");
        // The sequence's PPQ resolution. Every event tick is a score tick times tickMultiplier, so
        // one crotchet spans exactly midiDivisions ticks.
        int midiDivisions = globalDivisionsPerCrotchet*tickMultiplier;
        Sequence sequenceOut = new Sequence(Sequence.PPQ, midiDivisions);

        // Tracks are indexed by part, and every later event of a part goes into tracks[partIndex].
        Track[] tracks = createTracks(sequenceOut, partInfos, numParts, tempo);

        ///////////////////////////////////////////////////////////////////////////////////////////
        // Process notes / instructions
        ///////////////////////////////////////////////////////////////////////////////////////////
        Map<Integer, Integer> currentVelocityMap = new HashMap<Integer, Integer>();
        // cumulativeMidiTick is in score divisions, not MIDI ticks: it is where the next pass
        // starts and is multiplied only when events are placed. startFrom and stopAt begin as
        // START_BEGINNING and STOP_END (both -1), and repeatCounter 1 means the first time
        // through.
        int cumulativeMidiTick = 0;
        int startFrom = -1;
        int stopAt = -1;
        int stopReason = 0;
        int repeatCounter = 1;
        boolean complete = false;
        int limitCounter = 0;
        boolean firstRun = true;
        while (!complete) {
            Log.d(LOG_TAG, "MidiRenderer.createMidiSequence() : Repeat Playing startFrom[" + getStartFromAsString(startFrom) + "] stopAt[" + getStopAtAsString(stopAt) + "] repeatCounter[" + repeatCounter + "]. ================================================================================");
            if (limitCounter >= MAX_LOOP_COUNT) {
                Log.d(LOG_TAG, "MidiRenderer.createMidiSequence() : ***** Repeat breaking infinite loop. *****");
                break;
            }
            limitCounter++;

            // Each pass resumes at the tick where the previous one stopped, with the same velocity
            // map and the same held notes in currentNotesMap, so a dynamic or a tied note in force
            // at a jump carries into the music jumped to.
            PlayState state = processMeasureLines(measureLines, tracks, partInfos, initTranspositions, initTimeSignatures, currentVelocityMap, cumulativeMidiTick, globalDivisionsPerCrotchet, tickMultiplier, swung, speedFactor, transposeSemitones, playCueNotes, startFrom, stopAt, repeats, repeatCounter);
            stopReason = state.getStopReason();
            Log.d(LOG_TAG, "MidiRenderer.createMidiSequence() : Repeat returnStopReason[" + getEndingAsString(stopReason) + "] stateRepeatCounter[" + state.getRepeatCounter() + "] stateRepeatFlag[" + state.getRepeatFlag() + "].");


            // Maps the pass's stop reason to the next start point and stop condition. ENDING_NONE
            // (the score ran out) and ENDING_FINE end rendering. A positive stop reason, a repeat
            // section number, matches no case here and is handled below.
            switch (stopReason) {
                case ENDING_NONE:
                case ENDING_FINE:
                    complete = true;
                    break;
                // Each D.C. and D.S. form switches REPEAT_ALL to REPEAT_SECOND, so on the way back
                // repeats are not taken again and only second-time voltas play; a REPEAT_FIRST or
                // REPEAT_SECOND setting is kept.
                case ENDING_DA_CAPO:
                    startFrom = START_DA_CAPO;
                    stopAt = STOP_END;
                    if (repeats == REPEAT_ALL) {
                        repeats = REPEAT_SECOND;
                    }
                    break;
                case ENDING_DA_CAPO_AL_FINE:
                    startFrom = START_DA_CAPO;
                    stopAt = STOP_FINE;
                    if (repeats == REPEAT_ALL) {
                        repeats = REPEAT_SECOND;
                    }
                    break;
                case ENDING_DA_CAPO_AL_CODA:
                    startFrom = START_DA_CAPO;
                    stopAt = STOP_AL_CODA;
                    if (repeats == REPEAT_ALL) {
                        repeats = REPEAT_SECOND;
                    }
                    break;
                case ENDING_DAL_SEGNO:
                    startFrom = START_SEGNO;
                    stopAt = STOP_END;
                    if (repeats == REPEAT_ALL) {
                        repeats = REPEAT_SECOND;
                    }
                    break;
                case ENDING_DAL_SEGNO_AL_FINE:
                    startFrom = START_SEGNO;
                    stopAt = STOP_FINE;
                    if (repeats == REPEAT_ALL) {
                        repeats = REPEAT_SECOND;
                    }
                    break;
                case ENDING_DAL_SEGNO_AL_CODA:
                    startFrom = START_SEGNO;
                    stopAt = STOP_AL_CODA;
                    if (repeats == REPEAT_ALL) {
                        repeats = REPEAT_SECOND;
                    }
                    break;
                // Plays from the last coda in the score to the end; the repeat mode is left as it
                // is.
                case ENDING_TO_CODA:
                    startFrom = START_CODA;
                    stopAt = STOP_END;
                    break;
            }

            // A repeat end was reached: continue from that repeat section.
            if ((repeats == REPEAT_ALL) && (stopReason > 0)) {
                // A positive stop reason is the repeat section closed by a backward repeat, and
                // the next pass replays from that section. repeatCounter rises to 2 only after the
                // first pass, so on the replay volta 2 plays and volta 1 is skipped; each later
                // replay also starts with the counter at 2.
                if (firstRun) {
                    startFrom = stopReason;
                    repeatCounter++;
                } else {
                    startFrom = stopReason;
                }
            }
            firstRun = false;

            cumulativeMidiTick = state.getCumulativeMidiTick();
        }

        MidiUtils.printSequence(sequenceOut);
        return sequenceOut;
    }

    /**
     * Creates numParts tracks and writes, at tick 0 of each, an optional tempo event, a program
     * change and four controller settings for the part's default instrument. partInfos must hold
     * at least numParts entries. Every track gets the tempo event, not just the first.
     */
    private Track[] createTracks(Sequence sequenceOut, List<PartInfo> partInfos, int numParts, BigDecimal tempo) throws InvalidMidiDataException {
        Track[] tracks = new Track[numParts];
        for (int i = 0; i < numParts; i++) {
            Track track = sequenceOut.createTrack();
            PartInfo partInfo = partInfos.get(i);

            if (tempo != null) {
                MetaMessage tempoMessage = new MetaMessage();
                // intValue drops the fraction, so 90.9 BPM is written as 90; tempo marks later in
                // the score use floatValue instead.
                float midiTempo = MidiUtils.bpmToMidiTempo(tempo.intValue());
                byte[] midiTempoBytes = MidiUtils.midiTempoToByteArray((int)midiTempo);
                Log.d(LOG_TAG, "MidiRenderer.createMidiSequence(List<List<MeasureInfo>>) : Tempo[" + tempo + "] midiTempo[" + midiTempo + "] byte0[" + midiTempoBytes[0] + "] byte1[" + midiTempoBytes[1] + "] byte2[" + midiTempoBytes[2] + "].");
                // Meta type 81 (0x51) is the standard MIDI set-tempo event, whose three data bytes
                // hold microseconds per crotchet.
                tempoMessage.setMessage(81, midiTempoBytes, 3);
                track.add(new MidiEvent(tempoMessage, 0));
            }

            ShortMessage midiMsg = new ShortMessage();
            // Pitched notes without an instrument ID play on this default instrument's channel;
            // notes that name an instrument use that instrument's channel, which gets no program
            // change here or anywhere else.
            MidiInstrumentInfo nullInstrumentInfo = getMidiInstrumentInfo(partInfo, null);
            // Channels and programs are 1-based in the instrument info and 0-based in MIDI
            // messages.
            int midiChannel = nullInstrumentInfo.getMidiChannel() - 1;
            int midiProgram = nullInstrumentInfo.getMidiProgram() - 1;
            Log.d(LOG_TAG, "MidiRenderer.createMidiSequence(List<List<MeasureInfo>>) : Part[" + i + "] channel[" + midiChannel + "] instrument[" + midiProgram + "].");
            // 0xC0 | channel is a program change; its second data byte is unused and sent as 0.
            midiMsg.setMessage(0xc0 | midiChannel, midiProgram, 0);
            track.add(new MidiEvent(midiMsg, 0));

            ShortMessage midiMsg2 = new ShortMessage();
            // Control changes (0xB0 | channel): controller 7 is channel volume, set to its maximum
            // 127; pan, reverb and chorus follow.
            midiMsg2.setMessage(0xb0 | midiChannel, 7, 127);
            track.add(new MidiEvent(midiMsg2, 0));

            ShortMessage midiMsg3 = new ShortMessage();
            midiMsg3.setMessage(0xb0 | midiChannel, 10, PAN_CENTRE);
            track.add(new MidiEvent(midiMsg3, 0));

            ShortMessage midiMsg4 = new ShortMessage();
            midiMsg4.setMessage(0xb0 | midiChannel, 91, REVERB_LEVEL);
            track.add(new MidiEvent(midiMsg4, 0));

            ShortMessage midiMsg5 = new ShortMessage();
            midiMsg5.setMessage(0xb0 | midiChannel, 93, CHORUS_LEVEL);
            track.add(new MidiEvent(midiMsg5, 0));

            tracks[i] = track;
        }
        return tracks;
    }

    /**
     * Plays one pass over the whole score into tracks and returns a PlayState with the running
     * tick in score divisions, the stop reason (ENDING_NONE if the score ran out, a negative
     * ENDING_ code for a D.C., D.S., To Coda or Fine mark, or a positive repeat section number for
     * a backward repeat), the repeat counter at the last measure start and the last part's
     * repeatFlag. Chords before startFrom are skipped and add no time.
     */
    private PlayState processMeasureLines(
            List<List<MeasureInfo>> measureLines,
            Track[] tracks,
            List<PartInfo> partInfos,
            List<TransposeInfo> initTranspositions,
            List<List<TimeInfo>> initTimeSignatures,
            Map<Integer, Integer> currentVelocityMap,
            int cumulativeMidiTick,
            int globalDivisionsPerCrotchet,
            int tickMultiplier,
            boolean swung,
            float speedFactor,
            int transposeSemitones,
            boolean playCueNotes,
            int startFrom,
            int stopAt,
            int repeats,
            int repeatCounter)
        throws InvalidMidiDataException, MusicXMLFormatException {

        // Staccato and grace notes both last a sixteenth of a crotchet in MIDI ticks: at 480
        // divisions and multiplier 1 that is 30 ticks; at 10 divisions and multiplier 4 it is 40 /
        // 16 = 2.
        int multDivisionsPerCrotchet = globalDivisionsPerCrotchet * tickMultiplier;
        int ticksForStaccato = multDivisionsPerCrotchet/16;
        int ticksForGraceNote = multDivisionsPerCrotchet/16;
        int stopReason = 0;

        // The coda jumped to is the last coda found in the score, so an earlier coda sign is not
        // used.
        ScoreLocation lastCoda = null;
        if (startFrom == START_CODA) {
            lastCoda = getLastCoda(measureLines);
            if (lastCoda == null) {
                throw new MusicXMLFormatException("Please correct the MusicXMLFile. There is an al coda, but no coda.");
            }
            Log.d(LOG_TAG, "MidiRenderer.processMeasureLines() : Repeat lastCoda line[" + lastCoda.getLineIndex() + "] measure[" + lastCoda.getMeasureIndex() + "] measureTick[" + lastCoda.getMeasureTick() + "].");
        }
        // A dal segno returns to the first segno found by getSegno.
        ScoreLocation segno = null;
        if (startFrom == START_SEGNO) {
            segno = getSegno(measureLines);
            if (segno == null) {
                throw new MusicXMLFormatException("Please correct the MusicXMLFile. There is a dal segno, but no segno.");
            }
        }

        // Volta number in force, 0 outside voltas; it is updated from start, middle and end
        // barlines as the pass moves on and carried from measure to measure.
        int currentVolta = 0;

        int lineCount = 0;
        // Repeat sections are numbered from 1 and go up by one at each repeat barline
        // (updateRepeatSection). A backward repeat reports its section as the stop reason, and
        // that number becomes the next pass's startFrom.
        int measureStartRepeatSectionNum = 1;
        // The measureStart values are the state every part begins the measure with; each part
        // works on its own copy, and the part processed last decides what the next measure starts
        // with.
        int measureStartRepeatCounter = repeatCounter;
        // Set by each part at the end of the measure; the PlayState gets the last part's value.
        boolean repeatFlag = false;
        for (List<MeasureInfo> measures : measureLines) {
            Log.d(LOG_TAG, "MidiRenderer.processMeasureLines() : Starting line[" + lineCount + "]. ---------------------------------------------------------------------------------------------------------");
            int measureCount = 0;

            // From the coda, whole lines before the coda's line are passed over. lineCount has to
            // be incremented here because continue skips the increment at the bottom of the loop.
            if (startFrom == START_CODA) {
                if (lastCoda.getLineIndex() > lineCount) {
                    lineCount++;
                    continue;
                }
            }

            for (MeasureInfo measure : measures) {
                Log.d(LOG_TAG, "MidiRenderer.processMeasureLines() : Starting measure[" + measure.getMeasureNum() + "] - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -");

                /////////////////////////////////////////////////////////////////////////////////////
                // Iterate over all parts/voices
                /////////////////////////////////////////////////////////////////////////////////////
                int measureMaxMidiTick = 0;  // Max tick of measure

                // Skip measures if playing from Coda
                if (startFrom == START_CODA) {
                    // Measures before the coda's measure are skipped outright and add no time;
                    // within the coda's own measure, chords before the coda's tick are skipped
                    // further down.
                    if (ScoreLocation.compareTo(lastCoda.getLineIndex(), lastCoda.getMeasureIndex(), 0, lineCount, measureCount, 0) > 0) {
                        measureCount++;
                        continue;
                    }
                }

                // Volta at the start of the measure, taken from the first part whose start
                // barlines open or close an ending; START_BEGINNING (-1) serves here as the
                // start-of-measure barline location.
                currentVolta = getCurrentVolta(measure.getParts(), START_BEGINNING, 0, currentVolta);

                int partCount = 0;
                // Once a part stops the pass mid-measure at stopMeasureTick, the parts after it in
                // this measure play only chords up to and including that tick, so they break off
                // at the same point.
                boolean stopMeasureFlag = false;
                int stopMeasureTick = -1;
                int currentRepeatSectionNum = measureStartRepeatSectionNum;
                int currentRepeatCounter = measureStartRepeatCounter;
                for (PartHelper partHelper : measure.getParts()) {
                    // Each part restarts from the counter the measure began with, so one part's
                    // counter updates do not leak into the next part.
                    currentRepeatCounter = measureStartRepeatCounter;
                    PartInfo partInfo = partInfos.get(partCount);
                    PartIterator partIterator = partHelper.iterator();
                    MidiInstrumentInfo nullInstrumentInfo = getMidiInstrumentInfo(partInfo, null);
                    TransposeInfo transposeInfo = initTranspositions.get(partCount);

                    Log.d(LOG_TAG, "MidiRenderer.processMeasureLines() : CumulativeMidiTick[" + cumulativeMidiTick + "] measure[" + measureCount + "] starting part[" + partCount + "] " + transposeInfo + " startFrom[" + getStartFromAsString(startFrom) + "] stopAt[" + getStopAtAsString(stopAt) + "] repeatCounter[" + repeatCounter + "] measureStartRepeatSection[" + measureStartRepeatSectionNum + "] currentRepeatSectionNum[" + currentRepeatSectionNum + "] measureStartRepeatCounter[" + measureStartRepeatCounter + "] currentRepeatCounter[" + currentRepeatCounter + "].");

                    // A part's velocity is 64 until a dynamic marking is met; the map entry keeps
                    // the value across measures and passes.
                    Integer velocity = currentVelocityMap.get(partCount);
                    if (velocity == null) { // Initial current velocity
                        velocity = 64;
                        currentVelocityMap.put(partCount, velocity);
                    }
                    // Dynamics at tick 0 of the measure apply before its first chord.
                    if (updateCurrentVelocityMap(currentVelocityMap, partHelper, partCount, 0)) {
                        velocity = currentVelocityMap.get(partCount);
                    }

                    // A repeat barline at the start of the measure opens a new section: section 1
                    // with a forward repeat at the start becomes section 2.
                    currentRepeatSectionNum = updateRepeatSection(partHelper.getBarlines(START_BEGINNING), measureStartRepeatSectionNum);
                    Log.d(LOG_TAG, "MidiRenderer.processMeasureLines() : CumulativeMidiTick[" + cumulativeMidiTick + "] measure[" + measureCount + "] starting part[" + partCount + "] " + transposeInfo + " startFrom[" + getStartFromAsString(startFrom) + "] stopAt[" + getStopAtAsString(stopAt) + "] repeatCounter[" + repeatCounter + "] currentRepeatSectionNum[" + currentRepeatSectionNum + "] currentRepeatCounter[" + currentRepeatCounter + "].");

                    /////////////////////////////////////////////////////////////////////////////////
                    // Iterate over all chords
                    /////////////////////////////////////////////////////////////////////////////////
                    while (true) {
                        // Each call yields the chords at the next position; chordTick, the first
                        // chord's measure tick, is then used for directions, barlines, skipping
                        // and stops, while notes keep their own ticks. A null or empty result
                        // means the part has no more chords in this measure.
                        List<List<ChordInfo>> chordsList = partIterator.getNextChords();
                        if ((chordsList != null) && (chordsList.size() != 0)) {
                            int chordTick = chordsList.get(0).get(0).getMeasureTick();

                            // A volta opening or closing at this chord's tick in this part updates
                            // currentVolta before any skip test reads it.
                            currentVolta = getCurrentVolta(partHelper, 0, chordTick, currentVolta);
                            if (stopMeasureFlag) {
                                if (chordTick > stopMeasureTick) {
                                    Log.d(LOG_TAG, "MidiRenderer.processMeasureLines() : Repeat break partCount[" + partCount + "] chordTick[" + chordTick + "] stopMeasureTick[" + stopMeasureTick + "].");
                                    break;
                                }
                            }

                            // Skip chords before the coda or segno being played from.
                            if (startFrom == START_CODA) {
                                // Skipped chords go through incUnusedChordIndex just as played
                                // chords do after processing; being skipped, they neither sound
                                // nor lengthen the measure.
                                if (ScoreLocation.compareTo(lastCoda.getLineIndex(), lastCoda.getMeasureIndex(), lastCoda.getMeasureTick(), lineCount, measureCount, chordTick) > 0) {
                                    partIterator.incUnusedChordIndex(chordTick);
                                    continue;
                                }
                            }

                            if (startFrom == START_SEGNO) {
                                // Dal segno: chords before the segno's line, measure and tick are
                                // skipped, so whole earlier measures add no time, since nothing
                                // raises their measureMaxMidiTick.
                                if (ScoreLocation.compareTo(segno.getLineIndex(), segno.getMeasureIndex(), segno.getMeasureTick(), lineCount, measureCount, chordTick) > 0) {
                                    partIterator.incUnusedChordIndex(chordTick);
                                    continue;
                                }
                            }

                            // Single-pass modes: REPEAT_FIRST drops second-volta chords and
                            // REPEAT_SECOND drops first-volta chords; a volta numbered 3 or more
                            // plays in both.
                            if ((repeats == REPEAT_FIRST) && (currentVolta == 2)) {
                                partIterator.incUnusedChordIndex(chordTick);
                                continue;
                            } else if ((repeats == REPEAT_SECOND) && (currentVolta == 1)) {
                                partIterator.incUnusedChordIndex(chordTick);
                                continue;
                            }
                            // Replaying a repeat (startFrom is a section number): chords in
                            // earlier sections are skipped, but their mid-measure barlines are
                            // still counted so the section number keeps pace with the score and
                            // playing begins where the section begins.
                            if ((repeats == REPEAT_ALL) && (startFrom > 0) && (currentRepeatSectionNum < startFrom)) {
                                partIterator.incUnusedChordIndex(chordTick);
                                List<BarlineInfo> barlines = partHelper.getMiddleBarlines(chordTick);
                                currentRepeatSectionNum = updateRepeatSection(barlines, currentRepeatSectionNum);
                                continue;
                            }

                            // If we have voltas ensure that the correct one is played.
                            if ((repeats == REPEAT_ALL) && (currentVolta != 0) && (repeatCounter != currentVolta)) {
                                // With REPEAT_ALL a volta plays only on the pass whose
                                // repeatCounter equals its number: the first pass (counter 1)
                                // plays volta 1, the replay (counter 2) skips it and plays volta
                                // 2. Section numbers are still tracked through the skipped chords.
                                partIterator.incUnusedChordIndex(chordTick);
                                List<BarlineInfo> barlines = partHelper.getMiddleBarlines(chordTick);
                                currentRepeatSectionNum = updateRepeatSection(barlines, currentRepeatSectionNum);
                                continue;
                            }

                            /////////////////////////////////////////////////////////////////////////
                            // Process chord start
                            /////////////////////////////////////////////////////////////////////////
                            for (List<ChordInfo> chords : chordsList) {
                                for (ChordInfo chord : chords) {
                                    /////////////////////////////////////////////////////////////////
                                    // Update velocity from dynamics if required
                                    /////////////////////////////////////////////////////////////////
                                    if (updateCurrentVelocityMap(currentVelocityMap, partHelper, partCount, chordTick)) {
                                        // Dynamics at this tick take effect from this chord on.
                                        velocity = currentVelocityMap.get(partCount);
                                    }

                                    /////////////////////////////////////////////////////////////////
                                    // Update Tempo
                                    /////////////////////////////////////////////////////////////////
                                    BigDecimal t = getNewTempo(partHelper, partCount, chordTick);
                                    // A tempo mark at this tick writes a tempo event into this
                                    // part's track at cumulativeMidiTick * tickMultiplier, the
                                    // MIDI tick where the current measure starts.
                                    if (t != null) {
                                        MetaMessage tempoMessage = new MetaMessage();
                                        // The score's BPM is scaled by speedFactor, e.g. 100 BPM
                                        // at 0.8 gives 80, and kept as a float rather than
                                        // truncated.
                                        float midiTempo = MidiUtils.bpmToMidiTempo(t.floatValue() * speedFactor);
                                        byte[] midiTempoBytes = MidiUtils.midiTempoToByteArray((int) midiTempo);
                                        Log.d(LOG_TAG, "MidiRenderer.processMeasureLines(List<List<MeasureInfo>>) : midiTempo[" + midiTempo + "] byte0[" + midiTempoBytes[0] + "] byte1[" + midiTempoBytes[1] + "] byte2[" + midiTempoBytes[2] + "].");
                                        tempoMessage.setMessage(81, midiTempoBytes, 3);
                                        tracks[partCount].add(new MidiEvent(tempoMessage, cumulativeMidiTick * tickMultiplier));
                                    }

                                    int tempVelocityInc;
                                    // Accents add 32 to the velocity for this chord only: mf (80)
                                    // plays at 112, and ff (112) would give 144, which the cap
                                    // brings down to 127. The part's stored velocity is unchanged.
                                    if (chord.isAccent() || chord.isStrongAccent()) {
                                        tempVelocityInc = 32;
                                    } else {
                                        tempVelocityInc = 0;
                                    }
                                    int noteVelocity = Math.min((velocity+tempVelocityInc), 127);

                                    Log.d(LOG_TAG, "MidiRenderer.processMeasureLines() : Velocity[" + velocity + "] tempVelocityInc[" + tempVelocityInc + "] noteVelocity[" + noteVelocity + "].");

                                    // measureMaxMidiTick is shared by all parts of the measure, so
                                    // it ends as the latest end among the chords actually played
                                    // in any part, rests included; that value becomes the
                                    // measure's length in the running tick. A fully skipped
                                    // measure has length 0.
                                    measureMaxMidiTick = Math.max(measureMaxMidiTick, chord.getMeasureTick() + chord.getDuration());

                                    /////////////////////////////////////////////////////////////////
                                    // Process any note-ends
                                    /////////////////////////////////////////////////////////////////
                                    processNoteEnds(partCount, tracks[partCount], cumulativeMidiTick + chordTick, tickMultiplier);

                                    // processNoteEnds has already closed this part's notes that
                                    // end by this chord's tick, so a pitch struck again here is
                                    // free in currentNotesMap and gets a fresh note-on instead of
                                    // being treated as still sounding.
                                    if (chord.isRest()) {
                                        Log.d(LOG_TAG, "MidiRenderer.processMeasureLines() : Rest: midiTick[] measureTick[" + chord.getMeasureTick() + "] duration[" + chord.getDuration() + "].");
                                    } else {
                                        boolean cueNote = chord.isCueNote();
                                        // Cue notes sound only when playCueNotes is set; either
                                        // way the chord's length counts toward the measure.
                                        if (!cueNote || playCueNotes) {
                                            /////////////////////////////////////////////////////////
                                            // Process note starts
                                            /////////////////////////////////////////////////////////
                                            for (NoteInfo note : chord) {
                                                int midiChannel;
                                                int midiNoteNumber;
                                                // Notes without an instrument ID use the part's
                                                // default instrument, and their pitch comes from
                                                // step, octave and alter plus the part's
                                                // transposition.
                                                if (note.getInstrumentID() == null) {
                                                    midiChannel = nullInstrumentInfo.getMidiChannel() - 1;
                                                    midiNoteNumber = getMidiNoteNumber(transposeInfo, note);
                                                } else {
                                                    // A note naming an instrument uses that instrument's
                                                    // 1-based unpitched number as its note number; an
                                                    // instrument without one leaves the note silent. An
                                                    // ID missing from the map makes instrument null, and
                                                    // the next line throws NullPointerException.
                                                    MidiInstrumentInfo instrument = partInfo.getInstrumentMap().get(note.getInstrumentID());
                                                    midiChannel = instrument.getMidiChannel() - 1;
                                                    if (instrument.getMidiUnpitched() == null) {
                                                        continue;
                                                    } else {
                                                        midiNoteNumber = instrument.getMidiUnpitched() - 1;
                                                    }
                                                }
                                                // The whole-score transposition is applied last and
                                                // the result clamped to the MIDI range 0 to 127,
                                                // e.g. note 120 raised 12 semitones plays as 127;
                                                // the clamped value is also the currentNotesMap key.
                                                midiNoteNumber += transposeSemitones;
                                                midiNoteNumber = Math.min(midiNoteNumber, 127);
                                                midiNoteNumber = Math.max(midiNoteNumber, 0);

                                                // From here on times are in MIDI ticks, score
                                                // divisions times tickMultiplier.
                                                int adjMultNoteTick = note.getMeasureTick() * tickMultiplier;
                                                int adjMultNoteDuration = note.getDuration() * tickMultiplier;

                                                // Swing splits each crotchet 2:1 instead of 1:1, for
                                                // notes that are not grace notes, have no dots and
                                                // have no tuplet ratio. At 480 divisions an on-beat
                                                // quaver at 0 lasting 240 becomes 320 long, and an
                                                // off-beat quaver at 240 starts at 320 and lasts
                                                // 160, so it still ends at 480.
                                                if (swung) {
                                                    // The beat test uses score divisions, so the tick
                                                    // multiplier does not change which notes count as on
                                                    // the beat.
                                                    boolean onBeat = ((note.getMeasureTick() % globalDivisionsPerCrotchet) == 0);
                                                    boolean swungNote = (!note.isGraceNote() && (note.getDots() == 0)) && (note.getActualNotes() == note.getNormalNotes());
                                                    if (onBeat) {
                                                        if (swungNote) {
                                                            if (note.getType() == NoteInfo.QUAVER) {
                                                                adjMultNoteDuration = adjMultNoteDuration*4/3;
                                                            }
                                                        }
                                                    } else {
                                                        if (swungNote) {
                                                            if (note.getType() == NoteInfo.QUAVER) {
                                                                adjMultNoteDuration = adjMultNoteDuration*2/3;
                                                            }
                                                            // The shift applies to every swung note off the
                                                            // beat, whatever its type; only quavers also have
                                                            // their length changed. At 480 divisions the shift
                                                            // is 480 / 6 = 80 ticks.
                                                            adjMultNoteTick += (multDivisionsPerCrotchet/6);
                                                        }
                                                    }
                                                }
                                                // processNoteStart returns true only for a pitch not
                                                // already sounding in this part; a tied continuation
                                                // just moves the held note's end and a re-strike of
                                                // a held pitch is dropped, and neither writes a
                                                // note-on.
                                                if (processNoteStart(partCount, midiChannel, transposeInfo, note, midiNoteNumber, (cumulativeMidiTick * tickMultiplier) + adjMultNoteTick, tickMultiplier, adjMultNoteDuration, ticksForStaccato, ticksForGraceNote)) {
                                                    ShortMessage noteOnMsg = new ShortMessage();
                                                    int multipliedStartTick = (cumulativeMidiTick * tickMultiplier) + adjMultNoteTick;
                                                    // A grace note's note-on is moved earlier by
                                                    // ticksForGraceNote while its stored end stays at
                                                    // its written tick: at 480 divisions a grace note
                                                    // written at 960 sounds from 930 to 960, just before
                                                    // the main note.
                                                    if (note.isGraceNote()) {
                                                        Log.d(LOG_TAG, "MidiRenderer.processMeasureLines() : GraceNote start[" + multipliedStartTick + "].");
                                                        multipliedStartTick -= ticksForGraceNote;
                                                    }
                                                    // 0x90 | channel is a note-on, with the part
                                                    // velocity or its accent-raised value.
                                                    noteOnMsg.setMessage(0x90 | midiChannel, midiNoteNumber, noteVelocity);
                                                    tracks[partCount].add(new MidiEvent(noteOnMsg, multipliedStartTick));

                                                    // Logging only; the concert-pitch detail is added
                                                    // when the transposition has both diatonic and
                                                    // chromatic values.
                                                    if ((transposeInfo != null) && (transposeInfo.getDiatonic() != null) && (transposeInfo.getChromatic() != null)) {
                                                        Log.d(LOG_TAG, "MidiRenderer.processMeasureLines() : NoteOn[" + note.toShortString() + "] channel[" + midiChannel + "] cp[" + TransposeHelper.getConcertPitchNote(note, transposeInfo).toShortString() + "] midiNote[" + midiNoteNumber + "] cpMidiNote[" + getMidiNoteNumber(transposeInfo, note) + "] totalTick[" + (cumulativeMidiTick + adjMultNoteTick) + "] noteTick[" + note.getMeasureTick() + "] adjMultNoteTick[" + adjMultNoteTick + "] duration[" + chord.getDuration() + "] adjMultDuration[" + adjMultNoteDuration + "].");
                                                    } else {
                                                        Log.d(LOG_TAG, "MidiRenderer.processMeasureLines() : NoteOn[" + note.toShortString() + "] channel[" + midiChannel + "] midiNote[" + midiNoteNumber + "] cpMidiNote[" + getMidiNoteNumber(transposeInfo, note) + "] totalTick[" + (cumulativeMidiTick + adjMultNoteTick) + "] noteTick[" + note.getMeasureTick() + "] adjMultNoteTick[" + adjMultNoteTick + "] duration[" + chord.getDuration() + "] adjMultDuration[" + adjMultNoteDuration + "].");
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            //////////////////////////////////////////////////////////////////////////////
                            // Check the barline at this point to see if we repeat(ed)
                            //////////////////////////////////////////////////////////////////////////////
                            partIterator.incUnusedChordIndex(chordTick);

                            // These are the barline and directions following this chord. As at
                            // the end of a measure, the ending check uses the section from before
                            // the barline, so a backward repeat returns the section it closes; the
                            // updated section is adopted only after the stop check.
                            List<DirectionInfo> directions = partHelper.getDirections(chordTick);
                            Log.d(LOG_TAG, "MidiRenderer.processMeasureLines() : Repeat chordTick[" + chordTick + "] directions[" + directions.size() + "].");
                            // Barlines at this chord's tick inside the measure can end the pass at
                            // this chord, not only at the end barline.
                            List<BarlineInfo> barlines = partHelper.getMiddleBarlines(chordTick);
                            int tempCurrentRepeatSectionNum = updateRepeatSection(barlines, currentRepeatSectionNum);

                            int measureStopReason = getMeasureEnding(barlines, directions, repeats, currentRepeatSectionNum, currentRepeatCounter, currentVolta);

                            Log.d(LOG_TAG, "MidiRenderer.processMeasureLines() : CumulativeMidiTick[" + cumulativeMidiTick + "] measure[" + measureCount + "] chordTick[" + chordTick + "] part[" + partCount + "] " + transposeInfo + " startFrom[" + getStartFromAsString(startFrom) + "] stopAt[" + getStopAtAsString(stopAt) + "] repeatCounter[" + repeatCounter + "] currentRepeatSectionNum[" + currentRepeatSectionNum + "] currentRepeatCounter[" + currentRepeatCounter + "] measureStopReason[" + getEndingAsString(measureStopReason) + "].");

                            // Stop marks count only once the pass has reached the section it is
                            // replaying; while a positive startFrom is above the current section
                            // they are ignored.
                            if ((startFrom <= 0) || ((startFrom > 0) && (currentRepeatSectionNum >= startFrom))) {
                                // The repeat counter is updated before the stop check, so a
                                // barline that ends volta 2, or a backward repeat that ends no
                                // volta, sets it back to 1 and its stop marks then count.
                                currentRepeatCounter = updateRepeatCounter(barlines, currentRepeatCounter);
                                if (measureStopReason != ENDING_NONE) {
                                    // Mid-measure stops are taken only when the counter is 1, not
                                    // while a repeat is being played the second time.
                                    if (currentRepeatCounter == 1) {
                                        int tempStop = getStopReason(startFrom, stopAt, measureStopReason, repeats);
                                        Log.d(LOG_TAG, "MidiRenderer.processMeasureLines() : Repeat part[" + partCount + "] measureNum[" + measure.getMeasureNum() + "] startFrom[" + getStartFromAsString(startFrom) + "] stopAt[" + getStopAtAsString(stopAt) + "] measureStopReason[" + getEndingAsString(measureStopReason) + "] tempStop[" + getEndingAsString(tempStop) + "].");
                                        if (tempStop != ENDING_NONE) {
                                            stopReason = tempStop;
                                            // Recording the tick lets the later parts of this
                                            // measure stop at the same chord. The break leaves the
                                            // chord loop before the section update below, so the
                                            // end-of-measure checks run with the section as it was
                                            // before this barline.
                                            stopMeasureTick = chordTick;
                                            stopMeasureFlag = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            currentRepeatSectionNum = tempCurrentRepeatSectionNum;
                        } else {
                            // Out of chords: this part's notes that end by the measure's length
                            // are closed, and dynamics at the measure end are applied for the next
                            // measure.
                            processNoteEnds(partCount, tracks[partCount], cumulativeMidiTick + measureMaxMidiTick, tickMultiplier);
                            updateCurrentVelocityMap(currentVelocityMap, partHelper, partCount, measureMaxMidiTick);
                            break;
                        }
                    }

                    /////////////////////////////////////////////////////////////////////////////////
                    // Process direction/barline at end of measure (& last chord).
                    /////////////////////////////////////////////////////////////////////////////////
                    List<DirectionInfo> directions = partHelper.getDirections(measureMaxMidiTick);
                    Log.d(LOG_TAG, "MidiRenderer.processMeasureLines() : Repeat measureMaxMidiTick[" + measureMaxMidiTick + "] directions[" + directions.size() + "].");
                    // repeatFlag is overwritten by each part, so only the last part's value
                    // reaches the PlayState.
                    if (currentRepeatCounter == 1) {
                        repeatFlag = true;
                    } else {
                        repeatFlag = false;
                    }
                    // Location 1 is the end-of-measure barline set, as getCurrentVolta's location
                    // comment also gives it; a backward repeat there returns the section it
                    // closes.
                    List<BarlineInfo> barlines = partHelper.getBarlines(START_BEGINNING_REPEAT);
                    int tempCurrentRepeatSectionNum = updateRepeatSection(barlines, currentRepeatSectionNum);  // Get end repeat info
                    int measureStopReason = getMeasureEnding(barlines, directions, repeats, currentRepeatSectionNum, currentRepeatCounter, currentVolta);

                    Log.d(LOG_TAG, "MidiRenderer.processMeasureLines() : CumulativeMidiTick[" + cumulativeMidiTick + "] measure[" + measureCount + "] ending part[" + partCount + "] " + transposeInfo + " startFrom[" + getStartFromAsString(startFrom) + "] stopAt[" + getStopAtAsString(stopAt) + "] repeatCounter[" + repeatCounter + "] currentRepeatSectionNum[" + currentRepeatSectionNum + "] tempCurrentRepeatSectionNum[" + tempCurrentRepeatSectionNum + "] currentRepeatCounter[" + currentRepeatCounter + "] measureStopReason[" + getEndingAsString(measureStopReason) + "].");
                    // Unlike the mid-measure check, getStopReason is asked here whatever the
                    // counter, and the loop over parts goes on, so every part finishes the measure
                    // before the pass returns.
                    if ((startFrom <= 0) || ((startFrom > 0) && (currentRepeatSectionNum >= startFrom))) {
                        currentRepeatCounter = updateRepeatCounter(barlines, currentRepeatCounter);
                        if (measureStopReason != ENDING_NONE) {
                            int tempStop = getStopReason(startFrom, stopAt, measureStopReason, repeats);
                            Log.d(LOG_TAG, "MidiRenderer.processMeasureLines() : Repeat part[" + partCount + "] measureNum[" + measure.getMeasureNum() + "] startFrom[" + getStartFromAsString(startFrom) + "] stopAt[" + getStopAtAsString(stopAt) + "] measureStopReason[" + getEndingAsString(measureStopReason) + "] tempStop[" + getEndingAsString(tempStop) + "].");
                            if (tempStop != ENDING_NONE) {
                                stopReason = tempStop;
                            }
                        }
                    }
                    currentRepeatSectionNum = tempCurrentRepeatSectionNum;

                    partCount++;
                }

                Log.d(LOG_TAG, "MidiRenderer.processMeasureLines() : Repeat updating measureStarts measureCount[" + measureCount + "] measureStartRepeatSectionNum[" + measureStartRepeatSectionNum + "] currentRepeatSectionNum[" + currentRepeatSectionNum + "]  measureStartRepeatCounter[" + measureStartRepeatCounter + "] currentRepeatCounter[" + currentRepeatCounter + "] stopReason[" + getEndingAsString(stopReason) + "].");
                // The measure's end state, from the last part processed, becomes the start state
                // of the next measure.
                measureCount++;
                measureStartRepeatSectionNum = currentRepeatSectionNum;
                measureStartRepeatCounter = currentRepeatCounter;

                Log.d(LOG_TAG, "MidiRenderer.processMeasureLines() : Adding[" + measureMaxMidiTick + "].");
                // The measure adds its longest played length in score divisions; a fully played
                // 4/4 measure at 480 divisions adds 1920.
                cumulativeMidiTick += measureMaxMidiTick;

                // Update the current volta from the barlines at the end of the measure.
                currentVolta = getCurrentVolta(measure.getParts(), 1, 0, currentVolta);
                // The pass ends after the measure in which a stop was recorded, unless it is
                // replaying a repeat and has not yet reached that section or is still on its
                // second time through.
                if ((stopReason != ENDING_NONE) && ((startFrom <= 0) || ((currentRepeatSectionNum >= startFrom) && (currentRepeatCounter == 1)))) {
                    Log.d(LOG_TAG, "MidiRenderer.processMeasureLines() : Repeat return startFrom[" + getStartFromAsString(startFrom) + "] stopAt[" + getStopAtAsString(stopAt) + "] StopReason[" + getEndingAsString(stopReason) + "] repeatFlag[" + repeatFlag + "].");
                    return new PlayState(cumulativeMidiTick, stopReason, measureStartRepeatCounter, repeatFlag);
                }
            }
            lineCount++;
        }
        Log.d(LOG_TAG, "MidiRenderer.processMeasureLines() : Repeat return end startFrom[" + getStartFromAsString(startFrom) + "] stopAt[" + getStopAtAsString(stopAt) + "] stopReason[" + getEndingAsString(stopReason) + "] repeatFlag[" + repeatFlag + "].");
        // The score ran out; a stop recorded but not acted on above is returned as well.
        return new PlayState(cumulativeMidiTick, stopReason, measureStartRepeatCounter, repeatFlag);
    }

    /**
     * Decides whether a mark met in this pass stops it, given where the pass started and what it
     * aims to stop at; ENDING_NONE means play on. Fine and To Coda stop a pass aimed at them; D.C.
     * and D.S. marks count on the first pass from the beginning; in REPEAT_FIRST or REPEAT_SECOND
     * mode everything else is ignored.
     */
    private int getStopReason(int startFrom, int stopAt, int stopReason, int repeats) {
        if ((stopAt == STOP_FINE) && (stopReason == ENDING_FINE)) {
            // Da Capo or Dal Segno al Fine
            stopReason = ENDING_FINE;
        } else if ((stopAt == STOP_AL_CODA) && (stopReason == ENDING_TO_CODA)) {
            // Da Capo or Dal Segno al Coda
            stopReason = ENDING_TO_CODA;

        } else if ((startFrom == START_BEGINNING) &&
                ((stopReason == ENDING_DA_CAPO) || (stopReason == ENDING_DA_CAPO_AL_FINE) ||
                 (stopReason == ENDING_DA_CAPO_AL_CODA) || (stopReason == ENDING_DAL_SEGNO) ||
                 (stopReason == ENDING_DAL_SEGNO_AL_FINE) || (stopReason == ENDING_DAL_SEGNO_AL_CODA))) {

            // ignore
        } else {
            if (repeats == REPEAT_ALL) {
                // In a REPEAT_ALL pass starting at the beginning or at a repeat section, Fine and
                // To Coda are passed over, since they only matter after a D.C. or D.S.; a positive
                // repeat section number comes back unchanged.
                if ((startFrom >= START_BEGINNING) &&
                   ((stopReason == ENDING_TO_CODA) || (stopReason == ENDING_FINE))) {
                    // ToCoda and Fine ignored
                    stopReason = ENDING_NONE;
                } else if ((startFrom == START_DA_CAPO) &&
                          ((stopReason == ENDING_DA_CAPO) || (stopReason == ENDING_DA_CAPO_AL_FINE) ||
                           (stopReason == ENDING_DA_CAPO_AL_CODA))) {

                    stopReason = ENDING_NONE;
                } else if ((startFrom == START_SEGNO) &&
                      ((stopReason == ENDING_DAL_SEGNO) || (stopReason == ENDING_DAL_SEGNO_AL_FINE) ||
                       (stopReason == ENDING_DAL_SEGNO_AL_CODA))) {

                    stopReason = ENDING_NONE;
                }
            } else { // playing only the first or only the second time
                // Single-volta modes ignore anything not caught above, including a D.S. met during
                // a D.C. pass, since every D.C. pass runs in a single-volta mode.
                stopReason = ENDING_NONE;
            }
        }
        return stopReason;
    }

    /**
     * With a null ID, returns whichever instrument the part's map iterator yields first, or
     * channel 1 and program 1 if the part has no midi-instrument.
     */
    private MidiInstrumentInfo getMidiInstrumentInfo(PartInfo part, String instrumentID) {
        MidiInstrumentInfo info;
        if (instrumentID == null) {
            Map<String, MidiInstrumentInfo> instrumentMap= part.getInstrumentMap();
            Iterator<MidiInstrumentInfo> iterator = instrumentMap.values().iterator();
            if (iterator.hasNext()) {
                info = iterator.next();
            } else {
                Log.e(LOG_TAG, "MidiRenderer.getMidiInstrumentInfo() : Null instrumentInfo for id[" + instrumentID + "].");
                info = new MidiInstrumentInfo(1, 1, null);
            }
        } else {
            // A non-null ID is looked up directly, and an ID not in the map gives null.
            info = part.getInstrumentMap().get(instrumentID);
        }
        return info;
    }

    /**
     * Registers a note start in currentNotesMap and reports whether a note-on has to be written.
     * adjMultMidiTick and adjMultDuration are already in MIDI ticks. Staccato and staccatissimo
     * notes are cut to ticksForStaccato and grace notes to ticksForGraceNote; the grace-note test
     * comes second, so it wins for a staccato grace note.
     */
    private boolean processNoteStart(int partNum, int midiChannel, TransposeInfo transposeInfo, NoteInfo note, int midiNoteNumber, int adjMultMidiTick, int tickMultiplier, int adjMultDuration, int ticksForStaccato, int ticksForGraceNote) {
        String key = getCurrentNotesMapKey(partNum, midiNoteNumber);
        Log.d(LOG_TAG, "MidiRenderer.processNoteStart() : Key[" + key + "] partNum[" + partNum + "].");
        MidiNoteHolder noteHolder = currentNotesMap.get(key);
        boolean newNote = false;
        int noteDuration = adjMultDuration;
        if (note.isStaccato() || note.isStaccatissimo()) {
            noteDuration = ticksForStaccato;
        }
        if (note.isGraceNote()) {
            noteDuration = ticksForGraceNote;
        }

        // First note at this pitch in the part: the end is start plus length, except for a grace
        // note, whose end is its unshifted start because the caller moves its note-on earlier.
        if (noteHolder == null) {
            int multipliedEndTick;
            if (note.isGraceNote()) {
                multipliedEndTick = adjMultMidiTick;
            } else {
                multipliedEndTick = adjMultMidiTick + noteDuration;
            }
            Log.d(LOG_TAG, "MidiRenderer.processNoteStart() : Key[" + key + "] partNum[" + partNum + "] note[" + note.toShortString() + "] tie[" + note.isTieStart() + "] multEndTick[" + multipliedEndTick + "].");
            // inTie starts true for a tie start, which stops createNoteEndEvents from ending the
            // note at its first end tick.
            currentNotesMap.put(key, new MidiNoteHolder(note, midiChannel, midiNoteNumber, note.isTieStart(), multipliedEndTick));
            newNote = true;
        } else {
            // Example at 480 divisions: a crotchet C4 with a tie start at 0 is stored ending at
            // 480 and held open; the tied crotchet at 480 with a tie stop clears the hold and
            // moves the end to 960, with no second note-on. Any other note at a held pitch is
            // dropped, with no note-on and no change to the end.
            if (note.isTieStop()) {
                if (!note.isTieStart()) {
                    noteHolder.setInTie(false);
                }
            } else if (note.isTieContinue()) {
                // do nothing
            } else {
                // Note already playing so return.
                return false;
            }
            // A tie stop or continue extends the held note to this note's end; a tie stop that
            // also starts a new tie keeps the hold on.
            noteHolder.setMultipliedEndTick(adjMultMidiTick + noteDuration);
        }
        return newNote;
    }

    /**
     * Writes into track the note-offs that createNoteEndEvents builds for this part. midiTick is
     * in score divisions and is scaled inside.
     */
    private void processNoteEnds(int partNum, Track track, int midiTick, int tickMultiplier) throws InvalidMidiDataException {
        Collection<MidiEvent> midiEvents = createNoteEndEvents(partNum, midiTick, tickMultiplier);
        for (MidiEvent event : midiEvents) {
            track.add(event);
        }
    }

    /**
     * Builds the note-off events for the part's held notes whose end has been reached by midiTick
     * and removes them from currentNotesMap.
     */
    private Collection<MidiEvent> createNoteEndEvents(int partNum, int midiTick, int tickMultiplier) throws InvalidMidiDataException {
        Collection<MidiEvent> midiEvents = new ArrayList<MidiEvent>();
        Collection<MidiNoteHolder> currentNotes = currentNotesMap.values();
        Collection<String> keysToRemove = new ArrayList<String>();

        for (MidiNoteHolder noteHolder : currentNotes) {
            String key = getCurrentNotesMapKey(partNum, noteHolder.getMidiNoteNumber());
            // Only this part's notes are ended here, in this part's track. Other parts' notes
            // wait for their own part.
            if (noteHolder != currentNotesMap.get(key)) {
                continue;
            }
            Log.d(LOG_TAG, "MidiRenderer.createNoteEndEvents() : Check[" + noteHolder.getNote().toShortString() + "] midiTick[" + midiTick + "] endTick[" + noteHolder.getMultipliedEndTick() + "] tickMultiplier[" + tickMultiplier + "] tie[" + noteHolder.isInTie() + "].");
            // A held note ends once its multiplied end tick is at or before the scaled check tick,
            // unless a tie holds it open. With multiplier 2, a note ending at 960 is closed by a
            // check at score tick 480, since 480 * 2 = 960.
            if ((noteHolder.getMultipliedEndTick() <= (midiTick*tickMultiplier)) && (!noteHolder.isInTie())) {
                ShortMessage noteOnMsg = new ShortMessage();
                noteOnMsg.setMessage(0x90 | noteHolder.getMidiChannel(), noteHolder.getMidiNoteNumber(), 0);
                // A note-on with velocity 0 acts as a note-off; it is placed at the note's own end
                // tick, which can lie before the check tick, so notes end on time even though they
                // are only checked at the next chord or measure end.
                midiEvents.add(new MidiEvent(noteOnMsg, noteHolder.getMultipliedEndTick()));

                // Keys are collected and removed after the loop, because removing from the HashMap
                // while iterating its values view would throw ConcurrentModificationException.
                keysToRemove.add(key);
                Log.d(LOG_TAG, "MidiRenderer.createNoteEndEvents() : NoteOff[" + noteHolder.getNote().toShortString() + "] part[" + partNum + "] channel[" + noteHolder.getMidiChannel() + "] tick[" + midiTick + "] multEndTick[" + noteHolder.getMultipliedEndTick() + "] remove key[" + key + "].");
            }
        }
        for(String i : keysToRemove) {
            currentNotesMap.remove(i);
        }
        return midiEvents;
    }

    /**
     * Sets the part's velocity from the dynamics in the directions at tick and returns true if a
     * known marking was found. When several known markings appear, the last one in direction and
     * list order wins.
     */
    private boolean updateCurrentVelocityMap(Map<Integer, Integer> currentVelocityMap, PartHelper partHelper, int partCount, int tick) {
        boolean changed = false;
        List<DirectionInfo> directions = partHelper.getDirections(tick);
        if ((directions != null) && (directions.size() != 0)) {
            Integer newVelocity = 0;
            boolean velocityFound = false;
            for (DirectionInfo direction : directions) {
                List<String> dynamics = direction.getDynamics();
                if ((dynamics != null) && (dynamics.size() != 0)) {
                    for (String dynamic : dynamics) {
                        Integer v = MIDI_VELOCITY_MAP.get(dynamic);
                        if (v != null) {
                            velocityFound = true;
                            newVelocity = v;
                        }
                    }
                }
            }
            if (velocityFound) {
                currentVelocityMap.put(partCount, newVelocity);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Returns the last tempo among the directions at tick, or null if none has one.
     */
    private BigDecimal getNewTempo(PartHelper partHelper, int partCount, int tick) {
        BigDecimal t = null;
        List<DirectionInfo> directions = partHelper.getDirections(tick);
        if ((directions == null) || (directions.size() == 0)) {
            t = null;
        } else {
            for (DirectionInfo direction : directions) {
                BigDecimal tempT = direction.getTempo();
                if (tempT != null) {
                    t = tempT;
                }
            }
        }
        return t;
    }

    /**
     * Scans every barline and direction of every part and keeps the coda location that
     * ScoreLocation.compareTo ranks highest, which processMeasureLines treats as the latest. A
     * direction counts when it is flagged as a coda or its words name the coda itself (isCoda).
     * Returns null when the score has no coda.
     */
    private ScoreLocation getLastCoda(List<List<MeasureInfo>> measureLines) {
        int codaLineIndex = -1;
        int codaMeasureIndex = -1;
        int codaMeasureTick = -1;
        boolean foundCoda = false;

        int lineIndex = 0;
        for (List<MeasureInfo> line : measureLines) {
            int measureIndex = 0;
            for (MeasureInfo measure : line) {
                for (PartHelper part : measure.getParts()) {
                    for (BarlineInfo barline : part.getBarlines()) {
                        if (barline.isCoda()) {
                            Log.d(LOG_TAG, "MidiRenderer.getLastCoda() : Repeat B li[" + lineIndex + "] mi[" + measureIndex + "] mt[" + barline.getMeasureTick() + "] cli[" + codaLineIndex + "] cmi[" + codaMeasureIndex + "] cmt[" + codaMeasureTick + "] result[" + ScoreLocation.compareTo(lineIndex, measureIndex, barline.getMeasureTick(), codaLineIndex, codaMeasureIndex, codaMeasureTick) + "].");
                            if (!foundCoda || (ScoreLocation.compareTo(lineIndex, measureIndex, barline.getMeasureTick(), codaLineIndex, codaMeasureIndex, codaMeasureTick) > 0)) {
                                codaLineIndex = lineIndex;
                                codaMeasureIndex = measureIndex;
                                codaMeasureTick = barline.getMeasureTick();
                                foundCoda = true;
                            }
                        }
                    }
                    for (DirectionInfo direction : part.getDirections()) {
                        if (direction.isCoda() || isCoda(direction.getWords())) {
                            Log.d(LOG_TAG, "MidiRenderer.getLastCoda() : Repeat D[" + direction.isCoda() + "] li[" + lineIndex + "] mi[" + measureIndex + "] mt[" + direction.getMeasureTick() + "] cli[" + codaLineIndex + "] cmi[" + codaMeasureIndex + "] cmt[" + codaMeasureTick + "] result[" + ScoreLocation.compareTo(lineIndex, measureIndex, direction.getMeasureTick(), codaLineIndex, codaMeasureIndex, codaMeasureTick) + "].");
                            if (!foundCoda || (ScoreLocation.compareTo(lineIndex, measureIndex, direction.getMeasureTick(), codaLineIndex, codaMeasureIndex, codaMeasureTick) > 0)) {
                                codaLineIndex = lineIndex;
                                codaMeasureIndex = measureIndex;
                                codaMeasureTick = direction.getMeasureTick();
                                foundCoda = true;
                            }
                        }
                    }
                }
                measureIndex++;
            }
            lineIndex++;
        }
        return (foundCoda) ? new ScoreLocation(codaLineIndex, codaMeasureIndex, codaMeasureTick) : null;
    }

    /**
     * Returns the first segno in scan order: line, measure, then part, with a part's barlines
     * checked before its directions, so within one measure an earlier part's segno wins whatever
     * its tick. Returns null when there is none.
     */
    private ScoreLocation getSegno(List<List<MeasureInfo>> measureLines) {
        int lineIndex = 0;
        for (List<MeasureInfo> line : measureLines) {
            int measureIndex = 0;
            for (MeasureInfo measure : line) {
                for (PartHelper part : measure.getParts()) {
                    for (BarlineInfo barline : part.getBarlines()) {
                        if (barline.isSegno()) {
                            Log.d(LOG_TAG, "MidiRenderer.getSegno() : Repeat B li[" + lineIndex + "] mi[" + measureIndex + "] mt[" + barline.getMeasureTick() + "].");
                            return new ScoreLocation(lineIndex, measureIndex, barline.getMeasureTick());
                        }
                    }
                    for (DirectionInfo direction : part.getDirections()) {
                        if (direction.isSegno() || isSegno(direction.getWords())) {
                            Log.d(LOG_TAG, "MidiRenderer.getSegno() : Repeat D[" + direction.isSegno() + "] li[" + lineIndex + "] mi[" + measureIndex + "] mt[" + direction.getMeasureTick() + "].");
                            return new ScoreLocation(lineIndex, measureIndex, direction.getMeasureTick());
                        }
                    }
                }
                measureIndex++;
            }
            lineIndex++;
        }
        Log.e(LOG_TAG, "MidiRenderer.getSegno() : Repeat No segno found.");
        return null;
    }

    /**
     * @param phrases
     * @return true if a phrase marks the coda itself (not "al coda" or "to coda")
     */
    private boolean isCoda(List<String> phrases) {
        // Phrases are checked in order and the first one mentioning coda decides: ["To Coda",
        // "Coda"] gives false because the first phrase ends the search, while ["Coda"] gives true.
        boolean found = false;
        if (phrases != null) {
            for (String phrase : phrases) {
                String lowerCasePhrase = phrase.toLowerCase().trim();
                if ((lowerCasePhrase.indexOf("al coda") != -1) ||
                        (lowerCasePhrase.indexOf("to coda") != -1)) {
                    break;
                }
                if (lowerCasePhrase.indexOf("coda") != -1) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * @param phrases
     * @return true if a phrase marks the segno itself (not "dal segno" or "to segno")
     */
    private boolean isSegno(List<String> phrases) {
        // Works as isCoda does: ["Dal Segno"] gives false, ["Segno"] gives true.
        boolean found = false;
        if (phrases != null) {
            for (String phrase : phrases) {
                String lowerCasePhrase = phrase.toLowerCase().trim();
                if ((lowerCasePhrase.indexOf("dal segno") != -1) ||
                     (lowerCasePhrase.indexOf("to segno") != -1)) {
                    break;
                }
                if (lowerCasePhrase.indexOf("segno") != -1) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }


    /**
     * Flag-only check: a direction or barline marked as segno counts, but words are not read,
     * unlike isSegno(List<String>).
     */
    private boolean isSegno(List<BarlineInfo> barlines, List<DirectionInfo> directions) {
        for (DirectionInfo direction : directions) {
            if (direction.isSegno()) {
                return true;
            }
        }
        for (BarlineInfo barline : barlines) {
            if (barline.isSegno()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stop-reason codes are zero or negative so that they can share one int with the positive
     * repeat section numbers getMeasureEnding returns for backward repeats.
     */
    private static final int ENDING_NONE = 0;
    private static final int ENDING_DA_CAPO = -3;
    private static final int ENDING_DA_CAPO_AL_FINE = -1;
    private static final int ENDING_DA_CAPO_AL_CODA = -2;
    private static final int ENDING_FINE = -8;
    private static final int ENDING_DAL_SEGNO = -6;
    private static final int ENDING_DAL_SEGNO_AL_FINE = -4;
    private static final int ENDING_DAL_SEGNO_AL_CODA = -5;
    private static final int ENDING_TO_CODA = -7;

    /**
     * Returns the section number for a backward repeat (only with REPEAT_ALL and repeatCount 1),
     * otherwise the first direction whose words getEnding recognises, otherwise ENDING_NONE. With
     * repeatCount 2 the same backward repeat gives no section, so each repeat is taken once.
     * directions must not be null; voltaNum is only logged.
     */
    private int getMeasureEnding(List<BarlineInfo> barlines, List<DirectionInfo> directions, int repeats, int repeatSectionNum, int repeatCount, int voltaNum) {
        if (barlines == null) {
            Log.d(LOG_TAG, "MidiRenderer.getMeasureEnding() : Repeat Barlines[null] directions[" + directions.size() + "] repeats[" + repeats + "] repeatSectionNum[" + repeatSectionNum + "] repeatCount[" + repeatCount + "] voltaNum[" + voltaNum + "]");
        } else {
            Log.d(LOG_TAG, "MidiRenderer.getMeasureEnding() : Repeat Barlines[" + barlines.size() + "] directions[" + directions.size() + "] repeats[" + repeats + "] repeatSectionNum[" + repeatSectionNum + "] repeatCount[" + repeatCount + "] voltaNum[" + voltaNum + "]");
        }
        boolean isEnd = false;
        if (repeats == REPEAT_ALL) {
            if (((barlines != null) && (repeatCount == 1))) {
                for (BarlineInfo barline : barlines) {
                    // backward repeat
                    if (barline.getRepeat() == -1) {
                        isEnd = true;
                        break;
                    }
                }
                if (isEnd) {
                    Log.d(LOG_TAG, "MidiRenderer.getMeasureEnding() : Repeat Returning repeatSection[" + repeatSectionNum + "].");
                    return repeatSectionNum;
                }
            }
        }
        for (DirectionInfo direction : directions) {
            int ending = getEnding(direction.getWords());
            if (ending != ENDING_NONE) {
                Log.d(LOG_TAG, "MidiRenderer.getMeasureEnding() : Repeat Returning ending[" + getEndingAsString(ending) + "].");
                return ending;
            }
        }

        return ENDING_NONE;
    }

    /**
     * @param barlines  List of barlines to process
     * @param repeatCounter Repeat count or 1 if no repeats
     */
    private int updateRepeatCounter(List<BarlineInfo> barlines, int repeatCounter) {
        // Sets a counter above 1 back to 1 once the second time through is over: at a backward
        // repeat whose ending type is not 2, or where volta 2 ends (ending type 2 or 3, the types
        // getCurrentVolta treats as closing). A counter of 1 or null barlines come back unchanged.
        if ((barlines == null) || (repeatCounter == 1)) {
            Log.d(LOG_TAG, "MidiRenderer.updateRepeatCounter() : Return No barlines. RepeatCounter[" + repeatCounter + "].");
            return repeatCounter;
        }
        for (BarlineInfo barline : barlines) {
            if ((barline.getRepeat() == -1) && (barline.getEndingType() != 2)) {
                repeatCounter = 1;
                Log.d(LOG_TAG, "MidiRenderer.updateRepeatCounter() : Return No voltas.");
                return repeatCounter;
            }
            if ((barline.getLowestVolta() == 2) && ((barline.getEndingType() == 2) || (barline.getEndingType() == 3))) {
                repeatCounter = 1;
                Log.d(LOG_TAG, "MidiRenderer.updateRepeatCounter() : Return End of volta 2.");
                return repeatCounter;
            }
        }
        Log.d(LOG_TAG, "MidiRenderer.updateRepeatCounter() : Return [" + repeatCounter + "].");
        return repeatCounter;
    }

    /**
     * Returns ENDING_NONE for null or when no phrase matches. Examples: "D.C. al Fine" gives
     * ENDING_DA_CAPO_AL_FINE, "D.S. al Coda" gives ENDING_DAL_SEGNO_AL_CODA, "To Coda" gives
     * ENDING_TO_CODA and "Fine" gives ENDING_FINE.
     */
    private int getEnding(List<String> phrases) {
        int rtnValue = ENDING_NONE;
        if (phrases != null) {
            for (String phrase : phrases) {
                Log.d(LOG_TAG, "MidiRenderer.getEnding() : Phrase[" + phrase + "].");
                String lowerCasePhrase = phrase.toLowerCase().trim();
                // Matching is by substring of the lower-cased, trimmed phrase, except that a bare
                // "dc", "d c", "ds" or "d s" must stand as a word, and the first phrase that matches
                // decides. The "al fine" and "al coda" forms must be tested before bare "dc" and
                // "ds", which they contain. D.S. must be tested before "al coda", or "D.S. al
                // Coda" would read as To Coda. Fine is tested last.
                if ((lowerCasePhrase.indexOf("dc al fine") != -1) ||
                        (lowerCasePhrase.indexOf("d c al fine") != -1) ||
                        (lowerCasePhrase.indexOf("d.c. al fine") != -1)) {
                    rtnValue = ENDING_DA_CAPO_AL_FINE;
                    break;
                } else if ((lowerCasePhrase.indexOf("dc al coda") != -1) ||
                           (lowerCasePhrase.indexOf("d c al coda") != -1) ||
                           (lowerCasePhrase.indexOf("d.c. al coda") != -1)) {
                    rtnValue = ENDING_DA_CAPO_AL_CODA;
                    break;
                } else if (containsWord(lowerCasePhrase, "dc") ||
                           containsWord(lowerCasePhrase, "d c") ||
                           (lowerCasePhrase.indexOf("d.c.") != -1)) {
                    rtnValue = ENDING_DA_CAPO;
                    break;
                } else if ((lowerCasePhrase.indexOf("ds al fine") != -1) ||
                           (lowerCasePhrase.indexOf("d s al fine") != -1) ||
                           (lowerCasePhrase.indexOf("d.s. al fine") != -1)) {
                    rtnValue = ENDING_DAL_SEGNO_AL_FINE;
                    break;
                } else if ((lowerCasePhrase.indexOf("ds al coda") != -1) ||
                           (lowerCasePhrase.indexOf("d s al coda") != -1) ||
                           (lowerCasePhrase.indexOf("d.s. al coda") != -1)) {
                    rtnValue = ENDING_DAL_SEGNO_AL_CODA;
                    break;
                } else if (containsWord(lowerCasePhrase, "ds") ||
                           containsWord(lowerCasePhrase, "d s") ||
                           (lowerCasePhrase.indexOf("d.s.") != -1)) {
                    rtnValue = ENDING_DAL_SEGNO;
                    break;
                } else if ((lowerCasePhrase.indexOf("to coda") != -1) || (lowerCasePhrase.indexOf("al coda") != -1)) {
                    rtnValue = ENDING_TO_CODA;
                    break;
                } else if (lowerCasePhrase.indexOf("fine") != -1) {
                    rtnValue = ENDING_FINE;
                    break;
                }
            }
        }
        return rtnValue;
    }

    /**
     * Whether the word stands alone in the phrase: "hands" and "and sing" hold no "ds".
     */
    private static boolean containsWord(String phrase, String word) {
        // The lookarounds require no letter, digit or underscore directly before or after the
        // word, so "ds al fine" and "ds." match but "ds2" does not. Pattern.quote keeps the word
        // literal, and the pattern is compiled on each call.
        return Pattern.compile("(?<!\\w)" + Pattern.quote(word) + "(?!\\w)").matcher(phrase).find();
    }

    /**
     * The first barline with any non-zero repeat value, forward or backward (-1), adds one to the
     * section number; further repeat barlines in the same list add nothing. Example: at section 2,
     * a backward repeat at the end gives 3.
     */
    private int updateRepeatSection(List<BarlineInfo> barlines, int currentRepeatSectionNum) {
        if (barlines != null) {
            for (BarlineInfo barline : barlines) {
                if (barline.getRepeat() != 0) {
                    Log.d(LOG_TAG, "MidiRenderer.updateRepeatSection() : Repeat returning[" + (currentRepeatSectionNum+1) + "].");
                    currentRepeatSectionNum++;
                    return currentRepeatSectionNum;
                }
            }
            Log.d(LOG_TAG, "MidiRenderer.updateRepeatSection() : Repeat end returning[" + currentRepeatSectionNum + "].");
        }
        return currentRepeatSectionNum;
    }

    /**
     * Key for a note by its pitch before the whole-score transposition and clamping, unlike the
     * keys processNoteStart uses.
     */
    private static String getCurrentNotesMapKey(TransposeInfo transposeInfo, int partNum, NoteInfo note) {
        return getCurrentNotesMapKey(partNum, getMidiNoteNumber(transposeInfo, note));
    }

    /**
     * Example: part 2, note 60 gives "2_60"; the part prefix keeps equal pitches in different
     * parts apart. The builder capacity is only a starting size.
     */
    private static String getCurrentNotesMapKey(int partNum, int midiNoteNumber) {
        StringBuilder sb = new StringBuilder(6);
        sb.append(partNum);
        sb.append('_');
        sb.append(midiNoteNumber);
        return sb.toString();
    }

    /**
     * Rests give -1 and a null step gives 0. Otherwise the octave-0 base plus 12 per octave plus
     * alter, then the transposition's chromatic and octave-change values; the cast drops any
     * fraction of the sum. Example: D, octave 4, alter 2 gives 14 + 48 + 2 = 64, and a chromatic
     * value of -2 then gives 62. A step outside A to G makes the map lookup null, and unboxing it
     * throws NullPointerException.
     */
    public static int getMidiNoteNumber(TransposeInfo transposeInfo, NoteInfo note) {
        int midiNoteNumber = 0;
        if (note.isRest()) {
            midiNoteNumber = -1;
        } else {
            if (MIDI_NOTE_MAP == null) {
                Log.e(LOG_TAG, "MidiRenderer.getMidiNoteNumber() : Null MIDI_NOTE_MAP.");
                return 0;
            }
            if (note.getStep() == null) {
                Log.e(LOG_TAG, "MidiRenderer.getMidiNoteNumber() : Null step.");
                return 0;
            }
            int baseNoteNumber = MIDI_NOTE_MAP.get(note.getStep());
            midiNoteNumber = (int) (baseNoteNumber + (note.getOctave() * MIDI_NOTES_PER_OCTAVE) + note.getAlter());

            if (transposeInfo != null) {
                if (transposeInfo.getChromatic() != null) {
                    midiNoteNumber += transposeInfo.getChromatic();
                }
                if (transposeInfo.getOctaveChange() != null) {
                    midiNoteNumber += transposeInfo.getOctaveChange()*MIDI_NOTES_PER_OCTAVE;
                }
            }
        }
        return midiNoteNumber;
    }

    // location: -1 start of measure, 0 at measureTick, 1 end of measure
    private int getCurrentVolta(List<PartHelper> parts, int location, int measureTick, int currentVolta) {
        // Parts are checked in order, and the first barline that opens an ending (type 1, giving
        // its lowest volta number) or closes one (type 2 or 3, giving 0) decides; with neither,
        // currentVolta is returned as given. Location 0 reads a part's middle barlines at
        // measureTick; other locations read its start or end barlines.
        for (PartHelper part : parts) {
            List<BarlineInfo> barlines;
            if (location == 0) {
                barlines = part.getMiddleBarlines(measureTick);
            } else {
                barlines = part.getBarlines(location);
            }
            for (BarlineInfo barline : barlines) {
                switch (barline.getEndingType()) {
                    case 1: {
                        currentVolta = barline.getLowestVolta();
                        return currentVolta;
                    }
                    case 2:
                    case 3: {
                        currentVolta = 0;
                        return currentVolta;
                    }
                }
            }
        }
        return currentVolta;
    }

    /**
     * Same rule as the list form, applied to one part.
     */
    private int getCurrentVolta(PartHelper part, int location, int measureTick, int currentVolta) {
        List<BarlineInfo> barlines;
        if (location == 0) {
            barlines = part.getMiddleBarlines(measureTick);
        } else {
            barlines = part.getBarlines(location);
        }
        for (BarlineInfo barline : barlines) {
            switch (barline.getEndingType()) {
                case 1: {
                    currentVolta = barline.getLowestVolta();
                    return currentVolta;
                }
                case 2:
                case 3: {
                    currentVolta = 0;
                    return currentVolta;
                }
            }
        }
        return currentVolta;
    }

    /**
     * Start points are negative so that a positive startFrom can mean a repeat section number.
     * START_BEGINNING (-1) and START_BEGINNING_REPEAT (1) are also passed to getBarlines and
     * getCurrentVolta as barline locations, the start and the end of a measure.
     */
    private static final int START_BEGINNING = -1;
    private static final int START_SEGNO = -3;
    private static final int START_DA_CAPO = -2;
    private static final int START_BEGINNING_REPEAT = 1;
    private static final int START_CODA = -4;

    /**
     * Stop targets for a pass: STOP_END plays to the end of the score unless a mark stops it,
     * STOP_FINE and STOP_AL_CODA let getStopReason take Fine or To Coda.
     */
    private static final int STOP_END = -1;
    private static final int STOP_FINE = -2;
    private static final int STOP_AL_CODA = -3;
    private static final int STOP_VOLTA_1_START = -4;

    /**
     * Log text for a start point: a positive value is a repeat section, so 2 gives "Repeat 2", and
     * an unknown code gives an empty string.
     */
    public static String getStartFromAsString(int startFrom) {
        String s;
        if (startFrom > 0) {
            s = "Repeat " + startFrom;
        } else {
            switch (startFrom) {
                case START_BEGINNING: {
                    s = "Beginning";
                    break;
                }
                case START_SEGNO: {
                    s = "Segno";
                    break;
                }
                case START_CODA: {
                    s = "Coda";
                    break;
                }
                case START_DA_CAPO: {
                    s = "DaCapo";
                    break;
                }
                default: {
                    s = "";
                }
            }
        }
        return s;
    }

    /**
     * Log text for a stop target, with the same handling of positive and unknown values as
     * getStartFromAsString.
     */
    public static String getStopAtAsString(int endAt) {
        String s;
        if (endAt > 0) {
            s = "Repeat " + endAt;
        } else {
            switch (endAt) {
                case STOP_END: {
                    s = "End";
                    break;
                }
                case STOP_FINE: {
                    s = "Fine";
                    break;
                }
                case STOP_VOLTA_1_START: {
                    s = "Volta1Start";
                    break;
                }
                case STOP_AL_CODA: {
                    s = "AlCoda";
                    break;
                }
                default: {
                    s = "";
                }
            }
        }
        return s;
    }

    /**
     * Log text for a stop reason: positive values are repeat section numbers and ENDING_NONE gives
     * "None".
     */
    public static String getEndingAsString(int ending) {
        String s;
        if (ending > 0) {
            s = "Repeat " + ending;
        } else {
            switch (ending) {
                case ENDING_FINE: {
                    s = "Fine";
                    break;
                }
                case ENDING_DA_CAPO: {
                    s = "DaCapo";
                    break;
                }
                case ENDING_DA_CAPO_AL_FINE: {
                    s = "DaCapoAlFine";
                    break;
                }
                case ENDING_DA_CAPO_AL_CODA: {
                    s = "DaCapoAlCoda";
                    break;
                }
                case ENDING_DAL_SEGNO: {
                    s = "DalSegno";
                    break;
                }
                case ENDING_DAL_SEGNO_AL_FINE: {
                    s = "DalSegnoAlFine";
                    break;
                }
                case ENDING_DAL_SEGNO_AL_CODA: {
                    s = "DalSegnoAlCoda";
                    break;
                }
                case ENDING_TO_CODA: {
                    s = "ToCoda";
                    break;
                }
                case ENDING_NONE: {
                    s = "None";
                    break;
                }
                default: {
                    s = "";
                }
            }
        }
        return s;
    }

    /**
     * Prints computed note numbers beside the expected values, to check getMidiNoteNumber by eye:
     * C4 must give 12 + 48 = 60 and Cb4 one less.
     */
    public static void main(String[] args) {
        System.out.println("C4[" + getMidiNoteNumber(null, new NoteInfo((Node)null, "C", 4, 0f, null)) + "] 60.");
        System.out.println("B3[" + getMidiNoteNumber(null, new NoteInfo((Node)null, "B", 3, 0f, null)) + "] 59.");
        System.out.println("A0[" + getMidiNoteNumber(null, new NoteInfo((Node)null, "A", 0, 0f, null)) + "] 21.");
        System.out.println("Cb4[" + getMidiNoteNumber(null, new NoteInfo((Node)null, "C", 4, -1f, null)) + "] 59.");
        System.out.println("D##4[" + getMidiNoteNumber(null, new NoteInfo((Node)null, "D", 4, 2f, null)) + "] 64.");
        System.out.println("G5[" + getMidiNoteNumber(null, new NoteInfo((Node)null, "G", 5, 0f, null)) + "] 79.");
    }
}
