// Stand-in for RxAndroidBle's scan failure: a reason code and, when the system asks to wait, the
// time after which a scan may be tried again.
package com.polidea.rxandroidble3.exceptions;

import java.util.Date;

public class BleScanException extends RuntimeException {

    private final int reason;
    private final Date retryDateSuggestion;

    public BleScanException(int reason) {
        this(reason, null);
    }

    public BleScanException(int reason, Date retryDateSuggestion) {
        super("Scan failed, reason " + reason);
        this.reason = reason;
        this.retryDateSuggestion = retryDateSuggestion;
    }

    public int getReason() {
        return reason;
    }

    // When a scan may be tried again, or null when no wait was asked
    public Date getRetryDateSuggestion() {
        return retryDateSuggestion;
    }
}
