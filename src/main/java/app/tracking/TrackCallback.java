/*
 * Receives tracks, coded tracks, event codes with a result and message, upload results and config
 * updates.
 */
package app.tracking;

import com.transsion.athena.config.data.model.AppConfig;
import com.transsion.athena.entry.Track;

public interface TrackCallback {
  void track(Track track);

  void trackWithCode(Track track, int code);

  void logEvent(int code, int resultCode, String msg);

  void upload(String result);

  void updateConfig(AppConfig config);
}
