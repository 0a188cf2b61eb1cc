// Stand-in for the InMobi SDK (ad service, not rebuilt): called members only.
package com.inmobi.ads;

public class InMobiAdRequestStatus {
    public enum StatusCode { NO_FILL, EARLY_REFRESH_REQUEST, GDPR_COMPLIANCE_ENFORCED, REPETITIVE_LOAD, REQUEST_TIMED_OUT }

    private final StatusCode statusCode;
    private final String message;

    public InMobiAdRequestStatus(StatusCode statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}
