package modules;

import app.order.repository.CompanyInfo;

/**
 * Supplies the application's CompanyInfo to the component.
 */
public final class CompanyInfoModule {
    public CompanyInfo provideCompanyInfo() {
        return CompanyInfo.getInstance();
    }
}
