package uk.co.solvalia.sound.midi;

import java.util.ArrayList;
import java.util.List;

/**
 * Events in tick order. A track always ends with an End of Track meta event at the tick of its
 * latest event.
 */
public class Track
{
    private static final int META_END_OF_TRACK = 0x2F;

    private final List<MidiEvent> events = new ArrayList<MidiEvent>();
    private final MidiEvent endOfTrack;

    Track()
    {
        MetaMessage message = new MetaMessage();
        message.setMessage(META_END_OF_TRACK, new byte[0], 0);
        endOfTrack = new MidiEvent(message, 0);
        events.add(endOfTrack);
    }

    /**
     * Puts the event after every event at or before its tick, so events at one tick keep the
     * order they were added in.
     */
    public boolean add(MidiEvent event)
    {
        long tick = event.getTick();
        if(tick > endOfTrack.getTick())
        {
            endOfTrack.setTick(tick);
        }

        int index = events.size() - 1;
        while((index > 0) && (events.get(index - 1).getTick() > tick))
        {
            --index;
        }
        events.add(index, event);
        return true;
    }

    public MidiEvent get(int index)
    {
        return events.get(index);
    }

    /**
     * The number of events, End of Track included.
     */
    public int size()
    {
        return events.size();
    }
}
