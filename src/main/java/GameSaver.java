import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class GameSaver extends GameEngine implements Constants {

    int writeSum;
    int readSum;

    public final void saveGame() {
        syncStore(1, "MT2G", 1);
    }

    public final void loadGame() {
        syncStore(2, "MT2G", 1);
    }

    /* Reads or writes the settings record */
    private void syncStore(int mode, String storeName, int recordId) {
        openStore(mode, storeName, recordId);
        if (iRStream != null || iWStream != null) {
            optionLevel = codeIntBits(optionLevel, 2);
            flags = codeInt(flags);
            if (codeInt(337) == 337) {
                for (int i = 0; i < 5; i++) {
                    scoreTable[i] = codeInt(scoreTable[i]);
                    bestScoreTurns[i] = codeInt(bestScoreTurns[i]);
                    playerNames[i] = codeString(playerNames[i]);
                }
            }
        }
        closeStore();
    }

    public final boolean hasRecord() {
        openStore(2, "MT2G", 2);
        boolean has = (iRStream != null);
        if (has && (codeIntBits(saveVersion, 8) != saveVersion)) {
            has = false;
        }
        closeStore();
        return has;
    }

    public final void saveReset() {
        // Writes a save with version 0, which hasRecord no longer accepts
        int backup = saveVersion;
        saveVersion = 0;
        System.out.println("Save False Game");
        transferState(1, "MT2G", 2);
        saveVersion = backup;
    }

    public final void saveIfFlagged() {
        if (saveEnabled) {
            transferState(1, "MT2G", 2);
        }
    }

    public final void reloadState() {
        transferState(2, "MT2G", 2);
    }

    /* Reads or writes the full game state record, followed by a checksum */
    private void transferState(int mode, String storeName, int recordId) {
        openStore(mode, storeName, recordId);
        writeSum = -1;
        readSum = -1;
        if (iRStream != null || iWStream != null) {
            boolean match = codeIntBits(saveVersion, 8) == saveVersion;
            if (!((mode & 6) <= 0 || match)) {
                return;
            }
            currentWeek = codeIntBits(currentWeek, 8);
            cursorCol = codeIntBits(cursorCol, 7);
            cursorRow = codeIntBits(cursorRow, 7);
            goalKind = codeIntBits(goalKind, 7);
            gamePhase = codeIntBits(gamePhase, 4);
            nextPhase = codeIntBits(nextPhase, 4);
            GameData.viewDirection = codeIntBits(GameData.viewDirection, 2);
            GameEngine.setSeed(codeLong(GameEngine.getSeed()));
            mission = codeIntBits(mission + 1, 4) - 1;
            gameTimer = codeInt(gameTimer);
            goals[0] = codeInt(goals[0]);
            goals[1] = codeInt(goals[1]);
            statValues[3] = codeInt(statValues[3]);
            for (int i = 0; i < 4; i++) {
                GameData.monsters[i].stat1Prev = codeInt(GameData.monsters[i].stat1Prev);
                GameData.monsters[i].stat2Prev = codeInt(GameData.monsters[i].stat2Prev);
            }
            winnerIndex = codeIntBits(winnerIndex, 2);
            eventKind = codeIntBits(eventKind, 4);
            eventTimer = codeShort(eventTimer);
            dayCount = codeShortBits(dayCount, 14);
            jackpot = codeInt(jackpot);
            priceIndex = codeInt(priceIndex);
            priceTrend = codeInt(priceTrend);
            saveEnabled = codeBoolean(saveEnabled);
            messageId = codeShort(messageId);
            for (int i = 0; i < 4; i++) {
                Monster monster = GameData.monsters[i];
                monster.active = codeIntBits(monster.active, 2);
                monster.cash = codeInt(monster.cash);
                monster.colorIndex = codeIntBits(monster.colorIndex, 4);
                monster.position = codeIntBits(monster.position, 4);
                monster.offerTarget = codeIntBits(monster.offerTarget, 6);
                monster.team = codeIntBits(monster.team, 2);
                monster.stat4Prev = codeShort(monster.stat4Prev);
                monster.stat1 = codeInt(monster.stat1);
                monster.stat2 = codeInt(monster.stat2);
                monster.stat3 = codeInt(monster.stat3);
                monster.stat4 = codeInt(monster.stat4);
                monster.lastCash = codeInt(monster.lastCash);
                monster.stat3Prev = codeInt(monster.stat3Prev);
            }
            for (int i = 0; i < 30; i++) {
                Item item = GameData.items[i];
                item.setOwner(codeIntBits(item.owner + 1, 3) - 1);
                if (item.owned) {
                    item.price = codeShortBits(item.price, 9);
                    item.value = codeShort(item.value);
                    item.flags = codeBits(item.flags, 4);
                    for (int j = 0; j < 9; j++) {
                        item.counts[j] = codeInt(item.counts[j]);
                        item.statRanges[j][0] = codeInt(item.statRanges[j][0]);
                        item.statRanges[j][1] = codeInt(item.statRanges[j][1]);
                    }
                    for (int j = 0; j < 4; j++) {
                        Cell entry = item.slots[j];
                        entry.setKind(codeIntBits(entry.kind() + 1, 4) - 1);
                        entry.rows = codeBits(entry.rows, 3);
                        entry.frame = codeBits(entry.frame, 1);
                        entry.tone = codeBits(entry.tone, 2);
                        entry.marks = codeBits(entry.marks, 2);
                        entry.shape = codeBits(entry.shape, 3);
                        entry.level = codeInt(entry.level);
                        entry.valueNow = codeInt(entry.valueNow);
                        entry.score = codeInt(entry.score);
                        entry.total = codeInt(entry.total);
                        entry.valueBefore = codeInt(entry.valueBefore);
                        entry.lastScore = codeInt(entry.lastScore);
                        entry.extra = codeInt(entry.extra);
                        for (int k = 0; k < 4; k++) {
                            for (int l = 0; l < 4; l++) {
                                entry.stats[k][l] = codeInt(entry.stats[k][l]);
                            }
                        }
                    }
                }
            }
        }
        if ((mode & 1) > 0) {
            codeInt(writeSum);
        } else {
            readSum = codeInt(writeSum);
        }
        closeStore();
    }

    private RecordStore store;
    private int mode;
    private int recordId;
    private DataOutputStream iWStream = null;
    private DataInputStream iRStream = null;
    private ByteArrayOutputStream oStream;

    private void openStore(int mode, String storeName, int recordId) {
        this.mode = mode;
        this.recordId = recordId;
        this.oStream = new ByteArrayOutputStream();
        this.iWStream = null;
        this.iRStream = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            if ((this.mode & 1) > 0) {
                iWStream = new DataOutputStream(this.oStream);
                resetBitBuffer();
            }
            if ((this.mode & 6) > 0) {
                iRStream = new DataInputStream(new ByteArrayInputStream(store.getRecord(this.recordId)));
                readBuffer();
            }
        } catch (Exception e) {
            return;
        }
    }

    private void closeStore() {
        try {
            if ((this.mode & 1) > 0) {
                flushBits();
                byte[] data = this.oStream.toByteArray();
                if (store != null) {
                    while (store.getNumRecords() < this.recordId) {
                        store.addRecord(data, 0, data.length);
                    }
                    store.setRecord(this.recordId, data, 0, data.length);
                }
            }
            store.closeRecordStore();
            iWStream.close();
            iRStream.close();
        } catch (Exception e) {
        }
        store = null;
        iWStream = null;
        iRStream = null;
        oStream = null;
    }

    private byte codeByte(byte value) {
        return codeBits(value, 8);
    }

    private byte codeBits(byte value, int bitCount) {
        if (bitCount <= 0) {
            return 0;
        }
        byte result = value;
        if (bitCount > 8) {
            bitCount = 8;
        }
        if ((this.mode & 1) > 0) {
            writeBits(value, bitCount);
            writeSum += value;
        } else {
            result = readBits(bitCount);
            readSum += result;
        }
        return result;
    }

    private boolean codeBoolean(boolean value) {
        int temp = codeIntBits(value ? 1 : 0, 1);
        return (temp & 1) > 0;
    }

    private char codeChar(char value) {
        return codeCharBits(value, 16);
    }

    private char codeCharBits(char value, int bitCount) {
        return (char) codeLongBits(value, bitCount);
    }

    private short codeShort(short value) {
        return codeShortBits(value, 16);
    }

    private short codeShortBits(short value, int bitCount) {
        return (short) codeLongBits(value, bitCount);
    }

    private int codeInt(int value) {
        return codeIntBits(value, 32);
    }

    private int codeIntBits(int value, int bitCount) {
        return (int) codeLongBits(value, bitCount);
    }

    private long codeLong(long value) {
        return codeLongBits(value, 64);
    }

    private long codeLongBits(long value, int bitCount) {
        long result = value;
        if ((this.mode & 1) > 0) {
            while (bitCount > 0) {
                codeBits((byte) (value & 255), bitCount);
                bitCount -= 8;
                value >>= 8;
            }
        } else {
            result = 0;
            int shift = 0;
            while (bitCount > 0) {
                byte bits = codeBits((byte) 0, bitCount);
                result += ((long) (bits & 0xFF) << shift);
                bitCount -= 8;
                shift += 8;
            }
        }
        return result;
    }

    private String codeString(String value) {
        String result = value;
        if ((this.mode & 1) > 0) {
            codeShort((short) value.length());
            for (int i = 0; i < value.length(); i++) {
                codeChar(value.charAt(i));
            }
        } else {
            result = "";
            for (int len = codeShort((short) 0); len > 0; len--) {
                result += codeChar('\u0000');
            }
        }
        return result;
    }
    private byte currentByte;
    private int bitCount;

    private void resetBitBuffer() {
        this.currentByte = 0;
        this.bitCount = 8;
    }

    private void writeBits(byte bits, int bitCount) {
        byte remaining = (byte) (bits << (8 - bitCount));
        while (bitCount > 0) {
            this.currentByte = (byte) (this.currentByte << 1);
            if ((remaining & 0x80) > 0) {
                this.currentByte = (byte) (this.currentByte | 1);
            }
            this.bitCount--;
            if (this.bitCount == 0) {
                try {
                    this.iWStream.writeByte(this.currentByte);
                } catch (Exception e) {
                }
                this.currentByte = 0;
                this.bitCount = 8;
            }
            remaining = (byte) (remaining << 1);
            bitCount--;
        }
    }

    private void flushBits() {
        if (this.bitCount != 8) {
            this.currentByte = (byte) (this.currentByte << this.bitCount);
            try {
                this.iWStream.writeByte(this.currentByte);
            } catch (Exception e2) {
            }
        }
    }

    private void readBuffer() {
        this.bitCount = 8;
        try {
            this.currentByte = iRStream.readByte();
        } catch (Exception e) {
        }
    }

    private byte readBits(int bitCount) {
        byte result = 0;
        while (bitCount > 0) {
            result = (byte) (result << 1);
            if ((this.currentByte & 0x80) > 0) {
                result = (byte) (result | 1);
            }
            this.bitCount--;
            if (this.bitCount == 0) {
                try {
                    this.currentByte = this.iRStream.readByte();
                } catch (Exception e) {
                }
                this.bitCount = 8;
            } else {
                this.currentByte = (byte) (this.currentByte << 1);
            }
            bitCount--;
        }
        return result;
    }

}
