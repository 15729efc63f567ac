/*
 * Holds the one shared VibeTonz device; init opens device 0 with deviceKey as property 0, and
 * release closes it and terminates the API.
 */
import com.immersion.VibeTonz;

public final class VibeDevice {
  public static boolean initialized = false;
  public static String deviceKey = "YOUR_VIBETONZ_LICENSE_KEY";
  public static int deviceHandle;

  public static final void init() {
    VibeTonz.Initialize();
    deviceHandle = VibeTonz.OpenDevice(0);
    VibeTonz.SetDevicePropertyString(deviceHandle, 0, deviceKey);
    System.out.println("open immersion device");
  }

  public static final void release() {
    VibeTonz.CloseDevice(deviceHandle);
    VibeTonz.Terminate();
  }
}
