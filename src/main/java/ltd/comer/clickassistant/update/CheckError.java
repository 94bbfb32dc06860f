/*
 * Carries the message of a failed update check as a CheckResult.
 */
package ltd.comer.clickassistant.update;

public class CheckError extends CheckResult {
    public String message;

    public CheckError(String message) {
        this.message = message;
    }
}
