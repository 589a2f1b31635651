/*
 * Describes the built-in intro pack, whose frames, audio and overlay are read as classpath
 * resources next to the ReimaginedIntro class rather than from disk. Its capability answers and
 * frame counts are fixed constants, so they have to be kept in step with the bundled assets by
 * hand. Each open method hands back a fresh stream, or null when the resource is absent, and the
 * caller owns and closes it.
 */
package valnonia.reimaginedintro.client.pack;

import java.io.InputStream;

import valnonia.reimaginedintro.ReimaginedIntro;

public class DefaultIntroPack implements IntroPack {

    public static final String DEFAULT_ID = "mojang_reimagined";

    private final IntroPackManifest manifest;

    public DefaultIntroPack() {
        manifest = new IntroPackManifest();
        manifest.setId(DEFAULT_ID);
        manifest.setName("Reimagined Intro");
        manifest.setAuthor("Example Author");
        manifest.setVersion("1.0.0");
        manifest.setDescription("The default look and feel of the Reimagined Intro you know and love.");
        manifest.setOfficial(true);
        manifest.setFps(25);
    }

    @Override
    public IntroPackManifest getManifest() {
        return manifest;
    }

    @Override
    public int getFps() {
        // Returns the constant instead of reading the manifest; both are 25 today, so changing
        // only one of them makes them disagree.
        return 25;
    }

    @Override
    public boolean hasIntro() {
        return true;
    }

    @Override
    public boolean hasLoop() {
        return true;
    }

    @Override
    public boolean hasAudio() {
        return true;
    }

    @Override
    public boolean hasPanorama() {
        // No cube faces are bundled, which matches openPanoramaFace always returning null.
        return false;
    }

    @Override
    public boolean hasPanoramaOverlay() {
        // Default pack has a panorama overlay bundled
        return true;
    }

    @Override
    public int getIntroFrameCount() {
        // Fixed count of bundled intro frames; openIntroFrame does not check it, so a request past
        // the last file simply gets null.
        return 161;
    }

    @Override
    public int getLoopFrameCount() {
        return 238;
    }

    @Override
    public InputStream openIntroFrame(int frameIndex) {
        // The index is padded to four digits, e.g. frameIndex 7 gives frame_0007.jpg; the JPEG
        // name is tried first and the PNG name only when no JPEG resource exists.
        String jpgPath = String.format(
                "/assets/reimagined-intro/textures/intro/frame_%04d.jpg", frameIndex);
        InputStream stream = ReimaginedIntro.class.getResourceAsStream(jpgPath);
        if (stream == null) {
            String pngPath = String.format(
                    "/assets/reimagined-intro/textures/intro/frame_%04d.png", frameIndex);
            stream = ReimaginedIntro.class.getResourceAsStream(pngPath);
        }
        return stream;
    }

    @Override
    public InputStream openLoopFrame(int frameIndex) {
        // Same lookup as the intro frames but under the loop folder; null if neither extension is
        // present.
        String jpgPath = String.format(
                "/assets/reimagined-intro/textures/loop/frame_%04d.jpg", frameIndex);
        InputStream stream = ReimaginedIntro.class.getResourceAsStream(jpgPath);
        if (stream == null) {
            String pngPath = String.format(
                    "/assets/reimagined-intro/textures/loop/frame_%04d.png", frameIndex);
            stream = ReimaginedIntro.class.getResourceAsStream(pngPath);
        }
        return stream;
    }

    @Override
    public InputStream openAudio() {
        return ReimaginedIntro.class.getResourceAsStream(
                "/assets/reimagined-intro/sounds/intro.ogg");
    }

    @Override
    public InputStream openThumbnail() {
        // Use the panorama overlay as the primary thumbnail
        InputStream stream = ReimaginedIntro.class.getResourceAsStream(
                "/assets/reimagined-intro/textures/gui/panorama_overlay.png");
        if (stream == null) {
            // Fallback to the last intro frame if overlay is missing
            stream = ReimaginedIntro.class.getResourceAsStream(
                    "/assets/reimagined-intro/textures/intro/frame_0161.jpg");
        }
        // The mod icon is the last fallback, so null comes back only when all three resources are
        // missing.
        if (stream == null) {
            stream = ReimaginedIntro.class.getResourceAsStream(
                    "/assets/reimagined-intro/icon.png");
        }
        return stream;
    }

    @Override
    public InputStream openPanoramaOverlay() {
        return ReimaginedIntro.class.getResourceAsStream(
                "/assets/reimagined-intro/textures/gui/panorama_overlay.png");
    }

    @Override
    public InputStream openPanoramaFace(int index) {
        return null;
    }
}
