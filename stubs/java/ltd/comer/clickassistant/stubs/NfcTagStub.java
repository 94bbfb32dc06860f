package ltd.comer.clickassistant.stubs;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Stand-in for an NFC tag chip (a device, which Robolectric has none of). It is the tag's service
 * behind a real android.nfc.Tag, so the app's own Ndef / NdefFormatable calls run unchanged:
 * WRITABLE and READ_ONLY are Ndef tags, BLANK is only NdefFormatable (formatting makes it Ndef and
 * writes the message), UNSUPPORTED is neither. The chip keeps the last message written to it.
 */
public class NfcTagStub {
    public enum Kind { WRITABLE, READ_ONLY, BLANK, UNSUPPORTED }

    public final Tag tag;
    /** what the chip holds */
    public NdefMessage message;
    private boolean mNdef;

    public NfcTagStub(Kind kind) {
        mNdef = kind == Kind.WRITABLE || kind == Kind.READ_ONLY;
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
                new Class<?>[]{INfcTag.class}, (proxy, method, args) -> call(method, args));
        Bundle ndefExtras = new Bundle();
        ndefExtras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 1024);
        ndefExtras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, kind == Kind.READ_ONLY ? Ndef.NDEF_MODE_READ_ONLY : Ndef.NDEF_MODE_READ_WRITE);
        ndefExtras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        int tech = mNdef ? TagTechnology.NDEF : kind == Kind.BLANK ? TagTechnology.NDEF_FORMATABLE : TagTechnology.NFC_A;
        tag = new Tag(new byte[]{4, 1, 2, 3}, new int[]{tech}, new Bundle[]{mNdef ? ndefExtras : new Bundle()}, 1, 1L, service);
        // Robolectric's connect() only sets a flag; the chip side of the connection is this
        tag.setConnectedTechnology(tech);
    }

    /** the intent that foreground dispatch hands to the activity in front when the tag is touched */
    public Intent discoveredIntent() {
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    private Object call(Method method, Object[] args) {
        switch (method.getName()) {
            case "isNdef":
                return mNdef;
            case "ndefRead":
                return message;
            case "ndefWrite":
                message = (NdefMessage) args[1];
                return 0;
            case "formatNdef":
                mNdef = true;
                return 0;
            case "isPresent":
            case "isTagUpToDate":
                return true;
            default:
                Class<?> type = method.getReturnType();
                return type == boolean.class ? Boolean.FALSE : type == int.class ? (Object) 0 : null;
        }
    }
}
