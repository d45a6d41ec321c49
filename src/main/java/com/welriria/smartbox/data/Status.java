/*
 * Response statuses: 0 for success, 1001 to 1006 for request-level problems, 1100 to 1500 in steps
 * of a hundred for each operation's failure, and 1440 and 1441 for PIN errors.
 */
package com.welriria.smartbox.data;

/**
 * Status of a response, sent in JSON as its code.
 */
public enum Status {
    SUCCESS(0),
    GENERIC_MALFORMED_REQUEST_ERROR(1001),
    GENERIC_MISSING_FIELDS_ERROR(1002),
    GENERIC_MISSING_SB_SESSION(1003),
    GENERIC_UNAVAILABLE_PROVIDER_ID(1004),
    GENERIC_UNAVAILABLE_TERMINAL_ID(1005),
    GENERIC_UNAVAILABLE_CERTIFICATE_ID(1006),
    GET_INFO_ERROR(1100),
    GET_PROVIDERS_ERROR(1200),
    GET_TERMINALS_ERROR(1300),
    GET_CERTIFICATES_ERROR(1400),
    GET_CERTIFICATES_ERROR_1440_PIN_INCORRECT_ERROR(1440),
    GET_CERTIFICATES_ERROR_1441_CKR_PIN_LOCKED_ERROR(1441),
    GET_SIGNED_XML_ERROR(1500);

    private final int code;

    Status(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns null for a code that no status has.
     */
    public static Status fromCode(int code) {
        // A linear search: fromCode(1440) gives GET_CERTIFICATES_ERROR_1440_PIN_INCORRECT_ERROR
        // and fromCode(9999) gives null.
        for (Status status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return null;
    }
}
