/*
 * Failed GET_CERTIFICATES reply: the no-argument form uses code 1400, and the other takes a
 * specific status such as 1440 for a wrong PIN.
 */
package com.welriria.smartbox.data.response.error;

import com.welriria.smartbox.data.Operation;
import com.welriria.smartbox.data.Status;
import com.welriria.smartbox.data.response.ErrorResponse;

public class GetCertificatesErrorResponse extends ErrorResponse {
    public GetCertificatesErrorResponse() {
        this(Status.GET_CERTIFICATES_ERROR);
    }

    public GetCertificatesErrorResponse(Status status) {
        super(Operation.GET_CERTIFICATES, status);
    }
}
