package screen.capture.playback;

/** Marker for the listener an AnimationPlayer is created with; it has no events yet. */
public interface PlaybackCallback {
}
