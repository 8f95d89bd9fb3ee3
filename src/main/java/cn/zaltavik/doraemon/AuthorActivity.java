/*
 * Shows a fixed author page: four text lines stacked vertically, with the heading enlarged and all
 * lines padded by 18 dp converted to pixels.
 */
package cn.zaltavik.doraemon;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The author card's page, built in code like MainActivity. */
public final class AuthorActivity extends Activity {
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        // At density 2.0 this is 36 px around the page, and each line gets 12 px above and below.
        int pad = Math.round(18 * getResources().getDisplayMetrics().density);
        page.setPadding(pad, pad, pad, pad);
        for (String line : new String[]{"作者与交流群", "示例作者", "看看抖音 · 加入交流群", "一起交流桌宠玩法"}) {
            // Only the line starting with "作者", the heading, gets 24 sp; the other three use 16
            // sp.
            TextView t = new TextView(this); t.setText(line); t.setTextSize(line.startsWith("作者") ? 24 : 16);
            t.setTextColor(Color.rgb(28, 51, 70)); t.setPadding(0, pad / 3, 0, pad / 3); page.addView(t);
        }
        setContentView(page);
    }
}
