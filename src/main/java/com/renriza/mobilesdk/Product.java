/*
 * Gson-bound description of a product offer: the cost difference and selection flag sit at the top
 * level, while id, product type and billing type come from a nested product object that the
 * getters read through.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Product {

    class ProductInfo {

        @Expose @SerializedName("id")
        private String id;

        @Expose @SerializedName("productType")
        private String productType;

        @Expose @SerializedName("billingType")
        private ServicesManager.BillingType billingType;
    }

    @Expose @SerializedName("costDifference")
    private Double costDifference;

    @Expose @SerializedName("alreadySelected")
    private Boolean alreadySelected;

    @Expose @SerializedName("product")
    private ProductInfo product;

    /**
     * Throws NullPointerException when the JSON had no product object, since product then stays
     * null; the next two getters behave the same way.
     */
    public String getId() {
        return product.id;
    }

    public String getProductType() {
        return product.productType;
    }

    public ServicesManager.BillingType getBillingType() {
        return product.billingType;
    }

    public Double getCostDifference() {
        return costDifference;
    }

    public Boolean isAlreadySelected() {
        return alreadySelected;
    }
}
