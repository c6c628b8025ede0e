/*
 * Provides shared setup for the app's screens: onCreate takes the SDK from the application
 * singleton and opens SplashActivity and finishes when it is missing. It then loads the default
 * preferences, inflates the subclass's layout as content, and builds a Wi-Fi receiver. That
 * receiver's listener shows or hides an indefinite snackbar anchored on the layout. The receiver
 * is registered in onResume and unregistered in onPause. Subclasses also get a rename dialog that
 * writes a light's new name through the SDK and refreshes the widgets.
 */
package com.fenmetro.huepower.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;
import com.fenmetro.huepower.HUEApplication;
import com.fenmetro.huepower.Helpers;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.interfaces.RenameListener;
import com.fenmetro.huepower.interfaces.WifiChangedListener;
import com.fenmetro.huepower.receivers.WifiReceiver;
import com.fenmetro.huesdk.HueSDK;
import com.fenmetro.huesdk.data.light.LightData;

public abstract class BaseActivity extends AppCompatActivity {


    protected HueSDK hueSDK;
    protected SharedPreferences preferences;

    private Snackbar wifiSnackBar;

    private WifiChangedListener wifiChangedListener;

    IntentFilter intentFilter;

    private WifiReceiver wifiReceiver;

    /**
     * Layout resource inflated from this class's onCreate, so subclasses return it before their
     * own onCreate body runs and must not rely on fields set there.
     */
    protected abstract int getLayoutId();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hueSDK = HUEApplication.getInstance().getSdk();

        if (hueSDK == null) {
            Intent startIntent = new Intent(this, SplashActivity.class);
            startActivity(startIntent);
            finish();
        }

        preferences = HUEApplication.getInstance().getDefaultSharedPreferences();
        // The layout has to be inflated first because the Wi-Fi snackbar is anchored on the
        // returned root view.
        initWifiReceiver(initLayout(getLayoutId()));

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Uses the receiver and filter built in onCreate, so a subclass must not skip
        // super.onCreate.
        registerReceiver(wifiReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(wifiReceiver != null) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; it
            // is logged to the crash log here instead of ending the activity.
            try {
                unregisterReceiver(wifiReceiver);
            } catch (IllegalArgumentException ex) {
                FirebaseCrash.log("Tried to unregister an already unregistered receiver!");
            }
        }
    }

    private void initWifiReceiver(View layoutView) {

        initWifiSnackBar(layoutView);
        initWifiChangedListener();

        wifiReceiver = new WifiReceiver(wifiChangedListener);

        // Connectivity changes and Wi-Fi state changes both reach the same receiver and so the
        // same listener.
        intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
    }

    private void initWifiSnackBar(View view) {
        // LENGTH_INDEFINITE keeps the warning up until the listener dismisses it on reconnection.
        wifiSnackBar = Snackbar.make(view, R.string.wifi_check, Snackbar.LENGTH_INDEFINITE);
        View sbView = wifiSnackBar.getView();
        sbView.setBackgroundColor(getResources().getColor(R.color.snackbarWifi_bg));
        // snackbar_text is the design library's id for the snackbar message view.
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(getResources().getColor(R.color.snackbarWifi_text));
    }

    private void initWifiChangedListener() {
        // The isShown checks keep repeated broadcasts from showing an already visible snackbar or
        // dismissing a hidden one.
        wifiChangedListener = new WifiChangedListener() {
            @Override
            public void onWifiChanged(boolean isConnected) {

                if(!isConnected) {

                    if(!wifiSnackBar.isShown()) {
                        wifiSnackBar.show();
                    }
                } else {
                    if(wifiSnackBar.isShown()) {
                        wifiSnackBar.dismiss();
                    }
                }

            }
        };
    }

    /**
     * Initializes the views for this activity
     *
     * @param resourceId layout resource identifier
     */
    private View initLayout(int resourceId) {

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // With a null parent the root view's layout_ attributes from XML are not applied.
        View layoutView =  layoutInflater.inflate(resourceId, null);
        setContentView(layoutView);
        return layoutView;
    }

    /**
     * Reads lightData.getName() for the initial text and cursor position, so the light must have a
     * non-null name.
     */
    protected void showRenameDialog(final LightData lightData, final RenameListener renameListener) {

        AlertDialog.Builder nameDialog = new AlertDialog.Builder(this);

        final EditText nameEdit = new EditText(this);

        final LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );

        nameDialog.setTitle(R.string.rename_light);

        nameEdit.setLayoutParams(fillParams);
        nameEdit.setSingleLine();
        nameEdit.setText(lightData.getName());
        nameEdit.setSelection(lightData.getName().length());
        nameEdit.setGravity(Gravity.CENTER);

        // Padding of 50 pixels on left, top and right and none at the bottom around the text
        // field.
        nameDialog.setView(nameEdit, 50, 50, 50, 0);

        // Left empty because the real handler is attached to the button after show().
        nameDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        nameDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();

            }
        });


        final AlertDialog dialog = nameDialog.create();

        // Opens the soft keyboard together with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.show();

        // the positive button is overridden after show() so an empty name keeps the dialog open
        final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // On a valid name the SDK is updated first, then the caller's listener, the home
                // screen widgets, and finally the dialog closes.
                if (!Helpers.isStringEmpty(nameEdit.getText().toString())) {
                    String name = nameEdit.getText().toString();
                    hueSDK.setLightName(lightData.getUniqueId(), name);

                    if (renameListener != null) {
                        renameListener.onRename(name);

                    }

                    Helpers.notifyWidgets(BaseActivity.this);

                    dialog.dismiss();
                } else {
                    Animation shake = AnimationUtils.loadAnimation(BaseActivity.this, R.anim.shake);
                    nameEdit.startAnimation(shake);
                }

            }
        });
    }
}
