package cn.zaltavik.doraemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

public class MainScreenTest extends AppHarness {
    @Test public void mainScreenShowsEveryCard() {
        open();
        // containsAll ignores order and extra texts, and only shown TextViews are collected.
        assertTrue(texts(screen()).containsAll(Arrays.asList("把哆啦A梦请到屏幕上", "启动诊断", "大小与空闲动作",
                "口袋道具 · 掏出后自动触发", "我的台词", "待办事项", "今日天气与穿搭", "作者与交流群", "平板使用提示")));
    }

    @Test public void startWithPermissionRunsInForegroundWithItsOverlayWindows() {
        startPet("启动桌宠");
        assertTrue(PetService.running);
        Notification notification = shadowOf(pet).getLastForegroundNotification();
        assertEquals("停止桌宠", notification.actions[0].title.toString());
        assertEquals("cn.zaltavik.doraemon:drawable/pet_icon",
                pet.getResources().getResourceName(notification.getSmallIcon().getResId()));
        // Counting by window type leaves out dialogs and any other non-overlay windows; starting
        // must add four overlays.
        long overlays = windows().stream().filter(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type
                == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY).count();
        assertEquals(4, overlays);
        // Starting also asks for POST_NOTIFICATIONS and records "askedNotification" in the store.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(screenRun.get()).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(store.prefs.getBoolean("askedNotification", false));
    }

    @Test public void withoutPermissionOpensItsSettingsAndStartsOnReturnWithTheGrant() {
        ShadowSettings.setCanDrawOverlays(false);
        open();
        click(screen(), "启动桌宠");
        // Without the grant, the tap opens the system overlay settings and sends no service
        // intent.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedService());
        ShadowSettings.setCanDrawOverlays(true);
        // recreate takes the activity through its lifecycle again, as when it comes back from
        // settings. It now sees the grant and sends the start intent that handOn picks up.
        screenRun.recreate();
        handOn();
        assertTrue(PetService.running);
    }

