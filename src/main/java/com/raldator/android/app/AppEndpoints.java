/*
 * Holds the API and analytics targets, both PRODUCT by default, plus endpoint strings that stay
 * null until set; toString prints every field, with the strings in square brackets.
 */
package com.raldator.android.app;

import com.raldator.common.protocol.TLApiTarget;

/**
 *
 * (predefined) destination points
 *
 *
 */
public class AppEndpoints {

        public TLApiTarget   api = TLApiTarget.PRODUCT;

        public TLApiTarget   mixpanelTarget = TLApiTarget.PRODUCT;

        /**
         * mixpanel token
         */
        public String        mixpanelToken;

        public String        touches;
        public String        touchesSandbox;

        public String        channel;
        public String        channelSandbox;

        @Override public String toString() {

                return "{api:" + api + ", mixp.target:" + mixpanelTarget + ", mixp.token:[" + mixpanelToken + "], touches:[" + touches + "], "
                        + "touches.sandbox:[" + touchesSandbox + "], channel:[" + channel + "], channel.sandbox:[" + channelSandbox + "]}";
        }
}
