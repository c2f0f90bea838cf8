/*
 * Carries an error from the SDK to the game as a code and a message, with optional extra text and
 * the purchase that a payment error concerns. Fixed errors are shared constants built by the
 * private constructor. Other errors come from createNewError, such as the code 0 ones
 * ObterexAccount makes for account types an operation does not support. toJsonString, which
 * toString also uses, turns an error into the JSON the account module writes to its log.
 */
package com.obterex.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error the SDK reports to the game: a code, a message and optional extra data.
 */
public class ObterexError {
    /**
     * Catch-all whose code lies outside all the blocks below.
     */
    public static final ObterexError ErrorUnspecific = new ObterexError(9999, "Unspecific error");

    /**
     * Codes come in blocks that follow the message groups: account in the 1100s, social sign-in in
     * the 1200s, payment server and billing from the 2100s to the 2600s, and survey in the 3100s.
     */
    public static final ObterexError FailedToParseAccountResponse = new ObterexError(1101, "Failed to parse the account server's response");
    public static final ObterexError AccountBoundToOther = new ObterexError(1102, "The account is bound to another player");
    public static final ObterexError FacebookAccountBoundToOther = new ObterexError(1103, "The Facebook account is bound to another player");
    public static final ObterexError GoogleAccountBoundToOther = new ObterexError(1104, "The Google account is bound to another player");
    public static final ObterexError NaverAccountBoundToOther = new ObterexError(1105, "The Naver account is bound to another player");

    public static final ObterexError FacebookException = new ObterexError(1200, "Facebook error");
    public static final ObterexError FacebookGetFriendsDataFailed = new ObterexError(1201, "Failed to get Facebook friends");
    public static final ObterexError NaverLoginCannel = new ObterexError(1202, "Naver login canceled");
    public static final ObterexError NaverLoginFail = new ObterexError(1203, "Naver login failed");

    public static final ObterexError FailedToConnectPaymentServer = new ObterexError(2100, "Failed to connect to the payment server");
    public static final ObterexError UnsuccessfulPaymentCurrencyUnAvailable = new ObterexError(2101, "The currency is not available for payment");
    public static final ObterexError UnsuccessfulPaymentResponsedata = new ObterexError(2102, "The payment server refused the payment");
    public static final ObterexError UnsuccessfulPaymentUnLogin = new ObterexError(2103, "Payment needs a logged in player");
    public static final ObterexError GoogleBillingUnavailableOnDevice = new ObterexError(2104, "Google billing is unavailable on this device");

    public static final ObterexError GoogleIabAlreadyOwned = new ObterexError(2400, "The item is already owned");
    public static final ObterexError GoogleIabConnectionFailed = new ObterexError(2401, "Failed to connect to Google billing");
    public static final ObterexError GoogleIabFailedToBuy = new ObterexError(2402, "Failed to buy the item");
    public static final ObterexError GoogleIabItemUnavailable = new ObterexError(2403, "The item is unavailable");
    public static final ObterexError GoogleIabUserCanceled = new ObterexError(2404, "The user canceled the purchase");
    public static final ObterexError InitGoogleIabFailed = new ObterexError(2405, "Failed to initialize Google billing");

    public static final ObterexError DeviceUnSupportGoogleService = new ObterexError(2500, "The device does not support Google services");
    public static final ObterexError GoogleServiceUnavailableToPurchase = new ObterexError(2501, "Google services are unavailable for purchases");
    public static final ObterexError InitGoogleIabFailedUnLogin = new ObterexError(2502, "Google billing needs a logged in player");

    public static final ObterexError GoogleBillingBuyingSKUNotInDetailList = new ObterexError(2600, "The product is not in the detail list");
    public static final ObterexError GoogleBillingClientIsNull = new ObterexError(2601, "The billing client is missing");
    public static final ObterexError GoogleBillingConsumeForInApp = new ObterexError(2602, "Failed to consume the in-app product");
    public static final ObterexError GoogleBillingConsumeForSub = new ObterexError(2603, "Failed to acknowledge the subscription");
    public static final ObterexError GoogleBillingProductListIsNullFormGame = new ObterexError(2604, "The game gave no product list");
    public static final ObterexError GoogleBillingRequestSKUDetailListIsNull = new ObterexError(2605, "The product detail list is empty");
    public static final ObterexError GoogleBillingServiceDisConnect = new ObterexError(2606, "The billing service disconnected");
    public static final ObterexError GoogleBillingServiceTimeOut = new ObterexError(2607, "The billing service timed out");

