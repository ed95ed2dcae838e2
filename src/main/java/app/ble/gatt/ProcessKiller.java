package app.ble.gatt;

public final class ProcessKiller {

    private ProcessKiller() {
    }

    public static void killSelf() {
        int tmp = 2;
        int tmp2 = 0;

        // The division by zero throws, and the handler then kills this process.
        try {
            while (true) {
                tmp /= tmp2;
            }
        } catch (Exception e) {
            final int pid = android.os.Process.myPid();
            android.os.Process.killProcess(pid);
        }
    }
}
