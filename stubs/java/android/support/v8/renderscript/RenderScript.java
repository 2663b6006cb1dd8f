// Stand-in for the RenderScript support library (android.support.v8.renderscript), which no
// registry serves: a context object with nothing native behind it.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public void destroy() {
    }
}
