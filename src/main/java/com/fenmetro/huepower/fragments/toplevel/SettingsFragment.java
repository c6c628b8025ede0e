/*
 * Builds the settings screen, where six labels fill a RecyclerView and every tap returns through
 * one SettingsActionListener that picks an action by row position. The actions open bridge search,
 * light search, the licences and the about screen, or store the colour-temperature toggle in
 * shared preferences. A rename flow reads the active bridges from the SDK cache, may first ask
 * which bridge to rename, then sends the new name to the SDK. The label list and the listener are
 * built in onCreate, so both exist when onCreateView attaches the adapter. The cache and refresh
 * hooks do nothing here.
 */
package com.fenmetro.huepower.fragments.toplevel;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmetro.huepower.HUEApplication;
import com.fenmetro.huepower.Helpers;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.activities.AboutActivity;
import com.fenmetro.huepower.activities.search.AutomaticSearchActivity;
import com.fenmetro.huepower.activities.search.BridgeSearchActivity;
import com.fenmetro.huepower.activities.search.ManualSearchActivity;
import com.fenmetro.huepower.adapters.SettingsAdapter;
import com.fenmetro.huepower.interfaces.SettingsActionListener;
import com.fenmetro.huepower.utils.AnalyticsHelper;
import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.data.group.BaseGroup;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.data.snapshot.SnapshotData;

