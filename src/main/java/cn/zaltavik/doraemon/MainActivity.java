/*
 * Builds the app's only settings screen in code and starts or controls the pet overlay service
 * from it. Each onResume rebuilds the whole view tree through buildPage, whose text, card, button
 * and input helpers append into the shared page layout. Settings are written straight into the
 * store's SharedPreferences, and the activity listens only for the startup-failure key while
 * resumed. Starting the pet goes through startPet, which first secures the overlay permission and
 * picks the start up again when the user returns from the system settings screen. Weather queries
 * run on a background thread and report back on the UI thread.
 */
package cn.zaltavik.doraemon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private PetStore store;
    private LinearLayout page;
    private LinearLayout todoList;
    private TextView startupStatus;
    private TextView weatherStatus;
    private Button weatherButton;
    /**
     * One worker thread, so weather queries run one at a time in the order they were submitted;
     * shutdownNow in onDestroy interrupts a fetch still in progress.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Kept across page rebuilds within this activity instance so a rebuilt weather button stays
     * disabled, but it is not written to the instance state bundle.
     */
    private boolean weatherBusy;
    /**
     * Set when startPet sends the user to the overlay permission screen; saved in the bundle so
     * the pending start survives activity recreation.
     */
    private boolean awaitingOverlay;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        store = new PetStore(this);
        if (state != null) awaitingOverlay = state.getBoolean("awaitingOverlay");
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        state.putBoolean("awaitingOverlay", awaitingOverlay);
        super.onSaveInstanceState(state);
    }

    @Override protected void onResume() {
        super.onResume();
        // The page is rebuilt on every resume so texts that depend on permissions or stored
        // values, such as the overlay hint on the start card, reflect any changes made in system
        // settings.
        buildPage();
        store.prefs.registerOnSharedPreferenceChangeListener(this);
        // The flag is cleared before starting so later resumes do not start the service again; the
        // resumed start never carries a gadget action.
        if (awaitingOverlay && Settings.canDrawOverlays(this)) {
            awaitingOverlay = false;
            startPet(null);
        }
    }

    @Override protected void onPause() {
        store.prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * startupStatus stays null until the first buildPage, and keys other than the failure record
     * are ignored.
     */
    @Override public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        if ("startupFailure".equals(key) && startupStatus != null) {
            startupStatus.setText(sp.getString("startupFailure",
                    "\u6682\u65e0\u542f\u52a8\u9519\u8bef\u8bb0\u5f55"));
        }
    }

    @Override protected void onDestroy() {
        network.shutdownNow();
        super.onDestroy();
    }

    /**
     * Converts density-independent pixels to rounded pixels, e.g. at density 2.0 dp(18) gives 36.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    private TextView text(String s, int sp) {
        TextView t = new TextView(this); t.setText(s); t.setTextSize(sp);
        t.setTextColor(Color.rgb(28, 51, 70)); t.setPadding(0, dp(6), 0, dp(6)); return t;
    }

    /**
     * Appends the new card to page, so buildPage must assign page before any card is created;
     * returns the card so callers can add rows beneath the bold title.
     */
    private LinearLayout card(String title) {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(18), dp(12), dp(18), dp(14));
        GradientDrawable bg = new GradientDrawable(); bg.setColor(Color.WHITE); bg.setCornerRadius(dp(18));
        box.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(14); page.addView(box, lp);
        TextView t = text(title, 19); t.setTypeface(null, android.graphics.Typeface.BOLD); box.addView(t);
        return box;
    }

    private Button button(LinearLayout parent, String label, View.OnClickListener l) {
        Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setOnClickListener(l);
        parent.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(50))); return b;
    }

    private EditText input(String value, String hint, int maxLength) {
        EditText e = new EditText(this); e.setText(value); e.setHint(hint); e.setTextSize(16);
        // Setting the filter array replaces any earlier filters, capping typed or pasted text at
        // maxLength characters.
        e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)}); return e;
    }

    private void buildPage() {
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        // Pads the scroll view by the system window insets so the cards clear the status and
        // navigation bars; with clipToPadding off, content can still scroll through the padded
        // area.
        scroll.setOnApplyWindowInsetsListener((v, ins) -> {
            v.setPadding(
                    ins.getSystemWindowInsetLeft(), ins.getSystemWindowInsetTop(),
                    ins.getSystemWindowInsetRight(), ins.getSystemWindowInsetBottom());
            return ins;
        });
        LinearLayout host = new LinearLayout(this); host.setGravity(Gravity.CENTER_HORIZONTAL);
        page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(18), dp(20), dp(18), dp(28));
        // On wide screens the column is capped at 680 dp and centred by the host's gravity, e.g. a
        // 1600 px screen at density 2 gives a 1360 px column.
        host.addView(page, new LinearLayout.LayoutParams(
                Math.min(getResources().getDisplayMetrics().widthPixels, dp(680)), LinearLayout.LayoutParams.WRAP_CONTENT));
        scroll.addView(host); setContentView(scroll);

        TextView title = text("\u54c6\u5566A\u68a6 \u00b7 \u53e3\u888b\u91cc\u7684\u966a\u4f34", 27);
        title.setTypeface(null, android.graphics.Typeface.BOLD); page.addView(title);
        page.addView(text("安卓平板 / 手机  ·  v1.3.0", 14));

        LinearLayout startCard = card("把哆啦A梦请到屏幕上");
        startCard.addView(text(Settings.canDrawOverlays(this)
                ? "悬浮窗已授权，可以启动。" : "首次启动需要允许“显示在其他应用上层”。", 15));
        button(startCard, "启动桌宠", v -> startPet(null));
        button(startCard, "停止桌宠", v -> {
            stopService(new Intent(this, PetService.class));
            Toast.makeText(this, "桌宠已停止", Toast.LENGTH_SHORT).show();
        });
        startCard.addView(text("点口袋：五种道具  ·  点头：台词\n双击头部：跳跃  ·  长按：快捷菜单\n快捷菜单可直接改天气、添加编辑待办。\n左右拖动：跑动姿态，松手原地待机。", 15));

        LinearLayout diag = card("启动诊断");
        startupStatus = text(store.prefs.getString("startupFailure",
                "暂无启动错误记录"), 13);
        startupStatus.setTextIsSelectable(true); diag.addView(startupStatus);
        button(diag, "复制启动诊断", v -> {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("桌宠启动诊断", startupStatus.getText()));
            Toast.makeText(this, "已复制，可以发给开发者排查",
                    Toast.LENGTH_SHORT).show();
        });

        LinearLayout set = card("大小与空闲动作");
        TextView sizeLabel = text("桌宠宽度：" + store.size() + " dp", 15); set.addView(sizeLabel);
        // Progress 0 to 168 maps to widths 72 to 240 dp by adding 72, e.g. a stored width of 120
        // gives progress 48.
        SeekBar seek = new SeekBar(this); seek.setMax(168); seek.setProgress(store.size() - 72);
        set.addView(seek);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) { sizeLabel.setText("桌宠宽度：" + (p + 72) + " dp"); }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            // The width is saved only when the drag ends, so the preference is not rewritten on
            // every progress step.
            @Override public void onStopTrackingTouch(SeekBar s) { store.prefs.edit().putInt("size", s.getProgress() + 72).apply(); }
        });
        Switch auto = new Switch(this); auto.setText("空闲 45–90 秒后随机玩一个道具");
        auto.setPadding(0, dp(12), 0, dp(12)); auto.setChecked(store.autoPlay()); set.addView(auto);
        auto.setOnCheckedChangeListener((b, on) -> store.prefs.edit().putBoolean("auto", on).apply());

        LinearLayout gadget = card("口袋道具 · 掏出后自动触发");
        // Keys and display names are read at the same index; each button captures its own key for
        // the click.
        for (int i = 0; i < PetView.GADGET_KEYS.length; i++) {
            String key = PetView.GADGET_KEYS[i];
            button(gadget, PetView.GADGET_NAMES[i], v -> {
                // Go to the background only when the pet service was started.
                if (startPet(key)) moveTaskToBack(true);
            });
        }
        gadget.addView(text("任意门传送 · 竹蜻蜓飞行 · 空气炮后坐力\n记忆面包提醒待办 · 时光机回旋\n道具与动作幅度跟随桌宠一起缩放。", 14));

        LinearLayout word = card("我的台词");
        EditText editor = input(store.phrases(), "每行一句台词", 3000); editor.setMinLines(3);
        editor.setGravity(Gravity.TOP); word.addView(editor);
        button(word, "保存台词", v -> {
            // Text is trimmed before the check, so whitespace-only input is rejected and the
            // previously saved phrases are kept.
            String value = editor.getText().toString().trim();
            if (value.isEmpty()) {
                editor.setError("请至少输入一句台词"); return;
            }
            store.prefs.edit().putString("phrases", value).apply();
            Toast.makeText(this, "已保存，轻点桌宠即可显示", Toast.LENGTH_SHORT).show();
        });

        LinearLayout todo = card("待办事项");
        Switch show = new Switch(this); show.setText("在桌宠旁边透明展示待办"); show.setPadding(0, dp(10), 0, dp(10));
        show.setChecked(store.showTodos()); todo.addView(show);
        show.setOnCheckedChangeListener((b, on) -> store.prefs.edit().putBoolean("showTodos", on).apply());
        button(todo, "＋ 添加一条待办", v -> editTodo(null));
        todoList = new LinearLayout(this); todoList.setOrientation(LinearLayout.VERTICAL); todo.addView(todoList);
        renderTodos();

        LinearLayout weather = card("今日天气与穿搭");
        weather.addView(text("填写你所在的城市；无需定位权限。请核对查询结果中的地区。", 14));
        EditText city = input(store.city(), "例如：北京 / Beijing", 80); city.setSingleLine(true);
        weather.addView(city);
        weatherStatus = text(store.prefs.getString("weather", "尚未查询天气"), 16);
        // The initial label follows weatherBusy so a page rebuilt mid-query still shows the busy
        // text.
        weatherButton = button(weather, weatherBusy ? "正在查询…" : "查询天气并展示", v -> {
            String value = city.getText().toString().trim();
            if (value.isEmpty()) {
                city.setError("请输入城市"); return;
            }
            store.prefs.edit().putString("city", value).apply();
            weatherBusy = true;
            weatherButton.setEnabled(false);
            weatherButton.setText("正在查询…");
            weatherStatus.setText("正在连接天气服务…");
            // Any exception from the fetch becomes a readable message via failureMessage; failures
            // are shown but never stored.
            network.execute(() -> {
                String result; boolean ok;
                try { result = WeatherClient.fetch(value); ok = true; }
                catch (Exception e) { result = WeatherClient.failureMessage(e); ok = false; }
                // Copied into effectively final locals so the UI-thread lambda can capture them.
                String finalResult = result; boolean fine = ok;
                runOnUiThread(() -> {
                    // The update reads the current weatherButton and weatherStatus fields, so
                    // after a page rebuild it lands on the new views rather than the ones that
                    // started the query.
                    if (isDestroyed()) return;
                    weatherBusy = false;
                    weatherButton.setEnabled(true);
                    weatherButton.setText("查询天气并展示");
                    weatherStatus.setText(finalResult);
                    if (fine) {
                        store.prefs.edit().putString("weather", finalResult)
                                .putString("weatherCity", value).apply();
                        // The running service is told about the new text only when it is already
                        // up; otherwise only the stored preference is updated.
                        if (PetService.running) startService(new Intent(this, PetService.class)
                                .setAction("weather").putExtra("text", finalResult));
                    }
                });
            });
        });
        // Keep the button disabled while a query is still running when the page is rebuilt.
        weatherButton.setEnabled(!weatherBusy);
        weather.addView(weatherStatus);

        LinearLayout author = card("作者与交流群");
        author.addView(text("示例作者 · 一起交流桌宠玩法", 15));
        button(author, "看看抖音 · 加入交流群",
                v -> startActivity(new Intent(this, AuthorActivity.class)));

        LinearLayout help = card("平板使用提示");
        help.addView(text("如果切换应用后桌宠消失，可在应用信息里检查悬浮窗、后台弹出界面和省电设置。华为与小米不同系统版本的名称可能不同。\n权限已开启却启动失败时，请复制上方启动诊断。\n横竖屏会自动调整位置；停止桌宠也可以使用通知栏按钮。\n台词和待办仅保存在本机。天气仅在主动查询时联网。", 14));
        button(help, "打开应用信息", v -> startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()))));
    }

    /**
     * Returns true only when startForegroundService returned without throwing; it returns false
     * both when the user was sent to the overlay permission screen and when the start failed.
     */
    private boolean startPet(String gadget) {
        if (!Settings.canDrawOverlays(this)) {
            awaitingOverlay = true;
            try { startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()))); }
            catch (RuntimeException e) { Toast.makeText(this, "请在系统应用设置中开启悬浮窗权限",
                    Toast.LENGTH_LONG).show(); }
            return false;
        }
        // Notification permission is requested at most once, guarded by the askedNotification
        // flag; the start does not wait for the user's answer.
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED && !store.prefs.getBoolean("askedNotification", false)) {
            store.prefs.edit().putBoolean("askedNotification", true).apply();
            requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 10);
        }
        Intent si = new Intent(this, PetService.class);
        // Without a gadget the intent carries no action and only starts or refreshes the service.
        if (gadget != null) si.setAction("gadget").putExtra("key", gadget);
        try {
            // Previous diagnostics are cleared before each attempt so the text shown afterwards
            // belongs to the latest start.
            StartupDiagnostics.clear(this);
            startForegroundService(si);
            return true;
        } catch (RuntimeException e) {
            StartupDiagnostics.record(this, "请求启动服务", e);
            Toast.makeText(this, "启动失败，请查看上方启动诊断", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    private void renderTodos() {
        todoList.removeAllViews(); List<PetStore.Todo> items = store.todos();
        if (items.isEmpty()) todoList.addView(text("还没有待办，添加后可逐条选择是否展示。", 14));
        for (final PetStore.Todo item : items) {
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL);
            CheckBox done = new CheckBox(this); done.setText(item.text); done.setChecked(item.done);
            // The listener reloads the list and updates the entry with the same id instead of the
            // captured item, which is a render-time snapshot, so other rows' saved changes are not
            // overwritten.
            row.addView(done); done.setOnCheckedChangeListener((b, checked) -> {
                List<PetStore.Todo> all = store.todos();
                for (PetStore.Todo t : all) if (t.id.equals(item.id)) t.done = checked;
                store.saveTodos(all);
            });
            LinearLayout actions = new LinearLayout(this);
            CheckBox visible = new CheckBox(this); visible.setText("展示"); visible.setChecked(item.visible);
            actions.addView(visible, new LinearLayout.LayoutParams(0, dp(48), 1));
            visible.setOnCheckedChangeListener((b, on) -> {
                List<PetStore.Todo> all = store.todos();
                for (PetStore.Todo t : all) if (t.id.equals(item.id)) t.visible = on;
                store.saveTodos(all);
            });
            Button edit = new Button(this); edit.setText("编辑"); edit.setOnClickListener(v -> editTodo(item));
            actions.addView(edit, new LinearLayout.LayoutParams(0, dp(48), 1));
            row.addView(actions); todoList.addView(row);
        }
    }

    private void editTodo(final PetStore.Todo old) {
        EditText e = input(old == null ? "" : old.text, "待办内容", 160);
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle(old == null ? "添加待办" : "编辑待办").setView(e)
                .setNegativeButton("取消", null).setPositiveButton("保存", null);
        if (old != null) b.setNeutralButton("删除", (d, w) -> new AlertDialog.Builder(this)
                .setMessage("删除这条待办？").setNegativeButton("取消", null)
                .setPositiveButton("删除", (d2, w2) -> {
                    List<PetStore.Todo> all = store.todos();
                    all.removeIf(t -> t.id.equals(old.id));
                    store.saveTodos(all); renderTodos();
                }).show());
        AlertDialog dialog = b.create();
        // The positive button's listener is replaced once the dialog is shown so an empty entry
        // keeps the dialog open with an error; the default handler would dismiss it on any click.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String s = e.getText().toString().trim();
            if (s.isEmpty()) {
                e.setError("内容不能为空"); return;
            }
            List<PetStore.Todo> all = store.todos();
            if (old == null) all.add(new PetStore.Todo(s));
            else for (PetStore.Todo t : all) if (t.id.equals(old.id)) t.text = s;
            store.saveTodos(all); renderTodos(); dialog.dismiss();
        }));
        dialog.show();
    }
}
