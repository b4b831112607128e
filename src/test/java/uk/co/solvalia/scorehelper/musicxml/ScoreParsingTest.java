/*
 * Checks MusicXMLParser rules that the score screen depends on. parse writes a one-part score to a
 * temporary folder, with the given attributes in measure 1, and builds a parser on it. node turns
 * an XML snippet into a DOM element, so the parser's static factory methods can be called
 * directly.
 */
package uk.co.solvalia.scorehelper.musicxml;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import uk.co.solvalia.scorehelper.measureinfo.AttributeInfo;

/**
 * Rules of MusicXMLParser that the score screen rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoreParsingTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MusicXMLParser parse(String attributes) throws Exception {
		// TemporaryFolder.newFile fails if the name already exists, so parse can run once per
		// test; each test gets a fresh folder.
		File file = folder.newFile("score.xml");
		Files.write(file.toPath(), ("<score-partwise><part-list><score-part id=\"P1\"/></part-list><part id=\"P1\">"
				+ "<measure number=\"1\"><attributes>" + attributes + "</attributes></measure></part></score-partwise>")
				.getBytes(StandardCharsets.UTF_8));
		return new MusicXMLParser(RuntimeEnvironment.getApplication().getResources(), file.getPath());
	}

	private static Node node(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	/**
	 * Wraps the sign and octave change in a single clef element and returns the glyph of the first
	 * clef parsed.
	 */
	private static String clefGlyph(String sign, int octaveChange) throws Exception {
		AttributeInfo attributes = MusicXMLParser.createAttributeNode(node("<attributes><clef><sign>" + sign
				+ "</sign><clef-octave-change>" + octaveChange + "</clef-octave-change></clef></attributes>"), 0);
		return attributes.getClefs().get(0).getSymbol().getSymbolUnicode();
	}

	@Test
	public void octaveClefsKeepTheirSignsGlyph() throws Exception {
		parse("");

		assertEquals("\uE052", clefGlyph("G", -1)); // gClef8vb
		assertEquals("\uE053", clefGlyph("G", 1)); // gClef8va
		assertEquals("\uE064", clefGlyph("F", -1)); // fClef8vb
		assertEquals("\uE065", clefGlyph("F", 1)); // fClef8va
	}

	@Test
	public void leftTriangleNoteheadIsRecognised() throws Exception {
		// An unpitched note places itself by display-step and display-octave; the test compares
		// only the code that the notehead text maps to.
		assertEquals(12, MusicXMLParser.createNoteNode(1, node("<note><unpitched><display-step>E</display-step>"
				+ "<display-octave>4</display-octave></unpitched><notehead>left triangle</notehead></note>"), 0).getNotehead());
	}

	@Test
	public void diatonicAloneIsNeitherViewableNorPlayable() throws Exception {
		// A transpose element with diatonic alone and no chromatic leaves the score in the status
		// where it can be neither viewed nor played.
		assertEquals(MusicXMLParser.TRANSPOSE_NOT_VIEWABLE_OR_PLAYABLE,
				parse("<transpose><diatonic>-1</diatonic></transpose>").getTransposableStatus());
	}
}
