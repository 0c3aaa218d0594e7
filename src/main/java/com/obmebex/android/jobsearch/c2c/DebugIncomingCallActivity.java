/*
 * Shows a Compose screen that can appear over the lock screen, with a text line above a row of two
 * buttons whose clicks do nothing. onCreate installs a block through setContent that wraps the
 * screen in MdcTheme, and the theme's content is an ActivityContent that calls back into
 * IncomingCallContent. IncomingCallContent emits a Column node and a nested Row node by hand
 * through the Composer, opening groups and nodes in a fixed order that is closed in exact reverse.
 * After each run it registers a restart block so Compose can re-invoke it on recomposition.
 */
package com.obmebex.android.jobsearch.c2c;

import kotlin.Unit;

import android.os.Build;
import android.os.Bundle;

import androidx.activity.compose.ComponentActivityKt;
import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.ColumnKt;
import androidx.compose.foundation.layout.RowKt;
import androidx.compose.material.ButtonKt;
import androidx.compose.runtime.Applier;
import androidx.compose.runtime.ComposablesKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ScopeUpdateScope;
import androidx.compose.runtime.SkippableUpdater;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.layout.LayoutKt;
import androidx.compose.ui.layout.MeasurePolicy;
import androidx.compose.ui.node.ComposeUiNode;
import androidx.compose.ui.platform.CompositionLocalsKt;
import androidx.compose.ui.platform.ViewConfiguration;
import androidx.compose.ui.unit.Density;
import androidx.compose.ui.unit.LayoutDirection;

import com.google.accompanist.themeadapter.material.MdcTheme;

import com.obmebex.android.jobsearch.BaseActivity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

import kotlin.jvm.internal.Lambda;

public final class DebugIncomingCallActivity extends BaseActivity {

