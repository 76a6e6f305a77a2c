/*
 * Declares what the playback service needs from an output device: transport, volume, position,
 * loading a track, events, a name and closing.
 */
package me.quavorix.andtunes;

/** A playback device that the service can drive. */
interface Remote {
	void play();
	void pause();
	void seekTo(int posMs);
	void setVolume(float pct);
	float volume();
	int position();

	/** Hand a track to the remote, starting at the given position. */
	void load(Library.Track t, int startMs, boolean autoplay);

	void setEvents(Events events);

	String name();

	void close();

	/** Receives a remote's events. */
	interface Events {
		void remoteReady();
		void remoteEnded();
		void remoteFailed(String why);
		void remoteLost(String why);
	}
}
