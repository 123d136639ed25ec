/*
 * Shows one app from the JSON that MainActivity passes in the app_json extra: its icon, name,
 * developer and category, stats line and description, and one button. The button opens the app
 * when it has a launch intent, and otherwise hands its apk_url to DownloadManager; the
 * auto_download extra starts that download as soon as the screen is first created.
 */
package com.talvavio.bstore;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class AppDetailActivity extends Activity {
    private JSONObject app;
    private String name, pkg;
    private Button action;

    private int dp(int v) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }
    private GradientDrawable rounded(String color, int radiusDp) { GradientDrawable gd = new GradientDrawable(); gd.setColor(Color.parseColor(color)); gd.setCornerRadius(dp(radiusDp)); return gd; }
    /** A path that is not absolute gets BASE_URL in front, as the list does for icons. */
    private static String absolute(String url) { return url.startsWith("http") ? url : MainActivity.BASE_URL + url; }
    private TextView text(LinearLayout parent, String s, int size, String color) { TextView t = new TextView(this); t.setText(s); t.setTextSize(size); t.setTextColor(Color.parseColor(color)); parent.addView(t); return t; }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a JSON object there is nothing to show, so the screen closes.
        try { app = new JSONObject(getIntent().getStringExtra("app_json")); } catch (Exception e) { finish(); return; }
        try { getWindow().setStatusBarColor(Color.parseColor("#01875F")); } catch (Exception ignored) {}
        name = app.optString("name", "App"); pkg = app.optString("package_name", "");
        double avgRating = app.optDouble("avg_rating", 5.0); if (avgRating <= 0) avgRating = 5.0;
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(16), dp(20), dp(16), dp(24));

        LinearLayout top = new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL); root.addView(top);
        ImageView iconView = new ImageView(this); iconView.setBackground(rounded("#F1F5F9", 18)); iconView.setScaleType(ImageView.ScaleType.CENTER_CROP); iconView.setClipToOutline(true); LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(72), dp(72)); ip.rightMargin = dp(14); top.addView(iconView, ip);
        ImageLoader.load(absolute(app.optString("icon_url", "")), iconView);
        LinearLayout tc = new LinearLayout(this); tc.setOrientation(LinearLayout.VERTICAL); top.addView(tc, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        text(tc, name, 20, "#0F172A").setTypeface(Typeface.DEFAULT_BOLD);
        text(tc, app.optString("developer", "Official") + " • " + app.optString("category", "Apps"), 13, "#64748B");
        text(tc, String.format("%.1f ★  •  %s  •  ⬇ %d", avgRating, app.optString("size_str", ""), app.optInt("download_count", 0)), 12, "#475569");

        // Open when the app has a launch intent, started in a new task as the list does; otherwise Install.
        Intent launch = getPackageManager().getLaunchIntentForPackage(pkg);
        action = new Button(this); action.setAllCaps(false); action.setText(launch != null ? "Open" : "Install"); action.setTextSize(15); action.setTypeface(Typeface.DEFAULT_BOLD); action.setTextColor(launch != null ? Color.parseColor("#01875F") : Color.WHITE); action.setBackground(rounded(launch != null ? "#E6F4EA" : "#01875F", 22)); LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)); ap.topMargin = dp(18); root.addView(action, ap);
        action.setOnClickListener(v -> { if (launch == null) { install(); return; } launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(launch); });

        String desc = app.optString("description", "");
        if (!desc.isEmpty()) { TextView d = text(root, desc, 14, "#334155"); d.setLineSpacing(dp(3), 1); d.setPadding(0, dp(18), 0, 0); }
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(Color.parseColor("#F8FAFC")); sv.addView(root); setContentView(sv);
        if (launch == null && savedInstanceState == null && getIntent().getBooleanExtra("auto_download", false)) install();
    }

    /**
     * Enqueues the apk_url (a relative path gets BASE_URL in front) as <package_name>.apk in the
     * app's external Downloads folder; the finished download's notification opens the installer.
     */
    private void install() {
        String apk = app.optString("apk_url", "");
        if (apk.isEmpty()) { Toast.makeText(this, "No download available for this app.", Toast.LENGTH_SHORT).show(); return; }
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(absolute(apk))).setTitle(name).setMimeType("application/vnd.android.package-archive").setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED).setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, pkg + ".apk");
        ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(req);
        action.setText("Downloading…"); action.setEnabled(false); action.setTextColor(Color.parseColor("#64748B")); action.setBackground(rounded("#E2E8F0", 22));
        Toast.makeText(this, "Download started.", Toast.LENGTH_SHORT).show();
    }
}
