/*
 * Connects the survey SDK's feedback activity to the marketing helper framework through one shared
 * instance. A caller runs initialize, registers a listener, then calls startSurveyActivity with a
 * survey URL. The hosting activity must forward its results to onActivityResult, which checks the
 * request code, clears the busy flag and turns the returned intent into a success JSON string or a
 * mapped error. The launched URL is stored as the request hash and attached to each reported
 * success and error, so a listener can match a result to its survey.
 */
package com.obterex.sdk.marketing.survey;

import android.app.Activity;
import android.content.Intent;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.marketing.BaseMarketingHelper;
import com.obterex.sdk.proguardkeep.Proguard;
import com.obterex.sdk.utils.LogUtil;
import com.surveymonkey.surveymonkeyandroidsdk.SurveyMonkey;
import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

import org.json.JSONException;
import org.json.JSONObject;

public class ObterexSurveyHelper extends BaseMarketingHelper {
    private static final String SM_ERROR = "smError";
    private static final String SM_RESPONDENT = "smRespondent";
    /**
     * The same code is passed when the survey is launched and checked in onActivityResult, so
     * results carrying any other request code are ignored here.
     */
    private static final int SM_REQUEST_CODE = 11133;
    /**
     * Compared against SMError.errorCode in notifySurveyError; a code outside 1 to 10 reaches the
     * default branch and the listener is not called.
     */
    private static final int ERROR_CODE_TOKEN = 1;
    private static final int ERROR_CODE_BAD_CONNECTION = 2;
    private static final int ERROR_CODE_RESPONSE_PARSE_FAILED = 3;
    private static final int ERROR_CODE_COLLECTOR_CLOSED = 4;
    private static final int ERROR_CODE_RETRIEVING_RESPONSE = 5;
    private static final int ERROR_CODE_SURVEY_DELETED = 6;
    private static final int ERROR_CODE_RESPONSE_LIMIT_HIT = 7;
    private static final int ERROR_CODE_RESPONDENT_EXITED_SURVEY = 8;
    private static final int ERROR_CODE_NONEXISTENT_LINK = 9;
    private static final int ERROR_CODE_INTERNAL_SERVER_ERROR = 10;

    /**
     * Blocks a second launch while a survey is open; it is set after a launch and cleared only by
     * a result with SM_REQUEST_CODE, so if that result is never forwarded, every later start call
     * is ignored.
     */
    private boolean                isExecuting;
    private SurveyMonkey           mSurveyMonkey;
    /**
     * Static and single-valued, so registering a new listener replaces the previous one for the
     * shared instance.
     */
    private static OnSurveyFinishedListener surveyFinishedListener;
    /**
     * Holds the URL of the most recent launch; it is overwritten on the next launch.
     */
    private String                 mSurveyHash;
    public static final String TAG = "ObterexSurveyHelper";
    public static final ObterexSurveyHelper instance = new  ObterexSurveyHelper();

    private ObterexSurveyHelper() {
    }

    public static ObterexSurveyHelper getInstance() {
        return instance;
    }

    public void registerSurveyFinishedListener(OnSurveyFinishedListener listener) {
        surveyFinishedListener = listener;

    }

    public OnSurveyFinishedListener getSurveyFinishedListener() {
        return surveyFinishedListener;
    }

    @Override
    public void initialize(JSONObject json) throws Exception {
        // startSurveyActivity uses this object, so initialize must run first.
        mSurveyMonkey = new SurveyMonkey();
        LogUtil.terminal(LogUtil.LogType.d, null, TAG, "obterex survey init!");
        moduleInitialized = true;
    }

