package com.sybetra.android.ui.player

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class PlayerActivitySpecialInlinedViewModelsDefault6(private val function0: (() -> CreationExtras?)?, private val componentActivity: ComponentActivity) :
    () -> CreationExtras {
    override fun invoke(): CreationExtras {
        var defaultViewModelCreationExtras: CreationExtras?
        val creationExtras = if (this.function0 != null) this.function0.invoke() as CreationExtras? else null
        // Extras from function0 take precedence; the activity's defaults apply when function0 is
        // absent or returns null.
        if (creationExtras != null) {
            return creationExtras
        }
        defaultViewModelCreationExtras = componentActivity.defaultViewModelCreationExtras
        return defaultViewModelCreationExtras
    }
}
