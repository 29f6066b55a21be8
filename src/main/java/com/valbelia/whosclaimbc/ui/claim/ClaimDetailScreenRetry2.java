package com.valbelia.whosclaimbc.ui.claim;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * Zero-argument reference calling retry on the captured view model; the receiver must be a
 * ClaimDetailViewModel.
 */
final class ClaimDetailScreenRetry2 extends FunctionReferenceImpl implements Function0 {
    ClaimDetailScreenRetry2(Object obj) {
        super(0, obj, ClaimDetailViewModel.class, "retry", "retry()V", 0);
    }

    @Override
    public Unit invoke() {
        invokeRetry();
        return Unit.INSTANCE;
    }

    public final void invokeRetry() {
        ((ClaimDetailViewModel) this.receiver).retry();
    }
}
