package ltd.comer.clickassistant;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ltd.comer.clickassistant.action.ActionManager;
import ltd.comer.clickassistant.update.UpdateManager;

/** Fresh singletons for each test's Application; servers point at a closed local port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
  @Before
  public void resetSingletons() throws Exception {
    for (Class<?> type : new Class<?>[] {ActionManager.class, UpdateManager.class}) {
      java.lang.reflect.Field instance = type.getDeclaredField("INSTANCE");
      instance.setAccessible(true);
      instance.set(null, null);
    }
    UpdateManager.URL = "http://127.0.0.1:9/app/jump/update-android.txt";
    ActionManager.SERVER = "http://127.0.0.1:9";
  }

  /** Runs the main looper until the condition holds; worker threads run for real meanwhile. */
  public static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      assertTrue("timed out", System.currentTimeMillis() < end);
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