    public final void IncomingCallContent(Composer composer, int changed) {
        // Opens a restart group that endRestartGroup closes after either branch; every later call
        // goes through the returned composer.
        Composer currentComposer = composer.startRestartGroup(-1871184494);
        // Bit 1 forces a full emit, and the restart block sets it; otherwise content is emitted
        // unless the composer reports it may skip.
        if ((changed & 1) != 0 || !currentComposer.getSkipping()) {
            // Outer column: title text above a row of buttons
            currentComposer.startReplaceableGroup(-1113030915);
            MeasurePolicy columnPolicy = ColumnKt.columnMeasurePolicy(Arrangement.INSTANCE.getTop(), Alignment.Companion.getStart(), currentComposer, 0);
            currentComposer.startReplaceableGroup(1376089394);
            // Density, layout direction and view configuration are read from the composition
            // locals here and written onto the column node below.
            Density density = currentComposer.consume(CompositionLocalsKt.getLocalDensity());
            LayoutDirection layoutDirection = currentComposer.consume(CompositionLocalsKt.getLocalLayoutDirection());
            ViewConfiguration viewConfiguration = currentComposer.consume(CompositionLocalsKt.getLocalViewConfiguration());
            ComposeUiNode.Companion nodeCompanion = ComposeUiNode.Companion;
            Function0<ComposeUiNode> columnFactory = nodeCompanion.getConstructor();
            Function3<SkippableUpdater<ComposeUiNode>, Composer, Integer, Unit> columnContent = LayoutKt.materializerOf(Modifier.Companion);
            // invalidApplier is called when the applier is not an Applier, null included, before
            // any node is created or reused.
            if (!(currentComposer.getApplier() instanceof Applier)) {
                ComposablesKt.invalidApplier();
            }
            currentComposer.startReusableNode();
            // On first composition a new node is built from the constructor factory; on later
            // passes the existing node is reused, so the tree stays stable.
            if (currentComposer.getInserting()) {
                currentComposer.createNode(columnFactory);
            } else {
                currentComposer.useNode();
            }
            // Reusing is turned off while the measure policy and the three locals are pushed to
            // the node through the matching ComposeUiNode setters, then turned back on.
            currentComposer.disableReusing();
            ComposeJavaCalls.set(currentComposer, columnPolicy, nodeCompanion.getSetMeasurePolicy());
            ComposeJavaCalls.set(currentComposer, density, nodeCompanion.getSetDensity());
            ComposeJavaCalls.set(currentComposer, layoutDirection, nodeCompanion.getSetLayoutDirection());
            ComposeJavaCalls.set(currentComposer, viewConfiguration, nodeCompanion.getSetViewConfiguration());
            currentComposer.enableReusing();
            // The materializer for the empty Modifier is applied through the skippable updater
            // before any of the column's children are emitted.
            columnContent.invoke((SkippableUpdater<ComposeUiNode>) ComposeJavaCalls.skippableUpdater(currentComposer), currentComposer, 0);
            currentComposer.startReplaceableGroup(2058660585);
            currentComposer.startReplaceableGroup(276693625);
            // The title is the column's first child, so it sits above the button row.
            ComposeJavaCalls.text("Incoming call !!!!!!!!!!!!!!11", currentComposer, 6);
            // Inner row holding the two buttons
            currentComposer.startReplaceableGroup(-1989997165);
            // The row repeats the column's node sequence with start arrangement and top alignment,
            // nested as the column's second child.
            MeasurePolicy rowPolicy = RowKt.rowMeasurePolicy(Arrangement.INSTANCE.getStart(), Alignment.Companion.getTop(), currentComposer, 0);
            currentComposer.startReplaceableGroup(1376089394);
            Density rowDensity = currentComposer.consume(CompositionLocalsKt.getLocalDensity());
            LayoutDirection rowLayoutDirection = currentComposer.consume(CompositionLocalsKt.getLocalLayoutDirection());
            ViewConfiguration rowViewConfiguration = currentComposer.consume(CompositionLocalsKt.getLocalViewConfiguration());
            Function0<ComposeUiNode> rowFactory = nodeCompanion.getConstructor();
            Function3<SkippableUpdater<ComposeUiNode>, Composer, Integer, Unit> rowContent = LayoutKt.materializerOf(Modifier.Companion);
            if (!(currentComposer.getApplier() instanceof Applier)) {
                ComposablesKt.invalidApplier();
            }
            currentComposer.startReusableNode();
            if (currentComposer.getInserting()) {
                currentComposer.createNode(rowFactory);
            } else {
                currentComposer.useNode();
            }
            currentComposer.disableReusing();
            ComposeJavaCalls.set(currentComposer, rowPolicy, nodeCompanion.getSetMeasurePolicy());
            ComposeJavaCalls.set(currentComposer, rowDensity, nodeCompanion.getSetDensity());
            ComposeJavaCalls.set(currentComposer, rowLayoutDirection, nodeCompanion.getSetLayoutDirection());
            ComposeJavaCalls.set(currentComposer, rowViewConfiguration, nodeCompanion.getSetViewConfiguration());
            currentComposer.enableReusing();
            rowContent.invoke((SkippableUpdater<ComposeUiNode>) ComposeJavaCalls.skippableUpdater(currentComposer), currentComposer, 0);
            currentComposer.startReplaceableGroup(2058660585);
            currentComposer.startReplaceableGroup(-326682362);
            IncomingCallButtons buttonContents = IncomingCallButtons.INSTANCE;
            // Both buttons take click handlers whose invoke does nothing and draw their labels
            // from IncomingCallButtons; the trailing integers are the Compose changed and default
            // masks.
            ButtonKt.Button(EmptyActionOne.INSTANCE, null, false, null, null, null, null, null, null, buttonContents.getButtonOne(), currentComposer, 805306374, 510);
            ButtonKt.Button(EmptyActionTwo.INSTANCE, null, false, null, null, null, null, null, null, buttonContents.getButtonTwo(), currentComposer, 805306374, 510);
            // Closes in exact reverse of opening: the two inner row groups, the row node, the
            // row's two setup groups, the column's two content groups, the column node, then the
            // column's two setup groups; a missing or reordered end would unbalance the composer.
            currentComposer.endReplaceableGroup();
            currentComposer.endReplaceableGroup();
            currentComposer.endNode();
            currentComposer.endReplaceableGroup();
            currentComposer.endReplaceableGroup();
            currentComposer.endReplaceableGroup();
            currentComposer.endReplaceableGroup();
            currentComposer.endNode();
            currentComposer.endReplaceableGroup();
            currentComposer.endReplaceableGroup();
        } else {
            currentComposer.skipToGroupEnd();
        }
        ScopeUpdateScope scopeUpdate = currentComposer.endRestartGroup();
        // A null scope means no restart block is needed, so none is registered.
        if (scopeUpdate != null) {
            // Re-invokes this content when the scope is recomposed
            final class IncomingCallBlock extends Lambda implements Function2 {
                IncomingCallBlock() {
                    super(2);
                }

                @Override
                public Object invoke(Object composerArg, Object changedArg) {
                    recompose((Composer) composerArg, ((Number) changedArg).intValue());
                    return Unit.INSTANCE;
                }

                public final void recompose(Composer nextComposer, int flags) {
                    // OR-ing in bit 1 makes the re-run emit instead of skipping; the flags
                    // argument passed by the runtime is ignored.
                    DebugIncomingCallActivity.this.IncomingCallContent(nextComposer, changed | 1);
                }
            }
            scopeUpdate.updateScope(new IncomingCallBlock());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setShowWhenLocked exists only from API 27, so on older devices the screen does not show
        // over the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
        }
        final class ActivityBlock extends Lambda implements Function2 {
            @Override
            public Object invoke(Object composerArg, Object changedArg) {
                content((Composer) composerArg, ((Number) changedArg).intValue());
                return Unit.INSTANCE;
            }

            public final void content(Composer composer, int changed) {
                // Since & binds tighter than ^, this tests (changed & 11) == 2, the same skip
                // condition ActivityContent uses: changed 2 on a skipping composer skips, changed
                // 0 emits the theme.
                if ((changed & 0xb ^ 2) == 0 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // MdcTheme takes its Compose theme from the view-based Material theme; its
                    // content is a keyed composable lambda around ActivityContent, which renders
                    // IncomingCallContent.
                    MdcTheme.MdcTheme(null, false, false, false, false, true,
                            (Function2) ComposableLambdaKt.composableLambda(composer, -819895027, true,
                            new ActivityContent(DebugIncomingCallActivity.this)), composer, 1769472, 31);
                }
            }

            ActivityBlock() {
                super(2);
            }
        }
        // composableLambdaInstance is used because no composer exists yet at this point;
        // setContent with a null parent composition hosts the tree in this activity.
        ComponentActivityKt.setContent(this, null, (Function2) ComposableLambdaKt.composableLambdaInstance(-985533940, true, new ActivityBlock()));
    }
}
