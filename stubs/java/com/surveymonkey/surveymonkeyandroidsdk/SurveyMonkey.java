// Plain stand-in for the SurveyMonkey SDK, a survey service: it starts an activity for result that
// shows the survey at its url, with the respondent's user data as JSON strings under "userData".
// The screen answers the game's onActivityResult with the respondent's JSON under "smRespondent"
// (RESULT_OK) or an SMError under "smError"; a screen that ends without answering gives no data.
package com.surveymonkey.surveymonkeyandroidsdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

public class SurveyMonkey {
    private static final String EXTRA_USER_DATA = "userData";

    public void startSMFeedbackActivityForResult(Activity activity, int requestCode, String url, JSONObject... userData) {
        String[] data = new String[userData == null ? 0 : userData.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = String.valueOf(userData[i]);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra(EXTRA_USER_DATA, data);
        activity.startActivityForResult(intent, requestCode);
    }
}
