/*
 * Loads a MusicXML score, either a plain XML file or a compressed .mxl archive, into a DOM tree
 * and turns its elements into measure-info objects. The constructor does all loading and checking
 * up front. It refuses any root other than a partwise or timewise score and converts timewise
 * input with a bundled stylesheet, so every later method can walk part, then measure. Score-level
 * queries read the tree directly: part ids, credits, part-list details, transposition status and a
 * per-part map from measure number to measure element. getMeasureInfo takes one measure element
 * per part, dispatches each child by element name to a builder, and keeps the resulting per-part
 * helpers in a field that getPartHelpers returns. A static glyph map is shared by all instances;
 * it is loaded on the first construction and used when clefs are parsed.
 */
package uk.co.solvalia.scorehelper.musicxml;

import android.content.res.Resources;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import uk.co.solvalia.scorehelper.R;
import uk.co.solvalia.scorehelper.font.SmuflCharMap;
import uk.co.solvalia.scorehelper.measureinfo.AttributeInfo;
import uk.co.solvalia.scorehelper.measureinfo.BackupInfo;
import uk.co.solvalia.scorehelper.measureinfo.BarlineInfo;
import uk.co.solvalia.scorehelper.measureinfo.ClefInfo;
import uk.co.solvalia.scorehelper.measureinfo.CreditWordsInfo;
import uk.co.solvalia.scorehelper.measureinfo.DirectionInfo;
import uk.co.solvalia.scorehelper.measureinfo.ForwardInfo;
import uk.co.solvalia.scorehelper.measureinfo.KeyInfo;
import uk.co.solvalia.scorehelper.measureinfo.MetronomeInfo;
import uk.co.solvalia.scorehelper.measureinfo.MidiInstrumentInfo;
import uk.co.solvalia.scorehelper.measureinfo.NodeInfo;
import uk.co.solvalia.scorehelper.measureinfo.NoteInfo;
import uk.co.solvalia.scorehelper.measureinfo.OrnamentInfo;
import uk.co.solvalia.scorehelper.measureinfo.PartHelper;
import uk.co.solvalia.scorehelper.measureinfo.PartInfo;
import uk.co.solvalia.scorehelper.measureinfo.SymbolInfo;
import uk.co.solvalia.scorehelper.measureinfo.TimeInfo;
import uk.co.solvalia.scorehelper.measureinfo.TransposeInfo;
import uk.co.solvalia.scorehelper.measureinfo.TupletInfo;
import uk.co.solvalia.util.SafeParser;

/**
 * Instances hold state: doc is fixed by the constructor, while parts is replaced on every
 * getMeasureInfo call, so a second call discards the first call's list from the field.
 */
public class MusicXMLParser {
    /**
     * Child element names inside transpose, read by createTransposeInfoNode.
     */
    public static final String TRANSPOSE_TAG = "transpose";
    public static final String DIATONIC_TAG = "diatonic";
    public static final String CHROMATIC_TAG = "chromatic";
    public static final String OCTAVE_CHANGE_TAG = "octave-change";

    /**
     * Results of getTransposableStatus, from fully usable (1) down to neither viewable nor
     * playable (-2), with 0 when the score holds no transpose element at all.
     */
    public static final int TRANSPOSE_OK = 1;
    public static final int TRANSPOSE_NONE = 0;
    public static final int TRANSPOSE_NOT_VIEWABLE = -1;
    public static final int TRANSPOSE_NOT_VIEWABLE_OR_PLAYABLE = -2;

    /**
     * Names compared against DOM node names and text. Comparisons are exact and case-sensitive
     * except where equalsIgnoreCase is used, as for note types, stem text and clef signs.
     */
    public static final String NOTE_TAG = "note";
    public static final String SCORE_PARTWISE_TAG = "score-partwise";
    public static final String SCORE_TIMEWISE_TAG = "score-timewise";
    public static final String PART_TAG = "part";
    public static final String PITCH_TAG = "pitch";

    public static final String CHORD_TAG = "chord";
    public static final String REST_TAG = "rest";
    public static final String STEP_TAG = "step";
    public static final String OCTAVE_TAG = "octave";
    public static final String DURATION_TAG = "duration";
    public static final String TYPE_TAG = "type";
    public static final String MEASURE_TAG = "measure";
    public static final String BACKUP_TAG = "backup";
    public static final String FORWARD_TAG = "forward";
    public static final String ATTRIBUTES_TAG = "attributes";
    public static final String DIVISIONS_TAG = "divisions";
    public static final String KEY_TAG = "key";
    public static final String CANCEL_TAG = "cancel";
    public static final String FIFTHS_TAG = "fifths";
    public static final String MODE_TAG = "mode";
    public static final String TIME_TAG = "time";
    public static final String BEATS_TAG = "beats";
    public static final String BEAT_TYPE_TAG = "beat-type";
    public static final String CLEF_TAG = "clef";
    public static final String SIGN_TAG = "sign";
    public static final String LINE_TAG = "line";
    public static final String VOICE_TAG = "voice";
    public static final String STAFF_TAG = "staff";
    public static final String CUT_TIME_VALUE = "cut";
    public static final String COMMON_TIME_VALUE = "common";
    public static final String REGULAR_VALUE = "regular";
    public static final String TYPE_ATTR = "type";
    public static final String NUMBER_ATTR = "number";
    public static final String BEAM_TAG = "beam";
    public static final String ACCIDENTAL_TAG = "accidental";
    public static final String SHARP_VALUE = "sharp";
    public static final String FLAT_VALUE = "flat";
    public static final String NATURAL_VALUE = "natural";
    public static final String DOUBLE_SHARP_VALUE = "double-sharp";
    public static final String FLAT_FLAT_VALUE = "flat-flat";
    /**
     * Beam text values turned into numeric codes by getBeamType.
     */
    public static final String END_VALUE = "end";
    public static final String BEGIN_VALUE ="begin";
    public static final String FORWARD_HOOK_VALUE = "forward hook";
    public static final String BACKWARD_HOOK_VALUE = "backward hook";
    public static final String BACKWARD_VALUE = "backward";
    public static final String STOP_VALUE = "stop";
    public static final String CONTINUE_VALUE = "continue";
    public static final String START_VALUE = "start";
    public static final String TIED_TAG = "tied";

    public static final String TIME_MODIFICATION_TAG = "time-modification";
    public static final String ACTUAL_NOTES_TAG = "actual-notes";
    public static final String NORMAL_NOTES_TAG = "normal-notes";
    public static final String NOTATIONS_TAG = "notations";
    public static final String TUPLET_TAG = "tuplet";
    
    public static final String ARTICULATIONS_TAG = "articulations";
    public static final String STACCATO_TAG = "staccato";
    public static final String TENUTO_TAG = "tenuto";
    public static final String DETACHED_LEGATO_TAG = "detached-legato";
    public static final String ACCENT_TAG = "accent";
    public static final String STRONG_ACCENT_TAG = "strong-accent";
    public static final String STACCATISSIMO_TAG = "staccatissimo";
    public static final String BREATH_MARK_TAG = "breath-mark";

    public static final String ORNAMENTS_TAG = "ornaments";
    public static final String INVERTED_MORDENT_TAG = "inverted-mordent";
    public static final String MORDENT_TAG = "mordent";
    public static final String VERTICAL_TURN_TAG = "vertical-turn";
    public static final String TURN_TAG = "turn";
    public static final String INVERTED_TURN_TAG = "inverted-turn";
    public static final String DELAYED_TURN_TAG = "delayed-turn";
    public static final String DELAYED_INVERTED_TURN_TAG = "delayed-inverted-turn";
    public static final String SHAKE_TAG = "shake";
    public static final String TRILL_MARK_TAG = "trill-mark";
    public static final String ACCIDENTAL_MARK_TAG = "accidental-mark";

    /**
     * Placement attribute read only for an accidental-mark that is attached to an ornament in
     * createNoteNode.
     */
    public static final String PLACEMENT_ATTR = "placement";
    public static final String ABOVE_VALUE = "above";
    public static final String BELOW_VALUE = "below";
    
    public static final String FERMATA_TAG = "fermata";
    
    public static final String ARPEGGIATE_TAG = "arpeggiate";
    public static final String DIRECTION_ATTR = "direction";

    /**
     * Notehead text values that getNotehead maps to codes 1 to 13.
     */
    public static final String NOTEHEAD_TAG = "notehead";
    public static final String X_VALUE = "x";
    public static final String TRIANGLE_VALUE = "triangle";
    public static final String DIAMOND_VALUE = "diamond";
    public static final String SLASH_VALUE = "slash";
    public static final String SQUARE_VALUE = "square";
    public static final String RECTANGLE_VALUE = "rectangle";
    public static final String CROSS_VALUE = "cross";
    public static final String CIRCLE_X_VALUE = "circle-x";
    public static final String INVERTED_TRIANGLE_VALUE = "inverted triangle";
    public static final String SLASHED_VALUE = "slashed";
    public static final String BACK_SLASHED_VALUE = "back slashed";
    public static final String CIRCLE_DOT_VALUE = "circle dot";
    public static final String LEFT_TRIANGLE_VALUE = "left triangle";

    public static final String DOT_TAG = "dot";

    public static final String PART_NAME_TAG = "part-name";
    public static final String PART_ABBREVIATION_TAG = "part-abbreviation";
    public static final String SCORE_PART_TAG = "score-part";
    public static final String MIDI_INSTRUMENT_TAG = "midi-instrument";
    public static final String MIDI_CHANNEL_TAG = "midi-channel";
    public static final String ID_ATTR = "id";
    public static final String MIDI_UNPITCHED_TAG = "midi-unpitched";
    public static final String MIDI_PROGRAM_TAG = "midi-program";
    public static final String INSTRUMENT_TAG = "instrument";
    public static final String UNPITCHED_TAG = "unpitched";
    public static final String DISPLAY_STEP_TAG = "display-step";
    public static final String DISPLAY_OCTAVE_TAG = "display-octave";
    public static final String ALTER_TAG = "alter";
    
