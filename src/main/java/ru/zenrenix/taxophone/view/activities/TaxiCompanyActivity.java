package ru.zenrenix.taxophone.view.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import app.crew4.WebFragment;
import app.events.VirtualServiceManager;
import app.order.repository.CompanyInfo;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.ConnectivityActivity;

/**
 * The chosen taxi company: its description, a call to its office, and the button that takes the
 * user on to ordering with this company. A departure found before (as JSON) becomes the first
 * point of the order.
 */
public class TaxiCompanyActivity extends ConnectivityActivity implements WebFragment.WebFragmentCallback {

    private static final String EXTRA_DEPARTURE = "departure";

    private Disposable infoDisposable;

    public static void startWithDeparture(Context context, String departureJson) {
        Intent intent = new Intent(context, TaxiCompanyActivity.class);
        intent.putExtra(EXTRA_DEPARTURE, departureJson);
        context.startActivity(intent);
    }

    public static void startWithoutDeparture(Context context) {
        context.startActivity(new Intent(context, TaxiCompanyActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taxi_company);
        findViewById(R.id.taxi_company_select).setOnClickListener(v -> selectCompany());
        // The company picked on SelectVtmActivity may not be the one in use yet: its contact info loads
        // first (as the launcher loads it for the company in use), then its phone and page show.
        CompanyInfo info = CompanyInfo.getInstance();
        infoDisposable = info.loadOrderAsync(info.getCurrentOrderKey()).ignoreElement().onErrorComplete()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> showCompany(savedInstanceState));
    }

    private void showCompany(Bundle savedInstanceState) {
        String phone = CompanyInfo.getInstance().getPhone();
        Button callButton = findViewById(R.id.taxi_company_call);
        callButton.setText(phone);
        callButton.setVisibility(TextUtils.isEmpty(phone) ? View.GONE : View.VISIBLE);
        callButton.setOnClickListener(v -> callOffice(phone));
        if (savedInstanceState == null) {
            WebFragment fragment = new WebFragment();
            fragment.configure(this);
            replaceFragment(R.id.taxi_company_container, fragment, false);
        }
    }

    @Override
    protected void onDestroy() {
        infoDisposable.dispose();
        super.onDestroy();
    }

    private void callOffice(String phone) {
        try {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
        } catch (ActivityNotFoundException e) {
            showLayoutMessageById(R.string.activity_taxi_company_no_phone_client);
        }
    }

    private void selectCompany() {
        // The company and city picked on SelectVtmActivity become the stored selection.
        VirtualServiceManager services = VirtualServiceManager.getInstance();
        if (services.getSelectedService() != null) {
            services.selectServiceRemote(services.getSelectedService());
            services.markAddressFocused(services.getSelectedAddress());
        }
        // The app starts again from the saved choice (the privacy policy on first run, then the main
        // screen), with the departure found before as the order's first point.
        restartWithDeparture(getIntent().getStringExtra(EXTRA_DEPARTURE));
    }

    @Override
    public void onPageLoaded() {
        findViewById(R.id.taxi_company_progress).setVisibility(View.GONE);
    }

    @Override
    public void onPageError() {
        findViewById(R.id.taxi_company_progress).setVisibility(View.GONE);
        showLayoutMessageById(R.string.activity_taxi_company_no_browser);
    }
}
