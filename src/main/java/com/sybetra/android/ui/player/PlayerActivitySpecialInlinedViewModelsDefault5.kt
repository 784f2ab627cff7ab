package com.sybetra.android.ui.player

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class PlayerActivitySpecialInlinedViewModelsDefault5(private val componentActivity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        // View models kept in this store outlive configuration changes of the activity.
        return componentActivity.viewModelStore
    }
}
