/*
 * Tests ActionManager through the shared manager(). The areas covered are: loading the action list
 * from a saved file or the bundled one, grouping it into area sections, MD5 hashing, Gson round
 * trips of models and of the single and multiple wrappers, jumps by type, syncing against
 * UpdateServerStub, and loading icons from assets, saved files or the server. Work done off the
 * main thread is awaited with waitFor.
 */
package ltd.comer.clickassistant.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ltd.comer.clickassistant.AppTestBase;
import ltd.comer.clickassistant.stubs.UpdateServerStub;

public class ActionManagerTest extends AppTestBase {
  /** Loads on the manager's worker thread, after everything posted before it. */
  private static LinkedHashMap<String, ArrayList<ActionModel>> load() {
    // The list stays empty until the callback runs, which waitFor polls for; the first map
    // delivered is returned.
    List<LinkedHashMap<String, ArrayList<ActionModel>>> result = new ArrayList<>();
    manager().loadLocalData(data -> result.add(new LinkedHashMap<>(data)));
    waitFor(() -> !result.isEmpty());
    return result.get(0);
  }

  /**
   * Builds one action's JSON; a null area leaves out both area and rcmd, which puts the action in
   * the 通用 section.
   */
  private static String model(String id, String area, String name) {
    return "{\"id\":\"" + id + "\",\"tags\":{" + (area == null ? "" : "\"area\":\"" + area + "\",\"rcmd\":\"0\",")
        + "\"cli\":\"app\"},\"name\":\"" + name + "\",\"to\":\"wx\",\"ic\":\"x\",\"jump\":{\"url\":\"u\"}}";
  }

  @Test
  public void savedListWinsOverBundledAndSectionsFollowTheirOrder() {
    // The saved order, with 上海市 first, differs from the expected section order.
    String list = "[" + model("a", "上海市", "乙") + "," + model("b", "全国", "甲") + "," + model("c", "北京市", "丙")
        + "," + model("d", null, "乙二") + "," + model("e", null, "Ab") + "]";
    manager().save(list.getBytes(StandardCharsets.UTF_8), "actions.json");
    LinkedHashMap<String, ArrayList<ActionModel>> data = load();
    // Sections come out as 通用, 全国, 北京市, 上海市, whatever the saved order.
    assertEquals(Arrays.asList("通用", "全国", "北京市", "上海市"), new ArrayList<>(data.keySet()));
    // Within 通用, "Ab" sorts before "乙二", even though it was saved after it.
    assertEquals("Ab", data.get("通用").get(0).actionName);
    assertEquals("乙二", data.get("通用").get(1).actionName);

    // an empty saved file falls back to the bundled list
    manager().save(new byte[0], "actions.json");
    // After the fallback, the sections must be those of the bundled list, which ends with 广东省.
    assertEquals(Arrays.asList("通用", "全国", "北京市", "广东省"), new ArrayList<>(load().keySet()));
  }

  @Test
  public void md5IsLowercaseHexOfTheBytes() {
    // Known MD5 values for "abc" and for empty input, covering the String and byte[] overloads.
    assertEquals("900150983cd24fb0d6963f7d28e17f72", ActionManager.md5("abc"));
    assertEquals("d41d8cd98f00b204e9800998ecf8427e", ActionManager.md5(new byte[0]));
  }

  @Test
  public void everyJumpTypeAndActionSurviveGsonRoundTrip() {
    // Each action is saved and reloaded in turn; the reloaded model must keep its jump type and
    // serialize to identical JSON.
    for (String name : new String[] {"支付宝扫一扫", "微信扫一扫", "粤省事"}) {
      ActionModel model = action(name);
      manager().saveSingleModeAction(model);
      ActionModel back = manager().loadSingleModeAction();
      assertEquals(model.jumpData.getType(), back.jumpData.getType());
      assertEquals(manager().getGson().toJson(model), manager().getGson().toJson(back));
    }
    // Parsing as the base Action type must yield a SingleAction or a MultipleAction again, so the
    // subtype survives the round trip; ids 5 and 9 are the values these actions carry.
    ActionManager.Action single = manager().getGson().fromJson(
        manager().getGson().toJson(new ActionManager.SingleAction(action("粤省事"))), ActionManager.Action.class);
    assertEquals("5", ((ActionManager.SingleAction) single).checkModel.id);
    ActionManager.Action multiple = manager().getGson().fromJson(
        manager().getGson().toJson(new ActionManager.MultipleAction(actions("南网在线", "乘车码"))), ActionManager.Action.class);
    assertEquals("9", ((ActionManager.MultipleAction) multiple).checkModels.get(1).id);
  }

