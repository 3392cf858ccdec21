/*
 * Mutable holder pairing a customer id string with an integer content id, accessed through plain
 * getters and setters.
 */
package com.lorritro.primetime.api.params;

public class RedeemTicketParams {
    private String customerId;
    private int contentId;

    public int getContentId() {
        return contentId;
    }

    public void setContentId(int contentId) {
        this.contentId = contentId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }
}
