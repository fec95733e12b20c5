package com.talbemex.dis.utils;

import com.talbemex.dms.imported.camerasettings.KBDownload;
import com.talbemex.dms.imported.camerasettings.KBParser;

import org.json.JSONException;

import java.io.File;

/**
 * Reads facts from a camera-settings KB file.
 */
public class KBUtils
{
    /**
     * @return the KB's "kbVersion", or null when the file can't be read or parsed or has none
     */
    public static String getKBVersion(String path)
    {
        // A file that isn't valid JSON gives null instead of throwing.
        try
        {
            return new KBParser().initWithJson(KBDownload.readKB(new File(path))).getKBVersion();
        }
        catch (JSONException e)
        {
            return null;
        }
    }
}
