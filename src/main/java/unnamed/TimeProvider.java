package unnamed;

/**
 * A seek table that can also report a time for a position and a total duration.
 */
public interface TimeProvider extends SeekTable {
  long getTimeUs(long positionUs);

  long getDurationUs();
}
