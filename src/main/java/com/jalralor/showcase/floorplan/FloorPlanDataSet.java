/*
 * Loads the floor plan data for one show and one floor plan from the local SQLite database and
 * turns it into drawable shapes and settings. The constructor captures the show key and the
 * database helper. Each query method then builds its SQL through FloorPlanQuery, reads the first
 * row or all rows, and closes its cursor in a finally block. When no row exists or anything
 * throws, it returns a fallback such as null, zero, 1 or an empty list. getBoothList is the main
 * path: it maps each booth row by its sub_type onto Booth or one of its subclasses, with corner
 * points taken from the legacy position and size columns or, for v3 plans, from the custom_text11
 * JSON. Colour columns hold "r,g,b" text that parse converts, and v3 offsets combine
 * getInsertPoint, getUnitRate and getBackgroundConvertRatio.
 */
package com.jalralor.showcase.floorplan;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Path;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.jalralor.showcase.db.DatabaseHelper;
import com.jalralor.showcase.persistent.KeyKeeper;
import com.jalralor.showcase.persistent.Theme;
import com.jalralor.showcase.utils.Formatter;
import com.jalralor.showcase.webservices.type.ImageWebservices;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the show key, the floor plan key and the database handles used by every query method. Only
 * getBoothList keeps results between calls, in boothList; every other method builds its result in
 * local variables.
 */
public class FloorPlanDataSet implements FloorPlan {

    /**
     * Read once at construction and used by the queries. getScale and the hot spot image URL read
     * the key again from KeyKeeper instead of using this copy.
     */
    private String showKey;
    /**
     * getBoothList appends to this list and returns the list itself, so a second call on the same
     * instance adds every row again to the list the first call returned.
     */
    private List<Booth> boothList = new ArrayList<>();
    private DatabaseHelper databaseHelper;
    private KeyKeeper keyKeeper;
    private Context context;
    /**
     * Passed to the booth, latest update, link key, canvas, offset and booth colour queries. The
     * group colour, v3 flag, background scale, convert ratio, unit rate and insert point queries
     * take only the show key.
     */
    private final String floorPlanKeyId;

    /**
     * Takes the singleton KeyKeeper and DatabaseHelper for the context. Apart from reading the
     * show key, nothing is queried until a getter runs.
     */
    FloorPlanDataSet(Context context, String floorPlanKeyId) {
        this.context = context;
        this.keyKeeper = KeyKeeper.getInstance(context);
        this.showKey = keyKeeper.getShowKey();
        this.databaseHelper = DatabaseHelper.getInstance(context);
        this.floorPlanKeyId = floorPlanKeyId;
    }

