package unnamed;

/**
 * Runs one of four static jj methods on target, chosen by action. Any value other than 0, 1 or 2
 * runs g.
 */
public final class JjActionRunnable implements Runnable {
    public final int action;
    public final com.ironsource.jj target;

    public JjActionRunnable(com.ironsource.jj target, int i) {
        this.action = i;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.action;
        com.ironsource.jj target = this.target;
        switch (i) {
            case 0:
                com.ironsource.jj.e(target);
                return;
            case 1:
                com.ironsource.jj.f(target);
                return;
            case 2:
                com.ironsource.jj.i(target);
                return;
            default:
                com.ironsource.jj.g(target);
                return;
        }
    }
}
