/*
 * Keeps one model choice per player and relays it to every client over a custom plugin-message
 * channel, using a compact packet format of a type byte, varints and length-prefixed UTF-8
 * strings. Clients either send only model metadata or stream a zipped asset bundle in start, chunk
 * and finish packets, which are collected per player in an upload state before being cached and
 * rebroadcast. Cached entries live in two concurrent maps keyed by player UUID: one for finished
 * models, one for uploads still in progress. Joining players get a full snapshot plus every cached
 * bundle, respawns re-announce the player's model, and quits remove the entry and tell all
 * clients.
 */
package com.torbenix.objfbxloader.paper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

public final class ObjFbxLoaderModelSyncPlugin extends JavaPlugin implements Listener, PluginMessageListener {
    /**
     * Channel name used for both incoming and outgoing plugin messages, so it must match the
     * client side exactly.
     */
    private static final String CHANNEL = "objfbxloader:player_model_sync";
    /**
     * Type codes 1 to 3 are the first byte of server-to-client model packets; type 1 is also
     * accepted from clients as a metadata-only update.
     */
    private static final byte MSG_SET_MODEL = 1;
    private static final byte MSG_REMOVE_MODEL = 2;
    private static final byte MSG_FULL_SYNC = 3;
    /**
     * Type codes 10 to 12 are read only from clients, and mark the start, each chunk and the end
     * of one bundle upload.
     */
    private static final byte MSG_UPLOAD_BUNDLE_START = 10;
    private static final byte MSG_UPLOAD_BUNDLE_CHUNK = 11;
    private static final byte MSG_UPLOAD_BUNDLE_FINISH = 12;
    /**
     * Type codes 20 to 22 are the server's mirror of the upload sequence, used to stream a cached
     * bundle on to other clients.
     */
    private static final byte MSG_BUNDLE_START = 20;
    private static final byte MSG_BUNDLE_CHUNK = 21;
    private static final byte MSG_BUNDLE_FINISH = 22;

    /**
     * Limits in characters for model ids read from clients and for player names written to
     * clients.
     */
    private static final int MAX_MODEL_ID_LENGTH = 96;
    private static final int MAX_PLAYER_NAME_LENGTH = 32;
    /**
     * An upload's announced size and its collected bytes must both stay within 96 MiB, or the
     * upload is refused or dropped.
     */
    private static final int MAX_BUNDLE_BYTES = 96 * 1024 * 1024;
    /**
     * Incoming chunks may carry up to 32 KiB, while outgoing chunks are cut at 28 KiB, leaving
     * room for the packet header.
     */
    private static final int MAX_CHUNK_BYTES = 32 * 1024;
    private static final int SEND_CHUNK_BYTES = 28 * 1024;
    /**
     * Accepts ids of the form namespace:path with lowercase letters, digits, underscore, dot and
     * dash, plus slashes in the path; for example "mymod:models/hero" matches and "mymod:" does
     * not.
     */
    private static final Pattern MODEL_ID_PATTERN = Pattern.compile("^[a-z0-9_.-]+:[a-z0-9_./-]+$");

    /**
     * Finished model per player, written from plugin-message handlers and read by the join,
     * respawn and command code; bundleBytes is null when only metadata has been received.
     */
    private final Map<UUID, CachedModelInfo> modelByPlayerUuid = new ConcurrentHashMap<>();
    /**
     * At most one upload in progress per player; a new start packet replaces the previous state.
     */
    private final Map<UUID, UploadState> activeUploadsByPlayerUuid = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("null")
    public void onEnable() {
        // The plugin itself is the incoming listener, so every message on the channel arrives in
        // onPluginMessageReceived.
        Bukkit.getMessenger().registerIncomingPluginChannel(this, CHANNEL, this);
        Bukkit.getMessenger().registerOutgoingPluginChannel(this, CHANNEL);
        Bukkit.getPluginManager().registerEvents(this, this);
        getLogger().info("ObjFbxLoaderModelSync enabled on channel " + CHANNEL);
    }

