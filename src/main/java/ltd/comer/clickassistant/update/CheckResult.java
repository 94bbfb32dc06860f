/*
 * Common base type for the results an update check reports to listeners; it carries no data.
 */
package ltd.comer.clickassistant.update;

public class CheckResult {
}
