/*
 * Draws tuplet numbers and brackets for a stream of chords that arrive one call at a time.
 * processTuplet is called once per chord and adds it to a per-level list for each tuplet level
 * from 6 down to 1, keyed by level, part, staff and voice, so a group can span many calls. A start
 * marker restarts a level's list and a stop marker hands it to drawTuplet. drawTuplet picks one
 * stem direction for the group, places the number glyph between the first and last chords, and
 * asks drawBrackets for a bracket unless the group is level 1 and fully beamed.
 */
package uk.co.solvalia.scorehelper.musicxml;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.solvalia.scorehelper.font.SmuflCharMap;
import uk.co.solvalia.scorehelper.measureinfo.ChordInfo;
import uk.co.solvalia.scorehelper.measureinfo.NoteInfo;
import uk.co.solvalia.scorehelper.measureinfo.TupletInfo;
import uk.co.solvalia.scorehelper.symbols.SymbolRenderer;

/**
 * In charge of rendering tuplet elements.
 */
public class TupletRenderer {
    private static final String LOG_TAG = "ScoreHelper";

    /**
     * Highest tuplet level read from a chord's map; levels 1 to 6 are visited and any higher
     * number is never read.
     */
    private static final int MAX_TUPLETS = 6;

    /** Chords collected so far for each tuplet, keyed by tuplet number, part, staff and voice. */
    private Map<String, List<ChordInfo>> tupletMap = new HashMap<String, List<ChordInfo>>();

    /**
     * Call order matters: chords build up in tupletMap across calls, so they must arrive in score
     * order. The chord needs at least one note, because the map key comes from its first note.
     */
    public void processTuplet(Canvas canvas, int backgroundColor, int measureHeight, SymbolRenderer sr,
                              ChordInfo chord, SmuflCharMap cm, Paint p) {
        Map<Integer, TupletInfo> chordTuplets = chord.getTupletMap();
        // Every level is visited for every chord, so the chord joins each level's list even when
        // it has no marker there (type 0).
        for (int tupletNumber = MAX_TUPLETS; tupletNumber > 0; tupletNumber--) {
            TupletInfo chordTupletType = chordTuplets.get(tupletNumber);
            // A level missing from the chord's map counts as type 0 and falls to the default
            // branch.
            int type = chordTupletType == null ? 0 : chordTupletType.getType();

            String key = getTupletMapKey(tupletNumber, chord);
            List<ChordInfo> chords = tupletMap.get(key);
            // The first chord seen for a key creates its list, so later calls for that key share
            // it.
            if (chords == null) {
                chords = new ArrayList<ChordInfo>();
                tupletMap.put(key, chords);
            }

            switch (type) {
                case 1: // Tuplet start.
                    // Clearing drops chords gathered earlier under this key, so the group begins
                    // with the start chord itself.
                    chords.clear();
                    chords.add(chord);
                    break;
                case 2: // Tuplet stop.
                    // The stop chord is added before drawing so it becomes the right end of the
                    // group; the list is cleared only by the next start.
                    chords.add(chord);
                    drawTuplet(canvas, backgroundColor, measureHeight, sr, tupletNumber, chords, cm, p);
                    break;
                default:
                    chords.add(chord);
                    break;
            }
        }
    }

