package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The ServicesManager is responsible to manage services related API calls and data.
 *
 */
public class ServicesManager extends PendingRequestStore {

    /**
     * Created eagerly and shared by all callers. Each Hashtable below synchronises single calls,
     * not sequences of calls.
     */
    private static final ServicesManager instance = new ServicesManager();

    private ServicesApiClient servicesApi = new ServicesApiClient();

    /**
     * These caches are keyed by device id and filled only through the package-private cache
     * methods. The getters never contact the server. Hashtable rejects null keys and values, so a
     * null deviceId or list passed to put throws NullPointerException.
     */
    private final Hashtable<String, ServiceStatusFull> serviceStatusByDevice = new Hashtable<>();
    private final Hashtable<String, List<Product>> productsByDevice = new Hashtable<>();
    private final Hashtable<String, List<Product>> subscriptionProductsByDevice = new Hashtable<>();

    /**
     * The billing type of a product.
     */
    public enum BillingType {
        /**
         * The serialized names must match the server's strings, and getValue returns the same
         * text.
         */
        @Expose
        @SerializedName("Prepay")
        PREPAY("Prepay"),

        @Expose
        @SerializedName("Subscription")
        SUBSCRIPTION("Subscription"),

        @Expose
        @SerializedName("Trial")
        TRIAL("Trial"),

        /**
         * In getProductList(String, BillingType), ALL means no filtering: it returns the cached
         * list itself instead of matching it.
         */
        @Expose
        @SerializedName("All")
        ALL("All");

        private final String value;

        private BillingType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private ServicesManager() {
    }

    public static ServicesManager getInstance() {
        return instance;
    }

    /**
     * Retrieves the full list of service products associated with a device.
     * Calling this method will trigger a fetching of the data from the server
     * and subsequent caching of the new data.
     *
     * @see #getProductList(String)
     * @see #getProductList(String, BillingType)
     *
     * @param deviceId The device to fetch the products for.
     * @param billingType The billing type filter.
     * @param listener The listener to be notified of the outcome of the call.
     */
    public void retrieveProductsForDevice(String deviceId, BillingType billingType, ProductsForDeviceListener listener) {
        String requestId = generateId();
        servicesApi.requestProductsForDevice(requestId, deviceId, billingType, listener);
    }

    /**
     * Requests from the server the list of subscription products available as upgrades for a device
     * with the given billing type.
     *
     * @see #existsMoreExpensiveSubscription(String)
     *
     * @param deviceId The device to fetch the products for.
     * @param billingType The billing type filter.
     * @param listener The listener to be notified of the outcome of the call.
     */
    public void retrieveSubscriptionProductsForDevice(
            String deviceId,
            BillingType billingType,
            AvailableSubscriptionProductsForDeviceListener listener)
    {
        String requestId = generateId();
        servicesApi.requestAvailableSubscriptionProducts(requestId, deviceId, billingType, listener);
    }

    /**
     * Requests the activation of a free trial with a given product and device.
     *
     * @param deviceId The device to fetch the products for.
     * @param productId The product to activate a trial for.
     * @param listener The listener to be notified of the outcome of the call.
     */
    public void activateTrial(String deviceId, String productId, TrialActivationListener listener) {
        String requestId = generateId();
        servicesApi.requestFreeTrialActivation(requestId, deviceId, productId, listener);
    }

    /**
     * Retrieves the full set of service identifiers associated with a device.
     * This method will trigger a fetch from the server and subsequent caching
     * of the new data.
     *
     * @see #getServiceStatusFull(String)
     *
     * @param deviceId The device to fetch the full service status for.
     * @param listener The listener to be notified of the outcome of the call.
     */
    public void retrieveServiceStatusFull(String deviceId, ServiceStatusFullListener listener) {
        String requestId = generateId();
        servicesApi.requestServiceStatusFull(requestId, deviceId, listener);
    }

    /**
     * Returns the (previously cached) full set of service identifiers associated with a device,
     * or null if none is cached for deviceId.
     *
     * @see #retrieveServiceStatusFull(String, ServiceStatusFullListener)
     *
     * @param deviceId The device to get the cached service status full.
     */
    public ServiceStatusFull getServiceStatusFull(String deviceId) {
        return serviceStatusByDevice.get(deviceId);
    }

    void cacheServiceStatus(ServiceStatusFull status) {
        // A status without a device id has no key and is dropped. A later status for the same
        // device replaces the earlier one.
        if (status != null && status.getDeviceId() != null) {
            serviceStatusByDevice.put(status.getDeviceId(), status);
        }
    }

