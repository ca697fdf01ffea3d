package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import android.widget.Toast;

final class Audio463069$19 implements Runnable {
    final Audio463069 this$0;

    Audio463069$19(final Audio463069 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // Removes dialog 3, then shows a long toast; 1 is Toast.LENGTH_LONG.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
