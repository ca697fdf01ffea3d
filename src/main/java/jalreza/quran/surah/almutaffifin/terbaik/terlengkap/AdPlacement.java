/*
 * CONTENT is the only value; it is what screens pass to AdLoader.loadContentAd.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

/**
 * Where on a screen an ad would be placed.
 */
public enum AdPlacement {
    CONTENT
}
