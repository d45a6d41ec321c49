/*
 * Success reply for GET_TERMINALS: a list of terminals, each an integer id with a name, serialized
 * under the keys terminals, id and name.
 */
package com.welriria.smartbox.data.response.success;

import com.google.gson.annotations.SerializedName;
import com.welriria.smartbox.data.Operation;
import com.welriria.smartbox.data.response.SuccessResponse;

import java.util.List;

public class GetTerminalsSuccessResponse extends SuccessResponse<GetTerminalsSuccessResponse.Payload> {
    public GetTerminalsSuccessResponse(Payload payload) {
        super(Operation.GET_TERMINALS, payload);
    }

    public record Payload(@SerializedName("terminals") List<Terminal> terminals) {
    }

    /**
     * id is a primitive int, so it is always present in the JSON and is 0 when never set.
     */
    public record Terminal(@SerializedName("id") int id, @SerializedName("name") String name) {
    }
}
