/*
 * Mutable holder pairing an integer promotion code with a customer id string, accessed through
 * plain getters and setters.
 */
package com.lorritro.primetime.api.params;

public class RedeemCodeParams {
    /**
     * Held as an int, so an unset code reads back as 0.
     */
    private int promotionCode;
    private String customerId;

    public int getPromotionCode() {
        return promotionCode;
    }

    public void setPromotionCode(int promotionCode) {
        this.promotionCode = promotionCode;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }
}
