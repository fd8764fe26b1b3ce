/*
 * Checks two steps of an insured goods photo. AppHelper.shrinkBitmap must return a bitmap that is
 * not recycled for a decoded 800×600 JPEG written to the public Pictures folder. A goods row bound
 * in InsuranceGoodsAdapter must show its progress bar.
 */
package ir.melnovio.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import com.google.gson.Gson;
import ir.melnovio.AppTestBase;
import ir.melnovio.model.Item;
import ir.melnovio.model.OrderRequest;
import ir.melnovio.util.AppHelper;
import ir.speedapp.driver.R;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import org.junit.Test;

/** The insured goods' photos: taken, shrunk for upload and shown while they upload. */
public class InsuranceGoodsAdapterTest extends AppTestBase {

    @Test
    public void photoAtUploadSizeStaysUsableAndShowsItsUploadProgress() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // The file name carries 21, the same number as the goods item id parsed below.
        File photo = new File(pictures, "speed_21.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A blank 800×600 ARGB bitmap compressed at JPEG quality 80 is enough to give
            // decodeFile a real file to read.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        assertFalse(AppHelper.shrinkBitmap(BitmapFactory.decodeFile(photo.getPath())).isRecycled());

        InsuranceGoodsAdapter adapter = new InsuranceGoodsAdapter();
        adapter.setTrip(new OrderRequest());
        adapter.setGoods(Collections.singletonList(new Gson().fromJson("{\"id\":21,\"amount\":40}", Item.class)));
        FrameLayout parent = new FrameLayout(app());
        // A type-0 view holder is created and dropped. Only the type-1 holder is kept and cast to
        // GoodsViewHolder.
        adapter.onCreateViewHolder(parent, 0);
        InsuranceGoodsAdapter.GoodsViewHolder row = (InsuranceGoodsAdapter.GoodsViewHolder) adapter.onCreateViewHolder(parent, 1);
        // There is one goods item, and the row is bound at position 1.
        adapter.onBindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.progressBar1).getVisibility());
    }
}
