// Stand-in for the Baidu maps SDK (com.baidu.mapapi), which no registry serves: it only logs.
package com.baidu.mapapi;

import android.content.Context;
import android.util.Log;

public class BMapManager {

    public BMapManager(Context context) {
        Log.d("BMapManager", "created");
    }
}
