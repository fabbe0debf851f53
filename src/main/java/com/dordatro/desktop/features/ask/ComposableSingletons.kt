/*
 * Keeps fixed composable lambdas as static fields on two objects: one shows a secondary caption
 * saying an answer is partial and not saved, and three each draw an ElephantMark. None takes
 * parameters or captures state, so one instance can serve every use.
 */
package com.dordatro.desktop.features.ask

import androidx.compose.runtime.Composable
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.ElephantMark
import com.dordatro.desktop.ui.components.TextRole

/** Shared composable lambdas used by the ask status area. */
internal object AskStatusAreaLambdas {
    @JvmField
    val `lambda-NEG-74071178`: @Composable () -> Unit = @Composable {
        AppText("Partial answer (not saved)", role = TextRole.Caption, tone = ContentTone.Secondary)
    }
}

/** Shared composable lambdas used by the ask components. */
internal object AskComponentsLambdas {
    /**
     * These three fields hold separate lambdas with identical bodies, each calling ElephantMark
     * with no arguments.
     */
    @JvmField
    val `lambda-1403496629`: @Composable () -> Unit = @Composable { ElephantMark() }
    @JvmField
    val `lambda-NEG1132629593`: @Composable () -> Unit = @Composable { ElephantMark() }
    @JvmField
    val `lambda-772157624`: @Composable () -> Unit = @Composable { ElephantMark() }
}
