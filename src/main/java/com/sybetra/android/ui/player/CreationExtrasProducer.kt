package com.sybetra.android.ui.player

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasProducer(private val extrasProducer: (() -> CreationExtras?)?, private val componentActivity: ComponentActivity) :
    () -> CreationExtras {
    override fun invoke(): CreationExtras {
        val creationExtras = extrasProducer?.invoke()
        // Extras from extrasProducer take precedence; the activity's defaults apply when it is
        // absent or returns null.
        if (creationExtras != null) {
            return creationExtras
        }
        return componentActivity.defaultViewModelCreationExtras
    }
}
