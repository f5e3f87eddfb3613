/*
 * Callbacks STS300 consumes itself: Cloud reports successful uploads here, and raw sleep logs
 * arrive for uploading.
 */
package com.solnolix.sts300;

public interface InternalListener {
    void matInfoResponseInvalid();
    void sleepLogUploaded(boolean success);
    void matRequestSleepLogAck(boolean success);
    void sleepLogRawData(int year, int month, int day, int hour, int minute, int version, String data);
}
