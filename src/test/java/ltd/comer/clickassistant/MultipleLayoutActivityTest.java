/*
 * Robolectric tests for the multiple-mode layout editor, which is opened from the main screen's
 * multiple-mode container. The grid of actions is edited through the search sheet, the delete
 * buttons, the drag callback and taps. The wallpaper is picked, copied and reverted. Confirming
 * writes a tag, saves the list and returns a result that switches the main screen to multiple
 * mode. AppTestBase helpers supply the activities, the shared manager() and the idling and
 * polling, and two tests seed the stored list before launching so the editor starts from known
 * data.
 */
package ltd.comer.clickassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import ltd.comer.clickassistant.action.ActionManager;
import ltd.comer.clickassistant.action.ActionModel;
import ltd.comer.clickassistant.stubs.NfcTagStub;

public class MultipleLayoutActivityTest extends AppTestBase {
  /**
   * Clicks the container, checks that the intent started for result targets
   * MultipleLayoutActivity, and returns that intent. Building the editor with it gives the editor
   * the extras the main screen sends, and a test can keep it to hand the result back later with
   * receiveResult.
   */
  private static Intent editIntent(MainActivity main) {
    main.findViewById(R.id.mainMultipleModeContainerCl).performClick();
    Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
    assertEquals(MultipleLayoutActivity.class.getName(), intent.getComponent().getClassName());
    return intent;
  }

