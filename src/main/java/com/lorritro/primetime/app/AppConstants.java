/*
 * Shared constants declared in an interface, so every field is implicitly public static final and
 * read as AppConstants.NAME: a cache duration, HTTP and app status codes, HTTP header names,
 * device field names, and string keys for stored values. AppDB.saveAccessModel writes under
 * ACCESS_TOKEN, REFRESH_TOKEN, CUSTOMER_ID and TOKEN_EXPIRY_DATE, AppDB.isLoggedIn checks two of
 * those keys, and PrimeTimeAPP registers its user agent under USER_AGENT.
 */
package com.lorritro.primetime.app;

public interface AppConstants {
    /**
     * Milliseconds: 60 * 60 * 1000 = 3,600,000, which still fits comfortably in an int.
     */
    int CASH_TIME = 60 * 60 * 1000;     // 1 hour
    int HTTP_CODE_SUCCESS = 200;
    int HTTP_CODE_DEVICE_LIMIT = 409;
    int HTTP_CODE_INVALID_ACCESS_TOKEN = 405;
    int HTTP_CODE_UNAUTHORIZED = 401;
    int HTTP_CODE_ERROR = 500;
    int HTTP_CODE_NOT_FOUND = 404;
    int HTTP_CODE_TIME_OUT = 508;

    /**
     * App-level result codes, kept separate from the HTTP status codes above.
     */
    int CODE_DEVICE_LIMIT = 303;
    int CODE_DEVICE_USER_LIMIT = 304;
    int CODE_ERROR = 501;

    String ACCEPT_LANGUAGE = "Accept-Language";
    /**
     * Header names, given as plain strings.
     */
    String PT_TOKEN = "x-pt-token";
    String PT_DEVICE = "x-pt-device";
    String PT_NETWORK = "x-pt-network";
    String  DEVICE_NAME="device_name";
    String OS_NAME = "os_name";
    String OS_VERSION = "os_version";
    String DEVICE_MODEL="device_model";
    String LIMIT_DEVICE="limit_device";
    String USER_AGENT="User-Agent";

    String AUTHORIZATION = "Authorization";
    /**
     * Preference keys for the saved login; isLoggedIn needs both ACCESS_TOKEN and CUSTOMER_ID to
     * be present.
     */
    String ACCESS_TOKEN = "access_token";
    String REFRESH_TOKEN = "refresh_token";
    String CUSTOMER_ID = "customer_id";
    String TOKEN_EXPIRY_DATE = "token_expiry_date";
    String MOVIE_TITLE = "MOVIE_TITLE";
    String KEYWORD = "KEYWORD";
    String SEASON_NO = "SEASON_NO";
    String CONTENT_ID = "CONTENT_ID";
    String ASSET_ID = "ASSET_ID";
    String USERNAME = "USERNAME";


    String LATEST_PLAY_EVENT = "LATEST_PLAY_EVENT";
    String LATEST_PLAY_TOKEN = "LATEST_PLAY_TOKEN";

    String PACKAGE_ID = "PACKAGE_ID";
    String CUSTOMER_JSON = "CUSTOMER_JSON";
    String SALE_TYPES = "SALE_TYPES";
    String CUSTOMER_TICKET_ACTIVE_COUNT = "CUSTOMER_TICKET_ACTIVE_COUNT";

    /**
     * Setting: the PrimeTime server's address; without it PrimeTimeAPI uses the api_url string.
     */
    String API_URL = "API_URL";
    String PLAY_TOKEN = "PLAY_TOKEN";
    String CONTENT_MODEL = "CONTENT_MODEL";
}
