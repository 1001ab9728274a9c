package app.athena.core.config;

import android.util.Pair;

import java.util.List;

import app.config.store.RemoteConfigStore;
import com.transsion.athena.config.data.model.CollectionUtils;
import com.transsion.athena.config.data.model.RemoteConfig;

/**
 * Serves the secrets of the stored remote config: the "p" list of its global config. The index of
 * a secret in that list is the pi kept with each stored event.
 */
public class GlobalConfig {

    private static final GlobalConfig instance = new GlobalConfig();

    public static GlobalConfig getInstance() {
        return instance;
    }

    private GlobalConfig() {
    }

    /**
     * The config that RemoteConfigStore holds, or an empty one while none is stored.
     */
    public RemoteConfig getRemoteConfig() {
        RemoteConfig config = RemoteConfig.fromJSON(RemoteConfigStore.getInstance().readConfig());
        return config != null ? config : new RemoteConfig();
    }

    public List<byte[]> getSecrets() {
        return getRemoteConfig().getGlobalConfig().getSecretBytes();
    }

    public byte[] getSecret(int index) {
        return getRemoteConfig().getSecret(index);
    }

    /**
     * The newest secret with its index, or (-1, null) when there is none.
     */
    public Pair<Integer, byte[]> getCurrentSecret() {
        List<byte[]> secrets = getSecrets();
        if (CollectionUtils.isEmpty(secrets)) {
            return new Pair<>(-1, null);
        }
        return new Pair<>(secrets.size() - 1, secrets.get(secrets.size() - 1));
    }
}
