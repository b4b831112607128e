package uk.co.solvalia.scorehelper.midi;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import uk.co.solvalia.scorehelper.R;
import uk.co.solvalia.scorehelper.ScoreView;
import uk.co.solvalia.scorehelper.measureinfo.ChordInfo;
import uk.co.solvalia.scorehelper.measureinfo.MeasureInfo;
import uk.co.solvalia.scorehelper.measureinfo.NoteInfo;
import uk.co.solvalia.scorehelper.measureinfo.PartHelper;
import uk.co.solvalia.scorehelper.measureinfo.PartIterator;
import uk.co.solvalia.scorehelper.usb.MidiCallbackReceiver;
import uk.co.solvalia.scorehelper.util.ChordHelper;
import uk.co.solvalia.scorehelper.util.ShowAsyncMessage;
import uk.co.solvalia.scorehelper.util.StringUtils;
import uk.co.solvalia.sound.midi.InvalidMidiDataException;
import uk.co.solvalia.sound.midi.MidiMessage;
import uk.co.solvalia.sound.midi.ShortMessage;

/**
 * Follows the chosen part of the score chord by chord as MIDI notes arrive. Notes still needed are
 * coloured REQUIRED_COLOUR and notes being held are coloured playingColour. The finished listener
 * is told when the piece is done.
 */
public class SightReader implements MidiCallbackReceiver {

    public static final String LOG_TAG = "ScoreHelper";

    public static final int NORMAL_COLOUR = Color.BLACK;
    public static final int REQUIRED_COLOUR = Color.rgb(127, 127, 255);
    /**
     * This is static and reassigned by every constructor, so all readers share the colour of the
     * one built last.
     */
    public static int playingColour;
    public static final int MAX_MIDI_MESSAGES = 20;

    /** True - the played notes must match the score notes exactly. */
    private boolean strict = true;
    private boolean debugMode = false;
    private boolean demoMode = true;

    private int midiMessageCount = 0;

    private List<List<MeasureInfo>> measureLines;
    private int currentLineIndex = 0;
    private int currentMeasureIndex = 0;
    private PartIterator partIterator;

    /** Index into currentScoreChords. */
    private int currentChordIndex = 0;
    /** Measure tick of the first chord of the current measure's chords. */
    private int currentMeasureTick = 0;
    /** Midi notes currently being played. */
    private Collection<Integer> currentMidiNotes = new ArrayList<Integer>();
    /** The merged chords of the current measure. */
    private List<Collection<NoteInfo>> currentScoreChords;
    /** Currently valid midi notes of the current chord - this can get larger as tied notes are added then smaller as they finish. */
    private Collection<Integer> currentScoreNotes = new ArrayList<Integer>();
    /** Currently valid midi noteInfos of the current chord - this can get larger as tied notes are added then smaller as they finish. */
    private Collection<NoteInfo> currentScoreNoteInfos = new ArrayList<NoteInfo>();
    /** True - if we have processed the playing chord and are waiting for a new chord. */
    private boolean correctChord = false;
    /** True - if we have finished reading the music. */
    private boolean complete = false;

    private ScoreView scoreView;
    private int partNum;
    private SightReaderFinishedListener sightReaderFinishedListener;
    private ShowAsyncMessage messager;
    private Context context;

    /** Constructor.
     * @param startMeasureNum : The measure to start at in the reader. */
    public SightReader(ScoreView scoreView, int partNum, int startMeasureNum,
            boolean strict, ShowAsyncMessage messager, SightReaderFinishedListener sightReaderFinishedListener,
            Context context, boolean debugMode, boolean demoMode) {
        super();
        this.scoreView = scoreView;
        this.partNum = partNum;
        this.strict = strict;
        this.messager = messager;
        this.sightReaderFinishedListener = sightReaderFinishedListener;
        this.context = context;
        // This must be set before init() runs, because init() can already colour notes.
        playingColour = context.getResources().getColor(R.color.playingNote);
        this.debugMode = debugMode;
        this.demoMode = demoMode;
        // init() may call onFinished() before this constructor returns, so the listener must cope
        // with a reader that is not yet assigned.
        init(scoreView, startMeasureNum);
    }

