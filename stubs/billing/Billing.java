/* Stand-in for the app store's billing service, which is not rebuilt here. Its purchases
   answer unpaid unless a test's own call sets it to paid; a paid purchase is owned until it is
   consumed, and a product that is owned can't be bought again. */
package billing;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Billing {
    private final Map<String, String> owned = new HashMap<>();
    private boolean paid;

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** Returns the signed data, its signature and the purchase token, or null when unpaid. */
    public String[] purchase(String productId) {
        if (!paid || owned.containsValue(productId)) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        owned.put(token, productId);
        String signedData = "{\"productId\":\"" + productId + "\",\"purchaseToken\":\"" + token + "\"}";
        return new String[] {signedData, Integer.toHexString(signedData.hashCode()), token};
    }

    public void consumePurchase(String token) {
        owned.remove(token);
    }
}