import de.psdev.licensesdialog.LicensesDialog;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends BaseFragment {

    /**
     * Request codes passed to startActivityForResult for the automatic light search and the bridge
     * search screens.
     */
    private static final int RESULT_LIGHT_SEARCH = 5;
    private static final int RESULT_BRIDGE_SEARCH = 6;
    /**
     * Row labels in display order; generateSettings fills it, and the position of each entry must
     * match the switch in the click listener.
     */
    private List<String> settings;
    private SettingsActionListener settingsActionListener;
    private RecyclerView settingsRecycler;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // mView must already be inflated by the superclass call above, so the recycler lookup
        // comes after it.
        settingsRecycler = (RecyclerView) mView.findViewById(R.id.settingsRecycler);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        settingsRecycler.setLayoutManager(layoutManager);
        ((SimpleItemAnimator) settingsRecycler.getItemAnimator()).setSupportsChangeAnimations(false);

        // Runs after the recycler has its layout manager; settings and settingsActionListener
        // already exist because the fragment lifecycle runs onCreate before onCreateView.
        initAdapter();

        return mView;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_settings;
    }

    /**
     * Wraps the current settings and listener in a new adapter; the null check skips attaching
     * when no view exists yet, so a call before onCreateView only builds the adapter.
     */
    @Override
    protected void initAdapter() {
        SettingsAdapter settingsAdapter = new SettingsAdapter(settings, settingsActionListener);
        if (settingsRecycler != null) {
            settingsRecycler.setAdapter(settingsAdapter);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateView, since initAdapter hands this list to the adapter;
        // getString needs an attached fragment, which holds in onCreate.
        generateSettings();
        settingsActionListener = new SettingsActionListener() {
            @Override
            public void onItemClick(String item, int positon, boolean selected) {
                // Positions follow generateSettings: 0 bridge search (through default), 1 rename,
                // 2 light search, 3 licences, 4 colour-temperature toggle, 5 about. For example a
                // tap on the third row gives position 2 and opens the search mode dialog, so
                // adding or reordering labels needs this switch changed to match.
                switch (positon) {

                    case 1:
                        showActiveBridges();
                        break;
                    case 2:
                        showSearchModeSelectorDialog(false);
                        break;
                    case 3:
                        showLicencesDialog();
                        break;
                    case 4:
                        // Stores selected as the new toggle state under show_ct_value; apply
                        // writes asynchronously and does not block the click.
                        HUEApplication.getInstance().getDefaultSharedPreferences()
                                .edit()
                                .putBoolean("show_ct_value", selected)
                                .apply();
                        break;
                    case 5:
                        showAboutActivity();
                        break;
                    default:
                        showBridgeSearchActivity();
                        break;
                }
            }

            private void showLicencesDialog() {
                // Shows the notices from the raw resource together with the dialog library's own
                // licence in one dialog.
                new LicensesDialog.Builder(getActivity())
                        .setNotices(R.raw.notices)
                        .setIncludeOwnLicense(true)
                        .build()
                        .show();
            }

            private void showActiveBridges() {
                final List<BridgeData> bridgesList = HUEApplication.getInstance().getSdk().getCacheManager().getActiveBridges();
                // Three cases: no active bridge shows a snackbar, several bridges ask which one to
                // rename first, and exactly one goes straight to the rename dialog.
                if (bridgesList.isEmpty()) {
                    // The snackbar stays until acted on, and its exit action finishes the host
                    // activity.
                    Snackbar bar = Snackbar.make(getView(), R.string.no_bridge_found, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.exit, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    getActivity().finish();
                                }
                            });
                    bar.setActionTextColor(Color.RED);

                    final int primaryDark = getResources().getColor(R.color.colorPrimaryDark);
                    bar.getView().setBackgroundColor(primaryDark);

                    // The message view is found by the support library's snackbar_text id so its
                    // text colour can be changed.
                    TextView textView = (TextView) bar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(getResources().getColor(R.color.snackbarText));
                    bar.show();
                } else {
                    if (bridgesList.size() > 1) {
                        bridgeRenameChooserDialog(bridgesList);
                    } else {
                        showBridgeRenameDialog(bridgesList.get(0));
                    }
                }
            }

            private void showBridgeSearchActivity() {
                final Intent intent = new Intent(getActivity(), BridgeSearchActivity.class);
                // Extras for the started activity; its result comes back under
                // RESULT_BRIDGE_SEARCH.
                intent.putExtra("show_back_button", true);
                intent.putExtra("status_bar_color", 4);
                startActivityForResult(intent, RESULT_BRIDGE_SEARCH);
            }

            private void showAboutActivity() {
                Intent aboutIntent = new Intent(getActivity(), AboutActivity.class);
                aboutIntent.putExtra("status_bar_color", 4);
                startActivity(aboutIntent);
            }
        };
    }

    private void generateSettings() {
        settings = new ArrayList<>();
        settings.add(getString(R.string.search_bridge));
        settings.add(getString(R.string.bridge_rename));
        settings.add(getString(R.string.search_light));
        settings.add(getString(R.string.licences));
        settings.add(getString(R.string.ct_value));
        settings.add(getString(R.string.about));
    }

    @Override
    protected void handleCacheUpdate(boolean isBridgeFound) {

    }

    @Override
    protected void refreshSnapshots(List<SnapshotData> snapshots) {

    }

    @Override
    protected void refreshLights(List<LightData> lightsList) {

    }

    @Override
    protected void refreshGroups(List<BaseGroup> groupsList) {

    }

    @Override
    protected void refreshAllLightsGroupData(BaseGroup allLightsGroup) {

    }

    /**
     * Labels each bridge by its name, or by its friendly name when the name is empty. Labels are
     * added in list order, so the clicked index picks the same entry from bridgesList; tapping the
     * second label renames bridgesList.get(1).
     */
    private void bridgeRenameChooserDialog(final List<BridgeData> bridgesList) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.choose_bridge_to_rename);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_singlechoice);
        for (int i = 0; i < bridgesList.size(); i++) {
            if (!Helpers.isStringEmpty(bridgesList.get(i).getName())) {
                arrayAdapter.add(bridgesList.get(i).getName());
            } else {
                arrayAdapter.add(bridgesList.get(i).getFriendlyName());
            }
        }
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showBridgeRenameDialog(bridgesList.get(which));
            }
        });
        builder.show();
    }

    /**
     * One listener branches on the pressed button. When fromStart is true the dialog cannot be
     * closed by back or an outside touch and Cancel finishes the host activity; the only shown
     * caller passes false, so Cancel just closes it.
     */
    private void showSearchModeSelectorDialog(final boolean fromStart) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_light_search);
        builder.setMessage(R.string.choose_search);

        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    showSearch();
                    AnalyticsHelper.logClick("light_search_automatic");
                } else if (which == AlertDialog.BUTTON_NEGATIVE) {
                    showSerialSearch();
                    AnalyticsHelper.logClick("light_search_again_serial");
                } else {
                    if (fromStart) {
                        getActivity().finish();
                    }
                    dialog.dismiss();
                }
            }
        };
        builder.setPositiveButton(R.string.automatic, listener);
        builder.setNegativeButton(R.string.manual, listener);
        builder.setNeutralButton(R.string.cancel, listener);
        builder.setCancelable(!fromStart);
        builder.show();
    }

    /**
     * Manual search is started without a result, unlike the automatic search below, which reports
     * back under RESULT_LIGHT_SEARCH.
     */
    private void showSerialSearch() {
        final Intent manualSearch = new Intent(getActivity(), ManualSearchActivity.class);
        manualSearch.putExtra("status_bar_color", 4);
        startActivity(manualSearch);
    }

    private void showSearch() {
        final Intent automaticSearch = new Intent(getActivity(), AutomaticSearchActivity.class);
        automaticSearch.putExtra("status_bar_color", 4);
        startActivityForResult(automaticSearch, RESULT_LIGHT_SEARCH);
    }

    /**
     * Bridge name change dialog
     *
     * @param bridgeData selected bridge
     */
    private void showBridgeRenameDialog(final BridgeData bridgeData) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.bridge_rename);
        builder.setMessage(R.string.bridge_new_name);

        final EditText etName = new EditText(getActivity());
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Prefills the name, or the friendly name when the name is empty, after stripping a "
        // (ip)" suffix: a name "Hall (X)", where X is this bridge's IP address, becomes "Hall".
        if (!Helpers.isStringEmpty(bridgeData.getName())) {
            final String finalName = bridgeData.getName().replace(" (" + bridgeData.getIpAddress() + ")", "");
            etName.setText(finalName);
            // The cursor move is posted to the view's queue so it runs after the text is laid out,
            // leaving the cursor after the last character.
            etName.post(new Runnable() {
                @Override
                public void run() {
                    etName.setSelection(finalName.length());
                }
            });
        } else {
            final String finalFriendlyName = bridgeData.getFriendlyName().replace(" (" + bridgeData.getIpAddress() + ")", "");
            etName.setText(finalFriendlyName);
            etName.post(new Runnable() {
                @Override
                public void run() {
                    etName.setSelection(finalFriendlyName.length());
                }
            });
        }

        etName.setSingleLine(true);
        etName.setLayoutParams(lp);
        etName.setGravity(Gravity.CENTER);

        // Adds the field with 50 px padding on the left, top and right and none below.
        builder.setView(etName, 50, 50, 50, 0);

        // The no-op listener still makes the builder create the Save button; the real handler is
        // set after show().
        builder.setPositiveButton(R.string.save, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // override OnClick method, because if we do it here,
                // dialog would be dismissed even when EditText empty
            }
        });
        builder.setNegativeButton(R.string.cancel, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();
        // Opens the soft keyboard with the dialog so the name can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        // getButton returns the button only after show(), hence this order. Replacing its View
        // listener bypasses the dialog's automatic dismiss. An empty name shakes the field and
        // keeps the dialog open, while any other name goes to the SDK under the bridge's serial
        // number and then closes it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String newName = etName.getText().toString();

                if (Helpers.isStringEmpty(newName)) {
                    Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                    etName.startAnimation(shake);
                } else {
                    HUEApplication.getInstance().getSdk().changeBridgeName(bridgeData.getSerialNumber(), newName);
                    dialog.dismiss();
                }
            }
        });
    }
}
