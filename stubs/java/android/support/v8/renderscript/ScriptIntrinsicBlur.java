// Stand-in for the RenderScript support library (android.support.v8.renderscript), which no
// registry serves: the blur, done in plain Java as a box blur across and then down.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
    private float mRadius = 5f;
    private Allocation mInput;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        mRadius = radius;
    }

    public void setInput(Allocation input) {
        mInput = input;
    }

    /** Writes the blurred input into out, which has the input's size. */
    public void forEach(Allocation out) {
        int r = Math.round(mRadius);
        int[] across = new int[mInput.mPixels.length];
        blurLines(mInput.mPixels, across, mInput.mWidth, mInput.mHeight, r, true);
        blurLines(across, out.mPixels, mInput.mWidth, mInput.mHeight, r, false);
    }

    /** Each pixel becomes the mean of the 2r+1 pixels around it on its row (or column); edges repeat. */
    private static void blurLines(int[] in, int[] out, int w, int h, int r, boolean rows) {
        int lines = rows ? h : w;
        int len = rows ? w : h;
        int step = rows ? 1 : w;
        int div = 2 * r + 1;
        int[] sum = new int[4];
        for (int line = 0; line < lines; line++) {
            int base = rows ? line * w : line;
            sum[0] = sum[1] = sum[2] = sum[3] = 0;
            for (int k = -r; k <= r; k++) {
                add(sum, in[base + clamp(k, len) * step], 1);
            }
            for (int i = 0; i < len; i++) {
                out[base + i * step] = (sum[0] / div) << 24 | (sum[1] / div) << 16 | (sum[2] / div) << 8
                        | (sum[3] / div);
                add(sum, in[base + clamp(i + r + 1, len) * step], 1);
                add(sum, in[base + clamp(i - r, len) * step], -1);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }

    private static void add(int[] sum, int argb, int sign) {
        sum[0] += sign * (argb >>> 24);
        sum[1] += sign * ((argb >> 16) & 0xFF);
        sum[2] += sign * ((argb >> 8) & 0xFF);
        sum[3] += sign * (argb & 0xFF);
    }
}
