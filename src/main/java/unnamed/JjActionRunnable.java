/*
 * Runnable that applies one of four static operations on com.ironsource.jj to the captured target,
 * chosen by the action code.
 */
package unnamed;

public final class JjActionRunnable implements Runnable {
    public final int action;
    public final com.ironsource.jj target;

    public JjActionRunnable(com.ironsource.jj target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Codes 0, 1 and 2 map to e, f and i. Any other value, such as 3 or -1, falls through to
        // g.
        switch (this.action) {
            case 0:
                com.ironsource.jj.e(this.target);
                return;
            case 1:
                com.ironsource.jj.f(this.target);
                return;
            case 2:
                com.ironsource.jj.i(this.target);
                return;
            default:
                com.ironsource.jj.g(this.target);
                return;
        }
    }
}
