// MRAID for the SDK's web creatives, run after window.MRAID_ENV: joins the page to the "jsb" bridge.
(function () {
    var env = window.MRAID_ENV || {};
    var listeners = {};
    var state = "default";
    var exposure = 0;
    function fire(event, args) {
        (listeners[event] || []).slice().forEach(function (listener) { listener.apply(null, args); });
    }
    window.mraid = {
        getVersion: function () { return env.version; },
        getState: function () { return state; },
        getPlacementType: function () { return env._t; },
        getOrientationProperties: function () { return env._o; },
        isViewable: function () { return exposure > 0; },
        addEventListener: function (event, listener) { (listeners[event] = listeners[event] || []).push(listener); },
        removeEventListener: function (event, listener) {
            listeners[event] = (listeners[event] || []).filter(function (l) { return l !== listener; });
        },
        open: function (url) { jsb.postMessage("open" + url); },
        close: function () { state = "hidden"; fire("stateChange", [state]); jsb.postMessage("unload"); },
        // The SDK reports the visible percentage of the ad.
        _ex: function (percent) {
            var wasViewable = exposure > 0;
            exposure = percent;
            fire("exposureChange", [percent]);
            if (wasViewable !== percent > 0) {
                fire("viewableChange", [percent > 0]);
            }
        }
    };
    setTimeout(function () { fire("ready", []); }, 0);
})();