    public static final ObterexError SurveyMonkeyBadConnection = new ObterexError(3100, "Survey: bad connection");
    public static final ObterexError SurveyMonkeyCollectorClosed = new ObterexError(3101, "Survey: the collector is closed");
    public static final ObterexError SurveyMonkeyInternalServerError = new ObterexError(3102, "Survey: internal server error");
    public static final ObterexError SurveyMonkeyNonExistentLink = new ObterexError(3103, "Survey: the link does not exist");
    public static final ObterexError SurveyMonkeyRespondentExitedSurvey = new ObterexError(3104, "Survey: the respondent exited the survey");
    public static final ObterexError SurveyMonkeyResponseLimitHit = new ObterexError(3105, "Survey: the response limit was hit");
    public static final ObterexError SurveyMonkeyResponseParseFailed = new ObterexError(3106, "Survey: failed to parse the response");
    public static final ObterexError SurveyMonkeyRetrievingResponse = new ObterexError(3107, "Survey: failed to retrieve the response");
    public static final ObterexError SurveyMonkeySurveyDeleted = new ObterexError(3108, "Survey: the survey was deleted");
    public static final ObterexError SurveyMonkeyToken = new ObterexError(3109, "Survey: token error");
    public static final ObterexError SurveyMonkeyUserCanceled = new ObterexError(3110, "Survey: the user canceled");

    /**
     * Code and message are fixed at construction. extra and paymentError stay null until set, and
     * are left out of the JSON while null.
     */
    private final int errCode;
    private final String errMsg;
    private String extra;
    private PaymentError paymentError;

    /**
     * Private, so every instance is either a constant here or one made by createNewError.
     */
    private ObterexError(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    /**
     * A new error with code 0 (fp__error_0) and the given message.
     */
    public static ObterexError createNewError(String errMsg) {
        // Code 0 sets these errors apart from the constants, whose codes are all nonzero.
        return createNewError(0, errMsg);
    }

    /**
     * A new error with a server's own code and message.
     */
    public static ObterexError createNewError(int errCode, String errMsg) {
        // Any code is accepted, even one equal to a constant's code, and each call returns a new
        // object.
        return new ObterexError(errCode, errMsg);
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    /**
     * Null unless setExtra has been called.
     */
    public String getExtra() {
        return extra;
    }

    /**
     * Free text, written as a JSON string under "extra". JSON text put here is nested as an
     * escaped string, not as an object.
     */
    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * Once set, toJsonString adds a payment_error object holding the purchase's productId and
     * throughCargo.
     */
    public void setPaymentError(PaymentError paymentError) {
        this.paymentError = paymentError;
    }

    /**
     * With extra "x" and no payment error, this builds {"code":2402,"message":"Failed to buy the
     * item","extra":"x"}. With PaymentError("gem_10", null) it adds
     * "payment_error":{"productId":"gem_10"}, because JSONObject.put with a null value removes the
     * key.
     */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", errCode);
            json.put("message", errMsg);
            if (extra != null) {
                json.put("extra", extra);
            }
            if (paymentError != null) {
                // The purchase is nested as its own object rather than spread over the top level.
                JSONObject payment = new JSONObject();
                payment.put("productId", paymentError.productId);
                payment.put("throughCargo", paymentError.throughCargo);
                json.put("payment_error", payment);
            }
        } catch (JSONException e) {
            // On a JSONException the stack trace is printed and the JSON built so far is returned,
            // so the exception is not passed on.
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public String toString() {
        // Logging an error, or concatenating it into a string, therefore yields the same JSON.
        return toJsonString();
    }

    /**
     * The purchase that a payment error is about.
     */
    public static class PaymentError {
        /**
         * The enclosing class's toJsonString reads these fields directly, which Java allows for a
         * nested class's private fields.
         */
        private final String productId;
        private final String throughCargo;

        /**
         * Either argument may be null, and a null value is left out of payment_error.
         */
        public PaymentError(String productId, String throughCargo) {
            this.productId = productId;
            this.throughCargo = throughCargo;
        }
    }
}
