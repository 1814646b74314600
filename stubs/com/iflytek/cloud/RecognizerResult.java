// Stand-in for iFlytek MSC's com.iflytek.cloud.RecognizerResult (one piece of dictation result, JSON).
package com.iflytek.cloud;

public class RecognizerResult {
    private final String resultString;

    public RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
