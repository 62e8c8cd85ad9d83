// Stand-in for the Unity engine's asset-pack interface (named "d" in the engine), which
// AssetPackManagerWrapper implements and the engine calls.
package com.unity3d.player;

import android.app.Activity;

interface d {
    Object a(IAssetPackManagerDownloadStatusCallback callback);

    String a(String packName);

    void a(Object listenerId);

    void a(String[] packNames);

    void a(Activity activity, IAssetPackManagerMobileDataConfirmationCallback callback);

    void a(String[] packNames, IAssetPackManagerDownloadStatusCallback callback);

    void a(String[] packNames, IAssetPackManagerStatusQueryCallback callback);

    void b(String packName);
}
