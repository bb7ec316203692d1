/*
 * Implements c_2 by handing this and the owner to a b_2 helper for a, e, g and h, while c and b
 * throw a NullPointerException.
 */
package com.lb.common_utils;

import androidx.lifecycle.b_2;
import androidx.lifecycle.c_2;
import androidx.lifecycle.o_2;

public final class FragmentViewBindingDelegate$1 implements c_2 {
    @Override
    public void c(o_2 owner) {
        // Throwing null raises NullPointerException, so callers of c get an exception rather than
        // a return.
        throw null;
    }

    @Override
    public void a(o_2 owner) {
        b_2.d(this, owner);
    }

    @Override
    public void b(o_2 owner) {
        throw null;
    }

    @Override
    public void e(o_2 owner) {
        b_2.c(this, owner);
    }

    @Override
    public void g(o_2 owner) {
        b_2.e(this, owner);
    }

    @Override
    public void h(o_2 owner) {
        b_2.f(this, owner);
    }
}
