/*
 * Checks how FloorPlanDataSet reads a show database attached through ShowDbFixture. It covers
 * which floor plans are listed, how each booth sub_type becomes a Booth subclass with its outline
 * points, texts and colours, and how exhibitor names are found. It also covers how the scale,
 * offset, colours and unit rate of a plain or V3 floor plan are read. Every test builds its rows
 * with the dataSet helper, which also sets the show key and opens floor plan FP1, then compares
 * the returned values with numbers that follow from the inserted rows.
 */
package com.jalralor.showcase.floorplan;

import static com.jalralor.showcase.ShowDbFixture.SHOW;
import static com.jalralor.showcase.ShowDbFixture.cfgDetail;
import static com.jalralor.showcase.ShowDbFixture.create;
import static com.jalralor.showcase.ShowDbFixture.invMast;
import static com.jalralor.showcase.floorplan.PointHelperTest.points;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.PointF;

import com.jalralor.showcase.ShowDbFixture;
import com.jalralor.showcase.db.DatabaseHelper;
import com.jalralor.showcase.persistent.KeyKeeper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloorPlanDataSetTest {
    /**
     * custom_text11 JSON for V3 booths, already wrapped in single quotes as an SQL literal; %s
     * fills bgColorCustom, and left 2, top 1, width 3, height 4 give the outline expected in the
     * V3 floor plan test.
     */
    private static final String V3_JSON = "'{\"bgColorCustom\":\"%s\",\"fontColorCustom\":\"black\",\"class1\":\"c\","
            + "\"angle\":0,\"opacity\":1,\"objects\":[],\"scaleX\":1,\"scaleY\":1,\"top\":1,\"left\":2,\"width\":3,\"height\":4}'";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each call writes show.sqlite in the files folder from the rows, attaches it, stores the show
     * key in KeyKeeper and opens floor plan FP1.
     */
    private FloorPlanDataSet dataSet(String showKey, String... rows) {
        ShowDbFixture.attach(context, create(new File(context.getFilesDir(), "show.sqlite"), rows));
        KeyKeeper.getInstance(context).setShowKey(showKey);
        return new FloorPlanDataSet(context, "FP1");
    }

    /**
     * Inserts a booth whose key_id and booth_no both equal key, with size 5 by 8; more and
     * moreValues must each start with a comma, since they are appended to the column and value
     * lists.
     */
    private static String booth(String key, int subType, String customText1, String more, String moreValues) {
        return invMast("key_id, booth_no, sub_type, custom_text1, size_x, size_y" + more,
                "'" + key + "', '" + key + "', " + subType + ", '" + customText1 + "', 5, 8" + moreValues);
    }

    /**
     * Keys the booths by getBoothKey so tests can pick them out; a repeated key would keep only
     * the last booth.
     */
    private Map<String, FloorPlanDataSet.Booth> byKey(List<FloorPlanDataSet.Booth> booths) {
        Map<String, FloorPlanDataSet.Booth> map = new HashMap<>();
        for (FloorPlanDataSet.Booth booth : booths) {
            map.put(booth.getBoothKey(), booth);
        }
        return map;
    }

    @Test
    public void listsActiveFloorPlansOfShowByDisplayOrder() {
        // Of the five rows, only FP1 and FP2 are active, of type 979 and in this show: FP0 is
        // inactive, G1 has type 904 and FPX belongs to SHOW2. The show key's apostrophe, doubled
        // in the SQL literals, must still select the show's rows.
        dataSet("O'Hare", "INSERT INTO sup_mast(key_id, title, display_order, active, show_id, type) VALUES"
                + " ('FP2', 'B', 2, 1, 'O''Hare', 979), ('FP1', 'A', 1, 1, 'O''Hare', 979), ('FP0', 'Old', 0, 0, 'O''Hare', 979),"
                + " ('G1', 'Group', 0, 1, 'O''Hare', 904), ('FPX', 'Other', 0, 1, 'SHOW2', 979)");

        List<FloorPlanObject> floorPlans = FloorPlanDataSet.getFloorPlans(context);

        // Expected in display order, FP1 before FP2, though FP2 was inserted first.
        assertEquals(2, floorPlans.size());
        assertEquals("FP1", floorPlans.get(0).getId());
        assertEquals("FP2", floorPlans.get(1).getId());
    }

    @Test
    public void readsEveryKindOfBooth() throws Exception {
        MockWebServer server = new MockWebServer();
        // Serves only H1's image; every other request, H2's included, gets 404.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return request.getPath().equals("/show/hotspot/H1.png")
                        ? new MockResponse().setBody(ShowDbFixture.png(0xff0000ff)) : new MockResponse().setResponseCode(404);
            }
        });
        // The rows hold rectangles (sub_type 1), polygons (2), a text box (66), a box (56), two
        // hotspots (55) and three V3 booths (70, 73, 71), plus an exhibitor for R1; the config URL
        // ends in /show, and H1's image is fetched under it as /show/hotspot/H1.png.
        FloorPlanDataSet dataSet = dataSet(SHOW, cfgDetail(server.url("/show").toString(), 2),
                booth("R1", 1, "10, 20", "", ""),
                booth("P1", 2, "1,2,3,4", ", loc_x, loc_y", ", '100', '50'"),
                booth("P2", 2, "1,2,3,4", ", loc_x, loc_y", ", '0', '50'"),
                booth("P3", 2, "1,2,3", "", ""),
                booth("T1", 66, "0,0", ", title, custom_text6", ", 'Hall', '#112233'"),
                booth("X1", 56, "0,0", ", title, custom_text6, custom_text7", ", 'a|b', '#445566', 'no colour'"),
                booth("H1", 55, "0,0", "", ""),
                booth("H2", 55, "0,0", "", ""),
                booth("V1", 70, "0,0", ", custom_text11", ", " + String.format(V3_JSON, "#3366ccff")),
                booth("V2", 73, "0,0", ", custom_text11", ", " + String.format(V3_JSON, "transparent")),
                booth("V3", 71, "0,0", ", custom_text11", ", " + String.format(V3_JSON, "#3366ccff").replace("class1", "c")),
                "INSERT INTO con_parent VALUES('C1', 'Acme', 3, 1, 'SHOW1', 623, NULL)",
                "INSERT INTO con_detail VALUES('R1', 1, 'SHOW1', 407, 'C1', 2)");

        Map<String, FloorPlanDataSet.Booth> booths = byKey(dataSet.getBoothList());
        // Shut down only after getBoothList, since the hotspot bitmap asserted below has to come
        // from this server.
        server.shutdown();

        // Ten of eleven: V3 has its class1 key renamed to c, and it is the one inserted booth left
        // out, since every other key is read below.
        assertEquals(10, booths.size());
        FloorPlanDataSet.Booth rectangle = booths.get("R1");
        // custom_text1 "10, 20", space and all, gives the origin; size 5 by 8 gives the far
        // corners at 15 and 28, and the outline is closed by repeating its first point.
        assertEquals("10.0,20.0 15.0,20.0 15.0,28.0 10.0,28.0 10.0,20.0", points(rectangle.getBoothPoints()));
        assertEquals("Acme", rectangle.getCompanyName());
        // The status is the third column of the con_parent row linked through con_detail.
        assertEquals("3", rectangle.getStatus());
        // Polygon pairs (1,2) and (3,4) are shifted by loc_x 100 and loc_y 50; P2's loc_x of 0
        // leaves them unshifted even with loc_y 50, and P3's odd count of three numbers gives no
        // points.
        assertEquals("101.0,52.0 103.0,54.0", points(booths.get("P1").getBoothPoints()));
        assertEquals("1.0,2.0 3.0,4.0", points(booths.get("P2").getBoothPoints()));
        assertEquals("", points(booths.get("P3").getBoothPoints()));
        FloorPlanDataSet.TextBox textBox = (FloorPlanDataSet.TextBox) booths.get("T1");
        assertEquals("Hall", textBox.getText());
        // A six-digit custom_text6 colour comes back fully opaque.
        assertEquals(0xff112233, textBox.getTextColor());
        FloorPlanDataSet.Box box = (FloorPlanDataSet.Box) booths.get("X1");
        // A '|' in the title becomes a line break, and the unparseable custom_text7 gives opaque
        // black as the fill colour.
        assertEquals("a\nb", box.getBoxText());
        assertEquals(0xff445566, box.getFontColor());
        assertEquals(0xff000000, box.getFillColor());
        assertEquals(0xff0000ff, ((FloorPlanDataSet.HotSpot) booths.get("H1")).getBitmap().getPixel(0, 0));
        // The server answers H2 with 404, which leaves its bitmap null.
        assertNull(((FloorPlanDataSet.HotSpot) booths.get("H2")).getBitmap());
        FloorPlanDataSet.V3Booth v3Booth = (FloorPlanDataSet.V3Booth) booths.get("V1");
        // bgColorCustom "#3366ccff" is read with its alpha last, giving 0xff3366cc; the font
        // colour name black gives opaque black.
        assertEquals(0xff3366cc, v3Booth.getFillColor());
        assertEquals(0xff000000, v3Booth.getFontColor());
        // In this non-V3 plan the outline comes from size_x 5 and size_y 8 at 0,0, not from the
        // JSON's left, top, width and height.
        assertEquals("0.0,0.0 5.0,0.0 5.0,8.0 0.0,8.0 0.0,0.0", points(v3Booth.getBoothPoints()));
        // bgColorCustom transparent gives a fill colour of 0.
        assertEquals(0, ((FloorPlanDataSet.V3Booth) booths.get("V2")).getFillColor());
    }

    @Test
    public void namesExhibitorOnceByItsChildRecord() {
        // Two child exhibitors of C1 share one name; the list must still hold a single booth,
        // named after the children rather than the parent C1.
        FloorPlanDataSet dataSet = dataSet(SHOW, booth("R1", 1, "10, 20", "", ""),
                "INSERT INTO con_parent VALUES('C1', 'Acme', 3, 1, 'SHOW1', 623, NULL),"
                        + " ('C2', 'Acme Hall B', 3, 1, 'SHOW1', 623, 'C1'), ('C3', 'Acme Hall B', 3, 1, 'SHOW1', 623, 'C1')",
                "INSERT INTO con_detail VALUES('R1', 1, 'SHOW1', 407, 'C1', 2)");

        List<FloorPlanDataSet.Booth> booths = dataSet.getBoothList();

        assertEquals(1, booths.size());
        assertEquals("Acme Hall B", booths.get(0).getCompanyName());
    }

    @Test
    public void readsLayoutOfPlainFloorPlan() {
        // sub_type 9 gives the scale, 50 the offset, and 11 the sold, available and border
        // colours; group G1 gives its own sold and available colours.
        FloorPlanDataSet dataSet = dataSet(SHOW,
                invMast("sub_type, size_x, size_y", "9, 1000, 500"),
                invMast("sub_type, size_x, size_y", "50, 7, 8"),
                invMast("sub_type, custom_text1, custom_text3, custom_text6", "11, '1, 2, 3', 'green', '4,5,6'"),
                "INSERT INTO sup_mast(key_id, custom_text1, custom_text2, active, show_id, type) VALUES"
                        + " ('G1', '7,8,9', 'none', 1, 'SHOW1', 904)");

        assertEquals(new PointF(1000, 500), dataSet.getScale());
        assertFalse(dataSet.isV3FloorPlan());
        assertEquals(new PointF(7, 8), dataSet.getOffSet(dataSet));
        // Color here is this package's class, not android.graphics.Color, which this file does not
        // import.
        Color colors = dataSet.getColors();
        assertEquals(0xff010203, colors.getSoldColor());
        // custom_text3 "green" is not an r,g,b triple, so the available colour stays at a new
        // Color's default.
        assertEquals(new Color().getAvailableColor(), colors.getAvailableColor());
        assertEquals(0xff040506, colors.getBorderColor());
        Map<String, Integer> group = dataSet.getCustomGroupColors().get("G1");
        assertEquals(0xff070809, (int) group.get("soldColor"));
        // Unlike the plain colours, the group's unparseable "none" gives 0 rather than a default.
        assertEquals(0, (int) group.get("availableColor"));
    }

    @Test
    public void readsLayoutAndRectanglesOfV3FloorPlan() {
        // The frm_mast V3_MAP row makes this a V3 floor plan; FP1's custom_text1 sets the unit,
        // and the sub_type 10 description holds an insert point and a FABRICJS JSON string.
        FloorPlanDataSet dataSet = dataSet(SHOW,
                "INSERT INTO frm_mast VALUES('V3_MAP', 'SHOW1', 316, 1, 1)",
                "INSERT INTO sup_mast(key_id, custom_text1, active, show_id, type) VALUES"
                        + " ('FP1', '{\"convertUnit\":\"feet\",\"convertRateX\":2}', 1, 'SHOW1', 979)",
                invMast("sub_type, size_x, size_y", "50, 7, 8"),
                invMast("sub_type, description", "10, '[{\"INSERT_POINT\":\"10, 20\",\"FABRICJS\":\"{\\\"scaleX\\\":\\\".5\\\"}\"}]'"),
                booth("R1", 1, "0,0", ", custom_text11", ", " + String.format(V3_JSON, "transparent")));

        assertEquals(new PointF(-110, -170), dataSet.getOffSet(dataSet));
        // The FABRICJS scaleX text ".5" comes back as 0.5.
        assertEquals(0.5f, dataSet.getBackgroundImageScale(), 0);
        // With V3 on, R1's outline follows the JSON: from left 2 and top 1 to left+width 5 and
        // top+height 5, four points with no repeat.
        assertEquals("2.0,1.0 5.0,1.0 5.0,5.0 2.0,5.0", points(dataSet.getBoothList().get(0).getBoothPoints()));
        // The unit changes after the data set was built, and getUnitRate must see the new row;
        // 39.3701 is the number of inches in a metre.
        DatabaseHelper.getInstance(context).db.execSQL("UPDATE SHOW_DB.sup_mast SET custom_text1 = '{\"convertUnit\":\"metre\"}'");
        assertEquals(39.3701, dataSet.getUnitRate(), 0);
    }
}