    private void init(ScoreView scoreView, int startMeasureNum) {
        measureLines = scoreView.getMeasureLines();
        partIterator = getPartIterator(measureLines, partNum,
                startMeasureNum);

        if (partIterator == null) {
            // Nothing is left to read, so later messages find the reader complete.
            complete = true;
            sightReaderFinishedListener.onFinished();
            return;
        }
        /* Start before chord 0 so the first fetch gets chord 0. */
        currentChordIndex = -1;
        processChord(true);
    }

    /** Finds the line/measure of the passed in measure num and returns an iterator over the part in it.
     * Sets currentLineIndex and currentMeasureIndex as it goes.
     * @param lines : The score.
     * @param partNum : To identify which part we want.
     * @param measureNum : To identify which measure to start at.
     * @return the partIterator or null if no such measure. */
    private PartIterator getPartIterator(List<List<MeasureInfo>> lines, int partNum, int measureNum) {
        /* We need to find the line/measure of the passed in measureNum. */
        MEASURES: for (List<MeasureInfo> measures : lines) {
            // The measure index restarts on each line. The line index is a field and keeps
            // counting across lines.
            currentMeasureIndex = 0;
            for (MeasureInfo measure : measures) {
                if (measure.getMeasureNum() >= measureNum) {
                    break MEASURES;
                }
                currentMeasureIndex++;
            }
            currentLineIndex++;
        }

        // If no measure qualifies, or there are no lines, the line index ends at lines.size().
        if (currentLineIndex >= lines.size()) {
            return null;
        }
        /* Got required measure. */
        PartHelper part = lines.get(currentLineIndex).get(currentMeasureIndex).getParts().get(partNum);
        return part.iterator();
    }

    @Override
    public void sendMidiBytes(byte[] buf) {
        // Everything is caught, so no exception gets back to whoever delivers the MIDI bytes.
        try {
            MidiMessage msg = MidiUtils.createMidiMessage(buf);
            if ((msg == null) || (!(msg instanceof ShortMessage))) {
                return;
            }
            ShortMessage shortMsg = (ShortMessage) msg;

            // These MIDI status values (timing clock, time-code quarter frame, system exclusive)
            // are dropped before any debug toast or note handling.
            if ((shortMsg.getCommand() == 248)
                    || (shortMsg.getCommand() == 241)
                    || (shortMsg.getCommand() == 240)) {
                /* Ignore. */
                return;
            }
            if (debugMode) {
                messager.toastAsync(MidiUtils.getMessageAsString(shortMsg), Toast.LENGTH_SHORT);
            }
            processMidiMessage(shortMsg);
        } catch (InvalidMidiDataException imde) {
            Log.e(LOG_TAG, "SightReader.sendMidiBytes() : IMDE : " + imde.getMessage());
            if (debugMode) {
                messager.toastAsync("Duff MIDI message[" + imde.getMessage() + "].", Toast.LENGTH_SHORT);
            }
        } catch (Throwable t) {
            Log.e(LOG_TAG, "SightReader.sendMidiBytes() : T : " + t + "\n" + StringUtils.getStacktraceAsString(t));
            if (debugMode) {
                messager.toastAsync("Throwable[" + t + "].",Toast.LENGTH_SHORT);
            }
        }
    }

