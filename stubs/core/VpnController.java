// Stand-in for the VPN engine (a device-level tunnel, not rebuilt here): it keeps the status and
// calls the status listener. connect(config): 1 (connecting), then 2 (connected); stop(): 3.
package core;

import android.content.Context;

public class VpnController {
    public interface StatusListener {
        void onStatus(int status);
    }

    private static final VpnController INSTANCE = new VpnController();
    private StatusListener listener;
    private int status = 3;
    private boolean globalMode = true;
    private String config;

    public static VpnController getInstance() {
        return INSTANCE;
    }

    public void register(Context context) {
    }

    public void setStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    public void setGlobalMode(boolean globalMode) {
        this.globalMode = globalMode;
    }

    public boolean isGlobalMode() {
        return globalMode;
    }

    public String getConfig() {
        return config;
    }

    public int getStatus() {
        return status;
    }

    public void connect(String config) {
        this.config = config;
        setStatus(1);
        setStatus(2);
    }

    public void stop() {
        setStatus(3);
    }

    private void setStatus(int status) {
        this.status = status;
        if (listener != null) listener.onStatus(status);
    }
}
