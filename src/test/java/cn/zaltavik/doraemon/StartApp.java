package cn.zaltavik.doraemon;

import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import org.junit.Test;

/**
 * The start: runs the app under Robolectric, its host here, doing the system's part. The user has
 * granted the overlay permission (AppHarness), the launcher opens MainActivity, "启动桌宠" is tapped
 * and the service intent it sent is handed to PetService. Prints the main screen and the pet's
 * windows. The weather card reaches the local weather stand-in; cities given as
 * -Dcities=北京,Harbin are typed into it and queried one after another.
 */
public class StartApp extends AppHarness {
    @Test public void start() throws Exception {
        weatherStub();
        startPet("启动桌宠");
        System.out.println("== 主界面 ==");
        texts(screen()).forEach(System.out::println);
        System.out.println("== 桌宠悬浮窗 ==");
        for (View view : windows()) {
            WindowManager.LayoutParams at = (WindowManager.LayoutParams) view.getLayoutParams();
            if (at.type != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) continue;
            System.out.printf("%s type=%d size=%dx%d at=(%d,%d) %s%n", view.getClass().getSimpleName(), at.type,
                    at.width, at.height, at.x, at.y, view.getVisibility() == View.VISIBLE ? "visible" : "hidden");
        }
        for (String city : System.getProperty("cities", "").split(",")) {
            if (city.isBlank()) continue;
            ((EditText) find(screen(), "例如：北京 / Beijing")).setText(city);
            click(screen(), "查询天气并展示");
            waitFor(() -> find(screen(), "查询天气并展示") != null);
            System.out.println("== 天气：" + city + " ==\n" + weatherStatus().getText());
        }
    }
}
