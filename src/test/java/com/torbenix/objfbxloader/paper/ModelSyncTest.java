/*
 * Drives the plug-in through StandInServer with text actions, then checks the plugin messages each
 * player receives on the sync channel and the console's replies. Helpers build the client's
 * packets as hex (packet, send, upload) and read the server's packets back (Received, bundle). In
 * the assertions, a client sets a model with packet 1 or uploads one with 10, 11 and 12. The
 * server answers with 1 (set), 2 (remove), 3 (full sync) and bundle transfers made of 20, 21 and
 * 22.
 */
package com.torbenix.objfbxloader.paper;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Each test starts the plug-in in the stand-in server, as the start command does, and reads what it prints. */
class ModelSyncTest {
    private static final String CHANNEL = "objfbxloader:player_model_sync";
    private static final HexFormat HEX = HexFormat.of();
    private static final String MODEL = "obj:robot";
    /**
     * upload splits this into two halves of 20,000 bytes; 40,000 encodes as the VarInt c0 b8 02.
     */
    private static final byte[] BUNDLE = new byte[40_000];

    static {
        for (int i = 0; i < BUNDLE.length; i++) {
            // The bytes vary, so misplaced or missing data fails assertArrayEquals; byte 37 holds
            // 259 cast to byte, which is 3.
            BUNDLE[i] = (byte) (i * 7);
        }
    }

    /**
     * The reader thread adds stop after the last line, and the server then runs every queued task.
     * Output from delayed tasks, such as the 20-tick sync, is therefore in the returned lines, and
     * each such delay costs real time at 50 ms a tick.
     */
    private static List<String> run(String... lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new StandInServer(new PrintStream(out, true, UTF_8)).run(new BufferedReader(new StringReader(String.join("\n", lines))));
        return out.toString(UTF_8).lines().toList();
    }

