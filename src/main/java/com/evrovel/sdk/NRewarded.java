package com.evrovel.sdk;

/**
 * A full-screen ad that rewards the player once it has been watched.
 */
public final class NRewarded extends NAd {
    public boolean _rewarded;

    public NRewarded() {
        super(Placement.Types.Rewarded);
    }

    public final void TryReward() {
        // The flag is only ever set here, so OnReward fires at most once while it stays set.
        if (!_rewarded) {
            _rewarded = true;
            EvrovelPlugin.NLogI("Reward for " + _bid._creativeId);
            if (_listener != null) {
                _listener.OnReward(this);
            }
        }
    }
}
