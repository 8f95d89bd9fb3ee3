package cn.zaltavik.doraemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.SeekBar;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

public class PetTest extends AppHarness {
    PetView view;

    /**
     * Keeps the pet window in the field so the gesture helpers act on it.
     */
    PetView startPet() {
        startPet("启动桌宠");
        return view = window(PetView.class);
    }

    static String title() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A panel's title is the first shown text of the latest dialog, or "" when no dialog is
        // showing.
        return dialog != null && dialog.isShowing() ? texts(panel()).get(0) : "";
    }

    void longPress(float fx, float fy) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, fx, fy);
        // Holding for 700 ms passes the long-press timeout before the lift.
        idle(700);
        touch(view, down, MotionEvent.ACTION_UP, fx, fy);
        idle(400);
    }

    void doubleTap(float fx, float fy) {
        // Two instant presses 100 ms apart fall within the double-tap window.
        press(view, fx, fy);
        idle(100);
        press(view, fx, fy);
        idle(0);
    }

    @Test public void gesturesOpenPanelsSpeakJumpAndDragThePetToAPlaceTheNextStartRestores() {
        startPet();
        // A single tap on the pocket opens the pocket panel; the same tap on the head speaks the
        // first phrase.
        tap(view, 0.5f, 0.75f);
        assertEquals("四次元口袋", title());
        ShadowDialog.getLatestDialog().dismiss();
        tap(view, 0.5f, 0.2f);
        assertEquals(store.phrases().split("\n")[0], bubble());
        // A double tap on the head makes the pet jump, and one on the pocket opens the pocket
        // panel.
        doubleTap(0.5f, 0.2f);
        assertEquals("jump", pet.action);
        doubleTap(0.5f, 0.75f);
        assertEquals("四次元口袋", title());
        longPress(0.5f, 0.2f);
        assertEquals("哆啦A梦快捷菜单", title());
        ShadowDialog.getLatestDialog().dismiss();
        long down = SystemClock.uptimeMillis();
        float startX = pet.baseX;
        touch(view, down, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        // Moving half the view width to the left starts a drag and turns the pet to face left.
        touch(view, down, MotionEvent.ACTION_MOVE, 0f, 0.5f);
        assertTrue(view.dragging && view.facingLeft);
        touch(view, down, MotionEvent.ACTION_UP, 0f, 0.5f);
        // baseX must move by exactly the finger's travel: on a view 200 px wide, dragging from 0.5
        // to 0 moves it 100 px left.
        float movedX = startX - view.getWidth() * 0.5f;
        assertEquals(movedX, pet.baseX, 0.5f);
        // The pet comes back at the dragged position after a new service starts, so the position
        // outlives the service.
        petRun.destroy();
        petRun = null;
        startPet();
        assertEquals(movedX, pet.baseX, 0.5f);
    }

    @Test public void todoPanelBesideThePetTicksEditsAndAdds() {
        List<PetStore.Todo> todos = Arrays.asList(new PetStore.Todo("浇花"), new PetStore.Todo("不展示"));
        todos.get(1).visible = false;
        store.saveTodos(todos);
        store.prefs.edit().putBoolean("showTodos", true).apply();
        startPet();
        ScrollView panel = window(ScrollView.class);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(Arrays.asList("待办事项  ＋ 添加 / 编辑", "☐ 浇花"), texts(panel));
        click(panel, "☐ 浇花");
        assertTrue(store.todos().get(0).done);
        // A long click on an item opens its edit panel, and clicking the header opens the list
        // panel.
        find(panel, "☑ 浇花").performLongClick();
        idle(0);
        assertEquals("编辑待办", title());
        click(panel, "待办事项  ＋ 添加 / 编辑");
        assertEquals("待办事项", title());
        todos.get(0).visible = false;
        store.saveTodos(todos);
        click(panel, "暂无展示条目，点此添加");
        assertEquals("添加待办", title());
    }

    @Test public void screenOffHidesThePetAndClosesPanelsUnlockBringsItBackAndRotationKeepsItsPlace() {
        startPet();
        longPress(0.5f, 0.2f);
        PowerManager power = app.getSystemService(PowerManager.class);
        // With the screen non-interactive, SCREEN_OFF hides the pet and closes the open quick
        // menu. USER_PRESENT with the screen interactive shows the pet again.
        shadowOf(power).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        assertEquals(View.GONE, view.getVisibility());
        assertEquals("", title());
        shadowOf(power).setIsInteractive(true);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle(0);
        assertEquals(View.VISIBLE, view.getVisibility());
        // The position is kept as a fraction of the free width. With baseX 300, a screen of 1080
        // and a pet of 360, the fraction is 300 / 720 ≈ 0.417, and after rotation baseX must be
        // the same fraction of the new free width.
        float relative = pet.baseX / (pet.screenWidth() - pet.petWidth);
        float width = pet.screenWidth();
        RuntimeEnvironment.setQualifiers("+land");
        // The service is given the new configuration by a direct call.
        pet.onConfigurationChanged(app.getResources().getConfiguration());
        assertTrue(pet.screenWidth() != width);
        assertEquals(relative, pet.baseX / (pet.screenWidth() - pet.petWidth), 0.01f);
    }

    @Test public void withdrawnOverlayPermissionEndsThePet() {
        startPet();
        ShadowSettings.setCanDrawOverlays(false);
        // Allows 200 ms for the service to notice the withdrawn grant and stop itself.
        idle(200);
        assertTrue(shadowOf(pet).isStoppedBySelf());
    }

    @Test public void quickMenuItemsOpenTheirPanelsScreensOrStop() {
        startPet();
        longPress(0.5f, 0.2f);
        // Each pair gives a menu item and the title of the panel it opens.
        String[][] items = {{"口袋里的五种道具", "四次元口袋"}, {"天气 · 修改城市", "天气与穿搭"},
                {"待办 · 添加与编辑", "待办事项"}, {"桌宠大小", "桌宠大小"}};
        for (String[] item : items) {
            pet.openQuickMenu();
            click(panel(), item[0]);
            assertEquals(item[1], title());
        }
        pet.openQuickMenu();
        click(panel(), "作者与交流群");
        assertEquals(AuthorActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        pet.openQuickMenu();
        click(panel(), "完整设置");
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        pet.openQuickMenu();
        click(panel(), "停止桌宠");
        assertTrue(shadowOf(pet).isStoppedBySelf());
    }

    @Test public void gadgetPanelPlaysTheChosenGadgetAndSizePanelResizesThePet() {
        startPet();
        pet.openPocket();
        // Choosing a gadget closes the panel and starts that gadget's action.
        click(panel(), "时光机");
        assertEquals("", title());
        assertEquals("time_machine", pet.action);
        pet.openQuickMenu();
        click(panel(), "桌宠大小");
        // In this panel the slider is the second child of its label's row.
        SeekBar slider = (SeekBar) ((android.view.ViewGroup) find(panel(), "120 dp").getParent()).getChildAt(1);
        press(slider, 0.95f, 0.5f);
        assertTrue(store.size() > 200);
        // The width is capped at 65% of the screen: a size of 230 on a screen width of 320 gives
        // min(230, 208) = 208.
        assertEquals(Math.min(store.size(), pet.screenWidth() * 0.65f), pet.petWidth, 0.5f);
        // Resizing also puts the pet back to idle.
        assertEquals("idle", pet.action);
    }

    @Test public void todoPanelsAddEditTickAndDeleteAfterAConfirm() {
        startPet();
        pet.openQuickMenu();
        click(panel(), "待办 · 添加与编辑");
        click(panel(), "＋ 添加待办");
        assertTrue(((CheckBox) find(panel(), "在桌宠旁展示这一条")).isChecked());
        click(panel(), "保存");
        assertEquals("请输入待办内容", String.valueOf(((EditText) find(panel(), "输入待办内容")).getError()));
        ((EditText) find(panel(), "输入待办内容")).setText("写作业");
        click(panel(), "保存");
        assertEquals("待办事项", title());
        assertTrue(store.showTodos());
        click(panel(), "写作业");
        assertTrue(store.todos().get(0).done);
        click(panel(), "编辑 / 展示设置");
        ((EditText) find(panel(), "写作业")).setText("写完作业");
        click(panel(), "在桌宠旁展示这一条");
        click(panel(), "保存");
        PetStore.Todo todo = store.todos().get(0);
        assertTrue("写完作业".equals(todo.text) && !todo.visible && todo.done);
        click(panel(), "编辑 / 展示设置");
        click(panel(), "删除这条待办");
        assertEquals("删除待办？", title());
        // Cancelling the confirmation returns to the edit panel, not to the list.
        click(panel(), "取消");
        assertEquals("编辑待办", title());
        click(panel(), "删除这条待办");
        click(panel(), "确认删除");
        assertTrue(store.todos().isEmpty());
        assertEquals("待办事项", title());
    }

    @Test public void motionCurvesAndClothingAdvice() {
        assertEquals(0f, PetMotion.clamp(5, 0, -10), 0f);
        // Jump offsets for a scale of 100: 0 at progress 0.1, -45 at 0.5, -5.4 at 0.9, and 0 again
        // at the end.
        assertEquals(0f, PetMotion.jump(0.1f, 100), 0f);
        assertEquals(-45f, PetMotion.jump(0.5f, 100), 0.01f);
        assertEquals(-5.4f, PetMotion.jump(0.9f, 100), 0.01f);
        assertEquals(0f, PetMotion.jump(1f, 100), 0.01f);
        int[] frames = new int[5];
        // Stepping progress by 0.01 must reach each of the five jump frames at least once.
        for (float p = 0; p <= 1; p += 0.01f) frames[PetMotion.jumpFrame(p)]++;
        for (int count : frames) assertTrue(count > 0);
        assertEquals(-80f, PetMotion.flight(0.5f, 100), 0.01f);
        assertEquals(-20f, PetMotion.recoil(0.5f, 100), 0.01f);
        assertEquals(0f, PetMotion.rewind(1f, 100), 0.01f);
        // The thresholds are checked at their edges: 9.9 against 10 and 26.9 against 27 for
        // temperature, 39 against 40 for the second value and 29.9 against 30 for the third. The
        // higher side of the last two adds the umbrella and wind advice.
        assertEquals("建议厚外套，注意保暖。", PetMotion.clothing(9.9f, 39, 29.9f));
        assertEquals("建议薄外套或长袖。", PetMotion.clothing(10, 0, 0));
        assertEquals("建议轻薄长袖或短袖。", PetMotion.clothing(26.9f, 0, 0));
        assertEquals("建议透气短袖，注意防晒补水。 带上雨伞。 风较大，注意防风。", PetMotion.clothing(27, 40, 30));
    }

    @Test public void pocketBoxAndSpriteFringe() {
        // On a 100 by 100 view, the pocket includes (22, 58) and (78, 92) but not x 21 or y 93. A
        // view of zero size has no pocket.
        assertTrue(PetTouch.isPocket(22, 58, 100, 100) && PetTouch.isPocket(78, 92, 100, 100));
        assertFalse(PetTouch.isPocket(21, 70, 100, 100) || PetTouch.isPocket(50, 93, 100, 100));
        assertFalse(PetTouch.isPocket(0, 0, 0, 0));
        // Only the first pixel must be cleared to 0. The transparent pixel with the same color
        // bits and the other two opaque pixels stay as they are.
        int[] pixels = {0xff8020a0, 0x008020a0, 0xff1e96e6, 0xffdc2828};
        SpritePixels.removeFringe(pixels);
        assertEquals(Arrays.asList(0, 0x008020a0, 0xff1e96e6, 0xffdc2828),
                Arrays.asList(pixels[0], pixels[1], pixels[2], pixels[3]));
    }
}
