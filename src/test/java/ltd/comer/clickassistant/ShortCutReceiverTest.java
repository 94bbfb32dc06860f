/*
 * Checks that ShortCutReceiver is declared under its class name and that delivering an intent to
 * it starts no activity and sends no broadcast.
 */
package ltd.comer.clickassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ShortCutReceiverTest extends AppTestBase {
  @Test
  public void registeredReceiverDoesNothing() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ComponentName receiver = new ComponentName(app, ShortCutReceiver.class);
    // getReceiverInfo throws NameNotFoundException for an undeclared receiver, which fails the
    // test through its throws clause.
    assertEquals(ShortCutReceiver.class.getName(), app.getPackageManager().getReceiverInfo(receiver, 0).name);
    new ShortCutReceiver().onReceive(app, new Intent().setComponent(receiver));
    assertNull(shadowOf(app).getNextStartedActivity());
    assertEquals(0, shadowOf(app).getBroadcastIntents().size());
  }
}