    @Override
    @SuppressWarnings("null")
    public void onDisable() {
        Bukkit.getMessenger().unregisterIncomingPluginChannel(this);
        Bukkit.getMessenger().unregisterOutgoingPluginChannel(this);
        // Cached models and half-finished uploads are held only in memory, so both are dropped on
        // disable.
        modelByPlayerUuid.clear();
        activeUploadsByPlayerUuid.clear();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!command.getName().equalsIgnoreCase("cachedmodels")) {
            return false;
        }

        if (!sender.hasPermission("objfbxloader.cachedmodels")) {
            sender.sendMessage("You do not have permission to use this command.");
            return true;
        }

        // With an argument, an exact online-name match is tried first, then the server's
        // offline-player cache; only when both miss is "Player not found" reported.
        if (args.length >= 1) {
            String query = args[0];
            @SuppressWarnings("deprecation")
            Player online = Bukkit.getPlayerExact(query);
            if (online != null) {
                CachedModelInfo info = modelByPlayerUuid.get(online.getUniqueId());
                if (info == null) {
                    sender.sendMessage("No cached model for " + online.getName() + ".");
                } else {
                    sender.sendMessage(online.getName() + " -> " + info.modelId() + " (" + formatMb(info.sizeBytes()) + " MB)");
                }
                return true;
            }

            // This lookup returns null for names the server has not cached, which falls through to
            // the not-found message.
            @SuppressWarnings("deprecation")
            OfflinePlayer offline = Bukkit.getOfflinePlayerIfCached(query);
            if (offline != null && offline.getUniqueId() != null) {
                CachedModelInfo info = modelByPlayerUuid.get(offline.getUniqueId());
                if (info == null) {
                    sender.sendMessage("No cached model for " + offline.getName() + ".");
                } else {
                    // Offline players may have no stored name, so the UUID text is shown instead.
                    String name = offline.getName() == null ? offline.getUniqueId().toString() : offline.getName();
                    sender.sendMessage(name + " -> " + info.modelId() + " (" + formatMb(info.sizeBytes()) + " MB)");
                }
                return true;
            }

            sender.sendMessage("Player not found: " + query);
            return true;
        }

        if (modelByPlayerUuid.isEmpty()) {
            sender.sendMessage("No cached player models.");
            return true;
        }

        sender.sendMessage("Cached player models (" + modelByPlayerUuid.size() + "):");
        // The entries are copied into a list so they can be sorted by display name, lowercased,
        // without touching the live concurrent map.
        List<Map.Entry<UUID, CachedModelInfo>> entries = new ArrayList<>(modelByPlayerUuid.entrySet());
        entries.sort(Comparator.comparing(entry -> resolvePlayerName(entry.getKey()).toLowerCase()));
        for (Map.Entry<UUID, CachedModelInfo> entry : entries) {
            CachedModelInfo info = entry.getValue();
            sender.sendMessage("- " + resolvePlayerName(entry.getKey()) + " -> " + info.modelId() + " (" + formatMb(info.sizeBytes()) + " MB)");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!command.getName().equalsIgnoreCase("cachedmodels")) {
            return List.of();
        }
        if (!sender.hasPermission("objfbxloader.cachedmodels")) {
            return List.of();
        }
        if (args.length != 1) {
            return List.of();
        }

