package javax.microedition.media;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.ToneControl;

import org.microemu.MIDletBridge;

/**
 * Stand-in for the phone's media Manager, placed before MicroEmulator's on the class path.
 * MicroEmulator's own Manager answers "device://tone" with null, which kills the game thread at
 * the first tone. MIDI goes on to MicroEmulator's player; the tone device is a silent player that
 * reports END_OF_MEDIA once its sequence's time has passed.
 */
public final class Manager {

	public static Player createPlayer(String locator) throws java.io.IOException, MediaException {
		if (!"device://tone".equals(locator)) throw new MediaException("unsupported locator " + locator);
		return new TonePlayer();
	}

	public static Player createPlayer(InputStream stream, String type) throws java.io.IOException, MediaException {
		if (stream == null) throw new IllegalArgumentException("stream is null");
		if (!"audio/midi".equals(type)) throw new MediaException("unsupported type " + type);
		MidiAudioPlayer player = new MidiAudioPlayer();
		player.open(stream, type);
		MIDletBridge.addMediaPlayer(player);
		return player;
	}

	/** A silent tone player that is its own ToneControl. */
	static final class TonePlayer implements Player, ToneControl {
		private final Vector listeners = new Vector();
		private int state = UNREALIZED;
		private long duration;
		/** Counts starts and stops, so a stopped play reports no end. */
		private int play;

		public void setSequence(byte[] sequence) {
			int tempo = 30, resolution = 64;
			long units = 0;
			for (int i = 0; i + 1 < sequence.length; i += 2) {
				byte event = sequence[i];
				if (event == TEMPO) tempo = sequence[i + 1];
				else if (event == RESOLUTION) resolution = sequence[i + 1];
				else if (event >= SILENCE) units += sequence[i + 1];
			}
			// The tempo is a quarter of the beats per minute, and a whole note lasts 4 beats.
			duration = units * 60000L / (resolution * tempo);
		}

		public void realize() {
			if (state == UNREALIZED) state = REALIZED;
		}

		public void prefetch() {
			realize();
			if (state == REALIZED) state = PREFETCHED;
		}

		public synchronized void start() {
			prefetch();
			if (state == STARTED) return;
			state = STARTED;
			final int current = ++play;
			new Thread() {
				public void run() {
					try { Thread.sleep(duration); } catch (InterruptedException e) { }
					synchronized (TonePlayer.this) {
						if (play != current || state != STARTED) return;
						state = PREFETCHED;
					}
					for (int i = 0; i < listeners.size(); i++)
						((PlayerListener)listeners.elementAt(i)).playerUpdate(TonePlayer.this, PlayerListener.END_OF_MEDIA, null);
				}
			}.start();
		}

		public synchronized void stop() {
			play++;
			if (state == STARTED) state = PREFETCHED;
		}

		public void deallocate() {
			stop();
			if (state == PREFETCHED) state = REALIZED;
		}

		public void close() {
			stop();
			state = CLOSED;
		}

		public long setMediaTime(long now) {
			return 0;
		}

		public long getMediaTime() {
			return TIME_UNKNOWN;
		}

		public int getState() {
			return state;
		}

		public long getDuration() {
			return duration * 1000;
		}

		public String getContentType() {
			return "audio/x-tone-seq";
		}

		public void setLoopCount(int count) {
		}

		public void addPlayerListener(PlayerListener listener) {
			listeners.addElement(listener);
		}

		public void removePlayerListener(PlayerListener listener) {
			listeners.removeElement(listener);
		}

		public Control getControl(String type) {
			return "ToneControl".equals(type) ? this : null;
		}

		public Control[] getControls() {
			return new Control[] { this };
		}
	}
}
