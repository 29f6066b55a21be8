package com.valbelia.whosclaimbc.ui.claim;

import androidx.activity.compose.ManagedActivityResultLauncher;
import androidx.compose.foundation.layout.PaddingValues;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;

import kotlin.jvm.functions.Function3;

/**
 * Adapts the screen's content slot: forwards padding, composer and an int to
 * claimDetailScreenLambda along with the five captured values.
 */
public final class ClaimDetailScreenKtExternalSyntheticLambda6 implements Function3 {
    public final State state;
    public final MutableState firstState;
    public final MutableState secondState;
    public final ClaimDetailViewModel viewModel;
    public final ManagedActivityResultLauncher launcher;

    public ClaimDetailScreenKtExternalSyntheticLambda6(State state, MutableState mutableState, MutableState mutableState2, ClaimDetailViewModel claimDetailViewModel, ManagedActivityResultLauncher managedActivityResultLauncher) {
        this.state = state;
        this.firstState = mutableState;
        this.secondState = mutableState2;
        this.viewModel = claimDetailViewModel;
        this.launcher = managedActivityResultLauncher;
    }

    @Override
    public final Object invoke(Object p1, Object p2, Object obj) {
        // The casts expect a PaddingValues, a Composer and a boxed Integer; anything else throws,
        // and a null third argument fails unboxing.
        ClaimDetailScreenKt.claimDetailScreenLambda(this.state, this.firstState, this.secondState, this.viewModel, this.launcher, (PaddingValues) p1, (Composer) p2, ((Integer) obj).intValue()); return kotlin.Unit.INSTANCE;
    }
}