        // Only the first argument is completed, matching online names case-insensitively by
        // prefix; "st" offers both "Steve" and "stone".
        String prefix = args[0].toLowerCase();
        List<String> names = new ArrayList<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            String name = online.getName();
            if (name != null && name.toLowerCase().startsWith(prefix)) {
                names.add(name);
            }
        }
        names.sort(String::compareToIgnoreCase);
        return names;
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!CHANNEL.equals(channel)) {
            return;
        }

        // Empty messages are dropped before reading, so the type byte read below is never -1.
        if (player == null || message == null || message.length == 0) {
            return;
        }

        // Each message is parsed from its first byte, the type code, and unknown types are
        // ignored. Any parse error (bad varint, string too long, short payload) throws inside a
        // handler and is swallowed here, so a malformed packet changes no state once the exception
        // is thrown.
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(message);
            int type = in.read();
            if (type == MSG_SET_MODEL) {
                handleSetModel(player, in);
            } else if (type == MSG_UPLOAD_BUNDLE_START) {
                handleBundleUploadStart(player, in);
            } else if (type == MSG_UPLOAD_BUNDLE_CHUNK) {
                handleBundleUploadChunk(player, in);
            } else if (type == MSG_UPLOAD_BUNDLE_FINISH) {
                handleBundleUploadFinish(player, in);
            }
        } catch (Exception ignored) {
        }
    }

    private void handleSetModel(Player player, ByteArrayInputStream in) {
        // Throws on a bad length prefix, which aborts the whole message through the caller's
        // catch.
        String modelId = readString(in, MAX_MODEL_ID_LENGTH);
        if (!isAllowedModelId(modelId)) {
            return;
        }

        // The size field is optional: if nothing follows the model id, the size is 0, and a
        // negative varint is raised to 0.
        long sizeBytes = in.available() > 0 ? Math.max(0, readVarInt(in)) : 0L;
        CachedModelInfo previous = modelByPlayerUuid.get(player.getUniqueId());
        // A metadata update for the same model id keeps the bundle already cached, so join and
        // respawn can still stream it; a different id drops the old bundle.
        byte[] previousBundle = previous != null && modelId.equals(previous.modelId()) ? previous.bundleBytes() : null;
        modelByPlayerUuid.put(player.getUniqueId(), new CachedModelInfo(modelId, sizeBytes, previousBundle));

        getLogger().info("Cached model metadata from " + player.getName() + " -> " + modelId + " (" + formatMb(sizeBytes) + " MB)");
        // Every online player, the sender included, is told of the change keyed by the sender's
        // entity id.
        byte[] update = buildSetPacket(player.getEntityId(), modelId, player.getName(), sizeBytes);
        broadcast(update);
    }

    private void handleBundleUploadStart(Player player, ByteArrayInputStream in) {
        // Start packet layout: transfer id varint, model id string, expected total size varint.
        int transferId = readVarInt(in);
        String modelId = readString(in, MAX_MODEL_ID_LENGTH);
        int expectedBytes = readVarInt(in);
        // An invalid start also cancels any upload already in progress for this player, so later
        // chunks for the old transfer id are ignored.
        if (transferId <= 0 || expectedBytes <= 0 || expectedBytes > MAX_BUNDLE_BYTES || !isAllowedModelId(modelId)) {
            activeUploadsByPlayerUuid.remove(player.getUniqueId());
            return;
        }
        // Storing a new state replaces any earlier upload for this player, so only the latest
        // transfer id is accepted from then on.
        activeUploadsByPlayerUuid.put(player.getUniqueId(), new UploadState(transferId, modelId, expectedBytes));
    }

    private void handleBundleUploadChunk(Player player, ByteArrayInputStream in) {
        int transferId = readVarInt(in);
        // Chunk layout is a transfer id varint followed by a length-prefixed byte array of 1 to 32
        // KiB.
        byte[] chunk = readByteArray(in, MAX_CHUNK_BYTES);
        if (chunk.length == 0) {
            return;
        }
        UploadState state = activeUploadsByPlayerUuid.get(player.getUniqueId());
        // Chunks for a transfer id other than the active one are silently skipped, which discards
        // stray packets from an earlier upload.
        if (state == null || state.transferId() != transferId) {
            return;
        }
        // append refuses a chunk that would push the total past 96 MiB or past the announced size;
        // the whole upload is then discarded, not just that chunk.
        if (!state.append(chunk, MAX_BUNDLE_BYTES)) {
            activeUploadsByPlayerUuid.remove(player.getUniqueId());
            getLogger().warning("Dropped incoming upload for " + player.getName() + " because size limits were exceeded.");
        }
    }

    private void handleBundleUploadFinish(Player player, ByteArrayInputStream in) {
        int transferId = readVarInt(in);
        UploadState state = activeUploadsByPlayerUuid.get(player.getUniqueId());
        if (state == null || state.transferId() != transferId) {
            return;
        }
        // The state is removed before the size check, so a finish packet ends the transfer even
        // when the result is rejected.
        activeUploadsByPlayerUuid.remove(player.getUniqueId());
        byte[] bundle = state.bytes();
        if (bundle.length <= 0 || bundle.length > MAX_BUNDLE_BYTES) {
            return;
        }
        // Zip entries are only counted for the log and warnings; the bundle is cached and sent on
        // whatever the counts are.
        BundleStats bundleStats = analyzeBundle(bundle, state.modelId());
        long sizeBytes = bundle.length;
        // The finished bundle replaces any earlier entry for this player, and the cached size is
        // the real byte count, not the size the client announced.
        modelByPlayerUuid.put(player.getUniqueId(), new CachedModelInfo(state.modelId(), sizeBytes, bundle));
        getLogger().info("Cached model bundle from " + player.getName() + " -> " + state.modelId()
            + " (" + formatMb(sizeBytes) + " MB, models=" + bundleStats.modelEntries()
            + ", textures=" + bundleStats.textureEntries()
            + ", targetTextures=" + bundleStats.targetModelTextureEntries() + ")");

        if (bundleStats.textureEntries() == 0) {
            getLogger().warning("Uploaded bundle for " + player.getName()
                + " had no texture files. Remote clients may show untextured models.");
        }

        if (bundleStats.targetModelTextureEntries() == 0) {
            getLogger().warning("Uploaded bundle for " + player.getName()
                + " did not include textures under textures/entity/<model>/ or textures/obj/<model>/ for modelId="
                + state.modelId() + ". Remote clients may fail to resolve model material paths.");
        }

        // Metadata goes out before the bundle so clients learn the model id first, then receive
        // its assets.
        byte[] update = buildSetPacket(player.getEntityId(), state.modelId(), player.getName(), sizeBytes);
        broadcast(update);
        broadcastBundle(player.getEntityId(), player.getName(), state.modelId(), bundle);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The snapshot is sent 20 ticks after joining, one second at the normal tick rate, and
        // skipped if the player has already left.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (!player.isOnline()) {
                return;
            }
            getLogger().info("Sending full model sync to " + player.getName() + " with " + modelByPlayerUuid.size() + " cached entries.");
            sendFullSync(player);
            sendAllBundles(player);
        }, 20L);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Leaving cancels any unfinished upload; a remove packet is only broadcast when the player
        // actually had a cached model.
        activeUploadsByPlayerUuid.remove(player.getUniqueId());
        if (modelByPlayerUuid.remove(player.getUniqueId()) != null) {
            getLogger().info("Removed cached model for " + player.getName() + " due to quit.");
            byte[] remove = buildRemovePacket(player.getEntityId());
            broadcast(remove);
        }
    }

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        // The entry is read at event time and that same object is used when the task runs one tick
        // later.
        CachedModelInfo info = modelByPlayerUuid.get(player.getUniqueId());
        if (info == null) {
            return;
        }

        // Both the metadata and, if cached, the bundle are sent again to all players, keyed by the
        // respawned player's entity id.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (!player.isOnline()) {
                return;
            }
            byte[] update = buildSetPacket(player.getEntityId(), info.modelId(), player.getName(), info.sizeBytes());
            broadcast(update);

            if (info.bundleBytes() != null && info.bundleBytes().length > 0) {
                broadcastBundle(player.getEntityId(), player.getName(), info.modelId(), info.bundleBytes());
            }
        }, 1L);
    }

    private void sendFullSync(Player receiver) {
        if (receiver == null || !receiver.isOnline()) {
            return;
        }

        // Keyed by entity id because that is how clients match models to players; the linked map
        // keeps the online-player iteration order in the packet.
        Map<Integer, FullSyncEntry> byEntityId = new LinkedHashMap<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            CachedModelInfo info = modelByPlayerUuid.get(online.getUniqueId());
            if (info == null) {
                continue;
            }
            // Ids are checked again here so an entry that fails validation is left out of the
            // snapshot rather than sent.
            if (!isAllowedModelId(info.modelId())) {
                continue;
            }
            byEntityId.put(online.getEntityId(), new FullSyncEntry(info.modelId(), online.getName(), info.sizeBytes()));
        }

        // One packet holds the whole snapshot and is sent even with zero entries, telling the
        // client there are no models.
        byte[] payload = buildFullSyncPacket(byEntityId);
        receiver.sendPluginMessage(this, CHANNEL, payload);
    }

    private void sendAllBundles(Player receiver) {
        if (receiver == null || !receiver.isOnline()) {
            return;
        }
        for (Player online : Bukkit.getOnlinePlayers()) {
            CachedModelInfo info = modelByPlayerUuid.get(online.getUniqueId());
            if (info == null || info.bundleBytes() == null || info.bundleBytes().length == 0) {
                continue;
            }
            sendBundle(receiver, online.getEntityId(), online.getName(), info.modelId(), info.bundleBytes());
        }
    }

    private void broadcastBundle(int entityId, String playerName, String modelId, byte[] bundle) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            sendBundle(online, entityId, playerName, modelId, bundle);
        }
    }

    private void sendBundle(Player receiver, int entityId, String playerName, String modelId, byte[] bundle) {
        if (receiver == null || !receiver.isOnline() || bundle == null || bundle.length == 0 || !isAllowedModelId(modelId)) {
            return;
        }

        // Each receiver gets its own transfer id, so parallel streams to different clients are
        // told apart.
        int transferId = randomTransferId();
        byte[] start = buildBundleStartPacket(entityId, transferId, modelId, playerName, bundle.length);
        receiver.sendPluginMessage(this, CHANNEL, start);

        // Bytes are cut into 28 KiB pieces; a 60000-byte bundle gives chunks of 28672, 28672 and
        // 2656 bytes.
        for (int offset = 0; offset < bundle.length; offset += SEND_CHUNK_BYTES) {
            int len = Math.min(SEND_CHUNK_BYTES, bundle.length - offset);
            byte[] chunk = buildBundleChunkPacket(entityId, transferId, bundle, offset, len);
            receiver.sendPluginMessage(this, CHANNEL, chunk);
        }

        // The finish packet carries no data, only the ids and name needed to close the transfer on
        // the client.
        byte[] finish = buildBundleFinishPacket(entityId, transferId, playerName);
        receiver.sendPluginMessage(this, CHANNEL, finish);
    }

    /**
     * Builder methods return an empty array on failure, and this guard keeps such empty packets
     * from being sent.
     */
    private void broadcast(byte[] payload) {
        if (payload == null || payload.length == 0) {
            return;
        }
        for (Player online : Bukkit.getOnlinePlayers()) {
            online.sendPluginMessage(this, CHANNEL, payload);
        }
    }

    private static boolean isAllowedModelId(String modelId) {
        if (modelId == null) {
            return false;
        }
        // Validation uses the trimmed, lowercased form, so "MyMod:Hero" passes, but callers keep
        // and send the original string.
        String normalized = modelId.trim().toLowerCase();
        if (normalized.length() == 0 || normalized.length() > MAX_MODEL_ID_LENGTH) {
            return false;
        }
        return MODEL_ID_PATTERN.matcher(normalized).matches();
    }

    private static byte[] buildSetPacket(int entityId, String modelId, String playerName, long sizeBytes) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(96);
            out.write(MSG_SET_MODEL);
            writeVarInt(out, entityId);
            writeString(out, modelId);
            writeString(out, safePlayerName(playerName));
            // The packet field is a 32-bit varint, so the long size is clamped to 0 through
            // Integer.MAX_VALUE before writing.
            writeVarInt(out, (int) Math.min(Integer.MAX_VALUE, Math.max(0, sizeBytes)));
            return out.toByteArray();
        } catch (Exception ignored) {
            return new byte[0];
        }
    }

    private static byte[] buildRemovePacket(int entityId) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(8);
            out.write(MSG_REMOVE_MODEL);
            writeVarInt(out, entityId);
            return out.toByteArray();
        } catch (Exception ignored) {
            return new byte[0];
        }
    }

    private static byte[] buildFullSyncPacket(Map<Integer, FullSyncEntry> byEntityId) {
        try {
            // Initial buffer is 64 bytes per entry, with at least 16, to limit resizing; each
            // entry is written as entity id, model id, player name, size.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(16, byEntityId.size() * 64));
            out.write(MSG_FULL_SYNC);
            writeVarInt(out, byEntityId.size());
            for (Map.Entry<Integer, FullSyncEntry> entry : byEntityId.entrySet()) {
                writeVarInt(out, entry.getKey());
                writeString(out, entry.getValue().modelId());
                writeString(out, safePlayerName(entry.getValue().playerName()));
                writeVarInt(out, (int) Math.min(Integer.MAX_VALUE, Math.max(0, entry.getValue().sizeBytes())));
            }
            return out.toByteArray();
        } catch (Exception ignored) {
            return new byte[0];
        }
    }

    private static byte[] buildBundleStartPacket(int entityId, int transferId, String modelId, String playerName, int sizeBytes) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(128);
            out.write(MSG_BUNDLE_START);
            writeVarInt(out, entityId);
            writeVarInt(out, transferId);
            writeString(out, modelId);
            writeString(out, safePlayerName(playerName));
            writeVarInt(out, sizeBytes);
            return out.toByteArray();
        } catch (Exception ignored) {
            return new byte[0];
        }
    }

    private static byte[] buildBundleChunkPacket(int entityId, int transferId, byte[] allBytes, int offset, int len) {
        try {
            // Header is type byte plus up to three 5-byte varints, which fits in the 24 spare
            // bytes reserved beside the payload.
            ByteArrayOutputStream out = new ByteArrayOutputStream(len + 24);
            out.write(MSG_BUNDLE_CHUNK);
            writeVarInt(out, entityId);
            writeVarInt(out, transferId);
            writeVarInt(out, len);
            // Only the slice from offset of length len is copied, so the full bundle array is
            // never duplicated per chunk.
            out.write(allBytes, offset, len);
            return out.toByteArray();
        } catch (Exception ignored) {
            return new byte[0];
        }
    }

    private static byte[] buildBundleFinishPacket(int entityId, int transferId, String playerName) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(32);
            out.write(MSG_BUNDLE_FINISH);
            writeVarInt(out, entityId);
            writeVarInt(out, transferId);
            writeString(out, safePlayerName(playerName));
            return out.toByteArray();
        } catch (Exception ignored) {
            return new byte[0];
        }
    }

    private static String readString(ByteArrayInputStream in, int maxLength) {
        int byteLength = readVarInt(in);
        // Up to 4 UTF-8 bytes per character are allowed here; the character count is checked again
        // after decoding.
        if (byteLength < 0 || byteLength > maxLength * 4 || byteLength > in.available()) {
            throw new IllegalArgumentException("Invalid string length");
        }
        byte[] data = new byte[byteLength];
        int read = in.read(data, 0, byteLength);
        if (read != byteLength) {
            throw new IllegalArgumentException("Unexpected end of string payload");
        }
        String decoded = new String(data, StandardCharsets.UTF_8);
        // A 96-character limit means at most 384 encoded bytes and at most 96 decoded characters.
        if (decoded.length() > maxLength) {
            throw new IllegalArgumentException("String too long");
        }
        return decoded;
    }

    private static byte[] readByteArray(ByteArrayInputStream in, int maxLength) {
        int byteLength = readVarInt(in);
        // Unlike strings, a zero-length byte array is rejected, so chunk packets always carry at
        // least one byte.
        if (byteLength <= 0 || byteLength > maxLength || byteLength > in.available()) {
            throw new IllegalArgumentException("Invalid byte array length");
        }
        byte[] data = new byte[byteLength];
        int read = in.read(data, 0, byteLength);
        if (read != byteLength) {
            throw new IllegalArgumentException("Unexpected end of byte payload");
        }
        return data;
    }

    private static void writeString(ByteArrayOutputStream out, String value) {
        // Strings are written as a varint byte count followed by the UTF-8 bytes, the format
        // readString expects.
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(out, data.length);
        out.writeBytes(data);
    }

    /**
     * Reads a little-endian base-128 integer: each byte adds its low 7 bits, and a set high bit
     * means another byte follows. The bytes 0xAC 0x02 decode to 44 + 2*128 = 300.
     */
    private static int readVarInt(ByteArrayInputStream in) {
        int numRead = 0;
        int result = 0;
        int read;
        do {
            read = in.read();
            if (read == -1) {
                throw new IllegalArgumentException("Unexpected end of varint");
            }
            int value = (read & 0x7F);
            result |= (value << (7 * numRead));
            numRead++;
            // An int needs at most 5 groups of 7 bits, so a sixth byte means the data is
            // malformed.
            if (numRead > 5) {
                throw new IllegalArgumentException("VarInt too long");
            }
        } while ((read & 0x80) != 0);
        return result;
    }

    /**
     * The unsigned shift makes negative values end after 5 bytes; 300 is written as 0xAC then
     * 0x02.
     */
    private static void writeVarInt(ByteArrayOutputStream out, int value) {
        int current = value;
        while ((current & ~0x7F) != 0) {
            out.write((current & 0x7F) | 0x80);
            current >>>= 7;
        }
        out.write(current & 0x7F);
    }

    /**
     * Falls back from online name to the server's stored offline name, then to the UUID text, so
     * the listing always has something to print.
     */
    private static String resolvePlayerName(UUID uuid) {
        Player online = Bukkit.getPlayer(uuid);
        if (online != null && online.getName() != null) {
            return online.getName();
        }
        OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
        if (offline.getName() != null && !offline.getName().isBlank()) {
            return offline.getName();
        }
        return uuid.toString();
    }

    /**
     * Null or blank names become "unknown", others are trimmed and cut to 32 characters.
     */
    private static String safePlayerName(String name) {
        if (name == null || name.isBlank()) {
            return "unknown";
        }
        String trimmed = name.trim();
        if (trimmed.length() > MAX_PLAYER_NAME_LENGTH) {
            return trimmed.substring(0, MAX_PLAYER_NAME_LENGTH);
        }
        return trimmed;
    }

    /**
     * Locale.ROOT keeps the dot as decimal separator; 1572864 bytes prints as "1.50".
     */
    private static String formatMb(long sizeBytes) {
        return String.format(Locale.ROOT, "%.2f", sizeBytes / (1024.0d * 1024.0d));
    }

    /**
     * Mixes the two clocks into an int; a non-positive result is mapped to -id + 1, so 0 becomes 1
     * and -5 becomes 6.
     */
    private static int randomTransferId() {
        int id = (int) (System.nanoTime() ^ System.currentTimeMillis());
        if (id <= 0) {
            return -id + 1;
        }
        return id;
    }

    /**
     * Counts model files under a "/models/" folder, image files under a "/textures/" folder, and
     * those images under the texture folder named after the model path.
     */
    private static BundleStats analyzeBundle(byte[] bundleBytes, String modelId) {
        int modelEntries = 0;
        int textureEntries = 0;
        int targetModelTextureEntries = 0;
        String modelPath = extractModelPath(modelId);
        // For "mymod:hero" the two prefixes are "/textures/entity/hero/" and
        // "/textures/obj/hero/".
        String entityModelPrefix = modelPath == null ? null : "/textures/entity/" + modelPath + "/";
        String objModelPrefix = modelPath == null ? null : "/textures/obj/" + modelPath + "/";

        // A bundle that is not a readable zip stops the scan, and the counts found so far are
        // returned.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bundleBytes))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory() || entry.getName() == null) {
                    continue;
                }
                // Backslashes are turned into slashes and names lowercased so Windows-style and
                // mixed-case paths match the same checks.
                String name = entry.getName().replace('\\', '/').toLowerCase(Locale.ROOT);

                // The leading slash in "/models/" means the folder must follow some other path
                // segment, as in "assets/mymod/models/hero.obj".
                if (name.contains("/models/") && hasAnyExtension(name, Set.of(".obj", ".fbx", ".mtl", ".gltf", ".glb", ".dae", ".json"))) {
                    modelEntries++;
                }

                // Each texture is counted once, and counted as a target texture if it lies under
                // either model-specific prefix.
                if (name.contains("/textures/")
                        && hasAnyExtension(name, Set.of(".png", ".jpg", ".jpeg", ".tga", ".webp", ".bmp", ".gif", ".dds"))) {
                    textureEntries++;
                    if (entityModelPrefix != null && name.contains(entityModelPrefix)) {
                        targetModelTextureEntries++;
                    } else if (objModelPrefix != null && name.contains(objModelPrefix)) {
                        targetModelTextureEntries++;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return new BundleStats(modelEntries, textureEntries, targetModelTextureEntries);
    }

    /**
     * Returns the part after the first colon, lowercased with slashes normalized;
     * "MyMod:Hero/Body" gives "hero/body", and a missing or trailing colon gives null.
     */
    private static String extractModelPath(String modelId) {
        if (modelId == null || modelId.isBlank()) {
            return null;
        }
        String normalized = modelId.trim().toLowerCase(Locale.ROOT);
        int colon = normalized.indexOf(':');
        if (colon < 0 || colon >= normalized.length() - 1) {
            return null;
        }
        String path = normalized.substring(colon + 1).replace('\\', '/');
        return path.isBlank() ? null : path;
    }

    /**
     * Matches by plain suffix, so callers pass already lowercased paths.
     */
    private static boolean hasAnyExtension(String path, Set<String> extensions) {
        if (path == null || extensions == null) {
            return false;
        }
        for (String extension : extensions) {
            if (path.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One row of the full-sync packet, keyed outside by entity id.
     */
    private record FullSyncEntry(String modelId, String playerName, long sizeBytes) {}

    /**
     * bundleBytes is shared with the respawn and join senders and is only read after being stored.
     */
    private record CachedModelInfo(String modelId, long sizeBytes, byte[] bundleBytes) {}

    /**
     * Per-bundle counts used only for logging and warnings.
     */
    private record BundleStats(int modelEntries, int textureEntries, int targetModelTextureEntries) {}

    /**
     * Collects one player's upload bytes between a start and finish packet with a matching
     * transfer id.
     */
    private static final class UploadState {
        private final int transferId;
        private final String modelId;
        private final int expectedSize;
        private final ByteArrayOutputStream out = new ByteArrayOutputStream(16 * 1024);

        private UploadState(int transferId, String modelId, int expectedSize) {
            this.transferId = transferId;
            this.modelId = modelId;
            this.expectedSize = expectedSize;
        }

        private int transferId() {
            return transferId;
        }

        private String modelId() {
            return modelId;
        }

        /**
         * Returns false to signal that the caller should drop the whole upload; an empty chunk is
         * accepted and adds nothing.
         */
        private boolean append(byte[] chunk, int maxBytes) {
            if (chunk == null || chunk.length == 0) {
                return true;
            }
            // Checked against the current size plus the new chunk, so the total never passes
            // maxBytes even by one chunk.
            if (out.size() + chunk.length > maxBytes) {
                return false;
            }
            // A chunk that would overrun the announced size is refused, so the buffer never grows
            // past what the start packet promised.
            if (expectedSize > 0 && out.size() + chunk.length > expectedSize) {
                return false;
            }
            out.writeBytes(chunk);
            return true;
        }

        /**
         * Returns a copy of the collected bytes, so the cached bundle does not share the stream's
         * buffer.
         */
        private byte[] bytes() {
            return out.toByteArray();
        }
    }
}
