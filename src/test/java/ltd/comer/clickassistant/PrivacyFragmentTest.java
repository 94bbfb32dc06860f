/*
 * Tests the privacy sheet and the SpanTextUtil helper that builds its links. The first test shows
 * the sheet twice, once for each button. Each time it checks that the two bracketed titles are
 * clickable, tinted and open their pages, and that the button's choice reaches a fragment-result
 * listener. It then checks that a shown sheet is restored after the activity is recreated. The
 * second test checks SpanTextUtil's index search, its handling of absent text and its response to
 * mismatched arrays.
 */
package ltd.comer.clickassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ltd.comer.clickassistant.util.SpanTextUtil;

public class PrivacyFragmentTest extends AppTestBase {
  @Test
  public void linksOpenPagesAndChoiceIsReported() throws Exception {
    ActivityController<MainActivity> controller = launchMain();
    MainActivity activity = controller.get();
    // Choices are recorded in arrival order: true for the check button and false for reject, as
    // the final assertion expects.
    List<Boolean> results = new ArrayList<>();
    activity.getSupportFragmentManager().setFragmentResultListener(PrivacyFragment.REQUEST_KEY_PRIVACY_FRAGMENT_ON_REJECT,
        activity, (key, bundle) -> results.add(bundle.getBoolean(PrivacyFragment.BUNDLE_KEY_RESULT)));
    for (int button : new int[] {R.id.privacyCheckButtonCl, R.id.privacyRejectButtonCl}) {
      PrivacyFragment.newInstance().show(activity.getSupportFragmentManager(), PrivacyFragment.FRAGMENT_TAG_PRIVACY);
      idleFor(50);
      PrivacyFragment sheet = (PrivacyFragment) activity.getSupportFragmentManager()
          .findFragmentByTag(PrivacyFragment.FRAGMENT_TAG_PRIVACY);
      TextView content = sheet.getView().findViewById(R.id.privacyContentTv);
      Spanned text = (Spanned) content.getText();
      // Exactly two clickable spans, each starting at the first occurrence of its title, in text
      // order.
      ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
      assertEquals(2, links.length);
      assertEquals(text.toString().indexOf("《服务协议》"), text.getSpanStart(links[0]));
      assertEquals(text.toString().indexOf("《隐私政策》"), text.getSpanStart(links[1]));
      ForegroundColorSpan[] tints = text.getSpans(0, text.length(), ForegroundColorSpan.class);
      // Only the first tint span's colour is compared with R.color.tint.
      assertEquals(activity.getColor(R.color.tint), tints[0].getForegroundColor());
      // Each link click starts a view intent; getNextStartedActivity consumes it, so the second
      // check sees only the second page.
      links[0].onClick(content);
      assertEquals("https://www.vendor.example/app/clickassistant/rule/agreement.html",
          shadowOf(activity).getNextStartedActivity().getDataString());
      links[1].onClick(content);
      assertEquals("https://www.vendor.example/app/clickassistant/rule/privacy.html",
          shadowOf(activity).getNextStartedActivity().getDataString());
      sheet.getView().findViewById(button).performClick();
      idleFor(50);
    }
    assertEquals(List.of(true, false), results);
    // the sheet comes back when the activity is recreated, e.g. rotated
    PrivacyFragment.newInstance().show(activity.getSupportFragmentManager(), PrivacyFragment.FRAGMENT_TAG_PRIVACY);
    idleFor(50);
    // recreate() destroys and rebuilds the activity, and the new fragment manager must still hold
    // the sheet under the same tag.
    assertNotNull(controller.recreate().get().getSupportFragmentManager().findFragmentByTag(PrivacyFragment.FRAGMENT_TAG_PRIVACY));
  }

  @Test
  public void spanTextUtilMarksFirstOccurrenceOnly() {
    TextView textView = new TextView(RuntimeEnvironment.getApplication());
    // The title occurs twice, but only the first start is returned: 2, because "同意" is two
    // characters long.
    assertEquals(Collections.singletonList(2), SpanTextUtil.getClickTextIndexes("同意《隐私政策》及《隐私政策》", "《隐私政策》"));
    textView.setText("没有链接");
    // With the target text absent, no movement method is set, so the view stays unclickable.
    SpanTextUtil.setClickListener(textView, "《隐私政策》", null);
    assertNull(textView.getMovementMethod());
    textView.setText("阅读《隐私政策》");
    ClickableSpan span = new ClickableSpan() {
      @Override
      public void onClick(android.view.View widget) {
      }
    };
    // With the text present, the given span object itself is attached at index 2, after the two
    // characters of "阅读", and a movement method is set so touches reach it.
    SpanTextUtil.setClickListener(textView, "《隐私政策》", span);
    Spanned text = (Spanned) textView.getText();
    assertSame(span, text.getSpans(0, text.length(), ClickableSpan.class)[0]);
    assertEquals(2, text.getSpanStart(span));
    assertNotNull(textView.getMovementMethod());
    // Two texts with one span must raise an AssertionError and leave the text unchanged; if the
    // mismatch were accepted, the IllegalStateException would escape the catch and fail the test.
    try {
      SpanTextUtil.setClickListeners(textView, new String[] {"a", "b"}, new ClickableSpan[] {span});
      throw new IllegalStateException("mismatched arrays accepted");
    } catch (AssertionError expected) {
      assertEquals("阅读《隐私政策》", textView.getText().toString());
    }
  }
}
