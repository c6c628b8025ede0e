/*
 * Configures a newly placed home-screen widget: it reads the widget id from the launching intent,
 * lets the user choose an action and a background, then builds the widget through
 * HUEWidget.createAppWidget and returns RESULT_OK. onCreate calls init, which starts asynchronous
 * loads of lights, groups and snapshots, creates the listeners and fills the first list. Picking a
 * light, group or snapshot category fills the second list and flips the ViewFlipper to it. Picking
 * an item, or one of the direct actions, either opens the background dialog first or creates the
 * widget at once, depending on whether a background index has been saved under "background_tag:".
 * The isNextPageShown flag tracks the flipper page so that back navigation can undo the flip.
 */
package com.fenmetro.huepower.widget.huewidget;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fenmetro.huepower.HUEApplication;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.activities.BaseActivity;
import com.fenmetro.huepower.adapters.widget.HUEWidgetAdapter;
import com.fenmetro.huepower.adapters.widget.HUEWidgetContentAdapter;
import com.fenmetro.huepower.interfaces.widget.WidgetContentListener;
import com.fenmetro.huepower.interfaces.widget.WidgetItemListener;
import com.fenmetro.huesdk.data.group.BaseGroup;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.data.snapshot.SnapshotData;
import com.fenmetro.huesdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class HUEWidgetConfigureActivity extends BaseActivity {

    private WidgetItemListener widgetItemListener;
    private WidgetContentListener widgetContentListener;
    /**
     * This stays INVALID_APPWIDGET_ID unless the launching intent carries an id, and in that case
     * onCreate finishes right away.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private static final Logger logger = Logger.create(HUEWidgetConfigureActivity.class);
    private List<LightData> lights;
    private List<BaseGroup> groups;
    private List<SnapshotData> snapshots;
    private ViewFlipper contentFlipper;
    /**
     * This is true while the flipper shows the content list. onBackPressed reads it to decide
     * between flipping back and finishing.
     */
    private boolean isNextPageShown = false;
    private RelativeLayout widgetBackground;
    private TextView subTitle;
    /**
     * widgetBackgroundValue is the committed index into backgroundOptions (0 to 5).
     * widgetBackgroundTmpValue holds the radio choice inside an open dialog until OK copies it
     * over.
     */
    private int widgetBackgroundValue, widgetBackgroundTmpValue = 0;
    private CharSequence[] backgroundOptions;

    /**
     * This records the tapped option only, so pressing Cancel leaves the committed background
     * unchanged.
     */
    DialogInterface.OnClickListener backgroundItemSelectedListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            widgetBackgroundTmpValue = which;
        }
    };

    View.OnClickListener backgroundSelectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An updateWidget of -1 means the dialog only changes the background and creates no
            // widget.
            showBackgroundSelectorDialog(-1, null, null, null);
        }
    };

    /**
     * updateWidget is a widget type code (0 to 5) or -1. The name and ids are forwarded unchanged
     * to updateWidget when a widget is to be created.
     */
    private void showBackgroundSelectorDialog(final int updateWidget, final String name, final String modelId, final String uniqueId) {
        // Start from the preselected option so OK without a new choice keeps it
        widgetBackgroundTmpValue = widgetBackgroundValue;
        AlertDialog.Builder builder = new AlertDialog.Builder(HUEWidgetConfigureActivity.this);
        builder.setTitle(R.string.widget_dialog_message);
        builder.setSingleChoiceItems(backgroundOptions, widgetBackgroundValue, backgroundItemSelectedListener);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                widgetBackgroundValue = widgetBackgroundTmpValue;
                subTitle.setText(backgroundOptions[widgetBackgroundValue]);
                // Saving the index means later selections find a stored value and skip this
                // dialog, going straight to updateWidget.
                HUEApplication.getInstance().getDefaultSharedPreferences().edit().putInt("background_tag:", widgetBackgroundValue).apply();
                if (updateWidget != -1) {
                    // This creates the widget with the value just committed. updateWidget also
                    // finishes the activity.
                    updateWidget(updateWidget, name, modelId, uniqueId);
                }
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * The six labels are in index order. The stored preference indexes this array, so it must stay
     * between 0 and 5.
     */
    private CharSequence[] generateBackgroundOptionsArray() {
        CharSequence[] array = {getResources().getString(R.string.widget_background_option_1), getResources().getString(R.string.widget_background_option_2),
                getResources().getString(R.string.widget_background_option_3), getResources().getString(R.string.widget_background_option_4),
                getResources().getString(R.string.widget_background_option_5), getResources().getString(R.string.widget_background_option_6)};
        return array;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.huewidget_configure;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.widget_config));
            getWindow().setStatusBarColor(getResources().getColor(R.color.widget_config));
        }
        // The result is set to canceled first, so backing out before a widget is created tells the
        // host to discard the widget.
        setResult(RESULT_CANCELED);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        widgetBackground = (RelativeLayout) findViewById(R.id.widget_background_select);
        contentFlipper = (ViewFlipper) findViewById(R.id.view_flipper_widget);
        subTitle = (TextView) findViewById(R.id.widgetItemSubTitle);
        // With no saved value this defaults to 0, so the first option is preselected and shown.
        widgetBackgroundValue = HUEApplication.getInstance().getDefaultSharedPreferences().getInt("background_tag:", 0);
        backgroundOptions = generateBackgroundOptionsArray();
        subTitle.setText(backgroundOptions[widgetBackgroundValue]);
        // init runs after the views are looked up, because the click listener and the adapters it
        // installs use them.
        init();
    }

    private void init() {
        // The loads finish later on the main thread, and until then the lights, groups and
        // snapshots fields stay null.
        getData();
        initWidgetBackgroundOnClick();
        // The listeners are built before initAdapter, because the adapter constructors receive
        // these listener fields and would get null otherwise.
        initWidgetItemListener();
        initWidgetContentItemListener();
        initAdapter();
    }

    private void initWidgetBackgroundOnClick() {
        widgetBackground.setOnClickListener(backgroundSelectClickListener);
    }

    private void initWidgetContentItemListener() {
        widgetContentListener = new WidgetContentListener() {
            @Override
            public void onLightSelected(LightData lightData) {
                // A default of -1 tells "never chosen" apart from a saved index 0. Only in the
                // never-chosen case is the dialog shown before the widget is created.
                if (HUEApplication.getInstance().getDefaultSharedPreferences().getInt("background_tag:", -1) == -1) {
                    showBackgroundSelectorDialog(3, lightData.getName(), lightData.getModelId(), lightData.getUniqueId());
                } else {
                    updateWidget(3, lightData.getName(), lightData.getModelId(), lightData.getUniqueId());
                }
            }

            @Override
            public void onGroupSelected(BaseGroup groupData) {
                if (HUEApplication.getInstance().getDefaultSharedPreferences().getInt("background_tag:", -1) == -1) {
                    // Groups pass their unique id as both the modelId and the uniqueId argument.
                    showBackgroundSelectorDialog(4, groupData.getName(), groupData.getUniqueId(), groupData.getUniqueId());
                } else {
                    updateWidget(4, groupData.getName(), groupData.getUniqueId(), groupData.getUniqueId());
                }
            }

            @Override
            public void onSnapshotSelected(SnapshotData snapshotData) {
                if (HUEApplication.getInstance().getDefaultSharedPreferences().getInt("background_tag:", -1) == -1) {
                    // Snapshots pass their id in both id slots, the same way groups do.
                    showBackgroundSelectorDialog(5, snapshotData.getName(), snapshotData.getId(), snapshotData.getId());
                } else {
                    updateWidget(5, snapshotData.getName(), snapshotData.getId(), snapshotData.getId());
                }
            }
        };
    }

    /**
     * This builds the widget for mAppWidgetId using the current background index. It then returns
     * the same id in the RESULT_OK intent and closes the screen.
     */
    private void updateWidget(int widgetType, String name, String modelId, String uniqueId) {
        Context context = HUEWidgetConfigureActivity.this;

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        HUEWidget.createAppWidget(context, appWidgetManager, mAppWidgetId, widgetType, widgetBackgroundValue, name, modelId, uniqueId);
        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    /**
     * The first three callbacks open a content list. The last three create the widget directly,
     * with type codes 0 (all lights), 1 (brightness up) and 2 (brightness down).
     */
    private void initWidgetItemListener() {
        widgetItemListener = new WidgetItemListener() {
            @Override
            public void onLightSelected() {
                // The content codes here are 0 for lights, 1 for groups and 2 for snapshots. They
                // are separate from the widget type codes 3, 4 and 5 that those items produce.
                initContentAdapter(0);
            }

            @Override
            public void onGroupSelected() {
                initContentAdapter(1);
            }

            @Override
            public void onSnapshotSelected() {
                initContentAdapter(2);
            }

            @Override
            public void onAllLightsSelected() {
                if (HUEApplication.getInstance().getDefaultSharedPreferences().getInt("background_tag:", -1) == -1) {
                    showBackgroundSelectorDialog(0, null, null, null);
                } else {
                    updateWidget(0, null, null, null);
                }
            }

            @Override
            public void onBrightnessUpSelected() {
                if (HUEApplication.getInstance().getDefaultSharedPreferences().getInt("background_tag:", -1) == -1) {
                    showBackgroundSelectorDialog(1, null, null, null);
                } else {
                    updateWidget(1, null, null, null);
                }
            }

            @Override
            public void onBrightnessDownSelected() {
                if (HUEApplication.getInstance().getDefaultSharedPreferences().getInt("background_tag:", -1) == -1) {
                    showBackgroundSelectorDialog(2, null, null, null);
                } else {
                    updateWidget(2, null, null, null);
                }
            }
        };
    }

    private void initAdapter() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.widgetRecycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        // This list holds six labels in display order, and HUEWidgetAdapter reports taps through
        // widgetItemListener.
        ArrayList<String> list = initWidgetRecyclerItemsList();
        HUEWidgetAdapter adapter = new HUEWidgetAdapter(list, widgetItemListener);
        recyclerView.setAdapter(adapter);
    }

    private void initContentAdapter(int type) {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.contentRecycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        // Any code other than 1 or 2 falls to the default branch and shows lights.
        switch (type) {
            case 1:
                initContentAdapterGroup(recyclerView);
                break;
            case 2:
                initContentAdapterSnapshot(recyclerView);
                break;
            default:
                initContentAdapterLight(recyclerView);
                break;
        }
    }


    private void initContentAdapterSnapshot(RecyclerView recyclerView) {
        // The adapter gets the type code plus only the matching list, with the other two passed as
        // null.
        HUEWidgetContentAdapter adapter = new HUEWidgetContentAdapter(2, null, null, snapshots, widgetContentListener);
        recyclerView.setAdapter(adapter);
        // The animations are chosen before showNext, so from child 0 the content page slides in
        // from the right.
        animateFlipper(contentFlipper.getDisplayedChild());
        contentFlipper.showNext();
        isNextPageShown = true;
    }

    private void initContentAdapterGroup(RecyclerView recyclerView) {
        HUEWidgetContentAdapter adapter = new HUEWidgetContentAdapter(1, null, groups, null, widgetContentListener);
        recyclerView.setAdapter(adapter);
        animateFlipper(contentFlipper.getDisplayedChild());
        contentFlipper.showNext();
        isNextPageShown = true;
    }

    private void initContentAdapterLight(RecyclerView recyclerView) {
        HUEWidgetContentAdapter adapter = new HUEWidgetContentAdapter(0, lights, null, null, widgetContentListener);
        recyclerView.setAdapter(adapter);
        animateFlipper(contentFlipper.getDisplayedChild());
        contentFlipper.showNext();
        isNextPageShown = true;
    }



    private ArrayList<String> initWidgetRecyclerItemsList() {
        ArrayList<String> list = new ArrayList<>();
            list.add(getResources().getString(R.string.widget_item_1));
            list.add(getResources().getString(R.string.widget_item_2));
            list.add(getResources().getString(R.string.widget_item_3));
            list.add(getResources().getString(R.string.widget_item_4));
            list.add(getResources().getString(R.string.widget_item_5));
            list.add(getResources().getString(R.string.widget_item_6));
        return list;
    }

    /**
     * From child 0 the incoming page enters from the right and the old one leaves to the left.
     * From any other child the directions reverse. Backing out of child 1, for example, brings the
     * first page in from the left.
     */
    private void animateFlipper(int current) {
        if (current == 0) {
            contentFlipper.setInAnimation(this,
                    R.anim.in_from_right);
            contentFlipper.setOutAnimation(this,
                    R.anim.out_to_left);
        } else {
            contentFlipper.setInAnimation(this,
                    R.anim.in_from_left);
            contentFlipper.setOutAnimation(this,
                    R.anim.out_to_right);
        }
    }

    @Override
    public void onBackPressed() {
        // On the content page, back returns to the category list instead of closing. On the first
        // page it finishes with the result still canceled.
        if (isNextPageShown) {
            int current = contentFlipper.getDisplayedChild();
            animateFlipper(current);
            contentFlipper.showPrevious();
            isNextPageShown = false;
        } else {
            finish();
        }
    }

    /**
     * The three requests are independent, and each assigns its own field whenever its result
     * arrives.
     */
    public void getData() {
        getLights();
        getGroups();
        getSnapshots();
    }

    private void getSnapshots() {
        // The cache query runs on a new thread, and observeOn delivers the result on the main
        // thread, the same thread that later reads the field when building the content adapter.
        hueSDK.getCacheManager().getAvailableSnapshots()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<SnapshotData>>() {
                    @Override
                    public void call(List<SnapshotData> lightDatas) {
                        snapshots = lightDatas;
                        logger.debug(snapshots.size() + " available snapshots");
                    }
                });
    }

    private void getGroups() {
        // This follows the same threading as getSnapshots and fills groups for the group content
        // list.
        hueSDK.getCacheManager().getAvailableGroups()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<BaseGroup>>() {
                    @Override
                    public void call(List<BaseGroup> groupDatas) {
                        groups = groupDatas;
                        logger.debug(groups.size() + " available groups");
                    }
                });
    }

    private void getLights() {
        // This follows the same threading as getSnapshots and fills lights for the light content
        // list.
        hueSDK.getCacheManager().getAvailableLights()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<LightData>>() {
                    @Override
                    public void call(List<LightData> lightDatas) {
                        lights = lightDatas;
                        logger.debug(lights.size() + " available lights");
                    }
                });
    }
}
