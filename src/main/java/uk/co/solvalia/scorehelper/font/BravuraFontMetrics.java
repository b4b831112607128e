/*
 * Loads the bundled font metadata JSON raw resource once at construction and answers
 * engraving-default lookups from its engravingDefaults object. The constructor reads the whole
 * resource into memory and parses it. getEngravingDefaults then reads numeric entries by the key
 * constants defined on the MusicFontMetrics interface.
 */
package uk.co.solvalia.scorehelper.font;

import android.content.res.Resources;
import android.graphics.Point;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.solvalia.scorehelper.R;

public class BravuraFontMetrics implements MusicFontMetrics
{
    ////////// Constants. ////////////
    public static final String LOG_TAG = "ScoreHelper";

    ////////// Members. ////////////
    private JSONObject metrics;
    
    ////////// Initialisation ////////////
    public BravuraFontMetrics(final Resources resources)
    {
        // On a missing resource, a read error or malformed JSON the error is only logged and the
        // metrics field stays unset; the constructor still returns normally.
        try (InputStream rawResource = resources.openRawResource(R.raw.bravura_metadata))
        {
            final InputStreamReader inputReader = new InputStreamReader(rawResource);
            final BufferedReader bufferedReader = new BufferedReader(inputReader);
            final StringBuffer strBuff = new StringBuffer(50000);
            while (true)
            {
                final String line = bufferedReader.readLine();
                if (line == null)
                {
                    break;
                }
                strBuff.append(line);
            }
            metrics = new JSONObject(strBuff.toString());
        }
        catch (android.content.res.Resources.NotFoundException e)
        {
            Log.e(LOG_TAG, "BravuraFontMetrics() : Metadata file not found.");
            e.printStackTrace();
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "BravuraFontMetrics() : IOE reading metadata file.");
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "BravuraFontMetrics() : JSONE reading metadata file.");
            e.printStackTrace();
        }
    }
    
    ////////// Public Methods ////////////
    @Override
    public float getEngravingDefaults(String index)
    {
        // Returns 0.0f when the engravingDefaults object is absent or lacks the key. A present key
        // is read as a double and narrowed to float, e.g. 0.12 becomes 0.12f, and a present but
        // non-numeric value yields NaN from optDouble.
        float defaultValue = 0.0f;
        
        final JSONObject engravingDefaults = metrics.optJSONObject(ENGRAVING_DEFAULTS_TAG);
        if ((engravingDefaults != null) && engravingDefaults.has(index))
        {
            defaultValue = (float) engravingDefaults.optDouble(index);
        }
        
        return defaultValue;
    }

    @Override
    public Point getGlyphDefault(String glyph, String key)
    {
        return null;
    }

}
