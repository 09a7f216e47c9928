/*
 * Packs an activity, an upload file name, base64-encoded binary text and a result listener into a
 * new UploadRequest and returns it.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

public class MocaaFileApi {

    public static UploadRequest makeUploadBinaryRequest(Activity activity, final String uploadFileName,
                               final String binaryBase64, MocaaListener.ApiListener listener) {

        return new UploadRequest(activity, uploadFileName, binaryBase64, listener);
    }
}
