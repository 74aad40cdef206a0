/*
 * Abstract base activity with no body of its own: it extends WifiAwareActivity and leaves its four
 * declared listener interfaces for concrete subclasses to implement.
 */
package com.dallator.cnArcher.activities;

import android.widget.CompoundButton;

import com.dallator.cnArcher.features.home.CSCallback;
import com.dallator.cnArcher.utils.PMPHttpHelper;

public abstract class BaseHomeActivity extends WifiAwareActivity implements SmInfoFragment.ISMInfoCollected,
        PMPHttpHelper.PingTestCallback, CompoundButton.OnCheckedChangeListener, CSCallback {
}
