package ltd.comer.clickassistant.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Build;

/**
 * Foreground dispatch of NFC tags to the activity in front, as ACTION_TECH_DISCOVERED for Ndef and
 * NdefFormatable tags. Without an adapter (no NFC on the device) every call does nothing.
 */
public class NFCUtil
{
    private static NfcAdapter mNfcAdapter;

    public static void setNfcAdapter(NfcAdapter nfcAdapter)
    {
        mNfcAdapter = nfcAdapter;
    }

    public static void enableNfcForegroundDispatch(Activity activity)
    {
        if (mNfcAdapter == null) return;
        // The tag arrives through onNewIntent of the same activity instance
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The system fills in the tag extras, so the intent must stay mutable
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, flags);
        IntentFilter[] filters = {new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)};
        String[][] techLists = {{Ndef.class.getName()}, {NdefFormatable.class.getName()}};
        mNfcAdapter.enableForegroundDispatch(activity, pendingIntent, filters, techLists);
    }

    public static void disableNfcForegroundDispatch(Activity activity)
    {
        if (mNfcAdapter == null) return;
        mNfcAdapter.disableForegroundDispatch(activity);
    }
}
