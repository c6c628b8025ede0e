package com.fenmetro.huepower.fragments.toplevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.fenmetro.huepower.AppTestBase;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.activities.MainActivity;

import org.junit.Test;

import standin.bridge.AppStart;

public class GroupsFragmentTest extends AppTestBase {

    private MainActivity screen;
    private RecyclerView list;

    /** Puts group 1 "Den" (lights 1 and 2, both on) on the stand-in and opens the groups tab once it shows. */
    private void openGroupsTab() throws Exception {
        connectBridge();
        bridgeRequest("POST", "groups", "{\"name\":\"Den\",\"lights\":[\"1\",\"2\"]}");
        screen = (MainActivity) AppStart.launch(new Intent(application, MainActivity.class)).get();
        screen.getBottomNavigation().setCurrentItem(1);
        list = (RecyclerView) screen.findViewById(R.id.groupsRecycle);
        waitUntil("the group shows", () -> list.getAdapter().getItemCount() == 3 && row(1) != null
                && "Den".equals(((TextView) row(1).itemView.findViewById(R.id.groupName)).getText().toString()));
    }

    private RecyclerView.ViewHolder row(int position) {
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void tappingAGroupsIconSwitchesItsLightsOff() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        com.fenmetro.huesdk.utils.Logger.setLoggingEnabled(true);
        openGroupsTab();
        row(1).itemView.findViewById(R.id.groupImage).performClick();
        waitUntil("the group's lights are off", () -> !bridgeState("lights/1").getAsJsonObject()
                .getAsJsonObject("state").get("on").getAsBoolean());
        assertFalse(bridgeState("lights/2").getAsJsonObject().getAsJsonObject("state").get("on").getAsBoolean());
    }
}
