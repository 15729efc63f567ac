package com.immersion;

/**
 * Stand-in for the handset's vibration device, which no desktop has. It holds the static members
 * that VibeDevice and VibeEffect call: it hands out device, file and effect handles, keeps the
 * licence key it is given without judging it, and prints what it would play and stop.
 */
public class VibeTonz {
  private static int nextHandle = 1;
  private static String licenceKey;

  public static void Initialize() {
    System.out.println("VibeTonz initialize");
  }

  public static int OpenDevice(int index) {
    return nextHandle++;
  }

  public static void SetDevicePropertyString(int device, int property, String value) {
    licenceKey = value;
  }

  public static int OpenIVTMemoryFile(byte[] data) {
    return nextHandle++;
  }

  public static int PlayIVTEffect(int device, int file, int index) {
    System.out.println("VibeTonz play effect " + index + " of file " + file + " on device " + device);
    return nextHandle++;
  }

  public static void StopPlayingEffect(int device, int effect) {
    System.out.println("VibeTonz stop effect " + effect + " on device " + device);
  }

  public static void CloseDevice(int device) {
    System.out.println("VibeTonz close device " + device);
  }

  public static void Terminate() {
    System.out.println("VibeTonz terminate");
  }
}
