/*
 * Holds one minute of sleep-log data in public integer fields and renders them as a single debug
 * line through toString. The object is filled field by field after construction.
 */
package com.solnolix.sts300.mat.dataObject;

/**
 * SleepLog 한 행에 대한 중간 object
 */
public class SleepLogMinute
{

    /**
     * Every field starts at -1, so any value never assigned stays -1 and prints as "-1" in
     * toString.
     */
    public int year = -1;
    public int month = -1;
    public int date = -1;
    public int hour = -1;
    public int minute = -1;
    public int breathRate = -1;
    public int status = -1;
    public int calbritaion = -1;
    public int pga = -1;

    public int bigMovementDuration = -1;
    public int bigMovementCount = -1;

    public int smallMovementDuration = -1;
    public int smallMovementCount = -1;

    public int apneaDuration = -1;
    public int apneaCount = -1;

    public int noBreathDuration = -1;
    public int noBreathCount = -1;

    public SleepLogMinute()
    {

    }

    public String toString() {

        // %02d pads only 0 to 9 to two digits, e.g. minute 5 prints "05". Wider or negative values
        // print unchanged, e.g. 2024 or -1.
        return String.format("%02d-%02d-%02d %02d:%02d -- br:%02d/sts:%02d/cli:%02d/pga:%02d/bmd:%02d/bmc:%02d/smd:%02d/smc:%02d/ad:%02d/ac:%02d/nbd:%02d/nbc:%02d",
                year, month, date, hour, minute,
                breathRate,
                status,
                calbritaion,
                pga,
                bigMovementDuration, bigMovementCount,
                smallMovementDuration, smallMovementCount,
                apneaDuration, apneaCount,
                noBreathDuration, noBreathCount
                );

    }

}
