// Stand-ins for ironSource SDK internals (not served): serves no ads, so their steps do nothing.
package com.ironsource

class ns

class ib

class jj {
    companion object {
        @JvmStatic fun e(target: jj) {}
        @JvmStatic fun f(target: jj) {}
        @JvmStatic fun i(target: jj) {}
        @JvmStatic fun g(target: jj) {}
    }
}
