package com.talbemex.dms.helpers.camerahelper;

import com.talbemex.dms.internal.SdkInitProvider;

/**
 * The SDK's init provider under the name the camera helpers use.
 */
public class CameraInitProvider extends SdkInitProvider {
}
