/*
 * Opens on a show: it stores the show key from the intent and runs DownloadShowDbAsyncTask. Once
 * the show database is ready, it records its path and re-attaches it as SHOW_DB so that
 * FloorPlanDataSet's queries read that file. The first listed floor plan is then loaded on a
 * worker thread, either from a PNG kept in the show's folder or by drawing each booth onto a
 * bitmap and saving it. The result is posted back to the ImageView, while the status line shows
 * progress, errors or the plan's title.
 */
package com.jalralor.showcase.floorplan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalralor.showcase.constant.Defines;
import com.jalralor.showcase.db.DatabaseHelper;
import com.jalralor.showcase.dbdownload.DOSwitchService;
import com.jalralor.showcase.dbdownload.DbDownloadUtils;
import com.jalralor.showcase.dbdownload.DownloadShowDbAsyncTask;
import com.jalralor.showcase.dbdownload.ShowDbResponse;
import com.jalralor.showcase.events.Event;
import com.jalralor.showcase.persistent.Database;
import com.jalralor.showcase.persistent.KeyKeeper;
import com.jalralor.showcase.utils.Formatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The start: downloads the show database of the SHOW_KEY extra and shows its first floor plan.
 */
public class FloorPlanActivity extends Activity {
    /**
     * The width is fixed and the height follows the plan's scale, so each drawn plan is this many
     * pixels wide.
     */
    private static final int BITMAP_WIDTH = 2048;

    TextView status;
    ImageView image;
    private String showKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(Defines.APP_TITLE);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        image = new ImageView(this);
        layout.addView(status);
        layout.addView(image);
        setContentView(layout);

