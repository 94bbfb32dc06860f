package ltd.comer.clickassistant;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ltd.comer.clickassistant.action.ActionManager;
import ltd.comer.clickassistant.action.ActionModel;
import ltd.comer.clickassistant.stubs.NfcTagStub;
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

  /** Runs what is due on the main looper within the next ms (frames, delayed closes). */
  public static void idleFor(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  public static ActivityController<MainActivity> launchMain() {
    return Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
  }

  /** Taps the button that opens the search sheet and waits for its list. */
  public static void openSearch(FragmentActivity activity, int buttonId) {
    activity.findViewById(buttonId).performClick();
    waitFor(() -> searchRv(activity) != null && searchRv(activity).getAdapter().getItemCount() > 0);
    idleFor(100);
  }

  /** The text the NFC prompt shows. */
  public static String promptAlert(FragmentActivity activity) {
    NFCFragment prompt = (NFCFragment) activity.getSupportFragmentManager().findFragmentByTag("nfc_fragment");
    return ((TextView) prompt.getView().findViewById(R.id.nfcAlertTv)).getText().toString();
  }

  public static RecyclerView searchRv(FragmentActivity activity) {
    SearchFragment fragment =
        (SearchFragment) activity.getSupportFragmentManager().findFragmentByTag("search_fragment");
    return fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(R.id.searchRv);
  }

  /** The text of the search list's row at position i (header or action name), bound by its adapter. */
  public static String rowText(RecyclerView rv, int i) {
    RecyclerView.Adapter adapter = rv.getAdapter();
    RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(i));
    adapter.bindViewHolder(holder, i);
    TextView name = holder.itemView.findViewById(R.id.searchNameTv);
    return (name != null ? name : (TextView) holder.itemView.findViewById(R.id.searchItemSessionHeaderTv)).getText().toString();
  }

  /** The search row showing the action name, scrolled into view. */
  public static RecyclerView.ViewHolder searchRow(FragmentActivity activity, String name) {
    RecyclerView rv = searchRv(activity);
    for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
      if (rowText(rv, i).equals(name)) {
        rv.scrollToPosition(i);
        idleFor(50);
        return rv.findViewHolderForAdapterPosition(i);
      }
    }
    throw new AssertionError("no row " + name);
  }

  /** Touches the tag to the activity as foreground dispatch does, and lets the prompt close. */
  public static void touchTag(ActivityController<?> controller, NfcTagStub tag) {
    controller.newIntent(tag.discoveredIntent());
    idleFor(2100);
  }

  public static ActionManager manager() {
    return ActionManager.getInstance(RuntimeEnvironment.getApplication());
  }

  /** The bundled action of that name, as the app parses it. */
  public static ActionModel action(String name) {
    ArrayList<ActionModel> actions = manager().getGson().fromJson(
        manager().loadStringFromLocal("actions.json"), new TypeToken<ArrayList<ActionModel>>() {}.getType());
    for (ActionModel model : actions) {
      if (model.actionName.equals(name)) return model;
    }
    throw new AssertionError("no action " + name);
  }

  public static ArrayList<ActionModel> actions(String... names) {
    ArrayList<ActionModel> list = new ArrayList<>();
    for (String name : names) list.add(action(name));
    return list;
  }
}
