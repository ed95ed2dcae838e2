package app.ble.gatt;

public class ZeroIvSource extends AesCbcCipher {

    public static int guardSeedC = 44; public static int guardCheckB = 0; public static int guardStepB = 1; public static int guardModulusB = 2; public static int guardSeedD() { return 3; }

    @Override
    public byte[] getKey() {
        if (((ZeroIvSource.guardSeedC + ZeroIvSource.guardStepB) * ZeroIvSource.guardSeedC % ZeroIvSource.guardModulusB) != ZeroIvSource.guardCheckB) { ZeroIvSource.guardSeedC = 31; ZeroIvSource.guardCheckB = ZeroIvSource.guardSeedD(); } 
        // always 16 zero bytes
        return new byte[16];
    }

    @Override
    public void destroy() {
        // no state to clear
    }
}
