// Stand-in for Google Pay's com.google.android.gms.wallet.Wallet
// (play-services-wallet is not served by the registries here).
package com.google.android.gms.wallet;

import android.content.Context;

public final class Wallet {
    /**
     * Both arguments are ignored, so environment and theme change nothing here; Google Pay builds
     * its client from them.
     */
    public static PaymentsClient getPaymentsClient(Context context, WalletOptions options) {
        return new PaymentsClient();
    }

    public static final class WalletOptions {
        public final int environment;
        public final int theme;

        private WalletOptions(Builder builder) {
            environment = builder.environment;
            theme = builder.theme;
        }

        public static final class Builder {
            private int environment = WalletConstants.ENVIRONMENT_TEST;
            private int theme = WalletConstants.THEME_LIGHT;

            public Builder setEnvironment(int environment) {
                this.environment = environment;
                return this;
            }

            public Builder setTheme(int theme) {
                this.theme = theme;
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions(this);
            }
        }
    }
}
