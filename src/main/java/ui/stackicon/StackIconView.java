/*
 * Builds a stacked-card icon for a set of shared files. The constructor inflates a layout with
 * three card and image pairs. buildView then either hides every card when the bitmap is missing or
 * recycled, or shows one to three cards according to the file count. It puts the bitmap into the
 * front card's image, cropped to fill and clipped to its background outline. Each card is sized
 * from the BitmapUtils layout params minus a horizontal inset on both sides and gets its own top
 * margin and alpha, so deeper cards are narrower, higher and fainter.
 */
package ui.stackicon;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.hihonor.uikit.hwcardview.widget.HwCardView;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;

import app.log.OneTouchLog;
import app.log.OtShareUtils;

import app.res3.IdRes;
import app.res3.LayoutRes;

import app.util2.BitmapUtils;

public class StackIconView {
    /**
     * Alpha of the second card.
     */
    private static final float DIVIDER_0 = 0.3f;

    /**
     * Alpha of the third card.
     */
    private static final float DIVIDER_1 = 0.15f;

    /**
     * Top margin in dp of the front card, which places it lowest in the stack.
     */
    private static final int PADDING_0 = 24;

    /**
     * Top margin in dp of the second card.
     */
    private static final int PADDING_1 = 12;

    /**
     * Serves as the third card's top margin and its horizontal inset argument, and also as index 0
     * in cardAt, iconAt and hideCards.
     */
    private static final int PADDING_2 = 0;

    private Bitmap bitmap;

    private int count;

    private View rootView;

    private Context context;

    private HwImageView iconView0;

    private HwImageView iconView1;

    private HwImageView iconView2;

    private HwCardView cardView0;

    private HwCardView cardView1;

    private HwCardView cardView2;

    public StackIconView(Context context, Bitmap bitmap, int fileCount) {
        this.context = context;
        this.count = fileCount;
        rootView = LayoutInflater.from(context).inflate(LayoutRes.stack_icon_view, null);
        this.bitmap = bitmap;
        iconView0 = (HwImageView) rootView.findViewById(IdRes.stack_icon_image_0);
        iconView1 = (HwImageView) rootView.findViewById(IdRes.stack_icon_image_1);
        iconView2 = (HwImageView) rootView.findViewById(IdRes.stack_icon_image_2);
        cardView0 = (HwCardView) rootView.findViewById(IdRes.stack_icon_card_0);
        cardView1 = (HwCardView) rootView.findViewById(IdRes.stack_icon_card_1);
        cardView2 = (HwCardView) rootView.findViewById(IdRes.stack_icon_card_2);
    }

    /**
     * Without a context the dp value is returned unscaled.
     */
    private int dpToPx(Context context, float dAt) {
        if (context == null) {
            return (int) dAt;
        }
        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: at density 2.75, 8dp gives 8 * 2.75 + 0.5 = 22.5, truncated
        // to 22.
        return (int) (dAt * scale + 0.5f);
    }

    /**
     * Indexes 0 to 2 map to the matching card; any other index yields null.
     */
    private HwCardView cardAt(int atIdx) {
        switch (atIdx) {
            case PADDING_2:
                return cardView0;
            case 1:
                return cardView1;
            case 2:
                return cardView2;
            default:
                return null;
        }
    }

    private HwImageView iconAt(int atIdx) {
        switch (atIdx) {
            case PADDING_2:
                return iconView0;
            case 1:
                return iconView1;
            case 2:
                return iconView2;
            default:
                return null;
        }
    }

    private void hideCards() {
        for (int i = PADDING_2; i < 3; i++) {
            View cardView = cardAt(i);
            if (cardView != null) {
                cardView.setVisibility(View.GONE);
            }
        }
    }

    // Stacks up to three cards; the back cards sit higher, narrower and more transparent.
    private void layoutCards() {
        // These checks fail only when a card lookup returned null, and then no card is laid out or
        // hidden.
        if (!((cardView0 instanceof View) && (cardView1 instanceof View)
            && (cardView2 instanceof View))) {
            return;
        }
        // A count of zero or below is laid out like a single file.
        if (count <= 1) {
            cardView0.setVisibility(View.VISIBLE);
            layoutCard(cardView0, PADDING_0, 1.0f, PADDING_2);
            cardView1.setVisibility(View.GONE);
            cardView2.setVisibility(View.GONE);
        } else if (count == 2) {
            cardView0.setVisibility(View.VISIBLE);
            cardView1.setVisibility(View.VISIBLE);
            layoutCard(cardView0, PADDING_0, 1.0f, PADDING_2);
            layoutCard(cardView1, PADDING_1, DIVIDER_0, 8);
            cardView2.setVisibility(View.GONE);
        } else {
            cardView0.setVisibility(View.VISIBLE);
            cardView1.setVisibility(View.VISIBLE);
            cardView2.setVisibility(View.VISIBLE);
            layoutCard(cardView0, PADDING_0, 1.0f, PADDING_2);
            layoutCard(cardView1, PADDING_1, DIVIDER_0, 8);
            layoutCard(cardView2, PADDING_2, DIVIDER_1, 16);
        }
    }

    /**
     * The inset is taken from both sides: with a base width of 300px at density 2, an 8dp inset
     * removes 2 * 16 = 32px, leaving 268px.
     */
    private void layoutCard(View view, int marginTopDp, float alpha, int insetDp) {
        int paddingHorizontal = dpToPx(context, insetDp);
        int marginTop = dpToPx(context, marginTopDp);
        ViewGroup.LayoutParams generalParams = view.getLayoutParams();
        // Cards whose parent params are not RelativeLayout params are left untouched, including
        // their alpha.
        if (!(generalParams instanceof RelativeLayout.LayoutParams)) {
            return;
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) generalParams;
        FrameLayout.LayoutParams layoutParams = BitmapUtils.getLayoutParams(context, false);
        if (!OtShareUtils.isLargeScreen(context) || !OtShareUtils.isLandscape(context)) {
            params.width = layoutParams.width - paddingHorizontal * 2;
            params.height = layoutParams.height;
            params.topMargin = marginTop;
        } else {
            params.width = layoutParams.width - paddingHorizontal * 2;
            params.height = layoutParams.height;
            params.topMargin = marginTop;
        }
        view.setAlpha(alpha);
        view.setLayoutParams(params);
        view.requestLayout();
    }

    /**
     * Returns the same inflated root view whichever path is taken, so callers always get a view to
     * attach.
     */
    public View buildView() {
        if (bitmap == null || bitmap.isRecycled()) {
            OneTouchLog.warn("OneTouchStackIconView", "init mItemList is null.");
            hideCards();
            return rootView;
        }
        OneTouchLog.info("OneTouchStackIconView", "init file count : " + count);
        layoutCards();
        // Only the front card's image receives the bitmap here; the back cards are shown only as
        // layered shapes behind it.
        HwCardView card0 = cardAt(0);
        HwImageView icon0 = iconAt(0);
        if (card0 == null || icon0 == null) {
            return rootView;
        }
        icon0.setVisibility(View.VISIBLE);
        icon0.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Clipping to the background outline makes the center-cropped bitmap follow the image
        // view's background shape instead of its rectangular bounds.
        icon0.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        icon0.setClipToOutline(true);
        icon0.setImageBitmap(bitmap);
        return rootView;
    }
}
