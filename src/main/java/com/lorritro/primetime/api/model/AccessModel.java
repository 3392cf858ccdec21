package com.lorritro.primetime.api.model;

import java.util.Date;

/**
 * The session the server grants at login; AppDB.saveAccessModel keeps it.
 */
public class AccessModel {
    private String accessToken;
    private String refreshToken;
    private String customerId;
    private Date expiryDate;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getCustomerId() {
        return customerId;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }
}
