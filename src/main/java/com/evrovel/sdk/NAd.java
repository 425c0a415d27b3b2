/*
 * Loads and shows an ad. Load records the display rotation, and RequestBid posts the app, player
 * and session ids with the ad type to the service's /bid endpoint. A 200 answer becomes a Bid, and
 * OnBid starts loading each of its creatives. Creatives report back through OnLoadFinished, which
 * tells the listener once every creative has succeeded, or tells it about the first failure. Show
 * hands the ad to AdSession and starts that activity; NextCreative and Close then step through the
 * bid's creatives and tear the session down from a task posted to the plugin's handler.
 */
package com.evrovel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * An ad the game loads and shows; full-screen ads show in AdSession.
 */
public class NAd {
    /**
     * Every call into this listener checks _listener for null first; a failed bid reaches
     * OnLoadFail from RestHelper's executor thread, not from the thread that called Load.
     */
    public interface IListener {
        void OnLoad(NAd ad);

        void OnLoadFail(NAd ad, NError error);

        void OnShow(NAd ad);

        void OnClick(NAd ad);

        void OnClose(NAd ad);

        void OnReward(NAd ad);
    }

    public final Placement.Types _type;
    public IListener _listener;
    public Bid _bid;
    public AdSession _rendererActivity;
    /**
     * The display's rotation when the ad was loaded.
     */
    public int _rotation;
    public boolean _clickRecorded;
    /**
     * _loadedCount and _loadFailed describe only the current bid; OnBid resets both under the same
     * lock that OnLoadFinished takes.
     */
    public int _loadedCount;
    public boolean _loadFailed;

    public NAd(Placement.Types type) {
        _type = type;
    }

    public void Load() {
        EvrovelPlugin plugin = EvrovelPlugin._instance;
        // The rotation is read from the default display of the plugin's context when Load is
        // called.
        _rotation = ((WindowManager) plugin._context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        RequestBid();
    }

    /**
     * Asks the ad service for a bid; the answer goes to OnBid, a failure to OnLoadFinished.
     */
    public final void RequestBid() {
        EvrovelPlugin plugin = EvrovelPlugin._instance;
        byte[] body;
        try {
            // The ad type goes in as the enum value, so the service receives its name, such as
            // "Rewarded"; a failure while building the body is reported as a Response error and
            // nothing is posted.
            body = new JSONObject().put("app_id", plugin._info._appId).put("nuid", plugin._state._nuid)
                    .put("session_id", plugin._state._sessionId).put("ad_type", _type).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            OnLoadFinished(null, new NError(NError.Code.Response, e.getMessage()));
            return;
        }
        // The callback runs on RestHelper's pool thread, and a failed connection arrives with
        // status -1.
        plugin._restHelper.post(plugin._info._restUrl + "/bid", body, (status, answer) -> {
            Bid bid;
            try {
                // Any answer but 200 fails here; a 500 gives the message "Bid status 500", and a
                // connection failure gives "Bid status -1".
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new Exception("Bid status " + status);
                }
                bid = new Bid(this, new JSONObject(answer));
            } catch (Exception e) {
                OnLoadFinished(null, new NError(NError.Code.Response, e.getMessage()));
                return;
            }
            // OnBid is called outside the try, so an exception thrown while loading creatives is
            // not reported as a Response error.
            OnBid(bid);
        });
    }

    public void OnBid(Bid bid) {
        synchronized (this) {
            _bid = bid;
            _loadedCount = 0;
            _loadFailed = false;
        }
        // The loop runs outside the lock, so a creative may call OnLoadFinished while the loop is
        // still running.
        for (Creative creative : bid._creatives) {
            creative.load();
        }
    }

    /**
     * The ad is loaded once all its creatives are, or fails with the first that fails.
     */
    public synchronized void OnLoadFinished(Creative creative, NError error) {
        // The error branch does not touch _bid, so RequestBid can report failures before any bid
        // exists.
        if (error != null) {
            EvrovelPlugin.NLogW("Load failed: " + error);
            if (!_loadFailed && _listener != null) {
                _listener.OnLoadFail(this, error);
            }
            _loadFailed = true;
        } else if (++_loadedCount == _bid._creatives.size() && !_loadFailed && _listener != null) {
            _listener.OnLoad(this);
        }
    }

    public void Show(Activity activity) {
        // _nextAd is a single static slot, so showing a second ad before AdSession starts replaces
        // the first.
        AdSession._nextAd = this;
        activity.startActivity(new Intent(activity, AdSession.class));
    }

    public void ShowBid(Bid bid) {
        EvrovelPlugin.NLogI("Showing " + bid._creativeId);
        if (_listener != null) {
            _listener.OnShow(this);
        }
    }

    public void OnClick(String url) {
        _clickRecorded = true;
        // The intent is started from the plugin's context rather than an activity, which is why it
        // needs FLAG_ACTIVITY_NEW_TASK. A null url still records the click and notifies the
        // listener.
        if (url != null) {
            EvrovelPlugin._instance._context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        if (_listener != null) {
            _listener.OnClick(this);
        }
    }

    public void OnClickMain(String url, VideoAd video) {
        // The video is paused only when it is playing, so that the viewer who follows the link
        // does not miss playback.
        if (video != null && video.mediaPlayer != null && video.mediaPlayer.isPlaying()) {
            video.mediaPlayer.pause();
        }
        OnClick(url);
    }

    /**
     * Shows the session's next creative, or closes the ad after the last.
     */
    public void NextCreative() {
        AdSession session = _rendererActivity;
        // With two creatives, index 0 moves on to ShowCreative(1), while index 1, or no session at
        // all, closes the ad.
        if (session != null && session._creativeIndex + 1 < _bid._creatives.size()) {
            session.ShowCreative(session._creativeIndex + 1);
        } else {
            Close();
        }
    }

    public void Close() {
        // _rendererActivity is cleared first, so a later NextCreative takes the Close path. The
        // session's watch-time callbacks are removed before finish() so that they stop running
        // afterwards. _bid is kept after the close.
        EvrovelPlugin._instance._handler.post(() -> {
            AdSession session = _rendererActivity;
            _rendererActivity = null;
            if (_bid != null) {
                for (Creative creative : _bid._creatives) {
                    creative.release();
                }
            }
            if (session != null) {
                EvrovelPlugin._instance._handler.removeCallbacks(session._watchTimeUpdater);
                session.finish();
            }
            if (_listener != null) {
                _listener.OnClose(this);
            }
        });
    }
}
