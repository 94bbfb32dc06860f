/*
 * Tests the action search sheet opened from the main screen: its flat list of area headers and
 * actions, the check mark on the saved action, query highlighting and scrolling, and the location
 * line. That line asks for permission, reverse-geocodes the last known location and places a
 * recommendation block for the found province or city on top. Geocoder is replaced by
 * GeocoderShadow, whose static place field a test sets before each tap on the location line.
 * locationAt prepares the permission, the providers and a fixed location.
 */
package ltd.comer.clickassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Registering the shadow for the whole class routes every Geocoder lookup by the fragment into
 * GeocoderShadow.
 */
@Config(shadows = SearchFragmentTest.GeocoderShadow.class)
public class SearchFragmentTest extends AppTestBase {
  /** The reverse geocoder's answer: a province and city, or null for a failure. */
  @Implements(Geocoder.class)
  public static class GeocoderShadow {
    /**
     * Holds a province and a city, and the city may be null. Because the field is static, its
     * value carries over until a test sets it again.
     */
    static String[] place;

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
      if (place == null) throw new IOException("geocoder failed");
      Address address = new Address(Locale.CHINA);
      address.setAdminArea(place[0]);
      address.setLocality(place[1]);
      return Collections.singletonList(address);
    }
  }

  /**
   * Collects the texts of rows 0 to count minus 1, in adapter order.
   */
  private static List<String> rows(RecyclerView rv, int count) {
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < count; i++) rows.add(rowText(rv, i));
    return rows;
  }

  /**
   * Grants fine location, enables location and the network provider, and sets a fixed last known
   * network location and the geocoder answer. The returned shadow lets a test disable providers
   * later.
   */
  private static ShadowLocationManager locationAt(MainActivity activity, String... place) {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    ShadowLocationManager locationManager = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    locationManager.setLocationEnabled(true);
    locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    Location location = new Location(LocationManager.NETWORK_PROVIDER);
    location.setLatitude(22.54);
    location.setLongitude(114.06);
    locationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    GeocoderShadow.place = place;
    return locationManager;
  }

  /** Taps the location line and waits for its text. */
  private static void tapLocation(MainActivity activity, String expected) {
    SearchFragment fragment = (SearchFragment) activity.getSupportFragmentManager().findFragmentByTag("search_fragment");
    fragment.getView().findViewById(R.id.locationTapView).performClick();
    TextView locationTv = fragment.getView().findViewById(R.id.locationTv);
    // The text changes only after the asynchronous lookup, so the method polls until it equals the
    // expected string.
    waitFor(() -> locationTv.getText().toString().equals(expected));
  }

  @Test
  public void listIsGroupedByAreaInPinyinOrderAndMarksSavedAction() {
    // Saving 粤省事 as the single-mode action makes its row show the check mark.
    manager().saveSingleModeAction(action("粤省事"));
    MainActivity activity = launchMain().get();
    openSearch(activity, R.id.mainSingleModeContainerCl);
    RecyclerView rv = searchRv(activity);
    // Headers and actions share one list: 4 headers plus 10 actions give 14 rows, with 通用 first,
    // then 全国, then 北京市 before 广东省.
    assertEquals(Arrays.asList("通用", "微信扫一扫", "云闪付乘车码", "支付宝扫一扫", "全国", "乘车码", "国家政务服务平台",
        "北京市", "北京一卡通", "广东省", "广州地铁乘车码", "南网在线", "深圳地铁乘车码", "粤省事"), rows(rv, rv.getAdapter().getItemCount()));
    assertEquals(View.VISIBLE, searchRow(activity, "粤省事").itemView.findViewById(R.id.searchCheckIv).getVisibility());
    assertEquals(View.INVISIBLE, searchRow(activity, "南网在线").itemView.findViewById(R.id.searchCheckIv).getVisibility());
    // an unchanged single action sends no result when the list loads
    assertNull(activity.getSupportFragmentManager().findFragmentByTag("nfc_fragment"));

    // a sheet closed before its list arrives leaves the loader working for the next one
    CountDownLatch gate = new CountDownLatch(1);
    // Queues a load whose callback blocks on the latch, so later loads wait behind it. Two sheets
    // are opened and dismissed meanwhile, and after countDown releases the latch, a third sheet
    // must still open with its list.
    manager().loadLocalData(data -> {
      try {
        gate.await();
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    });
    ((SearchFragment) activity.getSupportFragmentManager().findFragmentByTag("search_fragment")).dismiss();
    idleFor(100);
    activity.findViewById(R.id.mainSingleModeContainerCl).performClick();
    idleFor(100);
    ((SearchFragment) activity.getSupportFragmentManager().findFragmentByTag("search_fragment")).dismiss();
    idleFor(100);
    gate.countDown();
    openSearch(activity, R.id.mainSingleModeContainerCl);
  }

  @Test
  public void typingHighlightsAndScrollsToPrefixMatchBeforeContainsMatch() {
    MainActivity activity = launchMain().get();
    openSearch(activity, R.id.mainSingleModeContainerCl);
    RecyclerView rv = searchRv(activity);
    LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
    SearchView searchView = activity.getSupportFragmentManager().findFragmentByTag("search_fragment")
        .getView().findViewById(R.id.searchBarView);
    // The test first scrolls to the bottom so that the jump caused by the query is visible in the
    // first visible position.
    rv.scrollToPosition(13);
    idleFor(50);
    // 云闪付乘车码 (2) contains 乘车, 乘车码 (5) starts with it
    searchView.setQuery("乘车", false);
    idleFor(50);
    // The prefix match 乘车码 at row 5 must win over the contains match at row 2.
    assertEquals(5, layoutManager.findFirstVisibleItemPosition());
    CharSequence name = ((TextView) rv.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.searchNameTv)).getText();
    // The matched part of row 5's name carries two ForegroundColorSpan objects.
    assertEquals(2, ((Spanned) name).getSpans(0, name.length(), ForegroundColorSpan.class).length);
    rv.scrollToPosition(0);
    idleFor(50);
    // Starting from the top, 地铁 first matches 广州地铁乘车码 at row 10, which the scroll brings into view
    // as the last visible row.
    searchView.setQuery("地铁", false);
    idleFor(50);
    assertEquals(10, layoutManager.findLastVisibleItemPosition());
  }

  @Test
  public void locationPermissionIsAskedThenLocatedCityRecommends() {
    MainActivity activity = launchMain().get();
    openSearch(activity, R.id.mainSingleModeContainerCl);
    // Opening the sheet asks for location permission after a delay, hence the long idle before the
    // request is read.
    idleFor(500);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
    // A denial leaves a message on the location line instead of a place.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});
    idleFor(50);
    TextView locationTv = activity.getSupportFragmentManager().findFragmentByTag("search_fragment")
        .getView().findViewById(R.id.locationTv);
    assertEquals("请前往应用管理打开位置权限", locationTv.getText().toString());

    // Once locationAt grants permission, a tap locates again and puts the Shenzhen block on top:
    // the header, the city action, the province action, then 通用.
    locationAt(activity, "广东省", "深圳市");
    tapLocation(activity, "位置：广东省-深圳市");
    assertEquals(Arrays.asList("推荐", "深圳地铁乘车码", "粤省事", "通用"), rows(searchRv(activity), 4));
  }

  @Test
  public void recommendBlockFollowsLocationAndFailuresAreShown() {
    MainActivity activity = launchMain().get();
    ShadowLocationManager locationManager = locationAt(activity, "广东省", "广州市");
    openSearch(activity, R.id.mainSingleModeContainerCl);
    idleFor(500);
    TextView locationTv = activity.getSupportFragmentManager().findFragmentByTag("search_fragment")
        .getView().findViewById(R.id.locationTv);
    // Permission is already granted here, so opening the sheet locates without a tap.
    waitFor(() -> locationTv.getText().toString().equals("位置：广东省-广州市"));
    RecyclerView rv = searchRv(activity);
    assertEquals(Arrays.asList("推荐", "广州地铁乘车码", "粤省事", "通用"), rows(rv, 4));
    GeocoderShadow.place = new String[] {"北京市", "北京市"};
    tapLocation(activity, "位置：北京市-北京市");
    assertEquals(Arrays.asList("推荐", "北京一卡通", "通用"), rows(rv, 3));
    // 16 rows: the usual 14, plus the 推荐 header and the one Beijing action.
    assertEquals(16, rv.getAdapter().getItemCount());
    GeocoderShadow.place = new String[] {"广东省", "深圳市"};
    tapLocation(activity, "位置：广东省-深圳市");
    assertEquals(Arrays.asList("推荐", "深圳地铁乘车码", "粤省事", "通用"), rows(rv, 4));
    // the search scrolls to the match in the sections below the block
    ((SearchView) activity.getSupportFragmentManager().findFragmentByTag("search_fragment").getView()
        .findViewById(R.id.searchBarView)).setQuery("地铁", false);
    idleFor(50);
    // The three-row block pushes 广州地铁乘车码 from row 10 to row 13, and the search scrolls to it
    // rather than to the block's copy at row 1.
    assertEquals(13, ((LinearLayoutManager) rv.getLayoutManager()).findLastVisibleItemPosition());
    // With no city, the line shows only the province, and the block holds only the province-level
    // action.
    GeocoderShadow.place = new String[] {"广东省", null};
    tapLocation(activity, "位置：广东省");
    assertEquals(Arrays.asList("推荐", "粤省事", "通用"), rows(rv, 3));
    // An area with no actions produces no block, so 通用 is first again and the count returns to 14.
    GeocoderShadow.place = new String[] {"上海市", "上海市"};
    tapLocation(activity, "位置：上海市-上海市");
    assertEquals("通用", rowText(rv, 0));
    assertEquals(14, rv.getAdapter().getItemCount());

    // A geocoder failure and then disabled providers each show their own text, while the sheet
    // stays open and keeps its list.
    GeocoderShadow.place = null;
    tapLocation(activity, "获取位置失败");
    locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    tapLocation(activity, "定位服务已禁用");
    assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("search_fragment"));
    assertTrue(rv.getAdapter().getItemCount() > 0);
  }
}
