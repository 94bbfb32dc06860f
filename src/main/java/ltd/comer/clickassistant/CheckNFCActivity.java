/*
 * Lets the user find where on the phone the shortcut button's NFC tag is read. A blinking
 * indicator runs until the user taps the button that starts an NFC read, and the screen closes
 * only after a successful read.
 */
package ltd.comer.clickassistant;

import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class CheckNFCActivity extends NFCAndLocationActivity {


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_check_nfc);

    AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
    // Reverse mode with infinite repeats fades the indicator in and out every 750 ms, with no end.
    alphaAnimation.setRepeatMode(Animation.REVERSE);
    alphaAnimation.setRepeatCount(Animation.INFINITE);
    alphaAnimation.setDuration(750);
    findViewById(R.id.checkNFCIndicateIv).startAnimation(alphaAnimation);

    findViewById(R.id.checkNFCPositionButtonCl).setOnClickListener(v -> beginReadNFC("请尝试在手机背面不同位置按下快捷按钮"));
  }

  @Override
  String onNFCFinish(boolean isSuccess) {
    return isSuccess ? "已完成检测" : "检测失败，请返回重试";
  }

  @Override
  void onNFCDismiss(boolean isSuccess) {
    if (!isSuccess) {
      // On failure the screen stays open so the user can try again.
      return;
    }
    finish();
  }

}
