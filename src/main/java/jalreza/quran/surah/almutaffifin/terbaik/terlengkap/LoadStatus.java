/*
 * Each of the three operations has its own in-progress, done and error values. Loading and
 * expanding also have a cancelled value, and loading has the FRESH, STALE and NOT_FOUND outcomes.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

/**
 * Where the playlist manager's last load, expand or save stands; kept in preferences.
 */
public enum LoadStatus {
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
