package com.belriza.api.model;

/**
 * The server's answer to a capacity check; its data holds the available capacities.
 */
public class CheckCapacityResponse extends ServerResponse {

    /**
     * Shares the given response's status code and the very same JSON object.
     */
    public CheckCapacityResponse(ServerResponse response) {
        super(response);
    }
}
