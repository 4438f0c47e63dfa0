// Stand-in for the GPUImage renderer (not served by any registry): it shows each received frame,
// an encoded picture, as a plain image.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

public class OpponentGlSurfaceView extends ImageView {
    public OpponentGlSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadOpponentImage(byte[] frame) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(frame, 0, frame.length);
        if (bitmap != null) {
            setImageBitmap(bitmap);
        }
    }
}