    private void processMidiMessage(ShortMessage msg) {
        int midiNote = msg.getData1();
        int velocity = msg.getData2();
        Log.d(LOG_TAG, "SightReader.processMidiMessage() : Command[" + msg.getCommand() + "] note[" + midiNote + "] velocity[" + velocity + "].");

        /* 144 - note on, 128 - note off. */
        if (msg.getCommand() == 144) {
            // Both note-on and note-off count towards the demo limit. Other channel messages do
            // not, although they still reach processChord().
            midiMessageCount++;
            // A note-on with velocity 0 is the MIDI way of sending a note-off.
            if (velocity > 0) {
                Log.d(LOG_TAG, "SightReader.processMidiMessage() : Adding noteOn[" + midiNote + "].");
                // Repeated note-ons for the same key add duplicate entries. Each remove takes out
                // only one, so every press needs its own release.
                currentMidiNotes.add(midiNote);
                setNoteColour(midiNote, playingColour);
            }
            else /* velocity == 0 */ {
                Log.d(LOG_TAG, "SightReader.processMidiMessage() : Removing noteOn[" + midiNote + "].");
                // currentMidiNotes is declared as a Collection, so the int is boxed and removed by
                // value. If the declared type were List, it would be taken as an index.
                currentMidiNotes.remove(midiNote);
                setNoteColour(midiNote, REQUIRED_COLOUR);
            }
        } else if (msg.getCommand() == 128) {
            Log.d(LOG_TAG, "SightReader.processMidiMessage() : Removing noteOff[" + midiNote + "].");
            midiMessageCount++;
            currentMidiNotes.remove(midiNote);
            setNoteColour(midiNote, REQUIRED_COLOUR);
        }

        processChord(false);
        // Once the count reaches MAX_MIDI_MESSAGES, the listener is called on every later message.
        // It can also be called twice for the same message.
        if (demoMode && (midiMessageCount >= MAX_MIDI_MESSAGES)) {
            sightReaderFinishedListener.onFinished();
        }
        if (complete && (currentMidiNotes.size() == 0)) {
            /* Played the last chord and cleared the last midi note(s). */
            sightReaderFinishedListener.onFinished();
        }
    }

    /**
     * Each call does one of two things. It either advances past a chord already matched, or it
     * checks the current chord. So after the message that completes a chord, the next chord is
     * fetched only on the following message, typically a note-off.
     */
    public void processChord(boolean initialising) {
        if (correctChord || initialising) {
            correctChord = false;
            Log.d(LOG_TAG, "SightReader.processChord() : Matched - true.");
            setNoteColour(currentScoreNoteInfos, NORMAL_COLOUR);
            /* We have finished processing the current chord - fetch the next one.
             * This code will skip notes(with no length) marked tied unless they are chords.
             * This code will skip chords where every note is a rest. */
            boolean keepLooking = true;
            boolean gotNextChord = false;
            while (keepLooking) {
                Collection<NoteInfo> nextNotes = getNextNotes(initialising);
                if ((nextNotes != null) && (!nextNotes.isEmpty())) {
                    boolean allNotesTied = areAllNotesTied(nextNotes);
                    if (debugMode && allNotesTied) {
                        messager.toastAsync("All notes tied.", Toast.LENGTH_SHORT);
                    }
                    boolean allNotesRests = areAllNotesRests(nextNotes);
                    if (debugMode && allNotesRests) {
                        messager.toastAsync("All notes rests.", Toast.LENGTH_SHORT);
                    }
                    boolean allCueNotes = areAllCueNotes(nextNotes);
                    // Chords of only cue notes or only rests are skipped, and so are chords whose
                    // notes all stop or continue a tie. The very first chord is kept even if tied,
                    // so that a part starting on a tie still has something to play.
                    if (allCueNotes || ((!initialising) && allNotesTied) || allNotesRests) {
                        /* Ignore notes that are all tied and all after the first in a tied chord and rests. */
                    } else {
                        /* Got a valid next chord. */
                        keepLooking = false;
                        setCurrentScoreNoteInfos(nextNotes);
                        gotNextChord = true;
                    }
                } else {
                    /* Finished all notes. */
                    keepLooking = false;
                }
                // Only the first fetch is treated as initialising. Later passes through this loop
                // report skipped chords to the part iterator.
                initialising = false;
            }
            if (gotNextChord) {
                setNoteColour(currentScoreNoteInfos, REQUIRED_COLOUR);
                // Keys still held from the previous chord are shown as playing if they belong to
                // the new one.
                for (int midiNoteNumber : currentMidiNotes) {
                    setNoteColour(midiNoteNumber, playingColour);
                }
            } else {
                Log.d(LOG_TAG, "SightReader.processChord() : Complete - true.");
                complete = true;
            }
        } else {
            if (checkCurrentChord(strict)) {
                correctChord = true;
            }
        }
    }
    /**
     * @param strict : True - strict. False - relaxed.
     * @return True - for complete match. */
    private boolean checkCurrentChord(boolean strict) {
        boolean ok;
        log(currentScoreNotes, currentMidiNotes);
        // Relaxed mode accepts extra keys; strict mode needs the same set of notes. For example,
        // score {60,64} against played {60,64,67} gives true in relaxed mode and false in strict
        // mode. Duplicates do not affect either test.
        if (currentMidiNotes.containsAll(currentScoreNotes)) {
            if (strict) {
                if (currentScoreNotes.containsAll(currentMidiNotes)) {
                    Log.d(LOG_TAG, "SightReader.checkCurrentChord() : Strict true.");
                    ok = true;
                } else {
                    Log.d(LOG_TAG, "SightReader.checkCurrentChord() : Strict false.");
                    ok = false;
                }
            } else {
                Log.d(LOG_TAG, "SightReader.checkCurrentChord() : True.");
                ok = true;
            }
        } else {
            Log.d(LOG_TAG, "SightReader.checkCurrentChord() : False.");
            ok = false;
        }

        return ok;
    }