    /** A packet as hex: an Integer as a VarInt, a String or byte[] as its length, then its bytes. */
    private static String packet(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            // Any other part type leaves data null, and the Integer cast then throws
            // ClassCastException.
            byte[] data = part instanceof String text ? text.getBytes(UTF_8) : (byte[]) (part instanceof byte[] ? part : null);
            int value = data == null ? (Integer) part : data.length;
            // Writes seven low bits at a time, with the high bit set while more remain; 300 gives
            // 0xac then 0x02. The unsigned shift makes a negative int end after five bytes.
            for (; (value & ~0x7F) != 0; value >>>= 7) {
                out.write(value & 0x7F | 0x80);
            }
            out.write(value);
            if (data != null) {
                out.writeBytes(data);
            }
        }
        // Lowercase like the server's own HexFormat.of(), so whole packets can be compared as
        // strings.
        return HEX.formatHex(out.toByteArray());
    }

    /**
     * perform splits action lines on spaces, and the hex holds none; text with spaces travels
     * inside the hex.
     */
    private static String send(String player, Object... parts) {
        return "message " + player + " " + CHANNEL + " " + packet(parts);
    }

    /** The client's upload of BUNDLE as transfer 5, in two chunks. */
    private static String upload(String player) {
        int half = BUNDLE.length / 2;
        // Begin (10) names transfer 5, the model and the total size; two chunks (11) follow, then
        // finish (12). The parts are joined with newlines, so this one argument to run holds four
        // actions.
        return String.join("\n", send(player, 10, 5, MODEL, BUNDLE.length), send(player, 11, 5, Arrays.copyOf(BUNDLE, half)),
            send(player, 11, 5, Arrays.copyOfRange(BUNDLE, half, BUNDLE.length)), send(player, 12, 5));
    }

    private static List<String> received(List<String> output, String player) {
        String prefix = player + " <- " + CHANNEL + " ";
        // Keeps only the hex payloads printed for this player, in the order they were sent.
        return output.stream().filter(line -> line.startsWith(prefix)).map(line -> line.substring(prefix.length())).toList();
    }

    /** Reads the bundle transfer that starts at packets[from], checks its header fields, returns its bytes. */
    private static byte[] bundle(List<String> packets, int from, int entityId, String modelId, String name) {
        Received start = new Received(packets.get(from));
        // Packet id 20, then the entity id; List.of arguments are evaluated left to right, so the
        // reads stay in field order.
        assertEquals(List.of(20, entityId), List.of(start.varInt(), start.varInt()));
        // The server picks this id, so the test only checks that each chunk and the finish repeat
        // it.
        int transferId = start.varInt();
        assertEquals(List.of(modelId, name), List.of(start.string(), start.string()));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Received next = new Received(packets.get(++from));
        // Collects chunks (id 21) until the first packet with another id, which must then be the
        // finish; running off the list fails with IndexOutOfBoundsException.
        for (; next.varInt() == 21; next = new Received(packets.get(++from))) {
            assertEquals(List.of(entityId, transferId), List.of(next.varInt(), next.varInt()));
            bytes.writeBytes(next.bytes());
        }
        assertEquals(packet(22, entityId, transferId, name), packets.get(from));
        // The start packet's last field, read only now, is the total size, and it must equal the
        // length of the joined chunks.
        assertEquals(start.varInt(), bytes.size());
        return bytes.toByteArray();
    }

    private static final class Received {
        private final ByteBuffer buffer;

        private Received(String hex) {
            buffer = ByteBuffer.wrap(HEX.parseHex(hex));
        }

        private int varInt() {
            int result = 0;
            for (int shift = 0; ; shift += 7) {
                byte read = buffer.get();
                result |= (read & 0x7F) << shift;
                // A clear high bit marks the last group, and since byte is signed that is read >=
                // 0; c0 b8 02 gives 64 + (56 << 7) + (2 << 14) = 40000.
                if (read >= 0) {
                    return result;
                }
            }
        }

        private byte[] bytes() {
            byte[] data = new byte[varInt()];
            // A declared length past the end throws BufferUnderflowException, which fails the
            // test.
            buffer.get(data);
            return data;
        }

        private String string() {
            return new String(bytes(), UTF_8);
        }
    }

    @Test
    void setModelIsCachedAndSentToEveryone() throws Exception {
        List<String> output = run("join alice", "join bob", send("alice", 1, MODEL, 3_145_728), "command console cachedmodels alice");
        for (String player : List.of("alice", "bob")) {
            // alice joined first, so her entity id is 1, and the sender receives the broadcast
            // too.
            assertEquals(packet(1, 1, MODEL, "alice", 3_145_728), received(output, player).get(0));
        }
        // 3,145,728 bytes is exactly 3 × 1,048,576, shown as 3.00 MB.
        assertTrue(output.contains("console: alice -> obj:robot (3.00 MB)"));
    }

    @Test
    void uploadedBundleIsJoinedAndSentToEveryoneInChunks() throws Exception {
        List<String> output = run("join alice", "join bob", upload("alice"));
        for (String player : List.of("alice", "bob")) {
            List<String> packets = received(output, player);
            assertEquals(packet(1, 1, MODEL, "alice", BUNDLE.length), packets.get(0));
            assertArrayEquals(BUNDLE, bundle(packets, 1, 1, MODEL, "alice"));
        }
    }

    @Test
    void joiningPlayerGetsFullSyncAndBundlesTwentyTicksLater() throws Exception {
        List<String> bob = received(run("join alice", upload("alice"), "join bob", "join carol", send("carol", 1, "obj:cube", 5)), "bob");
        // carol's model, set after bob joined, is in the sync only because it waits 20 ticks
        assertEquals(packet(3, 2, 1, MODEL, "alice", BUNDLE.length, 3, "obj:cube", "carol", 5), bob.get(1));
        // Index 0 is carol's set-model, broadcast live because bob was already online; alice's
        // bundle follows the sync.
        assertArrayEquals(BUNDLE, bundle(bob, 2, 1, MODEL, "alice"));
    }

    @Test
    void quitSendsRemoveAndDropsTheCache() throws Exception {
        List<String> output = run("join alice", "join bob", send("alice", 1, MODEL, 5), "quit alice", "command console cachedmodels alice");
        // Remove packet 2 carries alice's entity id 1.
        assertTrue(received(output, "bob").contains(packet(2, 1)));
        assertTrue(output.contains("console: No cached model for alice."));
    }

    @Test
    void respawnSendsModelAndBundleAgain() throws Exception {
        List<String> bob = received(run("join alice", "join bob", upload("alice"), "respawn alice"), "bob");
        // Indexes 0 to 4 hold the first set-model and a five-packet-long run: the set-model plus
        // start, two chunks and finish.
        assertEquals(packet(1, 1, MODEL, "alice", BUNDLE.length), bob.get(5));
        assertArrayEquals(BUNDLE, bundle(bob, 6, 1, MODEL, "alice"));
    }

    @Test
    void cachedModelsListsSortedAndOnePlayer() throws Exception {
        // the cache's own order of these two is carol, bob
        List<String> output = run("join bob", "join carol", send("bob", 1, "obj:b", 1_048_576), send("carol", 1, "obj:c", 2_097_152),
            "command console cachedmodels", "command console cachedmodels BOB");
        // The list is sorted by name although the cache holds carol first, and BOB finds bob
        // regardless of case; 1,048,576 bytes shows as 1.00 MB.
        assertEquals(List.of("console: Cached player models (2):", "console: - bob -> obj:b (1.00 MB)",
            "console: - carol -> obj:c (2.00 MB)", "console: bob -> obj:b (1.00 MB)"),
            output.stream().filter(line -> line.startsWith("console: ")).toList());
    }

    @Test
    void tabCompletesOnlineNamesByPrefixSorted() throws Exception {
        // Prefix A matches Alice and amy regardless of case, and Alice sorts first.
        assertTrue(run("join amy", "join bob", "join Alice", "tab console cachedmodels A").contains("[Alice, amy]"));
    }

    @Test
    void refusedModelIdsAndOversizedUploadsAreIgnored() throws Exception {
        List<String> output = run("join alice", send("alice", 1, "no colon", 5),
            send("alice", 10, 7, "bad:id with spaces", 3), send("alice", 11, 7, new byte[] {1, 2, 3}), send("alice", 12, 7),
            send("alice", 10, 8, MODEL, 2), send("alice", 11, 8, new byte[] {1, 2, 3}), send("alice", 12, 8),
            "command console cachedmodels");
        // Three requests are refused: an id with no colon, an id with spaces, and transfer 8
        // sending 3 bytes after declaring 2. alice's only packet is the delayed join sync, with a
        // count of 0.
        assertEquals(List.of(packet(3, 0)), received(output, "alice"));
        assertTrue(output.contains("console: No cached player models."));
    }

    @Test
    void chunkAndFinishOfAnotherTransferAreIgnored() throws Exception {
        List<String> alice = received(run("join alice", send("alice", 10, 5, MODEL, 3),
            send("alice", 11, 6, new byte[] {9, 9, 9}), send("alice", 12, 6),
            send("alice", 11, 5, new byte[] {1, 2, 3}), send("alice", 12, 5)), "alice");
        // Transfer 6 was never begun, so its chunk and finish change nothing and transfer 5 still
        // completes.
        assertEquals(packet(1, 1, MODEL, "alice", 3), alice.get(0));
        assertArrayEquals(new byte[] {1, 2, 3}, bundle(alice, 1, 1, MODEL, "alice"));
    }

    @Test
    void setModelKeepsTheBundleOnlyForTheSameModelId() throws Exception {
        List<String> alice = received(run("join alice", upload("alice"), send("alice", 1, MODEL, 9), "respawn alice",
            send("alice", 1, "obj:cube", 9), "respawn alice"), "alice");
        // uploaded set + bundle (0-4), both set-models (5, 6), then one tick later each respawn's resend
        assertEquals(packet(1, 1, MODEL, "alice", 9), alice.get(7));
        assertArrayEquals(BUNDLE, bundle(alice, 8, 1, MODEL, "alice"));
        // The second respawn resends only the cube's set-model. The last packet is the 20-tick
        // join sync listing the cube, with no bundle after it, because the new model id dropped
        // the upload.
        assertEquals(List.of(packet(1, 1, "obj:cube", "alice", 9), packet(3, 1, 1, "obj:cube", "alice", 9)), alice.subList(12, alice.size()));
    }

    @Test
    void cachedModelsWithNothingCachedAndUnknownNames() throws Exception {
        // bob is online but has no model; zed is neither online nor known.
        List<String> output = run("join bob", "command console cachedmodels", "command console cachedmodels bob", "command console cachedmodels zed");
        assertEquals(List.of("console: No cached player models.", "console: No cached model for bob.", "console: Player not found: zed"),
            output.stream().filter(line -> line.startsWith("console: ")).toList());
    }

    @Test
    void playerWithoutPermissionIsRefusedAndGetsNoCompletions() throws Exception {
        List<String> output = run("join bob", "command bob cachedmodels", "tab bob cachedmodels ");
        // Players in this server hold no permissions, and the refused tab completion prints an
        // empty list.
        assertEquals(List.of("bob: You do not have permission to use this command.", "[]"), output.subList(0, 2));
    }
}
