package app.di2;

import ru.zenrenix.taxophone.api.payment.PaymentGateService;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the PaymentGateService client for the address the application reads from its resources.
 */
public final class PaymentModule {
    private final String baseUrl;

    public PaymentModule(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public PaymentGateService provideService() {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(PaymentGateService.class);
    }
}
