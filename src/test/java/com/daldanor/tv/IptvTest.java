package com.daldanor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IptvTest extends AppTestBase {

    @Test
    public void wrongSignatureClosesTheScreen() {
        standIns.token = "another-build";
        IptvActivity iptv = launch(IptvActivity.class);
        waitFor("refusal", iptv::isFinishing);
        assertEquals("تطبيق غير مصرح به", ShadowToast.getTextOfLatestToast());
    }
}
