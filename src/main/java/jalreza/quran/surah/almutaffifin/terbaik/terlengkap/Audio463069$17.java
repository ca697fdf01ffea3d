package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

final class Audio463069$17 implements TrackInfoListener {
    final Audio463069 this$0;
    final AudioItem val$a;

    Audio463069$17(final Audio463069 this$0, final AudioItem val$a) {
        this.this$0 = this$0;
        this.val$a = val$a;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audio463069.access$5300(this$0);
        this$0.infoTitle = val$a.title;
        // With null track info, artist, album and genre become empty strings, never null.
        if (trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoGenre = trackInfo.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoLocation = val$a.location;
        Audio463069.access$5100(this$0);
        // All info fields and the flag are set before dialog 2 is shown.
        this$0.showingTrackInfo = true;
        Audio463069.access$5500(this$0);
        this$0.showDialog(2);
    }
}