  private static List<String> names(RecyclerView grid) {
    // The short idle lets the RecyclerView lay out pending changes;
    // findViewHolderForAdapterPosition returns null for an item not yet bound, and the loop would
    // then throw.
    idleFor(50);
    List<String> names = new ArrayList<>();
    for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
      View item = grid.findViewHolderForAdapterPosition(i).itemView;
      names.add(((TextView) item.findViewById(R.id.multipleLayoutNameTv)).getText().toString());
    }
    return names;
  }

  /**
   * Opens the photo button's popup and calls its item listener directly with the chosen item,
   * since the shadow exposes the listener but does not simulate tapping an entry.
   */
  private static void photoMenu(Activity activity, int itemId) {
    activity.findViewById(R.id.multiplePhotoButtonCl).performClick();
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
  }

  @Test
  public void gridIsEditedByAddDeleteDragAndTapsJump() throws Exception {
    // Two saved actions, so the grid must open with exactly these two, in this order.
    manager().saveMultipleModeActions(actions("粤省事", "南网在线"));
    MultipleLayoutActivity activity =
        Robolectric.buildActivity(MultipleLayoutActivity.class, editIntent(launchMain().get())).setup().get();
    RecyclerView grid = activity.findViewById(R.id.multipleItemsRv);
    assertEquals(Arrays.asList("粤省事", "南网在线"), names(grid));
    View first = grid.findViewHolderForAdapterPosition(0).itemView;
    // In edit mode each bound item runs an animation and shows its delete button; only the first
    // item is checked here.
    assertNotNull(first.getAnimation());
    assertEquals(View.VISIBLE, first.findViewById(R.id.multipleDeleteButtonCl).getVisibility());

    openSearch(activity, R.id.multipleAddButtonCl);
    // Picking an action already in the grid leaves the sheet open and adds nothing, as the list of
    // three below shows; picking a new one closes the sheet and appends it at the end.
    searchRow(activity, "粤省事").itemView.performClick();
    idleFor(50);
    assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("search_fragment"));
    searchRow(activity, "乘车码").itemView.performClick();
    idleFor(50);
    assertNull(activity.getSupportFragmentManager().findFragmentByTag("search_fragment"));
    assertEquals(Arrays.asList("粤省事", "南网在线", "乘车码"), names(grid));

    // Deleting position 1 removes 南网在线, and 乘车码 moves up from index 2 to index 1.
    grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.multipleDeleteButtonCl).performClick();
    assertEquals(Arrays.asList("粤省事", "乘车码"), names(grid));

    // The drag callback is private, so reflection reads mItemTouchHelperCallback and calls onMove
    // directly, swapping positions 0 and 1 the way a drag would.
    Field callback = MultipleLayoutActivity.class.getDeclaredField("mItemTouchHelperCallback");
    callback.setAccessible(true);
    ((MultipleLayoutActivity.ItemMoveCallback) callback.get(activity)).onMove(grid,
        grid.findViewHolderForAdapterPosition(0), grid.findViewHolderForAdapterPosition(1));
    assertEquals(Arrays.asList("乘车码", "粤省事"), names(grid));

    // After the swap, position 0 holds 乘车码, so tapping it must start that action's jump, which the
    // shadow records as a started activity carrying its link.
    grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.multipleLayoutTapView).performClick();
    assertEquals("alipays://platformapi/startapp?appId=200011235",
        shadowOf(activity).getNextStartedActivity().getDataString());
  }

  /**
   * Native graphics mode makes the picked PNG decode into a real drawable for the image view.
   */
  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void wallpaperIsPickedCopiedAndReverted() throws Exception {
    MultipleLayoutActivity activity = Robolectric.buildActivity(MultipleLayoutActivity.class).setup().get();
    photoMenu(activity, R.id.photoSetAction);
    // Choosing the set entry starts an ACTION_PICK over external images for result.
    Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_PICK, pick.getAction());
    assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
    File picked = new File(activity.getCacheDir(), "picked.png");
    // A real PNG from the app's resources is copied into the cache directory and returned as the
    // picked file.
    Files.copy(new File("src/main/res/mipmap/nfc_check.png").toPath(), picked.toPath());
    shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    // The picked result first triggers a read-storage permission request; the copy only happens
    // once the grant reaches onRequestPermissionsResult.
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    File wallpaper = new File(activity.getExternalFilesDir(null), "wallpaper");
    // The copy finishes asynchronously, so the test polls until the "wallpaper" file in the
    // external files directory has the picked file's length.
    waitFor(() -> wallpaper.length() == picked.length());
    ImageView wallpaperIv = activity.findViewById(R.id.multipleLayoutWallpaperIv);
    assertNotEquals(R.drawable.wallpaper, shadowOf(wallpaperIv.getDrawable()).getCreatedFromResId());

    // Reverting must delete the copied file and put R.drawable.wallpaper back in the image view.
    photoMenu(activity, R.id.photoRevertAction);
    assertFalse(wallpaper.exists());
    assertEquals(R.drawable.wallpaper, shadowOf(wallpaperIv.getDrawable()).getCreatedFromResId());
  }

  @Test
  public void confirmWritesTagSavesListAndSwitchesHomeToMultiple() {
    manager().saveMultipleModeActions(actions("粤省事"));
    MainActivity main = launchMain().get();
    Intent edit = editIntent(main);
    ActivityController<MultipleLayoutActivity> controller = Robolectric.buildActivity(MultipleLayoutActivity.class, edit).setup();
    MultipleLayoutActivity activity = controller.get();
    openSearch(activity, R.id.multipleAddButtonCl);
    searchRow(activity, "南网在线").itemView.performClick();
    idleFor(50);

    // Confirming hides the add button while the editor waits for a tag to be touched.
    activity.findViewById(R.id.multipleConfirmButtonCl).performClick();
    idleFor(50);
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.multipleAddButtonCl).getVisibility());
    // A read-only tag makes the write fail: editing resumes, the activity stays open, and the
    // stored list still holds only the one seeded action.
    touchTag(controller, new NfcTagStub(NfcTagStub.Kind.READ_ONLY));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.multipleAddButtonCl).getVisibility());
    assertFalse(activity.isFinishing());
    assertEquals(1, manager().loadMultipleModeActions().size());

    activity.findViewById(R.id.multipleConfirmButtonCl).performClick();
    idleFor(50);
    // A writable tag must receive a message whose first record holds the expected link; the editor
    // then finishes, saves both actions in grid order and returns RESULT_OK with the confirm flag.
    NfcTagStub tag = new NfcTagStub(NfcTagStub.Kind.WRITABLE);
    touchTag(controller, tag);
    assertEquals("weixin://dl/business/?t=PoMRAEeN85n&btnIdx=0", tag.message.getRecords()[0].toUri().toString());
    assertTrue(activity.isFinishing());
    List<String> saved = new ArrayList<>();
    for (ActionModel model : manager().loadMultipleModeActions()) saved.add(model.actionName);
    assertEquals(Arrays.asList("粤省事", "南网在线"), saved);
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    Intent result = shadowOf(activity).getResultIntent();
    assertTrue(result.getBooleanExtra(MainActivity.BUNDLE_KEY_EDIT_MULTIPLE_LAYOUT_CONFIRM, false));

    // Handing that result back to the main activity switches the stored mode to Multiple, shows
    // the checked mark, and lists the added action second in the preview.
    shadowOf(main).receiveResult(edit, Activity.RESULT_OK, result);
    idleFor(50);
    assertEquals(ActionManager.Action.ActionMode.Multiple, manager().loadActionMode());
    assertEquals(View.VISIBLE, main.findViewById(R.id.mainMultipleModeButtonCheckedIv).getVisibility());
    RecyclerView preview = main.findViewById(R.id.mainMultipleModeContainerRv);
    assertEquals("南网在线", ((TextView) preview.findViewHolderForAdapterPosition(1).itemView
        .findViewById(R.id.mainMultiplePreviewNameTv)).getText().toString());
  }
}
