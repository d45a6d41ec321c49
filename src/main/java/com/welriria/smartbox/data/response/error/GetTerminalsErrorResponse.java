/*
 * Failed GET_TERMINALS reply: the no-argument form uses code 1300, and the other takes a given
 * status, for example 1004 for an unavailable provider.
 */
package com.welriria.smartbox.data.response.error;

import com.welriria.smartbox.data.Operation;
import com.welriria.smartbox.data.Status;
import com.welriria.smartbox.data.response.ErrorResponse;

public class GetTerminalsErrorResponse extends ErrorResponse {
    public GetTerminalsErrorResponse() {
        this(Status.GET_TERMINALS_ERROR);
    }

    public GetTerminalsErrorResponse(Status status) {
        super(Operation.GET_TERMINALS, status);
    }
}
