/*
 * Successful check result: the installed version code paired with the update model parsed from the
 * server.
 */
package ltd.comer.clickassistant.update;

public class CheckSuccess extends CheckResult {
    public int currentVersion;
    public UpdateManager.UpdateModel update;

    public CheckSuccess(int currentVersion, UpdateManager.UpdateModel update) {
        this.currentVersion = currentVersion;
        this.update = update;
    }
}
