package app.payment;

/**
 * Google Pay tokenization gateway: the gateway name and the merchant id at that gateway.
 */
public class GatewayConfig {
    private final String gateway;
    private final String merchantId;

    public GatewayConfig(String gateway, String merchantId) {
        this.gateway = gateway;
        this.merchantId = merchantId;
    }

    public String getGateway() {
        return gateway;
    }

    public String getMerchantId() {
        return merchantId;
    }
}
