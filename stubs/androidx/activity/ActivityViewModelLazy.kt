// Stand-in for androidx.activity's viewModels() (activity-ktx, not served here): the activity's
// ViewModel, made on first use by the activity's default factory through the served lifecycle
// classes and kept across recreation by its ViewModelStore.
package androidx.activity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

inline fun <reified VM : ViewModel> ComponentActivity.viewModels(): Lazy<VM> =
    lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProvider(this, defaultViewModelProviderFactory).get(VM::class.java)
    }