    /**
     * Gets the next chord.
     * The first time we can get empty lists, while we find the first note of the right part.
     * @param initialising : Required because we want the first note of the score (fetch the chord, we don't increment note).
     * @return the notes of the next chord or null if finished. */
    private Collection<NoteInfo> getNextNotes(boolean initialising) {
        Collection<NoteInfo> notes = null;

        Log.d(LOG_TAG, "SightReader.getNextNotes() : CurrentLineIndex[" + currentLineIndex + "] currentMeasureIndex["
                + currentMeasureIndex + "] currentChordIndex[" + currentChordIndex +
                "] currentMeasureTick[" + currentMeasureTick + "] complete[" + complete + "].");

        if (!complete) {
            // currentChordIndex starts at -1, so the first call reads chord 0. On that call
            // currentScoreChords is still null, which forces the measure fetch below.
            currentChordIndex++;
            if ((currentScoreChords != null) && (currentChordIndex < currentScoreChords.size())) {
                /* We still have chords left in the current measure. */
                notes = currentScoreChords.get(currentChordIndex);
                Log.d(LOG_TAG, "SightReader.getNextNotes() : Chord G " + getStats(notes) + ".");
            } else {
                Log.d(LOG_TAG, "SightReader.getNextNotes() : Incrementing unused. CurrentLineIndex[" + currentLineIndex
                        + "] currentMeasureIndex[" + currentMeasureIndex + "] currentChordIndex[" + currentChordIndex +
                        "] currentMeasureTick[" + currentMeasureTick + "].");
                if (!initialising) {
                    /* Need to record that we have processed the chord at this index
                     * (we might be jumping chords so have to tell PartIterator we have finished them). */
                    partIterator.incUnusedChordIndex(currentMeasureTick);
                }

                /* We have exhausted the notes in the current measure - get the next measure. */
                List<List<ChordInfo>> chordsList = partIterator.getNextChords();
                // No chords are left in this measure's part, so move on to the next measure,
                // wrapping to the next line.
                if ((chordsList == null) || (chordsList.size() == 0)) {
                    /* Finished this measure - get next measure. */
                    currentMeasureIndex++;
                    // Held notes from the previous measure stop being required once a new measure
                    // is entered.
                    currentScoreNoteInfos.clear();
                    if (currentMeasureIndex >= measureLines.get(currentLineIndex).size()) {
                        /* Finished this line - get next line. */
                        currentLineIndex++;
                        if (currentLineIndex >= measureLines.size()) {
                            Log.d(LOG_TAG, "SightReader.getNextNotes() : Finished all lines.");
                            /* Finished the piece. */
                            return notes;
                        }
                        currentMeasureIndex = 0;
                    }
                    PartHelper part = measureLines.get(currentLineIndex).get(currentMeasureIndex).getParts().get(partNum);
                    partIterator = part.iterator();
                    chordsList = partIterator.getNextChords();
                }
                currentScoreChords = ChordHelper.mergeChords(chordsList);
                currentChordIndex = 0;
                notes = currentScoreChords.get(currentChordIndex);
                Log.d(LOG_TAG, "SightReader.getNextNotes() : Chord " + getStats(notes) + ".");
                for (NoteInfo note : notes) {
                    // This tick is the one passed to incUnusedChordIndex() when this measure's
                    // chords run out.
                    currentMeasureTick = note.getMeasureTick();
                    /* All measureTicks will be the same for notes in the chord so let's not bother
                     * with the potential expense of setting over and over. */
                    break;
                }
            }
        }
        return notes;
    }

