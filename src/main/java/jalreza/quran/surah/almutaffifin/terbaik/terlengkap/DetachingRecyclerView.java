/*
 * RecyclerView that lets go of its adapter each time it is detached from its window; the three
 * constructors only pass their arguments to RecyclerView.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the current item views, so a detached list holds
        // neither an adapter nor item views.
        swapAdapter(null, true);
    }
}
