package app.ble.gatt;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.util.SeosConstants;
import com.licel.jcardsim.base.AppletFactory;

import javacard.framework.AID;

import java.io.IOException;

public class SeosAppletManager {
    public static int stateValue = 86;
    public static int fenceValue = 0;
    public static int stateOffset = 1;
    public static int stateModulus = 2;

    private final CardSimulator card;
    private final AesCbcCipher cipher;
    private boolean appletsInstalled;
    private static final AID appletAid;
    private static final AID fileSystemAid;
    private static final AppletFactory seosAppletFactory;
    private static final AppletFactory fileSystemAppletFactory;

    public SeosAppletManager(AesCbcCipher cipher) {
        this(new CardSimulator(), cipher);
    }

    public SeosAppletManager(CardSimulator card, AesCbcCipher cipher) {
        this.card = card;
        this.cipher = cipher;
    }

    public void installApplet(SeosAppletIds applet, ChunkBuffer stored) {
        this.card.install(fileSystemAid, fileSystemAppletFactory, applet.getData(), (short)0, (byte)applet.getData().length);
        ChunkCipher fileSystem = (ChunkCipher)this.card.installedApplet(this.card.wrap(SeosConstants.getSeosFileSystemAppletAid(), (short)0, (byte)SeosConstants.getSeosFileSystemAppletAid().length));
        switch (stateValue * (stateValue + stateOffset) % modulusValue()) {
            case 0:
                break;
            default:
                stateValue = nextStateValue();
                fenceValue = nextStateValue();
                break;
        }
        fileSystem.setup(stored, this.cipher);
        byte[] installParameters = applet.installParameters(stored.getData());
        this.card.install(appletAid, seosAppletFactory, installParameters, (short)0, (byte)installParameters.length);
        this.appletsInstalled = true;
    }

    public boolean areAppletsInstalled() {
        boolean installed = this.appletsInstalled;
        if((nextStateValue() + stateOffset) * nextStateValue() % stateModulus != fenceValue) {
            stateValue = nextStateValue();
            fenceValue = nextStateValue();
        }
        return installed;
    }

    public ApduResult getSelectResponse() {
        if(this.appletsInstalled) {
            byte[] response = this.card.selectApplet(appletAid);
            return new ApduResult(response);
        }
        SecureElementException e = new SecureElementException(StringDecoder.decryptStringIntern("",
                (char) (PrimaryStringKey.value() ^ 0xf50129ec),
                (char) (PrimaryStringKey.value() ^ 0xf5012992)));
        if((stateValue + stateOffset) * stateValue % stateModulus != baseFenceValue()) {
            stateValue = nextStateValue();
            fenceValue = nextStateValue();
        }
        throw e;
    }

    public void closeChannel() {
        this.card.close();
    }

    public ApduResult transmit(ApduCommand apduCommand) throws IOException {
        if(this.appletsInstalled) {
            return new ApduResult(this.card.transmit(apduCommand.toBytes()));
        }
        SecureElementException e = new SecureElementException(StringDecoder.decryptWithKey("",
                (char) (SecondaryStringKey.value() ^ 0x55f0d52c),
                (char) (SecondaryStringKey.value() ^ 0x55f0d50e),
                (char) (TertiaryStringKey.value() ^ 0xeaac609)));
        if((stateValue + stateOffset) * stateValue % stateModulus != fenceValue) {
            stateValue = 62;
            fenceValue = nextStateValue();
        }
        throw e;
    }

    public void initializeFileSystem() throws IOException {
        if(this.appletsInstalled) {
            this.getSelectResponse();
            try {
                this.transmit(SeosApduFactory.clearFileSystemCommand());
                this.transmit(SeosApduFactory.initializeFileSystemCommand(SeosAppletIds.fileSystemIds().getData()));
            } finally {
                this.card.close();
            }
            return;
        }
        SecureElementException e = new SecureElementException(StringDecoder.decryptStringIntern("",
                (char) (PrimaryStringKey.value() ^ 0xf50129da),
                (char) (SecondaryStringKey.value() ^ 0x55f0d5a4)));
        if((stateValue + stateOffset) * stateValue % stateModulus != baseFenceValue()) {
            stateValue = 76;
            fenceValue = nextStateValue();
        }
        throw e;
    }

    public void removeApplets() throws IOException {
        this.card.close();
        this.card.open();
        if((nextStateValue() + stateOffset) * nextStateValue() % stateModulus != fenceValue) {
            stateValue = 92;
            fenceValue = nextStateValue();
        }
        this.appletsInstalled = false;
    }

    public FileSystemApplet selectFileSystem() {
        if(this.appletsInstalled) {
            return (FileSystemApplet)this.card.installedApplet(this.card.wrap(SeosConstants.getSeosFileSystemAppletAid(), (short)0, (byte)SeosConstants.getSeosFileSystemAppletAid().length));
        }
        SecureElementException e = new SecureElementException(StringDecoder.decryptWithKey("",
                (char) (SecondaryStringKey.value() ^ 0x55f0d537),
                (char) (TertiaryStringKey.value() ^ 0xeaac681),
                (char) (SecondaryStringKey.value() ^ 0x55f0d5a3)));
        switch (stateValue * (stateValue + stateOffset) % stateModulus) {
            case 0:
                break;
            default:
                stateValue = 8;
                fenceValue = nextStateValue();
                break;
        }
        throw e;
    }

    public void setProtocol(byte protocol) {
        if((stateValue + stateOffset) * stateValue % stateModulus != fenceValue) {
            stateValue = nextStateValue();
            fenceValue = 37;
        }
        this.card.setProtocol(protocol);
    }

    static {
        appletAid = new AID(SeosConstants.getSeosAppletAid(), (short)0, (byte)SeosConstants.getSeosAppletAid().length);
        switch (stateValue * (stateValue + stateOffset) % stateModulus) {
            case 0:
                break;
            default:
                stateValue = 64;
                fenceValue = 4;
                break;
        }
        fileSystemAid = new AID(SeosConstants.getSeosFileSystemAppletAid(), (short)0, (byte)SeosConstants.getSeosFileSystemAppletAid().length);
        seosAppletFactory = (buffer, offset, length) -> {
            if((stateValue + stateOffset) * stateValue % stateModulus != fenceValue) {
                stateValue = nextStateValue();
                fenceValue = nextStateValue();
            }

            SeosApplet.init(buffer, offset, length);
        };

        fileSystemAppletFactory = (buffer, offset, length) -> {
            ChunkCipher.createCipher(buffer, offset, length);
            if((stateValue + stateOffset) * stateValue % stateModulus != fenceValue) {
                stateValue = 63;
                fenceValue = nextStateValue();
            }
        };
    }

    public static int nextStateValue() {
        return 0b1001001;
    }

    public static int modulusValue() {
        return 2;
    }

    public static int baseFenceValue() {
        return 0;
    }
}
