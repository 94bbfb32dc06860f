/*
 * Base activity for screens that write or confirm an NFC tag and that pass a location permission
 * request on to the search fragment. NFCUtil turns foreground dispatch on in onResume and off in
 * onPause, and discovered tags are handled in onNewIntent. beginWriteNFC or beginReadNFC shows the
 * NFC dialog and sets mNFCMode; a discovered tag is then written or simply accepted. confirmNFC
 * shows the subclass's onNFCFinish text, closes the dialog two seconds later, and the dialog's
 * dismiss result goes to onNFCDismiss.
 */
package ltd.comer.clickassistant;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;

import java.io.IOException;

import ltd.comer.clickassistant.util.NFCUtil;

public abstract class NFCAndLocationActivity extends AppCompatActivity implements FragmentResultListener {

    public static final String FRAGMENT_TAG_NFC = "nfc_fragment";
    public static final String REQUEST_KEY_FRAGMENT_ON_DISMISS = "on_dismiss";
    /**
     * Null when no write or read is pending, and then discovered tags are ignored; a WriteMode
     * holds the message to write.
     */
    private NFCMode mNFCMode;
    private ActivityResultLauncher<String> mLocationActivityResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores the device's default adapter in NFCUtil for the dispatch calls in onResume and
        // onPause.
        NFCUtil.setNfcAdapter(NfcAdapter.getDefaultAdapter(this));

        // 检测是否已允许定位
        mLocationActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            // The permission answer goes to the search fragment found by its tag; if that fragment
            // is no longer shown, the answer is dropped.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("search_fragment");
            if (fragment != null) {
                if (isGranted) {
                    ((SearchFragment) fragment).requestLocation();
                } else {
                    ((SearchFragment) fragment).requestLocationPermissionFail();
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);


        // Only ACTION_TECH_DISCOVERED intents are handled; other new intents pass through
        // untouched.
        boolean discovered = NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction());

        if (discovered) {
            if (mNFCMode == null) {
                return;
            }
            if (mNFCMode instanceof ReadMode) {
                // Read mode accepts any tag as success without reading its contents.
                confirmNFC(true);
            } else {
                Tag nfcTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                Ndef ndef = Ndef.get(nfcTag);
                // A tag without NDEF is formatted, which writes the message as part of formatting;
                // a tag that is neither NDEF nor formatable fails.
                if (ndef == null) {

                    // 扫描不到ndef，说明NFC中未有数据，此时应以NdefFormatable格式化NFC
                    NdefFormatable ndefFormatable = NdefFormatable.get(nfcTag);
                    if (ndefFormatable != null) {
                        try {
                            ndefFormatable.connect();
                            ndefFormatable.format(((WriteMode) mNFCMode).ndefMessage); // 向nfc中写入ndefMessage数据
                            ndefFormatable.close();
                        } catch (IOException | FormatException e) {
                            e.printStackTrace();
                            closeQuietly(ndefFormatable);
                            confirmNFC(false);
                            return;
                        }
                        confirmNFC(true);
                    } else {
                        confirmNFC(false);
                    }

                } else {
                    // 写入数据
                    try {
                        ndef.connect();
                        // A read-only tag is closed and reported as a failure before any write is
                        // tried.
                        if (!ndef.isWritable()) {
                            ndef.close();
                            confirmNFC(false);
                            return;
                        }
                        ndef.writeNdefMessage(((WriteMode) mNFCMode).ndefMessage);
                        ndef.close();
                    } catch (IOException | FormatException e) {
                        e.printStackTrace();
                        closeQuietly(ndef);
                        confirmNFC(false);
                        return;
                    }
                    confirmNFC(true);
                }
            }

        }

    }

    @Override
    public void onResume() {
        super.onResume();
        NFCUtil.enableNfcForegroundDispatch(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        NFCUtil.disableNfcForegroundDispatch(this);
    }

    public void beginWriteNFC(Uri uri, String alert) {
        NFCFragment nfcFragment = NFCFragment.newInstance(alert);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // When the dialog reports its dismissal, the subclass hears whether the write worked, and
        // mNFCMode is cleared so that later tags are ignored.
        fragmentManager.setFragmentResultListener(REQUEST_KEY_FRAGMENT_ON_DISMISS, this, (requestKey, result) -> {
            onNFCDismiss(result.getBoolean("result", false));
            mNFCMode = null;
        });
        nfcFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_NFC);
        WriteMode writeMode = new WriteMode();
        // The URI record comes first because the system dispatches on the first record. The
        // application record ties the tag to this package. Without a URI the tag gets the empty
        // message, a single empty record.
        NdefRecord[] records = uri == null ? new NdefRecord[]{new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null)} : new NdefRecord[]{
                NdefRecord.createUri(uri),
                NdefRecord.createApplicationRecord(getPackageName())
        };
        writeMode.ndefMessage = new NdefMessage(records);
        // From here, each discovered tag is written with this message until the dismissal listener
        // clears the mode.
        mNFCMode = writeMode;
    }

    public void beginReadNFC(String alert) {
        NFCFragment nfcFragment = NFCFragment.newInstance(alert);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.setFragmentResultListener(REQUEST_KEY_FRAGMENT_ON_DISMISS, this, (requestKey, result) -> {
            onNFCDismiss(result.getBoolean("result", false));
        });
        nfcFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_NFC);
        mNFCMode = new ReadMode();
    }

    /**
     * Called by confirmNFC with the outcome; the returned text is shown in the dialog, and a
     * subclass can save data here.
     */
    abstract String onNFCFinish(boolean isSuccess);

    /**
     * Receives the dialog's "result" flag, false if absent, once the dialog is dismissed.
     */
    abstract void onNFCDismiss(boolean isSuccess);

    /**
     * Does nothing when the NFC dialog is not shown, so onNFCFinish runs only while it is. The
     * delayed close looks the fragment up again because it may already be dismissed during the
     * 2000 ms wait.
     */
    private void confirmNFC(boolean isSuccess) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_NFC);
        if (fragment != null) {
            ((NFCFragment) fragment).indicate(isSuccess, onNFCFinish(isSuccess));
            // 延迟关闭NFC提示框
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                Fragment fragment1 = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_NFC);
                if (fragment1 != null) {
                    ((NFCFragment) fragment1).dismiss();
                }
            }, 2000);
        }
    }

    /** Ends the tag connection left open by a failed write. */
    private static void closeQuietly(TagTechnology tagTechnology) {
        try {
            tagTechnology.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
        // This key asks for fine location; the answer comes back in
        // mLocationActivityResultLauncher's callback set up in onCreate.
        if (requestKey.equals("request_location")) {
            mLocationActivityResultLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    /**
     * Marker type for the pending NFC operation; onNewIntent tells read from write with
     * instanceof.
     */
    private static class NFCMode {
    }

    private static class WriteMode extends NFCMode {
        NdefMessage ndefMessage;
    }

    private static class ReadMode extends NFCMode {
    }
}
