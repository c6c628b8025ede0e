/*
 * Builds the shared detail screen. It reads the detail type and bar color index from the intent
 * and tints the bars. Once an SDK exists, it has the subclass build its listeners, fills a
 * drag-enabled color grid from the stored recent and favorite colors, loads data and follows the
 * cache until destroyed. Picker results, drag mode and recent updates flow back into preferences
 * through saveColors, and loadColors reads them on the next creation.
 */
package com.fenmetro.huepower.activities.detail;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenmetro.huepower.Helpers;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.activities.BaseActivity;
import com.fenmetro.huepower.activities.SuperColorPickerActivity;
import com.fenmetro.huepower.adapters.ColorButtonAdapter;
import com.fenmetro.huepower.interfaces.ColorBottomSheetOptionSelectedListener;
import com.fenmetro.huepower.interfaces.ColorListener;
import com.fenmetro.huepower.interfaces.ColorSelectedListener;
import com.fenmetro.huepower.view.ColorButtonItemTouchHelperCallback;
import com.fenmetro.huepower.view.SimpleDividerItemDecoration;
import com.fenmetro.huesdk.cache.CacheUpdateListener;
import com.fenmetro.huesdk.utils.colors.ColorType;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

/**
 * Base of the light, group and active lights detail screens: the header card with toggle, palette
 * and brightness slider, and the grid of favorite and recent colors. Subclasses load their data in
 * handleCacheUpdate, which runs once on creation (true) and again on every cache update (false).
 */
public abstract class DetailActivity extends BaseActivity {

    /**
     * Favorite and recent colors are shared by all detail screens, stored as "TYPE:value" entries
     * joined by ';'.
     */
    private static final String FAVORITE_COLORS = "favorite_colors";
    /**
     * Uses the same format as FAVORITE_COLORS, and the adapter's recent list is written back here
     * after each updateRecent.
     */
    private static final String RECENT_COLORS = "recent_colors";


    /**
     * The adapter gets lightId when it is not null and groupId otherwise, so one of them must be
     * set before the adapter is built in onCreate.
     */
    protected String lightId;
    protected String groupId;
    // 0 light, 1 group, 2 active lights
    protected int detailType;
    // Index into status_bar_colors; defaults to the detail type.
    protected int statusBarColor;

    protected Toolbar toolbar;
    protected CardView cardView;
    protected CoordinatorLayout coordinatorLayout;
    protected ImageView image;
    protected ImageView palette;
    protected View backpalette;
    protected View shade;
    protected View lightSelect;
    protected SeekBar brightness;
    private TextView brightnessText;

    protected ColorType paletteType;

    /**
     * Owns the recent and favorite lists, and preferences are rewritten from its getters.
     */
    protected ColorButtonAdapter colorButtonAdapter;
    protected ItemTouchHelper touchHelper;

    /**
     * While this is true, back leaves drag mode instead of closing the screen.
     */
    protected boolean isDragMode;
    /**
     * Set on resume, because the slider observable a subclass subscribes there emits the current
     * progress at once; the subclass skips that one emission and clears the flag.
     */
    protected boolean skipNextBrightness;

    protected ColorBottomSheetOptionSelectedListener colorBottomSheetOptionSelectedListener;
    protected ColorListener colorListener;
    protected ColorSelectedListener colorSelectedListener;

    protected Subscription brightnessSubscription;

    // Keeps the percentage next to the slider in step with every progress change.
    protected SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress is cast to short for updateBrightnessText, which shows it as a percent of
            // 255.
            updateBrightnessText((short) progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Registered with the SDK at the end of onCreate and removed in onDestroy, so cache updates
     * reach the screen only between those two points.
     */
    protected CacheUpdateListener cacheUpdateListener = new CacheUpdateListener() {
        @Override
        public void onCacheUpdated() {
            handleCacheUpdate(false);
        }
    };

    /**
     * The argument is true only for the single call made from onCreate, and every cache update
     * passes false.
     */
    protected abstract void handleCacheUpdate(boolean onCreate);

    /**
     * Runs before the adapter is built, so the colorListener and colorSelectedListener assigned
     * here are the ones the adapter receives.
     */
    protected abstract void initListeners();

    protected abstract void initOnClicks();

    protected abstract void updateDetailSpecificUI();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Both extras are read before super.onCreate, so the fields are already set while it runs.
        // Without a status_bar_color extra, the index equals the detail type: a group screen (1)
        // uses status_bar_colors[1].
        detailType = getIntent().getIntExtra("detail_type", 0);
        statusBarColor = getIntent().getIntExtra("status_bar_color", detailType);

        super.onCreate(savedInstanceState);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        cardView = (CardView) findViewById(R.id.cardView);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        image = (ImageView) findViewById(R.id.image);
        palette = (ImageView) findViewById(R.id.palette);
        backpalette = findViewById(R.id.backpalette);
        shade = findViewById(R.id.shade);
        lightSelect = findViewById(R.id.lightSelect);
        brightness = (SeekBar) findViewById(R.id.brightness);
        brightnessText = (TextView) findViewById(R.id.brightnessText);
        RecyclerView colorButtonRecycler = (RecyclerView) findViewById(R.id.colorButtonRecycler);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int[] colors = getResources().getIntArray(R.array.status_bar_colors);
            getWindow().setStatusBarColor(colors[statusBarColor]);
            getWindow().setNavigationBarColor(colors[statusBarColor]);
        }

        // Without an SDK, BaseActivity has already finished this screen.
        if (hueSDK == null) {
            return;
        }

        initListeners();

