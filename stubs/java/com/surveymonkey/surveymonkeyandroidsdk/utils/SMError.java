// Plain stand-in for the SurveyMonkey SDK's error, which its survey screen returns under "smError":
// a code (1 to 10) and a description.
package com.surveymonkey.surveymonkeyandroidsdk.utils;

import java.io.Serializable;

public class SMError implements Serializable {
    public int errorCode;
    public String description;
}