    public static final String CUE_TAG = "cue";
    public static final String GRACE_TAG = "grace";
    public static final String SLASH_ATTR = "slash";
    public static final String YES_VALUE = "yes";
    
    public static final String BARLINE_TAG = "barline";
    public static final String LOCATION_ATTR = "location";
    public static final String RIGHT_VALUE = "right";
    public static final String LEFT_VALUE = "left";
    public static final String MIDDLE_VALUE = "middle";
    public static final String BAR_STYLE_TAG = "bar-style";
    public static final String NONE_VALUE = "none";
    public static final String SEGNO_TAG = "segno";
    public static final String CODA_TAG = "coda";
    public static final String REPEAT_TAG = "repeat";
    public static final String ENDING_TAG = "ending";
    public static final String DISCONTINUE_VALUE = "discontinue";

    /**
     * Note type names handled by getNoteType; the remaining durations from whole down to 64th, and
     * breve, are declared further down.
     */
    public static final String CROTCHET_VALUE = "quarter";

    public static final String DIRECTION_TAG = "direction";
    public static final String DIRECTION_TYPE_TAG = "direction-type";
    public static final String WORDS_TAG = "words";
    public static final String FONT_SIZE_ATTR = "font-size";

    /**
     * Dynamic mark names accepted by parseDynamics; any other child of a dynamics element is
     * dropped.
     */
    public static final String P_TAG = "p";
    public static final String PP_TAG = "pp";
    public static final String PPP_TAG = "ppp";
    public static final String MP_TAG = "mp";
    public static final String MF_TAG = "mf";
    public static final String F_TAG = "f";
    public static final String FF_TAG = "ff";
    public static final String FFF_TAG ="fff";
    public static final String DYNAMICS_TAG = "dynamics";
    public static final String FP_TAG = "fp";
    public static final String RF_TAG = "rf";
    public static final String FZ_TAG = "fz";
    public static final String RFZ_TAG = "rfz";
    public static final String SF_TAG = "sf";
    public static final String SFFZ_TAG = "sffz";
    public static final String SFP_TAG = "sfp";
    public static final String SFPP_TAG = "sfpp";
    public static final String SFZ_TAG = "sfz";
    public static final String SIZE_ATTR = "size";
    public static final String SYMBOL_ATTR = "symbol";
    public static final String EYEGLASSES_TAG = "eyeglasses";
    public static final String STEM_TAG = "stem";
    public static final String STEM_UP_VALUE = "up";
    public static final String STEM_DOWN_VALUE = "down";
    public static final String STEM_DOUBLE_VALUE = "double";

    public static final String PEDAL_TAG = "pedal";
    public static final String LINE_ATTR = "line";
    public static final String CHANGE_VALUE = "change";

    public static final String CLEF_OCTAVE_CHANGE = "clef-octave-change";

    public static final String METRONOME_TAG = "metronome";
    public static final String BEAT_UNIT_TAG = "beat-unit";
    public static final String BEAT_UNIT_DOT_TAG = "beat-unit-dot";
    public static final String PER_MINUTE_TAG = "per-minute";

    public static final String TEMPO_ATTR = "tempo";
    public static final String SOUND_TAG = "sound";
    public static final String REHEARSAL_TAG = "rehearsal";
    public static final String OCTAVE_SHIFT_TAG = "octave-shift";
    public static final String TECHNICAL_TAG = "technical";
    public static final String UP_VALUE = "up";
    public static final String DOWN_VALUE = "down";
    public static final String UP_BOW_TAG = "up-bow";
    public static final String DOWN_BOW_TAG = "down-bow";

    /**
     * Credit-type values mapped to CreditWordsInfo constants by getCreditType.
     */
    public static final String CREDIT_TAG = "credit";
    public static final String CREDIT_TYPE_TAG = "credit-type";
    public static final String CREDIT_WORDS_TAG = "credit-words";
    public static final String PAGE_NUMBER_VALUE = "page number";
    public static final String TITLE_VALUE = "title";
    public static final String SUBTITLE_VALUE = "subtitle";
    public static final String COMPOSER_VALUE = "composer";
    public static final String ARRANGER_VALUE = "arranger";
    public static final String LYRICIST_VALUE = "lyricist";
    public static final String RIGHTS_VALUE = "rights";

    public static final String WEDGE_TAG = "wedge";
    public static final String CRESCENDO_VALUE = "crescendo";
    public static final String DIMINUENDO_VALUE = "diminuendo";

    public static final String DASHED_VALUE = "dashed";
    public static final String DOTTED_VALUE = "dotted";

    public static final String SEMI_BREVE_VALUE = "whole";
    public static final String MINIM_VALUE = "half";
    public static final String QUAVER_VALUE = "eighth";
    public static final String SEMI_QUAVER_VALUE = "16th";
    public static final String DEMI_SEMI_QUAVER_VALUE = "32nd";
    public static final String HEMI_DEMI_SEMI_QUAVER_VALUE = "64th";

    public static final String FORWARD_VALUE = "forward";
    public static final String BREVE_VALUE = "breve";
    
    public static final String HEAVY_LIGHT_VALUE = "heavy-light";
    public static final String HEAVY_HEAVY_VALUE = "heavy-heavy";
    public static final String LIGHT_HEAVY_VALUE = "light-heavy";
    public static final String LIGHT_LIGHT_VALUE = "light-light";
    public static final String HEAVY_VALUE = "heavy";

    /**
     * Fixed path of the container document inside an .mxl archive; openMXL reads the score entry's
     * path from its first rootfile element.
     */
    public static final String COMPRESSED_CONTAINER_FILENAME = "META-INF/container.xml";
    public static final String FULL_PATH_ATTR = "full-path";
    public static final String ROOTFILE_TAG = "rootfile";

    public static final String LOG_TAG = "MusicXMLParser";

	/**
	 * Shared by every instance and created on the first construction. The static
	 * createAttributeNode looks up clef glyphs in it, so a parser must have been constructed
	 * before any attributes element is parsed.
	 */
	private static SmuflCharMap charMap = null;

    /**
     * Parsed score, always in partwise form once construction succeeds; it stays null only when
     * the parser could not be configured.
     */
    private Document doc;
    /**
     * Helpers from the most recent getMeasureInfo call, one per measure element passed in and in
     * the same order; null until the first call.
     */
    private List<PartHelper> parts;
	/**
	 * Set when the root was score-timewise, meaning doc holds the converted tree rather than the
	 * file's own structure.
	 */
	private boolean transformedFromTimewise = false;

