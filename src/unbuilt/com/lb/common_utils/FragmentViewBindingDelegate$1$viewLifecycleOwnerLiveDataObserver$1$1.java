package com.lb.common_utils;

import androidx.lifecycle.b_2;
import androidx.lifecycle.c_2;
import androidx.lifecycle.o_2;

import callbacks.ViewLifecycleCallbacks;

/**
 * Except b, each callback forwards this and owner to a b_2 helper with a different letter.
 */
public final class FragmentViewBindingDelegate$1$viewLifecycleOwnerLiveDataObserver$1$1 implements c_2 {
    @Override
    public void a(o_2 owner) {
        b_2.d(this, owner);
    }

    @Override
    public void b(o_2 owner) {
        // owner is ignored here.
        ViewLifecycleCallbacks.dispatch(null, null);
    }

    @Override
    public void c(o_2 owner) {
        b_2.a(this, owner);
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
