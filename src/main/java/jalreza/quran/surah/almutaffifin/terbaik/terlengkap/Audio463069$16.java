package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

final class Audio463069$16 implements StreamTrackInfoTask.LoadListener {
    final Audio463069 this$0;
    final AudioItem val$a;

    Audio463069$16(final Audio463069 this$0, final AudioItem val$a) {
        this.this$0 = this$0;
        this.val$a = val$a;
    }

    @Override
    public final void onLoaded(final LoadResult loadResult) {
        // The loaded result is handed to the outer activity together with the captured item.
        Audio463069.access$3300(this$0, val$a, loadResult);
    }

    @Override
    public final void onStatus(final String message, final int code) {
        // Only codes -3 and -1 store the message as the last error. Every other code is ignored.
        switch (code) {
            case -3:
            case -1: {
                this$0.lastErrorMessage = message;
                break;
            }
        }
    }
}
