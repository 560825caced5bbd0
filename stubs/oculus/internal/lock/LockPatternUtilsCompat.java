// Stand-in for the headset OS's lock-settings wrapper. The framework's LockPatternUtils needs the
// lock_settings system service; this reads the user's kind of lock, as a password quality, from
// the platform's secure settings instead. No setting means no lock.
package oculus.internal.lock;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.provider.Settings;

public class LockPatternUtilsCompat {
  static final String PASSWORD_TYPE_KEY = "lockscreen.password_type";

  private final Context mContext;

  public LockPatternUtilsCompat(Context context) {
    mContext = context;
  }

  public boolean isLockPasswordEnabled(int userId) {
    return getQuality(userId) >= DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
  }

  public boolean isLockPinEnabled(int userId) {
    final int quality = getQuality(userId);
    return quality == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC
        || quality == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX;
  }

  public boolean isLockPatternEnabled(int userId) {
    return getQuality(userId) == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
  }

  private int getQuality(int userId) {
    return Settings.Secure.getIntForUser(mContext.getContentResolver(), PASSWORD_TYPE_KEY,
        DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED, userId);
  }
}