    /** Check all the (valid) notes in this chord stop or continue a tie. Ignore cueNotes and rests.
     * @param notes : Will check notes in this chord.
     * @return true - if all the valid notes are tied. */
    private boolean areAllNotesTied(Collection<NoteInfo> notes) {
        boolean allNotesTied = true;
        for (NoteInfo note : notes) {
            // A note counts as tied only if it stops or continues a tie. A note that only starts
            // one must still be played. Rests and cue notes are ignored, so a chord with no other
            // notes, or an empty one, returns true.
            if (!note.isRest() && !note.isCueNote() && (
                    (!note.isTieStart() && !note.isTieStop() && !note.isTieContinue()) ||
                    (note.isTieStart() && !note.isTieStop() && !note.isTieContinue())
                    )) {
                /* Not rest, not tied or only tie start - not all notes are tied. */
                allNotesTied = false;
                break;
            }
        }
        return allNotesTied;
    }

    /** Check all the (valid) notes in this chord are rests.
     * @param notes : Will check notes in this chord.
     * @return true - if all the valid notes are rests. */
    private boolean areAllNotesRests(Collection<NoteInfo> notes) {
        boolean allRests = true;
        // An empty collection returns true. The caller only passes non-empty chords.
        for (NoteInfo note : notes) {
            if (note.isRest()) {
                allRests = true;
            } else {
                allRests = false;
                break;
            }
        }
        return allRests;
    }

    /** Check all the (valid) notes in this chord are cue notes.
     * @param notes : Will check notes in this chord.
     * @return true - if all the valid notes are cueNotes. */
    private boolean areAllCueNotes(Collection<NoteInfo> notes) {
        boolean allCueNotes = true;
        for (NoteInfo note : notes) {
            if (note.isCueNote()) {
                allCueNotes = true;
            } else {
                allCueNotes = false;
                break;
            }
        }
        return allCueNotes;
    }

    /** Set all the notes in the passed in chord.
     * @param notes : Which notes to set.
     * @param colour : Colour to set them to. */
    private void setNoteColour(Collection<NoteInfo> notes, int colour) {
        if (notes != null) {
            for (NoteInfo noteInfo : notes) {
                noteInfo.setColour(colour);
            }
            // postInvalidate() rather than invalidate() lets this run off the UI thread.
            scoreView.postInvalidate();
        }
    }

    /** Set the first note in the currentScoreNoteInfos collection with the given midi note number.
     * @param midiNoteNumber : Which note to set.
     * @param colour : Colour to set it to. */
    private void setNoteColour(int midiNoteNumber, int colour) {
        if (currentScoreNoteInfos != null) {
            // Only the first note with a matching number is recoloured. A number not in the
            // current chord changes nothing.
            for (NoteInfo noteInfo : currentScoreNoteInfos) {
                int noteMidiNoteNumber = MidiRenderer.getMidiNoteNumber(null, noteInfo);
                if (noteMidiNoteNumber == midiNoteNumber) {
                    noteInfo.setColour(colour);
                    scoreView.postInvalidate();
                    break;
                }
            }
        }
    }

