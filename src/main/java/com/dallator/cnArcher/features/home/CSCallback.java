/*
 * Receives the community-string probe's start, the SM type it detected, and each failed round.
 */
package com.dallator.cnArcher.features.home;

import com.dallator.cnArcher.model.SMType;

public interface CSCallback {
    void onCommunityStringDetected(SMType smType);
    void onCommunityStringCheckStart();

    void onCommunityStringFailed();
}
