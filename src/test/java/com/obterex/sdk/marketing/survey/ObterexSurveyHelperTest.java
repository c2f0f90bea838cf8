/*
 * Robolectric tests of the survey helper, which starts a survey activity for a result and reports
 * its outcome when ObterexSdk.onActivityResult passes the result back. setUp installs the SDK with
 * an empty "Survey" config and registers one finished listener on the shared helper instance. That
 * listener turns every outcome into a string in outcomes: the JSON text on success, and the error
 * code plus extra on failure. Each test starts surveys, feeds results in under request code 11133
 * and compares the recorded strings.
 */
package com.obterex.sdk.marketing.survey;

import android.app.Activity;
import android.content.Intent;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ObterexSurveyHelperTest {
    /**
     * The request code the helper must use when it starts the survey; a result under any other
     * code is ignored, as the last check of failuresAreMapped shows.
     */
    private static final int SM_REQUEST_CODE = 11133;
    /**
     * Filled in callback order, so index 0 is the first outcome and size() counts how many
     * callbacks fired.
     */
    private final List<String> outcomes = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ObterexSdk.install(activity, new JSONObject().put("game_id", "1").put("game_key", "k")
                .put("Survey", new JSONObject()));
        ObterexSurveyHelper.getInstance().registerSurveyFinishedListener(new ObterexSurveyHelper.OnSurveyFinishedListener() {
            @Override
            public void OnSurveySubmitSuccess(String jsonstring) {
                outcomes.add(jsonstring);
            }

            @Override
            public void OnSurveySubmitFail(ObterexError error) {
                outcomes.add(error.getErrCode() + " " + error.getExtra());
            }
        });
    }

    @Test
    public void surveyIsAnswered() throws Exception {
        ObterexSurveyHelper survey = ObterexSurveyHelper.getInstance();
        survey.startSurveyActivity(activity, "https://survey.test/r/abc", new JSONObject().put("uid", "7"));
        survey.startSurveyActivity(activity, "https://survey.test/r/other");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SM_REQUEST_CODE, started.requestCode);
        assertEquals("https://survey.test/r/abc", started.intent.getDataString());
        // User data arrives as a string array extra whose first element is the JSON text of the
        // map passed in.
        assertEquals("{\"uid\":\"7\"}", started.intent.getStringArrayExtra("userData")[0]);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // A RESULT_OK carrying a respondent JSON; the helper hands it on with request_hash set to
        // the URL of the started survey.
        ObterexSdk.onActivityResult(SM_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("smRespondent", "{\"respondent_id\":\"42\"}"));
        JSONObject answer = new JSONObject(outcomes.get(0));
        assertEquals("42", answer.getString("respondent_id"));
        assertEquals("https://survey.test/r/abc", answer.getString("request_hash"));
        // Only one outcome, so the refused second start never produced a callback of its own.
        assertEquals(1, outcomes.size());
    }

    @Test
    public void failuresAreMapped() {
        // {SMError code, whether its description starts with "Could", the error reported (0: none)}
        int[][] cases = {{1, 1, 3109}, {1, 0, 3110}, {2, 0, 3100}, {3, 0, 3106}, {4, 0, 3101}, {5, 0, 3107},
                {6, 0, 3108}, {7, 0, 3105}, {8, 0, 3104}, {9, 0, 3103}, {10, 0, 3102}, {11, 0, 0}};
        // Example: {1, 1, 3109} means SMError code 1 with a "Could…" description reports 3109,
        // while {1, 0, 3110} is the same code with "Canceled" and reports 3110; code 11 reports
        // nothing.
        for (int[] c : cases) {
            outcomes.clear();
            // Each result frees the next start, whose url names the errors reported.
            String url = "https://survey.test/r/" + c[0] + c[1];
            ObterexSurveyHelper.getInstance().startSurveyActivity(activity, url);
            SMError error = new SMError();
            error.errorCode = c[0];
            error.description = c[1] == 1 ? "Could not retrieve the token" : "Canceled";
            ObterexSdk.onActivityResult(SM_REQUEST_CODE, Activity.RESULT_CANCELED, new Intent().putExtra("smError", error));
            assertEquals(c[2] == 0 ? "[]" : "[" + c[2] + " " + url + "]", outcomes.toString());
        }

        outcomes.clear();
        ObterexSurveyHelper.getInstance().startSurveyActivity(activity, "https://survey.test/r/gone");
        // The wrong request code is ignored: nothing is recorded and the survey stays pending.
        ObterexSdk.onActivityResult(SM_REQUEST_CODE + 1, Activity.RESULT_OK, new Intent().putExtra("smRespondent", "{}"));
        // A cancel with no data intent reports 3104, the same code the table gives SMError code 8.
        ObterexSdk.onActivityResult(SM_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals("[3104 https://survey.test/r/gone]", outcomes.toString());
    }
}
