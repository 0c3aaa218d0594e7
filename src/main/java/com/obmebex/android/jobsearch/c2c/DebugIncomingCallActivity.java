package com.obmebex.android.jobsearch.c2c;

import ae.b0_2;

import android.os.Build;
import android.os.Bundle;

import androidx.compose.ui.platform.l0_2;
import androidx.compose.ui.platform.u1_2;

import b2.q_2;

import e0.n1_2;

import e7.b_2;

import com.obmebex.android.jobsearch.BaseActivity;

import g0.a1_2;
import g0.e_2;
import g0.h_2;
import g0.i_2;
import g0.t1_2;
import g0.y0_2;

import j1.u_2;
import j1.z_2;

import ne.p_2;

import oe.t_2;

import s0.f_2;

import w.a_2;
import w.h0_2;
import w.j0_2;
import w.k_2;

public final class DebugIncomingCallActivity extends BaseActivity {

    public final void IncomingCallContent(g0.i_2 composer, int changed) {
        g0.i_2 currentComposer = composer.o(-1871184494);
        // Bit 1 of changed forces a full run; otherwise the body runs only when the composer
        // reports it cannot skip, else the group is skipped below.
        if ((changed & 1) != 0 || !currentComposer.r()) {
            // Outer column: title text above a row of buttons
            currentComposer.e(-1113030915);
            z_2 columnPolicy = w.i_2.a(a_2.a.g(), s0.a_2.a.f(), currentComposer, 0);
            currentComposer.e(1376089394);
            b2.d_2 density = currentComposer.E(l0_2.d());
            q_2 layoutDirection = currentComposer.E(l0_2.i());
            u1_2 viewConfiguration = currentComposer.E(l0_2.m());
            l1.a_2.a_3 nodeCompanion = l1.a_2.Y;
            ne.a_2<l1.a_2> columnFactory = nodeCompanion.a();
            ne.q_2<a1_2<l1.a_2>, g0.i_2, Integer, b0_2> columnContent = u_2.a(f_2.a0);
            // Layout nodes may only be emitted when the applier is of this type; any other applier
            // takes the error path first.
            if (!(currentComposer.t() instanceof e_2)) {
                h_2.c();
            }
            currentComposer.q();
            // While inserting, a new node is built from the factory; on recomposition the existing
            // node is reused instead.
            if (currentComposer.l()) {
                currentComposer.y(columnFactory);
            } else {
                currentComposer.C();
            }
            currentComposer.s();
            g0.i_2 columnUpdater = t1_2.a(currentComposer);
            // Policy, density, layout direction and view configuration are written through the
            // updater so the node picks up changes on recomposition.
            t1_2.c(columnUpdater, columnPolicy, nodeCompanion.d());
            t1_2.c(columnUpdater, density, nodeCompanion.b());
            t1_2.c(columnUpdater, layoutDirection, nodeCompanion.c());
            t1_2.c(columnUpdater, viewConfiguration, nodeCompanion.f());
            currentComposer.h();
            columnContent.z(a1_2.a(a1_2.b(currentComposer)), currentComposer, 0);
            currentComposer.e(2058660585);
            currentComposer.e(276693625);
            k_2 columnScope = k_2.a;
            // The title is the only positional argument; the trailing flags tell the text call
            // which defaults to apply.
            n1_2.c("Incoming call !!!!!!!!!!!!!!11", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, null, null, currentComposer, 6, 0, 65534);
            // Inner row holding the two buttons
            currentComposer.e(-1989997165);
            z_2 rowPolicy = h0_2.b(a_2.a.f(), s0.a_2.a.g(), currentComposer, 0);
            currentComposer.e(1376089394);
            b2.d_2 rowDensity = currentComposer.E(l0_2.d());
            q_2 rowLayoutDirection = currentComposer.E(l0_2.i());
            u1_2 rowViewConfiguration = currentComposer.E(l0_2.m());
            ne.a_2<l1.a_2> rowFactory = nodeCompanion.a();
            ne.q_2<a1_2<l1.a_2>, g0.i_2, Integer, b0_2> rowContent = u_2.a(f_2.a0);
            // Same applier check as the column, repeated because the row emits its own node.
            if (!(currentComposer.t() instanceof e_2)) {
                h_2.c();
            }
            currentComposer.q();
            if (currentComposer.l()) {
                currentComposer.y(rowFactory);
            } else {
                currentComposer.C();
            }
            currentComposer.s();
            g0.i_2 rowUpdater = t1_2.a(currentComposer);
            t1_2.c(rowUpdater, rowPolicy, nodeCompanion.d());
            t1_2.c(rowUpdater, rowDensity, nodeCompanion.b());
            t1_2.c(rowUpdater, rowLayoutDirection, nodeCompanion.c());
            t1_2.c(rowUpdater, rowViewConfiguration, nodeCompanion.f());
            currentComposer.h();
            rowContent.z(a1_2.a(a1_2.b(currentComposer)), currentComposer, 0);
            currentComposer.e(2058660585);
            currentComposer.e(-326682362);
            j0_2 rowScope = j0_2.a;
            EmptyActionOne emptyActionOne = EmptyActionOne.INSTANCE;
            la.a_2 buttonContents = la.a_2.a_5;
            // Both buttons take no-op click actions and differ only in their content.
            e0.f_2.a(emptyActionOne, null, false, null, null, null, null, null, null, buttonContents.a(), currentComposer, 805306374, 510);
            EmptyActionTwo emptyActionTwo = EmptyActionTwo.INSTANCE;
            e0.f_2.a(emptyActionTwo, null, false, null, null, null, null, null, null, buttonContents.b(), currentComposer, 805306374, 510);
            // These end calls must pair up with every start and group call opened above, in
            // reverse order; an extra or missing one breaks the composer's group structure.
            currentComposer.I();
            currentComposer.I();
            currentComposer.J();
            currentComposer.I();
            currentComposer.I();
            currentComposer.I();
            currentComposer.I();
            currentComposer.J();
            currentComposer.I();
            currentComposer.I();
        } else {
            currentComposer.x();
        }
        y0_2 scopeUpdate = currentComposer.v();
        if (scopeUpdate != null) {
            // Re-invokes this content when the scope is recomposed
            final class IncomingCallBlock extends t_2 implements p_2 {
                IncomingCallBlock() {
                    super(2);
                }

                @Override
                public Object Y(Object composerArg, Object changedArg) {
                    recompose((i_2) composerArg, ((Number) changedArg).intValue());
                    return b0_2.a;
                }

                public final void recompose(i_2 nextComposer, int flags) {
                    // Recomposition passes changed with bit 1 set, so the body is not skipped on
                    // re-entry.
                    DebugIncomingCallActivity.this.IncomingCallContent(nextComposer, changed | 1);
                }
            }
            // Registered only when the composer returns a scope; with null there is nothing to
            // recompose.
            scopeUpdate.a(new IncomingCallBlock());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setShowWhenLocked exists only from API 27 on, so older devices skip it and the screen
        // stays behind the lock screen.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
        }
        final class ActivityBlock extends t_2 implements p_2 {
            @Override
            public Object Y(Object composerArg, Object changedArg) {
                content((i_2) composerArg, ((Number) changedArg).intValue());
                return b0_2.a;
            }

            public final void content(i_2 composer, int changed) {
                // When the masked flags equal 2 and the composer can skip, the theme wrapper is
                // not rebuilt.
                if ((changed & 0xb ^ 2) == 0 && composer.r()) {
                    composer.x();
                } else {
                    b_2.a(null, false, false, false, false, true,
                            (p_2) n0.c_2.b(composer, -819895027, true,
                            new ActivityContent(DebugIncomingCallActivity.this)), composer, 1769472, 31);
                }
            }

            ActivityBlock() {
                super(2);
            }
        }
        // Sets the composable tree as the activity content, with this block as its root.
        b.b_2.b(this, null, n0.c_2.c(-985533940, true, new ActivityBlock()), 1, null);
    }
}
