/*
 * Writes debug-level Android log lines describing the clef, key and time signature state at a
 * given measure and phase. Each state is a list of lists whose outer index is treated as a part
 * number. printAttrs dumps both the line-start and current sets by calling the three type-specific
 * printers. Those printers share one pattern: a single line for a null outer list, otherwise one
 * line per entry tagged with its part index.
 */
package uk.co.solvalia.scorehelper.debug;

import android.util.Log;

import java.util.List;

import uk.co.solvalia.scorehelper.measureinfo.ClefInfo;
import uk.co.solvalia.scorehelper.measureinfo.KeyInfo;
import uk.co.solvalia.scorehelper.measureinfo.TimeInfo;

public class DebugLog
{
    ////////// Constants. ////////////
    public static final String LOG_TAG = "ScoreHelper";
    
    /**
     * Logs six sets in a fixed order: line-start clefs, keys and times, then current clefs, keys
     * and times, so the two groups appear as consecutive blocks under the same measure and phase.
     */
    public static void printAttrs(final int measureNum, final int phase, final List<List<ClefInfo>> lineStartClefs, final List<List<KeyInfo>> lineStartKeySignatures, final List<List<TimeInfo>> lineStartTimeSignatures, final List<List<ClefInfo>> currentClefs, final List<List<KeyInfo>> currentKeySignatures, final List<List<TimeInfo>> currentTimeSignatures)
    {
        printClefs("LineStart", measureNum, phase, lineStartClefs);
        printKeys("LineStart", measureNum, phase, lineStartKeySignatures);
        printTimes("LineStart", measureNum, phase, lineStartTimeSignatures);
        
        printClefs("Current", measureNum, phase, currentClefs);
        printKeys("Current", measureNum, phase, currentKeySignatures);
        printTimes("current", measureNum, phase, currentTimeSignatures);
        
    }

    /**
     * Prints one line per TimeInfo via its toString, labelled with type, measure, phase and the
     * outer list index as the part; for example two parts holding one and zero entries produce a
     * single line, for part[0].
     */
    public static void printTimes(String type, final int measureNum, final int phase, final List<List<TimeInfo>> timeSignatures)
    {
        if (timeSignatures == null)
        {
            Log.d(LOG_TAG, "MusicXMLRenderer.printTimes() : " + type + " measure[" + measureNum + "] phase[" + phase + "]. Null.");
        }
        else
        {
            int partCount = 0;
            for (List<TimeInfo> timeInfos : timeSignatures)
            {
                for (TimeInfo timeInfo : timeInfos)
                {
                    Log.d(LOG_TAG, "MusicXMLRenderer.printTimes() : " + type + " measure[" + measureNum + "] phase[" + phase + "] part[" + partCount + "] time: " + timeInfo);
                }
                // Incremented after each inner list even when it is empty, so part numbers stay
                // aligned with the outer list index rather than with the number of lines printed.
                partCount++;
            }
        }
    }

    public static void printKeys(String type, final int measureNum, final int phase, final List<List<KeyInfo>> keySignatures)
    {
        if (keySignatures == null)
        {
            Log.d(LOG_TAG, "MusicXMLRenderer.printKeys() : " + type + " measure[" + measureNum + "] phase[" + phase + "]. Null.");
        }
        else
        {
            int partCount = 0;
            for (List<KeyInfo> keyInfos : keySignatures)
            {
                for (KeyInfo keyInfo : keyInfos)
                {
                    Log.d(LOG_TAG, "MusicXMLRenderer.printKeys() : " + type + " measure[" + measureNum + "] phase[" + phase + "] part[" + partCount + "] key: " + keyInfo);
                }
                partCount++;
            }
        }
    }

    public static void printClefs(String type, final int measureNum, final int phase, final List<List<ClefInfo>> clefs)
    {
        if (clefs == null)
        {
            Log.d(LOG_TAG, "MusicXMLRenderer.printClefs() : " + type + " measure[" + measureNum + "] phase[" + phase + "]. Null.");
        }
        else
        {
            int partCount = 0;
            for (List<ClefInfo> clefInfos : clefs)
            {
                for (ClefInfo clefInfo : clefInfos)
                {
                    Log.d(LOG_TAG, "MusicXMLRenderer.printClefs() : " + type + " measure[" + measureNum + "] phase[" + phase + "] part[" + partCount + "] clef: " + clefInfo);
                }
                partCount++;
            }
        }
    }

}
