package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

final class Audio463069$18 implements Runnable {
    final Audio463069 this$0;
    final AudioItem val$a;

    Audio463069$18(final Audio463069 this$0, final AudioItem val$a) {
        this.this$0 = this$0;
        this.val$a = val$a;
    }

    @Override
    public final void run() {
        // Same steps as the track-info listener, but with no metadata. Here access$5500 runs
        // before the fields are filled.
        this$0.removeDialog(3);
        Audio463069.access$5300(this$0);
        Audio463069.access$5500(this$0);
        this$0.infoTitle = val$a.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoLocation = val$a.location;
        Audio463069.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
