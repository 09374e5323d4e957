/*
 * Static logger holder that starts as a SilentLog. setLogger stores a clone of any non-null logger
 * and ignores null.
 */
package com.welrotec.idgo800.apdu;

import com.welrotec.card.core.ConditionalLog;
import com.welrotec.card.core.SilentLog;

public class ApduAPI {
    protected static ConditionalLog mLog = new SilentLog((byte) 0);

    public static void setLogger(final ConditionalLog l) {
        if (l != null) {
            mLog = (ConditionalLog) l.clone();
        }
    }
}