    /**
     * Returns the (previously cached) list of product associated with a device.
     * This method does not fetch a new list of products from the server. It does
     * therefore not guarantee that the returned data is necessarily up to date.
     * Returns null if no list is cached for deviceId.
     *
     * @param deviceId The device to get the cached products for.
     * @see #retrieveProductsForDevice(String, BillingType, ProductsForDeviceListener)
     */
    public List<Product> getProductList(String deviceId) {
        return productsByDevice.get(deviceId);
    }

    void cacheProducts(String deviceId, List<Product> products) {
        // Replaces any earlier list for the device.
        productsByDevice.put(deviceId, products);
    }

    /**
     * Returns the (previously cached) list of product associated with a device matching a given
     * billing type.
     * This method does not fetch a new list of products from the server. It does
     * therefore not guarantee that the returned data is necessarily up to date.
     * Returns null if no list is cached for deviceId.
     *
     * @param deviceId The ID of the device to get the cached products for.
     * @param billingType The billing type to filter by.
     * @see #retrieveProductsForDevice(String, BillingType, ProductsForDeviceListener)
     */
    public List<Product> getProductList(String deviceId, BillingType billingType) {
        // Filtering builds a new list on each call. With ALL, the cached list itself is returned;
        // with nothing cached, null. Example: cached [Prepay, Trial, Prepay] filtered by PREPAY
        // gives the two Prepay products, and a cached empty list gives an empty list.
        List<Product> allProducts = productsByDevice.get(deviceId);
        List<Product> filteredProducts = null;

        if (allProducts != null)  {
            if (billingType != BillingType.ALL) {
                List<Product> resultList = new ArrayList<>();

                for (Product p : allProducts) {
                    // Enum constants are single instances, so identity comparison is enough. A
                    // product with a null billing type never matches.
                    if (p.getBillingType() == billingType) {
                        resultList.add(p);
                    }
                }

                filteredProducts = resultList;
            } else {
                filteredProducts = allProducts;
            }
        }

        return filteredProducts;
    }

    /**
     * Replaces any earlier upgrade list for the device. Neither clear method empties this cache.
     */
    void cacheSubscriptionProducts(String deviceId, List<Product> products) {
        subscriptionProductsByDevice.put(deviceId, products);
    }

    /**
     * Determines if the products that can be used as upgrade for the subscriptions used by the
     * given device include a product whose price is greater than the cost of the current subscription.
     *
     * @param deviceId The ID of the device to analyse.
     */
    public boolean existsMoreExpensiveSubscription(String deviceId) {
        // True as soon as one product has a positive cost difference. Example: differences [-5, 0,
        // 3] give true, while [-5, 0] give false. A null entry is skipped, and no cached list
        // gives false.
        List<Product> subscriptions = subscriptionProductsByDevice.get(deviceId);

        if (subscriptions != null) {
            for (Product product : subscriptions) {
                if (product != null && product.getCostDifference() > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Clears only the service status cache; product caches are untouched.
     */
    public void clearServices() {
        serviceStatusByDevice.clear();
    }

    public void clearProducts() {
        productsByDevice.clear();
    }

    /**
     * The listener interface for receiving the outcome of a full products retrieval for a given device.
     *
     */
    public interface ProductsForDeviceListener extends Marker {
        public void onProductsRetrievalSucceeded(String deviceId);
        public void onProductsRetrievalFailed(String deviceId, int code, ErrorResponse error);
    }

    /**
     * The listener interface for receiving the outcome of a "trial activation" request for a given device
     * and product.
     *
     */
    public interface TrialActivationListener extends Marker {
        public void onTrialActivationSucceeded(String productId);
        public void onTrialActivationFailed(int code, ErrorResponse error);
    }

    /**
     * The listener interface for receiving the outcome of a full service status retrieval call for a given
     * device.
     *
     */
    public interface ServiceStatusFullListener extends Marker {
        public void onServiceStatusFullRetrievalSucceeded(String deviceId);
        public void onServiceStatusFullRetrievalFailed(int code, ErrorResponse error);
    }

    /**
     * The listener interface for receiving the outcome of a the retrieval of the list of products used as
     * upgrades for the given device.
     *
     */
    public interface AvailableSubscriptionProductsForDeviceListener extends Marker {
        public void onAvailableProductsRetrievalSucceeded(String deviceId);

        public void onAvailableProductsRetrievalFailed(String deviceId, int code, ErrorResponse error);
    }
}