    /** Drops the finished notes, adds the new chord's notes and recalculates currentScoreNotes.
     * @param newNotes : The notes of the new chord. */
    private void setCurrentScoreNoteInfos(Collection<NoteInfo> newNotes) {
        if ((newNotes == null) || (newNotes.size() == 0)) {
            currentScoreNotes = null;
        } else {
            Iterator<NoteInfo> it = newNotes.iterator();
            NoteInfo newNote = it.next();
            // The new chord's tick is taken from its first note, since all notes of a chord share
            // one tick.
            int newTick = newNote.getMeasureTick();

            /* First remove all the old notes that will be finishing at - or before newTick. */
            Collection<NoteInfo> notesToRemove = new ArrayList<NoteInfo>();
            for (NoteInfo oldNote : currentScoreNoteInfos) {
                // A note ending exactly at the new tick is dropped. For example, a note at tick 0
                // lasting 480 goes when the chord at 480 arrives but stays for a chord at 240.
                // Longer notes therefore stay required while they sound.
                if ((oldNote.getMeasureTick() + oldNote.getDuration()) <= newTick) {
                    notesToRemove.add(oldNote);
                }
            }
            currentScoreNoteInfos.removeAll(notesToRemove);

            /* Then add any new notes. */
            for (NoteInfo newNote1 : newNotes) {
                // Rests and cue notes never become required notes.
                if (!newNote1.isRest() && !newNote1.isCueNote()) {
                    currentScoreNoteInfos.add(newNote1);
                }
            }
        }
        // This is rebuilt from scratch every time, so it always mirrors currentScoreNoteInfos.
        currentScoreNotes = new ArrayList<Integer>();
        /* Calc midi note numbers from the note infos we have created. */
        for (NoteInfo noteInfo : currentScoreNoteInfos) {
            if (!noteInfo.isRest()) {
                currentScoreNotes.add(MidiRenderer.getMidiNoteNumber(null, noteInfo));
            }
        }
    }

    /** Logs the score notes and the played midi notes being compared. */
    private void log(Collection<Integer> currentScoreNotes, Collection<Integer> currentMidiNotes) {
        StringBuilder sb = new StringBuilder(100);
        sb.append("CurrentScoreNotes[");
        boolean first = true;
        if (currentScoreNotes == null) {
            sb.append("null");
        } else {
            for (Integer number : currentScoreNotes) {
                if (!first) {
                    sb.append(", ");
                }
                first = false;
                sb.append(number);
            }
        }
        sb.append("] currentMidiNotes[");
        first = true;
        if (currentMidiNotes == null) {
            sb.append("null");
        } else {
            for (Integer number : currentMidiNotes) {
                if (!first) {
                    sb.append(", ");
                }
                first = false;
                sb.append(number);
            }
        }
        sb.append("].");
        Log.d(LOG_TAG, sb.toString());
    }

    public String getStats(ChordInfo chord) {
        int numNotes = 0;
        int numRests = 0;
        for (NoteInfo note : chord) {
            if (note.isRest()) {
                numRests++;
            } else {
                numNotes++;
            }
        }
        StringBuilder sb = new StringBuilder(50);
        sb.append("measureTick[");
        sb.append(chord.getMeasureTick());
        sb.append("] notes[");
        sb.append(numNotes);
        sb.append("] rests[");
        sb.append(numRests);
        sb.append("]");
        return sb.toString();
    }
    public String getStats(Collection<NoteInfo> notes) {
        int numNotes = 0;
        int numRests = 0;
        // Values of -1 are reported for an empty chord. Otherwise the last note's measure and tick
        // are reported.
        int measureNum = -1;
        int measureTick = -1;
        for (NoteInfo note : notes) {
            if (note.isRest()) {
                numRests++;
            } else {
                numNotes++;
            }
            measureNum = note.getMeasureNum();
            measureTick = note.getMeasureTick();
        }
        StringBuilder sb = new StringBuilder(50);
        sb.append("measureNum[");
        sb.append(measureNum);
        sb.append("] measureTick[");
        sb.append(measureTick);
        sb.append("] notes[");
        sb.append(numNotes);
        sb.append("] rests[");
        sb.append(numRests);
        sb.append("]");
        return sb.toString();

    }
}
