package com.aliyun.da.render;

import static com.aliyun.da.render.TestSupport.BASE;
import static com.aliyun.da.render.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdClientTest {

    @Test
    public void showOpenAdWithNoAdStoredPreloadsItUnderItsId() throws Exception {
        TestSupport.initHost("splash");
        assertFalse(AdClient.getInstance().showOpenAd(null, "#4b4b4b"));
        waitFor("the open ad", () -> AdClient.getInstance().hasOpenAd());

        AdInfo ad = new AdDbLoader(null, 0).loadAd(AdClient.getInstance().mContext.getPackageName(),
                com.aliyun.da.render.util.AppUtils.getOpenId(AdClient.getInstance().mContext));
        assertTrue(ad.isValid());
        assertEquals(BASE + "ad.png", ad.getImageUrl());
        assertEquals(3000, ad.getAdId());
        assertTrue(ad.isBrowser());
        assertEquals(BASE + "landing.html", ad.getLandingUrl());
        assertTrue(TestSupport.hits("POST /open?slot=splash&count=1&pkg=com.aliyun.da.render&channel=test-channel") > 0);
    }
}
