/*
 * Ends the app by killing the process with its own pid, which is read first. A switch on valueA *
 * (valueA + valueB) % modulus chooses between killing at once and first refreshing valueA and
 * valueB from static methods found by reflection. Any throwable leaves killProcess unchecked.
 */
package app.ble.gatt;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Kills the app's own process by its pid, without the division by zero that ProcessKiller goes through.
 */
public final class DirectProcessKiller {
    private DirectProcessKiller() {}

    public static int seventyThree()
    {
        return 73;
    }


    /**
     * Mutable statics that the switch reads; the default branch replaces valueA and valueB.
     */
    public static int valueA = 0x4e;
    public static int valueB = 0x01;
    public static int modulus = 0x02;

    /**
     * Kills the current process, i.e. this will end the app.
     */
    public static void killProcess() {
        try {
            int pid = android.os.Process.myPid();
            // With the starting values, 78 * 79 = 6162 and 6162 % 2 = 0, so case 0 is taken; while
            // valueB is 1 and modulus is 2, the product of consecutive integers is even and case 0
            // always follows.
            switch(valueA * (valueA + valueB) % modulus) {
                case 0:
                    break;
                default:
                    // Class and method names are decoded by StringDecoder at run time; getMethod
                    // finds a public method that takes no arguments.
                    Class<?> valueAClass = Class.forName(StringDecoder.decryptStringIntern("",
                                        ((char) (0x55f0d584 ^ CharCodeD.codeD1())),
                                        ((char) (0x55f0d5a7 ^ CharCodeD.codeD1()))
                                    ));
                    Method valueAGetter = valueAClass.getMethod(StringDecoder.decryptStringIntern("",
                                        ((char) (0x9cbc941f ^ ConstantsC.constantC())),
                                        ((char) (0x55f0d5a5 ^ CharCodeD.codeD1()))
                                    ));
                    try {
                        // A null receiver needs a static method; unboxing throws if it returns
                        // null.
                        valueA = (Integer) valueAGetter.invoke(null, new Object[0]);
                    } catch (InvocationTargetException e) {
                        // Passes on the method's own exception instead of the reflective wrapper.
                        throw e.getCause();
                    }
                    Class<?> valueBClass = Class.forName(StringDecoder.decryptStringIntern("",
                                                ((char) (0xeaac67d ^ CharCodeA.codeA1())),
                                                ((char) (0xeaac603 ^ CharCodeA.codeA1()))
                                            ));
                    Method valueBGetter = valueBClass.getMethod(StringDecoder.decryptWithKey(
                                            "",
                                            ((char) (0x55f0d5cf ^ CharCodeD.codeD1())),
                                            ((char) (0xf5012956 ^ CharKeySource.keySource1())),
                                            ((char) (0x9cbc9469 ^ ConstantsC.constantC()))
                                    ));
                    try {
                        valueB = (Integer) valueBGetter.invoke(null, new Object[0]);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    break;
            }
            android.os.Process.killProcess(pid);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Rethrows the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so any throwable leaves undeclared.
        throw (T) thrown;
    }
}