        // The key is also stored in preferences, where ShowDbSync and other KeyKeeper readers find
        // it; a missing extra gives null.
        showKey = getIntent().getStringExtra(DOSwitchService.SHOW_KEY);
        KeyKeeper.getInstance(this).setShowKey(showKey);
        new DownloadShowDbAsyncTask(this, new Event(showKey), false,
                () -> status.setText("Downloading the show database…"),
                this::showDbReady).execute();
    }

    private void showDbReady(ShowDbResponse response) {
        if (!TextUtils.isEmpty(response.getErrorMessage())) {
            status.setText(response.getErrorMessage());
            return;
        }
        // The path must be stored first, because reAttachShowDB reads it from Database when
        // deciding what to attach.
        Database.getInstance(this).setCurrentShowDatabase(response.getShowDbPath());
        DatabaseHelper.getInstance(this).reAttachShowDB();

        List<FloorPlanObject> floorPlans = FloorPlanDataSet.getFloorPlans(this);
        if (floorPlans.isEmpty()) {
            status.setText("This show has no floor plan");
            return;
        }
        // Only the first plan of the list is shown.
        FloorPlanObject floorPlan = floorPlans.get(0);
        status.setText(floorPlan.getTitle());
        FloorPlanDataSet dataSet = new FloorPlanDataSet(this, floorPlan.getId());
        // The cached PNG is named after the floor plan id, so each plan of a show keeps its own
        // file.
        File png = new File(DbDownloadUtils.getThisShowFolder(this, showKey), floorPlan.getId() + ".png");
        // Hot spot images come over the network, so the floor plan is read off the main thread.
        new Thread(() -> {
            Bitmap bitmap = loadFloorPlan(dataSet, png);
            // setImageBitmap must run on the UI thread; a PNG that fails to decode reaches it as
            // null.
            runOnUiThread(() -> image.setImageBitmap(bitmap));
        }).start();
    }

    /**
     * The saved PNG while no booth was updated since it was drawn; else draws and saves it anew.
     */
    private Bitmap loadFloorPlan(FloorPlanDataSet dataSet, File png) {
        Date latestUpdated = dataSet.getLatestUpdated();
        Date lastMapInstalled = dataSet.getLastMapInstalled();
        // The cached PNG is used only when it exists, an install time is known, and no booth was
        // updated after it. For example, with the latest update at 10:00 and the install at 09:30,
        // the update is after the install, so the plan is drawn again. A null install time always
        // redraws.
        if (png.exists() && lastMapInstalled != null
                && (latestUpdated == null || !latestUpdated.after(lastMapInstalled))) {
            return BitmapFactory.decodeFile(png.getAbsolutePath());
        }
        Bitmap bitmap = draw(dataSet);
        // When the file can't be opened, the drawn bitmap is still returned, only not cached, and
        // the floor plan time is left as it was.
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            if (latestUpdated != null) {
                KeyKeeper.getInstance(this).setFloorPlanDateTime(Formatter.convertDateToString(latestUpdated));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private Bitmap draw(FloorPlanDataSet dataSet) {
        PointF scale = dataSet.getScale();
        // For example, a scale of (100, 50) gives round(2048 * 50 / 100) = 1024, so the bitmap is
        // 2048 by 1024.
        PointF baseBitmap = new PointF(BITMAP_WIDTH, Math.round(BITMAP_WIDTH * scale.y / scale.x));
        PointF offset = dataSet.getOffSet(dataSet);
        boolean v3 = dataSet.isV3FloorPlan();
        float v3Ratio = dataSet.getBackgroundImageScale();
        Color colors = dataSet.getColors();
        Map<String, Map<String, Integer>> groupColors = dataSet.getCustomGroupColors();

        // ARGB_8888 takes four bytes per pixel, so a 2048 by 1024 plan needs about 8 MB.
        Bitmap bitmap = Bitmap.createBitmap((int) baseBitmap.x, (int) baseBitmap.y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(android.graphics.Color.WHITE);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        border.setStyle(Paint.Style.STROKE);
        border.setColor(colors.getBorderColor());
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The text size also sets the step between label lines below.
        text.setTextSize(20);

        for (FloorPlanDataSet.Booth booth : dataSet.getBoothList()) {
            // Each booth gets its own PointHelper; its points are worked out, and for a V3Booth
            // reshaped and rotated, before the path and label point are taken from it.
            PointHelper pointHelper = new PointHelper(offset, scale, baseBitmap, v3, v3Ratio);
            pointHelper.setBooth(booth);
            pointHelper.calculatePoints();
            if (booth instanceof FloorPlanDataSet.V3Booth) {
                pointHelper.calculateNewRectPoints();
                pointHelper.rotate();
            }
            booth.setPath(pointHelper.getPath());
            booth.setPointForText(pointHelper.findPointInsidePolPoints());

            // These defaults stand unless a branch below changes them: no fill, black text and the
            // booth number as the label.
            int fillColor = android.graphics.Color.TRANSPARENT;
            int textColor = android.graphics.Color.BLACK;
            String label = booth.getBoothNumber();
            // Only the first matching branch runs. A HotSpot without a bitmap falls through to the
            // last branch and is coloured as a booth.
            if (booth instanceof FloorPlanDataSet.Box) {
                FloorPlanDataSet.Box box = (FloorPlanDataSet.Box) booth;
                fillColor = box.getFillColor();
                textColor = box.getFontColor();
                label = box.getBoxText();
            } else if (booth instanceof FloorPlanDataSet.V3Booth) {
                FloorPlanDataSet.V3Booth v3Booth = (FloorPlanDataSet.V3Booth) booth;
                fillColor = v3Booth.getFillColor();
                textColor = v3Booth.getFontColor();
                label = v3Booth.getBoxText();
            } else if (booth instanceof FloorPlanDataSet.TextBox) {
                textColor = ((FloorPlanDataSet.TextBox) booth).getTextColor();
                label = ((FloorPlanDataSet.TextBox) booth).getText();
            } else if (booth instanceof FloorPlanDataSet.HotSpot
                    && ((FloorPlanDataSet.HotSpot) booth).getBitmap() != null) {
                // The image is stretched into the helper's top-left to bottom-right box, while the
                // fill stays transparent and the label stays the booth number.
                canvas.drawBitmap(((FloorPlanDataSet.HotSpot) booth).getBitmap(), null,
                        new RectF(pointHelper.getTopLeft().x, pointHelper.getTopLeft().y,
                                pointHelper.getBottomRight().x, pointHelper.getBottomRight().y), null);
            } else {
                fillColor = boothColor(booth, colors, groupColors.get(booth.getGroupId()));
            }

            // The fill is drawn before the border, so the outline stays on top; a transparent fill
            // leaves the background showing.
            fill.setColor(fillColor);
            canvas.drawPath(booth.getPath(), fill);
            canvas.drawPath(booth.getPath(), border);
            PointF labelPoint = booth.getPointForText();
            if (labelPoint != null && !TextUtils.isEmpty(label)) {
                text.setColor(textColor);
                float y = labelPoint.y;
                // Multi-line labels are drawn downward from the label point; for example, "A\nB"
                // at y = 100 puts A at 100 and B at 120.
                for (String line : label.split("\n")) {
                    canvas.drawText(line, labelPoint.x, y, text);
                    y += text.getTextSize();
                }
            }
        }
        return bitmap;
    }

    /**
     * Sold when the booth has a company, available when not; the group's colour before the
     * setup's.
     */
    private static int boothColor(FloorPlanDataSet.Booth booth, Color colors, Map<String, Integer> groupColors) {
        // A booth counts as sold exactly when it has a company name, even an empty one.
        boolean sold = booth.getCompanyName() != null;
        // The group map is null when the booth's group has no custom colours, and a key is absent
        // when the group sets only the other colour.
        Integer groupColor = groupColors == null ? null : groupColors.get(sold ? "soldColor" : "availableColor");
        // A stored 0, which is Color.TRANSPARENT, counts as unset and falls back to the setup's
        // colour.
        if (groupColor != null && groupColor != 0) {
            return groupColor;
        }
        return sold ? colors.getSoldColor() : colors.getAvailableColor();
    }
}
