/*
 * Tests three helpers in isolation: AspectRatioImageView's measuring, DetachingRecyclerView
 * dropping its adapter on detach, and the Glide module the manifest declares. Image views are
 * built from attribute sets over a 600×400 bitmap, so every expected size follows from that 3:2
 * ratio. Each test builds its own views on the shared application context, and no state passes
 * between tests.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The parts that other code uses. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every view built here names contentAdLayout as the ancestor whose width caps it; only the
     * adjust flags and widthRatio vary.
     */
    private AspectRatioImageView image(String adjust, String widthRatio) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.targetViewId, "@id/contentAdLayout")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        view.setImageDrawable(new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
        return view;
    }

    /**
     * EXACTLY specs, so any size other than the one offered comes from the view's own adjusting.
     */
    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawableRatioWithinTheCappedAncestor() {
        AspectRatioImageView both = image("width|height", "1");
        // Both sides adjustable in a 300×300 box: width stays 300 and height becomes 300 × 400 /
        // 600 = 200.
        both.measure(exactly(300), exactly(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());

        AspectRatioImageView heightFollows = image("width", "1");
        // Only width adjusts, so height follows width whatever is offered: 400 × 400 / 600 =
        // 266.67, which the expected 267 shows is rounded, not truncated.
        heightFollows.measure(exactly(400), exactly(50));
        assertEquals(400, heightFollows.getMeasuredWidth());
        assertEquals(267, heightFollows.getMeasuredHeight());

        // Half of a 400 px wide ancestor caps the width at 200.
        FrameLayout ancestor = new FrameLayout(context);
        // The id makes this frame the targetViewId ancestor named in the attributes.
        ancestor.setId(R.id.contentAdLayout);
        // The ancestor is never measured; its 400 px width is set only through these layout
        // params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        AspectRatioImageView capped = image("width|height", "0.5");
        ancestor.addView(capped);
        // 300 is offered but capped at 400 × 0.5 = 200, and height follows: 200 × 400 / 600 =
        // 133.3, giving 133.
        capped.measure(exactly(300), exactly(300));
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(133, capped.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        // A set-up activity gives the list a window to attach to and detach from.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Three plain TextView rows with nothing bound, since only the adapter's identity is
        // checked.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        };
        list.setAdapter(adapter);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(list);
        // Attaching alone keeps the adapter.
        assertSame(adapter, list.getAdapter());
        // Removing the list from its parent detaches it, which must clear the adapter.
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideConfigurationIsTheManifestModuleAndDecodesArgb8888() {
        // Reads the Glide modules declared as manifest meta-data; exactly one must be found.
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        // A one-element array lets the anonymous builder record the format it receives.
        final DecodeFormat[] chosen = new DecodeFormat[1];
        // The builder records the format and still passes it on, so applyOptions runs unchanged.
        modules.get(0).applyOptions(context, new GlideBuilder(context) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format) {
                chosen[0] = format;
                return super.setDecodeFormat(format);
            }
        });
        // Null here would mean applyOptions never chose a format.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, chosen[0]);
    }
}
