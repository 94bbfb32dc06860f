/*
 * Checks that JumpActivity acts on the saved mode as soon as it is set up. With nothing saved it
 * starts nothing. In Single mode it starts the saved action's activity and finishes once paused.
 * In Multiple mode it shows a grid of the saved actions instead, and tapping a tile starts that
 * action.
 */
package ltd.comer.clickassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ltd.comer.clickassistant.action.ActionManager;

public class JumpActivityTest extends AppTestBase {
  @Test
  public void performsSingleActionOrShowsGridAndFinishesWhenPaused() {
    // nothing saved yet: no mode, no action, nothing performed
    assertNull(shadowOf(Robolectric.buildActivity(JumpActivity.class).setup().get()).getNextStartedActivity());
    // The action and the mode are saved by separate calls, and both must be in place before the
    // activity is built, since it reads them during setup.
    manager().saveSingleModeAction(action("微信扫一扫"));
    manager().switchActionMode(ActionManager.Action.ActionMode.Single);
    ActivityController<JumpActivity> single = Robolectric.buildActivity(JumpActivity.class).setup();
    Intent scan = shadowOf(single.get()).getNextStartedActivity();
    // The started intent carries the component class and the boolean extra defined by the bundled
    // action.
    assertEquals("com.tencent.mm.ui.LauncherUI", scan.getComponent().getClassName());
    assertTrue(scan.getBooleanExtra("LauncherUI.From.Scaner.Shortcut", false));
    // Finishing happens on pause, not right after the activity is started.
    single.pause();
    assertTrue(single.get().isFinishing());

    manager().saveMultipleModeActions(actions("支付宝扫一扫"));
    manager().switchActionMode(ActionManager.Action.ActionMode.Multiple);
    JumpActivity multiple = Robolectric.buildActivity(JumpActivity.class).setup().get();
    // Lets the grid lay out so that its first view holder exists.
    idleFor(50);
    // With no wallpaper file saved, the grid screen hides its button bar and shows the bundled
    // wallpaper drawable.
    assertEquals(View.GONE, multiple.findViewById(R.id.multipleButtonsCl).getVisibility());
    assertEquals(R.drawable.wallpaper, shadowOf(((ImageView) multiple.findViewById(R.id.multipleLayoutWallpaperIv))
        .getDrawable()).getCreatedFromResId());
    RecyclerView grid = multiple.findViewById(R.id.multipleItemsRv);
    // The click goes to the tile's TapView, the view that handles taps, rather than to the item
    // view itself.
    grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.multipleLayoutTapView).performClick();
    // A URI action is started as intent data, so its data string is what gets compared.
    assertEquals("alipayqr://platformapi/startapp?saId=10000007", shadowOf(multiple).getNextStartedActivity().getDataString());
  }
}
