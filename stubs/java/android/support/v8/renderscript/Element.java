// Stand-in for the RenderScript support library (android.support.v8.renderscript), which no
// registry serves: the pixel element (only 8-bit RGBA is used).
package android.support.v8.renderscript;

public class Element {

    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
