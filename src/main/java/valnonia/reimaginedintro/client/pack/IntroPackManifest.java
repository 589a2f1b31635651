package valnonia.reimaginedintro.client.pack;

import com.google.gson.Gson;

import java.io.Reader;

/**
 * A pack's intro_pack.json (or intro.json). Gson fills the fields by their names; keys missing
 * from the file keep the defaults below.
 */
public class IntroPackManifest {
    private static final Gson GSON = new Gson();

    private String id;
    private String name;
    private String author = "";
    private String version;
    private String description = "";
    private boolean official;
    private int fps = 30;

    /**
     * Returns null for an empty file; malformed JSON throws.
     */
    public static IntroPackManifest parse(Reader reader) {
        return GSON.fromJson(reader, IntroPackManifest.class);
    }

    public String getId() { return id; }
    public String getName() { return name; }
    // Searched with toLowerCase, so never null.
    public String getAuthor() { return author != null ? author : ""; }
    public String getVersion() { return version; }
    public String getDescription() { return description != null ? description : ""; }
    public boolean isOfficial() { return official; }
    public int getFps() { return fps; }

    public void setId(String id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setAuthor(String author) { this.author = author; }
    public void setVersion(String version) { this.version = version; }
    public void setDescription(String description) { this.description = description; }
    public void setOfficial(boolean official) { this.official = official; }
    public void setFps(int fps) { this.fps = fps; }
}