  @Test
  public void performJumpByType() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Each call returns true on success; the first jump must be a plain ACTION_VIEW intent
    // carrying the action's link.
    assertTrue(manager().performJump(action("云闪付乘车码"), activity));
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("upwallet://native/codepay", view.getDataString());
    // the open SDK sends the mini program request; WeChat itself is not installed here
    assertTrue(manager().performJump(action("粤省事"), activity));
    assertNull(shadowOf(activity).getNextStartedActivity());
    // This jump targets another app's package by component, with NEW_TASK and CLEAR_TOP as its
    // only flags.
    assertTrue(manager().performJump(action("微信扫一扫"), activity));
    Intent scan = shadowOf(activity).getNextStartedActivity();
    assertEquals("com.tencent.mm", scan.getComponent().getPackageName());
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, scan.getFlags());
    ActionModel other = manager().getGson().fromJson(
        "{\"id\":\"z\",\"tags\":{\"cli\":\"app\"},\"name\":\"z\",\"to\":\"wx\",\"jump\":{\"name\":\"other\"}}", ActionModel.class);
    // A jump name that matches no known type returns false.
    assertFalse(manager().performJump(other, activity));
  }

  @Test
  public void syncKeepsEqualListAndDropsDownloadWithWrongMd5() throws Exception {
    UpdateServerStub server = new UpdateServerStub(4, "");
    // SERVER is static, so pointing it at the stub redirects all later requests.
    ActionManager.SERVER = server.address();
    File saved = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "actions.json");
    // Syncing with the md5 of the local bytes keeps the current list, so nothing is saved. A wrong
    // md5 causes the download to be dropped. Each load() runs after the sync posted before it, so
    // the file check comes after the sync has finished.
    manager().syncData(ActionManager.md5(manager().loadBytesFromLocal("actions.json")));
    load();
    assertFalse(saved.exists());
    manager().syncData("0123456789abcdef0123456789abcdef");
    load();
    assertFalse(saved.exists());
    server.stop();
  }

  @Test
  public void iconsComeFromAssetsSavedFilesOrServer() throws Exception {
    UpdateServerStub server = new UpdateServerStub(4, "");
    ActionManager.SERVER = server.address();
    List<Bitmap> loaded = new ArrayList<>();
    // Stores the bitmap on success and null on failure; the index checks rely on the callbacks
    // arriving in request order.
    ActionManager.OnLoadedIconDataListener listener = (success, tag, bitmap) -> loaded.add(success ? bitmap : null);
    manager().loadIconData("wx_scan.png", "1", listener);
    manager().loadBelongsToTagIconData("tag_wx_mp", "2", listener);
    manager().loadIconData("ride_code.png", "3", listener);
    manager().loadIconData("missing.png", "4", listener);
    waitFor(() -> loaded.size() == 4);
    assertNotNull(loaded.get(0));
    assertNotNull(loaded.get(1));
    assertNotNull(loaded.get(2));
    assertNull(loaded.get(3));
    // The icon that came from the server is written under icons/ in the external files directory.
    assertTrue(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "icons/ride_code.png").length() > 0);
    server.stop();

    // a new process (empty cache, no server) finds the downloaded icon under icons/
    resetSingletons();
    loaded.clear();
    manager().loadIconData("ride_code.png", "5", listener);
    waitFor(() -> loaded.size() == 1);
    assertNotNull(loaded.get(0));
  }
}
