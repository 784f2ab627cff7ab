/*
 * Returns the activity's ViewModelStore as a no-argument function, reading the property each time
 * it is invoked.
 */
package com.sybetra.android.ui.player

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProducer(private val componentActivity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return componentActivity.viewModelStore
    }
}
