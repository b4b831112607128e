/*
 * Holds one time signature: beats over beat type, an optional symbol string and an optional staff
 * number. PartHelper treats a null staff number as applying to the whole part.
 */
package uk.co.solvalia.scorehelper.measureinfo;

public class TimeInfo {
    private Integer clefNum;
    private String timeSymbol;
    private Integer beats, beatType;

    public TimeInfo(Integer clefNum, String timeSymbol, Integer beats, Integer beatType) {
        this.clefNum = clefNum;
        this.timeSymbol = timeSymbol;
        this.beats = beats;
        this.beatType = beatType;
    }

    public Integer getClefNum() {
        return clefNum;
    }

    public String getTimeSymbol() {
        return timeSymbol;
    }

    public Integer getBeats() {
        return beats;
    }

    public Integer getBeatType() {
        return beatType;
    }

    /**
     * The symbol string is left out of this text.
     */
    @Override
    public String toString() {
        return "TI ClefNum[" + clefNum + "] beats[" + beats + "] beatType[" + beatType + "].";
    }
}
