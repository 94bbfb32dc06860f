/*
 * Walks the NFC position check that starts from the home screen. The check screen registers
 * foreground dispatch with the Ndef and NdefFormatable tech lists as soon as it is set up. Its
 * prompt can be closed by its button without ending the check, and a tag of any kind completes it.
 * The screen then finishes after a delay, and pausing releases the dispatch.
 */
package ltd.comer.clickassistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import ltd.comer.clickassistant.stubs.NfcTagStub;

public class CheckNFCActivityTest extends AppTestBase {
  @Test
  public void anyTagTouchedCompletesTheCheckAndClosesScreen() {
    // Declares the NFC feature so the check screen gets an adapter to register with.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    MainActivity main = launchMain().get();
    main.findViewById(R.id.mainCheckButtonPositionCl).performClick();
    // Robolectric only records started activities, so the check screen is built by hand from the
    // recorded intent.
    Intent intent = shadowOf(main).getNextStartedActivity();
    ActivityController<CheckNFCActivity> controller = Robolectric.buildActivity(CheckNFCActivity.class, intent).setup();
    CheckNFCActivity activity = controller.get();
    ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity));
    // Dispatch is already registered after setup, with the filter and tech lists that NFCUtil
    // builds.
    assertSame(activity, adapter.getEnabledActivity());
    assertTrue(adapter.getFilters()[0].matchAction(NfcAdapter.ACTION_TECH_DISCOVERED));
    assertArrayEquals(new String[][] {{Ndef.class.getName()}, {NdefFormatable.class.getName()}}, adapter.getTechLists());

    activity.findViewById(R.id.checkNFCPositionButtonCl).performClick();
    idleFor(50);
    assertEquals("请尝试在手机背面不同位置按下快捷按钮", promptAlert(activity));
    // Closing the prompt with its button removes it but leaves the check screen open.
    activity.getSupportFragmentManager().findFragmentByTag("nfc_fragment").getView()
        .findViewById(R.id.nfcButtonCl).performClick();
    idleFor(50);
    assertNull(activity.getSupportFragmentManager().findFragmentByTag("nfc_fragment"));
    assertFalse(activity.isFinishing());

    activity.findViewById(R.id.checkNFCPositionButtonCl).performClick();
    idleFor(50);
    // Even an UNSUPPORTED tag completes the check: a tag only has to arrive, it does not have to
    // be usable.
    controller.newIntent(new NfcTagStub(NfcTagStub.Kind.UNSUPPORTED).discoveredIntent());
    assertEquals("已完成检测", promptAlert(activity));
    // The screen finishes only after a delay, which 2100 ms outlasts.
    idleFor(2100);
    assertTrue(activity.isFinishing());
    // Pausing releases foreground dispatch, which the shadow records as the disabled activity.
    controller.pause();
    assertSame(activity, adapter.getDisabledActivity());
  }
}
