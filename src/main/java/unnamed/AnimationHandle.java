package unnamed;

/**
 * A handle on a running Animation that pauses or resumes it.
 */
public class AnimationHandle {
    private final Animation animation;

    public AnimationHandle(Animation animation) {
        this.animation = animation;
    }

    public void setPlaying(boolean playing) {
        // Only stops or resumes updates. Step and tick keep their values, so playback resumes
        // where it stopped.
        animation.playing = playing;
    }
}
