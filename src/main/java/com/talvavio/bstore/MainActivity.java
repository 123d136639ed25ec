/*
 * Builds a store screen entirely in code: a header with a search field and category chips, a
 * loading spinner, and a scrolling list of app cards. The list is first filled from JSON cached in
 * shared preferences, then refreshed by an HTTP GET on a background thread, whose body is cached
 * and parsed back on the main thread. The fields allApps, selectedCategory and searchQuery hold
 * the shared state, and every change to them redraws the list through renderList. Tapping a card
 * or its button either opens the installed app or passes that app's JSON to AppDetailActivity.
 */
package com.talvavio.bstore;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Used as the prefix both for the list endpoint and for icon paths that are not absolute; the
     * system property bstore.base_url points it at another server.
     */
    public static final String BASE_URL = System.getProperty("bstore.base_url", "https://mybstore.example"); 
    /**
     * Holds the full parsed list, which parseAndDisplay replaces as a whole; background work
     * reaches it only through mainHandler posts, so it is read and written on the main thread.
     */
    private final List<JSONObject> allApps = new ArrayList<>(); 
    private LinearLayout listContainer, chipContainer; 
    private ProgressBar loadingBar; 
    private EditText searchInput; 
    /**
     * Filter state, where "All" turns the category filter off; searchQuery is stored trimmed and
     * lower-cased so renderList can compare it against lower-cased fields.
     */
    private String selectedCategory = "All", searchQuery = ""; 
    /**
     * Bound to the main looper so the fetch thread can post view updates back to the UI thread.
     */
    private final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    /**
     * Converts dp to pixels and truncates the result; for example, 16 dp at density 2.0 gives 32
     * px.
     */
    private int dp(int v) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }
    /**
     * A stroke is added only when its width is positive, so passing 0 and 0 gives a shape with
     * fill only.
     */
    private GradientDrawable roundRect(int color, int radiusDp, int strokeColor, int strokeWidthDp) { GradientDrawable gd = new GradientDrawable(); gd.setColor(color); gd.setCornerRadius(dp(radiusDp)); if (strokeWidthDp > 0) gd.setStroke(dp(strokeWidthDp), strokeColor); return gd; }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        // Status bar colouring is wrapped in a try block so that a failure here is ignored and the
        // rest of the screen is still built.
        try { Window w = getWindow(); w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS); w.setStatusBarColor(Color.parseColor("#01875F")); } catch (Exception ignored) {}
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.parseColor("#F8FAFC"));
        
        LinearLayout header = new LinearLayout(this); header.setOrientation(LinearLayout.VERTICAL); header.setBackgroundColor(Color.WHITE); header.setPadding(dp(16), dp(14), dp(16), dp(12)); header.setElevation(dp(3));
        LinearLayout topRow = new LinearLayout(this); topRow.setOrientation(LinearLayout.HORIZONTAL); topRow.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.ic_launcher); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(34), dp(34)); lp.rightMargin = dp(10); topRow.addView(logo, lp);
        TextView title = new TextView(this); title.setText("My B Store"); title.setTextSize(20); title.setTypeface(Typeface.DEFAULT_BOLD); title.setTextColor(Color.parseColor("#0F172A")); topRow.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Refresh repeats the whole network fetch; the spinner shows again only when no apps are
        // loaded yet.
        TextView refresh = new TextView(this); refresh.setText("↻ Refresh"); refresh.setTextSize(13); refresh.setTypeface(Typeface.DEFAULT_BOLD); refresh.setTextColor(Color.parseColor("#01875F")); refresh.setBackground(roundRect(Color.parseColor("#E6F4EA"), 16, 0, 0)); refresh.setPadding(dp(12), dp(6), dp(12), dp(6)); refresh.setOnClickListener(v -> fetchApps()); topRow.addView(refresh); header.addView(topRow);
        
        // Each keystroke normalises the query and redraws the list at once; for example, typing "
        // Tools " filters on "tools".
        searchInput = new EditText(this); searchInput.setHint("Search apps..."); searchInput.setTextSize(14); searchInput.setSingleLine(true); searchInput.setTextColor(Color.parseColor("#0F172A")); searchInput.setHintTextColor(Color.parseColor("#64748B")); searchInput.setBackground(roundRect(Color.parseColor("#F1F5F9"), 24, Color.parseColor("#E2E8F0"), 1)); searchInput.setPadding(dp(16), dp(10), dp(16), dp(10)); LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); sp.topMargin = dp(12); searchInput.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int st, int c, int a) {} public void onTextChanged(CharSequence s, int st, int b, int c) { searchQuery = s.toString().trim().toLowerCase(); renderList(); } public void afterTextChanged(Editable s) {} }); header.addView(searchInput, sp);
        
        // chipContainer stays empty until renderChips fills it.
        HorizontalScrollView hsv = new HorizontalScrollView(this); hsv.setHorizontalScrollBarEnabled(false); LinearLayout.LayoutParams hsp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); hsp.topMargin = dp(10); chipContainer = new LinearLayout(this); chipContainer.setOrientation(LinearLayout.HORIZONTAL); hsv.addView(chipContainer); header.addView(hsv, hsp); 
        root.addView(header);

        // The spinner is visible from the start and is hidden once either the cache or the network
        // answers.
        loadingBar = new ProgressBar(this); LinearLayout.LayoutParams lb = new LinearLayout.LayoutParams(dp(36), dp(36)); lb.gravity = Gravity.CENTER_HORIZONTAL; lb.topMargin = dp(24); root.addView(loadingBar, lb);

        // The containers must exist before renderChips and loadCachedApps draw into them; the
        // cache is loaded before fetchApps so stored apps show while the request is running.
        ScrollView sv = new ScrollView(this); listContainer = new LinearLayout(this); listContainer.setOrientation(LinearLayout.VERTICAL); listContainer.setPadding(dp(12), dp(10), dp(12), dp(24)); sv.addView(listContainer); root.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)); setContentView(root); renderChips(); loadCachedApps(); fetchApps();
    }

    /**
     * Redraws on return so that Open and Install buttons reflect packages installed or removed in
     * the meantime; this is skipped while nothing has loaded.
     */
    @Override protected void onResume() { super.onResume(); if (!allApps.isEmpty()) renderList(); }

    /**
     * Rebuilds every chip on each call so that only the chip equal to selectedCategory gets the
     * selected colours; a tap stores its category, then redraws the chips and the list.
     */
    private void renderChips() { chipContainer.removeAllViews(); for (String cat : new String[]{"All", "Food & Delivery", "Business", "Tools"}) { TextView chip = new TextView(this); chip.setText(cat); chip.setTextSize(13); chip.setTypeface(Typeface.DEFAULT_BOLD); boolean sel = cat.equals(selectedCategory); chip.setTextColor(sel ? Color.WHITE : Color.parseColor("#334155")); chip.setBackground(roundRect(Color.parseColor(sel ? "#01875F" : "#F1F5F9"), 18, 0, 0)); chip.setPadding(dp(14), dp(7), dp(14), dp(7)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); p.rightMargin = dp(8); chip.setOnClickListener(v -> { selectedCategory = cat; renderChips(); renderList(); }); chipContainer.addView(chip, p); } }
    /**
     * An empty string means nothing is cached, and the spinner is hidden only when cached data was
     * found; any error is ignored and leaves the spinner for fetchApps to clear.
     */
    private void loadCachedApps() { try { SharedPreferences sp = getSharedPreferences("bstore_cache", MODE_PRIVATE); String c = sp.getString("apps_json", ""); if (!c.isEmpty()) { parseAndDisplay(c); loadingBar.setVisibility(View.GONE); } } catch (Exception ignored) {} }
    
    /**
     * Each call starts a new single-thread executor, shut down once its task has run, and the
     * network and file work runs there, never on the UI thread.
     */
    private void fetchApps() {
        if (allApps.isEmpty()) loadingBar.setVisibility(View.VISIBLE);
        // Response lines are joined without separators, which JSON parsing tolerates. On a 200
        // response the body is cached and then parsed on the main thread. Any other status only
        // hides the spinner and keeps the current list. An exception shows a toast only when there
        // is nothing on screen.
        ExecutorService ex = Executors.newSingleThreadExecutor(); ex.execute(() -> { java.net.HttpURLConnection conn = null; try { conn = (java.net.HttpURLConnection) new java.net.URL(BASE_URL + "/api/public/apps").openConnection(); conn.setConnectTimeout(10000); conn.setReadTimeout(10000); conn.setRequestMethod("GET"); if (conn.getResponseCode() == 200) { try (java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream(), "UTF-8"))) { StringBuilder sb = new StringBuilder(); String line; while ((line = br.readLine()) != null) sb.append(line); final String json = sb.toString(); getSharedPreferences("bstore_cache", MODE_PRIVATE).edit().putString("apps_json", json).apply(); mainHandler.post(() -> { loadingBar.setVisibility(View.GONE); parseAndDisplay(json); }); } } else mainHandler.post(() -> loadingBar.setVisibility(View.GONE)); } catch (Exception e) { mainHandler.post(() -> { loadingBar.setVisibility(View.GONE); if (allApps.isEmpty()) Toast.makeText(MainActivity.this, "Check internet connection and tap Refresh.", Toast.LENGTH_SHORT).show(); }); } finally { if (conn != null) conn.disconnect(); } }); ex.shutdown();
    }
    
    /**
     * Expects an object that holds an "apps" array; if the array is missing, the method returns
     * before clearing, so the old list stays. A bad element partway through leaves allApps with
     * the entries added so far, and no redraw happens.
     */
    private void parseAndDisplay(String json) { try { JSONArray arr = new JSONObject(json).optJSONArray("apps"); if (arr == null) return; allApps.clear(); for (int i = 0; i < arr.length(); i++) allApps.add(arr.getJSONObject(i)); renderList(); } catch (Exception ignored) {} }
    
    /**
     * A package counts as installed when PackageManager can return its info;
     * NameNotFoundException, or a null or empty name, counts as not installed.
     */
    private boolean isPkgInstalled(String pkg) { if (pkg == null || pkg.isEmpty()) return false; try { getPackageManager().getPackageInfo(pkg, 0); return true; } catch (PackageManager.NameNotFoundException e) { return false; } }

    // One card per app matching the selected category and search query.
    private void renderList() {
        // num counts only the cards actually shown, so the numbers run from 1 with no gaps after
        // filtering.
        listContainer.removeAllViews(); int num = 1; 
        for (JSONObject app : allApps) {
            String name = app.optString("name", "App"), dev = app.optString("developer", "Official"), cat = app.optString("category", "Apps"); 
            // The category is compared without regard to case; for example, an app with category
            // "tools" passes when "Tools" is selected.
            if (!"All".equals(selectedCategory) && !cat.equalsIgnoreCase(selectedCategory)) continue; 
            // An app stays in the list when the query appears in its name, developer or category.
            if (!searchQuery.isEmpty() && !name.toLowerCase().contains(searchQuery) && !dev.toLowerCase().contains(searchQuery) && !cat.toLowerCase().contains(searchQuery)) continue;
            
            // The whole app object is serialised for the intent extra, so the detail screen
            // receives all fields without another request.
            final String appJson = app.toString(), pkg = app.optString("package_name", "");
            final boolean installed = isPkgInstalled(pkg);
            
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setBackground(roundRect(Color.WHITE, 14, Color.parseColor("#E2E8F0"), 1)); row.setPadding(dp(12), dp(12), dp(12), dp(12)); LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); rp.bottomMargin = dp(10);
            // A tap on the card opens the detail screen without the auto_download extra.
            row.setOnClickListener(v -> { Intent i = new Intent(this, AppDetailActivity.class); i.putExtra("app_json", appJson); startActivity(i); });
            
            TextView n = new TextView(this); n.setText(String.valueOf(num++)); n.setTextSize(13); n.setTypeface(Typeface.DEFAULT_BOLD); n.setTextColor(Color.parseColor("#64748B")); n.setGravity(Gravity.CENTER); LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(dp(22), LinearLayout.LayoutParams.WRAP_CONTENT); np.rightMargin = dp(8); row.addView(n, np);
            
            ImageView iconView = new ImageView(this); 
            iconView.setBackground(roundRect(Color.parseColor("#F1F5F9"), 14, 0, 0));
            iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Clipping to the rounded background outline gives the icon rounded corners.
            iconView.setClipToOutline(true);
            
            String iconUrl = app.optString("icon_url", ""); 
            // A relative path gets BASE_URL in front; for example, "/icons/a.png" becomes BASE_URL
            // + "/icons/a.png". The "http" check also matches https URLs.
            if (!iconUrl.startsWith("http")) iconUrl = BASE_URL + iconUrl;
            
            ImageLoader.load(iconUrl, iconView); 
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(56), dp(56)); ip.rightMargin = dp(12); 
            row.addView(iconView, ip);
            
            // Zero width with weight 1 makes the text column fill the space between the icon and
            // the button.
            LinearLayout tc = new LinearLayout(this); tc.setOrientation(LinearLayout.VERTICAL); LinearLayout.LayoutParams tcp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); tcp.rightMargin = dp(8);
            
            TextView nameView = new TextView(this); nameView.setText(name); nameView.setTextSize(15); nameView.setTypeface(Typeface.DEFAULT_BOLD); nameView.setTextColor(Color.parseColor("#0F172A")); nameView.setMaxLines(1); nameView.setEllipsize(android.text.TextUtils.TruncateAt.END); tc.addView(nameView);
            
            // Developer and category
            TextView subtitle = new TextView(this); subtitle.setText(dev + " • " + cat); subtitle.setTextSize(12); subtitle.setTextColor(Color.parseColor("#64748B")); subtitle.setMaxLines(1); subtitle.setEllipsize(android.text.TextUtils.TruncateAt.END); tc.addView(subtitle);

            // Stats line: rating (missing or non-positive shows 5.0), size, downloads
            double avgRating = app.optDouble("avg_rating", 5.0); if (avgRating <= 0) avgRating = 5.0;
            String sizeStr = app.optString("size_str", "");
            // A missing size shows as empty and missing downloads as 0; for example, rating 4.5,
            // size "12 MB" and 300 downloads format as "4.5 ★  •  12 MB  •  ⬇ 300".
            int downloadCount = app.optInt("download_count", 0);
            
            TextView stats = new TextView(this); 
            stats.setText(String.format("%.1f ★  •  %s  •  ⬇ %d", avgRating, sizeStr, downloadCount));
            stats.setTextSize(11); stats.setTextColor(Color.parseColor("#475569"));
            LinearLayout.LayoutParams sp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); sp2.topMargin = dp(3); 
            tc.addView(stats, sp2);
            
            row.addView(tc, tcp); 
            
            // The installed flag chooses the label and colours: a light "Open" button or a solid
            // green "Install" button.
            Button action = new Button(this); action.setAllCaps(false); action.setText(installed ? "Open" : "Install"); action.setTextSize(13); action.setTypeface(Typeface.DEFAULT_BOLD); action.setTextColor(installed ? Color.parseColor("#01875F") : Color.WHITE); action.setBackground(roundRect(installed ? Color.parseColor("#E6F4EA") : Color.parseColor("#01875F"), 20, 0, 0)); action.setPadding(dp(14), dp(6), dp(14), dp(6)); action.setMinHeight(0); action.setMinimumHeight(dp(34));
            // For an installed app, its launch intent is started in a new task. When there is no
            // launch intent, control falls through to the detail screen with auto_download set to
            // false. For an app that is not installed, auto_download is true.
            action.setOnClickListener(v -> { if (installed) { Intent launch = getPackageManager().getLaunchIntentForPackage(pkg); if (launch != null) { launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(launch); return; } } Intent i = new Intent(this, AppDetailActivity.class); i.putExtra("app_json", appJson); i.putExtra("auto_download", !installed); startActivity(i); }); 
            row.addView(action); 
            // The bottom margin in rp sets the gap between cards.
            listContainer.addView(row, rp);
        }
    }
}
