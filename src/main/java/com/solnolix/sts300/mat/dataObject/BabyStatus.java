/*
 * Enumerates the baby states a reading can report, from sleeping and movement to breathing-rate
 * alarms.
 */
package com.solnolix.sts300.mat.dataObject;

public enum BabyStatus {
    BABY_SLEEPING, BABY_MOVEMENT,
    BABY_ABSENCE, BABY_APNEA,
    BABY_TACHYPNEA, BABY_BRADYPNEA,
    BABY_UNKNOWN, BABY_STATUS_NOT_AVAILABLE
}
