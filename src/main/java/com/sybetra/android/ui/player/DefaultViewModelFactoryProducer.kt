/*
 * Returns the activity's default ViewModel factory as a no-argument function, reading the property
 * each time it is invoked.
 */
package com.sybetra.android.ui.player

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class DefaultViewModelFactoryProducer(private val componentActivity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return componentActivity.defaultViewModelProviderFactory
    }
}
