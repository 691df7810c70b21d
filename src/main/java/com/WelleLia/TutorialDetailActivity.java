/*
 * Shows one tutorial. The title passed in the intent appears at once, then a worker thread
 * requests the tutorial by the intent's id and posts its title and content back to the views. Any
 * failure, from HTTP status to JSON parsing, leaves the same fixed message in the content view.
 */
package com.WelleLia;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 教程详情页：先显示传入的标题，再从 API 加载教程内容。
 */
public class TutorialDetailActivity extends Activity {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_detail);

        ImageButton btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> finish());

        TextView tvTitle = findViewById(R.id.tvTitle);
        TextView tvContent = findViewById(R.id.tvContent);
        tvTitle.setText(getIntent().getStringExtra("title"));

        // A missing "id" extra gives 0, which is still requested as is.
        int id = getIntent().getIntExtra("id", 0);
        new Thread(() -> {
            try {
                // The host comes from the system property msut.base when it is set, otherwise from
                // the default shown, so tests can point the page at another server.
                String base = System.getProperty("msut.base", "http://203.0.113.10:3400");
                URL url = new URL(base + "/api/tutorials/" + id);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("User-Agent", "WelleLia");
                conn.setRequestProperty("Accept", "application/json");
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    conn.disconnect();
                    mainHandler.post(() -> tvContent.setText("无法加载教程内容"));
                    return;
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops line ends, so each line gets "\n" back, including a trailing one
                // after the last line.
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                reader.close();
                conn.disconnect();

                JSONObject json = new JSONObject(sb.toString());
                // Missing fields become empty strings. An empty title keeps the title from the
                // intent instead of blanking it.
                String title = json.optString("title", "");
                String content = json.optString("content", "");
                mainHandler.post(() -> {
                    if (!title.isEmpty()) tvTitle.setText(title);
                    tvContent.setText(content);
                });
            } catch (Exception e) {
                mainHandler.post(() -> tvContent.setText("无法加载教程内容"));
            }
        }).start();
    }
}
