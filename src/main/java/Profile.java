import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The player's profile: name, money, championship progress, records, upgrades and settings.
 * App keeps it in a record store.
 */
public final class Profile {
    /** Money: race rewards in, upgrades out. */
    public int points;
    /** Next championship race 0-18; -1 = not started. */
    public int currentStage = -1;
    /** Finishing place (1-6) of car j in race i; 0 = not run. */
    public int[][] raceResults = new int[6][18];
    /** The player's best lap per track in ms; 0 = none. */
    public int[] bestLapTimes = new int[6];
    /** Record bonus already paid per track. */
    public int[] recordBonusesPaid = new int[6];
    /** Reward already paid per challenge. */
    public int[] challengeRewardsPaid = new int[3];
    /** Best score per challenge (challenge 2: a time). */
    public int[] challengeBestScores = new int[3];
    /** Championship difficulty 0-2; -1 = not chosen. */
    public int difficulty = -1;
    /** Sound level 0-3; 0 = off. */
    public int musicLevel = 3;
    /** Show the controls help when the next race starts. */
    public boolean hintsEnabled = true;
    /** The championship is over. */
    public boolean championshipOver;
    public int upgradeLevelA;
    public int upgradeLevelB;
    public int upgradeLevelC;
    public boolean nameEntered;
    public char[] playerNameChars = {' ', ' ', ' ', ' ', ' ', ' '};
    public boolean sfxEnabled = true;
    public boolean musicEnabled = true;
    public int selectedTune;
    /** Start grid: cars, rows and columns. */
    public final int gridSize = 6;
    public final int gridRow = 3;
    public final int gridColumn = 2;

    /**
     * The field order is the record layout and must match read. The final grid fields are not
     * stored. With a 6-char ASCII name the record is 134 ints, 5 booleans and an 8-byte string,
     * 549 bytes in all.
     */
    public void write(DataOutputStream out) throws IOException {
        out.writeInt(points);
        out.writeInt(currentStage);
        for (int j = 0; j < 6; j++) {
            writeInts(out, raceResults[j]);
        }
        writeInts(out, bestLapTimes);
        writeInts(out, recordBonusesPaid);
        writeInts(out, challengeRewardsPaid);
        writeInts(out, challengeBestScores);
        out.writeInt(difficulty);
        out.writeInt(musicLevel);
        out.writeBoolean(hintsEnabled);
        out.writeBoolean(championshipOver);
        out.writeInt(upgradeLevelA);
        out.writeInt(upgradeLevelB);
        out.writeInt(upgradeLevelC);
        out.writeBoolean(nameEntered);
        // writeUTF puts a 2-byte length before the characters, so the six default spaces take 8
        // bytes.
        out.writeUTF(new String(playerNameChars));
        out.writeBoolean(sfxEnabled);
        out.writeBoolean(musicEnabled);
        out.writeInt(selectedTune);
    }

    /**
     * Reads in write's order. A short record throws EOFException after some fields have already
     * been replaced.
     */
    public void read(DataInputStream in) throws IOException {
        points = in.readInt();
        currentStage = in.readInt();
        for (int j = 0; j < 6; j++) {
            // The arrays are filled in place at their present lengths, because the record holds no
            // lengths.
            readInts(in, raceResults[j]);
        }
        readInts(in, bestLapTimes);
        readInts(in, recordBonusesPaid);
        readInts(in, challengeRewardsPaid);
        readInts(in, challengeBestScores);
        difficulty = in.readInt();
        musicLevel = in.readInt();
        hintsEnabled = in.readBoolean();
        championshipOver = in.readBoolean();
        upgradeLevelA = in.readInt();
        upgradeLevelB = in.readInt();
        upgradeLevelC = in.readInt();
        nameEntered = in.readBoolean();
        // The array takes the saved length, which need not be 6.
        playerNameChars = in.readUTF().toCharArray();
        sfxEnabled = in.readBoolean();
        musicEnabled = in.readBoolean();
        selectedTune = in.readInt();
    }

    private static void writeInts(DataOutputStream out, int[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    private static void readInts(DataInputStream in, int[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
    }
}
