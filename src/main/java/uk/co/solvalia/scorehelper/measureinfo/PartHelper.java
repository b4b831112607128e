/*
 * Collects one part's measure contents, fed one node at a time through addNode, and keeps a
 * running tick so each note, attribute, direction and barline is stamped with its position in the
 * measure. Notes and staff-specific attributes go to a ClefHelper per staff number, which is
 * created on first use. Part-wide key and time signatures and divisions-only entries stay in
 * attrInfos. Queries for the initial key, time and transposition look in each staff's helper first
 * and fall back to part-wide entries at tick 0. Nodes must arrive in document order, because
 * backup, forward and chord handling all move the shared tick relative to the previous node.
 */
package uk.co.solvalia.scorehelper.measureinfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PartHelper {
    // Log
    public static final String LOG_TAG = "ScoreHelper";

    /**
     * Part-wide attributes: key and time signatures without a staff number, stamped with their
     * tick, plus divisions-only entries; staff-specific ones go to the ClefHelpers instead.
     */
    private List<AttributeInfo> attrInfos = new ArrayList<>();
    /**
     * Barlines are split by location: -1 goes to the left list, 0 to the middle list and 1 to the
     * right list (see addNode).
     */
    private List<BarlineInfo> leftBarlines = new ArrayList<>();
    private List<BarlineInfo> middleBarlines = new ArrayList<>();
    private List<BarlineInfo> rightBarlines = new ArrayList<>();
    private List<DirectionInfo> directions = new ArrayList<>();
    /**
     * tick is the start position of the current note in duration units; lastDuration is the
     * duration of the latest non-chord note, held back and only added to tick when the next
     * non-chord note, attribute, backup, forward or direction arrives, so chord notes that follow
     * share its tick.
     */
    private int tick = 0, lastDuration = 0;
    /**
     * Set by getNextChords to the first helper holding the earliest chords, and cleared by
     * resetRenderVars.
     */
    private ClefHelper lowestTickClefHelper = null;
    /**
     * Furthest end position reached by any note, so voices that overlap after a backup still count
     * toward the measure length.
     */
    private int endOfMeasureTick = 0;

    /**
     * One helper per staff number; HashMap order is unspecified, so getClefHelpers sorts the keys
     * when order matters.
     */
    private Map<Integer, ClefHelper> clefs = new HashMap<>();

    /**
     * Handle a node that is a child of the Part node
     * @param node the Node we are handling
     */
    public void addNode(NodeInfo node) {
        if (node instanceof NoteInfo) {
            // Get the clef helper for this note's clef
            NoteInfo noteInfo = (NoteInfo)node;
            int clefNum = noteInfo.getStaffNum();
            ClefHelper clefHelper = getClefHelper(clefNum);

            // Chord notes keep the previous note's tick: notes of duration 4 then 2 land at ticks
            // 0 and 4, a chord note after the second also lands at 4, and endOfMeasureTick becomes
            // 4 + 2 = 6.
            if (!noteInfo.isChord()) {
                // We are moving to the next note
                tick += lastDuration;
                lastDuration = noteInfo.getDuration();
            }
            clefHelper.addNode(tick, node);

            // Track the measure length
            endOfMeasureTick = Math.max(endOfMeasureTick, tick + noteInfo.getDuration());

        } else if (node instanceof AttributeInfo) {
            // Add the lastDuration to the tick as we've now moved to a different position
            tick += lastDuration;
            // Cleared so that a later node does not add the same duration twice.
            lastDuration = 0;

            AttributeInfo attr = (AttributeInfo) node;
            attr.printInfo();

            // Clefs
            for (ClefInfo clefInfo : attr.getClefs()) {
                // Get the clef helper for this clef
                ClefHelper clefHelper = getClefHelper(clefInfo.getClefNumber());

                // Just include this clef
                List<ClefInfo> newClefInfos = new ArrayList<>();
                newClefInfos.add(clefInfo);

                // Each clef becomes its own AttributeInfo carrying only that clef, so a staff's
                // helper never sees another staff's clef; divisions and transposition are copied
                // onto every piece.
                clefHelper.addNode(tick, new AttributeInfo(attr.getNode(),
                        attr.getPartNum(), attr.getDivisions(), newClefInfos, new ArrayList<KeyInfo>(),
                        new ArrayList<TimeInfo>(), attr.getTransposeInfo()));
            }

            // Key
            for (KeyInfo keyInfo : attr.getKeySignatures()) {
                // Just include key info
                List<KeyInfo> newKeyInfos = new ArrayList<>();
                newKeyInfos.add(keyInfo);

                AttributeInfo newAttr = new AttributeInfo(attr.getNode(),
                        attr.getPartNum(),
                        attr.getDivisions(), new ArrayList<ClefInfo>(),
                        newKeyInfos,
                        new ArrayList<TimeInfo>(),
                        attr.getTransposeInfo());

                // A key without a staff number applies to the whole part
                if (keyInfo.getStaffNum() == null) {
                    // Part-wide entries need the tick set here because they skip
                    // ClefHelper.addNode, which takes the tick as an argument; the getInit...Attr
                    // lookups match on measureTick 0.
                    newAttr.setMeasureTick(tick);
                    attrInfos.add(newAttr);
                } else {
                    ClefHelper clefHelper = getClefHelper(keyInfo.getStaffNum());
                    clefHelper.addNode(tick, newAttr);
                }
            }

            // Time
            for (TimeInfo timeInfo : attr.getTimeSignatures()) {
                // Just include time signatures
                List<TimeInfo> newTimeInfos = new ArrayList<>();
                newTimeInfos.add(timeInfo);

                AttributeInfo newAttr = new AttributeInfo(attr.getNode(),
                        attr.getPartNum(),
                        attr.getDivisions(), new ArrayList<ClefInfo>(),
                        new ArrayList<KeyInfo>(),
                        newTimeInfos,
                        attr.getTransposeInfo());

                // A time signature without a clef number applies to the whole part
                if (timeInfo.getClefNum() == null) {
                    newAttr.setMeasureTick(tick);
                    attrInfos.add(newAttr);
                } else {
                    ClefHelper clefHelper = getClefHelper(timeInfo.getClefNum());
                    clefHelper.addNode(tick, newAttr);
                }
            }

            // getInitDivisions reads the first attrInfos entry with non-null divisions, which may
            // also be one of the key or time copies added above, since those carry the same
            // divisions.
            if (attr.getDivisions() != null) {
                AttributeInfo newAttr = new AttributeInfo(attr.getNode(),
                        attr.getPartNum(),
                        attr.getDivisions(),
                        null,
                        null,
                        null,
                        null);
                attrInfos.add(newAttr);
            }

        } else if (node instanceof BackupInfo) {
            BackupInfo backupInfo = (BackupInfo)node;
            // The pending duration is flushed before moving back, so the backup is measured from
            // where the previous note ended: a note of duration 8 at tick 0 followed by backup 8
            // gives 8 - 8 = 0.
            tick += lastDuration;
            lastDuration = 0;
            tick -= backupInfo.getDuration();
        } else if (node instanceof ForwardInfo) {
            ForwardInfo forwardInfo = (ForwardInfo)node;
            // Same flush as backup, then a move ahead over the gap: a forward of 2 after a note of
            // duration 4 at tick 0 leaves tick at 6.
            tick += lastDuration;
            lastDuration = 0;
            tick += forwardInfo.getDuration();
        } else if (node instanceof BarlineInfo) {
            // We need to handle Barlines
            BarlineInfo barlineInfo = (BarlineInfo)node;
            // A barline is stamped with the tick of the chord before it, as getMiddleBarlines is
            // asked for the barline that follows each chord.
            barlineInfo.setMeasureTick(tick);
            // A location other than -1, 0 or 1 matches no case, so that barline is stamped but not
            // stored.
            switch (barlineInfo.getLocation()) {
                case -1:
                    leftBarlines.add(barlineInfo);
                    break;
                case 1:
                    rightBarlines.add(barlineInfo);
                    break;
                case 0:
                    middleBarlines.add(barlineInfo);
                    break;
            }

        } else if (node instanceof DirectionInfo) {
            // Handle Directions
            tick += lastDuration;
            // Directions take the position after the previous note has finished, unlike barlines,
            // which keep that note's own tick.
            lastDuration = 0;
            node.setMeasureTick(tick);
            directions.add((DirectionInfo)node);
        }
    }

    /**
     * Two passes let an exact staff match win over a part-wide signature even when the part-wide
     * one comes first in the list; returns null when neither exists, including for an empty list.
     */
    protected TimeInfo getTimeInfoForClef(List<TimeInfo> times, int clefNum) {
        // We want to match the clefNum first, if we can't find one then we return the one without a clef
        for (TimeInfo info : times) {
            Integer timeClefNum = info.getClefNum();
            // timeClefNum is unboxed for this comparison, which is why the null check has to come
            // first.
            if (timeClefNum != null && timeClefNum == clefNum) {
                return info;
            }
        }
        for (TimeInfo info : times) {
            if (info.getClefNum() == null) {
                return info;
            }
        }
        // We couldn't find one.
        return null;
    }

    /**
     * Creates and registers a helper on the first request for a number, so every later call with
     * that number returns the same instance.
     */
    protected ClefHelper getClefHelper(int clefNum) {
        ClefHelper clefHelper = clefs.get(clefNum);
        // If the clef is new, create a new ClefHelper
        if (clefHelper == null) {
            clefHelper = new ClefHelper();
            clefHelper.setClefNumber(clefNum);
            clefs.put(clefNum, clefHelper);
        }
        return clefHelper;
    }

    /**
     * Returns a new list ordered by ascending staff number; callers that need staff order use this
     * rather than iterating clefs directly.
     */
    public List<ClefHelper> getClefHelpers() {
        Set<Integer> keysSet = clefs.keySet();
        List<Integer> keysList = new ArrayList<>(keysSet);
        Collections.sort(keysList);

        List<ClefHelper> clefsList = new ArrayList<>(keysList.size());
        for (Integer key : keysList) {
            clefsList.add(clefs.get(key));
        }
        return clefsList;
    }

    /**
     * Takes the clefs from each staff's first AttributeInfo, in staff order; a staff with no
     * attribute contributes nothing.
     */
    public List<ClefInfo> getClefs() {
        List<ClefInfo> results = new ArrayList<>();
        List<ClefHelper> helpers = getClefHelpers();
        for (ClefHelper helper : helpers) {
            AttributeInfo attrInfo = helper.getFirstAttributeInfo();
            if (attrInfo != null) {
                List<ClefInfo> tempClefs = attrInfo.getClefs();
                if (tempClefs != null) {
                    results.addAll(tempClefs);
                }
            }
        }
        return results;
    }

    /**
     * Same walk as getClefs, but collecting key signatures; part-wide keys in attrInfos are not
     * consulted here.
     */
    public List<KeyInfo> getKeySignatures() {
        List<KeyInfo> results = new ArrayList<>();
        List<ClefHelper> helpers = getClefHelpers();
        for (ClefHelper helper : helpers) {
            AttributeInfo attrInfo = helper.getFirstAttributeInfo();
            if (attrInfo != null) {
                List<KeyInfo> tempKeys = attrInfo.getKeySignatures();
                if (tempKeys != null) {
                    results.addAll(tempKeys);
                }
            }
        }
        return results;
    }

    /**
     * A staff without its own key falls back to the part-wide key at tick 0, so that key is added
     * once per such staff: two staves and one part-wide key give a list of two. With no staves the
     * result is empty, even when a part-wide key exists.
     */
    public List<KeyInfo> getInitKeySignatures() {
        List<KeyInfo> results = new ArrayList<>();
        List<ClefHelper> helpers = getClefHelpers();
        for (ClefHelper helper : helpers) {
            AttributeInfo attrInfo = helper.getInitKeySignatureAttr();
            if (attrInfo == null) {
                attrInfo = getInitKeySignatureAttr();
            }
            if (attrInfo != null) {
                List<KeyInfo> tempKeys = attrInfo.getKeySignatures();
                if (tempKeys != null) {
                    results.addAll(tempKeys);
                }
            }
        }
        return results;
    }

    /**
     * Returns the first part-wide entry stamped at tick 0 that has at least one key.
     */
    protected AttributeInfo getInitKeySignatureAttr() {
        for (AttributeInfo info : attrInfos) {
            if (info.getMeasureTick() == 0 && info.getKeySignatures() != null && !info.getKeySignatures().isEmpty()) {
                return info;
            }
        }
        return null;
    }

    /**
     * Mirrors getInitKeySignatures for time signatures, including the per-staff repeat of a
     * part-wide signature.
     */
    public List<TimeInfo> getInitTimeSignatures() {
        List<TimeInfo> results = new ArrayList<>();
        List<ClefHelper> helpers = getClefHelpers();
        for (ClefHelper helper : helpers) {
            AttributeInfo attrInfo = helper.getInitTimeSignatureAttr();
            if (attrInfo == null) {
                attrInfo = getInitTimeSignatureAttr();
            }
            if (attrInfo != null) {
                List<TimeInfo> tempTimes = attrInfo.getTimeSignatures();
                if (tempTimes != null) {
                    results.addAll(tempTimes);
                }
            }
        }
        return results;
    }

    protected AttributeInfo getInitTimeSignatureAttr() {
        for (AttributeInfo info : attrInfos) {
            if (info.getMeasureTick() == 0 && info.getTimeSignatures() != null && !info.getTimeSignatures().isEmpty()) {
                return info;
            }
        }
        return null;
    }

    /**
     * Staves are checked in ascending order, and each falls back to the part-wide entry; the
     * method returns at the first staff for which an attribute is found, and gives null when there
     * are no staves or nothing is found.
     */
    public TransposeInfo getInitTransposition() {
        List<ClefHelper> helpers = getClefHelpers();
        for (ClefHelper helper : helpers) {
            AttributeInfo attrInfo = helper.getInitTransposeAttr();
            if (attrInfo == null) {
                attrInfo = getInitTransposeAttr();
            }
            if (attrInfo != null) {
                return attrInfo.getTransposeInfo();
            }
        }
        return null;
    }

    /**
     * The key and time copies in attrInfos also carry the parent's transposition, so any of them
     * at tick 0 can match here.
     */
    protected AttributeInfo getInitTransposeAttr() {
        for (AttributeInfo info : attrInfos) {
            if (info.getMeasureTick() == 0 && info.getTransposeInfo() != null) {
                return info;
            }
        }
        return null;
    }

    /**
     * Scans attrInfos in insertion order, whatever the measure tick.
     */
    public Integer getInitDivisions() {
        for (AttributeInfo attr : attrInfos) {
            if (attr.getDivisions() != null) {
                return attr.getDivisions();
            }
        }
        return null;
    }

    /**
     * Asks every staff for its next chords and keeps those that start at the earliest tick,
     * merging staves that tie: staff 1 at tick 4 and staff 2 at tick 0 yield only staff 2's lists.
     * Returns null when no staff has chords, and merged lists follow HashMap order, not staff
     * order.
     */
    public List<List<ChordInfo>> getNextChords() {
        int lowestTick = -1;
        ClefHelper lowestClef = null;
        List<List<ChordInfo>> lowestChords = null;
        for (Integer key : clefs.keySet()) {
            ClefHelper clef = clefs.get(key);
            List<List<ChordInfo>> chords = clef.getNextChords();
            if (chords != null && chords.size() > 0) {
                // A staff's tick is read from the first chord of its first list, so a non-empty
                // result must start with a non-empty list.
                int tick = chords.get(0).get(0).getMeasureTick();
                if (lowestClef == null || tick < lowestTick) {
                    lowestClef = clef;
                    lowestTick = tick;
                    lowestChords = new ArrayList<>();
                    lowestChords.addAll(chords);
                } else if (tick == lowestTick) {
                    lowestChords.addAll(chords);
                }
            }
        }
        // Only the first staff that reached the lowest tick is recorded, even when later staves
        // tie with it.
        lowestTickClefHelper = lowestClef;
        return lowestChords;
    }

    /**
     * Forwards the tick to the helper of every staff, in map order.
     */
    public void incUnusedIndex(int tick) {
        for (ClefHelper clefHelper : clefs.values()) {
            clefHelper.incUnusedIndex(tick);
        }
    }

    public int getEndOfMeasureTick() {
        return endOfMeasureTick;
    }

    /**
     * Part-wide attributes at exactly this tick come first, then each staff's, in ascending staff
     * order.
     */
    public Collection<AttributeInfo> getNextAttrs(int tick) {
        Collection<AttributeInfo> results = new ArrayList<>();
        for (AttributeInfo attr : attrInfos) {
            if (attr.getMeasureTick() == tick) {
                results.add(attr);
            }
        }
        for (ClefHelper clefHelper : getClefHelpers()) {
            results.addAll(clefHelper.getNextAttr(tick));
        }
        return results;
    }

    /**
     * Returns the stored list itself rather than a copy, so a caller's changes alter this helper;
     * an unknown location gives null.
     */
    public List<BarlineInfo> getBarlines(int location) {
        List<BarlineInfo> barlines;
        switch (location) {
            case -1:
                barlines = leftBarlines;
                break;
            case 1:
                barlines = rightBarlines;
                break;
            case 0:
                barlines = middleBarlines;
                break;
            default:
                barlines = null;
                break;
        }
        return barlines;
    }

    /**
     * Middle barlines carry the tick of the chord before them (see addNode), so asking with a
     * chord's tick returns the barlines that follow that chord.
     */
    public List<BarlineInfo> getMiddleBarlines(int measureTick) {
        List<BarlineInfo> barlines = new ArrayList<>();
        for (BarlineInfo barline : getBarlines(0)) {
            int barMeasureTick = barline.getMeasureTick();
            if (barMeasureTick == measureTick) {
                barlines.add(barline);
            }
        }
        return barlines;
    }

    /**
     * Builds a new list in left, middle, right order.
     */
    public List<BarlineInfo> getBarlines() {
        List<BarlineInfo> barlines = new ArrayList<>();
        barlines.addAll(leftBarlines);
        barlines.addAll(middleBarlines);
        barlines.addAll(rightBarlines);
        return barlines;
    }

    /**
     * Matches the exact tick only, so a direction is found only by the tick it was stamped with in
     * addNode.
     */
    public List<DirectionInfo> getDirections(int tick) {
        List<DirectionInfo> results = new ArrayList<>();
        for (DirectionInfo direction : directions) {
            if (direction.getMeasureTick() == tick) {
                results.add(direction);
            }
        }
        return results;
    }

    /**
     * Returns the stored list itself.
     */
    public List<DirectionInfo> getDirections() {
        return directions;
    }

    /**
     * Clears the helper recorded by getNextChords and has each staff reset its own state.
     */
    public void resetRenderVars() {
        lowestTickClefHelper = null;
        for (Integer key : clefs.keySet()) {
            ClefHelper clef = clefs.get(key);
            clef.resetRenderVars();
        }
    }

    public void setRestVoiceFlags() {
        for (ClefHelper clefHelper : getClefHelpers()) {
            clefHelper.setRestVoiceFlags();
        }
    }

    /**
     * Prints each staff helper's info in map order.
     */
    public void printPartInfo() {
        Set<Integer> keys = clefs.keySet();
        Iterator<Integer> it = keys.iterator();
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        while (it.hasNext()) {
            if (!first) {
                sb.append(", ");
            }
            Integer clefNum = it.next();
            sb.append(clefNum);
            first = false;
        }

        it = keys.iterator();
        while (it.hasNext()) {
            ClefHelper clefHelper = clefs.get(it.next());
            clefHelper.printClefInfo();
        }
    }

    /**
     * Creates a ClefIterator from each staff helper at call time, keyed by the same staff number;
     * a staff added after this call is not in the returned iterator.
     */
    public PartIterator iterator() {
        Map<Integer, ClefIterator> clefIterators = new HashMap<>();
        Set<Integer> clefKeys = clefs.keySet();
        for (Integer clefNum : clefKeys) {
            clefIterators.put(clefNum, clefs.get(clefNum).iterator());
        }
        return new PartIterator(clefIterators);
    }

}
