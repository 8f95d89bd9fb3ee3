/*
 * Checks weather queries against the local stub from AppHarness, both from the main screen card
 * and from the pet's weather panel. It also checks the message that WeatherClient.failureMessage
 * gives for each kind of error. A query finishes off the main thread, so each test waits until the
 * button's original label can be found again before it checks results.
 */
package cn.zaltavik.doraemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class WeatherTest extends AppHarness {
    @Test public void mainScreenQueriesACityShowsSavesAndForwardsItToThePet() throws Exception {
        weatherStub();
        startPet("启动桌宠");
        EditText city = find(screen(), "例如：北京 / Beijing");
        click(screen(), "查询天气并展示");
        // An empty city is refused with a field error, and the status keeps its initial text.
        assertEquals("请输入城市", String.valueOf(city.getError()));
        assertEquals("尚未查询天气", weatherStatus().getText().toString());
        city.setText("beijing");
        click(screen(), "查询天气并展示");
        waitFor(() -> find(screen(), "查询天气并展示") != null);
        String shown = weatherStatus().getText().toString();
        // The status starts with the place line, and its fourth line holds the clothing advice.
        // The same text and the typed city are both saved.
        assertTrue(shown, shown.startsWith("北京 · 北京市 中国\n") && shown.split("\n")[3].startsWith("建议"));
        assertEquals(shown, store.prefs.getString("weather", ""));
        assertEquals("beijing", store.prefs.getString("weatherCity", ""));
        // A further start command to the running service puts the saved weather text into its
        // TextView window.
        handOn();
        assertEquals(shown, window(TextView.class).getText().toString());
        city.setText("Atlantis");
        click(screen(), "查询天气并展示");
        waitFor(() -> find(screen(), "查询天气并展示") != null);
        assertEquals("未找到城市，可尝试拼音名称", weatherStatus().getText().toString());
        // A city the stub does not know gives a not-found message and leaves the saved weather
        // unchanged.
        assertEquals(shown, store.prefs.getString("weather", ""));
    }

    @Test public void weatherPanelSavesItsResultAndShowsItBesideThePetOnlyForItsCity() throws Exception {
        weatherStub();
        startPet("启动桌宠");
        pet.openQuickMenu();
        click(panel(), "天气 · 修改城市");
        EditText city = find(panel(), "城市，例如：北京 / Beijing");
        click(panel(), "查询 / 刷新天气");
        assertEquals("请输入城市", String.valueOf(city.getError()));
        city.setText("成都");
        click(panel(), "查询 / 刷新天气");
        // The stored city is changed while the query is still running. The result then shows in
        // the panel, but "weather" is not saved.
        store.prefs.edit().putString("city", "别处").apply();
        waitFor(() -> find(panel(), "查询 / 刷新天气") != null);
        assertTrue(texts(panel()).stream().anyMatch(t -> t.startsWith("成都 · 四川省 中国\n")));
        assertFalse(store.prefs.contains("weather"));
        city.setText("上海");
        click(panel(), "查询 / 刷新天气");
        waitFor(() -> find(panel(), "查询 / 刷新天气") != null);
        String saved = store.prefs.getString("weather", "");
        assertTrue(saved, saved.startsWith("上海 · 上海市 中国\n") && texts(panel()).contains(saved));
        assertEquals("上海", store.prefs.getString("weatherCity", ""));
        city.setText("广州");
        click(panel(), "关闭面板，在桌宠旁显示结果");
        // Showing the result beside the pet is refused while the field's city differs from the
        // city last queried.
        assertTrue(texts(panel()).contains("请先查询当前城市，再展示查询结果。"));
        city.setText("上海");
        click(panel(), "关闭面板，在桌宠旁显示结果");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(saved, window(TextView.class).getText().toString());
    }

    @Test public void failuresGiveTheirMessages() throws Exception {
        weatherStub();
        // The extra path makes the stub answer 404, which becomes the HTTP message with its status
        // code.
        WeatherClient.geocodingAddress = weather.address() + "/missing";
        assertEquals("天气服务暂不可用（HTTP 404），请稍后重试。", message(() -> WeatherClient.fetch("北京")));
        // Blank input fails before any request is made.
        assertEquals("请先填写城市", message(() -> WeatherClient.fetch("  ")));
        weather.close();
        // With the stub closed the connection is refused, and the message names the exception's
        // simple class name.
        assertEquals("天气查询失败（ConnectException），请检查网络后重试。", message(() -> WeatherClient.fetch("北京")));
        assertEquals("无法连接天气服务地址，请检查网络或 DNS 后重试。", WeatherClient.failureMessage(new UnknownHostException()));
        assertEquals("天气服务连接超时，请稍后重试或切换网络。", WeatherClient.failureMessage(new SocketTimeoutException()));
        assertEquals("安全连接失败，请检查平板日期时间和网络后重试。", WeatherClient.failureMessage(new SSLException("x")));
        assertEquals("天气服务返回的数据不完整，请稍后重试。", WeatherClient.failureMessage(new JSONException("x")));
        assertEquals("天气查询失败（IOException），请检查网络后重试。", WeatherClient.failureMessage(new IOException()));
    }

    interface Query { String run() throws Exception; }

    /**
     * Turns a thrown exception into its user message. A query that succeeds returns "no failure: "
     * followed by its result, so the assertion fails and shows that result.
     */
    static String message(Query query) {
        try {
            return "no failure: " + query.run();
        } catch (Exception error) {
            return WeatherClient.failureMessage(error);
        }
    }
}
