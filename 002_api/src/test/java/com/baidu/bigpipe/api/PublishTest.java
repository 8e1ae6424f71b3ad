/*
 * Builds a file-backed data directory with one file per pipelet and initialises the environment on
 * it. The test publishes through each of the three init overloads. It then reads each pipelet file
 * back as a list of little-endian length-prefixed records.
 */
package com.baidu.bigpipe.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;

public class PublishTest {

    /**
     * A topic directory with one empty file per pipelet, under a new data directory.
     */
    static File topic(String service, String topic, int pipelets) throws Exception {
        // Each call makes a new directory, so the pipelet files start empty and the environment
        // points at fresh data.
        File data = Files.createTempDirectory("bigpipe").toFile();
        File dir = new File(data, service + "/" + topic);
        dir.mkdirs();
        for (int i = 0; i < pipelets; i++) {
            // Pipelet files are named by index: 0 to pipelets minus 1.
            new File(dir, String.valueOf(i)).createNewFile();
        }
        BigpipeInitEnv.init(data.getPath(), "log.conf");
        return dir;
    }

    @Test
    public void eachInitSendsToTwoPipelets() throws Exception {
        File dir = topic("s", "t", 2);
        int role = BigpipeConst.BigpipeApiRole.BIGPIPE_API_SYNC_PUBLISH;
        for (int overload = 0; overload < 3; overload++) {
            BigpipePublisher pub = new BigpipePublisher();
            if (overload == 0) {
                pub.init("s", "t", "role", "keytab", "user", "group", role);
            } else if (overload == 1) {
                pub.init("s", "t", "user", "group", role);
            } else {
                pub.init("s", "t", "role", "krb5.conf", "token", "user", "group");
            }
            assertEquals(2, pub.getPipeletNum());
            // The length argument is 5, so of "zero0-unsent" only "zero0" is stored; the next line
            // stores all of "one0".
            pub.send(0, ("zero" + overload + "-unsent").getBytes(), 5, 1000, 1);
            pub.send(1, ("one" + overload).getBytes(), 4, 0, 0);
            pub.uninit();
        }
        // All three runs append to the same files, one record per run in run order.
        assertArrayEquals(new String[] { "zero0", "zero1", "zero2" }, records(new File(dir, "0")));
        assertArrayEquals(new String[] { "one0", "one1", "one2" }, records(new File(dir, "1")));
    }

    private static String[] records(File pipelet) throws Exception {
        // Each record is a little-endian int length followed by that many bytes.
        ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(pipelet.toPath()))
                .order(ByteOrder.LITTLE_ENDIAN);
        java.util.List<String> records = new java.util.ArrayList<>();
        while (buf.hasRemaining()) {
            byte[] record = new byte[buf.getInt()];
            buf.get(record);
            records.add(new String(record));
        }
        return records.toArray(new String[0]);
    }
}
