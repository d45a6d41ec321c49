/*
 * Failed GET_PROVIDERS reply: the no-argument form uses code 1200, and the other takes a given
 * status, for example 1003 for a missing session.
 */
package com.welriria.smartbox.data.response.error;

import com.welriria.smartbox.data.Operation;
import com.welriria.smartbox.data.Status;
import com.welriria.smartbox.data.response.ErrorResponse;

public class GetProvidersErrorResponse extends ErrorResponse {
    public GetProvidersErrorResponse() {
        this(Status.GET_PROVIDERS_ERROR);
    }

    public GetProvidersErrorResponse(Status status) {
        super(Operation.GET_PROVIDERS, status);
    }
}
