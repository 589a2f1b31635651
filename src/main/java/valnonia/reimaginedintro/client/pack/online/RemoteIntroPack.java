package valnonia.reimaginedintro.client.pack.online;

import com.google.gson.Gson;

import java.io.Reader;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * One entry of the online registry. The registry is a JSON array of these objects; Gson fills the
 * fields by their names, and keys missing from an entry keep the defaults below.
 */
public class RemoteIntroPack {
    private static final Gson GSON = new Gson();

    private String id = "";
    private String name = "";
    private String author = "";
    private String description = "";
    private String version;
    private int fps = 30;
    private String downloadUrl;
    private String sha256;
    private String thumbnailUrl;
    private String resolution;
    private long fileSizeBytes;
    private boolean hasIntro;
    private boolean hasLoop;
    private boolean hasAudio;
    private boolean official;

    /**
     * An empty registry gives an empty list; malformed JSON throws.
     */
    public static List<RemoteIntroPack> parseRegistry(Reader reader) {
        RemoteIntroPack[] packs = GSON.fromJson(reader, RemoteIntroPack[].class);
        return packs == null ? List.of() : Arrays.stream(packs).filter(Objects::nonNull).toList();
    }

    // Id, name, author and description are searched with toLowerCase, so never null.
    public String getId() { return id != null ? id : ""; }
    public String getName() { return name != null ? name : ""; }
    public String getAuthor() { return author != null ? author : ""; }
    public String getDescription() { return description != null ? description : ""; }
    public String getVersion() { return version; }
    public int getFps() { return fps; }
    public String getDownloadUrl() { return downloadUrl; }
    public String getSha256() { return sha256; }
    public String getThumbnailUrl() { return thumbnailUrl; }
    public String getResolution() { return resolution; }
    public long getFileSizeBytes() { return fileSizeBytes; }
    public boolean hasIntro() { return hasIntro; }
    public boolean hasLoop() { return hasLoop; }
    public boolean hasAudio() { return hasAudio; }
    public boolean isOfficial() { return official; }

    /**
     * Compares dotted numbers part by part, so 1.10.0 is newer than 1.9.0; a missing part counts
     * as 0 and only the leading digits of a part count. Without a remote version nothing is newer.
     */
    public static boolean isNewerVersion(String installed, String remote) {
        if (remote == null || remote.isBlank()) return false;
        long[] current = parseVersion(installed);
        long[] offered = parseVersion(remote);
        for (int i = 0; i < Math.max(current.length, offered.length); i++) {
            long a = i < current.length ? current[i] : 0;
            long b = i < offered.length ? offered[i] : 0;
            if (a != b) return b > a;
        }
        return false;
    }

    private static long[] parseVersion(String version) {
        if (version == null || version.isBlank()) return new long[0];
        return Arrays.stream(version.trim().split("\\."))
                .map(part -> part.replaceFirst("\\D.*", ""))
                .mapToLong(digits -> digits.isEmpty() ? 0 : Long.parseLong(digits.substring(0, Math.min(18, digits.length()))))
                .toArray();
    }

    /** For example 512 gives "512 B", 1536 gives "1.5 KB" and 5242880 gives "5.0 MB". */
    public static String formatFileSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
    }
}
