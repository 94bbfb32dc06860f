/*
 * Runs one full cold start of the app for inspection and asserts nothing beyond the wait
 * succeeding. The server fields are static, so setting them before the activity is built is what
 * sends the start-up update check and action sync to the local UpdateServerStub; AppTestBase
 * resets them before each test. The wait ends on whichever result comes first. Further looper
 * idling then lets the UI react before the text tree and the window bitmap are dumped.
 */
package ltd.comer.clickassistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ltd.comer.clickassistant.action.ActionManager;
import ltd.comer.clickassistant.stubs.UpdateServerStub;
import ltd.comer.clickassistant.update.UpdateManager;

/**
 * Starts the app on its host here, Robolectric: `mvn test -Dtest=AppStart` (the normal test run
 * leaves it out). It starts the server stand-in (-Dupdate.version=5 offers an update), points the
 * app at it, launches the launcher activity, lets the update check come back, then prints the
 * visible texts of the screen and of any dialog and writes target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppTestBase {
  @Test
  public void start() throws Exception {
    // Without update.version the stub reports version 4, the same version MainActivityTest uses
    // for the no-update case.
    UpdateServerStub server = new UpdateServerStub(Integer.getInteger("update.version", 4),
        System.getProperty("update.description", "修复已知问题，提升稳定性"));
    // Both fields must be set before the activity is built, because the launch starts the check
    // and the sync.
    UpdateManager.URL = server.updateUrl();
    ActionManager.SERVER = server.address();
    Application app = RuntimeEnvironment.getApplication();
    // The launcher is resolved from the manifest, so the run follows whichever activity the app
    // declares rather than a fixed class.
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    @SuppressWarnings("unchecked")
    Class<? extends Activity> type =
        (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
    // setup() runs create, start, resume and visible, so the start-up work has already begun when
    // it returns.
    Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
    File saved = new File(app.getExternalFilesDir(null), "actions.json");
    // With a same-version server the action list gets saved, and with a newer one the update
    // dialog is added; waitFor fails after 10 seconds if neither happens.
    waitFor(() -> saved.exists()
        || ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("update_fragment") != null);
    // One more idle lets UI work posted by the result run before anything is read.
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("== screen: " + activity.getClass().getSimpleName());
    View screen = activity.getWindow().getDecorView();
    printTexts(screen);
    // A dialog fragment draws in its own window, so its texts are not under the activity's decor
    // view and have to be printed separately.
    for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
      if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
        System.out.println("== dialog: " + fragment.getTag());
        printTexts(((DialogFragment) fragment).getDialog().getWindow().getDecorView());
      }
    }
    // Only the activity's window is drawn, so a dialog never shows up in the PNG.
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    // The relative path resolves against the working directory, the module root when run through
    // Maven.
    try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("== wrote target/start-screen.png");
    server.stop();
  }

  private static void printTexts(View view) {
    // isShown also checks the ancestors, so a hidden view and everything below it are skipped.
    if (!view.isShown()) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println(((TextView) view).getText());
    }
    // Depth-first in child order, so texts print in layout declaration order rather than by screen
    // position.
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printTexts(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
