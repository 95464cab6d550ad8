/*
 * Provides bitmap helpers. One builds a screen-sized card that shows the signed-in user's account
 * type, ID and recover code over a framed panel. Others center-crop an image to a target size,
 * draw text vertically centered on a point, and load an image asset with fallback extensions.
 * createUserCardBitmap relies on cropToFit for its background and on drawCenteredText for every
 * line of text.
 */
package com.obmevio.android.utility;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;

import com.obmevio.android.R;
import com.obmevio.android.WGSDK;
import com.obmevio.android.auth.model.UserContext;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
    public static Bitmap createUserCardBitmap(Context context, @Nullable Bitmap background) {
        UserContext userContext = WGSDK.get().getUserContext();

        // Sizes come from the system display metrics, so the card matches the full screen in
        // pixels.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        Resources res = context.getResources();

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(context.getResources().getDimension(R.dimen.normal_text_size));

        Bitmap output;
        // Without a background, the card starts as an empty ARGB_8888 bitmap. With one, the image
        // is center-cropped to cover the screen.
        if (background == null) {
            output = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        } else {
            output = BitmapUtils.cropToFit(background, metrics.widthPixels, metrics.heightPixels);
        }

        Canvas canvas = new Canvas(output);

        Bitmap detailBg = BitmapFactory.decodeResource(res, R.drawable.detail_window_bg);
        int bgWidth = res.getDimensionPixelSize(R.dimen.frame_size);
        int bgHeight = bgWidth;
        // The panel is a square of frame_size, centered on the screen. On a 1080x1920 screen with
        // a 900px frame, it spans x 90..990 and y 510..1410.
        int bgLeft = (metrics.widthPixels - bgWidth) / 2;
        int bgTop = (metrics.heightPixels - bgHeight) / 2;
        int bgRight = bgLeft + bgWidth;
        int bgBottom = bgTop + bgHeight;
        Rect src = new Rect(0, 0, detailBg.getWidth(), detailBg.getHeight());
        Rect dst = new Rect(bgLeft, bgTop, bgRight, bgBottom);
        canvas.drawBitmap(detailBg, src, dst, paint);

        int backBtnWidth = res.getDimensionPixelSize(R.dimen.back_button_size);
        int backBtnHeight = backBtnWidth;
        // The title row is as tall as the back button plus its top offset, and the input boxes
        // start below it.
        int titleHeight = backBtnHeight + res.getDimensionPixelSize(R.dimen.back_button_top);
        int titleTop = bgTop + res.getDimensionPixelSize(R.dimen.frame_title_top);
        int textPadding = res.getDimensionPixelSize(R.dimen.padding);
        String title = context.getString(R.string.wgstring_show_recover);
        // The title starts to the right of the back button's width plus two paddings, and is
        // centered vertically on the button's midline.
        drawCenteredText(canvas, title, bgLeft + backBtnWidth + textPadding * 2, titleTop + backBtnHeight / 2, paint);

        Bitmap inputBg = BitmapFactory.decodeResource(res, R.drawable.input_black);
        int inputSpace = res.getDimensionPixelSize(R.dimen.space);
        int inputSpace3 = res.getDimensionPixelSize(R.dimen.space3);
        int inputHeight = res.getDimensionPixelSize(R.dimen.input_height);
        Rect inputSrc = new Rect(0, 0, inputBg.getWidth(), inputBg.getHeight());
        // The first box is inset by space on both sides and placed space3 below the title row.
        Rect inputDst = new Rect(bgLeft + inputSpace,
            bgTop + titleHeight + inputSpace3,
            bgRight - inputSpace,
            bgTop + titleHeight + inputSpace3 + inputHeight);
        canvas.drawBitmap(inputBg, inputSrc, inputDst, paint);
        String loginType = context.getString(R.string.wgstring_account_type) + "：" + userContext.getAccountName();
        drawCenteredText(canvas, loginType, inputDst.left + textPadding, inputDst.top + inputHeight / 2, paint);

        int inputSpaceOuter = res.getDimensionPixelSize(R.dimen.space2);
        // Each following box moves down by one box height plus space2, keeping the same horizontal
        // extent and height.
        inputDst.top += inputHeight + inputSpaceOuter;
        inputDst.bottom += inputHeight + inputSpaceOuter;
        canvas.drawBitmap(inputBg, inputSrc, inputDst, paint);
        String accountId = "ID：" + userContext.getAccount();
        drawCenteredText(canvas, accountId, inputDst.left + textPadding, inputDst.top + inputHeight / 2, paint);

        inputDst.top += inputHeight + inputSpaceOuter;
        inputDst.bottom += inputHeight + inputSpaceOuter;
        canvas.drawBitmap(inputBg, inputSrc, inputDst, paint);
        // The third line shows the user's password under the recover-code label.
        String accountPassword = context.getString(R.string.wgstring_recover_code) + "：" + userContext.getPassword();
        drawCenteredText(canvas, accountPassword, inputDst.left + textPadding, inputDst.top + inputHeight / 2, paint);
        return output;
    }

    public static Bitmap cropToFit(@NonNull Bitmap bitmap, final int targetWidth, final int targetHeight) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        // Compute the scaling factors to fit the new height and width, respectively.
        // To cover the final image, the final scaling will be the bigger
        // of these two.
        float xScale = (float) targetWidth / bitmapWidth;
        float yScale = (float) targetHeight / bitmapHeight;
        float scale = Math.max(xScale, yScale);

        // Now get the size of the source bitmap when scaled
        float scaledWidth = scale * bitmapWidth;
        float scaledHeight = scale * bitmapHeight;

        // Compute the layout
        float left = (targetWidth - scaledWidth) / 2;
        // Negative offsets split the overflow evenly. Fitting 1000x500 into 1080x1920 gives scale
        // 3.84 and a 3840x1920 image, so left is -1380 and top is 0, and equal parts are cut from
        // both sides.
        float top = (targetHeight - scaledHeight) / 2;

        final RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

        // The result takes the source's config. A null source rect scales the whole image into
        // targetRect, and the canvas clips whatever falls outside the bitmap.
        Bitmap dest = Bitmap.createBitmap(targetWidth, targetHeight, bitmap.getConfig());
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(bitmap, null, targetRect, null);
        return dest;
    }

    /**
     * x is the left edge of the text, and y is where its vertical middle lands. Bounds are
     * measured from the baseline, so exactCenterY is usually negative. With bounds top -30 and
     * bottom 10 it is -10, so for y 100 the baseline goes to 110 and the text covers 80..120.
     */
    public static void drawCenteredText(Canvas canvas, String text, float x, float y, Paint paint) {
        Rect bound = new Rect();
        paint.getTextBounds(text, 0, text.length(), bound);
        canvas.drawText(text, x, y - bound.exactCenterY(), paint);
    }

    /**
     * Tries the name as given, then with .png, then with .jpg, and returns null only if none of
     * them opens. A file that opens is decoded and returned even when decoding yields null.
     */
    public static Bitmap loadBitmapAsset(Context context, String name) {
        AssetManager assetManager = context.getAssets();

        Bitmap bitmap;
        try (InputStream in = assetManager.open(name)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            try (InputStream in = assetManager.open(name + ".png")) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e2) {
                try (InputStream in = assetManager.open(name + ".jpg")) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e3) {
                    bitmap = null;
                }
            }
        }

        return bitmap;
    }
}
