/*
 * Failed GET_INFO reply: the no-argument form uses code 1100, and the other takes any given
 * status, such as a generic one.
 */
package com.welriria.smartbox.data.response.error;

import com.welriria.smartbox.data.Operation;
import com.welriria.smartbox.data.Status;
import com.welriria.smartbox.data.response.ErrorResponse;

public class GetInfoErrorResponse extends ErrorResponse {
    public GetInfoErrorResponse() {
        this(Status.GET_INFO_ERROR);
    }

    public GetInfoErrorResponse(Status status) {
        super(Operation.GET_INFO, status);
    }
}
