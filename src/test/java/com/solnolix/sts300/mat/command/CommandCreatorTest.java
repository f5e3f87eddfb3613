/*
 * Checks the exact hex strings CommandCreator builds: the off or failed forms of the sleep-log
 * switch and of the acks carry 00 where the on forms carry 01, and a sensitivity command carries
 * its level.
 */
package com.solnolix.sts300.mat.command;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommandCreatorTest {
    @Test
    public void offAndInvalidVariantsCarryZero() {
        assertEquals("5000FF", CommandCreator.createRequestEnableSleepLog(false));
        assertEquals("510100FF", CommandCreator.createRequestSleepLogAck(false));
        assertEquals("510200FF", CommandCreator.createRequestStatusAck(false));
    }

    @Test
    public void sensitivityCarriesItsLevelAndNothingOutsideOneToThree() {
        assertEquals("53040101FF", CommandCreator.createRequestSetSensitivity(1));
        assertEquals("53040102FF", CommandCreator.createRequestSetSensitivity(2));
        // A level outside 1 to 3 gives the empty string, which STS300Test shows the SDK does not
        // write.
        assertEquals("", CommandCreator.createRequestSetSensitivity(-1));
    }
}
