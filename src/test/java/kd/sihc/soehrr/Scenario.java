package kd.sihc.soehrr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Runner;

/**
 * Plays a scenario through the runner, as the host would, and checks its transcript.
 */
public final class Scenario {

    private final List<String> transcript;

    private Scenario(List<String> transcript) {
        this.transcript = transcript;
    }

    /** Plays the lines (data files relative to the project); a plugin exception fails the test. */
    public static Scenario play(String... lines) {
        Runner runner = new Runner(new File("."));
        List<String> transcript = new ArrayList<>(runner.play(lines));
        assertFalse("the scenario threw: " + transcript, runner.isFailed());
        return new Scenario(transcript);
    }

    public List<String> lines() {
        return transcript;
    }

    /** The index of the first line holding the text, or -1. */
    public int indexOf(String text) {
        return indexOf(text, 0);
    }

    private int indexOf(String text, int from) {
        for (int i = from; i < transcript.size(); i++) {
            if (transcript.get(i).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    public Scenario has(String... texts) {
        for (String text : texts) {
            assertTrue("no line with '" + text + "' in " + String.join("\n", transcript), indexOf(text) >= 0);
        }
        return this;
    }

    public Scenario hasNot(String... texts) {
        for (String text : texts) {
            assertTrue("a line with '" + text + "' in " + String.join("\n", transcript), indexOf(text) < 0);
        }
        return this;
    }

    /** The texts appear in this order (two may stand in one line). */
    public Scenario inOrder(String... texts) {
        int last = 0;
        for (String text : texts) {
            int at = indexOf(text, last);
            assertTrue("'" + text + "' missing or out of order in " + String.join("\n", transcript), at >= 0);
            last = at;
        }
        return this;
    }
}
