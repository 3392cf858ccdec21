/*
 * Carries one of the numeric ERROR_ codes alongside a message. create maps a failed license
 * response to one of these: three HTTP statuses map to fixed codes, and any other status reads the
 * message from an XML error body.
 */
package com.branovex.android.drm;

import android.support.annotation.NonNull;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class DrmTodayException extends Exception {

  @Retention(RetentionPolicy.SOURCE)
  public @interface ErrorCode {}

  public static final int ERROR_IO_ERROR = 4;
  public static final int ERROR_KEY_NOT_FOUND = 3;
  public static final int ERROR_NOT_AUTHORIZED = 2;
  public static final int ERROR_INVALID_REQUEST = 1;
  public static final int ERROR_PROVISIONING_FAILED = 5;
  public static final int ERROR_UNKNOWN = 0;

  /**
   * One of the ERROR_ constants above; the annotation does not enforce the range.
   */
  private int errorCode;

  public DrmTodayException(@NonNull String message, @ErrorCode int errorCode) {
    super(message);
    this.errorCode = errorCode;
  }

  public DrmTodayException(@NonNull String message, @ErrorCode int errorCode, Exception cause) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  @ErrorCode
  public int getErrorCode() {
    return errorCode;
  }

  /**
   * A 204 maps to ERROR_KEY_NOT_FOUND, 403 to ERROR_NOT_AUTHORIZED and 412 to
   * ERROR_INVALID_REQUEST, each with a fixed message. Every other status starts as ERROR_UNKNOWN
   * with "Unknown error".
   */
  public static DrmTodayException create(int responseCode, String responseMessage) {
    int errorCode;
    String errorMessage;
    switch (responseCode) {
      case HttpURLConnection.HTTP_NO_CONTENT:
        errorCode = ERROR_KEY_NOT_FOUND;
        errorMessage = "The requested content could not be found";
        break;
      case HttpURLConnection.HTTP_FORBIDDEN:
        errorCode = ERROR_NOT_AUTHORIZED;
        errorMessage = "The license request could not be authorized";
        break;
      case HttpURLConnection.HTTP_PRECON_FAILED:
        errorCode = ERROR_INVALID_REQUEST;
        errorMessage = "The request was invalid";
        break;
      default:
        errorCode = ERROR_UNKNOWN;
        errorMessage = "Unknown error";
        if (responseMessage != null) {
          // Any parse failure is caught and logged, leaving the unknown code and default message
          // in place.
          try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Reject DOCTYPE declarations where the parser supports it
            try {
              factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
              // feature not supported by this parser
            }
            // Entity references are not expanded, so entities declared in the body are not
            // replaced in the parsed text.
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            ByteArrayInputStream stream = new ByteArrayInputStream(responseMessage.getBytes(Charset.forName("UTF-8")));
            Document document = builder.parse(stream);
            // The message is taken from the root element's errorMessage attribute. For example, a
            // 500 whose root carries errorMessage="Missing assetIds …" becomes ERROR_KEY_NOT_FOUND
            // with that text.
            errorMessage = document.getDocumentElement().getAttribute("errorMessage");
            if (errorMessage.startsWith("Missing assetIds")) {
              errorCode = ERROR_KEY_NOT_FOUND;
            }
          } catch (Exception e) {
            Log.d("DrmToday",  "Unable to parse error response: " + responseMessage, e);
          }
        }
    }
    return new DrmTodayException(errorMessage, errorCode);
  }

}
