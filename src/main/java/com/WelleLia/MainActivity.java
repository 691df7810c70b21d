/*
 * Launcher screen: each of its four buttons starts one of the app's other activities through open,
 * with no extras in the intent.
 */
package com.WelleLia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 启动页：每个页面一个按钮。
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.btnDslTool).setOnClickListener(v -> open(DslToolActivity.class));
        findViewById(R.id.btnFileManager).setOnClickListener(v -> open(FileManagerActivity.class));
        findViewById(R.id.btnTutorialCenter).setOnClickListener(v -> open(TutorialCenterActivity.class));
        findViewById(R.id.btnResourceCenter).setOnClickListener(v -> open(ResourceCenterActivity.class));
    }

    /**
     * Builds an explicit intent for the given activity class from this context, so the new screen
     * stacks above this one.
     */
    private void open(Class<? extends Activity> screen) {
        startActivity(new Intent(this, screen));
    }
}
