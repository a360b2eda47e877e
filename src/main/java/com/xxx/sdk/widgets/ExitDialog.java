/*
 * Shows an exit prompt with Cancel and Exit buttons and an optional image with a link. Like
 * ConfirmDialog, it extends Dialog but shows an inner AlertDialog from its constructor and fills
 * it with a named layout. Exit dismisses the prompt, hides the SDK float view and calls onExit;
 * Cancel dismisses it and calls onCancel. showImage loads the image from the SDK config's URL, a
 * tap on the image opens the config's exit link, and dismiss releases the image loader's cache.
 * The inner dialog keeps the default cancel behavior, so Back closes it without calling either
 * listener method.
 */
package com.xxx.sdk.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.xxx.sdk.core.log.Log;
import com.xxx.sdk.core.utils.AsyncImageLoader;
import com.xxx.sdk.core.utils.ResourceUtils;
import com.xxx.sdk.listener.ISDKExitListener;
import com.xxx.sdk.service.SdkManager;

public class ExitDialog extends Dialog {
    private AlertDialog alertDialog;
    private ImageView imgView;
    private ISDKExitListener exitListener;
    private AsyncImageLoader imageLoader;
    private Activity context;

    public ExitDialog(Activity context, int theme) {
        super(context, theme);

        this.context=context;
        alertDialog = new AlertDialog.Builder(context).create();
        // Content is set after show so the AlertDialog's own layout does not replace it.
        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
        // Shown before setContentView so the AlertDialog's own layout does not replace the custom
        // one.
        alertDialog.show();

        final Window window = alertDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setContentView(ResourceUtils.getResourceID(context, "R.layout.x_exit_layout"));
        imgView = (ImageView) ResourceUtils.getViewByWindow(window, "R.id.x_exit_image");

        Button btnCancel = (Button) ResourceUtils.getViewByWindow(window, "R.id.x_exit_cancel");
        Button btnExit = (Button) ResourceUtils.getViewByWindow(window, "R.id.x_exit_ok");

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                if (exitListener != null) {
                    exitListener.onCancel();
                }
            }
        });
        btnExit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                SdkManager.getInstance().hideFloatView();
                if (exitListener != null) {
                    exitListener.onExit();
                }
            }
        });
        // Called last because showImage needs imgView, which is found above.
        showImage();
    }

    public void setExitListener(ISDKExitListener listener) {
        this.exitListener = listener;
    }

    public void showImage() {
        try {
            // Without an SDK config, no image or link is set up, and the buttons still work.
            if (SdkManager.getInstance().getSdkConfig() == null) {
                Log.d("XSDK", "show image failed. sdkConfig is null.");
                return;
            }
            if (imageLoader == null) {
                // Created once per dialog and released again in dismiss.
                imageLoader = new AsyncImageLoader(getContext(), new Handler());
            }
            String imgUrl = SdkManager.getInstance().getSdkConfig().getExitImgUrl();
            // The link is read now and captured by the click handler; an empty link makes taps do
            // nothing.
            final String GOURL= SdkManager.getInstance().getSdkConfig().getExitUrl();
            if (TextUtils.isEmpty(imgUrl)) {
                return;
            }
            // The URL is stored in the view's tag right before the view alone is passed to
            // loadBitmap.
            imgView.setTag(imgUrl);
            imageLoader.loadBitmap(imgView);
            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (TextUtils.isEmpty(GOURL))
                        return;
                    Uri uri = Uri.parse(GOURL);
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    // This runs outside the try block, so an exception from startActivity, such as
                    // when no app handles the URI, is not caught here.
                    context.startActivity(it);

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        if (imageLoader != null) {
            // The cache is released and the loader set to null, so a second dismiss skips the
            // release.
            imageLoader.releaseBitmapCache();
            imageLoader = null;
        }
        alertDialog.dismiss();
    }
}
