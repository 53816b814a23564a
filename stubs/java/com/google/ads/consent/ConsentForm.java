// Stands in for the Consent SDK's ConsentForm: load() reports it loaded, show() opens and
// closes it at once with the stored status and no ad-free choice.
package com.google.ads.consent;

import android.content.Context;

import java.net.URL;

public class ConsentForm {
    private final Context context;
    private final ConsentFormListener listener;

    private ConsentForm(Builder builder) {
        context = builder.context;
        listener = builder.listener;
    }

    public void load() {
        listener.onConsentFormLoaded();
    }

    /**
     * Opens and closes at once with the stored status, unlike the Consent SDK, whose form stays
     * shown until the user chooses.
     */
    public void show() {
        listener.onConsentFormOpened();
        listener.onConsentFormClosed(ConsentInformation.getInstance(context).getStatus(), false);
    }

    public static class Builder {
        private final Context context;
        private ConsentFormListener listener;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public Builder withAdFreeOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
