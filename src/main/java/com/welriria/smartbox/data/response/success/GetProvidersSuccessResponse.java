/*
 * Success reply for GET_PROVIDERS: a list of provider entries, each pairing a numeric id with a
 * display name.
 */
package com.welriria.smartbox.data.response.success;

import com.google.gson.annotations.SerializedName;
import com.welriria.smartbox.data.Operation;
import com.welriria.smartbox.data.response.SuccessResponse;

import java.util.List;

public class GetProvidersSuccessResponse extends SuccessResponse<GetProvidersSuccessResponse.Payload> {
    public GetProvidersSuccessResponse(Payload payload) {
        super(Operation.GET_PROVIDERS, payload);
    }

    public record Payload(@SerializedName("providers") List<Provider> providers) {
    }

    /**
     * GetProvidersHandler sets id to the CardVendor enum ordinal, so reordering the enum constants
     * changes the ids that clients receive.
     */
    public record Provider(@SerializedName("id") int id, @SerializedName("name") String name) {
    }
}
