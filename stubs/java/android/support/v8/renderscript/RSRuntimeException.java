// Stand-in for the RenderScript support library (android.support.v8.renderscript), which no
// registry serves: its runtime error.
package android.support.v8.renderscript;

public class RSRuntimeException extends RuntimeException {
}
