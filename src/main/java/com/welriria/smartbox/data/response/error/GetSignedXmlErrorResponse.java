/*
 * Failed GET_SIGNED_XML reply: the no-argument form uses code 1500, and the other takes a given
 * status, for example 1002 for missing fields.
 */
package com.welriria.smartbox.data.response.error;

import com.welriria.smartbox.data.Operation;
import com.welriria.smartbox.data.Status;
import com.welriria.smartbox.data.response.ErrorResponse;

public class GetSignedXmlErrorResponse extends ErrorResponse {
    public GetSignedXmlErrorResponse() {
        this(Status.GET_SIGNED_XML_ERROR);
    }

    public GetSignedXmlErrorResponse(Status status) {
        super(Operation.GET_SIGNED_XML, status);
    }
}
