/*
 * Wraps Nokia DeviceControl for the backlight and vibration; a static flag gates vibration and is
 * cleared once the device rejects a vibrate request.
 */
import com.nokia.mid.ui.DeviceControl;

public final class DeviceFeedback {
  public static void turnOnLights() {
    DeviceControl.setLights(0, 100);
  }

  public static void setVibrationEnabled(boolean mustVibrate) {
    vibrationEnabled = mustVibrate;
  }

  public static void vibrate(int durationMilliseconds, int loudness) {
    try {
      if (vibrationEnabled) {
        DeviceControl.startVibra(100, loudness);
      }
    } catch (IllegalStateException e) {
      vibrationEnabled = false;
    }
  }

  private static boolean vibrationEnabled = true;
}
