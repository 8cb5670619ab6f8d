package jp.velberia.kmsplus.billing.util;

/**
 * Stand-in for the Play billing helper's result (response code and message); the Play billing
 * service cannot be had.
 */
public class BillingResult {
    private int response;
    private String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
