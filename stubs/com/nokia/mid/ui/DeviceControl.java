// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves. The vibrator
// is the phone's hardware; here it does nothing, so the race's rumble code can run.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int strength, long duration) {
    }
}
