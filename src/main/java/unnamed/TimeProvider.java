package unnamed;

import com.google.android.exoplayer2.extractor.SeekMap;

/**
 * A seek map that can also report a time for a position and a total duration.
 */
public interface TimeProvider extends SeekMap {
  long getTimeUs(long positionUs);

  long getDurationUs();
}
