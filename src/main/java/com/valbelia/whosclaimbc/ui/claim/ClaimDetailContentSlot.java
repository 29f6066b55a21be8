package com.valbelia.whosclaimbc.ui.claim;

import androidx.activity.compose.ManagedActivityResultLauncher;
import androidx.compose.foundation.layout.PaddingValues;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;

import kotlin.jvm.functions.Function3;

/**
 * Adapts the screen's content slot: forwards padding, composer and an int to
 * ClaimDetailContent along with the five captured values.
 */
public final class ClaimDetailContentSlot implements Function3 {
    public final State state;
    public final MutableState showRationale;
    public final MutableState permissionDenied;
    public final ClaimDetailViewModel viewModel;
    public final ManagedActivityResultLauncher launcher;

    public ClaimDetailContentSlot(State state, MutableState showRationale, MutableState permissionDenied, ClaimDetailViewModel viewModel, ManagedActivityResultLauncher launcher) {
        this.state = state;
        this.showRationale = showRationale;
        this.permissionDenied = permissionDenied;
        this.viewModel = viewModel;
        this.launcher = launcher;
    }

    @Override
    public final Object invoke(Object padding, Object composer, Object changed) {
        // The casts expect a PaddingValues, a Composer and a boxed Integer; anything else throws,
        // and a null third argument fails unboxing.
        ClaimDetailScreenKt.ClaimDetailContent(this.state, this.showRationale, this.permissionDenied, this.viewModel, this.launcher, (PaddingValues) padding, (Composer) composer, ((Integer) changed).intValue()); return kotlin.Unit.INSTANCE;
    }
}
