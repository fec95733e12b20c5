package com.talbemex.dms.resolver;

import com.talbemex.dms.R;
import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.StringUtils;
import com.talbemex.dms.payload.Payload;

import org.json.JSONObject;

/**
 * Class describing content resolved from detection of a payload.
 */

public class ContentItem {

    /**
     * Content built this way is never marked synthesized.
     */
    public ContentItem(String title, String subTitle, String thumbnailUrl, String content, String actionToken, Payload payload) {
        mTitle = title;
        mSubTitle = subTitle;
        mThumbnailUrl = thumbnailUrl;
        mContent = content;
        mActionToken = actionToken;
        mSynthesizedContent = false;
        mPayload = payload;
        mCategory = determineCategory();
    }

    /**
     * Constructor
     * @param title Title to display for content
     * @param subTitle Subtitle to display for content
     * @param thumbnailUrl Address of thumbnail to display for content
     * @param content URL supplied by content
     * @param actionToken Arbitrary data supplied by content
     * @param synthesizedContent True if the ContentItem is synthesized for an off-line payload
     * @param payload The payload associated with this content
     */
    public ContentItem(String title, String subTitle, String thumbnailUrl, String content, String actionToken, boolean synthesizedContent, Payload payload) {
        mTitle = title;
        mSubTitle = subTitle;
        mThumbnailUrl = thumbnailUrl;
        mContent = content;
        mActionToken = actionToken;
        mSynthesizedContent = synthesizedContent;
        mPayload = payload;
        mCategory = determineCategory();
    }

    ContentItem(JSONObject content, Payload payload) {

        // Get title.  If no title, then use description as title.
        String description = content.optString(Json_Field_Description, null);
        String title = content.optString(Json_Field_Title);
        if (StringUtils.isFieldEmpty(title)) {
            title = description;
        }

        String subTitle = content.optString(Json_Field_Subtitle);

        String thumbnailUrl = content.optString(Json_Field_Image);

        mTitle = title;
        mContent = content.optString(Json_Field_Content, null);
        mActionToken = content.optString(Json_Field_ActionToken, null);

        // Missing or empty values are normalized to empty strings.
        if (StringUtils.isFieldEmpty(subTitle))
            subTitle = "";

        mSubTitle = subTitle;
        if (StringUtils.isFieldEmpty(thumbnailUrl))
            thumbnailUrl = "";

        mThumbnailUrl = thumbnailUrl;
        mSynthesizedContent = false;
        mPayload = payload;

        // Handle SmartLabel. Transform the payload into a SmartLabel if the title matches "SmartLabel"
        // and the payload isn't already obscured.
        CpmBase cpm = new CpmBase(payload.getPayloadString());
        // A SmartLabel payoff gets an obscured form of the payload unless the payload is already
        // obscured; the category still follows the raw title.
        if (SMART_LABEL_TITLE.equals(mTitle) && !cpm.isObscured()) {
            mPayload = new Payload(cpm.getObscuredCpmPath(true));
        }

        // Category is derived last because it reads mTitle, which must already be set.
        mCategory = determineCategory();
    }

    private Category determineCategory() {
        ContentItem.Category cat = Category.Default;
        if (mTitle != null) {
            if (mTitle.equals(SMART_LABEL_TITLE)) {
                cat = Category.SmartLabel;
            }
        }

        return cat;
    }

    /**
     * Category of content.
     */
    public enum Category {
        Default,
        SmartLabel
    }


    /**
     * Get the title to display for the content.
     * @return String title content. This could be modified to reflect special content types.
     */
    public String getTitle()
    {
        if (mTitle != null) {
            if (mTitle.equals(SMART_LABEL_TITLE)) {
                // The stored title stays "SmartLabel" for category checks; only the displayed
                // title is replaced by the localized string.
                return SdkInitProvider.getAppContext().getResources().getString(R.string.title_smart_label);
            }
        }

        return mTitle;
    }

    /**
     * Get Subtitle to display for the content.
     * @return String subtitle content.
     */
    public String getSubTitle()
    {
        return mSubTitle;
    }

    /**
     * Get url for thumbnail image to display for the content.
     * @return String url of the thumbnail image content.
     */
    public String getThumbnailUrl()
    {
        return mThumbnailUrl;
    }

    /**
     * Get the content of the resolution - typically a URL.
     * @return The original content from the resolution - typically a URL.
     */
    public String getContent()
    {
        return mContent;
    }

    /**
     * Get the content of the resolution - typically a JSON string
     * encoding a URL.
     * @return The original content from the resolution -embedded
     * in a JSON string, typically.
     */
    @Deprecated
    public String getActionToken()
    {
        return mActionToken;
    }

    /**
     * Get the Payload associated with this ContentItem..
     * @return The payload associated with this ContentItem..
     */
    public String getPayload()
    {
        String ret = null;
        if (mPayload != null) {
            ret = mPayload.getPayloadString();
        }
        return ret;
    }

    /**
     * Accessor to determine if content was synthesized to support an off-line use case.
     *
     * @return True of content was synthesized, false if it came from the resolver service.
     */
    public boolean isSynthesizedContent() {
        return mSynthesizedContent;
    }

    /**
     * Accessor to determine if content originated from an inactive payload.  i.e. www.talbemex.com/m/inactive-watermark
     *
     * @return True if inactive content, false otherwise.
     */
    public boolean isInactiveContent() {
        boolean ret = false;

        if (mContent != null) {
            // Exact, case-sensitive match against the inactive URL; any variation counts as active
            // content.
            ret = (mContent.compareTo(INACTIVE_PAYLOAD_URL) == 0);
        }
        return ret;
    }

    /**
     * Get the content Category.
     *
     * @return The Category.
     */
    public Category getCategory() {
        return mCategory;
    }

    // For Smart Label locator use only.
    private static final String SMART_LABEL_TITLE = "SmartLabel";

    // This URL is returned for payloads that have been made inactive.
    private static final String INACTIVE_PAYLOAD_URL = "http://www.talbemex.com/m/inactive-watermark";

    // JSON fields used by parser.
    private static final String Json_Field_Title = "Title";
    private static final String Json_Field_Description = "Description";
    private static final String Json_Field_Subtitle = "Subtitle";
    private static final String Json_Field_Image = "Image";
    private static final String Json_Field_Content = "Content";
    private static final String Json_Field_ActionToken = "ActionToken";

    // Fields from the JSON fields.
    private Payload             mPayload;
    private String              mTitle;
    private String              mSubTitle;
    private String              mThumbnailUrl;
    private String              mContent;
    private String              mActionToken;
    private boolean             mSynthesizedContent;
    private Category            mCategory;
}