    protected void drawTuplet(Canvas canvas, int backgroundColor, int measureHeight, SymbolRenderer sr, int tupletNumber,
                              List<ChordInfo> chords, SmuflCharMap cm, Paint p) {

        // Stem up unless any chord in the group has its stem down.

        boolean stemUp = true;

        // A single chord with stem -1 makes the whole group stem down; an empty group would stay
        // stem up.
        for (ChordInfo chordInFor : chords) {
            if (chordInFor.getStem() == -1) {
                stemUp = false;
            }
        }

        // Rests get a stem end 42 units away from their first note on the group's side, so the
        // midpoint and bracket below can use stem ends. For example, a rest at y=100 in a stem-up
        // group gets stemEndY 58.
        for (ChordInfo chordInFor : chords) {
            if (chordInFor.isRest()) {
                // Draw a non-conflicting stem for rests in beams.
                if (stemUp) {
                    NoteInfo note = chordInFor.get(0);
                    note.setStemEndY((int) (note.getY() - 42.0f));
                } else {
                    NoteInfo note = chordInFor.get(0);
                    note.setStemEndY((int) (note.getY() + 42.0f));
                }
            }
        }

        // Only the first note of the first and last chords positions the number and bracket.
        NoteInfo startNote = chords.get(0).get(0);
        NoteInfo endNote = (chords.get(chords.size() - 1)).get(0);

        // Draw the number above the bracket.

        int tupletX = (startNote.getX() + endNote.getX()) / 2;
        // Midpoints of x and stem end: start x 100 and end x 200 give tupletX 150.
        int middleStemEndY = (startNote.getStemEndY() + endNote.getStemEndY()) / 2;
        // The count shown comes from the first note of the first chord only.
        Integer noteTupletNumber = chords.get(0).get(0).getActualNotes();

        String symbolUnicode = "";
        int symbolHeight = 0;

        // With no count, nothing is drawn here and symbolUnicode stays empty with height 0, yet
        // those values still reach drawBrackets below.
        if (noteTupletNumber == null) {
            Log.e(LOG_TAG, "Tupletenderer.drawTuplet() : Null actualNotes.");
        } else {
            // The glyph name is built from the count, e.g. 3 gives "tuplet3".
            String unicodeKey = "tuplet" + noteTupletNumber;
            symbolUnicode = cm.getUnicode(unicodeKey);
            symbolHeight = sr.getUnscaledHeight(symbolUnicode, p);

            if (stemUp) {
                middleStemEndY = (int) (middleStemEndY - 12.0f); // Move up.
            } else {
                // Stem down also adds the glyph height: stem end 200 and height 20 give y 232.
                middleStemEndY = ((int) (middleStemEndY + 12.0f)) + symbolHeight; // Move down.
            }

            sr.drawSymbol(canvas, tupletX, middleStemEndY, symbolUnicode, p);
        }

        // A bracket is drawn for any level above 1, or when the group has a rest or a note type at
        // or above CROTCHET.
        if ((tupletNumber > 1) || !allBeamed(chords)) {
            drawBrackets(canvas, sr, chords, stemUp, sr.getUnscaledWidth(symbolUnicode, p), symbolHeight, p);
        }
    }

    private boolean allBeamed(List<ChordInfo> chords) {
        for (ChordInfo chord : chords) {
            if (chord.isRest()) {
                return false;
            }
        }

        // Only note types below -4 count as beamed.
        for (ChordInfo chord : chords) {
            if (chord.getType() >= NoteInfo.CROTCHET) {
                return false;
            }
        }

        return true;
    }

    /**
     * The bracket runs from the first chord's x to 17.184 units past the last chord's x. Each end
     * moves 12 units plus half the glyph height away from its stem end, e.g. stem-up end at 100
     * with height 20 gives 78.
     */
    protected void drawBrackets(Canvas canvas, SymbolRenderer sr, List<ChordInfo> chords,
                                boolean stemUp, int tupletSymbolWidth, int tupletSymbolHeight,
                                Paint p) {

        NoteInfo startNote = chords.get(0).get(0);
        int xLeft = startNote.getX();
        int yLeft = startNote.getStemEndY();
        NoteInfo endNote = chords.get(chords.size() - 1).get(0);
        int xRight = (int) (endNote.getX() + 17.184f);
        int yRight = endNote.getStemEndY();

        if (stemUp) {
            yLeft = (int) (yLeft - 12.0f); // Move up.
            yLeft = yLeft - (tupletSymbolHeight / 2);
            yRight = (int) (yRight - 12.0f); // Move up.
            yRight = yRight - (tupletSymbolHeight / 2);
        } else {
            yLeft = (int) (yLeft + 12.0f); // Move down.
            yLeft = yLeft + (tupletSymbolHeight / 2);
            yRight = (int) (yRight + 12.0f); // Move down.
            yRight = yRight + (tupletSymbolHeight / 2);
        }

        sr.drawTupletBracket(canvas, stemUp, xLeft, yLeft, xRight, yRight, tupletSymbolWidth,
                tupletSymbolHeight, p);
    }

    /**
     * Key for the given tuplet number and the chord's first note.
     */
    protected String getTupletMapKey(int tupletNumber, ChordInfo chord) {
        // Only the first note's part, staff and voice identify the chord, so all notes of a chord
        // share one key.
        NoteInfo note = chord.get(0); // First note.
        return getTupletMapKey(tupletNumber, note.getPartNum(), note.getStaffNum(), note.getVoiceNum());
    }

    /**
     * Joins the four numbers with underscores, e.g. (3, 1, 2, 1) gives "3_1_2_1". The clefNumber
     * slot receives the staff number.
     */
    protected String getTupletMapKey(int tupletNumber, int partNumber, int clefNumber, int voiceNumber) {
        StringBuilder sb = new StringBuilder(15);
        sb.append(tupletNumber);
        sb.append("_");
        sb.append(partNumber);
        sb.append("_");
        sb.append(clefNumber);
        sb.append("_");
        sb.append(voiceNumber);
        return sb.toString();
    }
}
