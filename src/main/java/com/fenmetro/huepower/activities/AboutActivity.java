/*
 * Shows the app's version name under a toolbar and system bars tinted by one index from the
 * intent, which picks the same position in two color arrays. The toolbar's up arrow closes the
 * screen.
 */
package com.fenmetro.huepower.activities;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.fenmetro.huepower.R;

/**
 * Shows the app's name and version, in the settings tab's colors.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The index defaults to 4 when the extra is absent, and it must fit both status_bar_colors
        // and tab_colors because each array is indexed with it.
        int color = getIntent().getIntExtra("status_bar_color", 4);
        int[] statusBarColors = getResources().getIntArray(R.array.status_bar_colors);
        int[] tabColors = getResources().getIntArray(R.array.tab_colors);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(tabColors[color]);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.about);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Status and navigation bar colors can only be set from Lollipop on, so older devices keep
        // their default bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(statusBarColors[color]);
            getWindow().setNavigationBarColor(statusBarColors[color]);
        }

        // If the package lookup fails, the version text keeps whatever the layout gives it.
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.aboutVersion)).setText(version);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about;
    }
}