	/**
	 * Loads, checks and converts the score in one step, so the other methods can assume doc is
	 * partwise. Malformed XML is rethrown as SAXException. Read failures and stylesheet failures
	 * become MusicXMLParseException. A parser configuration failure is only logged; doc is left
	 * null and the constructor returns normally.
	 */
	public MusicXMLParser(Resources res, String filename) throws SAXException, MusicXMLParseException {
        doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        disableExternalEntities(dbf);
        InputStream musicXMLis = null;
        try {
            // The glyph map is static, so only the first parser created pays for building it from
            // resources.
            if (charMap == null) {
                charMap = new SmuflCharMap(res);
            }

            musicXMLis = getInputStream(filename);
            // A compressed file without a container, or whose container names no entry in it,
            // holds no score.
            if (musicXMLis == null) {
                throw new MusicXMLParseException("Not MusicXML");
            }

            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            // Because a character stream is supplied, the reader decodes the bytes with the
            // platform default charset before the parser sees them. The parser therefore works on
            // characters, not on the encoding named in the XML declaration.
            is.setCharacterStream(new java.io.InputStreamReader(musicXMLis));
            doc = db.parse(is);
            Log.d(LOG_TAG, "File[" + filename + "] firstChild[" + doc.getFirstChild().getNodeName() + "].");

            // The root element decides the format. Any other XML document, even a well-formed one,
            // is refused here, before any part lookups can run on it.
            String rootTag = doc.getDocumentElement().getNodeName();
            if (!SCORE_PARTWISE_TAG.equals(rootTag) && !SCORE_TIMEWISE_TAG.equals(rootTag)) {
                throw new MusicXMLParseException("Not MusicXML");
            }
            // A timewise score nests parts inside measures. Converting it here lets getParts,
            // getPartMeasures and the measure builders walk part, then measure for both formats.
            if (SCORE_TIMEWISE_TAG.equals(rootTag)) {
				transformedFromTimewise = true;
                doc = transformToPartwise(res, doc);
            }
        } catch (ParserConfigurationException pce) {
            Log.e(LOG_TAG, "MusicXMLParser() : PCE Filename[" + filename + "] : " + pce.getMessage());
            doc = null;
        } catch (SAXException se) {
            Log.e(LOG_TAG, "MusicXMLParser() : SE Filename[" + filename + "] : " + se.getMessage());
            se.printStackTrace();
            doc = null;
            throw se;
        } catch (IOException ioe) {
            Log.e(LOG_TAG, "MusicXMLParser() : IOE Filename[" + filename + "] : " + ioe.getMessage());
            doc = null;
            // A file that can't be read, or is gone, leaves no score to show.
            throw new MusicXMLParseException(ioe.getMessage());
        } catch (TransformerException e) {
            // Only this fixed message reaches the caller; the transformer's own message is not
            // passed on.
            throw new MusicXMLParseException("Failed XSLT");
        } finally {
			// Runs on every path, including the rethrows. For an .mxl file, closing this stream
			// also closes the archive behind it.
			if (musicXMLis != null) {
				try {
					musicXMLis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    }

    // Stops external entities from being resolved; features the parser does not support are skipped.
    private static void disableExternalEntities(DocumentBuilderFactory dbf) {
        String[] features = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        // Each feature is set in its own call, so one that the factory rejects raises only for
        // that call and the later features in the array are still tried.
        for (String feature : features) {
            try {
                dbf.setFeature(feature, false);
            } catch (ParserConfigurationException e) {
                Log.w(LOG_TAG, "MusicXMLParser.disableExternalEntities() : Unsupported feature[" + feature + "].");
            }
        }
    }

	/**
	 * Chooses the reader by extension alone, ignoring case. For example, "Song.MXL" and "song.mxl"
	 * are both opened as zip archives, and any other name is read as a plain XML file.
	 */
	protected InputStream getInputStream(String filename) throws IOException {
		return (filename.toUpperCase().endsWith(".MXL"))
				? openMXL(filename)
				: new FileInputStream(filename);
	}

	/**
	 * Makes two passes over the archive's entries. The first finds the container and reads the
	 * score's path from it; the second looks for an entry with exactly that name. On success the
	 * archive stays open for the returned stream. Otherwise it is closed here and null is
	 * returned, which the constructor reports as not MusicXML.
	 */
	protected InputStream openMXL(String mxlFilename) throws IOException {
		InputStream is = null;
		// The archive is opened before the search. Every path except a successful return closes it
		// here; on that path the returned wrapper takes over closing it.
		ZipFile zipFile = new ZipFile(mxlFilename);
		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		ZipEntry zipEntry;
		String scoreFilename = null;
		while (entries.hasMoreElements()) {
			zipEntry = entries.nextElement();
			Log.d(LOG_TAG, "Name[" + zipEntry.getName() + "].");
			// Entry names are compared exactly, so only a container stored under this exact path
			// and spelling is found.
			if (COMPRESSED_CONTAINER_FILENAME.equals(zipEntry.getName())) {
				scoreFilename = getFilename(zipFile, zipEntry);
				break;
			}
		}
		if (scoreFilename != null) {
			Log.e(LOG_TAG, "MusicXMLParser.openMXL() : Filename[" + scoreFilename + "].");
			// A fresh enumeration is needed because the first one was abandoned part-way through
			// by the break.
			entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				zipEntry = entries.nextElement();
				// Example: a rootfile with full-path="score.xml" matches only an entry named
				// exactly score.xml. A path with a leading slash or different case finds nothing
				// and falls through to the close below.
				if (scoreFilename.equals(zipEntry.getName())) {
					// Closing the score's stream closes the archive too.
					return new FilterInputStream(zipFile.getInputStream(zipEntry)) {
						@Override
						public void close() throws IOException {
							super.close();
							zipFile.close();
						}
					};
				}
			}
		} else {
			Log.e(LOG_TAG, "MusicXMLParser.openMXL() : Failed to find MuxicXML file.");
		}
		// Reached when there is no container, or no entry matches its path; is is still null at
		// this point.
		zipFile.close();
		return is;
	}

	/**
	 * Parses the container document with the same entity restrictions as the score and returns the
	 * trimmed full-path of its first rootfile element. Parse and read failures are logged and give
	 * null, which openMXL treats like a missing container.
	 */
	private String getFilename(ZipFile zipFile, ZipEntry zipEntry) {
		try (InputStream zis = zipFile.getInputStream(zipEntry)) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			disableExternalEntities(dbf);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new java.io.InputStreamReader(zis));
			Document doc = db.parse(is);
			// Only the first rootfile is read, even when the container lists several.
			Node node = doc.getElementsByTagName(ROOTFILE_TAG).item(0);
			NamedNodeMap attrs = node.getAttributes();
			if (attrs != null) {
				Node attr = attrs.getNamedItem(FULL_PATH_ATTR);
				if (attr != null) {
					return attr.getTextContent().trim();
				}
			}
		} catch (DOMException e1) {
			 Log.e(LOG_TAG, "MusicXMLParser.getFilename() : DOME.");
		} catch (IOException e1) {
			Log.e(LOG_TAG, "MusicXMLParser.getFilename() : IOE.");
		} catch (ParserConfigurationException e) {
			 Log.e(LOG_TAG, "MusicXMLParser.getFilename() : PCE.");
		} catch (SAXException e) {
			Log.e(LOG_TAG, "MusicXMLParser.getFilename() : SAXE.");
		}
		return null;
	}

	/**
	 * Runs the bundled timepart stylesheet over the timewise tree and returns the partwise result.
	 * An IOException from the stylesheet resource is wrapped as a TransformerException, so the
	 * constructor reports it exactly like a failed transform.
	 */
	protected Document transformToPartwise(Resources res, Document timewiseDoc) throws TransformerException {
		Source xmlSource = new DOMSource(timewiseDoc);
		try (InputStream xslt = res.openRawResource(R.raw.timepart)) {
			Source xsltSource = new StreamSource(xslt);

			TransformerFactory transFact = TransformerFactory.newInstance();
			Transformer trans = transFact.newTransformer(xsltSource);
			DOMResult result = new DOMResult();

			trans.transform(xmlSource, result);
			// A DOMResult created without a node receives a new Document from the transformer,
			// which is why this cast holds.
			return (Document) result.getNode();
		} catch (IOException e) {
			throw new TransformerException(e);
		}
	}

	/**
	 * Returns every part element anywhere in the tree. The score-part entries of the part list
	 * have a different name, so they are not included.
	 */
	public NodeList getParts() {
        NodeList parts = doc.getElementsByTagName(PART_TAG);
		Log.d(LOG_TAG, "MusicXMLParser.getParts() : Found [" + parts.getLength() + "] parts.");
        return parts;
	}

    /**
     * Ids come back in document order, the same order as getParts and getPartMeasures, because all
     * three use the same tag lookup.
     */
    public List<String> getPartIDs() {
        List<String> partIDs = new ArrayList<String>();
        NodeList parts = doc.getElementsByTagName(PART_TAG);
        for (int i = 0; i < parts.getLength(); i++) {
            partIDs.add(parts.item(i).getAttributes().getNamedItem(ID_ATTR).getNodeValue());
        }
        return partIDs;
    }

    /**
     * getElementById matches only attributes the DOM has typed as ids, not any attribute that
     * merely happens to be named id.
     */
    public Element getPart(String partID) {
        return doc.getElementById(partID);
    }

    /**
     * Builds one CreditWordsInfo for each credit-words child of each credit element. The credit
     * type carries forward within a credit, so a credit-type child applies only to credit-words
     * children that follow it; earlier ones get null. Font size starts at 12 for each child and is
     * replaced by the parsed font-size attribute when one is present.
     */
    public List<CreditWordsInfo> getCredits() {
        List<CreditWordsInfo> ret = new ArrayList<CreditWordsInfo>();
        Node node;
        NodeList creditsNodes = doc.getElementsByTagName(CREDIT_TAG);
        for (int i = 0; i < creditsNodes.getLength(); i++) {
            node = creditsNodes.item(i);
            // creditType is declared per credit, so a type never carries over from one credit
            // element into the next.
            NodeList creditNodes = node.getChildNodes();
            Integer creditType = null;
            for (int j = 0; j < creditNodes.getLength(); j++) {
                String creditText = null;
                Integer fontSize = 12;
                // node now holds the child, so the info built below refers to the credit-words
                // element itself rather than to its credit.
                node = creditNodes.item(j);
                if (CREDIT_TYPE_TAG.equals(node.getNodeName())) {
                    creditType = getCreditType(node.getTextContent().trim());
                } else if (CREDIT_WORDS_TAG.equals(node.getNodeName())) {
                    creditText = node.getTextContent().trim();
                    NamedNodeMap attrs = node.getAttributes();
                    if (attrs != null) {
                        Node attr = attrs.getNamedItem(FONT_SIZE_ATTR);
                        if (attr != null) {
                            fontSize = SafeParser.parseMinInt(attr.getTextContent(), 6);
                        }
                    }
                }
                // creditText is reset for every child, so only credit-words children add an entry;
                // credit-type and any other children add nothing.
                if (creditText != null) {
                    ret.add(new CreditWordsInfo(node, creditType, creditText, fontSize));
                }
            }
        }
        return ret;
    }

    /**
     * Reads the part list into one PartInfo per score-part element, in document order. Each holds
     * the part's name, its abbreviation and its MIDI instruments keyed by each midi-instrument id
     * attribute; name and abbreviation stay null when absent.
     */
    public List<PartInfo> getPartInfos() {
        List<PartInfo> parts = new ArrayList<PartInfo>();
        // Matches only score-part elements, so the part elements that hold measures are not picked
        // up here.
        NodeList partNodes = doc.getElementsByTagName(SCORE_PART_TAG);
        for (int i = 0; i < partNodes.getLength(); i++) {
            String partName = null;
            String partAbbr = null;
            Map<String, MidiInstrumentInfo> midiInstrumentMap = new HashMap<String, MidiInstrumentInfo>();
            Node partNode = partNodes.item(i);
            NodeList scorePartNodes = partNode.getChildNodes();
            for (int j = 0; j < scorePartNodes.getLength(); j++) {
                Node scorePartNode = scorePartNodes.item(j);
                if (PART_NAME_TAG.equals(scorePartNode.getNodeName())) {
                    partName = scorePartNode.getTextContent().trim();
                    Log.d(LOG_TAG, "MusicXMLParser.getPartInfos() : PartName[" + partName + "].");
                } else if (PART_ABBREVIATION_TAG.equals(scorePartNode.getNodeName())) {
                    partAbbr = scorePartNode.getTextContent().trim();
                    Log.d(LOG_TAG, "MusicXMLParser.getPartInfos() : PartAbbr[" + partAbbr + "].");
                } else if (MIDI_INSTRUMENT_TAG.equals(scorePartNode.getNodeName())) {
                    String id = null;
                    NamedNodeMap attrs = scorePartNode.getAttributes();
                    if (attrs != null) {
                        Node attr = attrs.getNamedItem(ID_ATTR);
                        if (attr != null) {
                            id = attr.getTextContent().trim();
                        }
                    }
                    // Channel and program default to 0, and the unpitched number defaults to null,
                    // when their elements are absent.
                    int midiChannel = 0;
                    int midiProgram = 0;
                    Integer midiUnpitched = null;
                    NodeList midiInstrumentNodes = scorePartNode.getChildNodes();
                    for (int k = 0; k < midiInstrumentNodes.getLength(); k++) {
                        Node midiInstrumentNode = midiInstrumentNodes.item(k);
                        if (MIDI_CHANNEL_TAG.equals(midiInstrumentNode.getNodeName())) {
                            midiChannel = SafeParser.parseInt(midiInstrumentNode.getTextContent());
                        } else if (MIDI_PROGRAM_TAG.equals(midiInstrumentNode.getNodeName())) {
                            midiProgram = SafeParser.parseInt( midiInstrumentNode.getTextContent());
                        } else if (MIDI_UNPITCHED_TAG.equals(midiInstrumentNode.getNodeName())) {
                            midiUnpitched = SafeParser.parseInt(midiInstrumentNode.getTextContent());
                        }
                        // The entry for this id is rewritten after every child with the values
                        // read so far. After the loop it therefore holds the channel, program and
                        // unpitched values from the whole element.
                        midiInstrumentMap.put(id, new MidiInstrumentInfo(midiChannel, midiProgram, midiUnpitched));
                    }
                }
            }
            parts.add(new PartInfo(partNode, partName, partAbbr, midiInstrumentMap));
        }
        return parts;
    }

