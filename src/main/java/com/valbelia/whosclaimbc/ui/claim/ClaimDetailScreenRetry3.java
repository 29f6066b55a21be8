package com.valbelia.whosclaimbc.ui.claim;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * Calls retry on the view model passed in; a receiver of another type makes invoke throw.
 */
final class ClaimDetailScreenRetry3 extends FunctionReferenceImpl implements Function0 {
    ClaimDetailScreenRetry3(Object obj) {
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