    @Test public void stopButtonAndNotificationActionEndThePet() throws Exception {
        startPet("启动桌宠");
        click(screen(), "停止桌宠");
        // The button only asks the system to stop the service, so the service is destroyed
        // explicitly to run its teardown.
        assertEquals(PetService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        petRun.destroy();
        assertFalse(PetService.running);
        assertNull(window(PetView.class));
        // Clearing petRun makes the next handOn build a new controller and therefore a fresh
        // service.
        petRun = null;
        startPet("启动桌宠");
        // Sending the notification action's PendingIntent produces a service intent, which handOn
        // delivers; the service then stops itself.
        shadowOf(pet).getLastForegroundNotification().actions[0].actionIntent.send();
        handOn();
        assertTrue(shadowOf(pet).isStoppedBySelf());
    }

    @Test public void failedStartIsRecordedShownCopiedAndClearedByTheNextStart() {
        open();
        click(screen(), "启动桌宠");
        // The permission is withdrawn after the tap but before the service starts, so the start
        // fails at the foreground-service stage and records the failure.
        ShadowSettings.setCanDrawOverlays(false);
        handOn();
        assertFalse(PetService.running);
        String shown = texts(screen()).stream().filter(t -> t.startsWith("启动阶段：")).findFirst().orElse("");
        assertTrue(shown, shown.startsWith("启动阶段：启动前台服务\n设备：") && shown.contains("悬浮窗：未授权")
                && shown.contains("SecurityException: 系统未授予悬浮窗权限"));
        click(screen(), "复制启动诊断");
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals(shown, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The failed service is dropped so that the next start builds a new one. A successful
        // start removes "startupFailure", and the card shows its empty-state text.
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

    @Test public void sizeSliderResizesThePetAndAutoPlayPicksAGadgetWhenIdle() {
        startPet("启动桌宠");
        // The slider is the third child in the row of its label, and the label shows the default
        // width of 120.
        SeekBar slider = (SeekBar) ((ViewGroup) find(screen(), "桌宠宽度：120 dp").getParent()).getChildAt(2);
        // A press at 10% of the track must give a size between 72 and 120, and the pet's width
        // must follow it.
        press(slider, 0.1f, 0.5f);
        int size = store.size();
        assertTrue(size > 72 && size < 120);
        assertEquals(size, pet.petWidth, 0.5f);
        click(screen(), "空闲 45–90 秒后随机玩一个道具");
        assertTrue(store.autoPlay());
        // At 44 seconds, before the 45-second lower bound, the pet must still be idle.
        idle(44_000);
        assertEquals("idle", pet.action);
        // Steps one second at a time up to 91 seconds and stops as soon as a gadget is chosen.
        for (int second = 44; second <= 91 && pet.gadgetIndex < 0; second++) idle(1000);
        assertTrue(pet.gadgetIndex >= 0);
    }

    @Test public void gadgetButtonsStartThePetWithTheirGadget() {
        List<PetStore.Todo> todos = new ArrayList<>(Arrays.asList(new PetStore.Todo("已完成"),
                new PetStore.Todo("不展示"), new PetStore.Todo("喝水"), new PetStore.Todo("散步")));
        todos.get(0).done = true;
        todos.get(1).visible = false;
        store.saveTodos(todos);
        // Each startPet reuses the same activity and service, so every gadget button sends a new
        // start command to the running pet.
        for (int i = 0; i < PetView.GADGET_KEYS.length; i++) {
            startPet(PetView.GADGET_NAMES[i]);
            assertTrue(shadowOf(screenRun.get()).isTaskMovedToBack());
            assertEquals(PetView.GADGET_KEYS[i], pet.action);
            assertEquals(i, pet.gadgetIndex);
            if (i == 3) assertEquals("记忆面包提醒你：喝水", bubble());
        }
    }

    @Test public void phrasesAreSavedTrimmedAndSpokenInTurnByTapsOnTheHead() {
        startPet("启动桌宠");
        EditText editor = find(screen(), "每行一句台词");
        editor.setText("  ");
        click(screen(), "保存台词");
        // Blank input is refused with an error on the field, and nothing is saved.
        assertEquals("请至少输入一句台词", String.valueOf(editor.getError()));
        editor.setText("  第一句\n\n \n第二句 ");
        click(screen(), "保存台词");
        // Only the whitespace around the whole text is trimmed; inner blank lines are stored as
        // typed.
        assertEquals("第一句\n\n \n第二句", store.phrases());
        PetView view = window(PetView.class);
        // Taps at 20% of the height speak the lines in turn, and the blank lines are skipped
        // between them.
        tap(view, 0.5f, 0.2f);
        assertEquals("第一句", bubble());
        tap(view, 0.5f, 0.2f);
        assertEquals("第二句", bubble());
        editor.setText("新台词\n再一句\n第三句");
        click(screen(), "保存台词");
        // After new phrases are saved, the turn starts again from the first line.
        tap(view, 0.5f, 0.2f);
        assertEquals("新台词", bubble());
    }

    @Test public void todosAreAddedEditedTickedAndDeletedAndShownBesideThePet() {
        startPet("启动桌宠");
        click(screen(), "＋ 添加一条待办");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText text = find(dialog.getWindow().getDecorView(), "待办内容");
        // With empty text, the positive button sets an error and leaves the dialog open.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("内容不能为空", String.valueOf(text.getError()));
        assertTrue(dialog.isShowing());
        text.setText("买牛奶");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        click(screen(), "编辑");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), "买牛奶")).setText("买酸奶");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // Clicking the item's text marks it done, and clicking "展示" turns its display off.
        click(screen(), "买酸奶");
        click(screen(), "展示");
        PetStore.Todo todo = store.todos().get(0);
        assertTrue("买酸奶".equals(todo.text) && todo.done && !todo.visible);
        ScrollView panel = window(ScrollView.class);
        click(screen(), "在桌宠旁边透明展示待办");
        assertEquals(View.VISIBLE, panel.getVisibility());
        click(screen(), "在桌宠旁边透明展示待办");
        assertEquals(View.GONE, panel.getVisibility());
        click(screen(), "编辑");
        // The neutral button of the edit dialog opens a delete confirmation, whose positive button
        // deletes the item.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("删除这条待办？"));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(store.todos().isEmpty());
        assertTrue(texts(screen()).contains("还没有待办，添加后可逐条选择是否展示。"));
    }

    /**
     * An overload of the View-based press: it clicks a dialog button, then runs due main-thread
     * tasks.
     */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle(0);
    }
}