    /**
     * Parses the stored install time string with Formatter. A missing or unparseable value is
     * logged and yields null, so a caller comparing it with getLatestUpdated has to handle null.
     */
    Date getLastMapInstalled() {
        Date lastMapInstalled = null;
        String lastInstalled = keyKeeper.getFloorPlanDateTime();
        try {
            lastMapInstalled = Formatter.convertStringToDate(lastInstalled);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return lastMapInstalled;
    }

    /**
     * Reads the updated column of the first row that the latest update query returns. No rows or a
     * parse failure give null.
     */
    Date getLatestUpdated() {
        Date date = null;
        Cursor cursor = null;
        try {
            cursor = this.databaseHelper.db.rawQuery(FloorPlanQuery.getLatestBoothUpdate(showKey, floorPlanKeyId), null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                String latest = cursor.getString(cursor.getColumnIndex("updated"));
                date = Formatter.convertStringToDate(latest);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return date;
    }

    /**
     * Walks every booth row of this floor plan and turns each one, by its sub_type, into a Booth,
     * TextBox, Box, V3Booth or HotSpot with its outline points. An exception in a v3 row drops
     * only that row. Any other exception lands in the outer catch, ends the loop and keeps the
     * booths already added: a non-numeric sub_type, a null custom_text1, bad coordinates, or bad
     * JSON in a v3 rectangle.
     */
    List<Booth> getBoothList() {
        long startTime = System.currentTimeMillis();

        Cursor cursor = null;
        try {
            String query = FloorPlanQuery.getBooth(showKey, floorPlanKeyId);
            cursor = databaseHelper.db.rawQuery(query, null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    Booth booth = null;
                    String groupId = cursor.getString(cursor.getColumnIndex("group_id"));
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    String boothKey = cursor.getString(cursor.getColumnIndex("key_id"));
                    String boothNumber = cursor.getString(cursor.getColumnIndex("booth_no"));
                    String customText1 = cursor.getString(cursor.getColumnIndex("custom_text1"));
                    String sizeX = cursor.getString(cursor.getColumnIndex("size_x"));
                    String sizeY = cursor.getString(cursor.getColumnIndex("size_y"));
                    String customText6 = cursor.getString(cursor.getColumnIndex("custom_text6"));
                    String customText7 = cursor.getString(cursor.getColumnIndex("custom_text7"));
                    String customText9 = cursor.getString(cursor.getColumnIndex("custom_text9"));
                    String customText10 = cursor.getString(cursor.getColumnIndex("custom_text10"));
                    String warningQty = cursor.getString(cursor.getColumnIndex("warning_qty"));
                    String exhibitorStatusText = cursor.getString(cursor.getColumnIndex("exhibitorstatus"));
                    String colorStatusText = cursor.getString(cursor.getColumnIndex("colorStatus"));
                    String defaultCompanyName = cursor.getString(cursor.getColumnIndex("company_name"));
                    String overrideCompanyName = cursor.getString(cursor.getColumnIndex("override_company_name"));
                    String customText11 = cursor.getString(cursor.getColumnIndexOrThrow("custom_text11"));
                    // An empty override falls back to the default company name, which may itself
                    // be null.
                    String companyName = (TextUtils.isEmpty(overrideCompanyName)) ? defaultCompanyName : overrideCompanyName;

                    // A blank or non-numeric value leaves the status at 0, which the check after
                    // the switch treats as "no exhibitor status".
                    int exhibitorStatus = 0;
                    if (!TextUtils.isEmpty(exhibitorStatusText)) {
                        try {
                            exhibitorStatus = Integer.parseInt(exhibitorStatusText);
                        } catch (Exception e) {
                            // not a number, stays 0
                        }
                    }

                    int colorStatus = 0;
                    if (!TextUtils.isEmpty(colorStatusText)) {
                        try {
                            colorStatus = Integer.parseInt(colorStatusText);
                        } catch (Exception e) {
                            // not a number, stays 0
                        }
                    }

                    String status = cursor.getString(cursor.getColumnIndex("status"));
                    // sub_type has to parse as an int. A null or non-numeric value throws to the
                    // outer catch, which stops the whole load.
                    int type = Integer.parseInt(cursor.getString(cursor.getColumnIndex("sub_type")));
                    // Splits on commas and drops any spaces around them, so "10 , 20" gives "10"
                    // and "20". Spaces at the very start or end remain. A null custom_text1 throws
                    // here, whatever the row type.
                    List<String> pointList = Arrays.asList(customText1.split("\\s*,\\s*"));

                    // A sub_type not listed below leaves booth null, so the row is skipped.
                    switch (type) {
                        case Booth.TYPE.BOOTH_SPACE_RECT:
                            booth = new Booth(boothNumber, boothKey, status, type);
                            booth.setGroupId(groupId);
                            List<PointF> pointSet;

                            // isV3FloorPlan runs its own query, so this check reads the database
                            // again for each rectangle row.
                            if (!isV3FloorPlan()) {
                                // Legacy rectangles take their first corner from custom_text1 and
                                // their width and height from size_x and size_y.
                                pointSet = createRectangleBoothPoints(pointList, sizeX, sizeY);
                            } else {
                                // v3 rectangles ignore the legacy columns and read top, left,
                                // width and height from custom_text11. A missing key throws to the
                                // outer catch and ends the loop.
                                JSONObject object = new JSONObject(customText11);
                                double top = object.getDouble("top");
                                double left = object.getDouble("left");
                                double width = object.getDouble("width");
                                double height = object.getDouble("height");

                                // Four corners in the order top-left, top-right, bottom-right,
                                // bottom-left, without repeating the first corner.
                                // createRectangleBoothPoints adds a fifth point that closes the
                                // shape. For left 10, top 20, width 30 and height 5 the corners
                                // are (10,20), (40,20), (40,25) and (10,25).
                                pointSet = new ArrayList<>();
                                PointF topLeft = new PointF((float) left, (float) top);
                                PointF topRight = new PointF(topLeft.x + (float) width, topLeft.y);
                                PointF bottomRight = new PointF(topRight.x, topRight.y + (float) height);
                                PointF bottomLeft = new PointF(topLeft.x, bottomRight.y);

                                pointSet.add(topLeft);
                                pointSet.add(topRight);
                                pointSet.add(bottomRight);
                                pointSet.add(bottomLeft);
                            }

                            // Points go into the booth's own list, which getBoothPoints returns
                            // directly.
                            booth.getBoothPoints().addAll(pointSet);
                            booth.setCompanyName(companyName);
                            booth.setColorStatus(colorStatus);
                            break;
                        case Booth.TYPE.BOOTH_SPACE_POLY:
                            float x = 0f;
                            float y = 0f;
                            boolean hasLocation = false;

                            booth = new Booth(boothNumber, boothKey, status, type);
                            booth.setGroupId(groupId);
                            // Polygon values come as x,y pairs. An odd number of values leaves the
                            // booth with no points, but it is still added to the list.
                            boolean isEvenNumber = pointList.size() % 2 == 0;
                            booth.setCompanyName(companyName);
                            if (isEvenNumber) {
                                // For "1,2,3,4" the count is 2 pairs.
                                int count = pointList.size() / 2;
                                String locX = null;
                                String locY = null;
                                // A failure reading loc_x or loc_y is only logged. It leaves both
                                // values null, so the polygon is built from absolute points.
                                try {
                                    locX = cursor.getString(cursor.getColumnIndex("loc_x"));
                                    locY = cursor.getString(cursor.getColumnIndex("loc_y"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // A location counts only when both values are present and neither
                                // is the literal "0". A value such as "0.0" still counts and adds
                                // a zero offset.
                                if (!TextUtils.isEmpty(locX) && !TextUtils.isEmpty(locY) && !locX.equalsIgnoreCase("0") & !locY.equalsIgnoreCase("0")) {
                                    hasLocation = true;
                                }

                                if (hasLocation) {
                                    x = Float.parseFloat(locX);
                                    y = Float.parseFloat(locY);

                                    // With location (10, 20) and values "1,2,3,4", the points are
                                    // (11,22) and (13,24).
                                    booth.getBoothPoints().addAll(createPolyBoothPoints(x,
                                            y, pointList, count));
                                } else {
                                    // Without a location the pairs are used as absolute
                                    // coordinates.
                                    booth.getBoothPoints().addAll(createPolyBoothPoints(pointList, count));
                                }
                            }
                            booth.setColorStatus(colorStatus);
                            break;
                        case Booth.TYPE.BOOTH_SPACE_TEXT:
                            // Text items reuse the rectangle layout. custom_text10 is kept as the
                            // raw rotation string, custom_text6 becomes the text colour, and no
                            // colour status is set, so it stays 0.
                            TextBox textBox = new TextBox(boothNumber, boothKey, status, type);
                            textBox.getBoothPoints().addAll(createRectangleBoothPoints(pointList, sizeX, sizeY));
                            textBox.setText(title);
                            textBox.setRotationAngle(customText10);
                            textBox.setTextColor(Theme.convertStringToColor(customText6));
                            textBox.setCompanyName(companyName);
                            booth = textBox;
                            break;
                        case Booth.TYPE.BOOTH_SPACE_BOX:
                            // Boxes take their font, fill and border colours from custom_text6,
                            // custom_text7 and custom_text9, replacing the grey and black defaults
                            // declared in Box.
                            Box box = new Box(boothNumber, boothKey, status, type);
                            box.getBoothPoints().addAll(createRectangleBoothPoints(pointList, sizeX, sizeY));
                            box.setColorStatus(colorStatus);
                            box.setBoxText(title);
                            box.setCompanyName(companyName);
                            box.setFontColor(Theme.convertStringToColor(customText6));
                            box.setFillColor(Theme.convertStringToColor(customText7));
                            box.setBorderColor(Theme.convertStringToColor(customText9));
                            booth = box;
                            break;
                        // All three v3 sub types are parsed the same way from the custom_text11
                        // JSON.
                        case Booth.TYPE.BOOTH_V3_71:
                        case Booth.TYPE.BOOTH_V3_70:
                        case Booth.TYPE.BOOTH_V3_73:

                            try {
                                JSONObject object = new JSONObject(customText11);
                                String bgColorCustom = object.getString("bgColorCustom");
                                Log.i("v3BoothColor", bgColorCustom);

                                // Only "title" is optional. Any other key that is missing, or a
                                // bad colour string, throws, and the catch below drops this booth
                                // while the loop continues.
                                String boxText = (object.has("title") ? object.getString("title") : "");
                                String class1 = object.getString("class1");
                                double angle = object.getDouble("angle");
                                double opacity = object.getDouble("opacity");
                                JSONArray objects = object.getJSONArray("objects");
                                //-- bgColor
                                int fillColorCustom;
                                // Transparent and pure white both become fill 0, a fully
                                // transparent colour int. Any other value loses its last two
                                // characters before parsing, whatever they are, so "#336699ff"
                                // becomes "#336699".
                                if (!bgColorCustom.equalsIgnoreCase("transparent") && !bgColorCustom.equalsIgnoreCase("#ffffff")) {
                                    bgColorCustom = bgColorCustom.substring(0, bgColorCustom.length() - 2);
                                    fillColorCustom = android.graphics.Color.parseColor(bgColorCustom);
                                } else {
                                    fillColorCustom = 0;
                                }
                                //-- font color
                                String fontColorCustom = object.getString("fontColorCustom");
                                int fontColorCustomInt;
                                // "black" maps straight to Color.BLACK without being parsed.
                                if (!fontColorCustom.equalsIgnoreCase("black")) {
                                    int length = fontColorCustom.length();
                                    if (length > 2) {
                                        length = length - 2;
                                        // A trailing "ff" is cut off, so "#ff0000ff" parses as
                                        // "#ff0000". Any other 8-digit RRGGBBAA value has its
                                        // alpha moved to the front, as Color.parseColor reads 8
                                        // hex digits as AARRGGBB.
                                        if (fontColorCustom.substring(length).equalsIgnoreCase("ff")) {
                                            fontColorCustom = fontColorCustom.substring(0, fontColorCustom.length() - 2);
                                            fontColorCustomInt = android.graphics.Color.parseColor(fontColorCustom);
                                        } else {
                                            if (fontColorCustom.length() == 9) {
                                                // For "#11223380" the cut point is 7, so the result
                                                // is "#" + "80" + "112233" = "#80112233". A string
                                                // of any other length that does not end in "ff" is
                                                // parsed as given, such as "#123456".
                                                fontColorCustom = "#" + fontColorCustom.substring(length) + fontColorCustom.substring(1, length);
                                            }
                                            fontColorCustomInt = android.graphics.Color.parseColor(fontColorCustom);
                                        }

                                    } else {
                                        // Two characters or fewer skip the alpha handling and go
                                        // straight to parseColor.
                                        fontColorCustomInt = android.graphics.Color.parseColor(fontColorCustom);
                                    }
                                } else {
                                    fontColorCustomInt = android.graphics.Color.BLACK;
                                }
                                // scaleX and scaleY are required. They are kept as the booth's v3
                                // scale, separate from its outline points.
                                double scaleX = object.getDouble("scaleX");
                                double scaleY = object.getDouble("scaleY");
                                PointF v3Scale = new PointF((float) scaleX, (float) scaleY);

                                V3Booth.CustomText11Object customText11Object = new V3Booth.CustomText11Object(boxText,
                                        fontColorCustomInt, fillColorCustom, class1, angle, opacity, objects, v3Scale);

                                // The V3Booth keeps the parsed values, but the exhibitor status
                                // check after the switch may still replace its status.
                                booth = new V3Booth(boothNumber, boothKey, status, type, customText11Object);

                                List<PointF> boothPoints = new ArrayList<>();

                                // On v3 plans the booth is placed from the same JSON, as four
                                // corners without a closing point. Otherwise the legacy columns
                                // give the five-point closed rectangle.
                                if (isV3FloorPlan()) {
                                    double top = object.getDouble("top");
                                    double left = object.getDouble("left");
                                    double width = object.getDouble("width");
                                    double height = object.getDouble("height");

                                    PointF topLeft = new PointF((float) left, (float) top);
                                    PointF topRight = new PointF(topLeft.x + (float) width, topLeft.y);
                                    PointF bottomRight = new PointF(topRight.x, topRight.y + (float) height);
                                    PointF bottomLeft = new PointF(topLeft.x, bottomRight.y);

                                    boothPoints.add(topLeft);
                                    boothPoints.add(topRight);
                                    boothPoints.add(bottomRight);
                                    boothPoints.add(bottomLeft);
                                } else {
                                    boothPoints = createRectangleBoothPoints(pointList, sizeX, sizeY);
                                }
                                booth.getBoothPoints().addAll(boothPoints);
                            } catch (Exception e) {
                                e.printStackTrace();
                                booth = null;
                            }
                            break;
                        // Hot spots reset the image URL to empty and download their image at once.
                        // The URL comes from ImageWebservices for the current show key and this
                        // booth's key. The HTTP fetch runs inline, so the loop waits on the
                        // network for each hot spot row.
                        case Booth.TYPE.BOOTH_SPACE_HOT_SPOT:
                            booth = new HotSpot(boothNumber, boothKey, status, type);
                            booth.getBoothPoints().addAll(createRectangleBoothPoints(pointList, sizeX, sizeY));
                            booth.setColorStatus(colorStatus);
                            ((HotSpot) booth).setImageUrl("");
                            booth.setCompanyName(companyName);

                            String imageUrl = ImageWebservices.getInstance(context).getHotSpotImage(KeyKeeper.getInstance(context).getShowKey(), booth.getBoothKey());
                            try {
                                URL url = new URL(imageUrl);

                                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                connection.setDoInput(true);
                                connection.connect();
                                InputStream input = connection.getInputStream();
                                Bitmap bitmap = BitmapFactory.decodeStream(input);
                                input.close();
                                connection.disconnect();
                                ((HotSpot) booth).setBitmap(bitmap);
                            } catch (IOException e) {
                                e.printStackTrace();
                                ((HotSpot) booth).setBitmap(null);
                            }
                            break;
                    }

                    // A nonzero exhibitorstatus replaces the row's status column, whatever type of
                    // booth was built.
                    if (booth != null) {
                        if (exhibitorStatus != 0) {
                            booth.setStatus(String.valueOf(exhibitorStatus));
                        }
                        boothList.add(booth);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The elapsed load time in milliseconds is logged at error level under the TIMER DIFF tag.
        long diff = System.currentTimeMillis() - startTime;
        Log.e("TIMER DIFF", diff + " ");

        return boothList;
    }

    /**
     * Turns the first count x,y pairs into absolute points, and a count of 0 gives an empty list.
     * The values have to parse as floats, or NumberFormatException propagates to getBoothList's
     * outer catch.
     */
    private List<PointF> createPolyBoothPoints(List<String> list, int count) {
        List<PointF> pointList = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int index = i * 2;
            float x0 = Float.parseFloat(list.get(index));
            float y0 = Float.parseFloat(list.get(index + 1));
            pointList.add(new PointF(x0, y0));
        }
        return pointList;
    }

    /**
     * Pairs the values the same way but shifts each point by (x, y), so the pairs act as offsets
     * from the booth location.
     */
    private List<PointF> createPolyBoothPoints(float x, float y, List<String> list, int count) {

        List<PointF> pointList = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int index = i * 2;
            float x0 = Float.parseFloat(list.get(index));
            float y0 = Float.parseFloat(list.get(index + 1));
            pointList.add(new PointF(x + x0, y + y0));
        }

        return pointList;
    }

    /**
     * Needs at least two entries in list and numeric size strings, and x1 and y1 are the width and
     * height, not a second corner. For "10" and "20" with sizes "5" and "3" it returns (10,20),
     * (15,20), (15,23), (10,23) and (10,20) again, closing the outline.
     */
    private List<PointF> createRectangleBoothPoints(List<String> list, String x1, String y1) {
        List<PointF> pointList = new ArrayList<>();
        float x0 = Float.parseFloat(list.get(0).trim());
        float y0 = Float.parseFloat(list.get(1).trim());
        float width = Float.parseFloat(x1);
        float height = Float.parseFloat(y1);

        PointF pointLT = new PointF(x0, y0);
        PointF pointRT = new PointF(x0 + width, y0);
        PointF pointRB = new PointF(x0 + width, y0 + height);
        PointF pointLB = new PointF(x0, y0 + height);
        // A separate PointF for the closing corner, so changing one object does not move the
        // other.
        PointF pointLT2 = new PointF(x0, y0);

        pointList.add(pointLT);
        pointList.add(pointRT);
        pointList.add(pointRB);
        pointList.add(pointLB);
        pointList.add(pointLT2);

        return pointList;
    }

    /**
     * Returns the key_id of the first row of the link key query. No row or a failed query gives
     * null.
     */
    String getLinkKey() {

        String linkKey = null;
        Cursor cursor = null;
        try {
            String query = FloorPlanQuery.getLinkKeyForFloorPlan(showKey, floorPlanKeyId);
            cursor = databaseHelper.db.rawQuery(query, null);
            if (cursor.getCount() != 0 && cursor.moveToFirst()) {
                linkKey = cursor.getString(cursor.getColumnIndex("key_id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return linkKey;
    }

    /**
     * Reads the canvas size of this floor plan. No row, or a value that does not parse, gives (0,
     * 0).
     */
    PointF getScale() {
        Cursor cursor = null;
        float x = 0;
        float y = 0;
        try {
            String query = FloorPlanQuery.getCanvas(showKey, floorPlanKeyId);
            cursor = databaseHelper.db.rawQuery(query, null);
            if (cursor.getCount() != 0 && cursor.moveToFirst()) {
                // For these two show keys the canvas size is halved, so a size_x of 2000 becomes
                // 1000. The check reads the show key from KeyKeeper again instead of using the
                // showKey field.
                if (keyKeeper.getShowKey().equalsIgnoreCase("237EF231-23CF-E911-80D5-001B21D7CC11") ||
                        keyKeeper.getShowKey().equalsIgnoreCase("CC8A428B-70FD-EC11-80C3-001B21D7CC11")) {
                    x = Float.parseFloat(cursor.getString(cursor.getColumnIndex("size_x"))) / 2;
                    y = Float.parseFloat(cursor.getString(cursor.getColumnIndex("size_y"))) / 2;

                } else {

                    x = Float.parseFloat(cursor.getString(cursor.getColumnIndex("size_x")));
                    y = Float.parseFloat(cursor.getString(cursor.getColumnIndex("size_y")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return new PointF(x, y);
    }

    /**
     * Starts from the stored offset of this floor plan, and on v3 plans reads the stored values
     * but then replaces them. The v3 value is the negated insert point times the unit rate,
     * divided by the background convert ratio, minus 50: insert x 100, rate 12 and ratio 2 give
     * -(100 × 12) / 2 - 50 = -650. Without an offset row the v3 formula is not applied and (0, 0)
     * is returned.
     */
    PointF getOffSet(FloorPlan floorPlan) {
        Cursor cursor = null;
        float x = 0;
        float y = 0;
        try {
            String query = FloorPlanQuery.getFloorMapOffset(showKey, floorPlanKeyId);
            cursor = databaseHelper.db.rawQuery(query, null);
            if (cursor.getCount() != 0 && cursor.moveToFirst()) {
                x = Float.parseFloat(cursor.getString(cursor.getColumnIndexOrThrow("size_x")));
                y = Float.parseFloat(cursor.getString(cursor.getColumnIndexOrThrow("size_y")));

                // v3 floor plans derive the offset from the insert point
                if (floorPlan.isV3FloorPlan()) {
                    x = (float) ((-(floorPlan.getInsertPoint().x) * floorPlan.getUnitRate()) / floorPlan.getBackgroundConvertRatio() - 50);
                    y = (float) ((-(floorPlan.getInsertPoint().y) * floorPlan.getUnitRate()) / floorPlan.getBackgroundConvertRatio() - 50);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return new PointF(x, y);
    }

    /**
     * Builds one colour map per group for the whole show, with the keys soldColor, holdColor,
     * availableColor and reservedColor. A colour that does not parse is stored as 0.
     */
    Map<String, Map<String, Integer>> getCustomGroupColors() {
        Map<String, Map<String, Integer>> map = new ArrayMap<>();
        Cursor cursor = null;
        try {
            String query = FloorPlanQuery.getGroupBoothColors(showKey);
            cursor = databaseHelper.db.rawQuery(query, null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    Map<String, Integer> colorMap = new ArrayMap<>();
                    colorMap.put("soldColor", parse(cursor.getString(cursor.getColumnIndex("sold_color"))));
                    colorMap.put("holdColor", parse(cursor.getString(cursor.getColumnIndex("hold_color"))));
                    colorMap.put("availableColor", parse(cursor.getString(cursor.getColumnIndex("available_color"))));
                    colorMap.put("reservedColor", parse(cursor.getString(cursor.getColumnIndex("reserved_color"))));

                    // Keyed by group_id, so a later row with the same group_id replaces the
                    // earlier map. ArrayMap also accepts a null key.
                    map.put(cursor.getString(cursor.getColumnIndex("group_id")), colorMap);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return map;
    }


    /**
     * Starts from a Color with its own defaults and overrides only the colours that this floor
     * plan's setup row gives in r,g,b form. parse returns 0 only on failure, and Color.rgb always
     * sets full alpha, so even black "0,0,0" overrides its default.
     */
    Color getColors() {
        Color color = new Color();
        Cursor cursor = null;

        int soldColor = 0;
        int holdColor = 0;
        int availableColor = 0;
        int reservedColor = 0;
        int borderColor = 0;

        try {
            String query = FloorPlanQuery.getBoothColorForSetup(showKey, floorPlanKeyId);
            cursor = databaseHelper.db.rawQuery(query, null);
            if (cursor.getCount() != 0 && cursor.moveToFirst()) {
                soldColor = parse(cursor.getString(cursor.getColumnIndex("sold_color")));
                holdColor = parse(cursor.getString(cursor.getColumnIndex("hold_color")));
                availableColor = parse(cursor.getString(cursor.getColumnIndex("available_color")));
                reservedColor = parse(cursor.getString(cursor.getColumnIndex("reserved_color")));
                borderColor = parse(cursor.getString(cursor.getColumnIndex("border_color")));
            }

            if (soldColor != 0) {
                color.setSoldColor(soldColor);
            }

            if (holdColor != 0) {
                color.setHoldColor(holdColor);
            }

            if (availableColor != 0) {
                color.setAvailableColor(availableColor);
            }

            if (reservedColor != 0) {
                color.setReservedColor(reservedColor);
            }

            if (borderColor != 0) {
                color.setBorderColor(borderColor);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return color;
    }

    /**
     * Accepts only three comma-separated runs of digits once spaces are removed, so "12, 34, 56"
     * becomes rgb(12, 34, 56). Hex strings, four components, negatives and null all return 0.
     */
    private static int parse(final String color) {
        if (color != null) {
            String c = color.replaceAll(" ", "");
            Pattern p = Pattern.compile("([0-9]+),([0-9]+),([0-9]+)");
            Matcher m = p.matcher(c);
            if (m.matches()) {
                int r = Integer.valueOf(m.group(1));
                int g = Integer.valueOf(m.group(2));
                int b = Integer.valueOf(m.group(3));
                return android.graphics.Color.rgb(r, g, b);
            }
        }
        return 0;
    }

    /**
     * Lists the floor plans of the current show as id, title and display order, in the order the
     * query returns them. It needs no instance, because it takes the show key and the database
     * from the context. Errors give an empty or partial list.
     */
    public static List<FloorPlanObject> getFloorPlans(Context context) {

        List<FloorPlanObject> list = new ArrayList<>();
        Cursor cursor = null;

        try {
            String showKey = KeyKeeper.getInstance(context).getShowKey();
            String query = FloorPlanQuery.getFloorPlanListQuery(showKey);
            cursor = DatabaseHelper.getInstance(context).db.rawQuery(query, null);
            if (cursor.getCount() != 0 && cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(cursor.getColumnIndexOrThrow("key_id"));
                    String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                    int order = cursor.getInt(cursor.getColumnIndexOrThrow("display_order"));
                    FloorPlanObject floorPlanObject = new FloorPlanObject(id, title, order);
                    list.add(floorPlanObject);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return list;
    }


    /**
     * True only when the first row's setup_info equals "v3_map", ignoring case. No row, a null
     * value or a query error all give false. It runs a fresh query on every call.
     */
    public boolean isV3FloorPlan() {
        Cursor cursor = null;

        boolean isV3FloorPlan = false;
        try {
            cursor = databaseHelper.db.rawQuery(FloorPlanQuery.isV3FloorPlanQuery(showKey), null);
            if (cursor.getCount() != 0 && cursor.moveToFirst()) {
                String v3FloorPlan = cursor.getString(cursor.getColumnIndexOrThrow("setup_info"));
                if (v3FloorPlan.equalsIgnoreCase("v3_map")) {
                    isV3FloorPlan = true;
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return isV3FloorPlan;
    }


    /**
     * Reads scaleX from the FABRICJS entry of the first element of the JSON array stored in
     * description. FABRICJS holds a JSON object encoded as a string, so it is parsed a second
     * time. The result is 1 when there is no row or the JSON is malformed.
     */
    public float getBackgroundImageScale() {
        Cursor cursor = null;
        float scale = 1;
        try {
            cursor = databaseHelper.db.rawQuery(FloorPlanQuery.getBackgroundImageScale(showKey), null);
            if (cursor.getCount() != 0 && cursor.moveToFirst()) {
                String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
                JSONObject val = new JSONArray(description).getJSONObject(0);
                JSONObject fabricJsJsonObject = new JSONObject(val.getString("FABRICJS"));
                //-- convert this to float
                try {
                    double scaleX = fabricJsJsonObject.getDouble("scaleX");
                    scale = (float) scaleX;
                } catch (Exception e) {
                    // If getDouble cannot read scaleX, it is read as a string and a leading dot
                    // gets a zero in front, so ".75" is parsed as "0.75".
                    String scaleX = fabricJsJsonObject.getString("scaleX");
                    if (scaleX.length() > 0) {
                        if (scaleX.startsWith(".")) {
                            scaleX = 0 + scaleX;
                        }
                    }
                    scale = Float.parseFloat(scaleX);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return scale;
    }

    /**
     * Returns convertRateX from the custom_text1 JSON. A missing key, no row or invalid JSON give
     * 1.0.
     */
    public Double getBackgroundConvertRatio() {
        Cursor cursor = null;
        double convertRatio = 1.0;

        try {
            cursor = databaseHelper.db.rawQuery(FloorPlanQuery.getBackgroundConvertRatio(showKey), null);
            if (cursor.getCount() != 0 && cursor.moveToFirst()) {
                String customText1 = cursor.getString(cursor.getColumnIndexOrThrow("custom_text1"));
                JSONObject val = new JSONObject(customText1);

                // convertRateX is optional here. In getUnitRate a missing convertUnit throws
                // instead, and the method falls back to its default.
                if (val.has("convertRateX")) {
                    convertRatio = val.getDouble("convertRateX");
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return convertRatio;
    }


    /**
     * "feet", in any case, gives 12, and any other convertUnit gives 39.3701. No row, bad JSON or
     * a missing convertUnit leave the default 1.0.
     */
    public Double getUnitRate() {
        Cursor cursor = null;
        double multiplier = 1.0;
        try {
            cursor = databaseHelper.db.rawQuery(FloorPlanQuery.getUnitRate(showKey), null);
            if (cursor.getCount() != 0 && cursor.moveToFirst()) {
                String customText1 = cursor.getString(cursor.getColumnIndexOrThrow("custom_text1"));
                JSONObject val = new JSONObject(customText1);
                if (val.getString("convertUnit").equalsIgnoreCase("feet")) {
                    multiplier = 12;
                } else {
                    multiplier = 39.3701;
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return multiplier;
    }


    /**
     * Parses INSERT_POINT, an "x,y" string inside the first object of the description JSON array,
     * so "120.5, 40" gives (120.5, 40). Fewer than two parts, no row or bad JSON return (0, 0),
     * and extra parts are ignored.
     */
    public PointF getInsertPoint() {
        Cursor cursor = null;
        PointF point = new PointF();
        try {
            cursor = databaseHelper.db.rawQuery(FloorPlanQuery.getInsertPoints(showKey), null);
            if (cursor.getCount() != 0 && cursor.moveToFirst()) {
                String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
                JSONObject jsonObject = new JSONArray(description).getJSONObject(0);
                String s = jsonObject.getString("INSERT_POINT");
                // split keeps the spaces around each part, and the trims below remove them.
                String[] cord = s.split(",");
                if (cord.length >= 2) {
                    float x = Float.parseFloat(cord[0].trim());
                    float y = Float.parseFloat(cord[1].trim());
                    point.x = x;
                    point.y = y;
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return point;
    }


    /**
     * Base shape for every row type. It holds the row's number, key, status and sub type, the
     * outline points that getBoothList fills, and a Path and a text point that callers set and
     * read back.
     */
    public static class Booth {

        public String getGroupId() {
            return groupId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        private String groupId;
        private String boothNumber;
        private String boothKey;
        private String status;
        /**
         * Starts empty and is returned live by getBoothPoints, which is how getBoothList adds
         * points. setBoothPoints replaces the whole list.
         */
        private List<PointF> boothPoints = new ArrayList<>();
        private int colorStatus;
        private Path path;
        private PointF centerPoint;
        private String boxText = "";
        private int subType;
        private String companyName;

        public Booth() {
        }

        Booth(String boothNumber, String boothKey, String status, int subType) {
            this.boothNumber = boothNumber;
            this.boothKey = boothKey;
            this.status = status;
            this.subType = subType;
        }

        /**
         * Trims surrounding whitespace, and returns null or an empty value unchanged.
         */
        String getBoothNumber() {
            return !TextUtils.isEmpty(boothNumber) ? boothNumber.trim() : boothNumber;
        }

        public String getBoothKey() {
            return boothKey;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public int getSubType() {
            return subType;
        }

        List<PointF> getBoothPoints() {
            return boothPoints;
        }

        public void setBoothPoints(List<PointF> boothPoints) {
            this.boothPoints = boothPoints;
        }

        int getColorStatus() {
            return colorStatus;
        }

        void setColorStatus(int colorStatus) {
            this.colorStatus = colorStatus;
        }

        public Path getPath() {
            return path;
        }

        public void setPath(Path path) {
            this.path = path;
        }

        public PointF getPointForText() {
            return centerPoint;
        }

        public void setPointForText(PointF centerPoint) {
            this.centerPoint = centerPoint;
        }

        /**
         * Treats null, empty and the literal text "null" alike, returning null for all three.
         */
        public String getCompanyName() {
            if (TextUtils.isEmpty(companyName)) {
                return null;
            } else if (companyName.equals("null")) {
                return null;
            } else {
                return companyName;
            }
        }

        public void setCompanyName(String companyName) {
            this.companyName = companyName;
        }

        /**
         * Values of the sub_type column, which getBoothList switches on.
         */
        public class TYPE {
            public static final int BOOTH_SPACE_RECT = 1;
            public static final int BOOTH_SPACE_POLY = 2;
            public static final int BOOTH_SPACE_BOX = 56;
            public static final int BOOTH_SPACE_HOT_SPOT = 55;
            public static final int BOOTH_SPACE_TEXT = 66;
            public static final int BOOTH_V3_70 = 70;
            public static final int BOOTH_V3_71 = 71;
            public static final int BOOTH_V3_73 = 73;
        }
    }

    /**
     * Non-static, so each TextBox holds a reference to the FloorPlanDataSet that created it. It
     * adds text, a text colour and a rotation string to the rectangle outline.
     */
    public class TextBox extends Booth {
        String text = "";
        /**
         * getBoothList does not set this, so it stays null until setBitmap is called.
         */
        Bitmap bitmap = null;
        int textColor;
        /**
         * Stored as the raw custom_text10 text, not as a number.
         */
        String rotationAngle = "";

        TextBox(String boothNumber, String boothKey, String status, int subType) {
            super(boothNumber, boothKey, status, subType);
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public String getRotationAngle() {
            return rotationAngle;
        }

        public void setRotationAngle(String rotationAngle) {
            this.rotationAngle = rotationAngle;
        }

        public String getText() {
            return text;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public int getTextColor() {
            return textColor;
        }

        public void setTextColor(int textColor) {
            this.textColor = textColor;
        }
    }

    /**
     * Also non-static. The field defaults are opaque dark grey text, a lighter grey fill and a
     * black border, and they apply only until the setters run.
     */
    public class Box extends Booth {
        String boxText = "";
        int fontColor = android.graphics.Color.argb(255, 105, 105, 105);
        int fillColor = android.graphics.Color.argb(255, 169, 169, 169);
        int borderColor = android.graphics.Color.argb(255, 0, 0, 0);

        Box(String boothNumber, String boothKey, String status, int subType) {
            super(boothNumber, boothKey, status, subType);
        }

        /**
         * Replaces every "|" with a line break and stores the result back, so later calls return
         * the converted text. "Hall|A" comes back as two lines, "Hall" and "A".
         */
        public String getBoxText() {
            if (!TextUtils.isEmpty(boxText)) {
                if (boxText.contains("|")) {
                    boxText = boxText.replace("|", "\n");
                }
            }
            return boxText;
        }

        public void setBoxText(String text) {
            this.boxText = text;
        }

        public int getFontColor() {
            return fontColor;
        }

        public void setFontColor(int fontColor) {
            this.fontColor = fontColor;
        }

        public int getFillColor() {
            return fillColor;
        }

        public void setFillColor(int fillColor) {
            this.fillColor = fillColor;
        }

        public int getBorderColor() {
            return borderColor;
        }

        public void setBorderColor(int borderColor) {
            this.borderColor = borderColor;
        }
    }

    /**
     * Static. The no-argument constructor gives a hot spot with no key or number. Besides the
     * downloaded bitmap it has detail fields that getBoothList leaves at their empty defaults.
     */
    public static class HotSpot extends Booth {
        String imageUrl = "";
        Bitmap bitmap = null;
        String detailImageUrl = "";
        String detailDescription = "";
        String detailTitle = "";
        String linkKey = "";

        HotSpot() {

        }

        HotSpot(String boothNumber, String boothKey, String status, int subType) {
            super(boothNumber, boothKey, status, subType);
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public String getDetailImageUrl() {
            return detailImageUrl;
        }

        public void setDetailImageUrl(String detailImageUrl) {
            this.detailImageUrl = detailImageUrl;
        }

        public String getDetailDescription() {
            return detailDescription;
        }

        public void setDetailDescription(String detailDescription) {
            this.detailDescription = detailDescription;
        }

        public String getDetailTitle() {
            return detailTitle;
        }

        public void setDetailTitle(String detailTitle) {
            this.detailTitle = detailTitle;
        }

        public String getLinkKey() {
            return linkKey;
        }

        public void setLinkKey(String linkKey) {
            this.linkKey = linkKey;
        }

        /**
         * Joins the title and the description with a line break. The break follows a non-empty
         * title, so a title alone ends with a newline and a description alone has none.
         */
        public String getTitleAndDescription() {
            StringBuilder builder = new StringBuilder();

            if (!TextUtils.isEmpty(detailTitle)) {
                if (detailTitle.length() > 0) {
                    builder.append(detailTitle).append("\n");
                }
            }

            if (!TextUtils.isEmpty(detailDescription)) {
                if (detailDescription.length() > 0) {
                    builder.append(detailDescription);
                }
            }

            return builder.toString();
        }
    }


    /**
     * Booth of a v3 floor plan, described by the custom_text11 JSON.
     */
    public static class V3Booth extends Booth {
        /**
         * Every getter below reads from this holder, so it has to be non-null. getBoothList always
         * passes one built from custom_text11.
         */
        V3Booth.CustomText11Object customText11Object;

        V3Booth(String boothNumber, String boothKey, String status, int subType, V3Booth.CustomText11Object customText11Object) {
            super(boothNumber, boothKey, status, subType);
            this.customText11Object = customText11Object;
        }

        public String getBoxText() {
            return customText11Object.boxText;
        }


        public int getFontColor() {
            return customText11Object.fontColor;
        }


        public int getFillColor() {
            return customText11Object.fillColor;
        }


        public String getClass1() {
            return customText11Object.class1;
        }


        /**
         * Narrows the stored double angle to a float.
         */
        public float getAngle() {
            return (float) customText11Object.angle;
        }

        public double getOpacity() {
            return customText11Object.opacity;
        }


        public JSONArray getObjects() {
            return customText11Object.objects;
        }


        public PointF getV3Scale() {
            return customText11Object.v3Scale;
        }

        /**
         * Holder for the values parsed from custom_text11. The constructor sets every field, so
         * the black text and transparent fill defaults are always replaced.
         */
        static class CustomText11Object {
            private String class1;
            private double angle;
            private double opacity;
            private JSONArray objects;
            /**
             * scaleX and scaleY from the JSON, stored together as a PointF.
             */
            private PointF v3Scale;
            private String boxText = "";
            private int fontColor = android.graphics.Color.BLACK;
            private int fillColor = android.graphics.Color.TRANSPARENT;

            public CustomText11Object(String boxText, int fontColor, int fillColor, String class1, double angle, double opacity, JSONArray objects, PointF v3Scale) {
                this.boxText = boxText;
                this.fontColor = fontColor;
                this.fillColor = fillColor;
                this.class1 = class1;
                this.angle = angle;
                this.opacity = opacity;
                this.objects = objects;
                this.v3Scale = v3Scale;
            }
        }
    }

}