    /**
     * Parses the respondent string as a JSON object and adds request_hash before passing it on; if
     * the string is not valid JSON, the exception is only printed and the listener gets no
     * callback.
     */
    private void notifySurveySuccessful(OnSurveyFinishedListener listener, String respondent) {
        try {
            JSONObject respondObj = new JSONObject(respondent);
            respondObj.put("request_hash", mSurveyHash);
            if (listener != null) {
                listener.OnSurveySubmitSuccess(respondObj.toString());
            }
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "submit successful:" + mSurveyHash);
        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    private void notifySurveyError(OnSurveyFinishedListener listener, SMError error) {
        switch (error.errorCode) {
            case ERROR_CODE_TOKEN: {
                // Code 1 covers two cases: a description starting with "Could" is reported as a
                // token error, and any other description as a user cancel.
                if (error.description.startsWith("Could")) {
                    dispatchError(listener, ObterexError.SurveyMonkeyToken);
                }else {
                    dispatchError(listener, ObterexError.SurveyMonkeyUserCanceled);
                }

                break;
            }
            case ERROR_CODE_BAD_CONNECTION: {
                dispatchError(listener, ObterexError.SurveyMonkeyBadConnection);
                break;
            }

            case ERROR_CODE_RESPONSE_PARSE_FAILED: {
                dispatchError(listener, ObterexError.SurveyMonkeyResponseParseFailed);
                break;
            }

            case ERROR_CODE_COLLECTOR_CLOSED: {
                dispatchError(listener, ObterexError.SurveyMonkeyCollectorClosed);
                break;
            }

            case ERROR_CODE_RETRIEVING_RESPONSE: {
                dispatchError(listener, ObterexError.SurveyMonkeyRetrievingResponse);
                break;
            }
            case ERROR_CODE_SURVEY_DELETED: {
                dispatchError(listener, ObterexError.SurveyMonkeySurveyDeleted);
                break;
            }
            case ERROR_CODE_RESPONSE_LIMIT_HIT: {
                dispatchError(listener, ObterexError.SurveyMonkeyResponseLimitHit);
                break;
            }

            case ERROR_CODE_RESPONDENT_EXITED_SURVEY: {
                dispatchError(listener, ObterexError.SurveyMonkeyRespondentExitedSurvey);
                break;
            }

            case ERROR_CODE_NONEXISTENT_LINK: {
                dispatchError(listener, ObterexError.SurveyMonkeyNonExistentLink);
                break;
            }

            case ERROR_CODE_INTERNAL_SERVER_ERROR: {
                dispatchError(listener, ObterexError.SurveyMonkeyInternalServerError);
                break;
            }

            // Unknown codes are dropped without notifying the listener.
            default:
                break;
        }
    }

    private void dispatchError(OnSurveyFinishedListener listener, ObterexError error) {
        // The survey URL travels with the error as its extra value, just as request_hash does on
        // success.
        error.setExtra(mSurveyHash);
        if (listener != null) {
            listener.OnSurveySubmitFail(error);
        }
        LogUtil.terminal(LogUtil.LogType.d, null, TAG, "error code:" + error.getErrCode() + "error body：" + error.toJsonString());

    }

    public void startSurveyActivity(Activity activity, String url, JSONObject... userData) {
        // A call made while a survey is still open is ignored without any callback.
        if (!isExecuting) {
            mSurveyHash = url;
            mSurveyMonkey.startSMFeedbackActivityForResult(activity, SM_REQUEST_CODE, url, userData);
            // The flag is set only after the launch call returns, so a launch that throws leaves
            // it false.
            isExecuting = true;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SM_REQUEST_CODE) {

            OnSurveyFinishedListener listener = this.getSurveyFinishedListener();
            // Cleared before any callback, so a listener can start another survey from inside its
            // callback.
            isExecuting = false;
            if (data != null) {
                if (resultCode == Activity.RESULT_OK) {
                    notifySurveySuccessful(listener, data.getStringExtra(SM_RESPONDENT));
                } else {
                    // A non-OK result that carries data is expected to hold an SMError under the
                    // smError extra.
                    notifySurveyError(listener, (SMError) data.getSerializableExtra(SM_ERROR));
                }
            }
            else {
                // A result with no intent at all is reported as the respondent exiting the survey.
                dispatchError(listener, ObterexError.SurveyMonkeyRespondentExitedSurvey);
            }
        }

    }

    @Override
    public boolean isUserLoginRequired() {
        return false;
    }

    public interface OnSurveyFinishedListener extends Proguard {
        void OnSurveySubmitSuccess(String jsonstring);

        void OnSurveySubmitFail(ObterexError error);


    }

}
