/* Stand-in for the carrier one-key login SDK (com.mobile.auth.gatewayauth): a device with no usable SIM unless a test says otherwise, for running this project without the real SDK. */
package com.mobile.auth.gatewayauth;

import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate;

/** A custom layout to add to the sign-in page, with the delegate that wires it up. */
public class AuthRegisterXmlConfig {
    private final int layoutId;
    private final AbstractPnsViewDelegate delegate;

    private AuthRegisterXmlConfig(Builder builder) {
        this.layoutId = builder.layoutId;
        this.delegate = builder.delegate;
    }

    public static class Builder {
        private int layoutId;
        private AbstractPnsViewDelegate delegate;

        /**
         * The layout and delegate are only stored: nothing inflates the layout or calls the
         * delegate, unlike the real SDK, which adds the layout to its sign-in page.
         */
        public Builder setLayout(int layoutId, AbstractPnsViewDelegate delegate) {
            this.layoutId = layoutId;
            this.delegate = delegate;
            return this;
        }

        public AuthRegisterXmlConfig build() {
            return new AuthRegisterXmlConfig(this);
        }
    }
}
