/*
 * Entry screen offering a choice between automatic and manual light search, opening
 * AutomaticSearchActivity or ManualSearchActivity from its two buttons.
 */
package com.fenmetro.huepower.activities.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

import com.fenmetro.huepower.R;
import com.fenmetro.huepower.activities.BaseActivity;

public class SearchChooserActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search_one;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each button launches its search screen with a plain explicit intent carrying no extras,
        // so ManualSearchActivity falls back to its default status bar color index.
        Button automaticSearchButton = (Button) findViewById(R.id.btn_search_automatic);
        Button manualSearchButton = (Button) findViewById(R.id.btn_search_manual);

        automaticSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SearchChooserActivity.this, AutomaticSearchActivity.class));
            }
        });

        manualSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SearchChooserActivity.this, ManualSearchActivity.class));
            }
        });
    }
}
