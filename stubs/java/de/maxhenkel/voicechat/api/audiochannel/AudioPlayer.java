// Stand-in for Simple Voice Chat's audio player: a device that writes the clip to a numbered WAV in voice/ and plays for its length.
package de.maxhenkel.voicechat.api.audiochannel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayer {
    private static final Timer TIMER = new Timer("voice-player", true);
    private static int count;

    private final EntityAudioChannel channel;
    private final short[] pcm;
    private Runnable onStopped;
    private TimerTask end;
    private boolean playing;
    private Path name;

    public AudioPlayer(EntityAudioChannel channel, short[] pcm) {
        this.channel = channel;
        this.pcm = pcm;
    }

    public void setOnStopped(Runnable onStopped) {
        this.onStopped = onStopped;
    }

    /**
     * Unlike Simple Voice Chat, which encodes the samples and streams them to listeners in frames,
     * this stub writes them all to one WAV file, prints a line and only waits out the clip's
     * length, e.g. 96000 samples at 48000 per second give 2000 ms.
     */
    public synchronized void startPlaying() {
        if (playing) return;
        Path dir = standin.Host.runDir().resolve("voice");
        Path file;
        try {
            Files.createDirectories(dir);
            synchronized (AudioPlayer.class) {
                do file = dir.resolve(String.format("%04d.wav", ++count)); while (Files.exists(file));
                Files.write(file, wav(pcm));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        net.minecraft.world.entity.Entity from = channel.getEntity().getEntity();
        name = standin.Host.runDir().relativize(file);
        standin.Host.print("[voice] " + name + " from " + from.getName().getString()
                + ", distance " + channel.getDistance() + ", whisper " + channel.isWhispering());
        playing = true;
        end = new TimerTask() {
            @Override
            public void run() {
                stop(false);
            }
        };
        TIMER.schedule(end, pcm.length * 1000L / 48000L);
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    public void stopPlaying() {
        stop(true);
    }

    /** Ends the clip; one cut off before its end is printed. */
    private void stop(boolean cut) {
        synchronized (this) {
            if (!playing) return;
            playing = false;
            end.cancel();
        }
        if (cut) standin.Host.print("[voice] " + name + " stopped");
        if (onStopped != null) onStopped.run();
    }

    private static byte[] wav(short[] pcm) {
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + pcm.length * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(48000).putInt(96000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(pcm.length * 2);
        for (short s : pcm) b.putShort(s);
        return b.array();
    }
}
