package app.ble.gatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MemoryMapEntry {

    public final long startAddress;
    public final long endAddress;
    public final boolean readable;
    public final boolean writable;
    public final boolean executable;
    public final boolean shared;
    public final long offset;
    public final String device;
    public final long inode;
    public final String pathname;

    public MemoryMapEntry(String line) {
        List<String> fields = new ArrayList<>(Arrays.asList(line.split(StringDecoder.decryptWithKey("\u0005", (char) (CharSourceD.codeB() ^ 0x55f0d56e), (char) (KeyProviderD.codeC() ^ 0xeaac644), (char) (CharSourceD.codeB() ^ 0x55f0d5a7)))));
        fields.removeAll(Collections.singleton(""));

        String[] addresses = fields.get(0).split(StringDecoder.decryptStringIntern("\u001e", (char) (CharCodeOne.codeA() ^ 0x9cbc9455), (char) (KeyProviderD.codeC() ^ 0xeaac608)));
        startAddress = Long.decode(StringDecoder.decryptStringIntern("g/", (char) (KeyProviderD.codeC() ^ 0xeaac63c), (char) (KeyProviderD.codeC() ^ 0xeaac60c)) + addresses[0]);
        endAddress = Long.decode(StringDecoder.decryptStringIntern("IJ", (char) (KeyProviderC.codeD() ^ 0xf501290a), (char) (CharCodeOne.codeA() ^ 0x9cbc946f)) + addresses[1]);

        String permissions = fields.get(1);
        readable = permissions.charAt(0) == 'r';
        writable = permissions.charAt(1) == 'w';
        executable = permissions.charAt(2) == 'x';
        shared = permissions.charAt(3) != 'p';

        offset = Long.decode(StringDecoder.decryptWithKey("B\f", (char) (KeyProviderD.codeC() ^ 0xeaac693), (char) (CharCodeOne.codeA() ^ 0x9cbc94eb), (char) (KeyProviderC.codeD() ^ 0xf5012993)) + fields.get(2));
        device = fields.get(3);
        inode = Long.parseLong(fields.get(4));

        StringBuilder pathname = new StringBuilder(fields.size() > 5 ? fields.get(5) : "");
        if(fields.size() > 6) {
            for(int i = 6; i < fields.size(); i++) {
                pathname.append(StringDecoder.decryptStringIntern(" ", (char) (CharCodeOne.codeA() ^ 0x9cbc9412), (char) (KeyProviderC.codeD() ^ 0xf501299b))).append(fields.get(i));
            }
        }
        this.pathname = pathname.toString();
    }
}
