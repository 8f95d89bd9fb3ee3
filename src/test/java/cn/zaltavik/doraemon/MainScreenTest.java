package cn.zaltavik.doraemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Intent;
import android.provider.Settings;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;

public class MainScreenTest extends AppHarness {
    @Test public void mainScreenShowsEveryCard() {
        open();
        assertTrue(texts(screen()).containsAll(Arrays.asList("把哆啦A梦请到屏幕上", "启动诊断", "大小与空闲动作",
                "口袋道具 · 掏出后自动触发", "我的台词", "待办事项", "今日天气与穿搭", "作者与交流群", "平板使用提示")));
    }

    @Test public void startWithPermissionRunsInForegroundWithItsOverlayWindows() {
        startPet("启动桌宠");
        assertTrue(PetService.running);
        Notification notification = shadowOf(pet).getLastForegroundNotification();
        assertEquals("停止桌宠", notification.actions[0].title.toString());
        long overlays = windows().stream().filter(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type
                == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY).count();
        assertEquals(4, overlays);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(screenRun.get()).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(store.prefs.getBoolean("askedNotification", false));
    }

    @Test public void withoutPermissionOpensItsSettingsAndStartsOnReturnWithTheGrant() {
        ShadowSettings.setCanDrawOverlays(false);
        open();
        click(screen(), "启动桌宠");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedService());
        ShadowSettings.setCanDrawOverlays(true);
        screenRun.recreate();
        handOn();
        assertTrue(PetService.running);
    }

    @Test public void stopButtonAndNotificationActionEndThePet() throws Exception {
        startPet("启动桌宠");
        click(screen(), "停止桌宠");
        assertEquals(PetService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        petRun.destroy();
        assertFalse(PetService.running);
        assertNull(window(PetView.class));
        petRun = null;
        startPet("启动桌宠");
        shadowOf(pet).getLastForegroundNotification().actions[0].actionIntent.send();
        handOn();
        assertTrue(shadowOf(pet).isStoppedBySelf());
    }

    @Test public void failedStartIsRecordedShownCopiedAndClearedByTheNextStart() {
        open();
        click(screen(), "启动桌宠");
        ShadowSettings.setCanDrawOverlays(false);
        handOn();
        assertFalse(PetService.running);
        String shown = texts(screen()).stream().filter(t -> t.startsWith("启动阶段：")).findFirst().orElse("");
        assertTrue(shown, shown.startsWith("启动阶段：启动前台服务\n设备：") && shown.contains("悬浮窗：未授权")
                && shown.contains("SecurityException: 系统未授予悬浮窗权限"));
        click(screen(), "复制启动诊断");
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals(shown, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        petRun.destroy();
        petRun = null;
        ShadowSettings.setCanDrawOverlays(true);
        startPet("启动桌宠");
        assertTrue(PetService.running);
        assertFalse(store.prefs.contains("startupFailure"));
        assertTrue(texts(screen()).contains("暂无启动错误记录"));
    }

    @Test public void authorCardOpensTheAuthorScreen() {
        open();
        click(screen(), "看看抖音 · 加入交流群");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthorActivity.class.getName(), intent.getComponent().getClassName());
        List<String> shown = texts(Robolectric.buildActivity(AuthorActivity.class, intent).setup().get().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("示例作者"));
    }

    @Test public void tabletTipsOpenThisAppsDetails() {
        open();
        click(screen(), "打开应用信息");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:cn.zaltavik.doraemon", intent.getDataString());
    }
}
