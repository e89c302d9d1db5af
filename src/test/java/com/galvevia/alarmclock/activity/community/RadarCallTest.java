package com.galvevia.alarmclock.activity.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.Menu_Activity;

import io.rong.imkit.SingleCallActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The radar tab: who has an alarm now, calling one of them, and the random call. */
public class RadarCallTest extends CommunityTestBase {

    /** Jobs 1 and 2: heads on the radar, refreshed every 25 s; tapping one calls that user. */
    @Test
    public void radarShowsSleepersAndCallsOne() throws Exception {
        sleeper("13900000001", "小红");
        sleeper("13900000002", "小蓝");
        Menu_Activity menu = start("13800000001", "我", "1");
        click(menu, R.id.community_LinearLayout_MenuBottom);
        waitText(menu, R.id.called_party_num, "2");

        sleeper("13900000003", "小绿");
        idle(25000);
        waitText(menu, R.id.called_party_num, "3");
        ViewGroup heads = (ViewGroup) menu.findViewById(R.id.relativeLayoutAddHeadportrait);
        assertEquals(3, heads.getChildCount());
        // Three heads evenly spaced on a circle: each is as far from their middle point as the others.
        float cx = 0, cy = 0;
        for (int i = 0; i < 3; i++) {
            cx += heads.getChildAt(i).getX() / 3;
            cy += heads.getChildAt(i).getY() / 3;
        }
        double r = Math.hypot(heads.getChildAt(0).getX() - cx, heads.getChildAt(0).getY() - cy);
        assertTrue(r > heads.getChildAt(0).getLayoutParams().width);
        for (int i = 1; i < 3; i++) {
            assertEquals(r, Math.hypot(heads.getChildAt(i).getX() - cx, heads.getChildAt(i).getY() - cy), 2);
        }

        heads.getChildAt(0).performClick();
        talkAndHangUp(started(menu, SingleCallActivity.class), "小红", 4);
        reported("小红", 4);
    }

    /** Job 3: random call from the Menu popup (nobody to wake: the server's message), then from the radar popup. */
    @Test
    public void randomCallFromMenuAndRadar() throws Exception {
        Menu_Activity menu = start("13800000002", "我", "1");
        click(menu, R.id.menu_middle);
        idle(1200);
        popup(R.id.menuMiddle_ImageView_Call).performClick();
        idle(2000);
        popup(R.id.communityMiddle_ImageView_immediatelyCall).performClick();
        waitFor("no one to wake", () -> "现在没有需要叫醒的人".equals(ShadowToast.getTextOfLatestToast()));

        sleeper("13900000004", "小紫");
        menu.findViewById(R.id.communityRadarPhone).performClick();
        idle(800);
        View first = popup(R.id.communityMiddle_ImageView_immediatelyCall);
        assertEquals(View.VISIBLE, first.getVisibility());
        first.performClick();
        talkAndHangUp(started(menu, SingleCallActivity.class), "小紫", 2);
        reported("小紫", 2);
    }

    /** Job 1 when the radar is the visible page before its view exists (as the pager's current page). */
    @Test
    public void radarVisibleBeforeItsViewLoads() throws Exception {
        sleeper("13900000005", "小黄");
        Menu_Activity menu = start("13800000003", "我", "1");
        Community radar = new Community();
        radar.setUserVisibleHint(true);
        menu.getSupportFragmentManager().beginTransaction().add(android.R.id.content, radar).commit();
        waitFor("radar loaded", () -> radar.getView() != null && "1".equals(text(radar.getView(), R.id.called_party_num)));
    }

    /** Job 1 ends with the menu: no refresh or head tick of the closed page runs afterwards. */
    @Test
    public void radarStopsWithTheMenu() throws Exception {
        sleeper("13900000006", "小白");
        Menu_Activity menu = start("13800000004", "我", "1");
        click(menu, R.id.community_LinearLayout_MenuBottom);
        waitText(menu, R.id.called_party_num, "1");
        menuCtl.pause().stop().destroy();
        idle(25000);
        long end = System.currentTimeMillis() + 3000;
        waitFor("a refresh's answer and the ticks after it", () -> System.currentTimeMillis() > end);
    }

    /** The Rong call screen covers the menu, lasts the given seconds and is hung up; the menu comes back. */
    private void talkAndHangUp(Intent intent, String nickname, int seconds) {
        assertEquals(nickname, intent.getStringExtra("nickname"));
        menuCtl.pause().stop();
        ActivityController<SingleCallActivity> call = launch(SingleCallActivity.class, intent);
        idle(seconds * 1000 + 100);
        ViewGroup root = (ViewGroup) ((ViewGroup) call.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(String.valueOf(seconds), ((TextView) root.getChildAt(1)).getText().toString());
        root.getChildAt(2).performClick();
        assertTrue(call.get().isFinishing());
        call.pause().stop().destroy();
        menuCtl.restart().start().resume();
    }
}
