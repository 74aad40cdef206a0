/*
 * A ViewModel subclass that holds no state and declares no members.
 */
package com.dallator.cnArcher.features.cnRanger

import androidx.lifecycle.ViewModel

class RangerViewModel : ViewModel() {


}
