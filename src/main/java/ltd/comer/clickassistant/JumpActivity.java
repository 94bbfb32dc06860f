/*
 * Runs the saved shortcut action each time it comes to the front. In Single mode it asks the
 * shared ActionManager to perform the saved jump. In Multiple mode it inflates a grid of the saved
 * actions, using MultipleLayoutActivity's adapter with the button bar hidden, over an optional
 * wallpaper image from app storage. The activity finishes whenever it is paused, so every launch
 * reads the saved mode again in onResume and no earlier grid is left behind.
 */
package ltd.comer.clickassistant;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import ltd.comer.clickassistant.action.ActionManager;
import ltd.comer.clickassistant.action.ActionModel;

public class JumpActivity extends AppCompatActivity {

  private ActionManager mActionManager;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mActionManager = ActionManager.getInstance(getApplication());
    setContentView(R.layout.activity_jump);
  }

  @Override
  public void onResume() {
    super.onResume();

    // In Single mode this jumps straight to the saved action, and does nothing if none is saved.
    // In Multiple mode it shows the grid for the user to pick from.
    // With no saved mode nothing has been saved yet, which is Single with no action.
    ActionManager.Action.ActionMode actionMode = mActionManager.loadActionMode();
    switch (actionMode == null ? ActionManager.Action.ActionMode.Single : actionMode) {
      case Single: {
        ActionModel actionModel = mActionManager.loadSingleModeAction();
        if (actionModel != null) {
          mActionManager.performJump(actionModel, this);
        }
        break;
      }
      case Multiple: {
        setupJumpMultipleModeLayout();
        break;
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Leaving for the jumped-to app or any other screen closes this one. This also keeps the
    // ViewStub from being inflated a second time, which would fail because a stub can be inflated
    // only once.
    finish();
  }

  private void setupJumpMultipleModeLayout() {
    ViewStub jumpMultipleModeLayoutVs = findViewById(R.id.mainJumpMultipleModeLayout);
    View multipleModeLayout = jumpMultipleModeLayoutVs.inflate();
    RecyclerView jumpMultipleItemsRv = multipleModeLayout.findViewById(R.id.multipleItemsRv);
    MultipleLayoutActivity.ItemsAdapter jumpMultipleItemsAdapter = new MultipleLayoutActivity.ItemsAdapter(jumpMultipleItemsRv, mActionManager);
    jumpMultipleItemsRv.setAdapter(jumpMultipleItemsAdapter);
    jumpMultipleItemsAdapter.setData(mActionManager.loadMultipleModeActions());
    // The shared layout's button bar is hidden, so only the grid of actions shows.
    multipleModeLayout.findViewById(R.id.multipleButtonsCl).setVisibility(View.GONE);

    File wallpaperFile = new File(getExternalFilesDir(null) + "/wallpaper");
    // Without a saved wallpaper file, the layout's own background stays.
    if (!wallpaperFile.exists()) {
      return;
    }
    try (FileInputStream wallpaperStream = new FileInputStream(wallpaperFile)) {
      ((ImageView) findViewById(R.id.multipleLayoutWallpaperIv)).setImageBitmap(BitmapFactory.decodeStream(wallpaperStream));
    } catch (IOException e) {
      // A read failure leaves the default background, and the grid is already set up by this
      // point.
      e.printStackTrace();
    }
  }
}