        // Recent colors are passed before favorites, and both lists come straight from
        // preferences.
        colorButtonAdapter = new ColorButtonAdapter(this, loadColors(RECENT_COLORS), loadColors(FAVORITE_COLORS),
                lightId != null ? lightId : groupId, colorListener, colorSelectedListener);
        // Kelvin labels stay off unless the show_ct_value preference is set.
        colorButtonAdapter.setShowKelvinText(preferences.getBoolean("show_ct_value", false));
        touchHelper = new ItemTouchHelper(new ColorButtonItemTouchHelperCallback(colorButtonAdapter));

        // The grid takes its column count from the adapter, and the divider decoration gets the
        // same adapter, so spans and dividers follow one layout.
        colorButtonRecycler.setLayoutManager(new GridLayoutManager(this, colorButtonAdapter.getColumnCount()));
        colorButtonRecycler.setAdapter(colorButtonAdapter);
        colorButtonRecycler.addItemDecoration(new SimpleDividerItemDecoration(this, colorButtonAdapter));
        // Attaching the touch helper lets ColorButtonItemTouchHelperCallback act on drags in the
        // grid.
        touchHelper.attachToRecyclerView(colorButtonRecycler);

        // The subclasses attach their click listeners once the first load has arrived, since
        // they read the loaded data.
        handleCacheUpdate(true);
        // Because the listener is registered only after handleCacheUpdate(true), the first load
        // comes from that call and not from a cache update.
        hueSDK.addCacheUpdateListener(cacheUpdateListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume re-arms the skip, including the first one after creation.
        skipNextBrightness = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches onCreate, which returned before registering the listener when there was no SDK.
        if (hueSDK != null) {
            hueSDK.removeCacheUpdateListener(cacheUpdateListener);
        }
    }

    /**
     * Results of the color picker: 5 the palette, 6 a new favorite, 7 an edited favorite.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or a result without an intent, changes nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        // A missing color extra becomes the value -1.
        ColorType colorType = new ColorType(data.getStringExtra(SuperColorPickerActivity.C_TYPE),
                data.getIntExtra(SuperColorPickerActivity.CURRENT_COLOR, -1));
        switch (requestCode) {
            // A palette pick counts as a recent color and is saved at once.
            case 5:
                updateRecent(colorType);
                break;
            case 6:
                // How a new favorite is added is left to the subclass's colorListener.
                colorListener.addColorToFavorites(colorType);
                break;
            case 7:
                // Without an EDIT_POSITION the default -1 drops the edit. Otherwise the favorite
                // at that position is replaced and the whole favorites list is saved.
                int position = data.getIntExtra(SuperColorPickerActivity.EDIT_POSITION, -1);
                if (position != -1) {
                    colorButtonAdapter.editColor(position, colorType);
                    updateFavPrefs(colorButtonAdapter.getFavoriteColors());
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back ends rearranging first; setDragMode stores the new order.
        if (isDragMode) {
            setDragMode(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Leaving drag mode stores the new order of the favorites.
     */
    protected void setDragMode(boolean dragMode) {
        isDragMode = dragMode;
        colorButtonAdapter.setDragMode(dragMode);
        if (!dragMode) {
            updateFavPrefs(colorButtonAdapter.getFavoriteColors());
        }
    }

    protected void updateFavPrefs(List<ColorType> favoriteColors) {
        saveColors(FAVORITE_COLORS, favoriteColors);
    }

    protected void updateRecent(ColorType colorType) {
        // The adapter updates its recent list first, and that list is then saved whole, so the
        // stored list matches the adapter's.
        colorButtonAdapter.updateRecent(colorType);
        saveColors(RECENT_COLORS, colorButtonAdapter.getRecentColors());
    }

    /**
     * Tells that the color is a favorite already.
     */
    protected void showSnackbar() {
        // Colors come from the snackbarBackground and snackbarText resources, and the text view is
        // found by the design library's snackbar_text id.
        Snackbar snackbar = Snackbar.make(coordinatorLayout, "This color is already a favorite", Snackbar.LENGTH_SHORT);
        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.snackbarBackground));
        TextView snackBarText = (TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
        snackBarText.setTextColor(getResources().getColor(R.color.snackbarText));
        snackbar.show();
    }

    /**
     * Shows a brightness of 0..255 as a whole percent: 255 gives 100, 128 gives 50.
     */
    protected void updateBrightnessText(short brightness) {
        // Dividing by the float 2.55f before rounding avoids integer division, so 1 gives 0 and 3
        // gives 1.
        brightnessText.setText(getString(R.string.percent, Math.round(brightness / 2.55f)));
    }

    private List<ColorType> loadColors(String key) {
        List<ColorType> colors = new ArrayList<>();
        // The default empty string splits into one empty entry, which the emptiness check skips,
        // so the result is an empty list.
        for (String entry : preferences.getString(key, "").split(";")) {
            if (!Helpers.isStringEmpty(entry)) {
                // Each entry is split at ':', so "CT:4000" becomes type "CT" and value 4000. An
                // entry must hold both parts with an int value, as saveColors writes them.
                String[] parts = entry.split(":");
                colors.add(new ColorType(parts[0], Integer.parseInt(parts[1])));
            }
        }
        return colors;
    }

    private void saveColors(String key, List<ColorType> colors) {
        StringBuilder stored = new StringBuilder();
        for (ColorType color : colors) {
            // The separator goes only between entries, so [RGB -16776961, CT 4000] is stored as
            // "RGB:-16776961;CT:4000" and an empty list as an empty string.
            if (stored.length() > 0) {
                stored.append(';');
            }
            stored.append(color.getType()).append(':').append(color.getValue());
        }
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        preferences.edit().putString(key, stored.toString()).apply();
    }
}
