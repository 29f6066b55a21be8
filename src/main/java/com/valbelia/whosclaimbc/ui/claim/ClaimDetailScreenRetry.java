/*
 * Binds a ClaimDetailViewModel's retry() as a zero-argument Kotlin function, so anything that
 * accepts a Function0 can trigger a retry.
 */
package com.valbelia.whosclaimbc.ui.claim;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class ClaimDetailScreenRetry extends FunctionReferenceImpl implements Function0 {
    ClaimDetailScreenRetry(Object viewModel) {
        // Arity 0 matches Function0; the receiver is cast to the view model only when invoked.
        super(0, viewModel, ClaimDetailViewModel.class, "retry", "retry()V", 0);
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
