/*
 * Lets the user type an IPv4 address on an on-screen keypad and hands it back to the activity that
 * started this one. Each key press goes through filter, which appends to ipAddress, and the delete
 * key trims it. Both then call calculateButtonStates with the octet being typed and the octet
 * count. That call enables or disables keys so an octet never passes 255, closes an octet with an
 * automatic dot once it cannot grow, and closes a zero octet at once. Once the fourth octet has a
 * digit, a save action appears that returns the address with RESULT_OK; back and the toolbar arrow
 * return RESULT_CANCELED.
 */
package com.fenmetro.huepower.activities.search;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.fenmetro.huepower.Helpers;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.activities.BaseActivity;

public class IPSearchActivity extends BaseActivity {

    /**
     * Item id added in onCreateOptionsMenu and matched in onOptionsItemSelected.
     */
    private static final int MENU_SAVE = 1;
    /**
     * Compared with the parts count to detect the fourth octet, where no dot may follow and save
     * becomes available.
     */
    private static final int IP_PARTS = 4;

    private TextView tvIP;
    private TextView keyPad0;
    private TextView keyPad1;
    private TextView keyPad2;
    private TextView keyPad3;
    private TextView keyPad4;
    private TextView keyPad5;
    private TextView keyPad6;
    private TextView keyPad7;
    private TextView keyPad8;
    private TextView keyPad9;
    private TextView keyPadDot;
    private TextView keyPadDelete;
    /**
     * Digits and dots typed so far, possibly ending with a dot; it is what tvIP shows and what
     * save returns.
     */
    private String ipAddress = "";
    /**
     * Read by onCreateOptionsMenu; each change is followed by invalidateOptionsMenu so the menu is
     * rebuilt.
     */
    private boolean showSave = false;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The caller gets RESULT_CANCELED with no data, the same as with the toolbar arrow.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra indexes this array; 0, also the default when the extra is absent, leaves the
        // window colours as they are.
        int[] androidColors = getResources().getIntArray(R.array.status_bar_colors);
        int color = getIntent().getIntExtra("status_bar_color",0);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(R.string.title_ip_search);
        }
        // setNavigationBarColor and setStatusBarColor exist only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (color != 0)) {
            getWindow().setNavigationBarColor(androidColors[color]);
            getWindow().setStatusBarColor(androidColors[color]);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findKeyPad();
        initKeyPadOnClicks();
        // With ipAddress empty, dot, delete and 0 start disabled, so the first key is 1 to 9: the
        // first octet gets no leading zero and filter never parses a lone dot.
        inactivateDot();
        inactivateDelete();
        inactivate0();
    }

    /**
     * Digit keys and the dot key pass their character to filter; delete trims ipAddress itself and
     * recomputes the key states.
     */
    private void initKeyPadOnClicks (){
        keyPad1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filter("1");
            }
        });
        keyPad2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filter("2");
            }
        });
        keyPad3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filter("3");
            }
        });
        keyPad4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filter("4");
            }
        });
        keyPad5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filter("5");
            }
        });
        keyPad6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filter("6");
            }
        });
        keyPad7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filter("7");
            }
        });
        keyPad8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filter("8");
            }
        });
        keyPad9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filter("9");
            }
        });
        keyPad0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filter("0");
            }
        });
        keyPadDot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filter(".");
            }
        });
        keyPadDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delete is disabled whenever ipAddress is empty, so ipChars holds at least one
                // char here.
                char[] ipChars = ipAddress.toCharArray();
                // a trailing dot is removed together with the digit before it
                int charsToDelete = ipChars[ipChars.length-1] == (char) '.' ? 2 : 1;
                StringBuilder sb = new StringBuilder();
                for (int i=0;i<(ipChars.length-charsToDelete);i++){
                    sb.append(ipChars[i]);
                }
                ipAddress = sb.toString();
                // The remaining text is treated as if just typed, so the key states match it; an
                // empty result returns to the start state from onCreate.
                if (Helpers.isStringEmpty(ipAddress)){
                    inactivateDot();
                    inactivateDelete();
                    inactivate0();
                } else if (!ipAddress.contains(".")){
                    // No dot means the whole text is the first octet, passed with parts 0; e.g.
                    // deleting from "255." leaves "25", which enables only digits 0 to 5.
                    calculateButtonStates(Integer.parseInt(ipAddress),0);
                } else {
                    // split drops trailing empty strings, so "1.2." yields two parts, matching the
                    // counts filter passes.
                    String [] filtered = ipAddress.split("\\.");
                    int value = Integer.parseInt(filtered[filtered.length-1]);
                    // With a trailing dot the last part is a finished octet, e.g. "192.1" becomes
                    // "192." with value 192. Passing 0 gives the state right after a dot; passing
                    // 192 would make calculateButtonStates append a second dot.
                    if (ipAddress.endsWith(".")){
                        calculateButtonStates(0,filtered.length);
                    } else {
                        calculateButtonStates(value,filtered.length);
                    }
                }
                tvIP.setText(ipAddress);
            }
        });
    }

    private void findKeyPad() {
        keyPad1 = (TextView) findViewById(R.id.keypad1);
        keyPad2 = (TextView) findViewById(R.id.keypad2);
        keyPad3 = (TextView) findViewById(R.id.keypad3);
        keyPad4 = (TextView) findViewById(R.id.keypad4);
        keyPad5 = (TextView) findViewById(R.id.keypad5);
        keyPad6 = (TextView) findViewById(R.id.keypad6);
        keyPad7 = (TextView) findViewById(R.id.keypad7);
        keyPad8 = (TextView) findViewById(R.id.keypad8);
        keyPad9 = (TextView) findViewById(R.id.keypad9);
        keyPad0 = (TextView) findViewById(R.id.keypad0);
        keyPadDot = (TextView) findViewById(R.id.keypadDot);
        keyPadDelete = (TextView) findViewById(R.id.keypadDelete);
        tvIP = (TextView) findViewById(R.id.tvIP);
    }

    private void inactivate0() {
        keyPad0.setEnabled(false);
    }

    private void activateAllNumbers() {
        keyPad0.setEnabled(true);
        keyPad1.setEnabled(true);
        keyPad2.setEnabled(true);
        keyPad3.setEnabled(true);
        keyPad4.setEnabled(true);
        keyPad5.setEnabled(true);
        keyPad6.setEnabled(true);
        keyPad7.setEnabled(true);
        keyPad8.setEnabled(true);
        keyPad9.setEnabled(true);
    }

    @Override
    protected int getLayoutId() {
        // Keypad layout; findKeyPad looks up its views by these ids.
        return R.layout.activity_ip_search;
    }

    /**
     * Appends one key to ipAddress in one of three cases: empty text, text still in the first
     * octet, or text already past a dot. It then refreshes the key states and the display.
     */
    private void filter(String value) {
        if (Helpers.isStringEmpty(ipAddress)){
            ipAddress = ipAddress.concat(value);
            // Only 1 to 9 can arrive here, since dot and 0 are disabled while the text is empty.
            calculateButtonStates(Integer.parseInt(ipAddress),0);
        } else if (!ipAddress.contains(".")){
            // A dot ends the first octet; putDot already enables the digits and disables the dot,
            // so no state call follows.
            if (".".equals(value)){
                putDot();
            } else {
                ipAddress = ipAddress.concat(value);
                calculateButtonStates(Integer.parseInt(ipAddress),0);
            }
        } else {
            ipAddress = ipAddress.concat(value);
            // The key is already appended; e.g. "192.168." splits into two parts and "192.168.1"
            // into three.
            String [] filtered = ipAddress.split("\\.");
            if (".".equals(value)){
                // Right after a dot the state is that of an empty octet: all digits on, dot off.
                calculateButtonStates(0,filtered.length);
            } else {
                int lastNumber = Integer.parseInt(filtered[filtered.length-1]);
                // A zero octet can take no more digits, so it is closed at once: "10.0" becomes
                // "10.0." and the call gets (0, 2). In the fourth octet no dot is added, and (0,
                // 4) locks the digits and shows save.
                if (lastNumber == 0) {
                    if (filtered.length != IP_PARTS) {
                        putDot();
                    }
                    calculateButtonStates(lastNumber,filtered.length);
                } else {
                    calculateButtonStates(Integer.parseInt(filtered[filtered.length-1]),filtered.length);
                }
            }
        }
        tvIP.setText(ipAddress);
    }

    private void inactivate6AndUp() {
        keyPad6.setEnabled(false);
        keyPad7.setEnabled(false);
        keyPad8.setEnabled(false);
        keyPad9.setEnabled(false);
    }

    // value is the octet currently being typed, parts the number of octets entered so far
    private void calculateButtonStates(int value, int parts){
        // Zero means an octet just begun after a dot, or a zero octet that filter has already
        // closed.
        if (value == 0){
            activateAllNumbers();
            // A zero fourth octet is final: inactivateNumbers locks every digit and shows save.
            if (parts == IP_PARTS) {
                inactivateNumbers();
                inactivateDot();
                activateDelete();
            } else {
                // Before the fourth octet there is nothing to save, and a dot cannot follow a dot.
                showSave = false;
                invalidateOptionsMenu();
                inactivateDot();
            }
            // Parts 0 with value 0 means nothing is typed, so there is nothing to delete.
            if (parts == 0) {
                inactivateDelete();
            }
        } else if (value == 25){
            // A delete from a full fourth octet (e.g. 255) comes here with every digit disabled.
            activateAllNumbers();
            // After 25 only 250 to 255 are valid, so 6 to 9 are disabled.
            inactivate6AndUp();
            activateDelete();
            if (parts == IP_PARTS) {
                inactivateDot();
            }
        } else if (value > 25){
            // Above 25 no third digit stays within 255 (26 gives 260 or more), and every
            // three-digit value lands here too. So the octet is complete: the fourth locks the
            // digits and shows save, and any earlier octet gets an automatic dot.
            if (parts == IP_PARTS) {
                inactivateNumbers();
            } else {
                showSave = false;
                invalidateOptionsMenu();
                putDot();
            }
            activateDelete();
        } else {
            // From 1 to 24 any next digit stays under 255 (24 gives at most 249), so every digit
            // is allowed.
            activateAllNumbers();
            activateDelete();
            // A fourth octet with a digit can already be saved, but a fifth octet cannot start.
            if (parts == IP_PARTS){
                inactivateDot();
                showSave = true;
                invalidateOptionsMenu();
            } else {
                activateDot();
            }
        }
    }

    /**
     * Called only when parts equals IP_PARTS, so locking the digits also means the address is
     * complete and save is shown.
     */
    private void inactivateNumbers (){
        keyPad0.setEnabled(false);
        keyPad1.setEnabled(false);
        keyPad2.setEnabled(false);
        keyPad3.setEnabled(false);
        keyPad4.setEnabled(false);
        keyPad5.setEnabled(false);
        keyPad6.setEnabled(false);
        keyPad7.setEnabled(false);
        keyPad8.setEnabled(false);
        keyPad9.setEnabled(false);
        showSave = true;
        invalidateOptionsMenu();
    }

    private void activateDelete (){
        keyPadDelete.setEnabled(true);
    }

    /**
     * Closes the current octet and readies the keys for the next; tvIP is refreshed later by
     * filter.
     */
    private void putDot() {
        ipAddress = ipAddress.concat(".");
        activateAllNumbers();
        inactivateDot();
    }

    private void inactivateDot (){
        keyPadDot.setEnabled(false);
    }

    private void inactivateDelete (){
        keyPadDelete.setEnabled(false);
    }

    private void activateDot (){
        keyPadDot.setEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While showSave is false the menu stays empty, and true is still returned.
        if (showSave) {
            MenuItem iconMenu = menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.save);
            iconMenu.setIcon(R.drawable.ic_check).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            return true;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item exists only while showSave is set, which happens only when the fourth octet has
        // a digit, so ipAddress then holds four octets.
        if (item.getItemId() == MENU_SAVE) {
            Intent intent = new Intent();
            intent.putExtra("ip_address",ipAddress);
            setResult(RESULT_OK, intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
