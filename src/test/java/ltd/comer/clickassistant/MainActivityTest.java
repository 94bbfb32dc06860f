package ltd.comer.clickassistant;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {
  @Test
  public void homeScreenShowsInitTextWhenNothingSaved() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    TextView init = activity.findViewById(R.id.mainSingleModeInitTv);
    assertEquals(View.VISIBLE, init.getVisibility());
  }
}
