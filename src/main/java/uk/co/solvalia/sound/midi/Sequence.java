package uk.co.solvalia.sound.midi;

import java.util.ArrayList;
import java.util.List;

/**
 * The tracks of a piece and how its ticks are timed.
 */
public class Sequence
{
    /**
     * Ticks per crotchet. Any other division type is SMPTE frames per second, e.g. 25.0f, with
     * the resolution in ticks per frame.
     */
    public static final float PPQ = 0.0f;

    private final float divisionType;
    private final int resolution;
    private final List<Track> tracks = new ArrayList<Track>();

    public Sequence(float divisionType, int resolution)
    {
        this.divisionType = divisionType;
        this.resolution = resolution;
    }

    public float getDivisionType()
    {
        return divisionType;
    }

    public int getResolution()
    {
        return resolution;
    }

    /**
     * Adds an empty track after the others.
     */
    public Track createTrack()
    {
        Track track = new Track();
        tracks.add(track);
        return track;
    }

    public Track[] getTracks()
    {
        return tracks.toArray(new Track[tracks.size()]);
    }
}
