/*
 * Builds a product record from a JSON object. Each text field is read by name, and a certified
 * flag and a list of value/unit quantities are extracted for the getters to return. Parsing is
 * lenient: only a null object throws ResolvedContentException. A missing or mistyped field just
 * keeps its default of null text, a false flag or no quantity entry.
 */
package com.talbemex.dms.resolver;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class describing product detail data.
 */

public class ProductDetail
{
    /**
     * This is a non-static inner class, so outside code must create it through a ProductDetail
     * instance, as in detail.new ProductQuantity(value, unit).
     */
    public class ProductQuantity
    {
        public String   mValue;
        public String   mUnit;

        public ProductQuantity(String value, String unit)
        {
            mValue = value;
            mUnit = unit;
        }

        /**
         * Throws JSONException when either Value or Unit is absent, which lets the caller drop the
         * whole entry instead of keeping a half-filled one.
         */
        ProductQuantity(JSONObject quantity) throws JSONException
        {
            mValue = quantity.getString("Value");
            mUnit = quantity.getString("Unit");
        }
    }

    ProductDetail(JSONObject jsonContent) throws ResolvedContentException
    {
        if (jsonContent == null)
        {
            throw new ResolvedContentException("Error parsing product data");
        }

        // A missing or non-boolean IsCertified leaves mIsCertified at its false default.
        try {
            mIsCertified = jsonContent.getBoolean("IsCertified");
        }
        catch (JSONException e)
        {
        }

        mBrand = getFieldString(jsonContent, "Brand");
        mBrandOwner = getFieldString(jsonContent, "BrandOwner");
        mProductName = getFieldString(jsonContent, "ProductName");
        mSubBrand = getFieldString(jsonContent, "SubBrand");
        mDescription = getFieldString(jsonContent, "Description");
        mColor = getFieldString(jsonContent, "Color");
        mFlavor = getFieldString(jsonContent, "Flavor");
        mScent = getFieldString(jsonContent, "Scent");
        mSize = getFieldString(jsonContent, "Size");
        mImageUrl = getFieldString(jsonContent, "ImageUrl");

        // If Quantities is missing or is not an array, the quantity list stays empty.
        try {
            JSONArray quantityList = jsonContent.getJSONArray("Quantities");

            for (int ii = 0; ii < quantityList.length(); ++ii) {
                ProductQuantity quantity = null;
                // Entries that are not objects or that lack Value or Unit are skipped and order is
                // kept, so three entries whose second has no Unit yield a list of two.
                try {
                    quantity = new ProductQuantity(quantityList.getJSONObject(ii));
                }
                catch (JSONException e) {
                }
                if (quantity != null) {
                    mQuantityList.add(quantity);
                }
            }
        }
        catch (JSONException e) {
        }
    }


    public boolean isCertified() { return mIsCertified; }

    @Nullable
    public String getBrand() {
        return mBrand;
    }

    @Nullable
    public String getBrandOwner() {
        return mBrandOwner;
    }

    @Nullable
    public String getProductName() {
        return mProductName;
    }

    @Nullable
    public String getSubBrand() {
        return mSubBrand;
    }

    @Nullable
    public String getDescription() {
        return mDescription;
    }

    @Nullable
    public String getColor() {
        return mColor;
    }

    @Nullable
    public String getFlavor() {
        return mFlavor;
    }

    @Nullable
    public String getScent() {
        return mScent;
    }

    @Nullable
    public String getSize() {
        return mSize;
    }

    @Nullable
    public String getImageUrl() { return mImageUrl; }

    /**
     * Returns the internal list itself, so a caller's changes alter this object's quantities; it
     * is never null but may be empty.
     */
    @NonNull
    public List<ProductQuantity> getQuantityList()
    {
        return mQuantityList;
    }

    /**
     * Returns null instead of throwing when the field is absent, which is why every text getter is
     * marked Nullable.
     */
    private String getFieldString(JSONObject json, String fieldName)
    {
        String result = null;
        try {
            result = json.getString(fieldName);
        }
        catch (JSONException e) {
        }

        return result;
    }

    private boolean mIsCertified = false;
    private String mBrand;
    private String mBrandOwner;
    private String mProductName;
    private String mSubBrand;
    private String mDescription;
    private String mColor;
    private String mFlavor;
    private String mScent;
    private String mSize;
    private List<ProductQuantity> mQuantityList = new ArrayList<>();
    private String mImageUrl;
}
