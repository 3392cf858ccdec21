/*
 * Shows an error text received through intent extras and lets the user send it as an email report
 * through a chooser. The email subject combines a fixed version string, the API level, the device
 * model and the start of the error message. The body adds the asset path and the full error text.
 */
package com.branovex.android.player.examples;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.branovex.android.SdkConsts;
import com.branovex.sdk.R;

public class ErrorReportActivity extends Activity {
    /**
     * Extra holding the full error text; it is shown on screen and placed in the email body.
     */
    public static final String INTENT_ERROR = "INTENT_ERROR";
    /**
     * Extra holding the short message used in the email subject.
     */
    public static final String INTENT_ERROR_MESSAGE = "INTENT_ERROR_MESSAGE";
    private String errorString;
    /**
     * Starts empty so reportSubject can take a substring even when the extras are missing.
     */
    private String errorMessage = "";
    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        setContentView(R.layout.activity_error_report);

        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // The extras may be missing. The fields then stay null (the message empty) and the
                // text view keeps its layout text.
                errorString = bundle.getString(INTENT_ERROR);
                errorMessage = bundle.getString(INTENT_ERROR_MESSAGE, "");
                path = bundle.getString(SdkConsts.INTENT_URL);

                TextView errorView = (TextView)findViewById(R.id.errorTextView);
                errorView.setText(errorString);
                // Lets a long error text scroll inside the TextView.
                errorView.setMovementMethod(new ScrollingMovementMethod());
            }
        }

        Button button = (Button)findViewById(R.id.bugReportButton);
        button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmailWithReport();
            }
        } );
    }

    /**
     * Sends an ACTION_SEND intent of type message/rfc822 through a chooser. If no activity can
     * handle it, a toast is shown instead.
     */
    private void sendEmailWithReport() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");

        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@vendor.example" });

        intent.putExtra(Intent.EXTRA_SUBJECT, reportSubject());

        intent.putExtra(Intent.EXTRA_TEXT, reportBody());

        try {
            startActivity(Intent.createChooser(intent, "Send error report..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(ErrorReportActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    private String reportSubject() {
        // Uses at most the first 80 characters of the message; Math.min keeps substring in range,
        // so a 30-character message is used whole.
        return "["+ "3.1.1" +"]["+"API "+ Build.VERSION.SDK_INT+"]["+Build.MODEL+"] - " + errorMessage.substring(0, Math.min(80, errorMessage.length()));
    }

    private String reportBody() {
        String device = "Device: " + Build.MODEL;
        String sdkVersion = "Android API: " + Build.VERSION.SDK_INT;
        String buildVersion = "SDK Version: "+ "3.1.1";
        String assetUrl = "Asset: " + path;

        // Lines are joined with the platform line separator and the error text is wrapped in
        // {noformat} markers. A missing path or error text appears as the word null.
        return "BEGIN OF BUG REPORT" + System.getProperty("line.separator") + System.getProperty("line.separator") +
                device + System.getProperty("line.separator") +
                sdkVersion + System.getProperty("line.separator") +
                buildVersion + System.getProperty("line.separator") +
                assetUrl + System.getProperty("line.separator") + System.getProperty("line.separator") +
                "Error StackTrace:" + System.getProperty("line.separator") +
                "{noformat}" + errorString + "{noformat}" + System.getProperty("line.separator") +
                "END OF BUG REPORT" + System.getProperty("line.separator") + System.getProperty("line.separator") + "Add comments here.";
    }
}
