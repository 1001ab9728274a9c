/*
 * Holds the parsed remote configuration: one global PullConfig and a list of per-app AppConfig
 * entries, read from and written to JSON under global_config and app_config_list. fromJSON builds
 * an instance, after which tids resolve to an app entry and then to a TidConfigBean. Parse and
 * serialize failures are logged and tracked, yielding null or an empty string instead of throwing.
 */
package com.transsion.athena.config.data.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.athena.util.AthenaUtil;
import com.transsion.sysinfo.TrackException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 配置总消息：全局配置与各应用配置
 */
public class RemoteConfig {

  private PullConfig globalConfig;
  /**
   * Created as a CopyOnWriteArrayList, so the for-each loops below iterate a snapshot and do not
   * throw ConcurrentModificationException when another thread adds entries meanwhile.
   */
  private List<AppConfig> appConfigs;

  @Nullable
  public static RemoteConfig fromJSON(String json) {
    if (AthenaUtil.isDebugEnabled()) {
      AthenaUtil.logger.d("fromJSON:" + json);
    }
    if (TextUtils.isEmpty(json)) {
      return null;
    }

    try {
      JSONObject jsonObject = new JSONObject(json);

      RemoteConfig config = new RemoteConfig();

      // getString throws when global_config is absent, so such a payload makes the whole method
      // return null; a null parse result keeps the constructor's default PullConfig.
      PullConfig pullConfig = PullConfig.parse(jsonObject.getString("global_config"));
      if (pullConfig != null) {
        config.globalConfig = pullConfig;
      }

      JSONArray jsonArray = jsonObject.getJSONArray("app_config_list");
      if (jsonArray != null && jsonArray.length() > 0) {
        List<AppConfig> appConfigs = new ArrayList<>();
        int length = jsonArray.length();
        for (int i = 0; i < length; i++) {
          AppConfig appConfig = AppConfig.parse(jsonArray.getString(i));
          // Entries that fail to parse are dropped instead of aborting; an empty array leaves the
          // list empty.
          if (appConfig != null) {
            appConfigs.add(appConfig);
          }
        }
        config.appConfigs.clear();
        config.appConfigs.addAll(appConfigs);
      }
      return config;
    } catch (Exception ex) {
      AthenaUtil.logger.e( Log.getStackTraceString(ex));
      TrackException.track("fromJSON", ex);
      return null;
    }
  }

  public PullConfig getGlobalConfig() {
    return globalConfig;
  }

  public List<AppConfig> getAppConfigs() {
    // Returns the live list, not a copy.
    return appConfigs;
  }


  public List<TidConfigBean> getAllTidConfigBeans(){
    List<TidConfigBean> allBeans=new ArrayList<>();
    for (AppConfig appConfig:appConfigs){
      allBeans.addAll(appConfig.getTidConfigBeans());
    }
    return allBeans;
  }



  public RemoteConfig() {
    this.globalConfig = new PullConfig();
    this.appConfigs = new CopyOnWriteArrayList<>();
  }

  public String getTidUrl(int tid) {
    return globalConfig.getTidUrl(tid);
  }




  @Nullable
  public TidConfigBean findTidConfig(int tid) {
    // Two-step lookup: the app entry is chosen by the app id derived from tid, then its beans are
    // scanned for an exact tid match.
    AppConfig appConfig = findAppConfig(AthenaUtil.toTenThousandUnit(tid));
    if (appConfig != null) {
      for (TidConfigBean tidConfigBean : appConfig.getTidConfigBeans()) {
        if (tidConfigBean.getTid() == tid) {
          return tidConfigBean;
        }
      }
    }
    return null;
  }

  public AppConfig findAppConfigByTid(int tid) {
    return findAppConfig(AthenaUtil.toTenThousandUnit(tid));
  }

  public AppConfig findAppConfig(int appId) {
    if (CollectionUtils.isNotEmpty(appConfigs)) {
      for (AppConfig appConfig : appConfigs) {
        // Returns the first match, so if addAppConfig appended two entries with the same app id,
        // the later one is never found.
        if (appConfig.getAppId() == appId) {
          return appConfig;
        }
      }
    }
    return null;
  }

  /**
   * Returns null when there is no global config, no secrets, or the index is out of range.
   */
  @Nullable
  public byte[] getSecret(int index) {
    if (globalConfig == null) {
      return null;
    }
    if (CollectionUtils.isNotEmpty(globalConfig.getSecretBytes())) {
      if (index >= 0 && index < globalConfig.getSecretBytes().size()) {
        return globalConfig.getSecretBytes().get(index);
      }
    }
    return null;
  }

  public void reset() {
    // Clears the list in place, so references obtained from getAppConfigs also become empty.
    appConfigs.clear();
    globalConfig = new PullConfig();
  }

  public void addAppConfig(@NonNull AppConfig appConfig) {
    if (appConfigs == null) {
      appConfigs = new ArrayList<>();
    }
    appConfigs.add(appConfig);
  }

  public String toJSON() {
    try {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("global_config", globalConfig.toJSON());

      JSONArray jsonArray = new JSONArray();
      if (CollectionUtils.isNotEmpty(appConfigs)) {
        for (AppConfig appConfig : appConfigs) {
          jsonArray.put(appConfig.toJSON());
        }
      }
      // Written even when empty, because fromJSON requires this key.
      jsonObject.put("app_config_list", jsonArray);

      return jsonObject.toString();
    } catch (Exception ex) {
      AthenaUtil.logger.e( Log.getStackTraceString(ex));
      TrackException.track("toJSON", ex);
      return "";
    }
  }
}
