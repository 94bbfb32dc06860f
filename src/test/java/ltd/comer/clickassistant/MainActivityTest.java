/*
 * Exercises MainActivity end to end through the shared singletons and, where needed, a local
 * UpdateServerStub. It covers the home cards, writing a chosen action to an NFC tag, launching
 * from a tag, the update dialog's download and install, and the action-list sync. The tests chain
 * launchMain, openSearch, searchRow and promptAlert from AppTestBase and move time forward with
 * idleFor: 100 ms settles a fragment change, and 2100 ms outlasts the prompt's delayed close. A
 * test that starts a server sets the static URL fields before launching, because the update check
 * begins during setup.
 */
package ltd.comer.clickassistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ltd.comer.clickassistant.action.ActionManager;
import ltd.comer.clickassistant.stubs.NfcTagStub;
import ltd.comer.clickassistant.stubs.UpdateServerStub;
import ltd.comer.clickassistant.update.CheckError;
import ltd.comer.clickassistant.update.UpdateInterface;
import ltd.comer.clickassistant.update.UpdateManager;

public class MainActivityTest extends AppTestBase {
  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /** The update dialog's content, once the check has shown it. */
  private static View updateDialog(MainActivity activity) {
    // The dialog appears only after the check thread answers, so the main looper is pumped until
    // the fragment has been added.
    waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("update_fragment") != null);
    idleFor(100);
    // Views are looked up in the dialog's own window, which is not part of the activity's view
    // hierarchy.
    return ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager()
        .findFragmentByTag("update_fragment")).getDialog().findViewById(R.id.updateRootViewCl);
  }

  @Test
  public void homeScreenShowsSavedSingleActionAndMultiplePreview() {
    // A fresh app has no saved action or mode, so the Single card shows its empty state and is
    // marked as chosen.
    MainActivity fresh = launchMain().get();
    assertEquals(View.VISIBLE, fresh.findViewById(R.id.mainSingleModeInitTv).getVisibility());
    assertEquals(View.VISIBLE, fresh.findViewById(R.id.mainSingleModeButtonCheckedIv).getVisibility());
    assertEquals(View.INVISIBLE, fresh.findViewById(R.id.mainMultipleModeButtonCheckedIv).getVisibility());

    // These are saved before launch so onCreate reads them; with the mode set to Multiple, the
    // Single card still shows its saved action but is not marked.
    manager().saveSingleModeAction(action("粤省事"));
    manager().saveMultipleModeActions(actions("南网在线", "乘车码"));
    manager().switchActionMode(ActionManager.Action.ActionMode.Multiple);
    MainActivity activity = launchMain().get();
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.mainSingleModeInitTv).getVisibility());
    assertEquals("粤省事", text(activity, R.id.mainSingleModeNameTv));
    // The label comes from the bundled action's data, not from its name.
    assertEquals("微信小程序", text(activity, R.id.mainSingleModeBelongsToTv));
    ImageView tagIcon = activity.findViewById(R.id.mainSingleModeBelongsToIv);
    // The icon is loaded asynchronously, so the test waits until a bitmap has been set.
    waitFor(() -> tagIcon.getDrawable() instanceof BitmapDrawable);
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.mainSingleModeButtonCheckedIv).getVisibility());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.mainMultipleModeContainerCheckedMcv).getVisibility());
    RecyclerView preview = activity.findViewById(R.id.mainMultipleModeContainerRv);
    // The preview has 12 cells even though only two actions are saved.
    assertEquals(12, preview.getAdapter().getItemCount());
    // Position 1 holds the second saved action, so the order given to saveMultipleModeActions is
    // kept.
    View second = preview.findViewHolderForAdapterPosition(1).itemView;
    assertEquals("乘车码", ((TextView) second.findViewById(R.id.mainMultiplePreviewNameTv)).getText().toString());
    assertEquals("支付宝APP", ((TextView) second.findViewById(R.id.mainMultiplePreviewBelongsToTv)).getText().toString());
    // Cells past the saved actions hide their name.
    assertEquals(View.INVISIBLE, preview.findViewHolderForAdapterPosition(2).itemView
        .findViewById(R.id.mainMultiplePreviewNameTv).getVisibility());
  }

  @Test
  public void chosenSingleActionIsWrittenToTagAndSaved() {
    ActivityController<MainActivity> controller = launchMain();
    MainActivity activity = controller.get();
    // Choosing a row opens the NFC prompt; nothing is saved until a tag is written.
    openSearch(activity, R.id.mainSingleModeContainerCl);
    searchRow(activity, "微信扫一扫").itemView.performClick();
    idleFor(100);
    assertEquals("请按住快捷按钮已完成设置", promptAlert(activity));
    NfcTagStub tag = new NfcTagStub(NfcTagStub.Kind.WRITABLE);
    // newIntent delivers the tag the way foreground dispatch would, and the write happens in
    // response.
    controller.newIntent(tag.discoveredIntent());
    idleFor(100);
    assertEquals("已完成设置", promptAlert(activity));
    // The WRITABLE stub keeps the NDEF message written to it, so the records can be read back.
    NdefRecord[] records = tag.message.getRecords();
    assertEquals("weixin://dl/business/?t=PoMRAEeN85n&btnIdx=0", records[0].toUri().toString());
    // The second record is an Android Application Record for this package, which the platform uses
    // to open this app when the tag is read.
    assertEquals(NdefRecord.createApplicationRecord("ltd.comer.clickassistant"), records[1]);
    // After the delayed close, the prompt and the search sheet are both gone, and the save and the
    // switch to Single mode have followed the successful write.
    idleFor(2100);
    assertNull(activity.getSupportFragmentManager().findFragmentByTag("nfc_fragment"));
    assertNull(activity.getSupportFragmentManager().findFragmentByTag("search_fragment"));
    assertEquals("微信扫一扫", manager().loadSingleModeAction().actionName);
    assertEquals(ActionManager.Action.ActionMode.Single, manager().loadActionMode());
    assertEquals("微信扫一扫", text(activity, R.id.mainSingleModeNameTv));
    assertEquals("微信APP", text(activity, R.id.mainSingleModeBelongsToTv));
  }

  @Test
  public void failedTagWritesSaveNothingAndBlankTagIsFormatted() {
    ActivityController<MainActivity> controller = launchMain();
    MainActivity activity = controller.get();
    openSearch(activity, R.id.mainSingleModeContainerCl);
    // READ_ONLY and UNSUPPORTED tags both fail the same way: nothing is written, nothing is saved,
    // and the search sheet stays open for another try.
    for (NfcTagStub.Kind kind : new NfcTagStub.Kind[] {NfcTagStub.Kind.READ_ONLY, NfcTagStub.Kind.UNSUPPORTED}) {
      searchRow(activity, "粤省事").itemView.performClick();
      idleFor(100);
      NfcTagStub tag = new NfcTagStub(kind);
      controller.newIntent(tag.discoveredIntent());
      idleFor(100);
      assertEquals("设置失败，请返回重试", promptAlert(activity));
      assertNull(tag.message);
      idleFor(2100);
      assertNull(manager().loadSingleModeAction());
      assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("search_fragment"));
    }
    searchRow(activity, "粤省事").itemView.performClick();
    idleFor(100);
    // A BLANK tag is formatted with the same message, so the write succeeds and the action is
    // saved.
    NfcTagStub blank = new NfcTagStub(NfcTagStub.Kind.BLANK);
    controller.newIntent(blank.discoveredIntent());
    idleFor(100);
    assertEquals("已完成设置", promptAlert(activity));
    assertEquals("weixin://dl/business/?t=PoMRAEeN85n&btnIdx=0", blank.message.getRecords()[0].toUri().toString());
    assertEquals("粤省事", manager().loadSingleModeAction().actionName);
    // Waits out the success prompt so that the sheet has closed before it is opened again.
    idleFor(2100);

    // the sheet and the prompt come back when the activity is recreated, e.g. rotated
    openSearch(activity, R.id.mainSingleModeContainerCl);
    searchRow(activity, "粤省事").itemView.performClick();
    idleFor(100);
    // recreate destroys the activity and rebuilds it from saved state; the restored sheet reloads
    // its list, and the prompt keeps its waiting text.
    MainActivity recreated = controller.recreate().get();
    waitFor(() -> searchRv(recreated) != null && searchRv(recreated).getAdapter().getItemCount() > 0);
    assertEquals("请按住快捷按钮已完成设置", promptAlert(recreated));
  }

  @Test
  public void tagLaunchPerformsSingleActionOrShowsGrid() throws Exception {
    // The tag's URI belongs to a different action than the one saved below, and the started URI is
    // the saved one, so the app acts on the saved mode and not on the URI.
    Intent fromTag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED,
        Uri.parse("weixin://dl/business/?t=PoMRAEeN85n&btnIdx=0"));
    // nothing saved yet: no mode, no action, nothing performed
    assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class, fromTag).setup().get()).getNextStartedActivity());
    manager().saveSingleModeAction(action("支付宝扫一扫"));
    manager().switchActionMode(ActionManager.Action.ActionMode.Single);
    ActivityController<MainActivity> singleController = Robolectric.buildActivity(MainActivity.class, fromTag).setup();
    MainActivity single = singleController.get();
    Intent jump = shadowOf(single).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, jump.getAction());
    assertEquals("alipayqr://platformapi/startapp?saId=10000007", jump.getDataString());
    // back from the jumped-to app, the jump is not repeated
    singleController.pause().resume();
    assertNull(shadowOf(single).getNextStartedActivity());

    manager().saveMultipleModeActions(actions("云闪付乘车码", "乘车码"));
    manager().switchActionMode(ActionManager.Action.ActionMode.Multiple);
    // A file named wallpaper in the external files dir replaces the bundled image, so the grid
    // shows a BitmapDrawable decoded from it.
    File wallpaper = new File(single.getExternalFilesDir(null), "wallpaper");
    Files.copy(new File("src/main/res/drawable/wallpaper.png").toPath(), wallpaper.toPath());
    ActivityController<MainActivity> multipleController = Robolectric.buildActivity(MainActivity.class, fromTag).setup();
    // In Multiple mode MainActivity itself shows the grid, checked here after the same pause and
    // resume as the Single case.
    MainActivity multiple = multipleController.pause().resume().get();
    assertEquals(View.GONE, multiple.findViewById(R.id.multipleButtonsCl).getVisibility());
    assertTrue(((ImageView) multiple.findViewById(R.id.multipleLayoutWallpaperIv)).getDrawable() instanceof BitmapDrawable);
    RecyclerView grid = multiple.findViewById(R.id.multipleItemsRv);
    idleFor(100);
    // Two saved actions give exactly two tiles here, unlike the 12-cell preview on the home
    // screen.
    assertEquals(2, grid.getAdapter().getItemCount());
    grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.multipleLayoutTapView).performClick();
    assertEquals("alipays://platformapi/startapp?appId=200011235",
        shadowOf(multiple).getNextStartedActivity().getDataString());
  }

  @Test
  public void newerServerVersionOffersDownloadAndInstall() throws Exception {
    // Version 5 is newer than the app's version 4, so the check offers an update with this
    // description.
    UpdateServerStub server = new UpdateServerStub(5, "新增多点功能");
    UpdateManager.URL = server.updateUrl();
    ActivityController<MainActivity> controller = launchMain();
    MainActivity activity = controller.get();
    View dialog = updateDialog(activity);
    assertEquals("新增多点功能", ((TextView) dialog.findViewById(R.id.updateDescriptionTv)).getText().toString());
    TextView perform = dialog.findViewById(R.id.updatePerformBt);
    // The label goes from 下载 to 下载中 and then to 安装 as the download starts and finishes.
    assertEquals("下载", perform.getText().toString());
    dialog.findViewById(R.id.updatePerformTapView).performClick();
    waitFor(() -> perform.getText().toString().equals("安装"));
    // The download is stored as updateFile/update.apk under the external files dir and must match
    // the served file byte for byte.
    File apk = new File(activity.getExternalFilesDir(null), "updateFile/update.apk");
    assertArrayEquals(Files.readAllBytes(UpdateServerStub.ROOT.resolve("app/update.apk")), Files.readAllBytes(apk.toPath()));
    dialog.findViewById(R.id.updatePerformTapView).performClick();
    // Install opens the APK through a content URI under the app's own authority, with the
    // package-archive MIME type.
    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertEquals("content://ltd.comer.clickassistant.update/update/update.apk", install.getDataString());
    // the dialog comes back when the activity is recreated, e.g. rotated
    assertNotNull(controller.recreate().get().getSupportFragmentManager().findFragmentByTag("update_fragment"));
    server.stop();
  }

  @Test
  public void failedDownloadOffersDownloadAgain() throws Exception {
    // The server is stopped only after the dialog is shown, so the check succeeds but the download
    // that follows fails.
    UpdateServerStub server = new UpdateServerStub(5, "");
    UpdateManager.URL = server.updateUrl();
    View dialog = updateDialog(launchMain().get());
    server.stop();
    TextView perform = dialog.findViewById(R.id.updatePerformBt);
    dialog.findViewById(R.id.updatePerformTapView).performClick();
    // The label changes to 下载中 during the tap itself, before the download thread has run.
    assertEquals("下载中", perform.getText().toString());
    // A failed download turns the label back to 下载 so the download can be started again.
    waitFor(() -> perform.getText().toString().equals("下载"));
  }

  @Test
  public void serverErrorReachesMainActivityAsCheckErrorAndShowsNothing() {
    // The default URL points at a closed local port, so the check fails and reports a CheckError.
    UpdateManager updateManager = UpdateManager.getInstance(launchMain().get().getApplication());
    CheckError[] error = new CheckError[1];
    // A listener of the test's own captures the result, which is then handed to a new activity to
    // see how MainActivity reacts to it.
    updateManager.registerUpdateListener(new UpdateInterface.OnUpdateListener() {
      public void onCheckUpdate(ltd.comer.clickassistant.update.CheckResult result) {
        error[0] = (CheckError) result;
      }
      public void onDownloading(int percent) {}
      public void onDownloaded(String pathName) {}
    });
    updateManager.checkAppUpdate();
    waitFor(() -> error[0] != null);
    MainActivity activity = launchMain().get();
    // A CheckError adds no fragment of any kind: no update dialog and nothing else.
    activity.onCheckUpdate(error[0]);
    idleFor(100);
    assertNull(activity.getSupportFragmentManager().findFragmentByTag("update_fragment"));
    assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
  }

  @Test
  public void sameServerVersionSyncsActionListShownByNextSearch() throws Exception {
    // Version 4 equals the app's version, so no dialog appears and the launch syncs the action
    // list instead.
    UpdateServerStub server = new UpdateServerStub(4, "");
    UpdateManager.URL = server.updateUrl();
    ActionManager.SERVER = server.address();
    MainActivity activity = launchMain().get();
    File saved = new File(activity.getExternalFilesDir(null), "actions.json");
    waitFor(saved::exists);
    // The saved file is the server's actions-android.json, copied byte for byte.
    assertArrayEquals(Files.readAllBytes(UpdateServerStub.ROOT.resolve("app/jump/actions-android.json")),
        Files.readAllBytes(saved.toPath()));
    openSearch(activity, R.id.mainSingleModeContainerCl);
    // The next search sheet reads the synced list, so a row from that list appears.
    assertNotNull(searchRow(activity, "上海地铁乘车码"));
    server.stop();
  }
}
