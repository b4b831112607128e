/*
 * Checks the values the score model classes derive from parser input: the lowest volta of a
 * barline, the extreme notes of a chord, and how TransposeHelper moves written notes to concert
 * pitch and names instrument keys. The note helper builds NoteInfo with a null DOM node, so only
 * the pitch fields passed in take part.
 */
package uk.co.solvalia.scorehelper.measureinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Node;

/**
 * What the score model classes derive from what the parser gives them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoreModelTest {

	private static NoteInfo note(String step, int octave, float alter, Integer accidental) {
		return new NoteInfo((Node) null, step, octave, alter, accidental);
	}

	@Test
	public void lowestVoltaIsTheSmallestEndingNumber() {
		// The last argument is the ending number list: "2, 1" gives 1, a single "3" gives 3, and
		// null gives 0.
		assertEquals(1, new BarlineInfo(null, "right", "light-heavy", false, false, false, "backward", "stop", "", "2, 1").getLowestVolta());
		assertEquals(3, new BarlineInfo(null, "left", null, false, false, false, null, "start", "3.", "3").getLowestVolta());
		assertEquals(0, new BarlineInfo(null, "right", null, false, false, false, null, null, null, null).getLowestVolta());
	}

	@Test
	public void chordsHighestAndLowestGoByOctaveAndStepThenAlter() {
		ChordInfo chord = new ChordInfo();
		NoteInfo c4 = note("C", 4, 0, null);
		NoteInfo b3 = note("B", 3, 0, null);
		NoteInfo fSharp4 = note("F", 4, 1, 1);
		chord.add(c4);
		chord.add(fSharp4);
		chord.add(b3);
		// Notes are added out of order, and F4 differs from F#4 only by alter, so the alter
		// tie-break decides the highest.
		chord.add(note("F", 4, 0, null));

		assertSame(fSharp4, chord.getHighestNote());
		// B3 is lowest although B follows C in step letters, because octave is compared first.
		assertSame(b3, chord.getLowestNote());
	}

	@Test
	public void bFlatPartsSoundAToneLowerAcrossTheOctaveLine() {
		// A diatonic step of -1 and chromatic -2 make a B-flat part: written C4 falls a step and
		// crosses the octave line to B3, with alter -1.
		TransposeInfo bFlat = new TransposeInfo(null, -1, new BigDecimal(-2), null);

		NoteInfo c4 = TransposeHelper.getConcertPitchNote(note("C", 4, 0, null), bFlat);
		assertEquals("B", c4.getStep());
		assertEquals(3, c4.getOctave());
		assertEquals(-1f, c4.getAlter(), 0f);
		NoteInfo fSharp4 = TransposeHelper.getConcertPitchNote(note("F", 4, 1, 1), bFlat);
		assertEquals("E", fSharp4.getStep());
		// F#4 written falls a tone to E, which needs no alteration, so the accidental becomes 0.
		assertEquals(Integer.valueOf(0), fSharp4.getAccidental());

		// A bass clarinet's octave and a ninth fold into an octave change.
		TransposeInfo bass = new TransposeInfo(null, -8, new BigDecimal(-14), null);
		// -8 steps and -14 semitones minus one octave (7 steps, 12 semitones) leave -1 and -2,
		// with the octave moved into octave change -1.
		assertEquals(Integer.valueOf(-1), bass.getDiatonic());
		assertEquals(Integer.valueOf(-2), bass.getChromatic());
		assertEquals(Integer.valueOf(-1), bass.getOctaveChange());
	}

	/** The concert key adds the sharps of the part's key name, for parts sounding below or above. */
	@Test
	public void partsSoundingAboveAreNamedByTheirKeyLikeThoseBelow() {
		assertEquals("Bb", TransposeHelper.getInstrumentTransposition(-1, -2));
		assertEquals("D", TransposeHelper.getInstrumentTransposition(1, 2));
		// A tone up names the part D, whose key adds 2 sharps; (2, 3) gives -3 and (3, 6) gives 6.
		assertEquals(2, TransposeHelper.getSharpsToAddForConcertPitch(1, 2));
		assertEquals(-3, TransposeHelper.getSharpsToAddForConcertPitch(2, 3));
		assertEquals(6, TransposeHelper.getSharpsToAddForConcertPitch(3, 6));
	}
}
