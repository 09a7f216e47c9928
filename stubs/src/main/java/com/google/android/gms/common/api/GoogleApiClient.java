// Stand-in for Google Play services' GoogleApiClient. connect() succeeds asynchronously: the
// callbacks run from the main Looper, as with the real client. A client with Games.API fails to
// connect (SIGN_IN_REQUIRED, no resolution) while the host has set no Games.currentPlayerId.
// suspend(cause) drops a connected client's service connection: the callbacks hear of it and the
// client connects again, as the real one does.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.List;

/**
 * Nothing is bound here: whether connect succeeds depends only on Games.API and
 * Games.currentPlayerId, not on a real service.
 */
public class GoogleApiClient {
    private static final int SIGN_IN_REQUIRED = 4;

    private final List<Api<?>> mApis;
    private final List<ConnectionCallbacks> mCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private volatile boolean mConnecting;
    private volatile boolean mConnected;

    private GoogleApiClient(Builder builder) {
        mApis = new ArrayList<>(builder.mApis);
        mCallbacks = new ArrayList<>(builder.mCallbacks);
        mFailedListeners = new ArrayList<>(builder.mFailedListeners);
    }

    public void connect() {
        if (mConnecting || mConnected) {
            return;
        }
        mConnecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) {
                    return;
                }
                mConnecting = false;
                if (mApis.contains(Games.API) && Games.currentPlayerId == null) {
                    ConnectionResult result = new ConnectionResult(SIGN_IN_REQUIRED);
                    for (OnConnectionFailedListener listener : mFailedListeners) {
                        listener.onConnectionFailed(result);
                    }
                    return;
                }
                mConnected = true;
                for (ConnectionCallbacks callbacks : mCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        mConnected = false;
    }

    /**
     * Not part of Google's client; a host hook that mimics a dropped service connection and
     * reconnects.
     */
    public void suspend(int cause) {
        if (!mConnected) {
            return;
        }
        mConnected = false;
        for (ConnectionCallbacks callbacks : mCallbacks) {
            callbacks.onConnectionSuspended(cause);
        }
        connect();
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final List<Api<?>> mApis = new ArrayList<>();
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder(Context context, ConnectionCallbacks callbacks,
                OnConnectionFailedListener failedListener) {
            addConnectionCallbacks(callbacks);
            addOnConnectionFailedListener(failedListener);
        }

        public Builder addApi(Api<?> api) {
            mApis.add(api);
            return this;
        }

        /**
         * The options are dropped here, unlike Google's builder, which passes them to the API.
         */
        public <O> Builder addApi(Api<O> api, O options) {
            mApis.add(api);
            return this;
        }

        /**
         * Scopes are ignored here; Google's builder adds them to the sign-in request.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