    /**
     * Classifies the transpose elements across the whole score. Example: one transpose with
     * diatonic -1 and chromatic -2 gives TRANSPOSE_OK. One with chromatic -2 alone gives
     * TRANSPOSE_NOT_VIEWABLE. One with diatonic -1 alone gives TRANSPOSE_NOT_VIEWABLE_OR_PLAYABLE.
     */
    public int getTransposableStatus() {
        NodeList nodes = doc.getElementsByTagName(TRANSPOSE_TAG);
        if (nodes == null || nodes.getLength() == 0) {
            return TRANSPOSE_NONE;
        }
        Collection<TransposeInfo> transposeInfos = new ArrayList<TransposeInfo>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node transposeNode = nodes.item(i);
            transposeInfos.add(createTransposeInfoNode(transposeNode));
        }
        boolean transposeViewable = true;
        boolean transposePlayable = true;
        // The flags only ever go from true to false, so the worst transpose element decides the
        // result wherever it sits in the score.
        for (TransposeInfo ti : transposeInfos) {
            if ((ti.getDiatonic() != null) && (ti.getChromatic() == null)) {
                transposeViewable = false;
                transposePlayable = false;
            }
            if ((ti.getDiatonic() == null) && (ti.getChromatic() != null)) {
                transposeViewable = false;
            }
        }
        // Not playable is tested first because that case also clears viewable; testing viewable
        // first would hide the stronger result.
        if (!transposePlayable) {
            return TRANSPOSE_NOT_VIEWABLE_OR_PLAYABLE;
        }
        if (!transposeViewable) {
            return TRANSPOSE_NOT_VIEWABLE;
        }
        return TRANSPOSE_OK;
    }

    /**
     * Maps credit-type text to a CreditWordsInfo constant by exact match. Any other text,
     * including "Title" with a capital, gives null.
     */
    protected Integer getCreditType(String ctString) {
        return (PAGE_NUMBER_VALUE.equals(ctString))
            ? CreditWordsInfo.PAGE_NUMBER
            : ((TITLE_VALUE.equals(ctString))
               ? CreditWordsInfo.TITLE
               : ((SUBTITLE_VALUE.equals(ctString))
                  ? CreditWordsInfo.SUBTITLE
                  : ((COMPOSER_VALUE.equals(ctString))
                     ? CreditWordsInfo.COMPOSER
                     : ((ARRANGER_VALUE.equals(ctString))
                        ? CreditWordsInfo.ARRANGER
                        : ((LYRICIST_VALUE.equals(ctString))
                           ? CreditWordsInfo.LYRICIST
                           : ((RIGHTS_VALUE.equals(ctString))
                              ? CreditWordsInfo.RIGHTS
                              : null))))));
    }

    /**
     * Converts one measure per part and returns the helpers, which also remain in the parts field
     * for getPartHelpers. partMeasures[i] supplies the measure for part number i, and
     * printPartInfo runs on each helper before returning.
     */
    public List<PartHelper> getMeasureInfo(int measureNum, Node[] partMeasures) {
        init(measureNum, partMeasures);
        for (PartHelper part : parts) {
            part.printPartInfo();
        }
        return parts;
    }

    /**
     * Replaces parts with a fresh list sized to the array, so helpers from an earlier call are no
     * longer reachable through this parser.
     */
    protected void init(int measureNum, Node[] partMeasures) {
        parts = new ArrayList<PartHelper>(partMeasures.length);
        for (int partIndex = 0; partIndex < partMeasures.length; partIndex++) {
			PartHelper partInfo = new PartHelper();
            NodeList mcl = partMeasures[partIndex].getChildNodes();
            // Every child node is handed on, including whitespace text and unhandled elements, for
            // which createNodeInfo gives null.
            for (int i = 0; i < mcl.getLength (); i++) {
                partInfo.addNode(createNodeInfo(measureNum, mcl.item(i), partIndex));
            }
            // Called once per part, after all of that measure's nodes have been added, so it sees
            // the whole measure.
            partInfo.setRestVoiceFlags();
            parts.add(partInfo);
        }
    }

    /**
     * Dispatches on element name to the matching builder. Text nodes and any element not listed,
     * such as print or a measure-level sound, give null.
     */
    protected NodeInfo createNodeInfo(int measureNum, Node node, int partNum) {
        NodeInfo nodeInfo = null;
        String nodeName = node.getNodeName();
        if (ATTRIBUTES_TAG.equals(nodeName)) {
            nodeInfo = createAttributeNode(node, partNum);
        } else if (NOTE_TAG.equals(nodeName)) {
            nodeInfo = createNoteNode(measureNum, node, partNum);
        } else if (BACKUP_TAG.equals(nodeName)) {
            nodeInfo = createBackupNode(node);
        } else if (FORWARD_TAG.equals(nodeName)) {
            nodeInfo = createForwardNode(node);
        } else if (BARLINE_TAG.equals(nodeName)) {
            nodeInfo = createBarlineNode(node);
        } else if (DIRECTION_TAG.equals(nodeName)) {
            nodeInfo = createDirectionNode(node);
        }
        return nodeInfo;
    }

    /**
     * Gathers one attributes element into an AttributeInfo: divisions, every time and every clef
     * with a known glyph in document order, the last key, and the last transpose. The method is
     * static but reads charMap, so it works only after a parser has been constructed.
     */
    protected static AttributeInfo createAttributeNode(Node node, int partNum) {
        AttributeInfo retVal = null;
        String nodeName;
        Node nn, attr;
        int divisions = -1;
        List<ClefInfo> clefs = new ArrayList<ClefInfo>();
        List<TimeInfo> times = new ArrayList<TimeInfo>();
        KeyInfo key = null;
        TransposeInfo transposeInfo = null;

        NodeList attrNodes = node.getChildNodes();
        for (int i = 0; i < attrNodes.getLength (); i++) {
            nn = attrNodes.item(i);
            nodeName = nn.getNodeName();
            // Divisions is the number of duration units per quarter note; -1 remains when this
            // attributes element does not set it.
            if (DIVISIONS_TAG.equals(nodeName)) {
                divisions = SafeParser.parseInt(nn.getTextContent());
            } else if (TIME_TAG.equals(nodeName)) {
                // -1 marks beats or beat-type missing from the time element.
                int beats = -1;
                int beatType = -1;
                String timeSymbol = null;
                Integer clefNum = null;

                NamedNodeMap attrs = nn.getAttributes();
                if (attrs != null) {
                    attr = attrs.getNamedItem(SYMBOL_ATTR);
                    if ( attr != null) {
                        timeSymbol = attr.getTextContent().trim();
                    }
                    // Parsed into clefNum; it stays null when the time element has no number
                    // attribute.
                    attr = attrs.getNamedItem(NUMBER_ATTR);
                    if (attr != null) {
                        clefNum = SafeParser.parseInt(attr.getTextContent());
                    }
                }

                NodeList timeNodes = nn.getChildNodes();
                for (int j = 0; j < timeNodes.getLength(); j++) {
                    Node timeNode = timeNodes.item(j);
                    if (BEATS_TAG.equals(timeNode.getNodeName())) {
                        beats = SafeParser.parseInt(timeNode.getTextContent());
                    } else if (BEAT_TYPE_TAG.equals(timeNode.getNodeName())) {
                        beatType = SafeParser.parseInt(timeNode.getTextContent());
                    }
                }

                // Example: a time element with beats 3, beat-type 4 and no attributes gives
                // TimeInfo(null, null, 3, 4).
                times.add(new TimeInfo(clefNum, timeSymbol, Integer.valueOf(beats), Integer.valueOf(beatType)));
            } else if (CLEF_TAG.equals(nodeName)) {
                // A clef without a number attribute is given number 1. Line -1 marks a missing
                // line, and clef-octave-change defaults to 0.
                Integer number = Integer.valueOf(1);
                String sign = null;
                int line = -1;
                int clefOctaveChange = 0;

                // Get clef number.
                NamedNodeMap attrs = nn.getAttributes();
                attr = attrs.getNamedItem(NUMBER_ATTR);
                if (attr != null) {
                    number = SafeParser.parseInt(attr.getNodeValue());
                }

                NodeList clefNodes = nn.getChildNodes();
                for (int j = 0; j < clefNodes.getLength(); j++) {
                    Node clefNode = clefNodes.item(j);
                    if (SIGN_TAG.equals(clefNode.getNodeName())) {
                        sign = clefNode.getTextContent().trim();
                    } else if (LINE_TAG.equals(clefNode.getNodeName())) {
                        line = SafeParser.parseInt(clefNode.getTextContent());
                    } else if (CLEF_OCTAVE_CHANGE.equals(clefNode.getNodeName())) {
                        clefOctaveChange = SafeParser.parseInt(clefNode.getTextContent());
                    }
                }
                
                SymbolInfo clef = null;
                // For G and F clefs, an octave change of exactly -1 or 1 selects the 8vb or 8va
                // glyph. Any other value, including -2, falls to the plain clef glyph.
                if ("G".equalsIgnoreCase(sign)) {
                	switch (clefOctaveChange) {
	                	case -1:
                            clef = new SymbolInfo(charMap.getUnicode("gClef8vb"), 5);
	                		break;
	                	case  1:
	                        clef = new SymbolInfo(charMap.getUnicode("gClef8va"), 0);
	                		break;
	                	default:
                            clef = new SymbolInfo(charMap.getUnicode("gClef"), 1);
	                		break;
                    }
                } else if ("F".equalsIgnoreCase(sign)) {
                	switch (clefOctaveChange) {
	                	case -1:
                            clef = new SymbolInfo(charMap.getUnicode("fClef8vb"), 7);
	                		break;
	                	case  1:
                            clef = new SymbolInfo(charMap.getUnicode("fClef8va"), 6);
	                		break;
	                	default:
	                        clef = new SymbolInfo(charMap.getUnicode("fClef"), 4);
	                		break;
                	}
                } else if ("C".equalsIgnoreCase(sign)) {
                    if (line == 3) {
                        clef = new SymbolInfo(charMap.getUnicode("cClef"), 2);
                    }
                    if (line == 4) {
                        clef = new SymbolInfo(charMap.getUnicode("cClef"), 3);
                    }
                } else if ("percussion".equalsIgnoreCase(sign)) {
                    clef = new SymbolInfo(charMap.getUnicode("unpitchedPercussionClef1"), 8);
                }
                if (clef == null) {
                	Log.e(LOG_TAG, "Failed to create clef.");
                } else {
                	clefs.add(new ClefInfo(number, clef, sign, Integer.valueOf(line), clefOctaveChange));
                }
            } else if (KEY_TAG.equals(nodeName)) {
                // keyNum stays null without a number attribute; fifths defaults to 0 and mode to
                // null when their children are absent.
                Integer keyNum = null;
                NamedNodeMap attrs = nn.getAttributes();
                if (attrs != null) {
                    attr = attrs.getNamedItem(NUMBER_ATTR);
                    if (attr != null) {
                        keyNum = SafeParser.parseInt(attr.getTextContent());
                    }
                }
                NodeList keyNodes = nn.getChildNodes();
                Integer cancel = null;
                int fifths = 0;
                String mode = null;
                for (int j = 0; j < keyNodes.getLength(); j++) {
                    Node keyChild = keyNodes.item(j);
                    if (CANCEL_TAG.equals(keyChild.getNodeName())) {
                        cancel = SafeParser.parseInt(keyChild.getTextContent());
                    }
                    if (FIFTHS_TAG.equals(keyChild.getNodeName())) {
                        fifths = SafeParser.parseInt(keyChild.getTextContent());
                    } else if (MODE_TAG.equals(keyChild.getNodeName())) {
                        mode = keyChild.getTextContent().trim();
                    }
                }
                // Example: a key with fifths -3 and mode minor, and no number or cancel, gives
                // KeyInfo(null, null, -3, "minor").
                key = new KeyInfo(keyNum, cancel, fifths, mode);
            } else if (TRANSPOSE_TAG.equals(nodeName)) {
                // A transpose holding none of diatonic, chromatic or octave-change yields null
                // here.
                transposeInfo = createTransposeInfoNode(nn);
            }
        }
        // Only the last key element is kept.
        List<KeyInfo> keys = new ArrayList<KeyInfo>();
        if (key != null) {
            keys.add(key);
        }
        Log.d(LOG_TAG, "MusicXMLParser.createAttributeNode() : Creating attrInfo for part[" + partNum
                + "] clefs[" + clefs.size() + "] keys[" + keys.size() + "] times[" + times.size() + "].");
        retVal = new AttributeInfo(node, partNum, divisions, clefs, keys, times, transposeInfo);
        return retVal;
    }

    /**
     * Collects diatonic, octave-change and a decimal chromatic value from a transpose element. It
     * returns null when none of the three is present, so an empty transpose gives null while one
     * holding 0 still gives a TransposeInfo.
     */
    protected static TransposeInfo createTransposeInfoNode(Node node) {
        TransposeInfo retVal = null;
        String nodeName;
        Node nn;
        Integer diatonic = null;
        BigDecimal chromatic = null;
        Integer octaveChange = null;

        NodeList transposeNodes = node.getChildNodes();
        for (int j = 0; j < transposeNodes.getLength(); j++) {
            nn = transposeNodes.item(j);
            nodeName = nn.getNodeName();
            if (DIATONIC_TAG.equals(nodeName)) {
                diatonic = SafeParser.parseInt(nn.getTextContent());
            } else if (CHROMATIC_TAG.equals(nodeName)) {
                // BigDecimal keeps fractional semitone values such as 0.5 exactly. Text that is
                // not a number makes the constructor throw NumberFormatException.
                chromatic = new BigDecimal(nn.getTextContent().trim());
            } else if (OCTAVE_CHANGE_TAG.equals(nodeName)) {
                octaveChange = SafeParser.parseInt(nn.getTextContent());
            }
        }
        if ((diatonic != null) || (chromatic != null) || (octaveChange != null)) {
            retVal = new TransposeInfo(node, diatonic, chromatic, octaveChange);
        }
        return retVal;
    }

    /**
     * Reads every child of a note element into the NoteInfo constructor call below. Anything
     * absent takes a default: voice 1, staff 1, octave -1, alter 0, duration 0, type 0, stem 0,
     * notehead 0, no accidental and no ties. Unknown children are ignored. When a child repeats,
     * the later value overwrites the earlier one, except dots, which are counted.
     */
    protected static NoteInfo createNoteNode(int measureNum, Node node, int partNum) {
        NoteInfo retVal = null;
        String nodeName;
        String step = null;
        int octave = -1;
        float alter = 0;
        int voice = 1;
        int noteType = 0;
        Integer timeModActual = null;
        Integer timeModNormal = null;
        int stem = 0;
        int noteHead = 0;
        int staff = 1;

        boolean chord = false;
        boolean rest = false;
        Integer accidental = null;
        int duration = 0;
        Map<Integer, Integer> beamMap = new HashMap<Integer, Integer>();
        Map<Integer, TupletInfo> tupletMap = new HashMap<Integer, TupletInfo>();
        int dots = 0;
        boolean tieStart = false;
        boolean tieStop = false;
        boolean tieContinue = false;
        boolean staccato = false;
        boolean tenuto = false;
        boolean accent = false;
        boolean staccatissimo = false;
        boolean breathMark = false;
        boolean strongAccent = false;
        List<OrnamentInfo> orns = new ArrayList<OrnamentInfo>();
        OrnamentInfo currentOrn = null;
        boolean fermata = false;
        int arpeggiateDirection = 0;
        int bowMark = 0;
        boolean graceNote = false;
        boolean slashedGraceNote = false;
        boolean cueingNote = false;

        boolean unpitched = false;
        String instrumentID = null;

        NodeList notesNodes = node.getChildNodes();
        for (int i = 0; i < notesNodes.getLength(); i++) {
            Node nn = notesNodes.item(i);
            nodeName = nn.getNodeName();
            // chord and rest are set by the element's presence alone; their content is not read.
            if (CHORD_TAG.equals(nodeName)) {
                chord = true;
            } else if (REST_TAG.equals(nodeName)) {
                rest = true;
            }else if (PITCH_TAG.equals(nodeName) || UNPITCHED_TAG.equals(nodeName)) {
                if (UNPITCHED_TAG.equals(nodeName)) {
                    unpitched = true;
                }
                NodeList pitchNodes = nn.getChildNodes();
                for (int j = 0; j < pitchNodes.getLength(); j++) {
                    Node pitchNode = pitchNodes.item(j);
                    if (STEP_TAG.equals(pitchNode.getNodeName()) || DISPLAY_STEP_TAG.equals(pitchNode.getNodeName())) {
                        step = pitchNode.getTextContent().trim();
                    } else if(OCTAVE_TAG.equals(pitchNode.getNodeName()) || DISPLAY_OCTAVE_TAG.equals(pitchNode.getNodeName())) {
                        octave = SafeParser.parseInt(pitchNode.getTextContent());
                    } else if (ALTER_TAG.equals(pitchNode.getNodeName())) {
						// alter may be fractional, e.g. -0.5. Float.parseFloat throws
						// NumberFormatException on non-numeric text, and nothing here catches it.
						alter = Float.parseFloat(pitchNode.getTextContent().trim());
					}
                }
            } else if (DURATION_TAG.equals(nodeName)) {
                // A note without a duration element, such as a grace note, keeps 0.
                duration = SafeParser.parseInt(nn.getTextContent());
            } else if (INSTRUMENT_TAG.equals(nodeName)) {
                NamedNodeMap attrs = nn.getAttributes();
                if (attrs != null) {
                    Node attr = attrs.getNamedItem(ID_ATTR);
                    if (attr != null) {
                        instrumentID = attr.getTextContent().trim();
                    }
                }
            } else if (VOICE_TAG.equals(nodeName)) {
                voice = SafeParser.parseInt(nn.getTextContent());
            } else if (TYPE_TAG.equals(nodeName)) {
                noteType = getNoteType(nn.getTextContent().trim());
            } else if (TIME_MODIFICATION_TAG.equals(nodeName)) {
                NodeList tmNodes = nn.getChildNodes();
                for (int j = 0; j < tmNodes.getLength(); j++) {
                    Node tmNode = tmNodes.item(j);
                    if (ACTUAL_NOTES_TAG.equals(tmNode.getNodeName())) {
                        timeModActual = SafeParser.parseInt(tmNode.getTextContent());
                    }
                    if (NORMAL_NOTES_TAG.equals(tmNode.getNodeName())) {
                        timeModNormal = SafeParser.parseInt(tmNode.getTextContent());
                    }
                }
            } else if (STEM_TAG.equals(nodeName)) {
                if (UP_VALUE.equalsIgnoreCase(nn.getTextContent().trim())) {
                    stem = 1;
                } else if (DOWN_VALUE.equalsIgnoreCase(nn.getTextContent().trim())) {
                    stem = -1;
                } else if (STEM_DOUBLE_VALUE.equalsIgnoreCase(nn.getTextContent().trim())) {
                    stem = 2;
                }
            } else if (NOTEHEAD_TAG.equals(nodeName)) {
                noteHead = getNotehead(nn.getTextContent().trim());
            } else if (STAFF_TAG.equals(nodeName)) {
                staff = SafeParser.parseInt(nn.getTextContent());
            } else if (BEAM_TAG.equals(nodeName)) {
                // The beam level defaults to 1, and each level maps to its getBeamType code.
                // Example: beams 1 begin and 2 begin yield {1=1, 2=1}.
                int beamID = 1;
                NamedNodeMap attrs = nn.getAttributes();
                if (attrs != null) {
                    Node attr = attrs.getNamedItem(NUMBER_ATTR);
                    if (attr != null) {
                        beamID = SafeParser.parseInt(attr.getTextContent());                    }
                }
                beamMap.put(beamID, getBeamType(nn.getTextContent().trim()));            } else if (ACCIDENTAL_TAG.equals(nodeName)) {
                // Only the five listed accidental names set accidental; any other text leaves it
                // null, as if the element were absent.
                String type = nn.getTextContent().trim();
                if (SHARP_VALUE.equals(type)) {
                    accidental = Integer.valueOf(NoteInfo.SHARP);
                } else if (FLAT_VALUE.equals(type)) {
                    accidental = Integer.valueOf(NoteInfo.FLAT);
                } else if (NATURAL_VALUE.equals(type)) {
                    accidental = Integer.valueOf(NoteInfo.NATURAL);
                } else if (DOUBLE_SHARP_VALUE.equals(type)) {
                    accidental = Integer.valueOf(NoteInfo.DOUBLE_SHARP);
                } else if (FLAT_FLAT_VALUE.equals(type)) {
                    accidental = Integer.valueOf(NoteInfo.DOUBLE_FLAT);
                }
            } else if (DOT_TAG.equals(nodeName)) {
                // Each dot element adds one, so a double-dotted note gives 2.
                dots++;
            } else if (NOTATIONS_TAG.equals(nn.getNodeName())) {
                // The tuplet map is replaced, not merged, by each notations element, so only the
                // last notations child's tuplets survive.
                tupletMap = createTupletMap(nn);
                NodeList notationsNodes = nn.getChildNodes();
                for (int j = 0; j < notationsNodes.getLength(); j++) {
                    Node notation = notationsNodes.item(j);
                    // A note can carry both a stop and a start tie, and both flags are then set;
                    // each type sets its own flag.
                    if (TIED_TAG.equals(notation.getNodeName())) {
                        NamedNodeMap attrs = notation.getAttributes();
                        if (attrs != null) {
                            Node attr = attrs.getNamedItem(TYPE_ATTR);
                            if (attr != null) {
                                if (START_VALUE.equals(attr.getTextContent().trim())) {
                                    tieStart = true;
                                } else if (STOP_VALUE.equals(attr.getTextContent().trim())) {
                                    tieStop = true;
                                } else if (CONTINUE_VALUE.equals(attr.getTextContent().trim())) {
                                    tieContinue = true;
                                }
                            }
                        }
                    } else if (ARTICULATIONS_TAG.equals(notation.getNodeName())) {
                        NodeList articulationNodes = notation.getChildNodes();
                        for (int k = 0; k < articulationNodes.getLength(); k++) {
                            Node artNode = articulationNodes.item(k);
                            if (STACCATO_TAG.equals(artNode.getNodeName())) {
                                staccato = true;
                            } else if (TENUTO_TAG.equals(artNode.getNodeName())) {
                                tenuto = true;
                            } else if (DETACHED_LEGATO_TAG.equals(artNode.getNodeName())) {
                                staccato = true;
                                tenuto = true;
                            } else if (ACCENT_TAG.equals(artNode.getNodeName())) {
                                accent = true;
                            } else if (STACCATISSIMO_TAG.equals(artNode.getNodeName())) {
                                staccatissimo = true;
                            } else if (BREATH_MARK_TAG.equals(artNode.getNodeName())) {
                                breathMark = true;
                            } else if (STRONG_ACCENT_TAG.equals(artNode.getNodeName())) {
                                strongAccent = true;
                            }
                        }
                    } else if (ORNAMENTS_TAG.equals(notation.getNodeName())) {
                        NodeList ornNodes = notation.getChildNodes();
                        for (int k = 0; k < ornNodes.getLength(); k++) {
                            // Ornament codes 1 to 9 follow the order of this chain; an unlisted
                            // ornament keeps 0 and is skipped.
                            int ornType = 0;
                            Node ornNode = ornNodes.item(k);
                            String ornNodeName = ornNode.getNodeName();
                            if (DELAYED_INVERTED_TURN_TAG.equals(ornNodeName)) {
                                ornType = 1;
                            } else if (DELAYED_TURN_TAG.equals(ornNodeName)) {
                                ornType = 2;
                            } else if (INVERTED_MORDENT_TAG.equals(ornNodeName)) {
                                ornType = 3;
                            } else if (INVERTED_TURN_TAG.equals(ornNodeName)) {
                                ornType = 4;
                            } else if (MORDENT_TAG.equals(ornNodeName)) {
                                ornType = 5;
                            } else if (SHAKE_TAG.equals(ornNodeName)) {
                                ornType = 6;
                            } else if (TRILL_MARK_TAG.equals(ornNodeName)) {
                                ornType = 7;
                            } else if (TURN_TAG.equals(ornNodeName)) {
                                ornType = 8;
                            } else if (VERTICAL_TURN_TAG.equals(ornNodeName)) {
                                ornType = 9;
                            }
                            if (ornType != 0) {
                                // currentOrn tracks the most recent ornament across all notations
                                // of this note, so a later accidental-mark attaches to it.
                                currentOrn = new OrnamentInfo(ornType);
                                orns.add(currentOrn);
                            }
                        }
                    } else if (ACCIDENTAL_MARK_TAG.equals(notation.getNodeName())) {
                        // Only accidental-mark elements that are direct children of notations
                        // reach this branch, and only after an ornament has been read; with no
                        // ornament yet, the mark is dropped.
                        if (currentOrn != null) {
                            String placement = null;
                            NamedNodeMap attrs = notation.getAttributes();
                            if (attrs != null) {
                                Node attr = attrs.getNamedItem(PLACEMENT_ATTR);
                                if (attr != null) {
                                    placement = attr.getTextContent().trim();
                                }
                            }
                            currentOrn.setAccidental(notation.getTextContent().trim(), placement);
                        }                    
                    } else if (FERMATA_TAG.equals(notation.getNodeName())) {
                        fermata = true;
                    } else if (ARPEGGIATE_TAG.equals(notation.getNodeName())) {
                        NamedNodeMap attrs = notation.getAttributes();
                        if (attrs != null) {
                            Node attr = attrs.getNamedItem(DIRECTION_ATTR);
                            if (attr != null) {
                                String direction = attr.getTextContent().trim();
                                // Arpeggiate direction is up 1 and down -1; without a direction
                                // attribute it stays 0.
                                if (UP_VALUE.equals(direction)) {
                                    arpeggiateDirection = 1;
                                } else if (DOWN_VALUE.equals(direction)) {
                                    arpeggiateDirection = -1;
                                }
                            }
                        }
                    } else if (TECHNICAL_TAG.equals(notation.getNodeName())) {
                        NodeList techChildren = notation.getChildNodes();
                        for (int k = 0; k < techChildren.getLength(); k++) {
                            Node techChild = techChildren.item(k);
                            String techChildName = techChild.getNodeName();
                            Log.d(LOG_TAG, "MusicXMLParser.createNoteNode() : technicalName[" + techChildName + "].");
                            // Bow marks are down -1 and up 1; if both appear, the later one wins.
                            if (DOWN_BOW_TAG.equals(techChildName)) {
                                bowMark = -1;
                            } else if (UP_BOW_TAG.equals(techChildName)) {
                                bowMark = 1;
                            }
                        }
                    }
                }
            } else if (GRACE_TAG.equals(nodeName)) {
                // Any grace element marks a grace note; only a slash attribute of exactly yes,
                // after trimming, also marks it slashed.
                graceNote = true;
                NamedNodeMap attrs = nn.getAttributes();
                if (attrs != null) {
                    Node attr = attrs.getNamedItem(SLASH_ATTR);
                    if (attr != null && "yes".equals(attr.getNodeValue().trim())) {
                        slashedGraceNote = true;
                    }
                }
            } else if (CUE_TAG.equals(nodeName)) {
                cueingNote = true;
            }
        }

        // NoteInfo takes the tie flags as start, continue, stop, which differs from the order they
        // are declared above.
        retVal = new NoteInfo(node, partNum, staff, voice, measureNum, unpitched, 
                step, octave, alter, accidental, duration, instrumentID, noteType, timeModActual,
                timeModNormal, stem, noteHead, chord, rest, dots, beamMap, tupletMap, tieStart,
                tieContinue, tieStop, staccato, tenuto, accent, staccatissimo, breathMark,
                strongAccent, orns, fermata, arpeggiateDirection, bowMark, graceNote,
                slashedGraceNote, cueingNote);
        return retVal;
    }

    /**
     * Matching ignores case, so "Quarter" gives CROTCHET. createDirectionNode also uses this
     * method for metronome beat units.
     */
    protected static int getNoteType(String nt) {
        int noteType = NoteInfo.HEMI_DEMI_SEMI_QUAVER; // 64th note, also used for unrecognised types
        if (BREVE_VALUE.equalsIgnoreCase(nt)) {
            noteType = NoteInfo.BREVE;
        } else if (SEMI_BREVE_VALUE.equalsIgnoreCase(nt)) {
            noteType = NoteInfo.SEMI_BREVE; // whole note
        } else if (MINIM_VALUE.equalsIgnoreCase(nt)) {
            noteType = NoteInfo.MINIM; // half note
        } else if (CROTCHET_VALUE.equalsIgnoreCase(nt)) {
            noteType = NoteInfo.CROTCHET; // quarter note
        } else if (QUAVER_VALUE.equalsIgnoreCase(nt)) {
            noteType = NoteInfo.QUAVER; // eighth note
        } else if (SEMI_QUAVER_VALUE.equalsIgnoreCase(nt)) {
            noteType = NoteInfo.SEMI_QUAVER; // 16th note
        } else if (DEMI_SEMI_QUAVER_VALUE.equalsIgnoreCase(nt)) {
            noteType = NoteInfo.DEMI_SEMI_QUAVER; // 32nd note
        } else if (HEMI_DEMI_SEMI_QUAVER_VALUE.equalsIgnoreCase(nt)) {
            noteType = NoteInfo.HEMI_DEMI_SEMI_QUAVER; // 64th note
        }
        return noteType;
    }

    /**
     * Beam codes are begin 1, continue 2, end 3, forward hook 4, backward hook 5, and anything
     * else 0; matching is exact and case-sensitive.
     */
    protected static int getBeamType(String bt) {
        int beamType = 0;
        if (BEGIN_VALUE.equals(bt)) {
            beamType = 1;
        } else if (CONTINUE_VALUE.equals(bt)) {
            beamType = 2;
        } else if (END_VALUE.equals(bt)) {
            beamType = 3;
        } else if (FORWARD_HOOK_VALUE.equals(bt)) {
            beamType = 4;
        } else if (BACKWARD_HOOK_VALUE.equals(bt)) {
            beamType = 5;
        }
        return beamType;
    }

    /**
     * Returns a code from 1 to 13 for the listed shapes, numbered in the order of this chain, and
     * 0 for null, normal or any unlisted shape; matching is exact and case-sensitive.
     */
    protected static int getNotehead(String noteHeadType) {
        int noteHead = 0;
        if (noteHeadType != null) {
            if (X_VALUE.equals(noteHeadType)) {
                noteHead = 1;
            } else if(TRIANGLE_VALUE.equals(noteHeadType)) {
                noteHead = 2;
            } else if(DIAMOND_VALUE.equals(noteHeadType)) {
                noteHead = 3;
            } else if(SLASH_VALUE.equals(noteHeadType)) {
                noteHead = 4;
            } else if(SQUARE_VALUE.equals(noteHeadType)) {
                noteHead = 5;
            } else if(CROSS_VALUE.equals(noteHeadType)) {
                noteHead = 6;
            } else if(CIRCLE_X_VALUE.equals(noteHeadType)) {
                noteHead = 7;
            } else if(INVERTED_TRIANGLE_VALUE.equals(noteHeadType)) {
                noteHead = 8;
            } else if(SLASHED_VALUE.equals(noteHeadType)) {
                noteHead = 9;
            } else if(BACK_SLASHED_VALUE.equals(noteHeadType)) {
                noteHead = 10;
            } else if(CIRCLE_DOT_VALUE.equals(noteHeadType)) {
                noteHead = 11;
            } else if(LEFT_TRIANGLE_VALUE.equals(noteHeadType)) {
                noteHead = 12;
            } else if(RECTANGLE_VALUE.equals(noteHeadType)) {
                noteHead = 13;
            }
        }
        return noteHead;
    }
    

    /**
     * Uses the first duration child only. A backup without one gives null, which init then passes
     * to addNode.
     */
    protected static BackupInfo createBackupNode(Node node) {
        NodeList backupNodes = node.getChildNodes();
        BackupInfo retVal = null;
        String nodeName;
        Node n;
        for (int j = 0; j < backupNodes.getLength(); j++) {
            n = backupNodes.item(j);
            nodeName = n.getNodeName();
            if (DURATION_TAG.equals(nodeName)) {
                // The backup duration is in the same divisions units as note durations.
                retVal = new BackupInfo(node, SafeParser.parseInt(n.getTextContent()));
                break;
            }
        }
        return retVal;
    }
    
    /**
     * Unlike backup, a forward always yields an info object. Duration defaults to 0, and staff and
     * voice stay null when absent, keeping an unspecified staff or voice distinct from 1.
     */
    protected static ForwardInfo createForwardNode(Node node) {
        NodeList nl = node.getChildNodes();
        Node nn;
        String nodeName;
        int duration = 0;
        Integer staff = null;
        Integer voice = null;
        for (int i = 0; i < nl.getLength(); i++) {
            nn = nl.item(i);
            nodeName = nn.getNodeName();
            if (DURATION_TAG.equals(nodeName)) {
                duration = SafeParser.parseInt(nn.getTextContent());
            } else if (STAFF_TAG.equals(nodeName)) {
                staff = SafeParser.parseInt(nn.getTextContent());
            } else if (VOICE_TAG.equals(nodeName)) {
                voice = SafeParser.parseInt(nn.getTextContent());
            }
        }
        return new ForwardInfo(node, duration, staff, voice);
    }

    /**
     * A barline without a location attribute is treated as right, and one without bar-style gets
     * style none; segno, coda and fermata are set by presence alone.
     */
    private BarlineInfo createBarlineNode(Node node) {
        BarlineInfo retVal = null;
        String barLocation = RIGHT_VALUE;
        String barStyle = NONE_VALUE;
        boolean segno = false;
        boolean coda = false;
        boolean fermata = false;
        String repeat = null;
        String endingNumberText = null;
        String endingText = null;
        String endingType = null;

        NamedNodeMap attrs = node.getAttributes();
        if (attrs != null) {
            Node attr = attrs.getNamedItem(LOCATION_ATTR);
            if (attr != null) {
                barLocation = attr.getTextContent().trim();
            }
        }

        NodeList barLineNodes = node.getChildNodes();
        for (int i = 0; i < barLineNodes.getLength(); i++) {
            Node n = barLineNodes.item(i);
            String nodeName = n.getNodeName();
            if (BAR_STYLE_TAG.equals(nodeName)) {
                barStyle = n.getTextContent().trim();
            } else if (SEGNO_TAG.equals(nodeName)) {
                segno = true;
            } else if (CODA_TAG.equals(nodeName)) {
                coda = true;
            } else if (FERMATA_TAG.equals(nodeName)) {
                fermata = true;
            } else if (REPEAT_TAG.equals(nodeName)) {
                NamedNodeMap repeatAttrs = n.getAttributes();
                if (repeatAttrs != null) {
                    Node attr = repeatAttrs.getNamedItem(DIRECTION_ATTR);
                    if (attr != null) {
                        repeat = attr.getTextContent().trim();
                    }
                }
            } else if (ENDING_TAG.equals(nodeName)) {
                NamedNodeMap endingAttrs = n.getAttributes();
                // For an ending, the element's own text is preferred, and the number attribute is
                // used when the text is empty. Example: an empty ending with number "1, 2" and
                // type start gives type start and text "1, 2".
                endingText = n.getTextContent().trim();
                if (endingAttrs != null) {
                    Node attr = endingAttrs.getNamedItem(TYPE_ATTR);
                    if (attr != null) {
                        endingType = attr.getTextContent().trim();
                    }
                    attr = endingAttrs.getNamedItem(NUMBER_ATTR);
                    endingNumberText = attr.getTextContent().trim();
                    if ((endingText == null) || (endingText.length() == 0)) {
                        endingText = endingNumberText;
                    }
                }
            }
        }
        retVal = new BarlineInfo(node, barLocation, barStyle, segno, coda, fermata, repeat, endingType, endingText, endingNumberText);
        return retVal;
    }

    /**
     * Collects the direction-type children of one direction into a DirectionInfo. Words accumulate
     * in order, while dynamics, wedge, octave shift, pedal, metronome and rehearsal keep only the
     * last one seen. Staff defaults to 1, and tempo comes from a sound child's tempo attribute.
     */
    private DirectionInfo createDirectionNode(Node node) {
        DirectionInfo retVal;
        boolean segno = false;
        boolean coda = false;
        // dynamics stays null, not empty, when the direction has no dynamics element.
        List<String> dynamics = null;
        boolean eyeGlasses = false;
        List<String> words = new ArrayList<String>();
        Integer wedgeType = null;
        Integer octaveShift = null;
        Integer pedalType = null;
        boolean pedalLine = false;
        int staffNum = 1;
        MetronomeInfo metronomeInfo = null;
        String rehearsal = null;
        BigDecimal tempo = null;

        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            String nodeName = n.getNodeName();
            if (DIRECTION_TYPE_TAG.equals(nodeName)) {
                NodeList typeNodes = n.getChildNodes();
                for (int j = 0; j < typeNodes.getLength(); j++) {
                    Node typeNode = typeNodes.item(j);
                    String typeNodeName = typeNode.getNodeName();
                    Log.d(LOG_TAG, "MusicXMLParser.createDirectionNode() : DirectionTypeChild[" + typeNodeName + "].");
                    if (WORDS_TAG.equals(typeNodeName)) {
                        // Each words element adds one entry, so a direction with two words
                        // elements gives two strings, in order.
                        words.add(typeNode.getTextContent().trim());
                    } else if (CODA_TAG.equals(typeNodeName)) {
                        coda = true;
                    } else if (SEGNO_TAG.equals(typeNodeName)) {
                        segno = true;
                    } else if (EYEGLASSES_TAG.equals(typeNodeName)) {
                        eyeGlasses = true;
                    } else if (DYNAMICS_TAG.equals(typeNodeName)) {
                        dynamics = parseDynamics(typeNode);
                    } else if (WEDGE_TAG.equals(typeNodeName)) {
                        NamedNodeMap attrs = typeNode.getAttributes();
                        if (attrs != null) {
                            Node attr = attrs.getNamedItem(TYPE_ATTR);
                            if (attr != null) {
                                String type = attr.getTextContent().trim();
                                // Wedge codes are crescendo 1, diminuendo -1 and stop 0. Any other
                                // type, such as continue, leaves the previous value, which is null
                                // if there was none.
                                if (CRESCENDO_VALUE.equals(type)) {
                                    wedgeType = 1;
                                } else if (DIMINUENDO_VALUE.equals(type)) {
                                    wedgeType = -1;
                                } else if (STOP_VALUE.equals(type)) {
                                    wedgeType = 0;
                                }
                            }
                        }
                        Log.d(LOG_TAG, "MusicXMLParser.createDirectionNode() : WedgeType[" + wedgeType + "].");
                    } else if (OCTAVE_SHIFT_TAG.equals(typeNodeName)) {
                        int sign = 0;
                        int size = 0;
                        NamedNodeMap attrs = typeNode.getAttributes();
                        if (attrs != null) {
                            Node attr = attrs.getNamedItem(TYPE_ATTR);
                            if (attr != null) {
                                String octaveShiftType = attr.getTextContent().trim();
                                if (UP_VALUE.equals(octaveShiftType)) {
                                    sign = 1;
                                } else if (DOWN_VALUE.equals(octaveShiftType)) {
                                    sign = -1;
                                }
                            }
                            attr = attrs.getNamedItem(SIZE_ATTR);
                            if (attr != null) {
                                size = SafeParser.parseInt(attr.getTextContent());
                            }
                        }
                        // Example: type down with size 8 gives -8, and type up with size 15 gives
                        // 15. Type stop has sign 0, so the shift is 0, and a missing size also
                        // gives 0.
                        octaveShift = sign * size;
                    } else if (PEDAL_TAG.equals(typeNodeName)) {
                        NamedNodeMap attrs = typeNode.getAttributes();
                        if (attrs != null) {
                            Node attr = attrs.getNamedItem(TYPE_ATTR);
                            if (attr != null) {
                                String pedalTypeString = attr.getTextContent().trim();
                                // Pedal codes are start 1, stop 0, change 2 and continue 3; any
                                // other type leaves pedalType unchanged.
                                if (START_VALUE.equals(pedalTypeString)) {
                                    pedalType = 1;
                                } else if (STOP_VALUE.equals(pedalTypeString)) {
                                    pedalType = 0;
                                } else  if(CHANGE_VALUE.equals(pedalTypeString)) {
                                    Log.d(LOG_TAG, "MusicXMLParser.createDirectionNode() : Pedal change.");
                                    pedalType = 2;
                                } else  if(CONTINUE_VALUE.equals(pedalTypeString)) {
                                    pedalType = 3;
                                }
                            }
                            attr = attrs.getNamedItem(LINE_ATTR);
                            if (attr != null) {
                                // The pedal line flag is set only for the exact text yes.
                                if (YES_VALUE.equals(attr.getTextContent().trim())) {
                                    pedalLine = true;
                                }
                            }
                        }
                    } else if(METRONOME_TAG.equals(typeNodeName)) {
                        NodeList metronomeNodes = typeNode.getChildNodes();
                        boolean beatUnitDot = false;
                        int beatUnit = 0;
                        String perMinute = null;
                        for (int k = 0; k < metronomeNodes.getLength(); k++) {
                            Node metronomeNode = metronomeNodes.item(k);
                            String metronomeNodeName = metronomeNode.getNodeName();
                            if (BEAT_UNIT_TAG.equals(metronomeNodeName)) {
                                beatUnit = getNoteType(metronomeNode.getTextContent().trim());
                            } else if (BEAT_UNIT_DOT_TAG.equals(metronomeNodeName)) {
                                beatUnitDot = true;
                            } else if (PER_MINUTE_TAG.equals(metronomeNodeName)) {
                                perMinute = metronomeNode.getTextContent().trim();
                            }
                        }
                        // beatUnit holds a getNoteType code, or 0 if there was no beat-unit;
                        // perMinute is kept as text and stays null when absent.
                        metronomeInfo = new MetronomeInfo(beatUnit, beatUnitDot, perMinute);
                    } else if(REHEARSAL_TAG.equals(typeNodeName)) {
                        rehearsal = typeNode.getTextContent().trim();
                    }
                }
            } else if (STAFF_TAG.equals(nodeName)) {
                // The staff applies to the whole direction and defaults to 1.
                staffNum = SafeParser.parseInt(n.getTextContent());
            } else if(SOUND_TAG.equals(nodeName)) {
                NamedNodeMap attrs = n.getAttributes();
                if(attrs != null) {
                    Node attr = attrs.getNamedItem(TEMPO_ATTR);
                    if(attr != null) {
                        String s = attr.getTextContent().trim();
                        // The tempo attribute is parsed as a BigDecimal, so values such as 96.5
                        // are kept exactly; non-numeric text makes the constructor throw
                        // NumberFormatException.
                        tempo = new BigDecimal(s);
                        Log.d(LOG_TAG, "MusicXMLParser.createDirectionNode() : Tempo[" + tempo + "].");
                    }
                }
            }
        }

        retVal = new DirectionInfo(node, coda, segno, dynamics, eyeGlasses, wedgeType, 
                words, octaveShift, pedalType, pedalLine, staffNum, metronomeInfo, rehearsal, tempo);
        return retVal;
    }

    /**
     * Returns the recognised dynamic mark names in document order, e.g. [sf, p] for a dynamics
     * element holding sf then p. Unlisted marks and whitespace text nodes are skipped.
     */
    private List<String> parseDynamics(Node dynamic) {
        List<String> ret = new ArrayList<String>();
        NodeList dynChildren = dynamic.getChildNodes();
        for (int i = 0; i < dynChildren.getLength(); i++) {
            Node n = dynChildren.item(i);
            String dynType = n.getNodeName();
            Log.d(LOG_TAG, "MusicXMLParser.parseDynamics() : NodeName[" + dynType + "].");
            if (F_TAG.equals(dynType)
                    || FF_TAG.equals(dynType)
                    || FFF_TAG.equals(dynType)
                    || FP_TAG.equals(dynType)
                    || FZ_TAG.equals(dynType)
                    || MF_TAG.equals(dynType)
                    || MP_TAG.equals(dynType)
                    || P_TAG.equals(dynType)
                    || PP_TAG.equals(dynType)
                    || PPP_TAG.equals(dynType)
                    || RF_TAG.equals(dynType)
                    || RFZ_TAG.equals(dynType)
                    || SF_TAG.equals(dynType)
                    || SFFZ_TAG.equals(dynType)
                    || SFP_TAG.equals(dynType)
                    || SFPP_TAG.equals(dynType)
                    || SFZ_TAG.equals(dynType)) {
                Log.d(LOG_TAG, "MusicXMLParser.parseDynamics() : Adding[" + dynType + "].");
                ret.add(dynType);
            }
        }
        return ret;
    }

	/**
	 * For each part element, in document order, maps measure number to measure element. Keys come
	 * from each measure's number attribute; a measure without one is keyed by its position among
	 * the part's measures, counting from 0. Example: measures numbered 1, unnumbered, 3 give keys
	 * 1, 1 and 3, so the later entry replaces the earlier one for key 1.
	 */
	public List<Map<Integer, Node>> getPartMeasures() {
        NodeList nl = doc.getElementsByTagName(PART_TAG);
        List<Map<Integer, Node>> ret = new ArrayList<Map<Integer, Node>>(nl.getLength());
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            Map<Integer, Node> mm = new HashMap<Integer, Node>();
            ret.add(mm);

            NamedNodeMap attr;
            NodeList measures = n.getChildNodes();
            int measureIndex = 0;
            for (int j = 0; j < measures.getLength(); j++) {
                // n is reused for the measure and then for its number attribute, which is why the
                // put below fetches measures.item(j) again instead of using n.
                n = measures.item(j);
                if (MEASURE_TAG.equals(n.getNodeName())) {
                    attr = n.getAttributes();
                    n = attr.getNamedItem(NUMBER_ATTR);
                    int measureID;
                    if (n == null) {
                        Log.w(LOG_TAG, "MusicXMLParser.getPartMeasures() : Missing number attr on measure tag[" + measureIndex + "].");
                        measureID = measureIndex;
                    } else {
                        measureID = SafeParser.parseInt(n.getNodeValue());
                    }
                    mm.put(measureID, measures.item (j));
                    // measureIndex counts only measure elements, so text nodes between measures do
                    // not shift the fallback keys.
                    measureIndex++;
                }
            }
        }
        return ret;
    }

    /**
     * Builds tuplet info for each tuplet child of a notations element, keyed by its number
     * attribute, which defaults to 1. Type start gives 1, stop gives 2 and anything else 0; a
     * later tuplet with the same number replaces the earlier one.
     */
    protected static Map<Integer, TupletInfo> createTupletMap(Node parent) {
        Map<Integer, TupletInfo> tupletMap = new HashMap<Integer, TupletInfo>();            
        NodeList notationsNodes = parent.getChildNodes();
        for (int j = 0; j < notationsNodes.getLength(); j++) {
            Node notation = notationsNodes.item(j);
            if (TUPLET_TAG.equals(notation.getNodeName())) {
                int number = 1;
                int type = 0;
                NamedNodeMap attrs = notation.getAttributes();
                if (attrs == null) {
                    Log.e(LOG_TAG, "MusicXMLParser.createTupleMap() : Null attrs.");
                }
                Node attr = attrs.getNamedItem(NUMBER_ATTR);
                if (attr != null) {
                    number = SafeParser.parseInt(attr.getNodeValue());
                }
                attr = attrs.getNamedItem(TYPE_ATTR);
                if (attr != null) {
                    String typeValue = attr.getNodeValue();
                    if (START_VALUE.equals(typeValue)) {
                        type = 1;
                    } else if (STOP_VALUE.equals(typeValue)) {
                        type = 2;
                    }
                }

                // Example: a tuplet with number 2 and type start is stored under key 2 as
                // TupletInfo(2, 1).
                tupletMap.put(Integer.valueOf(number), new TupletInfo(number, type));
            }
        }
        return tupletMap;
    }
    
    /**
     * Returns the list built by the latest getMeasureInfo call, or null before any call.
     */
    public List<PartHelper> getPartHelpers() {
    	return parts;
    }
}
