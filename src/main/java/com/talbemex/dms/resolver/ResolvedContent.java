package com.talbemex.dms.resolver;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.talbemex.dms.imported.resolver.ResolveUtils;
import com.talbemex.dms.internal.StringUtils;
import com.talbemex.dms.payload.Payload;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class storing metadata resolved from a payload detection.
 */
public class ResolvedContent
{
    /**
     * Constructor to create a minimal object.
     *
     * @param payload Payload identifying the content
     * @param title Title of the content
     * @param thumbnailUrl Address of thumbnail image for the content
     * @param description Description of the content
     * @param subTitle Subtitle associated with the thumbnail.
     */
    public ResolvedContent(Payload payload, String title, String subTitle, String thumbnailUrl, String description, String actionToken)
    {
        mPayload = payload;
        ContentItem item = new ContentItem(title, subTitle, thumbnailUrl, description, actionToken, payload);
        mContentItems.add(item);
    }

    /**
     * Constructor to create a minimal object.
     *
     * @param payload Payload identifying the content
     * @param title Title of the content
     * @param thumbnailUrl Address of thumbnail image for the content
     * @param description Description of the content
     * @param subTitle Subtitle associated with the thumbnail.
     * @param serviceId Specific ID assigned to each Resolve Service
     * @param synthesizedContent True if the ResolvedContent is synthesized for an off-line payload
     */
    public ResolvedContent(Payload payload, String title, String subTitle, String thumbnailUrl, String description, String actionToken, String serviceId, boolean synthesizedContent) {
        mPayload  = payload;
        mCorrelationKey = serviceId;
        ContentItem item = new ContentItem(title, subTitle, thumbnailUrl, description, actionToken, synthesizedContent, payload);
        mContentItems.add(item);
    }

    /**
     * Constructor to capture resolved content based on POJO's representing JSON resolve request.
     * @param json raw JSON received from the resolver
     */
    public ResolvedContent(String json) throws ResolvedContentException
    {
        parseJson(json);
    }

    /**
     * Constructor to capture resolved content based on POJO's representing JSON resolve request.
     * @param json raw JSON received from the resolver
     */
    public ResolvedContent(@NonNull Payload payload, @NonNull String json) throws ResolvedContentException
    {
        // Assigned after parsing so the caller's payload replaces the one parsed from PayloadPath.
        parseJson(json);
        mPayload = payload;
    }

    /**
     * Get the payload object associated with the resolved content.
     *
     * @return The payload object.
     */
    public Payload getPayload()
    {
        return mPayload;
    }



    /**
     * Get the service ID associated to the payload.
     * @return Service Id associated with potential grouping
     * when requesting non-authorized content
     */
    @SuppressWarnings("unused")
    public String getCorrelationKey()
    {
        return mCorrelationKey;
    }

    /**
     * Property used for debugging purposes only.
     * @return JSON string which was used to create this ResolvedContent object,
     * or null if no JSON was parsed.
     */
    @SuppressWarnings("unused")
    @Nullable
    public String getRawJson()
    {
        return mSourceJson;
    }

    /**
     * Get an array of content selections related to the selected payload.
     * The ordering of the list will match the order sent down
     * from the backend servers, except that Smart Label content is placed first.
     *
     * @return List of all possible content related to the payload.
     */
    @NonNull
    public List<ContentItem> getContentItems()
    {
        return mContentItems;
    }

    /**
     * Get an array of content selections related to the selected payload, filtered by the Category
     * argument.
      * The ordering of the list will match the order of {@link #getContentItems()}.
     *
     * @param category The Category of content to filter.
     * @return Filtered list of possible content related to the payload,
     * null if the list is empty (or if no match for the Category filter was found).
     */
    @SuppressWarnings("unused")
    @Nullable
    public List<ContentItem> getContentItemsForCategory(ContentItem.Category category)
    {
        List<ContentItem> resultList = null;

        for (ContentItem item: mContentItems) {
            if (item.getCategory() == category) {
                if (resultList == null) {
                    resultList = new ArrayList<>();
                }
                resultList.add(item);
            }
        }
        return resultList;
    }

    /**
     * Accessor to determine if product detail available for the
     * associated payload.
     * @return True if product data is available
     */
    @SuppressWarnings("unused")
    public boolean isProductDetailAvailable()
    {
        return mProductData != null;
    }

    /**
     * Accessor to get the product detail associated with the payload
     * Call {@link #isProductDetailAvailable()} to check data is available
     * before calling this method.
     * @return The product detail object
     */
    public ProductDetail getProductDetail()
    {
        return mProductData;
    }

    private void parseJson (String jsonString)   throws ResolvedContentException {

        // A null string leaves the object empty: no payload, no items and no exception.
        if (jsonString == null)
            return;

        JSONObject jsonContent;

        try {
            jsonContent = new JSONObject(jsonString);
        } catch (JSONException ex) {
            ex.printStackTrace();

            throw new ResolvedContentException("Error parsing JSON");
        }

        // Payload.
        String payloadPath = jsonContent.optString("PayloadPath", null);
        // The payload is built before validation, so it is set even when the later check throws.
        mPayload = new Payload(ResolveUtils.reformatFromResolve(payloadPath));

        String result = jsonContent.optString("Result", null);

        // Parse out CorrelationKey
        mCorrelationKey = jsonContent.optString("ServiceId", null);
        // ServiceId is normalized to "" when absent, unlike the minimal constructor which may
        // leave it null.
        if (StringUtils.isFieldEmpty(mCorrelationKey))
            mCorrelationKey = "";

        // Save source JSON.
        mSourceJson = jsonString;

        JSONArray payoffsJsonArray = jsonContent.optJSONArray("Payoffs");
        // Result, PayloadPath and at least one payoff are required; any of these missing fails the
        // whole parse.
        if (result == null || payoffsJsonArray == null || payloadPath == null || payoffsJsonArray.length() == 0)
            throw new ResolvedContentException("No json or payoffs");

        for (int i = 0; i < payoffsJsonArray.length(); i++) {

            JSONObject payoffsJSON;
            try {
                // A non-object entry in Payoffs aborts the parse instead of being skipped.
                payoffsJSON = (JSONObject) payoffsJsonArray.get(i);
            } catch (JSONException ex) {
                ex.printStackTrace();
                throw new ResolvedContentException("Error getting payoff");
            }

            ContentItem item = new ContentItem(payoffsJSON, mPayload);

            // Ensure Smart Label payoffs are placed at the head of the list.
            if (item.getCategory() == ContentItem.Category.SmartLabel) {
                // Each SmartLabel item goes to index 0, so several of them end up in reverse of
                // their JSON order.
                mContentItems.add(0, item);
            } else {
                mContentItems.add(item);
            }
        }

        try {
            // Product data.
            JSONObject jsonProductData = jsonContent.getJSONObject(Product_Data_Section);
            mProductData = new ProductDetail(jsonProductData);
        }
        catch (JSONException e) {
            // Product data is optional, so do not throw error.
            Log.d(TAG, "No product data found");
        }
    }

    private static final String TAG = "ResolvedContent";

    @Nullable
    private String              mSourceJson;
    private String              mCorrelationKey;
    private Payload             mPayload;
    private List<ContentItem>   mContentItems = new ArrayList<>();
    private ProductDetail mProductData;

    private static final String Product_Data_Section = "ProductDetails";
}
