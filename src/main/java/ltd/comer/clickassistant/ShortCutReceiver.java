/*
 * A broadcast receiver whose onReceive does nothing with any received intent.
 */
package ltd.comer.clickassistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ShortCutReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
